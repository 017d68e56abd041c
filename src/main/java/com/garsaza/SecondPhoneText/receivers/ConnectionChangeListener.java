/*
 * Callback that is told whether the network is connected.
 */
package com.garsaza.SecondPhoneText.receivers;

public interface ConnectionChangeListener {
	public void onConnectionChanged(boolean connected);

}
