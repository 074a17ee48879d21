package weatherstub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the companion weather app's content provider (content://com.linpus.weather.provider/weather):
 * holds the rows it is given, in memory, one per city id, with the widget table's column names, and
 * answers queries with their selection. Register it with Robolectric.setupContentProvider.
 */
public class WeatherAppProvider extends ContentProvider {
	public static final String AUTHORITY = "com.linpus.weather.provider";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE weather (cityid TEXT PRIMARY KEY, cityname TEXT, country TEXT, todaytemp TEXT, "
				+ "firsthightemp TEXT, firstlowtemp TEXT, todayweathericonpath TEXT, currentgmtoffset TEXT, "
				+ "obsdaylight TEXT, todayweatherurl TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("weather", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		db.insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("weather", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("weather", values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/weather";
	}
}
