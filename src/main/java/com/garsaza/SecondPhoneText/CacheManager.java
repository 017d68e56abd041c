package com.garsaza.SecondPhoneText;

import android.content.Context;

import java.io.File;

/**
 * Trims the app's cache directory, which the ad views and web pages fill.
 */
public class CacheManager {

    public static void trimCache(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir != null) deleteContents(cacheDir);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }
}
