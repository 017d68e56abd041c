package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.CallEndListener;
import com.garsaza.SecondPhoneText.CallLogMonitor;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaActionBar;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextCallLog;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.fragments.FragTextList;

import java.lang.ref.WeakReference;

public class SpaTextCompose extends Activity {
	public String TAG = "SpaTextCompose";
	private Context spaContext;
	private SpaUserAccount mSpaUserAccount;
	private SpaTextDB spaDB;
	private SpaTextContact contact;
	private Tracker easyTracker;

	private LayoutInflater mInflater;
	private EditText contactID, contactName, newMsg;
	private ImageView callBtn, contactOptionsBtn, contactNameBtn;
	private Button sendBtn;
	private TextView draftLength;
	private LinearLayout contactOptions;
	private CheckBox blockCallsChk, soundChk, lightChk, vibrateChk;
	private boolean fieldsEnabled = true;

	private Boolean runAuthMonitor = false;
	private Boolean userInteraction = false;
	private Boolean validContactID = false;

	private Thread authMonitorThread;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.compose_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.composeHelp:
			this.helpDialog();
			break;
		case android.R.id.home:
			this.finish();
			break;
		default:
			// Unhandled items return false so other handlers can process them.
			handled = false;
			break;
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the action bar
		SpaActionBar.actionbar_compose(new WeakReference<>(this));

		// Inflate your view
		setContentView(R.layout.act_compose_new_msg);

		// Get the database and user account instances
		spaContext = this;
		spaDB = SpaTextApp.getSpaTextDB();
		mSpaUserAccount = SpaTextApp.getSpaUserAccount();

		// get layout inflator for help popups
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Get references to user interface widgets
		contactID = (EditText) findViewById(R.id.smsComposePhoneIDEditTxt);
		contactName = (EditText) findViewById(R.id.smsComposeNameEditTxt);
		newMsg = (EditText) findViewById(R.id.smsComposeNewMsgEditTxt);
		callBtn = (ImageView) findViewById(R.id.smsComposeAddCallButton);
		sendBtn = (Button) findViewById(R.id.smsComposeSendBtn);
		draftLength = (TextView) findViewById(R.id.smsComposeDraftLengthLbl);
		blockCallsChk = (CheckBox) findViewById(R.id.smsComposeContactCallBlockCheckBox);
		soundChk = (CheckBox) findViewById(R.id.smsComposeSoundCheckBox);
		lightChk = (CheckBox) findViewById(R.id.smsComposeLightCheckBox);
		vibrateChk = (CheckBox) findViewById(R.id.smsComposeVibrateCheckBox);
		contactOptions = (LinearLayout) findViewById(R.id.smsComposeContactOptionsLayout);
		contactOptionsBtn = (ImageView) findViewById(R.id.smsComposeAddNotificationsButton);
		contactNameBtn = (ImageView) findViewById(R.id.smsComposeAddNameButton);

		// HIDE CONTACT OPTIONS
		contactOptions.setVisibility(View.GONE);
		contactName.setVisibility(View.GONE);

		// The contact starts with an empty phone ID. addContact fills in the ID and name before
		// saving.
		contact = new SpaTextContact("");
		contact.notifyOptions = new SpaTextNotification("");

		// SET DEFAULT VALUES
		soundChk.setChecked(true);
		// Defaults are written into the contact as well as the checkboxes, so they apply even when
		// the boxes are never touched.
		contact.notifyOptions.sound = true;
		lightChk.setChecked(true);
		contact.notifyOptions.light = true;
		vibrateChk.setChecked(true);
		contact.notifyOptions.vibrate = true;

		// Disable the send button till contact ID is required
		// if user enters a valid contact ID the button will be enabled
		sendBtn.setEnabled(false);

