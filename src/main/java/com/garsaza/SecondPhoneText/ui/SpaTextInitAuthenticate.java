/*
 * Guides a first run through three buttons: login, contact search and configuration. A first press
 * of the login or search button shows an explanatory dialog, sets that button's viewed flag and
 * calls highlightButtons, which enables one button and frames it. A later press performs the real
 * action. The configuration button opens SpaTextConfig directly because highlightButtons, run from
 * onCreate, has already set its flag. The contact path records "AuthStatus" and "InstallTS" in
 * "AuthPrefFile" before opening ActContactList.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;

public class SpaTextInitAuthenticate extends Activity{
	private Context spaContext;
    private Bundle savedState;
    private TableLayout instHeaderLayoutBorder;
    private TableLayout instHeaderLayoutBorderWhite;
    private TableLayout instFooterLayoutBorder;
    private TableLayout instFooterLayoutBorderWhite;
    private EditText passwordTxt;
    private TextView headerLbl;
    private TextView footerLbl;
	private Button loginBtn;
	private Button searchBtn;
	private Button instBtn;
	String TAG = "SpaTextAuthenticate";
	/**
	 * These three flags are only ever set to true, and onCreate does not reset them, so a rerun of
	 * onCreate keeps the progress.
	 */
	boolean loginViewed = false;
	boolean configurationDialogViewed = false;
	boolean contactDialogViewed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initauthenticate);

	    // Kept so that onConfigurationChanged can pass the original bundle back to onCreate.
	    savedState = savedInstanceState;
		instHeaderLayoutBorder = (TableLayout) findViewById(R.id.initAuthHeaderInstBorder);
		instHeaderLayoutBorderWhite = (TableLayout) findViewById(R.id.initAuthHeaderInstBorderWhite);
		
		instFooterLayoutBorder = (TableLayout) findViewById(R.id.initAuthFooterInstBorder);
		instFooterLayoutBorderWhite = (TableLayout) findViewById(R.id.initAuthFooterInstBorderWhite);
	
		passwordTxt = (EditText) findViewById(R.id.initAuthEditTxt);
		passwordTxt.setBackgroundResource(R.color.instGray);
		
		headerLbl = (TextView) findViewById(R.id.initAuthHeaderLbl);

		footerLbl = (TextView) findViewById(R.id.initAuthFooterLbl);
		
		loginBtn = (Button) findViewById(R.id.initAuthPasswordBtn);
		
		searchBtn = (Button) findViewById(R.id.initAuthSearchBtn);
		
		instBtn = (Button) findViewById(R.id.initAuthDoneBtn);
		// The done button is always hidden on this screen.
		instBtn.setVisibility(View.GONE);
		
		spaContext = this;
		highlightButtons();

	}
	/**
	 * Picks the enabled button from the flags: search until the contact dialog is seen, then login
	 * until the login dialog is seen, then search again with the footer text shown. The enabled
	 * button's border table gets a padding of 2 and the disabled one gets 0.
	 */
	public void highlightButtons() {
		TableLayout loginTL = (TableLayout) findViewById(R.id.initAuthLoginBtnBorder);
		TableLayout searchTL = (TableLayout) findViewById(R.id.initAuthSearchBtnBorder);
		TableLayout complete = (TableLayout) findViewById(R.id.initAuthConfigBtnBorder);
		configurationDialogViewed = true;
		if (!contactDialogViewed) {
			loginBtn.setEnabled(false);
			loginTL.setPadding(0, 0, 0, 0);
			
			searchBtn.setEnabled(true);
			searchTL.setPadding(2, 2, 2, 2);
		}
		else {
			if (!loginViewed) {
				loginBtn.setEnabled(true);
				loginTL.setPadding(2, 2, 2, 2);
				
				searchBtn.setEnabled(false);
				searchTL.setPadding(0, 0, 0, 0);
			}
			else {
				loginBtn.setEnabled(false);
				loginTL.setPadding(0, 0, 0, 0);
				
				searchBtn.setEnabled(true);
				searchTL.setPadding(2, 2, 2, 2);
				
				// Final state: the header text and its borders are hidden and the footer with its
				// borders is shown.
				headerLbl.setText("");
				instHeaderLayoutBorder.setVisibility(View.INVISIBLE);
	            instHeaderLayoutBorderWhite.setVisibility(View.INVISIBLE);
				
				instFooterLayoutBorder.setVisibility(View.VISIBLE);
				instFooterLayoutBorderWhite.setVisibility(View.VISIBLE);
				
				footerLbl.setText(spaContext.getString(R.string.initAuthFooter));
				footerLbl.setVisibility(View.VISIBLE);
			
			}
		}
	}
	public void spaTextPasswordVerify(View v) {
		// The first press only explains; the messaging app opens on the second press.
		if (!loginViewed) {
			AlertDialog ad = new AlertDialog.Builder(v.getContext())
					.setTitle(R.string.initAuthLoginTitle)
					.setMessage(R.string.initAuthLoginMsg)
					.setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}})
						.create();
			ad.show();
			loginViewed = true;
			highlightButtons();
		} else {
	        // ACTION_MAIN with the "vnd.android-dir/mms-sms" type opens the device's messaging
	        // app, and then this screen closes.
	        Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setType("vnd.android-dir/mms-sms");
	        startActivity(intent);	
			finish();
		}
	}
	public void spaTextConfiguration(View v) {
		if (!configurationDialogViewed) {
			AlertDialog ad = new AlertDialog.Builder(v.getContext())
					.setTitle(R.string.initAuthConfigTitle)
					.setMessage(R.string.initAuthConfigMsg)
					.setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}})
						.create();
			ad.show();
			configurationDialogViewed = true;
			highlightButtons();
		} else {
			Intent authIntent = new Intent(this, SpaTextConfig.class);
			authIntent.putExtra("AuthStatus", true);
			startActivity(authIntent);
			// RESULT_OK is set before finish so that it is returned to the caller.
			setResult(RESULT_OK, authIntent);
			finish();
		}
	}
	public void spaContactList(View v) {
		if (!contactDialogViewed) {
			AlertDialog ad = new AlertDialog.Builder(v.getContext())
					.setTitle(R.string.initAuthSearchTitle)
					.setMessage(R.string.initAuthSearchMsg)
					.setPositiveButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}})
						.create();
			ad.show();
			contactDialogViewed = true;
			highlightButtons();
		} else {
	        // Records that authentication has been set up and stores the install time in
	        // milliseconds in the shared "AuthPrefFile".
	        SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("AuthStatus", true);
	        editor.putLong("InstallTS", System.currentTimeMillis());
	        editor.commit();
			
			Intent authIntent = new Intent(this, ActContactList.class);
			authIntent.putExtra("AuthStatus", true);
			startActivity(authIntent);
			setResult(RESULT_OK, authIntent);
			finish();
		}
	}
	public void onStop() {
		super.onStop();
		setResult(RESULT_CANCELED);
	}
	public void onConfigurationChanged(Configuration cf){
		// Runs the lifecycle steps by hand: the layout is inflated again from the saved bundle,
		// and highlightButtons restores the button state from the kept flags.
		onPause();
		onStop();
		onCreate(savedState);
		onStart();
		onResume();
	}
}
