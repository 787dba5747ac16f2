package de.calnenia.ptt;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.calnenia.m17app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "arm64";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.9";
}
