/*
 * Declares the eight callbacks that CommStatusAdapter.run() chooses between, one per outcome; each
 * receives the stored title and message.
 */
package com.garsaza.SecondPhoneText.network;

public interface CommStatusListener {
	public void resultOK(String title, String message);
	public void hasResult(String title, String message);	
	public void commError(String title, String message);
	public void genericError(String title, String message);
	public void networkError(String title, String message);
	public void parseError(String title, String message);
	void noNetwork(String title, String message);
	public void serverError(String title, String message);
}
