package com.garsaza.SecondPhoneText;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;
import com.garsaza.SecondPhoneText.ui.SpaTextAuthenticate;

/**
 * Checks each newly installed package against the scan list. When a warning applies, it posts a
 * status notification that opens SpaTextAuthenticate.
 */
public class InstallIntentReceiver extends BroadcastReceiver {
    public String TAG = "InstallIntentReceiver";
    private Context ctx;
    private NotificationManager nm;
    private PackageManager pkgMgr;
    private ScanPkgList scanList;
    private String installPkgName = "";
    private Tracker easyTracker;

    @Override
    public void onReceive(Context context, Intent intent) {

        ctx = context;
        pkgMgr = context.getPackageManager();
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        installPkgName = intent.getDataString();
        // The data string looks like "package:com.example.app", and everything after the first
        // colon is kept. With no colon, indexOf returns -1 and the whole string is kept. A null
        // data string throws here.
        installPkgName = installPkgName.substring(installPkgName.indexOf(":") + 1, installPkgName.length());
        scanList = new ScanPkgList();
        if (scanList.addInstalledApp(pkgMgr, installPkgName)) {
            scanList.scanForSMS(pkgMgr);
            // Warnings apply only before KitKat. Because && binds tighter than ||, this reads as
            // (not this app and a 999 or over-999 app) or Hangouts installed.
            if (!SDSmsManager.hasKitKat() &&
                    (!scanList.hasThisSpaApp(ctx) && (scanList.has999App() | scanList.hasOver999App()) ||
                            scanList.warnHangoutsInstalled(ctx))) {
                // Records in "ScanFile" that a warning is pending and which package triggered it.
                SharedPreferences settings = ctx.getSharedPreferences("ScanFile", Context.MODE_PRIVATE); //Our settings
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("warn_install", true);
                editor.putString("warn_package", installPkgName);
                editor.commit();                                    //  Commit the edits!
                sendNotification(ctx);
            }
        }
        // This runs even when addInstalledApp returned false. With Hangouts on a pre-KitKat
        // device, one broadcast can notify twice. The same ID is used both times, so the second
        // replaces the first.
        if (scanList.warnHangoutsInstalled(ctx)) {
            if (!SDSmsManager.hasKitKat()) {
                easyTracker = SpaTextApp.getGaTracker(this.ctx);
                easyTracker.send(new HitBuilders.EventBuilder()
                        .setCategory(SpaTextConsts.gat_Info)
                        .setAction(SpaTextConsts.gat_Warning)
                        .setLabel(SpaTextConsts.gatHangoutsInstall)
                        .setValue(1)
                        .build());
                sendNotification(ctx);
            }
        }
    }


    private void sendNotification(Context context) {
        Intent notificationIntent = new Intent(context, SpaTextAuthenticate.class);
        notificationIntent.putExtra("AuthStatus", false);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, an existing matching PendingIntent is reused as it is.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        int icon = R.drawable.notification_icon;
        CharSequence tickerText = context.getString(R.string.statusNotificationTicker);
        CharSequence contentTitle = context.getString(R.string.statusNotificationTitle);
        CharSequence contentText = context.getString(R.string.statusNotificationText);
        long when = System.currentTimeMillis();
        Notification notification;
        // the next two lines initialize the Notification, using the configurations above
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
        notification = nb.setContentIntent(contentIntent)
                .setSmallIcon(icon)
                .setTicker(tickerText)
                .setWhen(when)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The string resource ID doubles as the notification ID, so each new warning replaces the
        // last.
        nm.notify(R.string.smsNotificationID, notification);
    }


}
