/*
 * Supplies the United Kingdom's variable-date festivals for one year to the CountryFestival base
 * class. Good Friday, Easter Sunday and Easter Monday come from ChristianityFestival, and three
 * Monday-based dates come from the base class helpers; each is handed to addFestivalToMap with a
 * running index. No exception festival is reported.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival.countries;

import com.galdador.android.widget.digitalclock3.clockwidget.festival.ChristianityFestival;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.CountryFestival;

import java.util.Calendar;
import java.util.Date;

public class UnitedKingdomFestival extends CountryFestival {

	@Override
	protected String getExceptionFestival(Date date) {

		// Returns null for every date, so this country never reports an exception festival.
		return null;
	}

	@Override
	protected void addVariableFestivals(int year) {
		// Starts at 0 and is post-incremented on each call, so the six dates get indexes 0 to 5 in
		// call order. Reordering the calls changes which index each date is stored under.
		int index = 0;
		ChristianityFestival fesCf = new ChristianityFestival(); // Christianity
		Date fesChristianity = fesCf.getDateOfGoodFriday(year, false);
		addFestivalToMap(fesChristianity, index++);
		
		fesChristianity = fesCf.getDateOfEaster_Catholic(year, 0);
		addFestivalToMap(fesChristianity, index++);
		
		fesChristianity = fesCf.getDateOfEasterMonday(year, false);
		addFestivalToMap(fesChristianity, index++);
		
		// the first Monday in May
		Date fesLondonMarathon = getOrdinalDayInMonth(year, Calendar.MAY, Calendar.MONDAY, 1);
		addFestivalToMap(fesLondonMarathon, index++);
		
		// the last Monday in May
		Date fesCountyCricketChampion = getLastDayOfWeeKInMonth(year, Calendar.MAY, Calendar.MONDAY);
		addFestivalToMap(fesCountyCricketChampion, index++);
		
		// the last Monday in August
		Date fesCarnivalOnTheStreets = getLastDayOfWeeKInMonth(year, Calendar.AUGUST, Calendar.MONDAY);
		addFestivalToMap(fesCarnivalOnTheStreets, index++);
	}

}
