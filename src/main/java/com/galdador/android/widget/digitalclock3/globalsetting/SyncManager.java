/*
 * Schedules and cancels the periodic weather refresh for a widget. Both calls build the
 * PendingIntent the same way from the widget id, so removeAlarm cancels what setAlarm scheduled
 * and a second setAlarm replaces the first.
 */
package com.galdador.android.widget.digitalclock3.globalsetting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;

/**
 * One repeating UPDATE_WEATHER alarm per widget, told apart by the widget id.
 */
public class SyncManager {
	private static SyncManager mInstance = null;

	private SyncManager() {
	}

	public static synchronized SyncManager getInstance() {
		if (mInstance == null) {
			mInstance = new SyncManager();
		}
		return mInstance;
	}

	public void setAlarm(Context context, int appWidgetId, long interval) {
		// RTC runs on wall-clock time and does not wake the device. Set at 12:00 with 10800000 ms,
		// the alarm fires at 15:00 and then every three hours.
		getAlarmManager(context).setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval,
				getPendingIntent(context, appWidgetId));
	}

	public void removeAlarm(Context context, int appWidgetId) {
		getAlarmManager(context).cancel(getPendingIntent(context, appWidgetId));
	}

	private AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getPendingIntent(Context context, int appWidgetId) {
		return SysInfoProvider.getBroadcastIntent(context, DigitalAppWidgetProvider.UPDATE_WEATHER,
				AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}
}
