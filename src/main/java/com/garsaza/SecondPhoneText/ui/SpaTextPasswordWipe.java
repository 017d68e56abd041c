/*
 * Walks the user through setting, changing or removing a second "wipe" password kept in the
 * "AuthPrefFile" preferences beside the login password. onCreate picks between the first-time
 * layout and the already-set layout by whether "wipeTxt" exists, and hides every password step.
 * The public handlers that take a View then reveal steps in a fixed order: the login password must
 * match the stored "passwordTxt" before a wipe password can be typed, that password must be
 * non-blank and differ from the login entry before the confirm field opens, and only a matching
 * confirmation is saved. Every handler refreshes the account's auth activity, and onStop finishes
 * the screen whenever it is left.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

public class SpaTextPasswordWipe extends Activity {
	/**
	 * Kept so onConfigurationChanged can re-run onCreate with the same bundle it first received.
	 */
	private Bundle savedState;
    private Context spaContext;
	private SpaUserAccount mSpaUserAccount;
	/**
	 * Opened from "AuthPrefFile": "passwordTxt" holds the login password checked in
	 * loginPasswordConfirm, and "wipeTxt" is present only while a wipe password is set.
	 */
	private SharedPreferences settings;
	private LayoutInflater mInflater;
	private TextView  wipeTitleLbl, wipeDescrLbl, wipeHelpDescr, loginPasswordLbl, passwordWipeSetLbl, passwordWipeConfirmLbl;
	private EditText wipePasswordTxt, wipeConfirmPasswordTxt, loginPasswordTxt;
	private LinearLayout wipeHelpLayout;
	private CheckBox setupWipeChk;
	private RelativeLayout wipeChangeLayout;
	private Button wipeRemoveBtn, wipePasswordBtn, setupWipePasswordBtn, backBtn, loginPasswordBtn, cancelBtn, wipeChangePwdBtn;
   	private Tracker easyTracker;
	/**
	 * Used both as the analytics screen name and as the label of the page-view event sent after a
	 * wipe password is saved.
	 */
	private String TAG = "SpaTextPasswordWipe";
   	
	/**
	 * Like every handler here, auth activity is refreshed before the menu is inflated.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		mSpaUserAccount.updateAuthActivity();
        MenuInflater menuInfl = getMenuInflater();
        menuInfl.inflate(R.menu.passwordwipe_menu, menu);
        return true;
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		mSpaUserAccount.updateAuthActivity();
    	boolean retval = false;
        int itemId = item.getItemId();
        // Only the help item is handled; any other id returns false so the framework's default
        // handling applies.
        if (itemId == R.id.passwordWipeHelp) {
        	helpDialog();
        	retval = true;
        }
       	return retval;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_wipe);
        savedState = savedInstanceState;     
        spaContext = this;
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // MODE_PRIVATE keeps the file readable only by this app.
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        
        wipeChangeLayout = (RelativeLayout)findViewById(R.id.passwordWipeSetupDoneLayout);
        wipeHelpLayout = (LinearLayout)findViewById(R.id.passwordWipeInstLayout);
        setupWipeChk = (CheckBox)findViewById(R.id.passwordWipeSetupCheck);
        wipeChangePwdBtn = (Button)findViewById(R.id.passwordWipeChangeBtn);
        wipeRemoveBtn = (Button)findViewById(R.id.passwordWipeRemoveBtn);
        wipeTitleLbl = (TextView)findViewById(R.id.passwordWipeTitleLbl);
        wipeDescrLbl = (TextView)findViewById(R.id.passwordWipeDescrLbl);
        wipeHelpDescr = (TextView)findViewById(R.id.passwordWipeHelp);
        wipeHelpDescr.setText(Html.fromHtml(getString(R.string.passwordWipeHelpTxt)));
        loginPasswordTxt = (EditText)findViewById(R.id.passwordWipeLoginEditTxt);
        loginPasswordTxt.setVisibility(View.INVISIBLE);
        loginPasswordBtn = (Button)findViewById(R.id.passwordWipeLoginCheckBtn);
        loginPasswordBtn.setVisibility(View.INVISIBLE);
        // A stored "wipeTxt" means a wipe password already exists, so the change/remove layout is
        // kept and the first-time checkbox and help are hidden; otherwise the change/remove layout
        // is hidden.
        if (settings.contains("wipeTxt")) {
        	setupWipeChk.setVisibility(View.GONE);
        	wipeTitleLbl.setText(getString(R.string.passwordWipeSetupTitleLblTxt));
        	wipeDescrLbl.setText(getString(R.string.passwordWipeSetupDescrLblTxt));
        	wipeHelpLayout.setVisibility(View.GONE);
        } else {
        	wipeChangeLayout.setVisibility(View.GONE);
        	wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
        	wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
        	
        }
        loginPasswordLbl = (TextView)findViewById(R.id.passwordWipeLoginPasswordLbl);
        loginPasswordLbl.setVisibility(View.INVISIBLE);
        // Every later step starts hidden and, for inputs, disabled; loginPasswordConfirm and
        // passwordWipeCheck reveal and enable them one stage at a time, so a freshly built layout
        // always restarts at the login step.
        wipePasswordTxt = (EditText)findViewById(R.id.passwordWipeEditTxt);
        wipePasswordTxt.setEnabled(false);
        wipePasswordTxt.setVisibility(View.INVISIBLE);
        wipePasswordBtn = (Button)findViewById(R.id.passwordWipeCheckBtn);
        wipePasswordBtn.setEnabled(false);
        wipePasswordBtn.setVisibility(View.INVISIBLE);
        cancelBtn = (Button)findViewById(R.id.passwordCancelBtn);
        cancelBtn.setEnabled(false);
        cancelBtn.setVisibility(View.INVISIBLE);
        passwordWipeSetLbl = (TextView)findViewById(R.id.passwordWipeSetLbl);
        passwordWipeSetLbl.setVisibility(View.INVISIBLE);
        passwordWipeConfirmLbl = (TextView)findViewById(R.id.passwordWipeConfirmLbl);
        passwordWipeConfirmLbl.setVisibility(View.INVISIBLE);
        wipeConfirmPasswordTxt = (EditText)findViewById(R.id.passwordWipeConfirmEditTxt);
        wipeConfirmPasswordTxt.setEnabled(false);
        wipeConfirmPasswordTxt.setVisibility(View.INVISIBLE);
        setupWipePasswordBtn = (Button)findViewById(R.id.passwordWipeSetBtn);
        setupWipePasswordBtn.setEnabled(false);
        setupWipePasswordBtn.setVisibility(View.INVISIBLE);
        backBtn = (Button)findViewById(R.id.passwordWipeCancelBackBtn);
        backBtn.setEnabled(false);
        backBtn.setVisibility(View.INVISIBLE);
        
        // Get the Analytics tracker
   	    SpaTextApp.getInstance(); 
   	    easyTracker = SpaTextApp.getGaTracker(getApplicationContext());
        easyTracker.setScreenName(TAG);
   }

    /**
     * Opened from the menu's help item; it closes the options menu first and renders the help
     * string as HTML inside the inflated help view.
     */
    public void helpDialog() {
		mSpaUserAccount.updateAuthActivity();
		closeOptionsMenu();
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView)helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.passwordWipeHelp).toString()));
		AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.passwordWipeHelpHeader)
    	.setView(helpTextView)
		.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel(); 	    	
				}
		})
		.create();
		ad.show(); 
	}
	
	/**
	 * Toggle handler for the first-time checkbox: checking it opens the login-password step and
	 * shows the warning dialog each time, while unchecking hides that step and restores the
	 * description and help. Only the login step is toggled; later steps keep whatever state they
	 * already reached.
	 */
	public void setupWipe(View v) {
		mSpaUserAccount.updateAuthActivity();
		if (setupWipeChk.isChecked()) {
			loginPasswordLbl.setVisibility(View.VISIBLE);
			loginPasswordTxt.setVisibility(View.VISIBLE);
			loginPasswordBtn.setVisibility(View.VISIBLE);
			wipeDescrLbl.setVisibility(View.GONE);
			wipeHelpLayout.setVisibility(View.GONE);
			AlertDialog.Builder ad = new AlertDialog.Builder(spaContext);
			View warningTextView = mInflater.inflate(R.layout.warningview, null);
			TextView warningTitle = (TextView)warningTextView.findViewById(R.id.warningTitle);
			TextView warningText = (TextView)warningTextView.findViewById(R.id.warningDescr);
			warningTitle.setText(getText(R.string.passwordWipeWarnTitle));
			warningText.setText(getText(R.string.passwordWipeWarnDescr));
			ad.setTitle(getText(R.string.passwordWipeWarnHeader))
			.setView(warningTextView)
			.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		        	   dialog.cancel();
		           }
		    }).create().show();
		} else {
			loginPasswordLbl.setVisibility(View.INVISIBLE);
			loginPasswordTxt.setVisibility(View.INVISIBLE);
			loginPasswordBtn.setVisibility(View.INVISIBLE);
			wipeHelpLayout.setVisibility(View.VISIBLE);
			wipeDescrLbl.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Entry to the change path when a wipe password already exists; it reveals the same
	 * login-password step the checkbox uses, without the warning dialog.
	 */
	public void setupWipeChangeConfirm(View v) {
		mSpaUserAccount.updateAuthActivity();
		loginPasswordLbl.setVisibility(View.VISIBLE);
		loginPasswordTxt.setVisibility(View.VISIBLE);
		loginPasswordBtn.setVisibility(View.VISIBLE);
		wipeHelpLayout.setVisibility(View.GONE);
	}
	
	public void loginPasswordConfirm(View v) {
		mSpaUserAccount.updateAuthActivity();
		// The typed text must equal the stored "passwordTxt" exactly, with no trimming or case
		// folding.
		if (loginPasswordTxt.getText().toString().equals(settings.getString("passwordTxt", ""))) {
			// On a match the login field and button are locked so the accepted value cannot be
			// edited afterwards; passwordWipeCheck later reads this same field to reject a
			// duplicate.
			loginPasswordTxt.setEnabled(false);
			loginPasswordBtn.setEnabled(false);
			wipePasswordTxt.setEnabled(true);
			wipePasswordTxt.setVisibility(View.VISIBLE);
			wipePasswordTxt.requestFocus();
			wipePasswordBtn.setEnabled(true);
			wipePasswordBtn.setVisibility(View.VISIBLE);
			passwordWipeSetLbl.setVisibility(View.VISIBLE);
			cancelBtn.setEnabled(true);
			cancelBtn.setVisibility(View.VISIBLE);
		} else {
			 AlertDialog alert = new AlertDialog.Builder(spaContext)
	         .setTitle(getString(R.string.passwordWipeLoginPasswordErrTitleTxt))
	         .setMessage(getString(R.string.passwordWipeLoginPasswordErrDescrTxt)).setCancelable(false)
	         .setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
	              // The handler is empty, but the dialog still closes on click, leaving the login
	              // entry as typed for another try.
	              public void onClick(DialogInterface dialog, int id) {}
		     }).create();
		     alert.show();
		}
	}
		

	
	/**
	 * Checks the new wipe password in order: blank, then identical to the accepted login password;
	 * only when both pass is the confirm step opened. Example: login "abc" with wipe "abc" gives
	 * the duplicate dialog, while wipe "abd" moves on.
	 */
	public void passwordWipeCheck(View v) {
		mSpaUserAccount.updateAuthActivity();
		if (wipePasswordTxt.getText().toString().length() < 1) {
			 AlertDialog alert = new AlertDialog.Builder(spaContext)
	         .setTitle(getString(R.string.passwordWipeConfirmBlankTitleTxt))
	         .setMessage(getString(R.string.passwordWipeConfirmBlankDescrTxt)).setCancelable(false)
	         .setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	              }
		     }).create();
		     alert.show();
		} else if (wipePasswordTxt.getText().toString().equals(loginPasswordTxt.getText().toString())) {
			 AlertDialog alert = new AlertDialog.Builder(spaContext)
	         .setTitle(getString(R.string.passwordWipeConfirmDupTitleTxt))
	         .setMessage(getString(R.string.passwordWipeConfirmDupDescrTxt)).setCancelable(false)
	         .setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	                   dialog.cancel();
	              }
		     }).create();
		     alert.show();
		} else {
			// Locks the first entry so the value compared in wipePasswordChange cannot change
			// without going back through passwordCancelPrevious.
			wipePasswordTxt.setEnabled(false);
			wipePasswordBtn.setEnabled(false);
			wipeConfirmPasswordTxt.setEnabled(true);
			wipeConfirmPasswordTxt.setVisibility(View.VISIBLE);
			wipeConfirmPasswordTxt.requestFocus();
			setupWipePasswordBtn.setEnabled(true);
			setupWipePasswordBtn.setVisibility(View.VISIBLE);
			passwordWipeConfirmLbl.setVisibility(View.VISIBLE);
			backBtn.setEnabled(true);
			backBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Back button of the confirm step: it re-enables the first wipe entry and disables the confirm
	 * field and save button but leaves them visible with their text. The save button stays
	 * disabled until passwordWipeCheck passes again, so a re-edited value is always rechecked.
	 */
	public void passwordCancelPrevious(View v) {
		mSpaUserAccount.updateAuthActivity();
		wipePasswordTxt.setEnabled(true);
		wipePasswordTxt.requestFocus();
		wipePasswordBtn.setEnabled(true);
		wipeConfirmPasswordTxt.setEnabled(false);
		setupWipePasswordBtn.setEnabled(false);
		backBtn.setEnabled(false);
	}
			
	/**
	 * Leaves the screen without saving; nothing is written to preferences before
	 * wipePasswordChange succeeds.
	 */
	public void passwordCancel(View v) {
		mSpaUserAccount.updateAuthActivity();
		finish();
	}
	
	/**
	 * Asks before deleting; only the positive button removes "wipeTxt" and switches the screen
	 * back to the first-time layout, while the negative one just closes the dialog. Auth activity
	 * is refreshed only when one of the buttons is pressed.
	 */
	public void removeWipeConfirm(View v) {
		 AlertDialog alert = new AlertDialog.Builder(spaContext)
	     .setTitle(this.getString(R.string.passwordWipeRemoveConfirmMsgTitleTxt))
	     .setMessage(this.getString(R.string.passwordWipeRemoveConfirmMsgDescrTxt)).setCancelable(false)
	     .setPositiveButton(this.getString(R.string.sysOK), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	mSpaUserAccount.updateAuthActivity();
	 				SharedPreferences.Editor editor= settings.edit();
					editor.remove("wipeTxt");
					// commit() writes synchronously, so the contains checks in onCreate and
					// wipePasswordChange see the removal at once.
					editor.commit();
	 				Toast toast = Toast.makeText(spaContext,getString(R.string.passwordWipeSetupRemoveMsg),Toast.LENGTH_LONG);
					toast.show();
					wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
					wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
					setupWipeChk.setVisibility(View.VISIBLE);
					wipeChangeLayout.setVisibility(View.GONE);
					wipeHelpLayout.setVisibility(View.VISIBLE);
					wipeDescrLbl.setVisibility(View.VISIBLE);
	         }
	     })
	    .setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	        	mSpaUserAccount.updateAuthActivity();
	            dialog.cancel();
	         }
	     }).create();
	     alert.show();
	}
	
	/**
	 * Save handler of the confirm step; blankness and the duplicate check were done in
	 * passwordWipeCheck, so only the match between the two entries is tested here.
	 */
	public void wipePasswordChange(View v) {
		mSpaUserAccount.updateAuthActivity();
		if (wipePasswordTxt.getText().toString().equals(wipeConfirmPasswordTxt.getText().toString())) {
			SharedPreferences.Editor editor= settings.edit();
			// The presence of this key is what onCreate and the mismatch branch below use to
			// choose which layout to show.
			editor.putString("wipeTxt", wipePasswordTxt.getText().toString());
			editor.commit();
			AlertDialog alert = new AlertDialog.Builder(spaContext)
		      .setTitle(this.getString(R.string.passwordWipeConfirmMsgTitleTxt))
		      .setMessage(this.getString(R.string.passwordWipeConfirmMsgDescrTxt) + wipeConfirmPasswordTxt.getText().toString()).setCancelable(false)
		      .setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
		              // Pressing OK finishes the activity; the layout changes below only show
		              // behind the dialog until then.
		              public void onClick(DialogInterface dialog, int id) {
		            	  mSpaUserAccount.updateAuthActivity();
		            	  finish();
		              }
		      }).create();
		      alert.show();
		      wipeTitleLbl.setText(getString(R.string.passwordWipeSetupTitleLblTxt));
			  wipeDescrLbl.setText(getString(R.string.passwordWipeSetupDescrLblTxt));
		      setupWipeChk.setVisibility(View.GONE);
		      wipeChangeLayout.setVisibility(View.VISIBLE);
		      wipeDescrLbl.setVisibility(View.VISIBLE);
				// Record the change...
			  // Get tracker.
		      easyTracker = SpaTextApp.getGaTracker(this);
			  // Record page load.
		      easyTracker.send(new HitBuilders.EventBuilder()
		      .setCategory(SpaTextConsts.gat_PageInfo)
		      .setAction(SpaTextConsts.gatPageView)
		      .setLabel(TAG)
		      .setValue(1)
		      .build());
			  // Together with the page-view event above, labelled with TAG, this click event
			  // labelled with the wipe-setup constant is sent once per successful save, each with
			  // value 1.
			  easyTracker.send(new HitBuilders.EventBuilder()
			  	.setCategory(SpaTextConsts.gat_Button)
			  	.setAction(SpaTextConsts.gat_Click)
			  	.setLabel(SpaTextConsts.gatWipeSetup)
			  	.setValue(1)
			  	.build());
		} else {
			 // On a mismatch nothing is saved and the entries keep their state, so the user can
			 // edit the still-enabled confirm field and save again, or go back with
			 // passwordCancelPrevious.
			 AlertDialog alert = new AlertDialog.Builder(spaContext)
	         .setTitle(getString(R.string.passwordWipeConfirmErrTitleTxt))
	         .setMessage(getString(R.string.passwordWipeConfirmErrDescrTxt)).setCancelable(false)
	         .setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, int id) {
	            	  mSpaUserAccount.updateAuthActivity();
	              }
		     }).create();
		     alert.show();
		     // Without a stored wipe password the first-time title and checkbox are restored; with
		     // one, the change layout stays as it is.
		     if (!settings.contains("wipeTxt")) {
			 wipeChangeLayout.setVisibility(View.GONE);
		     setupWipeChk.setVisibility(View.VISIBLE);
		     wipeTitleLbl.setText(getString(R.string.passwordWipeTitleLblTxt));
		     wipeDescrLbl.setText(getString(R.string.passwordWipeDescrLblTxt));
		     }
		     wipeDescrLbl.setVisibility(View.VISIBLE);
		}
			      
	}
	
	/**
	 * Touches that no view consumes also refresh auth activity before the default handling runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		mSpaUserAccount.updateAuthActivity();
		return super.onTouchEvent(e);
	}

	//Override to avoid being logged out while taking some other action
	//(e.g., menu, etc).
	@Override
	public void onUserInteraction() {
		mSpaUserAccount.updateAuthActivity();
		return;
	}
	
	/**
	 * super.onPause and super.onStop are called directly, bypassing this class's onStop, so the
	 * activity is not finished; onCreate then sets a fresh layout, so typed passwords and revealed
	 * steps return to their initial state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-run onCreate to rebuild the layout
		super.onPause();
		super.onStop();
		onCreate(savedState);
	}
	
	@Override
    public void onStop() {
        super.onStop();
        // Any stop, including moving to the background, reports a cancelled result and closes the
        // screen, so the login step must be passed again when it is reopened.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
	

}
