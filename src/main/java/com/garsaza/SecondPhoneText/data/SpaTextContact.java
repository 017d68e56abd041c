/*
 * Keeps one contact's display name, type, notification options, network data and unread, error and
 * missed-call counters, plus a secCd bit word of per-contact blocking, hiding, logging and linking
 * options. Each option has a setter that ORs its bit in or masks it out and a getter that tests
 * it, so options are independent except where a setter touches two bits. The constructors give the
 * network data, and notification options built here, the same phone id. getNameOrPhoneId and the
 * make* helpers produce display text.
 */
package com.garsaza.SecondPhoneText.data;

import android.telephony.PhoneNumberUtils;

import com.garsaza.SecondPhoneText.SpaTextNotification;

public class SpaTextContact{
	
	private static final String TAG = "SpaTextContact";
	
	//security codes
	public static final int SPA_ID_FLG  = 0x01;
	public static final int BLOCK_MSGS_FLG = 0x02;
	public static final int SAVE_BLOCKED_MSGS_FLG = 0x04;
	public static final int FORBIDDEN_FLG = 0x08;
	public static final int	FAKE_FLG = 0x10;
	public static final int BLOCK_CALLS = 0x20;
	public static final int KEEP_BLOCKED_CALL_LOGS = 0x40;
	public static final int HIDE_CALLS = 0x80;
	public static final int NO_STD_CALL_LOGS = 0x100;
	public static final int KEEP_HIDDEN_CALL_LOGS = 0x200;
	public static final int CALL_BLOCK_NO_VOICEMAIL = 0x400;
	public static final int SPA_ID_LINKED = 0x800;
	public static final int SPA_ID_LINK_REQUESTED = 0x1000;
	
	public	String phoneID;
	public  String name = "";
	public  String nameId = "";
	public  SpaTextNotification notifyOptions;
	public  String type = "";
	/**
	 * Bit word combining the masks above; 0 means no option is set. Example: blocked plus
	 * call-blocked is 0x02 | 0x20 = 0x22.
	 */
	public  int secCd = 0;
	/**
	 * Kept in step with SPA_ID_FLG only by setSpaId; isSpaId reads this field, so changing secCd
	 * directly does not change it.
	 */
	public  boolean spaId = false;
	public  boolean exists = true;
	public  int newMsgCount = 0;
	public  int sendErrCount = 0;
	public  int deliveryErrCount = 0;
	public  int missedCallsCount = 0;
	public  int msgCount = 0;

	public	ContactNetworkData contactNetworkData;
	
	public	SpaTextContact(String id){
		phoneID = id;
		notifyOptions = new SpaTextNotification(id);
		contactNetworkData = new ContactNetworkData(id);
	}
	
	/**
	 * Uses the given notification options as they are instead of building new ones from the id.
	 */
	public	SpaTextContact(String id, SpaTextNotification tmpNotify){
		phoneID = id;
		notifyOptions = tmpNotify;
		contactNetworkData = new ContactNetworkData(id);
	}

	
	/**
	 * True when any of new messages, missed calls, send errors or delivery errors is positive;
	 * msgCount is not considered.
	 */
	public boolean newMsgs(){
		 boolean hasMsgs = (newMsgCount > 0);
		 hasMsgs |=  (missedCallsCount > 0);
		 hasMsgs |= (sendErrCount > 0);
		 hasMsgs |= (deliveryErrCount > 0);
		 return hasMsgs;
	}

	public void setSpaId(boolean isSpaId){
		spaId = isSpaId;
		
		if(spaId)
			secCd = secCd | SPA_ID_FLG;
		else 
			secCd = secCd & (~ SPA_ID_FLG);
	}
	
	public boolean isSpaId(){
		return spaId;
	}

	public void setSpaIdLinked(boolean isSpaIdLinked){
		
		if(isSpaIdLinked)
			secCd = secCd | SPA_ID_LINKED;
		else 
			secCd = secCd & (~ SPA_ID_LINKED);
	}
	
	public boolean isSpaIdLinked(){
		
		return ((secCd&SPA_ID_LINKED) == SPA_ID_LINKED);
	}

	public void setSpaIdLinkRequested(boolean isSpaIdLinkedRequested){
		
		if(isSpaIdLinkedRequested)
			secCd = secCd | SPA_ID_LINK_REQUESTED;
		else 
			secCd = secCd & (~ SPA_ID_LINK_REQUESTED);
	}
	
	public boolean isSpaIdLinkedRequested(){
		
		return ((secCd&SPA_ID_LINK_REQUESTED) == SPA_ID_LINK_REQUESTED);
	}

	/**
	 * Clearing the block also clears SAVE_BLOCKED_MSGS_FLG, while setting it leaves that bit
	 * alone: secCd 0x06 becomes 0x00 on setBlocked(false).
	 */
	public void setBlocked(boolean block){
		
		if(block)
			secCd = secCd | BLOCK_MSGS_FLG;
		else {
			secCd = secCd & (~ BLOCK_MSGS_FLG);
			secCd = secCd & (~SAVE_BLOCKED_MSGS_FLG);
		}
	}
	
