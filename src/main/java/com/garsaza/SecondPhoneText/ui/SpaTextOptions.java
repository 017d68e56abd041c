/*
 * Lets the user choose which screen a notification opens and whether send and delivery
 * confirmations are on, storing each choice in the "AuthPrefFile" preferences; it also scans
 * installed apps for SMS receivers. onCreate loads the stored values into the radio buttons and
 * check boxes and writes defaults for confirmation keys that are missing; after that, listeners
 * write each change straight back. A scan runs scanApps on a background thread, which hands
 * results to the UI thread through scanHandler. There the wait dialog is dismissed and, when
 * needed, warnApps shows one dialog per flagged app. scanList and waitDialog are shared by
 * scanNow, the thread and the posted runnables.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.ScanPkgItem;
import com.garsaza.SecondPhoneText.ScanPkgList;
import com.garsaza.SecondPhoneText.SpaTextApp;

import java.util.Iterator;

public class SpaTextOptions extends Activity {

	String TAG = "SpaTextOptions";

	SharedPreferences settings;
	CheckBox optionsConfirmSendChk;
	CheckBox optionsConfirmDeliveryChk;
	RadioButton optionsLoginScreen;
	RadioButton optionsHomeScreen;
	RadioButton optionsContactsScreen;
	RadioButton optionsDoNothing;

	/**
	 * Filled by the scan thread and read by warnApps only after it has been posted to the UI
	 * thread.
	 */
	ScanPkgList scanList;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it run
	 * there and may touch views.
	 */
	final Handler scanHandler = new Handler();
	ProgressDialog waitDialog;

	private LayoutInflater mInflater;

	Context spaContext;

	/**
	 * Kept so onConfigurationChanged can rerun onCreate with the state from the first creation.
	 */
	Bundle savedState;

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.configoptions_menu, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.configOptionsHelp:
			helpDialog();
			return true;

		default:
			return false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_options);

		savedState = savedInstanceState;

		spaContext = this;

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		optionsConfirmSendChk = (CheckBox) findViewById(R.id.optionsMsgSentSetupCheck);
		optionsConfirmDeliveryChk = (CheckBox) findViewById(R.id.optionsMsgDeliverySetupCheck);
		optionsLoginScreen = (RadioButton) findViewById(R.id.optionsNotificationLaunchPageLoginRadio);
		optionsHomeScreen = (RadioButton) findViewById(R.id.optionsNotificationLaunchPageHomeRadio);
		optionsContactsScreen = (RadioButton) findViewById(R.id.optionsNotificationLaunchPageContactsRadio);
		optionsDoNothing = (RadioButton) findViewById(R.id.optionsNotificationLaunchPageDoNothingRadio);

		// load stored option settings
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);

		// A missing key defaults to the login screen; any stored value not matched below selects
		// the home screen.
		String screen = settings.getString("NotifyScreen", "LoginScreen");

		if (screen.equals("LoginScreen")) {
			optionsLoginScreen.setChecked(true);
		} else if (screen.equals("ContactsScreen")) {
			optionsContactsScreen.setChecked(true);
		} else if (screen.equals("DoNothing")) {
			optionsDoNothing.setChecked(true);
		} else {
			optionsHomeScreen.setChecked(true);
		}

		// Each listener writes only when its button becomes checked; the button losing its check
		// fires with false and writes nothing, so one change produces one write.
		optionsHomeScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("NotifyScreen", "HomeScreen");
					editor.commit();
				}
			}
		});
		optionsLoginScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("NotifyScreen", "LoginScreen");
					editor.commit();
				}
			}
		});
		optionsDoNothing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("NotifyScreen", "DoNothing");
					editor.commit();
				}
			}
		});
		optionsContactsScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("NotifyScreen", "ContactsScreen");
					editor.commit();
				}
			}
		});
		// The contacts choice is hidden, although a stored "ContactsScreen" still checks it above.
		optionsContactsScreen.setVisibility(View.GONE);
		
		// The defaults differ: a missing send key is stored as "confirmSendYes" with the box
		// checked, while a missing delivery key is stored as "confirmDeliveryNo" with the box
		// cleared.
		if (settings.contains("confirmSend")) {
			String confirm = settings.getString("confirmSend",
					"confirmSendYes");

			if (confirm.equals("confirmSendYes")) {
				optionsConfirmSendChk.setChecked(true);
			} else {
				optionsConfirmSendChk.setChecked(false);
			}
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmSend", "confirmSendYes");
			editor.commit();

			optionsConfirmSendChk.setChecked(true);
		}

		if (settings.contains("confirmDelivery")) {
			String confirm = settings.getString("confirmDelivery",
					"confirmDeliveryYes");

			if (confirm.equals("confirmDeliveryYes")) {
				optionsConfirmDeliveryChk.setChecked(true);
			} else {
				optionsConfirmDeliveryChk.setChecked(false);
			}
		} else {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmDelivery", "confirmDeliveryNo");
			editor.commit();

			optionsConfirmDeliveryChk.setChecked(false);
		}

	}

	// makes help dialog visible
	public void helpDialog() {

		closeOptionsMenu();

		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html
				.fromHtml(getText(R.string.optionsHelp).toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(R.string.optionsHelpHeader).setView(helpTextView)
				.setNeutralButton(getString(R.string.sysDone),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		ad.show();
	}

	/**
	 * The unused View parameter fits the signature of a click handler. The new state is saved
	 * first, then the shared smsHandler is told to turn delivery confirmation on or off, so the
	 * preference and the handler agree.
	 */
	public void setupDeliveryConfirmation(View v) {
		if (optionsConfirmDeliveryChk.isChecked()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmDelivery", "confirmDeliveryYes");
			editor.commit();

			// tell smsHandler to setup confirmation
			SpaTextApp.smsHandler.confirmDelivery(null);
		} else {

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmDelivery", "confirmDeliveryNo");
			editor.commit();

			// tell smsHandler to turn off confirmation
			SpaTextApp.smsHandler.disableConfirmDelivery();
		}
	}

	/**
	 * Same pattern as setupDeliveryConfirmation, applied to send confirmation and the
	 * "confirmSend" key.
	 */
	public void setupSendConfirmation(View v) {
		if (optionsConfirmSendChk.isChecked()) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmSend", "confirmSendYes");
			editor.commit();

			// tell smsHandler to setup confirmation
			SpaTextApp.smsHandler.confirmSend(null);
		} else {

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("confirmSend", "confirmSendNo");
			editor.commit();

			// tell smsHandler to turn off confirmation
			SpaTextApp.smsHandler.disableConfirmSend();
		}
	}

	// listens for click on scan now, shows a wait dialog and starts the scan thread
	public void scanNow(View v) {

		// An indeterminate dialog that stays up until the scan thread posts its dismissal.
		waitDialog = ProgressDialog.show(spaContext,
				getString(R.string.instAppFoundScanWarnTitle),
				getString(R.string.instAppFoundScanMsg), true);
		// A new list for each scan, so warnApps reads only this scan's results.
		scanList = new ScanPkgList();
		Thread getScanThread = new Thread(null, scanApps, "Scan Apps Thread");
		getScanThread.start();
	}

	// thread to scan apps for SMS capabilities
	private Runnable scanApps = new Runnable() {
		public void run() {

			// Runs off the UI thread, so views and dialogs are touched only inside runnables
			// posted to scanHandler.
			scanList.scanForSMS(getPackageManager(), true, false);

			// an app with priority 999 or above was found
			if (scanList.has999App() | scanList.hasOver999App()) {
				// dismiss dialog and warn about apps
				scanHandler.post(warnApps);
				Log.i(TAG, "found high priority SMS apps");
			} else {
				// nothing to warn about, just dismiss the wait dialog
				scanHandler.post(new Runnable() {
					public void run() {
						// onStop finishes this screen, so a scan that ends afterwards skips
						// cancelling the dialog.
						if (!isFinishing()) waitDialog.cancel();
					}
				});
			}

			Log.i(TAG, "scanned for SMS apps");

		}

	};

	// displays alert warning
	private Runnable warnApps = new Runnable() {

		public void run() {

			// onStop finishes this screen; a scan that ends later shows nothing on its window
			if (isFinishing()) return;
			waitDialog.cancel();

			Log.i(TAG, "warning for SMS apps");

			Iterator<ScanPkgItem> itt = scanList.getNonSpaApps().iterator();
			while (itt.hasNext()) {
				ScanPkgItem tmpItem = itt.next();

				// found a higher priority app
				if (tmpItem.recPriority > 998) {
					// alert user
					AlertDialog.Builder ad = new AlertDialog.Builder(
							spaContext);
					String header;
					String title;
					String msg;

					if (tmpItem.recPriority == 999) {
						header = getString(R.string.instAppFoundWarningHeader);
						title = tmpItem.appName
								+ " "
								+ getString(R.string.instAppFoundWarningTitle);
						msg = tmpItem.appName
								+ " "
								+ getString(R.string.instAppFoundWarningDescr);
					} else {
						ad.setIcon(android.R.drawable.ic_dialog_alert);

						header = getString(R.string.instAppFoundErrorHeader)
								+ ": " + tmpItem.appName;
						title = tmpItem.appName
								+ " "
								+ getString(R.string.instAppFoundErrorTitle);
						msg = tmpItem.appName
								+ " "
								+ getString(R.string.instAppFoundErrorDescr);

						// String.replace swaps every occurrence, so for app "X" at priority 1000
						// each "$" in the text becomes "X" and each "#" becomes "1000".
						msg = msg.replace("$", tmpItem.appName);
						msg = msg.replace("$", tmpItem.appName);
						msg = msg.replace("#", "" + tmpItem.recPriority);
					}

					View warningTextView = mInflater.inflate(
							R.layout.warningview, null);
					TextView warningTitle = (TextView) warningTextView
							.findViewById(R.id.warningTitle);
					TextView warningText = (TextView) warningTextView
							.findViewById(R.id.warningDescr);

					warningTitle.setText(title);
					warningText.setText(msg);

					ad.setTitle(header)
							.setView(warningTextView)
							.setPositiveButton(
									getString(R.string.instAppFoundWarningMoreInfo),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											alertWarningInfo();
										}
									})
							.setNegativeButton(
									getString(R.string.instAppFoundWarningDone),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).create().show();
				}
			}

			String header;
			String title;
			String msg;

			// A second pass shows an information dialog for each app from getSpaApps whose package
			// differs from this app's own.
			itt = scanList.getSpaApps().iterator();
			while (itt.hasNext()) {
				ScanPkgItem tmpItem = itt.next();

				// don't warn for our app
				if (!tmpItem.pkgName.equals(spaContext.getApplicationInfo().packageName)) {
					header = getString(R.string.instSpaAppFoundHeader);

					// The title depends on package-name substrings: a name containing both "Inv"
					// and "Lic" gets the invisible and licensed labels, one with neither gets the
					// plain name and the free label.
					if (tmpItem.pkgName.contains("Inv")) {
						if (tmpItem.pkgName.contains("Lic")) {
							title = getString(R.string.instAppFoundInvisible)
									+ " \""
									+ tmpItem.appName
									+ "\" ("
									+ getString(R.string.instAppFoundLicensed)
									+ ") "
									+ getString(R.string.instSpaAppFoundTitle);
						} else {
							title = getString(R.string.instAppFoundInvisible)
									+ " \""
									+ tmpItem.appName
									+ "\" ("
									+ getString(R.string.instAppFoundFree)
									+ ") "
									+ getString(R.string.instSpaAppFoundTitle);
						}
					} else {
						if (tmpItem.pkgName.contains("Lic")) {
							title = tmpItem.appName
									+ " ("
									+ getString(R.string.instAppFoundLicensed)
									+ ") "
									+ getString(R.string.instSpaAppFoundTitle);
						} else {
							title = tmpItem.appName
									+ " ("
									+ getString(R.string.instAppFoundFree)
									+ ") "
									+ getString(R.string.instSpaAppFoundTitle);
						}
					}

					// msg stays empty when the package name plus "Lic" equals the app_name string.
					// A package equal to app_name plus "Lic" gets the paid text, and any other
					// gets the other text.
					msg = "";
					if (!(tmpItem.pkgName + "Lic")
							.equals(getString(R.string.app_name))) {
						if (tmpItem.pkgName.equals(getString(R.string.app_name)
								+ "Lic")) {
							msg = tmpItem.appName
									+ " "
									+ getString(R.string.instSpaAppFoundPaidDescr);
						} else {
							msg = tmpItem.appName
									+ " "
									+ getString(R.string.instSpaAppFoundOtherDescr);
						}
					}

					View warningTextView = mInflater.inflate(
							R.layout.warningview, null);
					TextView warningTitle = (TextView) warningTextView
							.findViewById(R.id.warningTitle);
					TextView warningText = (TextView) warningTextView
							.findViewById(R.id.warningDescr);

					warningTitle.setText(title);
					warningText.setText(msg);

					AlertDialog ad = new AlertDialog.Builder(spaContext)
							.setTitle(header)
							.setView(warningTextView)
							.setNeutralButton(
									getString(R.string.instAppFoundWarningDone),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
										}
									}).create();
					ad.show();
				}
			}
		}
	};

	/**
	 * Opened from the "more info" button of a high-priority warning; it shows the warning help
	 * text centred.
	 */
	public void alertWarningInfo() {

		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView updatesText = (TextView) helpTextView
				.findViewById(R.id.helptext);
		updatesText.setGravity(Gravity.CENTER_HORIZONTAL);
		updatesText.setText(Html.fromHtml(getString(R.string.warningHelp)));

		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.warningHelpHeader))
				.setView(helpTextView)
				.setNeutralButton(getString(R.string.sysDone),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create();
		ad.show();
	}

	/**
	 * Rebuilds the screen by calling onCreate again with the state kept from the first creation,
	 * which sets the layout again and reloads the stored options.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onPause();
		super.onStop();
		onCreate(savedState);
	}

	/**
	 * As on the log screen, stopping finishes the activity with RESULT_CANCELED.
	 */
	public void onStop() {
		super.onStop();
		setResult(RESULT_CANCELED);
		finish();
	}
}
