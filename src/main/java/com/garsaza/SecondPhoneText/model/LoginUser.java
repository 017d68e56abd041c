package com.garsaza.SecondPhoneText.model;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Returns authenticated user
 */
public class LoginUser extends AsyncTask<String, Void, String> {

	public static final String TAG = "LoginUser";
	
	private GCMController aController;
	
	private LoginUserListener mListener = null;

	String regId = "";
	String handle = "";
	String password = "";
	
	public void setListener(LoginUserListener listener){
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		aController = GCMController.getInstance();
	}

	@Override
	protected String  doInBackground(String... params) {

		// Requires three params. regId may be null or empty and is then fetched below.
		handle = params[0];
		password = params[1];
		regId = params[2];
		
		synchronized(this){
			// Blocks this worker thread, polling every 100 ms until a registration id exists, at
			// most REG_ID_WAITS times.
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
		// Without a registration id nothing is sent; the listener gets an empty result.
		if (regId == null || regId.length() < 1) return "";
		
		Log.i(TAG, TAG +":-- registration doInBackground, handle: "+handle +" regId: "+ regId+ " --");

		// Log in, or check the user when no password is given
		String resultStr = "";
		// Logging in needs both a non-empty handle and a non-empty password. Otherwise it falls
		// back to checking the handle alone.
		if(handle.length() > 0 && password.length() > 0){
			
			resultStr = aController.login(GCMController.getContext(),
					handle,
					password,
					regId);
			
		}else{

			resultStr = aController.checkUser(GCMController.getContext(),
					handle,
					regId);		
		}
	
		
		return resultStr;

	}

	@Override
	protected void onPostExecute(String resultStr) {
		Log.i(TAG, TAG +":-- registration postExecute--");
		Log.i(TAG, TAG +": sending handle: " + handle + " and handle: " + handle);
		
       	if(mListener != null)
       		mListener.onResult(resultStr.trim());
	}

}
