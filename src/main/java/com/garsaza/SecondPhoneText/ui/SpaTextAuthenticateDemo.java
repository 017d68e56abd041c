/*
 * Demonstrates the login screen without logging in. The two buttons, a decoy login and a real
 * login, are styled from the preferences saved in AuthPrefFile. spaTextPasswordVerify and
 * spaContactList answer with dialogs or toasts instead of authenticating. When the launching
 * intent carries a DemoInvisible extra, a guided demo runs in three steps tracked by demoStep1Done
 * and demoStep2Done: password entry is enabled, the password is checked against the stored one,
 * and a final call to demoInvisibleLogin finishes. A decoy dialog's positive button sets
 * RESULT_OK, and onStop returns RESULT_CANCELED in every other case.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;

public class SpaTextAuthenticateDemo extends Activity {
	private TableLayout decoyLoginTL;
	private TableLayout realLoginTL;
	private SharedPreferences settings;
	String TAG = "SpaTextAuthenticateDemo";
	private Button decoyLoginBtn;
	private Button realLoginBtn;
	private EditText passwordTxt;
	private TextView headerLbl;
	private TextView featureLbl;
	private TextView topFeatureLbl;
	private Button instBtn;
	/**
	 * Step 1 is done once demoInvisibleLogin has enabled the password field, and spaContactList
	 * checks the password only between step 1 and step 2.
	 */
	private boolean demoStep1Done = false;
	private boolean demoStep2Done = false;
	/**
	 * Set only by a decoy dialog's positive button. onStop reads it so it keeps RESULT_OK instead
	 * of overwriting it with RESULT_CANCELED.
	 */
	private boolean decoyLoginDone = false;
	private Tracker easyTracker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initauthenticate);

		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);

		decoyLoginTL = (TableLayout)findViewById(R.id.initAuthLoginBtnBorder);
		realLoginTL = (TableLayout)findViewById(R.id.initAuthSearchBtnBorder);
		passwordTxt = (EditText)findViewById(R.id.initAuthEditTxt);
		headerLbl = (TextView)findViewById(R.id.initAuthHeaderLbl);
		featureLbl = (TextView)findViewById(R.id.initAuthFeaturesLbl);
		// this one is only visible for decoy login
		topFeatureLbl = (TextView)findViewById(R.id.initAuthFeaturesTopLbl);
		decoyLoginBtn = (Button)findViewById(R.id.initAuthPasswordBtn);
		realLoginBtn = (Button)findViewById(R.id.initAuthSearchBtn);

		instBtn = (Button)findViewById(R.id.initAuthDoneBtn);

		headerLbl.setText(getString(R.string.initAuthHeader));
		decoyLoginTL.setPadding(2, 2, 2, 2);
		decoyLoginTL.setVisibility(View.VISIBLE);
		realLoginTL.setPadding(2, 2, 2, 2);
		realLoginTL.setVisibility(View.VISIBLE);
		realLoginBtn.setVisibility(View.VISIBLE);
		decoyLoginBtn.setVisibility(View.VISIBLE);

		instBtn.setVisibility(View.GONE);

		// Defaults to false, so with no saved setup the decoy branch is skipped and the decoy
		// button is blacked out below.
		if(settings.getBoolean("decoyLoginButtonEnabled", false)){
			realLoginBtn.setText(settings.getString("realLoginButtonTxt","Update\nSubscription"));
			decoyLoginBtn.setText(settings.getString("decoyLoginButtonTxt", "Login"));
			Log.i(TAG, "Decoy Login Button enabled");
			if(settings.getBoolean("realLoginButtonInvisible", false)){
				Log.i(TAG, "Real Login Button invisible");
				// Black text on a black background makes the real button blend into the screen
				// while it stays clickable, and the top feature label replaces the lower one.
				realLoginBtn.setBackgroundColor(getResources().getColor(R.color.instBlack));
				realLoginBtn.setTextColor(getResources().getColor(R.color.instBlack));
				featureLbl.setVisibility(View.GONE);
				topFeatureLbl.setVisibility(View.VISIBLE);
			}else{
				Log.i(TAG, "Real Login Button visible");
				featureLbl.setVisibility(View.VISIBLE);
				topFeatureLbl.setVisibility(View.GONE); 
			}
		}else{
			Log.i(TAG, "Decoy Login Button disabled");
			// With no decoy configured, the decoy button gets the same black-on-black styling and
			// both buttons read Login, which leaves the real button as the visible one.
			decoyLoginBtn.setBackgroundColor(getResources().getColor(R.color.instBlack));
			decoyLoginBtn.setTextColor(getResources().getColor(R.color.instBlack));
			decoyLoginBtn.setText("Login");
			realLoginBtn.setText("Login");
		}

		// Only the presence of the extra matters, not its value. It starts the guided demo at step
		// 1 with the instruction button labelled Next.
		if(getIntent().hasExtra("DemoInvisible")){
			decoyLoginTL.setPadding(0, 0, 0, 0);
			decoyLoginTL.setVisibility(View.VISIBLE);

			instBtn.setVisibility(View.VISIBLE);
			instBtn.setText(getString(R.string.sysNext));
			instBtn.setTextColor(getResources().getColor(R.color.instBlack));

			headerLbl.setText(getString(R.string.initAuthDecoyDemoStep1));
			headerLbl.setPadding(10, 10, 10, 10);
		}

		SpaTextApp.getInstance();
		easyTracker = SpaTextApp.getGaTracker(this.getApplicationContext());
		easyTracker.setScreenName(TAG);
		// Send page view.
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_PageInfo)
		.setAction(SpaTextConsts.gatPageView)
		.setLabel(TAG)
		.setValue(1)
		.build());

	}

	/**
	 * The first call moves the guided demo to step 2, and any later call finishes the activity.
	 * Between the two calls the instruction button stays hidden until spaContactList accepts the
	 * password and shows it again labelled Done.
	 */
	public void demoInvisibleLogin(View v){
		if(!demoStep1Done){
			// Show the demo login
			demoStep1Done = true;
			headerLbl.setText(getString(R.string.initAuthDecoyDemoStep2));
			instBtn.setVisibility(View.GONE);
			realLoginTL.setPadding(0, 0, 0, 0);
			passwordTxt.setEnabled(true);
			passwordTxt.setFocusable(true);
		}else{
			finish();
		}
	}

	public void spaTextPasswordVerify(View v){
		// Targets ActContactList but is never started; it is only passed as the result data when a
		// decoy dialog is accepted.
		final Intent authIntent = new Intent(this, ActContactList.class);
		// The typed text is cleared on every press, whichever branch follows.
		passwordTxt.setText("");

		if(settings.getBoolean("decoyLoginButtonEnabled", false)){
			// Decoy login
			if(settings.getBoolean("decoyLoginGotoTextMessages", true)){
				AlertDialog ad = new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.demoAuthLoginTitle)
				.setMessage(R.string.demoAuthLoginMessagesMsg)
				.setPositiveButton( getString(R.string.demoAuthLoginGotoMessageBtnTxt), 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {                    	
						// go to messages
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.setType("vnd.android-dir/mms-sms");
						// The MIME type targets the system messaging app. This class does not
						// override onActivityResult, so the request code is not read here.
						startActivityForResult(intent, SpaTextConsts.DEF_TEXTMSGS);    
						// Report success to the caller
						decoyLoginDone = true;
						SpaTextAuthenticateDemo.this.setResult(RESULT_OK, authIntent);
					}})
					.setNegativeButton(getString(R.string.sysDone), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				ad.show();
			}else{
				// web location from preferences
				String url = settings.getString("decoyLoginWebLoc", getString(R.string.passwordLoginDecoyLoginButtonGotoEditTxtHint));
				// URL always needs to start with http(s), regardless what is read from preferences 
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
				final String gotoUrl = url;
				String msg = getString(R.string.demoAuthLoginWebsiteMsg);
				msg += ":\n" + gotoUrl;

				AlertDialog ad = new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.demoAuthLoginTitle)
				.setMessage(msg)
				.setPositiveButton( getString(R.string.demoAuthLoginGotoWebsiteBtnTxt), 
						new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {                    	
						// go to website
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl));
						SpaTextAuthenticateDemo.this.startActivity(browserIntent);
						// Report success to the caller
						decoyLoginDone = true;
						SpaTextAuthenticateDemo.this.setResult(RESULT_OK, authIntent);
					}})
					.setNegativeButton(getString(R.string.sysDone), 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					})
					.create();
				ad.show();
			}
		}else{
			// Decoy login not configured
			AlertDialog ad = new AlertDialog.Builder(v.getContext())
			.setTitle(R.string.demoAuthLoginAddDecoyTitle)
			.setMessage(R.string.demoAuthLoginAddDecoyMsg)
			.setPositiveButton(getString(R.string.sysDone), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
			})
			.create();
			ad.show();
		}
	}

	public void spaContactList(View v){
		// Outside the window between step 1 and step 2, including when no guided demo is running,
		// the button only explains itself in a dialog. The invisible-login message is chosen only
		// when the real button is hidden and the decoy is enabled.
		if(!demoStep1Done || demoStep2Done){
			if(settings.getBoolean("realLoginButtonInvisible", false) && settings.getBoolean("decoyLoginButtonEnabled", false)){
				// Invisible login is enabled
				AlertDialog ad = new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.demoAuthSearchTitle)
				.setMessage(R.string.demoAuthSearchInvisibleMsg)
				.setPositiveButton(getString(R.string.sysDone), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();
				ad.show();
			}else{
				AlertDialog ad = new AlertDialog.Builder(v.getContext())
				.setTitle(R.string.demoAuthSearchTitle)
				.setMessage(R.string.demoAuthSearchMsg)
				.setPositiveButton(getString(R.string.sysDone), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				})
				.create();
				ad.show();
			}
		}else{
			// getString falls back to null when no password is saved, and equals(null) is false,
			// so every attempt is then rejected.
			if(!passwordTxt.getText().toString().equals(settings.getString("passwordTxt", null))){
				Toast.makeText(this, getString(R.string.initAuthDecoyDemoPasswordIncorrectMsg), Toast.LENGTH_SHORT).show();
				passwordTxt.requestFocus();
				// Places the cursor after any text left in the field so the user can keep typing.
				passwordTxt.setSelection(passwordTxt.getText().toString().length());
			}else{
				Toast.makeText(this, getString(R.string.initAuthDecoyDemoLoggedInMsg), Toast.LENGTH_LONG).show();
				// From here spaContactList shows dialogs again, because demoStep2Done reopens the
				// first branch.
				demoStep2Done = true;
				headerLbl.setText(getString(R.string.initAuthDecoyDemoStep3));
				instBtn.setVisibility(View.VISIBLE);
				instBtn.setText(getString(R.string.sysDone));
				passwordTxt.setText("");
				// The field is locked again for step 3.
				passwordTxt.setEnabled(false);
				passwordTxt.setFocusable(false);
			}
		}
	}

	@Override
	public void onStop(){
		// Runs on every stop, including when a dialog opens the messages app or browser. A
		// RESULT_OK from a decoy login stands.
		super.onStop();
		// Report cancellation to the caller
		if (!decoyLoginDone)
			setResult(RESULT_CANCELED);
	}
}
