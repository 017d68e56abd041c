/*
 * Checks which views each screen shows or hides at given steps. It covers the login recovery
 * controls, the password and wipe settings groups, the demo and compose options, the instruction
 * borders, the note picker's demo button and two strings that must end in a space. shown() relies
 * on isShown(), which is true only when the view and all its ancestors are visible and attached,
 * so a view inside a hidden group counts as hidden. setUp stores the password 1234 after
 * Host.install().
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.rednote.RednoteSelect;
import com.garsaza.SecondPhoneText.rednote.RednoteStartDemo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Each screen shows the views that its code shows, and hides those that it hides. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").commit();
    }

    private static boolean shown(Activity act, int id) {
        return act.findViewById(id).isShown();
    }

    @Test
    public void loginRecoveryControlsShowOnlyAfterTheThirdWrongPassword() throws Exception {
        // Both recovery flags are set so that the answer field has a path to appear.
        prefs().edit().putBoolean("passwordRecoveryEnabled", true).putBoolean("passwordRecoveryResetEnabled", true).commit();
        SpaTextAuthenticate auth = Robolectric.buildActivity(SpaTextAuthenticate.class).setup().get();
        idle();
        assertFalse(shown(auth, R.id.authenticateWarningLbl));
        assertFalse(shown(auth, R.id.authenticateAnswerEditTxt));
        ((EditText) auth.findViewById(R.id.authenticateEditTxt)).setText("999");
        // Three wrong tries show the warning label but not yet the answer field. The warning
        // action then swaps them: the answer field appears and the label hides.
        for (int i = 0; i < 3; i++) click(auth, R.id.authenticateRealBtn);
        assertTrue(shown(auth, R.id.authenticateWarningLbl));
        assertFalse(shown(auth, R.id.authenticateAnswerEditTxt));
        auth.loginWarningAction(null);
        assertTrue(shown(auth, R.id.authenticateAnswerEditTxt));
        assertFalse(shown(auth, R.id.authenticateWarningLbl));
    }

    @Test
    public void passwordAndWipeSettingsShowTheirGroupsWhenAsked() throws Exception {
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        Activity settings = Robolectric.buildActivity(SpaTextPassword.class).setup().get();
        assertFalse(shown(settings, R.id.passwordLoginOldPasswordEditTxt));
        assertFalse(shown(settings, R.id.passwordLoginPasswordRecoveryEmailEditTxt));
        // The old-password field shows only after the change button is clicked. Typing an address
        // with no confirmation is expected to put text in the no-match label at once.
        click(settings, R.id.passwordLoginChangePasswordBtn);
        assertTrue(shown(settings, R.id.passwordLoginOldPasswordEditTxt));
        ((EditText) settings.findViewById(R.id.passwordLoginPasswordRecoveryEmailEditTxt)).setText("a@b.c");
        assertFalse(((TextView) settings.findViewById(R.id.passwordLoginPasswordRecoveryEmailNoMatchLbl)).getText().toString().isEmpty());

        // A fresh wipe screen is expected to hide its remove button and show its help.
        Activity wipe = Robolectric.buildActivity(SpaTextPasswordWipe.class).setup().get();
        assertFalse(shown(wipe, R.id.passwordWipeRemoveBtn));
        assertTrue(shown(wipe, R.id.passwordWipeHelp));
    }

    @Test
    public void demoAndComposeHideTheirOptionsUntilAsked() throws Exception {
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        Activity demo = Robolectric.buildActivity(SpaTextPasswordDemo.class).setup().get();
        assertFalse(shown(demo, R.id.authPasswordDemoCancelBtn));
        assertFalse(shown(demo, R.id.authPasswordDemoLoginRecoverySubmitBtn));

        // Compose gets AuthStatus true in its intent. Its sound option stays hidden until the
        // add-notifications button is clicked.
        Activity compose = Robolectric.buildActivity(SpaTextCompose.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        assertFalse(shown(compose, R.id.smsComposeSoundCheckBox));
        click(compose, R.id.smsComposeAddNotificationsButton);
        assertTrue(shown(compose, R.id.smsComposeSoundCheckBox));
    }

    @Test
    public void instructionBordersFrameTheirControls() throws Exception {
        // The stored password is removed before building the home, as on a first run.
        prefs().edit().remove("passwordTxt").commit();
        Activity home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
        View text = home.findViewById(R.id.decoyHomeInstructions);
        // The instructions text must sit directly inside the white border view. The search button
        // must sit directly inside its border, whose top padding above zero is what leaves a
        // visible frame.
        assertEquals(R.id.decoyHomeInstBorderWhite, ((View) text.getParent()).getId());
        Activity init = Robolectric.buildActivity(SpaTextInitAuthenticate.class).setup().get();
        assertEquals(R.id.initAuthSearchBtnBorder, ((View) init.findViewById(R.id.initAuthSearchBtn).getParent()).getId());
        assertTrue(init.findViewById(R.id.initAuthSearchBtnBorder).getPaddingTop() > 0);
    }

    @Test
    public void rednotePickerHasOneDemoButtonThatStartsTheDemo() throws Exception {
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
        // The picker gets AuthStatus true like compose, and its demo button must start the demo
        // screen.
        RednoteSelect select = Robolectric.buildActivity(RednoteSelect.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        click(select, R.id.rnSelectDemo);
        assertEquals(RednoteStartDemo.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void textsKeepTheirTrailingSpace() {
        // Reading string resources needs no lifecycle, so the activity is only built and never set
        // up.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        // Both strings must keep their final space, which Android trims from string resources
        // unless it is quoted or escaped.
        assertTrue(any.getString(R.string.passwordLoginConfirmMsgDescrTxt).endsWith(" "));
        assertTrue(any.getString(R.string.smsFakeTextFakeReceive).endsWith(" "));
    }
}
