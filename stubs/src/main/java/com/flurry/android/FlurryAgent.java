// Stand-in for the Flurry analytics SDK: records nothing and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onPageView() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
