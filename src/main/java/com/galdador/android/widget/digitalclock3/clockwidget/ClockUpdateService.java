/*
 * Keeps the clock widgets in step with system events while it runs as a sticky started service.
 * onCreate caches the country code and registers one receiver for time, time-zone, configuration,
 * screen and alarm broadcasts, and onDestroy unregisters it. For every action but the minute tick,
 * the receiver logs memory and network state and then dispatches. Clock or zone changes re-arm the
 * ServiceCheck alarm and redraw every widget; screen-on also refreshes the collection views and,
 * when online, pending data. Configuration changes redraw only when the orientation really
 * differs. Results reach other code through static fields on SysInfoProvider and
 * DigitalAppWidgetProvider.
 */
package com.galdador.android.widget.digitalclock3.clockwidget;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;
import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.debug.LLog;
import com.galdador.android.widget.digitalclock3.net.JudgeNetwork;
import com.galdador.android.widget.digitalclock3.utils.ServiceCheck;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;

import java.util.Calendar;

public class ClockUpdateService extends Service {
	private static final String TAG = "ClockWidget";
	private static final String ALARM_CHANGED = "android.intent.action.ALARM_CHANGED";
	private static ClockWeatherWidgetInfo info = ClockWeatherWidgetInfo.getInstance();
	private static JudgeNetwork networkStatus = JudgeNetwork.getInstance();
	/**
	 * Starts undefined, so the first configuration change that reports portrait or landscape always
	 * triggers a refresh.
	 */
	private int preOrientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * Running number of configuration broadcasts, used only to tag the orientation log lines; it
	 * grows by one on each such broadcast.
	 */
	private int count = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered, so clients reach this service only by starting it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Seeds the shared country code once at startup; within this class only a time-zone change
		// refreshes it afterwards.
		SysInfoProvider.CURRENT_COUNTRY_CODE = SysInfoProvider.getLocalCountryCode();
		LLog.record("ClockUpdateService::onCreate", "onCtreate and register all the intents");
		registerActionFilter();
	}

	@Override
	public void onDestroy() {
		LLog.record("ClockUpdateService::onDestroy", "onDestroy and unregister all the intnets");
		// Pairs with the registration made in onCreate, so a destroyed service leaves no receiver
		// behind.
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LLog.log("onStartCommand Received start id " + startId + ": " + intent);
		LLog.record("ClockUpdateService::onStartCommand", "onStartCommand, start the service");
		// After the system kills the process it recreates the service and may pass a null intent;
		// onCreate runs again and re-registers the receiver.
		return Service.START_STICKY;
	}

	/**
	 * Screen and configuration broadcasts reach only receivers registered at runtime, which is why
	 * a long-lived service holds this receiver.
	 */
	private void registerActionFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(ALARM_CHANGED);
		registerReceiver(mIntentReceiver, filter);
	}

	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Diagnostic logging for every action other than the per-minute tick.
			if (!Intent.ACTION_TIME_TICK.equals(action)) {
				LLog.log("in service get action:" + action);

				ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.getMemoryInfo(mi);
				// 1048576 is 1024 × 1024, so bytes become whole megabytes rounded down, e.g.
				// 524,288,000 bytes gives 500.
				long availableMegs = mi.availMem / 1048576L;

				LLog.record("ClockUpdateService::onReceive", "availableMegs: " + availableMegs);

				LLog.record("ClockUpdateService::BroadcastReceiver::onReceive", "action: " + action);

				ConnectivityManager conn = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// Null when no network is active, which the log line below reports as no Internet.
				NetworkInfo connInfo = conn.getActiveNetworkInfo();

				LLog.record("ClockUpdateService::BroadcastReceiver::onReceive", "is connect to network: " +
						networkStatus.checkNetwork(context));

				LLog.record("ClockUpdateService::BroadcastReceiver::onReceive", (connInfo == null)
						? "connect Info is null(no Internet)" : "connect type is: " + connInfo.getType());
			}

			if (Intent.ACTION_TIME_CHANGED.equals(action)) {
				// Removing before setting re-schedules the alarm against the changed wall clock
				// instead of leaving the old one pending.
				ServiceCheck.getInstance().removeAlarm(context);
				ServiceCheck.getInstance().setAlarm(context);

				// Set before updateAll so the update code can see which broadcast caused the
				// redraw.
				DigitalAppWidgetProvider.actionType = Intent.ACTION_TIME_CHANGED;
				info.updateAll(context);
			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				ServiceCheck.getInstance().removeAlarm(context);
				ServiceCheck.getInstance().setAlarm(context);

				DigitalAppWidgetProvider.actionType = Intent.ACTION_TIMEZONE_CHANGED;
				// Refreshed before updateAll so the redraw already uses the new zone's country.
				SysInfoProvider.CURRENT_COUNTRY_CODE = SysInfoProvider.getLocalCountryCode();
				info.updateAll(context);
			} else if (ALARM_CHANGED.equals(action)) {
				info.updateAlarmIcon(context);
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				SysInfoProvider.SCREEN_ON = false;
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {

				LLog.record("ClockUpdateService::BroadcastReceiver::onReceive", "SCREEN_ON");
				{
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					// Both collection views, the main body and the initial body, are told to
					// reload for every widget of the provider.
					appWidgetManager.notifyAppWidgetViewDataChanged(
							appWidgetManager.getAppWidgetIds(
									new ComponentName(context,
											context.getPackageName() +
													".DigitalAppWidgetProvider")),
							R.id.clock_widget_body);
					appWidgetManager.notifyAppWidgetViewDataChanged(
							appWidgetManager.getAppWidgetIds(
									new ComponentName(context,
											context.getPackageName() +
													".DigitalAppWidgetProvider")),
							R.id.clock_widget_init_body);
				}

				ServiceCheck serviceCheck = ServiceCheck.getInstance();
				serviceCheck.removeAlarm(context);
				serviceCheck.setAlarm(context);

				// Redraws using the time at the moment the screen turns on.
				Calendar cal = Calendar.getInstance();
				info.updateAll(context, cal);
				SysInfoProvider.SCREEN_ON = true;

				boolean isConnected = networkStatus.checkNetwork(context);

				// Pending data is refreshed only while a network connection is available.
				if (isConnected) {
					info.updateAllPedding(context);
				}

			} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				DigitalAppWidgetProvider.actionType = Intent.ACTION_CONFIGURATION_CHANGED;
				// Read from the service's own resources, which already carry the new
				// configuration.
				int currentOrientation = getResources().getConfiguration().orientation;
				String orientInfo = "";

				if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
					orientInfo = String.valueOf(count++) + ":PORTRAIT";
					LLog.record(TAG, orientInfo);
				} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					orientInfo = String.valueOf(count++) + ":LANDSCAPE";
					LLog.record(TAG, orientInfo);
				} else {
					orientInfo = String.valueOf(count++) + ":UNKNOW";
					LLog.record(TAG, orientInfo);
				}

				// Other configuration changes leave the orientation as it was and skip the redraw;
				// e.g. portrait followed by portrait does nothing, while portrait then landscape
				// redraws.
				if (preOrientation != currentOrientation) {
					preOrientation = currentOrientation;
					Calendar cal = Calendar.getInstance();
					info.updateAll(context, cal);

				}
			}

		}
	};

}
