/*
 * Receives CheckUser's trimmed result string after its background work finishes.
 */
package com.garsaza.SecondPhoneText.model;

public interface CheckUserListener {

	public void onResult(String resultStr);
}
