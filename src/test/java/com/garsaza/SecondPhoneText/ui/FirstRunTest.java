/*
 * Drives the first-run flow under Robolectric: the decoy home leading through the instructions and
 * two consent screens, the home's decoy buttons, and creating the first password followed by the
 * guided login. Each test builds its own starting activity and then follows later screens with
 * next(). Stored flags and the password are read back through prefs(). Host.install() is called
 * before every test.
 */
package com.garsaza.SecondPhoneText.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
    }

    @Test
    public void instructionsAndConsentsAreStoredAndLeadBackHome() throws Exception {
        // No click happens here, so the test expects the freshly set-up home to start the
        // instructions screen on its own.
        Activity home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
        Activity inst = next(home);
        assertTrue(inst instanceof SpaTextInstructions);
        ((SpaTextInstructions) inst).instContinue(null);
        Activity info = next(inst);
        assertTrue(info instanceof SpaTextConsentInfo);
        // Pressing accept before the checkbox is ticked must start nothing, and the null
        // next-started intent shows it. Ticking the box and pressing again is the order that moves
        // the flow on.
        click(info, R.id.consentInfoAcceptBtn);
        assertTrue(shadowOf(info).getNextStartedActivity() == null);
        click(info, R.id.consentInfoAcceptChk);
        click(info, R.id.consentInfoAcceptBtn);
        Activity consent = next(info);
        click(consent, R.id.consentAcceptChk);
        click(consent, R.id.consentAcceptBtn);
        // The last consent screen finishes rather than starting another screen, so whatever lies
        // beneath it in the back stack shows again. One stored flag is expected per consent
        // screen.
        assertTrue(consent.isFinishing());
        assertTrue(prefs().getBoolean("informedConsent1", false));
        assertTrue(prefs().getBoolean("informedConsent2", false));
    }

    @Test
    public void decoyButtonsOpenTheErrorScreenAndTheEntryOpensPasswordSetup() throws Exception {
        SpaTextDecoyHome home = Robolectric.buildActivity(SpaTextDecoyHome.class).setup().get();
        // Draining the main looper and then taking the next started intent clears whatever the
        // home launched during setup. Without this, the first assertion below could read that
        // intent instead of the one logEntry starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).getNextStartedActivity();
        home.logEntry(null);
        assertEquals(SpaTextDecoyError.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.logAboutEntry(null);
        assertEquals(SpaTextDecoyError.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.authenticate(null);
        assertEquals(SpaTextInitPassword.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstPasswordAndGuidedLoginLeadToTheContactList() throws Exception {
        Activity init = Robolectric.buildActivity(SpaTextInitPassword.class).setup().get();
        ((EditText) init.findViewById(R.id.initPwdEditTxt)).setText("1234");
        ((EditText) init.findViewById(R.id.confirmInitPwdEditTxt)).setText("12345");
        // The two entries differ (1234 against 12345), so pressing the button must store no
        // password key at all. Only after the confirmation is corrected to match does the second
        // press save it.
        click(init, R.id.initPwdBtn);
        assertTrue(!prefs().contains("passwordTxt"));
        ((EditText) init.findViewById(R.id.confirmInitPwdEditTxt)).setText("1234");
        click(init, R.id.initPwdBtn);
        assertEquals("1234", prefs().getString("passwordTxt", null));
        click(init, R.id.initPwdContinueBtn);
        Activity guided = next(init);
        assertTrue(guided instanceof SpaTextInitAuthenticate);
        // The guided login expects this order: search, then password, then search again. The
        // contact list must open only after it and stay open.
        click(guided, R.id.initAuthSearchBtn);
        click(guided, R.id.initAuthPasswordBtn);
        click(guided, R.id.initAuthSearchBtn);
        Activity list = next(guided);
        assertTrue(list instanceof ActContactList);
        assertTrue(!list.isFinishing());
    }
}
