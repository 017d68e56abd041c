/*
 * Sends a link request through GCMController off the main thread and hands the trimmed result to
 * the listener set with setListener. With emessaging disabled the result is empty. Otherwise it
 * waits for a registration id, then calls linkRequest with the user id, registration id, handle,
 * password and link handle only when the handle is non-empty and the password non-null; if that
 * call is skipped the result stays ERROR.
 */
package com.garsaza.SecondPhoneText.model;

import android.os.AsyncTask;
import android.util.Log;

import com.garsaza.SecondPhoneText.SpaTextApp;

/**
 * Request link with contact specifed by link userId
 */
public class RequestLink extends AsyncTask<String, Void, String> {

	public static final String TAG = "RequestLink";

	public static final String ERROR = "error";
	
	private GCMController aController;

    private RequestLinkListener mListener;
  
	private String userId = "";
	private String regId = "";
	private String handle = "";
	private String password = "";
	private String link_handle = "";

	@Override
	protected void onPreExecute() {
		aController = GCMController.getInstance();
	}
	
	public void setListener(RequestLinkListener listener){
		mListener = listener;
	}

	@Override
	protected String  doInBackground(String... params) {

		// Default result whenever linkRequest is not called, such as an empty handle or no
		// registration id.
		String resultStr = ERROR;

		if(!SpaTextApp.getSpaUserAccount().isEmsgEnabled())
		{
			Log.i(TAG, TAG + ":doInBackground emessaging is not enabled, exiting");
			
			// Returns "" rather than ERROR, so a listener can tell a disabled feature from a
			// skipped request.
			return "";
		}
		
		// Expects five params in this order; fewer throws ArrayIndexOutOfBoundsException on the
		// worker thread.
		userId = params[0];
		regId = params[1];
		handle = params[2];
		password = params[3];
		link_handle = params[4];
		
		synchronized(this){
			// Polls every 100 ms until a registration id is available, at most REG_ID_WAITS times;
			// without one the result stays ERROR.
			int waits = 0;
			while((regId == null || regId.length() < 1) && waits++ < GCMController.REG_ID_WAITS){
				try{
					wait(100);
					
					Log.i(TAG, TAG + ":doInBackground waiting for regId from GCM, regId: "+regId);
					
				}catch(Exception ex ){
					
					Log.i(TAG, TAG + ":doInBackground error waiting for regId from GCM: "+ex.getMessage());
				
				}
				regId = GCMController.getRegId();
			}
		}
		
		

		Log.i(TAG, TAG +":-- registration doInBackground, "
				+" handle: "+handle
				+ " regId: "+ regId+ " --");
		
		Log.i(TAG, TAG +":-- registration doInBackground, "
				+" userId: "+userId +" link_handle: "+ link_handle
				+ " --");
		
		

		// Create GCM registration
		if(handle.length() > 0 && password != null && regId.length() > 0){
			
			Log.i(TAG, TAG +":-- registration doInBackground registration: "
					+"handle: "+handle +" regId: "+ regId+ " --");
			
			resultStr = aController.linkRequest(GCMController.getContext(),
					userId,
					regId,
					handle,
					password,
					link_handle);
			
		}
	
		
		return resultStr;
	}

	@Override
	protected void onPostExecute(String resultStr) {
		Log.i(TAG, TAG +":-- registration postExecute--");
		Log.i(TAG, TAG +": sending handle: "+handle +" and regId: "+regId);
		
       	// With no listener the result is dropped; trim removes whitespace around the controller's
       	// answer.
       	if(mListener != null)
       		mListener.onResult(resultStr.trim());
	}
	

}
