package com.galdador.android.widget.digitalclock3.eclipse.solar;

import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;

import java.util.Calendar;
import java.util.TimeZone;

public class SolarEclipseCalcultor {
	public WeatherEclipseCalcultor.EclipsePeriod getEclipse(double latitude, double longitude, TimeZone zone,
			Calendar calendar, SolarEclipseList.EclipseElement element) {
		return null;
	}
}
