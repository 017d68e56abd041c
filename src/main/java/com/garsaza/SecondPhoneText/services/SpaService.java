package com.garsaza.SecondPhoneText.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaBinder;
import com.garsaza.SecondPhoneText.SpaPOP3Client;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.ui.SpaTextAuthenticate;

import java.util.Timer;
import java.util.TimerTask;

public class SpaService extends Service {
	// Intent Constants
	public final static String SUBSCRIPTION = "SubscriptionChecked";
	public final static String TOID = "ToId";
	public final static String MYSUBID = "SubID";
	public final static String MYSUBCD = "SubCd";
	public final static String FROMID = "FromId";
	public final static String WAITTIME = "WaitTime";
	public static Long activeWaitTime = 30000L;
	public static Long inactiveWaitTime = 180000L;

	public final static String TAG = "SpaService";

	// Service Constants
	private static Timer timer = new Timer(); // Instantiates the timer
												// variable

	// Variables
	IBinder spaBinder;
	SpaTextDB spaDB;
	Bundle extras;
	String[] fromIds;
	String toId;
	SpaPOP3Client spaPOPClient;
	SmsMessage tmpMsg;

	boolean checkForMessages = true;
	Long waitTime = 180000L;

	@Override
	public IBinder onBind(Intent intent) {
		extras = intent.getExtras();

		if (intent.hasExtra(TOID)) {
			this.toId = intent.getStringExtra(TOID);
		}
		if (this.spaDB == null) {
			this.spaDB = new SpaTextDB(this);
		}
		if (intent.hasExtra(FROMID)) {
			this.fromIds = (String[]) extras.get(FROMID);
		} else {
			// DO A LOOKUP FROM THE DATABASE!!!
			SpaTextDBConn tmpConn = this.spaDB.open(false);
			this.fromIds = this.spaDB.allSpaID();
			this.spaDB.close(tmpConn);
		}
		if (intent.hasExtra(WAITTIME)) {
			this.waitTime = intent.getLongExtra(WAITTIME, inactiveWaitTime);
		} else {
			this.waitTime = inactiveWaitTime;
		}

		if (this.spaPOPClient == null) {
			try {
				this.spaPOPClient = new SpaPOP3Client(fromIds, toId);
			} catch (Exception err) {
			}
		} else {
			this.spaPOPClient.setFromIds(this.fromIds);
			this.spaPOPClient.setToId(this.toId);
		}

		return spaBinder;
	}

	public Long getWaittime() {
		return this.waitTime;
	}

	public void setWaittime(Long timelen) {
		this.waitTime = timelen;
	}

	public void onCreate() {
		SharedPreferences settings = this.getSharedPreferences(
				"AuthPrefFile", 0);
		String toId = settings.getString("SubID", "");
		String mySubCd = settings.getString("SubCd", "");

		if (this.spaDB == null) {
			this.spaDB = new SpaTextDB(this);
		}
		SpaTextDBConn tmpConn = this.spaDB.open(false);
		this.fromIds = this.spaDB.allSpaID();
		this.spaDB.close(tmpConn);

		if (this.spaPOPClient == null) {
			try {
				this.spaPOPClient = new SpaPOP3Client(fromIds, toId);
			} catch (Exception err) {
			}
		} else {
			this.spaPOPClient.setFromIds(this.fromIds);
			this.spaPOPClient.setToId(toId);
		}

		this.spaPOPClient.setUserPass(toId + "@garsaza.com", mySubCd);

		this.spaBinder = new SpaBinder<SpaService>(this);
		// Task Timer Details
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("SpaTimer", // Define the name of the Timer thread
				true); // Run as daemon thread
		timer.purge();
		timer.scheduleAtFixedRate(getTimerTask(), // Task to be performed
				0, // Initial wait until beginning of cycle (in msec)
				this.waitTime); // Period of timer (in msec)

	}

	// destroy running objects
	public void onDestroy() {
		this.spaBinder = null;
		timer.cancel();
	}

