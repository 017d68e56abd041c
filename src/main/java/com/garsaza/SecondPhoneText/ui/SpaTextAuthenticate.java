/*
 * An Android login screen that checks the typed password against the private "AuthPrefFile"
 * preferences and then routes the user to the contact list, to configuration, or to a decoy
 * target. Failed attempts are written to the database. After too many failures the screen offers
 * recovery by security question or by e-mail. Paid builds run a license check whose callbacks post
 * results back through a main-thread Handler. Banner ads are driven by a handler object running on
 * its own thread. The lifecycle sets the order: onCreate binds views and builds the license
 * checker, onStart checks permissions, onResume logs the account out and starts ads, onPause stops
 * ads, and onDestroy tears down ads and the checker.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.mopub.mobileads.MoPubView;
import com.placed.client.android.persistent.PlacedAgent;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;
import com.garsaza.SecondPhoneText.CacheManager;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaActionBar;
import com.garsaza.SecondPhoneText.SpaMailMsg;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.utils.PermissionCheck;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SpaTextAuthenticate extends Activity {

    /**
     * Serves as the log tag, the analytics screen name and label, the ad listener's identity, and
     * part of the ad thread's name.
     */
    String TAG = "SpaTextAuthenticate";

    //Declares all the variables we use in this class
    private SpaUserAccount mSpaUserAccount;

    /**
     * Every write through the editor below is followed by commit(), so preference changes are
     * persisted synchronously before the next step runs.
     */
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private EditText passwordTxt, securityAnswerTxt;
    private Button loginBtn, permsBtn;
    private Button decoyLoginBtn;
    private TextView featureLbl, topFeatureLbl, warningLbl, securityQuestionLbl;
    private LinearLayout warningLayout, recoveryLayout, recoveryResetLayout;
    private RelativeLayout recoveryEmailLayout;
    /**
     * spaContext owns the progress dialog. ctx is captured from the clicked view in
     * spaEmailPassword, and both e-mail result runnables build their dialogs with it, so they
     * depend on spaEmailPassword having run first.
     */
    private Context spaContext, ctx;
    /**
     * Loaded once from the "logEntry" preference in onCreate. deleteLogEntry acts only when this
     * ID is non-empty.
     */
    private String logID;
    /**
     * Kept so onConfigurationChanged can re-run onCreate with the same bundle.
     */
    private Bundle savedState;
    private SpaTextDB spaTextDB;
    private Tracker easyTracker;
    /**
     * Shown while the recovery mail is sent. Whichever result runnable runs cancels it.
     */
    private ProgressDialog waitDialog;
    /**
     * Captured from the real login button in onCreate, so onResume can restore the button after
     * its background was cleared to hide it.
     */
    private Drawable btnBackground;

    /**
     * Ensures the setup hint is appended to the warning label only once per activity instance,
     * however often the warning is tapped.
     */
    private boolean recoverySetupWarning = false;

    private LicenseCheckerCallback spaCheckerCallback;
    private LicenseChecker spaChecker;
    /**
     * Created on the main thread in onCreate. License callbacks post through it, so results and
     * dialogs are handled on that thread.
     */
    private Handler licenseHandler;

    //Salt used to obfuscate the cached license response
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    //Weak references used for the permission checks
    private WeakReference<Context> weakRef;
    //  similar to above but is used when app needs keep activity context
    private WeakReference<Activity> weakRefAct;

    private MoPubView mmAdView;
    private RelativeLayout mmAdLayout;
    /**
     * Runs on adHandlerThread. Its isBeingDestroyed field serves both as a lock and as the flag
     * checked before touching needAd.
     */
    private MoPubAdHandler adHandler;
    /**
     * Kept across pause and resume so a still-running ad thread is reused instead of being started
     * a second time.
     */
    private Thread adHandlerThread;
    private MoPubAdListener adListener;
    /**
     * Bridges the handler's request for a new ad onto the UI thread through the returnAd runnable.
     */
    private MoPubAdHandler.ReturnAdListener returnAdListener;

    /**
     * Starts from the "num_license_chks" preference. It resets to 0 when the license is allowed
     * and goes up by one on each application error.
     */
    private int licenseChecks = 0;
    /**
     * Counts wrong passwords entered through spaContactList only and is reset in onStop. The
     * warning panel appears once it exceeds MAX_PASSWORD_ATTEMPTS; for example, with a maximum of
     * 3, after the fourth failure.
     */
    private int passwordAttempts = 0;

    //Shown once the recovery e-mail has been sent
    private Runnable passwordEmailSent = new Runnable() {
        @Override
        public void run() {
            // The wait dialog may already be gone, so it is cancelled only if still showing.
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.cancel();
            AlertDialog ad = new AlertDialog.Builder(ctx).setTitle(R.string.passwordLoginRecoverDialogTitle)
                    .setMessage(R.string.passwordLoginRecoverDialogDescription).setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Done switches back from the recovery panel to the warning panel, the
                            // same layout loginRecoveryCancel restores.
                            warningLayout.setVisibility(View.VISIBLE);
                            recoveryLayout.setVisibility(View.GONE);
                        }

                    }).create();
            ad.show();
        }
    };

    //Shown when the recovery e-mail could not be sent
    private Runnable passwordEmailSendError = new Runnable() {
        @Override
        public void run() {
            if (waitDialog != null && waitDialog.isShowing())
                waitDialog.cancel();
            // The message is linkified for e-mail addresses, so any address in the error text can
            // be tapped.
            final SpannableStringBuilder span = new SpannableStringBuilder(getString(R.string.passwordLoginRecoverErrorDialogDescription));
            Linkify.addLinks(span, Linkify.EMAIL_ADDRESSES);
            AlertDialog ad = new AlertDialog.Builder(ctx).setTitle(R.string.passwordLoginRecoverErrorDialogTitle).setMessage(span).setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    warningLayout.setVisibility(View.VISIBLE);
                    recoveryLayout.setVisibility(View.GONE);
                }

            }).create();
            ad.show();
        }
    };

    /**
     * Runs on the UI thread when the ad handler asks for a new ad.
     */
    private Runnable returnAd = new Runnable() {
        @Override
        public void run() {
            if (adHandler != null) {
                // The flag is read under its own lock, so a teardown already under way in
                // destroyAds does not get needAd set again.
                synchronized (adHandler.isBeingDestroyed) {
                    if (!adHandler.isBeingDestroyed)
                        adListener.needAd = true;
                }
                Log.i("Ads", "SPA: requesting new ad " + TAG);
            } else {
                Log.i(TAG, "returnAd thread: adHandler dead");
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other menu items stay unhandled and return false, so they fall through to default
        // processing.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The up button simply finishes this screen, returning to whatever started it.
            case android.R.id.home:
                // handle up button
                finish();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cache is trimmed before anything else is created on each launch.
        CacheManager.trimCache(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authenticate);

        savedState = savedInstanceState;

        // The action bar helper receives only a weak reference, so it does not keep this activity
        // alive.
        SpaActionBar.actionbar_authenticate(new WeakReference<Activity>(this));

        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit();
        spaContext = this;
        weakRef = new WeakReference<Context>(this);
        weakRefAct = new WeakReference<Activity>(this);
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
        // Registration uses the application context rather than the activity.
        PlacedAgent.registerApp(getApplicationContext(), getString(R.string.placedId));

        //Make sure AsyncTask is loaded before the ad code uses it
        try {
            // The lookup forces the class to load on the main thread. A failure is only printed,
            // and creation continues.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        //Ads code
        mmAdLayout = (RelativeLayout) findViewById(R.id.authAdLayout);
        mmAdView = (MoPubView) findViewById(R.id.mmAuthAdview);
        mmAdView.setAdUnitId(getString(R.string.mopubAdID));
        // This first listener is later replaced by the shared adListener in setupAdHandler.
        mmAdView.setBannerAdListener(new MoPubAdListener(TAG, new WeakReference<Activity>(this), mmAdLayout));

        //first part of the license key
        final String mKey = getString(R.string.MOPUB_KEY);

        passwordTxt = (EditText) findViewById(R.id.authenticateEditTxt);
        loginBtn = (Button) findViewById(R.id.authenticateRealBtn);
        permsBtn = (Button) findViewById(R.id.authenticatePermsBtn);
        btnBackground = loginBtn.getBackground();

        decoyLoginBtn = (Button) findViewById(R.id.authenticateDecoyBtn);
        featureLbl = (TextView) findViewById(R.id.authenticateFeaturesLbl);
        topFeatureLbl = (TextView) findViewById(R.id.authenticateFeaturesTopLbl);
        warningLayout = (LinearLayout) findViewById(R.id.authenticateWarningButtonLayout);
        warningLbl = (TextView) findViewById(R.id.authenticateWarningLbl);
        recoveryLayout = (LinearLayout) findViewById(R.id.authenticatePasswordRecoveryLayout);
        recoveryEmailLayout = (RelativeLayout) findViewById(R.id.authenticateRecoveryBtnLayout);
        recoveryResetLayout = (LinearLayout) findViewById(R.id.authenticatePasswordResetLayout);
        securityQuestionLbl = (TextView) findViewById(R.id.authenticateSecurityLbl);
        securityAnswerTxt = (EditText) findViewById(R.id.authenticateAnswerEditTxt);
        logID = settings.getString("logEntry", "");
        // The stored error count carries over between launches, so earlier application errors
        // still count toward the limit in applicationError.
        licenseChecks = settings.getInt("num_license_chks", 0);

        spaTextDB = SpaTextApp.getSpaTextDB();

        //key used for license check
        final String deviceID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID) + "SpaLicense";

        String flurryKey = getString(R.string.FLURRY_KEY);

        //Start flurry session for tracking
        FlurryAgent.onStartSession(this, getString(R.string.flurryAppKey));
        //call page view method after any activity changes
        FlurryAgent.onPageView();

        //google analytics
        SpaTextApp.getInstance();
        // The tracker gets this screen's name and one page-view event with value 1 on every
        // creation, including re-creation from onConfigurationChanged.
        easyTracker = SpaTextApp.getGaTracker(getApplicationContext());
        easyTracker.setScreenName(TAG);//GAT
        easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_PageInfo)
                .setAction(SpaTextConsts.gatPageView)
                .setLabel(TAG)
                .setValue(1)
                .build());

        final String mKey2 = mKey + flurryKey;

        // Message counters accumulated elsewhere are reported here as the event value and then
        // reset to 0 and committed, so each count is sent once. For example, 5 pending received
        // messages yield one event of value 5 and a stored 0.
        if (settings.getInt("receivedMsgCnt", 0) > 0) {
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Info)
                    .setAction(SpaTextConsts.gat_MsgInfo)
                    .setLabel(SpaTextConsts.gatReceiveMsg)
                    .setValue(settings.getInt("receivedMsgCnt", 0))
                    .build());
            editor.putInt("receivedMsgCnt", 0);
            editor.commit();
        }
        // Same report-then-reset pattern for the received-message counter stored under
        // gatReceivedRednoteMsgCnt.
        if (settings.getInt(SpaTextConsts.gatReceivedRednoteMsgCnt, 0) > 0) {
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Rednote)
                    .setAction(SpaTextConsts.gat_RednoteMsg)
                    .setLabel(SpaTextConsts.gatReceivedRednoteMsgCnt)
                    .setValue(settings.getInt(SpaTextConsts.gatReceivedRednoteMsgCnt, 0))
                    .build());
            editor.putInt(SpaTextConsts.gatReceivedRednoteMsgCnt, 0);
            editor.commit();
        }
        // Same report-then-reset pattern for blocked messages.
        if (settings.getInt("blockedMsgCnt", 0) > 0) {
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Info)
                    .setAction(SpaTextConsts.gat_MsgInfo)
                    .setLabel(SpaTextConsts.gatBlockedMsg)
                    .setValue(settings.getInt("blockedMsgCnt", 0))
                    .build());
            editor.putInt("blockedMsgCnt", 0);
            editor.commit();
        }

        // Construct the LicenseChecker with a policy.
        licenseHandler = new Handler();

        // Free builds skip licensing entirely and leave spaChecker null. onDestroy repeats this
        // check before touching it.
        if (!getResources().getBoolean(R.bool.freeVersion)) {
            spaCheckerCallback = new SpaLicenseCallback();
            spaChecker = new LicenseChecker(this,
                    new ServerManagedPolicy(this,
                            new AESObfuscator(SALT, getPackageName(),
                                    deviceID)), mKey2 + getString(R.string.BASE64_KEY));
            // The check starts at once. Its callbacks may arrive off the main thread, which is why
            // displayResult and displayDialog post through licenseHandler.
            doLicenseCheck();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so granting permissions elsewhere swaps the permissions button back
        // to the login button.
        checkPermissions(permsBtn);

        //Log the page view with Flurry
        FlurryAgent.logEvent("page", FlurryConsts.getMap("page", TAG));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs the account out on every return to this screen, so coming back from any later
        // screen always requires the password again.
        mSpaUserAccount.logout();

        // Whenever auth activity is called, change button
        if (settings.getBoolean("decoyLoginButtonEnabled", false)) {
            //Show Decoy Activity
            //Decoy button here		
            decoyLoginBtn.setVisibility(View.VISIBLE);
            // Text for the decoy button, falling back to "Login".
            decoyLoginBtn.setText(settings.getString("decoyLoginButtonTxt", "Login"));
            // The hidden variant clears the background and text but leaves the real button in
            // place, and moves the feature label to the top.
            if (settings.getBoolean("realLoginButtonInvisible", false)) {
                loginBtn.setBackgroundResource(0); //Make real button invisible
                loginBtn.setText("");
                featureLbl.setVisibility(View.GONE);
                topFeatureLbl.setVisibility(View.VISIBLE);
            } else {
                loginBtn.setBackgroundDrawable(btnBackground);
                loginBtn.setText(settings.getString("realLoginButtonTxt", "Update\nSubscription"));
                featureLbl.setVisibility(View.VISIBLE);
                topFeatureLbl.setVisibility(View.GONE);
            }
        } else {
            // Without a decoy the real button gets its stored background and the "Login" text
            // back, and the decoy button is hidden but keeps its space (INVISIBLE).
            loginBtn.setBackgroundDrawable(btnBackground);
            loginBtn.setText("Login");
            decoyLoginBtn.setVisibility(View.INVISIBLE);
        }

        // The warning panel stays visible on resume while the attempt count is above the maximum.
        if (passwordAttempts > SpaTextConsts.MAX_PASSWORD_ATTEMPTS) {
            warningLayout.setVisibility(View.VISIBLE);
        } else {
            warningLayout.setVisibility(View.GONE);
        }
        // The recovery panel always starts collapsed, so recovery must be reopened from the
        // warning.
        recoveryLayout.setVisibility(View.GONE);
        startAds();
        resumeAds();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Runs only when a reset answer is stored. It passes on an exact match, or on a
     * case-insensitive match when "securityCase" is false; for example, stored "Blue" accepts
     * "blue" only in that mode. A wrong answer does nothing.
     */
    public void spaSecurityAnswer(View view) {
        if (settings.contains("passwordRecoveryResetAnswer")) {
            if (securityAnswerTxt.getText().toString().equals(settings.getString("passwordRecoveryResetAnswer", ""))
                    || (!settings.getBoolean("securityCase", false)
                    && securityAnswerTxt.getText().toString().toLowerCase().equals(settings.getString("passwordRecoveryResetAnswer", "").toLowerCase()))) {
                //Successful Login-reset password
                if (easyTracker != null) {
                    easyTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(SpaTextConsts.gat_Info)
                            .setAction(SpaTextConsts.gat_Button)
                            .setLabel(SpaTextConsts.gatPasswordResetUsed)
                            .setValue(1)
                            .build());//GAT
                }
                // AuthStatus true is passed to the reset screen, and any pending log entry is
                // removed first.
                final Intent authIntent = new Intent(this, SpaTextResetPassword.class);
                authIntent.putExtra("AuthStatus", true);
                deleteLogEntry();
                startActivityForResult(authIntent, SpaTextConsts.PASSWORD_RESET);
            }
        }
    }

    /**
     * With recovery enabled, swaps the warning panel for the recovery panel and shows the e-mail
     * and reset sections according to their own flags. Otherwise it appends the setup hint, once.
     * The analytics event is sent in both cases.
     */
    public void loginWarningAction(View v) {
        if (settings.getBoolean("passwordRecoveryEnabled", false)) {
            warningLayout.setVisibility(View.GONE);
            recoveryLayout.setVisibility(View.VISIBLE);
            if (settings.getBoolean("passwordRecoveryEmailEnabled", false)) {
                recoveryEmailLayout.setVisibility(View.VISIBLE);
            } else {
                recoveryEmailLayout.setVisibility(View.GONE);
            }
            if (settings.getBoolean("passwordRecoveryResetEnabled", false)) {
                recoveryResetLayout.setVisibility(View.VISIBLE);
            } else {
                recoveryResetLayout.setVisibility(View.GONE);
            }
            // The question label is the resource prefix plus the stored question, or just the
            // prefix and a space when none is stored.
            securityQuestionLbl.setText(getString(R.string.authenticateSecurityLblTxt) + " " + settings.getString("passwordRecoveryResetQuestion", ""));
        } else if (!recoverySetupWarning) {
            recoverySetupWarning = true;
            warningLbl.setText(warningLbl.getText() + "\n\n" + getString(R.string.authenticateWarningLblTxt2));
        }
        if (easyTracker != null) {
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Info)
                    .setAction(SpaTextConsts.gat_Button)
                    .setLabel(SpaTextConsts.gatPasswordRecoveryViewed)
                    .setValue(1)
                    .build());//GAT
        }
    }

    public void loginRecoveryCancel(View v) {
        warningLayout.setVisibility(View.VISIBLE);
        recoveryLayout.setVisibility(View.GONE);
    }

    /**
     * Shows an indeterminate progress dialog and sends the mail on a new thread, since network
     * access on the main thread throws on Android. The outcome returns to the UI through
     * runOnUiThread.
     */
    public void spaEmailPassword(View view) {
        waitDialog = ProgressDialog.show(spaContext, getString(R.string.sysSendingEmail), getString(R.string.sysPleaseWait), true);
        ctx = view.getContext();

        Thread msgT = new Thread() {
            @Override
            public void run() {

                // The single recipient is the stored recovery address, or an empty string when
                // none is set.
                final String[] recipients = {settings.getString("passwordRecoveryEmail", "")};
                SpaMailMsg mail = new SpaMailMsg(getString(R.string.passwordLoginEmailUser), getString(R.string.passwordLoginEmailPassword));
                mail.setHost("mail.mailer.example");
                mail.setTo(recipients);
                mail.setFrom("sender@mailer.example");
                mail.setSubject(getString(R.string.passwordLoginEmailSubject));
                // The body wraps the stored password between two resource strings.
                mail.setBody(getString(R.string.passwordLoginEmailBody1) + settings.getString("passwordTxt", null) + getString(R.string.passwordLoginEmailBody2));

                try {
                    Log.i(TAG, "sending recovery email...");
                    mail.send();
                    Log.i(TAG, "sent recovery email...");

                    runOnUiThread(passwordEmailSent);

                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(passwordEmailSendError);
                }
            }
        };
        msgT.start();
        // The event records the button press. It is sent right after the thread starts, not after
        // delivery.
        if (easyTracker != null) {
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Info)
                    .setAction(SpaTextConsts.gat_Button)
                    .setLabel(SpaTextConsts.gatPasswordRecoverUsed)
                    .setValue(1)
                    .build());//GAT
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request codes of 9 or more produce a toast, and only the first grant result decides
        // which one is shown.
        if (requestCode >= 9) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(this, R.string.permissionAcceptLoginTxt,
                        Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(this, R.string.permissionRejectLoginTxt,
                        Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * With a stored password and a correct entry, the user goes to the decoy target: the messaging
     * app or a web page. The contact-list intent is returned only as the result data before
     * finishing. A wrong entry is logged. With no password set, the user goes straight to
     * configuration.
     */
    public void spaTextPasswordVerify(View v) {
        //Check if password setting exists
        // then login, if not go to setting for user to make the password
        if (settings.contains("passwordTxt")) {
            if (passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null))) {
                //Successful Login

                final Intent authIntent = new Intent(this, ActContactList.class);
                passwordTxt.setText("");

                //Decoy login leads to the text messages app
                if (settings.getBoolean("decoyLoginGotoTextMessages", true)) {
                    //User will be taken to SMS module

                    final Intent intent = new Intent(Intent.ACTION_MAIN);
                    // ACTION_MAIN with the mms-sms type opens the device's messaging app.
                    intent.setType("vnd.android-dir/mms-sms");
                    startActivityForResult(intent, SpaTextConsts.DEF_TEXTMSGS);
                    setResult(RESULT_OK, authIntent);
                    finish();

                } else {
                    //Otherwise open the decoy web location in the browser
                    String webLoc = settings.getString("decoyLoginWebLoc", getString(R.string.passwordLoginDecoyLoginButtonGotoEditTxtHint));
                    if (!webLoc.startsWith("http://") && !webLoc.startsWith("https://"))
                        webLoc = "http://" + webLoc;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webLoc));
                    startActivity(browserIntent);
                    setResult(RESULT_OK, authIntent);
                    finish();
                }

            } else {
                //Unsuccessful Login

                mSpaUserAccount.setLoggedIn(false);
                // Only a log row is written here; passwordAttempts is not increased on this path.
                logEntry(v);

                //Return to main activity if decoy button is enabled
                if (getResources().getBoolean(R.bool.decoyLoginButton))
                    finish();
            }

        } else {
            //Go Directly to SpaTextConfiguration
            //Condition is true if user has not set password yet
            //This is for new users
            mSpaUserAccount.setLoggedIn(true);
            //remove log entry if any exists
            deleteLogEntry();
            spaTextConfiguration(v);
        }
    }

    /**
     * Each call opens a connection, inserts one "Login Attempt" row stamped with the current time,
     * and closes the connection. The view argument is not used.
     */
    public void logEntry(View v) {
        Date logDate = new Date();
        //Start Log Functionality, update database
        SpaTextDBConn tmpConn = spaTextDB.open(true);
        spaTextDB.insertLogEntry("Login Attempt", logDate);
        spaTextDB.close(tmpConn);
    }

    /**
     * Accepts either the password or a stored wipe code and, on success, opens configuration
     * through goToContactList. A wrong entry is logged without counting an attempt.
     */
    public void spaTextConfiguration(View v) {

        final Intent authIntent = new Intent(this, SpaTextConfig.class);
        authIntent.putExtra("AuthStatus", true);

        if (settings.contains("passwordTxt")) {

            // The non-short-circuit | evaluates both comparisons. When no wipe code is stored, the
            // second comparison is against null and never matches.
            if (passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null)) |
                    passwordTxt.getText().toString().equals(settings.getString("wipeTxt", null))) {

                // Typing the wipe code makes it the new password, removes the wipe code and wipes
                // the database before continuing. For example, a stored wipe code of 0000 becomes
                // the password.
                if (passwordTxt.getText().toString().equals(settings.getString("wipeTxt", null))) {
                    editor.putString("passwordTxt", passwordTxt.getText().toString());
                    editor.remove("wipeTxt");
                    editor.commit();
                    spaTextDB.wipeData();
                }

                goToContactList(authIntent);

            } else {
                //Unsuccessful Login
                mSpaUserAccount.setLoggedIn(false);
                logEntry(v);
            }
        } else {
            // First-time users with no password are logged in and sent straight to configuration.
            deleteLogEntry();
            mSpaUserAccount.setLoggedIn(true);
            passwordTxt.setText("");
            startActivity(authIntent);
            setResult(RESULT_OK, authIntent);
        }
    }

    /**
     * Same password and wipe-code logic as spaTextConfiguration, but opens the contact list and
     * counts failed attempts toward the warning panel.
     */
    public void spaContactList(View v) {

        final Intent authIntent = new Intent(this, ActContactList.class);
        authIntent.putExtra("AuthStatus", true);

        if (settings.contains("passwordTxt")) {

            if (passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null)) |
                    passwordTxt.getText().toString().equals(settings.getString("wipeTxt", null))) {

                if (passwordTxt.getText().toString().equals(settings.getString("wipeTxt", null))) {
                    editor.putString("passwordTxt", passwordTxt.getText().toString());
                    editor.remove("wipeTxt");
                    editor.commit();
                    spaTextDB.wipeData();
                }

                goToContactList(authIntent);

            } else {
                //Unsuccessful Login
                passwordAttempts++;
                if (passwordAttempts > SpaTextConsts.MAX_PASSWORD_ATTEMPTS) {
                    warningLayout.setVisibility(View.VISIBLE);
                }
                mSpaUserAccount.setLoggedIn(false);
                logEntry(v);
            }
        } else {
            //User has not set password in settings yet (new user)
            //Bypass password and go directly to spa text activity
            goToContactList(authIntent);
        }

    }

    /**
     * Permission checks apply only while the SMS broadcast is disabled; otherwise the login button
     * is always shown.
     */
    public void checkPermissions(View v) {
        // Check if the app has these permissions

        //Permissions are only checked when the SMS broadcast is disabled
        if (SDSmsManager.hasReceiveSmsBroadcastDisabled()) {
            // The loop stops at the first permission index not held, or at 17 when all lower
            // indexes are granted. That index is then passed to checkPermission, whose result
            // decides whether the permissions button replaces the login button.
            int i = 0;

            for (i = 0; PermissionCheck.hasPermission(weakRef, i) && i < 17; i++) {
            }

            if (PermissionCheck.checkPermission(weakRefAct, i)) {
                permsBtn.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
            } else {
                permsBtn.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
            }
        } else {
            loginBtn.setVisibility(View.VISIBLE);
            permsBtn.setVisibility(View.GONE);
        }

    }

    /**
     * This is the shared success path. It does not finish, so pressing back returns here, where
     * onResume logs the account out again.
     */
    private void goToContactList(Intent authIntent) {
        //Successful Login
        //Remove log entry if any exists
        deleteLogEntry();

        mSpaUserAccount.setLoggedIn(true);
        passwordTxt.setText("");

        // go directly to the message activity
        startActivity(authIntent);
        setResult(RESULT_OK, authIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ads are paused whenever the screen loses focus and restarted by onResume.
        stopAds();
    }

    @Override
    public void onStop() {
        // Leaving the screen clears the typed password and resets the attempt count.
        passwordTxt.setText("");
        passwordAttempts = 0;
        // The result becomes canceled each time the screen stops.
        setResult(RESULT_CANCELED);
        super.onStop();
    }

    /**
     * Rebuilds the screen by hand. It runs the pause and stop steps, destroys ads, re-runs
     * onCreate with the saved bundle to inflate the layout again, then starts and resumes. Paid
     * builds therefore start another license check as well.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.onPause();
        this.onStop();
        stopAds();
        destroyAds();
        this.onCreate(savedState);
        this.onStart();
        this.onResume();
    }

    private void doLicenseCheck() {
        spaChecker.checkAccess(spaCheckerCallback);
    }

    // Stores the result of the license check
    public void displayResult(final String result) {
        licenseHandler.post(new Runnable() {
            public void run() {
                SpaTextApp.setLicenseVerified(result.equals(getString(R.string.licenseAllow)));

                if (result.equals(getString(R.string.licenseAllow))) {
                    licenseChecks = 0;
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 1 gives the retry variant; any other id gives the buy variant.
        final boolean bRetry = id == 1;
        return new AlertDialog.Builder(this)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(bRetry ? R.string.unlicensed_dialog_retry_body
                        : R.string.unlicensed_dialog_body)
                .setPositiveButton(bRetry ? R.string.unlicensed_retry_button
                        : R.string.unlicensed_buy_button,
                        new DialogInterface.OnClickListener() {
                            boolean mRetry = bRetry;

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                if (mRetry) {
                                    doLicenseCheck();
                                } else {
                                    // The buy button opens the store listing for this package.
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));
                                    startActivity(marketIntent);
                                }
                            }
                        })
                .setNegativeButton(R.string.unlicensed_quit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Quitting from either variant finishes this screen.
                        finish();
                    }
                }).create();
    }

    /**
     * Posted to the handler because license callbacks may come from another thread. showDialog
     * builds each id through onCreateDialog.
     */
    private void displayDialog(final boolean showRetry) {
        licenseHandler.post(new Runnable() {
            public void run() {
                showDialog(showRetry ? 1 : 0);
            }
        });

    }

    // There are a few reasons the server may fail that you'd want to treat
    // separately.
    private class SpaLicenseCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            // A callback can arrive after the user has left, so UI work is skipped once the
            // activity is finishing.
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Should allow user access.
            displayResult(getString(R.string.licenseAllow));
        }

        @Override
        public void dontAllow(int policyReason) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            displayResult(getString(R.string.licenseDisallow));
            // Should not allow access. We show a dialog that takes the user to Market.
            // If the reason for the lack of license is that the service is
            // unavailable or there is another problem, we display a
            // retry button on the dialog and a different message.
            displayDialog(policyReason == Policy.RETRY);
        }

        //Application errors are treated as licensed until three checks have failed
        @Override
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            // Please examine the error code and fix the error.
            String result = String.format(getString(R.string.unlicensed_application_error),
                    errorCode);
            displayResult(result);
            licenseChecks++;
            // Passes true only while fewer than three errors have accumulated; for example, the
            // third error makes the count 3 and passes false.
            SpaTextApp.setLicenseVerified(licenseChecks < 3);
        }
    }

    public void deleteLogEntry() {
        // Runs only when an ID was loaded. It deletes the matching row and drops the preference
        // key.
        if (logID.length() > 0) {
            SpaTextDBConn tmpConn = spaTextDB.open(true);
            spaTextDB.deleteLogEntry(logID);
            spaTextDB.close(tmpConn);
            editor.remove("logEntry");
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyAds();
        // The checker exists only in paid builds, matching the creation check in onCreate.
        if (!getResources().getBoolean(R.bool.freeVersion))
            spaChecker.onDestroy();
    }

    public void setupAdHandler() {
        // When the solitaireLicense resource is true, the ad view is hidden and no handler is
        // created.
        if (getResources().getBoolean(R.bool.solitaireLicense)) {
            mmAdView.setVisibility(View.GONE);
        } else {
            if (adListener == null) {
                // The listener is created once and reused, while a new return listener is made on
                // every call.
                adListener = new MoPubAdListener(TAG, new WeakReference<Activity>(this), mmAdLayout);
            }
            mmAdView.setBannerAdListener(adListener);
            returnAdListener = new MoPubAdHandler.ReturnAdListener() {
                @Override
                public void onGetNewAd() {
                    runOnUiThread(returnAd);
                }
            };
            if (adHandler == null) {
                adHandler = new MoPubAdHandler(this, TAG + " null", mmAdView, mmAdLayout, adListener, returnAdListener);
            } else {
                // A surviving handler is rebound to the current view and listeners, for example
                // after the ad view was looked up again.
                if (adHandler.getAdView() == null || (!adHandler.getAdView().equals(mmAdView))) {
                    adHandler.setAdView(mmAdView);
                }
                if (adHandler.getAdListener() == null || (!adHandler.getAdListener().equals(adListener))) {
                    adHandler.setAdListener(adListener);
                }
                if (adHandler.getReturnAdListener() == null || (!adHandler.getReturnAdListener().equals(returnAdListener))) {
                    adHandler.setReturnAdListener(returnAdListener);
                }
            }
        }
    }

    public void startAds() {
        // The solitaireLicense resource suppresses ads on every start.
        if (getResources().getBoolean(R.bool.solitaireLicense)) {
            if (mmAdView != null) {
                mmAdView.setVisibility(View.GONE);
            }
        } else {
            if (mmAdLayout == null)
                mmAdLayout = (RelativeLayout) findViewById(R.id.authAdLayout);
            // destroyAds clears mmAdView, so the view is looked up again, given its unit ID, and
            // kept hidden until an ad arrives.
            if (mmAdView == null) {
                mmAdView = (MoPubView) findViewById(R.id.mmAuthAdview);
                mmAdView.setAdUnitId(getString(R.string.mopubAdID));
                mmAdView.setVisibility(View.GONE);
            }

            setupAdHandler();
            adHandler.resumeAds();
            adHandler.checkAd = true;

            //we might resume activity from background
            //Ads could still be retrieving and should not retrieve more ads
            if (adHandlerThread == null || adHandlerThread.getState() == Thread.State.TERMINATED || (!adHandlerThread.isAlive())) {
                adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
            }
            // Only a thread in the NEW state is started, because starting a running thread throws
            // IllegalThreadStateException.
            if (adHandlerThread.getState() == Thread.State.NEW)
                adHandlerThread.start();
        }

    }

    public void resumeAds() {
        if (adHandler != null) {
            adHandler.resumeAds();
            adHandler.checkAd = true;
        }
    }

    /**
     * Stops the handler, then clears needAd unless teardown has begun. When no handler or listener
     * exists yet, the exception is swallowed.
     */
    public void stopAds() {
        if (adHandler != null) {
            adHandler.stopAds();
        }

        try {
            synchronized (adHandler.isBeingDestroyed) {
                if (!adHandler.isBeingDestroyed)
                    adListener.needAd = false;  //Show ad when we come back to this activity
            }
        } catch (Exception e) {
            //nullPointerException if SMS Auth Activity starts right away
            // Ads module starts when SMS Auth Activity starts
        }
    }

    /**
     * Marks the handler as being destroyed, detaches the ad view from its parent, then stops the
     * timer, destroys the ads and drops both the view and the handler, so the next startAds
     * rebuilds them. When no handler exists, each step's exception is swallowed and the detach
     * step returns early.
     */
    public void destroyAds() {
        try {
            synchronized (adHandler.isBeingDestroyed) {
                adHandler.isBeingDestroyed = true;
            }
        } catch (Exception e) {

        }
        try {
            synchronized (adHandler.isBeingDestroyed) {
                if (!adHandler.isBeingDestroyed)
                    adListener.needAd = false;  //Show ad when we come back to this activity
            }
        } catch (Exception e) {
            //nullPointerException if SMS Auth Activity starts right away
            // Ads module starts when SMS Auth Activity starts
        }

        try {
            if (adHandler.getAdView() != null) {
                try {
                    ((ViewGroup) adHandler.getAdView().getParent()).removeView(adHandler.getAdView());
                } catch (Exception e) {
                    //nullPointerException if SMS Auth Activity starts right away
                    // Ads module starts when SMS Auth Activity starts
                }
            }
        } catch (Exception e) {
            //nullPointerException if SMS Auth Activity starts right away
            // Ads module starts when SMS Auth Activity starts
            return;
        }

        if (adHandler == null) return;
        try {

            // The final teardown runs under the flag's lock, so returnAd and stopAds see it set.
            synchronized (adHandler.isBeingDestroyed) {
                adHandler.isBeingDestroyed = true;
                adHandler.checkAd = false;
                adHandler.stopAdTimer();
                adHandler.destroyAds();
                mmAdView = null;
                adHandler = null;
            }
        } catch (Exception e) {

        }
    }//end destroyAds
}
