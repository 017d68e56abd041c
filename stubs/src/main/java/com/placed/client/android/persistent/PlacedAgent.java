// Stand-in for the Placed location-measurement SDK: registers nothing.
package com.placed.client.android.persistent;

import android.content.Context;

public final class PlacedAgent {

    private PlacedAgent() {
    }

    public static void registerApp(Context context, String appId) {
    }
}
