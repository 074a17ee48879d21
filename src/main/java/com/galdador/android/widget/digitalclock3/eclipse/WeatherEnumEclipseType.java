/*
 * Kinds of eclipse an EclipsePeriod can report, from NONE through three solar and three lunar
 * kinds. Each carries a display string returned by getStatus.
 */
package com.galdador.android.widget.digitalclock3.eclipse;

public enum WeatherEnumEclipseType {
	NONE("None"),
	SOLAR_PARTICAL("Partical solar eclipse"),
	SOLAR_ANNULAR("Annular solar eclipse"),
	SOLAR_TOTAL("Total solar eclispe"),
	LUNAR_PARTICAL("Partical lunar eclipse"),
	LUNAR_TOTAL("Total lunar eclispe"),
	LUNAR_PENUMBRAL("penumbral lunar eclipse");

	private String status;

	WeatherEnumEclipseType(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}
}
