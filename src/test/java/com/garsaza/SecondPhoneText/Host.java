package com.garsaza.SecondPhoneText;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the device does for the app on Robolectric: grants the manifest's permissions at install,
 * as Android does for an app that targets SDK 25, so the app connects to the messaging manager as
 * it starts; and starts the activity an activity started. Robolectric keeps static fields from one
 * test's app to the next, so the app's process-wide managers are dropped first, as a new process
 * would have them.
 */
public class Host {

    public static final String ANN = "5551234567";

    /** A hidden contact with its notification options, as the contact setup stores it. */
    public static SpaTextContact store(String pID, String name) {
        SpaTextDB db = SpaTextApp.getSpaTextDB();
        SpaTextContact contact = new SpaTextContact(pID);
        contact.name = name;
        db.insertContact(contact);
        db.insertNotificationEntry(contact.notifyOptions);
        return contact;
    }

    public static Application install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        ReflectionHelpers.setStaticField(SpaTextApp.class, "mSDSmsManager", null);
        ReflectionHelpers.setStaticField(SpaTextApp.class, "sCallLogManager", null);
        SpaTextApp.getSpaTextDB().removeContactListListener();
        SpaTextApp.getSpaTextDB().removeCheckMessageListener();
        SpaTextApp.getSDSmsManager();
        return app;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the given one started last, or null when it started none. */
    public static Activity next(Activity from) throws Exception {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(cls, next).setup().get();
        idle();
        return started;
    }

    public static void click(Activity act, int id) {
        act.findViewById(id).performClick();
        idle();
    }
}
