/*
 * Presents the upgrade options and a feature tour. For the free build, onCreate leaves the layout
 * text as is. Otherwise it switches the header and description depending on whether the license
 * has been verified, and may hide the unlimited option by resource. Each option handler shows a
 * confirmation dialog whose Buy button opens a store link with an ACTION_VIEW intent, while Cancel
 * only dismisses it. The feature dialog built by getAlert can start the instructions screen for a
 * result under the PROMOINST request code.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;

public class SpaTextUpgrade extends Activity {

	/**
	 * Obtained in onCreate and used by getAlert to inflate the feature view, so getAlert must not
	 * run before onCreate.
	 */
	private LayoutInflater mInflater;
	
	Context spaContext;
	Bundle savedState;
	
	RelativeLayout optionUnlimited;
	
	TextView upgradeHeader;
	TextView upgradeDescr;
	
@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_options);
        savedState = savedInstanceState;
        
		
	    spaContext = this;
	    mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    
	    if (!getResources().getBoolean(R.bool.freeVersion)) {
	    	
	    	upgradeHeader = (TextView) findViewById(R.id.upgradeOptionsHeader);
	    	upgradeDescr = (TextView) findViewById(R.id.upgradeOptionsLbl);
	    	
		    // An unverified license gets the second header and description pair, and the unlimited
		    // option is never hidden on that path.
		    if (!SpaTextApp.isLicenseVerified()) {
		    	
		    	upgradeHeader.setText(R.string.upgradeOptionsLicHeader2Txt);
		    	upgradeDescr.setText(R.string.upgradeOptionsLicLbl2Txt);  
		    	
		    } else {
		    	
			    // Only a verified license consults showUpgradeOption1; false removes the unlimited
			    // option with GONE, so it takes no space in the layout.
			    if (!getResources().getBoolean(R.bool.showUpgradeOption1)) {   // Hide Unlimited Option
			    	
			    	optionUnlimited = (RelativeLayout)findViewById(R.id.upgradeOptionsApp1);
			    	optionUnlimited.setVisibility(View.GONE);
			    	
			    }
	    	    
		    	upgradeHeader.setText(R.string.upgradeOptionsLicHeaderTxt);
		    	upgradeDescr.setText(R.string.upgradeOptionsLicLblTxt); 
		    }
	    
	    }	    

    }

/**
 * Buy picks the store link by device: when the package manager reports that system feature, the
 * alternative upgrade link is used, otherwise the standard one. Neither branch finishes this
 * activity, so returning from the store lands back on the options.
 */
public void createDialogApp1(View v) {
	
	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.unlicensed_dialog_title)
		.setMessage(R.string.unlicensed_dialog_body)
		.setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (getPackageManager().hasSystemFeature("com.amazon.software.home")) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(spaContext.getString(R.string.contactsAmazonUpgradeLink)));
            
					startActivity(marketIntent);
				} else {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(spaContext.getString(R.string.contactsUpgradeLink)));
            
					startActivity(marketIntent);
				}
			}
		})
		.setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.cancel();
			}
		})
		.create();
	
	ad.show();
	
}	

/**
 * Same shape as the other option dialogs; only the title, body and store link resource differ.
 */
public void createDialogApp2Option1(View v) {
	
	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.upgradeapp2_dialog_title1)
		.setMessage(R.string.upgradeapp2_dialog_body1)
		.setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink1)));
            
				startActivity(marketIntent);
				
			}
		})
		.setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.cancel();
			}
		})
		.create();
	
	ad.show();
}	

/**
 * Uses the second app2 link, the same one the tutorial's market button opens.
 */
public void createDialogApp2Option2(View v) {

	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.upgradeapp2_dialog_title2)
		.setMessage(R.string.upgradeapp2_dialog_body2)
		.setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink2)));
            
				startActivity(marketIntent);
				
			}
		})
		.setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				dialog.cancel();
			}
		})
		.create();
	
	ad.show();
}	


public void appPromoFeatures(View v) {
	
	AlertDialog alert = getAlert(spaContext);	
	alert.show();
	
}

/**
 * Builds the feature dialog without showing it: featureview is inflated with a null parent and its
 * text is filled from HTML. The positive button hands off to the instructions screen and the
 * negative one only dismisses.
 */
public AlertDialog getAlert(Context ctx) {
	
	View featTextView = mInflater.inflate(R.layout.featureview, null);
	
	TextView featText = (TextView)featTextView.findViewById(R.id.featuretext);
	
	// toString turns the resource into plain characters before Html.fromHtml interprets the markup
	// in it.
	featText.setText(Html.fromHtml(getText(R.string.promoFeatBody).toString()));
	
	AlertDialog ad = new AlertDialog.Builder(spaContext)
    .setTitle(R.string.promoFeatTitle)
    .setView(featTextView)
    .setPositiveButton(R.string.upgradeOptionApp2InstBtnTxt, 
    		new DialogInterface.OnClickListener() {
    	
    public void onClick(DialogInterface dialog, int whichButton) {
    	appInstructionsLaunch();
    }
		})
	.setNegativeButton("Done", 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		})
	.create(); 
		
	return ad;

}

/**
 * This handler and the View overload both lead into the no-argument launcher, which the feature
 * dialog's button also calls.
 */
public void appPromoInstructions(View v) {
	appInstructionsLaunch(v);
}

public void appInstructionsLaunch(View v) {
	
	appInstructionsLaunch();
	
}

public void appInstructionsLaunch() {

	Intent promoInstructionsIntent = new Intent(this, SpaTextPromoInstructions.class);  
	// Started for a result with the PROMOINST request code, so any result comes back tagged with
	// it.
	startActivityForResult(promoInstructionsIntent, SpaTextConsts.PROMOINST);

}	
	

}
