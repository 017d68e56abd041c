// Stand-in for Google Play's licence verification library's policy: it keeps no licence, so it never allows.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
