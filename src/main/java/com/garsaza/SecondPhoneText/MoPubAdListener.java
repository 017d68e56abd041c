/*
 * Tracks one banner slot's request state and counters, and reacts to the ad SDK's banner
 * callbacks. needAd() approves a request only when the slot is flagged (needAd or tryLocation) or
 * waitTime has passed since the last load, and then only if the shared MoPubRequestBuffer throttle
 * also agrees. onBannerLoaded clears the flag, adds up the time between loads and, on the UI
 * thread, shows the banner and clamps its height. onBannerFailed raises the flag and hides the
 * banner.
 */
package com.garsaza.SecondPhoneText;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MoPubAdListener implements MoPubView.BannerAdListener {
	private static final String TAG = "MoPubAdListener";
	/**
	 * Shared throttle whose window is held in static fields, so every listener draws on the same
	 * one.
	 */
	private MoPubRequestBuffer moPubRequestBuffer = MoPubRequestBuffer.getInstance();

	public boolean needAd = true;
	public boolean tryLocation = false;
	public String actName = "";
	public long lastAdTime = 0L;
	public long requestCount = 0L;
	public long adCount = 0L;
	public long adTotalTime = 0L;
	public long pauseCount = 0L;
	public long adClickCnt = 0L;
	private WeakReference<Activity> adAct = null;
	private RelativeLayout adLayout = null;
	
	public MoPubAdListener(String inName, WeakReference<Activity> inAct, RelativeLayout inLayout) {
		actName = inName;
		adAct = inAct;
		adLayout = inLayout;
	}
	
	/**
	 * Zeroing lastAdTime makes the next load skip the gap sum in onBannerLoaded, and makes needAd
	 * measure elapsed time from zero.
	 */
	public void pauseAds() {
		this.lastAdTime = 0L;
		this.pauseCount++;
	}
	
	public boolean needAd() {
		Calendar cal = Calendar.getInstance();
		long nowTime = cal.getTimeInMillis();
		// Because && short-circuits, the throttle is consulted only when the first test passes, so
		// a skipped check never uses up a window.
		if ((this.needAd || this.tryLocation 
				|| (nowTime - this.lastAdTime) > MoPubAdHandler.waitTime) && moPubRequestBuffer.didUpdateRequestTime()) {
			Log.i(TAG, "SPA: getting new ad " + actName);
			return true;
		} else {
			Log.i(TAG, "SPA: skipped new ad " + actName);
			return false;
		}
	}
	
	@Override
	public void onBannerClicked(MoPubView banner) {
		adClickCnt++;
		Log.i("Ads", "SPA: ad clicked " + actName);
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerFailed(final MoPubView adView, MoPubErrorCode errorCode) {
		this.needAd = true;
		this.requestCount ++;
		adView.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onBannerLoaded(final MoPubView adView) {
		this.needAd = false;
		long adTime = Calendar.getInstance().getTimeInMillis();
		// lastAdTime is 0 before the first load and after pauseAds, so that interval is not added.
		if (this.lastAdTime > 0L) {
			this.adTotalTime += adTime - this.lastAdTime;
		}
		this.lastAdTime = adTime;
		this.adCount++;
		// requestCount also rises in onBannerFailed, so it counts loads plus failures.
		this.requestCount++;
		adView.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView != null && MoPubAdListener.this.adLayout != null) {
					adView.setVisibility(View.VISIBLE);
					Log.d("Ads", "SPA: new ad height:" + adView.getHeight());
					// shrink the banner to the reserved ad area if it came back taller
					if (adView.getHeight() > MoPubAdListener.this.adAct.get().getResources().getDimension(R.dimen.adBuffer)) {
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(adView.getWidth(), MoPubAdListener.this.adAct.get().getResources().getDimensionPixelSize(R.dimen.adBuffer));
						adView.setLayoutParams(params);
						MoPubAdListener.this.adLayout.requestLayout();
						Log.d("Ads", "SPA: adjusted ad height:" + adView.getHeight());
					}
				}
			}
		});
		Log.d(TAG, "SPA: received new ad " + actName);
	}

}
