package com.garsaza.SecondPhoneText;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * run() executes on its own thread. A Timer checks the listener every waitTime, while the main
 * loop sleeps in waitTime / waitSplit slices (20000 / 5 = 4 s), so pause, resume and teardown are
 * seen within one slice. View changes go through runOnUiThread. Every ad action is skipped when
 * the solitaireLicense resource is true.
 */
public class MoPubAdHandler implements Runnable {
    /**
     * 20 * 1000 ms is 20 s between ad checks.
     */
    public static int waitTime = 20 * 1000;  //  Use the first number to set the wait time in seconds before changing ads
    public static int waitSplit = 5;  //  Use this number to set the number of times to check trigger points
    //  during the wait time.  This allows for shorter loops instead of
    //  a single wait of waitTime so that triggered events are not locked out during that time.
    private Thread adCheckerThread;
    /**
     * Held weakly so the handler does not keep the Activity alive. get() may return null once the
     * Activity is gone.
     */
    private WeakReference<Activity> spaContext;
    private String TAG = "AdHandler";
    private String activityName;
    private MoPubView mMMAdView;
    private MoPubAdListener mMMAdListener;
    private RelativeLayout adLayout;
    private ReturnAdListener mReturnAdListener;
    private MoPubRequestBuffer moPubRequestBuffer = MoPubRequestBuffer.getInstance();
    private Timer timer;
    private TimerTask adTimer;
    boolean haveLocation = false;
    boolean skipLocation = false;
    boolean adRequestReady = false;
    boolean loadAd = false;
    public Boolean isBeingDestroyed = false;
    public Boolean checkAd = true;
    private Boolean pauseAds = false;
    private Boolean doNotWait = false;
    private Boolean timerRunning = false;
    private Boolean doNotDestroy = false;
    // doNotDestroy and pauseAds are reassigned, so they are guarded by these fixed locks
    private final Object destroyLock = new Object();
    private final Object pauseLock = new Object();
    private boolean solitaireLicense = false;
    private boolean maleApp = false;
    private boolean femaleApp = false;
    private boolean pauseAdCheck = false;
    private boolean destroyAdCheck = false;

    public MoPubAdHandler(Activity ctx, String name, MoPubView ad, RelativeLayout layout, MoPubAdListener listener, ReturnAdListener returnAdListener) {
        this.spaContext = new WeakReference<Activity>(ctx);
        activityName = name;
        mMMAdView = ad;
        mMMAdListener = listener;
        adLayout = layout;
        mReturnAdListener = returnAdListener;
        solitaireLicense = ctx.getApplicationContext().getResources().getBoolean(R.bool.solitaireLicense);
        maleApp = ctx.getApplicationContext().getResources().getBoolean(R.bool.maleApp);
        femaleApp = ctx.getApplicationContext().getResources().getBoolean(R.bool.femaleApp);
    }

    //  Trim the cache and flag the listener that a new ad is needed
    public void clearCache() {
        // The single | evaluates all three conditions.
        if ((adTimer != null) | (mMMAdView != null) | adRequestReady) {
            synchronized (isBeingDestroyed) {
                if (!isBeingDestroyed) {
                    loadAd = true;
                }
            }
        }
        try {
            CacheManager.trimCache(spaContext.get());
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (isBeingDestroyed) {
            if (!isBeingDestroyed) {
                mMMAdListener.needAd = true;
            }
        }
    }

    /**
     * Runs on the UI thread. It shows the ad and sets its height to the adBuffer dimension.
     */
    private Runnable adViewVisible = new Runnable() {

        @Override
        public void run() {
            if (!solitaireLicense) {
                synchronized (MoPubAdHandler.this.isBeingDestroyed) {
                    if (!MoPubAdHandler.this.isBeingDestroyed && MoPubAdHandler.this.mMMAdView != null) {
                        MoPubAdHandler.this.mMMAdView.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MoPubAdHandler.this.mMMAdView.getWidth(),
                                MoPubAdHandler.this.spaContext.get().getResources().getDimensionPixelSize(R.dimen.adBuffer));
                        MoPubAdHandler.this.mMMAdView.setLayoutParams(params);
                        MoPubAdHandler.this.adLayout.requestLayout();
                    }
                }
            }
        }
    };

