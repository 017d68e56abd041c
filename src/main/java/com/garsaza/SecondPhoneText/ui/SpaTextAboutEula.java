/*
 * Shows a static about and licence screen from the about_eula layout, with no logic of its own.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.os.Bundle;

import com.garsaza.SecondPhoneText.R;

public class SpaTextAboutEula extends Activity{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_eula);
    }
}
