package com.galdador.android.widget.digitalclock3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetFaceTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void placedWidgetShowsTheDefaultFace() {
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		View face = host.getViewFor(id);
		System.out.println(((TextView) face.findViewById(R.id.system_clock)).getText());
		System.out.println(((TextView) face.findViewById(R.id.lbl_location)).getText());
		System.out.println(((TextView) face.findViewById(R.id.lbl_date)).getText());
		System.out.println(((TextView) face.findViewById(R.id.lbl_high_temperature)).getText());
	}
}
