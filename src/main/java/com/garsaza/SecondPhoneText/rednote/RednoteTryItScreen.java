package com.garsaza.SecondPhoneText.rednote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

import java.lang.ref.WeakReference;

/**
 * Lets the user confirm or type a number before going on to RednoteSelect. The field is prefilled
 * from the intent's PhoneNumber, or otherwise from the device's own line number.
 */
public class RednoteTryItScreen extends Activity {
    
    private String TAG = "RednoteDemoScreen";
	private EditText phoneNumber;
	private SharedPreferences.Editor editor;
	private String phoneNumProvided = "";

	private Tracker easyTracker;
	private SpaUserAccount mSpaUserAccount;
	private TelephonyManager tMgr;
    private PhoneNumberUtil phoneUtil;
    
    private MoPubView moPubView;
    private RelativeLayout mmAdLayout;
    private MoPubAdHandler adHandler;
    private Thread adHandlerThread;
    private MoPubAdListener adListener;
    private MoPubAdHandler.ReturnAdListener returnAdListener;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    

        setContentView(R.layout.rn_tryit);
		this.setupAdLayout();
		
        this.mSpaUserAccount = SpaTextApp.getSpaUserAccount();
       	this.mSpaUserAccount.updateAuthActivity();
       	
       	this.phoneNumber = (EditText) findViewById(R.id.rnTryitPhoneNumberTxt);
		this.phoneUtil = PhoneNumberUtil.getInstance();
		tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		
		try{
			Phonenumber.PhoneNumber newPhone;
			if(this.getIntent().hasExtra("PhoneNumber")){
				// The UI locale's country is the default region, so a number without a country
				// code is read as local to that country.
				newPhone = phoneUtil.parse(this.getIntent().getStringExtra("PhoneNumber"), this.getResources().getConfiguration().locale.getCountry());
				// phoneNumProvided is set only when parsing the intent number succeeded, and it
				// stays "" otherwise.
				phoneNumProvided = this.getIntent().getStringExtra("PhoneNumber");
			}else{
				newPhone = phoneUtil.parse(tMgr.getLine1Number(), this.getResources().getConfiguration().locale.getCountry());
			}
	    	// E.164 writes the number as "+", the country code, and then the digits, for example
	    	// +15551234567.
	    	this.phoneNumber.setText(phoneUtil.format(newPhone, PhoneNumberUtil.PhoneNumberFormat.E164));
	    }
	    catch(NumberParseException e) {
	        // On a parse failure the field keeps its layout text and only a log line is written.
	        Log.i(this.TAG, "NumberParseException was thrown: " + e.toString());
	    }
       	
