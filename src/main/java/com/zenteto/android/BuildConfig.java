package com.zenteto.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenteto.android";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.7";
    public static final int VERSION_CODE = 50007;
    public static final boolean DEBUG = false;
    public static final boolean PUBLIC_DEFAULTS = true;
}
