package com.quademex.azs;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quademex.azs";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.3.27";
    public static final int VERSION_CODE = 64;
}
