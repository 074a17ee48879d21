/*
 * Maps each day of one year to a festival name and to a drawable/color key. The maps are rebuilt
 * lazily whenever a lookup falls in a different year: fixed-date festivals come from resource
 * arrays, then subclasses add the moving ones. initialize must supply the context and array ids
 * before the first lookup.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class CountryFestival extends MethodOfGetDay {
	protected Context mContext;
	/**
	 * Keyed by "MM.dd" with no year, so the map only ever describes mCurrentYear.
	 */
	protected Map<String, String> mFestivalMap;
	/**
	 * Same "MM.dd" key, holding the resource name that FestivalEngine resolves into drawable and
	 * color ids.
	 */
	protected Map<String, String> mDrawableAndColorIdMap;
	protected int mCurrentYear;
	public final String Festival_TAG = "ContryFestival";
	protected int mFixedFestivalDateId;
	protected int mFixedFestivalId;
	protected int mVariableFestivalId;
	protected int mDrawableAndColorId;

	/* 建構子初始化 HashMap */
	public CountryFestival() {
		mFestivalMap = new HashMap<String, String>();
		mDrawableAndColorIdMap = new HashMap<String, String>();
	}

	/* 查詢當日是否為節慶，若是則回傳該節慶名稱 */
	public String getFestival(Date date) {
		Calendar cale = new GregorianCalendar();
		cale.setTime(date);
		// E.g. maps built for 2023 and a date in 2024 triggers a rebuild; a year with no festivals
		// keeps the map empty and is rebuilt on each call.
		if (mCurrentYear != cale.get(Calendar.YEAR) || mFestivalMap.isEmpty()) {
			mCurrentYear = cale.get(Calendar.YEAR);
			updateFestivalMap();
		}

		// 25 December formats as "12.25", matching the keys in the fixed-date arrays.
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");

		// 呼叫 hashmap 取得當日節日
		String festivalName = mFestivalMap.get(sdf.format(date));
		if (festivalName == null) {
			festivalName = "";
		}

		return festivalName;
	}

	/* 查詢當日是否為節慶，若是則回傳該節慶名稱 */
	public String getFestival(int year, int month, int day) {
		return getFestival(new GregorianCalendar(year, month, day).getTime());
	}

	/* 由節慶引擎呼叫此函式來初始化所需要的資訊 */
	protected void initialize(Context context,
			int fixed_festival_date_id,
			int fixed_festival_id,
			int variable_festival_id,
			int drawable_and_color_id) {
		// 初始化 context
		mContext = context;

		// 讀入所需要的 arrays.xml 資訊
		mFixedFestivalDateId = fixed_festival_date_id;
		mFixedFestivalId = fixed_festival_id;
		mVariableFestivalId = variable_festival_id;
		mDrawableAndColorId = drawable_and_color_id;
	}

	/* 除錯用 */
	public void listAllFestivalsInYear(int year) {
		if (mCurrentYear != year || mFestivalMap.isEmpty()) {
			mCurrentYear = year;
			updateFestivalMap();
		}

		// 將 hashmap 利用 treemap 排序
		TreeMap<String, String> sorted_map = new TreeMap<String, String>(mFestivalMap);
		for (Map.Entry<String, String> item : sorted_map.entrySet()) {
			Log.v(Festival_TAG, item.getKey() + " : " + item.getValue());
		}
	}

	/* 取得日期的圖片以及顏色資訊 */
	public String getDrawableAndColorId(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
		// Reads the maps as last built without checking the year, so getFestival should be called
		// for the same date first.
		String id = mDrawableAndColorIdMap.get(sdf.format(date));
		if (id == null) {
			id = "";
		}
		return id;
	}

	/* 將所有當國固定日期型節慶資訊讀入做為基本值 */
	protected void addFixedFestivalToList() {
		String[] festival_dates_array_string =
				mContext.getResources().getStringArray(mFixedFestivalDateId);
		String[] festival_names_array_string =
				mContext.getResources().getStringArray(mFixedFestivalId);

		// The date and name arrays are parallel; the names array must be at least as long as the
		// dates array or the lookup throws.
		for (int i = 0; i < festival_dates_array_string.length; i++) {
			mFestivalMap.put(festival_dates_array_string[i],
					festival_names_array_string[i]);
		}
	}

	/**
	 * Fixed festivals go in first, so a moving festival on the same day overwrites the fixed name.
	 */
	protected void updateFestivalMap() {
		mFestivalMap.clear();
		mDrawableAndColorIdMap.clear();
		addFixedFestivalToList();
		addVariableFestivals(mCurrentYear);
	}

	/**
	 * index picks the same position in the variable-festival and drawable/color arrays; a later
	 * festival on the same day replaces the earlier one.
	 */
	protected void addFestivalToMap(Date date, int index) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM.dd");
		mDrawableAndColorIdMap.put(sdf.format(date), mContext.getResources()
				.getStringArray(mDrawableAndColorId)[index]);
		mFestivalMap.put(sdf.format(date), mContext.getResources()
				.getStringArray(mVariableFestivalId)[index]);
	}

	protected void addFestivalsToMap(ArrayList<Date> dates, int index) {
		for (Date date : dates) {
			addFestivalToMap(date, index);
		}
	}

	/**
	 * Subclasses add the moving festivals for the given year, usually through addFestivalToMap.
	 */
	protected abstract void addVariableFestivals(int year);

	/**
	 * FestivalEngine asks for this extra name only for countries that follow the lunar calendar.
	 */
	protected abstract String getExceptionFestival(Date date);
}
