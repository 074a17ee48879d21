/*
 * Checks whether an eclipse falls on the current day in the given time zone and, if so, computes
 * its type and visibility for the given coordinates. The solar list is consulted first, and the
 * lunar list only when no solar element is found for today. The result is therefore a single
 * period from one calculator, or null when neither list has an entry for today.
 */
package com.galdador.android.widget.digitalclock3.eclipse;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseList;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseList;

import java.util.Calendar;
import java.util.TimeZone;

public class WeatherEclipseCalcultor {

	public static EclipsePeriod getEclipse(Context context,
			double latitude, double longitude, TimeZone timezone) {
		// The calendar is created in the caller's time zone, so "today" means that zone's date.
		// The same instance goes to both the list lookup and the calculator.
		Calendar calendar = Calendar.getInstance(timezone);
		SolarEclipseList.EclipseElement solarEle = SolarEclipseList.getInstance(context)
				.getTodayEclipseElement(calendar);
		EclipsePeriod eclipsePeriod = null;
		if (solarEle != null) {
			SolarEclipseCalcultor calcultor = new SolarEclipseCalcultor();
			eclipsePeriod = calcultor.getEclipse(latitude, longitude, timezone,
					calendar, solarEle);
		} else {
			LunarEclipseList.EclipseElement lunarEle = LunarEclipseList.getInstance(context)
					.getTodayEclipseElement(calendar);
			if (lunarEle != null) {
				LunarEclipseCalcultor calcultor = new LunarEclipseCalcultor();
				eclipsePeriod = calcultor.getEclipse(latitude, longitude, timezone,
						calendar, lunarEle);
			}
		}
		return eclipsePeriod;
	}

	/**
	 * Result pair returned by the calculators. It holds the eclipse kind and a short visibility
	 * value, and has only getters.
	 */
	public static class EclipsePeriod {
		private WeatherEnumEclipseType type;
		private short visibility;

		public EclipsePeriod(WeatherEnumEclipseType type,
				short visibility) {
			this.type = type;
			this.visibility = visibility;
		}

		public WeatherEnumEclipseType getType() {
			return type;
		}

		public short getVisibility() {
			return visibility;
		}
	}
}
