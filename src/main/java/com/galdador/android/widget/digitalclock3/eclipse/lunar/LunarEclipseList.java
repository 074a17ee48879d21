package com.galdador.android.widget.digitalclock3.eclipse.lunar;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEclipseCalcultor;
import com.galdador.android.widget.digitalclock3.eclipse.WeatherEnumEclipseType;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The lunar eclipses of res/raw/lunar_eclipses.txt, read once.
 */
public class LunarEclipseList {
	private static LunarEclipseList mInstance = null;
	private final ArrayList<EclipseElement> elements = new ArrayList<EclipseElement>();

	private LunarEclipseList(Context context) {
		for (String[] row : WeatherEclipseCalcultor.readTable(context, R.raw.lunar_eclipses)) {
			elements.add(new EclipseElement(row));
		}
	}

	public static synchronized LunarEclipseList getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LunarEclipseList(context);
		}
		return mInstance;
	}

	/**
	 * The eclipse whose greatest eclipse falls on the calendar's date in its zone, else null.
	 */
	public EclipseElement getTodayEclipseElement(Calendar calendar) {
		for (EclipseElement element : elements) {
			if (WeatherEclipseCalcultor.isSameDay(element.greatest, calendar)) {
				return element;
			}
		}
		return null;
	}

	/**
	 * The eclipse's type, its first and last penumbral contacts, its greatest eclipse, and its
	 * magnitude: the umbral one, or the penumbral one for a penumbral eclipse.
	 */
	public static class EclipseElement {
		public final WeatherEnumEclipseType type;
		public final long firstContact;
		public final long greatest;
		public final long lastContact;
		public final double magnitude;

		EclipseElement(String[] row) {
			final boolean penumbral = "N".equals(row[0]);
			type = penumbral ? WeatherEnumEclipseType.LUNAR_PENUMBRAL
					: "T".equals(row[0]) ? WeatherEnumEclipseType.LUNAR_TOTAL : WeatherEnumEclipseType.LUNAR_PARTICAL;
			firstContact = WeatherEclipseCalcultor.parseUniversalTime(row[1]);
			greatest = WeatherEclipseCalcultor.parseUniversalTime(row[4]);
			lastContact = WeatherEclipseCalcultor.parseUniversalTime(row[7]);
			magnitude = Double.parseDouble(penumbral ? row[9] : row[8]);
		}
	}
}
