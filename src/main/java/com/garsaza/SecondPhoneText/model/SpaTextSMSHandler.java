/*
 * Stores outgoing texts in the local database and sends them, either as SMS through the app's SMS
 * manager or through GCMController for contacts flagged as app users, then tracks send and
 * delivery results and raises status-bar notifications. sendTxtMsg splits long text into parts,
 * inserts each as a message row, and posts a runnable from getSMSRunnable that attaches
 * per-message sent and delivered PendingIntents. A receiver registered per message id handles that
 * message's result broadcast, records the status and unregisters itself, and failures lead to
 * sendNotification. setNotificationMode reloads the preferences into the confirmation flags, the
 * notify mode and the activity a notification opens, and it runs before those fields are read.
 */
package com.garsaza.SecondPhoneText.model;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.NotificationCompat;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.sdmmllc.superdupersmsmanager.sdk.SDSmsManager;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaMailMsg;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.fragments.FragTextList;
import com.garsaza.SecondPhoneText.ui.ActContactList;
import com.garsaza.SecondPhoneText.ui.SpaTextAuthenticate;
import com.garsaza.SecondPhoneText.ui.SpaTextDecoyHome;
import com.garsaza.SecondPhoneText.ui.SpaTextDecoyLaunch;

import java.util.Calendar;

public class SpaTextSMSHandler {

    /**
     * Created when the object is constructed, so it is bound to that thread's looper, and
     * runnables posted by sendTxtMsg run there.
     */
    private final Handler smsSendHandler = new Handler();

    /**
     * After setNotificationMode reads a known mode, exactly one of these three is true; Stealth
     * suppresses notifications entirely, and Quiet keeps them but drops sound and vibration.
     */
    boolean modeNormal = true;
    boolean modeQuiet  = false;
    boolean modeStealth  = false;
    /**
     * These decide whether a send runnable attaches sent and delivered PendingIntents;
     * setNotificationMode keeps them in step with the preferences.
     */
    boolean deliveryConfirm = false;
    boolean sendConfirm = false;
	/**
	 * Recomputed on each send: true when the user turned send confirmation off, so new rows are
	 * marked sent up front.
	 */
	boolean noSentNotification  = false;

    /**
     * The message id is appended to these prefixes, so each message's broadcasts carry their own
     * action and reach only that message's receiver.
     */
    private String SENT = "SPA_SMS_SENT";
    private String DELIVERED = "SPA_SMS_DELIVERED";

	private Runnable smsHandler;
	
	/**
	 * Reset to an empty draft for the contact after each successful insert.
	 */
	private SpaTextMsg   draftMsg;
	private SpaTextDB    spaTextDB;
    public static final String TAG = "SpaTextSMSHandler";

    Context	spaContext;

    /**
     * Holds the app-wide notification defaults that setStatusBarNotification fills and
     * sendNotification falls back on.
     */
    private SpaTextContact defaultNotification = new SpaTextContact("");
	
	/**
	 * Activity opened from a notification; replaced on every setNotificationMode call according to
	 * the NotifyScreen preference.
	 */
	private Class launchClass = SpaTextAuthenticate.class;

    private SharedPreferences settings;
    
    public static final String  NOTIFY_MODE = "NotifyMode";
    public static final String  NOTIFY_NORMAL = "Normal";
    public static final String  NOTIFY_QUIET = "Quiet";
    public static final String  NOTIFY_STEALTH = "Stealth";

    //Create SMS Receivers on call
	private BroadcastReceiver smsReceiverSend;
	/**
	 * Only the most recently registered receiver of each kind is kept here; each receiver also
	 * unregisters itself once its broadcast arrives.
	 */
	private BroadcastReceiver smsReceiverDelivery;
	
	/**
	 * Every preference read in this class uses the same private file, AuthPrefFile.
	 */
	public SpaTextSMSHandler(Context c) {
		this.spaContext = c;
        spaTextDB = SpaTextApp.getSpaTextDB();
        settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
	}
	
