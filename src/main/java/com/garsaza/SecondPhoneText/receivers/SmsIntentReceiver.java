package com.garsaza.SecondPhoneText.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes in the texts that the messaging manager hands on. A text from a hidden contact is kept in
 * its thread and notified (a blocked contact's text is dropped, or kept marked as blocked when
 * the contact says so); either way it is kept from the other apps. Other texts pass on untouched.
 */
public class SmsIntentReceiver {

    /** True when the text is a hidden contact's, so the broadcast is to stop here. */
    public boolean onReceive(Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return false;
        // A long text arrives in parts, which are joined per sender.
        Map<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
        Map<String, Long> times = new LinkedHashMap<String, Long>();
        for (SmsMessage part : parts) {
            if (part == null || part.getOriginatingAddress() == null) continue;
            String from = part.getOriginatingAddress();
            if (!texts.containsKey(from)) {
                texts.put(from, new StringBuilder());
                times.put(from, part.getTimestampMillis());
            }
            texts.get(from).append(part.getMessageBody());
        }
        Context ctx = SpaTextApp.getContext();
        SharedPreferences settings = ctx.getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
        SpaTextDB db = SpaTextApp.getSpaTextDB();
        boolean abort = false;
        for (Map.Entry<String, StringBuilder> text : texts.entrySet()) {
            SpaTextDBConn conn = db.open(true);
            String phoneID = db.comparePhoneID(text.getKey());
            if (phoneID.length() > 0) {
                abort = true;
                SpaTextContact contact = db.getContact(phoneID);
                SpaTextMsg msg = new SpaTextMsg();
                msg.msgPhoneID = phoneID;
                msg.msgTxt = text.getValue().toString();
                msg.msgTimestamp = new Date(times.get(text.getKey()));
                msg.setReceivedMsg(true);
                if (!contact.isBlocked()) {
                    msg.setNewMsg(true);
                    db.insertTxtEntry(msg);
                    SpaTextApp.smsHandler.sendNotification(contact);
                    settings.edit().putInt(SpaTextConsts.receivedMsgCnt, settings.getInt(SpaTextConsts.receivedMsgCnt, 0) + 1).commit();
                } else {
                    if (contact.saveBlockedMsgs()) {
                        msg.setBlockedMsg(true);
                        db.insertTxtEntry(msg);
                    }
                    settings.edit().putInt(SpaTextConsts.blockedMsgCnt, settings.getInt(SpaTextConsts.blockedMsgCnt, 0) + 1).commit();
                }
            }
            db.close(conn);
        }
        return abort;
    }
}
