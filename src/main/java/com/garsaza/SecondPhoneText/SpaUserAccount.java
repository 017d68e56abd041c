package com.garsaza.SecondPhoneText;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The login session and the e-messaging account. A login lasts while the user is active: after
 * SpaTextConsts.AUTH_TIME without updateAuthActivity() it times out, and the listeners hear it.
 * The logged-in state is also stored as AuthStatus in AuthPrefFile, where older screens read it.
 */
public class SpaUserAccount {

    private static Context spaContext;
    private static boolean loggedIn = false;
    private static long activityTS = 0L;
    private static final List<SpaUserAccountListener> listeners = new ArrayList<SpaUserAccountListener>();
    private static final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    // Posted again on each activity, so it runs only after AUTH_TIME without any.
    private static final Runnable checkTimeout = new Runnable() {
        public void run() {
            timeout();
        }
    };

    public SpaUserAccount(Context ctx) {
        spaContext = ctx.getApplicationContext();
        loggedIn = false;
        listeners.clear();
    }

    private static SharedPreferences settings() {
        return spaContext.getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setLoggedIn(boolean login) {
        loggedIn = login;
        settings().edit().putBoolean(SpaTextConsts.AUTH_STATUS, login).commit();
        updateAuthActivity();
    }

    public void logout() {
        setLoggedIn(false);
    }

    /** Marks the user active now, which restarts the login's time. */
    public static void updateAuthActivity() {
        activityTS = System.currentTimeMillis();
        timeoutHandler.removeCallbacks(checkTimeout);
        if (loggedIn) timeoutHandler.postDelayed(checkTimeout, SpaTextConsts.AUTH_TIME);
    }

    public long getActivityTS() {
        return activityTS;
    }

    /** Whether the login still holds for the screen; a login that has run out is ended here. */
    public boolean authenticated(WeakReference<? extends Activity> act) {
        return isAuthenticated();
    }

    private static boolean isAuthenticated() {
        if (loggedIn && System.currentTimeMillis() - activityTS >= SpaTextConsts.AUTH_TIME) timeout();
        return loggedIn;
    }

    /** Ends the login and tells the listeners. */
    private static void timeout() {
        if (!loggedIn) return;
        setLoggedIn(false);
        for (SpaUserAccountListener listener : new ArrayList<SpaUserAccountListener>(listeners)) {
            listener.timeout();
        }
    }

    public void setSpaUserAccountListener(SpaUserAccountListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeSpaUserAccountListener(SpaUserAccountListener listener) {
        listeners.remove(listener);
    }

    public static boolean isEmsgEnabled() {
        return settings().getBoolean(SpaTextConsts.eMsgEnable, false);
    }

    /** The handle this user is known by on the e-messaging server: the phone number. */
    public static String getEmsgHandle() {
        return settings().getString(SpaTextConsts.userPhoneNum, "");
    }

    public boolean isEmsgRegistered() {
        return settings().getBoolean(SpaTextConsts.registered, false);
    }
}
