/*
 * Settings hub shown to a signed-in user. onCreate gives the menu rows a list-style highlight and
 * reads every id from the database. If the "SubscriptionChecked" preference is set, it restarts
 * SpaService with those ids, then clears the app's notification and shows the upgrade row only in
 * free builds. The click handlers are wired from the layout. Each one refreshes the shared
 * SpaUserAccount's activity time before opening a sub-screen for result. The account also gates
 * the screen: onResume closes it when not authenticated and registers a listener whose timeout
 * closes it, and onPause removes that listener again.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaSecretMsgSetup;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.SpaUserAccountAdapter;
import com.garsaza.SecondPhoneText.SpaUserAccountListener;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.services.SpaService;

import java.lang.ref.WeakReference;

public class SpaTextConfig extends Activity {

  String TAG = "SpaTextConfig";


  LinearLayout wipeSet;

  LinearLayout shortcutInfo;

  LinearLayout aboutUs;

  LinearLayout viewLog;

  LinearLayout passwordSet;

  LinearLayout viewUpgrade;

  Button secretSetup;
  Button setupMsgs;
  Button viewMsgs;
  Context spaContext;
  Bundle savedState;

  private SpaUserAccountListener accountListener;

  private SpaUserAccount mSpaUserAccount;

  SpaTextDB spaDB;

  String PHONEID = "PhoneId";
  String phoneID = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.configuration);
    savedState = savedInstanceState;

    this.spaContext = this;
    this.mSpaUserAccount = SpaTextApp.getSpaUserAccount();
    // The activity is held through a WeakReference. timeout() closes this screen, and it can only
    // fire between onResume (register) and onPause (remove).
    this.accountListener = new SpaUserAccountAdapter(new WeakReference<Activity>(this)) {

      public void timeout() {
        SpaTextConfig.this.finish();
      }
    };


    this.aboutUs = (LinearLayout) findViewById(R.id.configAboutUsInfo);
    // A throwaway ListView supplies its selector drawable, so these rows get the same pressed and
    // focused highlight as list items.
    aboutUs.setBackgroundDrawable(new ListView(this).getSelector());

    this.viewLog = (LinearLayout) findViewById(R.id.configViewLogInfo);
    viewLog.setBackgroundDrawable(new ListView(this).getSelector());

    this.shortcutInfo = (LinearLayout) findViewById(R.id.configIconsInfo);
    shortcutInfo.setBackgroundDrawable(new ListView(this).getSelector());

    this.passwordSet = (LinearLayout) findViewById(R.id.configPasswordInfo);
    passwordSet.setBackgroundDrawable(new ListView(this).getSelector());

    this.wipeSet = (LinearLayout) findViewById(R.id.configWipeInfo);
    wipeSet.setBackgroundDrawable(new ListView(this).getSelector());

    // spaDB is null on the first onCreate. When onConfigurationChanged calls onCreate again, the
    // instance already fetched is reused.
    if (spaDB == null) {
      spaDB = SpaTextApp.getSpaTextDB();
    }

    // The connection token returned by open is held only for the single read of all ids and is
    // handed back to close straight afterwards.
    SpaTextDBConn tmpConn = spaDB.open(false);
    String[] ids = spaDB.allSpaID();
    spaDB.close(tmpConn);

    SharedPreferences settings = getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
    boolean dateSet = settings.getBoolean("SubscriptionChecked", false);

    // The service is started only once the subscription flag has been saved. It is stopped first
    // so that it starts again with the current id list and SpaService.activeWaitTime in its intent
    // extras.
    if (dateSet) {
      stopService(new Intent(this, SpaService.class));

      Intent popStart = new Intent(this, SpaService.class);
      popStart.putExtra("FromId", ids);
      popStart.putExtra("WaitTime", SpaService.activeWaitTime);
      startService(popStart);
    }

    // This clears the notification posted under the id R.string.smsNotificationID. That id has to
    // match the one the notification was posted with.
    cancelNotification(this);


    this.viewUpgrade = (LinearLayout) findViewById(R.id.configUpgradeInfo);
    this.viewUpgrade.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mSpaUserAccount.updateAuthActivity();
        Intent upgradeIntent = new Intent(spaContext, SpaTextUpgrade.class);
        startActivityForResult(upgradeIntent, SpaTextConsts.UPGRADE);
      }
    });

    Resources res = getResources();
    // The freeVersion resource flag decides whether the upgrade row appears. In other builds the
    // row is disabled and also GONE, so it takes no space.
    boolean freeVersion = res.getBoolean(R.bool.freeVersion);
    if (freeVersion) {
      this.viewUpgrade.setVisibility(View.VISIBLE);
      this.viewUpgrade.setEnabled(true);
    } else {
      this.viewUpgrade.setEnabled(false);
      this.viewUpgrade.setVisibility(View.GONE);

    }

    // The result is set once here, so the caller receives RESULT_OK however this screen later
    // finishes, including after a timeout.
    setResult(RESULT_OK);

  }

 public void onResume() {
    super.onResume();
    
    // finish() does not return early, so the listener below is still registered. It is removed
    // again when the finishing activity passes through onPause.
    if (!this.mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
        finish();
    }
    
    this.mSpaUserAccount.setSpaUserAccountListener(accountListener);
}

/**
 * Any touch the views don't consume resets the inactivity timer, just as the click handlers do.
 */
