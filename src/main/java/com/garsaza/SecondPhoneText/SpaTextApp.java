/*
 * Holds the app's process-wide objects in static fields and exposes them through static getters.
 * onCreate runs init only when the current process is the one named after the package. init builds
 * the SMS handler, user account, database, parsers and network manager, and sets up analytics,
 * crash reporting and cloud messaging. The SDSmsManager is created lazily, only when
 * checkPermissions allows it, and receives mCallback, which passes each received SMS intent to
 * SmsIntentReceiver. Several getters fall back to constructing an instance or initializing Google
 * Analytics when they are called before setup.
 */
package com.garsaza.SecondPhoneText;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.appjolt.sdk.Appjolt;
import com.crittercism.app.Crittercism;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pippio.sdk.SyncManager;
import com.sdmmllc.superdupermm.SDSmsReceiveCallback;
import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.model.SpaTextSMSHandler;
import com.garsaza.SecondPhoneText.network.CommManager;
import com.garsaza.SecondPhoneText.receivers.SmsIntentReceiver;
import com.garsaza.SecondPhoneText.rednote.RednoteParser;
import com.garsaza.SecondPhoneText.utils.PermissionCheck;
import com.garsaza.SecondPhoneText.utils.SmileyParser;
import com.sense360.android.quinoa.lib.Sense360;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SpaTextApp extends Application {
    /**
     * False, so Google Analytics hits are actually sent rather than only logged.
     */
    private static final boolean GA_IS_DRY_RUN = false;
    public final static String TAG = "Application";
    public final static String SDMM_PKG_NAME = "com.sdmmllc.superdupermessagingmanager";
    /**
     * Lowest versionCode of the messaging manager package that isSdmmMinVersion accepts.
     */
    public static final int minSdmmVersion = 86;

    /**
     * Set by the constructor, so it points at the last SpaTextApp built, including any made by the
     * fallback getters.
     */
    private static SpaTextApp mInstance = null;
    private static Context mContext;
    private static CommManager mCommManager;
    private static SDSmsManager mSDSmsManager;
    private static boolean licenseVerified;
    private static SpaTextDB appDB;
    private static SmileyParser sSmileyParser;
    private static CallLogManager sCallLogManager;
    private static RednoteParser mRednoteParser;
    private static SpaUserAccount sSpaUserAccount;
    private static GoogleAnalytics mGa;
    private static Tracker mTracker;

    public static SpaTextSMSHandler smsHandler;
    private static GCMController aController;
    private static SyncManager syncManager; 
    /**
     * Unlike the other fields this one is per instance, so each SpaTextApp object has its own scan
     * list.
     */
    ScanPkgList currentScan;

    public SpaTextApp() {
        mInstance = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);
      // MultiDex has to be installed here, before onCreate loads classes that may live in a
      // secondary dex.
      MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        SpaTextApp.mContext = getApplicationContext();

        // only initialize in the app's main process
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Finds this process by PID among the running processes. init runs only if the process
        // name equals the package name, so other processes of the app skip all SDK and database
        // setup.
        final List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();
        for (final ActivityManager.RunningAppProcessInfo processInfo : services) {
            if (android.os.Process.myPid() == processInfo.pid &&
                    getPackageName().equals(processInfo.processName)) {

                Log.v(TAG, "++++++-=-=-=-=-=-=-=-=-= Initializing SDMM: main process");
                init();
            }
        }
    }

    /**
     * initializeGa relies on mContext, which onCreate sets before calling this. getSDSmsManager
     * reaches the instance through mInstance, which the constructor set.
     */
    private void init() {
        smsHandler = new SpaTextSMSHandler(this);
        sSpaUserAccount = new SpaUserAccount(this);
        appDB = new SpaTextDB(this, true);

        // Initialize the singletons so their instances
        // are bound to the application process.
        SmileyParser.init(this);
        sSmileyParser = SmileyParser.getInstance();
        mRednoteParser = new RednoteParser(this);
        mCommManager = new CommManager(this);

        // The license flag starts from a boolean resource and can be changed later through
        // setLicenseVerified.
        licenseVerified = getResources().getBoolean(R.bool.licenseVerified);

        // Called for its side effect of creating the manager and registering mCallback. If
        // permissions are missing, the manager stays null and later getSDSmsManager calls try
        // again.
        getSDSmsManager();
        Log.i(TAG, "SDSmsManager callback set ");
        initializeGa(mContext.getApplicationContext());
        Crittercism.initialize(getApplicationContext(), getString(R.string.crittercismId));
        //init cloud messaging
        aController = new GCMController();
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(getApplicationContext(), getString(R.string.flurryAppKey));
        
        Sense360.start(mContext);
        
        Appjolt.init(mContext);
        
		// informed consent modal			
		Appjolt.useCustomEULA(mContext);

        syncManager = new SyncManager(this.getApplicationContext(), this.getString(R.string.arborId),
                this.getString(R.string.arborHash));
    }

    /**
     * Replaces both the analytics instance and the tracker; the tracker ID comes from a string
     * resource.
     */
    private static void initializeGa(Context context) {
    	mGa = GoogleAnalytics.getInstance(context);
    	mTracker = mGa.newTracker(context.getString(R.string.googleAnalyticsID));
    	mGa.setDryRun(GA_IS_DRY_RUN);
    	mGa.getLogger().setLogLevel(1);
      }
    
    /**
     * Initializes analytics on first use, for callers that run before init or in a process where
     * init was skipped.
     */
    public static Tracker getGaTracker(Context context) {
		if (mTracker == null) {
			initializeGa(context);
		}
		return mTracker;
	}
	public static GoogleAnalytics getGaInstance(Context context) {
		if (mGa == null) {
			initializeGa(context);
		}
		return mGa;
	}
	public static void startMarketingData() {
		//check to see if the user has agreed to the informed consent or not
	      SharedPreferences settings = mContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
	      if(settings.contains("informedConsent1") && settings.getBoolean("informedConsent1", false) == true && 
	    		  settings.contains("informedConsent2") && settings.getBoolean("informedConsent2", false) == true) {
	    		}
	}
	private String testConnection(String text) {
	
		Log.i(TAG, "Connected with a custom callback! Text: " + text);
		return "Connected";
	}
	
	/**
	 * If no context has been captured yet, constructs a new SpaTextApp and takes its application
	 * context.
	 */
	public static android.content.Context getContext() {
		if (mContext == null) {
			mInstance = new SpaTextApp();
			mContext = mInstance.getApplicationContext();
		}
        return mContext;
    }
	public static SpaTextApp getInstance() {
		if (mInstance == null) {
			mInstance = new SpaTextApp();
			mContext = mInstance.getApplicationContext();
		}
		return mInstance;
	}
	/**
	 * Asks the receive callback of the current instance for the messaging manager's version.
	 */
	public static int getSdmmVersion() {
		return getInstance().mCallback.getSdmmVersion();
	}
	public static GCMController getController() {
		return aController;
		
	}
	/**
	 * Reads a boolean resource through the current instance, and constructs one when none exists.
	 */
	public static boolean getBoolean(int id) {
		if (mInstance == null) {
			mInstance = new SpaTextApp();
		}
		return mInstance.getApplicationContext().getResources().getBoolean(id);
	}
	/**
	 * Permissions are checked only when the SMS broadcast receiver is disabled; otherwise the
	 * result is true. The loop tests hasPermission before the bound, stopping at the first index
	 * not granted or at 17, and that index is tested again. Example: 0 to 2 granted and 3 missing
	 * stops at 3 and gives false; if 0 to 16 are all granted, the result depends on index 17.
	 */
	private boolean checkPermissions() {
		boolean allowed = true;
		Context context = getApplicationContext();
		if (SDSmsManager.hasReceiveSmsBroadcastDisabled()) {
			final WeakReference<Context> mContext = new WeakReference<Context>(context);
			// if broadcast receiver is disabled, find the first permission not granted
			int permission = 0;
	        while (PermissionCheck.hasPermission(mContext, permission) && permission < 17) {
				permission++;
	        }
	        Log.i(TAG, "checkPerms: permission: "+permission+" : "+PermissionCheck.permissions[permission]);
	        if (!PermissionCheck.hasPermission(mContext, permission)) {
	              allowed = false;
	        }
		} 
	    
		return allowed;
	}
	/**
	 * Does nothing when a manager already exists or checkPermissions returns false; otherwise it
	 * creates one and attaches mCallback.
	 */
	private void checkSDSmsManager() {
		if (mSDSmsManager == null && checkPermissions()) {
			mSDSmsManager = SDSmsManager.getDefault(this,
	                getString(R.string.SDSMS_ID),
	                1,
	                "com.garsaza.SecondPhoneText.receivers.SmsIntentReceiver",
	                "com.garsaza.SecondPhoneText.receivers.SmsIntentReceiver"
	           );

	        mSDSmsManager.setReceiverCallback(mCallback);
		}		
	}
	/**
	 * Static entry point that delegates creation to the current instance. It can still return null
	 * when permissions are missing.
	 */
	public static SDSmsManager getSDSmsManager() {
		if (mSDSmsManager == null) {
			getInstance().checkSDSmsManager();
		}
	    return mSDSmsManager;
	}
	
	/**
	 * Returns true only if the messaging manager package is installed with a versionCode of at
	 * least minSdmmVersion, and false when the package is missing. Example: versionCode 85 gives
	 * false and 86 gives true.
	 */
	public static boolean isSdmmMinVersion() {
		boolean isVersion = false;
		PackageInfo pinfo;
		try {
			pinfo = getContext().getPackageManager().getPackageInfo(SDMM_PKG_NAME, 0);
		  if (pinfo.versionCode >= minSdmmVersion) {
			  isVersion = true;
		  }
		} catch (PackageManager.NameNotFoundException e) {
		}
		return isVersion;
	}

	public static CommManager getCommManager() {
		return mCommManager;
	}
    public static boolean isLicenseVerified() {
		return licenseVerified;
    }
 
    public static void setLicenseVerified(boolean licenseVerified) {
    	SpaTextApp.licenseVerified = licenseVerified;
    }

	public ScanPkgList getCurrentScan()
	{
  	   // Creates an empty scan list on first access, so callers never receive null.
  	   if (this.currentScan == null) this.currentScan = new ScanPkgList(new ArrayList<ScanPkgItem>());
	   return this.currentScan;
	}
	public void setCurrentScan(ScanPkgList currentScan)
	{
	   this.currentScan = currentScan;
	}
	
	public static RednoteParser getRednoteParser() {
		return mRednoteParser;
	}

	public static SmileyParser getSmileyParser() {
		return sSmileyParser;
	}

	public static SpaTextDB getSpaTextDB() {
        return appDB;
    }
	
    public void setCallLogManager(CallLogManager callLogManager) {
        sCallLogManager = callLogManager;
    }
 
    public CallLogManager getCallLogManager() {
        // Created lazily and stored in a static field, so it outlives this instance;
        // setCallLogManager can replace it.
        if (sCallLogManager == null) sCallLogManager = new CallLogManager(this);
    	return sCallLogManager;
    }

	public static SpaUserAccount getSpaUserAccount() {
		return sSpaUserAccount;
	}

    /**
     * Instance field handed to SDSmsManager, created whenever a SpaTextApp is constructed.
     */
    private SDSmsReceiveCallback mCallback = new SDSmsReceiveCallback() {
   	 
        @Override
        public boolean onReceive(final Intent intent) throws RemoteException {
        	SmsIntentReceiver smsIntentReceiver = new SmsIntentReceiver();
        	// The receiver's result is returned unchanged as the abort flag for the message.
        	boolean smsAbort = smsIntentReceiver.onReceive(intent);
			Log.i(TAG, "KitKat test success! message aborted: " + smsAbort);
			return smsAbort;
        }
    	
        @Override
        public String testCallbackConnection(String text) {
        	
			Log.i(TAG, "testConnection text:" + text);
			// Logs through the outer instance's testConnection and ignores its return value.
			SpaTextApp.this.testConnection(text);
			return "Connection successful for Application";
        }

        @Override
        public boolean reload() {
            // Answers every reload request with false.
            return false;
        }
   }; 
    
}
