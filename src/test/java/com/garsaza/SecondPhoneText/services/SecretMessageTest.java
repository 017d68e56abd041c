/*
 * Tests secret-message setup and the SpaService polling that turns mails into texts, under
 * Robolectric with a GreenMail POP3 and SMTP server on fixed local ports. The setup screen is
 * driven by finding buttons by their label among the siblings of the ID field. Mail tests store
 * ANN as a spa contact and save a subscriber ID and code, and point the POP3 client at
 * localhost:3110. They send mail by SMTP on port 3025, start SpaService, and watch the database
 * message count to see which mails became texts.
 */
package com.garsaza.SecondPhoneText.services;

import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaPOP3Client;
import com.garsaza.SecondPhoneText.SpaSecretMsgSetup;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecretMessageTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.install();
        // Stores a password and logs the account in, so the setup activity opens without asking
        // for authentication.
        prefs().edit().putString("passwordTxt", "1234").commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    /**
     * The ID and the code share one edit field, so each value is typed there and then the button
     * with the matching label is clicked.
     */
    private static void typeAndClick(SpaSecretMsgSetup setup, String text, String button) {
        ((EditText) setup.findViewById(R.id.smsMySubIDEditTxt)).setText(text);
        clickText(setup, button);
    }

    /** Clicks the button that shows the given text. */
    private static void clickText(SpaSecretMsgSetup setup, String text) {
        // Only the ID field's parent is searched, so the buttons must share that parent. The first
        // TextView whose text matches exactly is clicked and the looper is idled. If nothing
        // matches, the test fails with the label as its message.
        android.view.ViewGroup root = (android.view.ViewGroup) setup.findViewById(R.id.smsMySubIDEditTxt).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TextView && ((TextView) root.getChildAt(i)).getText().toString().equals(text)) {
                root.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void subscriberIdAndCodeAreSavedShownAndRunTheService() throws Exception {
        store(ANN, "Ann");
        SpaSecretMsgSetup setup = Robolectric.buildActivity(SpaSecretMsgSetup.class).setup().get();
        // Opening the setup screen stops SpaService first.
        assertEquals(SpaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        typeAndClick(setup, "5550001111", "Save ID");
        typeAndClick(setup, "secret", "Save code");
        assertEquals("5550001111", prefs().getString("SubID", ""));
        assertEquals("secret", prefs().getString("SubCd", ""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SpaService.class.getName(), started.getComponent().getClassName());
        assertEquals(ANN, ((String[]) started.getExtras().get(SpaService.FROMID))[0]);

        clickText(setup, "Show ID");
        assertEquals("5550001111", ((EditText) setup.findViewById(R.id.smsMySubIDEditTxt)).getText().toString());
        clickText(setup, "Show code");
        assertEquals("secret", ((EditText) setup.findViewById(R.id.smsMySubIDEditTxt)).getText().toString());

        typeAndClick(setup, "", "Save ID");
        // Drains any further stopped-service records.
        while (shadowOf(app).getNextStoppedService() != null) { }
        // The default passed is true, so this passes only if false was actually written.
        assertTrue(!prefs().getBoolean("SubscriptionChecked", true));
    }

    /** Ann a hidden contact with secret messages, and the subscriber's box on GreenMail. */
    private static GreenMail mailbox() {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setSpaId(true);
        SpaTextApp.getSpaTextDB().updateContact(ann);
        // The POP3 host and port preferences send the app's client to GreenMail. The mailbox user
        // is the subscriber ID at the mail domain, with the code as its password.
        prefs().edit().putString("SubID", "5550001111").putString("SubCd", "secret")
                .putString(SpaPOP3Client.POP3_HOST_KEY, "localhost").putInt(SpaPOP3Client.POP3_PORT_KEY, 3110).commit();
        GreenMail mail = new GreenMail(new ServerSetup[]{new ServerSetup(3110, "localhost", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(3025, "localhost", ServerSetup.PROTOCOL_SMTP)});
        mail.start();
        mail.setUser("5550001111@garsaza.com", "5550001111@garsaza.com", "secret");
        return mail;
    }

    private static ServiceController<SpaService> poll() {
        // Starts SpaService with a WAITTIME of 100 through onStartCommand, so polling begins right
        // away.
        return Robolectric.buildService(SpaService.class, new Intent().putExtra(SpaService.WAITTIME, 100L)).create().startCommand(0, 1);
    }

    private static int texts(int atLeast) throws Exception {
        // Waits up to 30 × 50 ms, or 1.5 s, for the count to reach atLeast. It then always waits a
        // further 500 ms, so an unexpected extra text has time to appear. Passing a higher atLeast
        // than the expected result makes the helper wait the full time before returning.
        for (int i = 0; i < 30 && SpaTextApp.getSpaTextDB().execMsgCount(ANN) < atLeast; i++) Thread.sleep(50);
        Thread.sleep(500);
        return SpaTextApp.getSpaTextDB().execMsgCount(ANN);
    }

    @Test
    public void pollingStopsWithItsService() throws Exception {
        GreenMail mail = mailbox();
        try {
            ServiceController<SpaService> service = poll();
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "first", "", mail.getSmtp().getServerSetup());
            assertEquals(1, texts(1));
            service.destroy();
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "second", "", mail.getSmtp().getServerSetup());
            assertEquals(1, texts(2));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void servicesStartedTogetherStoreEachMailOnce() throws Exception {
        GreenMail mail = mailbox();
        try {
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "once", "", mail.getSmtp().getServerSetup());
            ServiceController<SpaService> first = poll();
            ServiceController<SpaService> second = poll();
            assertEquals(1, texts(2));
            first.destroy();
            second.destroy();
        } finally {
            mail.stop();
        }
    }

    @Test
    public void aRestartWithoutIntentPollsAndAlertsFollowTheContactsOptions() throws Exception {
        GreenMail mail = mailbox();
        try {
            SpaTextNotification options = SpaTextApp.getSpaTextDB().getNotification(ANN);
            options.statusbar = false;
            // Writes the changed options back, so the service reads them for ANN.
            SpaTextApp.getSpaTextDB().insertNotificationEntry(options);
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "quiet", "", mail.getSmtp().getServerSetup());
            ServiceController<SpaService> service = Robolectric.buildService(SpaService.class).create();
            service.get().onStartCommand(null, 0, 1);
            assertEquals(1, texts(1));
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            assertNotNull(shadowOf(nm).getAllNotifications().get(0).getSmallIcon());
            service.destroy();

            options.sound = options.vibrate = options.light = false;
            SpaTextApp.getSpaTextDB().insertNotificationEntry(options);
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "silent", "", mail.getSmtp().getServerSetup());
            ServiceController<SpaService> again = poll();
            assertEquals(2, texts(2));
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            again.destroy();
        } finally {
            mail.stop();
        }
    }

    @Test
    public void mailFromAHiddenContactBecomesATextWithANotificationAndOtherMailIsLeft() throws Exception {
        GreenMail mail = mailbox();
        try {
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", ANN + "@garsaza.com", "meet at noon", "", mail.getSmtp().getServerSetup());
            GreenMailUtil.sendTextEmail("5550001111@garsaza.com", "stranger@example.org", "not hidden", "", mail.getSmtp().getServerSetup());

            ServiceController<SpaService> service = Robolectric.buildService(SpaService.class,
                    new Intent().putExtra(SpaService.WAITTIME, 60000L)).create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits up to five seconds for the first notification before checking the database.
            for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(50);
            List<SpaTextMsg> thread = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
            assertEquals(1, thread.size());
            assertEquals("meet at noon", thread.get(0).msgTxt);
            // The mail from an address that is not a stored contact must leave no text under
            // "stranger".
            assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount("stranger"));
            Notification shown = shadowOf(nm).getAllNotifications().get(0);
            assertEquals(app.getString(R.string.statusNotificationTitle), shadowOf(shown).getContentTitle().toString());
            assertEquals(app.getString(R.string.statusNotificationText), shadowOf(shown).getContentText().toString());
            service.destroy();
        } finally {
            mail.stop();
        }
    }
}
