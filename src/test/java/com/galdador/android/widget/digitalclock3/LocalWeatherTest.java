/*
 * Drives a widget with no saved city through a location-based weather refresh. UPDATE_WEATHER
 * broadcasts start one network-location request on the WeatherNetWorkPosition singleton. A
 * simulated or last-known fix is then matched to the nearest city by the weather server, and the
 * widget shows that city and stores its dynamic id. The singleton is cleared by reflection before
 * each test.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WeatherRefreshTest.await;
import static com.galdador.android.widget.digitalclock3.WeatherRefreshTest.send;
import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.net.WeatherNetWorkPosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LocalWeatherTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowLocationManager location = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Builds a network-provider fix at the given coordinates, stamped with the current time.
	 */
	private static Location at(double latitude, double longitude) {
		Location result = new Location(LocationManager.NETWORK_PROVIDER);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		result.setTime(System.currentTimeMillis());
		return result;
	}

	/** A fresh process: no request left pending by another test's location manager. */
	@Before
	public void newProcess() throws Exception {
		// This setup depends on the private static field being named mInstance; renaming it makes
		// every test here fail with NoSuchFieldException.
		Field instance = WeatherNetWorkPosition.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void localPositionWidgetShowsTheNearestCity() throws Exception {
		WeatherRefreshTest.startWeatherService();
		final int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		send(context, DigitalAppWidgetProvider.UPDATE_WEATHER, id);
		// The first request leaves the singleton updating. A second UPDATE_WEATHER while it is
		// still updating adds no second location request, so the count stays at 1.
		assertTrue(WeatherNetWorkPosition.getInstance().isNowUpdating());
		send(context, DigitalAppWidgetProvider.UPDATE_WEATHER, id);
		assertEquals(1, location.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());

		// A fix near London resolves to city 102, stored in the dynamic form with a minus sign
		// after the prefix.
		location.simulateLocation(at(51.3, -0.4));
		await(() -> "London".equals(text(host.getViewFor(id), R.id.lbl_location)));
		assertEquals("London", text(host.getViewFor(id), R.id.lbl_location));
		assertEquals("cityId:-102", ClockPreference.getInstance().getPreferenceString(context, id, "display_city_id_", ""));

		// A last-known fix near Paris is picked up by the next refresh without any simulated live
		// fix, giving city 104.
		location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(48.7, 2.2));
		send(context, DigitalAppWidgetProvider.UPDATE_WEATHER, id);
		await(() -> "Paris".equals(text(host.getViewFor(id), R.id.lbl_location)));
		assertEquals("Paris", text(host.getViewFor(id), R.id.lbl_location));
		assertEquals("cityId:-104", ClockPreference.getInstance().getPreferenceString(context, id, "display_city_id_", ""));
	}
}
