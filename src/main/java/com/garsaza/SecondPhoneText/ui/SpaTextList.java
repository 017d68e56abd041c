package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.CacheManager;
import com.garsaza.SecondPhoneText.CallEndListener;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.MoPubInterstitialAdHandler;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaActionBar;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextCallLog;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.SpaTheme;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.SpaUserAccountAdapter;
import com.garsaza.SecondPhoneText.SpaUserAccountListener;
import com.garsaza.SecondPhoneText.data.ContactNetworkAdapter;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.fragments.FragTextList;
import com.garsaza.SecondPhoneText.receivers.ConnectionChangeListener;
import com.garsaza.SecondPhoneText.services.GCMNotificationIntentService;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List of texts to and from a single phone number
 */
public class SpaTextList extends Activity implements MoPubInterstitial.InterstitialAdListener {	
	
	// Global Variables	
	public static final String TAG="SpaTextList";
	private static DateFormat df;
	private SpaUserAccount mSpaUserAccount;
	private SpaUserAccountListener accountListener;
	// Starting Ad Handler
	private MoPubAdHandler adHandler;
	private Thread adHandlerThread;
	private RelativeLayout adLayout;
	private MoPubAdListener adListener;
	private MoPubView adView;
	// Thread to monitor user activity and update activity timer
	private Thread authMonitorThread;
	// Notifies UI of new texts
	private SpaTextDB.CheckMessageListener checkMessageListener;
	// Designates the contact being viewed
	private SpaTextContact contact;
	private ContactNetworkAdapter contactNetworkAdapter;
	private Tracker easyTracker;
	// Save and edit shared preferences
	private SharedPreferences.Editor editor;
	// Displays when exporting texts file
	private ProgressDialog exportDialog;
	// Holds exported data
	private String exportData = "";
	// Starting Interstitial Ad Handler
	private MoPubInterstitialAdHandler interstitialAdHandler;
	private Thread interstitialAdHandlerThread;
	// Used to inflate views
	private LayoutInflater mInflater;
	// Interstitial Ad
	private MoPubInterstitial mInterstitial;
	// Handle returning an ad back to the Handler thread.
	private MoPubAdHandler.ReturnAdListener returnAdListener;
	private MoPubInterstitialAdHandler.ReturnInterstitialAdListener returnInterstitialAdListener;
	// Object to save instance state
	private Bundle savedState;
	// SharedPreferences variable
	private SharedPreferences settings;
	// Activity Weak Reference
	private WeakReference<Activity> spaActivity;
	// Context Reference
	private Context spaContext;
	// Interface for SecondPhoneText database
	private SpaTextDB spaTextDB;
	// List Fragment
	private ListFragment spaTextListFrag;
	// Save theme settings	
	private SpaTheme themeOptions;
	private Runnable viewMessages;
	// Shows a progress dialog
	private ProgressDialog waitDialog;
	
	// Formating variables to track if a send is in progress or if UI is being updated
	private Boolean sendInProgress	= false;
	private Boolean updateUIinProgress = false;
	
	// Variables to track how long the instance is active
	private long pageStartTime = 0;
	private long pageTotalTime = 0;
	private int pageViews = 0;
	
	// Handler for UI thread to update
	private final Handler UiHandler = new Handler();
	
	// Variables to track if the scroll position should be set
	private boolean scrollSelectionSet = false;
	private long scrollSelectionId = 0;
	
	// Thread that periodically records user activity on the account
	private Runnable authMonitor = new Runnable() {
		// Every 5 seconds, passes a pending interaction flag on to the account's activity
		// timestamp. This calls the account at most once per 5 seconds, however often the user
		// touches the screen. The loop ends only when runAuthMonitor is false at the top of a
		// pass.
		public void run() {
			while (runAuthMonitor) {
				try {	
					// Pause Thread for 5 seconds
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					cleanUp();
					Thread.currentThread().interrupt();
				}  finally {
					cleanUp();
				}
				try {
					synchronized (userInteraction) {
						if (userInteraction == true) {
							userInteraction = false;
							// Update time of user activity
							mSpaUserAccount.updateAuthActivity();
						}
					}
				} catch (Exception e ) {
					// nothing
				}
			}	
		}
		// Passes on a pending interaction when the sleep is interrupted, so activity from the last
		// partial 5 second window is still recorded. It runs in the finally block too, so each
		// pass flushes once more after waking.
		private void cleanUp() {
			try {
				synchronized (userInteraction) {
					if (userInteraction == true) {
						userInteraction = false;
						// Update time of user activity
						mSpaUserAccount.updateAuthActivity();
					}
				}
			} catch (Exception e) {
				// nothing
			}
		}
	};	
	
	// Flag that controls if auto login counter continues to count down
	private Boolean runAuthMonitor = false;
	
	// Variable that tracks if there was user interaction
	private Boolean userInteraction = false;
	// Record user interaction on touch
	@Override
	public boolean onTouchEvent(MotionEvent e) {
			// Only sets the flag here; the account itself is updated later by the monitor thread
			// or the interstitial checks.
			synchronized (userInteraction) {
				userInteraction = true;
			}
	    return super.onTouchEvent(e);
	}
	// Record any other user interaction (trackball, etc...)
	@Override
	public void onUserInteraction() {
		synchronized (userInteraction) {
			userInteraction = true;
		}
	}
	
	/**
	 * Flag that the user has been active
	 */
	private void updateAuthActivity() {
		synchronized (userInteraction) {
			userInteraction = true;
		}
	}
	
	private Boolean showInterstitial = false;
	private Boolean delayInterstitial = false;
	
	/**
	 * Inflates the thread menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.thread_menu, menu);
		return true;
	}

	/**
	 * Sends a menu key down, then up, to open the options panel from a button.
	 */
	public void launchMenu(View view) {
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}
	
