package com.galdador.android.widget.digitalclock3.clockwidget.festival;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ChristianityFestival {

	/*
	 * 葛利果曆法查Catholic的復活節日期
	 * 輸入 - 年份
	 * 輸出 - 該年度復活節日期
	 */
	public Date getDateOfEaster_Catholic(int year, int day_of_Easter) // year:
																		// 年份,
																		// day_of_Easter：與復活節星期日相差的天數
	{
		// Gregorian computus. For 2024 with offset 0: G=10, C=20, H=5, K=6, Z=4, F=4, W=1, so
		// U=31, giving March 31.
		int G = year % 19;
		int C = year / 100;
		int H = C / 4;
		int K = (C * 8 + 13) / 25;
		int Z = (G * 19 + C - H - K + 15) % 30;
		int R = 29 / (Z + 1);
		int O = (21 - G) / 11;
		int Q = Z / 28;
		int F = (Q * R * O - 1) * Q + Z;
		int W = (year + year / 4 + F + 2 + H - C) % 7;
		// day_of_Easter is added before the month split, so U counts days from March 1 as day 1
		// with the offset already included.
		int U = day_of_Easter + F - W + 28;
		int month = 0;
		int day = 0;

		// month is the zero-based Calendar month: U of 1-31 is March, 32-61 April, 62-92 May,
		// above 92 June.
		if (U <= 31) {
			month = 2;
			day = U;
		}

		if (U > 31 && U <= 61) {
			month = 3;
			day = U - 31;
		}

		if (U > 61 && U <= 92) {
			month = 4;
			day = U - 61;
		}

		if (U > 92) {
			month = 5;
			day = U - 92;
		}

		GregorianCalendar calendar = new GregorianCalendar(year, month, day);
		return calendar.getTime();
	}

	/*
	 * 儒略曆計算傳統東正教教會復活節日期
	 * 輸入 - 年份
	 * 輸出 - 該年度復活節日期
	 */
	public Date getDateOfEaster_EasternOrthodox(int year, int day_of_Easter) {
		// Julian computus shifted to Gregorian. For 2024: S=25, U=0, D=25, B=4, D2=22+13=35, which
		// rolls over to May 5.
		int S = (19 * (year % 19) + 15) % 30;
		int T = (year / 4) + year + S;
		int U = T % 7;
		int D = S - U;
		int M = 0;
		int L = (D + 40) / 44;
		int B = L + 3;
		int D2 = D + 28 - (31 * (B / 4));
		int M2 = 0;
		int calendarGap = 0;
		// The Julian-to-Gregorian gap is 13 days until the Julian 29 February 2100 and 14 days
		// after it, so Easter, always in March or April, takes 14 from 2100 on.
		if (year >= 2100 && B >= 3) {
			calendarGap = 14;
		} else {
			calendarGap = 13;
		}

		// 儒略曆轉換為葛利果曆
		D2 = D2 + calendarGap;
		if (D2 > 30) {
			// B is the one-based month, 3 or 4. Days beyond March's 31 or April's 30 move into the
			// next month.
			D2 = D2 - (B == 3 ? 31 : 30);
			M2 = B + 1;
		} else {
			M2 = B;
		}

		M = M2 - 1;
		Calendar calendar = new GregorianCalendar(year, M, D2);
		// Unlike the Catholic path, the offset here is added after the date is built.
		calendar.add(Calendar.DATE, day_of_Easter);
		return calendar.getTime();
	}

	/*
	 * 計算主升天節
	 * 輸入 - 年份
	 * 輸出 - 該年度主升天節日期
	 */
	public Date getDateOfFeastOfTheAscension(int year, boolean isInAsiaPacific) {
		return getDate(year, 39, isInAsiaPacific);
	}

	/*
	 * 計算聖體節
	 * 輸入 - 年份
	 * 輸出 - 該年度聖體節日期
	 */
	public Date getDateOfCorpusChristi(int year, boolean isInAsiaPacific) {
		return getDate(year, 60, isInAsiaPacific);
	}

	/*
	 * 計算復活節星期一
	 * 輸入 - 年份
	 * 輸出 - 該年度復活節星期一日期
	 */
	public Date getDateOfEasterMonday(int year, boolean isInAsiaPacific) {
		return getDate(year, 1, isInAsiaPacific);
	}

	/*
	 * 計算聖靈降臨節星期一
	 * 輸入 - 年份
	 * 輸出 - 該年度聖靈降臨節星期一日期
	 */
	public Date getDateOfPentecostMonday(int year, boolean isInAsiaPacific) {
		return getDate(year, 50, isInAsiaPacific);
	}

	/*
	 * 計算聖靈降臨節
	 * 輸入 - 年份
	 * 輸出 - 該年度聖靈降臨節日期
	 */
	public Date getDateOfPentecost(int year, boolean isInAsiaPacific) {
		return getDate(year, 49, isInAsiaPacific);
	}

	/*
	 * 計算復活節星期六
	 * 輸入 - 年份
	 * 輸出 - 該年度復活節星期六日期
	 */
	public Date getDateOfHolySaturday(int year, boolean isInAsiaPacific) {
		return getDate(year, -1, isInAsiaPacific);
	}

	/*
	 * 計算復活節星期五
	 * 輸入 - 年份
	 * 輸出 - 該年度復活節星期五日期
	 */
	public Date getDateOfGoodFriday(int year, boolean isInAsiaPacific) {
		return getDate(year, -2, isInAsiaPacific);
	}

	/**
	 * A true flag selects the Orthodox computation and false the Catholic one. day_of_Easter
	 * counts days from Easter Sunday, e.g. -2 for Good Friday, 39 for Ascension.
	 */
	private Date getDate(int year, int day_of_Easter,
			boolean isUsingJulianCalendar) {
		Date date;
		if (!isUsingJulianCalendar)
			date = getDateOfEaster_Catholic(year, day_of_Easter);
		else
			date = getDateOfEaster_EasternOrthodox(year, day_of_Easter);

		return date;
	}
}
