/*
 * Covers the password settings screen and the screens it reaches, all for a logged-in account. The
 * tests change the password, store recovery settings, walk through both demos, list and delete
 * access log entries, and check that a screen closes after the login times out. setUp stores the
 * password 1234 after Host.install() and marks the account logged in. type() fills an EditText
 * found by id. Results are read back from prefs(), from started intents and from the log table.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PasswordSettingsTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @Test
    public void passwordChangeChecksTheOldOne() throws Exception {
        Activity settings = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
        click(settings, R.id.passwordLoginChangePasswordBtn);
        // A wrong old password (0000) leaves the new-password field disabled. The test then
        // verifies with 1234 before typing the new one.
        type(settings, R.id.passwordLoginOldPasswordEditTxt, "0000");
        click(settings, R.id.passwordLoginCurrentPasswordVerifyBtn);
        assertFalse(settings.findViewById(R.id.passwordLoginNewPasswordEditTxt).isEnabled());
        type(settings, R.id.passwordLoginOldPasswordEditTxt, "1234");
        click(settings, R.id.passwordLoginCurrentPasswordVerifyBtn);
        // The new password passes through a next step and a confirm step, and only the save button
        // writes 5678.
        type(settings, R.id.passwordLoginNewPasswordEditTxt, "5678");
        click(settings, R.id.passwordLoginNewPasswordNextBtn);
        type(settings, R.id.passwordLoginConfirmNewPasswordEditTxt, "5678");
        click(settings, R.id.passwordLoginConfirmPasswordSaveChangeBtn);
        assertEquals("5678", prefs().getString("passwordTxt", null));
    }

    @Test
    public void securityQuestionAndRecoveryEmailAreStored() throws Exception {
        Activity settings = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
        // The recovery box and the question box are both ticked before the question fields are
        // filled. A matching email pair is then saved with the email save button. The assertions
        // expect all six recovery keys below to be written by that single save.
        click(settings, R.id.passwordLoginSetupPasswordRecoveryCheckBox);
        click(settings, R.id.passwordLoginSecurityQuestionEnabledChk);
        type(settings, R.id.passwordLoginConfirmNewSecurityQuestionEditTxt, "Pet?");
        type(settings, R.id.passwordLoginConfirmNewAnswerEditTxt, "Rex");
        click(settings, R.id.passwordLoginPasswordRecoveryEmailEnabledChk);
        type(settings, R.id.passwordLoginPasswordRecoveryEmailEditTxt, "owner@example.org");
        type(settings, R.id.passwordLoginPasswordRecoveryEmailConfirmEditTxt, "owner@example.org");
        click(settings, R.id.passwordLoginRecoveryEmailSaveChangeBtn);
        assertTrue(prefs().getBoolean("passwordRecoveryEnabled", false));
        assertTrue(prefs().getBoolean("passwordRecoveryResetEnabled", false));
        assertEquals("Pet?", prefs().getString("passwordRecoveryResetQuestion", ""));
        assertEquals("Rex", prefs().getString("passwordRecoveryResetAnswer", ""));
        assertTrue(prefs().getBoolean("passwordRecoveryEmailEnabled", false));
        assertEquals("owner@example.org", prefs().getString("passwordRecoveryEmail", ""));
    }

    @Test
    public void bothDemosRunThroughTheirSteps() throws Exception {
        SpaTextPassword settings = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
        // The preview handler is called directly, and next() is expected to give the password
        // demo.
        settings.passwordRecoveryOptionsPreview(null);
        Activity demo = next(settings);
        assertTrue(demo instanceof SpaTextPasswordDemo);
        // Two next clicks reach the demo's login step. Three wrong entries are submitted through
        // its search button before the warning button is clicked. Cancel must keep the demo open,
        // and one more next finishes it.
        click(demo, R.id.authPasswordDemoNextBtn);
        click(demo, R.id.authPasswordDemoNextBtn);
        for (int i = 0; i < 3; i++) {
            type(demo, R.id.authPasswordDemoEditTxt, "wrong");
            click(demo, R.id.initAuthSearchBtn);
        }
        click(demo, R.id.authPasswordDemoWarningBtn);
        click(demo, R.id.authPasswordDemoCancelBtn);
        assertFalse(demo.isFinishing());
        click(demo, R.id.authPasswordDemoNextBtn);
        assertTrue(demo.isFinishing());

        // The decoy flag is stored before the preview. The authentication demo is then built from
        // the exact intent the settings screen started, so it gets whatever extras that intent
        // carries.
        prefs().edit().putBoolean("decoyLoginButtonEnabled", true).commit();
        settings.passwordLoginPreviewDecoyLoginChange(null);
        ActivityController<SpaTextAuthenticateDemo> demoCtl = Robolectric.buildActivity(SpaTextAuthenticateDemo.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        SpaTextAuthenticateDemo authDemo = demoCtl.get();
        click(authDemo, R.id.initAuthPasswordBtn);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent sms = shadowOf(authDemo).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        // Pausing and stopping the demo is expected to set RESULT_OK. Restarting and resuming it
        // afterwards lets the two done clicks run on a live screen, and together they finish it.
        demoCtl.pause().stop();
        assertEquals(Activity.RESULT_OK, shadowOf(authDemo).getResultCode());
        demoCtl.restart().resume();
        click(authDemo, R.id.initAuthDoneBtn);
        click(authDemo, R.id.initAuthDoneBtn);
        assertTrue(authDemo.isFinishing());
    }

    @Test
    public void accessLogListsDeletesOneAndDeletesAll() throws Exception {
        // Two log entries are inserted. The list is expected to show the second-inserted one at
        // position 0, starting with the label resource, a colon and its text.
        SpaTextApp.getSpaTextDB().insertLogEntry("Login Attempt", new Date());
        SpaTextApp.getSpaTextDB().insertLogEntry("Home Page Access", new Date());
        SpaTextConfig config = Robolectric.buildActivity(SpaTextConfig.class).setup().get();
        config.spaViewLog(null);
        SpaTextLogList log = (SpaTextLogList) next(config);
        ListView list = log.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith(log.getString(R.string.logListEntryLbl) + ": Home Page Access"));
        // Tapping row 0 and confirming deletes only that entry, so both the adapter and the table
        // drop from 2 to 1.
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        android.database.Cursor c = SpaTextApp.getSpaTextDB().execLogQuerySQL();
        assertEquals(1, c.getCount());
        c.close();
        // The long-click listener is called directly with a null view. Confirming it clears the
        // remaining entries from the table.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        c = SpaTextApp.getSpaTextDB().execLogQuerySQL();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void hiddenScreensCloseAfterTheLoginTimesOut() throws Exception {
        Activity config = Robolectric.buildActivity(SpaTextConfig.class).setup().get();
        assertFalse(config.isFinishing());
        // With no interaction, advancing the main looper by AUTH_TIME plus 1000 ms is expected to
        // finish the screen and leave the account unauthenticated.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SpaTextConsts.AUTH_TIME + 1000));
        assertTrue(config.isFinishing());
        assertFalse(SpaTextApp.getSpaUserAccount().authenticated(null));
    }
}