	/**
	 * Every handled item also records user activity. Unknown ids return false so the system can
	 * handle them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		updateAuthActivity();
		int itemId = item.getItemId();
		if (itemId == R.id.threadHelp) {
			helpDialog();
		} else if (itemId == R.id.editContact) {
			editContact();
		} else if (itemId == R.id.editTheme) {
			themeSelect(false);
		} else if (itemId == R.id.editClassicTheme) {
			themeSelect(true);
		} else if (itemId == R.id.editMsgOrder) {
			threadSettings();
		} else if (itemId == R.id.editInputMethodSelect) {
			selectInputMethod();
		} else if (itemId == R.id.configurationEdit) {
			configurationOptions();
		} else if (itemId == R.id.callContact) {
			callContact(null);
		} else if (itemId == android.R.id.home) {
			finish();
		} else {
			// return false if item is not found/handled
			return false;
		}
		// return true if item is found
		return true;
	}
	
	/**
	 * Shows the system keyboard picker, or a notice when the input method service is unavailable.
	 */
	public void selectInputMethod() {
		updateAuthActivity();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (null != imm) {
			imm.showInputMethodPicker();
		} else {
			Toast.makeText(this, R.string.sysInputMethodNull, Toast.LENGTH_LONG).show();
		}
	}
	
