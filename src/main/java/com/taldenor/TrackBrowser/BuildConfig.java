package com.taldenor.TrackBrowser;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String PACKAGE_NAME = "com.taldenor.TrackBrowser";
    public final static int VERSION_CODE = 14;
    public final static String VERSION_NAME = "";
    public final static String BUILD_TYPE = "debug";
    public final static String FLAVOR = "";
}
