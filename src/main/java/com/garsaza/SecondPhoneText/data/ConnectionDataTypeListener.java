/*
 * Declares a single no-argument callback that implementers receive when invoked.
 */
package com.garsaza.SecondPhoneText.data;

public interface ConnectionDataTypeListener
{
	public void onConnectionTypeChange();
}
