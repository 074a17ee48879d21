package com.galdador.android.widget.digitalclock3.eclipse.lunar;

import android.content.Context;

import java.util.Calendar;

public class LunarEclipseList {
	private static LunarEclipseList mInstance = null;

	public static LunarEclipseList getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LunarEclipseList();
		}
		return mInstance;
	}

	public EclipseElement getTodayEclipseElement(Calendar calendar) {
		return null;
	}

	public static class EclipseElement {
	}
}
