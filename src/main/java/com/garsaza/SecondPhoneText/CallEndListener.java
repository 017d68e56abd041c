package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.model.SpaTextSMSHandler;
import com.garsaza.SecondPhoneText.ui.SpaTextDecoyHome;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Follows one call for one contact. When the line goes idle after being off-hook, it writes or
 * deletes the call's log through CallLogMonitor, brings the home screen forward and unregisters
 * itself.
 */
public class CallEndListener extends PhoneStateListener {
    private final TelephonyManager telMgr;
    private Context spaContext;
    public boolean called = false;
    public boolean incomingCall = false;
    private SpaTextContact contactInfo;
    private SpaTextCallLog callLog;
    private SpaTextSMSHandler smsHandler;
    String TAG = "CallEndListener";
    private static final Set<String> following = Collections.synchronizedSet(new HashSet<String>());

    public CallEndListener(Context ctx, SpaTextContact tmpContact, SpaTextCallLog tmpLog) {
        super();
        spaContext = ctx;
        telMgr = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);
        this.contactInfo = tmpContact;
        this.callLog = tmpLog;
        this.smsHandler = SpaTextApp.smsHandler;
        following.add(tmpContact.phoneID);
    }

    /** Whether a listener follows a call of the number now, whichever screen started it. */
    public static boolean isFollowing(String pID) {
        return following.contains(pID);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // OFFHOOK means the call was picked up or dialled, so it is no longer missed. The single &
        // evaluates both sides, which makes no difference here since both are plain booleans.
        if ((state == TelephonyManager.CALL_STATE_OFFHOOK) &
                !incomingCall) {
            called = true;
            callLog.setCallLogMissed(false);
            if (callLog.isCallLogIncoming()) {
                callLog.setCallAnswered(contactInfo, spaContext);
            }
        }
        // incomingCall suppresses only the first state change after it is set, because every
        // callback clears it.
        incomingCall = false;
        // IDLE with no earlier OFFHOOK leaves called false, so nothing is logged and the listener
        // stays registered.
        if (called && (state == TelephonyManager.CALL_STATE_IDLE)) {
            if (contactInfo.isKeepCallLogs()) {
                writeCallLogEntry(callLog);
            }
            removeCallLogs(contactInfo.phoneID, 0, callLog);

            if (callLog.isCallLogMissed()) {
                removeMissedCallNotification();
                sendNotification(spaContext, contactInfo);
            }
            callLog = null;
            // Resetting called stops a repeated IDLE callback from running this block a second
            // time.
            called = false;
            synchronized (this) {
                try {
                    // This is a 250 ms pause on the callback thread before the home screen is
                    // started.
                    wait(250);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }

            Class<?> launchClass;
            try {
                // Falls back to SpaTextDecoyHome when the class named by the homescreenClass
                // resource cannot be loaded.
                launchClass = Class.forName(spaContext.getString(R.string.homescreenClass));
            } catch (ClassNotFoundException cnfe) {
                launchClass = SpaTextDecoyHome.class;
            }
            Intent intent = new Intent(spaContext, launchClass);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // NEW_TASK lets the activity start from a Context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            spaContext.startActivity(intent);
            listenerDone();
        }
    }

    /**
     * Stops callbacks and drops all references. spaContext is null afterwards, so this listener
     * cannot handle another call.
     */
    void listenerDone() {
        if (contactInfo != null) following.remove(contactInfo.phoneID);
        spaContext = null;
        telMgr.listen(this, PhoneStateListener.LISTEN_NONE);
        contactInfo = null;
        callLog = null;
    }


    public void writeCallLogEntry(SpaTextCallLog tmpCallLog) {
        tmpCallLog.setCallCompleted(contactInfo, spaContext);
        logCall(callLog);
    }

    public void logCall(SpaTextCallLog tmpCallLog) {
        //  Log the call completion
        Intent logMonitorCallLog = new Intent(spaContext, CallLogMonitor.class);
        logMonitorCallLog.putExtra("pID", tmpCallLog.getPhoneID());
        logMonitorCallLog.putExtra(CallLogMonitor.WRITE_LOG, "");
        logMonitorCallLog.putExtra("call_log", tmpCallLog);
        spaContext.startService(logMonitorCallLog);
    }

    public void removeCallLogs(String pID, int callType, SpaTextCallLog tmpCallLog) {
        Intent logMonitorDeleteLog = new Intent(spaContext, CallLogMonitor.class);
        logMonitorDeleteLog.putExtra("pID", pID);
        logMonitorDeleteLog.putExtra("call_log", tmpCallLog);
        logMonitorDeleteLog.putExtra(CallLogMonitor.DELETE_LOG, "");
        spaContext.startService(logMonitorDeleteLog);
    }

    /**
     * Reaches TelephonyManager's hidden getITelephony through reflection. Any failure there is
     * printed and no notification is cancelled.
     */
    public void removeMissedCallNotification() {
        try {
            Class<?> c = Class.forName(telMgr.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            final ITelephony telephonyService = (ITelephony) m.invoke(telMgr); // Get the internal ITelephony object
            // This is a daemon timer, so it does not keep the process alive.
            final Timer removeNotification = new Timer(TAG + ":removeMissedCall", true);
            // The cancel is retried every 100 ms after a 200 ms delay. The timer stops once count
            // passes 20, which gives 21 runs over about 2.2 s, so a notification posted shortly
            // after idle is also cleared.
            removeNotification.scheduleAtFixedRate(new TimerTask() {
                int count = 0;

                @Override
                public void run() {
                    try {
                        telephonyService.cancelMissedCallsNotification();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    count++;
                    if (count > 20) {
                        removeNotification.cancel();
                    }
                }
            }, 200, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendNotification(Context context, SpaTextContact tmpContact) {
            smsHandler.sendNotification(tmpContact);
    }
}
