/*
 * Checks, in order, the two conditions a weather refresh needs, and posts one notification for the
 * first that fails: no connected network, then a local-position city with the network location
 * provider off. showNotification and clearNotification share one notification id from the
 * preferences, so a new notice replaces the last and clearNotification removes it.
 */
package com.galdador.android.widget.digitalclock3.errorhandler;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;
import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.net.JudgeNetwork;
import com.galdador.android.widget.digitalclock3.net.WeatherInfoUpdater;

/**
 * Tells the user, with one notification, what stops a weather refresh; its tap opens the system's
 * settings for it.
 */
public class DialogActivityBuilder {

	public enum CheckType {
		ALL
	}

	public static boolean hasError(Context context, int appWidgetId, CheckType type) {
		if (!JudgeNetwork.getInstance().checkNetwork(context)) {
			showNotification(context, R.string.error_no_network, Settings.ACTION_WIRELESS_SETTINGS);
			return true;
		}

		// A widget with no saved city reads the default "cityId:-0", a dynamic id, so it is held
		// to the location test.
		final String cityId = ClockPreference.getInstance().getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
		final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (WeatherInfoUpdater.isDynamicCityId(cityId) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			showNotification(context, R.string.error_no_location, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			return true;
		}
		return false;
	}

	public static void clearNotification(Context context) {
		DigitalAppWidgetProvider.getNotificationManager(context).cancel(getNotificationId(context));
	}

	private static int getNotificationId(Context context) {
		return ClockPreference.getInstance().getPreferenceInt(context, "notification_id", 0);
	}

	@SuppressWarnings("deprecation")
	private static void showNotification(Context context, int messageId, String settingsAction) {
		// FLAG_ACTIVITY_NEW_TASK is required because the settings screen is started from a
		// notification, not from an activity.
		final Intent intent = new Intent(settingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_update_error)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(messageId))
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setAutoCancel(true)
				.build();
		DigitalAppWidgetProvider.getNotificationManager(context).notify(getNotificationId(context), notification);
	}
}
