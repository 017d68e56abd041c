package com.garsaza.SecondPhoneText.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.garsaza.SecondPhoneText.SpaTextApp;

/**
 * Forwards GCM broadcasts to GCMNotificationIntentService. A wake lock is held until
 * completeWakefulIntent is called for this intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	  
		// Explicitly specify that GCMNotificationIntentService will handle the intent.
		ComponentName comp = new ComponentName(SpaTextApp.getContext().getPackageName(),
		        "com.garsaza.SecondPhoneText.services.GCMNotificationIntentService");
		
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, (intent.setComponent(comp)));
		// Reports the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
		        
	}

}
