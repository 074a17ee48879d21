/*
 * Resolves a country code and a date into a FestivalObject. The code is looked up in the
 * country_codes array to get a country name, which selects a CountryFestival subclass by
 * reflection and falls back to DefaultFestival when no such class exists. The instance is kept
 * while the code stays the same, so its per-year maps are reused, and it is re-initialized with
 * "<country>_..." resource arrays on each call. Lunar-calendar countries add an extra festival and
 * their own resources ahead of the solar ones.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival;

import android.content.Context;

import com.galdador.android.widget.digitalclock3.R;
import com.galdador.android.widget.digitalclock3.clockwidget.festival.countries.DefaultFestival;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class FestivalEngine {
	/**
	 * Built from "code;Name" entries; lookups lowercase the code, so codes must be stored in
	 * lowercase to match.
	 */
	protected Map<String, String> mCountryCodesMap;
	public final String ENGINE_TAG = "Festival Engine";
	private Context mContext;
	private CountryFestival mFestival;
	private String mCountryCode;
	private String mLanguage;

	public FestivalEngine(Context context) {
		mContext = context;
		mLanguage = "";
		mCountryCode = "us";
		initialize();
	}

	// 外部呼叫入口
	public FestivalObject getCountryFestival(String countryCode, String language, int year, int month, int day) {
		return getCountryFestival(countryCode, language, new GregorianCalendar(year, month, day).getTime());
	}

	// 外部呼叫入口
	public FestivalObject getCountryFestival(String countryCode, int year, int month, int day) {
		return getCountryFestival(countryCode, mCountryCode, new GregorianCalendar(year, month, day).getTime());
	}

	// 外部呼叫入口
	public FestivalObject getCountryFestival(String countryCode, Date date) {
		return getCountryFestival(countryCode, mLanguage, date);
	}

	// 外部呼叫入口
	public FestivalObject getCountryFestival(String countryCode, String language, Date date) {
		// An unknown code yields null, which builds a class name ending in "nullFestival", fails
		// to load and falls through to DefaultFestival.
		String countryName = mCountryCodesMap.get(countryCode.toLowerCase());

		// 若目前 calendar 尚未初始化，或已經另外變更國別，則需要另外重新初始化
		if (!mCountryCode.equalsIgnoreCase(countryCode) || mFestival == null) {
			mCountryCode = countryCode.toLowerCase();

			/* 嘗試地依照不同國別初始化 */
			try {
				// E.g. "Taiwan" loads <package>.clockwidget.festival.countries.TaiwanFestival, so
				// the classes must live under the app's package name.
				mFestival = (CountryFestival) Class.forName(mContext.getPackageName() + ".clockwidget.festival." +
						"countries." + countryName + "Festival").newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				// Callers get null when the class exists but cannot be created, and the next call
				// tries again.
				mFestival = null;
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				mFestival = null;
				return null;
			} catch (ClassNotFoundException e) {
				/* 初始化節慶介面 */
				mFestival = new DefaultFestival();

				countryName = "Default";
				mCountryCode = "default";
			}
		}

		// 資料初始化在此進行，包含節慶名稱的資源集合，圖片的集合
		mFestival.initialize(mContext,
				getFestivalIdentifier("fixed_festival_dates"),
				getFestivalIdentifier("fixed_festivals"),
				getFestivalIdentifier("variable_festivals"),
				getFestivalIdentifier("drawable_and_color_ids"));

		return createFestivalObject(countryName, date);
	}

	// 初始化國別、對應 folder 名稱
	private void initialize() {
		mCountryCodesMap = new HashMap<String, String>();
		String[] countryCodes =
				mContext.getResources().getStringArray(R.array.country_codes);
		for (String item : countryCodes) {
			// Each entry needs a ';', or split leaves no second part and this throws; for
			// duplicate codes the later entry wins.
			mCountryCodesMap.put(item.split(";")[0],
					item.split(";")[1]);
		}
	}

	private FestivalObject createFestivalObject(String countryName, Date date) {
		Calendar cale = new GregorianCalendar();
		cale.setTime(date);
		String festivalName = mFestival.getFestival(cale.getTime());
		int drawable_id = 0;
		int font_color_id = 0;

		// 需考慮農曆節日
		if (isUsingLunarCalendar(countryName)) {
			String exception_festival = mFestival.getExceptionFestival(date);

			if (!"".equals(exception_festival)) {
				// E.g. fixed name "A" with lunar name "B" gives "A/B"; with no fixed name it is
				// just "B".
				String slash = "".equals(festivalName) ? "" : "/";
				festivalName += slash + exception_festival;
				drawable_id = getLunarFestivalResourceId(cale.getTime(), "drawable");
				font_color_id = getLunarFestivalResourceId(cale.getTime(), "color");
			}
		}

		if (!festivalName.equals("") &&
				drawable_id == 0) {
			drawable_id = getFestivalResourceId(cale.getTime(), "drawable");
			font_color_id = getFestivalResourceId(cale.getTime(), "color");
		}
		return new FestivalObject(festivalName, drawable_id, font_color_id);
	}

	private int getFestivalIdentifier(String resourcesName) {
		// E.g. country name "Taiwan" and "fixed_festivals" resolve the array
		// "taiwan_fixed_festivals".
		return getResourceIdentifier(mCountryCodesMap.get(mCountryCode).toLowerCase() + "_" + resourcesName, "array");
	}

	private int getFestivalResourceId(Date date, String resourcesType) {
		SimpleDateFormat sdf = new SimpleDateFormat("_MM_dd");
		// The lookup order is "<code>_MM_dd" (e.g. "tw_12_25"), then the festival's mapped
		// resource name, then the generic "festival_12_25"; 0 means none matched.
		int resources_id = getResourceIdentifier(mCountryCode + sdf.format(date), resourcesType);

		// 找不到國別專屬資源時，改用節慶對應或通用資源
		if (resources_id == 0) {
			resources_id = getResourceIdentifier(mFestival.getDrawableAndColorId(date), resourcesType);
			if (resources_id == 0) {
				resources_id = getResourceIdentifier("festival" + sdf.format(date), resourcesType);
			}
		}

		return resources_id;
	}

	private int getLunarFestivalResourceId(Date date, String def_type) {
		String keyString = "";
		LunarCalendar cal = LunarCalendar.getInstance();
		int index = cal.getFestivalIndex(date);

		/* 若為特殊的節氣 */
		if (index == LunarCalendar.QINGMING_FESTIVAL) {
			keyString = "qingming_festival";
		} else if (index == LunarCalendar.WINTER_SOLSTICE) {
			keyString = "winter_solstice";
		} else {
			cal.setDate(date);
			// E.g. lunar month 1, day 15 gives "lunar_01_15".
			keyString = String.format("lunar_%02d_%02d", cal.getLunarMonth(),
					cal.getLunarDay());
		}
		return getResourceIdentifier(keyString, def_type);
	}

	// 回傳應需求取得的資源在 R.class 所對應到的 ID 號碼
	// resource_name : 資源名稱；default_type : 資源類型，如 drawable
	private int getResourceIdentifier(String resource_name,
			String default_type) {
		// getIdentifier returns 0 when no resource of that name and type exists, which callers
		// treat as "none".
		return mContext.getResources().getIdentifier(resource_name,
				default_type,
				mContext.getPackageName());
	}

	private boolean isUsingLunarCalendar(String countryName) {
		// Compared against country names from country_codes with exact, case-sensitive spelling.
		return countryName.equals("China") ||
				countryName.equals("Taiwan") ||
				countryName.equals("HongKong") ||
				countryName.equals("Macau") ||
				countryName.equals("Malaysia") ||
				countryName.equals("Indonesia") ||
				countryName.equals("Korea");
	}
}
