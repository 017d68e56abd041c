package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;

import java.util.ArrayList;
import java.util.List;

/**
 * The privacy terms, shown until accepted. Acceptance is stored as privacyNoticeStatus; the
 * caller closes when it is still unset. The contact list and its fragment each ask for the terms
 * as they resume: the user answers once, and every terms screen still open closes with that
 * answer.
 */
public class SpaTextAcceptTerms extends Activity {

    private static final List<SpaTextAcceptTerms> open = new ArrayList<SpaTextAcceptTerms>();
    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, MODE_PRIVATE);
        if (settings.getBoolean(SpaTextConsts.privacyNoticeStatus, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        setContentView(R.layout.accept_terms);
        open.add(this);
    }

    @Override
    protected void onDestroy() {
        open.remove(this);
        super.onDestroy();
    }

    private static void answer(int result) {
        for (SpaTextAcceptTerms terms : new ArrayList<SpaTextAcceptTerms>(open)) {
            terms.setResult(result);
            terms.finish();
        }
    }

    public void acceptTerms(View v) {
        settings.edit().putBoolean(SpaTextConsts.privacyNoticeStatus, true).commit();
        answer(RESULT_OK);
    }

    public void declineTerms(View v) {
        answer(RESULT_CANCELED);
    }
}
