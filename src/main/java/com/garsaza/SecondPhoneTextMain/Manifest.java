/*
 * Declares two permission name strings as constants, grouped in a nested permission class.
 */
package com.garsaza.SecondPhoneTextMain;

public final class Manifest {
    /**
     * Each name is prefixed with the application ID used in BuildConfig.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garsaza.SecondPhoneTextPur.permission.C2D_MESSAGE";
        public static final String EPIC_MESSAGE = "com.garsaza.SecondPhoneTextPur.permission.EPIC_MESSAGE";
    }
}
