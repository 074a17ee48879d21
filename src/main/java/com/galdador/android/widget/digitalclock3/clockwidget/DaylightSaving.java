/*
 * Returns the localized daylight-today string when the calendar's instant lies in daylight time
 * for the device's default zone, otherwise an empty string.
 */
package com.galdador.android.widget.digitalclock3.clockwidget;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DaylightSaving {
	
	public static String check(Context context, Calendar cals) {
		TimeZone tzCurrent = TimeZone.getDefault();
		if (tzCurrent.inDaylightTime(cals.getTime())) {
			return context.getString(R.string.daylight_today);
		} else {
			return "";
		}
	}
}
