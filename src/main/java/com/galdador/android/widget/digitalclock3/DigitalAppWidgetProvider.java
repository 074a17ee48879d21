/*
 * Acts as the home-screen widget receiver: it keeps the ClockUpdateService running, redraws
 * widgets through the shared ClockWeatherWidgetInfo singleton and schedules per-widget sync alarms
 * and a service-check alarm. onReceive handles the app's own broadcasts first (lunar and festival
 * taps, manual and timed weather updates, weather data pushed from the weather app, recent-city
 * sync, connectivity changes and service checks), then always passes the intent to
 * super.onReceive, which dispatches standard widget broadcasts to onEnabled, onUpdate and
 * onDeleted. Static fields hold state that lasts as long as the process, while instance fields
 * last only as long as this receiver object.
 */
package com.galdador.android.widget.digitalclock3;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.galdador.android.widget.digitalclock3.clockwidget.ClockUpdateService;
import com.galdador.android.widget.digitalclock3.clockwidget.ClockWeatherWidgetInfo;
import com.galdador.android.widget.digitalclock3.debug.LLog;
import com.galdador.android.widget.digitalclock3.errorhandler.DialogActivityBuilder;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.globalsetting.SyncManager;
import com.galdador.android.widget.digitalclock3.net.JudgeNetwork;
import com.galdador.android.widget.digitalclock3.net.WeatherInfoUpdater;
import com.galdador.android.widget.digitalclock3.utils.DatabaseCopyer;
import com.galdador.android.widget.digitalclock3.utils.ServiceCheck;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalAppWidgetProvider extends AppWidgetProvider {

  /**
   * Action and extra-key strings shared with the clock and weather apps; senders and receivers
   * must use exactly these values to match.
   */
  public static final String UPDATE_WEATHER = "com.linpus.weatherwidget.action.UPDATE_WEATHER";
  public static final String CHECK_SERVICE = "com.linpus.weatherwidget.action.CHECK_SERVICE";
  public static final String MANUAL_UPDATE_WEATHER = "com.linpus.weatherwidget.action.MANUAL_UPDATE_WEATHER";
  public static final String ACTION_CLOCK_WEATHER_UPDATE = "com.linpus.clock.WEATHER_UPDATE";
  public static final String TAP_ON_LUNAR_CALENDAR = "com.linpus.clock.action.TAP_ON_LUNAR_CALENDAR";
  public static final String TAP_ON_FESTIVAL = "com.linpus.clock.action.TAP_ON_FESTIVAL";
  public static final String UPDATE_FROM_WEATHER = "com.linpus.weather.WEATHER_UPDATE";
  public static final String ADD_RECENT_CITY_FROM_WEATHER = "com.linpus.weather.SYNC_RECENTCITYLIST";
  public static final String KEY_SYNC_CITY_ID = "com.linpus.widget.cityid";
  public static final String KEY_SYNC_COUNTRY_CODE = "com.linpus.widget.countrycode";
  public static final String KEY_SYNC_CITY_NAME = "com.linpus.widget.cityname";
  public static final String KEY_SYNC_USE_GPS = "com.linpus.widget.usegps";
  public static final String ADD_RECENT_CITY_FROM_CLOCK = "com.linpus.clock.SYNC_RECENTCITYLIST";
  /**
   * Shared singleton that draws widgets and maps widget ids to cities; every branch below goes
   * through it.
   */
  private static ClockWeatherWidgetInfo info = ClockWeatherWidgetInfo.getInstance();
  /**
   * Time of the last completed onUpdate; -1 means none yet in this process, which makes the next
   * onUpdate take the full boot-style redraw for every widget.
   */
  private static long preOnUpdate = -1;

  private static JudgeNetwork networkStatus = JudgeNetwork.getInstance();
  private static ClockPreference pref = ClockPreference.getInstance();
  /**
   * Last connectivity state seen; starts false, so the first connected broadcast in a process
   * counts as a reconnect.
   */
  private static boolean previousNetStatus = false;
  /**
   * Set to MANUAL_UPDATE_WEATHER when that action arrives; no other branch here assigns it.
   */
  public static String actionType = null;
  private Timer timer;


  private boolean isTimeout;

  private Intent serviceIntent = null;

  /**
   * Thin accessor so callers get the system notification service without casting it themselves.
   */
  public static NotificationManager getNotificationManager(Context context) {
    return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);

    // The current time in milliseconds is cast to int, which keeps only its low 32 bits, so the
    // stored notification id can be any int, including a negative one.
    Calendar c = Calendar.getInstance();
    ClockPreference cp = ClockPreference.getInstance();
    
    cp.putPreferenceInt(context, "notification_id", (int)c.getTimeInMillis());
    // SCREEN_STATE starts as true when the first widget instance is enabled.
    cp.putPreferenceBoolean(context, "SCREEN_STATE", true);
    
    LLog.record("DigitalAppWidgetProvider::onEnabled", "set the notification ID: " + cp.getPreferenceInt(context, "notification_id", -1));
    LLog.log("onEnabled");

  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager,
      int[] appWidgetIds) {
    
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // Converts bytes to MiB by integer division, e.g. 268435456 bytes gives 256; it is only
    // logged.
    long availableMegs = mi.availMem / 1048576L;
    LLog.record("DigitalAppWidgetProvider::onUpdate", "availableMegs: " + availableMegs);  
    // Builds a bracketed id list for the log only when there is more than one id, e.g. ids 3 and 7
    // give "[3, 7]".
    if (appWidgetIds.length > 1) {
      String tmpIds = "[" + appWidgetIds[0];
      for (int i = 1; i < appWidgetIds.length; i++) {
        tmpIds += ", " + appWidgetIds[i];
      }
      tmpIds += "]";
      LLog.record("DigitalAppWidgetProvider::onUpdate", "serviceIntent is " + (serviceIntent == null ? "null" : "not null") + ", appWidgetIds: " + tmpIds);      
    } else {
      LLog.record("DigitalAppWidgetProvider::onUpdate", "serviceIntent is " + (serviceIntent == null ? "null" : "not null"));      
    }


    ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo connInfo = conn.getActiveNetworkInfo();
    LLog.record("DigitalAppWidgetProvider::onReceive", "is connect to network: " + networkStatus.checkNetwork(context));
    LLog.record("DigitalAppWidgetProvider::onUpdate", connInfo == null ? "connect Info is null(no Internet)" : "connect type is: " + connInfo.getType());

    final int N = appWidgetIds.length;
    // The update service is started before any widget is drawn; startService on an already running
    // service would just deliver another start command, so the check limits how often it is
    // started.
    if (!isServiceRunning(context)) {
      LLog.record("DigitalAppWidgetProvider::onUpdate", "service is not running");
      if (serviceIntent == null) {
        serviceIntent = new Intent(context, ClockUpdateService.class);
        context.startService(serviceIntent);
      } else {
        context.startService(serviceIntent);
      }
    } else {
      LLog.record("DigitalAppWidgetProvider::onUpdate", "service is already running");
    }
    try {
      SyncManager syncManager = SyncManager.getInstance();
      // Perform the operation for all widgets
      for (int i = 0; i < N; i++) {
        try {
          LLog.debug("ClockWeatherWidgetProvider onUpdate::" + appWidgetIds[i]);
          // Full boot-style redraw happens on the first onUpdate in this process or for a widget
          // flagged with the new_widget_id_ preference; all other widgets are redrawn with both
          // update flags false.
          if (-1 == preOnUpdate || pref.getPreferenceBoolean(context, appWidgetIds[i], "new_widget_id_")) {
            LLog.log("update widget");
            info.updateWidgetAtBoot(context, appWidgetIds[i]);
          } else {
            LLog.log("update widget without update");
            info.updateWidgetById(context, appWidgetIds[i], false, false);
          }

          // Per-widget sync interval in milliseconds; 10800000 (3 hours) is used when the
          // preference is unset, and the value is passed on to SyncManager.setAlarm.
          long interval = pref.getPreferenceInt(context, appWidgetIds[i], "auto_sync_interval_id_", 10800000);

          syncManager.setAlarm(context, appWidgetIds[i], interval);
        } catch (Exception e) {
          LLog.record("DigitalAppWidgetProvider::onUpdate", "widget " + appWidgetIds[i] + " failed: " + e);
        }
      }

      LLog.record("DigitalAppWidgetProvider::onUpdate", "start service check");
      ServiceCheck serviceCheck = ServiceCheck.getInstance();
      // The service-check alarm is set after all widgets are handled; it is what later brings
      // CHECK_SERVICE broadcasts here.
      serviceCheck.setAlarm(context);

      // Recorded only after the loop, so a crash before this point leaves the next onUpdate on the
      // full redraw path.
      preOnUpdate = System.currentTimeMillis();


      super.onUpdate(context, appWidgetManager, appWidgetIds);
    } catch (Exception e) {
      LLog.record("DigitalAppWidgetProvider::onUpdate", "failed: " + e);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    // The whole switch is wrapped so that an exception in any branch is logged and super.onReceive
    // below still runs.
    try {
      String action = intent.getAction();
      Bundle extras = intent.getExtras();
      
      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      activityManager.getMemoryInfo(mi);
      long availableMegs = mi.availMem / 1048576L;
      LLog.record("DigitalAppWidgetProvider::onReceive", "availableMegs: " + availableMegs);      
      LLog.record("DigitalAppWidgetProvider::onReceive", "action: " + action + ", appWidgetId: " + getBundleWidgetId(extras));   
      ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo connInfo = conn.getActiveNetworkInfo();
      LLog.record("DigitalAppWidgetProvider::onReceive", "is connect to network: " + networkStatus.checkNetwork(context));
      LLog.record("DigitalAppWidgetProvider::onReceive", connInfo == null ? "connect Info is null(no Internet)" : "connect type is: " + connInfo.getType());   

      LLog.debug("onWidgetRecieved get action:" + action);
      // Tapping the lunar-calendar or festival area redraws only that widget with the matching
      // marquee type; the id is INVALID_APPWIDGET_ID when no extras came with the intent.
      if (TAP_ON_LUNAR_CALENDAR.equals(action)) {
        int appWidgetId = getBundleWidgetId(extras);
        info.updateWidgetById(context, appWidgetId, ClockWeatherWidgetInfo.MarqueeType.LUNAR_CAL);
      } else if (TAP_ON_FESTIVAL.equals(action)) {
        int appWidgetId = getBundleWidgetId(extras);
        info.updateWidgetById(context, appWidgetId, ClockWeatherWidgetInfo.MarqueeType.FESTIVAL);
      } else if (MANUAL_UPDATE_WEATHER.equals(action)) {
        actionType = action;
        // When the service is not running, the service-check alarm is re-armed, the service is
        // stopped and then started again, and every widget is redrawn with the current time.
        if (!isServiceRunning(context)) {
          ServiceCheck.getInstance().removeAlarm(context);
          ServiceCheck.getInstance().setAlarm(context);
          LLog.record("DigitalAppWidgetProvider::onReceive::MANUAL_UPDATE_WEATHER", "service is not running");
          if (serviceIntent == null) {
            serviceIntent = new Intent(context, ClockUpdateService.class);
          }
          context.stopService(serviceIntent);
          context.startService(serviceIntent);
          Calendar cal = Calendar.getInstance();
          info.updateAll(context, cal);
        } else {
          LLog.record("DigitalAppWidgetProvider::onReceive::MANUAL_UPDATE_WEATHER", "service is already running");
        }

        int appWidgetId = getBundleWidgetId(extras);
        // If DialogActivityBuilder reports any error for this widget, the update is marked
        // unsuccessful and the widget is redrawn by the boot path; the return here also skips
        // super.onReceive.
        if (DialogActivityBuilder.hasError(context, appWidgetId, DialogActivityBuilder.CheckType.ALL)) {
          pref.putPreferenceBoolean(context, appWidgetId, "update_success_id_", false);
          info.updateWidgetAtBoot(context, appWidgetId);
          return;
        }

        // Without errors the widget is redrawn with both update flags set to true.
        info.updateWidgetById(context, appWidgetId, true, true);
      } else if (UPDATE_WEATHER.equals(action)) {
        if (!isServiceRunning(context)) {
          LLog.record("DigitalAppWidgetProvider::onReceive::MANUAL_UPDATE_WEATHER", "service is not running");
          if (serviceIntent == null) {
            serviceIntent = new Intent(context, ClockUpdateService.class);
          }
          context.stopService(serviceIntent);
          context.startService(serviceIntent);
          Calendar cal = Calendar.getInstance();
          info.updateAll(context, cal);
        } else {
          LLog.record("DigitalAppWidgetProvider::onReceive::MANUAL_UPDATE_WEATHER", "service is already running");
        }
        int appWidgetId = getBundleWidgetId(extras);
        // Timed updates draw at once only while SysInfoProvider reports the screen on; otherwise
        // the id is handed to addPedding.
        if (SysInfoProvider.SCREEN_ON) {
          info.updateWidgetById(context, appWidgetId, false, true);
        } else {
          info.addPedding(context, appWidgetId);
        }
      } else if (UPDATE_FROM_WEATHER.equals(action)) {
        // Weather data pushed from the weather app first clears the notification posted through
        // DialogActivityBuilder.
        DialogActivityBuilder.clearNotification(context);

        String cityId = getBundleCityId(extras);
        boolean useGps = false;
        String cityName = "";
        if (extras != null) {
          cityName = extras.getString(KEY_SYNC_CITY_NAME);
          if (cityName == null) {
            cityName = "";
          }
          useGps = extras.getBoolean(KEY_SYNC_USE_GPS, false);
        }
        // For GPS cities the incoming id is first mapped with getDynamicCityId, and that mapped id
        // is used to look up the widgets.
        if (useGps) {
          cityId = WeatherInfoUpdater.getDynamicCityId(cityId);
        }
        ArrayList<Integer> appWidgetIds = info.getWidgetIdListFromCityId(context, cityId, cityName);


        int N = appWidgetIds.size();
        // Weather information is copied once, keyed by getRealCityId, before any matching widget
        // is redrawn; when no widget shows the city nothing is copied.
        if (N != 0) {
          DatabaseCopyer dbCopyer = new DatabaseCopyer(context);
          dbCopyer.copyWeatherInformation(WeatherInfoUpdater.getRealCityId(cityId));
          for (int index = 0; index < N; index++) {
            int appWidgetId = appWidgetIds.get(index);
            info.updateWidgetByIdFromWeather(context, appWidgetId);
          }
        }

        if (appWidgetIds.size() > 1) {
          String tmpIds = "[" + appWidgetIds.get(0);
          for (int i = 1; i < appWidgetIds.size(); i++) {
            tmpIds += ", " + appWidgetIds.get(i);
          }
          tmpIds += "]";
          LLog.record("DigitalAppWidgetProvider::onReceive::UPDATE_FROM_WEATHER", "useGps: " + useGps + ", cityId: " + cityId + ", appWidgetIds" + tmpIds); 
        } else {
          LLog.record("DigitalAppWidgetProvider::onReceive::UPDATE_FROM_WEATHER", "useGps: " + useGps + ", cityId: " + cityId); 
        }
      } else if (ADD_RECENT_CITY_FROM_WEATHER.equals(action)) {
        // Mirrors a recent-city entry from the weather app into this app's data; a missing country
        // code or city name is passed on as an empty string.
        String cityId = getBundleCityId(extras);
        DatabaseCopyer dbCopyer = new DatabaseCopyer(context);
        String countryCode = "";
        String cityName = "";
        if (extras != null) {
          countryCode = extras.getString(KEY_SYNC_COUNTRY_CODE);
          if (countryCode == null) {
            countryCode = "";
          }
          cityName = extras.getString(KEY_SYNC_CITY_NAME);
          if (cityName == null) {
            cityName = "";
          }
        }
        dbCopyer.copyRecentCityList(cityId, countryCode, cityName);
      } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
        boolean isConnected = networkStatus.checkNetwork(context);
        // Widgets are refreshed only on a change from disconnected to connected, not on every
        // connectivity broadcast while online.
        if (isConnected && !previousNetStatus) {
            info.updateAll(context);
        }
        previousNetStatus = isConnected;
      } else if (CHECK_SERVICE.equals(action)) {
          LLog.record("DigitalAppWidgetProvider::onReceive::CHECK_SERVICE", "receive CHECK_SERVICE");
          // On API 19 and later the service-check alarm is cancelled and set again on every
          // CHECK_SERVICE, so the next check is always scheduled from this one.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
              ServiceCheck serviceCheck = ServiceCheck.getInstance();
              serviceCheck.removeAlarm(context);
              serviceCheck.setAlarm(context);
          }
          // All widgets are redrawn before the service check, so the display is updated even when
          // the service is already running.
          Calendar cal = Calendar.getInstance();
          info.updateAll(context, cal);
          if (!isServiceRunning(context)) {
              LLog.record("DigitalAppWidgetProvider::onReceive::CHECK_SERVICE", "service is not running");
              if (serviceIntent == null) {
                  serviceIntent = new Intent(context, ClockUpdateService.class);
              }
              context.stopService(serviceIntent);
              context.startService(serviceIntent);
          } else {
              LLog.record("DigitalAppWidgetProvider::onReceive::CHECK_SERVICE", "service is already running");
          }
      }
    } catch (Exception e) {
      LLog.record("DigitalAppWidgetProvider::onReceive", "action " + intent.getAction() + " failed: " + e);
    }
    // Runs after the custom handling so the base class can turn standard widget broadcasts into
    // onUpdate, onDeleted and onEnabled calls.
    super.onReceive(context, intent);


  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    final int N = appWidgetIds.length;

    try {
      for (int i = 0; i < N ; i++) {
        try {
          // Cached weather rows for the city are deleted only when no other widget still shows
          // that city; the city id is read from this widget's preferences before removeId is
          // called.
          boolean hasOtherWidget = info.checkCityIdBesideWidget(context, appWidgetIds[i]);
          if (!hasOtherWidget) {
            // When the preference is missing the fallback "cityId:-0" goes through getRealCityId
            // like any other id before being used as the delete key.
            String cityId = ClockPreference.getInstance().getPreferenceString(context, appWidgetIds[i], "display_city_id_", "cityId:-0");
            cityId = WeatherInfoUpdater.getRealCityId(cityId);
            removeDbWeatherInfo(context, cityId);
          }

          info.removeId(context, appWidgetIds[i]);
    
          LLog.log("delete widget id:" + appWidgetIds[i]); 
        } catch (Exception e) {
          // Per-widget failures are logged so the remaining ids are still removed.
          LLog.record("DigitalAppWidgetProvider::onDeleted", "widget " + appWidgetIds[i] + " failed: " + e);
        }
      }
      super.onDeleted(context, appWidgetIds);
    } catch (Exception e){
      LLog.record("DigitalAppWidgetProvider::onDeleted", "failed: " + e);
    }
  }

    /**
     * Returns AppWidgetManager.INVALID_APPWIDGET_ID when there are no extras or no widget id in
     * them, so callers always receive an int.
     */
    private int getBundleWidgetId(Bundle extras) {
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
          appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        return appWidgetId;
    }

    /**
     * Two different fallbacks: no extras at all gives an empty string, while extras without the
     * key give "cityId:-0".
     */
    private String getBundleCityId(Bundle extras){
        String cityId = "";
        if(extras != null){
            cityId = extras.getString(KEY_SYNC_CITY_ID);
            if(cityId == null){
              cityId = "cityId:-0";
            }
        }
        return cityId;
    }

  private void removeDbWeatherInfo(Context context, String cityId) {
    // Deletes every row whose cityid column equals the given id; the id is passed as a selection
    // argument instead of being joined into the SQL text.
    context.getContentResolver().delete(WeatherDB.WidgetWeatherProvider.CONTENT_URI, "cityid=?", new String[] {
      cityId
    });
  }


  /**
   * Cancels any earlier timer, then schedules a task that sets isTimeout after 1 second and again
   * every 15 seconds; isTimeout is reset to false first, so it reads true only once the first tick
   * has run.
   */
  private void startTimer(Context context, int appWidgetId) {
    isTimeout = false;

    if (timer != null) {
      timer.cancel();
    }
    
    timer = new Timer();
    TimerTask task = new TimerTask() {

      @Override
      public void run() {
        isTimeout = true;
      }

    };

    timer.scheduleAtFixedRate(task, 1 * 1000, 15 * 1000);

  }

    private boolean isServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so a long service list cannot push
        // ClockUpdateService out of the results.
        final List<ActivityManager.RunningServiceInfo> runningServiceInfoList = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : runningServiceInfoList) {
            if (ClockUpdateService.class.getName().equals(service.service.getClassName())) {
                // A matching entry counts as running only when it has a non-zero pid, i.e. a live
                // process; otherwise the search continues and ends in false.
                if (service.pid != 0) {
                    LLog.record("DigitalAppWidgetProvider::isServiceRunning", "service pid: " + service.pid);
                    return true;
                }
            }
        }
        return false;
    }

}