	public boolean isBlocked(){
		
		return ((secCd&BLOCK_MSGS_FLG) == BLOCK_MSGS_FLG);
	}
	
	public void setCallBlock(boolean call_block){
		
		if(call_block)
			secCd = secCd | BLOCK_CALLS;
		else 
			secCd = secCd & (~ BLOCK_CALLS);
	}
	
	public boolean isCallBlocked(){
		
		return ((secCd&BLOCK_CALLS) == BLOCK_CALLS);
	}
	
	public void setKeepBlockedCallLogs(boolean keep_logs){
		
		if(keep_logs)
			secCd = secCd | KEEP_BLOCKED_CALL_LOGS;
		else {
			secCd = secCd & (~ KEEP_BLOCKED_CALL_LOGS);
		}
	}
	
	public boolean isKeepBlockedCallLogs(){
		
		return ((secCd&KEEP_BLOCKED_CALL_LOGS) == KEEP_BLOCKED_CALL_LOGS);
	}
	
	/**
	 * Enabling also turns on BLOCK_CALLS, but disabling clears only the voicemail bit: from 0x00,
	 * true gives 0x420; false then gives 0x020, calls still blocked.
	 */
	public void setCallBlockedNoVoicemail(boolean call_block_no_vm){
		
		if(call_block_no_vm)
			secCd = secCd | BLOCK_CALLS | CALL_BLOCK_NO_VOICEMAIL;
		else 
			secCd = secCd & (~ CALL_BLOCK_NO_VOICEMAIL);
	}
	
	public boolean isCallBlockedNoVoicemail(){
		
		return ((secCd&CALL_BLOCK_NO_VOICEMAIL) == CALL_BLOCK_NO_VOICEMAIL);
	}
	
	/**
	 * Controls KEEP_HIDDEN_CALL_LOGS, not KEEP_BLOCKED_CALL_LOGS, which setKeepBlockedCallLogs
	 * handles.
	 */
	public void setKeepCallLogs(boolean keep_logs){
		
		if(keep_logs)
			secCd = secCd | KEEP_HIDDEN_CALL_LOGS;
		else 
			secCd = secCd & (~ KEEP_HIDDEN_CALL_LOGS);
	}
	
	public boolean isKeepCallLogs(){
		
		return ((secCd&KEEP_HIDDEN_CALL_LOGS) == KEEP_HIDDEN_CALL_LOGS);
	}
	
	
	public void setCallHide(boolean call_hide){
		
		if(call_hide)
			secCd = secCd | HIDE_CALLS;
		else {
			secCd = secCd & (~ HIDE_CALLS);
		}
	}
	
	public boolean isCallHidden(){
		
		return ((secCd&HIDE_CALLS) == HIDE_CALLS);
	}
	
	
	/**
	 * Controls the NO_STD_CALL_LOGS bit.
	 */
	public void setCallLogDelete(boolean call_log_delete){
		
		if(call_log_delete)
			secCd = secCd | NO_STD_CALL_LOGS;
		else {
			secCd = secCd & (~ NO_STD_CALL_LOGS);
		}
	}
	
	public boolean isCallLogDelete(){
		
		return ((secCd&NO_STD_CALL_LOGS) == NO_STD_CALL_LOGS);
	}
	
	
	public void setForbidden(boolean forbidden){
		
		if(forbidden)
			secCd = secCd | FORBIDDEN_FLG;
		else 
			secCd = secCd & (~ FORBIDDEN_FLG);
	}
	
	public boolean isForbidden(){
		
		return ((secCd&FORBIDDEN_FLG) == FORBIDDEN_FLG);
	}


	
	public void setFake(boolean fake){
		
		if(fake)
			secCd = secCd | FAKE_FLG;
		else 
			secCd = secCd & (~ FAKE_FLG);
	}
	
	public boolean isFake(){
		
		return ((secCd&FAKE_FLG) == FAKE_FLG);
	}
	
	public void setSaveBlockedMsgs(boolean saveMsgs){
		if(saveMsgs)
			secCd = secCd | SAVE_BLOCKED_MSGS_FLG;
		else 
			secCd = secCd & (~ SAVE_BLOCKED_MSGS_FLG);
	}
	
	public boolean saveBlockedMsgs(){
		
		return ((secCd&SAVE_BLOCKED_MSGS_FLG) == SAVE_BLOCKED_MSGS_FLG);
	}

	
	/**
	 * An empty name falls back to the phone id formatted by PhoneNumberUtils.formatNumber; a null
	 * name would throw.
	 */
	public String getNameOrPhoneId(){
		String retVal = "";
		
		retVal = (name.length() < 1) ? 
					PhoneNumberUtils.formatNumber(phoneID):
					name;
		return retVal;
	}

	/**
	 * These wrap the text as given, without escaping, in one HTML tag pair.
	 */
	public String makeBold(String text)
	{
		return "<b>"+text+"</b>";
	}
	
	public String makeItalic(String text)
	{
		return "<i>"+text+"</i>";
	}

	public String makeSmall(String text)
	{
		return "<small>"+text+"</small>";
	}
	
	public String makeBig(String text)
	{
		return "<big>"+text+"</big>";
	}
}
