/*
 * Decides whether a listed lunar eclipse can be seen from a place. It samples the altitude of the
 * point opposite the sun every five minutes between the first and last contacts. The first sample
 * above the horizon returns the eclipse's type with its magnitude as a percentage.
 */
package com.galdador.android.widget.digitalclock3.eclipse.lunar;

import com.galdador.android.widget.digitalclock3.clockwidget.festival.LunarCalendar;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEnumEclipseType;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A lunar eclipse is seen from a place when the moon is above its horizon at some time between the
 * first and last contacts. During an eclipse the moon stands within about a degree of the point
 * opposite the sun, which stands for it here.
 */
public class LunarEclipseCalcultor {
	private static final long STEP = 5 * 60 * 1000;

	public WeatherEclipseCalcultor.EclipsePeriod getEclipse(double latitude, double longitude, TimeZone zone,
			Calendar calendar, LunarEclipseList.EclipseElement element) {
		for (long time = element.firstContact; time <= element.lastContact; time += STEP) {
			if (getMoonAltitude(time, latitude, longitude) > 0) {
				// The magnitude becomes a percentage, so 1.178 gives 118.
				return new WeatherEclipseCalcultor.EclipsePeriod(element.type, (short) Math.round(100 * element.magnitude));
			}
		}
		// No sample had the point above the horizon, so the place sees no eclipse.
		return new WeatherEclipseCalcultor.EclipsePeriod(WeatherEnumEclipseType.NONE, (short) 0);
	}

	private static double getMoonAltitude(long millis, double latitude, double longitude) {
		final double days = millis / 86400000.0 + 2440587.5 - 2451545.0;
		// The ecliptic latitude is taken as zero; lambda is the anti-solar longitude in radians.
		final double lambda = Math.toRadians(LunarCalendar.getSunLongitude(millis) + 180);
		final double epsilon = Math.toRadians(23.439 - 0.0000004 * days);
		final double rightAscension = Math.atan2(Math.cos(epsilon) * Math.sin(lambda), Math.cos(lambda));
		final double declination = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
		// Greenwich mean sidereal time in degrees plus the east longitude gives local sidereal
		// time, and subtracting the right ascension gives the hour angle.
		final double hourAngle = Math.toRadians(280.46061837 + 360.98564736629 * days + longitude) - rightAscension;
		final double phi = Math.toRadians(latitude);
		return Math.toDegrees(Math.asin(Math.sin(phi) * Math.sin(declination)
				+ Math.cos(phi) * Math.cos(declination) * Math.cos(hourAngle)));
	}
}
