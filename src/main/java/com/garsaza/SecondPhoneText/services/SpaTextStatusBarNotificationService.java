package com.garsaza.SecondPhoneText.services;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.garsaza.SecondPhoneText.SpaTextApp;

/**
 * Listens to status bars notifications sent by other applications. This class
 * will be used to suppress SecondPhone text notifications from the status bar
 * such that the status bar will not be cluttered with needless notifications
 */

public class SpaTextStatusBarNotificationService extends
		NotificationListenerService {

	private String TAG = "SpaTextStatusBarNotificationService";

	/**
	 * Handles notification when a notification is CREATED
	 */
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.i(TAG, "++++++++++++++++++++++++++++ sbn.getPackageName() >> "
				+ sbn.getPackageName());
		Log.i(TAG, "++++++++++++++++++++++++++++ sbn.getId() >> " + sbn.getId());
		Log.i(TAG, "++++++++++++++++++++++++++++ sbn.getTag() >> "
				+ sbn.getTag());

		if (sbn.getNotification().tickerText == null) {
			return;
		}

		String tickerText = sbn.getNotification().tickerText.toString();

		String[] parts = tickerText.split(":");
		// The hidden contact whose number the ticker names, "" for none
		String userNumber = SpaTextApp.getSpaTextDB().comparePhoneID(PhoneNumberUtils.stripSeparators(parts[0]));
		if (userNumber.length() < 1) {
			return;
		}

		if (parts[0].equals(userNumber)) {
			this.cancelNotification(sbn.getPackageName(), sbn.getTag(),
					sbn.getId());

		}

		String tickerDigits = sbn.getNotification().tickerText.toString()
				.replaceAll("[^0-9]", "");
		Log.i(TAG, "++++++++++++++++++++++++++ tickerDigits >> " + tickerDigits);
		if (tickerDigits.equals(userNumber)) {
			this.cancelNotification(sbn.getPackageName(), sbn.getTag(),
					sbn.getId());
		}

	}

	/**
	 * Handles notification when a notification is REMOVED
	 */
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

}
