/*
 * Shows the contact list for an authenticated session and leads from it to the contact setup,
 * compose, configuration, upgrade and messaging setup screens. onCreate builds the views and a
 * FragContactList, then runScan scans installed messaging apps on a background thread, and the
 * scan posts warning dialogs to the main thread through scanHandler. The session is checked in
 * onCreate, onRestart and onResume, user touches and dialog buttons call updateAuthActivity, and
 * the account listener's timeout closes the screen. Banner ads start in onResume, pause in onPause
 * and onStop, and are torn down in onDestroy, onConfigurationChanged and the timeout. Preferences
 * in AuthPrefFile, read through settings and written through the shared editor, keep the
 * notification mode, dismissed notices and setup progress across launches.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appjolt.sdk.Appjolt;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.ScanPkgItem;
import com.garsaza.SecondPhoneText.ScanPkgList;
import com.garsaza.SecondPhoneText.SpaActionBar;
import com.garsaza.SecondPhoneText.SpaContactLogManager;
import com.garsaza.SecondPhoneText.SpaContactManager;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.SpaUserAccountAdapter;
import com.garsaza.SecondPhoneText.SpaUserAccountListener;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.fragments.FragContactList;
import com.garsaza.SecondPhoneText.model.CheckUser;
import com.garsaza.SecondPhoneText.model.CheckUserListener;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.model.RegisterUser;
import com.garsaza.SecondPhoneText.receivers.ConnectionChangeListener;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The runnables, listeners and dialog buttons here all share one SharedPreferences.Editor field,
 * and each write ends with commit() so the value is persisted at once. settings, editor, mInflater
 * and the views are assigned in onCreate, and the runnables below expect onCreate to have reached
 * its authenticated branch.
 */
public class ActContactList extends Activity {
    /**
     * Used as the log tag, the analytics screen name and the Flurry page name, and inside the ad
     * handler's name and its thread's name.
     */
    public final static String TAG = "ActContactList";
    private String VIEW_FEATURE = "contactFeature";
    private String FEATURE_STR = "HideCallsFix";
    /**
     * Preference key where updatesInfo stores the release string whose update notes the user
     * dismissed.
     */
    private String VIEW_UPDATE = "updateView";
    private String UPDATE_VIEW2 = "2veiws";
    /**
     * Stored value under VIEW_UPDATE that an unchecked dismissal leaves in place; updatesInfo
     * overwrites any other value.
     */
    private String UPDATE_VIEW3 = "3views";
    private static int unReadMsgCnt = 0;
    private SpaUserAccount mSpaUserAccount;
    private SpaUserAccountListener accountListener;
    private CheckUser mRegisterTask;
    private RelativeLayout mmAdLayout;
    private RelativeLayout mContactsListAdLayout;
    /**
     * Bundle from the first onCreate call, handed back to onCreate when onConfigurationChanged
     * rebuilds the screen.
     */
    private Bundle savedState;
    private Long bindWait;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private Context spaContext;
    /**
     * Weak handle to this activity, passed to the session checks and used to close the options
     * menu, so holders of the reference do not keep the activity reachable.
     */
    private WeakReference<Activity> contactListAct;
    private SpaTextDB spaDB;
    private MoPubView mmAdView;
    private TextView warningKitKatLbl;
    private LayoutInflater mInflater;
    /**
     * Progress dialog opened by runScan before a scan thread starts; the scan runnables or the
     * warning runnables they post close it.
     */
    private ProgressDialog waitDialog;
    /**
     * Replaced on every runScan call; a scan thread fills it while the main thread reads it in the
     * warning runnables and in runScan's checks.
     */
    private ScanPkgList scanList;
    private Button setupContactBtn;
    private Button viewUpgrade;
    private Button notifyMode;
    private Button epicMessagingSetup;
    private Button contactsListAdCloseBtn;
    private FragmentManager fm;
    private Fragment contactListFrag;
    private MoPubAdListener adListener;
    private Thread adHandlerThread;
    private MoPubAdHandler adHandler;
    private MoPubAdHandler.ReturnAdListener returnAdListener;
    private Tracker easyTracker;
    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and runnables posted from the scan threads run where dialogs may be shown.
     */
    private final Handler scanHandler = new Handler();
    /**
     * Contact cap: 5 by default, raised to 500 in onCreate for a non-free build with a verified
     * license.
     */
    private int maxContacts = 5;
    /**
     * Read by setAddContactBtn to work out how many of the five contacts remain.
     */
    public int usedContacts = 0;

    /**
     * Run through runOnUiThread from registerUser's result callback, because it changes
     * epicMessagingSetup and the callback may arrive off the main thread.
     */
    private Runnable registerAgain = new Runnable() {
        public void run() {
            if (( GCMController.messagingServiceInstalled() && TextUtils.isEmpty( GCMController.getRegId() )  )  ) {
                epicMessagingSetup.setVisibility( View.VISIBLE );
            } else {
                epicMessagingSetup.setVisibility( View.VISIBLE );
            }
        }
    };

    /**
     * Body of the "Scan Apps Thread" that runScan starts for a full scan. When
     * SDSmsManager.hasKitKat() is true no scan is made and only the wait dialog is closed.
     * Otherwise the packages are scanned, and the dialog is closed here only when no app at
     * priority 999 or above turns up; when one does, warnApps closes it on the main thread.
     */
    private Runnable scanApps = new Runnable() {
        public void run() {
            if ( SDSmsManager.hasKitKat() ) {
                if (waitDialog != null) { waitDialog.cancel(); }
            } else {
                scanList.scanForSMS(getPackageManager(),true, false);
                // Both checks always run because | does not short-circuit; if either reports a
                // match, warnApps is queued and closing the dialog is left to it.
                if ( (scanList.has999App() | scanList.hasOver999App())) {
                    scanHandler.post(warnApps);
                } else { if (waitDialog != null) { waitDialog.cancel(); } }
                // Checked apart from the priority result, so warnApps and warnHangouts can both be
                // queued, in that order.
                if ( (scanList.warnHangoutsInstalled(spaContext)) ) {
                    scanHandler.post(warnHangouts);
                }
            }
        }
    };

    /**
     * Same flow as scanApps, used by runScan when a single package was added with addInstalledApp;
     * it differs only in the second scanForSMS argument, false here and true in scanApps.
     */
    private Runnable scanInstall = new Runnable() {
        public void run() {
            if (SDSmsManager.hasKitKat()) {
                if (waitDialog != null) { waitDialog.cancel(); }
            } else {
                scanList.scanForSMS(getPackageManager(),false, false);
                if ((scanList.has999App() | scanList.hasOver999App())) {
                    scanHandler.post(warnApps);
                } else { if (waitDialog != null) { waitDialog.cancel(); } }
                if ((scanList.warnHangoutsInstalled(spaContext))) {
                    scanHandler.post(warnHangouts);
                }
            }
        }
    };

