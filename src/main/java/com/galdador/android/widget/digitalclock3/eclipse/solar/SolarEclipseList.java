package com.galdador.android.widget.digitalclock3.eclipse.solar;

import android.content.Context;

import java.util.Calendar;

public class SolarEclipseList {
	private static SolarEclipseList mInstance = null;

	public static SolarEclipseList getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SolarEclipseList();
		}
		return mInstance;
	}

	public EclipseElement getTodayEclipseElement(Calendar calendar) {
		return null;
	}

	public static class EclipseElement {
	}
}