	/**
	 * Exceptions are ignored because the receiver may already have unregistered itself after its
	 * broadcast, and unregistering it twice throws.
	 */
	public void disableConfirmSend() {
		sendConfirm = false;
		if (null != smsReceiverSend) try {
			spaContext.unregisterReceiver(smsReceiverSend);
		} catch (Exception e) {
			//Nothing
		}		
	}
	/**
	 * With a null id only the flag is set and nothing is registered; setNotificationMode relies on
	 * this to turn confirmation on before any message exists.
	 */
	public void confirmSend(String msgId) {
		sendConfirm = true;
		if ((sendConfirm) && (null != msgId)) {
			smsReceiverSend = getSmsReceiverSend();
            spaContext.registerReceiver(smsReceiverSend, new IntentFilter(SENT + msgId));
		}
	}
	
	/**
	 * Same as disableConfirmSend, for the delivery receiver.
	 */
	public void disableConfirmDelivery() {
		deliveryConfirm = false;
		if (null != smsReceiverDelivery) try {
			spaContext.unregisterReceiver(smsReceiverDelivery);
		} catch (Exception e) {
			//Nothing
		}		
	}
	/**
	 * Same as confirmSend, for the delivery receiver; a null id only sets the flag.
	 */
	public void confirmDelivery(String msgId) {
		deliveryConfirm = true;
		if ((deliveryConfirm) && (null != msgId)) {
			smsReceiverDelivery = getSmsReceiverDelivery();
            spaContext.registerReceiver(smsReceiverDelivery, new IntentFilter(DELIVERED + msgId));
		}
	}
	
	/**
	 * Contacts that are app users go through sendGcmMsg unless forceSMS is set; all others are
	 * split into parts, each stored and then sent as its own SMS. Empty text makes no rows but
	 * still clears the drafts.
	 */
	public void sendTxtMsg(SpaTextContact c, String msgToSend, boolean forceSMS) {

        if(!forceSMS && c.isSpaId()){
            sendGcmMsg(c, msgToSend);
        } else {
            //First create DB entry
            spaTextDB = SpaTextApp.getSpaTextDB();
            // The preference defaults to confirmSendYes, so a missing key means confirmation is on
            // and rows are not pre-marked sent.
            noSentNotification = !(settings.getString("confirmSend", "confirmSendYes").equals("confirmSendYes"));

            // Parts are cut at the last space within the limit. With a limit of 10, "hello big
            // world" gives "hello big", since the space at index 9 marks the end, and then "
            // world", which keeps the leading space.
            int partMsgEnd = FragTextList.singleMsgLength;
            while (msgToSend.length() > 0) {
                String partMsg;
                if (msgToSend.length() > partMsgEnd) {
                    partMsg = msgToSend.substring(0, partMsgEnd);
                    partMsgEnd = partMsg.lastIndexOf(" ");
                    // With no space, or only one at index 0, the part is cut at the full limit
                    // instead: "abcdefghijkl" with a limit of 10 gives "abcdefghij" and then "kl".
                    if (partMsgEnd <= 0) {
                        partMsgEnd = partMsg.length();
                    }
                    partMsg = partMsg.substring(0, partMsgEnd);
                    msgToSend = msgToSend.substring(partMsg.length(), msgToSend.length());
                    // The limit is restored because partMsgEnd was reused to hold the cut
                    // position.
                    partMsgEnd = FragTextList.singleMsgLength;
                } else {
                    partMsg = msgToSend;
                    msgToSend = "";
                }

                SpaTextMsg tmpMsg = new SpaTextMsg();
                tmpMsg.setSentMsg(true);

                if (noSentNotification) {
                    tmpMsg.setSentFlg(true);
                }

                // Forbidden messages are still stored, but the check below keeps them from being
                // sent.
                tmpMsg.setForbiddenMsg(c.isForbidden());

                tmpMsg.msgTxt = new String(partMsg);
                tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
                tmpMsg.msgPhoneID = c.phoneID;

                try {
                    SpaTextDBConn tmpConn = spaTextDB.open(true);
                    // The id of the inserted row becomes the message id that later travels in the
                    // sent and delivery broadcasts.
                    tmpMsg.msgID = Integer.valueOf(spaTextDB.insertTxtEntry(tmpMsg)).toString();
                    spaTextDB.close(tmpConn);

                    draftMsg = new SpaTextMsg();
                    draftMsg.msgPhoneID = c.phoneID;
                    draftMsg.msgTxt = "";
                } catch (Exception e) {
                    //If exception don't trust this worked
                }

                // A failed insert leaves msgID unassigned by this code, so this check skips the
                // send instead of sending a message that has no row.
                if ((tmpMsg.msgID != null) && (0 < tmpMsg.msgID.length()) && (!tmpMsg.isForbiddenMsg())) {

                    // The runnable comes from the app-wide handler instance, so its confirmation
                    // flags and context are used, not this object's; it runs on the looper of
                    // smsSendHandler.
                    smsSendHandler.post(SpaTextApp.smsHandler.getSMSRunnable(c.phoneID, new String(partMsg), tmpMsg.msgID));
                }
            }
            //Now clear the draft messages of this contact
            SpaTextDBConn tmpConn = spaTextDB.open(true);
            // Drafts are cleared only after every part has been stored, and this DB call is not
            // guarded, so an exception here reaches the caller.
            spaTextDB.clearDraftMsgs(c.phoneID);
            spaTextDB.close(tmpConn);
        }
		
	}

