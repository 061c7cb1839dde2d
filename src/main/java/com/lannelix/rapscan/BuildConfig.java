package com.lannelix.rapscan;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lannelix.rapscan";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 54;
    public static final String VERSION_NAME = "2.9.7";
}
