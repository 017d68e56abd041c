/*
 * Exercises the app's server-backed messaging end to end under Robolectric, against an in-process
 * EmsgServer that is started fresh for each test and reached through the server URL preference.
 * Tests drive real activities and services, then move the work along by hand. Started service
 * intents are pulled from the shadow application and run through GCMNotificationIntentService or
 * SendPushIntentService, and idle() runs pending main-looper work. Asynchronous steps are awaited
 * with waitFor. Other phones are simulated by posting straight to the server's register and
 * send_message endpoints, so assertions can compare the server's user records with what the app
 * saved in shared preferences.
 */
package com.garsaza.SecondPhoneText.services;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.ContactNetworkAdapter;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.ui.ActContactList;
import com.garsaza.SecondPhoneText.ui.ActContactSetup;
import com.garsaza.SecondPhoneText.ui.SpaTextHmtNetworkOptions;
import com.garsaza.SecondPhoneText.ui.SpaTextList;

import emsgserver.EmsgServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class EmsgTest {

    /**
     * Handles used for this device's own number and for the other user's number throughout the
     * tests.
     */
    static final String ME = "+15550001111";
    static final String BOB = "+15550002222";

    private Application app;
    private EmsgServer server;

    /**
     * Runs before every test: it installs the app host, starts a new server, stores a password,
     * the accepted privacy notice and the server's URL, then marks the account logged in so
     * authenticated activities open normally. commit() writes synchronously, so the values are in
     * place before any activity reads them.
     */
    @Before
    public void setUp() throws Exception {
        app = Host.install();
        server = new EmsgServer();
        server.start();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true)
                .putString(GCMController.SERVER_URL_KEY, server.url()).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    @After
    public void tearDown() {
        // Stops the per-test server started in setUp so the next test gets its own.
        server.stop();
    }

    /** Hands each push the device received to the push service, as the wakeful receiver starts it. */
    private int deliverPushes() {
        // The loop drains the whole queue of started services. Intents for any other service are
        // consumed and dropped, so later checks cannot see them. Each matching intent gets a
        // freshly created service whose onHandleIntent runs synchronously on this thread. The
        // returned count lets callers assert how many pushes arrived; for example, it is 0 after a
        // refused registration.
        int handled = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (!GCMNotificationIntentService.class.getName().equals(started.getComponent().getClassName())) continue;
            GCMNotificationIntentService service = Robolectric.buildService(GCMNotificationIntentService.class, started).create().get();
            service.onHandleIntent(started);
            handled++;
        }
        // Runs main-looper work the handler posted, such as toasts or screen updates.
        idle();
        return handled;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Checks the condition once, then up to 100 more times at 50 ms apart, for about five
        // seconds in all. It idles the main looper between checks so callbacks posted from
        // background threads can complete. If the condition never holds, the test fails through
        // assertTrue.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 100 && !met; i++) {
            Thread.sleep(50);
            idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Another phone with the app registers with the server. */
    private void otherUser(String handle, String password) throws Exception {
        // Posts a form-encoded registration directly to the server under the fixed registration id
        // other-phone. The handle is URL-encoded but the password is not, so passwords given here
        // must already be URL-safe. Reading the input stream sends the request and waits for the
        // reply.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "register").openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write("handle=" + URLEncoder.encode(handle, "UTF-8") + "&password=" + password + "&regId=other-phone");
        wr.close();
        conn.getInputStream().close();
    }

    private void setUpEmessaging() throws Exception {
        // Turns messaging on through the network options screen with ME as the handle. It then
        // waits until the server holds a record for ME and a service start is queued, and hands
        // that start on with deliverPushes.
        SpaTextHmtNetworkOptions options = Robolectric.buildActivity(SpaTextHmtNetworkOptions.class).setup().get();
        ((CheckBox) options.findViewById(R.id.hmtNetworkEnableChk)).setChecked(true);
        ((EditText) options.findViewById(R.id.hmtNetworkPhoneEditTxt)).setText(ME);
        // The save handler is called directly with a null view instead of clicking the save
        // button.
        options.saveNetworkOptions(null);
        waitFor(() -> server.users.containsKey(ME) && shadowOf(app).peekNextStartedService() != null);
        deliverPushes();
    }

    @Test
    public void setupRegistersTheHandleWithTheRegistrationIdAndStoresTheResult() throws Exception {
        setUpEmessaging();
        assertTrue(prefs().getBoolean("emsg_enable", false));
        assertEquals(ME, prefs().getString("user_phone_number", ""));
        assertEquals(server.users.get(ME).regId, prefs().getString("regId", ""));
        assertEquals(server.users.get(ME).userId, prefs().getString("me_user", ""));
        assertTrue(prefs().getBoolean("registered", false));
        assertEquals(ActContactList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private SpaTextHmtNetworkOptions saveHandle(String handle) throws Exception {
        // Like setUpEmessaging, but it waits for the options activity to finish instead of for a
        // server record, because in the tests that use it ME is already registered. It returns the
        // activity for further checks.
        SpaTextHmtNetworkOptions options = Robolectric.buildActivity(SpaTextHmtNetworkOptions.class).setup().get();
        ((CheckBox) options.findViewById(R.id.hmtNetworkEnableChk)).setChecked(true);
        ((EditText) options.findViewById(R.id.hmtNetworkPhoneEditTxt)).setText(handle);
        options.saveNetworkOptions(null);
        waitFor(() -> options.isFinishing() && shadowOf(app).peekNextStartedService() != null);
        deliverPushes();
        return options;
    }

    @Test
    public void takenHandleGivesOnlyTheTakenMessageAndIsNotKeptOrRetried() throws Exception {
        otherUser(ME, "someone-else");
        saveHandle(ME);
        assertEquals(app.getString(R.string.actRegisterUsernameTaken), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.hmtNetworkRegisteredTxt)));
        assertFalse(prefs().getBoolean("registered", false));
        assertEquals("", prefs().getString("user_phone_number", ""));
        // Opening the contact list with AuthStatus set gives any retry a chance to start. The
        // sleep and idle let background work settle before the pushes are counted, and the count
        // must be zero.
        Robolectric.buildActivity(ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup();
        Thread.sleep(300);
        idle();
        assertEquals(0, deliverPushes());
    }

    @Test
    public void registeredHandleLogsItsOwnerIn() throws Exception {
        // ME is registered with "1234", the same password setUp stores, so the app's registration
        // should log into the existing account and save that account's user id as me_user.
        otherUser(ME, "1234");
        saveHandle(ME);
        assertEquals(server.users.get(ME).userId, prefs().getString("me_user", ""));
        assertTrue(prefs().getBoolean("registered", false));
        assertEquals(ME, prefs().getString("user_phone_number", ""));
    }

    /**
     * Registers a package named GCMController.GMS_PACKAGE with the shadow package manager. The
     * contact-list startup tests call this before opening the list.
     */
    private void installGms() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = GCMController.GMS_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    @Test
    public void anUpdateAnswerWithoutItsListOpensNothing() throws Exception {
        // A one-element array lets the handler, which runs on the stub server's thread, set a flag
        // that the test thread polls.
        final boolean[] asked = {false};
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL preference.
        com.sun.net.httpserver.HttpServer errors = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        errors.createContext("/", exchange -> {
            byte[] out = "{\"error\":\"busy\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
            asked[0] = true;
        });
        errors.start();
        try {
            installGms();
            // Replaces the EmsgServer URL stored in setUp, so the app's requests reach the stub.
            prefs().edit().putString(GCMController.SERVER_URL_KEY, "http://localhost:" + errors.getAddress().getPort() + "/").commit();
            Robolectric.buildActivity(ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup();
            waitFor(() -> asked[0]);
            // After the answer arrives, the extra sleep and idle give the app time to act on it
            // before the started activities are checked.
            Thread.sleep(300);
            idle();
            // Drains every started activity; if any one of them is the network options screen, the
            // test fails.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
                assertFalse(SpaTextHmtNetworkOptions.class.getName().equals(started.getComponent().getClassName()));
        } finally {
            errors.stop(0);
        }
    }

    @Test
    public void firstListAfterAnUpdateTellsTheServerAndOpensTheNetworkOptions() throws Exception {
        installGms();
        otherUser(ME, "1234");
        prefs().edit().putString("user_phone_number", ME).commit();
        Robolectric.buildActivity(ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup();
        waitFor(() -> server.users.get(ME).userId.equals(prefs().getString("me_user", "")));
        boolean opened = false;
        // Other activities can be started as well, so every queued start is drained and opened
        // records whether any of them was the options screen.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            opened |= SpaTextHmtNetworkOptions.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(opened);
        assertEquals(server.users.get(ME).regId, prefs().getString("regId", ""));
    }

    /**
     * Registers this device and BOB, stores BOB as a local contact, ticks the messaging box on
     * BOB's setup screen and saves. It returns BOB's contact as reread from the database.
     */
    private SpaTextContact linkBob() throws Exception {
        setUpEmessaging();
        otherUser(BOB, "bob");
        store(BOB, "Bob");
        ActContactSetup setup = Robolectric.buildActivity(ActContactSetup.class, new Intent().putExtra("pID", BOB)).setup().get();
        ((CheckBox) setup.findViewById(R.id.contactSetupEmsgCheckBox)).setChecked(true);
        click(setup, R.id.contactSetupSaveBtn);
        // deliverPushes runs inside the condition, so each poll hands on the pushes queued so far.
        // The wait ends on the first poll that delivers at least one.
        waitFor(() -> deliverPushes() > 0);
        return SpaTextApp.getSpaTextDB().getContact(BOB);
    }

    @Test
    public void linkedContactBecomesLinkedAndRepliesGoOverTheServerOnlyWithEmessagingOn() throws Exception {
        SpaTextContact bob = linkBob();
        assertTrue(bob.isSpaId() && bob.isSpaIdLinked());
        assertEquals(server.users.get(BOB).userId, bob.contactNetworkData.getNetworkId());

        SpaTextList thread = Robolectric.buildActivity(SpaTextList.class, new Intent().putExtra("AuthStatus", true).putExtra("pID", BOB)).setup().get();
        idle();
        // With emsg_enable off, sending goes out as an SMS, seen through the shadow SmsManager's
        // last sent text.
        prefs().edit().putBoolean("emsg_enable", false).commit();
        ((EditText) thread.findViewById(R.id.textListNewMsgEditTxt)).setText("by text");
        click(thread, R.id.textListSendBtn);
        assertEquals("by text", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // After turning emsg_enable back on, the same screen sends through the server. The last
        // SMS must still be "by text" while the server's undelivered map for BOB holds the new
        // text.
        prefs().edit().putBoolean("emsg_enable", true).commit();
        ((EditText) thread.findViewById(R.id.textListNewMsgEditTxt)).setText("over the net");
        click(thread, R.id.textListSendBtn);
        // Only SendPushIntentService starts are run; any others in the queue are dropped.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SendPushIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(SendPushIntentService.class, started).create().get().onHandleIntent(started);
            }
        }
        assertEquals("over the net", server.undelivered.get(BOB).get("msg_txt"));
        assertEquals("by text", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // Two messages have been sent in this thread, and the one at index 1 is expected to be the
        // one that went through the server.
        List<SpaTextMsg> texts = SpaTextApp.getSpaTextDB().execTxtQuerySQL(BOB, true);
        assertTrue(texts.get(1).isEmsg() && texts.get(1).isSent());
    }

    @Test
    public void pushedTextIsStoredAndNotifiedAndOnlineStatusReachesTheListener() throws Exception {
        setUpEmessaging();
        otherUser(BOB, "bob");
        store(BOB, "Bob");
        URL send = new URL(server.url() + "send_message");
        HttpURLConnection conn = (HttpURLConnection) send.openConnection();
        conn.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        // msg_link_id addresses ME's server user id, and the '+' in msg_txt is form-encoding for
        // the space in "hi there".
        wr.write("&sender_handle=" + URLEncoder.encode(BOB, "UTF-8") + "&msg_link_id=" + server.users.get(ME).userId + "&msg_id=7&msg_txt=hi+there&msg_type=text_msg");
        wr.close();
        conn.getInputStream().close();
        idle();
        assertEquals(1, deliverPushes());
        // The wake lock held for the push must be released once the service has handled it.
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        List<SpaTextMsg> thread = SpaTextApp.getSpaTextDB().execTxtQuerySQL(BOB, true);
        assertEquals("hi there", thread.get(0).msgTxt);
        assertTrue(thread.get(0).isEmsg() && thread.get(0).isReceivedMsg());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        final boolean[] online = {false};
        // The anonymous adapter records the last online status it is given.
        ContactNetworkAdapter adapter = new ContactNetworkAdapter(BOB) {
            @Override
            public void onlineStatusUpdate(boolean isOnline) {
                online[0] = isOnline;
            }
        };
        // The adapter is registered statically on the service, so it is removed at the end to keep
        // it out of later tests.
        GCMNotificationIntentService.setContactNetworkAdapter(adapter);
        // The status check queues a SendPushIntentService start, which is run by hand. The
        // server's answer then arrives as one push that deliverPushes hands to the adapter.
        GCMController.checkLinkStatus(app, BOB);
        Intent check = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SendPushIntentService.class, check).create().get().onHandleIntent(check);
        idle();
        assertEquals(1, deliverPushes());
        assertTrue(online[0]);
        GCMNotificationIntentService.removeContactNetworkAdapter(adapter);
    }

    @Test
    public void connectivityChangesRefreshTheListAndWifiOnlyNeedsWifi() throws Exception {
        prefs().edit().putBoolean("emsg_enable", true).putBoolean("registered", true)
                .putInt(SpaTextHmtNetworkOptions.EMSG_NETWORK_KEY, com.garsaza.SecondPhoneText.SpaTextConsts.EMSG_WIFI_ONLY).commit();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The two connected network infos differ only in their type, Wi-Fi or mobile.
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        ActContactList list = Robolectric.buildActivity(ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        idle();
        android.widget.Button emsg = (android.widget.Button) list.findViewById(R.id.contactListSetupEpicBtn);
        assertEquals(app.getString(R.string.epicMessagingSetupActiveTxt), emsg.getText().toString());
        // Switching the active network to mobile and broadcasting CONNECTIVITY_ACTION must make
        // the open list redraw the button as inactive, without rebuilding the activity.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(app.getString(R.string.epicMessagingSetupInactiveTxt), emsg.getText().toString());
        // Once any network is allowed, the comm manager must report messaging available while
        // still on mobile.
        prefs().edit().putInt(SpaTextHmtNetworkOptions.EMSG_NETWORK_KEY, com.garsaza.SecondPhoneText.SpaTextConsts.EMSG_USE_ANY_NETWORK).commit();
        assertTrue(SpaTextApp.getCommManager().isEmessagingAvailable());
    }

    @Test
    public void textToAnUnreachableServerIsMarkedWithAnErrorAndNotified() throws Exception {
        prefs().edit().putBoolean("emsg_enable", true).putString("user_phone_number", ME).commit();
        SpaTextContact bob = store(BOB, "Bob");
        bob.setSpaId(true);
        SpaTextApp.getSpaTextDB().updateContact(bob);
        server.stop();
        SpaTextApp.smsHandler.sendTxtMsg(bob, "lost", false);
        idle();
        // The first started service is taken to be the push for "lost", and it is run
        // synchronously.
        Intent push = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SendPushIntentService.class, push).create().get().onHandleIntent(push);
        assertTrue(SpaTextApp.getSpaTextDB().execTxtQuerySQL(BOB, true).get(0).hasSendErr());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
