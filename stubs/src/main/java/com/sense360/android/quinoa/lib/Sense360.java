// Stand-in for the Sense360 location-research SDK: does nothing.
package com.sense360.android.quinoa.lib;

import android.content.Context;

public final class Sense360 {

    private Sense360() {
    }

    public static void start(Context context) {
    }
}
