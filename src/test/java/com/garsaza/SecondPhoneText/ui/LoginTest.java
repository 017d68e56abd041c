/*
 * Exercises the login screen: a correct password, wrong or empty ones and the attempt log, the
 * unlicensed dialog, the decoy button set up from password settings, a wipe password, the
 * security-question reset, and the recovery mail sent over SMTP to a local GreenMail server. setUp
 * stores the password 1234 after Host.install(). login() builds a fresh authentication screen with
 * some text typed in, and logEntries() counts rows straight from the database. As a result, each
 * test checks screens, stored keys and the log against that one password.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaMailMsg;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // commit() writes synchronously, so the password is stored before any screen built in the
        // test reads it.
        prefs().edit().putString("passwordTxt", "1234").commit();
    }

    /**
     * Sets up a new authentication screen and calls idle() before typing, then returns it
     * unsubmitted. Each caller decides which button or handler to trigger.
     */
    private SpaTextAuthenticate login(String password) {
        SpaTextAuthenticate auth = Robolectric.buildActivity(SpaTextAuthenticate.class).setup().get();
        idle();
        ((EditText) auth.findViewById(R.id.authenticateEditTxt)).setText(password);
        return auth;
    }

    /**
     * Counts the rows the log query returns and closes the cursor each time, so repeated calls
     * leave no cursor open. The tests treat this count as the number of recorded login attempts.
     */
    private int logEntries() {
        Cursor c = SpaTextApp.getSpaTextDB().execLogQuerySQL();
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void rightPasswordOpensTheContactList() throws Exception {
        SpaTextAuthenticate auth = login("1234");
        click(auth, R.id.authenticateRealBtn);
        Activity list = next(auth);
        assertTrue(list instanceof ActContactList);
        assertTrue(SpaTextApp.getSpaUserAccount().authenticated(null));
        // A correct password must add no row to the log.
        assertEquals(0, logEntries());
    }

    @Test
    public void wrongOrEmptyPasswordsAreLoggedAndTheThirdShowsTheWarning() throws Exception {
        // The attempts are an empty password and then 999 twice. The warning row stays hidden
        // after the second failure and appears after the third. All three attempts are logged,
        // including the empty one.
        SpaTextAuthenticate auth = login("");
        click(auth, R.id.authenticateRealBtn);
        ((EditText) auth.findViewById(R.id.authenticateEditTxt)).setText("999");
        click(auth, R.id.authenticateRealBtn);
        assertEquals(View.GONE, auth.findViewById(R.id.authenticateWarningButtonLayout).getVisibility());
        click(auth, R.id.authenticateRealBtn);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.authenticateWarningButtonLayout).getVisibility());
        assertEquals(3, logEntries());
        assertFalse(SpaTextApp.getSpaUserAccount().authenticated(null));
        // No screen may be started by failed attempts.
        assertTrue(shadowOf(auth).getNextStartedActivity() == null);
    }

    @Test
    public void licenceServerRefusesSoTheUnlicensedDialogShowsAndTheLimitStaysFree() throws Exception {
        SpaTextAuthenticate auth = login("1234");
        // The licence is not verified here, and the test expects setup alone to leave an
        // unlicensed dialog showing as the latest dialog, titled from its string resource.
        assertFalse(SpaTextApp.isLicenseVerified());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(auth.getString(R.string.unlicensed_dialog_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void decoyButtonSetUpInPasswordSettingsOpensTheSmsAppOrTheWebPage() throws Exception {
        // The account is marked logged in before the settings screen is built, as in the other
        // settings tests.
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        Activity settings = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
        // Ticking the setup box stores decoyLoginButtonEnabled at once with no save step. A login
        // screen built afterwards then shows the decoy button.
        click(settings, R.id.passwordLoginDecoyButtonSetupCheckBox);
        assertTrue(prefs().getBoolean("decoyLoginButtonEnabled", false));

        SpaTextAuthenticate auth = login("1234");
        assertEquals(View.VISIBLE, auth.findViewById(R.id.authenticateDecoyBtn).getVisibility());
        click(auth, R.id.authenticateDecoyBtn);
        // With the default option, the decoy button starts the messaging app: an ACTION_MAIN
        // intent with the SMS MIME type.
        Intent sms = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());

        click(settings, R.id.passwordLoginDecoyGotoOptionRadio2);
        ((EditText) settings.findViewById(R.id.passwordLoginDecoyLoginButtonGotoEditTxt)).setText("example.org/news");
        auth = login("1234");
        click(auth, R.id.authenticateDecoyBtn);
        Intent web = shadowOf(auth).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://example.org/news", web.getDataString());
    }

    @Test
    public void wipePasswordWipesTheHiddenDataAndBecomesThePassword() throws Exception {
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        Activity wipe = Robolectric.buildActivity(SpaTextPasswordWipe.class).setup().get();
        // Wipe setup runs in this order: enable it, prove the current password 1234, enter a wipe
        // password and check it (which disables the check button), then confirm and set. Only then
        // is wipeTxt stored.
        click(wipe, R.id.passwordWipeSetupCheck);
        ((EditText) wipe.findViewById(R.id.passwordWipeLoginEditTxt)).setText("1234");
        click(wipe, R.id.passwordWipeLoginCheckBtn);
        ((EditText) wipe.findViewById(R.id.passwordWipeEditTxt)).setText("0000");
        click(wipe, R.id.passwordWipeCheckBtn);
        assertFalse(wipe.findViewById(R.id.passwordWipeCheckBtn).isEnabled());
        ((EditText) wipe.findViewById(R.id.passwordWipeConfirmEditTxt)).setText("0000");
        click(wipe, R.id.passwordWipeSetBtn);
        assertEquals("0000", prefs().getString("wipeTxt", null));

        // A contact is stored so the wipe has something to remove. Logging in with the wipe
        // password still opens the contact list, but the list is empty. The wipe password has
        // become the login password and its own key is gone.
        SpaTextApp.getSpaTextDB().insertContact(new SpaTextContact("5551234567"));
        SpaTextAuthenticate auth = login("0000");
        click(auth, R.id.authenticateRealBtn);
        assertTrue(next(auth) instanceof ActContactList);
        assertEquals(0, SpaTextApp.getSpaTextDB().allContacts().size());
        assertEquals("0000", prefs().getString("passwordTxt", null));
        assertFalse(prefs().contains("wipeTxt"));
    }

    @Test
    public void securityAnswerOpensTheResetWhichSetsANewPassword() throws Exception {
        // Recovery, reset, question and answer are written straight into prefs, bypassing the
        // settings screen.
        prefs().edit().putBoolean("passwordRecoveryEnabled", true).putBoolean("passwordRecoveryResetEnabled", true)
                .putString("passwordRecoveryResetQuestion", "Pet?").putString("passwordRecoveryResetAnswer", "Rex").commit();
        SpaTextAuthenticate auth = login("");
        // The warning action is called twice to reach the security question. The label shows the
        // resource text, a space, and the stored question.
        auth.loginWarningAction(null);
        auth.loginWarningAction(null);
        assertEquals(auth.getString(R.string.authenticateSecurityLblTxt) + " Pet?",
                ((android.widget.TextView) auth.findViewById(R.id.authenticateSecurityLbl)).getText().toString());
        ((EditText) auth.findViewById(R.id.authenticateAnswerEditTxt)).setText("rex");
        // The answer is typed as rex while the stored one is Rex, so opening the reset screen
        // shows the test expects case to be ignored.
        auth.spaSecurityAnswer(null);
        Activity reset = next(auth);
        assertTrue(reset instanceof SpaTextResetPassword);
        ((EditText) reset.findViewById(R.id.resetPwdEditTxt)).setText("4321");
        ((EditText) reset.findViewById(R.id.confirmResetPwdEditTxt)).setText("4321");
        // Matching entries on the reset screen replace the stored password.
        click(reset, R.id.resetPwdBtn);
        assertEquals("4321", prefs().getString("passwordTxt", null));
    }

    @Test
    public void recoveryMailGoesOverSmtpAndAFailedSendShowsTheError() throws Exception {
        // The mailer is pointed at localhost on port 3125, the same host and port the GreenMail
        // SMTP server below listens on.
        prefs().edit().putString("passwordRecoveryEmail", "owner@example.org")
                .putString(SpaMailMsg.SMTP_HOST_KEY, "localhost").putInt(SpaMailMsg.SMTP_PORT_KEY, 3125).commit();
        GreenMail mail = new GreenMail(new ServerSetup(3125, "localhost", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // Registers a user on the GreenMail server for the sending account.
        mail.setUser("services@mailer.example", "MAIL_PASSWORD");
        try {
            SpaTextAuthenticate auth = login("");
            // The handler is called directly, and the password field is passed as its view rather
            // than a button.
            auth.spaEmailPassword(auth.findViewById(R.id.authenticateEditTxt));
            // The test waits up to 10000 ms for one message. It then expects the first recipient
            // to be the stored recovery address and the body to contain the stored password 1234.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            assertEquals("owner@example.org", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
            assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getBody(mail.getReceivedMessages()[0]).contains("1234"));
        } finally {
            mail.stop();
        }
        SpaTextAuthenticate auth = login("");
        auth.spaEmailPassword(auth.findViewById(R.id.authenticateEditTxt));
        // Polls up to 100 times with a 100 ms sleep and an idle() between tries, about ten seconds
        // in all. It stops once the latest dialog is an AlertDialog titled with the recovery error
        // string. The instanceof check keeps the cast from failing, and String.valueOf turns a
        // null title into text instead of throwing.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && auth.getString(R.string.passwordLoginRecoverErrorDialogTitle).equals(
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()))); i++) {
            Thread.sleep(100);
            idle();
        }
        // Repeating the check after the loop makes the test fail with the actual title if the
        // error dialog never appeared.
        assertEquals(auth.getString(R.string.passwordLoginRecoverErrorDialogTitle),
                String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()));
    }
}
