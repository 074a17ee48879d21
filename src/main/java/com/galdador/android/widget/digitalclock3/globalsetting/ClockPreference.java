/*
 * Wraps one private SharedPreferences file for the whole app behind a singleton. Per-widget calls
 * build the key by appending the widget id to a prefix. Every write commits at once, so the value
 * is on disk before the call returns.
 */
package com.galdador.android.widget.digitalclock3.globalsetting;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * All settings live in one preference file. A widget's setting is stored under its prefix followed
 * by the widget id, e.g. "display_city_id_12"; the calls without an id use the key as given.
 */
public class ClockPreference {
	private static final String PREF_NAME = "clock_widget_preference";
	private static ClockPreference mInstance = null;

	private ClockPreference() {
	}

	public static synchronized ClockPreference getInstance() {
		if (mInstance == null) {
			mInstance = new ClockPreference();
		}
		return mInstance;
	}

	private SharedPreferences getPreference(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public int getPreferenceInt(Context context, String key, int defValue) {
		return getPreference(context).getInt(key, defValue);
	}

	public void putPreferenceInt(Context context, String key, int value) {
		getPreference(context).edit().putInt(key, value).commit();
	}

	public void putPreferenceBoolean(Context context, String key, boolean value) {
		getPreference(context).edit().putBoolean(key, value).commit();
	}

	public int getPreferenceInt(Context context, int appWidgetId, String prefix, int defValue) {
		return getPreferenceInt(context, prefix + appWidgetId, defValue);
	}

	public void putPreferenceInt(Context context, int appWidgetId, String prefix, int value) {
		putPreferenceInt(context, prefix + appWidgetId, value);
	}

	public boolean getPreferenceBoolean(Context context, int appWidgetId, String prefix) {
		// An unset flag reads false.
		return getPreference(context).getBoolean(prefix + appWidgetId, false);
	}

	public void putPreferenceBoolean(Context context, int appWidgetId, String prefix, boolean value) {
		putPreferenceBoolean(context, prefix + appWidgetId, value);
	}

	public String getPreferenceString(Context context, int appWidgetId, String prefix, String defValue) {
		return getPreference(context).getString(prefix + appWidgetId, defValue);
	}

	public void putPreferenceString(Context context, int appWidgetId, String prefix, String value) {
		getPreference(context).edit().putString(prefix + appWidgetId, value).commit();
	}

	/**
	 * Drops every key whose part after the last "_" is this widget's id.
	 */
	public void removeSetting(Context context, int appWidgetId) {
		final SharedPreferences pref = getPreference(context);
		final SharedPreferences.Editor editor = pref.edit();
		final String suffix = "_" + appWidgetId;

		for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
			final String key = entry.getKey();

			// For id 12 this removes "temp_scale_id_12" but not "temp_scale_id_112". Keys without
			// an id suffix, such as "notification_id", stay.
			if (key.endsWith(suffix) && key.lastIndexOf('_') == key.length() - suffix.length()) {
				// Removals go through the editor and apply only at commit, so the map being
				// iterated is not changed during the loop.
				editor.remove(key);
			}
		}
		editor.commit();
	}
}
