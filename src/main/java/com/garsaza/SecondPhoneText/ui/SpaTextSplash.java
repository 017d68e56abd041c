/*
 * Shows the splash layout and posts a delayed finish on a main-thread handler, to run after
 * SpaTextConsts.SPLASHTIME milliseconds.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;

/**
 * The splash over the decoy home: shown for SpaTextConsts.SPLASHTIME, then closed.
 */
public class SpaTextSplash extends Activity {

    private final Handler splashHandler = new Handler();
    private final Runnable closeSplash = new Runnable() {
        public void run() {
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        splashHandler.postDelayed(closeSplash, SpaTextConsts.SPLASHTIME);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending close means the handler no longer runs finish on an activity that
        // is already destroyed.
        splashHandler.removeCallbacks(closeSplash);
        super.onDestroy();
    }
}
