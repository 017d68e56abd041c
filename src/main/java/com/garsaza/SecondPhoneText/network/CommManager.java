/*
 * Decides whether the network, and e-messaging over it, can be used right now. It also owns a
 * single ConnectionChangeReceiver, which the constructor registers for connectivity broadcasts.
 * Screens add and remove their listeners on that receiver through the pass-through methods instead
 * of registering receivers of their own.
 */
package com.garsaza.SecondPhoneText.network;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.receivers.ConnectionChangeListener;
import com.garsaza.SecondPhoneText.receivers.ConnectionChangeReceiver;
import com.garsaza.SecondPhoneText.ui.SpaTextHmtNetworkOptions;

/**
 * The app's view of the network: it registers the ConnectionChangeReceiver for connectivity
 * changes and passes the screens' listeners on to it.
 */
public class CommManager {

    private final Context spaContext;
    /**
     * Registered by the constructor; every listener call below goes to this one receiver.
     */
    private final ConnectionChangeReceiver connectionReceiver = new ConnectionChangeReceiver();

    public CommManager(SpaTextApp app) {
        spaContext = app;
        spaContext.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean checkNetwork() {
        ConnectivityManager cm = (ConnectivityManager) spaContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** E-messaging can be used: it is switched on and the chosen network is up. */
    public boolean isEmessagingAvailable() {
        // Runs first, so the wifi test below only runs once a connected active network is known to
        // exist.
        if (!SpaUserAccount.isEmsgEnabled() || !checkNetwork()) return false;
        // The network preference defaults to any network; only EMSG_WIFI_ONLY narrows the choice.
        boolean wifiOnly = spaContext.getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE).getInt(
                SpaTextHmtNetworkOptions.EMSG_NETWORK_KEY, SpaTextConsts.EMSG_USE_ANY_NETWORK) == SpaTextConsts.EMSG_WIFI_ONLY;
        ConnectivityManager cm = (ConnectivityManager) spaContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With wifi-only set, a connected mobile network makes this false.
        return !wifiOnly || cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void setConnectionChangeListener(ConnectionChangeListener listener) {
        connectionReceiver.setConnectionChangeListener(listener);
    }

    public void removeConnectionChangeListener(ConnectionChangeListener listener) {
        connectionReceiver.removeConnectionChangeListener(listener);
    }

    public void removeConnectionChangeListener() {
        connectionReceiver.removeConnectionChangeListener();
    }
}
