/*
 * Carries the identifiers for a link request (user, registration, network, link, contact and
 * linked user) as seven String fields with plain getters and setters. All fields start null and
 * are never checked.
 */
package com.garsaza.SecondPhoneText.network.dto;

public class LinkRequestDataDto {
	private String userid;
	private String regId;
	private String networkId;
	private String linkNetworkId;
	private String linkId;
	private String contactId;
	private String linkUserId;
	
	
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getRegId() {
		return regId;
	}
	public void setRegId(String regId) {
		this.regId = regId;
	}
	public String getNetworkId() {
		return networkId;
	}
	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}
	public String getLinkNetworkId() {
		return linkNetworkId;
	}
	public void setLinkNetworkId(String linkNetworkId) {
		this.linkNetworkId = linkNetworkId;
	}
	public String getLinkId() {
		return linkId;
	}
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public String getLinkUserId() {
		return linkUserId;
	}
	public void setLinkUserId(String linkUserId) {
		this.linkUserId = linkUserId;
	}

	/**
	 * Prints only five of the seven fields: networkId and linkNetworkId are left out, so log
	 * output cannot show them. Null fields print as "null".
	 */
	@Override
	public String toString() {
		return " userid: " + userid
				+ " regId: " + regId
				+ " linkId: " + linkId
				+ " contactId: " + contactId
				+ " linkUserId: " + linkUserId;
	}
}
