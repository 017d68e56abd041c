/*
 * Holds an incoming text message as a flat set of sender and message fields and turns it into the
 * app's SpaTextMsg. The fields are filled through the plain setters, and getMsg() builds a fresh
 * SpaTextMsg from a small subset of them. toString() dumps every field for logging. No field is
 * validated, and nothing is computed from the numeric fields.
 */
package com.garsaza.SecondPhoneText.network.dto;

import com.garsaza.SecondPhoneText.SpaTextMsg;

import java.util.Calendar;

public class GCMTextMessageDto {
	 private String  sender_id;
	 private String  sender_handle;
	 private String  sender_regid;
	 private String  sender_network_id;
	 private String  msg_id;
	 private String  msg_user_id;
	 private String  msg_nonce;
	 private String  msg_emo_list;
	 private String  msg_txt;
	 private String  msg_type;
	 private String  msg_volley_count;
	 private String  msg_db_version;
	 private String  msg_app_version_cd;
	 private String  msg_server_id; // Messages DB server side id
	 /**
	  * These long fields start at 0 when never set. getMsg() reads none of them, so they affect
	  * only the getters and toString().
	  */
	 private long  msg_flgs;
	 private long  msg_expiry_duration;
	 private long  msg_sent_ts;
	 private long  msg_received_ts;
	 private long  msg_response_ts;
	 private long  msg_dismiss_ts;
	 private long  msg_ack_ts;
	 
	/**
	 * Builds a new SpaTextMsg on each call; it does not cache the result or change this object.
	 * The returned message always has the same three flags set to true and the fixed network name
	 * "gcm", whatever msg_type or msg_flgs hold.
	 */
	public SpaTextMsg getMsg() {
		SpaTextMsg textMsg = new SpaTextMsg();

		// Only the sender handle and the text are copied over; sender_id, msg_id, msg_nonce and
		// the other fields are dropped. Null values pass through unchanged.
		textMsg.msgPhoneID = sender_handle;
		textMsg.msgTxt = msg_txt;
		textMsg.setEmsgFlg(true);
		textMsg.setReceivedMsg(true);
		textMsg.setNewMsg(true);
		textMsg.setNetworkName("gcm");
		// The timestamp is the current device time at conversion, not msg_sent_ts or
		// msg_received_ts. Calling getMsg() twice can therefore give two different times.
		textMsg.msgTimestamp = Calendar.getInstance().getTime(); 
			
		return textMsg;
	}
	 
	 
	 
	/**
	 * The getter and setter pairs only read or assign their field, with no copying or checks.
	 */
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
	public String getSender_regid() {
		return sender_regid;
	}
	public void setSender_regid(String sender_regid) {
		this.sender_regid = sender_regid;
	}
	public String getSender_network_id() {
		return sender_network_id;
	}
	public void setSender_network_id(String sender_network_id) {
		this.sender_network_id = sender_network_id;
	}
	public String getMsg_id() {
		return msg_id;
	}
	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}
	public String getMsg_user_id() {
		return msg_user_id;
	}
	public void setMsg_user_id(String msg_user_id) {
		this.msg_user_id = msg_user_id;
	}
	public String getMsg_nonce() {
		return msg_nonce;
	}
	public void setMsg_nonce(String msg_nonce) {
		this.msg_nonce = msg_nonce;
	}
	public String getMsg_emo_list() {
		return msg_emo_list;
	}
	public void setMsg_emo_list(String msg_emo_list) {
		this.msg_emo_list = msg_emo_list;
	}
	public String getMsg_txt() {
		return msg_txt;
	}
	public void setMsg_txt(String msg_txt) {
		this.msg_txt = msg_txt;
	}
	public String getMsg_type() {
		return msg_type;
	}
	public void setMsg_type(String msg_type) {
		this.msg_type = msg_type;
	}
	public String getMsg_volley_count() {
		return msg_volley_count;
	}
	public void setMsg_volley_count(String msg_volley_count) {
		this.msg_volley_count = msg_volley_count;
	}
	public String getMsg_db_version() {
		return msg_db_version;
	}
	public void setMsg_db_version(String msg_db_version) {
		this.msg_db_version = msg_db_version;
	}
	public String getMsg_app_version_cd() {
		return msg_app_version_cd;
	}
	public void setMsg_app_version_cd(String msg_app_version_cd) {
		this.msg_app_version_cd = msg_app_version_cd;
	}
	public String getMsg_server_id() {
		return msg_server_id;
	}
	public void setMsg_server_id(String msg_server_id) {
		this.msg_server_id = msg_server_id;
	}
	public long getMsg_flgs() {
		return msg_flgs;
	}
	public void setMsg_flgs(long msg_flgs) {
		this.msg_flgs = msg_flgs;
	}
	public long getMsg_expiry_duration() {
		return msg_expiry_duration;
	}
	public void setMsg_expiry_duration(long msg_expiry_duration) {
		this.msg_expiry_duration = msg_expiry_duration;
	}
	public long getMsg_sent_ts() {
		return msg_sent_ts;
	}
	public void setMsg_sent_ts(long msg_sent_ts) {
		this.msg_sent_ts = msg_sent_ts;
	}
	public long getMsg_received_ts() {
		return msg_received_ts;
	}
	public void setMsg_received_ts(long msg_received_ts) {
		this.msg_received_ts = msg_received_ts;
	}
	public long getMsg_response_ts() {
		return msg_response_ts;
	}
	public void setMsg_response_ts(long msg_response_ts) {
		this.msg_response_ts = msg_response_ts;
	}
	public long getMsg_dismiss_ts() {
		return msg_dismiss_ts;
	}
	public void setMsg_dismiss_ts(long msg_dismiss_ts) {
		this.msg_dismiss_ts = msg_dismiss_ts;
	}
	public long getMsg_ack_ts() {
		return msg_ack_ts;
	}
	public void setMsg_ack_ts(long msg_ack_ts) {
		this.msg_ack_ts = msg_ack_ts;
	}
	
	/**
	 * Lists all twenty-one fields in declaration order. A null String field appears as the text
	 * "null" through string concatenation, and an unset long appears as 0.
	 */
	@Override
	public String toString() {
		return " sender_id: " + sender_id 
				+ " sender_handle: "  + sender_handle 	
				+ " sender_regid: " + sender_regid 
				+ " sender_network_id: " + sender_network_id 	
				+ " msg_id: " + msg_id 
				+ " msg_user_id: " + msg_user_id 	
				+ " msg_nonce: " + msg_nonce 
				+ " msg_emo_list: " + msg_emo_list 	
				+ " msg_txt: " + msg_txt 
				+ " msg_type: " + msg_type 	
				+ " msg_volley_count: " + msg_volley_count 
				+ " msg_db_version: " + msg_db_version 	
				+ " msg_app_version_cd: " + msg_app_version_cd 
				+ " msg_server_id: " + msg_server_id 		
				+ " msg_flgs: " + msg_flgs 
				+ " msg_expiry_duration: " + msg_expiry_duration 	
				+ " msg_sent_ts: " + msg_sent_ts 
				+ " msg_received_ts: " + msg_received_ts 	
				+ " msg_response_ts: " + msg_response_ts 
				+ " msg_dismiss_ts: " + msg_dismiss_ts 	
				+ " msg_ack_ts: " + msg_ack_ts;
	}

}
