/*
 * Covers the contact list's extra features: the notification mode, the one-time privacy terms, the
 * messaging-manager warning and its five-image intro, scanning for other SMS receivers, the
 * package-install warning, and the options menu with the what's-new dialog. setUp adds an
 * updateView value equal to the current UPDATE_STR, so the what's-new dialog counts as read unless
 * a test removes that key. installSmsApp registers a package in the shadow package manager whose
 * receiver listens for ScanPkgList.SMS_RECEIVED at a chosen priority, which gives the scanner and
 * the install receiver something to find. Started intents are read with getNextStartedActivity,
 * which returns them in order and consumes each one.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.ui.ContactListTest.openList;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.InstallIntentReceiver;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.ScanPkgList;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.data.SpaTextContact;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactListExtrasTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        // When updateView matches the current UPDATE_STR, the list treats the what's-new dialog as
        // already seen.
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true)
                .putString("updateView", RuntimeEnvironment.getApplication().getString(R.string.UPDATE_STR)).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    /**
     * Returns the application's NotificationManager. Its shadow records every notification posted,
     * which the count assertions read.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationModeIsStoredAndStealthPostsNothing() throws Exception {
        SpaTextContact ann = store(ANN, "Ann");
        ActContactList list = openList();
        click(list, R.id.contactListModeBtn);
        // The mode button opens a list dialog. Item 2 stores "Stealth", and item 0 later stores
        // "Normal".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Stealth", prefs().getString("NotifyMode", ""));
        SpaTextApp.smsHandler.sendNotification(ann);
        // In Stealth mode sendNotification posts nothing. After switching to Normal, the same call
        // posts exactly one notification.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        click(list, R.id.contactListModeBtn);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("Normal", prefs().getString("NotifyMode", ""));
        SpaTextApp.smsHandler.sendNotification(ann);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void privacyTermsAreAnsweredOnceAndRefusingClosesTheList() throws Exception {
        // With the notice not yet accepted, opening the list starts the terms screen.
        prefs().edit().putBoolean("privacyNoticeStatus", false).commit();
        ActContactList list = openList();
        List<Intent> asked = new ArrayList<Intent>();
        List<SpaTextAcceptTerms> shown = new ArrayList<SpaTextAcceptTerms>();
        // Drains every intent the list started and keeps only those aimed at SpaTextAcceptTerms,
        // building each one. More than one terms screen may have been started, so all of them are
        // collected.
        for (Intent terms; (terms = shadowOf(list).getNextStartedActivity()) != null; ) {
            if (!SpaTextAcceptTerms.class.getName().equals(terms.getComponent().getClassName())) continue;
            asked.add(terms);
            shown.add(Robolectric.buildActivity(SpaTextAcceptTerms.class, terms).setup().get());
        }
        assertFalse(shown.isEmpty());
        // Declining on the last terms screen, with a null view, must finish every terms instance
        // built above, not only the one declined.
        shown.get(shown.size() - 1).declineTerms(null);
        for (SpaTextAcceptTerms terms : shown) assertTrue(terms.isFinishing());
        // A RESULT_CANCELED result for the first terms request makes the list finish.
        shadowOf(list).receiveResult(asked.get(0), Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());

        SpaTextAcceptTerms accept = Robolectric.buildActivity(SpaTextAcceptTerms.class, asked.get(0)).setup().get();
        // Accepting stores privacyNoticeStatus as true. A terms screen built after that finishes
        // straight away because the answer is already recorded.
        accept.acceptTerms(null);
        assertTrue(prefs().getBoolean("privacyNoticeStatus", false));
        assertTrue(Robolectric.buildActivity(SpaTextAcceptTerms.class, asked.get(0)).setup().get().isFinishing());
    }

    @Test
    public void withoutTheMessagingManagerTheKitKatWarningLeadsToItsIntro() throws Exception {
        ActContactList list = openList();
        AlertDialog warning = null;
        // Picks the showing alert whose neutral button reads the sysNext text, which marks the
        // warning shown when no messaging manager is found.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL) != null
                    && list.getString(R.string.sysNext).equals(((AlertDialog) d).getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString())) warning = (AlertDialog) d;
        }
        warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent intro = null;
        // Keeps only the last intent started after the click, and that intent must open Act_SDMM.
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; ) intro = started;
        assertEquals(Act_SDMM.class.getName(), intro.getComponent().getClassName());
    }

    /**
     * Registers pkg as an installed package whose receiver, named pkg plus ".SmsReceiver", has an
     * SMS_RECEIVED filter at the given priority.
     */
    static void installSmsApp(String pkg, int priority) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName receiver = new ComponentName(pkg, pkg + ".SmsReceiver");
        // The receiver is added to the shadow package manager before a filter is attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(ScanPkgList.SMS_RECEIVED);
        filter.setPriority(priority);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForReceiver(receiver, filter);
    }

    @Test
    public void scanFindsHighPriorityTextAppsAndAnInstallWarnsBeforeKitKat() throws Exception {
        installSmsApp("com.other.sms", 999);
        installSmsApp("com.quiet.sms", 10);
        ScanPkgList scan = new ScanPkgList();
        // With one app at 999 and one at 10, has999App is true while hasOver999App stays false, so
        // exactly 999 does not count as over. Both apps are counted as non-Spa apps whatever their
        // priority.
        scan.scanForSMS(RuntimeEnvironment.getApplication().getPackageManager(), true, false);
        assertTrue(scan.has999App());
        assertFalse(scan.hasOver999App());
        assertEquals(2, scan.getNonSpaApps().size());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 18 to take the branch used before KitKat. The finally block restores
        // the real level even if onReceive throws, so later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            // The package-added intent names the package in a package: URI, as the system sends
            // it.
            Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.sms"));
            new InstallIntentReceiver().onReceive(RuntimeEnvironment.getApplication(), added);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // One notification is posted, and the ScanFile preferences record a pending warning
        // together with the package name from the URI.
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ScanFile", 0).getBoolean("warn_install", false));
        assertEquals("com.other.sms", RuntimeEnvironment.getApplication().getSharedPreferences("ScanFile", 0).getString("warn_package", ""));
    }

    @Test
    public void messagingManagerIntroStepsThroughItsFiveImages() throws Exception {
        Activity intro = Robolectric.buildActivity(Act_SDMM.class).setup().get();
        // The intro opens on the first image with Previous disabled. Four Next clicks reach the
        // fifth image, where Next is disabled and Done is enabled.
        assertFalse(intro.findViewById(R.id.sdmmPreviousBtn).isEnabled());
        for (int i = 0; i < 4; i++) click(intro, R.id.sdmmNextBtn);
        assertFalse(intro.findViewById(R.id.sdmmNextBtn).isEnabled());
        assertTrue(intro.findViewById(R.id.sdmmDoneBtn).isEnabled());
        // Going back one image turns Next on again, and Done still finishes the intro.
        click(intro, R.id.sdmmPreviousBtn);
        assertTrue(intro.findViewById(R.id.sdmmNextBtn).isEnabled());
        click(intro, R.id.sdmmDoneBtn);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void optionsMenuItemsAndTheWhatsNewDialog() throws Exception {
        // Removing updateView makes the list show the what's-new dialog when it opens.
        prefs().edit().remove("updateView").commit();
        ActContactList list = openList();
        AlertDialog whatsNew = null;
        // Finds the dialog by its title, since other dialogs may have been shown when the list
        // opened.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog && list.getString(R.string.updatesHelpHeader)
                    .equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) whatsNew = (AlertDialog) shown;
        }
        // Dismissing with the neutral button stores the current UPDATE_STR, so the dialog is not
        // shown again.
        whatsNew.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(list.getString(R.string.UPDATE_STR), prefs().getString("updateView", ""));

        // Each menu item below starts its own activity. getNextStartedActivity consumes one intent
        // per check, and contactsCancel must start nothing.
        assertTrue(shadowOf(list).getOptionsMenu().findItem(R.id.composeMsg) != null);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.composeMsg));
        assertEquals(SpaTextCompose.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.contactsList));
        assertEquals(com.garsaza.SecondPhoneText.SpaContactManager.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.contactsLogsList));
        assertEquals(com.garsaza.SecondPhoneText.SpaContactLogManager.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.contactsAdd));
        assertEquals(ActContactSetup.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.configurationEdit));
        assertEquals(SpaTextConfig.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.onOptionsItemSelected(new RoboMenuItem(R.id.contactsCancel));
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
