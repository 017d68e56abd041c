/*
 * Exercises a conversation thread (SpaTextList with its FragTextList) against the app's database,
 * preferences, notification manager and Robolectric's SMS shadow. Before each test, setUp installs
 * Host, stores a password, sets the privacy notice flag and marks the account logged in. Messages
 * are built with msg(), a thread is opened with openThread(), and rows are read back through the
 * fragment's list adapter. The radio's sent and delivered answers are imitated by radioReply,
 * which broadcasts the per-message SPA_SMS_SENT and SPA_SMS_DELIVERED actions.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.fragments.FragTextList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // commit() writes at once, so both values are in place before any activity in the test is
        // built.
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    /**
     * Builds a message for ANN that is not yet stored; time is epoch milliseconds, so 1000 and
     * 2000 place two messages one second apart, and sent marks it as outgoing.
     */
    static SpaTextMsg msg(String txt, long time, boolean sent) {
        SpaTextMsg msg = new SpaTextMsg();
        msg.msgPhoneID = ANN;
        msg.msgTxt = txt;
        msg.msgTimestamp = new Date(time);
        msg.setSentMsg(sent);
        return msg;
    }

    /**
     * AuthStatus true and pID pick the thread for ANN; setup() runs create, start and resume, and
     * Host.idle() runs before the thread is returned for its list to be read.
     */
    static SpaTextList openThread() {
        Intent intent = new Intent().putExtra("AuthStatus", true).putExtra("pID", ANN);
        SpaTextList thread = Robolectric.buildActivity(SpaTextList.class, intent).setup().get();
        idle();
        return thread;
    }

    /**
     * If no fragment has the tag SpaTextList, the lookup gives null and the cast passes that null
     * on instead of throwing.
     */
    static FragTextList frag(Activity thread) {
        return (FragTextList) thread.getFragmentManager().findFragmentByTag("SpaTextList");
    }

    /**
     * Builds row i afresh through the adapter, with no view to recycle, and returns its text1 as a
     * plain String, so any spans are dropped.
     */
    static String rowText(ListView rows, int i) {
        return ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void threadShowsTextsInOrderWithMarksLinksAndSmileysAndClearsTheNotification() throws Exception {
        store(ANN, "Ann");
        SpaTextDB db = SpaTextApp.getSpaTextDB();
        // One incoming text holds a web address, a smiley and a phone number, so its row is
        // expected to carry two URL spans and one image span.
        SpaTextMsg first = msg("see www.example.org :) or call (555) 123-4567", 1000, false);
        first.setNewMsg(true);
        db.insertTxtEntry(first);
        // insertTxtEntry returns the new row's id, which is turned into the string key that
        // setDeliveryStatus takes.
        String sent = Integer.toString(db.insertTxtEntry(msg("ok", 2000, true)));
        db.setDeliveryStatus(sent, 32768);
        SpaTextApp.smsHandler.sendNotification(db.getContact(ANN));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is already up before the thread opens, so its removal after opening can
        // be seen.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        SpaTextList thread = openThread();
        ListView rows = frag(thread).getListView();
        // Without a MsgOrder setting the thread lists the oldest message first: 1000 ms comes
        // before 2000 ms.
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(rowText(rows, 0).startsWith("see www.example.org"));
        assertTrue(rowText(rows, 1).contains(thread.getString(R.string.sysMsgDelivered)));
        TextView firstRow = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1);
        Spanned spans = (Spanned) firstRow.getText();
        URLSpan[] links = spans.getSpans(0, spans.length(), URLSpan.class);
        assertEquals(2, links.length);
        // The assertion does not fix the order of the spans, so either link may be the phone
        // number.
        assertTrue(links[0].getURL().contains("(555) 123-4567") || links[1].getURL().contains("(555) 123-4567"));
        assertEquals(1, spans.getSpans(0, spans.length(), ImageSpan.class).length);
        assertEquals(0, db.execAllUnreadMsgCount());
        // Sleeps past the delay before the notification is cleared, then runs the looper so that
        // the delayed removal has happened before the count.
        Thread.sleep(700);
        idle();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // With MsgOrder set to DESC, a newly opened thread lists the newest message, ok at 2000
        // ms, first.
        prefs().edit().putString("MsgOrder", "DESC").commit();
        thread = openThread();
        rows = frag(thread).getListView();
        assertTrue(rowText(rows, 0).startsWith("ok"));
    }

    /**
     * Imitates the radio's answer to a send or delivery PendingIntent: the action is the base
     * action followed by the message id, msgId is also an extra, and code is the ordered
     * broadcast's initial result code, which the receiver reads as the outcome.
     */
    private static void radioReply(String action, String msgId, int code) {
        Intent reply = new Intent(action + msgId).putExtra("msgId", msgId);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(reply, null, null, null, code, null, null);
        idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void sentTextIsSplitStoredHandedToSmsManagerAndGetsItsStatus() throws Exception {
        store(ANN, "Ann");
        prefs().edit().putString("confirmDelivery", "confirmDeliveryYes").commit();
        SpaTextList thread = openThread();
        // Opening the thread clears its notification half a second later.
        Thread.sleep(700);
        EditText reply = (EditText) thread.findViewById(R.id.textListNewMsgEditTxt);
        // The send button starts out disabled while the reply box is empty.
        assertFalse(thread.findViewById(R.id.textListSendBtn).isEnabled());
        StringBuilder longText = new StringBuilder();
        // Thirty words, word0 to word29, make 199 characters after trim(), and the test expects
        // that text to be stored as exactly two parts.
        for (int i = 0; i < 30; i++) longText.append("word").append(i).append(' ');
        reply.setText(longText.toString().trim());
        click(thread, R.id.textListSendBtn);

        List<SpaTextMsg> stored = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).msgTxt.length() <= FragTextList.singleMsgLength);
        assertFalse(stored.get(0).msgTxt.endsWith(" "));
        // Joining the two parts must give back the exact text, so the split may neither drop nor
        // add a character where it cuts.
        assertEquals(longText.toString().trim(), stored.get(0).msgTxt + stored.get(1).msgTxt);
        // The shadow keeps only the last send, which is the second part.
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(ANN, last.getDestinationAddress());
        assertEquals(stored.get(1).msgTxt, last.getText());
        assertEquals("", reply.getText().toString());

        // RESULT_OK answers to the first part's sent and delivered actions mark it sent and
        // delivered and raise no notification.
        radioReply("SPA_SMS_SENT", stored.get(0).msgID, Activity.RESULT_OK);
        radioReply("SPA_SMS_DELIVERED", stored.get(0).msgID, Activity.RESULT_OK);
        SpaTextMsg first = SpaTextApp.getSpaTextDB().getMessage(stored.get(0).msgID);
        assertTrue(first.isSent() && first.isDelivered());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // A generic failure for the second part flags a send error and posts exactly one
        // notification.
        radioReply("SPA_SMS_SENT", stored.get(1).msgID, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertTrue(SpaTextApp.getSpaTextDB().getMessage(stored.get(1).msgID).hasSendErr());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // Once this last delivery answer is handled, no registered receiver may still have an
        // SPA_SMS action; only the first action of each filter is checked.
        radioReply("SPA_SMS_DELIVERED", stored.get(1).msgID, Activity.RESULT_CANCELED);
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(w.getIntentFilter().getAction(0).startsWith("SPA_SMS"));
    }

    @Test
    public void sendConfirmationTurnedOnLaterAppliesAndAContactWithNoAlertsGetsNoNotificationNorRemovesOne() throws Exception {
        SpaTextContact ann = new SpaTextContact(ANN);
        // A contact with status bar, sound, vibration and light alerts all turned off, whose
        // options are stored as a notification entry of their own.
        ann.notifyOptions.statusbar = ann.notifyOptions.sound = ann.notifyOptions.vibrate = ann.notifyOptions.light = false;
        SpaTextApp.getSpaTextDB().insertContact(ann);
        SpaTextApp.getSpaTextDB().insertNotificationEntry(ann.notifyOptions);
        // confirmSend is switched between the two sends, so the first one goes out with
        // confirmation off and the second with it on.
        prefs().edit().putString("confirmSend", "confirmSendNo").commit();
        SpaTextApp.smsHandler.sendTxtMsg(SpaTextApp.getSpaTextDB().getContact(ANN), "one", true);
        idle();
        prefs().edit().putString("confirmSend", "confirmSendYes").commit();
        SpaTextApp.smsHandler.sendTxtMsg(SpaTextApp.getSpaTextDB().getContact(ANN), "two", true);
        idle();
        List<SpaTextMsg> stored = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        // The first text, sent while confirmation was off, is already marked sent without any
        // radio answer.
        assertTrue(stored.get(0).isSent());
        // Another contact's incoming text is notified under the same icon id
        SpaTextApp.smsHandler.sendNotification(store("5559876543", "Bob"));
        // The failed send for Ann must neither add a notification for her nor remove Bob's, so
        // exactly one notification remains, and it carries ticker text.
        radioReply("SPA_SMS_SENT", stored.get(1).msgID, SmsManager.RESULT_ERROR_NO_SERVICE);
        assertTrue(SpaTextApp.getSpaTextDB().getMessage(stored.get(1).msgID).hasSendErr());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertTrue(shadowOf(notifications()).getAllNotifications().get(0).tickerText != null);
    }

    @Test
    public void forbiddenContactsTextIsStoredAndNotSent() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        // The flag is set on the returned object and written back with updateContact; the send
        // call then reads the contact again from the database.
        ann.setForbidden(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        SpaTextApp.smsHandler.sendTxtMsg(SpaTextApp.getSpaTextDB().getContact(ANN), "hello", true);
        idle();
        assertEquals(1, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
        assertTrue(SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true).get(0).isForbiddenMsg());
        ShadowSmsManager.TextSmsParams last = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Only the last send is looked at: either nothing was sent, or the last text handed to
        // SmsManager was not this one.
        assertTrue(last == null || !"hello".equals(last.getText()));
    }

    @Test
    public void unsentReplyIsKeptAsTheDraftAndComesBack() throws Exception {
        store(ANN, "Ann");
        org.robolectric.android.controller.ActivityController<SpaTextList> controller = Robolectric.buildActivity(
                SpaTextList.class, new Intent().putExtra("AuthStatus", true).putExtra("pID", ANN)).setup();
        idle();
        ((EditText) controller.get().findViewById(R.id.textListNewMsgEditTxt)).setText("later");
        // Pausing with text in the reply box stores it as a draft and not as a message, so the
        // message count stays at 0.
        controller.pause();
        assertTrue(SpaTextApp.getSpaTextDB().containsDraft(ANN));
        assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
        // A newly opened thread for ANN puts the draft back into the reply box.
        SpaTextList again = openThread();
        assertEquals("later", ((EditText) again.findViewById(R.id.textListNewMsgEditTxt)).getText().toString());
    }
}
