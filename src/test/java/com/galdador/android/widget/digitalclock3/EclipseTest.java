/*
 * Robolectric tests of the eclipse lookup. For a given day, place and zone, they take that day's
 * element from the solar list, else from the lunar one, and check the type and visibility the
 * matching calculator gives. The cases cover total, partial and annular solar eclipses, total and
 * penumbral lunar ones, and places where the day's eclipse yields NONE.
 */
package com.galdador.android.widget.digitalclock3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEnumEclipseType;
import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.lunar.LunarEclipseList;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.solar.SolarEclipseList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EclipseTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** As getEclipse joins them: today's solar eclipse, else today's lunar one. */
	private WeatherEclipseCalcultor.EclipsePeriod eclipseOn(int year, int month, int day, double latitude, double longitude, String zoneId) {
		TimeZone zone = TimeZone.getTimeZone(zoneId);
		Calendar calendar = Calendar.getInstance(zone);
		// The month is a zero-based Calendar constant. Noon in the place's own zone picks the day,
		// while seconds and milliseconds keep the current time's values.
		calendar.set(year, month, day, 12, 0);
		SolarEclipseList.EclipseElement solar = SolarEclipseList.getInstance(context).getTodayEclipseElement(calendar);
		// Solar is checked first, so a day with both kinds reports only the solar one.
		if (solar != null) {
			return new SolarEclipseCalcultor().getEclipse(latitude, longitude, zone, calendar, solar);
		}
		LunarEclipseList.EclipseElement lunar = LunarEclipseList.getInstance(context).getTodayEclipseElement(calendar);
		return lunar == null ? null : new LunarEclipseCalcultor().getEclipse(latitude, longitude, zone, calendar, lunar);
	}

	@Test
	public void todaysEclipseAsSeenFromAPlace() {
		// WeatherEclipseCalcultor.getEclipse works on the current day, and the test expects
		// nothing for this place then.
		assertNull(WeatherEclipseCalcultor.getEclipse(context, 32.78, -96.80, TimeZone.getTimeZone("America/Chicago")));
		WeatherEclipseCalcultor.EclipsePeriod dallas = eclipseOn(2024, Calendar.APRIL, 8, 32.78, -96.80, "America/Chicago");
		assertEquals(WeatherEnumEclipseType.SOLAR_TOTAL, dallas.getType());
		assertEquals(100, dallas.getVisibility());
		// The following day has no element in either list, so the helper returns null.
		assertNull(eclipseOn(2024, Calendar.APRIL, 9, 32.78, -96.80, "America/Chicago"));
		assertEquals(WeatherEnumEclipseType.LUNAR_TOTAL, eclipseOn(2025, Calendar.SEPTEMBER, 7, 28.61, 77.21, "Asia/Kolkata").getType());
	}

	@Test
	public void solarEclipseBranches() {
		WeatherEclipseCalcultor.EclipsePeriod newYork = eclipseOn(2024, Calendar.APRIL, 8, 40.71, -74.01, "America/New_York");
		assertEquals(WeatherEnumEclipseType.SOLAR_PARTICAL, newYork.getType());
		assertTrue(newYork.getVisibility() >= 88 && newYork.getVisibility() <= 92);
		WeatherEclipseCalcultor.EclipsePeriod paris = eclipseOn(2024, Calendar.APRIL, 8, 48.86, 2.35, "Europe/Paris");
		// Paris still gets an EclipsePeriod, since that day has a solar element, but with type
		// NONE and visibility 0.
		assertEquals(WeatherEnumEclipseType.NONE, paris.getType());
		assertEquals(0, paris.getVisibility());
		WeatherEclipseCalcultor.EclipsePeriod easterIsland = eclipseOn(2024, Calendar.OCTOBER, 2, -27.11, -109.35, "Pacific/Easter");
		assertEquals(WeatherEnumEclipseType.SOLAR_ANNULAR, easterIsland.getType());
		// Annular visibility here stays below 100, unlike the total case.
		assertTrue(easterIsland.getVisibility() > 85 && easterIsland.getVisibility() < 100);
	}

	@Test
	public void lunarEclipseBranches() {
		WeatherEclipseCalcultor.EclipsePeriod newYork = eclipseOn(2025, Calendar.MARCH, 14, 40.71, -74.01, "America/New_York");
		assertEquals(WeatherEnumEclipseType.LUNAR_TOTAL, newYork.getType());
		// Lunar visibility is not capped at 100; this total eclipse gives 118.
		assertEquals(118, newYork.getVisibility());
		// The same lunar element, seen from these coordinates in the Kolkata zone, gives NONE
		// rather than null.
		assertEquals(WeatherEnumEclipseType.NONE, eclipseOn(2025, Calendar.MARCH, 14, 28.61, 77.21, "Asia/Kolkata").getType());
		assertEquals(WeatherEnumEclipseType.LUNAR_PENUMBRAL, eclipseOn(2024, Calendar.MARCH, 25, 40.71, -74.01, "America/New_York").getType());
	}
}
