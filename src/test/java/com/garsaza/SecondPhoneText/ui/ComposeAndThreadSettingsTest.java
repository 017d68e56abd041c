/*
 * Drives the compose screen and the conversation thread screens under Robolectric and checks what
 * each action leaves in the app database, the shared preferences, the shadow SMS manager and the
 * intents started. Before each test, setUp installs the host, stores a password and an accepted
 * privacy notice, and marks the account logged in, which are the preconditions these screens check
 * before opening. Tests fill views or answer dialogs, call idle after clicks that post more work,
 * and then read the latest dialog or the next started intent from the Robolectric shadows.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComposeAndThreadSettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // commit() writes synchronously, so both values are already stored before any activity
        // reads them.
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    private static SpaTextCompose compose() {
        // setup() takes the activity through create, start and resume, and the AuthStatus extra is
        // set, so its views can be used as soon as this returns.
        SpaTextCompose compose = Robolectric.buildActivity(SpaTextCompose.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        idle();
        return compose;
    }

    @Test
    public void composeToANewNumberMakesAHiddenContactWithItsOptionsAndSendsTheText() throws Exception {
        SpaTextCompose compose = compose();
        ((EditText) compose.findViewById(R.id.smsComposeNewMsgEditTxt)).setText("first text");
        ((EditText) compose.findViewById(R.id.smsComposePhoneIDEditTxt)).setText("555-12");
        // A partial number such as 555-12 is refused. The latest toast is the
        // phone-number-required message and the screen stays open, so nothing has been stored yet.
        click(compose, R.id.smsComposeSendBtn);
        assertEquals(compose.getString(R.string.sysContactSetupPhoneNumRequiredMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        ((EditText) compose.findViewById(R.id.smsComposePhoneIDEditTxt)).setText(ANN);
        ((EditText) compose.findViewById(R.id.smsComposeNameEditTxt)).setText("Ann");
        ((CheckBox) compose.findViewById(R.id.smsComposeContactCallBlockCheckBox)).setChecked(true);
        ((CheckBox) compose.findViewById(R.id.smsComposeSoundCheckBox)).setChecked(false);
        // With a full number the same send succeeds. The screen finishes, a hidden contact is
        // created for the number, and the text is both stored and sent.
        click(compose, R.id.smsComposeSendBtn);
        assertTrue(compose.isFinishing());
        SpaTextContact ann = SpaTextApp.getSpaTextDB().getContact(ANN);
        assertTrue(ann.exists);
        assertEquals("Ann", ann.name);
        // Only the call-block box was checked, yet the contact made from the compose screen is
        // expected to be both call-blocked and call-hidden.
        assertTrue(ann.isCallBlocked() && ann.isCallHidden());
        assertFalse(ann.notifyOptions.sound);
        // Light was never touched, so it keeps its default on value while sound follows the
        // cleared box.
        assertTrue(ann.notifyOptions.light);
        // The true argument reads the stored thread for ANN, and its first entry must be the text
        // just composed.
        assertEquals("first text", SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true).get(0).msgTxt);
        assertEquals("first text", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void composeToAStoredNumberNamesItAndOffersItsThread() throws Exception {
        store(ANN, "Ann");
        SpaTextCompose compose = compose();
        ((EditText) compose.findViewById(R.id.smsComposePhoneIDEditTxt)).setText(ANN);
        // Typing a number that is already stored raises a dialog at once. All non-digits are
        // stripped from its message before the check, so any formatting of the number in the text
        // does not matter.
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().replaceAll("\\D", "").endsWith(ANN));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog starts the thread screen for that contact, with the number passed
        // as pID.
        Intent thread = shadowOf(compose).getNextStartedActivity();
        assertEquals(SpaTextList.class.getName(), thread.getComponent().getClassName());
        assertEquals(ANN, thread.getStringExtra("pID"));
    }

    @Test
    public void longPressOpensTheFakeConversationWhichStoresSentAndReceivedTextsWithoutSms() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ann.setFake(true);
        // The fake flag is written back through updateContact before the list opens, so the list
        // reads the contact as fake.
        SpaTextApp.getSpaTextDB().updateContact(ann);
        ActContactList list = ContactListTest.openList();
        ListView rows = ContactListTest.contactRows(list);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        // Item 2 of the long-press menu opens the fake conversation, which next returns as the
        // started SpaTextListFake.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        SpaTextListFake fake = (SpaTextListFake) next(list);
        ((EditText) fake.findViewById(R.id.smsFakeNewMsgEditTxt)).setText("from me");
        click(fake, R.id.smsFakeSendBtn);
        ((EditText) fake.findViewById(R.id.smsFakeNewMsgEditTxt)).setText("from Ann");
        click(fake, R.id.smsFakeReceiveBtn);
        List<SpaTextMsg> thread = SpaTextApp.getSpaTextDB().execTxtQuerySQL(ANN, true);
        // Both buttons store a row. The send comes first and is marked sent, and the receive comes
        // second and is marked received.
        assertEquals(2, thread.size());
        assertTrue(thread.get(0).isSentMsg());
        assertTrue(thread.get(1).isReceivedMsg());
        // Passes when no SMS was sent at all or when the last one sent is a different text, so
        // "from me" never reaches the SMS manager.
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() == null
                || !"from me".equals(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText()));
    }

    @Test
    public void threadSettingsStoreThemeOrderAndSizeAndTheMenuCallsAndEdits() throws Exception {
        store(ANN, "Ann");
        SpaTextList thread = ThreadTest.openThread();
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.editTheme));
        // Item 1 of the theme list is stored as "Pink". Item 3 of the classic list stores a value
        // that begins with "Classic".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Pink", prefs().getString("Theme", ""));
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.editClassicTheme));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(prefs().getString("Theme", "").startsWith("Classic"));

        // The message-order item opens one settings dialog that holds both the order radios and
        // the text-size radios. Its neutral button saves both choices together, as DESC and TxtLrg
        // here.
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.editMsgOrder));
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) settings.findViewById(R.id.threadSettingsMsgOrderDescRadio)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.threadSettingsTextSizeLrgRadio)).setChecked(true);
        settings.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("DESC", prefs().getString("MsgOrder", ""));
        assertEquals("TxtLrg", prefs().getString("TextSize", ""));

        thread.onOptionsItemSelected(new RoboMenuItem(R.id.threadHelp));
        assertEquals(thread.getString(R.string.threadHelpHeader), String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.editContact));
        Intent edit = shadowOf(thread).getNextStartedActivity();
        assertEquals(ActContactSetup.class.getName(), edit.getComponent().getClassName());
        assertEquals(ANN, edit.getStringExtra("pID"));
        // Calling asks for confirmation first. Only the positive button starts ACTION_CALL, with
        // the tel: URI built from the stored number.
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.callContact));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(thread).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ANN, call.getDataString());
    }
}
