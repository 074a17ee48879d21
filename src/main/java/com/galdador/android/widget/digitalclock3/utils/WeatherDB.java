/*
 * Keeps the widget's weather and recent-city tables in an SQLite file and exposes them through a
 * nested ContentProvider. WeatherDB builds the schema from WEATHER_COLUMNS, so adding a name there
 * adds a column to newly created databases. The provider takes the table name from each URI and
 * passes everything else straight to SQLite.
 */
package com.galdador.android.widget.digitalclock3.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The widget's own weather: one row per real city id in "widgetweather", temperatures in
 * Fahrenheit, and the recent cities in "recentcity", newest with the highest _id.
 */
public class WeatherDB extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "widget_weather.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops both tables and every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_WEATHER = "widgetweather";
	public static final String TABLE_RECENT_CITY = "recentcity";

	/**
	 * The weather columns the widget reads, as the weather service and the weather app give them.
	 */
	public static final String[] WEATHER_COLUMNS = { "cityid", "cityname", "country", "todaytemp", "firsthightemp",
			"firstlowtemp", "todayweathericonpath", "currentgmtoffset", "obsdaylight", "todayweatherurl" };

	public WeatherDB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		final StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE_WEATHER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : WEATHER_COLUMNS) {
			// The result reads CREATE TABLE widgetweather (_id INTEGER PRIMARY KEY AUTOINCREMENT,
			// cityid TEXT UNIQUE, cityname TEXT, ...); the UNIQUE on cityid is the conflict that
			// insert's replace acts on.
			sql.append(", ").append(column).append("cityid".equals(column) ? " TEXT UNIQUE" : " TEXT");
		}
		db.execSQL(sql.append(")").toString());
		db.execSQL("CREATE TABLE " + TABLE_RECENT_CITY
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityid TEXT UNIQUE, countrycode TEXT, cityname TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEATHER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENT_CITY);
		onCreate(db);
	}

	/**
	 * The table is the URI's last path segment. An insert replaces the row of the same city id.
	 */
	public static class WidgetWeatherProvider extends ContentProvider {
		public static final String AUTHORITY = "com.galdador.android.widget.digitalclock3.widgetweather";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_WEATHER);
		public static final Uri RECENT_CITY_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_RECENT_CITY);

		private WeatherDB mDB;

		@Override
		public boolean onCreate() {
			// Only the helper is built here; the database file is opened on the first
			// getReadableDatabase or getWritableDatabase call.
			mDB = new WeatherDB(getContext());
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// No grouping or having clause; a URI ending in recentcity reads that table, so one
			// provider serves both tables.
			return mDB.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection, selectionArgs,
					null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// For CONTENT_URI this is vnd.android.cursor.dir/vnd. followed by the authority, a dot
			// and widgetweather.
			return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + uri.getLastPathSegment();
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			final long id = mDB.getWritableDatabase().insertWithOnConflict(uri.getLastPathSegment(), null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
			// insertWithOnConflict gives -1 on failure, which becomes null. Otherwise the new row
			// id is appended, and a replaced row gets a new id.
			return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return mDB.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return mDB.getWritableDatabase().update(uri.getLastPathSegment(), values, selection, selectionArgs);
		}
	}
}
