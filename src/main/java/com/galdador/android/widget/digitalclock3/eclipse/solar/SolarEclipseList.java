/*
 * Builds the singleton list of solar eclipses. Each row's greatest-eclipse time comes from field 0
 * and its Besselian elements from fields 1 to 10.
 */
package com.galdador.android.widget.digitalclock3.eclipse.solar;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.eclipse.EclipseList;

/**
 * The solar eclipses of res/raw/solar_eclipses.txt.
 */
public class SolarEclipseList extends EclipseList<SolarEclipseList.EclipseElement> {
	private static SolarEclipseList mInstance = null;

	private SolarEclipseList(Context context) {
		super(context, R.raw.solar_eclipses, 0);
	}

	public static synchronized SolarEclipseList getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SolarEclipseList(context);
		}
		return mInstance;
	}

	@Override
	protected EclipseElement createElement(String[] row) {
		return new EclipseElement(row);
	}

	/**
	 * Polynomial Besselian elements: each is a0 + a1 t + a2 t^2 + a3 t^3, t in hours from t0 (TDT).
	 */
	public static class EclipseElement {
		public final double t0;
		public final double deltaT;
		public final double[] x, y, d, l1, l2, mu;
		public final double tanF1, tanF2;

		EclipseElement(String[] row) {
			t0 = Double.parseDouble(row[1]);
			deltaT = Double.parseDouble(row[2]);
			x = parse(row[3]);
			y = parse(row[4]);
			d = parse(row[5]);
			l1 = parse(row[6]);
			l2 = parse(row[7]);
			mu = parse(row[8]);
			tanF1 = Double.parseDouble(row[9]);
			tanF2 = Double.parseDouble(row[10]);
		}

		private static double[] parse(String text) {
			// Trimming first stops leading spaces from producing an empty first part, which
			// parseDouble would reject.
			final String[] parts = text.trim().split(" +");
			final double[] result = new double[4];
			// Fewer than four numbers leave the rest at 0, so "0.5 0.01" gives {0.5, 0.01, 0, 0}.
			// More than four overrun the array, and empty text throws NumberFormatException.
			for (int i = 0; i < parts.length; i++) {
				result[i] = Double.parseDouble(parts[i]);
			}
			return result;
		}
	}
}
