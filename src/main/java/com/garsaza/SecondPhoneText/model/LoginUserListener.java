/*
 * Receives LoginUser's trimmed result string after its background work finishes.
 */
package com.garsaza.SecondPhoneText.model;

public interface LoginUserListener {

	public void onResult(String resultStr);
}
