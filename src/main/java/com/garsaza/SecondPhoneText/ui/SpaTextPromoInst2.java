/*
 * Runs a three-step tutorial in which the user opens the login, search and config instruction
 * dialogs in turn. Each dialog's Done button sets one viewed flag and calls highlightButtons,
 * which reads the three flags to decide which step's border and hint text are shown. Once the
 * sequence is finished, it reveals the exit and upgrade buttons. The flags live only in fields, so
 * a recreated activity starts again at the login step. Every button in the dialogs reports to the
 * shared account through updateAuthActivity, and onResume closes the screen whenever the account
 * is not authenticated.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaUserAccount;

import java.lang.ref.WeakReference;

public class SpaTextPromoInst2 extends Activity {
	
	Context spaContext;
	private SpaUserAccount mSpaUserAccount;
	Bundle savedState;
	/**
	 * Progress flags, each set only by the Done button of its own dialog and read by
	 * highlightButtons; all start false.
	 */
	boolean loginViewed = false;
	boolean configViewed = false;
	boolean searchViewed = false;
	
	TextView loginText;
	TextView configText;
	TextView searchText;
	TableLayout loginBorder;
	TableLayout searchBorder;
	TableLayout configBorder;
	Button loginBtn;
    Button marketBtn;
    Button doneBtn;
	
@Override
public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_inst2);
		
	    savedState = savedInstanceState;
		
	    spaContext = this;
		
		// Shared account used for the authentication check in onResume and for the activity report
		// in every dialog callback.
		mSpaUserAccount = SpaTextApp.getSpaUserAccount();

		loginBorder = (TableLayout) findViewById(R.id.promoLoginInstBorder);
		searchBorder = (TableLayout) findViewById(R.id.promoSearchInstBorder);
		configBorder = (TableLayout) findViewById(R.id.promoConfigInstBorder);
		loginText = (TextView) findViewById(R.id.promoAuthLoginBtnInstTxt);
		searchText = (TextView) findViewById(R.id.promoAuthSearchBtnTxt);
		configText = (TextView) findViewById(R.id.promoAuthConfigBtnTxt);
 
		doneBtn = (Button) findViewById(R.id.promoAuthDoneBtn);   // Hidden at begin, made visible after tutorial completed
		marketBtn = (Button) findViewById(R.id.promoAuthMarketBtn);  // Hidden at begin, made visible after tutorial is completed
		loginBtn = (Button) findViewById(R.id.promoAuthPasswordBtn);
		
		// With all flags still false, this first pass outlines the login step and hides the search
		// and config hints.
		highlightButtons();		
	}
	
public void onResume() {
	super.onResume(); 
	
	// Runs on every resume, including right after onCreate; when the account reports it is not
	// authenticated, the screen is closed without setting a result.
	if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) { 
		finish(); 
	}
}

public void promoLoginInst(View v) {
	
	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthLoginTitle)
		.setMessage(R.string.promoAuthLoginMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				// Reports the interaction to the account before marking the step, then redraws so
				// the highlight moves on to the search step.
				mSpaUserAccount.updateAuthActivity();
				loginViewed = true;
				highlightButtons();
				dialog.cancel();
			}
		})
		.create();
	
	ad.show();

}
public void promoSearchInst(View v) {

	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthSearchTitle)
		.setMessage(R.string.promoAuthSearchMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				mSpaUserAccount.updateAuthActivity();
				searchViewed = true;
				highlightButtons();
				dialog.cancel();	
			}
		})
		.create();
	
	ad.show();
}
public void promoConfigInst(View v) {
	
	AlertDialog ad = new AlertDialog.Builder(spaContext)
		.setTitle(R.string.promoAuthConfigTitle)
		.setMessage(R.string.promoAuthConfigMsg)
		.setNeutralButton("Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {				
				mSpaUserAccount.updateAuthActivity();
				// Config is the last step; any state with configViewed true lands in the
				// completion branch of highlightButtons.
				configViewed = true;
				highlightButtons();
				dialog.cancel();
			}
		})
		.create();
	
	ad.show();
		}

