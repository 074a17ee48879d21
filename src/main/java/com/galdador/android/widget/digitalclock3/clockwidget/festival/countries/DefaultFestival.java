/*
 * Supplies the festivals of a country without rules of its own: no exception festival, plus
 * Easter, Mother's Day and Father's Day entered into the festival map for each year.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival.countries;

import com.galdador.android.widget.digitalclock3.clockwidget.festival.ChristianityFestival;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.CountryFestival;

import java.util.Calendar;
import java.util.Date;

/**
 * The festivals shown for a country that has no class of its own.
 */
public class DefaultFestival extends CountryFestival {

	@Override
	protected String getExceptionFestival(Date date) {

		return null;
	}

	@Override
	protected void addVariableFestivals(int year) {
		// The call order is the index order of the default_variable_festivals array.
		int index = 0;
		ChristianityFestival fesCf = new ChristianityFestival(); // Christianity

		// Easter Sunday
		Date fesChristianity = fesCf.getDateOfEaster_Catholic(year, 0);
		// index++ hands out 0, 1 and 2 in call order, so reordering these calls shifts every
		// festival name.
		addFestivalToMap(fesChristianity, index++);

		// Mother's Day = the second Sunday in May
		Date fesMother = getOrdinalDayInMonth(year, Calendar.MAY, Calendar.SUNDAY, 2);
		addFestivalToMap(fesMother, index++);

		// Father's Day = the third Sunday in June
		Date fesFather = getOrdinalDayInMonth(year, Calendar.JUNE, Calendar.SUNDAY, 3);
		addFestivalToMap(fesFather, index++);
	}

}
