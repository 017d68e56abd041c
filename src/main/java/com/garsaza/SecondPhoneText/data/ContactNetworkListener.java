package com.garsaza.SecondPhoneText.data;

/**
 * Receives a single boolean online status for the contact.
 */
public interface ContactNetworkListener{

	void onlineStatusUpdate(boolean status);
}