    /**
     * Unlike sendTxtMsg, the text is stored as one row without splitting and is marked with the
     * emsg flag.
     */
    public void sendGcmMsg(SpaTextContact c, String msgToSend){
        //First create DB entry
        spaTextDB = SpaTextApp.getSpaTextDB();
        noSentNotification = !(settings.getString("confirmSend", "confirmSendYes").equals("confirmSendYes"));

            SpaTextMsg tmpMsg = new SpaTextMsg();
            tmpMsg.setSentMsg(true);

            if (noSentNotification) {
                tmpMsg.setSentFlg(true);
            }

            tmpMsg.setForbiddenMsg(c.isForbidden());

            tmpMsg.msgTxt = msgToSend;
            tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
            tmpMsg.msgPhoneID = c.phoneID;
            tmpMsg.setEmsgFlg(true);

            try {
                SpaTextDBConn tmpConn = spaTextDB.open(true);
                tmpMsg.msgID = Integer.valueOf(spaTextDB.insertTxtEntry(tmpMsg)).toString();
                spaTextDB.close(tmpConn);

                draftMsg = new SpaTextMsg();
                draftMsg.msgPhoneID = c.phoneID;
                draftMsg.msgTxt = "";
            } catch (Exception e) {
                //If exception don't trust this worked
            }

            if ((tmpMsg.msgID != null) && (0 < tmpMsg.msgID.length()) && (!tmpMsg.isForbiddenMsg())) {

                // The stored message, id included, is handed to GCMController instead of the SMS
                // manager, so no sent or delivery receivers are registered for it.
                GCMController.sendMsg(spaContext, tmpMsg);
            }

        //Now clear the draft messages of this contact
        SpaTextDBConn tmpConn = spaTextDB.open(true);
        spaTextDB.clearDraftMsgs(c.phoneID);
        spaTextDB.close(tmpConn);
    }

