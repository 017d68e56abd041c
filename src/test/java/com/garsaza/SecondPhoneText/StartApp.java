package com.garsaza.SecondPhoneText;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app on its host, Robolectric: the manifest's launcher activity with its
 * application, run to resumed, then the screen it starts. The views given in -Dclick (comma
 * separated, each an R.id name or a shown text) are clicked in turn, each on the screen on top;
 * each screen's view tree is printed.
 * Run with: mvn -q test -Dtest=StartApp [-Dclick=Continue,consentInfoAcceptChk]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.install();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, main).setup();
        Activity top = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        print(top);
        Activity next = topActivity(top);
        if (next != top) print(next);
        top = next;
        String clicks = System.getProperty("click", "");
        for (String name : clicks.split(",")) {
            if (name.trim().isEmpty()) continue;
            top = topActivity(top);
            View v = find(top.getWindow().getDecorView(), name.trim());
            System.out.println("== click " + name + " on " + top.getClass().getSimpleName());
            v.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            top = topActivity(top);
            print(top);
        }
    }

    private static View find(View v, String name) {
        if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f && v.getResources().getResourceEntryName(v.getId()).equals(name)) return v;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(name)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity topActivity(Activity current) throws Exception {
        Intent next = shadowOf(current).peekNextStartedActivity();
        if (next == null || next.getComponent() == null) return current;
        shadowOf(current).getNextStartedActivity();
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(cls, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return topActivity(started);
    }

    private static void print(Activity act) {
        System.out.println("== screen " + act.getClass().getName() + (act.isFinishing() ? " (finishing)" : ""));
        print(act.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) System.out.println(indent + v.getClass().getSimpleName() + " " + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
