/*
 * Finds how a listed solar eclipse looks from one place. getEclipse turns the latitude into the
 * observer's geocentric terms and runs a Newton iteration on observe's values to find when the
 * shadow axis passes nearest. It then uses contactZeta to test the sun's height at the penumbra's
 * contacts. observe gives the place's fundamental-plane values at a time t in hours from t0.
 */
package com.galdador.android.widget.digitalclock3.eclipse.solar;

import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEnumEclipseType;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The local circumstances of a solar eclipse from its Besselian elements (Meeus, Elements of Solar
 * Eclipses; the Explanatory Supplement to the Astronomical Almanac), for a place at sea level.
 * Longitudes are east-positive.
 */
public class SolarEclipseCalcultor {
	private static final double EARTH_FLATTENING_RATIO = 0.99664719;

	/** The observer's values at one instant: u, v, a, b, L1, L2 and zeta. */
	private static final int U = 0, V = 1, A = 2, B = 3, L1 = 4, L2 = 5, ZETA = 6;

	public WeatherEclipseCalcultor.EclipsePeriod getEclipse(double latitude, double longitude, TimeZone zone,
			Calendar calendar, SolarEclipseList.EclipseElement element) {
		// u1 is the reduced latitude; with height zero, rhoSin and rhoCos are rho sin phi' and rho
		// cos phi'.
		final double u1 = Math.atan(EARTH_FLATTENING_RATIO * Math.tan(Math.toRadians(latitude)));
		final double rhoSin = EARTH_FLATTENING_RATIO * Math.sin(u1);
		final double rhoCos = Math.cos(u1);

		// The place's greatest eclipse: where the shadow axis passes nearest to it.
		double t = 0;
		double[] s = null;
		for (int i = 0; i < 20; i++) {
			s = observe(element, t, rhoSin, rhoCos, longitude);
			// Newton step towards the minimum of u^2 + v^2, starting at t0. The loop stops once a
			// step is under 1e-6 hours, or after 20 steps.
			final double tau = -(s[U] * s[A] + s[V] * s[B]) / (s[A] * s[A] + s[B] * s[B]);
			t += tau;
			if (Math.abs(tau) < 1e-6) {
				break;
			}
		}
		s = observe(element, t, rhoSin, rhoCos, longitude);
		final double m = Math.hypot(s[U], s[V]);

		// There is no eclipse if the place is outside the penumbra, or if the sun is below the
		// horizon at greatest eclipse and at both contacts. The contacts are computed only when
		// zeta at greatest eclipse is not positive.
		if (m >= s[L1] || !(s[ZETA] > 0 || contactZeta(element, t, -1, rhoSin, rhoCos, longitude) > 0
				|| contactZeta(element, t, 1, rhoSin, rhoCos, longitude) > 0)) {
			return new WeatherEclipseCalcultor.EclipsePeriod(WeatherEnumEclipseType.NONE, (short) 0);
		}

		WeatherEnumEclipseType type = WeatherEnumEclipseType.SOLAR_PARTICAL;
		// Inside the umbra or antumbra cone, a negative L2 means total; otherwise the eclipse is
		// annular.
		if (m < Math.abs(s[L2])) {
			type = s[L2] < 0 ? WeatherEnumEclipseType.SOLAR_TOTAL : WeatherEnumEclipseType.SOLAR_ANNULAR;
		}
		// Magnitude is (L1 - m)/(L1 + L2), capped at 1. Example: L1 = 0.54, L2 = -0.01 and m = 0.2
		// give 0.34/0.53, about 0.64, shown as 64.
		final double covered = Math.min(1, (s[L1] - m) / (s[L1] + s[L2]));
		return new WeatherEclipseCalcultor.EclipsePeriod(type, (short) Math.round(100 * covered));
	}

	/**
	 * Zeta, positive while the sun is above the place's horizon, at the first (-1) or last (+1)
	 * contact of the penumbra.
	 */
	private double contactZeta(SolarEclipseList.EclipseElement element, double t, int side, double rhoSin,
			double rhoCos, double longitude) {
		double[] s = observe(element, t, rhoSin, rhoCos, longitude);
		for (int i = 0; i < 10; i++) {
			final double n = Math.hypot(s[A], s[B]);
			// The sine is clamped to [-1, 1] so the square root stays real while an iterate lies
			// outside the penumbra.
			final double sine = Math.max(-1, Math.min(1, (s[A] * s[V] - s[U] * s[B]) / (n * s[L1])));
			t += -(s[U] * s[A] + s[V] * s[B]) / (n * n) + side * s[L1] / n * Math.sqrt(1 - sine * sine);
			s = observe(element, t, rhoSin, rhoCos, longitude);
		}
		return s[ZETA];
	}

	private double[] observe(SolarEclipseList.EclipseElement e, double t, double rhoSin, double rhoCos, double longitude) {
		final double d = Math.toRadians(value(e.d, t));
		final double dPrime = Math.toRadians(rate(e.d, t));
		final double muPrime = Math.toRadians(rate(e.mu, t));
		final double h = Math.toRadians(value(e.mu, t) + longitude - 0.00417807 * e.deltaT);

		final double xi = rhoCos * Math.sin(h);
		final double eta = rhoSin * Math.cos(d) - rhoCos * Math.cos(h) * Math.sin(d);
		final double zeta = rhoSin * Math.sin(d) + rhoCos * Math.cos(h) * Math.cos(d);
		final double xiPrime = muPrime * rhoCos * Math.cos(h);
		final double etaPrime = muPrime * xi * Math.sin(d) - zeta * dPrime;

		return new double[] { value(e.x, t) - xi, value(e.y, t) - eta, rate(e.x, t) - xiPrime, rate(e.y, t) - etaPrime,
				value(e.l1, t) - zeta * e.tanF1, value(e.l2, t) - zeta * e.tanF2, zeta };
	}

	private static double value(double[] a, double t) {
		// Horner form. Coefficients {1, 2, 3, 4} at t = 1 give 10, and rate gives 2 + 6 + 12 = 20
		// per hour.
		return a[0] + t * (a[1] + t * (a[2] + t * a[3]));
	}

	private static double rate(double[] a, double t) {
		return a[1] + t * (2 * a[2] + t * 3 * a[3]);
	}
}
