/*
 * Holds one thread row, namely id, text, time, phone id, flag bits and network name, and carries
 * it between components as a Parcelable. Each setter turns one bit of msgFlgs on or off and each
 * getter tests it, so flags combine freely; setSentMsg is the only setter that ties two bits
 * together. The three layout fields are left out of the parcel.
 */
package com.garsaza.SecondPhoneText;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One row of a hidden thread: a text, a draft or a call-log entry. Its kind and status are bits
 * of msgFlgs. The send and delivery statuses that SpaTextSMSHandler stores (16384 sent, 65 send
 * error, 32768 delivered, 65537 delivery error, 0 unknown) are combinations of these bits.
 */
public class SpaTextMsg implements Parcelable {

    /**
     * Each flag is a distinct single bit, from 0x01 to 0x20000, so any set of them fits in msgFlgs
     * and one can change without touching the others.
     */
    public static final int SENT_MSG_FLG = 0x01;
    public static final int RECEIVED_MSG_FLG = 0x02;
    public static final int NEW_MSG_FLG = 0x04;
    public static final int DRAFT_MSG_FLG = 0x08;
    public static final int FORBIDDEN_MSG_FLG = 0x10;
    public static final int BLOCKED_MSG_FLG = 0x20;
    public static final int SEND_ERR_FLG = 0x40;
    public static final int EMSG_FLG = 0x80;
    public static final int LOCKED_MSG_FLG = 0x100;
    public static final int INFO_MSG_FLG = 0x200;
    public static final int CALL_LOG_FLG = 0x400;
    public static final int CALL_LOG_OUTGOING_FLG = 0x800;
    public static final int CALL_LOG_MISSED_FLG = 0x1000;
    public static final int CALL_LOG_BLOCKED_FLG = 0x2000;
    public static final int SENT_FLG = 0x4000;
    public static final int DELIVERED_FLG = 0x8000;
    public static final int DELIVERY_ERR_FLG = 0x10000;
    public static final int CALL_LOG_INCOMING_FLG = 0x20000;

    /**
     * SEND_STATUS_MASK is 0x4040 and DELIVERY_STATUS_MASK is 0x18000; ANDing msgFlgs with one
     * keeps only that status's bits.
     */
    public static final int SEND_STATUS_MASK = SENT_FLG | SEND_ERR_FLG;
    public static final int DELIVERY_STATUS_MASK = DELIVERED_FLG | DELIVERY_ERR_FLG;

    public String msgID = "";
    public String msgTxt = "";
    public Date msgTimestamp = new Date();
    public String msgPhoneID = "";
    /**
     * Starting at 0, a new message is neither sent nor received until one of those setters runs.
     */
    public int msgFlgs = 0;
    public String networkName = "";

    // Row placement in a run of messages from one side, set by the thread view.
    public boolean startResponse = true;
    public boolean endResponse = true;
    public boolean noMessages = false;

    public SpaTextMsg() {
    }

    /**
     * True only when every bit of flg is set; for the single-bit flags passed in this class that
     * tests the one bit.
     */
    private boolean hasFlg(int flg) {
        return (msgFlgs & flg) == flg;
    }

    /**
     * Sets or clears the bits of flg and keeps the rest: msgFlgs 0x06 becomes 0x02 after
     * setFlg(0x04, false) and 0x07 after setFlg(0x01, true).
     */
    private void setFlg(int flg, boolean on) {
        if (on)
            msgFlgs = msgFlgs | flg;
        else
            msgFlgs = msgFlgs & (~flg);
    }

    /**
     * Sent and received are kept opposite: setting one clears the other, so after either setter
     * exactly one of the two bits is on.
     */
    public void setSentMsg(boolean sent) {
        setFlg(SENT_MSG_FLG, sent);
        setFlg(RECEIVED_MSG_FLG, !sent);
    }

    public boolean isSentMsg() {
        return hasFlg(SENT_MSG_FLG);
    }

    /**
     * Passes the negation on, so setReceivedMsg(false) marks the message sent, not merely not
     * received.
     */
    public void setReceivedMsg(boolean received) {
        setSentMsg(!received);
    }

    public boolean isReceivedMsg() {
        return hasFlg(RECEIVED_MSG_FLG);
    }

    public void setNewMsg(boolean newMsg) {
        setFlg(NEW_MSG_FLG, newMsg);
    }

    public boolean isNewMsg() {
        return hasFlg(NEW_MSG_FLG);
    }

    public void setDraftMsg(boolean draft) {
        setFlg(DRAFT_MSG_FLG, draft);
    }

    public boolean isDraftMsg() {
        return hasFlg(DRAFT_MSG_FLG);
    }

    public void setForbiddenMsg(boolean forbidden) {
        setFlg(FORBIDDEN_MSG_FLG, forbidden);
    }

