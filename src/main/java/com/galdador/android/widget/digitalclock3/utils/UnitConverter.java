/*
 * Turns weather-service values into what the widget shows: drawables chosen from a weather icon
 * number, whole-degree Celsius, parsed integers and a TimeZone from a GMT offset. The three
 * drawable arrays are indexed by getGroup's result. Each has one slot per ICON_GROUPS row plus a
 * final default slot, eighteen in all, so a new group needs an entry at the same position in all
 * three.
 */
package com.galdador.android.widget.digitalclock3.utils;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class UnitConverter {
	/**
	 * The weather icon numbers in the groups getResourceIdArray draws alike; an icon in none of
	 * them falls to the last, default group.
	 */
	private static final int[][] ICON_GROUPS = {
			{ 1 }, // sunny
			{ 2, 3, 4, 5, 6, 34, 35, 36, 37, 38 }, // partly cloudy
			{ 7, 8 }, // cloudy
			{ 11 }, // fog
			{ 12 }, // showers
			{ 13, 14, 39, 40 }, // partly cloudy with showers
			{ 15 }, // thunderstorms
			{ 16, 17, 41, 42 }, // partly cloudy with thunderstorms
			{ 18 }, // rain
			{ 19 }, // flurries
			{ 20, 21, 43 }, // partly cloudy with flurries
			{ 22, 24, 25, 26, 29 }, // snow, ice, sleet, freezing rain
			{ 23, 44 }, // partly cloudy with snow
			{ 30 }, // hot
			{ 31 }, // cold
			{ 32 }, // windy
			{ 33 }, // clear night
	};
	/**
	 * Same order as ICON_GROUPS: icon 30 (hot) is group 13 and gets bg_sunny, and an unknown icon
	 * is group 17 and gets bg_default.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.bg_sunny, R.drawable.bg_sunny, R.drawable.bg_cloudy,
			R.drawable.bg_cloudy, R.drawable.bg_rain, R.drawable.bg_rain, R.drawable.bg_storm, R.drawable.bg_storm,
			R.drawable.bg_rain, R.drawable.bg_snow, R.drawable.bg_snow, R.drawable.bg_snow, R.drawable.bg_snow,
			R.drawable.bg_sunny, R.drawable.bg_snow, R.drawable.bg_cloudy, R.drawable.bg_night, R.drawable.bg_default };
	private static final int[] STATUSES = { R.drawable.status_sunny, R.drawable.status_cloud, R.drawable.status_cloudy,
			R.drawable.status_cloudy, R.drawable.status_rain_cloud, R.drawable.status_cloud,
			R.drawable.status_storm_cloud, R.drawable.status_cloud, R.drawable.status_rain_cloud,
			R.drawable.status_snow_cloud, R.drawable.status_cloud, R.drawable.status_snow_cloud, R.drawable.status_cloud,
			R.drawable.status_hot, R.drawable.status_cold, R.drawable.status_wind_base, R.drawable.status_moon,
			R.drawable.status_default };
	/**
	 * A zero entry marks a group with no attached drawable, such as sunny, cloudy or
	 * thunderstorms.
	 */
	private static final int[] ATTACHED = { 0, R.drawable.attached_sun, 0, R.drawable.attached_fog,
			R.drawable.attached_rain, R.drawable.attached_sun, 0, R.drawable.attached_sun, R.drawable.attached_rain, 0,
			0, R.drawable.attached_ice, R.drawable.attached_sun, R.drawable.attached_sun, R.drawable.attached_ice, 0, 0,
			0 };

	/**
	 * Linear scan; icons listed in no group, 9 and 10 for instance, fall to ICON_GROUPS.length,
	 * the default slot.
	 */
	private static int getGroup(int weatherIcon) {
		for (int group = 0; group < ICON_GROUPS.length; group++) {
			for (int icon : ICON_GROUPS[group]) {
				if (icon == weatherIcon) {
					return group;
				}
			}
		}
		return ICON_GROUPS.length;
	}

	/**
	 * Icons from 33 on are the night ones; their extra layer is the moon, not the sun.
	 */
	public static int getAttachedResId(int weatherIcon) {
		final int resId = ATTACHED[getGroup(weatherIcon)];
		// Icon 39 is in group 5, whose entry is attached_sun, and it is at least 33, so it gets
		// attached_moon; icon 14 in the same group keeps attached_sun.
		return (resId == R.drawable.attached_sun && weatherIcon >= 33) ? R.drawable.attached_moon : resId;
	}

	public static int getBackground(int weatherIcon) {
		return BACKGROUNDS[getGroup(weatherIcon)];
	}

	/**
	 * The context is not used.
	 */
	public static int getStatus(Context context, int weatherIcon) {
		return STATUSES[getGroup(weatherIcon)];
	}

	public static int parseInt(String text, int fallback) {
		try {
			// A null text throws inside the try and so also yields the fallback, as does "4.5".
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Rounded to whole degrees; text that is no number comes back as it was.
	 */
	public static String fahrenheitToCentigrade(String text) {
		try {
			final double fahrenheit = Double.parseDouble(text.trim());
			// Math.round returns a long, so the text has no decimal point: "50" gives "10", and
			// "33" gives 0.56, rounded to "1".
			return String.valueOf(Math.round((fahrenheit - 32) * 5 / 9));
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * The offset is a zone id, or a city's GMT offset in hours as the weather service gives it. That
	 * offset is the city's current one, so it already holds the daylight-saving hour when the city
	 * observes it: the daylight flag only says so (checkDST shows the label from it) and moves the
	 * clock no further.
	 */
	public static TimeZone getTimeZoneByOffset(String offset, String obsDaylight) {
		try {
			final double hours = Double.parseDouble(offset.trim());
			// "5.5" gives 19800000 ms and 330 minutes, so the id is GMT+05:30; "-3.5" gives
			// GMT-03:30.
			final int millis = (int) Math.round(hours * 3600000);
			final int minutes = Math.abs(millis) / 60000;
			final String id = String.format("GMT%s%02d:%02d", millis < 0 ? "-" : "+", minutes / 60, minutes % 60);
			return new SimpleTimeZone(millis, id);
		} catch (Exception e) {
			// Text that is no number, such as "Asia/Tokyo", is treated as a zone id;
			// TimeZone.getTimeZone gives GMT for an id it does not know.
			return TimeZone.getTimeZone(offset);
		}
	}
}
