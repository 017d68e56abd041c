/*
 * Receives RequestLink's trimmed result string after its background work finishes.
 */
package com.garsaza.SecondPhoneText.model;

public interface RequestLinkListener {

	public void onResult(String resultStr);
}
