/*
 * Handles boot and phone-call broadcasts by passing work to the CallLogMonitor service. On boot it
 * asks the service to reset everything. On a call it reads the number from the outgoing or
 * incoming extra and matches it against stored contacts in SpaTextDB. When the matched contact has
 * call blocking or call-log deletion turned on, it starts the service with that contact's id and
 * the current call state. onReceive stores the context, TelephonyManager and number in fields, and
 * monitorCall and logState then read those fields.
 */
package com.garsaza.SecondPhoneText.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsaza.SecondPhoneText.CallLogMonitor;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.util.Date;

public class CallIntentReceiver extends BroadcastReceiver {
	String TAG = "CallIntentReceiver";
	
	SpaTextDB spaDB;
	
	SharedPreferences settings;
	
	TelephonyManager telephony;
	
	Context spaContext = null;
	boolean onCall = false;
	boolean outgoingCall = false;
	
	Date startCall = null;
	/**
	 * The last number seen; it keeps its old value when an intent carries neither number extra.
	 */
	String pID = "";
	String callStateStr = "";
	
    @Override
    public void onReceive(Context context, Intent intent) {
		spaContext = context;
		
		// The boot path sends only a "reset_all" marker and skips the whole telephony lookup.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			Intent i = new Intent (spaContext, CallLogMonitor.class);
			i.putExtra("reset_all", "");
			spaContext.startService(i);
			
		} else {
			
			telephony = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			 Bundle b = intent.getExtras();
	
			// The outgoing-call extra is checked first, so an intent holding both is treated as
			// outgoing.
			if (intent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
				pID = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				outgoingCall = true;
			} else if (b.containsKey(TelephonyManager.EXTRA_INCOMING_NUMBER)) {
				pID = b.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				outgoingCall = false;
			}
			
		    // Goes on unless the number is empty and the phone is idle at the same time; for
		    // example, a known number with an idle state still goes on, as does an empty number
		    // while ringing.
		    if (!((pID == null || 
			    pID.length() < 1) &
			    telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)) {	    	
			    	
		    	// The database handle is fetched from the app only on the first call for this
		    	// receiver instance.
		    	if (spaDB == null) {spaDB = SpaTextApp.getSpaTextDB();}
		    	SpaTextDBConn tmpConn = spaDB.open(false);
		    	// An empty result means no stored contact matches the number.
		    	String filterPID = spaDB.comparePhoneID(pID); 
		    	
		    	if (filterPID.length() > 0) {
		    		SpaTextContact tmpContact = spaDB.getContact(filterPID);
		    		// The stored contact id is passed on rather than the raw number, along with
		    		// whatever call state the phone reports now.
		    		if (tmpContact.isCallBlocked() | tmpContact.isCallLogDelete()) 	
		    			monitorCall(tmpContact.phoneID,telephony.getCallState());
		    	}
		    	// Closes the connection only if the database still reports itself open.
		    	if (spaDB.isOpen())
		    		spaDB.close(tmpConn);
		    }
		}
    }
    
	/**
	 * Starts CallLogMonitor with the number, a TelephonyManager call-state constant and a "check"
	 * marker; spaContext must already be set by onReceive.
	 */
	public void monitorCall(String pID, int callType) {
		Intent i = new Intent (spaContext, CallLogMonitor.class);
		i.putExtra("pID", pID);
		i.putExtra("callType", callType);
		i.putExtra("check", "");
		spaContext.startService(i);
	}
	
	public void cancelInScreenCall(String pID, Intent intent) {
		// Reuse the extras of the incoming Intent
		Bundle b = intent.getExtras();
		// Intent targeting the phone app's in-call screen
		Intent closeActivity = new Intent();
		closeActivity.setClassName("com.android.phone", "com.android.phone.InCallScreen");
		// Set new incoming number:
		b.putString(TelephonyManager.EXTRA_INCOMING_NUMBER, "5558501111");
		// Finally add the new Bundle:
		closeActivity.putExtras(b);
		closeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		spaContext.startActivity(closeActivity);		
	}	
	
	/**
	 * Maps the current call state to a label and logs it; it reads telephony, which is set only on
	 * onReceive's non-boot path.
	 */
	public String logState() {
		switch (telephony.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			Log.i(TAG,"logState: telephony.getCallState:ringing");
			return "RINGING";
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.i(TAG,"logState: telephony.getCallState:offhook");
			return ("OFFHOOK");
		case TelephonyManager.CALL_STATE_IDLE:
			Log.i(TAG,"logState: telephony.getCallState:idle");
			return ("IDLE");
		default : 
			Log.i(TAG,"Call state unknown");
			return ("UNKNOWN");
		}
	}
	
}
