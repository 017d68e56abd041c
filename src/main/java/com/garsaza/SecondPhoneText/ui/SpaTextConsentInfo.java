/*
 * First consent step. Toggling the checkbox writes its state to "informedConsent1" in AuthPrefFile
 * and enables the accept button only while the box is checked. Accepting opens SpaTextConsent and
 * finishes this screen, so Back does not lead here again.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.garsaza.SecondPhoneText.R;

public class SpaTextConsentInfo extends Activity {

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private CheckBox consentChk;
	private Button consentBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_consent_info_screen);

		settings = getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
		editor = settings.edit();
		
		consentChk = (CheckBox) findViewById(R.id.consentInfoAcceptChk);
		consentBtn = (Button) findViewById(R.id.consentInfoAcceptBtn);
		consentChk.setChecked(false);
		consentBtn.setEnabled(false);



	}
	public void termsCheck (View v) {
		// The flag is written on every toggle, not just on accept, so an unchecked box stores
		// false.
		editor.putBoolean("informedConsent1", consentChk.isChecked());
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
		// An unchecked accept does nothing, with no dialog, unlike the second step.
		if(consentChk.isChecked()) {
			Intent consentIntent = new Intent(this, SpaTextConsent.class);
			startActivity(consentIntent);
			finish();
		}
	}

}
