/*
 * Maps each weather animation to the layout resource that plays it, with a flag that marks the
 * lock-screen variants. getId picks between the moving layout and a still one. With isStatic set,
 * every constant falls back to one shared still layout chosen only by the lock-screen flag, so
 * callers can turn motion off without knowing which animation was meant.
 */
package com.galdador.android.widget.digitalclock3.utils;

import com.galdador.android.widget.digitalclock3.R;

/**
 * Each name is a layout holding the ImageView display_image: the moving one animates through the
 * layout's layoutAnimation; the still one shows the picture at rest. Names of the same motion share
 * a layout; the _LOCKSCREEN ones are sized for the lock screen.
 */
public enum AnimType {
	RAISE(R.layout.anim_raise),
	RAISE_AND_SHINE(R.layout.anim_raise_and_shine),
	WIND_BASE(R.layout.anim_raise),
	ROTATE(R.layout.anim_rotate),
	ROTATE_LOCKSCREEN(R.layout.anim_rotate_lockscreen, true),
	SCALE_AND_TRANS(R.layout.anim_scale_and_trans),
	SCALE_AND_TRANS_LOCKSCREEN(R.layout.anim_scale_and_trans_lockscreen, true),
	FOG_LAYOUT(R.layout.anim_fog),
	FOG_LAYOUT_LOCKSCREEN(R.layout.anim_fog_lockscreen, true),
	/**
	 * Already built on the still layout, so getId gives the same id whatever isStatic is.
	 */
	STATIC_RAIN(R.layout.anim_static),
	STATIC_RAIN_LOCKSCREEN(R.layout.anim_static_lockscreen, true),
	/**
	 * Constants that share a layout, such as DROP_RAIN1, DROP_RAIN_FG1 and DROP_SNOW_FG1, return
	 * equal ids. Code that must tell them apart has to compare the constants themselves.
	 */
	DROP_RAIN1(R.layout.anim_drop),
	DROP_RAIN2(R.layout.anim_drop_later),
	DROP_RAIN1_LOCKSCREEN(R.layout.anim_drop_lockscreen, true),
	DROP_RAIN2_LOCKSCREEN(R.layout.anim_drop_later_lockscreen, true),
	DROP_RAIN_FG1(R.layout.anim_drop),
	DROP_RAIN_FG2(R.layout.anim_drop_later),
	DROP_RAIN_FG1_LOCKSCREEN(R.layout.anim_drop_lockscreen, true),
	DROP_RAIN_FG2_LOCKSCREEN(R.layout.anim_drop_later_lockscreen, true),
	DROP_RAIN_DELAY_FG1(R.layout.anim_drop_delay),
	DROP_RAIN_DELAY_FG2(R.layout.anim_drop_delay_later),
	DROP_SNOW_FG1(R.layout.anim_drop),
	DROP_SNOW_FG2(R.layout.anim_drop_later),
	DROP_SNOW_FG1_LOCKSCREEN(R.layout.anim_drop_lockscreen, true),
	DROP_SNOW_FG2_LOCKSCREEN(R.layout.anim_drop_later_lockscreen, true),
	DROP_SNOW_DELAY_FG1(R.layout.anim_drop_delay),
	DROP_SNOW_DELAY_FG2(R.layout.anim_drop_delay_later),
	FOUR_SEC_FADE_IN(R.layout.anim_fade_in),
	FOUR_SEC_FADE_IN_DEFAULT(R.layout.anim_fade_in),
	FOUR_SEC_FADE_IN_LOCKSCREEN(R.layout.anim_fade_in_lockscreen, true),
	THUNDERSTORM_COULD_FADE_IN(R.layout.anim_fade_in),
	THUNDERSTORM_COULD_FADE_IN_LOCKSCREEN(R.layout.anim_fade_in_lockscreen, true),
	FOUR_SEC_FADE_IN_AFTER_FOUR_SEC(R.layout.anim_fade_in_after_four_sec),
	FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_SUN(R.layout.anim_fade_in_after_four_sec),
	FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN(R.layout.anim_fade_in_after_four_sec),
	ANOTHER_FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_RAIN(R.layout.anim_fade_in_after_four_sec),
	FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_BOTTOM(R.layout.anim_fade_in_after_four_sec),
	FOUR_SEC_FADE_IN_AFTER_FOUR_SEC_LOCKSCREEN(R.layout.anim_fade_in_after_four_sec_lockscreen, true),
	TWO_SEC_FADE_IN_AFTER_FOUR_SEC(R.layout.anim_two_sec_fade_in_after_four_sec),
	FOUR_SEC_FADE_IN_AND_TRANS(R.layout.anim_scale_and_trans),
	FOUR_SEC_FADE_IN_AND_TRANS_LOCKSCREEN(R.layout.anim_scale_and_trans_lockscreen, true),
	FOUR_SEC_TRANS_AFTER_FOUR_SEC(R.layout.anim_trans_after_four_sec),
	TWINK_ONCE_AFTER_TWO_SEC(R.layout.anim_twink_once_after_two_sec),
	TWINK_ONCE_AFTER_FOUR_SEC(R.layout.anim_twink_once_after_four_sec),
	TWINK_ONCE_AFTER_4300_MSEC(R.layout.anim_twink_once_after_four_sec),
	TWINK_AFTER_TEN_SEC(R.layout.anim_twink_after_ten_sec),
	TWINK_STAR1(R.layout.anim_twink),
	TWINK_STAR2(R.layout.anim_twink_later);

	private final int animLayoutId;
	/**
	 * True only for constants built through the two-argument constructor with true; it chooses
	 * which still layout getId returns.
	 */
	private final boolean isLockscreen;

	/**
	 * Every constant given only a layout is a non-lock-screen one.
	 */
	AnimType(int animLayoutId) {
		this(animLayoutId, false);
	}

	AnimType(int animLayoutId, boolean isLockscreen) {
		this.animLayoutId = animLayoutId;
		this.isLockscreen = isLockscreen;
	}

	/**
	 * For example, ROTATE_LOCKSCREEN gives anim_rotate_lockscreen when isStatic is false and
	 * anim_static_lockscreen when it is true, while ROTATE gives anim_rotate or anim_static.
	 */
	public int getId(boolean isStatic) {
		if (isStatic) {
			return isLockscreen ? R.layout.anim_static_lockscreen : R.layout.anim_static;
		}
		return animLayoutId;
	}
}
