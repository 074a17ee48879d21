/*
 * Loads an eclipse table once, at construction, into two parallel lists: the subclass-built
 * element of each row, and that row's greatest-eclipse time from field greatestField as UTC
 * milliseconds. getTodayEclipseElement walks both lists by the same index.
 */
package com.galdador.android.widget.digitalclock3.eclipse;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A list of eclipses read once from a raw resource: one eclipse a line, "|"-separated fields, "#"
 * lines left out, times in UT written "yyyy-MM-dd HH:mm".
 */
public abstract class EclipseList<E> {
	private final ArrayList<E> elements = new ArrayList<E>();
	private final ArrayList<Long> greatest = new ArrayList<Long>();

	protected EclipseList(Context context, int resId, int greatestField) {
		try {
			final BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(resId), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("#") && line.trim().length() > 0) {
					final String[] row = line.split("\\|");
					// createElement runs while the subclass is still being constructed, so it must
					// not rely on the subclass's own fields. Both lists grow together, which keeps
					// their indexes aligned.
					elements.add(createElement(row));
					greatest.add(parseUniversalTime(row[greatestField]));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected abstract E createElement(String[] row);

	/**
	 * The eclipse whose greatest eclipse falls on the calendar's date in the calendar's zone, else
	 * null.
	 */
	public E getTodayEclipseElement(Calendar calendar) {
		// The clone keeps the caller's zone, so a greatest eclipse at 06:58 UT counts as the
		// previous day in a zone eight hours behind UTC. The first matching row in file order
		// wins.
		final Calendar other = (Calendar) calendar.clone();
		for (int i = 0; i < elements.size(); i++) {
			other.setTimeInMillis(greatest.get(i));
			if (other.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
					&& other.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				return elements.get(i);
			}
		}
		return null;
	}

	protected static long parseUniversalTime(String text) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(text).getTime();
		} catch (ParseException e) {
			// A malformed time becomes -1, one millisecond before the epoch, instead of stopping
			// the load.
			return -1;
		}
	}
}
