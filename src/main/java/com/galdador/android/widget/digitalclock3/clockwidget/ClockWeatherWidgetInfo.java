/*
 * Renders every clock and weather widget of the app into RemoteViews and pushes them through
 * AppWidgetManager, on the home screen or the lock screen. Each public update entry point funnels
 * into the private nine-argument updateWidgetById. That method builds the layout, fills weather
 * from the WeatherDB content provider, optionally starts a weather refresh, then draws time, alarm
 * icon, date, festival, lunar calendar and daylight-saving rows. Per-widget settings live in
 * ClockPreference, and the weather step writes the city's offset and daylight flag back there
 * before the time zone is derived from them. One shared instance keeps per-widget icon and
 * background caches, a set of widgets waiting for an update, and the hour field and keyguard flag
 * that each render sets and later steps read.
 */
package com.galdador.android.widget.digitalclock3.clockwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import com.galdador.android.widget.digitalclock3.DigitalAppWidgetProvider;
import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.FestivalEngine;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.FestivalObject;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.LunarCalendar;
import com.galdador.android.widget.digitalclock3.debug.LLog;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockPreference;
import com.galdador.android.widget.digitalclock3.globalsetting.ClockSettings;
import com.galdador.android.widget.digitalclock3.globalsetting.SyncManager;
import com.galdador.android.widget.digitalclock3.net.WeatherInfoUpdater;
import com.galdador.android.widget.digitalclock3.net.WeatherLocationListener;
import com.galdador.android.widget.digitalclock3.net.WeatherNetWorkPosition;
import com.galdador.android.widget.digitalclock3.utils.AnimType;
import com.galdador.android.widget.digitalclock3.utils.SysInfoProvider;
import com.galdador.android.widget.digitalclock3.utils.UnitConverter;
import com.galdador.android.widget.digitalclock3.utils.WeatherDB;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Nearly all entry points are synchronized on the single instance, so renders of different widgets
 * run one after another. This ordering matters because hourFormat and isKeyguard are instance
 * fields that one render overwrites and its own later steps read back.
 */
public class ClockWeatherWidgetInfo {
	
	/**
	 * Selects which of the two text rows scrolls on a render; getMarqueeView compares it with each
	 * row's own type, so NONE leaves both rows static.
	 */
	public enum MarqueeType {
		LUNAR_CAL, FESTIVAL, NONE
	};
	        
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed object
	 * to threads that skip the lock.
	 */
	private static volatile ClockWeatherWidgetInfo mInstance = null;

	private static final int DATE_START_YEAR = 1900;
	/**
	 * Device zone captured at class load and refreshed only by updateAll(Context). It supplies the
	 * default offset in getTimeZoneById and the fallback daylight test in checkDST.
	 */
	private static TimeZone defTz = TimeZone.getDefault();
	
	private final int ANIMATION_SOURCE[] = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
											24, 25, 26, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
	private final int ANIMATION_LENGTH = ANIMATION_SOURCE.length;
	private int animationIndex = 0;	

	/**
	 * Candidate packages probed in order by setLaunchCalendar. The first installed one is copied
	 * into slot 0 of CALENDAR_ACTIVITY, while slot 1, the activity class name, stays fixed.
	 */
	private final String CALENDAR_PACKAGE[] = { "com.google.android.calendar", "com.android.calendar" };
    private final String CALENDAR_ACTIVITY[] = { "com.google.android.calendar", "com.android.calendar.AllInOneActivity" };
    
    /**
     * Same arrangement as the calendar arrays, probed by setLaunchClock; the chosen package stays
     * in CLOCK_ACTIVITY[0] for later renders because the singleton keeps the array.
     */
    private final String CLOCK_PACKAGE[] = { "com.google.android.deskclock", "com.android.deskclock" };
    private final String CLOCK_ACTIVITY[] = { "com.google.android.deskclock", "com.android.deskclock.DeskClock" };

	/**
	 * Calendar field used to read the hour. updateInfo resets it from the system 24-hour setting
	 * on every render, before updateByHourById reads it.
	 */
	private int hourFormat = Calendar.HOUR;
    
    private ClockPreference clockPref = ClockPreference.getInstance();
    private SyncManager syncManager = SyncManager.getInstance();

    /**
     * Background drawable last drawn per widget id. setWeatherImage compares against it so the
     * background animates only when it actually changes.
     */
    private Hashtable<Integer, Integer> weatherBackground = null;
    /**
     * Weather icon code last drawn per widget id; drawing the same code again selects static
     * layouts. updateWidgetByIdFromWeather removes the entry so that a fresh result animates.
     */
    private Hashtable<Integer, Integer> weatherIconTable = null;
    /**
     * Widget ids whose sync alarm addPedding has cancelled; updateAllPedding or updateAll(Context)
     * renders them and re-arms the alarm. Every access also locks the set itself, always taken
     * after the instance lock.
     */
    private HashSet<Integer> peddingUpdate = null;
    
    /**
     * Written by getWidgetRemoteViews for the widget being rendered and read later in the same
     * render by updateWidgetWeatherById and setWeatherImage. Below API 17 it is never assigned, so
     * it stays false.
     */
    private boolean isKeyguard = false;

    private ClockWeatherWidgetInfo() {
    	weatherBackground = new Hashtable<Integer, Integer>();
    	weatherIconTable = new Hashtable<Integer, Integer>();
    	peddingUpdate = new HashSet<Integer>();
    }

