/*
 * Robolectric tests that place the clock widget through the shadow AppWidgetManager, render its
 * face, and check the text, visibility and click intents it shows. They check the face before and
 * after a weather row and per-widget preferences are stored. Stored data only shows after
 * ClockWeatherWidgetInfo redraws the widget, so the face is fetched again after each redraw. The
 * remaining tests check UnitConverter's conversions directly and check that ClockPreference
 * removes keys for one widget only.
 */
package com.galdador.android.widget.digitalclock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockSettings;
import com.galdador.android.widget.digitalclock3.utils.UnitConverter;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetFaceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Creates the widgets under test and returns the view rendered for a widget id.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ClockPreference pref = ClockPreference.getInstance();

	/**
	 * Casts the found view to TextView, so an id that is missing or is not a TextView fails the
	 * test with an exception rather than an assertion.
	 */
	static String text(View face, int id) {
		return ((TextView) face.findViewById(id)).getText().toString();
	}

	/**
	 * Inserts one weather row through the widget's content URI. Temperatures are in Fahrenheit:
	 * high and low are fixed at 50 and 32. The URL is built from the city id so that the click
	 * check can match it exactly.
	 */
	static void storeWeather(Context context, String cityId, String name, String country, String temp, String icon, String offset) {
		ContentValues values = new ContentValues();
		values.put("cityid", cityId);
		values.put("cityname", name);
		values.put("country", country);
		values.put("todaytemp", temp);
		values.put("firsthightemp", "50");
		values.put("firstlowtemp", "32");
		values.put("todayweathericonpath", icon);
		values.put("currentgmtoffset", offset);
		values.put("obsdaylight", "0");
		values.put("todayweatherurl", "http://127.0.0.1/city/" + cityId);
		context.getContentResolver().insert(WeatherDB.WidgetWeatherProvider.CONTENT_URI, values);
	}

	@Test
	public void placedWidgetShowsTimeDateAndWeather() {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		View face = host.getViewFor(id);
		// With no settings yet, the clock shows 12-hour "hh:mm" with the AM/PM label, the location
		// falls back to "Local", the missing temperature shows as "--°C", and the week number is
		// hidden.
		assertEquals(new SimpleDateFormat("hh:mm", Locale.US).format(new Date()), text(face, R.id.system_clock));
		assertEquals(new SimpleDateFormat("a", Locale.US).format(new Date()), text(face, R.id.lbl_am_pm));
		assertEquals(new SimpleDateFormat("EEE yyyy/MM/dd", Locale.getDefault()).format(new Date()), text(face, R.id.lbl_date));
		assertEquals("Local", text(face, R.id.lbl_location));
		assertEquals("--°C", text(face, R.id.lbl_high_temperature));
		assertEquals(View.GONE, face.findViewById(R.id.lbl_week_num).getVisibility());

		storeWeather(context, "101", "New York", "US", "41", "1", "-5");
		// The "cityId:101" value ties this widget to the row just stored, and the week-number flag
		// is per widget too.
		pref.putPreferenceString(context, id, "display_city_id_", "cityId:101");
		pref.putPreferenceBoolean(context, id, "week_num_id_", true);
		// A 24-hour system setting makes the clock use "HH:mm" and hides the AM/PM label, as the
		// checks below expect.
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		ClockWeatherWidgetInfo.getInstance().updateWidgetById(context, id);
		face = host.getViewFor(id);
		assertEquals("New York", text(face, R.id.lbl_location));
		// 41°F is (41-32)×5/9 = 5°C. The fixed high of 50°F is (50-32)×5/9 = 10°C.
		assertEquals("5°C", text(face, R.id.lbl_curr_temperature));
		assertEquals("10°C", text(face, R.id.lbl_high_temperature));
		assertEquals(View.GONE, face.findViewById(R.id.lbl_am_pm).getVisibility());
		assertTrue(text(face, R.id.lbl_week_num).startsWith("Week "));
		// The stored offset "-5" is read as hours, so the clock shows the city's GMT-05:00 time
		// rather than the device zone.
		SimpleDateFormat newYork = new SimpleDateFormat("HH:mm", Locale.US);
		newYork.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
		assertEquals(newYork.format(new Date()), text(face, R.id.system_clock));
		assertEquals(1, ((ViewGroup) face.findViewById(R.id.weather_image_layer_1)).getChildCount());
		assertEquals(0, ((ViewGroup) face.findViewById(R.id.weather_image_layer_2)).getChildCount());

		// Each tap starts one activity: settings opens ClockSettings with this widget's id, the
		// clock opens the deskclock package, and the weather area opens the stored city URL.
		face.findViewById(R.id.btn_setting).performClick();
		Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ClockSettings.class.getName(), settings.getComponent().getClassName());
		assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		face.findViewById(R.id.system_clock).performClick();
		assertEquals("com.google.android.deskclock", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
		face.findViewById(R.id.layout_weather_info).performClick();
		assertEquals("http://127.0.0.1/city/101", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void lockScreenWidgetBuildsItsOwnLayout() {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget_keyguard);
		Bundle options = new Bundle();
		// Category 2 is the keyguard (lock-screen) host category, which makes the boot update
		// build the lock-screen layout.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 2);
		AppWidgetManager.getInstance(context).updateAppWidgetOptions(id, options);
		ClockWeatherWidgetInfo.getInstance().updateWidgetAtBoot(context, id);
		View face = host.getViewFor(id);
		assertEquals(context.getResources().getDimensionPixelSize(R.dimen.weather_image_size_lockscreen), face.findViewById(R.id.clock_widget_init_body).getLayoutParams().width);
		// On the lock screen the clock face takes no taps, but the settings button still does.
		assertFalse(face.findViewById(R.id.system_clock).hasOnClickListeners());
		assertTrue(face.findViewById(R.id.btn_setting).hasOnClickListeners());
	}

	@Test
	public void converterRules() {
		// Results are rounded to whole degrees. For example, 31°F is -0.56°C, which gives "-1",
		// and 98.6°F gives exactly 37. Text that is not a number is returned unchanged.
		assertEquals("-1", UnitConverter.fahrenheitToCentigrade("31"));
		assertEquals("37", UnitConverter.fahrenheitToCentigrade("98.6"));
		assertEquals("n/a", UnitConverter.fahrenheitToCentigrade("n/a"));
		// A numeric offset is read as hours: 5.5 × 3,600,000 ms = 19,800,000. With "1" as the
		// second argument, "-5" still gives a raw offset of -18,000,000. A zone name is used as
		// the zone id directly.
		assertEquals(19800000, UnitConverter.getTimeZoneByOffset("5.5", "0").getRawOffset());
		assertEquals(-18000000, UnitConverter.getTimeZoneByOffset("-5", "1").getRawOffset());
		assertEquals("Asia/Taipei", UnitConverter.getTimeZoneByOffset("Asia/Taipei", "0").getID());
		// Different condition codes can share one status text, as 2 and 38 do, while 1 and 7
		// differ.
		assertEquals(UnitConverter.getStatus(context, 2), UnitConverter.getStatus(context, 38));
		assertNotEquals(UnitConverter.getStatus(context, 1), UnitConverter.getStatus(context, 7));
		assertEquals(R.drawable.attached_moon, UnitConverter.getAttachedResId(35));
		assertEquals(R.drawable.attached_sun, UnitConverter.getAttachedResId(3));
		assertEquals(UnitConverter.getBackground(0), UnitConverter.getBackground(99));
		// Leading spaces are tolerated, and null falls back to the given default.
		assertEquals(7, UnitConverter.parseInt(" 7", 0));
		assertEquals(0, UnitConverter.parseInt(null, 0));
	}

	@Test
	public void removeSettingDropsOnlyThatWidgetsKeys() {
		// Ids 12 and 112 share trailing digits, which shows that removing widget 12's keys leaves
		// the same key for 112 intact.
		pref.putPreferenceString(context, 12, "display_city_id_", "cityId:101");
		pref.putPreferenceBoolean(context, 12, "week_num_id_", true);
		pref.putPreferenceString(context, 112, "display_city_id_", "cityId:102");
		pref.putPreferenceInt(context, "notification_id", 5);
		pref.removeSetting(context, 12);
		// After removal, the string read gives the caller's default and the boolean read gives
		// false. The global "notification_id" value, stored without a widget id, survives.
		assertEquals("none", pref.getPreferenceString(context, 12, "display_city_id_", "none"));
		assertFalse(pref.getPreferenceBoolean(context, 12, "week_num_id_"));
		assertEquals("cityId:102", pref.getPreferenceString(context, 112, "display_city_id_", "none"));
		assertEquals(5, pref.getPreferenceInt(context, "notification_id", 0));
	}
}
