package com.galdador.android.widget.digitalclock3.eclipse;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseList;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseList;

import java.util.Calendar;
import java.util.TimeZone;

public class WeatherEclipseCalcultor {

	/**
	 * Solar takes precedence: the lunar list is consulted only when there is no solar element for
	 * today. Returns null when neither list has one.
	 */
	public static EclipsePeriod getEclipse(Context context,
			double latitude, double longitude, TimeZone timezone) {
		// Current time in the given zone. This one calendar goes to both lookups and the
		// calculator, so all of them use that zone's date.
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
	 * The rows of an eclipse list shipped as a raw resource: "|"-separated fields, "#" lines left
	 * out.
	 */
	public static List<String[]> readTable(Context context, int resId) {
		final List<String[]> rows = new ArrayList<String[]>();
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(resId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					rows.add(line.split("\\|"));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * A UT time written "yyyy-MM-dd HH:mm" in the lists, in milliseconds; "-" gives -1.
	 */
	public static long parseUniversalTime(String text) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/**
	 * Whether the instant falls on the calendar's date in the calendar's zone.
	 */
	public static boolean isSameDay(long millis, Calendar calendar) {
		final Calendar other = (Calendar) calendar.clone();
		other.setTimeInMillis(millis);
		return other.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& other.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Immutable: the fields are set only in the constructor and have no setters.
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
