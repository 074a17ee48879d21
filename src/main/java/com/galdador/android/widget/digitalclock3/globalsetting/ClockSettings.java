/*
 * Lets the user edit one widget's settings. onCreate reads the widget id from the intent, fills
 * the views from the stored preferences and asks for coarse location. The save button's save
 * writes the choices back, resets the widget's sync alarm and redraws it. The city spinner's
 * positions match the cities list, whose rows are id, name and country code, with the local
 * position always first.
 */
package com.galdador.android.widget.digitalclock3.globalsetting;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.net.WeatherInfoUpdater;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import java.util.ArrayList;

/**
 * One widget's settings, opened from its gear with the widget id. The city is the local position
 * or one of the recent cities the weather app shared.
 */
public class ClockSettings extends Activity {
	/**
	 * The unresolved local-position id, which WeatherInfoUpdater.isDynamicCityId counts as
	 * dynamic.
	 */
	private static final String LOCAL_CITY_ID = "cityId:-0";

	private final ClockPreference clockPref = ClockPreference.getInstance();
	private final ArrayList<String[]> cities = new ArrayList<String[]>();
	private int appWidgetId;
	private int[] intervals;
	private Spinner cityView;
	private Spinner intervalView;
	private RadioGroup tempScaleView;
	private CheckBox weekNumView;
	private CheckBox lunarCalendarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_settings);
		// Without the extra, the id is INVALID_APPWIDGET_ID (0), and every key then ends in _0.
		appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		intervals = getResources().getIntArray(R.array.sync_interval_values);

		cityView = (Spinner) findViewById(R.id.spinner_city);
		intervalView = (Spinner) findViewById(R.id.spinner_sync_interval);
		tempScaleView = (RadioGroup) findViewById(R.id.radio_temp_scale);
		weekNumView = (CheckBox) findViewById(R.id.check_week_num);
		lunarCalendarView = (CheckBox) findViewById(R.id.check_lunar_calendar);

		final String cityId = clockPref.getPreferenceString(this, appWidgetId, "display_city_id_", LOCAL_CITY_ID);
		final ArrayList<String> cityNames = new ArrayList<String>();
		cities.add(new String[] { LOCAL_CITY_ID, getString(R.string.local), "" });
		final Cursor cursor = getContentResolver().query(WeatherDB.WidgetWeatherProvider.RECENT_CITY_URI,
				new String[] { "cityid", "cityname", "countrycode" }, null, null, "_id DESC");
		while (cursor != null && cursor.moveToNext()) {
			cities.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2) });
		}
		if (cursor != null) {
			cursor.close();
		}
		int selected = 0;
		for (int i = 0; i < cities.size(); i++) {
			cityNames.add(cities.get(i)[1]);
			// A resolved local id such as "cityId:-123" matches no row, so the selection stays at
			// 0, the local entry, which is what the widget shows.
			if (cities.get(i)[0].equals(cityId)) {
				selected = i;
			}
		}
		cityView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cityNames));
		cityView.setSelection(selected);

		// The default 10800000 ms is three hours. A stored value not in sync_interval_values
		// leaves the spinner's position unchanged.
		final int interval = clockPref.getPreferenceInt(this, appWidgetId, "auto_sync_interval_id_", 10800000);
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] == interval) {
				intervalView.setSelection(i);
			}
		}
		// Scale 1 is Celsius; any other stored value checks Fahrenheit.
		tempScaleView.check(clockPref.getPreferenceInt(this, appWidgetId, "temp_scale_id_", 1) == 1
				? R.id.radio_celsius : R.id.radio_fahrenheit);
		weekNumView.setChecked(clockPref.getPreferenceBoolean(this, appWidgetId, "week_num_id_"));
		lunarCalendarView.setChecked(clockPref.getPreferenceBoolean(this, appWidgetId, "lunar_calendar_id_"));

		// From SDK 23 the local position needs the user's leave, asked where the widget's settings are.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
		}

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * A local-position widget that chose the local position again keeps the city found for it.
	 */
	private void save() {
		final ClockWeatherWidgetInfo info = ClockWeatherWidgetInfo.getInstance();
		// The spinner position indexes cities directly, because the names were added in the same
		// order.
		final String[] city = cities.get(cityView.getSelectedItemPosition());
		final String cityId = clockPref.getPreferenceString(this, appWidgetId, "display_city_id_", LOCAL_CITY_ID);

		// Picking local while the widget already holds a dynamic id writes nothing, so a resolved
		// "cityId:-123" is kept. Switching from a fixed city to local writes "cityId:-0" and an
		// empty country code.
		if (!(LOCAL_CITY_ID.equals(city[0]) && WeatherInfoUpdater.isDynamicCityId(cityId))) {
			clockPref.putPreferenceString(this, appWidgetId, "display_city_id_", city[0]);
			clockPref.putPreferenceString(this, appWidgetId, "display_city_name_id_", city[1]);
			clockPref.putPreferenceString(this, appWidgetId, "display_country_code_id_", city[2]);
		}
		clockPref.putPreferenceInt(this, appWidgetId, "temp_scale_id_",
				tempScaleView.getCheckedRadioButtonId() == R.id.radio_celsius ? 1 : 2);
		final int interval = intervals[intervalView.getSelectedItemPosition()];
		clockPref.putPreferenceInt(this, appWidgetId, "auto_sync_interval_id_", interval);
		info.saveSetting(this, appWidgetId, "week_num_id_", weekNumView.isChecked());
		info.saveSetting(this, appWidgetId, "lunar_calendar_id_", lunarCalendarView.isChecked());

		// Reschedules the widget's alarm with the new interval; it first fires one interval from
		// now.
		SyncManager.getInstance().setAlarm(this, appWidgetId, interval);
		info.updateWidgetById(this, appWidgetId, true, false);
		// RESULT_OK tells the caller the settings were stored.
		setResult(RESULT_OK);
		finish();
	}
}
