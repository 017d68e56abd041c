/*
 * Holds a fixed table of permission names and, for an index into that table, reports whether the
 * app holds that permission, asking the user for it from Android M on. Callers pass weak
 * references, so a context that has been collected gives false instead of a check.
 */
package com.garsaza.SecondPhoneText.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.ref.WeakReference;

/**
 * The permissions the app needs to keep hidden texts and calls, checked and asked for by index.
 */
public class PermissionCheck {

    /**
     * The index into this array is the permission argument of both methods and also the request
     * code, so reordering changes which permission an existing index names.
     */
    public static final String[] permissions = {
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            "com.android.vending.CHECK_LICENSE",
            "com.google.android.c2dm.permission.RECEIVE"
    };

    public static boolean hasPermission(WeakReference<Context> ctx, int permission) {
        Context context = ctx.get();
        // An index at or past the array's end gives false instead of throwing.
        return context != null && permission < permissions.length
                && context.checkCallingOrSelfPermission(permissions[permission]) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when granted; otherwise asks for it, with the index as the request code. */
    public static boolean checkPermission(WeakReference<Activity> act, int permission) {
        Activity activity = act.get();
        if (activity == null) return false;
        if (hasPermission(new WeakReference<Context>(activity), permission)) return true;
        // Runtime requests exist only from Android M, so below that the method just returns false.
        // The user's answer arrives later in the activity's onRequestPermissionsResult, with the
        // index as the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{permissions[permission]}, permission);
        }
        return false;
    }
}
