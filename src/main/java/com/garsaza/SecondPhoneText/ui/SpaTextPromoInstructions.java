/*
 * Shows the first instructions page. Its button handler opens the interactive tutorial screen and
 * finishes this one, so Back from the tutorial skips this page.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsaza.SecondPhoneText.R;

public class SpaTextPromoInstructions extends Activity {

	
	
	Context spaContext;
	Bundle savedState;
	
@Override
public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_inst1);
				
	    savedState = savedInstanceState;
		
	    spaContext = this;
			
	}
	
	
	/**
	 * Click handler wired from the layout; delegates to the no-argument overload.
	 */
	public void appInstructions2Launch(View v) {

    	appInstructions2Launch();	

	}
	
	public void appInstructions2Launch() {

		Intent promoInst2Intent = new Intent(this, SpaTextPromoInst2.class);  
		startActivity(promoInst2Intent);
		finish();
	
	}

	
}
