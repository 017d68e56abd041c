// Stand-in for the messaging-manager app's SDK. Texts are sent through Android's SmsManager;
// incoming texts (the SMS_RECEIVED broadcast) are handed to the registered callback, and the
// broadcast is aborted when it says so; the rest answers from the device.
package com.sdmmllc.superdupersmsmanager.sdk;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.SmsManager;
import android.util.Log;

import com.sdmmllc.superdupermm.SDSmsReceiveCallback;

public class SDSmsManager {

    public static final String SDMM_PACKAGE = "com.sdmmllc.superdupermessagingmanager";
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = "SDSmsManager";

    private static SDSmsManager sInstance;
    private static Context sContext;

    private SDSmsReceiveCallback callback;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (callback == null) return;
            try {
                if (callback.onReceive(intent) && isOrderedBroadcast()) {
                    abortBroadcast();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "callback failed", e);
            }
        }
    };

    private SDSmsManager(Context context) {
        IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 1);
        context.registerReceiver(smsReceiver, filter);
    }

    public static synchronized SDSmsManager getDefault(Context context, String appId, int version,
            String receiverClass, String receiverClass2) {
        if (sInstance == null || sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sInstance = new SDSmsManager(sContext);
        }
        return sInstance;
    }

    public void setReceiverCallback(SDSmsReceiveCallback callback) {
        this.callback = callback;
    }

    public void sendTextMessage(String destinationAddress, String scAddress, String text,
            PendingIntent sentIntent, PendingIntent deliveryIntent) {
        SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** From KitKat on, only the default SMS app may keep a text from the others. */
    public static boolean hasReceiveSmsBroadcastDisabled() {
        return hasKitKat();
    }

    public static boolean betaEnabled() {
        return false;
    }

    public static boolean isSdsmsIntstalled() {
        if (sContext == null) return false;
        try {
            sContext.getPackageManager().getPackageInfo(SDMM_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isNonDefaultSetupComplete() {
        return isSdsmsIntstalled();
    }

    public static void launchSuperDuper(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(SDMM_PACKAGE);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }

    public static void notifySdmmListenerSetupRequired(Context context) {
        launchSuperDuper(context);
    }
}
