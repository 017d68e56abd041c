/*
 * Lets the user choose an initial password by typing it twice, saves it to the "AuthPrefFile"
 * preferences under "passwordTxt", and then moves on to authentication. onCreate starts with
 * continueBtn hidden, and it is revealed only after spaInitialPassword saves a matching entry. At
 * that point the set button and both fields are locked. spaInitialVerify then marks the shared
 * SpaUserAccount as logged in and hands off to one of two authentication activities. Each run of
 * onCreate also sends two analytics events and registers the app with PlacedAgent.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.placed.client.android.persistent.PlacedAgent;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;

public class SpaTextInitPassword extends Activity {

    public static String TAG = "SpaTextInitPassword";

    private EditText newPasswordTxt;
    private EditText confirmPasswordTxt;
    private Button initPwdBtn;
    private Button continueBtn;
    private TextView instructions;
    private TextView passwordMsg;
    private SpaUserAccount mSpaUserAccount;
    private Tracker easyTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.initpassword);

        // set up the layout with proper information
        EditText dummyFocus = (EditText) findViewById(R.id.initPwdDummyFocus);
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
        // Giving focus to the hidden dummy field keeps the first focus off the two password
        // fields.
        dummyFocus.requestFocus();

        // Get references to GUI elements
        newPasswordTxt = (EditText) findViewById(R.id.initPwdEditTxt);
        confirmPasswordTxt = (EditText) findViewById(R.id.confirmInitPwdEditTxt);
        passwordMsg = (TextView) findViewById(R.id.initPwdEntryLbl);
        instructions = (TextView) findViewById(R.id.initPasswordInstructions);
        continueBtn = (Button) findViewById(R.id.initPwdContinueBtn);
        // Continue stays invisible and unclickable until spaInitialPassword accepts a password.
        continueBtn.setVisibility(View.INVISIBLE);
        continueBtn.setClickable(false);
        initPwdBtn = (Button) findViewById(R.id.initPwdBtn);
        instructions.setText(getText(R.string.instInitPassword));

        SpaTextApp.getInstance();
        // Each time onCreate runs, two events are sent: a page view labelled TAG and a button
        // click labelled gatInitPassword.
        easyTracker = SpaTextApp.getGaTracker(this.getApplicationContext());
        easyTracker.setScreenName(TAG);
        easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_PageInfo)
                .setAction(SpaTextConsts.gatPageView)
                .setLabel(TAG)
                .setValue(1)
                .build());

        easyTracker.send(new HitBuilders.EventBuilder()
                .setCategory(SpaTextConsts.gat_Button)
                .setAction(SpaTextConsts.gat_Click)
                .setLabel(SpaTextConsts.gatInitPassword)
                .setValue(1)
                .build());

        PlacedAgent.registerApp(this.getApplicationContext(), getString(R.string.placedId));

    }

    // handle initial password setup
    public void spaInitialPassword(View v) {

        // handle the initial password set-up...
        SharedPreferences settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String msg;

        // Make sure the two entries are the same value, and not empty
        if (newPasswordTxt.getText().length() > 0 && newPasswordTxt.getText().toString().equals(confirmPasswordTxt.getText().toString())) {
            editor.putString("passwordTxt", newPasswordTxt.getText().toString());
            // commit() writes synchronously, so the password is stored before the continue button
            // becomes usable.
            editor.commit();

            msg = getString(R.string.instInitPasswordSetMsg) + " <b>"
                    + newPasswordTxt.getText().toString() + "</b>";
            SpaTextApp.getSpaUserAccount().setLoggedIn(true);
            passwordMsg.setText(Html.fromHtml(msg));

            // show the continue button to ACTUALLY
            // continue with authentication
            continueBtn.setClickable(true);
            continueBtn.setVisibility(View.VISIBLE);

            // Hide the set button to prevent issues...
            initPwdBtn.setClickable(false);
            initPwdBtn.setVisibility(View.INVISIBLE);
            // Disabling both fields keeps the shown value matching what was saved.
            newPasswordTxt.setEnabled(false);
            confirmPasswordTxt.setEnabled(false);

        } else {

            // On failure, the buttons and fields are left as they are, so the user can correct the
            // entries and try again.
            msg = "<b>" + getString(R.string.instInitPasswordSetFailed) + "</b>";
            passwordMsg.setText(Html.fromHtml(msg));
        }
    }

    public void spaInitialVerify(View v) {

        // The showInstructions boolean resource picks SpaTextInitAuthenticate or
        // SpaTextAuthenticate as the next screen; both branches mark the account logged in, set
        // RESULT_OK and finish this activity.
        if (this.getResources().getBoolean(R.bool.showInstructions)) {
            // Send to the initial authentication process
            try {
                mSpaUserAccount.setLoggedIn(true);
                Intent initAuthIntent = new Intent(this,
                        SpaTextInitAuthenticate.class);
                startActivity(initAuthIntent);
                setResult(RESULT_OK);
                finish();

            } catch (Exception e) {
                // If the launch throws, the exception is only printed and this activity stays
                // open.
                e.printStackTrace();
            }
        } else {
            mSpaUserAccount.setLoggedIn(true);
            Intent authIntent = new Intent(this,
                    SpaTextAuthenticate.class);
            startActivity(authIntent);
            setResult(RESULT_OK);
            finish();
        }
    }
}
