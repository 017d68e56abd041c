// Stand-in for the Pippio (Arbor) data-sync SDK: syncs nothing.
package com.pippio.sdk;

import android.content.Context;

public class SyncManager {

    public SyncManager(Context context, String arborId, String arborHash) {
    }
}