	/**
	 * The unlocked first check keeps later calls free of locking. The second check inside the
	 * class lock stops two threads that both saw null from each building an instance.
	 */
	public static ClockWeatherWidgetInfo getInstance() {
		if (mInstance == null) {
			synchronized (ClockWeatherWidgetInfo.class) {
				if (mInstance == null) {
					mInstance = new ClockWeatherWidgetInfo();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * Drops the widget's stored settings and cancels its periodic sync alarm.
	 */
	public synchronized void removeId(Context context, int appWidgetId) {
		clockPref.removeSetting(context, appWidgetId);
		syncManager.removeAlarm(context, appWidgetId);
	}
	
	/**
	 * Collects the ids of widgets whose stored city resolves to the same real city id as cityId.
	 * When cityId is dynamic, a widget whose stored id is also dynamic is included even if the
	 * real ids differ. Its stored city id and name are then overwritten with cityId and
	 * newCityName, so later lookups and the default label follow the new location. Example: the
	 * incoming dynamic id resolves to B and a widget stores a dynamic id resolving to A; that
	 * widget is returned and now stores the incoming id.
	 */
	public synchronized ArrayList<Integer> getWidgetIdListFromCityId(Context context, String cityId, String newCityName) {
		final ArrayList<Integer> result = new ArrayList<Integer>();
		final boolean origDynamic = WeatherInfoUpdater.isDynamicCityId(cityId);
		final String updateCityId = WeatherInfoUpdater.getRealCityId(cityId);

		int [] widgetIdsSet = getWidgetIds(context);

		for(int appWidgetId : widgetIdsSet) {
			// A widget with no stored city compares with the real id of the "cityId:-0" default,
			// so all such widgets match each other.
			String mappedCityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
			final boolean currDynamic = WeatherInfoUpdater.isDynamicCityId(mappedCityId);
			mappedCityId = WeatherInfoUpdater.getRealCityId(mappedCityId);

			// Exact string match on the resolved ids; the dynamic or fixed form of either id plays
			// no part in this branch.
			if(updateCityId.equals(mappedCityId)) {
				result.add(appWidgetId);
			} else if(origDynamic && currDynamic) {
				result.add(appWidgetId);
				clockPref.putPreferenceString(context, appWidgetId, "display_city_id_", cityId);
				clockPref.putPreferenceString(context, appWidgetId, "display_city_name_id_", newCityName);
			}
		}

		return result;
	}	
	
	/**
	 * Returns true when a widget other than widgetId resolves to the same real city id. The widget
	 * itself is skipped, so a lone widget or an empty id list gives false.
	 */
	public synchronized boolean checkCityIdBesideWidget(Context context, int widgetId) {
		String cityId = clockPref.getPreferenceString(context, widgetId, "display_city_id_", "cityId:-0");
		cityId = WeatherInfoUpdater.getRealCityId(cityId);
		
		int [] widgetIdsSet = getWidgetIds(context);
		
		for(int appWidgetId : widgetIdsSet) {
			if(widgetId != appWidgetId) {
				String mappedCityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
				mappedCityId = WeatherInfoUpdater.getRealCityId(mappedCityId);
				
				if(cityId.equals(mappedCityId)) {
					return true;
				}
			}
		}	
		
		return false;
	}

	/**
	 * Cancels the widget's periodic sync and parks its id. The alarm comes back only when
	 * updateAllPedding or updateAll(Context) handles that id. Parking the same id twice leaves one
	 * entry, since the set holds no duplicates.
	 */
	public synchronized void addPedding(Context context, int appWidgetId) {
	    synchronized(peddingUpdate) {
	    	peddingUpdate.add(appWidgetId);
	    	syncManager.removeAlarm(context, appWidgetId);
	    }
	}
	
	/**
	 * Each parked widget gets a render with a weather refresh, with no error display and needSync
	 * false. It is then removed from the set and its sync alarm is re-armed from its interval
	 * preference.
	 */
	public synchronized void updateAllPedding(Context context) {
	    synchronized(peddingUpdate) {
            // The loop runs over a clone because removing from the HashSet inside a for-each over
            // that same set would throw ConcurrentModificationException.
            final HashSet<Integer> pendingCopy = (HashSet<Integer>) peddingUpdate.clone();

			for (Integer appWidgetId : pendingCopy) {
				updateWidgetById(context, appWidgetId, false, false);
				peddingUpdate.remove(appWidgetId);
				addSyncInterval(context, appWidgetId);
			}
		}
	}
	
	/**
	 * Renders every widget with the caller's Calendar and no weather refresh. The same Calendar is
	 * reused for each widget; the private updateWidgetById sets its zone to that widget's zone
	 * before reading any field.
	 */
	public synchronized void updateAll(Context context, Calendar cal) {
		int [] widgetIdsSet = getWidgetIds(context);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				
		for(int appWidgetId : widgetIdsSet) {
			updateWidgetById(widgetManager, context, appWidgetId, cal, false, false, false, true, MarqueeType.NONE);
		}		
	}

	/**
	 * Full refresh. defTz is re-read first so the zone defaults and the daylight fallback use the
	 * current device zone, then every widget is rendered with a weather refresh.
	 */
	public synchronized void updateAll(Context context) {
		defTz = TimeZone.getDefault();
		
		final int [] widgetIdsSet = getWidgetIds(context);
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		final Calendar cal = Calendar.getInstance();

		synchronized (peddingUpdate) {
			for (int appWidgetId : widgetIdsSet) {
				// A parked widget has its alarm re-armed and leaves the set here, so a later
				// updateAllPedding does not render it a second time.
				if (peddingUpdate.contains(appWidgetId)) {
					addSyncInterval(context, appWidgetId);
					peddingUpdate.remove(appWidgetId);
				}

				updateWidgetById(widgetManager, context, appWidgetId, cal, true, false, false, true, MarqueeType.NONE);
			}
		}
	}

	/**
	 * doAnimate false makes the weather and background images use static layouts; no weather
	 * refresh is started.
	 */
	public synchronized void updateWidgetAtBoot(Context context, int appWidgetId) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		updateWidgetById(widgetManager, context, appWidgetId, Calendar.getInstance(), false, false, false, false, MarqueeType.NONE);
	}

	/**
	 * Re-renders without a weather refresh, then logs free memory. availMem is in bytes, and
	 * integer division by 1024*1024 floors it to whole mebibytes: 1,610,612,736 bytes gives 1536.
	 */
	public synchronized void updateWidgetById(Context context, int appWidgetId) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		updateWidgetById(widgetManager, context, appWidgetId, Calendar.getInstance(), false, false, false, true, MarqueeType.NONE);
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long availableMegs = mi.availMem / (1024 * 1024);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "availableMegs: " + availableMegs);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "appWidgetId: " + appWidgetId);
	}