    public boolean isForbiddenMsg() {
        return hasFlg(FORBIDDEN_MSG_FLG);
    }

    public void setBlockedMsg(boolean blocked) {
        setFlg(BLOCKED_MSG_FLG, blocked);
    }

    public boolean isBlockedMsg() {
        return hasFlg(BLOCKED_MSG_FLG);
    }

    public void setEmsgFlg(boolean emsg) {
        setFlg(EMSG_FLG, emsg);
    }

    public boolean isEmsg() {
        return hasFlg(EMSG_FLG);
    }

    public boolean isLockedMsg() {
        return hasFlg(LOCKED_MSG_FLG);
    }

    public void setInfoMsg(boolean info) {
        setFlg(INFO_MSG_FLG, info);
    }

    public boolean isInfoMsg() {
        return hasFlg(INFO_MSG_FLG);
    }

    /**
     * SENT_FLG is the send-status bit, apart from SENT_MSG_FLG, which marks the message's
     * direction.
     */
    public void setSentFlg(boolean sent) {
        setFlg(SENT_FLG, sent);
    }

    public boolean isSent() {
        return hasFlg(SENT_FLG);
    }

    public void setSendErr(boolean err) {
        setFlg(SEND_ERR_FLG, err);
    }

    public boolean hasSendErr() {
        return hasFlg(SEND_ERR_FLG);
    }

    public boolean isDelivered() {
        return hasFlg(DELIVERED_FLG);
    }

    public boolean hasDeliveryErr() {
        return hasFlg(DELIVERY_ERR_FLG);
    }

    public void setCallLog(boolean callLog) {
        setFlg(CALL_LOG_FLG, callLog);
    }

    public boolean isCallLog() {
        return hasFlg(CALL_LOG_FLG);
    }

    /**
     * The direction bits are independent, so setting outgoing does not clear incoming;
     * SpaTextCallLog.setCallDialed sets both.
     */
    public void setCallLogOutgoing(boolean outgoing) {
        setFlg(CALL_LOG_OUTGOING_FLG, outgoing);
    }

    public boolean isCallLogOutgoing() {
        return hasFlg(CALL_LOG_OUTGOING_FLG);
    }

    public void setCallLogIncoming(boolean incoming) {
        setFlg(CALL_LOG_INCOMING_FLG, incoming);
    }

    public boolean isCallLogIncoming() {
        return hasFlg(CALL_LOG_INCOMING_FLG);
    }

    public void setCallLogMissed(boolean missed) {
        setFlg(CALL_LOG_MISSED_FLG, missed);
    }

    public boolean isCallLogMissed() {
        return hasFlg(CALL_LOG_MISSED_FLG);
    }

    public void setCallLogBlocked(boolean blocked) {
        setFlg(CALL_LOG_BLOCKED_FLG, blocked);
    }

    public boolean isCallLogBlocked() {
        return hasFlg(CALL_LOG_BLOCKED_FLG);
    }

    public void setNetworkName(String name) {
        networkName = name;
    }

    public String getNetworkName() {
        return networkName;
    }

    /**
     * These helpers wrap text in a pair of HTML tags and leave the text unchanged:
     * makeSmall("9:41") gives "<small>9:41</small>". They read no field of the message.
     */
    public String makeBold(String text) {
        return "<b>" + text + "</b>";
    }

    public String makeItalic(String text) {
        return "<i>" + text + "</i>";
    }

    public String makeSmall(String text) {
        return "<small>" + text + "</small>";
    }

    public String makeBig(String text) {
        return "<big>" + text + "</big>";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes six fields in a fixed order that createFromParcel reads back in the same order, so
     * both sides must change together. The timestamp goes as epoch milliseconds and so must not be
     * null here.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(msgID);
        out.writeString(msgTxt);
        out.writeLong(msgTimestamp.getTime());
        out.writeString(msgPhoneID);
        out.writeInt(msgFlgs);
        out.writeString(networkName);
    }

    public static final Parcelable.Creator<SpaTextMsg> CREATOR = new Parcelable.Creator<SpaTextMsg>() {
        public SpaTextMsg createFromParcel(Parcel in) {
            // Starts from a fresh message, so the three fields that are not parcelled come back as
            // their defaults: true, true and false.
            SpaTextMsg msg = new SpaTextMsg();
            msg.msgID = in.readString();
            msg.msgTxt = in.readString();
            msg.msgTimestamp = new Date(in.readLong());
            msg.msgPhoneID = in.readString();
            msg.msgFlgs = in.readInt();
            msg.networkName = in.readString();
            return msg;
        }

        public SpaTextMsg[] newArray(int size) {
            return new SpaTextMsg[size];
        }
    };
}
