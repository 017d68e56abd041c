/*
 * Process-wide request throttle held in static fields: didUpdateRequestTime grants a request only
 * when more than requestBuffer (3000 ms of elapsedRealtime) has passed since the last grant, then
 * restarts the window. Creating the singleton stamps requestTime, so requests within the first
 * window are refused.
 */
package com.garsaza.SecondPhoneText;

import android.os.SystemClock;
import android.util.Log;

public class MoPubRequestBuffer {

	private static String TAG = "MoPubRequestBuffer";
	private static Long requestTime = 0L;
	private static Long requestBuffer = 3000L;
	
	private static MoPubRequestBuffer mMoPubRequestBuffer = null;
	
	private MoPubRequestBuffer() {
        requestTime = SystemClock.elapsedRealtime();
	}
	
	public static MoPubRequestBuffer getInstance() {
		if (mMoPubRequestBuffer == null) {
			mMoPubRequestBuffer = new MoPubRequestBuffer();
		}
		
		return mMoPubRequestBuffer;
	}
	
	// Resets the request time once the buffer has elapsed, and reports whether it did.
	public static synchronized boolean didUpdateRequestTime() {
		long newTime = SystemClock.elapsedRealtime();
        Log.d(TAG, "Current time for new ad: " + newTime + " requestTime: " + requestTime);
        // The test is strict: with requestTime 10000, a call at 13000 returns false, and one at
        // 13001 returns true and stores 13001.
        if (newTime > (requestTime + requestBuffer)) {
        	Log.d(TAG, "Reset time for new ad: " + newTime + " requestTime: " + requestTime);
        	requestTime = newTime;	
        } else {
        	Log.d(TAG, "Did not reset time for new ad: " + newTime + " requestTime: " + requestTime);
        	return false;
        }
        return true;
	}
}