	/**
	 * Renders and starts a weather refresh. showError makes the loading icon appear for this
	 * render, and needSync is handed on to WeatherInfoUpdater.
	 */
	public synchronized void updateWidgetById(Context context, int appWidgetId, boolean showError, boolean needSync) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long availableMegs = mi.availMem / (1024 * 1024);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "availableMegs: " + availableMegs);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "appWidgetId: " + appWidgetId + ", showError: " + showError + ", needSync: " + needSync);
		
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		updateWidgetById(widgetManager, context, appWidgetId, Calendar.getInstance(), true, showError, needSync, true, MarqueeType.NONE);
	}
	
	/**
	 * No weather refresh; the given marquee type picks which text row scrolls.
	 */
	public synchronized void updateWidgetById(Context context, int appWidgetId, MarqueeType marquee) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long availableMegs = mi.availMem / (1024 * 1024);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "availableMegs: " + availableMegs);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetById", "appWidgetId: " + appWidgetId);
		
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		updateWidgetById(widgetManager, context, appWidgetId, Calendar.getInstance(), false, false, false, true, marquee);
	}

	/**
	 * Sets update_success so the error icon is hidden. Dropping the cached icon means
	 * setWeatherImage finds no previous code, and with doAnimate true the new icon plays its
	 * animated layouts.
	 */
	public synchronized void updateWidgetByIdFromWeather(Context context, int appWidgetId) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		long availableMegs = mi.availMem / (1024 * 1024);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetByIdFromWeather", "availableMegs: " + availableMegs);
		LLog.record("ClockWeatherWidgetInfo::updateWidgetByIdFromWeather", "appWidgetId: " + appWidgetId);
		
		clockPref.putPreferenceBoolean(context, appWidgetId, "update_success_id_", true);
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		weatherIconTable.remove(appWidgetId);
		updateWidgetById(widgetManager, context, appWidgetId, Calendar.getInstance(), false, false, false, true, MarqueeType.NONE);
	}
	
	/**
	 * Waits 100 ms on the calling thread while holding this instance's lock. It then re-renders
	 * every widget through updateWidgetAtBoot, which re-reads NEXT_ALARM_FORMATTED and draws
	 * static weather images.
	 */
	public synchronized void updateAlarmIcon(Context context) {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int [] widgetIdsSet = getWidgetIds(context);
		for(int appWidgetId : widgetIdsSet) {
			updateWidgetAtBoot(context, appWidgetId);
		}		
	}

	public void saveSetting(Context context, int appWidgetId, String prefix, boolean value) {
		clockPref.putPreferenceBoolean(context, appWidgetId, prefix, value);
	}

	/**
	 * Builds the bare layout and its click handlers; weather, time and date content are filled in
	 * later by the caller. As a side effect it sets isKeyguard for the rest of this render.
	 */
	public RemoteViews getWidgetRemoteViews(Context context, int appWidgetId) {
		RemoteViews clockWidget;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// If the host category option is missing, the default -1 is not the keyguard category,
			// so the widget counts as a home-screen widget.
			isKeyguard = (appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		}
		
		// The lock-screen layout gets no clock or calendar launch actions. Settings, manual
		// update, festival and lunar taps are wired for both layouts.
		if(isKeyguard) {
			clockWidget = new RemoteViews(context.getPackageName(), R.layout.layout_clock_widget_keyguard);
		} else {
			clockWidget = new RemoteViews(context.getPackageName(), R.layout.layout_clock_widget);
			setLaunchClock(context, clockWidget, appWidgetId, R.id.system_clock);
			setLaunchCalendar(context, clockWidget, appWidgetId, R.id.layout_date_information);
		}
		
		setLaunchSetting(context, clockWidget, appWidgetId, R.id.btn_setting);
		setTapAction(context, clockWidget, appWidgetId, DigitalAppWidgetProvider.MANUAL_UPDATE_WEATHER, R.id.btn_update);
		setTapAction(context, clockWidget, appWidgetId, DigitalAppWidgetProvider.TAP_ON_FESTIVAL, R.id.layout_commemoration);
		setTapAction(context, clockWidget, appWidgetId, DigitalAppWidgetProvider.TAP_ON_LUNAR_CALENDAR, R.id.layout_lunar_cal);

		return clockWidget;
	}

    /**
     * Re-arms the periodic sync using the widget's interval preference, an int widened to long.
     * The stored default is used when the widget has no preference.
     */
    private void addSyncInterval(Context context, int appWidgetId) {
        LLog.log("addSyncInterval::" + appWidgetId);

        long interval = clockPref.getPreferenceInt(context, appWidgetId, "auto_sync_interval_id_", 10800000);
        syncManager.setAlarm(context, appWidgetId, interval);
    }

	/**
	 * Returns only ids bound to a provider class named DigitalAppWidgetProvider at the root of the
	 * app package. If none are bound the array is empty, and the loops over it do nothing.
	 */
	private int[] getWidgetIds(Context context) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
	    return widgetManager.getAppWidgetIds(new ComponentName(context, context.getPackageName() + ".DigitalAppWidgetProvider"));
	}

	/**
	 * Central render, and its step order matters. Weather rendering comes before getTimeZoneById
	 * because it stores the offset and daylight flag the zone is built from. The loading icon is
	 * shown after updateWidgetWeatherById because that method hides it at its end. updateInfo must
	 * precede updateByHourById since it sets hourFormat. The finished views replace the widget's
	 * layout in one updateAppWidget call.
	 */
	private synchronized void updateWidgetById(AppWidgetManager widgetManager, Context context, int appWidgetId, Calendar cal, boolean updateWeather, boolean showError, boolean needSync, boolean doAnimate, MarqueeType marquee) {
	    // An empty result hides the alarm icon in updateAlarm; any other value, null included,
	    // shows it.
	    String nextAlarm = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.NEXT_ALARM_FORMATTED);
		final RemoteViews views = getWidgetRemoteViews(context, appWidgetId);
        updateWidgetWeatherById(context, views, appWidgetId, doAnimate);

        if(updateWeather) {
        	if(showError) {
        		setWeatherLoadingIconVisibility(views, true);
        	}        	
            updateWeather(context, appWidgetId, showError, needSync);
        }

		updateInfo(context, views);

        TimeZone currTz = getTimeZoneById(context, appWidgetId);
        // Changing the zone keeps the instant but makes the hour, minute, date and week number
        // fields read in the widget's city zone.
        cal.setTimeZone(currTz);
        updateAlarm(views, nextAlarm, currTz);
        updateByMinute(context, views, cal);
        updateByHourById(context, views, cal, appWidgetId);
		updateByDayById(context, views, cal, appWidgetId, marquee);

		widgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Using appWidgetId as request code gives each widget its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT refreshes its extras. NEW_TASK is needed to start an activity from a
	 * non-activity context, and CLEAR_TASK starts that task afresh.
	 */
	private void setLaunchSetting(Context context, RemoteViews widget, int appWidgetId, int...layoutId) {
		final Intent intent = new Intent(context, ClockSettings.class);
	    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		for(int id : layoutId) {
			widget.setOnClickPendingIntent(id, pendingIntent);
		}
	}
	
	/**
	 * Probes CLOCK_PACKAGE in order and stores the first installed package in CLOCK_ACTIVITY[0].
	 * If none is installed, slot 0 keeps what it held before, which at first is the first
	 * candidate.
	 */
	private void setLaunchClock(Context context, RemoteViews widget, int appWidgetId, int...layoutId) {
        for(int i = 0; i < CLOCK_PACKAGE.length; i++) {
            PackageInfo pInfo = null;

            try {
            	pInfo = context.getPackageManager().getPackageInfo(CLOCK_PACKAGE[i], 0);
            } catch(PackageManager.NameNotFoundException  e) {
                // do nothing
            }

            if(pInfo != null) {
            	// Writing into the final array changes its contents, not the reference, so the
            	// choice persists for later renders.
            	CLOCK_ACTIVITY[0] = CLOCK_PACKAGE[i];
                break;
            }
        }

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(CLOCK_ACTIVITY[0], CLOCK_ACTIVITY[1]);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // With request code 0 and intents that differ only in extras, every widget gets the same
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its widget id extra with the id of the
        // widget rendered last.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        for(int id : layoutId) {
            widget.setOnClickPendingIntent(id, pendingIntent);
        }
	}
	
	/**
	 * Same probe as setLaunchClock, over the calendar packages, with the same shared request code
	 * 0.
	 */
	private void setLaunchCalendar(Context context, RemoteViews widget, int appWidgetId, int...layoutId) {
        for(int i = 0; i < CALENDAR_PACKAGE.length; i++) {
            PackageInfo pInfo = null;

            try {
            	pInfo = context.getPackageManager().getPackageInfo(CALENDAR_PACKAGE[i], 0);
            } catch(PackageManager.NameNotFoundException  e) {
                // do nothing
            }

            if(pInfo != null) {
            	CALENDAR_ACTIVITY[0] = CALENDAR_PACKAGE[i];
                break;
            }
        }

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(CALENDAR_ACTIVITY[0], CALENDAR_ACTIVITY[1]);            	
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        for(int id : layoutId) {
            widget.setOnClickPendingIntent(id, pendingIntent);
        }
	}
	
	/**
	 * Every listed view sends the app broadcast for the given action, with the widget id passed as
	 * the EXTRA_APPWIDGET_ID extra.
	 */
	private void setTapAction(Context context, RemoteViews widget, int appWidgetId, String action, int... layoutId) {
		final PendingIntent pendingIntent = SysInfoProvider.getBroadcastIntent(context, action, AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		for(int id : layoutId) {
			widget.setOnClickPendingIntent(id, pendingIntent);
		}
	}

    /**
     * A null link leaves the views without a click handler. Otherwise a tap opens the parsed URI
     * with ACTION_VIEW. This is only called for non-keyguard widgets.
     */
    private void setLaunchTodayLink(Context context, RemoteViews widget, String link, int...layoutId) {
        if(link != null) {
            final Uri uri = Uri.parse(link);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            for(int id : layoutId) {
                widget.setOnClickPendingIntent(id, pendingIntent);
            }        
        }        
    }

	/**
	 * Builds the zone from the stored offset string and observed-daylight flag. When they are
	 * unset, the defaults are the device zone ID and "0"; updateWidgetWeatherById writes both
	 * values from the weather row.
	 */
	private TimeZone getTimeZoneById(Context context, int appWidgetId) {
		String gmtOffsetString = clockPref.getPreferenceString(context, appWidgetId, "display_city_gmt_offset_id_", defTz.getID());
		String obsString = clockPref.getPreferenceString(context, appWidgetId, "display_city_obs_daylight_id_", "0");
		return UnitConverter.getTimeZoneByOffset(gmtOffsetString, obsString);
	}

	/**
	 * Only the exact empty string hides the icon.
	 */
	private void updateAlarm(RemoteViews views, String alarmString, TimeZone currTz) {
		if("".equals(alarmString)) {
			views.setViewVisibility(R.id.icon_alarm, View.GONE);
		} else {
			views.setViewVisibility(R.id.icon_alarm, View.VISIBLE);
		}
	}
	
	/**
	 * Fills the date, week number, festival and lunar rows and the daylight-saving badge from cal,
	 * which already carries the widget's zone.
	 */
	private void updateByDayById(Context context, RemoteViews views, Calendar cal, int appWidgetId, MarqueeType marquee) {
		// The deprecated Date constructor takes the year minus 1900, the zero-based month and the
		// day. It reads them in the JVM default zone, so the Date marks local midnight of the
		// widget's calendar day.
		Date currDate = new Date(cal.get(Calendar.YEAR) - DATE_START_YEAR, cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
		String countryCode = getCountryCode(context, appWidgetId);
		FestivalObject festival = null;
		LLog.log("get country code ((" + countryCode + ")) in widget::" + appWidgetId);
		
		// Festivals are looked up only when the country code is known. With festival left null,
		// the commemoration row keeps the state its layout declares.
		if(countryCode != null && !"".equals(countryCode)) {
			festival = new FestivalEngine(context).getCountryFestival(countryCode, "", currDate);
		}
		
		RemoteViews dateInfoViews = setCommemorationAndLunarCalendar(context, views, appWidgetId, festival, currDate, marquee);
		
		final String dateFormatString = context.getString(R.string.numeric_date_format);
		final SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString, Locale.getDefault());
		final String monthDay = dateFormat.format(currDate);
		
		dateInfoViews.setTextViewText(R.id.lbl_date, monthDay);
		// Must run after the lunar handling only in the sense that it touches a different view; it
		// shows or hides the week label from the boolean preference.
		checkPreference(context, dateInfoViews, appWidgetId, "week_num_id_");
		
		// WEEK_OF_YEAR follows cal's locale rules for the first day of the week and the minimal
		// days in the first week.
		final String weekNum = context.getString(R.string.clock_week, cal.get(Calendar.WEEK_OF_YEAR));
		dateInfoViews.setTextViewText(R.id.lbl_week_num, weekNum);

		checkDST(context, dateInfoViews, cal, appWidgetId);
	}

	/**
	 * Example in 12-hour mode at 00:05: HOUR gives 0, which becomes 12, producing "12:05" with the
	 * %Tp marker in the default locale. In 24-hour mode 9:07 shows "09:07" and midnight shows
	 * "00:00".
	 */
	private void updateByHourById(Context context, RemoteViews views, Calendar cal, int appWidgetId) {
		int hour = cal.get(hourFormat);
		int min = cal.get(Calendar.MINUTE);

		if(Calendar.HOUR == hourFormat) {
			String amPmString = String.format("%Tp", cal);
			views.setTextViewText(R.id.lbl_am_pm, amPmString);

			if(hour == 0) {
				hour = 12;
			}
		}

		// Both numbers below 10 get a leading zero, so the text always has two digits on each
		// side.
		views.setTextViewText(R.id.system_clock, new StringBuilder().append(hour < 10 ? "0" + hour : hour).append(":").append(min < 10 ? "0" + min : min).toString());
	}
	
	private void updateByMinute(Context context, RemoteViews views, Calendar cal) {
		cal.get(Calendar.MINUTE);
	}

	/**
	 * Decides the daylight-saving badge. Dynamic cities ask DaylightSaving.check. Fixed cities
	 * read the stored flag: when absent ("-2") the device zone is tested at cal's instant, "0"
	 * shows nothing, and any other value shows the badge. getTimeZoneById defaults the same
	 * preference to "0" instead.
	 */
	private void checkDST(Context context, RemoteViews views, Calendar cal, int appWidgetId) {
		String daylightString = "";
		final String cityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");

		if(WeatherInfoUpdater.isDynamicCityId(cityId)) {
			daylightString = DaylightSaving.check(context, cal);
		} else {
			String result = clockPref.getPreferenceString(context, appWidgetId, "display_city_obs_daylight_id_", "-2");

			if("-2".equals(result)) {
				if (defTz.inDaylightTime(cal.getTime())) {
					daylightString = context.getString(R.string.daylight_today);
				}
			} else if(!"0".equals(result)) {
				daylightString = context.getString(R.string.daylight_today);
			}
		}

		// An empty string hides the whole row; any other text is shown inside it.
		if("".equals(daylightString)) {
			views.setViewVisibility(R.id.layout_daylight_saving, View.GONE);
		} else {
			views.setTextViewText(R.id.lbl_daylight_saving, daylightString);
			views.setViewVisibility(R.id.layout_daylight_saving, View.VISIBLE);
		}
	}
	
	/**
	 * Replaces the container's children with one text row. The marquee layout is used only when
	 * the requested type equals this row's type; with FESTIVAL requested, the festival row scrolls
	 * and the lunar row stays static.
	 */
	private void getMarqueeView(Context context, RemoteViews container, int containerId, String displayText, MarqueeType marquee, MarqueeType currType) {
		int innerLayoutId = (marquee == currType) ? R.layout.widget_marquee_gray_text : R.layout.widget_static_gray_text;

		// Clearing first leaves exactly the one row added here in the container, whatever children
		// its layout declares.
		container.removeAllViews(containerId);
		final RemoteViews result = new RemoteViews(context.getPackageName(), innerLayoutId);
		result.setTextViewText(R.id.lbl_display_text, displayText);

		container.addView(containerId, result);
	}

	/**
	 * With a festival, a null or empty name hides the commemoration row and a drawable id of 0
	 * hides its image. Without one, both are left as the layout declares. The lunar row's
	 * visibility comes from checkPreference. Its text is filled only when enabled and the country
	 * is supported. The same mainViews object is returned.
	 */
	private RemoteViews setCommemorationAndLunarCalendar(Context context, RemoteViews mainViews, int appWidgetId, FestivalObject festival, Date currDate, MarqueeType marquee) {
		if(festival != null) {
			final int commemImageId = festival.getDrawableId();
			final String commemText = festival.getFestivalName();

			if(commemText == null || "".equals(commemText)) {
				mainViews.setViewVisibility(R.id.layout_commemoration, View.GONE);
			} else {
				mainViews.setViewVisibility(R.id.layout_commemoration, View.VISIBLE);
				getMarqueeView(context, mainViews, R.id.layout_commemoration,
						commemText, MarqueeType.FESTIVAL, marquee);
			}
			
			if(commemImageId != 0) {
				mainViews.setViewVisibility(R.id.image_commemoration, View.VISIBLE);
				mainViews.setImageViewResource(R.id.image_commemoration, commemImageId);
			} else {
				mainViews.setViewVisibility(R.id.image_commemoration, View.GONE);
			}
		}
		
		checkPreference(context, mainViews, appWidgetId, "lunar_calendar_id_");
		
		if(getLunarCalendarStatus(context, appWidgetId)) {
			String lunarString = LunarCalendar.getInstance().getDate(currDate);

			getMarqueeView(context, mainViews, R.id.layout_lunar_cal,
					lunarString, MarqueeType.LUNAR_CAL, marquee);
		}
		
		return mainViews;
	}	
	
	/**
	 * The hour field and AM/PM visibility follow the system 24-hour setting on every render, so a
	 * change in that setting shows at the next update.
	 */
	private void updateInfo(Context context, RemoteViews views) {
		if(DateFormat.is24HourFormat(context)) {
			hourFormat = Calendar.HOUR_OF_DAY;
			views.setViewVisibility(R.id.lbl_am_pm, View.GONE);
		} else {
			hourFormat = Calendar.HOUR;
			views.setViewVisibility(R.id.lbl_am_pm, View.VISIBLE);
		}
	}
	
	/**
	 * The prefix "week_num_id_" drives the week label from its boolean preference. Any other
	 * prefix drives the lunar row through getLunarCalendarStatus.
	 */
	private void checkPreference(Context context, RemoteViews views, int appWidgetId, String prefix) {
		boolean state = false;
		int id = 0;
		
		if("week_num_id_".equals(prefix)) {
			id = R.id.lbl_week_num;
			state = clockPref.getPreferenceBoolean(context, appWidgetId, prefix);
		} else {
			id = R.id.layout_lunar_cal;
			state = getLunarCalendarStatus(context, appWidgetId);
		}

		if(state) {
			views.setViewVisibility(id, View.VISIBLE);
		} else {
			views.setViewVisibility(id, View.GONE);
		}
	}

	/**
	 * The lunar row is on only when both the user preference is set and SysInfoProvider supports
	 * the widget's country. An unknown country is passed as an empty code.
	 */
	private boolean getLunarCalendarStatus(Context context, int appWidgetId) {
		boolean state = clockPref.getPreferenceBoolean(context, appWidgetId, "lunar_calendar_id_");
		String countryCode = getCountryCode(context, appWidgetId);
		
		if(!SysInfoProvider.inSupportLunarCalendar(countryCode)) {
			state = false;
		}
		
		return state;
	}

	/**
	 * Prefers the stored country code. When it is empty, the weather row is queried by the real
	 * city id and its "country" column is read. Exceptions are swallowed, leaving the stored value
	 * or "". The result is not saved, so the query runs again on the next call.
	 */
	private String getCountryCode(Context context, int appWidgetId) {
		String result = clockPref.getPreferenceString(context, appWidgetId, "display_country_code_id_", "");
		
		try {
			if("".equals(result)) {
				Cursor cursor = null;
				ContentResolver resolver = context.getContentResolver();
				
				String cityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
				cityId = WeatherInfoUpdater.getRealCityId(cityId);
				
				cursor = resolver.query(WeatherDB.WidgetWeatherProvider.CONTENT_URI, null, "cityid=?", new String[] { cityId }, null);
	
				if (cursor != null && cursor.getCount() != 0) {
					result = getWeatherInfoString(cursor, "country");
				}
				
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch(Exception e) {
			
		}
		
		return result;
	}	
	
	/**
	 * Id 0 is AppWidgetManager.INVALID_APPWIDGET_ID and starts nothing. Fixed cities refresh by
	 * city id. Dynamic cities request a location fix and refresh by coordinates with the stored
	 * dynamic id. If WeatherNetWorkPosition is already updating, no request is made and this
	 * updater is not used.
	 */
	private synchronized void updateWeather(Context context, int appWidgetId, boolean showError, boolean needSync) {
		if(appWidgetId != 0) {
			final WeatherInfoUpdater weatherInfoUpdater = new WeatherInfoUpdater(context, appWidgetId, showError, needSync);
			final String cityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
			
			if(WeatherInfoUpdater.isDynamicCityId(cityId)) {
				LLog.record("ClockWeatherWidgetInfo::updateWeather", "call weather network position, dynamic city");
				final WeatherNetWorkPosition wnp = WeatherNetWorkPosition.getInstance();
				final WeatherLocationListener loc = new WeatherLocationListener() {
	            	
	            	@Override
					public void onLocationChanged(double latitude, double longitude) {
	            		LLog.record("ClockWeatherWidgetInfo::updateWeather::onLocationChanged", "cityId: " + cityId + ", latitude: " + latitude + ", longitude: " + longitude);
	            		LLog.record("UPDATECHECKFORCLOCK", "onLocationChanged, call weather updater. Location: " + latitude + ", " + longitude);
	                	weatherInfoUpdater.refreshWeatherInfoByGeo(latitude, longitude, cityId);
					}
	            };

	            if(!wnp.isNowUpdating()) {
	            	wnp.getLocation(context, true, loc);
	            }
	            LLog.record("UPDATECHECKFORCLOCK", "Get location to update weather");
			} else {
				weatherInfoUpdater.refreshWeatherInfoByCityId(cityId);
			}			
		}
	}
	
	/**
	 * Showing puts up the spinner and hides both the error icon and the update button. Hiding
	 * brings back the update button but leaves the error icon to the update_success check.
	 */
	private void setWeatherLoadingIconVisibility(RemoteViews views, boolean show) {
		if(show) {
    		views.setViewVisibility(R.id.icon_loading, View.VISIBLE);
    		views.setViewVisibility(R.id.ic_update_error, View.GONE);
    		views.setViewVisibility(R.id.btn_update, View.GONE);
    	} else {
    		views.setViewVisibility(R.id.icon_loading, View.GONE);
    		views.setViewVisibility(R.id.btn_update, View.VISIBLE);
    	}
	}

	/**
	 * Sets the error icon from update_success before touching weather data. A null or empty cursor
	 * falls back to the placeholder. On an exception the cursor is closed and the placeholder
	 * drawn, and the loading icon is left unchanged.
	 */
	private void updateWidgetWeatherById(Context context, RemoteViews views, int appWidgetId, boolean doAnimate) {
	    Cursor cursor = null;
	    try {
	      final String cityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
	      final String currCityId = WeatherInfoUpdater.getRealCityId(cityId);
	      
	      ContentResolver resolver = context.getContentResolver();
	      cursor = resolver.query(WeatherDB.WidgetWeatherProvider.CONTENT_URI, null, "cityid=?", new String[] { currCityId }, null);
          boolean updateSuccess = clockPref.getPreferenceBoolean(context, appWidgetId, "update_success_id_");

          if(updateSuccess) {
	    		views.setViewVisibility(R.id.ic_update_error, View.GONE);
	    	} else {
	    		views.setViewVisibility(R.id.ic_update_error, View.VISIBLE);
	    	}

	      if(cursor != null) {
	    	  if(cursor.getCount() == 0) {
	    		  showDefaultWidget(context, views, appWidgetId);
	    	  } else {
	    		  updateWidgetWeatherById(context, views, appWidgetId, cursor, doAnimate);
	    	  }

	    	  cursor.close();
	      } else {
	    	  showDefaultWidget(context, views, appWidgetId);
	      }

    	  // The private updateWidgetById shows the spinner again after this call when showError is
    	  // set.
    	  setWeatherLoadingIconVisibility(views, false);
	    } catch (Exception e) {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    	showDefaultWidget(context, views, appWidgetId);
	    }
	}

	/**
	 * Placeholder content: each temperature reads "--" plus the unit, so scale 1 gives "--°C" and
	 * any other value gives "--°F". The current temperature is INVISIBLE, keeping its space in the
	 * layout. Icon code 0 is drawn with static layouts.
	 */
	private void showDefaultWidget(Context context, RemoteViews views, int appWidgetId) {
		final int tempScale = clockPref.getPreferenceInt(context, appWidgetId, "temp_scale_id_", 1);
		String tempSuffix;
		
		if(1 == tempScale){
			tempSuffix = "\u00B0C";
		} else {
			tempSuffix = "\u00B0F";
		}
		
		final String cityId = clockPref.getPreferenceString(context, appWidgetId, "display_city_id_", "cityId:-0");
		String cityName;
		
		// Dynamic cities always show the local label, whatever name is stored.
		if(WeatherInfoUpdater.isDynamicCityId(cityId)) {
			cityName = context.getString(R.string.local);
		} else {
			cityName = clockPref.getPreferenceString(context, appWidgetId, "display_city_name_id_", context.getString(R.string.local));
			// Keeps the text before the first comma, so "Oslo, Norway" shows "Oslo"; a name
			// without a comma is kept whole.
			cityName = cityName.split(",")[0];
		}
		
		views.setTextViewText(R.id.lbl_location, cityName);
		views.setTextViewText(R.id.lbl_curr_temperature, "--" + tempSuffix);
		views.setViewVisibility(R.id.lbl_curr_temperature, View.INVISIBLE);
		views.setTextViewText(R.id.lbl_high_temperature, "--" + tempSuffix);
		views.setTextViewText(R.id.lbl_low_temperature, "--" + tempSuffix);
		setWeatherImage(context, views, appWidgetId, 0, true);
	}

	/**
	 * Reads the first row of the cursor, shows it, and stores its city name, offset and daylight
	 * flag for the zone and DST steps that run later in the render.
	 */
	private void updateWidgetWeatherById(Context context, RemoteViews views, int appWidgetId, Cursor cursor, boolean doAnimate) {
		final String[] temp = getTempInfo(context, appWidgetId, cursor);
		String cityname = getWeatherInfoString(cursor, "cityname");
		final String todayWeatherIconPath = getWeatherInfoString(cursor, "todayweathericonpath");      	
		final String currGmtOffsetString = getWeatherInfoString(cursor, "currentgmtoffset");
		final String obsDaylightString = getWeatherInfoString(cursor, "obsdaylight");
        final String todayWeatherLink = getWeatherInfoString(cursor, "todayweatherurl");

        if(!isKeyguard) {
            setLaunchTodayLink(context, views, todayWeatherLink, R.id.layout_weather_info);
        }

		cityname = SysInfoProvider.removeSuffixSpace(cityname);
		LLog.log("get widget((" + appWidgetId + ")) city name ((" + cityname + "))");
		final String origCityName = clockPref.getPreferenceString(context, appWidgetId, "display_city_name_id_", "");
		
		// A stored name that already starts with the row's name is kept. For example, stored
		// "Oslo, Norway" and row "Oslo" leaves the longer label in place; any other stored name is
		// replaced.
		if(!origCityName.startsWith(cityname)) {
            clockPref.putPreferenceString(context, appWidgetId, "display_city_name_id_", cityname);
		}
		
		clockPref.putPreferenceString(context, appWidgetId, "display_city_gmt_offset_id_", currGmtOffsetString);
		clockPref.putPreferenceString(context, appWidgetId, "display_city_obs_daylight_id_", obsDaylightString);

		views.setTextViewText(R.id.lbl_location, cityname);
		views.setTextViewText(R.id.lbl_curr_temperature, temp[0] + temp[3]);
		views.setViewVisibility(R.id.lbl_curr_temperature, View.VISIBLE);
		views.setTextViewText(R.id.lbl_high_temperature, temp[1] + temp[3]);
		views.setTextViewText(R.id.lbl_low_temperature, temp[2] + temp[3]);
		
		final Integer preWeatherIcon = weatherIconTable.get(appWidgetId);
		final int iWeatherIcon = UnitConverter.parseInt(todayWeatherIconPath, 0);
		
		// Static layouts are used when the code equals the last one drawn for this widget or when
		// animation is off. A missing cache entry with doAnimate true animates. A non-numeric icon
		// path parses to 0.
		if((preWeatherIcon != null && preWeatherIcon == iWeatherIcon) || !doAnimate) {
			setWeatherImage(context, views, appWidgetId, iWeatherIcon, true);
		} else {
			setWeatherImage(context, views, appWidgetId, iWeatherIcon, false);
		}
	}

	/**
	 * Values in the weather row are treated as Fahrenheit and converted when the scale preference
	 * is 1. The array is ordered current, high, low, unit suffix, matching the indexes 0 to 3 that
	 * updateWidgetWeatherById reads.
	 */
	private String[] getTempInfo(Context context, int appWidgetId, Cursor cursor) {
		final int tempScale = clockPref.getPreferenceInt(context, appWidgetId, "temp_scale_id_", 1);
		String todayTemp = getWeatherInfoString(cursor, "todaytemp");
		String todayHighTemp = getWeatherInfoString(cursor, "firsthightemp");
		String todayLowTemp = getWeatherInfoString(cursor, "firstlowtemp");
		String tempSufix;
		
		if(1 == tempScale){
			tempSufix = "\u00B0C";
			todayTemp = UnitConverter.fahrenheitToCentigrade(todayTemp);
			todayHighTemp = UnitConverter.fahrenheitToCentigrade(todayHighTemp);
			todayLowTemp = UnitConverter.fahrenheitToCentigrade(todayLowTemp);
		} else {
			tempSufix = "\u00B0F";
		}

		return new String[] {todayTemp, todayHighTemp, todayLowTemp, tempSufix};
	}

	/**
	 * Moves to the first row on every call, so the order of calls does not matter. An empty cursor
	 * or a missing column gives "". An exception is printed and "" is returned.
	 */
	private String getWeatherInfoString(Cursor c, String type) {
		String s = "";

		try {
			if (c.moveToFirst()) {
				final int index = c.getColumnIndex(type);
				
				if(index < 0) {
					s = "";
				} else {
					s = c.getString(index);
				}
			}
		} catch (Exception e) {
		    e.printStackTrace();

			return s;
		}

		return s;
	}

	/**
	 * Caches the icon code, clears all seven image containers, then draws the background and one
	 * layer per resource pair.
	 */
	private void setWeatherImage(Context context, RemoteViews remoteView, int appWidgetId, int weatherIcon, boolean isStatic) {
	    LLog.log("show animation::" + !isStatic);
	    final String packageName = context.getPackageName();
	
		weatherIconTable.put(appWidgetId, weatherIcon);
		remoteView.removeAllViews(R.id.weather_image_layer_bg);
		remoteView.removeAllViews(R.id.weather_image_layer_0);
		remoteView.removeAllViews(R.id.weather_image_layer_1);
		remoteView.removeAllViews(R.id.weather_image_layer_2);
		remoteView.removeAllViews(R.id.weather_image_layer_3);
		remoteView.removeAllViews(R.id.weather_image_layer_4);
		remoteView.removeAllViews(R.id.weather_image_layer_5);
		
		int[] resIds;
		
		if(isKeyguard) {
			resIds = getResourceIdArrayKeyguard(context, weatherIcon, isStatic);
		} else {
			resIds = getResourceIdArray(context, weatherIcon, isStatic);
		}

		final Integer preBackground = weatherBackground.get(appWidgetId);
		boolean bgChanged = false;

		final int currBgResId = UnitConverter.getBackground(weatherIcon);

	    // A first render for a widget, with no cached background, counts as a change.
	    if(preBackground == null || preBackground != currBgResId) {
	    	bgChanged = true;
	    	weatherBackground.put(appWidgetId, currBgResId);
	    }

		int bgLayoutResId;

		// The background animates only when it changed and the icon is not static. A new icon that
		// maps to the same background gets the static background.
		if(bgChanged && !isStatic) {
		    bgLayoutResId = R.layout.background_anim;
        } else {
            bgLayoutResId = R.layout.background_static;
        }

		final RemoteViews bgLayout = new RemoteViews(packageName, bgLayoutResId);
		bgLayout.setImageViewResource(R.id.display_image, currBgResId);
		remoteView.addView(R.id.weather_image_layer_bg, bgLayout);
		int layoutIndex = 0;

		// resIds holds (animation layout, drawable) pairs
		for(int i = 0, count = resIds.length; i < count; i += 2) {
			// A pair whose layout id is 0 is skipped without using a slot, so layers fill
			// weather_image_layer_0 upward. The longest arrays hold six pairs, which fits layers 0
			// to 5.
			if (resIds[i] != 0) {
				// The container is found by name at runtime, so ids weather_image_layer_0 through
				// weather_image_layer_5 must exist in the app's resources.
				final int layoutResId = context.getResources().getIdentifier("weather_image_layer_" + layoutIndex, "id", packageName);
				final RemoteViews currentLayout = new RemoteViews(packageName, resIds[i]);
				currentLayout.setImageViewResource(R.id.display_image, resIds[i + 1]);
				remoteView.addView(layoutResId, currentLayout);
				layoutIndex++;
			}
		}
	}

    /**
     * Maps an icon code to (animation layout, drawable) pairs. The layout comes from AnimType and
     * depends on isStatic. Pair order is the order in which layers are filled. A code not listed
     * here gets a single default pair.
     */
    private int[] getResourceIdArray(Context context, int weatherIcon, boolean isStatic) {
		int[] result;

		if (1 == weatherIcon) { // sunny
			result = new int[] { AnimType.RAISE_AND_SHINE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
								AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_SUN.getId(isStatic), R.drawable.weather_icon_01 };
		} else if ((2 == weatherIcon) || (3 == weatherIcon) || (4 == weatherIcon) || (5 == weatherIcon) || (6 == weatherIcon)
		        || (34 == weatherIcon) || (35 == weatherIcon) || (36 == weatherIcon) || (37 == weatherIcon) || (38 == weatherIcon)) {
			result = new int[] { AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
								AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), 
								UnitConverter.getAttachedResId(weatherIcon) };
		} else if ((7 == weatherIcon) || (8 == weatherIcon)) {
			result = new int[] { AnimType.SCALE_AND_TRANS.getId(isStatic), UnitConverter.getStatus(context, weatherIcon) };
		} else if (11 == weatherIcon) {
			result = new int[] {AnimType.SCALE_AND_TRANS.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), 
			                        AnimType.FOG_LAYOUT.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)};
		} else if (12 == weatherIcon) {
		    result = new int[] {AnimType.DROP_RAIN1.getId(isStatic), R.drawable.rain_thin, AnimType.DROP_RAIN2.getId(isStatic), R.drawable.rain_thin,
                                AnimType.STATIC_RAIN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon), AnimType.SCALE_AND_TRANS.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
		} else if ((13 == weatherIcon) || (14 == weatherIcon) || (39 == weatherIcon) || (40 == weatherIcon)) {
			result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
			                        AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN.getId(isStatic), R.drawable.rain_thin,
			                        AnimType.ANOTHER_FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN.getId(isStatic), R.drawable.rain_thin,
			                        AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
			                        AnimType.DROP_RAIN_DELAY_FG1.getId(isStatic), R.drawable.rain1, AnimType.DROP_RAIN_DELAY_FG2.getId(isStatic), R.drawable.rain2
								};
		} else if (15 == weatherIcon) {
			result = new int[] {AnimType.TWINK_ONCE_AFTER_TWO_SEC.getId(isStatic), R.drawable.weather_icon_15_01,
                                AnimType.TWINK_ONCE_AFTER_FOUR_SEC.getId(isStatic), R.drawable.weather_icon_15_02,
                                AnimType.THUNDERSTORM_COULD_FADE_IN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)
                                };
		} else if ((16 == weatherIcon) || (17 == weatherIcon) || (41 == weatherIcon) || (42 == weatherIcon)) {
		    result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), AnimType.TWINK_ONCE_AFTER_4300_MSEC.getId(isStatic), R.drawable.weather_icon_15_01,
		                                AnimType.TWINK_AFTER_TEN_SEC.getId(isStatic), R.drawable.weather_icon_15_02, AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)
		                                };
		} else if (18 == weatherIcon) {
			result = new int[] {AnimType.DROP_RAIN1.getId(isStatic), R.drawable.rain_thin, AnimType.DROP_RAIN2.getId(isStatic), R.drawable.rain_thin,
            					AnimType.STATIC_RAIN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon), AnimType.SCALE_AND_TRANS.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
            					AnimType.DROP_RAIN_FG1.getId(isStatic), R.drawable.rain1, AnimType.DROP_RAIN_FG2.getId(isStatic), R.drawable.rain2 
            					};
        } else if ((19 == weatherIcon)) {
            result = new int[] {AnimType.FOUR_SEC_FADE_IN_AND_TRANS.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
        } else if ((20 == weatherIcon) || (21 == weatherIcon) || (43 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
            					AnimType.FOUR_SEC_TRANS_AFTER_FOUR_SEC.getId(isStatic), R.drawable.cloud_06 };
        } else if ((22 == weatherIcon) || (24 == weatherIcon) || (25 == weatherIcon) ||(26 == weatherIcon) || (29 == weatherIcon)) { 
            result = new int[] {AnimType.FOUR_SEC_FADE_IN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
                                AnimType.DROP_SNOW_FG1.getId(isStatic), R.drawable.snow1, AnimType.DROP_SNOW_FG2.getId(isStatic), R.drawable.snow2
                                };
        } else if ((23 == weatherIcon) || (44 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                    AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_BOTTOM.getId(isStatic), R.drawable.snow1,
                                    AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
                                    AnimType.DROP_SNOW_DELAY_FG1.getId(isStatic), R.drawable.snow1, 
                                    AnimType.DROP_SNOW_DELAY_FG2.getId(isStatic), R.drawable.snow2};
        } else if ((30 == weatherIcon) || (31 == weatherIcon)) {
            result = new int[] {AnimType.FOUR_SEC_FADE_IN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                    AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)};
        } else if (32 == weatherIcon) {
            result = new int[] {AnimType.WIND_BASE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), AnimType.ROTATE.getId(isStatic), R.drawable.wind_01};
        } else if (33 == weatherIcon) {
            result = new int[] {AnimType.TWINK_STAR1.getId(isStatic), R.drawable.stars1, AnimType.TWINK_STAR2.getId(isStatic), R.drawable.stars2, 
                                    AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
        } else {
			result = new int[] {AnimType.FOUR_SEC_FADE_IN_DEFAULT.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
		}

		return result;
	}
	
	/**
	 * Same code groups and drawables as getResourceIdArray. It differs only where a _LOCKSCREEN
	 * variant of AnimType takes the place of the home-screen one, and setWeatherImage picks it
	 * when isKeyguard is set.
	 */
	private int[] getResourceIdArrayKeyguard(Context context, int weatherIcon, boolean isStatic) {
        int[] result;

        if (1 == weatherIcon) { // sunny
            result = new int[] { AnimType.RAISE_AND_SHINE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                    AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_SUN.getId(isStatic), R.drawable.weather_icon_01 };
        } else if ((2 == weatherIcon) || (3 == weatherIcon) || (4 == weatherIcon) || (5 == weatherIcon) || (6 == weatherIcon)
                || (34 == weatherIcon) || (35 == weatherIcon) || (36 == weatherIcon) || (37 == weatherIcon) || (38 == weatherIcon)) {
            result = new int[] { AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), 
                                UnitConverter.getAttachedResId(weatherIcon) };
        } else if ((7 == weatherIcon) || (8 == weatherIcon)) {
            result = new int[] { AnimType.SCALE_AND_TRANS_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon) };
        } else if (11 == weatherIcon) {
            result = new int[] {AnimType.SCALE_AND_TRANS_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), 
                                    AnimType.FOG_LAYOUT_LOCKSCREEN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)};
        } else if (12 == weatherIcon) {
            result = new int[] {AnimType.DROP_RAIN1_LOCKSCREEN.getId(isStatic), R.drawable.rain_thin, AnimType.DROP_RAIN2_LOCKSCREEN.getId(isStatic), R.drawable.rain_thin,
                                AnimType.STATIC_RAIN_LOCKSCREEN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon), AnimType.SCALE_AND_TRANS_LOCKSCREEN.getId(isStatic),
                                UnitConverter.getStatus(context, weatherIcon)};
        } else if ((13 == weatherIcon) || (14 == weatherIcon) || (39 == weatherIcon) || (40 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN.getId(isStatic), R.drawable.rain_thin,
                                AnimType.ANOTHER_FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN.getId(isStatic), R.drawable.rain_thin,
                                AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
                                AnimType.DROP_RAIN_DELAY_FG1.getId(isStatic), R.drawable.rain1, AnimType.DROP_RAIN_DELAY_FG2.getId(isStatic), R.drawable.rain2
                                };
        } else if (15 == weatherIcon) {
            result = new int[] {AnimType.TWINK_ONCE_AFTER_TWO_SEC.getId(isStatic), R.drawable.weather_icon_15_01,
                                AnimType.TWINK_ONCE_AFTER_FOUR_SEC.getId(isStatic), R.drawable.weather_icon_15_02,
                                AnimType.THUNDERSTORM_COULD_FADE_IN_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)
                                };
        } else if ((16 == weatherIcon) || (17 == weatherIcon) || (41 == weatherIcon) || (42 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), AnimType.TWINK_ONCE_AFTER_4300_MSEC.getId(isStatic), R.drawable.weather_icon_15_01,
                                        AnimType.TWINK_AFTER_TEN_SEC.getId(isStatic), R.drawable.weather_icon_15_02, AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)
                                        };
        } else if (18 == weatherIcon) {
            result = new int[] {AnimType.DROP_RAIN1_LOCKSCREEN.getId(isStatic), R.drawable.rain_thin, AnimType.DROP_RAIN2_LOCKSCREEN.getId(isStatic), R.drawable.rain_thin,
                                AnimType.STATIC_RAIN_LOCKSCREEN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon), AnimType.SCALE_AND_TRANS_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.DROP_RAIN_FG1_LOCKSCREEN.getId(isStatic), R.drawable.rain1, AnimType.DROP_RAIN_FG2_LOCKSCREEN.getId(isStatic), R.drawable.rain2 
                                };
        } else if ((19 == weatherIcon)) {
            result = new int[] {AnimType.FOUR_SEC_FADE_IN_AND_TRANS_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
        } else if ((20 == weatherIcon) || (21 == weatherIcon) || (43 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.FOUR_SEC_TRANS_AFTER_FOUR_SEC.getId(isStatic), R.drawable.cloud_06 };
        } else if ((22 == weatherIcon) || (24 == weatherIcon) || (25 == weatherIcon) ||(26 == weatherIcon) || (29 == weatherIcon)) { 
            result = new int[] {AnimType.FOUR_SEC_FADE_IN_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_LOCKSCREEN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
                                AnimType.DROP_SNOW_FG1_LOCKSCREEN.getId(isStatic), R.drawable.snow1, AnimType.DROP_SNOW_FG2_LOCKSCREEN.getId(isStatic), R.drawable.snow2
                                };
        } else if ((23 == weatherIcon) || (44 == weatherIcon)) {
            result = new int[] {AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                    AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_BOTTOM.getId(isStatic), R.drawable.snow1,
                                    AnimType.TWO_SEC_FADE_IN_AFTER_FOUR_SEC.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon),
                                    AnimType.DROP_SNOW_DELAY_FG1.getId(isStatic), R.drawable.snow1, 
                                    AnimType.DROP_SNOW_DELAY_FG2.getId(isStatic), R.drawable.snow2};
        } else if ((30 == weatherIcon) || (31 == weatherIcon)) {
            result = new int[] {AnimType.FOUR_SEC_FADE_IN_LOCKSCREEN.getId(isStatic), UnitConverter.getStatus(context, weatherIcon),
                                    AnimType.FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_LOCKSCREEN.getId(isStatic), UnitConverter.getAttachedResId(weatherIcon)};
        } else if (32 == weatherIcon) {
            result = new int[] {AnimType.WIND_BASE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon), AnimType.ROTATE_LOCKSCREEN.getId(isStatic), R.drawable.wind_01};
        } else if (33 == weatherIcon) {
            result = new int[] {AnimType.TWINK_STAR1.getId(isStatic), R.drawable.stars1, AnimType.TWINK_STAR2.getId(isStatic), R.drawable.stars2, 
                                    AnimType.RAISE.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
        } else {
            result = new int[] {AnimType.FOUR_SEC_FADE_IN_DEFAULT.getId(isStatic), UnitConverter.getStatus(context, weatherIcon)};
        }

        return result;
	}	
}
