/*
 * Processes Google Cloud Messaging intents that GcmBroadcastReceiver hands over, on the
 * IntentService worker thread, and dispatches data messages by their "type" extra. Most handlers
 * parse the JSON "response" extra with Gson into a DTO. They then do one of four things: store
 * registration state in the "AuthPrefFile" preferences and open ActContactList, update contact
 * rows in SpaTextDB, store an incoming text and bump counters, or switch the online state of the
 * one registered ContactNetworkAdapter. An exception inside a handler's try block is caught and
 * shown as a toast posted to the main looper. The wake lock the receiver took is released by the
 * register and auth branch, by the common tail of the data-message case, or by the send-error,
 * deleted and empty-extras cases.
 */
package com.garsaza.SecondPhoneText.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.ContactNetworkAdapter;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.network.dto.GCMTextMessageDto;
import com.garsaza.SecondPhoneText.network.dto.LinkRequestDataDto;
import com.garsaza.SecondPhoneText.network.dto.MessageResponseDto;
import com.garsaza.SecondPhoneText.receivers.GcmBroadcastReceiver;
import com.garsaza.SecondPhoneText.receivers.SupBroadcastReceiver;
import com.garsaza.SecondPhoneText.ui.ActContactList;

import java.util.Hashtable;

/**
 * Intents are handled one at a time on a single worker thread, in the order they arrive, so the
 * branches of onHandleIntent never overlap each other.
 */
