/*
 * Runs the screen where the user changes the stored password and sets up two optional features: a
 * decoy login button, and password recovery by email or by a question and answer. Every option is
 * read from and written to the private preferences file "AuthPrefFile", and most checkboxes and
 * text fields commit their value through one shared editor the moment they change. The screen has
 * three panels: password change, decoy setup and recovery setup. Opening one panel collapses the
 * other two, and each feature has a Setup, Show and Hide method that rebuilds its widgets from the
 * stored preferences. A password change is a fixed sequence: verify the old password, enter the
 * new one, confirm it, then save. onStop reconciles the recovery flags and the recovery email
 * before the screen closes.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

/**
 * Activity backing R.layout.password. The public methods that take a View have the signature used
 * by layout click handlers, and each one moves the screen to a different panel or step.
 */
public class SpaTextPassword extends Activity {
	
	// TAG used for debug messages
	private String TAG = "SpaTextPassword";

    /**
     * Holds this activity so that anonymous listeners and dialog builders have a Context to use in
     * place of their own `this`.
     */
    private Context spaContext;
    
    /**
     * Widget references are looked up once in onCreate, and looked up again whenever onCreate
     * reruns after a configuration change.
     */
    private CheckBox realLoginButtonInvisibleChk;
    private CheckBox decoyLoginChk;
    private CheckBox passwordRecoveryOptionsChk;
    private CheckBox passwordRecoveryEmailChk;
    private CheckBox passwordRecoveryResetChk;
    private Button changePasswordBtn;
    private Button decoyLoginOptionsSetupBtn;
    private LinearLayout decoyButtonSetupLayout;
    private LinearLayout setPasswordLayout;
    private LinearLayout oldPasswordLayout;
    private EditText oldPasswordTxt;
    private Button oldPasswordBtn;
    private TextView passwordNewTxt;
    private EditText newPasswordTxt;
    private Button newPasswordBtn;
    private Button cancelBtn;
    private TextView passwordConfirmTxt;
    private EditText confirmPasswordTxt;
    private Button confirmPasswordBtn;
    private Button backBtn;
    private Button passwordRecoveryOptionsSetupBtn;
    private LinearLayout passwordRecoveryOptionsLayout;
    private LinearLayout passwordRecoveryEmailLayout;
    private EditText passwordRecoveryEmailTxt;
    private EditText passwordRecoveryEmailConfirmTxt;
    private TextView passwordRecoveryEmailNotConfirmedTxt;
    private ImageView passwordRecoveryEmailNotConfirmedImg;
    private Button passwordRecoveryEmailSaveBtn;
    private LinearLayout passwordRecoveryResetLayout;
    private EditText passwordRecoveryResetQuestionTxt;
    private EditText passwordRecoveryResetAnsswerTxt;
    private Button passwordRecoveryDoneBtn;
    private RadioButton decoyLoginRadio1;
    private RadioButton decoyLoginRadio2;
    private EditText decoyLoginButtonTxt;
    /**
     * Taken from SpaTextApp in onCreate. Its updateAuthActivity() is called from the menu, the
     * password-step handlers, touch events and every user interaction.
     */
    private SpaUserAccount mSpaUserAccount;
    private EditText decoyLoginButtonWebsiteTxt;
    private EditText realLoginButtonTxt;

    /**
     * Used only by helpDialog to inflate the help view.
     */
    private LayoutInflater mInflater;

    /**
     * Private preferences file "AuthPrefFile". Every checkbox, radio button and text field on the
     * screen is initialised from it.
     */
    private SharedPreferences settings;
	/**
	 * A single editor shared by all listeners. Every put is followed by commit(), so each change
	 * is saved at once and later reads through settings see it.
	 */
	private SharedPreferences.Editor edit;

	/**
	 * Kept so that onConfigurationChanged can run onCreate again with the same bundle.
	 */
	private Bundle savedState;

	/**
	 * The recovery email as stored when onCreate ran. It is taken before any watcher can overwrite
	 * that key, and onStop writes it back if the two email fields disagree.
	 */
	private String oldEmail;
	private boolean oldEmailRecoveryEnabled;

	/**
	 * Analytics tracker set at the end of onCreate. onDestroy checks it for null before sending
	 * events.
	 */
	private Tracker easyTracker;

	/**
	 * Inflates password_menu. Returning true makes the menu show.
	 */
	@Override  
	public boolean onCreateOptionsMenu(Menu menu1) {  
		// Event notification

        mSpaUserAccount.updateAuthActivity();

		// Inflate the menu from xml.  
		MenuInflater menuInfl = getMenuInflater();  
		menuInfl.inflate(R.menu.password_menu, menu1);  
		return true;

	}

