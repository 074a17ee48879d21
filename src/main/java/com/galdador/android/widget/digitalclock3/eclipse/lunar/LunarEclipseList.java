/*
 * Builds the singleton list of lunar eclipses. Each row's greatest-eclipse time comes from field
 * 4, and its other values come through EclipseElement.
 */
package com.galdador.android.widget.digitalclock3.eclipse.lunar;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.eclipse.EclipseList;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEnumEclipseType;

/**
 * The lunar eclipses of res/raw/lunar_eclipses.txt.
 */
public class LunarEclipseList extends EclipseList<LunarEclipseList.EclipseElement> {
	private static LunarEclipseList mInstance = null;

	private LunarEclipseList(Context context) {
		super(context, R.raw.lunar_eclipses, 4);
	}

	public static synchronized LunarEclipseList getInstance(Context context) {
		if (mInstance == null) {
			// Only the first context passed is used; later calls return the list already loaded.
			mInstance = new LunarEclipseList(context);
		}
		return mInstance;
	}

	@Override
	protected EclipseElement createElement(String[] row) {
		return new EclipseElement(row);
	}

	/**
	 * The eclipse's type, its first and last penumbral contacts and its magnitude: the umbral one,
	 * or the penumbral one for a penumbral eclipse.
	 */
	public static class EclipseElement {
		public final WeatherEnumEclipseType type;
		public final long firstContact;
		public final long lastContact;
		public final double magnitude;

		EclipseElement(String[] row) {
			// Field 0 codes the type: N is penumbral, T is total, and any other value is partial.
			final boolean penumbral = "N".equals(row[0]);
			type = penumbral ? WeatherEnumEclipseType.LUNAR_PENUMBRAL
					: "T".equals(row[0]) ? WeatherEnumEclipseType.LUNAR_TOTAL : WeatherEnumEclipseType.LUNAR_PARTICAL;
			firstContact = parseUniversalTime(row[1]);
			lastContact = parseUniversalTime(row[7]);
			// Field 9 is read for a penumbral eclipse and field 8 otherwise, giving the magnitude
			// by which that eclipse's type is judged.
			magnitude = Double.parseDouble(penumbral ? row[9] : row[8]);
		}
	}
}
