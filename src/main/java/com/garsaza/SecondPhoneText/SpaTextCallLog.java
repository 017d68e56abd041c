/*
 * Wraps one SpaTextMsg flagged as a call-log entry and moves it through a call's stages by
 * changing its flags and text: reset at the start, then dialled, answered or completed.
 * getParcelMsg hands out that same message object, so later changes show in anything holding it.
 * It travels as a Parcelable carrying only that message.
 */
package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garsaza.SecondPhoneText.data.SpaTextContact;

import java.util.Date;

/**
 * A call of a hidden contact, kept as a call-log row of its thread. A call counts as missed until
 * it is picked up or dialled; a missed call is new until its thread is read.
 */
public class SpaTextCallLog implements Parcelable {

    private SpaTextMsg callMsg;

    public SpaTextCallLog(SpaTextMsg msg) {
        callMsg = msg;
    }

    /**
     * Replaces the message with a new one dated now, whose timestamp is the call's start for
     * setCallCompleted and for CallLogManager.removeCallLogs; the entry starts missed and new,
     * with the missed-call text.
     */
    public void resetCallLog(SpaTextContact contact, Context ctx) {
        callMsg = new SpaTextMsg();
        callMsg.msgPhoneID = contact.phoneID;
        callMsg.msgTimestamp = new Date();
        callMsg.setCallLog(true);
        setCallLogMissed(true);
        callMsg.msgTxt = ctx.getString(R.string.callLogMissedTxt);
    }

    /**
     * Changes only the direction bits and the text; the missed and new bits set by resetCallLog
     * stay as they are.
     */
    public void setCallDialed(SpaTextContact contact, Context ctx) {
        callMsg.setCallLogOutgoing(true);
        callMsg.setCallLogIncoming(false);
        callMsg.msgTxt = ctx.getString(R.string.callLogDialedTxt);
    }

    public void setCallLogIncoming(boolean incoming) {
        callMsg.setCallLogIncoming(incoming);
    }

    public boolean isCallLogIncoming() {
        return callMsg.isCallLogIncoming();
    }

    /**
     * Clearing missed also clears new, as setCallLogMissed ties the two together.
     */
    public void setCallAnswered(SpaTextContact contact, Context ctx) {
        setCallLogMissed(false);
        callMsg.msgTxt = ctx.getString(R.string.callLogAnsweredTxt);
    }

    public void setCallLogBlocked(boolean blocked) {
        callMsg.setCallLogBlocked(blocked);
    }

    /**
     * Keeps NEW_MSG_FLG equal to the missed bit, so a missed call shows as unread and an answered
     * one does not.
     */
    public void setCallLogMissed(boolean missed) {
        callMsg.setCallLogMissed(missed);
        callMsg.setNewMsg(missed);
    }

    public boolean isCallLogMissed() {
        return callMsg.isCallLogMissed();
    }

    /** Adds the call's length, from its start to now, to the entry's text. */
    public void setCallCompleted(SpaTextContact contact, Context ctx) {
        // Whole seconds since the start, truncated: a call started 125,900 ms ago gives 125,
        // passed with the current text as 2 minutes and 5 seconds to the callLogCompletedTxt
        // format.
        long seconds = (System.currentTimeMillis() - callMsg.msgTimestamp.getTime()) / 1000;
        callMsg.msgTxt = ctx.getString(R.string.callLogCompletedTxt, callMsg.msgTxt, seconds / 60, seconds % 60);
    }

    public String getPhoneID() {
        return callMsg.msgPhoneID;
    }

    /**
     * Returns the wrapped message itself, not a copy.
     */
    public SpaTextMsg getParcelMsg() {
        return callMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the message as a nested Parcelable; createFromParcel reads it back with
        // SpaTextMsg's class loader so that class can be found.
        out.writeParcelable(callMsg, flags);
    }

    public static final Parcelable.Creator<SpaTextCallLog> CREATOR = new Parcelable.Creator<SpaTextCallLog>() {
        public SpaTextCallLog createFromParcel(Parcel in) {
            return new SpaTextCallLog((SpaTextMsg) in.readParcelable(SpaTextMsg.class.getClassLoader()));
        }

        public SpaTextCallLog[] newArray(int size) {
            return new SpaTextCallLog[size];
        }
    };
}
