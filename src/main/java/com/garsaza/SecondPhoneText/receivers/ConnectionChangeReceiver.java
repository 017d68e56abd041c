/*
 * Forwards network-change broadcasts to one registered listener, but only while the "emsg_enable"
 * preference is on. It asks CommManager whether the network is up and passes that answer on.
 */
package com.garsaza.SecondPhoneText.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.network.CommManager;

public class ConnectionChangeReceiver extends BroadcastReceiver{

	private SharedPreferences settings;
	private ConnectionChangeListener mListener;
	
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		settings = context.getSharedPreferences("AuthPrefFile",Context.MODE_PRIVATE);
		// The preference defaults to false, so nothing is forwarded until it is set.
		if (settings.getBoolean("emsg_enable", false)) {
			CommManager comm = SpaTextApp.getCommManager();
            if (mListener != null)
            	mListener.onConnectionChanged(comm.checkNetwork());
		}
	}
	
    /**
     * A null argument is ignored, so this can't clear the listener; use a remove method for that.
     */
    public void setConnectionChangeListener(ConnectionChangeListener listener) {
        if (listener != null)
            mListener = listener;
    }

	/**
	 * Clears the listener only if the same instance is passed in; any other listener is left in
	 * place.
	 */
	public void removeConnectionChangeListener(ConnectionChangeListener listener) {
        if (listener == mListener)
            mListener = null;
    }
	
	public void removeConnectionChangeListener() {
        mListener = null;
    }
	


}
