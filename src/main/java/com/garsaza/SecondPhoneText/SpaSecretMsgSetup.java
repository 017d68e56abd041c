/*
 * Lets the user enter, save and view a subscriber ID and a subscriber code kept in the
 * AuthPrefFile shared preferences, and starts or stops SpaService to match. onCreate and the ID
 * handlers derive the subscription flag from whether the SubID is non-empty and write it back
 * under SubscriptionChecked. While the flag is on, the service is restarted with every phone ID
 * from SpaTextDB: at the active wait time while the screen is shown and at the inactive one on
 * pause. When the flag is off, onCreate, the save handlers and onPause stop it.
 */
package com.garsaza.SecondPhoneText;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.services.SpaService;

public class SpaSecretMsgSetup extends Activity {
	
	String PREFS_NAME = "AuthPrefFile";
	String TAG = "BaseScreen";
	SpaTextDB spaDB;
	String phoneID = "";
	
  	String mySubID = "";
  	String mySubCd = "";
  	
  	CheckBox subCheck;
  	Button webBtn;
  	TextView secretInfoLbl;
  	/**
  	 * Cached flag that onPause and spaSaveMySubCD act on. onCreate, spaSaveMySubID and
  	 * spaViewMySubID refresh it from the SubID.
  	 */
  	boolean subscription = false;
  	EditText mySubET;
  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smssecret);
		spaDB = new SpaTextDB(this);
		
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        subscription = settings.getBoolean("SubscriptionChecked", false);
        mySubID = settings.getString("SubID", "");
        mySubCd = settings.getString("SubCd", "");
        
        mySubET = (EditText) findViewById(R.id.smsMySubIDEditTxt);
        // An empty SubID means no subscription. The stored flag is overwritten in both branches,
        // so it matches the ID.
        if(mySubID.length() > 0) {
        	subscription = true;
        	settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        	SharedPreferences.Editor pEditor = settings.edit();
        	pEditor.putBoolean("SubscriptionChecked", subscription);
        	pEditor.commit();
        }
        else {
        	subscription = false;
        	settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        	SharedPreferences.Editor pEditor = settings.edit();
        	pEditor.putBoolean("SubscriptionChecked", subscription);
        	pEditor.commit();        	
        }
        if (subscription) {
			// Runs the service at the active interval while this screen is shown.
			this.pop3Service(SpaService.activeWaitTime);
		}
		else {
			this.stopPOP3Service();
		}
	}
	/**
	 * Stores the typed text as SubID, sets the flag from whether that text is empty, and then
	 * clears the box. Saving an empty box clears the subscription and stops the service.
	 */
	public void spaSaveMySubID(View v) {
	   //first get the text from the EditText box
		this.mySubET = (EditText) this.findViewById(R.id.smsMySubIDEditTxt);
	   String mySubID = this.mySubET.getText().toString();
	   //now write the preferences to the shared preferences
	   SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   if (mySubID.length() > 0) {
		   subscription = true;
		   editor.putBoolean("SubscriptionChecked", this.subscription);
	   }
	   else {
		   subscription = false;
		   editor.putBoolean("SubscriptionChecked", this.subscription);
	   }
	   editor.putString("SubID", mySubID);
	   editor.commit();
	   //set the edittext box to empty again
	   this.mySubET.setText("");
	   this.mySubET.selectAll();
	   if (subscription) {
			this.pop3Service(SpaService.activeWaitTime);
		}
		else {
			this.stopPOP3Service();
		}
	}
	
	/**
	 * Shows the stored SubID in the label and the box and resyncs the flag. It starts the service
	 * when subscribed, but unlike the save handler it does not stop it otherwise.
	 */
	public void spaViewMySubID(View v) {
	   this.mySubET = (EditText) this.findViewById(R.id.smsMySubIDEditTxt);
	   this.secretInfoLbl = (TextView) this.findViewById(R.id.smsMySubIDLbl);
		   
		   SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   this.mySubID = settings.getString("SubID", "");
		   this.secretInfoLbl.setText("Subscriber ID:" + this.mySubID);
		   //display the sub ID
		   this.mySubET.setText(this.mySubID);
		   this.mySubET.selectAll();

		   SharedPreferences.Editor editor = settings.edit();
		   if (this.mySubID.length() > 0) {
			   subscription = true;
			   editor.putBoolean("SubscriptionChecked", this.subscription);
		   }
		   else {
			   subscription = false;
			   editor.putBoolean("SubscriptionChecked", this.subscription);
		   }
		   editor.commit();
		   if (subscription) {
				this.pop3Service(SpaService.activeWaitTime);
			}
	}
	
	/**
	 * Saves the box text as SubCd without touching the flag, so the service follows whatever
	 * subscription state was last computed.
	 */
	public void spaSaveMySubCD(View v) {
	   //first get the text from the EditText box
	   this.mySubET = (EditText) this.findViewById(R.id.smsMySubIDEditTxt);
	   this.secretInfoLbl = (TextView) this.findViewById(R.id.smsMySubIDLbl);
	   String mySubCd = this.mySubET.getText().toString();
	   //now write the preferences to the shared preferences
	   SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	   SharedPreferences.Editor editor = settings.edit();
	   editor.putString("SubCd", mySubCd);
	   editor.commit();
	   //set the edittext box to empty again
	   this.mySubET.setText("");
	   this.mySubET.selectAll();
	   if (subscription) {
			this.pop3Service(SpaService.activeWaitTime);
		}
		else {
			this.stopPOP3Service();
		}
	}
	
	/**
	 * Shows the stored SubCd in the same label and box used for the ID; it changes no state.
	 */
	public void spaViewMySubCD(View v) {
		   this.mySubET = (EditText) this.findViewById(R.id.smsMySubIDEditTxt);
		   this.secretInfoLbl = (TextView) this.findViewById(R.id.smsMySubIDLbl);
		   SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		   this.mySubCd = settings.getString("SubCd", "");
		   this.secretInfoLbl.setText("Subscriber Code:" + this.mySubCd);
		   //display the sub code
		   this.mySubET.setText(this.mySubCd);
		   this.mySubET.selectAll();
	}
	
	/**
	 * The no-argument form uses the inactive interval.
	 */
	public void pop3Service() {
		this.pop3Service(SpaService.inactiveWaitTime);
	}
	/**
	 * Opens the database only long enough to read every phone ID, then closes it with the
	 * connection handle that open returned.
	 */
	public void pop3Service(Long waitTime) {
	  	SpaTextDBConn tmpConn = this.spaDB.open(false);
	    this.pop3Service(this.spaDB.allPhoneID(), waitTime);
	    this.spaDB.close(tmpConn);
	}
	/**
	 * Stopping before starting makes the service pick up the new ID list and interval. With null
	 * or no IDs nothing happens, so a running service keeps its old settings.
	 */
	public void pop3Service(String[] ids, Long waitTime) {
		//stop and start the service to run at the proper interval
		if(ids != null && ids.length > 0) {
			this.stopService(new Intent(this, SpaService.class));
			Intent popStart = new Intent(this, SpaService.class);
			popStart.putExtra("FromId", ids);
			popStart.putExtra("WaitTime",waitTime);
		    this.startService(popStart);
		}
	}
	public void stopPOP3Service() {
		this.stopService(new Intent(getApplicationContext(), SpaService.class));
	}
	
	@Override
	public void onResume() {
		
		   super.onResume();
		   // Inflating the layout again creates fresh views, so text typed into the box is not
		   // kept across a pause.
		   setContentView(R.layout.smssecret);
	}
	
	@Override
	public void onPause() {
		   super.onPause();
		   //Service should still be running if the activity is not visible.
		   if (subscription) {
				// When subscribed, the service is restarted at the slower inactive interval
				// instead of being stopped.
				this.pop3Service(SpaService.inactiveWaitTime);
			}
			else {
				this.stopPOP3Service();
			}
	}
}
