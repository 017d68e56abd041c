package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * What a notification opens when the user chose that it opens nothing: it closes at once.
 */
public class SpaTextDecoyLaunch extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
