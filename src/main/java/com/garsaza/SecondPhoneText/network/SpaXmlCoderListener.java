/*
 * Declares five argument-less callbacks, one for each kind of response.
 */
package com.garsaza.SecondPhoneText.network;

public interface SpaXmlCoderListener {
	public void getCheckIdResponse();	
	public void getAuthResponse();	
	public void getCreateAccountResponse();	
	public void getUpdateInfoResponse();
	public void getRiskListInfoResponse();	
}