	// Help Dialog Box
	public void helpDialog(){
		closeOptionsMenu();
		
		easyTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
			    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
			    .setLabel(SpaTextConsts.gatTextListHelp)   // Event label
			    .setValue(1L) // Event value
			    .build()
			);
		
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
	    TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
	    helpText.setText(Html.fromHtml(getText(R.string.threadHelp).toString()));
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(R.string.threadHelpHeader)
			.setView(helpTextView)
			.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateAuthActivity();
					dialog.cancel();
				}
			}
			).create();
		ad.show();
	}
	
	public void launchSettings(View v) {
		threadSettings();
	}
	
	public void editContact() {
		Intent editContactIntent = new Intent(spaContext, ActContactSetup.class);
		editContactIntent.putExtra("AuthStatus", true);
		editContactIntent.putExtra("pID", contact.phoneID);
	    startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
	}
	
	// Displays a help dialog for the text thread
	// If user agrees to help, launches a call to the contact
	public void callContact(View v) {
		easyTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
			    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
			    .setLabel(SpaTextConsts.gatTextListCall)   // Event label
			    .setValue(1L) // Event value
			    .build()
			);
		
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
	    TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
	    helpText.setText(Html.fromHtml(getText(R.string.smsTextCallBodyTxt).toString()));
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.smsTextCallHeaderTxt) + " " + contact.getNameOrPhoneId() + "?")
			.setView(helpTextView)
			.setPositiveButton(getString(R.string.smsTextCallYesTxt), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateAuthActivity();
					// Log the dialed call and listen for the call to end, then launch the call
					TelephonyManager telMgr = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);
					SpaTextMsg tmpMsg = new SpaTextMsg();
					SpaTextCallLog tmpCallLog = new SpaTextCallLog(tmpMsg);
					tmpCallLog.resetCallLog(contact, spaContext);
					tmpCallLog.setCallDialed(contact, spaContext);
					CallEndListener tmpCEL = new CallEndListener(spaContext, contact, tmpCallLog);
					telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);
					Intent callContactIntent = new Intent(Intent.ACTION_CALL);
					// Dials the contact's phoneID as a tel: URI.
					callContactIntent.setData(Uri.parse("tel:" + contact.phoneID));
					callContactIntent.putExtra("pID", contact.phoneID);
					startActivityForResult(callContactIntent, SpaTextConsts.CONTACTCALL);
					
					dialog.cancel();
				}
			}
			)
			.setNegativeButton(getString(R.string.smsTextCallNoTxt), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateAuthActivity();
					dialog.cancel();
				}
			}
			).create();
		ad.show();
	}
	
	public void configurationOptions() {
		Intent configIntent = new Intent(this, SpaTextConfig.class);
	    startActivityForResult(configIntent, SpaTextConsts.CONFIG);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Trim Image Cache
		CacheManager.trimCache(this);
		
		mSpaUserAccount = SpaTextApp.getSpaUserAccount();
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		// finish() only asks for the activity to close; the rest of onCreate still runs after it.
		if (!checkAuth(getIntent())) {
			finish();
		}
		
		// ADD Flurry Agent
		FlurryAgent.onPageView();
		
		// Start tracking using tracker object
		SpaTextApp.getInstance();
		easyTracker = SpaTextApp.getGaTracker(this.getApplicationContext());
		easyTracker.setScreenName(TAG);
		easyTracker.send(new HitBuilders.EventBuilder()
		    .setCategory(SpaTextConsts.gat_PageInfo)     // Event category (required)
		    .setAction(SpaTextConsts.gatPageView)  // Event action (required)
		    .setLabel(TAG)   // Event label
		    .setValue(1L) // Event value
		    .build()
		);
		
		// Variables, contact, theme and layout are set up only for an authenticated account;
		// otherwise the activity closes.
		if (mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
			initVariables(savedInstanceState);
			getContact();
			setupTheme();
			setupLayout();
			
			// Set the result to OK
    		setResult(RESULT_OK);
    		
    		// On account timeout, checks authentication again, tears down ads and closes this
    		// screen.
    		accountListener = new SpaUserAccountAdapter(new WeakReference<Activity>(this)) {
    			public void timeout() {
    				mSpaUserAccount.authenticated(spaActivity);
    				stopAds();
    				destroyAds();
    				finish();
    			}
    		};
		} else {
    		finish();
    	}
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		
		// Check user login status
		if (!checkAuth(getIntent())) {
			finish();
		}
		// Check Authentication status
		if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
			finish();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		runAuthMonitor = true;
		// A Thread can be started only once, so a finished monitor is replaced with a new one. A
		// thread that is still running is reused.
		if (authMonitorThread == null || authMonitorThread.getState() == Thread.State.TERMINATED) {
			authMonitorThread = new Thread(null, authMonitor, "authMonitor Thread : " + TAG);
		}
		// Start only a NEW thread, so calling onStart again while the monitor runs does not throw
		// IllegalThreadStateException.
		if (authMonitorThread.getState() == Thread.State.NEW) {
			authMonitorThread.start();
		}
		
		FlurryAgent.logEvent("page", FlurryConsts.getMap("page", TAG));
	}
	
	/**
	 * Authentication is checked before super.onResume.
	 */
	@Override
	public void onResume() {
		// Check Authentication status
		if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
			finish();
		}
		super.onResume();
				
		startAds();
		
		mSpaUserAccount.setSpaUserAccountListener(accountListener);
		listenForMessages(true);
		
		clearNotification();
		updateUI();
    	resumeAds();
    	// showInterstitial is true only between onResume and onPause. The interstitial display and
    	// notice check it before showing anything.
    	showInterstitial = true;
    	// Marks the start of this visible period; onStop adds the elapsed time to pageTotalTime.
    	// Example: resumed at 10,000 ms and stopped at 25,000 ms adds 15,000.
    	pageStartTime = Calendar.getInstance().getTimeInMillis();  
   	
    	pageViews++;	
    	
    	// Set Connection Listener to monitor for connection status changes
    	SpaTextApp.getCommManager().removeConnectionChangeListener();
    	SpaTextApp.getCommManager().setConnectionChangeListener(connChangeListener);
	}

	// Sets and initialize all variables used in the app
	public void initVariables(Bundle savedInstanceState) {
		// Set Saved Instance State
		savedState = savedInstanceState;
		// Get context
		spaContext = this;
		// Add weak reference to activity
		spaActivity = new WeakReference<Activity>(this);
		// Gets the Second Phone Text Database instance
    	spaTextDB = SpaTextApp.getSpaTextDB();
		// Get LayoutInflater
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	}
	
	// Get Contact designated by pID, if present
    private void getContact() {
    	// Without a pID extra, contact is left unchanged. The connection is closed after both
    	// reads.
    	if (getIntent().hasExtra("pID")) {
    		// Get data on contact
    		SpaTextDBConn tmpConn = spaTextDB.open(true);
    		contact = spaTextDB.getContact(getIntent().getStringExtra("pID"));
    		// Load the notification options for the contact
    		contact.notifyOptions = spaTextDB.getNotification(contact.phoneID);
    		spaTextDB.close(tmpConn);
    	} 
    }
    
    // Setup basic UI layout
    public void setupLayout() {
		// Replaces any previous list fragment with a new one that gets the intent extras. The
		// layout is picked from orientation and message order, and each of the four layouts has
		// its own fragment container and ad view ids.
		FragmentManager fm = getFragmentManager();  
		FragmentTransaction ft = fm.beginTransaction();
		if (spaTextListFrag != null) {
			ft.remove(spaTextListFrag);
		}
		// Re-instantiate spaTextListFrag
		spaTextListFrag = new FragTextList();
		spaTextListFrag.setArguments(getIntent().getExtras());
    	if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
			if (themeOptions.threadAscending) {
				setContentView(R.layout.spa_text_list_asc_ls);
				SpaActionBar.actionbar_smsthread_asc_ls(new WeakReference<Activity>(this));
				adLayout = (RelativeLayout) findViewById(R.id.smsLsAscAdLayout);
				adView = (MoPubView) findViewById(R.id.mmadviewSmsLsAsc);
				ft.add(R.id.smsasclsTextListLayout, spaTextListFrag, "SpaTextList");
			} else {
				setContentView(R.layout.spa_text_list_ls);
				SpaActionBar.actionbar_smsthread_ls(new WeakReference<Activity>(this));
				adLayout = (RelativeLayout) findViewById(R.id.smsLsAdLayout);
				adView = (MoPubView) findViewById(R.id.mmadviewSmsLs);
				ft.add(R.id.smslsTextListLayout, spaTextListFrag, "SpaTextList");
			}
		} else {
			if (themeOptions.threadAscending) {
				setContentView(R.layout.spa_text_list_asc);
				SpaActionBar.actionbar_smsthread_asc(new WeakReference<Activity>(this));
				adLayout = (RelativeLayout) findViewById(R.id.smsascAdLayout);
				adView = (MoPubView) findViewById(R.id.mmadviewSmsAsc);
				ft.add(R.id.smsascTextListLayout, spaTextListFrag, "SpaTextList");
			} else {
				setContentView(R.layout.spa_text_list);
				SpaActionBar.actionbar_smsthread(new WeakReference<Activity>(this));
				adLayout = (RelativeLayout) findViewById(R.id.smsAdLayout);
				adView = (MoPubView) findViewById(R.id.mmadviewSms);
				ft.add(R.id.smsListLayout, spaTextListFrag, "SpaTextList");
			}
		}
		// Committed after setContentView, so the container chosen above exists when the fragment
		// is added.
		ft.commit();
		// A new interstitial is created on every layout rebuild, replacing the earlier one, which
		// is destroyed first.
		if (mInterstitial != null) mInterstitial.destroy();
		mInterstitial = new MoPubInterstitial(this, getString(R.string.mopubInterAdID));
		mInterstitial.setInterstitialAdListener(this);
    	adView.setAdUnitId(getString(R.string.mopubAdID));
    	adView.setVisibility(View.GONE);
    }
    
    /**
     * Listeners are built once and reused. setupLayout finds a new adView and adLayout on every
     * rebuild, so an existing handler is pointed at the current views instead of being recreated.
     */
    public void setupAdHandler() {
    	// Skip ad setup for the licensed version
		if (!getResources().getBoolean(R.bool.solitaireLicense)) {
	    	// Set up MoPub Ad Calls
			WeakReference<Activity> adAct = new WeakReference<Activity>(this);
			if (adListener == null) {
				adListener = new MoPubAdListener("SpaTextList", adAct, adLayout);
			}
			adView.setBannerAdListener(adListener);
	    	if (returnAdListener == null) {
	    		returnAdListener = new MoPubAdHandler.ReturnAdListener() {
	    			// When an ad is being returned
	    			public void onGetNewAd() {
	    				runOnUiThread(returnAd);
	    			}
	    		};
	    	}
	    	if (adHandler == null) {
	    		adHandler = new MoPubAdHandler(this, "SpaTextList null", adView, adLayout, adListener, returnAdListener);
	    	} else {
	    		// Rewires the handler only when the view or listener differs from the one it
	    		// already holds.
	    		if (!adHandler.getAdView().equals(adView)) {
	    			adHandler.setAdView(adView);
	    		}
	    		if (!adHandler.getAdListener().equals(adListener)) {
	    			adHandler.setAdListener(adListener);
	    		}
	    		if (!adHandler.getReturnAdListener().equals(returnAdListener)) {
	    			adHandler.setReturnAdListener(returnAdListener);
	    		}
	    	}
	    	
	    	if (returnInterstitialAdListener == null) {
	    		returnInterstitialAdListener = new MoPubInterstitialAdHandler.ReturnInterstitialAdListener() {
	    			// Check to see when the interstitial ad loaded
	    			@Override
	    			public long checkNotifyAd() {
	    				long elapsedTime = 0;
	    				
	    				// Returns 0 when no interstitial is ready. Otherwise it first records any
	    				// pending interaction, then returns the ms since the last account
	    				// activity. Example: last activity 12,000 ms ago returns 12000.
	    				if (mInterstitial != null && mInterstitial.isReady()) {
	    					if (userInteraction == true) {
	    						userInteraction = false;
	    						mSpaUserAccount.updateAuthActivity();
	    					}
	    					elapsedTime = System.currentTimeMillis() - mSpaUserAccount.getActivityTS();
	    				}
	    				
	    				return elapsedTime;
	    			}
	    			// When an ad is loaded in the background
	    			@Override
	    			public void notifyNewAd() {
	    				runOnUiThread(notifyInterstitial);
	    			}
	    			// Return the time since the last user activity
	    			@Override
	    			public long checkDisplayAd() {
	    				// A pending touch is recorded first, so the idle time returned reflects
	    				// the latest interaction.
	    				if (userInteraction == true) {
							userInteraction = false;
				    		mSpaUserAccount.updateAuthActivity();
						}
	    				long activityTS = System.currentTimeMillis() - mSpaUserAccount.getActivityTS();
	    				return activityTS;
	    			}
	    			// When an ad is being put into the foreground
					@Override
					public void displayAd() {
						// Skips the display when the activity is closing or paused. The show
						// itself is posted to the UI thread.
						if (!SpaTextList.this.isFinishing() && showInterstitial) {
							// Add GA Tracker
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Ads)  // Event action (required)
								    .setLabel(SpaTextConsts.gatInterstitialAdDisplayed)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							
							runOnUiThread(displayAd);
						}
					}   		
	    		};
	    	}
	    	// Created only once; later calls keep the first handler.
	    	if (interstitialAdHandler == null) {
	    		interstitialAdHandler = new MoPubInterstitialAdHandler(new WeakReference<Activity>(this), returnInterstitialAdListener, mInterstitial);
	    		
	    	}
	    	
    	}
    }
    
    public void startAds() {
    	// Starting Ad
		if (getResources().getBoolean(R.bool.solitaireLicense)) {
    		if (adView != null) {
        		adView.setVisibility(View.GONE);
        	}
			if (adLayout != null) {
				adLayout.setVisibility(View.GONE);
			}
    	} else {
    		// Ad Handler
        	setupAdHandler();        	     		
    		// Resume and enable ad checks before the thread starts, so the handler's first pass
    		// sees them set.
    		adHandler.resumeAds();
        	adHandler.checkAd = true;
    		
    		// As with the monitor thread, a finished thread is replaced because threads cannot be
    		// restarted.
    		if (adHandlerThread == null || adHandlerThread.getState() == Thread.State.TERMINATED) {
    			adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG);
    		}
    		if (adHandlerThread.getState() == Thread.State.NEW) {
            	adHandlerThread.start();
            }
    		if (adHandlerThread.getState() == Thread.State.NEW) {
            	adHandlerThread.start();
            }
    		
    		// stopAds ended the interstitial handler's loop; it runs again from here.
    		interstitialAdHandler.getAd(true);
    		if (interstitialAdHandlerThread == null || interstitialAdHandlerThread.getState() == Thread.State.TERMINATED) {
    			interstitialAdHandlerThread = new Thread(null, interstitialAdHandler, "Interstitial Ad Handler Thread : " + TAG);
    		}
    		if (interstitialAdHandlerThread.getState() == Thread.State.NEW) {
            	interstitialAdHandlerThread.start();
            }
    	}
    }
    
    // Set the theme elements
    public void setupTheme() {
    	themeOptions = new SpaTheme(spaContext);
    	// With no saved theme, the pink or green resource flags choose the theme. The last branch
    	// always yields "Standard", because the key is absent there.
    	if (!settings.contains("Theme")) {
			// Look for theme settings
			if (getResources().getBoolean(R.bool.pinkThread)) {
				themeOptions.setTheme("Pink");
			} else if (getResources().getBoolean(R.bool.greenThread)) {
				themeOptions.setTheme("Green");
			} else {
				themeOptions.setTheme(settings.getString("Theme", "Standard"));
			}
		} else {
			themeOptions.setTheme(settings.getString("Theme", "Standard"));
		}
    	themeOptions.setTextSize(settings.getString("TextSize", "TxtMed"));
    	// Any saved value other than "ASC" means descending order.
    	themeOptions.threadAscending = settings.getString("MsgOrder", "ASC").equals("ASC");
    	themeOptions.useTheme = true;
    }
    
    // Reset the progress flags and resume ads
    public void resumeAds() {
    	// Clears both progress flags, so waiting UI refreshes can proceed.
    	synchronized (updateUIinProgress) {
    		updateUIinProgress = false;
    	}
    	synchronized (sendInProgress) {
    		sendInProgress = false;
    	}
    	if (adHandler != null) {
    		adHandler.resumeAds();
        	adHandler.checkAd = true;
    	}
    }
    
    // Start or stop listening for new, sent and delivered messages
 	public void listenForMessages(boolean start) {
 		if (start) {
 			// Switches check for new messages on and off
 			if (checkMessageListener == null) {
 				checkMessageListener = getCheckMessageListener();
 			}
 			spaTextDB.setCheckMessageListener(checkMessageListener);
 			// When unread messages exist, clears the notification and refreshes, in case they
 			// arrived while another screen was showing.
 			SpaTextDBConn tmpConn = spaTextDB.open(false);
 			if (spaTextDB.execAllUnreadMsgCount() > 0) {
 				// Activate to in case updated via other activity
 				clearNotification();
 				updateUI();
 			}
 			spaTextDB.close(tmpConn);
 		} else {
 			// Stopping drops the listener, so the next start creates a new one.
 			spaTextDB.removeCheckMessageListener();
 			checkMessageListener = null;
 		}
 	}
    
    /*
     * Change Thread Text Size and Sorting Order
     */
    public void threadSettings() {
    	String textSize = settings.getString("TextSize", "TxtMed");
		boolean ascOrder = settings.getString("MsgOrder", "ASC").equals("ASC");
    	View settingsTextView = mInflater.inflate(R.layout.smsthread_settings, null);
    	
    	final RadioButton msgAscBtn = (RadioButton)settingsTextView.findViewById(R.id.threadSettingsMsgOrderAscRadio);
    	final RadioButton msgDescBtn = (RadioButton)settingsTextView.findViewById(R.id.threadSettingsMsgOrderDescRadio);
    	final RadioButton txtSizeSmlBtn = (RadioButton)settingsTextView.findViewById(R.id.threadSettingsTextSizeSmlRadio);
    	final RadioButton txtSizeMedBtn = (RadioButton)settingsTextView.findViewById(R.id.threadSettingsTextSizeMedRadio);
    	final RadioButton txtSizeLrgBtn = (RadioButton)settingsTextView.findViewById(R.id.threadSettingsTextSizeLrgRadio);
    	
    	// Visualize text selections
    	txtSizeSmlBtn.setTextSize(SpaTextConsts.txt_sml);
    	txtSizeMedBtn.setTextSize(SpaTextConsts.txt_med);
    	txtSizeLrgBtn.setTextSize(SpaTextConsts.txt_lrg);
    	
    	if (ascOrder) {
    		msgAscBtn.setChecked(true);
    	} else {
    		msgDescBtn.setChecked(true);
    	}
    	
    	// An unrecognised TextSize leaves no size radio checked. Pressing OK then leaves the size
    	// as it was.
    	if (textSize.equals("TxtMed")) {
    		txtSizeMedBtn.setChecked(true);
    	} else if (textSize.equals("TxtSml")) {
    		txtSizeSmlBtn.setChecked(true);
    	} else if (textSize.equals("TxtLrg")) {
    		txtSizeLrgBtn.setChecked(true);
    	}
    	
    	AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(R.string.threadSettingsTitleTxt)
			.setView(settingsTextView)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateAuthActivity();
					// Set Message Order
					if (msgDescBtn.isChecked()) {
						// Add GA Tracker
						easyTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
							    .setAction(SpaTextConsts.gat_MenuItem)  // Event action (required)
							    .setLabel(SpaTextConsts.gatMsgOrderDesc)   // Event label
							    .setValue(1L) // Event value
							    .build()
							);
						// Change and set the shared preferences
						if (editor == null) {
							editor = settings.edit();
						}
						editor.putString("MsgOrder", "DESC");
						editor.commit();
						themeOptions.threadAscending = false;
					} else {
						// Add GA Tracker
						easyTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
							    .setAction(SpaTextConsts.gat_MenuItem)  // Event action (required)
							    .setLabel(SpaTextConsts.gatMsgOrderAsc)   // Event label
							    .setValue(1L) // Event value
							    .build()
							);
						// Change and set the shared preferences
						if (editor == null) {
							editor = settings.edit();
						}
						editor.putString("MsgOrder", "ASC");
						editor.commit();
						themeOptions.threadAscending = true;
					}
					
					// Set Text Size
					if (txtSizeSmlBtn.isChecked()) {
						// Add GA Tracker
						easyTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
							    .setAction(SpaTextConsts.gat_MenuItem)  // Event action (required)
							    .setLabel(SpaTextConsts.gatTxtSizeSml)   // Event label
							    .setValue(1L) // Event value
							    .build()
							);
						// Change and set the shared preferences
						if (editor == null) {
							editor = settings.edit();
						}
						editor.putString("TextSize", "TxtSml");
						editor.commit();
						themeOptions.setTextSize(SpaTextConsts.txt_sml);
					} else if (txtSizeMedBtn.isChecked()) {
						// Add GA Tracker
						easyTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
							    .setAction(SpaTextConsts.gat_MenuItem)  // Event action (required)
							    .setLabel(SpaTextConsts.gatTxtSizeMed)   // Event label
							    .setValue(1L) // Event value
							    .build()
							);
						// Change and set the shared preferences
						if (editor == null) {
							editor = settings.edit();
						}
						editor.putString("TextSize", "TxtMed");
						editor.commit();
						themeOptions.setTextSize(SpaTextConsts.txt_med);
					} else if (txtSizeLrgBtn.isChecked()) {
						// Add GA Tracker
						easyTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(SpaTextConsts.gat_Button)     // Event category (required)
							    .setAction(SpaTextConsts.gat_MenuItem)  // Event action (required)
							    .setLabel(SpaTextConsts.gatTxtSizeLrg)   // Event label
							    .setValue(1L) // Event value
							    .build()
							);
						// Change and set the shared preferences
						if (editor == null) {
							editor = settings.edit();
						}
						editor.putString("TextSize", "TxtLrg");
						editor.commit();
						themeOptions.setTextSize(SpaTextConsts.txt_lrg);
					}
					// Rebuilds the layout so a new order, which uses a different layout file, and
					// the new text size take effect.
					resetConfig();
				}
			}
			).create();
		ad.show();
    }
    
    // Select our theme
	public void themeSelect(boolean classic) {
		if (!classic) {
			// Name order must match the modeId cases 0 to 5 below. The Light entry is stored as
			// "White".
			final String[] themeOptionNames = {getString(R.string.smsTextThemeStandard), getString(R.string.smsTextThemePink), getString(R.string.smsTextThemeBlue), getString(R.string.smsTextThemeGreen), getString(R.string.smsTextThemeDark), getString(R.string.smsTextThemeLight)};
			if (editor == null) {
				editor = settings.edit();
			}
			AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.smsTextThemeBtnTxt)
				.setItems(themeOptionNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int modeId) {
					updateAuthActivity();
					switch(modeId) {
						case 0:
							// Track selection of Standard Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemeStandard)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "Standard");
							themeOptions.setTheme("Standard");
							break;
						case 1:
							// Track selection of Pink Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemePink)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "Pink");
							themeOptions.setTheme("Pink");
							break;
						case 2:
							// Track selection of Blue Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemeBlue)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "Blue");
							themeOptions.setTheme("Blue");
							break;
						case 3:
							// Track selection of Green Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemeGreen)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "Green");
							themeOptions.setTheme("Green");
							break;
						case 4:
							// Track selection of Dark Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemeDark)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "Dark");
							themeOptions.setTheme("Dark");
							break;
						case 5:
							// Track selection of Light Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatThemeLight)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "White");
							themeOptions.setTheme("White");
							break;
					}
					// Commits even when no case matched; the saved theme is then unchanged.
					editor.commit();
					updateUI();
				}
			}
			).create();
			ad.show();
		} else {
			// Same order rule as the standard list; the Light entry is stored as "ClassicWhite".
			final String[] themeOptionNames = {getString(R.string.smsTextClassicThemeStandard), getString(R.string.smsTextClassicThemePink), getString(R.string.smsTextClassicThemeBlue), getString(R.string.smsTextClassicThemeGreen), getString(R.string.smsTextClassicThemeDark), getString(R.string.smsTextClassicThemeLight)};
			if (editor == null) {
				editor = settings.edit();
			}
			AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.smsTextClassicThemeBtnTxt)
				.setItems(themeOptionNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int modeId) {
					updateAuthActivity();
					switch(modeId) {
						case 0:
							// Track selection of Classic Standard Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemeStandard)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicStandard");
							themeOptions.setTheme("ClassicStandard");
							break;
						case 1:
							// Track selection of Classic Pink Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemePink)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicPink");
							themeOptions.setTheme("ClassicPink");
							break;
						case 2:
							// Track selection of Classic Blue Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemeBlue)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicBlue");
							themeOptions.setTheme("ClassicBlue");
							break;
						case 3:
							// Track selection of Classic Green Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemeGreen)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicGreen");
							themeOptions.setTheme("ClassicGreen");
							break;
						case 4:
							// Track selection of Classic Dark Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemeDark)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicDark");
							themeOptions.setTheme("ClassicDark");
							break;
						case 5:
							// Track selection of Classic Light Theme
							easyTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(SpaTextConsts.gat_MenuItem)     // Event category (required)
								    .setAction(SpaTextConsts.gat_Click)  // Event action (required)
								    .setLabel(SpaTextConsts.gatClassicThemeLight)   // Event label
								    .setValue(1L) // Event value
								    .build()
								);
							editor.putString("Theme", "ClassicWhite");
							themeOptions.setTheme("ClassicWhite");
							break;
					}
					editor.commit();
					updateUI();
				}
			}
			).create();
			ad.show();
		}
	}
    
    // Check Authorization Status, Return True if Authorized
  	public boolean checkAuth(Intent appIntent) {
  		// An intent without an AuthStatus extra counts as authorized. An explicit false extra logs
  		// the account out and returns false.
  		boolean authPass = true;
  		if (appIntent.hasExtra("AuthStatus")) {
  			authPass = appIntent.getBooleanExtra("AuthStatus", false);
  			if (!authPass) {
  				// User is not logged in, terminate activity
  				if (editor == null) {
  					editor = settings.edit();
  				}
  				mSpaUserAccount.setLoggedIn(false);
  			}
  		}
  		return authPass;
  	}
    
    public void clearNotification() { 
    	if (mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
        	// Clear Notification
       		Timer clrNotify = new Timer("SpaTextList Clear Notification", true);
       		clrNotify.schedule(
       			new TimerTask() {
       				public void run() {
       					if (contact.notifyOptions.statusbarDefaultIcon){
       						((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIcon(settings.getBoolean("UseDefNotifyIcon", true) ? 0 : settings.getInt("DefNotifyIcon", 0)));
       					} else {
       						((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIcon(contact.notifyOptions.statusbarIcon));
       					}
       				}
       			}, 500);
    	}
    }
    
    // Wait loop to see if sending or requesting is in progress
    public Runnable UiWait() {
    	// Polls every 100 ms until neither a send nor a UI update is in progress, then posts one
    	// UI refresh to the main thread handler.
    	return new Runnable() {
    		public void run() {
    			synchronized(this) {
    				synchronized(sendInProgress) {
    					synchronized(updateUIinProgress) {
    						while(sendInProgress || updateUIinProgress) {
    							synchronized(this) {
    								try {
    						            wait(100);
    						        } catch (InterruptedException e) {
    						            e.printStackTrace();
    						        }
    								
    							}    							
    						}
    					}					
    				}
    				
    			}
    	    	// Post the UI update
    			UiHandler.post(UiUpdate());
    		}
    	};
    }
    
    // Runner to update the UI
    public Runnable UiUpdate() {
    	return new Runnable() {
    		public void run() {
    			updateUI();
    		}	
    	};
    }
    
    // Initialize Check for new messages
    public SpaTextDB.CheckMessageListener getCheckMessageListener() {
    	return new SpaTextDB.CheckMessageListener() {
     		@Override
     		public void onNewMsg() {
     			
     			// Only new-message events check authentication; sent and delivered updates refresh
     			// regardless.
     			if (mSpaUserAccount.authenticated(spaActivity)){
        			// Update now unless a send or update is in progress, otherwise wait for it to finish
    	            synchronized(sendInProgress) {
    	            	synchronized(updateUIinProgress) {
    	            		// Refresh right away when idle; otherwise a separate thread waits for
    	            		// the running send or update to finish, then refreshes.
    	            		if (!sendInProgress && !updateUIinProgress) {
    	    	    			// Post the UI update
    	    	    			UiHandler.post(UiUpdate());
    	    	    		} else {
    	    	    			Thread thread =  new Thread(null, UiWait(), "UiWait");
    	    			        thread.start();
    	    	    		}
    	            	}
    	            }
    	            clearNotification();
     			}
     		}
     		
     		@Override
     		public void onSentMsg() {
    	    	// Update now unless a send or update is in progress, otherwise wait for it to finish
    	        synchronized(sendInProgress) {
    	        	synchronized(updateUIinProgress) {
    	        		if (!sendInProgress && !updateUIinProgress) {
    	    	    			// Post the UI update
    	    	    			UiHandler.post(UiUpdate());
    	    	    		} else {
    	    	    			Thread thread =  new Thread(null, UiWait(), "UiWait");
    	    			        thread.start();
    	    	    		}
    	        	}
    	        }
     		}
     		
     		@Override
     		public void onDeliveredMsg() {
    	    	// Update now unless a send or update is in progress, otherwise wait for it to finish
    	        synchronized(sendInProgress) {
    	        	synchronized(updateUIinProgress) {
    	        		if (!sendInProgress && !updateUIinProgress) {
    	    	    			// Post the UI update
    	    	    			UiHandler.post(UiUpdate());
    	    	    		} else {
    	    	    			Thread thread =  new Thread(null, UiWait(), "UiWait");
    	    			        thread.start();
    	    	    		}
    	        	}
    	        }
     		}
     	};
    }
    
    private void updateTextListFrag() {
		// If the fragment is not found, the whole layout is rebuilt. Otherwise detaching and
		// reattaching makes it recreate its view, which reloads the list.
		spaTextListFrag = (ListFragment) getFragmentManager().findFragmentByTag("SpaTextList");
		if (spaTextListFrag == null) {
			// Fragment is being reset, create the layout
			setupLayout();
		} else {
			// Reset the fragment info
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.detach(spaTextListFrag);
			ft.attach(spaTextListFrag);
			ft.commit();
		}
    }
    
    // Adds all text messages to the list
    private void updateUI() {
    	updateTextListFrag();
    }
  	
  	public void onScrollStateChanged(AbsListView view, int s) {
  	}
    
	/**
	 * Pauses the banner and stops asking for new ads unless the handler is already being torn
	 * down. Exceptions are swallowed because adHandler may be null here. It also destroys the
	 * current interstitial, so setupLayout must create a new one before another can be shown.
	 */
	public void stopAds() {
		// Ad Handler
		if (adHandler != null) {
			adHandler.pauseAds();
		}
		try {
			synchronized (adHandler.isBeingDestroyed) {
				if (!adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			}
	    } catch (Exception e) {
	    	// Nothing
	    }   
		
		if (interstitialAdHandler != null) {
			interstitialAdHandler.getAd(false);
		}
		if (mInterstitial != null) {
			mInterstitial.destroy();
		}
	}
	
	/**
	 * Marks the handler as being destroyed, stops its timer and drops it, so the next startAds
	 * builds a new handler. The try blocks absorb a null adHandler.
	 */
	public void destroyAds() {
		if (adView != null) {
			try {
				synchronized (adHandler.isBeingDestroyed) {
					adHandler.isBeingDestroyed = true;
				}
		    } catch (Exception e) {
		    	// Nothing
		    }       	
		}
		try {
			synchronized (adHandler.isBeingDestroyed) {
				if (adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			}
	    } catch (Exception e) {
	    	// Nothing
	    }       	
		if (adHandler != null) {
			try {
				adHandler.checkAd = false;
				adHandler.stopAdTimer();
				adHandler = null;
			} catch (Exception e) {
				// Do nothing, fine here
			}
		}
		if (adView != null) {
			adView.destroy();
		}
	}
	
    // Rebuild the layout and restart ads and message listening
    public void resetConfig() {
    	// Ads are stopped before the rebuild because setupLayout replaces adView and the
    	// interstitial. The message listener and ad handler are then set up again against the new
    	// views.
    	stopAds();
    	initVariables(savedState);
		getContact();
		setupTheme();
		setupLayout();
		// Start the ad calls, and the interstitial loop that stopAds ended
		startAds();
    	updateUI();
    	resumeAds();
    	listenForMessages(true);
		
		if (waitDialog != null){
			if (waitDialog.isShowing()){
				waitDialog.cancel();
			}
		}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // While the export progress dialog is showing, the layout is not rebuilt.
	    if (exportDialog == null) {
	    	resetConfig();
	    } else {
	    	if (!exportDialog.isShowing()) {
	    		resetConfig();
	    	}
	    }
	}
    
    // Obtain orientation
    public int getScreenOrientation() {
    	Display display = getWindowManager().getDefaultDisplay();
    	// Falls back to the configuration, then to the display size: equal sides give square, and
    	// 800x1280 gives portrait.
    	int orientation = display.getOrientation();
        // Fall back to the configuration, then to the display size
        if(orientation == Configuration.ORIENTATION_UNDEFINED) {
            Configuration config = getResources().getConfiguration();
            orientation = config.orientation;
            
            if(orientation == Configuration.ORIENTATION_UNDEFINED) {
            	if (display.getWidth() == display.getHeight()) {
                	orientation = Configuration.ORIENTATION_SQUARE;
                } else if (display.getWidth() < display.getHeight()) {
                	orientation = Configuration.ORIENTATION_PORTRAIT;
                } else { 
                	orientation = Configuration.ORIENTATION_LANDSCAPE;
                }
            }
        }
        return orientation;
    }
    
    @Override
	public void onPause() {
    	// Cleared first, so notify and display runnables that are already queued do nothing once
    	// the activity is paused.
    	showInterstitial = false;
    	listenForMessages(false);
    	stopAds();
    	if (waitDialog != null){
			if (waitDialog.isShowing()){
				waitDialog.cancel();
			}
		}
    	mSpaUserAccount.removeSpaUserAccountListener(accountListener);
    	SpaTextApp.getCommManager().removeConnectionChangeListener(connChangeListener);
    	super.onPause();
	}
    
	@Override
    public void onStop() {
		// Clear the flag before interrupting. The monitor re-sets the interrupt flag after
		// catching it, so any later sleep throws at once. The loop would then spin without pausing
		// if runAuthMonitor were still true when it checks again.
		runAuthMonitor = false;
		if (authMonitorThread != null && authMonitorThread.isAlive()) {
			authMonitorThread.interrupt();
		}
		authMonitorThread = null;
		
    	// Set the result to OK
 		setResult(RESULT_OK);
 		
 		pageTotalTime += (Calendar.getInstance().getTimeInMillis() - pageStartTime);
 		pageStartTime = 0;
 		// onResume also increments pageViews, so one resume followed by one stop raises it by 2.
 		pageViews++;
 		
    	super.onStop();
    	
    }
	
	@Override
    public void onDestroy() {
    	// Add Easy Tracker Info
		try {
			if (easyTracker != null) {
	    		// Information Gathering
	    		easyTracker.send(new HitBuilders.EventBuilder()
					    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
					    .setAction(SpaTextConsts.gat_PageInfo)  // Event action (required)
					    .setLabel(SpaTextConsts.gatPageView)   // Event label
					    .setValue(pageViews) // Event value
					    .build()
					);
	    		easyTracker.send(new HitBuilders.EventBuilder()
					    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
					    .setAction(SpaTextConsts.gat_PageInfo)  // Event action (required)
					    .setLabel(SpaTextConsts.gatPageTime)   // Event label
					    .setValue((int) pageTotalTime) // Event value
					    .build()
					);
	    		// Average page time in ms per view. Example: 30,000 ms over 4 views sends 7,500.
	    		// The guard avoids dividing by zero.
	    		if (pageViews > 0) {
		    		easyTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
						    .setAction(SpaTextConsts.gat_PageInfo)  // Event action (required)
						    .setLabel(SpaTextConsts.gatPageAveTime)   // Event label
						    .setValue((int) pageTotalTime / pageViews) // Event value
						    .build()
						);
	    		}
	    		
	    		// On a licensed build adListener is never created. The exception thrown here is
	    		// caught below, so the remaining ad events are skipped and destroyAds still runs.
	    		easyTracker.send(new HitBuilders.EventBuilder()
					    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
					    .setAction(SpaTextConsts.gat_Ads)  // Event action (required)
					    .setLabel(SpaTextConsts.gatAdRequests)   // Event label
					    .setValue((int) adListener.requestCount) // Event value
					    .build()
					);
	    		easyTracker.send(new HitBuilders.EventBuilder()
					    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
					    .setAction(SpaTextConsts.gat_Ads)  // Event action (required)
					    .setLabel(SpaTextConsts.gatAdImpressions)   // Event label
					    .setValue((int) adListener.adCount) // Event value
					    .build()
					);
	    		
	    		// The average counts only requests that were not paused; the guard keeps the
	    		// divisor above zero. Example: adTotalTime 9000, requestCount 5, pauseCount 2
	    		// gives 9000 / 3 = 3000.
	    		if (adListener.requestCount - adListener.pauseCount > 0L) {
		    		easyTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(SpaTextConsts.gat_Info)     // Event category (required)
						    .setAction(SpaTextConsts.gat_Ads)  // Event action (required)
						    .setLabel(SpaTextConsts.gatAdAveRequestTime)   // Event label
						    .setValue((int) adListener.adTotalTime / (int) (adListener.requestCount - adListener.pauseCount)) // Event value
						    .build()
						);
	    		}
			}
		} catch (Exception e) {
			
		}
		
    	// destroy ads
    	destroyAds();
    	if (contact != null && contact.contactNetworkData != null) {
			contact.contactNetworkData.removeContactNetworkAdapter(contactNetworkAdapter);
		}
		GCMNotificationIntentService.removeContactNetworkAdapter(contactNetworkAdapter);
    	super.onDestroy();
	}
	
	// Interstitial Ad Handlers and Listeners
	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		// nothing
	}
	/**
	 * After dismissal the handler is told nothing is showing and asked to load another ad.
	 */
	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// reload ad after dismissed
		interstitialAdHandler.isShowing(false);
		interstitialAdHandler.reloadAd(true);
	}
	/**
	 * A failed load asks the handler to retry.
	 */
	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,MoPubErrorCode errorCode) {
		// retry loading
		interstitialAdHandler.reloadAd(true);
	}
	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// ad is loaded, no reload needed
		interstitialAdHandler.reloadAd(false);
	}
	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
		interstitialAdHandler.isShowing(true);
	}
	
	// Tell the user an interstitial ad is about to be displayed
	private Runnable notifyInterstitial = new Runnable() {
		public void run() {
			if (showInterstitial) {
				// Checked again here because this runs later on the UI thread and the activity may
				// have paused in the meantime.
				Toast.makeText(spaContext, "While you are waiting, we will display an ad that you can easily exit...", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	// Show the interstitial ad
    private Runnable displayAd = new Runnable() {
    	public void run() {
    		mInterstitial.show();
		}	
	};
	
	// Handle adding back ad
	private Runnable returnAd = new Runnable() {
		public void run() {
			// Check state of variable being destroyed
			if (adHandler != null) {
				synchronized (adHandler.isBeingDestroyed) {
					if (!adHandler.isBeingDestroyed) {
						adListener.needAd = true;
					}
				}
				Log.i("Ads", "SPA: requesting new ad " + TAG);
			} else {
				Log.i(TAG, "returnAd thread: adHandler dead");
			}
		}
	};
	
	private ConnectionChangeListener connChangeListener = new ConnectionChangeListener () {
		@Override
		public void onConnectionChanged(boolean connectionStatus) {
			// Connection changes may arrive off the main thread, so the list refresh is posted to
			// the UI thread.
			runOnUiThread(updateConnectionStatus);
		}		
	};
	
	private Runnable updateConnectionStatus = new Runnable() {
		public void run() {
			UiUpdate().run();
		} 
	};
}
