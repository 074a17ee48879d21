/*
 * Checks the festival and lunar-calendar features at two levels. Through the widget, a placed
 * widget's country and lunar preferences plus tap broadcasts decide which rows show and which line
 * scrolls. Directly, FestivalEngine, ChristianityFestival and the shared LunarCalendar instance
 * are checked against fixed dates. Dates use the deprecated Date constructor, whose year counts
 * from 1900, so Date(124, ...) is 2024. The widget's expected strings come from the same engine
 * and calendar the widget uses, so the first test holds on any day.
 */
package com.galdador.android.widget.digitalclock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.android.widget.digitalclock3.clockwidget.festival.ChristianityFestival;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.FestivalEngine;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.FestivalObject;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.LunarCalendar;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FestivalTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final FestivalEngine engine = new FestivalEngine(context);
	private final LunarCalendar lunar = LunarCalendar.getInstance();

	/**
	 * Reads the text line inside a row container: the first child of the given ViewGroup, cast to
	 * TextView, so it throws ClassCastException if the layout puts anything else first.
	 */
	private static TextView line(View face, int containerId) {
		return (TextView) ((ViewGroup) face.findViewById(containerId)).getChildAt(0);
	}

	@Test
	public void widgetShowsTodaysFestivalAndLunarDateAndScrollsTheTappedLine() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		ClockPreference.getInstance().putPreferenceString(context, id, "display_country_code_id_", "TW");
		ClockPreference.getInstance().putPreferenceBoolean(context, id, "lunar_calendar_id_", true);
		Calendar now = Calendar.getInstance();
		// Today at midnight, since only year, month and day are copied and the time of day is
		// dropped.
		Date today = new Date(now.get(Calendar.YEAR) - 1900, now.get(Calendar.MONTH), now.get(Calendar.DATE));

		Intent tap = new Intent(context, DigitalAppWidgetProvider.class).setAction(DigitalAppWidgetProvider.TAP_ON_LUNAR_CALENDAR)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// onReceive is called directly, so the tap is handled synchronously and the face can be
		// read right after.
		new DigitalAppWidgetProvider().onReceive(context, tap);
		View face = host.getViewFor(id);
		assertEquals(View.VISIBLE, face.findViewById(R.id.layout_lunar_cal).getVisibility());
		// The lunar row must show exactly the string LunarCalendar gives for today, and the tapped
		// row scrolls as a marquee.
		assertEquals(lunar.getDate(today), line(face, R.id.layout_lunar_cal).getText().toString());
		assertEquals(TextUtils.TruncateAt.MARQUEE, line(face, R.id.layout_lunar_cal).getEllipsize());
		// Lower-case "tw" finds the same festivals as the stored "TW", as the "US" lookup in the
		// next test also shows. An empty name means no festival today, and then the festival row
		// must be GONE.
		String festival = engine.getCountryFestival("tw", today).getFestivalName();
		assertEquals(festival.isEmpty() ? View.GONE : View.VISIBLE, face.findViewById(R.id.layout_commemoration).getVisibility());

		// setAction changes the same Intent object, so from here tap carries TAP_ON_FESTIVAL.
		// Tapping the festival line returns the lunar line to END truncation.
		new DigitalAppWidgetProvider().onReceive(context, tap.setAction(DigitalAppWidgetProvider.TAP_ON_FESTIVAL));
		face = host.getViewFor(id);
		assertEquals(TextUtils.TruncateAt.END, line(face, R.id.layout_lunar_cal).getEllipsize());
		ClockPreference.getInstance().putPreferenceString(context, id, "display_country_code_id_", "US");
		// This sends the festival tap again, now with country US, after which the lunar row is no
		// longer shown.
		new DigitalAppWidgetProvider().onReceive(context, tap);
		assertFalse(host.getViewFor(id).findViewById(R.id.layout_lunar_cal).isShown());
	}

	@Test
	public void countryFestivalsFollowTheirDateRules() {
		// 28 November 2024 is the fourth Thursday of the month. The Thursday before gives an empty
		// name, so the rule picks one weekday, not a range.
		FestivalObject thanksgiving = engine.getCountryFestival("us", 2024, Calendar.NOVEMBER, 28);
		assertEquals("Thanksgiving Day", thanksgiving.getFestivalName());
		assertEquals(R.drawable.us_thanksgiving, thanksgiving.getDrawableId());
		assertEquals(R.color.us_thanksgiving, thanksgiving.getFontColorId());
		assertEquals("", engine.getCountryFestival("us", 2024, Calendar.NOVEMBER, 21).getFestivalName());
		assertEquals(R.drawable.us_07_04, engine.getCountryFestival("US", 2025, Calendar.JULY, 4).getDrawableId());
		// Easter Monday 2024 follows Western Easter on 31 March. 26 August 2024 is the last Monday
		// of August, while 19 August yields nothing.
		assertEquals("Easter Monday", engine.getCountryFestival("gb", 2024, Calendar.APRIL, 1).getFestivalName());
		assertEquals("Summer Bank Holiday", engine.getCountryFestival("gb", 2024, Calendar.AUGUST, 26).getFestivalName());
		assertEquals("", engine.getCountryFestival("gb", 2024, Calendar.AUGUST, 19).getFestivalName());
		// 27 May 2024 is the last Monday of May.
		assertEquals("Memorial Day", engine.getCountryFestival("us", 2024, Calendar.MAY, 27).getFestivalName());
		// The French Christmas entry uses the shared festival_12_25 drawable, unlike the
		// country-specific us_07_04 above.
		FestivalObject christmas = engine.getCountryFestival("fr", 2024, Calendar.DECEMBER, 25);
		assertEquals("Christmas Day", christmas.getFestivalName());
		assertEquals(R.drawable.festival_12_25, christmas.getDrawableId());
		assertEquals("Mother's Day", engine.getCountryFestival("fr", 2024, Calendar.MAY, 12).getFestivalName());
		// Julian 18 April 2100 falls after the Julian leap day that Gregorian 2100 lacks.
		assertEquals(new Date(200, Calendar.MAY, 2), new ChristianityFestival().getDateOfEaster_EasternOrthodox(2100, 0));
	}

	@Test
	public void lunarDatesAndSolarTerms() {
		// 10 February 2024 is the first day of the first lunar month, and the day before closes a
		// 30-day twelfth month.
		assertEquals("正月初一", lunar.getDate(new Date(124, Calendar.FEBRUARY, 10)));
		assertEquals("臘月三十", lunar.getDate(new Date(124, Calendar.FEBRUARY, 9)));
		// 2023 has a leap second month: 21 March is the 30th of the second month, 22 March opens
		// the leap month, and 20 April begins the third month.
		assertEquals("二月三十", lunar.getDate(new Date(123, Calendar.MARCH, 21)));
		assertEquals("閏二月初一", lunar.getDate(new Date(123, Calendar.MARCH, 22)));
		assertEquals("三月初一", lunar.getDate(new Date(123, Calendar.APRIL, 20)));
		// setDate changes the shared calendar's state, which getLunarMonth and getLunarDay then
		// read. 31 January 1900 maps to month 1, day 1.
		lunar.setDate(new Date(0, Calendar.JANUARY, 31));
		assertEquals(1, lunar.getLunarMonth());
		assertEquals(1, lunar.getLunarDay());
		// getFestivalIndex returns -1 for a day without an entry. The hits on 4 April and 21
		// December, next to misses on 5 April and 22 December, show that an entry matches a single
		// day. 21 December matches again in 2025.
		assertEquals(10, lunar.getFestivalIndex(new Date(124, Calendar.FEBRUARY, 9)));
		assertEquals(5, lunar.getFestivalIndex(new Date(124, Calendar.SEPTEMBER, 17)));
		assertEquals(6, lunar.getFestivalIndex(new Date(124, Calendar.APRIL, 4)));
		assertEquals(-1, lunar.getFestivalIndex(new Date(124, Calendar.APRIL, 5)));
		assertEquals(7, lunar.getFestivalIndex(new Date(124, Calendar.DECEMBER, 21)));
		assertEquals(7, lunar.getFestivalIndex(new Date(125, Calendar.DECEMBER, 21)));
		assertEquals(-1, lunar.getFestivalIndex(new Date(124, Calendar.DECEMBER, 22)));
	}
}
