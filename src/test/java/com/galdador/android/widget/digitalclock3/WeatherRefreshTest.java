/*
 * Covers scheduled and deferred weather refreshes, and holds helpers the other widget tests share.
 * startWeatherService starts the weatherstub server, and send hands a widget intent straight to a
 * new provider. await polls a condition while running the main looper, because fetches finish on
 * another thread and post their results back. The tests follow one widget's sync alarm through
 * firing, screen-off deferral, reconnect and deletion, and check the city id forms.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.net.WeatherInfoUpdater;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.BindException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import weatherstub.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherRefreshTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	private final ClockPreference pref = ClockPreference.getInstance();

	/**
	 * Every test that needs weather calls this. A BindException means the port is already held,
	 * taken to be the server started by an earlier test in the same JVM, so it is ignored.
	 */
	static void startWeatherService() throws Exception {
		try {
			new WeatherServer(Paths.get("stubs/weatherstub/cities.txt")).start(WeatherServer.PORT);
		} catch (BindException alreadyRunning) {
		}
	}

	/**
	 * Checks the condition up to 400 times, 25 ms apart, about ten seconds in all, idling the main
	 * looper between checks so posted updates run. It returns quietly on timeout, which is why
	 * callers assert the same condition afterwards.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Delivers the intent by calling onReceive on a fresh provider, so it runs at once on the
	 * calling thread instead of going through the broadcast queue.
	 */
	static void send(Context context, String action, int id) {
		new DigitalAppWidgetProvider().onReceive(context, new Intent(context, DigitalAppWidgetProvider.class).setAction(action)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	/**
	 * Returns the scheduled alarm whose pending intent is UPDATE_WEATHER for this widget, or null
	 * when there is none.
	 */
	private ShadowAlarmManager.ScheduledAlarm syncAlarm(int id) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (DigitalAppWidgetProvider.UPDATE_WEATHER.equals(intent.getAction())
					&& intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id) {
				return alarm;
			}
		}
		return null;
	}

	private int widgetFor(String cityId) {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		pref.putPreferenceString(context, id, "display_city_id_", cityId);
		return id;
	}

	/**
	 * Counts stored weather rows for a bare city id such as "102", without the cityId: prefix.
	 */
	private int rowsFor(String cityId) {
		Cursor cursor = context.getContentResolver().query(WeatherDB.WidgetWeatherProvider.CONTENT_URI, null, "cityid=?", new String[] { cityId }, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void syncAlarmFetchesTheCitysWeather() throws Exception {
		startWeatherService();
		final int id = widgetFor("cityId:102");
		// Creating the widget arms its sync alarm at 10800000 ms, three hours. Firing its pending
		// intent by hand runs the same refresh the alarm would.
		ShadowAlarmManager.ScheduledAlarm alarm = syncAlarm(id);
		assertEquals(10800000, alarm.getIntervalMs());
		alarm.operation.send();
		await(() -> "London".equals(text(host.getViewFor(id), R.id.lbl_location)));
		View face = host.getViewFor(id);
		assertEquals("London", text(face, R.id.lbl_location));
		assertEquals("8°C", text(face, R.id.lbl_curr_temperature));
		assertEquals(View.GONE, face.findViewById(R.id.ic_update_error).getVisibility());
		// After a successful fetch, the fifth weather image layer holds one child view and one
		// weather row exists for city 102.
		assertEquals(1, ((ViewGroup) face.findViewById(R.id.weather_image_layer_5)).getChildCount());
		assertEquals(1, rowsFor("102"));

		// Changing the city and setting temp scale 2 before the next refresh gives Paris in
		// Fahrenheit.
		pref.putPreferenceString(context, id, "display_city_id_", "cityId:104");
		pref.putPreferenceInt(context, id, "temp_scale_id_", 2);
		send(context, DigitalAppWidgetProvider.UPDATE_WEATHER, id);
		await(() -> "Paris".equals(text(host.getViewFor(id), R.id.lbl_location)));
		assertEquals("43°F", text(host.getViewFor(id), R.id.lbl_curr_temperature));
	}

	@Test
	public void unknownCityLeavesTheErrorIcon() throws Exception {
		startWeatherService();
		final int id = widgetFor("cityId:999");
		// The loading icon shows at once. For unknown city 999 it clears once the request ends,
		// leaving the error icon and update_success_id_ false.
		ClockWeatherWidgetInfo.getInstance().updateWidgetById(context, id, true, false);
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.icon_loading).getVisibility());
		await(() -> host.getViewFor(id).findViewById(R.id.icon_loading).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.ic_update_error).getVisibility());
		assertFalse(pref.getPreferenceBoolean(context, id, "update_success_id_"));
	}

	@Test
	public void screenOffDefersTheRefreshAndNetworkBackRefreshesAll() throws Exception {
		startWeatherService();
		final int id = widgetFor("cityId:103");
		// SCREEN_ON is a static flag. While it is false the refresh is deferred and the widget's
		// sync alarm is gone afterwards. It is set back to true before the pending widgets are
		// refreshed.
		SysInfoProvider.SCREEN_ON = false;
		send(context, DigitalAppWidgetProvider.UPDATE_WEATHER, id);
		assertNull(syncAlarm(id));
		SysInfoProvider.SCREEN_ON = true;
		// updateAllPedding refreshes the deferred widget, which also re-arms its three-hour alarm.
		ClockWeatherWidgetInfo.getInstance().updateAllPedding(context);
		await(() -> "Taipei".equals(text(host.getViewFor(id), R.id.lbl_location)));
		assertEquals("Taipei", text(host.getViewFor(id), R.id.lbl_location));
		assertEquals(10800000, syncAlarm(id).getIntervalMs());

		final int other = widgetFor("cityId:101");
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The current network info is kept so it can be restored. Going offline and back online
		// through two CONNECTIVITY_ACTION broadcasts counts as a reconnect, which refreshes the
		// widgets, including the new one on New York.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);
		new DigitalAppWidgetProvider().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		network.setActiveNetworkInfo(online);
		new DigitalAppWidgetProvider().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> "New York".equals(text(host.getViewFor(other), R.id.lbl_location)));
		assertEquals("New York", text(host.getViewFor(other), R.id.lbl_location));

		// Still online: a further broadcast is no reconnect, so nothing re-arms a pending widget.
		ClockWeatherWidgetInfo.getInstance().addPedding(context, id);
		new DigitalAppWidgetProvider().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertNull(syncAlarm(id));
		// Runs the pending refresh so the widget added as pending above is not left that way.
		ClockWeatherWidgetInfo.getInstance().updateAllPedding(context);
	}

	@Test
	public void deletingAWidgetDropsItsSettingsAlarmAndUnsharedWeather() {
		int first = widgetFor("cityId:101");
		// The second widget shows the dynamic form of city 101, so it and the first widget both
		// use the row for 101.
		int second = widgetFor("cityId:-101");
		int third = widgetFor("cityId:105");
		WidgetFaceTest.storeWeather(context, "101", "New York", "US", "41", "7", "-5");
		WidgetFaceTest.storeWeather(context, "105", "Sydney", "AU", "77", "1", "11");
		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED);
		// The same Intent is reused, and putExtra replaces the widget id each time.
		new DigitalAppWidgetProvider().onReceive(context, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
		assertEquals("none", pref.getPreferenceString(context, first, "display_city_id_", "none"));
		assertNull(syncAlarm(first));
		// Deleting the first widget clears its preferences and alarm but keeps the 101 row, which
		// the second widget still uses. Deleting the third removes the 105 row that no other
		// widget shares.
		assertEquals(1, rowsFor("101"));
		new DigitalAppWidgetProvider().onReceive(context, deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, third));
		assertEquals(0, rowsFor("105"));
		assertTrue(syncAlarm(second) != null);
	}

	@Test
	public void cityIdForms() {
		// A minus sign after the prefix marks the dynamic form. getRealCityId strips the prefix
		// and any minus, and getDynamicCityId leaves an already dynamic id unchanged.
		assertTrue(WeatherInfoUpdater.isDynamicCityId("cityId:-0"));
		assertTrue(WeatherInfoUpdater.isDynamicCityId("cityId:-101"));
		assertFalse(WeatherInfoUpdater.isDynamicCityId("cityId:101"));
		assertEquals("101", WeatherInfoUpdater.getRealCityId("cityId:-101"));
		assertEquals("101", WeatherInfoUpdater.getRealCityId("cityId:101"));
		assertEquals("cityId:-101", WeatherInfoUpdater.getDynamicCityId("cityId:101"));
		assertEquals("cityId:-101", WeatherInfoUpdater.getDynamicCityId("cityId:-101"));
	}
}
