/*
 * Abstract ContactNetworkListener base holding a phone id fixed at construction and an online flag
 * that starts false.
 */
package com.garsaza.SecondPhoneText.data;

public abstract class ContactNetworkAdapter implements ContactNetworkListener{
	private String pID;
	private boolean online = false;
	
	public ContactNetworkAdapter(String id)
	{
		this.pID = id;
	}
	
	public String	getPhoneID(){
		return pID;
	}
	
	public void setOnline(boolean status){
		online = status;
	}
	
	public boolean isOnline(){
		return online;
	}

}
