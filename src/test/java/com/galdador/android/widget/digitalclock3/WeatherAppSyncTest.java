/*
 * Tests the link with the separate weather app, whose content provider from weatherstub is
 * registered before each test. Rows put into that provider hold the app's weather. Broadcasts from
 * the app then name a city, and the widget copies that city's weather onto every widget showing
 * it, or moves a local widget to the city when the app used GPS. A second broadcast type feeds the
 * widget's recent-city table.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.utils.DatabaseCopyer;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import weatherstub.WeatherAppProvider;

@RunWith(RobolectricTestRunner.class)
public class WeatherAppSyncTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ClockPreference pref = ClockPreference.getInstance();

	@Before
	public void installWeatherApp() {
		Robolectric.setupContentProvider(WeatherAppProvider.class, WeatherAppProvider.AUTHORITY);
	}

	/**
	 * Stores one city's weather in the app's provider. The temperature goes in as the app's string
	 * and the widget shows Celsius, so "86" becomes 30°C because (86 − 32) × 5 / 9 = 30.
	 */
	private void appHasWeather(String cityId, String name, String temp) {
		ContentValues values = new ContentValues();
		values.put("cityid", cityId);
		values.put("cityname", name);
		values.put("todaytemp", temp);
		values.put("todayweathericonpath", "12");
		values.put("currentgmtoffset", "8");
		context.getContentResolver().insert(DatabaseCopyer.WEATHER_APP_URI, values);
	}

	private int widgetFor(String cityId) {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		pref.putPreferenceString(context, id, "display_city_id_", cityId);
		return id;
	}

	/**
	 * onReceive is called directly with every sync extra set; the country code is always TW.
	 */
	private void broadcast(String action, String cityId, String name, boolean useGps) {
		new DigitalAppWidgetProvider().onReceive(context, new Intent(action).putExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_ID, cityId)
				.putExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_NAME, name).putExtra(DigitalAppWidgetProvider.KEY_SYNC_USE_GPS, useGps)
				.putExtra(DigitalAppWidgetProvider.KEY_SYNC_COUNTRY_CODE, "TW"));
	}

	@Test
	public void weatherUpdateReachesTheWidgetsShowingThatCity() {
		int first = widgetFor("cityId:103");
		int second = widgetFor("cityId:103");
		int third = widgetFor("cityId:101");
		int local = widgetFor("cityId:-0");
		appHasWeather("103", "Taipei", "86");
		broadcast(DigitalAppWidgetProvider.UPDATE_FROM_WEATHER, "cityId:103", "Taipei", false);
		// Both widgets on city 103 update. The one on 101 keeps its "--°C" placeholder, and the
		// local widget keeps "Local" because the broadcast is not from GPS.
		assertEquals("30°C", text(host.getViewFor(first), R.id.lbl_curr_temperature));
		assertEquals("Taipei", text(host.getViewFor(second), R.id.lbl_location));
		assertEquals("--°C", text(host.getViewFor(third), R.id.lbl_high_temperature));
		assertEquals("Local", text(host.getViewFor(local), R.id.lbl_location));

		appHasWeather("106", "New Delhi", "70");
		// With useGps true only the local widget follows. Its id becomes the dynamic form of 106
		// and it shows 21°C, from (70 − 32) × 5 / 9 ≈ 21.1. The widget on Taipei is untouched.
		broadcast(DigitalAppWidgetProvider.UPDATE_FROM_WEATHER, "cityId:106", "New Delhi", true);
		assertEquals("cityId:-106", pref.getPreferenceString(context, local, "display_city_id_", ""));
		assertEquals("New Delhi", pref.getPreferenceString(context, local, "display_city_name_id_", ""));
		assertEquals("21°C", text(host.getViewFor(local), R.id.lbl_curr_temperature));
		assertEquals("Taipei", text(host.getViewFor(first), R.id.lbl_location));
	}

	@Test
	public void recentCitiesKeepEachCityOnceNewestFirst() {
		// Taipei is added twice, yet the table keeps one row for it, ordered after New York by
		// _id, so re-adding moves a city to the front.
		broadcast(DigitalAppWidgetProvider.ADD_RECENT_CITY_FROM_WEATHER, "cityId:103", "Taipei", false);
		broadcast(DigitalAppWidgetProvider.ADD_RECENT_CITY_FROM_WEATHER, "cityId:101", "New York", false);
		broadcast(DigitalAppWidgetProvider.ADD_RECENT_CITY_FROM_WEATHER, "cityId:103", "Taipei", false);
		Cursor cursor = context.getContentResolver().query(WeatherDB.WidgetWeatherProvider.RECENT_CITY_URI,
				new String[] { "cityid", "countrycode" }, null, null, "_id DESC");
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("cityId:103", cursor.getString(0));
		// The country code comes from the broadcast's extra.
		assertEquals("TW", cursor.getString(1));
		cursor.moveToNext();
		assertEquals("cityId:101", cursor.getString(0));
		cursor.close();
	}
}
