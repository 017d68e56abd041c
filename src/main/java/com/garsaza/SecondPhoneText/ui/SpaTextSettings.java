/*
 * Loads the default-notification preferences into the screen's check boxes, icon radios and text
 * fields in onCreate, and writes them all back in one commit when saveSettings runs. The five icon
 * radios map to a stored index from 0 to 4 through ICON_RADIOS. When a text key is missing, its
 * field shows the app's own string, so saving without edits stores that string.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;

/**
 * The default notification, used for every contact that keeps the default: its icon, and its
 * ticker, title and text, each either the app's own or the user's.
 */
public class SpaTextSettings extends Activity {

    /**
     * The position in this array is the index stored under DefNotifyIcon, so reordering it changes
     * which radio an existing stored value selects.
     */
    private static final int[] ICON_RADIOS = {R.id.settingsIcon1Radio, R.id.settingsIcon2Radio,
            R.id.settingsIcon3Radio, R.id.settingsIcon4Radio, R.id.settingsIcon5Radio};

    private SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, MODE_PRIVATE);
        // The stored icon index is clamped into 0..4 before it picks a radio, so a stored 7 checks
        // the fifth radio and a stored -1 checks the first, instead of indexing past the array.
        check(R.id.settingsUseDefIconChk, settings.getBoolean("UseDefNotifyIcon", true));
        ((RadioButton) findViewById(ICON_RADIOS[Math.min(Math.max(settings.getInt("DefNotifyIcon", 0), 0), 4)])).setChecked(true);
        check(R.id.settingsUseDefTextChk, settings.getBoolean("UseDefText", true));
        check(R.id.settingsUseDefTickerChk, settings.getBoolean("UseDefTicker", true));
        // A missing DefTicker key falls back to the app's built-in ticker string, and the title
        // and text below do the same.
        text(R.id.settingsDefTickerEditTxt, settings.getString("DefTicker", getString(R.string.statusNotificationTicker)));
        check(R.id.settingsUseDefTitleChk, settings.getBoolean("UseDefTitle", true));
        text(R.id.settingsDefTitleEditTxt, settings.getString("DefTitle", getString(R.string.statusNotificationTitle)));
        check(R.id.settingsUseDefMsgChk, settings.getBoolean("UseDefMsg", true));
        text(R.id.settingsDefMsgEditTxt, settings.getString("DefMsg", getString(R.string.statusNotificationText)));
    }

    private void check(int id, boolean on) {
        ((CheckBox) findViewById(id)).setChecked(on);
    }

    private boolean isChecked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    private void text(int id, String text) {
        ((EditText) findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    public void saveSettings(View v) {
        int icon = 0;
        // When no radio is checked this gives -1, no entry matches, and icon stays 0.
        int checked = ((RadioGroup) findViewById(R.id.settingsIconGroup)).getCheckedRadioButtonId();
        for (int i = 0; i < ICON_RADIOS.length; i++) {
            if (ICON_RADIOS[i] == checked) icon = i;
        }
        // Every key goes into one editor and is written by a single synchronous commit, so the
        // result is set only after the values are stored.
        settings.edit()
                .putBoolean("UseDefNotifyIcon", isChecked(R.id.settingsUseDefIconChk))
                .putInt("DefNotifyIcon", icon)
                .putBoolean("UseDefText", isChecked(R.id.settingsUseDefTextChk))
                .putBoolean("UseDefTicker", isChecked(R.id.settingsUseDefTickerChk))
                .putString("DefTicker", text(R.id.settingsDefTickerEditTxt))
                .putBoolean("UseDefTitle", isChecked(R.id.settingsUseDefTitleChk))
                .putString("DefTitle", text(R.id.settingsDefTitleEditTxt))
                .putBoolean("UseDefMsg", isChecked(R.id.settingsUseDefMsgChk))
                .putString("DefMsg", text(R.id.settingsDefMsgEditTxt))
                .commit();
        setResult(RESULT_OK);
        finish();
    }
}
