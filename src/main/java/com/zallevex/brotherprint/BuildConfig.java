package com.zallevex.brotherprint;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.hawkeye.print";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "cn";
    public static final String CHANNEL = FLAVOR;
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0-" + FLAVOR;
    public static final String PRO_PRICE_DISPLAY = "\u00a529.9";
}
