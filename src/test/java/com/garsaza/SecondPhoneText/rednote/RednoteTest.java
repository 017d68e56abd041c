package com.garsaza.SecondPhoneText.rednote;

import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.EditText;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.TableProvider;
import com.garsaza.SecondPhoneText.ui.SpaTextList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RednoteTest {

    static final String LINK = "http://localhost/rednote/share/song5?rn=happy";

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        store(ANN, "Ann");
    }

    private static Intent forAnn(Class<?> screen) {
        return new Intent().setClassName("com.garsaza.SecondPhoneTextPur", screen.getName())
                .putExtra("PhoneNumber", ANN).putExtra("ContactName", "Ann");
    }

    @Test
    public void demoAndTryItStepThroughToThePicker() throws Exception {
        RednoteStartDemo demo = Robolectric.buildActivity(RednoteStartDemo.class, forAnn(RednoteStartDemo.class)).setup().get();
        demo.tryIt(null);
        RednoteTryItScreen tryIt = (RednoteTryItScreen) next(demo);
        tryIt.tryitNow(null);
        assertTrue(next(tryIt) instanceof RednoteSelect);
        demo.goToRednote(null);
        assertTrue(next(demo) instanceof RednoteSelect);
    }

    private static RednoteSelect picker() {
        RednoteSelect select = Robolectric.buildActivity(RednoteSelect.class, forAnn(RednoteSelect.class)).setup().get();
        idle();
        return select;
    }

    private static void pick(RednoteSelect select) throws Exception {
        WebView web = (WebView) select.findViewById(R.id.webview);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "spc:share://localhost/rednote/share/song5?rn=happy");
        idle();
    }

    @Test
    public void pickingARednoteOpensTheMessageScreenWithTheLinkAndContact() throws Exception {
        RednoteSelect select = picker();
        pick(select);
        Intent message = shadowOf(select).getNextStartedActivity();
        assertEquals(RednoteMessage.class.getName(), message.getComponent().getClassName());
        assertEquals(select.getString(R.string.rnSelectRenoteName) + " " + LINK, message.getStringExtra("rnURL"));
        assertEquals(ANN, message.getStringExtra("PhoneNumber"));
    }

    private static Intent continueToSmsApp(RednoteSelect select) throws Exception {
        select.rednoteContinue(null);
        Thread.sleep(700);
        idle();
        return shadowOf(select).getNextStartedActivity();
    }

    @Test
    public void continueDraftsTheRednoteForTheContactsNumberWhenNoConversationIsTheirs() throws Exception {
        TableProvider conversations = TableProvider.register("mms-sms");
        TableProvider drafts = TableProvider.register("sms");
        prefs().edit().putString("PhoneNumber", ANN).commit();
        RednoteSelect select = picker();
        assertEquals("sms:" + ANN, continueToSmsApp(select).getDataString());
        ContentValues other = new ContentValues();
        other.put("thread_id", 7);
        other.put("address", "5550009999");
        conversations.insert(Uri.parse("content://mms-sms/conversations"), other);
        assertEquals("sms:" + ANN, continueToSmsApp(select).getDataString());
        Cursor d = drafts.query(Uri.parse("content://sms/draft"), new String[]{"address"}, null, null, null);
        assertEquals(2, d.getCount());
        while (d.moveToNext()) assertEquals(ANN, d.getString(0));
        d.close();
    }

    @Test
    public void messageScreenSendsTheRednoteAsATextWhenEmessagingIsOff() throws Exception {
        Intent intent = forAnn(RednoteMessage.class).putExtra("rnURL", "Rednote: " + LINK);
        RednoteMessage message = Robolectric.buildActivity(RednoteMessage.class, intent).setup().get();
        Spanned shown = (Spanned) ((EditText) message.findViewById(R.id.rnMsgMessageInput)).getText();
        assertTrue(shown.getSpans(0, shown.length(), RednoteClickSpan.class).length > 0);
        message.sendMessage(null);
        Dialog smsOrEmsg = ShadowDialog.getLatestDialog();
        assertTrue(!message.isFinishing());
        smsOrEmsg.findViewById(R.id.epicMsgSmsDialogSendSmsBtn).performClick();
        idle();
        assertTrue(message.isFinishing());
        assertEquals("Rednote: " + LINK, SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true).get(0).msgTxt);
        assertEquals("Rednote: " + LINK, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void threadReplyBoxGetsThePickedRednoteAndItsLinkOpens() throws Exception {
        prefs().edit().putBoolean("RednoteDemo", false).commit();
        SpaTextList thread = Robolectric.buildActivity(SpaTextList.class,
                new Intent().putExtra("AuthStatus", true).putExtra("pID", ANN)).setup().get();
        idle();
        click(thread, R.id.textListRednoteBtn);
        Intent pickIntent = shadowOf(thread).getNextStartedActivityForResult().intent;
        assertEquals(RednoteSelect.class.getName(), pickIntent.getComponent().getClassName());
        RednoteSelect select = Robolectric.buildActivity(RednoteSelect.class, pickIntent).setup().get();
        pick(select);
        assertTrue(select.isFinishing());
        shadowOf(thread).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        EditText reply = (EditText) thread.findViewById(R.id.textListNewMsgEditTxt);
        assertEquals(select.getString(R.string.rnSelectRenoteName) + " " + LINK, reply.getText().toString());

        com.garsaza.SecondPhoneText.SpaTextMsg in = new com.garsaza.SecondPhoneText.SpaTextMsg();
        in.msgPhoneID = ANN;
        in.msgTxt = "see " + LINK;
        in.setReceivedMsg(true);
        SpaTextApp.getSpaTextDB().insertTxtEntry(in);
        SpaTextList reopened = Robolectric.buildActivity(SpaTextList.class,
                new Intent().putExtra("AuthStatus", true).putExtra("pID", ANN)).setup().get();
        idle();
        android.widget.ListView rows = ((android.app.ListFragment) reopened.getFragmentManager().findFragmentByTag("SpaTextList")).getListView();
        Spanned linked = (Spanned) ((android.widget.TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.text1)).getText();
        RednoteClickSpan[] spans = linked.getSpans(0, linked.length(), RednoteClickSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(reply);
        Intent opened = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(LINK, opened.getDataString());
    }

    @Test
    public void songMoodIsReadFromTheRednoteService() throws Exception {
        rednoteservice.RednoteServer service = new rednoteservice.RednoteServer();
        service.moods.put("song5", new rednoteservice.RednoteServer.Mood("7", "happy", "HAP", "Happy"));
        service.start();
        try {
            prefs().edit().putString(com.garsaza.SecondPhoneText.network.SpaXmlCoder.MOOD_URL_KEY, service.moodUrl()).commit();
            com.garsaza.SecondPhoneText.network.SpaXmlCoder coder =
                    new com.garsaza.SecondPhoneText.network.SpaXmlCoder(org.robolectric.RuntimeEnvironment.getApplication());
            RednoteEmo emo = coder.getSongEmo(new RednoteEmo(), "song5");
            assertTrue(emo.loaded);
            assertEquals("7", emo.moodId);
            assertEquals("happy", emo.moodListId);
            assertEquals("Happy", emo.moodTxt);
            RednoteEmo unknown = coder.getSongEmo(new RednoteEmo(), "nosuch");
            assertTrue(unknown.loaded);
            assertEquals("rn", unknown.moodListId);
        } finally {
            service.stop();
        }
    }

    /** The Rednote stand-in at the port of the app's picker address, with one song. */
    private static rednoteservice.RednoteServer service() throws Exception {
        int port = java.net.URI.create(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.rednoteSPC)).getPort();
        rednoteservice.RednoteServer service = new rednoteservice.RednoteServer(port);
        service.moods.put("song5", new rednoteservice.RednoteServer.Mood("7", "happy", "HAP", "Happy"));
        service.start();
        return service;
    }

    private static String pickerPage(RednoteSelect select) throws Exception {
        String url = shadowOf((WebView) select.findViewById(R.id.webview)).getLastLoadedUrl();
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void pickerLoadsThePageThatTheStandInServes() throws Exception {
        rednoteservice.RednoteServer service = service();
        try {
            assertTrue(pickerPage(picker()).contains("spc:share://localhost/rednote/share/song5?rn=happy"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void pickerClipShareAndPickLinksEachTakeTheirBranch() throws Exception {
        rednoteservice.RednoteServer service = service();
        try {
            java.util.List<String> links = new java.util.ArrayList<String>();
            java.util.regex.Matcher href = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(pickerPage(picker()));
            while (href.find()) links.add(href.group(1));
            String sms = links.stream().filter(l -> l.startsWith("sms:")).findFirst().get();
            for (String link : links) {
                if (link.startsWith("sms:")) continue;
                RednoteSelect select = picker();
                WebView web = (WebView) select.findViewById(R.id.webview);
                shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
                if (link.contains("/clip/")) {
                    assertEquals(link, shadowOf(web).getLastLoadedUrl());
                    continue;
                }
                if (!link.startsWith("spc:")) shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sms);
                Intent message = null;
                for (int i = 0; i < 100 && message == null; i++) {
                    Thread.sleep(20);
                    idle();
                    message = shadowOf(select).getNextStartedActivity();
                }
                assertEquals(link, RednoteMessage.class.getName(), message.getComponent().getClassName());
                assertTrue(message.getStringExtra("rnURL").contains("http://localhost/rednote/share/song5"));
            }
        } finally {
            service.stop();
        }
    }
}
