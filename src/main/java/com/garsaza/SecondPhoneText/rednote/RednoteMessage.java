/*
 * Screen for writing a message that is prefilled from intent extras, with a clickable link,
 * addressed to the contact found by the "PhoneNumber" extra. A text watcher keeps the segment
 * counter and the send button in step with the draft. Sending goes through the app's SMS handler,
 * or through a dialog that offers SMS when e-messaging is down; the result is then returned to the
 * caller and the screen closes. While the screen is started, a background thread refreshes auth
 * activity after user interaction. Ads are built on resume, paused on pause and torn down on
 * destroy.
 */
package com.garsaza.SecondPhoneText.rednote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.data.ContactNetworkAdapter;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.fragments.FragTextList;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.services.GCMNotificationIntentService;

import java.lang.ref.WeakReference;

public class RednoteMessage extends Activity {

	/**
	 * Also used as the analytics screen name and in the names of both worker threads.
	 */
	private String TAG = "RednoteMessage";
	/**
	 * Holds the message text followed by the link; the second space-separated token is used as the
	 * link, so the text must contain a space or index 1 is out of range.
	 */
	private String url = "";

	private RednoteParser rnParser;

	private SpaUserAccount mSpaUserAccount;
	
	private EditText message;
	private TextView draftLength;
	private TextView contactName;
	private Button sendBtn;
	
	private SpaTextDB spaTextDB; 
	private SpaTextContact contact;
	private String phoneId = "";
	private ContactNetworkAdapter contactNetworkAdapter;
	
	private SharedPreferences settings;   
	private SharedPreferences.Editor editor;
    
	private Tracker easyTracker;
	
	private RelativeLayout mmAdLayout;
	private MoPubView moPubView;	
	private MoPubAdHandler adHandler;
	private Thread adHandlerThread;
	private MoPubAdListener adListener;
	private MoPubAdHandler.ReturnAdListener returnAdListener;
	private Thread authMonitorThread; 
	
	/**
	 * Keeps the auth monitor loop running; onStart sets it and onStop clears it.
	 */
	private Boolean runAuthMonitor = false;
	/**
	 * Set by touches, general interaction and edits; the monitor thread clears it and refreshes
	 * auth activity, so there is at most one refresh per five-second pass.
	 */
	private Boolean userInteraction = false;

	
    /**
     * Sleeps five seconds per pass and exits once runAuthMonitor is false; interaction seen during
     * a pass leads to one updateAuthActivity call.
     */
    private Runnable authMonitor = new Runnable() {
    	// Flushes any pending interaction into an auth-activity update; exceptions are swallowed
    	// so the thread never dies here.
    	private void cleanUp() {
   			try {
				synchronized(userInteraction) {
					if (userInteraction) {
						userInteraction = false;
						mSpaUserAccount.updateAuthActivity();	
					}
				}
    		}catch (Exception e) {	}
    	}

		public void run() {
			while (runAuthMonitor) {
				try {
					Thread.sleep(5000L);
				} catch (InterruptedException e) {
					cleanUp();
					// Restores the interrupt status after cleanUp, because catching
					// InterruptedException clears it.
					Thread.currentThread().interrupt();
				} finally { cleanUp(); }	
				
				try {
					synchronized(userInteraction) {
						if (userInteraction) {
							userInteraction = false;
							mSpaUserAccount.updateAuthActivity();	
						}
					}
				}catch (Exception e) {	}				
			}
		}
	};

    /**
     * Runs on the UI thread through returnAdListener. needAd is set unless the handler is
     * marked as being destroyed.
     */
    private Runnable returnAd = new Runnable() {
    	public void run() {
    		if (adHandler != null) {
    			// The check and the write share the lock that destroyAds takes, so needAd is not
    			// raised once teardown has begun.
    			synchronized(adHandler.isBeingDestroyed) {
    				if (!adHandler.isBeingDestroyed) {
    	 				adListener.needAd = true;
    				}
    			}
    			Log.i("Ads","SPA: requesting new ad");
    		} else {
    			Log.i(TAG,"returnAd thread: adHandler dead");
    		}
    	}
    };
	

	// ****************************************************************************************
	//
	//		onCreate
	// 	
	// ****************************************************************************************
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The content view must be set before setupAdLayout, which looks up views by id.
		setContentView(R.layout.rn_message_screen);
		
	    settings = getSharedPreferences("AuthPrefFile",MODE_PRIVATE);
	    spaTextDB = SpaTextApp.getSpaTextDB();	    	    
		setupAdLayout();
	
		if (getIntent().hasExtra("rnURL")) url = getIntent().getExtras().getString("rnURL");
		
		if (getIntent().hasExtra("RNMessage")) url = getIntent().getExtras().getString("RNMessage") + url;			
		