    /**
     * Runs on its own thread. Each pass waits 1 s, or 3 s while paused, then hides the ad when the
     * layout is taller than adBuffer. It ends only when destroyAdCheck is set.
     */
    private Runnable adSizeChecker = new Runnable() {
        @Override
        public void run() {
            if (!solitaireLicense) {
                while (!destroyAdCheck) {
                    try {
                        // The monitor here is this anonymous Runnable, not the handler.
                        synchronized (this) {
                            if (pauseAdCheck) {
                                this.wait(2000);
                            }
                            this.wait(1000);
                        }
                    } catch (Exception e) {
                    }
                    if (!pauseAdCheck && (adLayout != null) && (mMMAdView != null) &&
                            (adLayout.getHeight() > spaContext.get().getResources().getDimension(R.dimen.adBuffer))) {
                        mMMAdView.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mMMAdView != null) {
                                    mMMAdView.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    private Runnable destroyAd = new Runnable() {
        @Override
        public void run() {
            mMMAdView.destroy();
        }
    };


    private Runnable loadNewAd = new Runnable() {
        @Override
        public void run() {
            if (!solitaireLicense) {
                synchronized (destroyLock) {
                    if (mMMAdView != null) {
                        // doNotDestroy brackets the request so that destroyAds holds off until
                        // loadAd has been issued.
                        doNotDestroy = true;
                        // When both gender flags are set, the male keyword wins because it is
                        // applied last.
                        if (femaleApp) {
                            mMMAdView.setKeywords("m_gender:f");
                        }
                        if (maleApp) {
                            mMMAdView.setKeywords("m_gender:m");
                        }
                        adRequestReady = true;
                        mMMAdView.loadAd();
                        doNotDestroy = false;
                    }
                }
            }
        }
    };

    @Override
    public void run() {
        if (!solitaireLicense) {
            int locCount = 0;
            // This is a daemon timer. Its first check fires at once and then repeats every
            // waitTime.
            timer = new Timer(TAG + " Timer:" + activityName, true);
            adTimer = getListenerTimerTask();
            timer.scheduleAtFixedRate(adTimer, 0, MoPubAdHandler.waitTime);
            timerRunning = true;
            synchronized (this) {
                try {
                    this.wait(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            needAd();
            adCheckerThread = new Thread(null, adSizeChecker, "AdHandler Size Check Thread : " + activityName);
            adCheckerThread.start();
            while (checkAd && (timer != null)) {
                int waitCount = 0;
                synchronized (destroyLock) {
                    doNotDestroy = true;
                    if (!pauseAds) {
                        if (mMMAdListener.needAd()) {
                            mReturnAdListener.onGetNewAd();
                        }
                        // locCount counts loops without a location. From the second such loop,
                        // location is skipped. At 16 the count resets and location is tried again.
                        if (!haveLocation) {
                            locCount++;
                        }
                        if (locCount > 15) {
                            locCount = 0;
                            skipLocation = false;
                            mMMAdListener.tryLocation = true;
                            adRequestReady = false;
                        } else if (locCount > 1) {
                            skipLocation = true;
                        }
                    }
                    doNotDestroy = false;
                }
                try {
                    synchronized (this) {
                        // Waits up to waitSplit slices. When resumeAds sets doNotWait, the cycle
                        // ends after the slice in progress.
                        while (waitCount < waitSplit) {
                            this.wait(MoPubAdHandler.waitTime / waitSplit);
                            if (doNotWait) {
                                waitCount = waitSplit;
                                doNotWait = false;
                            } else {
                                waitCount++;
                            }
                            // Once the ad view or layout has been cleared, as destroyAds does,
                            // this return ends the loop and the thread.
                            if (mMMAdView == null || adLayout == null) {
                                return;
                            }
                            mMMAdView.getActivity().runOnUiThread(adViewVisible);
                        }
                    }
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    public void stopAds() {
        pauseAdCheck = true;
        pauseAds = true;
    }

    /**
     * Stops the timer, then polls in 100 ms steps while doNotDestroy is true. It then drops the
     * listener and destroys the view on the UI thread.
     */
    public void destroyAds() {
        pauseAds = true;
        destroyAdCheck = true;
        stopAdTimer();
        synchronized (destroyLock) {
            while (doNotDestroy) {
                try {
                    destroyLock.wait(100);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            mMMAdListener = null;
            if (mMMAdView != null) {
                mMMAdView.getActivity().runOnUiThread(destroyAd);
                mMMAdView = null;
            }
        }
    }

    public void pauseAds() {
        if (!solitaireLicense) {
            pauseAdCheck = true;
            synchronized (pauseLock) {
                pauseAds = true;
            }
            synchronized (destroyLock) {
                doNotDestroy = true;
                mMMAdListener.pauseAds();
                doNotDestroy = false;
            }
        }
    }

    public void resumeAds() {
        if (!solitaireLicense) {
            synchronized (pauseLock) {
                pauseAds = false;
            }
            doNotWait = true;
            pauseAdCheck = false;
        }
    }

    /**
     * Returns true only when a load was posted to the UI thread. It returns false under
     * solitaireLicense or when there is no ad view.
     */
    public boolean needAd() {
        boolean success = false;
        if (!solitaireLicense) {
            if (mMMAdView != null) {
                mMMAdView.getActivity().runOnUiThread(loadNewAd);

                success = true;
            }
        }
        return success;
    }


    //   Timer task that requests a new ad whenever the listener needs one
    public TimerTask getListenerTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (!solitaireLicense && (mMMAdListener != null) &&
                        mMMAdListener.needAd && (mMMAdView != null) && (mReturnAdListener != null)) {
                    needAd();
                }
            }
        };
    }

    /**
     * Each setter stops the timer and then starts it again, so the swap happens while no timer
     * task is scheduled.
     */
    public void setAdView(MoPubView adView) {
        stopAdTimer();
        mMMAdView = adView;
        startAdTimer();
    }

    public MoPubView getAdView() {
        return mMMAdView;
    }

    public void setAdListener(MoPubAdListener adListener) {
        stopAdTimer();
        this.mMMAdListener = adListener;
        startAdTimer();
    }

    public MoPubAdListener getAdListener() {
        return mMMAdListener;
    }

    public void setReturnAdListener(ReturnAdListener returnAdListener) {
        stopAdTimer();
        mReturnAdListener = returnAdListener;
        startAdTimer();
    }

    public ReturnAdListener getReturnAdListener() {
        return mReturnAdListener;
    }

    /**
     * A cancelled Timer cannot schedule again, so startAdTimer creates a new one.
     */
    public void stopAdTimer() {
        if (timer != null) {
            timer.cancel();
            timerRunning = false;
        }
    }

    /**
     * Does nothing while timerRunning is true.
     */
    public void startAdTimer() {
        if (!timerRunning) {
            timer = new Timer(TAG + " startTimer:" + activityName, true);
            adTimer = getListenerTimerTask();
            timer.scheduleAtFixedRate(adTimer, 0, MoPubAdHandler.waitTime);
        }
    }

    public interface ReturnAdListener {
        public void onGetNewAd();
    }
}
