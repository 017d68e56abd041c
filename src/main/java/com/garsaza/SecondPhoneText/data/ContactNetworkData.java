/*
 * Holds one contact's network linkage record: phone id, network type code (default "gcm"), contact
 * name, network and registration ids, a flag word and a numeric contact id. At most one
 * ContactNetworkAdapter is attached, and only if its phone id equals this record's. Invite state
 * lives as independent bits in networkFlgs, each read and written by its own is/set pair, so
 * setting one never disturbs the others. A record counts as linked once networkId is non-empty.
 */
package com.garsaza.SecondPhoneText.data;

public class ContactNetworkData {
	
	public static final String TAG = "ContactNetworkData";
	
	/**
	 * Bit masks within networkFlgs; each is a distinct power of two, so they combine freely, e.g.
	 * sent plus displayed is 0x05.
	 */
	public static final int EMESSAGE_INVITE_SENT = 0x01;
	public static final int EMESSAGE_INVITE_DONOTSEND = 0x02;
	public static final int EMESSAGE_INVITE_DISPLAYED = 0x04;
	
	public final static String GCM_NETWORK_CD = "gcm";
	
	private String contactPhoneId = "";
	private String networkTypeCd = GCM_NETWORK_CD;
	private String networkContactName = "";
	private String networkId = "";
	private String networkRegId = "";
	private int networkFlgs = 0;
	private long networkContactId = 0;
	
	private ContactNetworkAdapter mListener;

	public ContactNetworkData(){}
	
	public ContactNetworkData(String pID){
		this.contactPhoneId = pID;
	}
	
	/**
	 * A listener whose phone id differs is ignored and any previous listener stays attached; a
	 * null listener throws NullPointerException at getPhoneID.
	 */
	public void setContactNetworkAdapter(ContactNetworkAdapter listener){
		
		if(this.contactPhoneId.equals(listener.getPhoneID()))
			mListener = listener;
	}
	
	/**
	 * Detaches when the same object is passed, or when the attached listener has the same phone id
	 * as the passed one, so a different adapter for the same contact also removes it; otherwise
	 * nothing changes.
	 */
	public void removeContactNetworkAdapter(ContactNetworkAdapter listener){
		
		if(mListener == listener)
			mListener = null;
		else if(mListener != null && mListener.getPhoneID().equals(listener.getPhoneID()))
			mListener = null;
	}
	
	/**
	 * True for any non-empty networkId; the empty default means unlinked.
	 */
	public boolean isLinked(){
		
		return networkId.length() > 0 ? true : false;
	}
	
	public String getContactPhoneId() {
		return contactPhoneId;
	}

	public void setContactPhoneId(String contactPhoneId) {
		this.contactPhoneId = contactPhoneId;
	}

	public String getNetworkTypeCd() {
		return networkTypeCd;
	}

	public void setNetworkTypeCd(String networkTypeCd) {
		this.networkTypeCd = networkTypeCd;
	}

	public String getNetworkContactName() {
		return networkContactName;
	}

	public void setNetworkContactName(String networkContactName) {
		this.networkContactName = networkContactName;
	}

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getNetworkRegId() {
		return networkRegId;
	}

	public void setNetworkRegId(String networkRegId) {
		this.networkRegId = networkRegId;
	}

	public int getNetworkFlgs() {
		return networkFlgs;
	}

	public void setNetworkFlgs(int networkFlgs) {
		this.networkFlgs = networkFlgs;
	}

	public long getNetworkContactId() {
		return networkContactId;
	}

	public void setNetworkContactId(long networkContactId) {
		this.networkContactId = networkContactId;
	}
	
	/**
	 * Masks out one bit: with networkFlgs 0x05, 0x05 & 0x01 gives 0x01, so the invite counts as
	 * sent.
	 */
	public boolean isInviteSent(){
		return ((networkFlgs & ContactNetworkData.EMESSAGE_INVITE_SENT) 
				== ContactNetworkData.EMESSAGE_INVITE_SENT);
	}
	
	/**
	 * Setting ORs the bit in; clearing ANDs with its complement, so 0x07 with sent false becomes
	 * 0x06 and the other bits stay.
	 */
	public void setInviteSent(boolean sent){
		if(sent)
			networkFlgs = networkFlgs | ContactNetworkData.EMESSAGE_INVITE_SENT;
		else
			networkFlgs = networkFlgs & (~ContactNetworkData.EMESSAGE_INVITE_SENT);
	}
	
	public boolean isInviteDoNotSend(){
		return ((networkFlgs & ContactNetworkData.EMESSAGE_INVITE_DONOTSEND) 
				== ContactNetworkData.EMESSAGE_INVITE_DONOTSEND);
	}

	public void setInviteDoNotSend(boolean do_not_send){
		if(do_not_send)
			networkFlgs = networkFlgs | ContactNetworkData.EMESSAGE_INVITE_DONOTSEND;
		else
			networkFlgs = networkFlgs & (~ContactNetworkData.EMESSAGE_INVITE_DONOTSEND);
	}
	
	public boolean isInviteDisplayed(){
		return ((networkFlgs & ContactNetworkData.EMESSAGE_INVITE_DISPLAYED) 
				== ContactNetworkData.EMESSAGE_INVITE_DISPLAYED);
	}
	
	public void setInviteDisplayed(boolean displayed){
		if(displayed)
			networkFlgs = networkFlgs | ContactNetworkData.EMESSAGE_INVITE_DISPLAYED;
		else
			networkFlgs = networkFlgs & (~ContactNetworkData.EMESSAGE_INVITE_DISPLAYED);
	}
	
	/**
	 * Single-line dump of every data field for logging; the attached listener is left out.
	 */
	public String toString(){
		return " contactPhoneId: " + contactPhoneId 
		+ " networkTypeCd: " + networkTypeCd 
		+ " networkContactName: " + networkContactName 
		+ " networkId: " + networkId 
		+ " networkRegId: " + networkRegId 
		+ " networkFlgs: " + networkFlgs 
		+ " networkContactId: " + networkContactId;
	}
}
