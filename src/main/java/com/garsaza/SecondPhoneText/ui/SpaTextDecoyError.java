/*
 * Shows an error screen. A resource flag controls whether the error image is hidden. The screen
 * loads a banner ad into its layout and writes a timestamped entry to the database log every time
 * it is created. onDestroy releases the ad view.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.lang.ref.WeakReference;
import java.util.Date;

public class SpaTextDecoyError extends Activity {
  public String TAG = "SpaTextDecoyError";
  private SpaTextDB spaTextDB;

  private RelativeLayout adLayout;
  private MoPubView mmAdView;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.decoyerror);

    boolean showImg = getResources().getBoolean(R.bool.displayErrorScreenImg);
    // With the image GONE, the layout closes the gap rather than leaving blank space.
    if (showImg == false) {
      ImageView errImg = (ImageView) findViewById(R.id.error_msg_img);
      errImg.setVisibility(View.GONE);
    }

     
    this.adLayout = (RelativeLayout) findViewById(R.id.errorAdLayout);
    this.mmAdView = (MoPubView) findViewById(R.id.mmadview);
    // The ad unit id and listener are set before loadAd so the first request uses them. The
    // listener gets the ad layout and a weak reference to the activity.
    mmAdView.setAdUnitId(getString(R.string.mopubAdID));
    mmAdView.setBannerAdListener(new MoPubAdListener(TAG, new WeakReference<Activity>(this), adLayout));
    mmAdView.loadAd();
        
    spaTextDB = SpaTextApp.getSpaTextDB();
    // The connection is opened only for the one log insert and closed straight after with the
    // returned token.
    SpaTextDBConn tmpConn = spaTextDB.open(true);

    Date logDate = new Date();
    spaTextDB.insertLogEntry("Play/About/Settings Button Pressed", logDate);
    spaTextDB.close(tmpConn);

  }

  public void onDestroy() {
      super.onDestroy();
      // The ad view is destroyed after super.onDestroy so it stops work once the activity is gone.
      mmAdView.destroy();
  }  
}
