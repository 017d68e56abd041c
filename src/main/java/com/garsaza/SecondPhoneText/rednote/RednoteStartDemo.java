package com.garsaza.SecondPhoneText.rednote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

import java.lang.ref.WeakReference;

/**
 * Intro screen. It forwards the PhoneNumber, ContactName and RNMessage extras to whichever screen
 * comes next, and finishes with that screen's result when the result code is 0, when a sent
 * message is reported, or when ExitDemo comes back.
 */
public class RednoteStartDemo extends Activity {
    
    private String TAG = "RednoteMainScreen";
    private SpaUserAccount mSpaUserAccount; 
    private Tracker easyTracker;
    private ImageButton skipDemo;
    
    
    private MoPubView moPubView;
    private RelativeLayout mmAdLayout;
    private MoPubAdHandler adHandler;
    private Thread adHandlerThread;
    private MoPubAdListener adListener;
    private MoPubAdHandler.ReturnAdListener returnAdListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.rn_start_demo);
        setupAdLayout();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.skipDemo = (ImageButton) this.findViewById(R.id.rnStartSkip);
        
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
       	mSpaUserAccount.updateAuthActivity();
       	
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
        .setLabel(SpaTextConsts.gatScreenStartDemo)
        .setValue(1)
        .build());
		
    	FlurryAgent.onStartSession(RednoteStartDemo.this, RednoteStartDemo.this.getString(R.string.flurryAppKey));
    	// To disable Recording the page views when returning to activity, comment out the below line
    	FlurryAgent.onPageView();
    }
    
    public void onResume(){
    	// finish() only asks for the activity to close and does not end this method, so
    	// super.onResume() and startAds() still run for an account that is not authenticated.
    	if(!mSpaUserAccount.authenticated(new WeakReference<Activity>(RednoteStartDemo.this))){
    		finish();
    	}
    	
    	super.onResume();
    	
    	// The skip button appears only when the launching intent carries a PhoneNumber. This is
    	// checked again on every resume.
    	if(! this.getIntent().hasExtra("PhoneNumber")){
    		this.skipDemo.setVisibility(ImageButton.GONE);
    	}else{
    		this.skipDemo.setVisibility(ImageButton.VISIBLE);
    	}
    	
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
    
    public void tryIt(View view){	
        Intent rednoteDemoIntent = new Intent(this, RednoteTryItScreen.class);
        
        if(this.getIntent().hasExtra("PhoneNumber")){
			rednoteDemoIntent.putExtra("PhoneNumber", this.getIntent().getStringExtra("PhoneNumber"));
		}
		
		if(this.getIntent().hasExtra("ContactName")){
			rednoteDemoIntent.putExtra("ContactName", this.getIntent().getStringExtra("ContactName"));
		}
		
		if(this.getIntent().hasExtra("RNMessage")){
			rednoteDemoIntent.putExtra("RNMessage", this.getIntent().getStringExtra("RNMessage"));
		}
		
        // REDNOTE_TRYIT marks the try-it screen. onActivityResult accepts ExitDemo for
        // REDNOTE_TRYIT, REDNOTE_SELECT and REDNOTE_MESSAGE.
        this.startActivityForResult(rednoteDemoIntent, SpaTextConsts.REDNOTE_TRYIT);
    }
    
    public void goToRednote(View view){   	
        Intent rednoteIntent = new Intent(this, RednoteSelect.class);
        
        if(this.getIntent().hasExtra("PhoneNumber")){
			rednoteIntent.putExtra("PhoneNumber", this.getIntent().getStringExtra("PhoneNumber"));
		}
		
		if(this.getIntent().hasExtra("ContactName")){
			rednoteIntent.putExtra("ContactName", this.getIntent().getStringExtra("ContactName"));
		}
		
		if(this.getIntent().hasExtra("RNMessage")){
			rednoteIntent.putExtra("RNMessage", this.getIntent().getStringExtra("RNMessage"));
		}
		
        // REDNOTE is not in the ExitDemo set, so a RednoteSelect result closes this screen only
        // through RESULT_CANCELED or MessageSent.
        this.startActivityForResult(rednoteIntent, SpaTextConsts.REDNOTE);
    }
    
    public void goBack(View view){
    	this.finish();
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
    	
    	if((SpaTextConsts.REDNOTE_TRYIT == requestCode || SpaTextConsts.REDNOTE_SELECT == requestCode || SpaTextConsts.REDNOTE_MESSAGE == requestCode) && resultCode == Activity.RESULT_OK){	
			// Putting the literal first makes a missing extra (null) compare false instead of
			// throwing.
			if(data != null && "ExitDemo".equals(data.getStringExtra("ExitDemo"))){
				this.setResult(Activity.RESULT_OK, data);
				this.finish();
			}
    	}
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
    		this.adListener = new MoPubAdListener(this.TAG, new WeakReference<Activity>(RednoteStartDemo.this), this.mmAdLayout);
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
    		// The handler is built only while adHandler is null, that is, on the first resume or
    		// after destroyAds cleared it. Otherwise the existing handler is kept and only its
    		// view and listeners are swapped.
    		this.adHandler = new MoPubAdHandler(RednoteStartDemo.this, (this.TAG + " null"), this.moPubView, this.mmAdLayout, this.adListener, returnAdListener);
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
			// When adHandler is null this throws, and the empty catch swallows it, so onPause
			// never fails here.
			synchronized (this.adHandler.isBeingDestroyed) {
				if(!this.adHandler.isBeingDestroyed){
					this.adListener.needAd = false;
				}
			}
		}catch(Exception e){}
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
			// Same as above: a null adHandler is swallowed and teardown continues.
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
