package com.garsaza.SecondPhoneText;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

/**
 * This is a started service that acts on whichever extra the intent carries. Only the first match,
 * in the order checked below, is handled.
 */
public class CallLogMonitor extends Service {
    public static final String CHECK_LISTENERS = "check";
    public static final String RESET_LISTENERS = "reset_all";
    public static final String ADD_LISTENER = "add_monitor";
    public static final String DELETE_LISTENER = "delete_monitor";
    public static final String WRITE_LOG = "write_log";
    public static final String DELETE_LOG = "del_log";
    public static final String MISSED_CALL_MONITOR = "missed_call_notice_monitor";
    private static final String TAG = "CallLogMonitor";
    private CallLogManager logManager;
    public boolean monitorMissedCallNotification = false;

    @Override
    public void onCreate() {
          /*
          Reuse the SpaTextApp's call log manager if it already has one.  If not,
          create one and set it as the SpaTextApp's call log manager.
           */
        if (((SpaTextApp) this.getApplicationContext()).getCallLogManager() != null) {
            logManager = ((SpaTextApp) this.getApplicationContext()).getCallLogManager();
        } else {
            logManager = new CallLogManager(getApplicationContext());
            ((SpaTextApp) this.getApplicationContext()).setCallLogManager(logManager);
        }
    }

    @Override
    public void onStart(Intent intent, int startid) {
        String pID;
        // A null intent, as on a system restart, is ignored. Any other intent must carry extras,
        // or getExtras() returns null here. "callType" defaults to 0 when it is absent.
        if (intent != null) {
            pID = intent.getExtras().getString("pID");
            int callState = intent.getExtras().getInt("callType");

            if (intent.hasExtra(CallLogMonitor.RESET_LISTENERS)) {
                logManager.resetCallMonitors();
            } else if (intent.hasExtra(CHECK_LISTENERS)) {
                logManager.addCallMonitor(pID, callState);
            } else if (intent.hasExtra(WRITE_LOG)) {
                // Senders must put an SpaTextCallLog under "call_log", because the cast fails
                // otherwise. Its SpaTextMsg is what gets stored.
                writeCallLogEntry(((SpaTextCallLog) intent.getExtras().get("call_log")).getParcelMsg());
            } else if (intent.hasExtra(DELETE_LOG)) {
                Bundle bundle = intent.getExtras();
                logManager.removeCallLogs(pID, ((SpaTextCallLog) bundle.get("call_log")).getParcelMsg());
            } else if (intent.hasExtra(MISSED_CALL_MONITOR)) {
                // This falls back to false when the extra holds no boolean.
                monitorMissedCallNotification = intent.getBooleanExtra(MISSED_CALL_MONITOR, false);
            }
        }
    }


    public CallLogManager getCallLogManager() {
        return logManager;

    }

    public SpaTextDB getDB() {
        return logManager.spaDB;
    }

    /**
     * Opens the database for writing around a single insert and closes it with the same connection
     * handle.
     */
    public void writeCallLogEntry(SpaTextMsg tmpCallLog) {
        SpaTextDBConn tmpConn = logManager.spaDB.open(true);
        logManager.spaDB.insertTxtEntry(tmpCallLog);
        logManager.spaDB.close(tmpConn);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SpaBinder<CallLogMonitor>(this);
    }


}
