/*
 * Copies one city's weather row from the weather app's provider, and separately a recent-city
 * entry, into the widget's provider through ContentResolver inserts.
 */
package com.galdador.android.widget.digitalclock3.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Copies from the companion weather app's content provider into the widget's own tables. The app's
 * rows have the widget table's column names.
 */
public class DatabaseCopyer {
	public static final Uri WEATHER_APP_URI = Uri.parse("content://com.linpus.weather.provider/weather");

	private final Context mContext;

	public DatabaseCopyer(Context context) {
		mContext = context;
	}

	public void copyWeatherInformation(String realCityId) {
		// Matches on the real city id; only the first matching row is copied.
		final Cursor cursor = mContext.getContentResolver().query(WEATHER_APP_URI, null, "cityid=?",
				new String[] { realCityId }, null);

		// A null cursor, as when no provider answers this authority, copies nothing.
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToFirst()) {
				final ContentValues values = new ContentValues();
				for (String column : WeatherDB.WEATHER_COLUMNS) {
					final int index = cursor.getColumnIndex(column);
					// A column the app's row lacks is skipped. Because the insert replaces the
					// city's whole row, that column then ends up empty in the widget's table.
					if (index >= 0) {
						values.put(column, cursor.getString(index));
					}
				}
				mContext.getContentResolver().insert(WeatherDB.WidgetWeatherProvider.CONTENT_URI, values);
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * A city already in the list is replaced, which moves it to the top.
	 */
	public void copyRecentCityList(String cityId, String countryCode, String cityName) {
		final ContentValues values = new ContentValues();
		values.put("cityid", cityId);
		values.put("countrycode", countryCode);
		values.put("cityname", cityName);
		mContext.getContentResolver().insert(WeatherDB.WidgetWeatherProvider.RECENT_CITY_URI, values);
	}
}
