package com.garsaza.SecondPhoneText;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;

/**
 * Runs on its own thread beside MoPubAdHandler. Every waitTime it asks the screen how long the
 * loaded interstitial has waited and how long the user has been idle: past notifyTime it tells the
 * screen a new ad is there, past displayTime it has the screen show it. Nothing is asked while an
 * ad is showing, and getAd(false) ends the thread.
 */
public class MoPubInterstitialAdHandler implements Runnable {

    public interface ReturnInterstitialAdListener {
        long checkNotifyAd();
        void notifyNewAd();
        long checkDisplayAd();
        void displayAd();
    }

    public static int waitTime = MoPubAdHandler.waitTime;
    public static long notifyTime = 60 * 1000L;
    public static long displayTime = 2 * 60 * 1000L;

    private final WeakReference<Activity> spaContext;
    private final ReturnInterstitialAdListener mListener;
    private volatile boolean getAd = true;
    private volatile boolean showing = false;
    private volatile boolean reload = true;
    private boolean notified = false;

    public MoPubInterstitialAdHandler(WeakReference<Activity> ctx, ReturnInterstitialAdListener listener,
            MoPubInterstitial interstitial) {
        spaContext = ctx;
        mListener = listener;
    }

    public void getAd(boolean getAd) {
        this.getAd = getAd;
    }

    public void isShowing(boolean showing) {
        this.showing = showing;
    }

    public void reloadAd(boolean reload) {
        this.reload = reload;
        if (reload) notified = false;
    }

    @Override
    public void run() {
        while (getAd && spaContext.get() != null) {
            if (!showing && reload) {
                if (!notified && mListener.checkNotifyAd() > notifyTime) {
                    notified = true;
                    mListener.notifyNewAd();
                } else if (notified && mListener.checkDisplayAd() > displayTime) {
                    reload = false;
                    mListener.displayAd();
                }
            }
            try {
                Thread.sleep(waitTime / MoPubAdHandler.waitSplit);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
