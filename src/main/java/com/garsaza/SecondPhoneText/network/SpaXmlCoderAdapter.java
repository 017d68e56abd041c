/*
 * Gives empty bodies for all five SpaXmlCoderListener callbacks, so a subclass overrides only the
 * responses it cares about.
 */
package com.garsaza.SecondPhoneText.network;

public abstract class SpaXmlCoderAdapter implements SpaXmlCoderListener {

	@Override
	public void getCheckIdResponse() {

	}

	@Override
	public void getAuthResponse() {

	}

	@Override
	public void getCreateAccountResponse() {

	}

	@Override
	public void getUpdateInfoResponse() {

	}

	@Override
	public void getRiskListInfoResponse() {

	}

}
