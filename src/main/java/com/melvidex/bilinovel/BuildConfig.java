package com.melvidex.bilinovel;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.melvidex.bilinovel";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "direct";
    public static final String DISTRIBUTION = "direct";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 64;
    public static final String VERSION_NAME = "1.77.8";
    public static final boolean PLAY_STORE_UPDATE = false;
}
