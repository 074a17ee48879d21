package com.galdador.android.widget.digitalclock3.eclipse.lunar;

import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;

import java.util.Calendar;
import java.util.TimeZone;

public class LunarEclipseCalcultor {
	public WeatherEclipseCalcultor.EclipsePeriod getEclipse(double latitude, double longitude, TimeZone zone,
			Calendar calendar, LunarEclipseList.EclipseElement element) {
		return null;
	}
}