		// enable auto-correct and sentence capitalization
		newMsg.setInputType(newMsg.getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		// Add global listeners
		blockCallsChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stamp contact record with requested call block status
				mSpaUserAccount.updateAuthActivity();
				// Turning call block on also turns on hiding and keeping both call and
				// blocked-call logs. Unchecking turns call block off.
				contact.setCallBlock(isChecked);
				if (isChecked) {
					// set default settings for call block users
					contact.setCallHide(isChecked);
					contact.setKeepCallLogs(isChecked);
					contact.setKeepBlockedCallLogs(isChecked);
				}
			}
		});

		// set notification sound
		soundChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSpaUserAccount.updateAuthActivity();
				contact.notifyOptions.sound = isChecked;
			}
		});

		// set notification light
		lightChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSpaUserAccount.updateAuthActivity();
				contact.notifyOptions.light = isChecked;
			}
		});

		// set notification vibrate
		vibrateChk.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSpaUserAccount.updateAuthActivity();
				contact.notifyOptions.vibrate = isChecked;
			}
		});

		contactID.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// An emptied ID disables the name field, call button and send button.
				if (s.toString().length() < 1 && fieldsEnabled) {
					enableFields(false);
					validContactID = false;
				} else {

					SpaTextDBConn tmpConn = spaDB.open(false);

					// Separators are stripped so a formatted number matches the stored phone ID.
					if (spaDB.containsPhoneID(PhoneNumberUtils.stripSeparators(s.toString().trim()))) {
						enableFields(false);
						validContactID = false;
						// check if phone ID needs to update
						contact.phoneID = PhoneNumberUtils.stripSeparators(s.toString().trim());
						// report possible duplicate contact
						duplicateContactWarning();
					} else {
						// validContactID is set true only when the fields or send button change
						// state. Otherwise it keeps its previous value.
						if (!fieldsEnabled) {
							enableFields(true);
							validContactID = true;
						} else if (sendBtn.isEnabled() == false) {
							// Re-enables send after a valid ID only when a draft exists.
							sendBtn.setEnabled(newMsg.getText().length() > 0);
							validContactID = true;
						}

					}

					spaDB.close(tmpConn);
				}
			}
		});

		setupDraftMsg();
		contactID.requestFocus();

		// Initialize Google Analytics
		easyTracker = SpaTextApp.getInstance().getGaTracker(getApplicationContext());
		easyTracker.setScreenName(TAG);
		easyTracker.send(new HitBuilders.EventBuilder().setCategory(SpaTextConsts.gat_PageInfo)
				.setAction(SpaTextConsts.gatPageView).setLabel(TAG).setValue(1).build());

		// Start Flurry Agent Session
		FlurryAgent.onStartSession(this, this.getString(R.string.flurryAppKey));

		// Log the page view
		FlurryAgent.onPageView();

	}

	@Override
	protected void onStart() {
		super.onStart();
		runAuthMonitor = true;

		if (authMonitorThread == null || authMonitorThread.getState() == Thread.State.TERMINATED) {
			// A Thread can only be started once, so a finished monitor is replaced with a fresh
			// one when the activity restarts.
			authMonitorThread = new Thread(null, authMonitor, "authMonitor Thread : " + TAG);
		}
		// Only a thread still in NEW is started, so an already running monitor is left alone.
		if (authMonitorThread.getState() == Thread.State.NEW) {

			authMonitorThread.start();
		}

		// Track Flurry page view
		FlurryAgent.logEvent("page", FlurryConsts.getMap("page", TAG));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Unauthenticated users are sent out of the screen each time it resumes.
		if (!mSpaUserAccount.authenticated(new WeakReference<>(this))) {
			finish();
		}
	}

	@Override
	public void onStop() {
		// Stop auth monitor thread when activity closes
		runAuthMonitor = false;
		// Interrupting wakes the monitor from its sleep. With runAuthMonitor false the loop ends
		// after that pass.
		if (authMonitorThread.isAlive()) {
			authMonitorThread.interrupt();
		}
		// Cleared so onStart always checks for a new monitor thread.
		authMonitorThread = null;
		// The caller always receives RESULT_OK when this screen stops.
		setResult(Activity.RESULT_OK);
		super.onStop();
	}

	// Override these methods to look for interation with the user to reset the
	// authenticaiton timer
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches only set a flag. The monitor thread turns it into an auth activity update.
		synchronized (userInteraction) {
			userInteraction = true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onUserInteraction() {
		synchronized (userInteraction) {
			userInteraction = true;
		}
	}

	// This acts as a thread to manage the authentication timer on this page
	private Runnable authMonitor = new Runnable() {
		@Override
		public void run() {
			// loop until a needed-termination flag is set
			while (runAuthMonitor) {
				// sleep for 5 seconds between checks for user interaction
				try {
					// Interaction flags are collected and reported at most once every 5 seconds,
					// not on every touch.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					// set interrupt flag
					cleanUp();
					Thread.currentThread().interrupt();
				} finally {
					cleanUp();
				}

				try {
					synchronized (userInteraction) {
						// The flag is cleared before the activity stamp, so each burst of
						// interaction is reported once.
						if (userInteraction) {
							userInteraction = false;
							mSpaUserAccount.updateAuthActivity();
						}
					}
				} catch (Exception ex) {
					// Do nothing
				}
			}
		}

		private void cleanUp() {
			try {
				synchronized (userInteraction) {
					if (userInteraction) {
						userInteraction = false;
						mSpaUserAccount.updateAuthActivity();
					}
				}
			} catch (Exception ex) {
				// Do nothing
			}
		}

	}; // end of auth monitor thread

	/********************************************************************************
	 *
	 * Message draft methods *
	 ********************************************************************************/

	public void setupDraftMsg() {
		TextWatcher tw = new TextWatcher() {
			int msgCount = 0;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (s.toString().trim().length() < 1) {
					draftLength.setText("0/" + FragTextList.singleMsgLength + " (0)");
					sendBtn.setEnabled(false);
					// Whitespace-only drafts are wiped so blanks can never enable the send button.
					s.clear();
				} else {

					// calculate number of current texts needed.
					msgCount = ((FragTextList.singleMsgLength + s.length() - 1) / FragTextList.singleMsgLength);
					if (msgCount == 0) {
						// disable send button
						draftLength.setText("0/" + FragTextList.singleMsgLength + " (0)");
						sendBtn.setEnabled(false);
					} else {
						// fill in text window with current lenght and number of
						// messages required to send
						draftLength.setText(s.length() + "/" + (msgCount * FragTextList.singleMsgLength) + " ("
								+ msgCount + ")");

						// enable send button but check for a valid contact ID
						// first
						sendBtn.setEnabled((!fieldsEnabled || !validContactID) ? false : true);
					}
				}
				synchronized (userInteraction) {
					// Typing in the draft counts as user interaction for the auth timer.
					userInteraction = true;
				}
			}
		};

		newMsg.addTextChangedListener(tw);
	}

	public void notificationOptions(View v) {
		mSpaUserAccount.updateAuthActivity();
		if (contactOptions.isShown()) {
			contactOptions.setVisibility(View.GONE);
			contactOptionsBtn.setImageResource(R.drawable.compose_btn_plus);
		} else {
			contactOptions.setVisibility(View.VISIBLE);
			contactOptionsBtn.setImageResource(R.drawable.compose_btn_minus);
		}
	}

	public void nameOptions(View v) {
		mSpaUserAccount.updateAuthActivity();
		if (contactName.isShown()) {
			contactName.setVisibility(View.GONE);
			contactNameBtn.setImageResource(R.drawable.compose_btn_plus);
		} else {
			contactName.setVisibility(View.VISIBLE);
			contactNameBtn.setImageResource(R.drawable.compose_btn_minus);
		}
	}

	public void sendNewMessage(View v) {
		mSpaUserAccount.updateAuthActivity();
		// Nothing is sent unless the contact was saved. A short ID, a duplicate or the contact
		// limit keeps the user on this screen.
		if (addContact()) {
			easyTracker.send(new HitBuilders.EventBuilder().setCategory(SpaTextConsts.gat_Button)
					.setAction(SpaTextConsts.gat_Click).setLabel(SpaTextConsts.gatComposeMsg).setValue(1).build());

			SpaTextApp.smsHandler.sendTxtMsg(contact, newMsg.getText().toString(), true);
			newMsg.setText("");
			contactID.setText("");
			contactName.setText("");
			finish();
		}
	}

	private void enableFields(boolean enable) {
		contactName.setEnabled(enable);
		callBtn.setEnabled(enable);
		sendBtn.setEnabled(enable && (newMsg.getText().length() > 0 ? true : false));
		fieldsEnabled = enable;
	}

	/********************************************************************************
	 *
	 * Add contact methods *
	 ********************************************************************************/
	private void duplicateContactWarning() {
		// The number is formatted for display. The name is prefixed only when one was entered.
		String cntctName = PhoneNumberUtils.formatNumber(contact.phoneID);
		if (contact.name.length() > 0) {
			cntctName = contact.name + " / " + cntctName;
		}
		AlertDialog ad = new AlertDialog.Builder(spaContext)
				.setTitle(getString(R.string.smsComposeDuplicateNumWarningTitle))
				.setMessage(getString(R.string.smsComposeDuplicateNumWarningDescr) + " " + cntctName + "?")
				.setPositiveButton(getString(R.string.smsComposeDuplicateNumWarningGoToThread),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSpaUserAccount.updateAuthActivity();

								// jump to existing conversation activity
								Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);
								// The conversation screen is opened as already authenticated, with
								// the duplicate phone ID.
								txtConversationIntent.putExtra("AuthStatus", true);
								txtConversationIntent.putExtra("pID", contact.phoneID);
								startActivity(txtConversationIntent);
								setResult(Activity.RESULT_OK);
								finish();
							}
						})
				.setNegativeButton(getString(R.string.sysCancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSpaUserAccount.updateAuthActivity();

						// Keep the fields disabled while the ID is a duplicate
						enableFields(false);

						// Close Alert dialog
						dialog.cancel();
					}
				}).create();
		ad.show();
	}

	private boolean addContact() {
		// Return boolean contact added true
		boolean added = false;
		String newPID, pID;
		Toast toast;
		// Free or unlicensed installs may hold at most 5 contacts.
		int countContacts, maxContacts = 5;
		int minPhoneLength = ActContactSetup.minPhoneLength;
		boolean isFound;
		SpaTextDBConn tmpConn;

		pID = contactID.getText().toString().trim();
		pID = PhoneNumberUtils.stripSeparators(pID);

		// Validate contact ID length
		if (pID.length() < minPhoneLength) {
			toast = Toast.makeText(spaContext, getString(R.string.sysContactSetupPhoneNumRequiredMsg),
					Toast.LENGTH_LONG);
			toast.show();
		} else {
			newPID = pID;

			tmpConn = spaDB.open(false);
			// The count is taken before the insert, so with 5 stored and a limit of 5 the sixth
			// contact is refused.
			countContacts = spaDB.allPhoneID().length;
			isFound = spaDB.containsPhoneID(newPID);
			spaDB.close(tmpConn);

			// ck for existing number
			if (isFound) {
				// Send alert dialog for possible duplicate contact
				duplicateContactWarning();
			} else {
				contact.phoneID = pID;
				contact.notifyOptions.phoneID = pID;
				contact.name = contactName.getText().toString();

				// grant more contacts if the app is licensed
				if (!getResources().getBoolean(R.bool.freeVersion) && SpaTextApp.isLicenseVerified()) {
					maxContacts = 500;
				}

				// LIMIT NUMBER OF CONTACTS ALLOWED
				// leave new id in field, disable name and send button till
				// number deleted
				if (countContacts >= maxContacts) {

					// Block the user from changing the ID and sending a message
					// until a contact is removed, or license upgraded
					enableFields(false);

					toast = Toast.makeText(spaContext,
							getString(R.string.sysContactSetupMaxContactsReachedMsg) + " " + maxContacts + ".",
							Toast.LENGTH_LONG);
					toast.show();
				} else {
					// update contact and notification tables
					tmpConn = spaDB.open(true);
					// The contact row is inserted before its notification entry, both in one write
					// connection.
					spaDB.insertContact(contact);
					spaDB.insertNotificationEntry(contact.notifyOptions);
					spaDB.close(tmpConn);

					// confirm that the contact was saved
					toast = Toast.makeText(spaContext, getString(R.string.sysContactSetupContactExistsSaveConfirmMsg)
							+ " " + contact.getNameOrPhoneId(), Toast.LENGTH_LONG);
					toast.show();

					// force update of call listeners if new phone ID was used
					resetCallListeners();

					// Update the added flag that a contact was added
					added = true;
				}
			}
		}

		return added;
	}

	// Save the contact and offer to call it
	public void callContact(View v) {
		mSpaUserAccount.updateAuthActivity();
		// The contact is saved before the call prompt. The No buttons delete it again.
		if (this.addContact()) {
			easyTracker.send(new HitBuilders.EventBuilder().setCategory(SpaTextConsts.gat_Button)
					.setAction(SpaTextConsts.gat_Click).setLabel(SpaTextConsts.gatComposeCall).setValue(1).build());

			// popup dialog to confirm the call
			View helpTextView = mInflater.inflate(R.layout.helpview, null);
			TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
			helpText.setText(Html.fromHtml(getText(R.string.smsTextCallBodyTxt).toString()));
			AlertDialog ad = new AlertDialog.Builder(spaContext)
					.setTitle(getString(R.string.smsTextCallHeaderTxt) + " " + contact.getNameOrPhoneId() + "?")
					.setView(helpTextView)
					.setPositiveButton(getString(R.string.smsTextCallYesTxt), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSpaUserAccount.updateAuthActivity();
							TelephonyManager telMgr = (TelephonyManager) spaContext
									.getSystemService(Context.TELEPHONY_SERVICE);

							// Setup the call log entry to be stored
							SpaTextMsg tmpMsg = new SpaTextMsg();
							SpaTextCallLog tmpCallLog = new SpaTextCallLog(tmpMsg);
							tmpCallLog.resetCallLog(contact, spaContext);
							tmpCallLog.setCallDialed(contact, spaContext);
							// The call-end listener is registered before dialing so the state
							// change of this call is captured.
							CallEndListener tmpCEL = new CallEndListener(spaContext, contact, tmpCallLog);
							telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);

							// Dial the call
							Intent callContactIntent = new Intent(Intent.ACTION_CALL);
							callContactIntent.setData(Uri.parse("tel:" + contact.phoneID));
							callContactIntent.putExtra("pID", contact.phoneID);
							// Request code CONTACTCALL is matched in onActivityResult to ask whether to
							// keep the contact.
							startActivityForResult(callContactIntent, SpaTextConsts.CONTACTCALL);

							// Close Alert dialog
							dialog.cancel();
						}
					})
					.setNegativeButton(getString(R.string.smsTextCallNoTxt), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSpaUserAccount.updateAuthActivity();
							// delete contact from database
							SpaTextDBConn tmpConn = spaDB.open(true);
							// Removes everything addContact created for this phone ID, plus any
							// message thread.
							spaDB.deleteTxtThread(contact.phoneID, true);
							spaDB.deletePhoneID(contact.phoneID);
							spaDB.deleteNotification(contact.phoneID);
							spaDB.close(tmpConn);
							Toast toast = Toast.makeText(spaContext,
									getString(R.string.smsComposeContactNotSavedTxt) + ": "
											+ contact.getNameOrPhoneId(), Toast.LENGTH_LONG);
							toast.show();

							// force update of call listeners if new phone ID
							// was used
							resetCallListeners();

							// Close Alert dialog
							dialog.cancel();

						}
					}).create();
			ad.show();
		}
	}

	/*
	 * If a new contact is saved or deleted, the call block listeners must be
	 * updated to reflect the new set of phone ids
	 */
	public void resetCallListeners() {
		// force update of call listeners
		Intent logMonitorStart = new Intent(spaContext, CallLogMonitor.class);
		// Starting CallLogMonitor with reset_all makes it rebuild its call listeners.
		logMonitorStart.putExtra("reset_all", "");
		spaContext.startService(logMonitorStart);
	}

	public void helpDialog() {
		// Dismiss the menu
		closeOptionsMenu();

		// Display the compose help popup
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.composeHelp).toString()));
		AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(R.string.composeHelpHeader).setView(helpTextView)
				.setNeutralButton(getString(R.string.sysDone), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				}).create();
		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Runs when the dialer returns, whatever the result code.
		case SpaTextConsts.CONTACTCALL: {
			// help text view for the dialog box
			View helpTextView = mInflater.inflate(R.layout.helpview, null);
			TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
			helpText.setText(Html.fromHtml(getText(R.string.smsComposeAddContactFromCallDialogBody).toString()));
			AlertDialog ad = new AlertDialog.Builder(spaContext)
					.setTitle(getString(R.string.smsComposeAddContactFromCallDialogTitle) + " "
							+ contact.getNameOrPhoneId() + "?")
					.setView(helpTextView)
					.setPositiveButton(getString(R.string.sysYes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSpaUserAccount.updateAuthActivity();
							// Yes keeps the contact saved during callContact and leaves the
							// screen.
							setResult(Activity.RESULT_OK);
							finish();
						}
					})
					.setNegativeButton(getString(R.string.sysNo), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSpaUserAccount.updateAuthActivity();

							// delete contact from database
							SpaTextDBConn tmpConn = spaDB.open(true);
							// No removes the contact, thread and notification saved before the
							// call.
							spaDB.deleteTxtThread(contact.phoneID, true);
							spaDB.deletePhoneID(contact.phoneID);
							spaDB.deleteNotification(contact.phoneID);
							spaDB.close(tmpConn);
							Toast toast = Toast.makeText(spaContext,
									getString(R.string.smsComposeContactNotSavedTxt) + ": "
											+ contact.getNameOrPhoneId(), Toast.LENGTH_LONG);
							toast.show();

							// force update of call listeners if new phone ID
							// was used
							resetCallListeners();

							// Close Alert dialog
							dialog.cancel();
						}
					}).create();
			ad.show();
		}
			break;
		}

	}
}
