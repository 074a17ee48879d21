/*
 * Holds the result of one festival lookup: the display name plus drawable and font-color resource
 * ids, where 0 means no resource and an empty name means no festival, as the no-argument
 * constructor sets.
 */
package com.galdador.android.widget.digitalclock3.clockwidget.festival;

public class FestivalObject {
	private String mFestivalName;
	private int mDrawableId;
	private int mFontColorId;

	public FestivalObject(String festivalName,
			int drawableId,
			int fontColorId) {
		mFestivalName = festivalName;
		mDrawableId = drawableId;
		mFontColorId = fontColorId;
	}

	public FestivalObject() {
		mFestivalName = "";
		mDrawableId = 0;
		mFontColorId = 0;
	}

	public String getFestivalName() {
		return mFestivalName;
	}

	public int getDrawableId() {
		return mDrawableId;
	}

	public int getFontColorId() {
		return mFontColorId;
	}

	public void setFestivalName(String mFestivalName) {
		this.mFestivalName = mFestivalName;
	}

	public void setDrawableId(int mDrawableId) {
		this.mDrawableId = mDrawableId;
	}
}
