package com.garsaza.SecondPhoneText.model;

import android.os.AsyncTask;
import android.util.Log;

import com.garsaza.SecondPhoneText.SpaTextApp;

/**
 * Registers the user when a handle and password are given,
 * otherwise checks the current user.
 */
public class CheckUser extends AsyncTask<String, Void, String> {

	public static final String TAG = "CheckUser";
	
	private GCMController aController;

    private CheckUserListener mListener = null;
	
	String regId = "";
	String handle = "";
	String password = "";

	public void setListener(CheckUserListener listener){
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		aController = GCMController.getInstance();
	}

	@Override
	protected String  doInBackground(String... params) {
		
		String resultStr = "";
		// When e-messaging is off, returns an empty string before reading params, and the listener
		// gets an empty result.
		if(!SpaTextApp.getSpaUserAccount().isEmsgEnabled())
		{
			Log.i("CheckUser", TAG +": doInBackground emessaging is not enabled, exiting");
			return resultStr;
		}
		
		// Needs at least two params. A third, when present, seeds regId.
		handle = params[0];
		password = params[1];
		if(params.length > 2)
			regId = params[2];		

		// wait until GCM provides a registration id
		synchronized(this){
			// Polls every 100 ms until GCMController yields a non-empty registration id, at most
			// REG_ID_WAITS times.
			int waits = 0;
			while((regId == null || regId.length() < 1) && waits++ < GCMController.REG_ID_WAITS){
				try{
					wait(100);
				}catch(Exception ex ){
				
				}
				regId = GCMController.getRegId();	
			}
		}
		// Without a registration id nothing is sent; the listener gets an empty result.
		if (regId == null || regId.length() < 1) return resultStr;
		

		// Create GCM registration
		if(handle.length() > 0 && password != null&& regId.length() > 0){
			
			// Registers only with a non-empty handle. Otherwise it checks the stored account
			// handle instead of the given one.
			resultStr = aController.register(GCMController.getContext(),
					handle,
					password,
					regId);
			
		}else{

			resultStr = aController.checkUser(GCMController.getContext(),
					SpaTextApp.getSpaUserAccount().getEmsgHandle(),
					regId);		
		}
	
		
		return resultStr;
	}

	@Override
	protected void onPostExecute(String resultStr) {

       	if(mListener != null)
       		mListener.onResult(resultStr.trim());
	}

}