    /**
     * Builds a SpaMailMsg from the SubID and SubCd preferences and sends msg as its subject with a
     * fixed body; any failure is silently dropped.
     */
    private void sendMsg(final String pNum, final String msg) {
        final String mySubID = settings.getString("SubID", "");
        final String mySubCd = settings.getString("SubCd", "");

        Thread msgT = new Thread() {
            @Override
            public void run() {
                final SpaMailMsg sender = new SpaMailMsg(mySubID + "@mailer.example", mySubCd);
                sender.setHost("smtp.mailer.example");
                try {
                    String[] toAddr = {pNum + "@mailer.example"};
                    sender.setTo(toAddr);
                    sender.setFrom(mySubID + "@mailer.example");
                    sender.setSubject(msg);
                    sender.setBody("test");

                    sender.send();

                } catch (Exception e) {
                }
            }
        };
        // The send runs off the calling thread, so this returns before the mail is sent.
        msgT.start();
    }
	
	//Send an SMS on a separate thread
	public void sendSMS(String pID, String msg, String mId) {
		//Create SMS call
		smsHandler = getSMSRunnable(pID, msg, mId);
		// Unlike sendTxtMsg, the runnable runs on a new thread named SMS Send rather than on the
		// Handler, and the smsHandler field is overwritten on each call.
		Thread smsThread = new Thread(null, smsHandler, "SMS Send");
		smsThread.start();		
	}
	
