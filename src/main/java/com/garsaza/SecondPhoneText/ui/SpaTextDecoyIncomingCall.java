/*
 * Displays the incomingscreen layout with the screen kept on and shows an indeterminate progress
 * dialog. After 250 ms a daemon timer task posts a second dialog through the UI-thread handler and
 * polls every 50 ms until waitDialog reports showing. It then cancels that dialog and finishes the
 * activity. The waitDialog field is shared between the UI thread and the timer thread.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.garsaza.SecondPhoneText.R;

import java.util.Timer;
import java.util.TimerTask;

public class SpaTextDecoyIncomingCall extends Activity {
	String TAG = "SpaTextDecoyIncomingCall";
	Timer waitToClear;
    ProgressDialog waitDialog;
    public static String SCREEN_STATUS = "ScreenStatus";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incomingscreen);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );
        showDialog();
		// The second Timer argument makes its thread a daemon, so it does not keep the process
		// alive.
		waitToClear = new Timer(TAG+" Clear Screen", true);
        waitToClear.schedule(new TimerTask() {
			public void run() {
				// When the posted runnable runs, showDialog replaces waitDialog. The loop below
				// reads the field, so it may check either the first dialog or the new one.
				dialogHandler.post(runDialog);
				Log.i(TAG,"waitToClear: !waitDialog.isShowing() - waitDialog.isIndeterminate(): "+(!waitDialog.isShowing())+" - "+waitDialog.isIndeterminate());
				// Exits as soon as whichever dialog waitDialog refers to is showing.
				while (!waitDialog.isShowing()) {
					try {
						Log.i(TAG,"onCreate: !waitToClear() - waitDialog.isIndeterminate(): "+(!waitDialog.isShowing())+" - "+waitDialog.isIndeterminate());
						Thread.sleep(50);
					} catch (Exception e) {}
				}
				Log.i(TAG,"waitToClear: activity timer");
				waitDialog.cancel();
				endActivity();
			}
		}, 250);
        
        Log.i(TAG,"onCreate: done");
		
    }
	/**
	 * Created during field initialization on the UI thread, so posted runnables run on the main
	 * looper.
	 */
	Handler dialogHandler = new Handler();
	Runnable runDialog = new Runnable() {
		
		public void run() {
			showDialog();
		}
	};
    public void showDialog(){
	    // The final true makes the dialog indeterminate; each call overwrites waitDialog with the
	    // new dialog.
	    waitDialog = ProgressDialog.show(SpaTextDecoyIncomingCall.this, getString(R.string.instAppFoundScanWarnTitle),
	    		getString(R.string.instAppFoundScanMsg), true);
	    Log.i(TAG,"onCreate: !waitDialog.isShowing() - waitDialog.isIndeterminate(): "+(!waitDialog.isShowing())+" - "+waitDialog.isIndeterminate());
    }
    public void endActivity() {
    	Log.i(TAG,"onCreate: activity finishing");
        finish();
        Log.i(TAG,"onCreate: activity finished");
    }
}
