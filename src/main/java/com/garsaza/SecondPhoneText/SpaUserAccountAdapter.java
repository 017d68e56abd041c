/*
 * Base for account listeners: it holds the caller weakly and stores it under each typed reference
 * it matches. It gives timeout an empty body, so subclasses override only what they need.
 */
package com.garsaza.SecondPhoneText;

import android.app.Activity;
import android.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public abstract class SpaUserAccountAdapter implements SpaUserAccountListener{
    WeakReference<Activity> currentActivity;
    WeakReference<AppCompatActivity> currentAppCompatActivity;
    WeakReference<Fragment> currentFragment;


    /**
     * An AppCompatActivity is also an Activity, so it fills both fields. A null or cleared
     * reference leaves every field null.
     */
    public SpaUserAccountAdapter( WeakReference<?> mAct){
        if(mAct != null){
            if(mAct.get() instanceof Activity)
                currentActivity = (WeakReference<Activity>)mAct;

            if(mAct.get() instanceof AppCompatActivity)
                currentAppCompatActivity = (WeakReference<AppCompatActivity>)mAct;

            if(mAct.get() instanceof Fragment)
                currentFragment = (WeakReference<Fragment>)mAct;
        }
    }

    @Override
    public void timeout() {
    }
}
