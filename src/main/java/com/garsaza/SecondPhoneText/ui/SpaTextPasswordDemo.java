/*
 * Walks the user through a scripted, tap-driven tutorial about the password screen, using step
 * flags to decide what each button press shows next. Layout borders are shown, hidden or
 * recoloured to point at the part under discussion, and the password field is enabled only from
 * step 2 until the third wrong entry. Entries are compared with the password stored in the private
 * "AuthPrefFile" preferences: correct ones raise a dialog, while wrong ones advance the script.
 * The warning button and then the cancel button lead to the final step, after which the next
 * button closes the activity.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;

public class SpaTextPasswordDemo extends Activity {

	String TAG = "SpaTextPasswordDemo";
    private Bundle savedState;
	private SharedPreferences     settings           = null;
	private TableLayout     instHeaderTL;
	private TableLayout     instHeader2TL;
	private TableLayout     emptyWarningTL;
	private TableLayout     warningBtnTL;
	private LinearLayout    recoveryOptionsLayout;
	private TableLayout     recoveryOptionsBtnTL;
	private TableLayout     realLoginTL;

	private EditText passwordTxt;
	private TextView headerLbl;
	private Button   headerLblBtn;
	private TextView header2Lbl;
	private Button   realLoginBtn;
	private Button   warningBtn;
	private Button   cancelRecoveryBtn;
	private Button   emailPasswordBtn;
	private Button   resetPasswordBtn;
	
	/**
	 * Each flag is only ever set to true, so the script moves forward only. Each handler tests the
	 * flag of the step before its own and the flag of its own step, so taps out of order do
	 * nothing.
	 */
	private boolean step1Viewed = false;
	private boolean step2Viewed = false;
	private boolean step8Viewed = false;
	private boolean step3Viewed = false;
	private boolean step4Viewed = false;
	private boolean step5Viewed = false;
	private boolean step6Viewed = false;
	private boolean step7Viewed = false;
	
	/**
	 * Press counters that pick the dialog text. views counts taps on doNothing, and
	 * correctPasswordAttempts counts matching entries.
	 */
	private int views = 0;
	private int correctPasswordAttempts = 0;
	
	private Tracker easyTracker;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_demo);
        savedState = savedInstanceState;
 		// These preferences are read in loginBtnPressed for the stored "passwordTxt" value.
 		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        
        instHeaderTL        = (TableLayout) findViewById(R.id.authPasswordDemoHeaderInstBorder);
        instHeader2TL       = (TableLayout) findViewById(R.id.authPasswordDemoHeader2InstBorder);
        emptyWarningTL      = (TableLayout) findViewById(R.id.authPasswordDemoWarningOutlineInstBorder);
        warningBtnTL        = (TableLayout) findViewById(R.id.authPasswordDemoWarningBtnInstBorder);
        recoveryOptionsBtnTL= (TableLayout) findViewById(R.id.authPasswordDemoCancelBtnInstBorder);
        recoveryOptionsLayout=(LinearLayout)findViewById(R.id.authPasswordRecoveryDemoLayout);
        realLoginTL         = (TableLayout) findViewById(R.id.authPasswordDemoLoginBtnInstBorder);

        passwordTxt         = (EditText)    findViewById(R.id.authPasswordDemoEditTxt);
        headerLbl           = (TextView)    findViewById(R.id.authPasswordDemoHeaderLbl);
        headerLblBtn        = (Button)      findViewById(R.id.authPasswordDemoNextBtn);
        header2Lbl          = (TextView)    findViewById(R.id.authPasswordDemoHeader2Lbl);
        realLoginBtn        = (Button)      findViewById(R.id.initAuthSearchBtn);
        warningBtn          = (Button)      findViewById(R.id.authPasswordDemoWarningBtn);
        cancelRecoveryBtn   = (Button)      findViewById(R.id.authPasswordDemoCancelBtn);
        emailPasswordBtn    = (Button)      findViewById(R.id.authPasswordDemoLoginRecoverySubmitBtn);
        resetPasswordBtn    = (Button)      findViewById(R.id.authPasswordDemoResetSubmitBtn);

        easyTracker = SpaTextApp.getGaTracker(this);
        // Two events go out on every creation: a page view labelled with TAG, and a click event
        // recording that the password demo was opened.
        easyTracker.send(new HitBuilders.EventBuilder()
        					   .setCategory(SpaTextConsts.gat_PageInfo)
        					   .setAction(SpaTextConsts.gatPageView)
        					   .setLabel(TAG)
        					   .setValue(1L)
        					   .build());
        easyTracker.send(new HitBuilders.EventBuilder()
 					   .setCategory(SpaTextConsts.gat_Button)
 					   .setAction(SpaTextConsts.gat_Click)
 					   .setLabel(SpaTextConsts.gatViewPasswordDemo)
 					   .setValue(1L)
 					   .build());
        
        // This must run after the findViewById calls above, because it writes to those views.
        initSetup();
    }
    
    /**
     * Sets the starting state: only the first header is visible, the login border is black and the
     * field cannot be typed into.
     */
    private void initSetup() {
    	headerLbl.setText(getString(R.string.authPasswordDemoStep1));
		instHeader2TL.setVisibility(View.GONE);
		emptyWarningTL.setVisibility(View.GONE);
		warningBtnTL.setVisibility(View.GONE);
		recoveryOptionsLayout.setVisibility(View.GONE);
		realLoginTL.setBackgroundColor(getResources().getColor(R.color.instBlack));
		passwordTxt.setEnabled(false);    
    }
    
    /**
     * The first press shows the step 2 text and the empty-field warning. The second press enables
     * the field, swaps to the second header panel and turns the login border orange.
     */
    public void nextBtnPressed(View v) {
    	if (!step1Viewed) {
    		step1Viewed = true;
    		headerLbl.setText(getString(R.string.authPasswordDemoStep2));
    		emptyWarningTL.setVisibility(View.VISIBLE);
    	} else if (!step2Viewed) {
    		step2Viewed=true;
			passwordTxt.setEnabled(true);
			emptyWarningTL.setVisibility(View.GONE);
			header2Lbl.setText(getString(R.string.authPasswordDemoStep3));
			instHeader2TL.setVisibility(View.VISIBLE);
    		instHeaderTL.setVisibility(View.GONE);
			realLoginTL.setBackgroundColor(getResources().getColor(R.color.instOrange));
    	}

    	// This is checked after the step branches. Once cancelBtnPressed has reached step 7 and
    	// relabelled this button as done, a press finishes the activity.
    	if (step7Viewed && !step8Viewed) {
    		finish();
    	}   	
    }
    
    /**
     * Does nothing unless the script is between step 2 and step 5.
     */
    public void loginBtnPressed(View v) {
    	if ((step2Viewed)&&(!step5Viewed)) {
    		// getString returns null when no password is stored, and String.equals(null) is false,
    		// so that case follows the wrong-entry branch.
    		if (passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null))) {
    	    	correctPasswordAttempts++;
    			String title = getString(R.string.authenticateCorrectPasswordBtnTitle);
    			String msg = getString(R.string.authenticateCorrectPasswordBtnDescr);
    			// Only the fourth match gets the other text. For example, matches 1 to 3 show the
    			// normal dialog, match 4 shows the "again" dialog, and match 5 shows the normal
    			// one again.
    			if (correctPasswordAttempts == 4) {
    				title = getString(R.string.authenticateCorrectPasswordAgainBtnTitle);
    				msg = getString(R.string.authenticateCorrectPasswordAgainBtnDescr);
    			}
    	        AlertDialog ad = new AlertDialog.Builder(v.getContext())
    	        .setTitle(title)
    	        .setMessage(msg)
    	        .setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            }

    	        })
    	        .create();
    	        ad.show();
    	        // Clears the entry so the user must type the password again for the next try.
    	        passwordTxt.setText("");
    	        // keep the cleared field from matching an empty stored password
    	        if (passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null))) {
    	        	passwordTxt.setText("x");
    	        }
    		} else {
    			// Successive wrong entries advance the script: the first shows step 4, the second
    			// shows step 5, and the third shows step 6. The third also reveals the warning
    			// button and locks the field, after which the step5Viewed check shuts this whole
    			// handler.
    			if (!step3Viewed) {
    				step3Viewed = true;
    	    		header2Lbl.setText(getString(R.string.authPasswordDemoStep4));
    			} else if (!step4Viewed) {
    				step4Viewed = true;
    	    		header2Lbl.setText(getString(R.string.authPasswordDemoStep5));
    			} else if (!step5Viewed) {
    				step5Viewed = true;
    	    		header2Lbl.setText(getString(R.string.authPasswordDemoStep6));
    	    		warningBtnTL.setVisibility(View.VISIBLE);
					realLoginTL.setBackgroundColor(getResources().getColor(R.color.instBlack));
					passwordTxt.setEnabled(false);
    			}
    		}
    	}
    }
    
    /**
     * Runs once after the third wrong entry. It hides the warning button and opens the recovery
     * options panel.
     */
    public void warningBtnPressed(View v) {
    	if ((step5Viewed)&&(!step6Viewed)) {
    		step6Viewed = true;
    		header2Lbl.setText(getString(R.string.authPasswordDemoStep7));
    		warningBtnTL.setVisibility(View.GONE);
    		recoveryOptionsLayout.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Runs once after the recovery panel opens. It closes the panel, shows the warning button
     * again, returns to the first header panel with the step 8 text, and relabels the next button
     * as done.
     */
    public void cancelBtnPressed(View v) {
    	if ((step6Viewed)&&(!step7Viewed)) {
    		step7Viewed = true;
    		recoveryOptionsLayout.setVisibility(View.GONE);
    		warningBtnTL.setVisibility(View.VISIBLE);
    		headerLbl.setText(getString(R.string.authPasswordDemoStep8));
    		instHeaderTL.setVisibility(View.VISIBLE);
    		instHeader2TL.setVisibility(View.GONE);
    		headerLblBtn.setText(getString(R.string.sysDone));
    	}
    }
    
    /**
     * Handles any control wired to it. For example, presses 1 to 3 show the "wrong" dialog, press
     * 4 shows the "again" version, and press 5 onward shows the first text again.
     */
    public void doNothing(View v) {
    	views++;
		String title = getString(R.string.authenticateWrongBtnTitle);
		String msg = getString(R.string.authenticateWrongBtnDescr);
		if (views == 4) {
			title = getString(R.string.authenticateWrongAgainBtnTitle);
			msg = getString(R.string.authenticateWrongAgainBtnDescr);
		} 
        AlertDialog ad = new AlertDialog.Builder(v.getContext())
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        })
        .create();
        ad.show();
    }
    
	@Override
	public void onStop() {			
		// The activity that started this one receives RESULT_CANCELED, the only result this class
		// sets.
		super.onStop();
		// Set every time the activity stops.
		setResult(RESULT_CANCELED);
	}
}
