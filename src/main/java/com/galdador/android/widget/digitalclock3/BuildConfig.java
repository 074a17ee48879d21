package com.galdador.android.widget.digitalclock3;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
