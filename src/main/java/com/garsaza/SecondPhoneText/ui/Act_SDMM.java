/*
 * Walks the user through five instruction images with Next and Previous buttons. The current index
 * is kept in imageNum, which stays between 0 and 4. nextImage and previousImage clamp the index
 * and then call switchImage. switchImage picks the drawable, sets which of Next, Previous and Done
 * are enabled or shown, and sends an analytics event labelled for that image. onCreate sends a
 * page-view event and the first image's event, and sets the buttons to match index 0. Done appears
 * only at the last image and just closes the activity.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;

public class Act_SDMM extends Activity {
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private String TAG = "SDMM_Instructions";

	private Tracker easyTracker;
	private Button doneBtn;
	private Button nextBtn;
	private Button previousBtn;
	private ImageView instructionImg;
	private LayoutInflater mInflater;
	/**
	 * Index of the image on show, from 0 to 4. switchImage maps 0 to kitkat_intro and 1 through 4
	 * to kitkat_2 through kitkat_5.
	 */
	private int imageNum = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_sdmm_screen);

		doneBtn = (Button) findViewById(R.id.sdmmDoneBtn);
		nextBtn = (Button) findViewById(R.id.sdmmNextBtn);
		previousBtn = (Button) findViewById(R.id.sdmmPreviousBtn);
		instructionImg = (ImageView) findViewById(R.id.sdmmImage);

		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		// Matches the state switchImage gives index 0: Previous is off and Done is hidden until
		// the last image.
		previousBtn.setEnabled(false);
		doneBtn.setEnabled(false);
		doneBtn.setVisibility(View.GONE);
		editor = settings.edit();

		easyTracker = SpaTextApp.getInstance().getGaTracker(this.getApplicationContext());
		easyTracker.setScreenName(TAG);
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_PageInfo)
		.setAction(SpaTextConsts.gatPageView)
		.setLabel(TAG)
		.setValue(1)
		.build());

		// The first image's event is sent here because switchImage does not run until the user
		// moves.
		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_SDMM)
		.setAction(SpaTextConsts.gat_SDMMIntro)
		.setLabel(SpaTextConsts.gatSDMMImg1)
		.setValue(1)
		.build());
	}

	/**
	 * Fires an ACTION_VIEW intent on an https store-listing URI, so the system picks an app to
	 * show it, then records the visit as an analytics event.
	 */
	public void goToMarket(View v) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.sdmmllc.superdupermessagingmanager"));
		this.startActivity(browserIntent);

		easyTracker.send(new HitBuilders.EventBuilder()
		.setCategory(SpaTextConsts.gat_Message)
		.setAction(SpaTextConsts.gat_Warning)
		.setLabel(SpaTextConsts.gatViewSdmm)
		.setValue(1)
		.build());
	}

	public void sdmmDone(View v) {
		finish();
	}

	public void nextImage(View v){
		// At 4 the index stays put, so a further Next redraws the last image and sends its event
		// again instead of running past the switch cases.
		if(imageNum < 4){
			imageNum++;
		}
		switchImage();
	}

	public void previousImage(View v){
		// At 0 the index stays put, so Previous on the first image re-sends the first image's
		// event.
		if(imageNum > 0){
			imageNum--;
		}
		switchImage();
	}

	/**
	 * Every case sends an event with the same category and action, differing only in label, so
	 * each image shown is counted once per visit, repeats included.
	 */
	public void switchImage(){
		switch (imageNum){
		case 0:
			easyTracker.send(new HitBuilders.EventBuilder()
			.setCategory(SpaTextConsts.gat_SDMM)
			.setAction(SpaTextConsts.gat_SDMMIntro)
			.setLabel(SpaTextConsts.gatSDMMImg1)
			.setValue(1)
			.build());
			nextBtn.setEnabled(true);
			previousBtn.setEnabled(false);
			instructionImg.setImageDrawable(getResources().getDrawable(R.drawable.kitkat_intro));
			break;
		case 1:
			easyTracker.send(new HitBuilders.EventBuilder()
			.setCategory(SpaTextConsts.gat_SDMM)
			.setAction(SpaTextConsts.gat_SDMMIntro)
			.setLabel(SpaTextConsts.gatSDMMImg2)
			.setValue(1)
			.build());
			nextBtn.setEnabled(true);
			previousBtn.setEnabled(true);
			instructionImg.setImageDrawable(getResources().getDrawable(R.drawable.kitkat_2));
			break;
		case 2:
			easyTracker.send(new HitBuilders.EventBuilder()
			.setCategory(SpaTextConsts.gat_SDMM)
			.setAction(SpaTextConsts.gat_SDMMIntro)
			.setLabel(SpaTextConsts.gatSDMMImg3)
			.setValue(1)
			.build());
			nextBtn.setEnabled(true);
			previousBtn.setEnabled(true);
			instructionImg.setImageDrawable(getResources().getDrawable(R.drawable.kitkat_3));
			break;
		case 3:
			easyTracker.send(new HitBuilders.EventBuilder()
			.setCategory(SpaTextConsts.gat_SDMM)
			.setAction(SpaTextConsts.gat_SDMMIntro)
			.setLabel(SpaTextConsts.gatSDMMImg4)
			.setValue(1)
			.build());
			nextBtn.setEnabled(true);
			previousBtn.setEnabled(true);
			// Previous from the last image hides Done again
			doneBtn.setEnabled(false);
			doneBtn.setVisibility(View.GONE);
			instructionImg.setImageDrawable(getResources().getDrawable(R.drawable.kitkat_4));
			break;
		case 4:
			easyTracker.send(new HitBuilders.EventBuilder()
			.setCategory(SpaTextConsts.gat_SDMM)
			.setAction(SpaTextConsts.gat_SDMMIntro)
			.setLabel(SpaTextConsts.gatSDMMImg5)
			.setValue(1)
			.build());
			// Done appears only at index 4, and Next is disabled because there is no image after
			// this one.
			doneBtn.setEnabled(true);
			doneBtn.setVisibility(View.VISIBLE);
			nextBtn.setEnabled(false);
			previousBtn.setEnabled(true);
			instructionImg.setImageDrawable(getResources().getDrawable(R.drawable.kitkat_5));
			break;
		}

	}

}