		message = (EditText) findViewById(R.id.rnMsgMessageInput);
		contactName = (TextView) findViewById(R.id.rnMsgContactNameLbl);
		draftLength = (TextView) findViewById(R.id.rnMsgMessageDraftLength);
		sendBtn = (Button) findViewById(R.id.rnMsgMessageSendBtn);	

		rnParser = new RednoteParser(this);

		// The cast requires the parser to return a SpannableStringBuilder.
		SpannableStringBuilder msg = (SpannableStringBuilder) rnParser.getSpannableString(url);
			
		// Adds auto-correct and sentence capitalisation to the existing input type instead of
		// replacing it.
		message.setInputType(message.getInputType()|InputType.TYPE_TEXT_FLAG_AUTO_CORRECT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);  
		
		// The watcher is attached before setText below, so loading the initial text already
		// updates the counter and the send button.
		setupDraftMsg();
		
		getContact();
		
		// Placeholder only; the watcher replaces it as soon as setText runs.
		draftLength.setText("0/"+FragTextList.singleMsgLength+" (0)");
		message.setText(msg);

		RednoteClickSpan.clickify(message, url.split(" ")[1], new RednoteClickSpan.OnClickListener() {
			public void onClick() {
				Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(url.split(" ")[1]));
				startActivity(web);
			}
		});
		
		// Puts the caret at the end of the prefilled text.
		message.setSelection(message.getText().length(), message.getText().length());
		message.requestFocus();

		// onResume uses this account, so it has to be set here.
		mSpaUserAccount = SpaTextApp.getSpaUserAccount();		
		mSpaUserAccount.updateAuthActivity();
		
		SpaTextApp.getInstance();
		easyTracker = SpaTextApp.getGaTracker(this.getApplicationContext());	
		easyTracker.setScreenName(TAG);
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_PageInfo)
		.setAction(SpaTextConsts.gatPageView)
		.setLabel(TAG)
		.setValue(1)
		.build());
		
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_Rednote)
		.setAction(SpaTextConsts.gat_RednoteScreen)
		.setLabel(SpaTextConsts.gatScreenMessage)
		.setValue(1)
		.build());
		
	    FlurryAgent.onPageView();

	}
    
    
	/**
	 * Loads or creates the contact and its display name; contact is assigned only when the
	 * "PhoneNumber" extra is present, and sendMessage depends on it.
	 */
	public void getContact() {
	    if (getIntent().hasExtra("PhoneNumber")) {
	    	  //Open SpaTextDB
	    	  SpaTextDBConn tmpConn = spaTextDB.open(true);
	    	  // This local shadows the field, so the field phoneId keeps its empty value.
	    	  String phoneId = getIntent().getStringExtra("PhoneNumber");
	    	  phoneId = PhoneNumberUtils.stripSeparators(phoneId);
	    	  // A non-empty match means a stored contact exists; otherwise a new contact with
	    	  // fresh notification options is used.
	    	  if (spaTextDB.comparePhoneID(phoneId).length() > 0) {
	    	  	  contact = spaTextDB.getContact(spaTextDB.comparePhoneID(phoneId));
	    	  	  contact.notifyOptions = spaTextDB.getNotification(contact.phoneID);
	    	  } else {
		    	  contact = new SpaTextContact(phoneId);
		    	  contact.notifyOptions = new SpaTextNotification(phoneId);
	    	  }
	    	  
	    	  // Name fallback order: the contact's name or id, then the "ContactName" extra, then
	    	  // a label followed by the number.
	    	  if (contact.getNameOrPhoneId().length() > 0) {
	    		  contactName.setText(contact.getNameOrPhoneId());
	    	  } else if (getIntent().getStringExtra("ContactName").length() > 0) {
	    		  contactName.setText(getIntent().getStringExtra("ContactName"));	    		  
	    	  } else {
		    	  contactName.setText(getString(R.string.smsTextMsgContactName)+" "+phoneId);
	    	  }
	    	  //Close SpaTextDB
	    	  spaTextDB.close(tmpConn);
	    	  
		    	  //if SpaID, check the link status
	    	  if (contact.isSpaId()) {
	    		  SpaTextApp.getCommManager().isEmessagingAvailable();
	    		  // The adapter's status callback does nothing; it is registered on both the
	    		  // contact and the GCM service before the link check starts.
	    		  contactNetworkAdapter = new ContactNetworkAdapter(contact.phoneID) {
	    			  @Override
	    			  public void onlineStatusUpdate(boolean isOnline) {
	    				  
	    			  }
	    		  };
	    		  contact.contactNetworkData.setContactNetworkAdapter(contactNetworkAdapter);
	    		  GCMNotificationIntentService.setContactNetworkAdapter(contactNetworkAdapter);
	    		  GCMController.checkLinkStatus(this, contact.phoneID);
	    	  }
	      }   	
	}
	
	public void setupDraftMsg() {
		// Counts segments with ceiling division; with a limit of 100, a 250-character draft gives
		// (100+250-1)/100 = 3 and shows "250/300 (3)".
		TextWatcher tw = new TextWatcher() {
			int msgCount = 0;
		    public void afterTextChanged(Editable s) {
		    	// A blank or whitespace-only draft disables sending, and clearing it fires this
		    	// watcher again with empty text.
		    	if (s.toString().trim().length() < 1) {
		    		draftLength.setText("0/"+FragTextList.singleMsgLength+" (0)");
		    		sendBtn.setEnabled(false);
		    		s.clear();
		    	} else {
			    	msgCount = ((FragTextList.singleMsgLength + s.length()) - 1) / FragTextList.singleMsgLength;
			    	if (msgCount == 0) {
			    		draftLength.setText("0/"+FragTextList.singleMsgLength+" (0)");
			    		sendBtn.setEnabled(false);
			    	} else {
				    	draftLength.setText(s.length()+"/"+(FragTextList.singleMsgLength * msgCount)+" ("+msgCount+")");
			    		sendBtn.setEnabled(true);
			    	}
		    	}
		    	// Any edit counts as user interaction for the auth monitor.
		    	synchronized(userInteraction) { userInteraction = true; }
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) { 	    	
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }		
		};
		message.addTextChangedListener(tw);
	}
	
	public void sendMessage (View view) {		
		// When e-messaging is unavailable the dialog decides: "No" just dismisses, and "Send SMS"
		// sends with force set and then finishes through messageSent.
		if (!(SpaTextApp.getCommManager().isEmessagingAvailable())) {
			final Dialog dialog = new Dialog(this);
	
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.epic_or_sms_box);	
			
			Button noBtn = (Button) dialog.findViewById(R.id.epicMsgSmsDialogNoBtn);
			noBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				dialog.dismiss();
				}
			});	
			
			
			Button sendSmsBtn = (Button) dialog.findViewById(R.id.epicMsgSmsDialogSendSmsBtn);
			sendSmsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SpaTextApp.smsHandler.sendTxtMsg(contact, message.getText().toString(), true);
					dialog.dismiss();
					messageSent();
				}			
			});	
			
			dialog.show();
			// Returns right away, so messageSent runs only from the dialog button on this path.
			return;
		} else {
			// Force stays true except for a Spa-ID contact whose link is up; that flag goes to
			// sendTxtMsg.
			boolean force = true;
			if (contact.isSpaId() && contact.contactNetworkData.isLinked()) {
					force = false;
			}
			SpaTextApp.smsHandler.sendTxtMsg(contact, message.getText().toString(), force);
		}	
		messageSent();
	}

	/** Clears the message and closes with the sent result, once the message has gone. */
	private void messageSent() {
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_Rednote)
		.setAction(SpaTextConsts.gat_RednoteMsg)
		.setLabel(SpaTextConsts.gatSendRednoteMessage)
		.setValue(1)
		.build());

		// Clearing the text triggers the watcher, which resets the counter and disables send.
		message.setText("");
		
		Intent result = new Intent();
		result.putExtra("ExitDemo", "ExitDemo");
		result.putExtra("MessageSent", "MessageSent");
		setResult(RESULT_OK, result);

		// Turns off the demo preference; commit writes it synchronously before the screen closes.
		editor = settings.edit();
		editor.putBoolean("RednoteDemo", false);
		editor.commit();

		finish();

	}
	
	/**
	 * Closes with only the ExitDemo extra, without MessageSent, and leaves the demo preference as
	 * it is.
	 */
	public void exitDemo(View view) {
		Intent result = new Intent();
		result.putExtra("ExitDemo", "ExitDemo");
		setResult(RESULT_OK, result);

		finish(); 
	}
	   
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		synchronized(userInteraction) {
			userInteraction = true;
		}
		return super.onTouchEvent(e);
	}
	 
	@Override
	public void onUserInteraction () {
		synchronized(userInteraction) {
			userInteraction = true;
		}
	}
	
    @Override
    protected void onStart() {
        super.onStart();
        
        runAuthMonitor = true;
		// Creates a new thread only when there is none or the old one has terminated.
		if (authMonitorThread == null || authMonitorThread.getState() == Thread.State.TERMINATED) authMonitorThread = new Thread(null, authMonitor,"authMonitor Thread : "+TAG);
		// Starts the thread only while it is NEW, so a thread that is already running is not
		// started twice.
		if(authMonitorThread.getState() == Thread.State.NEW) authMonitorThread.start();
       
    	FlurryAgent.logEvent("page",(FlurryConsts.getMap("page",TAG)));
	
    }
    
    
    @Override 
    public void onResume() {
    	// finish only schedules closing, so super.onResume and startAds still run after a failed
    	// check.
    	if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this)))
    		this.finish();
    	super.onResume();
    	startAds();
    }
    

    
    @Override
    public void onPause() {
    	// Ads are paused before the superclass call.
    	stopAds();
    	super.onPause();
    }
    
    @Override
    public void onStop() {
    	// The flag is cleared before the interrupt, so the loop ends after its current pass;
    	// setting the thread to null lets onStart build a fresh one.
    	runAuthMonitor = false;
    	if (authMonitorThread.isAlive()) authMonitorThread.interrupt();
    	authMonitorThread = null;
    	setResult(RESULT_OK);
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	
    	destroyAds();
	    super.onDestroy();	
    }  	
	

	/**
	 * The ad view starts hidden and begins loading at once; the ad unit id has to be set before
	 * loadAd.
	 */
	private void setupAdLayout() {
		mmAdLayout = (RelativeLayout) findViewById(R.id.rednoteMMAdLayout);

		moPubView = (MoPubView) findViewById(R.id.mmadRednote);
		
		moPubView.setAdUnitId(this.getString(R.string.mopubAdID));
		
		moPubView.setVisibility(View.GONE);	
		
		moPubView.loadAd();					
	}
	
	/**
	 * The banner listener is created once; a new returnAdListener is made on every call and posts
	 * returnAd to the UI thread. The handler is created on the first call, and later calls replace
	 * only the parts that differ.
	 */
	public void setupAdHandler(MoPubView adView) {
		if (adListener == null) adListener = new MoPubAdListener(TAG,new WeakReference<Activity>(this),mmAdLayout);
		moPubView.setBannerAdListener(adListener);
		
		returnAdListener = new MoPubAdHandler.ReturnAdListener() {
		    public void onGetNewAd() {
		    	 runOnUiThread(returnAd);
		    }
		};  
	
		if (adHandler == null) {
			adHandler = new MoPubAdHandler(this, TAG+" null",moPubView,mmAdLayout, adListener, returnAdListener);
		} else {
			// startAds passes moPubView, so the parameter and the field refer to the same view.
			if (!(adHandler.getAdView().equals(adView))) adHandler.setAdView(moPubView);
			if (!(adHandler.getAdListener().equals(adListener))) adHandler.setAdListener(adListener);
			if (!(adHandler.getReturnAdListener().equals(returnAdListener))) adHandler.setReturnAdListener(returnAdListener);
		}
	}
	
	/**
	 * Resumes the handler and turns on checkAd, then runs it on a thread that is recreated
	 * whenever the old one is missing or no longer alive.
	 */
	public void startAds() {
		setupAdHandler(moPubView);
		adHandler.resumeAds();
		adHandler.checkAd = true;
		if (adHandlerThread == null || adHandlerThread.getState() == Thread.State.TERMINATED || !adHandlerThread.isAlive()) adHandlerThread = new Thread(null, adHandler,"Ad Handler Thread : "+TAG);
		if(adHandlerThread.getState() == Thread.State.NEW) adHandlerThread.start();			
	}
	
	public void stopAds() {
		if (adHandler != null) adHandler.pauseAds();	
		try {
			// needAd is cleared only if teardown has not begun; once destroyAds has set adHandler
			// to null, this throws and the exception is swallowed.
			synchronized(adHandler.isBeingDestroyed) {
				if (!adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			} 
		} catch (Exception e) { }		
	}


	public void destroyAds() {
		try {
			// The handler is marked as destroyed first, so returnAd and stopAds stop setting
			// needAd during teardown.
			synchronized(adHandler.isBeingDestroyed) {
				adHandler.isBeingDestroyed = true;
			}
		} catch (Exception e) { }

		
		try {
			if (adHandler != null) {	
				if (adHandler.getAdView() != null) {
					try {
						// Detaches the ad view from its parent layout before the handler is
						// dropped.
						ViewGroup parent = (ViewGroup) adHandler.getAdView().getParent();
						parent.removeView(adHandler.getAdView());
					} catch (Exception e) { }
				}
				
				if (adHandler != null) {
					try {
						synchronized(adHandler.isBeingDestroyed) {
							adHandler.isBeingDestroyed = true; 
							adHandler.checkAd = false;
							// Stops the handler's timer and then drops the reference, so later
							// calls find adHandler null.
							adHandler.stopAdTimer();
							adHandler = null;
						}
					} catch (Exception e) { }
				}
			}
		} catch (Exception e) { }
		
		// The MoPub view is destroyed last, after it has been removed from the layout.
		if (moPubView != null)
			moPubView.destroy();
	}

	

	
}