public class GCMNotificationIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 123456789;
    public static final String TAG = "GCMNotificationIntentService";
    /**
     * Static and assigned in onCreate, so they are null until an instance of this service has been
     * created; the text-message branch reads counters through settings and writes them through
     * editor.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;
	
    public static final String MSG_CONTENT = "message";
    
    /**
     * Extra holding the JSON body that each handler passes to Gson.
     */
    public static final String MSG_RESPONSE = "response";
    
    /**
     * Extra holding the result flag; the register and auth handler treats the exact string "false"
     * as a taken user name.
     */
    public static final String MSG_RESULT_IND = "result";
    
    /**
     * Extra that selects the handler; its value is compared with the type constants below.
     */
    public static final String MSG_TYPE_IND = "type";
    
    public static final String MSG_TYPE_CHECKUSER = "usercheck";
    
    /**
     * Register and auth replies share one handler, which releases the wake lock itself.
     */
    public static final String MSG_TYPE_REGISTER = "user_register";
    
    public static final String MSG_TYPE_EMO = "emomsg";
    public static final String MSG_TYPE_POINT = "pointmsg";
    /**
     * Only this text type has a handler here; emo and point messages match no branch and reach
     * only the common wake-lock release.
     */
    public static final String MSG_TYPE_HMT = "hmtmsg";
    public static final String MSG_TYPE_AUTH = "authenticate";
    public static final String MSG_TYPE_REQUEST = "request";
    /**
     * Reply whose sender's contact gets marked as having requested a link.
     */
    public static final String MSG_TYPE_REQUEST_STATUS = "request_status";
    
    
    /**
     * Marks the registered adapter online.
     */
    public static final String MSG_TYPE_UPDATE_STATUS = "update_status";
    

    /**
     * Marks the registered adapter offline.
     */
    public static final String MSG_TYPE_CHECK_STATUS = "check_status";
    
    

    /**
     * Assigned only in sendNotification.
     */
    private NotificationManager mNotificationManager;

    private GCMController aController = null;
    /**
     * The single adapter whose online state the status messages change; it is static, so it
     * outlives service instances, which IntentService stops once its queue is empty.
     */
    private static ContactNetworkAdapter mContactNetworkAdapter;
    
    public GCMNotificationIntentService() {
        super("GCMNotificationIntentService");
    }
    
    /**
     * A null argument is ignored, so clearing goes only through removeContactNetworkAdapter.
     */
    public static void setContactNetworkAdapter(ContactNetworkAdapter cna) {
    	if(cna!=null)
    	  mContactNetworkAdapter = cna;
    }
    
    /**
     * Clears the adapter when passed the same instance or one with an equal phone ID, so a stale
     * remove for another contact leaves a newer registration in place. Example: with an adapter
     * for phone "A" stored, removing an adapter for "A" clears it, while removing one for "B"
     * keeps it.
     */
    public static void removeContactNetworkAdapter(ContactNetworkAdapter cna) {
    	if(mContactNetworkAdapter!=null) {
    		if(mContactNetworkAdapter==cna)
    	      mContactNetworkAdapter = null;
    		else if(mContactNetworkAdapter!=null && cna!=null) {
    			if(mContactNetworkAdapter.getPhoneID().equals(cna.getPhoneID())) 
    				mContactNetworkAdapter = null;
    		}
    	}
    			
    }
    
    /**
     * onCreate runs before any onHandleIntent call, so the static preferences are ready for the
     * first message.
     */
    @Override
    public void onCreate() {
      super.onCreate();
      settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
      // The editor comes from the same file as settings, so a committed counter is visible through
      // settings on the next read.
      editor = getSharedPreferences("AuthPrefFile", MODE_PRIVATE).edit();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // With a null message sendNotification returns at once, so in this case and the
                // deleted case only the wake-lock release has an effect.
                sendNotification(null, null, 0, "Send error: " + extras.toString());
                GcmBroadcastReceiver.completeWakefulIntent(intent);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(null, null, 0, "Deleted messages on server: "
                        + extras.toString());
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType) ) {
            	
            	
            	// Without a "type" extra no handler runs; the type read in the tail is then null,
            	// which matches neither register nor auth, so the wake lock is still released.
            	if (intent.hasExtra("type")) {
            		Gson gson;
            		if( intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_REGISTER) 
            				|| intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_AUTH) ) {
	            			// Register and auth replies read the result flag first and use the
	            			// response body only on success.
	            			String result = intent.getExtras().getString(MSG_RESULT_IND);
	                    	String response = intent.getExtras().getString(MSG_RESPONSE);

	                    	if ( result.equals("false") )
	                    	{
	                    		// The toast is posted to the main thread's looper so it is shown
	                    		// from the UI thread rather than from this worker.
	                    		Handler mHandler = new Handler(getMainLooper());
	            				mHandler.post(new Runnable(){
	            					 @Override
									    public void run() {
	            						 Toast.makeText(GCMController.getContext(), GCMController.getContext().getString(R.string.actRegisterUsernameTaken), Toast.LENGTH_LONG).show();
	            					 } 
	            				});
	                    	}
	                    	else
	                    	{
	                    		try {
	        	            		// The response is parsed as LinkRequestDataDto; a malformed
	        	            		// body makes Gson throw, and a null body yields a null dto
	        	            		// that fails on first use, so either way the catch below shows
	        	            		// the error toast.
	        	            		gson = new GsonBuilder().create();
	        	    		        
	        	            		LinkRequestDataDto dto = gson.fromJson(response, LinkRequestDataDto.class);
	        	            		// Store the processing info
	        		        		SharedPreferences.Editor mPrefs = GCMController.getContext().getSharedPreferences("AuthPrefFile",Context.MODE_PRIVATE).edit();
	        		        		
	        		        		// commit writes synchronously, so "me_user" and "registered"
	        		        		// are stored before ActContactList is started.
	        		        		mPrefs.putString("me_user", dto.getUserid());
	        		        		mPrefs.putBoolean("registered", true);
	        		        		mPrefs.commit();
	        		        		
	        		        		// Switch to the loggedIn Activity
	        		        		Intent i = new Intent(GCMController.getContext(), ActContactList.class);
	        		        		// The service is not an activity, so starting an activity from
	        		        		// it needs FLAG_ACTIVITY_NEW_TASK.
	        		        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		        		// sender_id carries the same user id just stored as "me_user".
	        		        		i.putExtra("sender_id", dto.getUserid());
	        		        		startActivity(i);
	        		
	        		        		
	        		        		if(MSG_TYPE_CHECKUSER.equals(dto.getUserid())){
	        							
	        		        		}else if(MSG_TYPE_REGISTER.equals(dto.getUserid())){
	        		        			if(dto.getUserid().length() > 0){
	        		        				
	        		        			}
	        		        		}
	        	            	} catch (Exception e) {
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
	                    	}
	                    	
	                    	// Released here for register and auth; the tail below skips these two
	                    	// types so the lock is not released twice.
	                    	GcmBroadcastReceiver.completeWakefulIntent(intent);
            		} else if (intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_REQUEST)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);

                    	
                		try {
	        	            		gson = new GsonBuilder().create();
	        	    		        
	        	            		// The request reply carries the contact to link plus the
	        	            		// linked user ID and network ID.
	        	            		LinkRequestDataDto dto = gson.fromJson(response, LinkRequestDataDto.class);
	        	            		// Store the processing info
	        		        		
	        	            		SpaTextDB db = SpaTextApp.getSpaTextDB();
	        					    // The connection is opened before any lookup and closed after
	        					    // the contact update.
	        					    SpaTextDBConn conn = db.open(true);
	        					    
	        					    // Only a contact already stored under the reply's contact ID
	        					    // is linked; for an unknown ID nothing is written, yet the
	        					    // contact list still opens.
	        					    if (db.containsPhoneID(dto.getContactId())) {
	        					    	SpaTextContact tmpContact = db.getContact(dto.getContactId());
	        					    	
	        					                                                        	       
	        					    	// The contact gets both link flags, the linked user ID and
	        					    	// network type in its network data, and the reply's user
	        					    	// ID as nameId, all before anything is written.
	        					    	tmpContact.setSpaId(true);
	                                    tmpContact.setSpaIdLinked(true);
	                                    tmpContact.contactNetworkData.setNetworkId(dto.getLinkUserId());
	                                    tmpContact.contactNetworkData.setNetworkTypeCd(dto.getLinkNetworkId());
	                                    tmpContact.nameId = dto.getUserid();
	        					    	// If a network data row exists, the whole contact is
	        					    	// updated. Otherwise the network data row is inserted
	        					    	// and then the contact updated.
	        					    	if(db.containsContactNetworkData(tmpContact.phoneID)) {
	        					    		db.updateContact(tmpContact);
	        					    	}else {
	        					    		db.addContactHmtNetworkData(tmpContact.contactNetworkData);
	        					    		db.updateContact(tmpContact);
	        					    	}
	        		        		
	        					    }
	        		                db.close(conn);
	        		                
	        		        		
	        		        		Intent i = new Intent(GCMController.getContext(), ActContactList.class);
	        		        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		        		i.putExtra("sender_id", dto.getUserid());
	        		        		startActivity(i);
	        		
	        		        		
	        		        		
	        	            	} catch (Exception e) {
	        	            		// As in the other handlers, any exception, such as a bad body
	        	            		// or a database error, ends in the same generic error toast.
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
            		} else if (intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_HMT)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);

                    	
                		try {
	        	            		gson = new GsonBuilder().create();
	        	            		// An incoming text arrives as GCMTextMessageDto, which carries
	        	            		// both the sender handle and the SpaTextMsg to store.
	        	            		GCMTextMessageDto dto = gson.fromJson(response, GCMTextMessageDto.class);
	        	            		SpaTextDB db = SpaTextApp.getSpaTextDB();
	        					    SpaTextDBConn conn = db.open(true);
	        					    
	        					    // comparePhoneID maps the sender handle to a stored phone ID;
	        					    // an empty result skips the message entirely, counters
	        					    // included.
	        					    String phoneID = db.comparePhoneID(dto.getSender_handle());
	        					    if (phoneID.length() > 0)
	        					    {
	        					    	SpaTextContact tmpContact = db.getContact(phoneID);
	        					    	
	        					               
	        					        SpaTextMsg aMsg = dto.getMsg();   
	        					        // Messages from unblocked contacts are stored as they are;
	        					        // from a blocked contact a message is stored with the
	        					        // blocked flag only when that contact saves blocked
	        					        // messages, and is dropped otherwise.
	        					        if (!tmpContact.isBlocked())
	        					     	   db.insertTxtEntry(aMsg);
	        					     	    else if (tmpContact.isBlocked() && tmpContact.saveBlockedMsgs()) 
	        					     	 	{
	        					     	 	    aMsg.setBlockedMsg(true);
	        					     	 		db.insertTxtEntry(aMsg);
	        					     	 	    
	        					     	 	}
	        					     	 
	        					     	// Counters are read through settings and committed through
	        					     	// editor, e.g. receivedMsgCnt 4 becomes 5, and a missing
	        					     	// counter reads as 0 and is written as 1. A blocked
	        					     	// message adds to blockedMsgCnt even when it was not
	        					     	// stored.
	        					     	if (!tmpContact.isBlocked()) {
	        					     		// Only unblocked contacts trigger the app's
	        					     		// notification through smsHandler.
	        					     		SpaTextApp.smsHandler.sendNotification(tmpContact);
	        					    		editor.putInt("receivedMsgCnt", settings.getInt("receivedMsgCnt", 0) + 1);
	        					    		editor.commit();
	        					    	}
	        					    	else {
	        					    		editor.putInt("blockedMsgCnt", settings.getInt("blockedMsgCnt", 0) + 1);
	        					    		editor.commit();
	        					    	}
	        		        		
	        					    }
	        		                db.close(conn);
	        		                
	        		        		
	        		        		
	        	            	} catch (Exception e) {
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
            		} else if (intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_CHECK_STATUS)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);

                    	
                		try {
	        	            		gson = new GsonBuilder().create();
	        	            	   
	        	            		// check_status uses MessageResponseDto and looks the contact
	        	            		// up by its message link handle rather than by sender handle.
	        	            		MessageResponseDto dto = gson.fromJson(response, MessageResponseDto.class);
	        	            		SpaTextDB db = SpaTextApp.getSpaTextDB();
	        					    SpaTextDBConn conn = db.open(true);
	        					    
	        					    String phoneID = db.comparePhoneID(dto.getMsg_link_handle());
	        					    if (phoneID.length() > 0)
	        					    {
	        					    	SpaTextContact tmpContact = db.getContact(phoneID);
	        					    	
	        					     	// Only the adapter registered for this phone ID is
	        					     	// switched offline; both setOnline and onlineStatusUpdate
	        					     	// receive false.
	        					     	if (mContactNetworkAdapter != null && mContactNetworkAdapter.getPhoneID().equals(phoneID) ) {
	        					     		mContactNetworkAdapter.setOnline(false);
	        					     		mContactNetworkAdapter.onlineStatusUpdate(false);
	        					     	}
	        		        		
	        					    }
	        		                db.close(conn);
	        		                
	        		        		
	        		        		
	        	            	} catch (Exception e) {
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
            		} else if (intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_REQUEST_STATUS)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);

                    	
                		try {
	        	            		gson = new GsonBuilder().create();
	        	            	   
	        	            		MessageResponseDto dto = gson.fromJson(response, MessageResponseDto.class);
	        	            		SpaTextDB db = SpaTextApp.getSpaTextDB();
	        					    SpaTextDBConn conn = db.open(true);
	        					    
	        					    // request_status looks the contact up by sender handle.
	        					    String phoneID = db.comparePhoneID(dto.getSender_handle());
	        					    if (phoneID.length() > 0)
	        					    {
	        					    	SpaTextContact tmpContact = db.getContact(phoneID);
	        					    	
	        					    	// The contact is marked as having a linked ID with a
	        					    	// pending link request, then saved with the same
	        					    	// insert-or-update rule as the request handler.
	        					    	tmpContact.setSpaId(true);
                                        tmpContact.setSpaIdLinkRequested(true);
                                        if(db.containsContactNetworkData(tmpContact.phoneID)) {
  					    		           db.updateContact(tmpContact);
  					    	            }else {
  					    	               db.addContactHmtNetworkData(tmpContact.contactNetworkData);
  					    	               db.updateContact(tmpContact);
  					    	            }
        	            				
        	            				// Runs only for a matched contact, after its row is
        	            				// written, and passes the sender handle as received.
        	            				GCMController.checkLinkUpdateStatus(this, dto.getSender_handle() );
        	            			}
	        					    
	        		                db.close(conn);
	        		                
	        		        		
	        		        		
	        	            	} catch (Exception e) {
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
            		} else if (intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_UPDATE_STATUS)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);

                    	
                		try {
	        	            		gson = new GsonBuilder().create();
	        	            	   
	        	            		// update_status is the counterpart of check_status and sets
	        	            		// the adapter online.
	        	            		MessageResponseDto dto = gson.fromJson(response, MessageResponseDto.class);
	        	            		SpaTextDB db = SpaTextApp.getSpaTextDB();
	        					    SpaTextDBConn conn = db.open(true);
	        					    
	        					    String phoneID = db.comparePhoneID(dto.getSender_handle());
	        					    if (phoneID.length() > 0)
	        					    {
	        					    	
	        					    	if (mContactNetworkAdapter != null && mContactNetworkAdapter.getPhoneID().equals(dto.getSender_handle()) ) {
	        					     		mContactNetworkAdapter.setOnline(true);
	        					     		mContactNetworkAdapter.onlineStatusUpdate(true);
	        					     	}
	        		        		
	        					    }
	        		                db.close(conn);
	        		                
	        		        		
	        		        		
	        	            	} catch (Exception e) {
	        	            		e.printStackTrace();
	        	            		Handler mHandler = new Handler(getMainLooper());
	        	            		mHandler.post(new Runnable(){
	        	            			 @Override
	        							    public void run() {
	        	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
	        	            			 }
	        	            		});
	        	            	}
            		} else if ( intent.getExtras().getString(MSG_TYPE_IND).equals(MSG_TYPE_AUTH)) {
            			String result = intent.getExtras().getString(MSG_RESULT_IND);
                    	String response = intent.getExtras().getString(MSG_RESPONSE);
                    	
                    	try {
            	            		gson = new GsonBuilder().create();
            	    		        
            	            		LinkRequestDataDto dto = gson.fromJson(result, LinkRequestDataDto.class);
            	            	} catch (Exception e) {
            	            		e.printStackTrace();
            	            		Handler mHandler = new Handler(getMainLooper());
            	            		mHandler.post(new Runnable(){
            	            			 @Override
            							    public void run() {
            	            				 	Toast.makeText(GCMController.getContext(),GCMController.getContext().getString(R.string.actRegisterUsernameError1), Toast.LENGTH_LONG).show();
            	            			 }
            	            		});
            	            	}
            		}
            	}
            	// The register and auth replies release the wake lock above; every other data
            	// message releases it here.
            	String type = intent.getStringExtra(MSG_TYPE_IND);
            	if (!MSG_TYPE_REGISTER.equals(type) && !MSG_TYPE_AUTH.equals(type))
            		GcmBroadcastReceiver.completeWakefulIntent(intent);
            }
        } else {
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
    
    /**
     * Keyed by message ID; holds the intents whose wake locks completed() releases later.
     */
    private Hashtable<Long, Intent> intentHandles = new Hashtable<Long, Intent>();
    
    /**
     * Releases the wake lock of the intent stored under msgid, resets the binding state and drops
     * the entry, so the entry has to be put into intentHandles before this runs.
     */
    private void completed(long msgid)
    {
    	GcmBroadcastReceiver.completeWakefulIntent(intentHandles.get(msgid));
    	
        doUnbindService();
        intentHandles.remove(msgid);
    }
    
    /**
     * Builds a broadcast PendingIntent to SupBroadcastReceiver for one stored message, with userId
     * as sendto_id. msgID must be a decimal number that fits in an int, since it is parsed both as
     * the long extra and as the request code. For "42" the extra msg_id is 42 and the request code
     * is 42, while "abc" throws NumberFormatException.
     */
    private void sendNotification(SpaTextMsg aMsg, Bitmap b, long userId, String msg) {
		// The send-error and deleted-messages notices have no message to point at.
		if (aMsg == null) return;
		doBindService();
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent contentIntent =  new Intent(this,
        		SupBroadcastReceiver.class);
        contentIntent.setAction("com.sdmmllc.sup.intent.RECEIVE");
        contentIntent.putExtra("msg_id", Long.parseLong(aMsg.msgID));
        contentIntent.putExtra("sendto_id", userId);
        
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code, so a
        // second build for the same msgID replaces the first one and its extras.
        PendingIntent contentPendingIntent = PendingIntent.getBroadcast(this, Integer.parseInt(aMsg.msgID), contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
    	long lastTimeConnected = SystemClock.elapsedRealtime();
    }
    
    /**
     * Sets the flag that lets doUnbindService unbind mConnection.
     */
    void doBindService() {
        mIsBound = true;
    }
    /**
     * Unbinding is guarded by mIsBound and clears it, so a second call does nothing.
     */
    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
        	unbindService(mConnection);
            mIsBound = false;        
        }
    }
    
    /**
     * The framework calls these methods on the main thread, so the toasts can be shown directly.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	Toast.makeText(GCMNotificationIntentService.this, "Connected to gear service", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Toast.makeText(GCMNotificationIntentService.this, "Disconnected from gear service", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Set by doBindService and cleared by doUnbindService.
     */
    private boolean mIsBound = false;

}
