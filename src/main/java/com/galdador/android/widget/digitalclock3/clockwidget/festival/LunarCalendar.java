/*
 * Turns a day of the device's calendar into a lunar date string and a festival index. Both read
 * one shared ICU ChineseCalendar that setDate moves to the day's UTC midnight, so the public
 * methods are synchronized on the single getInstance object. Lunar festivals come from a month/day
 * table, while Qingming and the winter solstice come from sampling getSunLongitude at the start
 * and end of the day on China's time.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival;

import com.ibm.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Chinese lunisolar date of a Gregorian day (ICU4J's Chinese calendar), its festivals, and the two
 * solar terms FestivalEngine draws apart: Qingming (the sun at 15 degrees) and the winter solstice
 * (270 degrees), found on China's time, UTC+8.
 */
public class LunarCalendar {
	/**
	 * Festival indices of the two solar terms. Their LUNAR_FESTIVALS rows hold {0, 0}, which no
	 * lunar date matches because month and day start at 1, so these indices come only from the
	 * solar-term test.
	 */
	public static final int QINGMING_FESTIVAL = 6;
	public static final int WINTER_SOLSTICE = 7;

	private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "臘" };
	private static final String[] DAY_TENS = { "初", "十", "廿", "三" };
	private static final String[] DAY_UNITS = { "一", "二", "三", "四", "五", "六", "七", "八", "九", "十" };
	private static final String LEAP = "閏";

	/**
	 * Lunar month and day of each festival, its index the position here; 6 and 7 are the solar
	 * terms. New Year's Eve, the last day of the twelfth month, is found apart.
	 */
	private static final int[][] LUNAR_FESTIVALS = { { 1, 1 }, { 1, 15 }, { 5, 5 }, { 7, 7 }, { 7, 15 }, { 8, 15 },
			{ 0, 0 }, { 0, 0 }, { 9, 9 }, { 12, 8 } };
	/**
	 * Index 10, one past the table, so New Year's Eve never shares an index with a table entry.
	 */
	private static final int NEW_YEARS_EVE = LUNAR_FESTIVALS.length;

	private static final long CHINA_OFFSET = 8 * 3600000L;

	private static LunarCalendar mInstance = null;
	/** Kept on UTC and set to UTC midnight of the day, so the device's zone changes nothing. */
	private final ChineseCalendar mChineseCalendar = new ChineseCalendar(com.ibm.icu.util.TimeZone.getTimeZone("UTC"));

	private LunarCalendar() {
	}

	public static synchronized LunarCalendar getInstance() {
		if (mInstance == null) {
			mInstance = new LunarCalendar();
		}
		return mInstance;
	}

	/**
	 * Callers that read getLunarMonth or getLunarDay must set the date first, because
	 * getFestivalIndex can leave the calendar one day ahead.
	 */
	public synchronized void setDate(Date date) {
		mChineseCalendar.setTimeInMillis(getUtcMidnight(date));
	}

	/**
	 * UTC midnight of the date's day in the device's zone.
	 */
	private static long getUtcMidnight(Date date) {
		final Calendar cale = new GregorianCalendar();
		cale.setTime(date);
		final GregorianCalendar utc = new GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(cale.get(Calendar.YEAR), cale.get(Calendar.MONTH), cale.get(Calendar.DATE));
		return utc.getTimeInMillis();
	}

	public synchronized int getLunarMonth() {
		// ICU counts months from 0, so the first lunar month reads 1; a leap month carries the
		// number of the month it follows.
		return mChineseCalendar.get(ChineseCalendar.MONTH) + 1;
	}

	public synchronized int getLunarDay() {
		return mChineseCalendar.get(ChineseCalendar.DAY_OF_MONTH);
	}

	private synchronized boolean isLeapMonth() {
		return mChineseCalendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
	}

	/**
	 * For example 10 February 2024 gives "正月初一"; a leap month is marked "閏".
	 */
	public synchronized String getDate(Date date) {
		setDate(date);
		final int day = getLunarDay();
		// Day 10 takes tens index 0 with unit index 9. Otherwise day 15 takes tens index 1 and
		// unit index 4, and day 30 takes tens index 3 and unit index 9.
		final String dayName = (day == 10 || day == 20) ? DAY_TENS[day / 10 - 1] + DAY_UNITS[9]
				: DAY_TENS[day / 10] + DAY_UNITS[(day - 1) % 10];
		return (isLeapMonth() ? LEAP : "") + MONTH_NAMES[getLunarMonth() - 1] + "月" + dayName;
	}

	/**
	 * The index of the day's festival, or -1 for none. A leap month keeps no festival.
	 */
	public synchronized int getFestivalIndex(Date date) {
		// Solar terms are tested before the leap-month check, so they are still found in a leap
		// month and outrank a lunar festival on the same day.
		if (isSolarTermDay(date, 15)) {
			return QINGMING_FESTIVAL;
		}
		if (isSolarTermDay(date, 270)) {
			return WINTER_SOLSTICE;
		}
		setDate(date);
		if (isLeapMonth()) {
			return -1;
		}
		for (int i = 0; i < LUNAR_FESTIVALS.length; i++) {
			if (LUNAR_FESTIVALS[i][0] == getLunarMonth() && LUNAR_FESTIVALS[i][1] == getLunarDay()) {
				return i;
			}
		}
		// Moves the calendar one day ahead. If tomorrow is the first day of the first month, today
		// is the last day of the twelfth, whether that month has 29 or 30 days.
		mChineseCalendar.add(ChineseCalendar.DATE, 1);
		return getLunarDay() == 1 && getLunarMonth() == 1 ? NEW_YEARS_EVE : -1;
	}

	/**
	 * Whether the sun's apparent longitude reaches the given degrees during that day on China's
	 * time.
	 */
	private boolean isSolarTermDay(Date date, double longitude) {
		// Midnight of the date on China's time is UTC midnight less eight hours; the day's window
		// runs from that instant for 24 hours.
		final long start = getUtcMidnight(date) - CHINA_OFFSET;
		final double before = angleFrom(getSunLongitude(start), longitude);
		final double after = angleFrom(getSunLongitude(start + 86400000L), longitude);
		// A crossing is the signed angle turning from negative to non-negative. Example: 14.6
		// degrees at the start gives -0.4 and about +0.58 a day later, so 15 degrees is reached
		// that day.
		return before < 0 && after >= 0;
	}

	private static double angleFrom(double angle, double origin) {
		// Java's % keeps the dividend's sign and getSunLongitude is not reduced to 0-360, so the
		// result is folded into (-180, 180]. Example: angle 10 against origin 270 gives -260, then
		// 100.
		double result = (angle - origin) % 360;
		if (result > 180) {
			result -= 360;
		} else if (result <= -180) {
			result += 360;
		}
		return result;
	}

	/**
	 * The sun's apparent ecliptic longitude in degrees, to about 0.01 degree (Meeus, Astronomical
	 * Algorithms, chapter 25).
	 */
	public static double getSunLongitude(long millis) {
		// Julian centuries since J2000: 2440587.5 is the Julian day of the Unix epoch and
		// 2451545.0 that of J2000.
		final double t = (millis / 86400000.0 + 2440587.5 - 2451545.0) / 36525;
		final double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		final double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
		final double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
				+ (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		final double omega = Math.toRadians(125.04 - 1934.136 * t);
		// The result is not reduced modulo 360; callers use it only through angleFrom or
		// trigonometric functions.
		return l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
	}
}
