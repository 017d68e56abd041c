/*
 * Adds a launcher shortcut that opens SpaTextDecoyHome with ACTION_MAIN when addShortcut runs,
 * then shows a toast, returns RESULT_OK and closes.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.R;

/**
 * Puts a shortcut to the decoy home on the launcher.
 */
public class SpaTextShortcut extends Activity {

    /**
     * This is the broadcast action for launchers that accept shortcut requests, and it is used
     * only when pinning through ShortcutManager is unavailable.
     */
    public static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shortcut);
    }

    public void addShortcut(View v) {
        Intent launch = new Intent(this, SpaTextDecoyHome.class);
        launch.setAction(Intent.ACTION_MAIN);
        // ShortcutManager exists only from Android O, so below that the manager stays null and the
        // broadcast path is taken.
        ShortcutManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getSystemService(ShortcutManager.class) : null;
        if (manager != null && manager.isRequestPinShortcutSupported()) {
            // The launcher knows this shortcut by the id decoyHome, and the null callback means
            // the code waits for no confirmation.
            manager.requestPinShortcut(new ShortcutInfo.Builder(this, "decoyHome")
                    .setShortLabel(getString(R.string.app_name))
                    .setIcon(Icon.createWithResource(this, R.drawable.icon1))
                    .setIntent(launch).build(), null);
        } else {
            Intent add = new Intent(INSTALL_SHORTCUT);
            add.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            add.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            add.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon1));
            sendBroadcast(add);
        }
        // The toast shows on both paths, whether or not the launcher acted on the request.
        Toast.makeText(this, getString(R.string.shortcutAddedTxt), Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }
}
