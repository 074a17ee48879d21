/*
 * Static helpers shared across the widget: process-wide screen and country values, PendingIntents
 * that broadcast to the widget provider, trailing-space trimming and the lunar-calendar country
 * check.
 */
package com.galdador.android.widget.digitalclock3.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;

import java.util.Locale;

public class SysInfoProvider {
	/**
	 * ClockUpdateService keeps this in step with the screen on and off broadcasts.
	 */
	public static boolean SCREEN_ON = true;
	/**
	 * Read once when the class loads; a later locale change shows up only if something reassigns
	 * this field.
	 */
	public static String CURRENT_COUNTRY_CODE = getLocalCountryCode();

	/**
	 * The codes of the countries that FestivalEngine.isUsingLunarCalendar names: China, Taiwan,
	 * Hong Kong, Macau, Malaysia, Indonesia and Korea.
	 */
	private static final String[] LUNAR_CALENDAR_COUNTRIES = { "cn", "tw", "hk", "mo", "my", "id", "kr" };

	public static String getLocalCountryCode() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * The widget id is the request code, so each widget keeps its own PendingIntent per action.
	 */
	public static PendingIntent getBroadcastIntent(Context context, String action, String key, int id) {
		final Intent intent = new Intent(context, DigitalAppWidgetProvider.class);
		intent.setAction(action);
		intent.putExtra(key, id);
		// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for the same action and id but swaps
		// in the new extra.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Trims only the end: "  12:30 " gives "  12:30", and null or all-whitespace text gives an
	 * empty string.
	 */
	public static String removeSuffixSpace(String text) {
		if (text == null) {
			return "";
		}
		int end = text.length();
		while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
			end--;
		}
		return text.substring(0, end);
	}

	public static boolean inSupportLunarCalendar(String countryCode) {
		for (String code : LUNAR_CALENDAR_COUNTRIES) {
			// Case is ignored, so "CN" matches; a null code matches nothing and gives false.
			if (code.equalsIgnoreCase(countryCode)) {
				return true;
			}
		}
		return false;
	}
}
