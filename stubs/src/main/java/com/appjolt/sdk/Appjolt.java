// Stand-in for the Appjolt marketing SDK: does nothing.
package com.appjolt.sdk;

import android.content.Context;

public final class Appjolt {

    private Appjolt() {
    }

    public static void init(Context context) {
    }

    public static void useCustomEULA(Context context) {
    }

    public static void userAcceptedCustomEULA(Context context) {
    }
}
