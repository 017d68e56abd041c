/*
 * Second consent step. Each toggle of the checkbox writes its state at once to "informedConsent2"
 * in AuthPrefFile, and the accept button is enabled only while the box is checked. Accepting
 * closes the screen. If the box is unchecked, a dialog explains that acceptance is required.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;

public class SpaTextConsent extends Activity {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private CheckBox consentChk;
	private Button consentBtn;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_consent_screen);

		// This uses the same preference file as the account and config screens, so they can read
		// the consent flags.
		settings = getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		consentChk = (CheckBox) findViewById(R.id.consentAcceptChk);
		consentBtn = (Button) findViewById(R.id.consentAcceptBtn);
		// The screen always opens unchecked with the button disabled, whatever value was saved
		// before.
		consentChk.setChecked(false);
		consentBtn.setEnabled(false);



	}
	public void termsCheck (View v) {
		// commit() writes synchronously. Unchecking stores false, so consent is withdrawn the
		// moment the box is cleared.
		editor.putBoolean("informedConsent2", consentChk.isChecked());
		editor.commit();

		if(consentChk.isChecked()) {
		   consentBtn.setEnabled(true);
		   consentChk.setChecked(true);
		} else {
		   consentBtn.setEnabled(false);
		   consentChk.setChecked(false);
		}
	}

	public void termsAccept (View v) {
		// When checked, the screen finishes and returns to whatever is beneath it on the back
		// stack.
		if(consentChk.isChecked()) {
      finish();
		} else {
			mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A help layout is inflated so the HTML-formatted text can be centred inside the
			// dialog. The OK button only cancels the dialog.
			View helpTextView = mInflater.inflate(R.layout.helpview, null);
			
			TextView updatesText = (TextView) helpTextView.findViewById(R.id.helptext);
			updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
      updatesText.setText (Html.fromHtml(getString(R.string.privacyAcceptConfirmTxt)));
			AlertDialog ad = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.privacyAcceptConfirmHeaderTxt))
						.setView(helpTextView)
						.setNeutralButton(getString(R.string.sysOK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}).create();
				ad.show();

		}
      }
}
