// Stand-in for the messaging-manager app's SDK: the connection to the manager's notification
// service; a cancel is handed to the bound service, and fails with a NullPointerException while unbound.
package com.sdmmllc.superdupersmsmanager.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class SDSmsNotificationServiceConnection implements ServiceConnection {

    public static final int CANCEL_NOTIFICATION = IBinder.FIRST_CALL_TRANSACTION;

    private IBinder service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public void cancelNotification(Intent intent) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            intent.writeToParcel(data, 0);
            service.transact(CANCEL_NOTIFICATION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
