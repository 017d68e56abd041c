package com.garsaza.SecondPhoneText.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.garsaza.SecondPhoneText.receivers.SupBroadcastReceiver;

/**
 *         This {@code IntentService} handles the notification intent.
 *         {@code SupBroadcastReceiver} (a {@code WakefulBroadcastReceiver})
 *         holds a partial wake lock for this service while the service does its
 *         work. When the service is finished, it calls
 *         {@code completeWakefulIntent()} to release the wake lock.
 */
public class SupNotificationIntentService extends IntentService {
	public static final String TAG = "SupNotificationIntentService";
	public static final String SUP_ACTION = "com.sdmmllc.sup.intent.RECEIVE";

	public SupNotificationIntentService() {
		super("SupNotificationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// using the 32 bit version should suffice
		int msgId = (int) intent.getLongExtra("msg_id", 0);

		Log.i(TAG, "received notification intent for: " + msgId);

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		SupBroadcastReceiver.completeWakefulIntent(intent);
	}

}
