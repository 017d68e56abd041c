package com.garsaza.SecondPhoneTextMain;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garsaza.SecondPhoneTextPur";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "pur";
    public static final int VERSION_CODE = 110;
    public static final String VERSION_NAME = "2.8.02";
}
