package com.galdador.android.widget.digitalclock3.clockwidget.festival.countries;

import com.galdador.android.widget.digitalclock3.clockwidget.festival.ChristianityFestival;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.CountryFestival;

import java.util.Calendar;
import java.util.Date;

public class UnitedStatesFestival extends CountryFestival {

	public final String US_TAG = "United States Festival";

	@Override
	protected String getExceptionFestival(Date date) {

		return null;
	}

	@Override
	protected void addVariableFestivals(int year) {
		// Indexes run 0 to 7 in call order, so adding a festival in the middle renumbers every one
		// after it.
		int index = 0;

		ChristianityFestival fesCf = new ChristianityFestival(); // Christianity

		// Good Friday = the Friday before Easter Sunday
		Date fesChristianity = fesCf.getDateOfGoodFriday(year, false);
		addFestivalToMap(fesChristianity, index++);

		// Easter Sunday
		fesChristianity = fesCf.getDateOfEaster_Catholic(year, 0);
		addFestivalToMap(fesChristianity, index++);

		// Martin Luther King, Jr. Day = the third Monday in January
		Date fesMartianLuther = getOrdinalDayInMonth(year, Calendar.JANUARY,
				Calendar.MONDAY, 3);
		addFestivalToMap(fesMartianLuther, index++);

		// the third Monday in February
		Date fesPresidents = getOrdinalDayInMonth(year, Calendar.FEBRUARY,
				Calendar.MONDAY, 3);
		addFestivalToMap(fesPresidents, index++);

		// Memornal Day = the last Monday in May
		Date fesMemornal = getLastDayOfWeeKInMonth(year, Calendar.MAY, Calendar.MONDAY);
		addFestivalToMap(fesMemornal, index++);

		// Labor Day = the first Monday in September
		Date fesLabour = getOrdinalDayInMonth(year, Calendar.SEPTEMBER,
				Calendar.MONDAY, 1);
		addFestivalToMap(fesLabour, index++);

		// Columbus Day = the second Monday in October
		Date fesColumbus = getOrdinalDayInMonth(year, Calendar.OCTOBER, Calendar.MONDAY,
				2);
		addFestivalToMap(fesColumbus, index++);

		// Thanksgiving Day = the fourth Thursday in November
		Date fesThanksgiving = getOrdinalDayInMonth(year, Calendar.NOVEMBER, Calendar.THURSDAY,
				4);
		addFestivalToMap(fesThanksgiving, index++);
	}


}