		// Set up Google Analytics
       	SpaTextApp.getInstance();
		this.easyTracker = SpaTextApp.getGaTracker(getApplicationContext());
		this.easyTracker.setScreenName(this.TAG);
		// send data to Google Analytics
		// for pageviews
		this.easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_PageInfo)
		.setAction(SpaTextConsts.gatPageView)
		.setLabel(this.TAG)
    	.setValue(1)
    	.build());
		
		// For screen view
		this.easyTracker.send(new HitBuilders.EventBuilder()
        .setCategory(SpaTextConsts.gat_Rednote)
        .setAction(SpaTextConsts.gat_RednoteScreen)
        .setLabel(SpaTextConsts.gatScreenTryIt)
        .setValue(1)
        .build());
		
    	FlurryAgent.onStartSession(RednoteTryItScreen.this, RednoteTryItScreen.this.getString(R.string.flurryAppKey));
    	// To disable Recording the page views when returning to activity, comment out the below line
    	FlurryAgent.onPageView();
    }
    
    public void tryitNow(View view){
    	Intent rednoteIntent = new Intent(this, RednoteSelect.class);
    	// This keeps only digits and '.', because inside a character class '.' is literal. For
    	// example, "+1 (555) 123-4567" becomes "15551234567", so the '+' of the E.164 prefill is
    	// lost.
    	String userEnteredPhoneNum = this.phoneNumber.getText().toString().replaceAll("[^\\d.]", "");
    	
    	// PhoneNumberUtils.compare is a loose match that ignores formatting differences. The
    	// contact name and message are forwarded only when the typed number matches the one
    	// supplied by the caller.
    	if(this.getIntent().hasExtra("PhoneNumber") && PhoneNumberUtils.compare(userEnteredPhoneNum, this.getIntent().getStringExtra("PhoneNumber"))){
    		rednoteIntent.putExtra("PhoneNumber", this.getIntent().getStringExtra("PhoneNumber"));
    		if(this.getIntent().hasExtra("ContactName")){
    			rednoteIntent.putExtra("ContactName", this.getIntent().getStringExtra("ContactName"));
    		}
    		if(this.getIntent().hasExtra("RNMessage")){
    			rednoteIntent.putExtra("RNMessage", this.getIntent().getStringExtra("RNMessage"));
    		}
    	}else{
    		rednoteIntent.putExtra("PhoneNumber", userEnteredPhoneNum);
    		// Entering the device's own number gives the preset try-it contact name.
    		if(PhoneNumberUtils.compare(userEnteredPhoneNum, tMgr.getLine1Number())){
    			rednoteIntent.putExtra("ContactName", this.getString(R.string.rnTryItContactName));
    		}
    	}
    	
    	// commit() writes synchronously before the next screen starts.
    	this.editor = getSharedPreferences("AuthPrefFile", MODE_PRIVATE).edit();
    	this.editor.putString("PhoneNumber", userEnteredPhoneNum);
		this.editor.commit();
    	
		// This overwrites the PhoneNumber put above, so RednoteSelect always receives the stripped
		// digits, even when the caller's number matched.
		rednoteIntent.putExtra("PhoneNumber", userEnteredPhoneNum);
    	// REDNOTE_SELECT is the only request code this screen accepts ExitDemo for, and it is also
    	// in RednoteStartDemo's accepted set.
    	this.startActivityForResult(rednoteIntent, SpaTextConsts.REDNOTE_SELECT);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Cancelled if came back from anywhere using Android back button
    	if (resultCode == Activity.RESULT_CANCELED) {
    		this.setResult(resultCode, data);
    		this.finish();
    	}
    	
    	// If the message was sent no reason to show intro case
    	if(data != null && data.hasExtra("MessageSent")){
    		this.setResult(Activity.RESULT_OK, data);
    		this.finish();
    	}
    	
    	if(SpaTextConsts.REDNOTE_SELECT == requestCode && resultCode == Activity.RESULT_OK){	
			if(data != null && "ExitDemo".equals(data.getStringExtra("ExitDemo"))){
				this.setResult(Activity.RESULT_OK, data);
				this.finish();
			}
    	}
    }
    
    public void onResume(){
    	// finish() does not end this method, so super.onResume() and startAds() still run after a
    	// failed check.
    	if(!this.mSpaUserAccount.authenticated(new WeakReference<Activity>(RednoteTryItScreen.this))){
    		this.finish();
    	}
    	
    	super.onResume();
    	
    	/* We need to take care of the ads once the activity resumes.
		 * Start the AdHandler to check if we need an ad yet,
		 * only if an ad is needed.
		 */
		this.startAds();
    }

    public void onPause(){
    	// First stop the ads from trying to resume to check the ad.
		this.stopAds();
    	
    	super.onPause();
    }
    
	public void onDestroy(){
		this.destroyAds();
		
		this.setResult(Activity.RESULT_CANCELED, this.getIntent());
		super.onDestroy();
	}
	
	/**
	 * Initialize the needed MoPub fields
	 */
	private void setupAdLayout(){
		this.mmAdLayout = (RelativeLayout) findViewById(R.id.rednoteMMAdLayout);
		this.moPubView = (MoPubView) findViewById(R.id.mmadRednote);
		this.moPubView.setAdUnitId(this.getString(R.string.mopubAdID));
		this.moPubView.setVisibility(View.GONE);
		// Load an ad to start
		this.moPubView.loadAd();
	}
	
    /**
     * Sets the moPubView and moPubListener in the adHandler.
     * 
     * @param adView	the adView to set in the adHandler
     */
    public void setupAdHandler(MoPubView adView){		
		//********************** MoPubView BANNER *********************************************
    	
    	if(null == this.adListener){
    		// The listener is built once per activity and reused on later resumes. It holds the
    		// activity only through a WeakReference.
    		this.adListener = new MoPubAdListener(this.TAG, new WeakReference<Activity>(RednoteTryItScreen.this), this.mmAdLayout);
    	}
    	
    	/* We create the listener to be called from the MoPubView
		 */
    	this.moPubView.setBannerAdListener(this.adListener);
    	
    	/* We create the listener to be called from our AdHandler
		 */
		this.returnAdListener = new MoPubAdHandler.ReturnAdListener() {
			@Override
			public void onGetNewAd() {
				// onGetNewAd is called from the ad handler thread. runOnUiThread moves returnAd
				// onto the UI thread.
				runOnUiThread(returnAd);
			}
		};
    	
		/* The AdHandler handles the "checkad" timer.  Throw the ad at it and a listener to tell the UI thread when it's ready
		 * to check for an ad.
		 */
    	if (null == this.adHandler){
    		// The handler is built only while adHandler is null. Otherwise the existing handler is
    		// kept and only its view and listeners are swapped.
    		this.adHandler = new MoPubAdHandler(RednoteTryItScreen.this, (this.TAG + " null"), this.moPubView, this.mmAdLayout, this.adListener, returnAdListener);
    	}else{
    		if(! this.adHandler.getAdView().equals(adView)){
    			this.adHandler.setAdView(this.moPubView);
    		}
    		
    		if(! this.adHandler.getAdListener().equals(this.adListener)){
    			this.adHandler.setAdListener(this.adListener);
    		}
    		
    		if(! this.adHandler.getReturnAdListener().equals(this.returnAdListener)){
    			this.adHandler.setReturnAdListener(this.returnAdListener);
    		}
    	}
    	
    	//************************** End MoPubView BANNER *****************************************
	}
    
    /**
     *	Set up and start the ad handling thread. 
     */
    public void startAds(){
    	this.setupAdHandler(this.moPubView);

    	// This use of resume could be moved to the MoPubAdHandler class if you really wanted it to be.
    	// It is possible to use the adHandler for calls to resume, start, check, etc. It's up to the coder to implement.
    	this.adHandler.resumeAds();

    	/* Whenever we start or resume the app we need to check the ad.  The AdHandler handles
    	 * when we need to check the ad and when we can start checking the ad.  It will
    	 * periodically be kept from going to check the ad due to the timer.
    	 */
    	this.adHandler.checkAd = true;
    	// A Thread can be started only once, so a finished or dead thread is replaced by a new
    	// Thread wrapping the same handler.
    	if(null == this.adHandlerThread || this.adHandlerThread.getState() == Thread.State.TERMINATED || ! this.adHandlerThread.isAlive()){
    		this.adHandlerThread = new Thread(null, this.adHandler, "Ad Handler Thread : " + this.TAG);
    	}
    	// Starting only in state NEW keeps a thread that is already running from being started a
    	// second time.
    	if(this.adHandlerThread.getState() == Thread.State.NEW){
    		this.adHandlerThread.start();
    	}
    }
    
    public void stopAds(){
    	// First stop the ads from trying to resume to check the ad.
    	if(null != this.adHandler){
    		this.adHandler.pauseAds();
    	}
    	
		/* Calling stopAdTimer() can take the AdHandler up to the length of the check time in the
		 * to wait before returning from the adCheckRunnable portion of the adHandler.
		 * For the sake of a responsive UI, don't call stopAdTimer().
		 * We instead set needAd to false. If the AdHandler returns to ask for a new ad, putting needAd to false
		 * will prevent the AdHandler from getting a new ad.
		 * 
		 * Additionally we can use needAd to tell when it's okay to finish the thread if needed.
		 */
		try{
			// When adHandler is null this throws, and the empty catch swallows it.
			synchronized (this.adHandler.isBeingDestroyed) {
				if(!this.adHandler.isBeingDestroyed){
					this.adListener.needAd = false;
				}
			}
		}catch (Exception e) {}
    }
	
	/**
	 * Destroying the AdHandler requires quite a bit in this demo.
	 * TODO: This really needs to be moved to the MoPubAdHandler class.
	 */
	public void destroyAds(){
		/* To be nice, we need to mark the adHandler as we are trying to destroy it.
		 * It's possible that the adHandler was in the middle of running when the ad was pulled.
		 * A new adView should not be given while we are trying to destroy the old. 
		 */
		try{
			synchronized (this.adHandler.isBeingDestroyed) {
				this.adHandler.isBeingDestroyed = true;
			}
		}catch(Exception e){}
		
		/* Remove the ad view from its parent layout before destroying it;
		 * if that fails the view is left in place.
		 */
		try{
			if(null != this.adHandler.getAdView()){
				try{
					((ViewGroup)this.adHandler.getAdView().getParent()).removeView(this.adHandler.getAdView());
				}catch(Exception e1){}
			}
			
			if(null != this.adHandler){
				try{
					synchronized (this.adHandler.isBeingDestroyed) {
						this.adHandler.isBeingDestroyed = true;
						this.adHandler.checkAd = false;
						this.adHandler.stopAdTimer();
						// Clearing the reference makes returnAd log "adHandler dead", and it lets
						// the next setupAdHandler build a new handler.
						this.adHandler = null;
					}
				}catch(Exception e2){}
			}
		}catch(Exception e){
			
		}
		
		// This runs even if every step above failed.
		this.moPubView.destroy();
	}
	
	/**
	 * Runs on the UI thread. It checks adHandler for null first because destroyAds may already
	 * have cleared it.
	 */
	private Runnable returnAd = new Runnable(){
    	public void run(){
			if(null != adHandler){
				synchronized (adHandler.isBeingDestroyed) {
					if(!adHandler.isBeingDestroyed){
						adListener.needAd = true;
					}
				}
				Log.i("Ads", "SPA: requesting new ad");
				
			}else{
				Log.i(TAG, "returnAd thread: adHandler dead");
			}
    	}
    };
}
