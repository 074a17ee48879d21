/*
 * Each refresh starts a new thread that runs download, then posts onDownloaded to the main looper.
 * Network work therefore stays off the UI thread, while preference, provider and widget updates
 * run on it. City ids come as "cityId:<id>" for a fixed city and "cityId:-<id>" for the local
 * position, and the static helpers convert between these forms.
 */
package com.galdador.android.widget.digitalclock3.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;
import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.debug.LLog;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one widget's weather from the weather service off the main thread, then stores it and
 * redraws the widget on the main thread. The service answers with one "column=value" line for each
 * of WeatherDB.WEATHER_COLUMNS, temperatures in Fahrenheit.
 */
public class WeatherInfoUpdater {
	private static final String CITY_ID_PREFIX = "cityId:";
	private static final String DYNAMIC_MARK = "-";

	private final Context mContext;
	private final int mAppWidgetId;
	private final boolean mNeedSync;

	public WeatherInfoUpdater(Context context, int appWidgetId, boolean showError, boolean needSync) {
		// The application context is kept because the worker thread may outlive the caller.
		mContext = context.getApplicationContext();
		mAppWidgetId = appWidgetId;
		mNeedSync = needSync;
	}

	/**
	 * "cityId:-0" is the local position not yet resolved; "cityId:-123" the local position found to
	 * be city 123.
	 */
	public static boolean isDynamicCityId(String cityId) {
		// cityId must not be null, or startsWith throws.
		return cityId.startsWith(CITY_ID_PREFIX + DYNAMIC_MARK);
	}

	public static String getRealCityId(String cityId) {
		String result = cityId.startsWith(CITY_ID_PREFIX) ? cityId.substring(CITY_ID_PREFIX.length()) : cityId;
		// "cityId:-123" gives "123", "cityId:456" gives "456", and a bare "789" passes through.
		return result.startsWith(DYNAMIC_MARK) ? result.substring(DYNAMIC_MARK.length()) : result;
	}

	public static String getDynamicCityId(String cityId) {
		// "cityId:456" and "cityId:-456" both give "cityId:-456".
		return CITY_ID_PREFIX + DYNAMIC_MARK + getRealCityId(cityId);
	}

	public void refreshWeatherInfoByCityId(String cityId) {
		fetch("id=" + getRealCityId(cityId), cityId);
	}

	public void refreshWeatherInfoByGeo(double latitude, double longitude, String cityId) {
		// Coordinates go in as Java's double text, for example lat=10.5&lon=-20.25.
		fetch("lat=" + latitude + "&lon=" + longitude, cityId);
	}

	private void fetch(final String query, final String cityId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ContentValues values = download(query);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						onDownloaded(values, cityId);
					}
				});
			}
		}).start();
	}

	private ContentValues download(String query) {
		try {
			final URL url = new URL(mContext.getString(R.string.weather_server_url) + "weather?" + query);
			final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);

			try {
				// Any status but 200 counts as a failure, the same as no answer.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				final ContentValues values = new ContentValues();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;

				while ((line = reader.readLine()) != null) {
					// Only the first '=' splits, so a value may itself contain '='. A line with no
					// '=', or one starting with it, is skipped, and a repeated column keeps its
					// last value.
					final int split = line.indexOf('=');
					for (String column : WeatherDB.WEATHER_COLUMNS) {
						if (split > 0 && column.equals(line.substring(0, split))) {
							values.put(column, line.substring(split + 1));
						}
					}
				}
				reader.close();
				// A reply without cityid counts as a failure; every kept value is a raw string.
				return values.containsKey("cityid") ? values : null;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			LLog.record("WeatherInfoUpdater::download", "failed: " + e);
			return null;
		}
	}

	private void onDownloaded(ContentValues values, String cityId) {
		final ClockPreference pref = ClockPreference.getInstance();
		final ClockWeatherWidgetInfo info = ClockWeatherWidgetInfo.getInstance();

		if (values == null) {
			// A failure sets the widget's update_success_id_ flag to false and redraws it without
			// touching the stored weather.
			pref.putPreferenceBoolean(mContext, mAppWidgetId, "update_success_id_", false);
			info.updateWidgetById(mContext, mAppWidgetId);
			return;
		}

		final String realCityId = values.getAsString("cityid");
		mContext.getContentResolver().insert(WeatherDB.WidgetWeatherProvider.CONTENT_URI, values);

		if (isDynamicCityId(cityId)) {
			// A local-position widget records the city the service found. A reply with cityid 123
			// stores "cityId:-123", which is still dynamic.
			cityId = getDynamicCityId(realCityId);
			pref.putPreferenceString(mContext, mAppWidgetId, "display_city_id_", cityId);
		}
		info.updateWidgetByIdFromWeather(mContext, mAppWidgetId);

		if (mNeedSync) {
			final Intent intent = new Intent(DigitalAppWidgetProvider.ACTION_CLOCK_WEATHER_UPDATE);
			intent.putExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_ID, cityId);
			intent.putExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_NAME, values.getAsString("cityname"));
			intent.putExtra(DigitalAppWidgetProvider.KEY_SYNC_COUNTRY_CODE, values.getAsString("country"));
			// USE_GPS is true exactly when the id is dynamic.
			intent.putExtra(DigitalAppWidgetProvider.KEY_SYNC_USE_GPS, isDynamicCityId(cityId));
			mContext.sendBroadcast(intent);
		}
	}
}
