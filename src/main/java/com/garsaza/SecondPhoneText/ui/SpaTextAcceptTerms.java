package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;

/**
 * The privacy terms, shown until accepted. Acceptance is stored as privacyNoticeStatus; the
 * caller closes when it is still unset.
 */
public class SpaTextAcceptTerms extends Activity {

    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, 0);
        if (settings.getBoolean(SpaTextConsts.privacyNoticeStatus, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.accept_terms);
    }

    public void acceptTerms(View v) {
        settings.edit().putBoolean(SpaTextConsts.privacyNoticeStatus, true).commit();
        setResult(RESULT_OK);
        finish();
    }

    public void declineTerms(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }
}
