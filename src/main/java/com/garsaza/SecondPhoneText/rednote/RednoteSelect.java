/*
 * This activity shows a portrait screen with a MoPub banner and a web view that loads a remote
 * page for picking a mood clip, and it handles every link the page tries to follow in
 * shouldOverrideUrlLoading. A "spc:" link, or a share link followed later by an "sms:" link,
 * builds an "rnURL" extra. When the RednoteDemo preference is false, that extra goes back to the
 * caller through setResult and finish; otherwise it is passed to RednoteMessage, which is started
 * for a result. rednoteContinue takes a different path: it writes a draft text message into the
 * SMS provider and opens the conversation after a short delay. Ads start in onResume, pause in
 * onPause and are torn down in onDestroy through one shared MoPubAdHandler, whose isBeingDestroyed
 * flag guards changes to the listener's needAd.
 */
package com.garsaza.SecondPhoneText.rednote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mopub.mobileads.MoPubView;
import com.garsaza.SecondPhoneText.MoPubAdHandler;
import com.garsaza.SecondPhoneText.MoPubAdListener;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.network.SpaXmlCoder;

import java.io.UnsupportedEncodingException;
import java.lang.Thread.State;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class RednoteSelect extends Activity {

	public static final Uri SmsCONTENT_URI = Uri.parse("content://sms"); //$NON-NLS-1$

	private MoPubAdHandler adHandler;

	private RelativeLayout mmAdLayout;
	private MoPubView moPubView;
	/**
	 * Runs adHandler as a Runnable; startAds creates a new one only when none exists or the
	 * previous one has finished.
	 */
	private Thread adHandlerThread;
	private MoPubAdListener adListener;
	private Thread adSizeCheck;
	private MoPubAdHandler.ReturnAdListener returnAdListener;

	private WebView webView;
	private JavaScriptInterface jInterface;
	/**
	 * Shown by getRednote and cancelled by onPageFinished once a page has loaded.
	 */
	private ProgressDialog waitDialog;
	private SharedPreferences settings;
	/**
	 * Holds the whole "sms:" URL from the last sms link; it is the fallback base if mood decoding
	 * fails.
	 */
	private String rnURL;
	private Intent rednoteDemoIntent;
	private SharedPreferences.Editor editor;
	/**
	 * For "spc:" links this is the third colon-separated piece; for "sms:" links it is the text
	 * after the first "http".
	 */
	private String rnURLPart1;

	private Activity spaActivity;
	private SpaUserAccount mSpaUserAccount;

	/**
	 * When true, setupWebView loads the test page resource instead of the SPC page with its app
	 * and user query.
	 */
	private boolean testMode = false;
	private String TAG = "RednoteSelect"; //$NON-NLS-1$

	private int webViewWidth = 0;
	private int webViewHeight = 0;
	private int searchBoxHeightPct = 10;
	private TextView tv;
	private Button replayDemo;

	private boolean waitShowing = false;

	private int AttachmentTypeSelectorAdapter_ADD_SLIDESHOW = 6;
	/**
	 * Built by rednoteContinue and read later by launchSMS, so it must be assigned before
	 * draftWaitSMS starts.
	 */
	private Intent smsIntent;

	/**
	 * Runs on its own thread, started by rednoteContinue, so the half-second pause does not block
	 * the UI; it then hands launchSMS to the UI thread.
	 */
	private Runnable draftWaitSMS = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
			RednoteSelect.this.runOnUiThread(launchSMS);
		}
	};

	/**
	 * Opens smsIntent on the UI thread; any exception from the pause is ignored, so startActivity
	 * still runs.
	 */
	private Runnable launchSMS = new Runnable() {
		@Override
		public void run() {
			try {
				wait(500);
			} catch (Exception e) {
			}
			startActivity(smsIntent);
		}
	};
	/**
	 * Set true on the UI thread by the "sms:" branch; the song-mood thread polls it every 100 ms
	 * and builds its result only after it turns true.
	 */
	private boolean finishAct = false;

	private LayoutInflater mInflater;

	private Tracker easyTracker;

	/**
	 * The layout must be set first, because setupAdLayout, getRednote and the button lookups below
	 * all find their views in it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock screen orientation
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.rn_select);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		spaActivity = this;

		// AuthPrefFile also holds the RednoteDemo, InstallTS and PhoneNumber values read elsewhere
		// in this class.
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE); //$NON-NLS-1$

		setupAdLayout();
		getRednote();

		mSpaUserAccount = SpaTextApp.getSpaUserAccount();
		mSpaUserAccount.updateAuthActivity();

		tv = (TextView) findViewById(R.id.rnSelectTxt);
		replayDemo = (Button) findViewById(R.id.rnSelectDemo);

		// The default is true, so the replay button stays hidden until something stores false.
		if (settings.getBoolean("RednoteDemo", true)) { //$NON-NLS-1$
			replayDemo.setVisibility(Button.GONE);
		}

		Bundle extras = getIntent().getExtras();

		SpaTextApp.getInstance();
		easyTracker = SpaTextApp.getGaTracker(getApplicationContext());

		easyTracker.setScreenName(TAG);
		easyTracker
				.send(new HitBuilders.EventBuilder()
						.setCategory(SpaTextConsts.gat_PageInfo)
						.setAction(SpaTextConsts.gatPageView)
						.setLabel(TAG).setValue(1)
						.build());

		easyTracker
				.send(new HitBuilders.EventBuilder()
						.setCategory(SpaTextConsts.gat_Rednote)
						.setAction(SpaTextConsts.gat_RednoteScreen)
						.setLabel(SpaTextConsts.gatScreenSelect).setValue(1)
						.build());

		FlurryAgent.onStartSession(this,
				getString(R.string.flurryAppKey));
		FlurryAgent.onPageView();
	}

	/**
	 * Copies only those of PhoneNumber, ContactName and RNMessage that the launching intent
	 * actually has; missing ones are left off rather than put as null.
	 */
	private void passContactData(Intent passedIntent) {
		// Add message data to new intent
		if (getIntent().hasExtra("PhoneNumber")) //$NON-NLS-1$
			passedIntent.putExtra(
					"PhoneNumber", getIntent().getStringExtra("PhoneNumber")); //$NON-NLS-1$ //$NON-NLS-2$
		if (getIntent().hasExtra("ContactName")) //$NON-NLS-1$
			passedIntent.putExtra(
					"ContactName", getIntent().getStringExtra("ContactName")); //$NON-NLS-1$ //$NON-NLS-2$
		if (getIntent().hasExtra("RNMessage")) //$NON-NLS-1$
			passedIntent.putExtra(
					"RNMessage", getIntent().getStringExtra("RNMessage")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Storing RednoteDemo as true also sends later clip selections to RednoteMessage instead of
	 * returning straight to the caller.
	 */
	public void demoRednote(View v) {
		editor = settings.edit();
		editor.putBoolean("RednoteDemo", true); //$NON-NLS-1$
		editor.commit();

		Intent rednoteDemoIntent = new Intent(this, RednoteStartDemo.class);
		passContactData(rednoteDemoIntent);
		startActivityForResult(rednoteDemoIntent, SpaTextConsts.REDNOTE_DEMO);

	}

	/**
	 * The three checks are independent, not else-if branches, so more than one may call setResult
	 * and finish; the last setResult call decides the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_CANCELED) {
			setResult(RESULT_CANCELED, data);
			finish();
		}
		if (data != null)
			if (data.hasExtra("MessageSent")) { //$NON-NLS-1$
				setResult(RESULT_OK, data);
				finish();

			}

		if (SpaTextConsts.REDNOTE_MESSAGE == requestCode && resultCode == RESULT_OK) {
			if (data != null) {
				String exitDemo = data.getStringExtra("ExitDemo"); //$NON-NLS-1$

				if ("ExitDemo".equals(exitDemo)) { //$NON-NLS-1$
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Looks for an existing conversation whose address digits end with the stored PhoneNumber,
	 * falling back to "nothing", then drafts the clip message for that thread or for the bare
	 * number.
	 */
	public void rednoteContinue(View v) {
		Log.i(TAG, "rednoteContinue"); //$NON-NLS-1$

		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE); //$NON-NLS-1$
		String thread_target = settings.getString("PhoneNumber", //$NON-NLS-1$
				"nothing"); //$NON-NLS-1$

		String threads = ""; //$NON-NLS-1$
		String address = ""; //$NON-NLS-1$
		String thread_id;

		String colThreadId = "thread_id"; //$NON-NLS-1$
		String colAddress = "address"; //$NON-NLS-1$

		Cursor c = null;
		Cursor cAddr = null;

		Uri uriSms = Uri.parse("content://mms-sms/conversations"); //$NON-NLS-1$
		Uri uriAddresses = Uri.parse("content://mms-sms/canonical-addresses"); //$NON-NLS-1$

		String[] projection = { "*" }; //$NON-NLS-1$
		Boolean foundThread = false;
		int cnt = 0;
		try {
			// If the full conversations query throws, the simple=true variant is used; there the
			// thread id is in "_id" and the address in "recipient_ids", and canonical addresses
			// are scanned separately.
			c = getContentResolver().query(uriSms, projection, null, null, null);
		} catch (Exception outerE) {
			try {
				uriSms = Uri
						.parse("content://mms-sms/conversations?simple=true"); //$NON-NLS-1$
				c = getContentResolver().query(uriSms, projection, null, null, null);
				colThreadId = "_id"; //$NON-NLS-1$
				colAddress = "recipient_ids"; //$NON-NLS-1$

				cAddr = getContentResolver().query(uriAddresses, projection, null, null,
						null);
				if (cAddr != null) {
					cAddr.moveToFirst();
					while (cAddr.isAfterLast() == false) {
						int addColAddr, addColId;
						addColAddr = cAddr
								.getColumnIndex("address"); //$NON-NLS-1$
						address = cAddr.getString(addColAddr);
						// Keeps only digits and dots, so "+1 (555) 010-0199" becomes
						// "15550100199", and endsWith then matches a stored "5550100199".
						String testId = address.replaceAll("[^\\d.]", ""); //$NON-NLS-1$ //$NON-NLS-2$

						addColId = cAddr.getColumnIndex("_id"); //$NON-NLS-1$
						String id = cAddr.getString(addColId);

						addColId = cAddr.getColumnIndex("_id"); //$NON-NLS-1$
						thread_id = cAddr.getString(addColId);

						threads = threads + " ;\n  _id:" + id + " thread:" + thread_id + " address:" + testId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

						if (testId.endsWith(thread_target)) {
							foundThread = true;
							// Moving to the last row lets the following moveToNext step past it,
							// which ends the loop at the match.
							cAddr.moveToLast();
						}

						cAddr.moveToNext();

					}
					cAddr.close();
				}
			} catch (Exception newE) {
			}
		}
		if (c != null) {
			c.moveToFirst();

			// A device with no conversations gives an empty cursor, with no first row to read
			int colId = c.getColumnIndex("_id"); //$NON-NLS-1$
			String id = c.getCount() > 0 ? c.getString(colId) : ""; //$NON-NLS-1$

			int colPid = c.getColumnIndex(colThreadId);
			thread_id = c.getCount() > 0 ? c.getString(colPid) : ""; //$NON-NLS-1$
			// Stopping on a match leaves id and thread_id holding that row's values, which the
			// draft's thread_id and the view URI use later.
			while (c.isAfterLast() == false) {
				int col = c.getColumnIndex("_id"); //$NON-NLS-1$
				id = c.getString(col);

				int colp = c.getColumnIndex(colThreadId);
				thread_id = c.getString(colp);

				int colLocation = c.getColumnIndex(colAddress);
				address = c.getString(colLocation);
				// If the column is null, string concatenation turns it into "null", so replaceAll
				// below does not throw.
				address += ""; //$NON-NLS-1$
				String testId = address.replaceAll("[^\\d.]", ""); //$NON-NLS-1$ //$NON-NLS-2$
				threads = threads + " ;\n  _id:" + id + " thread:" + thread_id + " address:" + testId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (testId.endsWith(thread_target)) {
					foundThread = true;
					c.moveToLast();
				}

				c.moveToNext();
				// Counts the rows visited; it is used only in the log.
				cnt++;
			}
			c.close();
			// With no conversation for the number, the draft goes to the number itself
			if (!foundThread) address = thread_target;

			threads += "\nthread count: " + cnt; //$NON-NLS-1$

			Log.i(TAG, "threads:" + threads); //$NON-NLS-1$

			Log.i(TAG, "text number:" + thread_target); //$NON-NLS-1$

			Log.i(TAG, "address:" + address); //$NON-NLS-1$

			Log.i(TAG, "text number:" + thread_target + "\nthreads:" + threads //$NON-NLS-1$ //$NON-NLS-2$
					+ "\nthread Found:" + foundThread); //$NON-NLS-1$

			ContentResolver cr = getContentResolver();
			ContentValues values = new ContentValues();

			values.put("address", address); // destination phone number
			values.put("body", "http://bit.ly/13tf4W8#rdnt (Rednote)"); //$NON-NLS-1$ //$NON-NLS-2$
			values.put("date", System.currentTimeMillis()); //$NON-NLS-1$
			values.put("read", 1); //$NON-NLS-1$
			values.put("type", "3"); //$NON-NLS-1$ //$NON-NLS-2$
			// With no match, the draft carries no thread_id at all.
			if (foundThread) values.put("thread_id", Long.valueOf(thread_id));

			Uri sms = Uri.parse("content://sms/draft"); //$NON-NLS-1$
			cr.insert(sms, values);
			cr.notifyChange(sms, null);

			// With a match, the conversation URI opens that thread; otherwise an sms: URI with the
			// stored number is used, and the body is repeated as sms_body.
			smsIntent = new Intent(Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse(foundThread ? "content://mms-sms/conversations/" //$NON-NLS-1$
					+ thread_id : "sms:" + thread_target)); //$NON-NLS-1$
			smsIntent.putExtra("sms_body", //$NON-NLS-1$
					"http://bit.ly/13tf4W8#rdnt (Rednote)"); //$NON-NLS-1$
			(new Thread(draftWaitSMS)).start();

		}
	}

	public void setSMILResult() {
		setResult(RESULT_OK);
	}

	@Override
	public void onResume() {
		// The authentication check runs before super.onResume; if it fails, finish is requested,
		// but super.onResume and startAds still run.
		if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this)))
			finish();

		super.onResume();

		startAds();
	}

	@Override
	public void onPause() {
		// Ads are paused before the superclass pauses.
		stopAds();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		destroyAds();
		super.onDestroy();
	}

	/**
	 * Needs the content view already set; the first ad request goes out here.
	 */
	private void setupAdLayout() {
		mmAdLayout = (RelativeLayout) findViewById(R.id.rednoteMMAdLayout);
		moPubView = (MoPubView) findViewById(R.id.mmadRednote);
		moPubView.setAdUnitId(getString(R.string.mopubAdID));
		moPubView.loadAd();
	}

	public void getRednote() {
		// A dialog is shown only when none is visible and the activity is not finishing, so
		// repeated calls do not stack dialogs.
		if ((waitDialog == null || !waitDialog.isShowing()) && !isFinishing()) {
			waitDialog = ProgressDialog.show(this,
					getString(R.string.rednoteLoading),
					getString(R.string.rednotePleaseWait), true);
		}
		setupWebView();
	}

	/**
	 * The page is loaded in place, so its links go through the same interception as any other.
	 */
	public void rnSelectContinue(View v) {
		Log.i(TAG, "loading: http://spc.rednote.com/sms/share/1024"); //$NON-NLS-1$
		webView.loadUrl("http://spc.rednote.com/sms/share/1024"); //$NON-NLS-1$

	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.webview);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webView.setWebViewClient(new WebViewClient() {
			// One coder per client, used by the song-mood thread to fetch the mood for a song id.
			SpaXmlCoder xmlCoder = new SpaXmlCoder(spaActivity);
			RednoteEmo emo;

			@Override
			public void onPageFinished(WebView view, String url) {
				waitDialog.cancel();
			}

			// The startsWith tests run in order, so the share and SPC resource prefixes are
			// checked before the generic http branch. Returning true means the web view never
			// follows a link by itself, so any branch that should stay on the page calls loadUrl
			// itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView wView, String url) {
				if (url.startsWith("tel:")) { //$NON-NLS-1$
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
					startActivity(intent);

				}

				else if (url.startsWith(getString(R.string.rednoteShareHTTP))) {
					wView.loadUrl(url);
					// The analytics label is the text after "magnetic/".
					String[] urlParts = url.split("magnetic/"); //$NON-NLS-1$
					easyTracker
							.send(new HitBuilders.EventBuilder()
									.setCategory(SpaTextConsts.gat_Rednote)
									.setAction(SpaTextConsts.gatRnClip)
									.setLabel(urlParts[1]).setValue(1)
									.build());

				}

				else if (url.startsWith(getString(R.string.rednoteSPC))) {
					wView.loadUrl(url);
					easyTracker
							.send(new HitBuilders.EventBuilder()
									.setCategory(SpaTextConsts.gat_Rednote)
									.setAction(SpaTextConsts.gatRnClip)
									.setLabel(SpaTextConsts.gat_Rednote)
									.setValue(1)
									.build());
				}

				else if (url.startsWith("spc:")) { //$NON-NLS-1$
					String[] urlParts = url.split(":"); //$NON-NLS-1$

					rnURLPart1 = urlParts[2];

					easyTracker
							.send(new HitBuilders.EventBuilder()
									.setCategory(SpaTextConsts.gat_Rednote)
									.setAction(SpaTextConsts.gatRnMood)
									.setLabel(rnURLPart1.split("=")[1]) //$NON-NLS-1$
									.setValue(1)
									.build());

					// With RednoteDemo false, the extra is added to this activity's own intent and
					// returned to the caller; with true, RednoteMessage is started for
					// REDNOTE_MESSAGE.
					if (!settings.getBoolean("RednoteDemo", true)) { //$NON-NLS-1$
						try {
							if (getIntent().hasExtra("RNMessage")) //$NON-NLS-1$
								getIntent().putExtra(
										"rnURL", //$NON-NLS-1$
										(getIntent().getExtras()
												.getString("RNMessage")) + getString(R.string.rnSelectRenoteName) + //$NON-NLS-1$
												" http:" //$NON-NLS-1$
												+ URLDecoder.decode(
														rnURLPart1, "UTF-8")); //$NON-NLS-1$
							else
								getIntent().putExtra(
										"rnURL", //$NON-NLS-1$
										getString(R.string.rnSelectRenoteName) + " http:" //$NON-NLS-1$
												+ URLDecoder.decode(
														rnURLPart1, "UTF-8")); //$NON-NLS-1$
						} catch (UnsupportedEncodingException e) {
							// If decoding fails, the raw piece is stored without the name prefix.
							e.printStackTrace();
							getIntent().putExtra("rnURL", rnURLPart1); //$NON-NLS-1$
						}
						setResult(RESULT_OK, getIntent());
						finish();
					} else {
						rednoteDemoIntent = new Intent(spaActivity,
								RednoteMessage.class);
						try {
							if (getIntent().hasExtra("RNMessage")) //$NON-NLS-1$
								rednoteDemoIntent.putExtra(
										"rnURL", //$NON-NLS-1$
										(getIntent().getExtras()
												.getString("RNMessage")) + getString(R.string.rnSelectRenoteName) + //$NON-NLS-1$
												" http:" //$NON-NLS-1$
												+ URLDecoder.decode(
														rnURLPart1, "UTF-8")); //$NON-NLS-1$
							else
								rednoteDemoIntent.putExtra(
										"rnURL", //$NON-NLS-1$
										getString(R.string.rnSelectRenoteName) + " http:" //$NON-NLS-1$
												+ URLDecoder.decode(
														rnURLPart1, "UTF-8")); //$NON-NLS-1$
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							rednoteDemoIntent.putExtra("rnURL", rnURLPart1); //$NON-NLS-1$
						}
						passContactData(rednoteDemoIntent);
						startActivityForResult(rednoteDemoIntent, SpaTextConsts.REDNOTE_MESSAGE);
					}
				}

				else if (url.startsWith("http:") //$NON-NLS-1$
						|| url.startsWith("https:")) { //$NON-NLS-1$

					// Splitting on ':' leaves urlParts[1] holding the text from "//" up to the
					// next colon.
					String[] urlParts = url.split(":"); //$NON-NLS-1$

					if (urlParts[1].startsWith(getString(R.string.rednoteShareURL))) {
						wView.loadUrl(url);
						// get song Id
						final String[] songId = urlParts[1].split("magentic/"); //$NON-NLS-1$
						emo = new RednoteEmo();
						// The flag is reset so an sms link from an earlier selection cannot finish
						// this one at once.
						finishAct = false;

						if (songId.length > 1) {
							// Loads the song mood, then waits for the sms: link before finishing
							Runnable getEmo = new Runnable() {
								public void run() {
									emo = xmlCoder.getSongEmo(emo, songId[1]
											.substring(1));

									while (!emo.loaded) {
										try {
											// wait needs the runnable's own monitor, so each timed
											// wait is done inside a synchronized block on it.
											synchronized (this) {
												wait(100);
											}

										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									while (!finishAct) {
										try {
											synchronized (this) {
												wait(100);
											}

										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									if (!settings.getBoolean(
											"RednoteDemo", true)) { //$NON-NLS-1$
										try {
											if (getIntent().hasExtra(
													"RNMessage")) //$NON-NLS-1$
												getIntent()
														.putExtra(
																"rnURL", //$NON-NLS-1$
																(getIntent()
																		.getExtras()
																		.getString("RNMessage")) + getString(R.string.rnSelectRenoteName) + //$NON-NLS-1$
																		" http" //$NON-NLS-1$
																		+ URLDecoder
																				.decode(rnURLPart1
																						+ "?rn=" + emo.moodListId, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
											else
												getIntent()
														.putExtra(
																"rnURL", //$NON-NLS-1$
																getString(R.string.rnSelectRenoteName) + " http" //$NON-NLS-1$
																		+ URLDecoder
																				.decode(rnURLPart1
																						+ "?rn=" + emo.moodListId, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
										} catch (UnsupportedEncodingException e) {
											// The fallback builds on the whole sms URL held in
											// rnURL, not on the decoded piece.
											e.printStackTrace();
											getIntent()
													.putExtra(
															"rnURL", rnURL + "?rn=" + emo.moodListId); //$NON-NLS-1$ //$NON-NLS-2$
										}
										setResult(RESULT_OK, getIntent());
										finish();
									} else {
										rednoteDemoIntent = new Intent(
												spaActivity,
												RednoteMessage.class);
										try {
											if (getIntent().hasExtra(
													"RNMessage")) //$NON-NLS-1$
												rednoteDemoIntent
														.putExtra(
																"rnURL", //$NON-NLS-1$
																(getIntent()
																		.getExtras()
																		.getString("RNMessage")) + getString(R.string.rnSelectRenoteName) + //$NON-NLS-1$
																		" http" //$NON-NLS-1$
																		+ URLDecoder
																				.decode(rnURLPart1
																						+ "?rn=" + emo.moodListId, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
											else
												rednoteDemoIntent
														.putExtra(
																"rnURL", //$NON-NLS-1$
																getString(R.string.rnSelectRenoteName) + " http" //$NON-NLS-1$
																		+ URLDecoder
																				.decode(rnURLPart1
																						+ "?rn=" + emo.moodListId, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
										} catch (UnsupportedEncodingException e) {
											e.printStackTrace();
											rednoteDemoIntent
													.putExtra(
															"rnURL", rnURL + "?rn=" + emo.moodListId); //$NON-NLS-1$ //$NON-NLS-2$
										}
										passContactData(rednoteDemoIntent);
										startActivityForResult(
												rednoteDemoIntent, SpaTextConsts.REDNOTE_MESSAGE);
									}
								}
							};

							Thread emoThread = new Thread(null, getEmo,
									"Rednote Emo Thread : " + TAG);

							emoThread.start();

						}
					} else if (urlParts[1].startsWith(getString(R.string.rednoteShare))) {
						// Other share links are kept inside the web view.
						wView.loadUrl(url);

					} else {
						// Any other http or https link is handed to an outside viewer through
						// ACTION_VIEW.
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				}

				else if (url.startsWith("javascript:")) { //$NON-NLS-1$
					wView.loadUrl(url);
				}

				else if (url.startsWith("sms:")) { //$NON-NLS-1$
					// This branch only records the URL and raises finishAct; the waiting song-mood
					// thread does the rest.
					String[] urlParts = url.split("http"); //$NON-NLS-1$
					rnURL = url;
					rnURLPart1 = urlParts[1];

					Log.i(TAG, "URL finishing rnURLPart1: " + rnURLPart1); //$NON-NLS-1$
					finishAct = true;
				}

				return true;
			}
		});

		// The install timestamp is written once and sent as the page's user parameter on every
		// later load.
		if (!settings.contains("InstallTS")) { //$NON-NLS-1$
			editor = settings.edit();
			editor.putLong("InstallTS", System.currentTimeMillis()); //$NON-NLS-1$
			editor.commit();
		}

		if (testMode)
			webView.loadUrl(getString(R.string.rednoteTestSPC));
		else
			webView.loadUrl(getString(R.string.rednoteSPC) + "?app=" //$NON-NLS-1$
					+ getString(R.string.rednoteAppSPC) + "&user=" + settings.getLong( //$NON-NLS-1$
							"InstallTS", 0)); //$NON-NLS-1$

		// The width is taken in dp: a laid-out 1080 px view at density 3 gives 360 - 10 = 350. If
		// the view has not been measured yet (10 px or less), the screen width is used instead.
		if (webView.getWidth() > 10)
			webViewWidth = (int) (webView.getWidth() / this.getResources()
					.getDisplayMetrics().density) - 10;
		else
			webViewWidth = (int) (this.getResources().getDisplayMetrics().widthPixels / this
					.getResources().getDisplayMetrics().density);

		// The same rule applies to height; unmeasured, a 1920 px screen at density 3 gives (1920 -
		// 60) / 3 = 620.
		if (webView.getHeight() > 10)
			webViewHeight = (int) (webView.getHeight() / this.getResources()
					.getDisplayMetrics().density) - 10;
		else
			webViewHeight = (int) ((this.getResources().getDisplayMetrics().heightPixels - 60) / this
					.getResources().getDisplayMetrics().density);

		jInterface = new JavaScriptInterface(new WeakReference<Activity>(this));
		// The page can reach this object under the name "android".
		webView.addJavascriptInterface(jInterface, "android"); //$NON-NLS-1$

		webView.getSettings().setJavaScriptEnabled(true); // must set this true!
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnVal;
		// Back steps through the web history first and leaves the screen only when there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			returnVal = true;
		} else
			returnVal = super.onKeyDown(keyCode, event);

		return returnVal;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumes every menu selection without doing anything.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.rednote_help, menu);
		return true;
	}

	/**
	 * Sends a menu-key down and then up event so that a button can open the options panel.
	 */
	public void launchMenu(View view) {
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
	}

	/**
	 * The extra goes on this activity's own intent, while the result is RESULT_CANCELED with no
	 * data attached.
	 */
	public void exitRednote(View view) {
		getIntent().putExtra("ExitDemo", "ExitDemo"); //$NON-NLS-1$ //$NON-NLS-2$
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Holds the activity only through a weak reference.
	 */
	private class JavaScriptInterface {
		WeakReference<Activity> mAct;

		JavaScriptInterface(WeakReference<Activity> act) {
			mAct = act;
		}

	}

	/**
	 * The first call creates the handler. Later calls, made on every resume, re-point the existing
	 * handler only at the parts that differ, and returnAdListener is a new object on each call, so
	 * it is always replaced.
	 */
	public void setupAdHandler(MoPubView adView) {
		/**
		 * Setup ad listener
		 */
		if (adListener == null) {
			adListener = new MoPubAdListener(TAG,
					new WeakReference<Activity>(this),
					mmAdLayout);
		}

		moPubView.setBannerAdListener(adListener);
		
		returnAdListener = new MoPubAdHandler.ReturnAdListener() {
			@Override
			public void onGetNewAd() {
				// The new-ad callback is moved to the UI thread before needAd is touched.
				runOnUiThread(returnAd);
			}
		};

		/**
		 * Setup adHandler
		 */
		if (adHandler == null)
			// Set it all up for the first time
			adHandler = new MoPubAdHandler(this, TAG + " null", moPubView, mmAdLayout, adListener, returnAdListener); //$NON-NLS-1$
		else {
			// resume previous instance
			if (!adHandler.getAdView().equals(adView))
				adHandler.setAdView(moPubView);
			if (!adHandler.getAdListener().equals(adListener))
				adHandler.setAdListener(adListener);
			if (!adHandler.getReturnAdListener().equals(returnAdListener))
				adHandler.setReturnAdListener(returnAdListener);
		}
	}

	public void startAds() {
		setupAdHandler(moPubView);
		adHandler.resumeAds();
		adHandler.checkAd = true;

		/**
		 * Start the thread
		 */
		if (adHandlerThread == null
				|| adHandlerThread.getState() == State.TERMINATED
				|| !adHandlerThread.isAlive()) {
			adHandlerThread = new Thread(null, adHandler, "Ad Handler Thread : " + TAG); //$NON-NLS-1$
		}

		if (adHandlerThread.getState() == State.NEW) {
			adHandlerThread.start();
		}
	}

	public void stopAds() {
		if (adHandler != null)
			adHandler.pauseAds();

		// If adHandler is null, the synchronized block throws and the empty catch skips the needAd
		// change.
		try {
			synchronized (adHandler.isBeingDestroyed) {
				if (!adHandler.isBeingDestroyed) {
					adListener.needAd = false;
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * The destroyed flag is set first so that returnAd and stopAds stop changing needAd. The ad
	 * view is then detached, the timer stopped and the handler dropped before the MoPubView is
	 * destroyed.
	 */
	public void destroyAds() {
		// mark the ad handler as being destroyed
		try {
			synchronized (adHandler.isBeingDestroyed) {
				adHandler.isBeingDestroyed = true;
			}

		} catch (Exception e) {

		}

		try {
			// Check if the adView is still being shown, and if so, hide it
			if (adHandler.getAdView() != null) {
				try {
					((ViewGroup) adHandler.getAdView().getParent())
							.removeView(adHandler.getAdView());
				} catch (Exception e) {
				}
			}

			/**
			 * Stop the thread
			 */
			try {
				if (adHandler != null) {
									synchronized (adHandler.isBeingDestroyed) {
										adHandler.isBeingDestroyed = true;
										adHandler.checkAd = false;
										adHandler.stopAdTimer();
										adHandler = null;
									}
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {

		}
		moPubView.destroy();
	}

	private Runnable returnAd = new Runnable() {
		// Runs on the UI thread through returnAdListener and asks for a new ad only while the
		// handler is not being destroyed.
		public void run() {
			if (adHandler != null) {
				synchronized (adHandler.isBeingDestroyed) {
					if (!adHandler.isBeingDestroyed)
						adListener.needAd = true;
				}
				Log.i("Ads", "SPA: requesting new ad"); //$NON-NLS-1$
			} else
				Log.i(TAG, "returnAd thread: adHandler dead"); //$NON-NLS-1$
		}
	};
	

}
