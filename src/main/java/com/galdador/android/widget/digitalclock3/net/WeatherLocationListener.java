/*
 * Callback that receives one position fix as latitude and longitude in degrees.
 */
package com.galdador.android.widget.digitalclock3.net;

public interface WeatherLocationListener {
	void onLocationChanged(double latitude, double longitude);
}
