package com.garsaza.SecondPhoneText.receivers;

import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.garsaza.SecondPhoneText.CallLogMonitor;
import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.TableProvider;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.ui.SpaTextDecoyIncomingCall;
import com.garsaza.SecondPhoneText.ui.SpaTextList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private Application app;
    private TelephonyManager phone;
    private TableProvider phoneLog;

    @Before
    public void setUp() throws Exception {
        app = Host.install();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        phoneLog = TableProvider.register(CallLog.AUTHORITY);
    }

    /** Runs the call-log service for each start the app asked for, as the system would. */
    private int runCallLogMonitor() {
        int runs = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (!CallLogMonitor.class.getName().equals(started.getComponent().getClassName())) continue;
            Robolectric.buildService(CallLogMonitor.class, started).create().startCommand(0, 1);
            runs++;
        }
        return runs;
    }

    private void phoneLogs(String number) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        phoneLog.insert(CallLog.Calls.CONTENT_URI, row);
    }

    private int phoneLogRows() {
        Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void phoneState(int state, String number) {
        shadowOf(phone).setCallState(state, number);
        Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        new CallIntentReceiver().onReceive(app, broadcast);
        idle();
        runCallLogMonitor();
    }

    @Test
    public void callFromTheThreadIsKeptOnceInTheHiddenLogRemovedFromThePhoneLogAndReturnsHome() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setKeepCallLogs(true);
        ann.setCallLogDelete(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        SpaTextList thread = Robolectric.buildActivity(SpaTextList.class,
                new Intent().putExtra("AuthStatus", true).putExtra("pID", ANN)).setup().get();
        thread.callContact(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ANN, call.getDataString());

        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, ANN);
        phoneLogs(ANN);
        phoneLogs("5550001111");
        phoneState(TelephonyManager.CALL_STATE_IDLE, ANN);
        List<SpaTextMsg> hidden = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(1, hidden.size());
        assertTrue(hidden.get(0).isCallLog() && hidden.get(0).isCallLogOutgoing() && !hidden.get(0).isCallLogMissed());
        assertEquals(1, phoneLogRows());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(com.garsaza.SecondPhoneText.ui.SpaTextDecoyHome.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void blockedContactsCallIsEndedMissedCountedAndNotified() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setCallBlock(true);
        ann.setKeepBlockedCallLogs(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        phoneState(TelephonyManager.CALL_STATE_RINGING, ANN);
        phoneLogs(ANN);
        phoneState(TelephonyManager.CALL_STATE_IDLE, ANN);
        List<SpaTextMsg> hidden = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(1, hidden.size());
        assertTrue(hidden.get(0).isCallLogMissed() && hidden.get(0).isCallLogBlocked());
        assertEquals(1, SpaTextApp.getSpaTextDB().execNewMsgCount(ANN)[1]);
        assertEquals(0, phoneLogRows());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aMissedCallsListenerStopsSoTheNextCallIsLoggedOnlyForItsContact() throws Exception {
        for (String number : new String[]{ANN, "5550002222"}) {
            SpaTextContact contact = store(number, number);
            contact.setKeepCallLogs(true);
            contact.setCallLogDelete(true);
            SpaTextApp.getSpaTextDB().updateContact(contact);
        }
        phoneState(TelephonyManager.CALL_STATE_RINGING, ANN);
        phoneState(TelephonyManager.CALL_STATE_IDLE, ANN);
        phoneState(TelephonyManager.CALL_STATE_RINGING, "5550002222");
        phoneState(TelephonyManager.CALL_STATE_OFFHOOK, "5550002222");
        phoneState(TelephonyManager.CALL_STATE_IDLE, "5550002222");
        List<SpaTextMsg> annLog = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(1, annLog.size());
        assertTrue(annLog.get(0).isCallLogMissed());
        assertEquals(1, SpaTextApp.getSpaTextDB().execTxtQuerySQL("5550002222", true).size());
    }

    @Test
    public void hiddenContactsRingingCallIsCoveredAndTheCoverCloses() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setCallHide(true);
        ann.setCallLogDelete(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        phoneState(TelephonyManager.CALL_STATE_RINGING, ANN);
        Intent cover = shadowOf(app).getNextStartedActivity();
        assertEquals(SpaTextDecoyIncomingCall.class.getName(), cover.getComponent().getClassName());
        SpaTextDecoyIncomingCall screen = Robolectric.buildActivity(SpaTextDecoyIncomingCall.class, cover).setup().get();
        for (int i = 0; i < 40 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void othersAndEmptyNumbersAreNotFollowed() throws Exception {
        store(ANN, "Ann");
        phoneState(TelephonyManager.CALL_STATE_RINGING, "5559990000");
        Intent noNumber = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, (String) null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        new CallIntentReceiver().onReceive(app, noNumber);
        assertEquals(0, runCallLogMonitor());
    }

    @Test
    public void bootSetsTheCallMonitorsUpAgain() throws Exception {
        new CallIntentReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallLogMonitor.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra(CallLogMonitor.RESET_LISTENERS));
    }
}
