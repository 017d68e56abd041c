/*
 * Checks under Robolectric that the package's launcher entry resolves to SpaTextDecoyHome, and
 * that starting that activity leaves its instructions view visible and then starts
 * SpaTextInstructions.
 */
package com.garsaza.SecondPhoneText.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpaTextDecoyHomeTest {

    @Test
    public void launcherShowsTheDecoyHomeThenTheFirstRunInstructions() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SpaTextApp);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) needs at least one launcher activity in the package; with none, the list is empty
        // and the test stops with an exception rather than a failed assertion.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(SpaTextDecoyHome.class.getName(), launcher.activityInfo.name);

        Activity home = Robolectric.buildActivity(SpaTextDecoyHome.class, main).setup().get();
        // Runs the tasks posted to the main looper during setup before the view and
        // started-activity checks read their results.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.decoyHomeInstructions).getVisibility());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SpaTextInstructions.class.getName(), next.getComponent().getClassName());
    }
}
