/*
 * Shows the phone's system contacts under the contacts already stored in the app database, and
 * lets the user add a system contact or edit or remove a stored one through ActContactSetup.
 * onCreate checks the "AuthStatus" preference, shows a progress dialog and starts a background
 * thread that runs queryContacts. queryContacts reads the system contacts, drops repeated numbers
 * and posts returnContacts to the UI thread. loadUI then reads the stored contacts, marks each
 * matching system contact as existing with its blocked state, builds a two-section list adapter
 * and decides whether more contacts may be added. The lists are rebuilt after a CONTACTSETUP
 * result of RESULT_OK and on each resume once the first load has finished.
 */
package com.garsaza.SecondPhoneText;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.ui.ActContactSetup;
import com.garsaza.SecondPhoneText.ui.SpaTextUpgrade;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class SpaContactManager extends ListActivity implements
		AbsListView.OnScrollListener {

	private String TAG = SpaContactManager.class.getSimpleName();
	/**
	 * System contacts found by queryContacts, one per distinct phone number. loadUI sets their
	 * exists and blocked flags, and the objects keep those flags across reloads.
	 */
	List<SpaTextContact> contactsList;
	/**
	 * Contacts read from the app database by loadUI. When the database holds none, this list holds
	 * a single placeholder named with addOrCopyContact.
	 */
	List<SpaTextContact> existingContactsList;
	ProgressDialog waitDialog;
	private Runnable viewContacts;
	/**
	 * Cap on stored contacts. It is 5 by default and onCreate raises it to 500 when the build is
	 * not the free version and the license is verified.
	 */
	int maxContacts = 5;

	/**
	 * Set by loadUI from the stored count against maxContacts. Both the row Add buttons and the
	 * bottom add button read it.
	 */
	boolean allowAddContact = true;
	/**
	 * Stays false until returnContacts has run, so onResume does not rebuild the lists before the
	 * background query has filled contactsList.
	 */
	boolean initialLoadDone = false;

	/**
	 * queryContacts posts this from the worker thread, so building the adapters and dismissing the
	 * wait dialog happen on the UI thread. The flag is set only after loadUI, so onResume reloads
	 * only once data exists.
	 */
	private Runnable returnContacts = new Runnable() {
		@Override
		public void run() {
			loadUI();
			waitDialog.cancel();
			initialLoadDone = true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.contactmgr_menu, menu);
		return true;
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

		// Returning false for an unknown item lets the framework handle it.
		int itemId = item.getItemId();

		if (itemId == R.id.contactManagerHelp) {
			helpDialog();
		} else if (itemId == R.id.contactManagerLogAdd) {
			// Passes AuthStatus true, a value checkAuth in this class leaves untouched. The
			// request code is CONTACTLOGSELECT, which onActivityResult ignores, so the lists are
			// refreshed by the following onResume.
			Intent setupContactLogIntent = new Intent(spaContext,
					SpaContactLogManager.class);
			setupContactLogIntent.putExtra("AuthStatus", true);
			startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
		} else if (itemId == R.id.contactAdd) {
			setupContact();
		} else {
			res = false;
		}

		return res;
	};

	private LayoutInflater mInflater;
	SpaSeparatedListAdapter contactsAA;
	ArrayAdapter<SpaTextContact> contactsListAA;
	ArrayAdapter<SpaTextContact> existingContactsListAA;
	Button setupContactBtn;
	SpaTextDB spaDB;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	ContentResolver cr;
	String contactListSectionHeader;
	String hiddenContactListSectionHeader;
	String addOrCopyContact;

	Bundle savedState;

	/**
	 * Set only after the auth check passes. Dialogs, intents and adapters use it as their context.
	 */
	Context spaContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contactselect);
		savedState = savedInstanceState;

		// Restore preferences
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);
		// The editor is kept for checkAuth, which only ever writes AuthStatus false.
		editor = settings.edit();

		contactListSectionHeader = this
				.getString(R.string.smsContactManagerListSectionHeader);
		hiddenContactListSectionHeader = this
				.getString(R.string.smsContactManagerHiddenListSectionHeader);
		addOrCopyContact = this
				.getString(R.string.smsContactManagerAddOrCopyContact);

		// Check authentication - if authenticated authentication property will
		// be true
		Intent appIntent = getIntent();

		// Runs before the preference check below, so an intent carrying AuthStatus false closes
		// the screen at once.
		checkAuth(appIntent);

		// Continues only when the key exists and is true. A missing key finishes the activity, as
		// does a stored false.
		if (settings.contains("AuthStatus")
				&& settings.getBoolean("AuthStatus", true)) {

			// Set global context
			spaContext = this;

			// Example: a paid build with a verified license gets 500, while a free build stays at
			// 5 whatever the license state.
			if (!getResources().getBoolean(R.bool.freeVersion)
					&& SpaTextApp.isLicenseVerified()) {
				maxContacts = 500;
			}

			// Get the inflater
			mInflater = (LayoutInflater) spaContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Get the ContentResolver
			cr = getContentResolver();

			// Upgrade button
			Button upgradeButton = (Button) findViewById(R.id.selectContactBuyBtn);

			// The upgrade button is wired and shown only when the showUpgradeButton resource is
			// true. Otherwise it is disabled and removed from the layout with GONE.
			if (SpaTextApp.getBoolean(R.bool.showUpgradeButton)) {
				upgradeButton
						.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(android.view.View v) {
								Intent upgradeIntent = new Intent(
										SpaContactManager.this.spaContext,
										SpaTextUpgrade.class);

								startActivityForResult(upgradeIntent, SpaTextConsts.UPGRADE);
							}
						});
				upgradeButton.setEnabled(true);
				upgradeButton.setVisibility(View.VISIBLE);
			} else {
				upgradeButton.setEnabled(false);
				upgradeButton.setVisibility(View.GONE);
			}

			// Shared database helper. loadUI opens and closes a connection around each read.
			spaDB = SpaTextApp.getSpaTextDB();

			// Default result is RESULT_OK
			setResult(RESULT_OK);

			// The indeterminate wait dialog stays up until returnContacts cancels it. The contact
			// query runs on its own thread so it does not block the UI thread, and it touches no
			// views itself.
			waitDialog = ProgressDialog.show(spaContext, this
					.getString(R.string.smsContactManagerLoadingCallLogsTitle),
					"Please wait...", true);
			viewContacts = new Runnable() {

				@Override
				public void run() {
					queryContacts();
				}
			};

			Thread thread = new Thread(null, viewContacts, "RetrievingContacts");
			thread.start();

			// Fast scroll gives a drag thumb for long contact lists.
			this.getListView().setFastScrollEnabled(true);
		} else {
			finish();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		Intent appIntent = getIntent();

		checkAuth(appIntent);

		// Unlike onCreate, a missing key here defaults to false, so it also finishes the activity.
		if (!settings.getBoolean("AuthStatus", false)) {
			// Not authenticated - close
			finish();
		}
	}

	// If required check authentication
	public void checkAuth(Intent appIntent) {
		// Only an explicit false in the intent changes the preference. True or no extra leaves the
		// stored value as it is, so this method can revoke access but never grant it.
		if (appIntent.hasExtra("AuthStatus")) {
			Boolean authPass = appIntent.getBooleanExtra("AuthStatus", false);

			if (!authPass) {
				editor.putBoolean("AuthStatus", false);
				editor.commit();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisible, int visibleCount,
			int totalCount) {
		// Loads more when the last visible row is within 10 of the end. For example, firstVisible
		// 40 + visibleCount 10 + 10 = 60 >= totalCount 60. Each such callback raises the adapter's
		// limitCount by 50 and tells it the data changed.
		boolean loadMore = firstVisible + visibleCount + 10 >= totalCount;

		if (loadMore) {
			contactsAA.limitCount += 50;
			contactsAA.notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
	}

	private ArrayAdapter<SpaTextContact> getContactsArrayAdapter(Context context,
			final List<SpaTextContact> conList) {
		// Adapter for the system-contacts section. Rows are recycled, so bindView sets every view
		// property in both branches to clear state left by a previous contact.
		return new ArrayAdapter<SpaTextContact>(context,
				R.layout.contactselitem, conList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View row;
				if (convertView == null) {
					row = mInflater.inflate(R.layout.contactselitem, parent,
							false);
				} else {
					row = convertView;
				}

				bindView(position, row);
				return (row);
			}

			// Bind data to screen
			private void bindView(final int position, View row) {

				// The list is the one passed in, which is contactsList as it was when loadUI built
				// this adapter.
				final SpaTextContact contact = conList.get(position);

				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);
				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);
				Button contactAdd = (Button) row
						.findViewById(R.id.contactSelBtn);
				ImageView contactPic = (ImageView) row
						.findViewById(R.id.contactSelPic);

				contactAdd
						.setText(getString(R.string.smsContactManagerAddContactMsg));
				contactAdd.setVisibility(View.VISIBLE);

				// Every row's button is disabled once the stored count reaches maxContacts. Rows
				// for contacts already stored are disabled further down in any case.
				if (allowAddContact) {
					contactAdd.setEnabled(true);
				} else {
					contactAdd.setEnabled(false);
				}

				// The message reads as the confirm text, then "name - number ?", with both fields
				// trimmed.
				final String actionMsg = getString(R.string.smsContactManagerAddContactConfirm)
						+ " ";

				contactAdd
						.setOnClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(android.view.View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										spaContext);
								builder.setMessage(
										actionMsg + contact.name.trim() + " - "
												+ contact.phoneID.trim() + " ?")
										.setCancelable(false)
										.setPositiveButton(
												getString(R.string.sysYes),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														Intent editContactIntent = new Intent(
																spaContext,
																ActContactSetup.class);
														// Name and number are trimmed before being passed as
														// pContact and pID, so ActContactSetup receives them
														// without surrounding spaces.
														editContactIntent
																.putExtra(
																		"pContact",
																		contact.name
																				.trim());
														editContactIntent
																.putExtra(
																		"pID",
																		contact.phoneID
																				.trim());
														startActivityForResult(
																editContactIntent,
																SpaTextConsts.CONTACTSETUP);
													}
												})
										.setNegativeButton(
												getString(R.string.sysNo),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												});

								AlertDialog alert = builder.create();
								alert.show();
							}
						});

				// An empty prefix is kept in front of the formatted number, so it adds nothing to
				// the text.
				String tmpType = "";
				
				contactInfo.setText(contact.name);

				// Blocked contacts get the formatted number plus a bold italic notice on a second
				// line through Html.fromHtml. Others get plain text.
				if (contact.isBlocked()) {
					contactNum.setText(Html.fromHtml(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID)
							+ "<br><b><i>"
							+ getString(R.string.smsContactManagerBlockedContactMsg)
							+ "</b></i>"));
				} else {
					contactNum.setText(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID));
				}

				// exists and the blocked state come from loadUI's match against the stored
				// contacts. A stored contact is shown gray, with a disabled button labelled
				// blocked or hidden.
				if (contact.exists) {
					// If contact exists in DB & is blocked provide different
					// message
					if (contact.isBlocked()) {
						contactAdd
								.setText(getString(R.string.smsContactManagerBlockedContactMsg));
					} else {
						contactAdd
								.setText(getString(R.string.smsContactManagerHiddenContactMsg));
					}

					contactAdd.setEnabled(false);
					row.setBackgroundResource(R.color.instDarkGray);

					if (contact.isBlocked()) {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.blockicon));
					} else {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.icon1));
					}

					// Right justify image
					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(View.VISIBLE);
				} else {
					// Clear the gray background and the image
					row.setBackgroundResource(0);
					contactPic.setImageDrawable(null);

					// Reset the layout of a reused row
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	private ArrayAdapter<SpaTextContact> getHiddenContactsArrayAdapter(Context context,
			final List<SpaTextContact> conList) {
		// Adapter for the stored-contacts section. Every row is gray, and as with the other
		// adapter each branch resets image, padding, visibility and button state for recycled
		// rows.
		return new ArrayAdapter<SpaTextContact>(context,
				R.layout.contactselitem, conList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null) {
					row = mInflater.inflate(R.layout.contactselitem, parent,
							false);
				} else {
					row = convertView;
				}
				bindView(position, row);
				return (row);
			}

			// Bind data to screen
			private void bindView(final int position, View row) {
				final SpaTextContact contact = conList.get(position);

				row.setBackgroundResource(R.color.instDarkGray);

				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);
				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);
				Button contactAdd = (Button) row
						.findViewById(R.id.contactSelBtn);
				ImageView contactPic = (ImageView) row
						.findViewById(R.id.contactSelPic);

				// If this is the default set the following
				if (contact.phoneID.length() == 0) {
					// Clear the image
					contactPic.setImageDrawable(null);

					// Reset the layout of a reused row
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(View.INVISIBLE);

					// A row with an empty phoneID has its button blanked, disabled and hidden. A
					// click listener from an earlier use of the row stays attached but cannot be
					// reached.
					contactAdd.setText("");
					contactAdd.setEnabled(false);
					contactAdd.setVisibility(View.INVISIBLE);
				} else {
					// If contact is blocked
					if (contact.isBlocked() | contact.isCallBlocked()) {
						// Either an SMS block or a call block selects the block icon. The single |
						// evaluates both checks and gives the same result as ||.
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.blockicon));
					} else {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.icon1));
					}

					// Right justify image
					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(View.VISIBLE);

					// The button opens a confirm dialog and then ActContactSetup with only pID,
					// the untrimmed stored number.
					contactAdd
							.setText(getString(R.string.smsContactManagerEditRemoveContactMsg));
					contactAdd.setEnabled(true);
					contactAdd.setVisibility(View.VISIBLE);
					contactAdd
							.setOnClickListener(new android.view.View.OnClickListener() {
								@Override
								public void onClick(android.view.View v) {
									// The label is the formatted number, prefixed with the name
									// and " / " when the name is non-null and non-empty.
									String cntctName = PhoneNumberUtils
											.formatNumber(contact.phoneID);

									if (contact.name != null
											&& contact.name.length() > 0) {
										cntctName = contact.name + " / "
												+ cntctName;
									}

									// Edit/remove contact
									AlertDialog.Builder builder = new AlertDialog.Builder(
											spaContext);
									builder.setMessage(
											"Edit/remove contact: " + cntctName
													+ " ?")
											.setCancelable(false)
											.setPositiveButton(
													getString(R.string.sysYes),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															Intent editContactIntent = new Intent(
																	spaContext,
																	ActContactSetup.class);

															editContactIntent
																	.putExtra(
																			"pID",
																			contact.phoneID);
															startActivityForResult(
																	editContactIntent,
																	SpaTextConsts.CONTACTSETUP);
														}
													})
											.setNegativeButton(
													getString(R.string.sysNo),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(
																DialogInterface dialog,
																int id) {
															dialog.cancel();
														}
													});

									AlertDialog alert = builder.create();
									alert.show();
								}
							});
				}

				// The same empty prefix as in the other adapter.
				String tmpType = "";
				
				contactInfo.setText(contact.name);

				// If contact is blocked
				if (contact.isBlocked() | contact.isCallBlocked()) {
					// Builds italic HTML text for the blocked state. With both blocks set it reads
					// "<i> callDescr &amp; smsDescr <b>endDescr</b></i>".
					String cDescr = "<i>";

					// Pieces are appended in a fixed order: the call part, then the &amp; joiner
					// only when both blocks are set, then the SMS part, then the bold ending
					// inside the italic span.
					if (contact.isCallBlocked()) {
						cDescr = cDescr + " "
								+ spaContext
										.getText(R.string.callLogBlockedContactsDescr);
					}

					// Add conjunction if call and message blocked
					if (contact.isCallBlocked() & contact.isBlocked()) {
						cDescr = cDescr + " &amp;";
					}

					if (contact.isBlocked()) {
						cDescr = cDescr + " "
								+ spaContext
										.getText(R.string.smsBlockedContactsDescr);
					}

					cDescr = cDescr + " <b>"
							+ spaContext
									.getText(R.string.sysContactListBlockedEndDescr)
							+ "</b></i>";

					// The description goes on a second line under the formatted number.
					contactNum
							.setText(Html.fromHtml(tmpType
									+ PhoneNumberUtils
											.formatNumber(contact.phoneID)
									+ "<br>" + cDescr));
				} else {
					contactNum.setText(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID));
				}
			}
		};
	}

	/**
	 * Opens ActContactSetup with no extras, for entering a new contact. onActivityResult handles
	 * its result.
	 */
	public void setupContact() {
		Intent spaSMSSetupIntent = new Intent(this, ActContactSetup.class);

		startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
	}

	/**
	 * Uses CONTACTSETUP as its request code, so a RESULT_OK from the log screen reloads the lists.
	 */
	public void callLogAdd() {
		Intent spaCallLogAddIntent = new Intent(this,
				SpaContactLogManager.class);
		startActivityForResult(spaCallLogAddIntent, SpaTextConsts.CONTACTSETUP);
	}

	private void setupAddContactBtn() {
		// Add contact button
		setupContactBtn = (Button) findViewById(R.id.addContactBtn);
		// At the cap the label shows the limit, for example the max-add text followed by " (5)" in
		// a free build.
		if (!allowAddContact) {
			setupContactBtn.setText(getString(R.string.smsContactSelMaxAddBtn)
					+ " (" + maxContacts + ")");
		} else {
			setupContactBtn.setText(getString(R.string.smsContactSelAddBtn));
		}
		setupContactBtn.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				// Checked at click time, so the button follows the latest loadUI. At the cap it
				// only shows a toast.
				if (allowAddContact) {
					Intent setupContactIntent = new Intent(spaContext,
							ActContactSetup.class);
					startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSETUP);
				} else {
					Toast toast = Toast
							.makeText(
									spaContext,
									getString(R.string.smsContactManagerNoMoreContactsMsg),
									Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}

	public void setupBackBtn(View v) {
		finish();
	}

	private void queryContacts() {
		// Build.VERSION.SDK is the API level as a string. Below level 5 the query goes through
		// SpaContactOldAPI, otherwise through SpaContactNewAPI, and each supplies its own URI and
		// sort order.
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);

		SpaTextContact[] newContactList;

		if (sdkVersion < 5) {
			// Get new SpaContactOldAPI object
			SpaContactOldAPI oldContactAPI = new SpaContactOldAPI(spaContext);
			Cursor contactCursor = cr.query(oldContactAPI.contacts,
					oldContactAPI.projectionPhones, oldContactAPI.rowsToReturn,
					null, oldContactAPI.rowOrder);

			newContactList = oldContactAPI.getContactData(contactCursor);
		} else {
			// Get new SpaContactNewAPI object
			SpaContactNewAPI newContactAPI = new SpaContactNewAPI(spaContext);
			Cursor contactCur = cr.query(newContactAPI.contactsUri, null, null,
					null, newContactAPI.rowOrder);

			newContactList = newContactAPI.getContactData(contactCur);
		}

		// Copy the non-null contacts into the list
		contactsList = new ArrayList<SpaTextContact>();

		// The returned array may hold null slots, and only non-null entries are kept.
		for (int i = 0; i < newContactList.length; i++) {
			if (newContactList[i] != null) {
				contactsList.add(newContactList[i]);
			}
		}

		// Drop contacts whose number is already in the list
		List<SpaTextContact> tmpContactsList = new ArrayList<SpaTextContact>();
		// Keeps the first contact for each number and drops later ones that
		// PhoneNumberUtils.compare treats as the same number, even when formatted differently. For
		// example, entries A, B, A2, where A2 matches A, give A, B. The cost grows with the square
		// of the contact count.
		boolean found = false;
		for (SpaTextContact tmpContact : contactsList) {
			for (SpaTextContact tmpContact2 : tmpContactsList) {
				if (tmpContact != null
						&& tmpContact.phoneID != null
						&& PhoneNumberUtils.compare(tmpContact.phoneID,
								tmpContact2.phoneID)) {
					found = true;
				}
			}

			if (!found) {
				tmpContactsList.add(tmpContact);
			}

			// found must be reset for every outer contact, or one duplicate would drop every
			// contact after it.
			found = false;
		}

		// contactsList is replaced only after filtering. The UI thread then reads it in loadUI
		// through returnContacts.
		contactsList = tmpContactsList;
		runOnUiThread(returnContacts);
	}

	private void loadUI() {
		// Read the stored contacts from the database
		SpaTextDBConn tmpConn = spaDB.open(false);
		existingContactsList = spaDB.allContacts();
		spaDB.close(tmpConn);

		// The cap is checked before the placeholder is added, so an empty database counts as 0 and
		// adding stays allowed.
		if (existingContactsList.size() >= maxContacts) {
			allowAddContact = false;
		} else {
			allowAddContact = true;
		}

		// Add default contact
		if (existingContactsList.size() == 0) {
			// Placeholder row so the stored section is never empty. Its name is the add-or-copy
			// prompt.
			SpaTextContact tmpContact = new SpaTextContact("");
			tmpContact.name = addOrCopyContact;
			existingContactsList.add(tmpContact);

			// No stored contacts - clear flags from an earlier load
			if (contactsList != null) {
				// System contact objects keep exists and blocked from an earlier loadUI, so both
				// are cleared when nothing is stored.
				for (SpaTextContact tmpSysContact : contactsList) {
					tmpSysContact.exists = false;
					tmpSysContact.setBlocked(false);
				}
			}
		} else {
			// Check each contact returned from the system contact DB against
			// our DB
			boolean found = false;

			// Identify for each contactItem if it is in database and if
			// blocked
			if (contactsList == null) {
				// Guards against loadUI running before queryContacts has set the list.
				contactsList = new ArrayList<SpaTextContact>();
			}

			// For each system contact, every stored contact is scanned. On a match, exists becomes
			// true and the blocked state is copied, so with several matches the last one wins.
			// Unmatched contacts are reset to not existing and not blocked, and found is reset for
			// the next one.
			for (int i = 0; i < contactsList.size(); i++) {
				for (SpaTextContact tmpExistingContact : existingContactsList) {
					if (PhoneNumberUtils.compare(tmpExistingContact.phoneID,
							contactsList.get(i).phoneID)) {
						contactsList.get(i).exists = true;
						contactsList.get(i).setBlocked(
								tmpExistingContact.isBlocked());
						found = true;
					}
				}

				if (!found) {
					contactsList.get(i).exists = false;
					contactsList.get(i).setBlocked(false);
				} else {
					found = false;
				}
			}
		}

		// Stored contacts come first under the hidden-contacts header, then the system contacts. A
		// new adapter is built on each call, so the list shows the newest flags.
		contactsAA = new SpaSeparatedListAdapter(this, new SpaTheme(spaContext));

		existingContactsListAA = getHiddenContactsArrayAdapter(spaContext,
				existingContactsList);

		contactsAA.addSection(hiddenContactListSectionHeader,
				existingContactsListAA);

		contactsListAA = getContactsArrayAdapter(spaContext, contactsList);

		contactsAA.addSection(contactListSectionHeader, contactsListAA);

		setListAdapter(contactsAA);
		setupAddContactBtn();

		// This needs to come after the adapter is set
		getListView().setOnScrollListener(this);
	}

	private void updateUI() {
		// A full rebuild: it rereads the database and recreates every adapter.
		loadUI();
	}

	public void helpDialog() {
		closeOptionsMenu();

		// Inflated with no parent, since the view is handed to the dialog.
		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView
				.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.contactManagerHelp)
				.toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(
				R.string.contactManagerHelpHeader).setView(helpTextView)
				.setNeutralButton(getString(R.string.helpDoneBtnTxt),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create();

		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code CONTACTSETUP with RESULT_OK reloads the lists. Every screen that edits
		// contacts is started with that code.
		if (requestCode == SpaTextConsts.CONTACTSETUP
				&& resultCode == RESULT_OK) {
			updateUI();
		}

		// super is called for every result, after any reload.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the reload on the first resume, which follows onCreate before the worker has
		// delivered contactsList. Later resumes, including a return from any started screen,
		// rebuild the lists.
		if(initialLoadDone){
			updateUI();
		}
	}

}
