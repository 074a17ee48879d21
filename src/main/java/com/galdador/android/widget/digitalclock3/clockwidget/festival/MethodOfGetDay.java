/*
 * Computes weekday-based dates in the device's default zone from a year, a Calendar month and a
 * Calendar weekday.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date rules for festivals that move with the weekday. Months and weekdays are Calendar numbers.
 */
public abstract class MethodOfGetDay {

	/* 取得該月第 n 個星期幾 */
	public Date getOrdinalDayInMonth(int year, int month, int dayOfWeek, int n) {
		Calendar cale = new GregorianCalendar(year, month, 1);
		// Counts the days from the 1st to the first wanted weekday. In a month starting on
		// Wednesday (4), Sunday (1) gives (1-4+7)%7 = 4, the 5th, and n = 2 adds 7, giving the
		// 12th.
		int shift = (dayOfWeek - cale.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		cale.add(Calendar.DATE, shift + (n - 1) * 7);
		return cale.getTime();
	}

	/* 取得該月最後一個星期幾 */
	public Date getLastDayOfWeeKInMonth(int year, int month, int dayOfWeek) {
		Calendar cale = new GregorianCalendar(year, month, 1);
		cale.set(Calendar.DATE, cale.getActualMaximum(Calendar.DAY_OF_MONTH));
		// Steps back from the month's last day. If the 31st is a Friday (6), Monday (2) gives 4,
		// so the result is the 27th.
		int shift = (cale.get(Calendar.DAY_OF_WEEK) - dayOfWeek + 7) % 7;
		cale.add(Calendar.DATE, -shift);
		return cale.getTime();
	}
}