    /**
     * Runs on the main thread after a scan and opens one dialog per flagged app, so several
     * matches give several stacked dialogs. First come apps from getNonSpaApps with a receive
     * priority above 998, then apps from getSpaApps other than the running package.
     */
    private Runnable warnApps = new Runnable() {
        public void run() {
            // waitDialog is assigned in runScan before any scan thread starts, and only those
            // threads post this runnable.
            waitDialog.cancel();
            if (!SDSmsManager.hasKitKat()) {
                ScanPkgItem tmpItem;
                for (Iterator<ScanPkgItem> iterator = scanList.getNonSpaApps().iterator(); iterator.hasNext(); ) {
                    tmpItem = iterator.next();

                    // Above 998 means 999 and up: exactly 999 gets the warning texts, anything
                    // higher the error texts with the alert icon, e.g. a priority of 1000 takes
                    // the else branch and also has its number placed into the description.
                    if (tmpItem.recPriority > 998) {
                        // The analytics label joins the package name and its priority, e.g. a
                        // package at 999 is logged with " - 999" after its name.
                        easyTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(SpaTextConsts.gat_Message)
                                .setAction(SpaTextConsts.gat_Warning)
                                .setLabel(tmpItem.pkgName + " - " + tmpItem.recPriority)
                                .setValue(1L)
                                .build());
                        AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);
                        String header;
                        String warnTitle;
                        String warnDescr;

                        if (tmpItem.recPriority == 999) {
                            header = getString(R.string.instAppFoundWarningHeader);
                            warnTitle = tmpItem.appName + " " + getString(R.string.instAppFoundWarningTitle);
                            warnDescr = tmpItem.appName + " " + getString(R.string.instAppFoundWarningDescr);
                        } else {
                            ad.setIcon(android.R.drawable.ic_dialog_alert);
                            header = getString(R.string.instAppFoundErrorHeader) + ": " + tmpItem.appName;
                            warnTitle = tmpItem.appName + " " + getString(R.string.instAppFoundErrorTitle);
                            warnDescr = tmpItem.appName + " " + getString(R.string.instAppFoundErrorDescr);
                            // String.replace substitutes every occurrence, so each "$" in the
                            // description becomes the app name and, below, each "#" becomes the
                            // priority number.
                            warnDescr = warnDescr.replace("$", tmpItem.appName);
                            warnDescr = warnDescr.replace("$", tmpItem.appName);
                            warnDescr = warnDescr.replace("#", "" + tmpItem.recPriority);
                        }

                        // Inflated without a parent because setView attaches it to the dialog;
                        // each dialog inflates its own copy of warningview.
                        final View warningTextView = mInflater.inflate(R.layout.warningview, null);
                        TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
                        TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);

                        warningTitle.setText(warnTitle);
                        warningText.setText(warnDescr);

                        ad.setTitle(header)
                                .setView(warningTextView)
                                .setPositiveButton(getString(R.string.instAppFoundWarningMoreInfo)
                                        , new DialogInterface.OnClickListener() {
                                    // More info refreshes the session and opens the general
                                    // warning help; the button press also closes this warning
                                    // dialog.
                                    public void onClick(DialogInterface dialog, int id) {
                                        mSpaUserAccount.updateAuthActivity();
                                        alertWarningInfo();
                                    }
                                })
                                .setNegativeButton(getString(R.string.instAppFoundWarningDone)
                                        , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mSpaUserAccount.updateAuthActivity();
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    }
                }
                // Every app from getSpaApps is sent to analytics, including the running package,
                // but only the others get a dialog.
                for (Iterator<ScanPkgItem> iterator = scanList.getSpaApps().iterator(); iterator.hasNext(); ) {
                    tmpItem = iterator.next();
                    easyTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(SpaTextConsts.gat_Message)
                            .setAction(SpaTextConsts.gat_Warning)
                            .setLabel(tmpItem.pkgName)
                            .setValue(1L)
                            .build());
                    // The running package is compared by its applicationInfo name, so this app
                    // never warns about itself.
                    if (!tmpItem.pkgName.equals(spaContext.getApplicationInfo().packageName)) {
                        String header = getString(R.string.instSpaAppFoundHeader);
                        String warnTitle;
                        // Title wording follows substrings of the package name: "Inv" adds the
                        // invisible prefix and quotes the app name, "Lic" adds the licensed
                        // marker, otherwise the free marker, e.g. a name containing both gets the
                        // invisible and licensed wording.
                        if (tmpItem.pkgName.contains("Inv")) {
                            if (tmpItem.pkgName.contains("Lic")) {
                                warnTitle = getString(R.string.instAppFoundInvisible) + " \"" + tmpItem.appName + "\" ("
                                        + getString(R.string.instAppFoundLicensed) + ") " + getString(R.string.instSpaAppFoundTitle);
                            } else {
                                warnTitle = getString(R.string.instAppFoundInvisible) + " \"" + tmpItem.appName + "\" ("
                                        + getString(R.string.instAppFoundFree) + ") " + getString(R.string.instSpaAppFoundTitle);
                            }
                        } else {
                            if (tmpItem.pkgName.contains("Lic")) {
                                warnTitle = tmpItem.appName + " (" + getString(R.string.instAppFoundLicensed) + ") "
                                        + getString(R.string.instSpaAppFoundTitle);
                            } else {
                                warnTitle = tmpItem.appName + " (" + getString(R.string.instAppFoundFree) + ") "
                                        + getString(R.string.instSpaAppFoundTitle);
                            }
                        }

                        // The description stays empty when the package name plus "Lic" equals the
                        // app_name string; a package named app_name plus "Lic" gets the paid text
                        // and any other package the generic text.
                        String warnDescr = "";
                        if (!(tmpItem.pkgName + "Lic").equals(getString(R.string.app_name))) {
                            if (tmpItem.pkgName.equals(getString(R.string.app_name) + "Lic")) {
                                warnDescr = tmpItem.appName + " " + getString(R.string.instSpaAppFoundPaidDescr);
                            } else {
                                warnDescr = tmpItem.appName + " " + getString(R.string.instSpaAppFoundOtherDescr);
                            }
                        }

                        final View warningTextView = mInflater.inflate(R.layout.warningview, null);
                        TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
                        TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);

                        warningTitle.setText(warnTitle);
                        warningText.setText(warnDescr);

                        // This dialog offers only a neutral Done button, which refreshes the
                        // session before closing.
                        AlertDialog ad = new AlertDialog.Builder(spaContext)
                                .setTitle(header)
                                .setView(warningTextView)
                                .setNeutralButton(getString(R.string.instAppFoundWarningDone)
                                        , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mSpaUserAccount.updateAuthActivity();
                                        dialog.cancel();
                                    }
                                })
                                .create();
                        ad.show();
                    }
                }
            }
        }
    };

    /**
     * Posted by the scan runnables and by runScan's no-scan branch. It closes any wait dialog
     * first; on hasKitKat devices it only records warn_hangouts as true, otherwise it repeats
     * warnHangoutsInstalled on the main thread and shows the warning only if that still holds.
     */
    private Runnable warnHangouts = new Runnable() {
        public void run() {
            if (waitDialog != null) { waitDialog.cancel(); }
            if (SDSmsManager.hasKitKat()) {
                editor.putBoolean("warn_hangouts", true);
                editor.commit();
            } else if ( (scanList.warnHangoutsInstalled(spaContext)) ) {
                easyTracker.send(new HitBuilders.EventBuilder()
                        .setCategory( SpaTextConsts.gat_Message )
                        .setAction( SpaTextConsts.gat_Warning )
                        .setLabel( SpaTextConsts.gatHangoutsWarning )
                        .setValue( 1L )
                        .build());

                AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);

                final View warningTextView = mInflater.inflate(R.layout.warningview, null);
                TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
                TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);

                warningTitle.setText(getString(R.string.instHangoutsFoundWarningTitle));
                warningText.setText(getString(R.string.instHangoutsFoundWarningDescr));

                ad.setTitle(getString(R.string.instHougoutsFoundWarningHeader))
                        .setView(warningTextView)
                        .setPositiveButton(getString(R.string.instHangoutsFoundWarningMoreInfo)
                                , new DialogInterface.OnClickListener() {
                            // More info opens alertHangoutsInfo, then closes this warning, so the
                            // help dialog is left on screen.
                            public void onClick(DialogInterface dialog, int id) {
                                mSpaUserAccount.updateAuthActivity();
                                alertHangoutsInfo();
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(getString(R.string.instAppFoundWarningDone)
                                , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSpaUserAccount.updateAuthActivity();
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
                // The flag is written after show() returns, so it is recorded even if the user
                // never presses a button.
                editor.putBoolean("warn_hangouts", true);
                editor.commit();
            }
        }
    };

    /**
     * Posted by displayKitKatWarning. It acts only when the SDSmsManager beta is off and
     * scanList.warnKitKat() is true: if the manager app is installed it is launched directly with
     * no dialog and no flag, otherwise a three-button dialog is shown and warn_kitkat is recorded
     * as true.
     */
    private Runnable warnKitKatSDMM = new Runnable() {
        public void run() {
            if (waitDialog != null) { waitDialog.cancel(); }
            if ( (!SDSmsManager.betaEnabled()) && (scanList.warnKitKat()) ) {
                if ( SDSmsManager.isSdsmsIntstalled() ) {
                    easyTracker.send(new HitBuilders.EventBuilder()
                            .setCategory( SpaTextConsts.gat_Message )
                            .setAction( SpaTextConsts.gat_Warning )
                            .setLabel( SpaTextConsts.gatSetSdmmDefault )
                            .setValue( 1L )
                            .build());
                    SDSmsManager.launchSuperDuper( spaContext );
                } else {
                    easyTracker.send(new HitBuilders.EventBuilder()
                            .setCategory( SpaTextConsts.gat_Message )
                            .setAction( SpaTextConsts.gat_Warning )
                            .setLabel( SpaTextConsts.gatKitKatNotice )
                            .setValue( 1L )
                            .build());

                    AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);

                    final View warningTextView = mInflater.inflate(R.layout.warningview, null);
                    TextView warningTitle = (TextView) warningTextView.findViewById(R.id.warningTitle);
                    TextView warningText = (TextView) warningTextView.findViewById(R.id.warningDescr);

                    warningTitle.setText(getString(R.string.instKitKatFoundWarningTitle));
                    warningText.setText(getString(R.string.instKitKatFoundWarningDescr));

                    ad.setTitle(getString(R.string.instKitKatFoundWarningHeader))
                            .setView(warningTextView)
                            .setPositiveButton(getString(R.string.instKitKatFoundWarningInstall)
                                    , new DialogInterface.OnClickListener() {
                                // Install opens the help dialog, then the store listing through an
                                // ACTION_VIEW intent, and logs a separate analytics event for that
                                // visit.
                                public void onClick(DialogInterface dialog, int id) {
                                    mSpaUserAccount.updateAuthActivity();
                                    alertKitKatInfo();
                                    Intent browserIntent = new Intent("android.intent.action.VIEW",
                                            Uri.parse("https://play.google.com/store/apps/details?id=com.sdmmllc.superdupermessagingmanager"));
                                    startActivity(browserIntent);
                                    easyTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory( SpaTextConsts.gat_Message )
                                            .setAction( SpaTextConsts.gat_Warning )
                                            .setLabel( SpaTextConsts.gatViewSdmm )
                                            .setValue( 1L )
                                            .build());
                                    dialog.cancel();
                                }
                            })
                            .setNeutralButton(getString(R.string.sysNext)
                                    , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mSpaUserAccount.updateAuthActivity();
                                    // Next opens Act_SDMM for a result with request code SDMM_INFO
                                    // and closes this dialog.
                                    Intent showMore = new Intent(spaContext, Act_SDMM.class);
                                    startActivityForResult(showMore, SpaTextConsts.SDMM_INFO);
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.instAppFoundWarningDone)
                                    , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mSpaUserAccount.updateAuthActivity();
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                    editor.putBoolean("warn_kitkat", true);
                    editor.commit();
                }
            }
        }
    };

    /**
     * Run on the main thread when new messages arrive: it refreshes the list fragment, then
     * schedules clearing of the notifications.
     */
    private Runnable updateUi = new Runnable() {
        public void run() {
            updateContactListFrag();
            clearNotification();
        }
    };

    /**
     * Registered in onResume and removed in onPause; the button update is handed to runOnUiThread
     * because the callback may arrive on another thread.
     */
    private ConnectionChangeListener connChangeListener= new ConnectionChangeListener() {
        @Override
        public void onConnectionChanged(boolean networkAvailable) {
            runOnUiThread( updateConnectionStatus );
        }
    };

    private Runnable updateConnectionStatus = new Runnable() {
        @Override
        public void run() {
            emsgBtnSetup();
        }
    };

    /**
     * Shows the update notes once per release string: the dialog appears when VIEW_UPDATE is
     * missing or holds a value other than the current UPDATE_STR, e.g. stored "a" with UPDATE_STR
     * "b" shows it, while stored "b" skips the whole method, the install registration below
     * included.
     */
    public void updatesInfo(){
        if ( !(settings.contains( VIEW_UPDATE )) | !( settings.getString( VIEW_UPDATE, "").equals( getString(R.string.UPDATE_STR) ) ) ) {
            // The label is the stored value, or "+" followed by UPDATE_STR when nothing is stored
            // yet, which tells first runs apart from updates.
            easyTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(SpaTextConsts.gat_Message)
                    .setAction(SpaTextConsts.gat_Update)
                    .setLabel(settings.getString(VIEW_UPDATE, "+" + getString(R.string.UPDATE_STR)))
                    .setValue(1L)
                    .build());
            // helpview_chk holds the notes text and a checkbox that decides below how the
            // dismissal is stored.
            final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
            TextView updatesText = (TextView) helpTextView.findViewById(R.id.helpText);
            updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
            final CheckBox updatesTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);

            // Converting 10dp to pixels
            float scale = getResources().getDisplayMetrics().density;
            // With a density of 2.0 the added left padding is 10 * 2.0 + 0.5 = 20.5, truncated to
            // 20 px; the + 0.5 rounds to the nearest pixel.
            updatesTextChk.setPadding(updatesTextChk.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                    updatesTextChk.getPaddingTop(),
                    updatesTextChk.getPaddingRight(),
                    updatesTextChk.getPaddingBottom());

            updatesTextChk.setText(getString(R.string.updatesHelpDismiss));
            updatesText.setText(Html.fromHtml(getString(R.string.updatesHelp)));

            // First start after an install or an update: the server learns this install's handle
            // and GCM id, and answers whether it knows the user.
            if ( GCMController.messagingServiceInstalled() ) {
                // Each value is URL-encoded with Uri.encode before being handed to RegisterUser,
                // with the endpoint as the first argument; nothing is sent when the messaging
                // service is not installed.
                new RegisterUser().execute( GCMController.getServerUrl() + "install", Uri.encode( SpaUserAccount.getEmsgHandle() ),
                        Uri.encode( GCMController.getRegId() ), Uri.encode( getString( R.string.UPDATE_STR ) ) );
            }
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.updatesHelpHeader))
                    .setView(helpTextView)
                    .setNeutralButton(getString(R.string.updatesHelpDone)
                            , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Done first records acceptance of the custom EULA with Appjolt,
                            // whatever the checkbox state.
                            Appjolt.userAcceptedCustomEULA(spaContext);
                            // Checked stores the current release, so the notes stop showing.
                            // Unchecked also stores it unless VIEW_UPDATE currently holds
                            // UPDATE_VIEW3; then the value stays and the notes show again on the
                            // next start.
                            if (updatesTextChk.isChecked()) {
                                editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));
                                editor.commit();

                            } else {
                                if (!(UPDATE_VIEW3.equals(settings.getString(VIEW_UPDATE, "")))) {
                                    editor.putString(VIEW_UPDATE, getString(R.string.UPDATE_STR));
                                    editor.commit();
                                }

                            }
                            dialog.cancel();
                        }
                    })
                    .create();
            ad.show();
        }
    }

    /**
     * Help dialog opened from the More info button in warnApps; alertHangoutsInfo and
     * alertKitKatInfo follow the same pattern with their own strings.
     */
    public void alertWarningInfo() {
        final View helpTextView= mInflater.inflate(R.layout.helpview, null);
        TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
        updatesText.setGravity(Gravity.CENTER_HORIZONTAL);

        updatesText.setText( Html.fromHtml(getString(R.string.warningHelp)) );

        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.warningHelpHeader))
                .setView(helpTextView)
                .setNeutralButton( getString(R.string.sysDone)
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                } )
                .create();
        ad.show();
    }

    /**
     * Opened from the More info button of the warnHangouts dialog.
     */
    public void alertHangoutsInfo() {
        final View helpTextView= mInflater.inflate(R.layout.helpview, null);
        TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
        updatesText.setGravity(Gravity.CENTER_HORIZONTAL);

        updatesText.setText( Html.fromHtml(getString(R.string.warningHangoutsHelp)) );

        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.warningHangoutsHeader))
                .setView(helpTextView)
                .setNeutralButton( getString(R.string.sysDone)
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                } )
                .create();
        ad.show();
    }

    /**
     * Opened from the install button of the warnKitKatSDMM dialog, just before the store listing
     * starts.
     */
    public void alertKitKatInfo() {
        final View helpTextView= mInflater.inflate(R.layout.helpview, null);
        TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
        updatesText.setGravity(Gravity.CENTER_HORIZONTAL);

        updatesText.setText( Html.fromHtml(getString(R.string.warningKitKatHelp)) );

        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(getString(R.string.warningKitKatHeader))
                .setView(helpTextView)
                .setNeutralButton( getString(R.string.sysDone)
                        , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                } )
                .create();
        ad.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the contacts menu; this adds items to the action bar if it is present.
        MenuInflater menuInfl = getMenuInflater();
        menuInfl.inflate(R.menu.contacts_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Click handler for a menu button; it passes a synthetic key down and then key up event for
     * the menu key, the pair a hardware menu key would produce.
     */
    public void launchMenu(View view) {
        //Opens the options menu
        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
    }

    /**
     * Every handled id returns true, contactsCancel included, which does nothing else; unknown ids
     * return false so other handlers can take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.contactsHelp:
                helpDialog();
                return true;
            case R.id.contactsAdd:
                setupContact();
                return true;
            case R.id.contactsList:
                // Same screen and request code as choice 0 in selectContact.
                Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class);
                setupContactIntent.putExtra("AuthStatus", true);
                startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
                return true;
            case R.id.contactsLogsList:
                Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class);
                setupContactLogIntent.putExtra("AuthStatus", true);
                startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
                return true;
            case R.id.configurationEdit:
                configurationOptions();
                return true;
            case R.id.contactsCancel:
                return true;
            case R.id.composeMsg:
                launchCompose();
                return true;
            // The action bar home button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }

    /**
     * Touch events and onUserInteraction below both call updateAuthActivity on the shared account,
     * the same call the dialog buttons make throughout this class.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        mSpaUserAccount.updateAuthActivity();
        return super.onTouchEvent(e);
    }

    @Override
    public void onUserInteraction() {
        mSpaUserAccount.updateAuthActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView( R.layout.act_smscontact_list );
        SpaActionBar.actionbar_contacts( new WeakReference<>( this ) );

        // Kept for onConfigurationChanged, which calls onCreate again with this bundle.
        savedState = savedInstanceState;
        spaContext = this;
        contactListAct = new WeakReference<Activity>(this);

        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
        // On session timeout the screen checks authentication through the weak reference, stops
        // and fully destroys its ads, then closes; the listener is attached in onResume and
        // removed in onPause.
        accountListener =  new SpaUserAccountAdapter(
                new WeakReference<>(this)
        ) {
            @Override
            public void timeout() {
                mSpaUserAccount.authenticated(contactListAct);
                stopAds();
                destroyAds();
                finish();
            }
        };

        // AuthPrefFile backs settings and the shared editor that every preference write in this
        // class goes through.
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit();

        SpaTextApp.getInstance();
        easyTracker = SpaTextApp.getGaTracker(getApplicationContext());
        easyTracker.setScreenName(TAG);
        easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_PageInfo)
                .setAction(SpaTextConsts.gatPageView)
                .setLabel(TAG)
                .setValue(1L)
                .build());

        // finish() only schedules the close, so this method keeps running and the session check
        // below still decides whether the views are built.
        if (!checkAuth(this.getIntent())) {
            finish();
        }

        // Views, inflater, fragment and scan are set up only inside this branch; an
        // unauthenticated start finishes without them.
        if( mSpaUserAccount.authenticated( new WeakReference<Activity>(this) ) ) {
            mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mContactsListAdLayout = (RelativeLayout) findViewById( R.id.contactsListAdLayout );
            setupContactBtn = (Button) findViewById( R.id.contactListAddContactBtn );
            viewUpgrade = (Button) findViewById( R.id.contactListUpgradeBtn );
            notifyMode = (Button) findViewById( R.id.contactListModeBtn );
            epicMessagingSetup = (Button) findViewById( R.id.contactListSetupEpicBtn );
            contactsListAdCloseBtn = (Button) findViewById( R.id.contactsListAdClose );
            warningKitKatLbl = (TextView) findViewById( R.id.contactListNotificationLbl );

            fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // onConfigurationChanged runs onCreate again: the list added before is replaced, at
            // once, so that onResume finds the new one by its tag
            Fragment earlierList = fm.findFragmentByTag("FragContactList");
            if ( earlierList != null ) ft.remove( earlierList );
            contactListFrag = new FragContactList();
            ft.add( R.id.contactsList, contactListFrag, "FragContactList" );
            ft.commit();
            // executePendingTransactions applies the replacement now rather than on a later pass
            // of the main loop.
            fm.executePendingTransactions();

            // The setup button gets a click handler only when the messaging service is present and
            // "registered" is false; otherwise it is hidden here.
            if ( ( GCMController.messagingServiceInstalled() && ( !settings.getBoolean("registered", false)  ) ) ) {
                epicMessagingSetup.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        // Once Setup has been chosen in the dialog below the flag is true, and
                        // later clicks go straight to the network options screen.
                        if ( settings.getBoolean( "update_or_confirm_network_options", false ) ) {
                            Intent spaTextHmtNetworkOptionsIntent = new Intent(spaContext, SpaTextHmtNetworkOptions.class);
                            startActivityForResult(spaTextHmtNetworkOptionsIntent, SpaTextConsts.SECRETMSGSETUP);
                        } else {
                            // A plain Dialog without a title bar shows the custom epic_mgr_box
                            // layout; No only dismisses it.
                            final Dialog dialog = new Dialog(spaContext);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.epic_mgr_box);
                            TextView txt = (TextView) dialog.findViewById( R.id.epicMessagingDialogHelpText );
                            Button noBtn = (Button) dialog.findViewById(R.id.epicMessagingDialogNoBtn);
                            Button setupBtn = (Button) dialog.findViewById(R.id.epicMessagingDialogSetupBtn);
                            Button connectBtn = (Button) dialog.findViewById(R.id.epicMessagingDialogConnectBtn);

                            txt.setText( getString( R.string.epicMessagingDialogTitleTxt ) );

                            // if button is clicked, close the custom dialog
                            noBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });

                            setupBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The flag is committed before the screen starts, so the
                                    // choice is remembered even if that screen is left without
                                    // finishing.
                                    editor.putBoolean("update_or_confirm_network_options", true);
                                    editor.commit();
                                    mSpaUserAccount.updateAuthActivity();
                                    Intent spaTextHmtNetworkOptionsIntent = new Intent(spaContext, SpaTextHmtNetworkOptions.class);
                                    startActivityForResult(spaTextHmtNetworkOptionsIntent, SpaTextConsts.SECRETMSGSETUP);
                                    dialog.dismiss();
                                }
                            });
                            // The connect choice is hidden in this dialog, and the ad box is
                            // hidden while the dialog is open.
                            connectBtn.setVisibility( View.GONE );
                            dialog.show();
                            mContactsListAdLayout.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                epicMessagingSetup.setVisibility( View.GONE );
            }

            // Closing the ad box hides it and stores a flag recording that it was closed.
            contactsListAdCloseBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    mContactsListAdLayout.setVisibility(View.GONE);
                    editor.putBoolean( "contacts_list_ad_close_btn_spa_text_contact_list_press", true );
                    editor.commit();
                }
            });

            // Called before runScan, so the update notes dialog is created before any scan dialog.
            updatesInfo();

            setupContactBtn.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    mSpaUserAccount.updateAuthActivity();
                    selectContact();
                }

            });

            // Free builds, and paid builds without a verified license, keep the cap of 5.
            if ( !getResources().getBoolean( R.bool.freeVersion ) &&
                    ( SpaTextApp.isLicenseVerified() ) ) { maxContacts = 500; }
            spaDB = SpaTextApp.getSpaTextDB();

            setupNotificationMode();

            // A null SDSmsManager ends the screen with the permissions toast, and no scan runs.
            if ( SpaTextApp.getSDSmsManager() == null ) {
                Toast.makeText(this, R.string.appPermissions, Toast.LENGTH_LONG).show();
                finish();
            } else {
                runScan();
            }
        } else {
            finish();
        }
    }

    /**
     * A new launch intent only refreshes the messaging button and the list; it is not stored with
     * setIntent, so checkAuth in onRestart keeps reading the intent that created the activity.
     */
    @Override
    public void onNewIntent(Intent intent) {
        emsgBtnSetup();
        updateContactListFrag();
    }

    /**
     * Called from onResume while the account is not registered. A handle that is empty after
     * trimming starts nothing. Otherwise a CheckUser task gets the handle, the stored passwordTxt
     * and the current registration id, and its result triggers registerAgain on the main thread.
     */
    private void registerUser( String handle) {
        if ( handle.trim().length() > 0 ) {
            Log.i(TAG, "registerUser starting mRegisterTask to attempt user registration");
            mRegisterTask = new CheckUser();
            mRegisterTask.setListener(new CheckUserListener() {
                public void onResult(String result) {
                    Log.i(TAG, " handle OK result ++" + result + "++");
                    runOnUiThread(registerAgain);
                }
            });
            // getString returns null when no passwordTxt was ever saved, and that null is passed
            // on to the task.
            mRegisterTask.execute(handle, settings.getString("passwordTxt", null),
                    GCMController.getRegId());
        }
    }

    /**
     * Coming back from the background repeats both gates: an AuthStatus false extra on the
     * original intent or a lapsed session closes the screen.
     */
    public void onRestart() {
        super.onRestart();
        if (!checkAuth(this.getIntent())) {
            finish();
        }
        if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
            finish();
        }
    }

    /**
     * Three outcomes for the notice label. With show true and a beta warning it gets the beta
     * text, and if the non-default setup is unfinished the SDSmsManager listener is told setup is
     * required. With show true and a default-app warning it gets the KitKat text and
     * warnKitKatSDMM is queued. Otherwise it is hidden; the first two cases keep the visibility
     * the label already has.
     */
    public void displayKitKatWarning( boolean show ) {
        warningKitKatLbl = (TextView) findViewById( R.id.contactListNotificationLbl );
        if ( show && (scanList.warnSdsmsBeta()) ) {
            warningKitKatLbl.setText( getString( R.string.kitkatBetaWarning ) );
            SpaTextApp.getSDSmsManager();
            if ( !SDSmsManager.isNonDefaultSetupComplete() ) {
                SDSmsManager.notifySdmmListenerSetupRequired( this );
            }
        } else if ( show && (scanList.warnSdsmsDefault()) ) {
            scanHandler.post(warnKitKatSDMM);
            warningKitKatLbl.setText(getString(R.string.kitkatWarning));
        } else {
            warningKitKatLbl.setVisibility( View.GONE );
        }
    }

    /**
     * Sets the version warning and shows the label whatever the argument is; runScan calls it when
     * hasReceiveSmsBroadcastDisabled() is true and isSdmmMinVersion() is false.
     */
    public void displaySdmmWarning( boolean show ) {
        warningKitKatLbl = (TextView) findViewById( R.id.contactListNotificationLbl );
        warningKitKatLbl.setText( getString(R.string.sdmmVersionWarning ));
        warningKitKatLbl.setVisibility(View.VISIBLE);
    }

    /**
     * Stores "Normal" on first use, then shows the stored mode on the button. The preference holds
     * the fixed keys Normal, Quiet and Stealth while the button and the list show localized
     * strings.
     */
    public void setupNotificationMode() {
        final String[] notifyModes = {
                getString(R.string.smsContactListModeNormal)
                , getString(R.string.smsContactListModeQuiet)
                , getString(R.string.smsContactListModeStealth)
        };

        if ( !( settings.contains( "NotifyMode" ) ) ) {
            editor.putString("NotifyMode", "Normal");
            editor.commit();
        }

        String notifyBtnTxt = settings.getString("NotifyMode", "Normal");
        // Each key maps to its localized button text; any other stored value is shown on the
        // button as it is.
        if (notifyBtnTxt.equals("Normal")) {
            notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
        } else if (notifyBtnTxt.equals("Quiet")) {
            notifyBtnTxt = getString(R.string.smsContactListNotifyQModeBtnTxt);
        } else if (notifyBtnTxt.equals("Stealth")) {
            notifyBtnTxt = getString(R.string.smsContactListNotifySModeBtnTxt);
        }
        notifyMode.setText(notifyBtnTxt);

        notifyMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog ad = new AlertDialog.Builder(v.getContext())
                    .setTitle( R.string.smsContactListNotifyModeBtnTxt )
                    .setItems( notifyModes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int modeId) {
                            mSpaUserAccount.updateAuthActivity();
                            String notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
                            // modeId is the index into notifyModes, so 0, 1 and 2 map to Normal,
                            // Quiet and Stealth in that order; reordering the array means
                            // reordering these cases.
                            switch (modeId) {
                                case 0:
                                    easyTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory(SpaTextConsts.gat_MenuItem)
                                            .setAction(SpaTextConsts.gat_Click)
                                            .setLabel(SpaTextConsts.gatModeNormal)
                                            .setValue(1L)
                                            .build());
                                    editor.putString("NotifyMode", "Normal");
                                    notifyBtnTxt = getString(R.string.smsContactListNotifyModeBtnTxt);
                                    break;
                                case 1:
                                    easyTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory(SpaTextConsts.gat_MenuItem)
                                            .setAction(SpaTextConsts.gat_Click)
                                            .setLabel(SpaTextConsts.gatModeQuiet)
                                            .setValue(1L)
                                            .build());
                                    editor.putString("NotifyMode", "Quiet");
                                    notifyBtnTxt = getString(R.string.smsContactListNotifyQModeBtnTxt);
                                    break;
                                case 2:
                                    easyTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory(SpaTextConsts.gat_MenuItem)
                                            .setAction(SpaTextConsts.gat_Click)
                                            .setLabel(SpaTextConsts.gatModeStealth)
                                            .setValue(1L)
                                            .build());
                                    editor.putString("NotifyMode", "Stealth");
                                    notifyBtnTxt = getString(R.string.smsContactListNotifySModeBtnTxt);
                                    break;
                            }
                            // The choice is committed before smsHandler.setNotificationMode is
                            // called.
                            editor.commit();
                            notifyMode.setText(notifyBtnTxt);
                            SpaTextApp.smsHandler.setNotificationMode();
                        }
                    }).create();
                ad.show();
            }
        });
    }

    /**
     * Chooses between a scan and a quick check from the ScanFile preferences. need_scan false or
     * warn_install true starts a scan behind a progress dialog: warn_install scans only the
     * package named in warn_package through scanInstall, otherwise scanApps scans everything. Both
     * flags are then set so later calls take the quick path until warn_install is true again.
     */
    public void runScan() {
        mSpaUserAccount.updateAuthActivity();
        SharedPreferences scanSettings = getSharedPreferences("ScanFile", MODE_PRIVATE);
        // E.g. need_scan true and warn_install false gives false | false, the quick path;
        // need_scan true with warn_install true still scans.
        if ( !( scanSettings.getBoolean( "need_scan", false ) ) | scanSettings.getBoolean( "warn_install", false )) {

            if ( scanSettings.getBoolean( "warn_install", false ) ) {
                waitDialog = ProgressDialog.show( spaContext
                        , getString( R.string.instAppFoundScanWarnTitle )
                        , getString( R.string.instAppFoundScanMsg )
                        , true );
                scanList = new ScanPkgList();
                scanList.addInstalledApp(getPackageManager(), scanSettings.getString("warn_package", ""));

                Thread getScanThread = new Thread(null, scanInstall, "Scan Install Thread");
                getScanThread.start();
            } else {
                waitDialog = ProgressDialog.show( spaContext
                        , getString( R.string.instAppFoundScanTitle )
                        , getString( R.string.instAppFoundScanMsg )
                        , true );
                scanList = new ScanPkgList();
                Thread getScanThread = new Thread(null, scanApps, "Scan Apps Thread");
                getScanThread.start();
            }
            // The flags are written right after the thread starts, not when it ends, so an
            // interrupted scan is not repeated on the next start.
            SharedPreferences.Editor scanEditor = scanSettings.edit();
            scanEditor.putBoolean( "need_scan", true );
            scanEditor.putBoolean( "warn_install", false );
            scanEditor.commit();
        } else {
            // The quick path creates an empty list so the checks below have an object to call;
            // only warnHangouts can be queued here, and only when hasKitKat() is false.
            scanList = new ScanPkgList();
            if ( !SDSmsManager.hasKitKat() && (scanList.warnHangoutsInstalled(spaContext)) ) {
                scanHandler.post(warnHangouts);
            }
        }

        // These checks run on the main thread right after a scan thread starts, against the list
        // that thread is filling.
        if ( ( scanList.warnKitKat() ) ) { displayKitKatWarning( true ); }
        Log.i(TAG, "++++ SDSmsManager.hasReceiveSmsBroadcastDisabled(): " + SDSmsManager.hasReceiveSmsBroadcastDisabled() +" SpaTextApp.isSdmmMinVersion(): " + SpaTextApp.isSdmmMinVersion());
        if ( ( SDSmsManager.hasReceiveSmsBroadcastDisabled() && !SpaTextApp.isSdmmMinVersion() ) ) { displaySdmmWarning( true ); }
    }

    /**
     * Builds a new SpaTextDB.ContactListListener on each call; every new-message event refreshes
     * the list on the main thread, but only while the session is authenticated.
     */
    public SpaTextDB.ContactListListener getContactListListener() {
        return new SpaTextDB.ContactListListener() {
            @Override
            public void onNewMsgs() {
                if( mSpaUserAccount.authenticated( contactListAct ) ) {
                    runOnUiThread(updateUi);
                }
            }
        };
    }

    /**
     * Schedules a single task 500 ms later on a new daemon Timer thread, which cancels the
     * notifications whose ids SpaTextNotification.getIconId returns for indexes 0 to 4. The
     * session is checked both when scheduling and when the task fires, so a session that ends
     * within the delay leaves the notifications in place.
     */
    public void clearNotification() {
        if( mSpaUserAccount.authenticated( contactListAct ) ) {
            Timer clrNotify = new Timer("ActContactList Clear Notification", true);
            clrNotify.schedule( new TimerTask() {
                public void run() {
                    if( mSpaUserAccount.authenticated( contactListAct ) ) {
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(0));
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(1));
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(2));
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(3));
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(4));
                    }
                }
            }, 500);
        }
    }

    /**
     * Only an explicit AuthStatus false extra fails; it also stores AuthStatus false in the
     * preferences. A missing or true extra passes, so such a launch depends on the session check
     * that follows in onCreate and onRestart.
     */
    public boolean checkAuth(Intent appIntent) {
        if (appIntent.hasExtra("AuthStatus")) {
            Boolean authPass = appIntent.getBooleanExtra("AuthStatus", false);
            if (!authPass) {
                editor.putBoolean("AuthStatus", false);
                editor.commit();
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void launchCompose() {
        Intent composeIntent = new Intent( spaContext, SpaTextCompose.class );
        composeIntent.putExtra("AuthStatus", true);
        startActivityForResult( composeIntent, SpaTextConsts.COMPOSE );
    }

    /**
     * Same as launchCompose(), with a View parameter so it can serve as a click handler. Both use
     * request code COMPOSE.
     */
    public void launchCompose(View v) {
        Intent composeIntent = new Intent( spaContext, SpaTextCompose.class );
        composeIntent.putExtra("AuthStatus", true);
        startActivityForResult( composeIntent, SpaTextConsts.COMPOSE );
    }

    /**
     * Closes the options menu first, as the help can be opened from it, then shows the HTML help
     * text.
     */
    public void helpDialog() {
        contactListAct.get().closeOptionsMenu();

        easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory( SpaTextConsts.gat_Button )
                .setAction( SpaTextConsts.gat_Click )
                .setLabel( SpaTextConsts.gatContactListHelp )
                .setValue(1L)
                .build());

        final View helpTextView = mInflater.inflate(R.layout.helpview, null);
        TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
        // getText returns styled text; toString drops that styling, and Html.fromHtml builds the
        // formatting from the tags in the string.
        helpText.setText( Html.fromHtml( getText( R.string.contactsHelp ).toString() ) );

        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle( R.string.contactsHelpHeader )
                .setView(helpTextView)
                .setNeutralButton( getString( R.string.helpDoneBtnTxt )
                , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mSpaUserAccount.updateAuthActivity();
                            dialog.cancel();
                        }
                    }
                ).create();
        ad.show();
    }

    /**
     * Click handler: Buy opens the subscription page through an ACTION_VIEW intent and Cancel
     * closes the dialog; both refresh the session.
     */
    public void spaSecretMsgDialog(View v) {
        AlertDialog ad;

        ad = new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.secretMsgUpgradeTitle)
                .setMessage(R.string.secretMsgUpgradeTxt)
                .setPositiveButton( R.string.secretMsgDialogBuy,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mSpaUserAccount.updateAuthActivity();
                                Intent marketIntent = new Intent("android.intent.action.VIEW",
                                        Uri.parse( "http://www.vendor.example/default_subscription_products.html" ) );
                                startActivity(marketIntent);
                            }
                        }
                ).setNegativeButton( R.string.secretMsgDialogCancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    mSpaUserAccount.updateAuthActivity();
                                    dialog.cancel();
                                }
                            }
                ).create();
        ad.show();
    }

    public void spaSMSSetup(View v) {
        setupContact();
    }

    /**
     * Four choices by index: 0 opens SpaContactManager, 1 SpaContactLogManager, 2 ActContactSetup,
     * and 3 only closes the dialog. The array order has to match the switch cases, and only the
     * first two pass AuthStatus true.
     */
    public void selectContact() {
        final String[] notifyModes = {
                getString(R.string.smsContactAddContactList)
                , getString(R.string.smsContactAddCallLogs)
                , getString(R.string.smsContactAddNewContact)
                , getString(R.string.smsContactAddContactCancel)
        };

        AlertDialog ad = new AlertDialog.Builder( spaContext )
                .setTitle( R.string.smsContactAddContactMenuTitle )
                .setItems( notifyModes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int modeId) {
                        mSpaUserAccount.updateAuthActivity();
                        switch (modeId) {
                            case 0:
                                Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class);
                                setupContactIntent.putExtra("AuthStatus", true);
                                startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
                                break;
                            case 1:
                                Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class);
                                setupContactLogIntent.putExtra("AuthStatus", true);
                                startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
                                break;
                            case 2:
                                Intent spaSMSSetupIntent = new Intent(spaContext, ActContactSetup.class);
                                startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
                                break;
                            case 3:
                                dialog.cancel();
                                break;
                        }
                    }
                }).create();
        ad.show();
    }

    /**
     * Reached from the contactsAdd menu item and from spaSMSSetup; unlike selectContact it goes
     * straight to ActContactSetup.
     */
    public void setupContact() {
        mSpaUserAccount.updateAuthActivity();
        Intent spaSMSSetupIntent = new Intent( this, ActContactSetup.class );
        startActivityForResult( spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP );
    }

    public void configurationOptions() {
        mSpaUserAccount.updateAuthActivity();
        Intent configIntent = new Intent( this, SpaTextConfig.class );
        startActivityForResult(configIntent, SpaTextConsts.CONFIG);
    }

    public void launchConfiguration(View v) {
        configurationOptions();
    }

    /**
     * Two results are handled: a CONTACTCALL that returns RESULT_OK closes this screen, and
     * returning from the terms screen without privacyNoticeStatus set closes it too. onResume
     * opens that terms screen whenever the flag is false.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SpaTextConsts.CONTACTCALL && resultCode == RESULT_OK) {
            finish();
        }
        if ( (requestCode == SpaTextConsts.ABOUT_PRIVACY) && !( settings.getBoolean( "privacyNoticeStatus", false )) ) {
            //Privacy notice wasn't accepted, app must stop executing
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The upgrade button shows only once at least one contact is used and the build enables it;
     * otherwise it is disabled and hidden.
     */
    public void setAddContactBtn() {
        if ( ( usedContacts >= 1 ) && ( getResources().getBoolean( R.bool.showUpgradeButton ) ) ) {
            // The count is based on the fixed 5, not maxContacts: e.g. usedContacts 3 gives "2" in
            // the text, and usedContacts 7 gives -2, clamped to 0.
            int remainingContacts = 5 - usedContacts;
            if ( remainingContacts < 0 ) {
                remainingContacts = 0;
            }
            // A verified license replaces the remaining count with the upgrade text.
            if ( SpaTextApp.isLicenseVerified() ) {
                viewUpgrade.setText( getString(R.string.solitaireUpgradeBtnTxt) );
            } else {
                viewUpgrade.setText( remainingContacts + " " + getString(R.string.contactUpgradeBtnTxt) );
            }
            viewUpgrade.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mSpaUserAccount.updateAuthActivity();
                    Intent upgradeIntent = new Intent( spaContext, SpaTextUpgrade.class );
                    startActivityForResult( upgradeIntent, SpaTextConsts.UPGRADE );
                }
            });

            viewUpgrade.setEnabled(true);
            viewUpgrade.setVisibility(View.VISIBLE);
        } else {
            viewUpgrade.setEnabled( false );
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            viewUpgrade.setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Rebuilds the screen in place by calling the lifecycle methods by hand. Ads are stopped and
     * fully destroyed first, so the startAds in onResume builds a new handler for the views that
     * onCreate inflates again from the saved bundle.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        this.onPause();
        this.onStop();
        destroyAds();
        // Running onCreate again also repeats updatesInfo and runScan, so their dialogs can return
        // after a configuration change if their preference conditions still hold.
        this.onCreate( savedState );
        this.onStart();
        this.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a Flurry page event named by TAG on every start.
        FlurryAgent.logEvent("page", FlurryConsts.getMap("page", TAG));
    }

    @Override
    public void onResume() {
        super.onResume();
        // A lapsed session ends here, before ads or listeners are attached.
        if ( !( mSpaUserAccount.authenticated( new WeakReference<Activity>(this) ) ) ) {
            finish();
            return;
        }
        mSpaUserAccount.updateAuthActivity();
        startAds();
        // The timeout listener is attached only while the screen is resumed and is removed in
        // onPause.
        mSpaUserAccount.setSpaUserAccountListener( accountListener );

        // Until the terms are accepted, every resume opens the terms screen, and onActivityResult
        // closes this screen if it returns without acceptance.
        if ( !( settings.getBoolean( "privacyNoticeStatus", false ) ) ) {
            Intent privacyIntent = new Intent( spaContext, SpaTextAcceptTerms.class );
            startActivityForResult( privacyIntent, SpaTextConsts.ABOUT_PRIVACY );
        }

        if ( mSpaUserAccount.isEmsgRegistered() ) {
            emsgBtnSetup();
            // The connection listener is set on every resume while registered and removed in
            // onPause, so connection changes update this screen only while it is resumed.
            SpaTextApp.getCommManager().removeConnectionChangeListener();
            SpaTextApp.getCommManager().setConnectionChangeListener(connChangeListener);
        } else {
            // An unregistered account tries to register with its handle on every resume instead.
            registerUser( mSpaUserAccount.getEmsgHandle() );
        }

        // The ad box is hidden on every resume, whatever the close button stored.
        mContactsListAdLayout.setVisibility(View.GONE);
        updateContactListFrag();
    }

    /**
     * Detaching and then attaching in one transaction makes the fragment rebuild its view, which
     * refreshes the list. If no fragment carries the tag, a new one is created and added.
     */
    private void updateContactListFrag() {
        contactListFrag = getFragmentManager().findFragmentByTag("FragContactList");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if ( contactListFrag == null ) {
            contactListFrag = new FragContactList();
            ft.add( R.id.contactsList, contactListFrag, "FragContactList" );
        } else {
            ft.detach( contactListFrag );
            ft.attach( contactListFrag );
        }
        // commit() only queues the transaction; unlike onCreate, nothing here executes it at once,
        // so the list is rebuilt on a later pass of the main loop.
        ft.commit();
    }

    /**
     * Picks the messaging button's label and bottom icon: enabled and available gives the active
     * text with img_active, enabled but unavailable gives the inactive text with img_inactive, and
     * not enabled gives the setup text with img_active.
     */
    public void emsgBtnSetup() {
        // The icon side is 1.2 times the text size in pixels, e.g. 30 px text gives a 36 by 36
        // bitmap; the cast truncates, so 26 px gives 31.
        int imgSize = (int) ( epicMessagingSetup.getTextSize() * 1.2 );
        if ( mSpaUserAccount.isEmsgEnabled() ) {
            if ( SpaTextApp.getCommManager().isEmessagingAvailable() ) {
                epicMessagingSetup.setText( getString( R.string.epicMessagingSetupActiveTxt ) );
                BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.img_active);
                Drawable dd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(d.getBitmap(), imgSize, imgSize, true));
                epicMessagingSetup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dd);
            } else {
                epicMessagingSetup.setText(getString(R.string.epicMessagingSetupInactiveTxt));
                BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.img_inactive);
                Drawable dd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(d.getBitmap(), imgSize, imgSize, true));
                epicMessagingSetup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dd);
            }
        } else {
            epicMessagingSetup.setText( getString( R.string.epicMessagingSetupSetupTxt ) );
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.img_active);
            Drawable dd = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(d.getBitmap(), imgSize, imgSize, true));
            epicMessagingSetup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, dd);
        }
    }

    /**
     * Does nothing for a solitaireLicense build. It keeps one adListener for the activity's life
     * but makes a new returnAdListener on each call; an existing adHandler gets its view, listener
     * and return listener replaced whenever they differ from the current ones.
     */
    public void setupAdHandler() {
        if ( !getResources().getBoolean( R.bool.solitaireLicense ) ) {
            if ( adListener == null ) {
                adListener = new MoPubAdListener(TAG
                        , new WeakReference<>(this), mmAdLayout);
            }
            mmAdView.setBannerAdListener(adListener);
            returnAdListener = new MoPubAdHandler.ReturnAdListener() {
                // Routes the handler's request for a new ad to the main thread through returnAd.
                public void onGetNewAd() {
                    runOnUiThread(returnAd);
                }
            };

            if (adHandler == null) {
                adHandler = new MoPubAdHandler(this, TAG + " null", mmAdView, mmAdLayout, adListener, returnAdListener);
            } else {
                // Each part is compared with equals and replaced only when missing or different.
                if ((adHandler.getAdView() == null) || (!adHandler.getAdView().equals(mmAdView))) {
                    adHandler.setAdView(mmAdView);
                }
                if ((adHandler.getAdListener() == null) || (!adHandler.getAdListener().equals(adListener))) {
                    adHandler.setAdListener(adListener);
                }
                if ((adHandler.getReturnAdListener() == null) || (!adHandler.getReturnAdListener().equals(returnAdListener))) {
                    adHandler.setReturnAdListener(returnAdListener);
                }
            }
        }
    }

    /**
     * For a solitaireLicense build it only hides the ad view. Otherwise it looks the views up
     * once, sets the ad unit id and hides the view until an ad is shown, wires the handler and
     * runs it on its own thread.
     */
    public void startAds() {
        if ( getResources().getBoolean( R.bool.solitaireLicense ) ) {
            if ( mmAdView == null  ) {
                mmAdView = (MoPubView) findViewById( R.id.mmadContactsList );
            }
            mmAdView.setVisibility( View.GONE );
        } else {
            if ( mmAdLayout == null  ) {
                mmAdLayout = (RelativeLayout) findViewById( R.id.contactsMMAdLayout );
            }
            if ( mmAdView == null  ) {
                mmAdView = (MoPubView) findViewById( R.id.mmadContactsList );
                // The ad unit id is set only when the view is first looked up, which after
                // destroyAds happens again because mmAdView was set to null.
                mmAdView.setAdUnitId( getString( R.string.mopubAdID ) );
                mmAdView.setVisibility( View.GONE );
            }
            setupAdHandler();
            adHandler.resumeAds();
            adHandler.checkAd = true;
            // A new thread is made when none exists or the last one is no longer alive; a live one
            // is reused. Only a thread still in state NEW is started, e.g. after onPause and
            // onResume with the old thread still running, nothing new starts.
            if ((adHandlerThread == null) || adHandlerThread.getState() == Thread.State.TERMINATED || !(adHandlerThread.isAlive())) {
                adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
            }
            if (adHandlerThread.getState() == Thread.State.NEW) {
                adHandlerThread.start();
            }
        }
    }

    /**
     * Pauses the handler and, unless it is being torn down, marks that no ad is needed. The lock
     * is the handler's isBeingDestroyed object, shared with destroyAds and returnAd. With
     * adHandler null the lock line throws, the empty catch absorbs it and nothing further happens.
     */
    public void stopAds(){
        if ( adHandler!=null ){
            adHandler.stopAds();
        }
        try {
            synchronized ( adHandler.isBeingDestroyed ) {
                if (!adHandler.isBeingDestroyed) { adListener.needAd = false; }
            }
        } catch (Exception e ) {}
    }

    /**
     * Tears the ads down in separate try blocks so a failure in one step does not stop the later
     * ones, and every exception is ignored, so it can run more than once, e.g. from the timeout
     * and again from onDestroy. The view is removed from its parent, the handler's timer and ads
     * are stopped, and mmAdView and adHandler are set to null so the next startAds builds them
     * again.
     */
    public void destroyAds() {
        try {
            synchronized ( adHandler.isBeingDestroyed ) {
                // Set first, under the lock, so stopAds and returnAd see the handler as being
                // destroyed and leave needAd alone.
                adHandler.isBeingDestroyed = true;
            }
        } catch (Exception e ) { }
        try {
            synchronized ( adHandler.isBeingDestroyed ) {
                if ( !adHandler.isBeingDestroyed ) { adListener.needAd = false; }
            }
        } catch (Exception e ) { }
        try {
            if ( adHandler!=null ) {
                try {
                    ((ViewGroup) adHandler.getAdView().getParent()).removeView(adHandler.getAdView());
                } catch (Exception e ) { }
            }
            if ( adHandler!=null ) {
                try {
                    synchronized ( adHandler.isBeingDestroyed ) {
                        adHandler.isBeingDestroyed = true;
                        adHandler.checkAd = false;
                        // The timer is stopped before the handler destroys its ads, and both
                        // references are cleared inside the same lock.
                        adHandler.stopAdTimer();
                        adHandler.destroyAds();
                        mmAdView = null;
                        adHandler = null;
                    }
                } catch (Exception e ) { }
            }
        } catch (Exception e ) { }
    }

    /**
     * Undoes what onResume attached: ads are paused and the account and connection listeners are
     * removed, so a timeout or connection change does not reach this screen while it is not
     * resumed.
     */
    @Override
    public void onPause() {
        stopAds();
        mSpaUserAccount.removeSpaUserAccountListener( accountListener );
        SpaTextApp.getCommManager().removeConnectionChangeListener(connChangeListener);
        super.onPause();
    }

    @Override
    public void onStop() {
        if ( adHandler!=null ){
            adHandler.stopAds();
        }
        // Every stop sets RESULT_OK as this screen's result for the activity that started it for a
        // result.
        setResult( Activity.RESULT_OK );
        super.onStop();
    }
    @Override
    public void onDestroy() {
        // Final teardown of ads before the activity goes away.
        destroyAds();
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each new-ad request: it marks that an ad is needed unless the
     * handler is being destroyed, and once destroyAds has cleared adHandler it only logs.
     */
    private Runnable returnAd = new Runnable() {
        public void run() {
            if ( adHandler!=null ){
                synchronized ( adHandler.isBeingDestroyed ) {
                    if (!adHandler.isBeingDestroyed) {
                        adListener.needAd = true;
                    }
                }
                Log.i("Ads", "SPA: requesting new ad ActContactList");
            } else { Log.i(TAG, "returnAd thread: adHandler dead"); }
        }
    };
}
