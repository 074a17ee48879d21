/*
 * Arms and cancels the alarm that sends CHECK_SERVICE to the widget provider. setAlarm and
 * removeAlarm build equal PendingIntents, so a second setAlarm replaces the pending alarm instead
 * of adding one, and removeAlarm cancels whichever is set.
 */
package com.galdador.android.widget.digitalclock3.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;

import java.util.Calendar;

/**
 * The minute alarm: CHECK_SERVICE reaches DigitalAppWidgetProvider at the start of each minute.
 * From SDK 19 the alarm is a one-shot exact one, which the CHECK_SERVICE handler arms again.
 */
public class ServiceCheck {
	private static ServiceCheck mInstance = null;

	private ServiceCheck() {
	}

	public static synchronized ServiceCheck getInstance() {
		if (mInstance == null) {
			mInstance = new ServiceCheck();
		}
		return mInstance;
	}

	/**
	 * Rounds down to the minute in the default zone, then adds one. A now of 10:15:42.300 gives
	 * 10:16:00.000, and an exact 10:15:00.000 also gives 10:16:00.000, so the result is always
	 * after now.
	 */
	private static long getNextMinute(long now) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.MINUTE, 1);
		return cal.getTimeInMillis();
	}

	public void setAlarm(Context context) {
		final long next = getNextMinute(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// RTC does not wake the device, so while the device sleeps the alarm waits until it
			// wakes.
			getAlarmManager(context).setExact(AlarmManager.RTC, next, getPendingIntent(context));
		} else {
			getAlarmManager(context).setRepeating(AlarmManager.RTC, next, 60 * 1000, getPendingIntent(context));
		}
	}

	public void removeAlarm(Context context) {
		getAlarmManager(context).cancel(getPendingIntent(context));
	}

	private AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getPendingIntent(Context context) {
		return SysInfoProvider.getBroadcastIntent(context, DigitalAppWidgetProvider.CHECK_SERVICE,
				AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
}