/**
 * Maps the three flags onto the screen. A padding of 2 on each side of a step's table shows its
 * border and 0 hides it, and the login button is enabled only while nothing has been viewed. The
 * first three branches match the expected order login, search, config. The final else catches
 * every other combination, so login=true, search=false, config=true also reaches the completion
 * state and reveals the done and market buttons.
 */
public void highlightButtons() {
	// loginText is not touched in this branch, so it keeps whatever visibility the layout gives
	// it.
	if (!configViewed && !searchViewed && !loginViewed) {
		loginBorder.setPadding(2,2,2,2); 		// Show border 
		loginBtn.setEnabled(true);
   	    searchBorder.setPadding(0,0,0,0); 		// Hide border 
	    searchText.setVisibility(View.INVISIBLE);   // Hide text instruction
   	    configBorder.setPadding(0,0,0,0); 		// Hide border
		configText.setVisibility(View.INVISIBLE); 	// Hide text instruction
	} else if (loginViewed && !searchViewed && !configViewed) {
		loginBorder.setPadding(0,0,0,0); 		// Hide border 
		loginBtn.setEnabled(false);
		searchBorder.setPadding(2,2,2,2); 		// Show border 
	    searchText.setVisibility(View.VISIBLE); // Show text instruction
  	    configBorder.setPadding(0,0,0,0); 		// Hide border
		configText.setVisibility(View.INVISIBLE); 	// Hide text instruction
		loginText.setVisibility(View.INVISIBLE);    // Hide text instruction
	} else if (loginViewed && searchViewed && !configViewed) {
		loginBorder.setPadding(0,0,0,0); 		// Hide border 
		loginBtn.setEnabled(false);
   	    searchBorder.setPadding(0,0,0,0); 		// Hide border 
	    searchText.setVisibility(View.INVISIBLE);   // Hide text instruction
	    configBorder.setPadding(2, 2, 2, 2);    // Show border
	    configText.setVisibility(View.VISIBLE);         // Show text instruction
		loginText.setVisibility(View.INVISIBLE);    // Hide text instruction
	} else {
		loginBorder.setPadding(0,0,0,0); 		// Hide border 
		loginBtn.setEnabled(false);
   	    searchBorder.setPadding(0,0,0,0); 		// Hide border 
	    searchText.setVisibility(View.INVISIBLE);   // Hide text instruction
	    configBorder.setPadding(0,0,0,0);     // Hide border
	    configText.setVisibility(View.INVISIBLE);         // Hide text instruction
		// Only this branch touches the done and market buttons, and their labels are set here from
		// resources.
		doneBtn.setText(getString(R.string.promoAuthCompleteTxt));
	    doneBtn.setEnabled(true);
		doneBtn.setVisibility(View.VISIBLE);  // Show Exit tutorial button
		marketBtn.setText(getString(R.string.upgradeOptionApp2MarketBtn2Txt));
	    marketBtn.setEnabled(true);
		marketBtn.setVisibility(View.VISIBLE); // Show Upgrade button
	    loginText.setVisibility(View.INVISIBLE);    // Hide text instruction
	
	}	
}

   /**
    * Confirms the upgrade purchase. Buy opens the market link through an ACTION_VIEW intent and
    * then finishes the tutorial, so returning from the store does not land back here; Cancel only
    * closes the dialog. Both buttons report to the account first.
    */
   public void goToMarket(View v) {
		
		AlertDialog ad = new AlertDialog.Builder(spaContext)
			.setTitle(R.string.upgradeapp2_instMarket_title)
			.setMessage(R.string.upgradeapp2_instMarket_body)
			.setPositiveButton(R.string.configDialogBuy, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					mSpaUserAccount.updateAuthActivity();
				    
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse(spaContext.getString(R.string.upgradeOptionApp2MarketLink2)));
		            
					startActivity(marketIntent);
					
		            finish();				
				}
			})
			.setNegativeButton(R.string.configDialogCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSpaUserAccount.updateAuthActivity();
					dialog.cancel();
				}
			})
			.create();
		
		ad.show();
		
		};
		
		/**
		 * Exit path shown after completion; RESULT_OK tells a caller that started this screen for
		 * a result that the tutorial was finished.
		 */
		public void instDone(View v) {

			setResult(RESULT_OK);
			finish();
			
		};
		
		
}