	/**
	 * Only the passwordHelp item is handled here. Any other item returns false so the default menu
	 * handling can proceed.
	 */
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) {  

		// Event notification

        mSpaUserAccount.updateAuthActivity();

                                    
		// Handle item selection  
		switch (item.getItemId()) {  
		case R.id.passwordHelp:  
			helpDialog();
			return true;
		default:  
			return false;  
		}  
	}

	/**
	 * The order of steps matters. Preferences are opened before the two Setup calls read them, and
	 * those calls run before any listener is attached, so their setChecked and setText calls do
	 * not write back to preferences or open panels.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.password);

		// Stored for onConfigurationChanged, which passes it back into this method.
		savedState = savedInstanceState;
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();

        spaContext = this;
        
        // Initialize
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);



		// MODE_PRIVATE keeps the file readable only by this app. The same key names are used
		// throughout this class.
		settings = getSharedPreferences("AuthPrefFile",MODE_PRIVATE);
	    edit = settings.edit();

	    // Snapshot used by onStop to restore the email. An empty string means no email was stored.
	    oldEmail = settings.getString("passwordRecoveryEmail","");
	    oldEmailRecoveryEnabled = settings.getBoolean("passwordRecoveryEmailEnabled",false);

	    // Initialize login Decoy options...
	    
	    decoyLoginChk = (CheckBox)findViewById(R.id.passwordLoginDecoyButtonSetupCheckBox);
	    decoyLoginOptionsSetupBtn = (Button)findViewById(R.id.setupLoginDecoyButtonSetupBtn);
	    decoyButtonSetupLayout = (LinearLayout) findViewById(R.id.passwordLoginDecoyButttonSetupLayout);
	    decoyLoginButtonTxt = (EditText)findViewById(R.id.passwordLoginDecoyLoginButtonEditTxt);
	    decoyLoginButtonWebsiteTxt = (EditText)findViewById(R.id.passwordLoginDecoyLoginButtonGotoEditTxt);
	    realLoginButtonTxt = (EditText)findViewById(R.id.passwordLoginRealLoginButtonEditTxt);
	    realLoginButtonInvisibleChk = (CheckBox)findViewById(R.id.passwordLoginRealLoginButtonInvisibleEnabledChk);
	    decoyLoginRadio1 = (RadioButton)findViewById(R.id.passwordLoginDecoyGotoOptionRadio1);
	    decoyLoginRadio2 = (RadioButton)findViewById(R.id.passwordLoginDecoyGotoOptionRadio2);
	    
	    // Initialize button click
	    
	    changePasswordBtn = (Button)findViewById(R.id.passwordLoginChangePasswordBtn);

	    // Initialize other password fields

	    
	    oldPasswordTxt = (EditText)findViewById(R.id.passwordLoginOldPasswordEditTxt);
	    oldPasswordBtn = (Button)findViewById(R.id.passwordLoginCurrentPasswordVerifyBtn);
	    oldPasswordLayout = (LinearLayout) findViewById(R.id.passwordLoginOldPasswordLayout);
	    setPasswordLayout = (LinearLayout) findViewById(R.id.passwordLoginSetPasswordLayout);
	    passwordNewTxt = (TextView)findViewById(R.id.passwordLoginNewPasswordLbl);
	    newPasswordTxt = (EditText)findViewById(R.id.passwordLoginNewPasswordEditTxt);
	    newPasswordBtn = (Button)findViewById(R.id.passwordLoginNewPasswordNextBtn);
	    cancelBtn = (Button)findViewById(R.id.passwordLoginNewPasswordCancelBtn);
	    passwordConfirmTxt = (TextView)findViewById(R.id.passwordLoginConfirmNewPasswordLbl);
	    confirmPasswordTxt = (EditText)findViewById(R.id.passwordLoginConfirmNewPasswordEditTxt);
	    confirmPasswordBtn = (Button)findViewById(R.id.passwordLoginConfirmPasswordSaveChangeBtn);
	    backBtn = (Button)findViewById(R.id.passwordLoginConfirmPasswordCancelBtn);
	    
	    // Initialize Password Recovery Options
	    
	    passwordRecoveryOptionsChk = (CheckBox)findViewById(R.id.passwordLoginSetupPasswordRecoveryCheckBox);
	    passwordRecoveryOptionsSetupBtn = (Button)findViewById(R.id.passwordLoginSetupPasswordRecoveryBtn);
	    passwordRecoveryOptionsLayout =  (LinearLayout) findViewById(R.id.passwordLoginPasswordRecoverySetupLayout);
	    passwordRecoveryEmailChk = (CheckBox)findViewById(R.id.passwordLoginPasswordRecoveryEmailEnabledChk);
	    passwordRecoveryEmailLayout =  (LinearLayout) findViewById(R.id.passwordLoginPasswordRecoveryEmailLayout);
	    passwordRecoveryEmailTxt = (EditText)findViewById(R.id.passwordLoginPasswordRecoveryEmailEditTxt);
	    passwordRecoveryEmailConfirmTxt = (EditText)findViewById(R.id.passwordLoginPasswordRecoveryEmailConfirmEditTxt);
	    passwordRecoveryEmailNotConfirmedTxt = (TextView)findViewById(R.id.passwordLoginPasswordRecoveryEmailNoMatchLbl);
	    passwordRecoveryEmailNotConfirmedImg = (ImageView)findViewById(R.id.passwordLoginPasswordRecoveryEmailNoMatchImg);
	    passwordRecoveryEmailSaveBtn = (Button)findViewById(R.id.passwordLoginRecoveryEmailSaveChangeBtn);
	    passwordRecoveryDoneBtn = (Button)findViewById(R.id.passwordLoginSetupPasswordRecoveryDoneBtn);

	    passwordRecoveryResetChk = (CheckBox)findViewById(R.id.passwordLoginSecurityQuestionEnabledChk);
	    passwordRecoveryResetLayout =  (LinearLayout) findViewById(R.id.passwordLoginSecurityQuestionLayout);

	    passwordRecoveryResetQuestionTxt = (EditText)findViewById(R.id.passwordLoginConfirmNewSecurityQuestionEditTxt);
	    passwordRecoveryResetAnsswerTxt = (EditText)findViewById(R.id.passwordLoginConfirmNewAnswerEditTxt);

	    // Initialize visibility
	    
	    oldPasswordLayout.setVisibility(View.GONE);
	    setPasswordLayout.setVisibility(View.GONE);
	    passwordNewTxt.setVisibility(View.GONE);
	    newPasswordTxt.setEnabled(false);
	    newPasswordTxt.setVisibility(View.GONE);
	    newPasswordBtn.setEnabled(false);
	    newPasswordBtn.setVisibility(View.GONE);
	    cancelBtn.setEnabled(false);
	    cancelBtn.setVisibility(View.GONE);
	    passwordConfirmTxt.setVisibility(View.GONE);
	    confirmPasswordTxt.setEnabled(false);
	    confirmPasswordTxt.setVisibility(View.GONE);
	    confirmPasswordBtn.setEnabled(false);
	    confirmPasswordBtn.setVisibility(View.GONE);
	    backBtn.setEnabled(false);
	    backBtn.setVisibility(View.GONE);
	    
		// Puts both optional panels in their collapsed state before the listeners below exist, so
		// that setting the checkboxes from preferences has no side effects.
		passwordRecoveryOptionsSetup();
		decoyLoginOptionsSetup();	
	    
	    // Closes the password and recovery panels, so only one panel is open at a time. It then
	    // stores the flag and opens or collapses the decoy panel. Calling setChecked with the
	    // value the box already has does not fire this listener again.
	    decoyLoginChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	        	setPasswordLayout.setVisibility(View.GONE);
	        	passwordRecoveryOptionsHide();

	    		edit.putBoolean("decoyLoginButtonEnabled", isChecked);
	    		edit.commit();
	        	
	            decoyLoginChk.setChecked(isChecked);
	            if (isChecked) {
	            	decoyLoginOptionsShow();
	            } else {
	            	decoyLoginOptionsHide();
	            }
	        }
	    });
	    
	    // Stores the flag. Only when it is turned on does it launch SpaTextAuthenticateDemo with
	    // the extra "DemoInvisible" set. Turning it off only saves the value.
	    realLoginButtonInvisibleChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    		edit.putBoolean("realLoginButtonInvisible", isChecked);
	    		edit.commit();

	            realLoginButtonInvisibleChk.setChecked(isChecked);
	            if (isChecked) {
					// kick off demo app...
					
					Intent authIntent = new Intent(spaContext, SpaTextAuthenticateDemo.class);
					authIntent.putExtra("AuthStatus", true);
					authIntent.putExtra("DemoInvisible", true);
					startActivityForResult(authIntent, SpaTextConsts.DECOY_LOGIN_DEMO);
	            }
	        }
	    });

	    // Writes the two destination keys as opposites so they never both read true. Example: if
	    // the user checks radio 1 while radio 2 is checked, this stores TextMessages=true and
	    // Website=false, then unchecks radio 2. Radio 2's listener then runs with false and writes
	    // the same two values again.
	    decoyLoginRadio1.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	    		edit.putBoolean("decoyLoginGotoTextMessages", isChecked);
	    		edit.putBoolean("decoyLoginGotoWebsite", !isChecked);
	    		edit.commit();
	    		if ( decoyLoginRadio2.isChecked() && isChecked ) {
	    			decoyLoginRadio2.setChecked(!isChecked);
	    		}
	        }
	    });

	    // Mirror of the radio 1 listener. Checking radio 2 stores Website=true and
	    // TextMessages=false, then clears radio 1 if it is still checked.
	    decoyLoginRadio2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	    		edit.putBoolean("decoyLoginGotoTextMessages", !isChecked);
	    		edit.putBoolean("decoyLoginGotoWebsite", isChecked);
	    		edit.commit();
	    		if ( decoyLoginRadio1.isChecked() && isChecked ) {
	    			decoyLoginRadio1.setChecked(!isChecked);
	    		}
	        }
	    });

	    // Saves the decoy button label on every edit. It reads the field itself rather than the
	    // Editable argument, and both hold the same text here.
	    decoyLoginButtonTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("decoyLoginButtonTxt", decoyLoginButtonTxt.getText().toString());
				edit.commit();
				
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	});

	    // Saves the website location for the decoy button on every edit.
	    decoyLoginButtonWebsiteTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("decoyLoginWebLoc", decoyLoginButtonWebsiteTxt.getText().toString());
				edit.commit();
				
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });

	    // Saves the label shown on the real login button on every edit.
	    realLoginButtonTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("realLoginButtonTxt", realLoginButtonTxt.getText().toString());
				edit.commit();
				
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });

	    // Mirror of the decoy checkbox listener. It closes the password and decoy panels, stores
	    // "passwordRecoveryEnabled", then opens or collapses the recovery panel.
	    passwordRecoveryOptionsChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	        	setPasswordLayout.setVisibility(View.GONE);
	        	decoyLoginOptionsHide();

	    		edit.putBoolean("passwordRecoveryEnabled", isChecked);
	    		edit.commit();

	            passwordRecoveryOptionsChk.setChecked(isChecked);
	            if (isChecked) {
	            	passwordRecoveryOptionsShow();
	            } else {
	            	passwordRecoveryOptionsHide();
	            }

	        }
	    });


	    // Stores the flag first, because passwordEmailOptionsSetup reads it back from preferences
	    // to decide whether the email layout is shown. The two email fields are then enabled to
	    // match the new state.
	    passwordRecoveryEmailChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	
	    		edit.putBoolean("passwordRecoveryEmailEnabled", isChecked);
	    		edit.commit();

	            passwordRecoveryEmailChk.setChecked(isChecked);

	         	passwordEmailOptionsSetup();

	        	passwordRecoveryEmailTxt.setEnabled(isChecked);
	        	passwordRecoveryEmailConfirmTxt.setEnabled(isChecked);
	        }
	    });

	    // Stores the email on every keystroke, then updates the match indicator. Example: email
	    // "a@b" with confirm "" shows the warning and hides the Save and Done buttons. Email "a@b"
	    // with confirm "a@b" hides the warning and shows both buttons. When both fields are empty,
	    // the warning and Save button are removed from the layout and the email checkbox is
	    // cleared, which runs its listener and stores "passwordRecoveryEmailEnabled" as false. The
	    // Done button stays invisible from the else branch.
	    passwordRecoveryEmailTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("passwordRecoveryEmail", passwordRecoveryEmailTxt.getText().toString());
				edit.commit();
				
				if ( passwordRecoveryEmailTxt.getText().toString().length() > 0  && passwordRecoveryEmailTxt.getText().toString().equals( passwordRecoveryEmailConfirmTxt.getText().toString() ) ) {
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.INVISIBLE);
			    	passwordRecoveryEmailNotConfirmedImg.setVisibility(View.INVISIBLE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.VISIBLE);
			    	passwordRecoveryDoneBtn.setVisibility(View.VISIBLE);
				} else {
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.VISIBLE);
			    	passwordRecoveryEmailNotConfirmedImg.setVisibility(View.VISIBLE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.INVISIBLE);
			    	passwordRecoveryDoneBtn.setVisibility(View.INVISIBLE);
				}

				if ( passwordRecoveryEmailTxt.getText().toString().length() == 0 &&  passwordRecoveryEmailConfirmTxt.getText().toString().length() == 0 ) {
			        passwordRecoveryEmailNotConfirmedImg.setVisibility(View.GONE);
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.GONE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.GONE);
	        		passwordRecoveryEmailChk.setChecked(false);
				}


	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });

	    // Same match logic as the email watcher, so typing in either field refreshes the
	    // indicator. The only difference is that this one stores the confirmation under
	    // "passwordRecoveryEmailConfirm".
	    passwordRecoveryEmailConfirmTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("passwordRecoveryEmailConfirm", passwordRecoveryEmailConfirmTxt.getText().toString());
				edit.commit();
				
				if ( passwordRecoveryEmailTxt.getText().toString().length() > 0  && passwordRecoveryEmailTxt.getText().toString().equals( passwordRecoveryEmailConfirmTxt.getText().toString() ) ) {
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.INVISIBLE);
			    	passwordRecoveryEmailNotConfirmedImg.setVisibility(View.INVISIBLE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.VISIBLE);
			    	passwordRecoveryDoneBtn.setVisibility(View.VISIBLE);
				} else {
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.VISIBLE);
			    	passwordRecoveryEmailNotConfirmedImg.setVisibility(View.VISIBLE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.INVISIBLE);
			    	passwordRecoveryDoneBtn.setVisibility(View.INVISIBLE);
				}

				if ( passwordRecoveryEmailTxt.getText().toString().length() == 0 &&  passwordRecoveryEmailConfirmTxt.getText().toString().length() == 0 ) {
			        passwordRecoveryEmailNotConfirmedImg.setVisibility(View.GONE);
			    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.GONE);
			    	passwordRecoveryEmailSaveBtn.setVisibility(View.GONE);
	        		passwordRecoveryEmailChk.setChecked(false);
				}



	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });

	    // Stores the flag, then passwordResetOptionsSetup reads it back to show or hide the
	    // question layout and reload both fields.
	    passwordRecoveryResetChk.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	    		edit.putBoolean("passwordRecoveryResetEnabled", isChecked);
	    		edit.commit();

	    		passwordRecoveryResetChk.setChecked(isChecked);

	         	passwordResetOptionsSetup();

	        }
	    });

	    // Saves the security question on every edit.
	    passwordRecoveryResetQuestionTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("passwordRecoveryResetQuestion", passwordRecoveryResetQuestionTxt.getText().toString());
				edit.commit();
				
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });

	    // Saves the answer on every edit, under the key "passwordRecoveryResetAnswer".
	    passwordRecoveryResetAnsswerTxt.addTextChangedListener(new TextWatcher() {
	    	
	        public void afterTextChanged(Editable s) {

				edit.putString("passwordRecoveryResetAnswer", passwordRecoveryResetAnsswerTxt.getText().toString());
				edit.commit();
				
	        }
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        	
	        }
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	
	        }
	    });
	    
		SpaTextApp.getInstance();
	    // Sets the tracker's screen name to TAG and sends one page-view event with value 1 each
	    // time onCreate runs, including reruns after a configuration change.
	    easyTracker = SpaTextApp.getGaTracker(getApplicationContext());
	    easyTracker.setScreenName(TAG);
	     
	    easyTracker.send(new HitBuilders.EventBuilder()
        .setCategory(SpaTextConsts.gat_PageInfo)
        .setAction(SpaTextConsts.gatPageView)
        .setLabel(TAG).setValue(1)
        .build());

		
	} // end of onCreate

	/**
	 * Closes the options menu first, then shows the passwordHelp string resource rendered from
	 * HTML inside the helpview layout. The Done button only cancels the dialog.
	 */
	public void helpDialog() {
	      // Event notification
	      
          mSpaUserAccount.updateAuthActivity();

	      closeOptionsMenu();
	      View helpTextView;
	      TextView helpText;
	      helpTextView = mInflater.inflate(R.layout.helpview, null);
	      helpText = (TextView) helpTextView.findViewById(R.id.helptext);
	      helpText.setText(Html.fromHtml(getText(R.string.passwordHelp).toString()));
	      AlertDialog ad = new AlertDialog.Builder(spaContext)
	            .setTitle(R.string.passwordHelpHeader)
	            .setView(helpTextView)
	            .setNeutralButton(getString(R.string.sysDone),
	                  new DialogInterface.OnClickListener() {
	                     public void onClick(DialogInterface dialog,
	                           int which) {
	                        dialog.cancel();
	                     }
	                  })
	            .create();
	      ad.show();
	} // end of helpDialog
    
	/**
	 * Launches the decoy login demo with request code DECOY_LOGIN_DEMO. Unlike the
	 * invisible-button listener, it does not add the "DemoInvisible" extra.
	 */
	public void passwordLoginPreviewDecoyLoginChange(View v) {
		
		Intent authIntent = new Intent(this, SpaTextAuthenticateDemo.class);
		authIntent.putExtra("AuthStatus", true);
		startActivityForResult(authIntent, SpaTextConsts.DECOY_LOGIN_DEMO);
		
	}

	/**
	 * Collapsed state for the decoy feature. When the feature is enabled, the Setup button is
	 * shown and the hidden fields are filled from preferences. The defaults are "Login" for the
	 * decoy label, "Update\nSubscription" for the real label, the hint string for the website, and
	 * text messages as the destination. When it is disabled, both the Setup button and the layout
	 * are removed.
	 */
	private void decoyLoginOptionsSetup() {
		
		if ( settings.getBoolean("decoyLoginButtonEnabled", false)  == true ) {
			
        	decoyLoginChk.setChecked(true);
        	decoyButtonSetupLayout.setVisibility(View.GONE);
        	decoyLoginOptionsSetupBtn.setVisibility(View.VISIBLE);

        	realLoginButtonInvisibleChk.setChecked(settings.getBoolean("realLoginButtonInvisible", false));
	       decoyLoginRadio1.setChecked(settings.getBoolean("decoyLoginGotoTextMessages", true));
		   decoyLoginRadio2.setChecked(settings.getBoolean("decoyLoginGotoWebsite", false));
		   decoyLoginButtonWebsiteTxt.setText(settings.getString("decoyLoginWebLoc", getString(R.string.passwordLoginDecoyLoginButtonGotoEditTxtHint)));

		   decoyLoginButtonTxt.setText(settings.getString("decoyLoginButtonTxt", "Login"));
		   realLoginButtonTxt.setText(settings.getString("realLoginButtonTxt", "Update\nSubscription"));

        	
		} else {
	        decoyLoginChk.setChecked(false);
	        decoyLoginOptionsSetupBtn.setVisibility(View.GONE);
        	decoyButtonSetupLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Opens the decoy panel and reloads every decoy field from preferences. When called after
	 * onCreate, the setText calls run the watchers, which store the same values again.
	 */
	private void decoyLoginOptionsShow() {

        decoyLoginChk.setChecked(true);
        decoyButtonSetupLayout.setVisibility(View.VISIBLE);
        decoyLoginOptionsSetupBtn.setVisibility(View.GONE);
        realLoginButtonInvisibleChk.setChecked(settings.getBoolean("realLoginButtonInvisible", false));
		   realLoginButtonTxt.setText(settings.getString("realLoginButtonTxt", "Update\nSubscription"));
		   decoyLoginRadio1.setChecked(settings.getBoolean("decoyLoginGotoTextMessages", true));
		   decoyLoginRadio2.setChecked(settings.getBoolean("decoyLoginGotoWebsite", false));
		   decoyLoginButtonWebsiteTxt.setText(settings.getString("decoyLoginWebLoc", getString(R.string.passwordLoginDecoyLoginButtonGotoEditTxtHint)));

		   decoyLoginButtonTxt.setText(settings.getString("decoyLoginButtonTxt", "Login"));

	}

	/**
	 * Collapses the decoy panel. The Setup button is shown only if the feature is stored as
	 * enabled, and the checkbox is reset to the stored flag.
	 */
	private void decoyLoginOptionsHide() {
    	
		if ( settings.getBoolean("decoyLoginButtonEnabled", false) == true ) {
        	decoyLoginChk.setChecked(true);
        	decoyLoginOptionsSetupBtn.setVisibility(View.VISIBLE);
		} else {
	        decoyLoginChk.setChecked(false);
	        decoyLoginOptionsSetupBtn.setVisibility(View.GONE);
		}

    	decoyButtonSetupLayout.setVisibility(View.GONE);
	}

	/**
	 * Click handler for the decoy Setup button. It closes the other two panels before opening this
	 * one.
	 */
	public void decoyLoginChange(View v) {
		
		Log.i(TAG,"decoyLoginChange");
			
		setPasswordLayout.setVisibility(View.GONE);
	    passwordRecoveryOptionsHide();
	    		
		decoyLoginOptionsShow();

		Log.i(TAG,"decoyLoginChange done");

	}

	/**
	 * Hides the mismatch warning and the Save button, commits both email fields, and shows a toast
	 * ending with the saved address. It does not compare the fields itself; the watchers show the
	 * Save button only when the two fields match.
	 */
	public void passwordRecoveryEmailSave(View v) {
		
    	passwordRecoveryEmailNotConfirmedImg.setVisibility(View.GONE);
    	passwordRecoveryEmailNotConfirmedTxt.setVisibility(View.GONE);
    	passwordRecoveryEmailSaveBtn.setVisibility(View.GONE);

    	edit.putString("passwordRecoveryEmail", passwordRecoveryEmailTxt.getText().toString());
		edit.commit();
        
		edit.putString("passwordRecoveryEmailConfirm", passwordRecoveryEmailConfirmTxt.getText().toString());
		edit.commit();

    	Toast.makeText(this, getString(R.string.passwordLoginPasswordRecoveryEmailSavedTxt) +  passwordRecoveryEmailTxt.getText().toString() , Toast.LENGTH_LONG).show();
		return;
		
	}

	/**
	 * First step of a password change. It reveals the old-password and set-password layouts and
	 * collapses both option panels.
	 */
	public void changePassword(View v) {
		
		// Go to the password change first screen
		
	    oldPasswordLayout.setVisibility(View.VISIBLE);
	    setPasswordLayout.setVisibility(View.VISIBLE);
		passwordRecoveryOptionsHide();
	    decoyLoginOptionsHide();
	    
		return;
    } // end of changePassword

	/**
	 * Compares the typed text with the stored "passwordTxt", which defaults to "". If no password
	 * is stored, an empty entry therefore matches. On a match, the old field and its button are
	 * locked and the new-password step is shown. Otherwise a dialog that cannot be cancelled
	 * reports the error, and its OK button does nothing further.
	 */
	public void spaOldPasswordConfirm(View v) {

		  // Event notification
    	  
          mSpaUserAccount.updateAuthActivity();

		if (oldPasswordTxt.getText().toString().equals(settings.getString("passwordTxt", ""))) {
			// Password was correct
			oldPasswordTxt.setEnabled(false);
			oldPasswordBtn.setEnabled(false);
			newPasswordTxt.setEnabled(true);
			newPasswordTxt.setVisibility(View.VISIBLE);
			newPasswordTxt.requestFocus();
			newPasswordBtn.setEnabled(true);
			newPasswordBtn.setVisibility(View.VISIBLE);
			passwordNewTxt.setVisibility(View.VISIBLE);
			cancelBtn.setEnabled(true);
			cancelBtn.setVisibility(View.VISIBLE);
		} else {
			AlertDialog alert = new AlertDialog.Builder(spaContext)
			.setTitle(getString(R.string.passwordLoginOldPasswordErrTitleTxt))
			.setMessage(getString(R.string.passwordLoginOldPasswordErrDescrTxt))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.sysOK),
					new DialogInterface.OnClickListener() {
				public void onClick(
						DialogInterface dialog,
						int id) {
				}
			})
			.create();
			alert.show();
		}
	} // end of spaOldPasswordConfirm

	/**
	 * Moves on to the confirm step without checking the new password. Its length and the match are
	 * checked only in spaPasswordChange.
	 */
	public void passwordNewCheck(View v) {

		// Event notification
    	  
          mSpaUserAccount.updateAuthActivity();

          newPasswordTxt.setEnabled(false);
		newPasswordBtn.setEnabled(false);
		confirmPasswordTxt.setEnabled(true);
		confirmPasswordTxt.setVisibility(View.VISIBLE);
		confirmPasswordTxt.requestFocus();
		confirmPasswordBtn.setEnabled(true);
		confirmPasswordBtn.setVisibility(View.VISIBLE);
		passwordConfirmTxt.setVisibility(View.VISIBLE);
		backBtn.setEnabled(true);
		backBtn.setVisibility(View.VISIBLE);
	} // end of passwordNewCheck

	/**
	 * Goes back one step. It re-enables the new-password field and button and disables the confirm
	 * controls, which stay visible.
	 */
	public void passwordCancelPrevious(View v) {
		
		// Event notification
    	  
          mSpaUserAccount.updateAuthActivity();

          newPasswordTxt.setEnabled(true);
		newPasswordTxt.requestFocus();
		newPasswordBtn.setEnabled(true);
		confirmPasswordTxt.setEnabled(false);
		confirmPasswordBtn.setEnabled(false);
		backBtn.setEnabled(false);
	} // end of passwordCancelPrevious

	/**
	 * Launches SpaTextPasswordDemo with request code PASSWORD_RECOVERY_DEMO to preview recovery.
	 */
	public void passwordRecoveryOptionsPreview(View v) {

		
		Intent authIntent = new Intent(this, SpaTextPasswordDemo.class);
		authIntent.putExtra("AuthStatus", true);
		startActivityForResult(authIntent, SpaTextConsts.PASSWORD_RECOVERY_DEMO);
		
	}

	/**
	 * Click handler for the recovery Setup button. It closes the password and decoy panels, then
	 * opens the recovery panel.
	 */
	public void setupPasswordRecoveryOptions(View v) {

		 setPasswordLayout.setVisibility(View.GONE);
		    decoyLoginOptionsHide();

		passwordRecoveryOptionsShow();	
		
	}
	
	/**
	 * Click handler for the recovery Done button. It collapses the recovery panel using the
	 * normalising Setup path, not Hide.
	 */
	public void setupPasswordRecoveryDone(View v) {

		 setPasswordLayout.setVisibility(View.GONE);
		    decoyLoginOptionsHide();
		    
		passwordRecoveryOptionsSetup();	
		
	}


	/**
	 * First clears the master flag if it is on while both the email and question options are off.
	 * Example: Enabled=true, Email=false, Reset=false results in Enabled=false, so the Setup
	 * button becomes invisible. It then collapses the panel and both sub-sections.
	 */
	private void passwordRecoveryOptionsSetup() {
		
		if ( settings.getBoolean("passwordRecoveryEmailEnabled", false) == false && settings.getBoolean("passwordRecoveryResetEnabled", false) == false && settings.getBoolean("passwordRecoveryEnabled", false) ) {
				edit.putBoolean("passwordRecoveryEnabled", false );
				edit.commit();
		}

		if ( settings.getBoolean("passwordRecoveryEnabled", false) == true ) {
			
    		passwordRecoveryOptionsChk.setChecked(true);

			passwordRecoveryOptionsSetupBtn.setVisibility(View.VISIBLE);
			
		} else {
			  passwordRecoveryOptionsSetupBtn.setVisibility(View.INVISIBLE);
			  passwordRecoveryOptionsChk.setChecked(false);
		}

		  passwordEmailOptionsHide();
		    passwordResetOptionsHide();
		
		  passwordRecoveryOptionsLayout.setVisibility(View.GONE);
		
	}
	
	
	/**
	 * Opens the recovery panel with both sub-sections visible and hides the Setup button while the
	 * panel is open. The checkbox is reset to the stored master flag.
	 */
	private void passwordRecoveryOptionsShow() {
		
		if ( settings.getBoolean("passwordRecoveryEnabled", false) == true ) {
			
    		passwordRecoveryOptionsChk.setChecked(true);

			
		  } else {
			  passwordRecoveryOptionsChk.setChecked(false);

			}


		    passwordEmailOptionsShow();
		    passwordResetOptionsShow();

		    
			passwordRecoveryOptionsLayout.setVisibility(View.VISIBLE);
			
			passwordRecoveryOptionsSetupBtn.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Collapses the recovery panel. The Setup button is kept in the layout but stays invisible
	 * unless the master flag is stored as true.
	 */
	private void passwordRecoveryOptionsHide() {
		
		
		if ( settings.getBoolean("passwordRecoveryEnabled", false) == true ) {
			
			passwordRecoveryOptionsSetupBtn.setVisibility(View.VISIBLE);

			passwordRecoveryOptionsChk.setChecked(true);
			
		  } else {
			  passwordRecoveryOptionsSetupBtn.setVisibility(View.INVISIBLE);
			  passwordRecoveryOptionsChk.setChecked(false);

			}
		    passwordEmailOptionsHide();
		    passwordResetOptionsHide();
		    
			passwordRecoveryOptionsLayout.setVisibility(View.GONE);
		
	}

	/**
	 * The email layout is shown only when the email option is stored as enabled. The fields are
	 * overwritten only when a non-empty value is stored, so an empty stored value leaves the
	 * current text in place. When this runs after the watchers are attached, the setText calls run
	 * them, which can show the Save button again right after it is removed here.
	 */
	private void passwordEmailOptionsSetup() {
		
		if ( settings.getBoolean("passwordRecoveryEmailEnabled", false) == true ) {
			
    		passwordRecoveryEmailChk.setChecked(true);

		    passwordRecoveryEmailLayout.setVisibility(View.VISIBLE);
			
		  } else {
			  passwordRecoveryEmailChk.setChecked(false);
			    
			  passwordRecoveryEmailLayout.setVisibility(View.GONE);

			}

		passwordRecoveryEmailTxt.setEnabled(passwordRecoveryEmailChk.isChecked());
		passwordRecoveryEmailConfirmTxt.setEnabled(passwordRecoveryEmailChk.isChecked());

		passwordRecoveryEmailSaveBtn.setVisibility(View.GONE);

		if ( settings.getString("passwordRecoveryEmail", "").length() > 0 ) {
			passwordRecoveryEmailTxt.setText(settings.getString("passwordRecoveryEmail", ""));
		}

		if ( settings.getString("passwordRecoveryEmailConfirm", "").length() > 0 ) {
			passwordRecoveryEmailConfirmTxt.setText(settings.getString("passwordRecoveryEmailConfirm", ""));
		}

	}
	
	
	/**
	 * Like passwordEmailOptionsSetup, except that the email layout is always made visible, even
	 * when the option is off. In that case the fields are shown but disabled.
	 */
	private void passwordEmailOptionsShow() {
		
		if ( settings.getBoolean("passwordRecoveryEmailEnabled", false)== true ) {

    		passwordRecoveryEmailChk.setChecked(true);
			
		  } else {
			  passwordRecoveryEmailChk.setChecked(false);
			}

		passwordRecoveryEmailTxt.setEnabled(passwordRecoveryEmailChk.isChecked());
		passwordRecoveryEmailConfirmTxt.setEnabled(passwordRecoveryEmailChk.isChecked());

		passwordRecoveryEmailSaveBtn.setVisibility(View.GONE);

		if ( settings.getString("passwordRecoveryEmail", "").length() > 0 ) {
			passwordRecoveryEmailTxt.setText(settings.getString("passwordRecoveryEmail", ""));
		}

		if ( settings.getString("passwordRecoveryEmailConfirm", "").length() > 0 ) {
			passwordRecoveryEmailConfirmTxt.setText(settings.getString("passwordRecoveryEmailConfirm", ""));
		}

		
			passwordRecoveryEmailLayout.setVisibility(View.VISIBLE);
			
		
	}

	/**
	 * Collapses the email section. Only when the option is enabled are the fields reloaded from
	 * preferences; otherwise they keep whatever text they hold and are disabled.
	 */
	private void passwordEmailOptionsHide() {

		
		
		if ( settings.getBoolean("passwordRecoveryEmailEnabled", false) == true ) {
			
    		passwordRecoveryEmailChk.setChecked(true);

    		passwordRecoveryEmailTxt.setEnabled(passwordRecoveryEmailChk.isChecked());
    		passwordRecoveryEmailConfirmTxt.setEnabled(passwordRecoveryEmailChk.isChecked());

    		passwordRecoveryEmailTxt.setText(settings.getString("passwordRecoveryEmail", ""));
    		passwordRecoveryEmailConfirmTxt.setText(settings.getString("passwordRecoveryEmailConfirm", ""));
			
		  } else {
			  passwordRecoveryEmailChk.setChecked(false);

	    		passwordRecoveryEmailTxt.setEnabled(passwordRecoveryEmailChk.isChecked());
	    		passwordRecoveryEmailConfirmTxt.setEnabled(passwordRecoveryEmailChk.isChecked());

			}

		  passwordRecoveryEmailLayout.setVisibility(View.GONE);
		
	}

	/**
	 * The question layout is shown only when the question option is stored as enabled. Both fields
	 * are always reloaded, and a missing value becomes "".
	 */
	private void passwordResetOptionsSetup() {
		 
		if ( settings.getBoolean("passwordRecoveryResetEnabled", false) == true ) {
			
    		passwordRecoveryResetChk.setChecked(true);

			passwordRecoveryResetLayout.setVisibility(View.VISIBLE);
			
		  } else {
			  passwordRecoveryResetChk.setChecked(false);
			    
			  passwordRecoveryResetLayout.setVisibility(View.GONE);
			  
			}

		passwordRecoveryResetQuestionTxt.setText(settings.getString("passwordRecoveryResetQuestion", ""));
		passwordRecoveryResetAnsswerTxt.setText(settings.getString("passwordRecoveryResetAnswer", ""));

	}
	
	
	/**
	 * Like passwordResetOptionsSetup, but the question layout is always shown, whatever the stored
	 * flag.
	 */
	private void passwordResetOptionsShow() {
		
		if ( settings.getBoolean("passwordRecoveryResetEnabled", false)== true ) {

    		passwordRecoveryResetChk.setChecked(true);
			
		  } else {
			  passwordRecoveryResetChk.setChecked(false);
			}

		passwordRecoveryResetQuestionTxt.setText(settings.getString("passwordRecoveryResetQuestion", ""));
		passwordRecoveryResetAnsswerTxt.setText(settings.getString("passwordRecoveryResetAnswer", ""));

		
			passwordRecoveryResetLayout.setVisibility(View.VISIBLE);
			
		
	}

/**
 * Collapses the question section. Only when the option is enabled are the fields reloaded from
 * preferences.
 */
private void passwordResetOptionsHide() {
	
	if ( settings.getBoolean("passwordRecoveryResetEnabled", false) == true ) {
		
		passwordRecoveryResetChk.setChecked(true);
		
		passwordRecoveryResetQuestionTxt.setText(settings.getString("passwordRecoveryResetQuestion", ""));
		passwordRecoveryResetAnsswerTxt.setText(settings.getString("passwordRecoveryResetAnswer", ""));
		
	  } else {
		  passwordRecoveryResetChk.setChecked(false);

		}


		  passwordRecoveryResetLayout.setVisibility(View.GONE);
		
	}

/**
 * Closes the screen without saving a password. onStop still runs its recovery checks.
 */
public void passwordCancel(View v) {
	
	// Event notification
	  
      mSpaUserAccount.updateAuthActivity();

	    finish();
}


/**
 * Saves only when the new password is non-empty and equals the confirmation. Example: "abc" and
 * "abc" stores "abc" under "passwordTxt" through a fresh editor, and the dialog repeats the
 * confirmed text. "abc" and "abd", or an empty entry, shows the error dialog instead. Both dialogs
 * cannot be cancelled, and their OK buttons close the screen, so a failed attempt also ends the
 * screen without saving.
 */
public void spaPasswordChange(View v) {

	// Event notification
	  
      mSpaUserAccount.updateAuthActivity();

      if (newPasswordTxt.getText().length() > 0 && newPasswordTxt.getText().toString().equals(
            confirmPasswordTxt.getText().toString())) {
         SharedPreferences.Editor editor = settings.edit();
         String data = newPasswordTxt.getText().toString();
         editor.putString("passwordTxt", data);
         editor.commit();
        AlertDialog alert = new AlertDialog.Builder(spaContext)
               .setTitle(getString(R.string.passwordLoginConfirmMsgTitleTxt))
               .setMessage(
                     getString(R.string.passwordLoginConfirmMsgDescrTxt)
                           + confirmPasswordTxt.getText().toString())
               .setCancelable(false)
               .setNeutralButton(getString(R.string.sysOK),
                     new DialogInterface.OnClickListener() {
                        public void onClick(
                              DialogInterface dialog, int id) {

                    	// Event notification
                    	  
                          mSpaUserAccount.updateAuthActivity();

                           finish();
                        }
                     }).create();
        alert.show();

      } else {
        AlertDialog alert = new AlertDialog.Builder(spaContext)
               .setTitle(getString(R.string.passwordLoginConfirmErrTitleTxt))
               .setMessage(getString(R.string.passwordLoginConfirmErrDescrTxt))
               .setCancelable(false)
               .setNeutralButton(getString(R.string.sysOK),
                     new DialogInterface.OnClickListener() {
                        public void onClick(
                              DialogInterface dialog, int id) {
                        	
                    	// Event notification
                    	  
                          mSpaUserAccount.updateAuthActivity();

                           finish();
                        }
                     }).create();
        alert.show();
      }
	} // end of spaPasswordChange

	/**
	 * Calls updateAuthActivity for touches that reach the activity, then keeps the default touch
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		
	      // Event notification
	      
          mSpaUserAccount.updateAuthActivity();

		
		return super.onTouchEvent(e);
	}


	/**
	 * Android calls this for key, touch and trackball events dispatched to the activity, so each
	 * interaction calls updateAuthActivity.
	 */
	@Override
	public void onUserInteraction() {
	
	      // Event notification
	      
          mSpaUserAccount.updateAuthActivity();

	}

	/**
	 * Rebuilds the screen by running onCreate again with the first bundle. The layout is inflated
	 * again, views are looked up again, listeners are attached again and all values are reloaded
	 * from preferences. oldEmail is taken again at that point, so it picks up any email the
	 * watchers have already stored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onPause();
		super.onStop();
		onCreate(savedState);
		
	}

	/**
	 * Applies the same master-flag rule as passwordRecoveryOptionsSetup so an enabled feature with
	 * no sub-option is not left behind.
	 */
	@Override
	public void onStop() {
		
		
		if ( settings.getBoolean("passwordRecoveryEmailEnabled", false) == false && settings.getBoolean("passwordRecoveryResetEnabled", false) == false && settings.getBoolean("passwordRecoveryEnabled", false) ) {
			edit.putBoolean("passwordRecoveryEnabled", false );
			edit.commit();
		}

		// Example: the screen opened with "x@y" stored, and the user typed "z@w" in the email
		// field but left the confirmation as "x@y". The email key is set back to "x@y". The
		// confirmation key is not rewritten, and the enabled flag takes the checkbox's current
		// state.
		if ( !passwordRecoveryEmailTxt.getText().toString().equals(passwordRecoveryEmailConfirmTxt.getText().toString()) ) {
			// They don't match, so we're going to revert to the old email
			
			edit.putString("passwordRecoveryEmail", oldEmail);
			edit.putBoolean("passwordRecoveryEmailEnabled", passwordRecoveryEmailChk.isChecked());
			
			edit.commit();
		}
		
		
		super.onStop();
		// Sets the result to RESULT_CANCELED every time this method runs.
		setResult(RESULT_CANCELED);
	}
	
    /**
     * For each feature stored as enabled (decoy login, recovery email, recovery question), sends
     * one options event with value 1, then completes normal destruction.
     */
    @Override
    public void onDestroy() {
        
    	if ( easyTracker != null  ) {
    		if (settings.getBoolean("decoyLoginButtonEnabled", false)) {
                easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_Info)
                .setAction(SpaTextConsts.gat_Options)
                .setLabel(SpaTextConsts.gatDecoyLoginSetup)
                .setValue(1)
                .build());
    		}
    		if (settings.getBoolean("passwordRecoveryEmailEnabled", false)) {
                easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_Info)
                .setAction(SpaTextConsts.gat_Options)
                .setLabel(SpaTextConsts.gatRecoverPasswordEmailEnabled)
                .setValue(1)
                .build());
    		}
    		if (settings.getBoolean("passwordRecoveryResetEnabled", false)) {
                easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_Info)
                .setAction(SpaTextConsts.gat_Options)
                .setLabel(SpaTextConsts.gatResetPasswordEnabled)
                .setValue(1)
                .build());
    		}

    	}
    	
    	super.onDestroy();
    }
	
} // end of SpaTextPassword class
