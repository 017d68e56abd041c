/*
 * Lets the user choose a new password and then continues into the app. The reset path accepts the
 * entry only when it is non-empty and matches the confirmation. It then stores the entry in the
 * private AuthPrefFile preferences, marks the shared account logged in, and opens the contact list
 * with an AuthStatus flag. The other path leaves for an authentication screen chosen by a boolean
 * resource, and cancel just closes. Opening the screen also sends a Google Analytics page-view
 * event tagged with TAG.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

public class SpaTextResetPassword extends Activity {
	
	EditText newPasswordTxt;
	EditText confirmPasswordTxt;
	TextView passwordMsg;
	TextView instructions;
	Button continueBtn;
	Button cancelBtn;
	Button setPwdBtn;
	/**
	 * Serves as both the analytics screen name and the event label.
	 */
	String TAG = "SpaTextResetPassword";
	
	private Tracker easyTracker;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resetpassword);
        
        // Set focus to dummy widget to not activate keyboard at start
    	EditText dummyFocus = (EditText)findViewById(R.id.resetPwdDummyFocus);
    	dummyFocus.requestFocus();		
    	
       	newPasswordTxt = (EditText) findViewById(R.id.resetPwdEditTxt);
    	confirmPasswordTxt = (EditText) findViewById(R.id.confirmResetPwdEditTxt);
    	passwordMsg = (TextView) findViewById(R.id.resetPwdEntryLbl);
    	instructions = (TextView) findViewById(R.id.resetPwdInstructions);
    	continueBtn = (Button) findViewById(R.id.resetPwdContinueBtn);
    	setPwdBtn = (Button) findViewById(R.id.resetPwdBtn);
    	
    	instructions.setText(getText(R.string.instResetPassword));       
        
        // Google Analytics Code
        SpaTextApp.getInstance();
		easyTracker = SpaTextApp.getGaTracker(getApplicationContext());

		easyTracker.setScreenName(TAG);
		easyTracker.send(new HitBuilders.EventBuilder()
				.setCategory(SpaTextConsts.gat_PageInfo)
				.setAction(SpaTextConsts.gatPageView)
				.setLabel(TAG)
				.setValue(1L)
				.build()
				);	
		
		// End Google Analytics Code

    }

    public void spaResetVerify(View v) {
    	SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
  	
    	// Both fields must match exactly and the new one must be non-empty: "abc"/"abc" is saved,
    	// while ""/"" or "abc"/"abd" falls through to the failure message.
    	if  (newPasswordTxt.getText().length() > 0 && newPasswordTxt.getText().toString().
    			equals(confirmPasswordTxt.getText().toString())) {
    		   		
    		editor.putString("passwordTxt", newPasswordTxt.getText().toString());
    		// commit writes synchronously, so the new value is stored before this activity hands
    		// off and finishes below.
    		editor.commit();
            
            // The password is escaped because the message goes through Html.fromHtml; a value like
            // a<b would otherwise be read as markup rather than shown.
            String msg = getString(R.string.instResetPasswordSetMsg) + 
            		" <b>"+ TextUtils.htmlEncode(newPasswordTxt.getText().toString()) + "</b>";

    		SpaUserAccount mSpaUserAccount = SpaTextApp.getSpaUserAccount();  
    		mSpaUserAccount.setLoggedIn(true);
    		passwordMsg.setText(Html.fromHtml(msg));
    		continueBtn.setClickable(true);
    		setPwdBtn.setClickable(false);
    		newPasswordTxt.setEnabled(false);
    		confirmPasswordTxt.setEnabled(false);
    		
    		Intent authIntent = new Intent(this, ActContactList.class);
    		// Carries the success state to ActContactList under the key AuthStatus.
    		authIntent.putExtra("AuthStatus", true);
    		startActivity(authIntent);
    		finish();
    		
    	} else {	
    		
    		String msg = "<b>"+getString(R.string.instResetPasswordSetFailed)+"</b>";;
    		passwordMsg.setText(Html.fromHtml(msg));
    		
		} 
    }
     	
public void spaSetVerify(View v) {

    // The showInstructions resource picks the destination: the initial authentication screen when
    // true, the regular one when false. Either way RESULT_OK is returned and this screen closes.
    if (getResources().getBoolean(R.bool.showInstructions)) {
    	try {
    		Intent initAuthIntent = new Intent(this, SpaTextInitAuthenticate.class);
    		startActivity(initAuthIntent);
    		setResult(RESULT_OK);
    		finish();
    	} catch(Exception e) { 
    	e.printStackTrace();
    	}
    } else {
    	Intent authIntent = new Intent(this, SpaTextAuthenticate.class);
		startActivity(authIntent);
		setResult(RESULT_OK);
		finish();	
    }
    	
    }

public void spaCancel(View v) {
  	// Do nothing and return
	
	finish();

}

}
