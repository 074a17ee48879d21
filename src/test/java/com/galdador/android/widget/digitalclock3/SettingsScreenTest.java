/*
 * Walks the settings screen end to end. The widget's gear button starts ClockSettings for that
 * widget, and the screen loads the widget's stored preferences and the recent-city list. Saving
 * writes the new choices back, redraws the widget with fresh weather and re-arms its sync alarm.
 * The second widget's preferences must keep their defaults.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WeatherRefreshTest.await;
import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockSettings;
import com.galdador.android.widget.digitalclock3.utils.DatabaseCopyer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ClockPreference pref = ClockPreference.getInstance();

	@Test
	public void savedSettingsApplyToThatWidgetOnly() throws Exception {
		WeatherRefreshTest.startWeatherService();
		// Two recent cities are added, London last, so the city list reads Local, London, New York
		// and has three entries.
		new DatabaseCopyer(context).copyRecentCityList("cityId:101", "US", "New York");
		new DatabaseCopyer(context).copyRecentCityList("cityId:102", "GB", "London");
		final int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		int other = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		pref.putPreferenceBoolean(context, id, "lunar_calendar_id_", true);

		host.getViewFor(id).findViewById(R.id.btn_setting).performClick();
		// The started activity intent carries the widget to edit. Building the screen from it
		// makes the screen read that widget's preferences, such as the lunar flag set just above.
		Intent gear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ClockSettings screen = Robolectric.buildActivity(ClockSettings.class, gear).setup().get();
		Spinner city = screen.findViewById(R.id.spinner_city);
		Spinner interval = screen.findViewById(R.id.spinner_sync_interval);
		assertEquals(3, city.getCount());
		assertEquals("Local", city.getSelectedItem());
		// These are the defaults for an unconfigured widget: three-hour sync and Celsius.
		assertEquals("3 hours", interval.getSelectedItem());
		assertEquals(R.id.radio_celsius, ((RadioGroup) screen.findViewById(R.id.radio_temp_scale)).getCheckedRadioButtonId());
		assertTrue(((CheckBox) screen.findViewById(R.id.check_lunar_calendar)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.check_week_num)).isChecked());

		// Index 2 is New York because the newest recent city comes first after Local.
		city.setSelection(2);
		assertEquals("New York", city.getSelectedItem());
		// Interval index 2 is six hours, as the 21600000 ms alarm checked below shows.
		interval.setSelection(2);
		((RadioGroup) screen.findViewById(R.id.radio_temp_scale)).check(R.id.radio_fahrenheit);
		((CheckBox) screen.findViewById(R.id.check_week_num)).setChecked(true);
		// Saving closes the screen, so the activity is finishing.
		screen.findViewById(R.id.btn_save).performClick();
		assertTrue(screen.isFinishing());

		// New York's weather now shows in Fahrenheit, the scale chosen above.
		await(() -> "41°F".equals(text(host.getViewFor(id), R.id.lbl_curr_temperature)));
		assertEquals("41°F", text(host.getViewFor(id), R.id.lbl_curr_temperature));
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.lbl_week_num).getVisibility());
		assertEquals("US", pref.getPreferenceString(context, id, "display_country_code_id_", ""));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Looks for a repeating alarm of 21600000 ms, six hours, whose intent names this widget.
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 21600000
				&& shadowOf(a.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == id));
		// Each read's default equals the expected value, so these checks pass whether the other
		// widget has no stored value or an unchanged one.
		assertEquals("cityId:-0", pref.getPreferenceString(context, other, "display_city_id_", "cityId:-0"));
		assertEquals(1, pref.getPreferenceInt(context, other, "temp_scale_id_", 1));
		assertFalse(pref.getPreferenceBoolean(context, other, "week_num_id_"));
	}
}