	public void onStart(Intent intent, int startid) {

		// A restart of the sticky service brings no intent; the settings and database below stand in
		if (intent == null) intent = new Intent();
		extras = intent.getExtras();

		if (intent.hasExtra(TOID)) {
			this.toId = intent.getStringExtra(TOID);
		}
		if (this.toId == null) {
			// Try to get it from the preferences
			SharedPreferences settings = this.getSharedPreferences(
					"AuthPrefFile", 0);
			this.toId = settings.getString("SubID", "");
		}
		if (this.spaDB == null) {
			this.spaDB = new SpaTextDB(this);
		}
		if (intent.hasExtra(FROMID)) {
			this.fromIds = (String[]) extras.get(FROMID);
		} else {
			// DO A LOOKUP FROM THE DATABASE!!!
			SpaTextDBConn tmpConn = this.spaDB.open(false);
			this.fromIds = this.spaDB.allSpaID();
			this.spaDB.close(tmpConn);
		}
		if (intent.hasExtra(WAITTIME)) {
			this.waitTime = intent.getLongExtra(WAITTIME, inactiveWaitTime);
		} else {
			this.waitTime = inactiveWaitTime;
		}
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer("SpaTimer", // Define the name of the Timer thread
				true); // Run as daemon thread
		timer.purge();
		timer.scheduleAtFixedRate(getTimerTask(), // Task to be performed
				0, // Initial wait until beginning of cycle (in msec)
				this.waitTime); // Period of timer (in msec)

	}

	// Timer Task Details
	public TimerTask getTimerTask() {

		return new TimerTask() {

			int count = 0;

			// Timer Thread Details: poll the mail server for new messages
			public void run() {
				try {

					spaPOPClient.connect();
					spaPOPClient.openFolder("INBOX");

					if (spaPOPClient.getMessageCount() > 0) {
						processMsgs(spaPOPClient.getAllMessages());
					}

					spaPOPClient.closeFolder();
					spaPOPClient.disconnect();
				} catch (Exception err) {
				}

				if (checkForMessages == false) {
					timer.cancel();
				}

				if (count > 20) {
					// Stop checking on the next run
					checkForMessages = false;
				}
			}

		};
	}

	// Function to process the messages coming from the server!
	public void processMsgs(SpaTextMsg[] msg) {
		for (int i = 0; i < msg.length; i++) {
			if (msg[i] != null) {
				if (msg[i].msgTxt.length() > 0) {
					String pID = msg[i].msgPhoneID;
					SpaTextDBConn tmpConn = this.spaDB.open(true);
					boolean filterPID = this.spaDB.containsSpaID(pID);
					if (filterPID) {
						SpaTextContact tmpContact = new SpaTextContact(pID);
						try {
							this.spaDB.insertTxtEntry(msg[i]);

							// Grab the contact name associated to the number
							tmpContact = this.spaDB.getContact(pID);
							tmpContact.notifyOptions = this.spaDB
									.getNotification(pID);

						} catch (Exception nmExcp) {
						}

						// Set Notification..to publish messages in status bar
						sendNotification(this, tmpContact);
					}
					this.spaDB.close(tmpConn);
				}
			}
		}

	}

	public void sendNotification(Context mContext, SpaTextContact tmpContact) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(ns);
		int icon = R.drawable.notification_icon;
		CharSequence tickerText = "";
		long when;
		CharSequence contentTitle = "";
		CharSequence contentText = "";

		Intent notificationIntent = new Intent(mContext,
				SpaTextAuthenticate.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		boolean notifyMe = false;
		Notification notification = null;
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext);
		if (tmpContact.notifyOptions.statusbar == false) {
			// Create a notification without a ticker or text; the system needs its icon
			notification = mBuilder.setContentIntent(contentIntent).setSmallIcon(icon).build();
		} else {
			notifyMe = true;
			// Create a notification!
			if (tmpContact.notifyOptions.statusbarDefaultTicker == true) {
				tickerText = mContext
						.getString(R.string.statusNotificationTicker);
			} else {
				tickerText = tmpContact.notifyOptions.statusbarTicker;
			}
			when = System.currentTimeMillis();

			if (tmpContact.notifyOptions.statusbarDefaultTitle == true) {
				contentTitle = mContext.getString(R.string.statusNotificationTitle);
			} else {
				contentTitle = tmpContact.notifyOptions.statusbarTitle;
			}
			if (tmpContact.notifyOptions.statusbarDefaultText == true) {
				contentText = mContext.getString(R.string.statusNotificationText);
			} else {
				contentText = tmpContact.notifyOptions.statusbarText;
			}

			notification = mBuilder.setContentIntent(contentIntent)
					.setSmallIcon(icon).setTicker(tickerText).setWhen(when)
					.setAutoCancel(true).setContentTitle(contentTitle)
					.setContentText(contentText).build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

		}

		if (tmpContact.notifyOptions.sound == true) {
			notification.defaults |= Notification.DEFAULT_SOUND;
			notifyMe = true;
		}
		if (tmpContact.notifyOptions.vibrate == true) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notifyMe = true;
		}
		if (tmpContact.notifyOptions.light == true) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notifyMe = true;
		}

		// Send notification if needed!
		if (notifyMe == true) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(icon, notification);
		} else {
			// Nothing is enabled for this contact, so nothing is posted
		}

	}

}
