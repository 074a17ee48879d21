/*
 * Asserts nothing, so the run passes unless a step throws. Weather is fetched through a manual
 * refresh from the local weather server and awaited, and the widget is redrawn once more before
 * its lines are read. The face is then measured and laid out at a fixed width in pixels before
 * drawing. The printed lines let a person check the face by eye, alongside the picture.
 */
package com.galdador.android.widget.digitalclock3;

import static com.galdador.android.widget.digitalclock3.WidgetFaceTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.FileOutputStream;

/**
 * The start example (README): the home screen's part through Robolectric. Starts the weather
 * service stand-in, places a widget for Taipei, prints its face and saves it as target/widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWidget {

	@Test
	public void placeWidget() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		WeatherRefreshTest.startWeatherService();
		ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));
		int id = host.createWidget(DigitalAppWidgetProvider.class, R.layout.layout_clock_widget);
		ClockPreference.getInstance().putPreferenceString(context, id, "display_city_id_", "cityId:103");
		ClockPreference.getInstance().putPreferenceBoolean(context, id, "week_num_id_", true);
		ClockPreference.getInstance().putPreferenceBoolean(context, id, "lunar_calendar_id_", true);
		WeatherRefreshTest.send(context, DigitalAppWidgetProvider.MANUAL_UPDATE_WEATHER, id);
		// Waits until the temperature reads as a whole Celsius number, possibly negative, such as
		// "-3°C" or "25°C", rather than the "--°C" placeholder. await gives up after about ten
		// seconds without failing.
		WeatherRefreshTest.await(() -> text(host.getViewFor(id), R.id.lbl_curr_temperature).matches("-?\\d+°C"));

		// Redrawn with the same weather, the picture is the still one rather than its first frame.
		ClockWeatherWidgetInfo.getInstance().updateWidgetById(context, id);
		View face = host.getViewFor(id);
		ViewGroup festival = face.findViewById(R.id.layout_commemoration);
		ViewGroup lunar = face.findViewById(R.id.layout_lunar_cal);
		System.out.println("Time:     " + text(face, R.id.system_clock) + " " + text(face, R.id.lbl_am_pm));
		System.out.println("Date:     " + text(face, R.id.lbl_date) + "  " + text(face, R.id.lbl_week_num));
		System.out.println("City:     " + text(face, R.id.lbl_location));
		System.out.println("Weather:  " + text(face, R.id.lbl_curr_temperature) + " (high " + text(face, R.id.lbl_high_temperature)
				+ ", low " + text(face, R.id.lbl_low_temperature) + ")");
		// The festival line is printed only when its row is visible and has a child; otherwise the
		// output reads "none".
		System.out.println("Festival: " + (festival.getVisibility() == View.VISIBLE && festival.getChildCount() > 0 ? ((TextView) festival.getChildAt(0)).getText() : "none"));
		System.out.println("Lunar:    " + (lunar.getVisibility() == View.VISIBLE ? ((TextView) lunar.getChildAt(0)).getText() : "off"));

		// A 360 dp width converted to pixels; at density 2.0 this is 720.
		int width = (int) (360 * context.getResources().getDisplayMetrics().density);
		// An exact width and an unspecified height let the face take its natural height for that
		// width. layout must follow measure before draw, or the views have no size.
		face.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		face.layout(0, 0, face.getMeasuredWidth(), face.getMeasuredHeight());
		// GraphicsMode NATIVE on the class is what lets this bitmap receive real pixels.
		Bitmap picture = Bitmap.createBitmap(face.getMeasuredWidth(), face.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		face.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture:  target/widget.png");
	}
}
