/*
 * Tests the settings hub and the screens it opens, for a logged-in account whose privacy notice is
 * marked accepted. It covers the hub's handlers, message options, default notification settings,
 * the home-screen shortcut, the upgrade promo flow and the scan for other SMS apps. Notifications
 * are produced by calling SpaTextApp.smsHandler.sendNotification with the value that store(ANN,
 * "Ann") returns. What was posted is read from the notification manager's shadow.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaSecretMsgSetup;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.services.SpaService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    /**
     * getNextStartedActivity removes the intent it returns. Because of that, each handler call
     * below is matched against its own intent and not an earlier one.
     */
    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubHandlersOpenTheirScreensTheUpgradeRowIsHiddenAndATimeoutCloses() throws Exception {
        // SubscriptionChecked is stored first, and the hub is expected to hide the upgrade row.
        prefs().edit().putBoolean("SubscriptionChecked", true).commit();
        store(ANN, "Ann");
        SpaTextConfig config = Robolectric.buildActivity(SpaTextConfig.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        // The hub's service start is read from the application's shadow, not the activity's.
        assertEquals(SpaService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(View.GONE, config.findViewById(R.id.configUpgradeInfo).getVisibility());
        config.passwordSet(null);
        assertEquals(SpaTextPassword.class.getName(), opened(config));
        config.wipeSet(null);
        assertEquals(SpaTextPasswordWipe.class.getName(), opened(config));
        config.smsOptions(null);
        assertEquals(SpaTextOptions.class.getName(), opened(config));
        config.smsSettings(null);
        assertEquals(SpaTextSettings.class.getName(), opened(config));
        config.spaShortcutSet(null);
        assertEquals(SpaTextShortcut.class.getName(), opened(config));
        config.spaAboutUs(null);
        assertEquals(SpaTextAboutEula.class.getName(), opened(config));
        config.spaViewLog(null);
        assertEquals(SpaTextLogList.class.getName(), opened(config));
        config.spaSecretMsgSetup(null);
        assertEquals(SpaSecretMsgSetup.class.getName(), opened(config));
        config.smsEpicMessaging(null);
        assertEquals(SpaTextHmtNetworkOptions.class.getName(), opened(config));
        config.spaSMSSetup(null);
        assertEquals(ActContactSetup.class.getName(), opened(config));

        // With no interaction, advancing the looper past AUTH_TIME plus 1000 ms is expected to
        // finish the hub.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(SpaTextConsts.AUTH_TIME + 1000));
        assertTrue(config.isFinishing());
    }

    @Test
    public void optionsSwitchConfirmationsAndChooseWhatANotificationOpens() throws Exception {
        SpaTextOptions options = Robolectric.buildActivity(SpaTextOptions.class).setup().get();
        // On first build, the expected defaults are send confirmation on and delivery confirmation
        // off. Each checkbox click flips its own key from Yes to No or back.
        assertEquals("confirmSendYes", prefs().getString("confirmSend", ""));
        assertEquals("confirmDeliveryNo", prefs().getString("confirmDelivery", ""));
        click(options, R.id.optionsMsgSentSetupCheck);
        assertEquals("confirmSendNo", prefs().getString("confirmSend", ""));
        click(options, R.id.optionsMsgDeliverySetupCheck);
        assertEquals("confirmDeliveryYes", prefs().getString("confirmDelivery", ""));

        ((RadioButton) options.findViewById(R.id.optionsNotificationLaunchPageDoNothingRadio)).setChecked(true);
        // Checking the radio stores NotifyScreen at once, with no save step.
        assertEquals("DoNothing", prefs().getString("NotifyScreen", ""));
        SpaTextApp.smsHandler.sendNotification(store(ANN, "Ann"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        // With DoNothing selected, the notification's PendingIntent targets the decoy launch
        // screen. That screen is expected to finish as soon as it is set up.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SpaTextDecoyLaunch.class.getName(), opens.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(SpaTextDecoyLaunch.class, opens).setup().get().isFinishing());

        ((RadioButton) options.findViewById(R.id.optionsNotificationLaunchPageHomeRadio)).setChecked(true);
        SpaTextApp.smsHandler.sendNotification(store(ANN, "Ann"));
        shown = shadowOf(nm).getAllNotifications().get(0);
        // After the Home radio is chosen, a new notification's PendingIntent targets the decoy
        // home instead.
        assertEquals(SpaTextDecoyHome.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void defaultNotificationSettingsAreStoredAndUsed() throws Exception {
        SpaTextSettings settings = Robolectric.buildActivity(SpaTextSettings.class).setup().get();
        ((CheckBox) settings.findViewById(R.id.settingsUseDefIconChk)).setChecked(false);
        ((RadioButton) settings.findViewById(R.id.settingsIcon4Radio)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.settingsUseDefTextChk)).setChecked(false);
        ((CheckBox) settings.findViewById(R.id.settingsUseDefTitleChk)).setChecked(false);
        ((EditText) settings.findViewById(R.id.settingsDefTitleEditTxt)).setText("Weather");
        // Unticking the default icon and picking the fourth icon radio is stored as 3, so the
        // stored icon index counts from zero. Saving finishes the screen.
        settings.saveSettings(null);
        assertTrue(settings.isFinishing());
        assertEquals(3, prefs().getInt("DefNotifyIcon", 0));

        SpaTextApp.smsHandler.sendNotification(store(ANN, "Ann"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification is found under the id SpaTextNotification.getIcon(3). Its title
        // must be the custom one typed above, not a default.
        Notification shown = shadowOf(nm).getNotification(SpaTextNotification.getIcon(3));
        assertNotNull(shown);
        assertEquals("Weather", shadowOf(shown).getContentTitle().toString());
    }

    @Test
    public void shortcutAsksTheLauncherToPinTheDecoyHome() throws Exception {
        SpaTextShortcut shortcut = Robolectric.buildActivity(SpaTextShortcut.class).setup().get();
        // Adding the shortcut finishes the screen. The first pinned shortcut's intent must target
        // the decoy home.
        shortcut.addShortcut(null);
        assertTrue(shortcut.isFinishing());
        android.content.pm.ShortcutManager manager = shortcut.getSystemService(android.content.pm.ShortcutManager.class);
        assertEquals(SpaTextDecoyHome.class.getName(),
                manager.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
    }

    @Test
    public void upgradeStepsThroughThePromoInstructionsAndItsMarketLinkOpens() throws Exception {
        SpaTextUpgrade upgrade = Robolectric.buildActivity(SpaTextUpgrade.class).setup().get();
        // The promo is reached in two steps. goToMarket first shows a dialog. Only after its
        // positive button and an idle() does the VIEW intent with the market link string start,
        // and the screen finish.
        upgrade.appPromoInstructions(null);
        Activity promo1 = next(upgrade);
        assertTrue(promo1 instanceof SpaTextPromoInstructions);
        ((SpaTextPromoInstructions) promo1).appInstructions2Launch(null);
        SpaTextPromoInst2 promo2 = (SpaTextPromoInst2) next(promo1);
        promo2.goToMarket(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(promo2).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(promo2.getString(R.string.upgradeOptionApp2MarketLink2), market.getDataString());
        assertTrue(promo2.isFinishing());
    }

    @Test
    public void smsAppScanListsTheAppsThatTakeTextsFirst() throws Exception {
        // The value 1000 passed here is expected to appear in the warning text the scan produces.
        ContactListExtrasTest.installSmsApp("com.other.sms", 1000);
        SpaTextOptions options = Robolectric.buildActivity(SpaTextOptions.class).setup().get();
        options.scanNow(null);
        String found = null;
        // Polls up to 100 times with a 50 ms sleep and an idle() each time, about five seconds in
        // all. Every shown dialog is searched for a visible warningDescr view. The assertion
        // message is the text found, or null if nothing appeared.
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            idle();
            for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
                android.widget.TextView descr = (android.widget.TextView) shown.findViewById(R.id.warningDescr);
                if (descr != null && shown.isShowing()) found = descr.getText().toString();
            }
        }
        assertTrue(found, found != null && found.contains("1000"));
    }

    @Test
    public void aScanEndingAfterTheScreenStoppedShowsNoWarning() throws Exception {
        ContactListExtrasTest.installSmsApp("com.other.sms", 1000);
        org.robolectric.android.controller.ActivityController<SpaTextOptions> controller =
                Robolectric.buildActivity(SpaTextOptions.class).setup();
        controller.get().scanNow(null);
        // The screen is stopped right after the scan starts and is expected to be finishing.
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
        // After a one-second wait and an idle(), no dialog holding a warning description may be
        // showing.
        Thread.sleep(1000);
        idle();
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            assertTrue(shown.findViewById(R.id.warningDescr) == null || !shown.isShowing());
    }
}
