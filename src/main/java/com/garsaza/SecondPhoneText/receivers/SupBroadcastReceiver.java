package com.garsaza.SecondPhoneText.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands the messaging manager's SUP broadcasts to SupNotificationIntentService, holding a wake
 * lock until the service calls completeWakefulIntent.
 */
public class SupBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(),
				"com.garsaza.SecondPhoneText.services.SupNotificationIntentService");
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
