/*
 * Gives each screen's action bar the app's name as its title and turns the up button on or off by
 * screen: on for compose and the four thread views, off for main, authenticate and contacts.
 */
package com.garsaza.SecondPhoneText;

import android.app.ActionBar;
import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Sets up the action bar of each kind of screen: the app's name, and an up button on the
 * screens that return to the contact list.
 */
public class SpaActionBar {

    /**
     * Does nothing when the activity has already been collected or has no action bar; the up flag
     * switches both the up arrow and the clickable home button together.
     */
    private static void setup(WeakReference<? extends Activity> actRef, boolean up) {
        Activity act = actRef.get();
        if (act == null) return;
        ActionBar actionBar = act.getActionBar();
        if (actionBar == null) return;
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayHomeAsUpEnabled(up);
        actionBar.setHomeButtonEnabled(up);
    }

    public static void actionbar_main(WeakReference<Activity> act) {
        setup(act, false);
    }

    public static void actionbar_authenticate(WeakReference<Activity> act) {
        setup(act, false);
    }

    /**
     * Accepts a reference to any activity subclass, while the methods typed
     * WeakReference<Activity> accept only that exact type.
     */
    public static void actionbar_contacts(WeakReference<? extends Activity> act) {
        setup(act, false);
    }

    public static void actionbar_compose(WeakReference<? extends Activity> act) {
        setup(act, true);
    }

    public static void actionbar_smsthread(WeakReference<Activity> act) {
        setup(act, true);
    }

    public static void actionbar_smsthread_asc(WeakReference<Activity> act) {
        setup(act, true);
    }

    public static void actionbar_smsthread_ls(WeakReference<Activity> act) {
        setup(act, true);
    }

    public static void actionbar_smsthread_asc_ls(WeakReference<Activity> act) {
        setup(act, true);
    }
}
