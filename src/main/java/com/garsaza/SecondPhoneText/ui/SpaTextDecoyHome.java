/*
 * Runs a decoy home screen that, when created, posts the launch of either an instructions screen
 * or a splash screen, both under request code SPLASHSCREEN. Which one it opens depends on whether
 * the "passwordTxt" key exists in the "AuthPrefFile" preferences. That same key decides whether
 * instruction views stay visible, whether authenticate leads to authentication or to password
 * setup, and whether entryAttempt writes an access record. Ads run through a MoPubAdHandler on a
 * background thread. onResume starts them only once both consent flags are true, onPause stops
 * them, and onDestroy tears them down and drops the handler and view.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.CacheManager;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaActionBar;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SpaTextDecoyHome extends Activity {
	private Activity spaContext;
	private RelativeLayout mmAdLayout;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private TextView instructions;
	private TableLayout instLayoutBorder;
	private TableLayout instLayoutBorderWhite;
	private String TAG = "SpaTextDecoyHome";
	/**
	 * Set true only in the splash branch of onCreate; entryAttempt writes nothing while it is
	 * false, so an instance that opened the instructions screen never logs access.
	 */
	private Boolean loaded = false;
	/**
	 * Static, so it is shared by every instance; onCreate takes it from SpaTextApp, and
	 * entryAttempt builds a new one if it is still null.
	 */
	public static SpaTextDB spaTextDB;
    /**
     * Runs adHandler as its Runnable; startAds replaces it once it has ended and starts it only
     * from the NEW state.
     */
    private Thread adHandlerThread;
	private MoPubView mmAdView; 
	private MoPubAdHandler adHandler;
	private MoPubAdListener adListener;
    private MoPubAdHandler.ReturnAdListener returnAdListener;
    /**
     * Runs on the UI thread through onGetNewAd. It raises needAd unless the handler is flagged
     * as being destroyed.
     */
    private Runnable returnAd =	  new Runnable() {
		public void run() {
			if (adHandler != null) {
				// needAd is only raised while the handler is not flagged for destruction, the same
				// check that stopAds makes.
				synchronized (adHandler.isBeingDestroyed) {
					if (!adHandler.isBeingDestroyed) {
						adListener.needAd = true;
					}
				}
				Log.i("Ads", "SPA: requesting new ad "+TAG);
			}
			else {
				Log.i(TAG, "returnAd thread: adHandler dead");
			}
		}
	};
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		// The cache is trimmed before super.onCreate and before any view is inflated.
		CacheManager.trimCache(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		SpaActionBar.actionbar_main(new WeakReference<Activity>(this));
		spaContext = this;
		spaTextDB = SpaTextApp.getSpaTextDB();
        // "AuthPrefFile" is the same file SpaTextInitAuthenticate writes "AuthStatus" and
        // "InstallTS" to.
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        editor = settings.edit();
        try {	//Load the AsyncTask class early
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		mmAdLayout = (RelativeLayout)findViewById(R.id.mainAdLayout);
		mmAdView = (MoPubView)findViewById(R.id.mmHomeAdview);
		mmAdView.setAdUnitId(getString(R.string.mopubAdID));
		// This first listener is a separate instance; setupAdHandler later puts adListener on the
		// view in its place.
		mmAdView.setBannerAdListener(new MoPubAdListener(TAG, new WeakReference<Activity>(this), mmAdLayout));
        
		FlurryAgent.onStartSession(this, getString(R.string.flurryAppKey));
		FlurryAgent.onPageView();
        instructions = (TextView) findViewById(R.id.decoyHomeInstructions);
		instLayoutBorder = (TableLayout) findViewById(R.id.decoyHomeInstBorder);
		instLayoutBorderWhite = (TableLayout) findViewById(R.id.decoyHomeInstBorderWhite);
        // Instructions are shown only on a run with no stored password and with the
        // showInstructions resource set to true.
        if (!settings.contains("passwordTxt") && getResources().getBoolean(R.bool.showInstructions)) {
			// Posting defers the child activity until onCreate has returned. Both branches use
			// request code SPLASHSCREEN.
			Handler splashHandler = new Handler();
			Runnable showSplash = new Runnable(){
				public void run(){
					Intent splashIntent = new Intent(spaContext, SpaTextInstructions.class);
	        		startActivityForResult(splashIntent, SpaTextConsts.SPLASHSCREEN);
				}
			};
			splashHandler.post(showSplash);
			// The instruction text is the home text followed by the "more" button text, on a white
			// background with both border tables visible.
			instructions.setBackgroundResource(R.color.instWhite);
			instructions.setText(TextUtils.concat(spaContext.getText(R.string.instHomeInstructionText), spaContext.getText(R.string.instMoreButtonText)));
			instructions.setVisibility(View.VISIBLE);
			instLayoutBorder.setVisibility(View.VISIBLE);
			instLayoutBorderWhite.setVisibility(View.VISIBLE);
		} else {
			Handler splashHandler = new Handler();
			Runnable showSplash = new Runnable(){
				public void run(){
					Intent splashIntent = new Intent(spaContext, SpaTextSplash.class);
	        		startActivityForResult(splashIntent, SpaTextConsts.SPLASHSCREEN);
				}
			};
			splashHandler.post(showSplash);
			// This is the only place loaded is set, so access logging is possible only after the
			// splash path.
			loaded = true;
			// On the splash path, all three instruction views are made transparent and GONE so
			// they take no space.
			instructions.setBackgroundResource(R.color.instTransparent);
			instructions.setVisibility(View.GONE);
			instLayoutBorder.setBackgroundResource(R.color.instTransparent);
			instLayoutBorder.setVisibility(View.GONE);
			instLayoutBorderWhite.setBackgroundResource(R.color.instTransparent);
			instLayoutBorderWhite.setVisibility(View.GONE);
			
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.logEvent("page", FlurryConsts.getMap("page", TAG));
	}
	
	public void logEntry(View v) {
		// The stored last log id is cleared before the error screen opens. logAboutEntry repeats
		// this exact sequence.
		if (settings.contains("logEntry")) {
			editor.remove("logEntry");
			editor.commit();
		}
		Intent errorIntent = new Intent(this, SpaTextDecoyError.class);
		// The LOGENTRY result only reaches the header-hiding step in onActivityResult and never
		// closes this screen.
		startActivityForResult(errorIntent, SpaTextConsts.LOGENTRY);
			
	}
	public void logAboutEntry(View v) {
		if (settings.contains("logEntry")) {
			editor.remove("logEntry");
			editor.commit();
		}
		Intent errorIntent = new Intent(this, SpaTextDecoyError.class);
		startActivityForResult(errorIntent, SpaTextConsts.LOGENTRY);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Once a password exists, any returned result hides the instruction views, including the
		// return from the instructions screen after setup.
		if (settings.contains("passwordTxt")) { //Show normal header
			if(instructions != null){
				instructions.setBackgroundResource(R.color.instTransparent);
				instructions.setVisibility(View.GONE);
				}
			instLayoutBorder.setBackgroundResource(R.color.instTransparent);
			instLayoutBorder.setVisibility(View.GONE);
			instLayoutBorderWhite.setBackgroundResource(R.color.instTransparent);
			instLayoutBorderWhite.setVisibility(View.GONE);
		}
		// Only a RESULT_OK for request code CONTACTCALL closes this screen; every other result
		// keeps it open.
		if ((resultCode == Activity.RESULT_OK) & (requestCode == SpaTextConsts.CONTACTCALL)) {
			finish();
		}
	}
		
	/**
	 * With a password set, the access is logged and then authentication starts (AUTHENTICATE).
	 * Without one, password setup starts (INITPWD).
	 */
	public void authenticate(View v) {
		if (settings.contains("passwordTxt")) {
			entryAttempt();
			Intent authIntent = new Intent(this, SpaTextAuthenticate.class);
			startActivityForResult(authIntent, SpaTextConsts.AUTHENTICATE);
		} else {
			Intent initPasswordIntent = new Intent(this, SpaTextInitPassword.class);
			startActivityForResult(initPasswordIntent, SpaTextConsts.INITPWD);
		}
	}
	/**
	 * Writes a "Home Page Access" row stamped with the current date through a connection opened
	 * for this one insert. It then stores the returned id under "logEntry" and the text under
	 * "logEntry"+id. For example, id 42 gives "logEntry"="42" and "logEntry42"="Home Page Access"
	 * followed by Date.toString().
	 */
	public void entryAttempt() {
		if (loaded) {
			if (settings.contains("passwordTxt")) {
				if (spaTextDB == null) spaTextDB = new SpaTextDB(spaContext);
				Date logDate = new Date();
				SpaTextDBConn tmpConn = spaTextDB.open(true);
				long logID = spaTextDB.insertLogEntry("Home Page Access",logDate);
				spaTextDB.close(tmpConn);
			    // The id is stored as a string, not as a long.
			    editor.putString("logEntry", ""+logID);
				editor.putString("logEntry"+logID, "Home Page Access"+logDate.toString());
			    editor.commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Ads start only when both consent keys exist and hold true; a missing key or a false
        // value leaves ads off.
        if (settings.contains("informedConsent1") && settings.getBoolean("informedConsent1", false) &&
        		settings.contains("informedConsent2") && settings.getBoolean("informedConsent2", false)) {
            startAds();
            resumeAds();
        }

	}
	
	@Override
	public void onPause() {
		super.onPause();
        // Called on every pause, so the handler's ad activity is halted whenever the screen leaves
        // the foreground.
        stopAds();
	}
	
	@Override
    public void onDestroy() {
    	// Ads are torn down before super.onDestroy while the view hierarchy is still attached.
    	destroyAds();
        super.onDestroy();
    }

    /**
     * adListener is created only once and reused, but returnAdListener is always a new anonymous
     * instance. An anonymous class inherits Object identity equality, so an existing handler
     * always receives the new instance.
     */
    public void setupAdHandler() {
    	if (adListener == null) adListener = new MoPubAdListener(TAG, new WeakReference<Activity>(this), mmAdLayout);
    	mmAdView.setBannerAdListener(adListener);
        returnAdListener = new MoPubAdHandler.ReturnAdListener(){
    		@Override
    		public void onGetNewAd() {
    			runOnUiThread(returnAd);
    		}
    	};
    	if (adHandler == null) {
    		// The handler is built only when none exists; destroyAds sets it back to null, so the
    		// next startAds builds a fresh one.
    		adHandler = new MoPubAdHandler(this, TAG+" null", mmAdView, mmAdLayout, adListener, returnAdListener); 
    	}
    	else {
    		if (adHandler.getAdView() == null || !adHandler.getAdView().equals(mmAdView)) {
    			adHandler.setAdView(mmAdView);
    		}
    		if (adHandler.getAdListener() == null || !adHandler.getAdListener().equals(adListener)) {
    			adHandler.setAdListener(adListener);
    		}
    		if (adHandler.getReturnAdListener() == null || !adHandler.getReturnAdListener().equals(returnAdListener)) {
    			adHandler.setReturnAdListener(returnAdListener);
    		}
    	}
    	
    }
    public void startAds() {
    	// With the solitaireLicense resource true, the ad view is just hidden, and no handler or
    	// thread is created.
    	boolean solitaireLicense = this.getResources().getBoolean(R.bool.solitaireLicense);
    	if (solitaireLicense) {
    		if (mmAdView != null) {
    			mmAdView.setVisibility(View.GONE);
    		}
    	} else {
	    	// The layout and view are looked up again because destroyAds sets mmAdView to null.
	    	if (mmAdLayout == null) mmAdLayout = (RelativeLayout)findViewById(R.id.mainAdLayout);
	    	if (mmAdView == null) {
	    		mmAdView = (MoPubView)findViewById(R.id.mmHomeAdview);
	    		mmAdView.setAdUnitId(getString(R.string.mopubAdID));
	    		// A re-found view starts out GONE.
	    		mmAdView.setVisibility(View.GONE);
	    	}
	    	setupAdHandler();
	    	adHandler.resumeAds();
	    	adHandler.checkAd = true;
	    	// A new thread is needed when none exists or the last one has finished, because a Java
	    	// Thread cannot be started twice.
	    	if (adHandlerThread == null || 
	    			adHandlerThread.getState() == Thread.State.TERMINATED ||
	    			!adHandlerThread.isAlive()) {
	    		adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG); 
	    	}
	    	// Only a thread in the NEW state is started; a thread that is still running is left as
	    	// it is.
	    	if (adHandlerThread.getState() == Thread.State.NEW) adHandlerThread.start();
    	}
    }
    public void resumeAds() {
    	// Does nothing before startAds has created a handler or after destroyAds has cleared it.
    	if (adHandler == null) return;
    	adHandler.resumeAds();
    	adHandler.checkAd = true;
    }
    public void stopAds() {
		// If adHandler is null, the synchronized block below throws and the empty catch swallows
		// it.
		if (adHandler != null) adHandler.stopAds();
		try {
			synchronized (adHandler.isBeingDestroyed) {
				if (!adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			}
		} catch (Exception e) {}
    }
    /**
     * Marks the handler as being destroyed first, so returnAd stops raising needAd. It then
     * detaches the ad view from its parent and finally stops the timer, destroys the handler's ads
     * and drops both references.
     */
    public void destroyAds() {
    	try {
			synchronized (adHandler.isBeingDestroyed) {
				adHandler.isBeingDestroyed = true;
			}
		} catch (Exception e) {/*adListener or adHandler is null already*/}
    	try {
			synchronized (adHandler.isBeingDestroyed) {
				if (!adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			}
		} catch (Exception e) {/*adListener or adHandler is null already*/}
    	//Detach the ad view from its parent
		try {
			if (adHandler.getAdView() != null) {
				try {	
					((ViewGroup) adHandler.getAdView().getParent()).removeView(adHandler.getAdView());	
				} catch (Exception e) {/*adView is null already*/}	
			}
		} catch (Exception e) {
    		// Reached when adHandler is null and getAdView throws, so nothing further is torn
    		// down.
    		return;
    	}
		if (adHandler == null) return;
    	try {
			synchronized (adHandler.isBeingDestroyed) {
				adHandler.isBeingDestroyed = true;
				adHandler.checkAd = false;
				adHandler.stopAdTimer();
				adHandler.destroyAds();
				// Both references are cleared so that the next startAds looks the view up again
				// and builds a new handler.
				mmAdView = null;
				adHandler = null;
			}
		} catch (Exception e) {/*adView or adHandler are already null*/}
    }
}
