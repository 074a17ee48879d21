/*
 * Hands one network-provider position to a WeatherLocationListener: either the cached last fix, or
 * a single fresh fix delivered on the main looper. The one shared instance keeps a busy flag.
 * getLocation raises it before asking for a fresh fix, and the fix callback or a failure lowers
 * it. isNowUpdating reads it under the same lock.
 */
package com.galdador.android.widget.digitalclock3.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.galdador.android.widget.digitalclock3.debug.LLog;

/**
 * Asks the network location provider for one position at a time.
 */
public class WeatherNetWorkPosition {
	/**
	 * Volatile so the unlocked first null check sees a fully built instance.
	 */
	private static volatile WeatherNetWorkPosition mInstance = null;
	private boolean mNowUpdating = false;

	private WeatherNetWorkPosition() {
	}

	public static WeatherNetWorkPosition getInstance() {
		if (mInstance == null) {
			synchronized (WeatherNetWorkPosition.class) {
				if (mInstance == null) {
					mInstance = new WeatherNetWorkPosition();
				}
			}
		}
		return mInstance;
	}

	public synchronized boolean isNowUpdating() {
		return mNowUpdating;
	}

	/**
	 * With useLastKnown the provider's last known position, when it has one, answers at once;
	 * otherwise one new position is asked for and handed on when it comes.
	 */
	public synchronized void getLocation(Context context, boolean useLastKnown, final WeatherLocationListener listener) {
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		try {
			final Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (useLastKnown && last != null) {
				listener.onLocationChanged(last.getLatitude(), last.getLongitude());
				return;
			}
			// Set before the request is made. The callback needs this object's lock, so it can run
			// only after getLocation returns, and it always lowers the flag afterwards.
			mNowUpdating = true;
			manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Locks the outer object because getLocation and isNowUpdating synchronize on
					// that same monitor.
					synchronized (WeatherNetWorkPosition.this) {
						mNowUpdating = false;
					}
					listener.onLocationChanged(location.getLatitude(), location.getLongitude());
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			}, Looper.getMainLooper());
		} catch (Exception e) {
			// Any failure of the manager calls, such as a missing location permission, ends here,
			// and the listener is never called.
			mNowUpdating = false;
			LLog.record("WeatherNetWorkPosition::getLocation", "failed: " + e);
		}
	}
}
