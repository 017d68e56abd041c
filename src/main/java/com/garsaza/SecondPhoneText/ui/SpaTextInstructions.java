/*
 * Shows the splash instructions text and sets RESULT_OK as soon as it is created. The continue
 * handler opens SpaTextConsentInfo and finishes this screen.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;

public class SpaTextInstructions extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashinstructions);
        showInstructions();
        setResult(RESULT_OK);
    }

    private void showInstructions() {

        TextView instructions = (TextView) findViewById(R.id.instructionsLbl);
        instructions.setText(getText(R.string.instSplashText));

    }

    // Handle continue button on instructions page
    public void instContinue(View v) {

        Intent consentIntent = new Intent(this, SpaTextConsentInfo.class);
        startActivity(consentIntent);
        // Finishing here drops this screen from the back stack once the consent screen is
        // launched.
        finish();

    }

}