	//Create SMS instructions outside of Singleton
	private BroadcastReceiver getSmsReceiverSend() {
    	// Each call returns a new receiver so that every message id gets its own instance.
    	BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Context baseC = context.getApplicationContext();
    	        int sendStatus = 0;
                // Any result code not listed leaves sendStatus at 0. That value is still stored,
                // and because it is not SENT_FLG it also raises a notification.
                switch (getResultCode()) {
	                case Activity.RESULT_OK:
	                    sendStatus = SpaTextMsg.SENT_FLG;
	                    break;
	                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			        	Toast.makeText(baseC, baseC.getString(R.string.sysMsgGenPhoneError),
	                            Toast.LENGTH_SHORT).show();
			        	// All four listed error codes store the same status value, 65, and differ
			        	// only in the toast they show.
			        	sendStatus = 65;
	                	break;
	                case SmsManager.RESULT_ERROR_NO_SERVICE:
			        	Toast.makeText(baseC, baseC.getString(R.string.sysMsgNoService),
	                            Toast.LENGTH_SHORT).show();
			        	sendStatus = 65;
	                	break;
	                case SmsManager.RESULT_ERROR_RADIO_OFF:
			        	Toast.makeText(baseC, baseC.getString(R.string.sysMsgPhoneSigOff),
	                            Toast.LENGTH_SHORT).show();
			        	sendStatus = 65;
	                	break;
	                case SmsManager.RESULT_ERROR_NULL_PDU:
	                	Toast.makeText(baseC, baseC.getString(R.string.sysMsgCorrupt),
		                    Toast.LENGTH_SHORT).show();
	                	sendStatus = 65;
        	        	break;
        	        default:
        	        break;
                }

                // The msgId extra is the one getSMSRunnable put into the Bundle of the sent
                // intent.
                Bundle mBundle = intent.getExtras();
                String msgId = mBundle.getString("msgId");
            	SpaTextDB tmpDB = SpaTextApp.getSpaTextDB();
            	SpaTextDBConn tmpConn = tmpDB.open(true);
            	// Each message has its own receiver, which it needs for this one broadcast only.
            	baseC.unregisterReceiver(this);
            	// Broadcasts for ids that are empty or no longer in the database are ignored,
            	// apart from unregistering the receiver and closing the connection.
            	if ((0 < msgId.length()) && (tmpDB.containsMsg(msgId))) {
	            	tmpDB.setSendStatus(msgId, sendStatus);
	            	// Any non-success status notifies the contact who owns the message, looked up
	            	// through the message's phone id.
	            	if (sendStatus != SpaTextMsg.SENT_FLG) {
  						SpaTextApp.smsHandler.sendNotification(tmpDB.getContact(tmpDB.getMessage(msgId).msgPhoneID));        				
	            	}
                    //Notify SpaTextApp of sent status change
                    tmpDB.notifySentStatus();
            	}
        		tmpDB.close(tmpConn);
            }
    	};
    	return br;
	}
	
	private BroadcastReceiver getSmsReceiverDelivery() {
    	BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Context baseC = context.getApplicationContext();
    	        int deliveryStatus = 0;
                // Result codes other than OK and CANCELED leave deliveryStatus at 0, which is
                // still stored and, since it is not DELIVERED_FLG, also triggers a notification.
                switch (getResultCode()) {
	                case Activity.RESULT_OK:
	                	deliveryStatus = SpaTextMsg.DELIVERED_FLG;
	                    break;
	                case Activity.RESULT_CANCELED:
	                	Toast.makeText(baseC, baseC.getString(R.string.sysMsgDeliveryError),
		                            Toast.LENGTH_SHORT).show();
	                	// Failed delivery stores 65537, which differs from the send failure value
	                	// used elsewhere.
	                	deliveryStatus = 65537;
	                    break;
	        	}
                Bundle mBundle = intent.getExtras();
                String msgId = mBundle.getString("msgId");
            	SpaTextDB tmpDB = SpaTextApp.getSpaTextDB();
            	SpaTextDBConn tmpConn = tmpDB.open(true);
            	// As with the sent receiver, each delivery receiver serves one broadcast and then
            	// removes itself.
            	baseC.unregisterReceiver(this);
            	if ((0 < msgId.length()) && (tmpDB.containsMsg(msgId))) {
            		tmpDB.setDeliveryStatus(msgId, deliveryStatus);
	            	if (deliveryStatus != SpaTextMsg.DELIVERED_FLG) {
  						SpaTextApp.smsHandler.sendNotification(tmpDB.getContact(tmpDB.getMessage(msgId).msgPhoneID));
	            	}
                    //Notify SpaTextApp of delivery status change
                    tmpDB.notifyDeliveryStatus();
            	}
        		tmpDB.close(tmpConn);
            }
    	};
    	return br;
	}

    /**
     * The returned runnable attaches confirmation intents only when the matching flag is set when
     * it runs, and it sends the text as a single message.
     */
    public Runnable getSMSRunnable(final String pID, final String msg, final String mId) {

        // Preferences are reloaded for each runnable, so a confirmation turned on or off since
        // the last send applies to this one.
        setNotificationMode();

    	//Create SMS call
    	Runnable result = new Runnable() {
			public void run() {
				// An empty id means the row was not stored, so the runnable reports an error
				// instead of sending.
				if (0 < mId.length()) {
                    Bundle mBundle;
                    mBundle = new Bundle();
    				mBundle.putString("msgId", mId);
					
    				PendingIntent sentPI = null;
	                if (sendConfirm) {
	                    Intent sendI = new Intent(SENT + mId);
	    				sendI.putExtras(mBundle);
	                    sentPI = PendingIntent.getBroadcast(spaContext, 0, sendI, 0);
	                    // The receiver is registered after the PendingIntent is built but before
	                    // sendTextMessage, so the result broadcast cannot arrive before anything
	                    // is listening for it.
	                    confirmSend(mId);
	                }
					
					PendingIntent deliveredPI = null;
		            if (deliveryConfirm) {
		                Intent deliveryI = new Intent(DELIVERED + mId);
	    				deliveryI.putExtras(mBundle);
		                // Request code 0 is shared, but the action includes the message id, so
		                // each message gets a distinct PendingIntent.
		                deliveredPI = PendingIntent.getBroadcast(spaContext, 0, deliveryI, 0);
		                confirmDelivery(mId);
		            }
                    //If no issues, this is the line that matters
	                SDSmsManager sms = SpaTextApp.getSDSmsManager();

	                try {
                        Log.i(TAG, "getSMSRunnable sms.sendTextMessage: sending.....");
                        // A null sentPI or deliveredPI means no result broadcast is requested for
                        // that stage.
                        sms.sendTextMessage(pID, null, msg, sentPI, deliveredPI);
	                } catch (Exception e) {
                        sendError(mId, pID);
	                }
                } else {
                    // sendError then sets no status for an empty id, but it still notifies the
                    // contact.
                    sendError(mId, pID);
                }
                Log.i(TAG, "getSMSRunnable sms.sendTextMessage: sending attempt complete.....");
			}
		};
    	return result;
    }

    /**
     * Marks the message with the same 65 status used for send failures and notifies the contact
     * given by pID, even when the message id is empty or missing from the database.
     */
    public void sendError(String msgId, String pID) {
        SpaTextDB tmpDB = SpaTextApp.getSpaTextDB();
        SpaTextDBConn tmpConn = tmpDB.open(true);
        if ((0 < msgId.length()) && (tmpDB.containsMsg(msgId))) {
            tmpDB.setSendStatus(msgId, 65);
        }
        sendNotification(tmpDB.getContact(pID));
        tmpDB.close(tmpConn);
        //Notify SpaTextApp of Send status change
        tmpDB.notifySentStatus();
    }

	/**
	 * Unregisters only the receivers still held in the fields; exceptions are ignored because a
	 * receiver may already have removed itself.
	 */
	public void destroy() {
		if (null != smsReceiverSend) try {
			spaContext.unregisterReceiver(smsReceiverSend);
		} catch (Exception e) {
			//nothing
		}
		if (null != smsReceiverDelivery) try {
			spaContext.unregisterReceiver(smsReceiverDelivery);
		} catch (Exception e) {
			//nothing
		}
		// After this the object cannot be used, because almost every method dereferences
		// spaContext.
		spaContext = null;
	}
	
	/**
	 * Reads the preferences again on each call, so changes take effect at the next send or
	 * notification.
	 */
	public void setNotificationMode() {
	    // The same file the constructor opens.
	    SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);    
		boolean userSendConfirm = (settings.getString("confirmSend", "confirmSendYes").equals("confirmSendYes"));
		// The flags change only on a mismatch: turning confirmation on calls confirmSend with
		// null, which sets the flag without registering anything.
		if ((userSendConfirm)&&(!sendConfirm)) {
			confirmSend(null);
		} else if((!userSendConfirm)&&(sendConfirm)) {
			disableConfirmSend();
		}
		// Delivery confirmation defaults to off: only the exact value confirmDeliveryYes turns it
		// on.
		boolean userDeliveryConfirm = (settings.getString("confirmDelivery", "confirmDeliveryNo").equals("confirmDeliveryYes"));
		if ((userDeliveryConfirm)&&(!deliveryConfirm)) {
			confirmDelivery(null);
		} else if((!userDeliveryConfirm)&&(deliveryConfirm)) {
			disableConfirmDelivery();
		}
		//Set Default Notification Options
		String screen = settings.getString("NotifyScreen","LoginScreen");
		if (screen.equals("HomeScreen")) {
			try {
				// The home screen class is named in a string resource; when that class cannot be
				// loaded, SpaTextDecoyHome is used instead.
				launchClass = Class.forName(spaContext.getString(R.string.homescreenClass));
			} catch (ClassNotFoundException e) {
				launchClass = SpaTextDecoyHome.class;
			}
		} else if (screen.equals("ContactsScreen")) {
			launchClass = ActContactList.class;
		} else if (screen.equals("DoNothing")) {
			launchClass = SpaTextDecoyLaunch.class;
		} else {
			launchClass = SpaTextAuthenticate.class;
		}
	    // A missing key means normal mode, but a stored value matching none of the three constants
	    // leaves the current mode flags unchanged.
	    if (!settings.contains(NOTIFY_MODE)) {
		    modeNormal = true;
		    modeQuiet  = false;
		    modeStealth  = false;
	    } else {
	    	String notifyMode = settings.getString(NOTIFY_MODE, NOTIFY_NORMAL);
	    	if (notifyMode.equals(NOTIFY_NORMAL)) {
	    		modeNormal = true;
			    modeQuiet  = false;
			    modeStealth  = false;
	    	} else if (notifyMode.equals(NOTIFY_QUIET)) {
			    modeNormal = false;
			    modeQuiet  = true;
			    modeStealth  = false;
	    	} else if (notifyMode.equals(NOTIFY_STEALTH)) {
			    modeNormal = false;
			    modeQuiet  = false;
			    modeStealth  = true;
	    	}
	    }
	}
	
	/**
	 * Refreshes only the parts of defaultNotification that the given contact takes from the
	 * defaults; parts the contact overrides keep their previous values.
	 */
	public void setStatusBarNotification(SpaTextContact tContact) {
	    SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
	    if (tContact.notifyOptions.statusbarDefaultIcon) {
		    defaultNotification.notifyOptions.statusbarDefaultIcon = settings.getBoolean("UseDefNotifyIcon", true);
		    // A default icon is recorded as icon 0, which sendNotification passes to
		    // SpaTextNotification.getIcon.
		    if (!defaultNotification.notifyOptions.statusbarDefaultIcon) {
		    	defaultNotification.notifyOptions.statusbarIcon = settings.getInt("DefNotifyIcon", 0);
		    } else {
		    	defaultNotification.notifyOptions.statusbarIcon = 0;
		    }
	    }
	    if (tContact.notifyOptions.statusbarDefaultNotification) {
	    	defaultNotification.notifyOptions.statusbarDefaultNotification = settings.getBoolean("UseDefText", true);
	    	// When the user has a custom default notification, each of ticker, title and text has
	    	// its own use-default flag; otherwise all three come from string resources.
	    	if (!defaultNotification.notifyOptions.statusbarDefaultNotification) {
			    defaultNotification.notifyOptions.statusbarDefaultTicker = settings.getBoolean("UseDefTicker", true);
			    if (!defaultNotification.notifyOptions.statusbarDefaultTicker) {
			    	defaultNotification.notifyOptions.statusbarTicker = settings.getString("DefTicker", spaContext.getString(R.string.statusNotificationTicker));
			    } else {
			    	defaultNotification.notifyOptions.statusbarTicker = spaContext.getString(R.string.statusNotificationTicker);
			    }
			    defaultNotification.notifyOptions.statusbarDefaultTitle = settings.getBoolean("UseDefTitle", true);
			    if (!defaultNotification.notifyOptions.statusbarDefaultTitle) {
			    	defaultNotification.notifyOptions.statusbarTitle = settings.getString("DefTitle", spaContext.getString(R.string.statusNotificationTitle));
			    } else {
			    	defaultNotification.notifyOptions.statusbarTitle = spaContext.getString(R.string.statusNotificationTitle);
			    }
			    defaultNotification.notifyOptions.statusbarDefaultText = settings.getBoolean("UseDefMsg", true);
			    if (!defaultNotification.notifyOptions.statusbarDefaultText) {
			    	defaultNotification.notifyOptions.statusbarText = settings.getString("DefMsg", spaContext.getString(R.string.statusNotificationText));
			    } else {
			    	defaultNotification.notifyOptions.statusbarText = spaContext.getString(R.string.statusNotificationText);
			    }
	    	} else {
		    	defaultNotification.notifyOptions.statusbarTicker = spaContext.getString(R.string.statusNotificationTicker);
		    	defaultNotification.notifyOptions.statusbarTitle = spaContext.getString(R.string.statusNotificationTitle);
		    	defaultNotification.notifyOptions.statusbarText = spaContext.getString(R.string.statusNotificationText);
	    	}
		}
	}
	
	/**
	 * Reloads the mode and defaults first, so each notification reflects the current preferences.
	 */
	public void sendNotification(SpaTextContact tmpContact) {
		setNotificationMode();
		setStatusBarNotification(tmpContact);
		// In stealth mode nothing is built or posted.
		if (!modeStealth) {
	        String ns = Context.NOTIFICATION_SERVICE;
	        NotificationManager mNotificationManager = (NotificationManager) spaContext.getSystemService(ns);
	
	        // The activity opened is the launchClass chosen in setNotificationMode, with
	        // AuthStatus set to false.
	        Intent notificationIntent = new Intent(spaContext, launchClass);
	        notificationIntent.putExtra("AuthStatus", false);
	
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
	        // older notifications open the activity chosen by the latest call.
	        PendingIntent contentIntent = PendingIntent.getActivity(spaContext, 0, notificationIntent,
	                    PendingIntent.FLAG_CANCEL_CURRENT);
	
	        // The contact's own icon replaces the default only when the contact does not use the
	        // default icon.
	        int icon = SpaTextNotification.getIcon(defaultNotification.notifyOptions.statusbarIcon);
	        if(!tmpContact.notifyOptions.statusbarDefaultIcon) {
	        	icon = SpaTextNotification.getIcon(tmpContact.notifyOptions.statusbarIcon);
	        }
	        boolean notifyMe = false;
	        CharSequence tickerText = defaultNotification.notifyOptions.statusbarTicker;
	        CharSequence contentTitle = defaultNotification.notifyOptions.statusbarTitle;
	        CharSequence contentText = defaultNotification.notifyOptions.statusbarText;
	        // The contact's ticker, title and text apply only when the contact opts out of the
	        // default notification, and then each one only if its own default flag is off.
	        if (!tmpContact.notifyOptions.statusbarDefaultNotification) {
	        	if (!tmpContact.notifyOptions.statusbarDefaultTicker) {
	        		tickerText = tmpContact.notifyOptions.statusbarTicker;
	        	}
	        	if (!tmpContact.notifyOptions.statusbarDefaultTitle) {
	        		contentTitle = tmpContact.notifyOptions.statusbarTitle;
	        	}
	        	if (!tmpContact.notifyOptions.statusbarDefaultText) {
	        		contentText = tmpContact.notifyOptions.statusbarText;
	        	}
	        }
	        Notification notification = null;
	
			NotificationCompat.Builder builder = new NotificationCompat.Builder(spaContext);
			
	        // notifyMe tracks whether any enabled option produces something visible or audible;
	        // without one nothing is posted.
	        if(tmpContact.notifyOptions.statusbar) {
	        	notifyMe = true;
		        long when = System.currentTimeMillis();
		        notification = builder.setContentIntent(contentIntent)
                        .setSmallIcon(icon)
                        .setTicker(tickerText)
                        .setWhen(when)
                        .setAutoCancel(true)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .build();
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        } else {
	        	// No status bar entry: no ticker or text, but the system needs the icon
	        	notification = builder.setContentIntent(contentIntent).setSmallIcon(icon).build();
	        }
	        // Sound and vibration need normal mode, while lights below are added in quiet mode
	        // too.
	        if(tmpContact.notifyOptions.sound && modeNormal) {
	        	notification.defaults |= Notification.DEFAULT_SOUND;
	        	notifyMe = true;       	
	        }
	        if(tmpContact.notifyOptions.vibrate && modeNormal) {
	        	notification.defaults |= Notification.DEFAULT_VIBRATE;
	        	notifyMe = true;       	
	        }
	        if(tmpContact.notifyOptions.light) {
	        	notification.defaults |= Notification.DEFAULT_LIGHTS;
	    		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        	notifyMe = true;       	
	        }
	        if(notifyMe) {
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        // The icon resource doubles as the notification id, so any contacts that share an
		        // icon replace each other's notification.
		        mNotificationManager.notify(icon, notification);
	        } else {
	        	// Nothing is enabled for this contact, so nothing is posted and an earlier
	        	// notification with that id stays.
	        }
		}
	}

}
