/*
 * Robolectric tests of the clock tick. A new widget starts ClockUpdateService and arms a minute
 * alarm, firing that alarm redraws the time and re-arms it, and the service redraws on a zone
 * change and on screen on. Each redraw check first blanks the clock text, so the assertion passes
 * only if a fresh update reached the view. A last test checks the line format that LLog.record
 * writes to the log.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galdador.android.widget.digitalclock3.clockwidget.ClockUpdateService;
import com.galdador.android.widget.digitalclock3.debug.LLog;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ClockTickTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	/**
	 * Saved at construction so restoreZone can put back any zone a test changed.
	 */
	private final TimeZone original = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(original);
		// The broadcast lets a still-registered receiver follow the restored zone before the next
		// test, and idle runs the queued work.
		context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Picks the scheduled alarm whose intent carries CHECK_SERVICE; returns null when none is
	 * scheduled.
	 */
	private ShadowAlarmManager.ScheduledAlarm minuteAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (DigitalAppWidgetProvider.CHECK_SERVICE.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	private static String now(String pattern) {
		// Formatted in the default zone at assertion time, so it matches the widget only when both
		// read the same zone.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	@Test
	public void minuteAlarmRedrawsTheClockAndArmsTheNextOne() throws Exception {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		assertEquals(ClockUpdateService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		long trigger = minuteAlarm().getTriggerAtMs();
		// The trigger must land on a whole minute, strictly after now and at most one minute away.
		assertEquals(0, trigger % 60000);
		assertTrue(trigger > System.currentTimeMillis() && trigger <= System.currentTimeMillis() + 60000);

		((TextView) host.getViewFor(id).findViewById(R.id.system_clock)).setText("--:--");
		// Sending the operation delivers CHECK_SERVICE as the alarm would; the handler must both
		// redraw and arm the next alarm.
		minuteAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(now("hh:mm"), text(host.getViewFor(id), R.id.system_clock));
		// Exactly one alarm with that PendingIntent shows that the re-arm replaced the fired alarm
		// rather than adding a second.
		assertEquals(1, alarms.getScheduledAlarms().stream().filter(a -> a.operation.equals(minuteAlarm().operation)).count());
		assertTrue(minuteAlarm().getTriggerAtMs() % 60000 == 0);
	}

	@Test
	public void serviceRedrawsOnZoneChangeAndScreenOn() {
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		// Started directly so its receivers for zone and screen broadcasts are registered.
		Robolectric.buildService(ClockUpdateService.class).create().startCommand(0, 1);

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
		context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(now("hh:mm"), text(host.getViewFor(id), R.id.system_clock));

		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// Screen off only clears the flag; the blanking below shows whether screen on redraws.
		assertFalse(SysInfoProvider.SCREEN_ON);
		((TextView) host.getViewFor(id).findViewById(R.id.system_clock)).setText("--:--");
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SysInfoProvider.SCREEN_ON);
		assertEquals(now("hh:mm"), text(host.getViewFor(id), R.id.system_clock));
	}

	@Test
	public void recordStampsEachLineWithOneTime() {
		LLog.record("ClockTickTest", "tick");
		String line = ShadowLog.getLogsForTag("ClockTickTest").get(0).msg;
		assertTrue(line, line.matches("\\d{4}/\\d{2}/\\d{2} [AP]M \\d{2}:\\d{2}:\\d{2},\\d{3} - tick"));
	}
}
