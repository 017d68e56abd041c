package com.garsaza.SecondPhoneText.receivers;

import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiveTest {

    private int otherAppGot;

    @Before
    public void setUp() throws Exception {
        Host.install();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                otherAppGot++;
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /** An SMS-DELIVER PDU as the radio hands it over: 7-bit text from an unknown-type number. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0x00);
        out.write(0x00);
        byte[] scts = {0x52, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00};
        out.write(scts, 0, scts.length);
        out.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) {
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) {
                out.write(acc & 0xff);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) out.write(acc & 0xff);
        return out.toByteArray();
    }

    private void phoneDelivers(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu(from, text)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, null);
        idle();
    }

    private static int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void hiddenContactsTextIsStoredKeptFromOtherAppsCountedAndNotified() throws Exception {
        store(ANN, "Ann");
        phoneDelivers(ANN, "hello there");
        List<SpaTextMsg> thread = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(1, thread.size());
        assertEquals("hello there", thread.get(0).msgTxt);
        assertTrue(thread.get(0).isReceivedMsg() && thread.get(0).isNewMsg());
        assertEquals(0, otherAppGot);
        assertEquals(1, prefs().getInt("receivedMsgCnt", 0));
        assertEquals(1, notifications());
    }

    @Test
    public void othersTextsPassOnUntouched() throws Exception {
        store(ANN, "Ann");
        phoneDelivers("5559990000", "not hidden");
        assertEquals(1, otherAppGot);
        assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount("5559990000"));
        assertEquals(0, notifications());
    }

    @Test
    public void stealthModeNotifiesNothing() throws Exception {
        store(ANN, "Ann");
        prefs().edit().putString("NotifyMode", "Stealth").commit();
        phoneDelivers(ANN, "quiet");
        assertEquals(1, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
        assertEquals(0, notifications());
    }

    @Test
    public void blockedContactsTextIsDroppedOrKeptAsTheContactSays() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setBlocked(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        phoneDelivers(ANN, "dropped");
        assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
        assertEquals(0, otherAppGot);
        ann.setSaveBlockedMsgs(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        phoneDelivers(ANN, "kept");
        List<SpaTextMsg> thread = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(1, thread.size());
        assertTrue(thread.get(0).isBlockedMsg());
        assertEquals(2, prefs().getInt("blockedMsgCnt", 0));
        assertEquals(0, notifications());
    }
}
