package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.ui.SpaTextDecoyIncomingCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the calls of hidden contacts: a CallEndListener for each call under way, blocking of
 * the contacts that block calls, the cover screen over a hidden contact's ringing call, missed
 * calls kept in the hidden log and notified, and removal of their entries from the phone's call log.
 */
public class CallLogManager {

    private static final String TAG = "CallLogManager";

    public SpaTextDB spaDB;
    private final Context spaContext;
    private final TelephonyManager telMgr;
    private final Map<String, CallEndListener> monitors = new HashMap<String, CallEndListener>();
    private final Map<String, SpaTextCallLog> ringing = new HashMap<String, SpaTextCallLog>();

    public CallLogManager(Context ctx) {
        spaContext = ctx.getApplicationContext();
        spaDB = new SpaTextDB(spaContext);
        telMgr = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Drops every call being followed, as after a reboot or a change of contacts. */
    public synchronized void resetCallMonitors() {
        for (CallEndListener listener : monitors.values()) {
            listener.listenerDone();
        }
        monitors.clear();
        ringing.clear();
    }

    /**
     * Starts following a ringing or dialled call of the contact; a ringing call of a contact that
     * blocks calls is ended, and one that hides calls is covered. A ringing call that goes idle
     * without being picked up is missed, and its listener stops. The idle state ends the following.
     */
    public synchronized void addCallMonitor(String pID, int callState) {
        SpaTextDBConn conn = spaDB.open(true);
        SpaTextContact contact = spaDB.getContact(pID);
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            CallEndListener listener = monitors.remove(pID);
            SpaTextCallLog missed = ringing.remove(pID);
            if (missed != null) {
                listener.listenerDone();
                if (contact.isKeepCallLogs() || (missed.getParcelMsg().isCallLogBlocked() && contact.isKeepBlockedCallLogs()))
                    spaDB.insertTxtEntry(missed.getParcelMsg());
                if (contact.isCallLogDelete() || contact.isCallHidden() || contact.isCallBlocked())
                    removeCallLogs(pID, missed.getParcelMsg());
                SpaTextApp.smsHandler.sendNotification(contact);
            }
            spaDB.close(conn);
            return;
        }
        spaDB.close(conn);
        if (callState == TelephonyManager.CALL_STATE_OFFHOOK) ringing.remove(pID);
        if (monitors.containsKey(pID)) return;
        // A call placed from one of the app's screens is followed by that screen's own listener.
        if (callState != TelephonyManager.CALL_STATE_RINGING && CallEndListener.isFollowing(pID)) return;

        SpaTextCallLog callLog = new SpaTextCallLog(new SpaTextMsg());
        callLog.resetCallLog(contact, spaContext);
        CallEndListener listener = new CallEndListener(spaContext, contact, callLog);
        if (callState == TelephonyManager.CALL_STATE_RINGING) {
            callLog.setCallLogIncoming(true);
            listener.incomingCall = true;
            ringing.put(pID, callLog);
            if (contact.isCallBlocked()) {
                callLog.setCallLogBlocked(true);
                endCall();
            } else if (contact.isCallHidden()) {
                Intent cover = new Intent(spaContext, SpaTextDecoyIncomingCall.class);
                cover.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                spaContext.startActivity(cover);
            }
        } else {
            callLog.setCallDialed(contact, spaContext);
        }
        monitors.put(pID, listener);
        telMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void endCall() {
        try {
            ((TelecomManager) spaContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
        } catch (RuntimeException e) {
            Log.w(TAG, "endCall not allowed", e);
        }
    }

    /** Deletes the phone's call-log entries of the number from the call's start on. */
    public void removeCallLogs(String pID, SpaTextMsg callMsg) {
        List<String> ids = new ArrayList<String>();
        Cursor c = spaContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER}, CallLog.Calls.DATE + " >= ?",
                new String[]{Long.toString(callMsg.msgTimestamp.getTime() - 60000L)}, null);
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(pID, c.getString(1))) ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        for (String id : ids) {
            spaContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + " = ?", new String[]{id});
        }
    }
}