public boolean onTouchEvent(MotionEvent e) {
    this.mSpaUserAccount.updateAuthActivity();
    return super.onTouchEvent(e);
}

/**
 * Activity calls this for every key, touch or trackball event it dispatches, so any interaction
 * keeps the session alive.
 */
public void onUserInteraction() {
    this.mSpaUserAccount.updateAuthActivity();
}

  /**
   * This dialog offers a subscription. Buy opens the web page in a browser and Cancel only
   * dismisses. Both buttons refresh the activity time, so deciding in the dialog does not count as
   * idle.
   */
  public void spaSPAMsgDialog(View v) {
    AlertDialog ad = new AlertDialog.Builder(v.getContext()).setTitle(R.string.secretMsgUpgradeTitle).setMessage(R.string.secretMsgUpgradeTxt)
    .setPositiveButton(R.string.secretMsgDialogBuy, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  mSpaUserAccount.updateAuthActivity();
                  Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/default_subscription_products.html"));
                  startActivity(marketIntent);
                }
              }
    )
    .setNegativeButton(R.string.secretMsgDialogCancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  mSpaUserAccount.updateAuthActivity();
                }
              }
    )
    .create();
    ad.show();      
  }
  
  /**
   * Like the handlers below, this takes the clicked View as the layout onClick signature requires,
   * refreshes activity first and then starts the screen with a request code.
   */
  public void spaSecretMsgSetup(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent txtSecretSetupIntent = new Intent(this, SpaSecretMsgSetup.class);
    this.startActivityForResult(txtSecretSetupIntent, SpaTextConsts.SECRETMSGSETUP);
  }
  public void smsEpicMessaging(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent hmtNetworkOptionsIntent = new Intent(this, SpaTextHmtNetworkOptions.class);
    this.startActivityForResult(hmtNetworkOptionsIntent, SpaTextConsts.SECRETMSGSETUP);
  }

  public void passwordSet(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent passwordIntent = new Intent(this, SpaTextPassword.class);
    this.startActivityForResult(passwordIntent, SpaTextConsts.PASSWORD);
  }
   public void smsOptions(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent settingsIntent = new Intent(this, SpaTextOptions.class);
    this.startActivityForResult(settingsIntent, SpaTextConsts.OPTIONS);
  }
  public void smsSettings(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent settingsIntent = new Intent(this, SpaTextSettings.class);
    this.startActivityForResult(settingsIntent, SpaTextConsts.SETTINGS);
  }
 
  public void wipeSet(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent wipeIntent = new Intent(this, SpaTextPasswordWipe.class);
    this.startActivityForResult(wipeIntent, SpaTextConsts.WIPE);
  }
  public void spaShortcutSet(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent shortcutIntent = new Intent(this, SpaTextShortcut.class);
    this.startActivityForResult(shortcutIntent, SpaTextConsts.SHORTCUT);
  }
   public void spaAboutUs(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent aboutUsIntent = new Intent(this, SpaTextAboutEula.class);
    this.startActivityForResult(aboutUsIntent, SpaTextConsts.ABOUTUS);
  }
 public void spaViewLog(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent logListIntent = new Intent(this, SpaTextLogList.class);
    this.startActivityForResult(logListIntent, SpaTextConsts.LOGLIST);
  }
  public void spaSMSSetup(View v) {
    mSpaUserAccount.updateAuthActivity();
    Intent spaSMSSetupIntent = new Intent(this, ActContactSetup.class);
    this.startActivityForResult(spaSMSSetupIntent, SpaTextConsts.ABOUTUS);
  }

 /**
  * The context is passed in rather than taken from this, so any Context can clear the
  * notification.
  */
 public void cancelNotification(Context context) {
    String ns = Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
    mNotificationManager.cancel(R.string.smsNotificationID);
}
  @Override
  public void onPause() {
      // The listener is removed before the activity pauses, so a timeout cannot call finish on a
      // screen that is no longer in front.
      this.mSpaUserAccount.removeSpaUserAccountListener(accountListener);
      super.onPause();
  }
  @Override
	public void onConfigurationChanged(Configuration newConfig) {

   	// The lifecycle callbacks are replayed by hand with the bundle from the first onCreate. This
   	// inflates the layout again for the new configuration, restarts the service if the flag is set
   	// and registers the listener again.
   	onPause();
    onStop();
    onCreate(savedState);
    onStart();
    onResume();
  }

}
