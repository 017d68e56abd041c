/*
 * Holds the fields of a message response as nine Strings with plain getters and setters. These
 * cover the caller's handle, user id and registration id, an error string, the sender, the message
 * link and a nonce. There is no constructor beyond the default one, so every field stays null
 * until set, and nothing here reads or interprets error.
 */
package com.garsaza.SecondPhoneText.network.dto;

public class MessageResponseDto {
	
	/**
	 * Each field is independent; no setter checks for or enforces any relation between them, such
	 * as error being set only when other fields are empty.
	 */
	private String handle;
	private String userid;
	private String regId;
	private String error;
	private String sender_id;
	private String sender_handle;
	private String msg_link_id;
	private String msg_link_handle;
	private String msg_nonce;
	

	public String getHandle() {
		return handle;
	}
	public void setHandle(String handle) {
		this.handle = handle;
	}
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
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
	public String getSender_id() {
		return sender_id;
	}
	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}
	public String getSender_handle() {
		return sender_handle;
	}
	public void setSender_handle(String sender_handle) {
		this.sender_handle = sender_handle;
	}
	public String getMsg_link_id() {
		return msg_link_id;
	}
	public void setMsg_link_id(String msg_link_id) {
		this.msg_link_id = msg_link_id;
	}
	public String getMsg_link_handle() {
		return msg_link_handle;
	}
	public void setMsg_link_handle(String msg_link_handle) {
		this.msg_link_handle = msg_link_handle;
	}
	public String getMsg_nonce() {
		return msg_nonce;
	}
	public void setMsg_nonce(String msg_nonce) {
		this.msg_nonce = msg_nonce;
	}
	/**
	 * Includes all nine fields in declaration order, each null one printed as "null", so the whole
	 * response shows up in logs.
	 */
	@Override
	public String toString() {
		return " handle: " + handle
				+ " userid: " + userid
				+ " regId: " + regId
				+ " error: " + error
				+ " sender_id: " + sender_id
				+ " sender_handle: " + sender_handle
				+ " msg_link_id: " + msg_link_id
				+ " msg_link_handle: " + msg_link_handle
				+ " msg_nonce: " + msg_nonce;
	}
	
}
