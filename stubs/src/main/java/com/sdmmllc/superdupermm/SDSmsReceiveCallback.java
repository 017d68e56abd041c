// Stand-in for the messaging-manager app's SDK: the callback through which the manager hands an
// incoming text to this app. SDK_VERSION is the callback version this stand-in speaks.
package com.sdmmllc.superdupermm;

import android.content.Intent;
import android.os.RemoteException;

public abstract class SDSmsReceiveCallback {

    public static final int SDK_VERSION = 1;

    public abstract boolean onReceive(Intent intent) throws RemoteException;

    public abstract String testCallbackConnection(String text);

    public abstract boolean reload();

    public int getSdmmVersion() {
        return SDK_VERSION;
    }
}
