/*
 * Covers user-started weather refreshes: the widget's refresh button and the MANUAL_UPDATE_WEATHER
 * broadcast. A good refresh shows the loading icon, then the city's weather, and broadcasts the
 * city and country to the weather app. A refresh that cannot run posts a notification, whose id is
 * kept in the notification_id preference, and shows the error icon. A later UPDATE_FROM_WEATHER
 * for the same city removes that notification.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WeatherRefreshTest.await;
import static com.galdador.android.widget.digitalclock3.WeatherRefreshTest.send;
import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ManualRefreshTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Sends the enabled broadcast before creating the widget, as the home screen does for a first
	 * widget, then stores the city to show.
	 */
	private int placeWidget(String cityId) {
		new DigitalAppWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		ClockPreference.getInstance().putPreferenceString(context, id, "display_city_id_", cityId);
		return id;
	}

	private String notice() {
		// The posted notification's id is read back from the preference. With -1 or an unknown id
		// no notification is found, so the chained call throws and the test fails.
		int noticeId = ClockPreference.getInstance().getPreferenceInt(context, "notification_id", -1);
		// "android.text" is the key of the notification's main text.
		return notifications.getNotification(noticeId).extras.getCharSequence("android.text").toString();
	}

	@Test
	public void refreshButtonShowsLoadingThenFreshWeatherAndTellsTheWeatherApp() throws Exception {
		WeatherRefreshTest.startWeatherService();
		final int id = placeWidget("cityId:105");
		// Clicking the button fires its pending intent. Idling the main looper delivers the
		// resulting broadcast, so the loading icon is visible before the fetch returns.
		host.getViewFor(id).findViewById(R.id.btn_update).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.icon_loading).getVisibility());
		await(() -> "Sydney".equals(text(host.getViewFor(id), R.id.lbl_location)));
		assertEquals("25°C", text(host.getViewFor(id), R.id.lbl_curr_temperature));
		assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.icon_loading).getVisibility());
		// findFirst().get() throws if no ACTION_CLOCK_WEATHER_UPDATE broadcast was sent, so this
		// also checks that one went out.
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> DigitalAppWidgetProvider.ACTION_CLOCK_WEATHER_UPDATE.equals(i.getAction())).findFirst().get();
		assertEquals("cityId:105", sync.getStringExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_ID));
		assertEquals("AU", sync.getStringExtra(DigitalAppWidgetProvider.KEY_SYNC_COUNTRY_CODE));
		// A successful refresh posts no notification.
		assertEquals(0, notifications.size());
	}

	@Test
	public void noNetworkPostsANoticeAndShowsTheErrorIconUntilWeatherComes() {
		int id = placeWidget("cityId:101");
		// With no active network, the manual refresh ends with the no-network notice rather than a
		// fetch.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(context, DigitalAppWidgetProvider.MANUAL_UPDATE_WEATHER, id);
		assertEquals(context.getString(R.string.error_no_network), notice());
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.ic_update_error).getVisibility());

		// Weather arriving from the weather app for this same city clears the notice.
		new DigitalAppWidgetProvider().onReceive(context, new Intent(DigitalAppWidgetProvider.UPDATE_FROM_WEATHER)
				.putExtra(DigitalAppWidgetProvider.KEY_SYNC_CITY_ID, "cityId:101"));
		assertEquals(0, notifications.size());
	}

	@Test
	public void localWidgetWithLocationOffGetsItsOwnNotice() {
		// "cityId:-0" is the local form with no city found yet. With the network location provider
		// off, the notice is the no-location one rather than no-network.
		int id = placeWidget("cityId:-0");
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		send(context, DigitalAppWidgetProvider.MANUAL_UPDATE_WEATHER, id);
		assertEquals(context.getString(R.string.error_no_location), notice());
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.ic_update_error).getVisibility());
	}
}
