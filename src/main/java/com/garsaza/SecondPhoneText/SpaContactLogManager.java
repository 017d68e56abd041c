/*
 * Shows recent call-log numbers next to the app's stored contacts so a caller can be added, and
 * holds the settings for blocking unknown and private callers. onCreate checks an auth flag in
 * shared preferences and then starts a background thread running queryContacts. queryContacts
 * reads up to callLogsListLength call-log numbers, drops repeated numbers and posts returnContacts
 * back to the UI thread. loadUI reads the stored contacts from SpaTextDB and marks call-log
 * entries whose number matches one. It then builds a sectioned adapter with the stored contacts
 * first and the call log second. The list is rebuilt on resume once the first load has finished,
 * and when a contact setup activity returns RESULT_OK.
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
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.ui.ActContactSetup;

import java.util.ArrayList;
import java.util.List;

public final class SpaContactLogManager extends ListActivity implements OnScrollListener

{

	/**
	 * Call-log table queried by queryContacts, newest calls first through
	 * CallLog.Calls.DEFAULT_SORT_ORDER.
	 */
	private static final Uri CONTENT_URI = Uri.parse("content://call_log/calls");

	private String TAG = "SpaContactManager";
	Context spaContext;
	List<SpaTextContact> contactsList;
	ArrayAdapter<SpaTextContact> contactsListAA;
	SpaSeparatedListAdapter contactsAA;
	ContentResolver cr;
	Button setupContactBtn;
	/**
	 * Cap on stored contacts. onCreate raises it to 500 when the build is not the free version and
	 * the license is verified; loadUI compares the stored count against it to set allowAddContact.
	 */
	int maxContacts = 5;
	/**
	 * Most call-log entries with a non-null number that queryContacts keeps; it also sizes that
	 * method's temporary array.
	 */
	int callLogsListLength = 50;
	/**
	 * Set by loadUI on every rebuild. It enables or disables the per-row add buttons and picks the
	 * label and click behaviour of the add-contact button.
	 */
	boolean allowAddContact = true;
	/**
	 * Together with blockOptionsFirst, this drives blockUnknown: the first call inflates the
	 * options panel, and later calls only toggle its visibility.
	 */
	boolean blockOptionsDisplayed = false;
	boolean blockOptionsFirst = true;
	/**
	 * Becomes true only after returnContacts has run once. onResume checks it so it does not
	 * rebuild the list before the background query has filled contactsList.
	 */
	boolean initialLoadDone = false;

	List<SpaTextContact> existingContactsList;
	ArrayAdapter<SpaTextContact> existingContactsListAA;
	SpaTextDB spaDB;
	private LayoutInflater mInflater;
	String contactListSectionHeader;
	String hiddenContactListSectionHeader;

	SharedPreferences settings;
	/**
	 * One editor shared by checkAuth and all the block checkbox listeners; every change is
	 * committed straight away.
	 */
	SharedPreferences.Editor editor;
	Bundle savedState;
	String addOrCopyContact;
	String otherCopyInfo;

	RelativeLayout unknownBlockLayout;
	View unknownBlockOptions;
	
	/**
	 * Shown while the background query runs and dismissed by returnContacts, including when the
	 * call log is empty.
	 */
	ProgressDialog waitDialog;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInfl = getMenuInflater();
		menuInfl.inflate(R.menu.contactlogmgr_menu, menu);

		return true;

	}

	/**
	 * Returns false for any item id not handled here, so the framework can process it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;

		int itemId = item.getItemId();
		if (itemId == R.id.contactManagerHelp) {
			helpDialog();
		} else if (itemId == R.id.contactManagerAdd) {
			// Opens SpaContactManager under request code CONTACTSELECT, which onActivityResult
			// does not reload for.
			Intent setupContactIntent = new Intent(spaContext,
					SpaContactManager.class);
			setupContactIntent.putExtra("AuthStatus", true);
			startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
		} else if (itemId == R.id.contactAdd) {
			setupContact();
		} else {
			itemSelected = false;
		}

		return itemSelected;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contactcalllogselect);

		savedState = savedInstanceState;
		// This one preferences file holds both the auth flag and the call-blocking flags written
		// by blockUnknown.
		settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);

		editor = settings.edit();

		contactListSectionHeader = getString(R.string.smsContactManagerListSectionHeader);
		hiddenContactListSectionHeader = getString(R.string.smsContactManagerHiddenListSectionHeader);
		addOrCopyContact = getString(R.string.smsContactManagerAddOrCopyContact);
		
		// Runs before the flag is read below, so a false AuthStatus extra in the launching intent
		// is stored first and makes this activity finish.
		checkAuth(getIntent());

		// A missing key counts as a failure as well, because of the contains check.
		if (settings.contains("AuthStatus")
				&& settings.getBoolean("AuthStatus", true)) {
			spaContext = this;
			// check for premium
			if (!SpaTextApp.getBoolean(R.bool.freeVersion) && SpaTextApp.isLicenseVerified()) {
				maxContacts = 500;
			}
			// Shared inflater for the list rows, the blocking options panel and the help view.
			mInflater = (LayoutInflater) spaContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cr = getContentResolver();

			Button blockBtn = (Button)findViewById(R.id.callLogBlockUnknownBtn);
			blockBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					blockUnknown(v);
				}
			});
			// the block button and its header are disabled and hidden
			blockBtn.setEnabled(false);
			blockBtn.setVisibility(View.GONE);
			TextView blockHeader = (TextView) findViewById(R.id.callLogBlockUnknownHeader);
			blockHeader.setEnabled(false);
			blockHeader.setVisibility(View.GONE);
			
			spaDB = SpaTextApp.getSpaTextDB();
			
			// Set early so the caller gets RESULT_OK whenever this activity finishes normally.
			setResult(RESULT_OK);

			waitDialog = ProgressDialog.show(spaContext, getString(R.string.smsContactManagerLoadingCallLogsTitle), "Please wait...", true);

			// Keeps the content-provider read off the UI thread; queryContacts posts
			// returnContacts back with runOnUiThread when it is done.
			viewContacts = new Runnable() {
				public void run() {
					queryContacts();
				}
			};

			Thread thread = new Thread(null, viewContacts, "RetrievingContacts");

			thread.start();

			getListView().setFastScrollEnabled(true);

		} else {
			finish();
		}

	}

	@Override
	public void onRestart() {

		super.onRestart();

		checkAuth(getIntent());

		// The false default means a missing flag also ends the activity, as it does in onCreate.
		if (!settings.getBoolean("AuthStatus", false)) {

			finish();
		}

	}

	private Runnable viewContacts;

	/**
	 * Toggles a panel of four checkboxes stored in the preferences. The first call inflates the
	 * unknownblock layout into callLogPrivateBlockLayout and copies that layout's background onto
	 * it. Later calls only show or hide the view inflated the first time.
	 */
	public void blockUnknown(View v) {

		unknownBlockLayout = (RelativeLayout) findViewById(R.id.callLogPrivateBlockLayout);

		if (blockOptionsDisplayed) {

			unknownBlockOptions.setVisibility(View.GONE);

			blockOptionsDisplayed = false;

		} else if (blockOptionsFirst) {

			TextView blockHeader = (TextView) findViewById(R.id.callLogBlockUnknownHeader);

			unknownBlockOptions = mInflater.inflate(R.layout.unknownblock, null);

			unknownBlockOptions.setBackgroundDrawable(unknownBlockLayout
					.getBackground());

			// Adds the header's height to the top padding so the checkboxes sit below the header;
			// for example, top padding 5 with a 40-pixel header gives 45.
			unknownBlockOptions.setPadding(
					unknownBlockOptions.getPaddingLeft(),
					unknownBlockOptions.getPaddingTop() + blockHeader.getHeight(),
					unknownBlockOptions.getPaddingRight(),
					unknownBlockOptions.getPaddingBottom());

			unknownBlockLayout.addView(unknownBlockOptions);

			blockOptionsFirst = false;
			blockOptionsDisplayed = true;

			final CheckBox blockUknownNoVMChk = (CheckBox) findViewById(R.id.callLogUnknownCallBlockVMCheckBox);

			final CheckBox blockUnknownChk = (CheckBox) findViewById(R.id.callLogUnknownCallBlockCheckBox);

			// Each checkbox starts from its stored flag, with false as the default.
			blockUknownNoVMChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockUnknownCallsNoVM, false));

			// Checking no-voicemail also turns on blocking, both stored and on screen. Unchecking
			// it clears only the no-voicemail flag.
			blockUknownNoVMChk.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					if (blockUknownNoVMChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockUnknownCalls, true);
						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM,
								true);
						editor.commit();

						blockUnknownChk.setChecked(true);
					} else {

						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM,
								false);
						editor.commit();
					}
				}

			});

			blockUnknownChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockUnknownCalls, false));

			// Unchecking block clears both flags and the no-voicemail box, so these controls never
			// leave no-voicemail set while block is off.
			blockUnknownChk.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					if (blockUnknownChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockUnknownCalls, true);
						editor.commit();
					} else {

						editor.putBoolean(SpaTextConsts.blockUnknownCalls, false);
						editor.putBoolean(SpaTextConsts.blockUnknownCallsNoVM, false);
						editor.commit();
						blockUknownNoVMChk.setChecked(false);
					}
				}

			});

			final CheckBox blockPrivateNoVMChk = (CheckBox) findViewById(R.id.callLogPrivateCallBlockVMCheckBox);

			final CheckBox blockPrivateChk = (CheckBox) findViewById(R.id.callLogPrivateCallBlockCheckBox);

			blockPrivateNoVMChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockPrivateCallsNoVM, false));

			// Private calls use the same pairing as unknown calls: no-voicemail implies block.
			blockPrivateNoVMChk.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					if (blockPrivateNoVMChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockPrivateCalls,
								true);
						editor.putBoolean(
								SpaTextConsts.blockPrivateCallsNoVM, true);
						editor.commit();

						blockPrivateChk.setChecked(true);
					} else {

						editor.putBoolean(
								SpaTextConsts.blockPrivateCallsNoVM, false);
						editor.commit();
					}
				}

			});

			blockPrivateChk.setChecked(settings.getBoolean(
					SpaTextConsts.blockPrivateCalls, false));

			// Turning off private blocking also clears the private no-voicemail flag and unchecks
			// its box.
			blockPrivateChk.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					if (blockPrivateChk.isChecked()) {
						editor.putBoolean(SpaTextConsts.blockPrivateCalls,
								true);
						editor.commit();
					} else {

						editor.putBoolean(SpaTextConsts.blockPrivateCalls,
								false);
						editor.putBoolean(
								SpaTextConsts.blockPrivateCallsNoVM, false);
						editor.commit();
						blockPrivateNoVMChk.setChecked(false);
					}
				}

			});

		} else {
			// Reuses the panel inflated on the first call; listeners and checkbox states are not
			// reloaded here.
			unknownBlockOptions.setVisibility(View.VISIBLE);
			blockOptionsDisplayed = true;
		}

	}

	// stores a failed auth flag passed in with the intent
	public void checkAuth(Intent appIntent) {
		// Only a false extra is written. A true extra never sets the stored flag back to true.
		if (appIntent.hasExtra("AuthStatus")) {
			Boolean authPass = appIntent.getBooleanExtra("AuthStatus", false);

			if (authPass == false) {

				editor.putBoolean("AuthStatus", false);
				editor.commit();
			}
		}
	}

	/**
	 * Raises the adapter's limitCount by 50 once the visible rows reach within 10 of the end. For
	 * example, first 35 plus 10 visible plus 10 is 55, which is at least a total of 50, so the
	 * limit grows. Every scroll callback that meets the test adds another 50.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		boolean loadMore =
		firstVisibleItem + visibleItemCount + 10 >= totalItemCount;

		if (loadMore) {
			contactsAA.limitCount = contactsAA.limitCount + 50;
			contactsAA.notifyDataSetChanged();
		}

	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Adapter for the call-log section. Rows are recycled through convertView, so bindView resets
	 * every property it touches (label, enabled state, background, picture) instead of relying on
	 * the inflated defaults.
	 */
	private ArrayAdapter<SpaTextContact> getContactsArrayAdapter(Context context,
			final List<SpaTextContact> conList) {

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

			private void bindView(int position, View row) {

				final SpaTextContact contact = conList.get(position);

				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);

				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);

				Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);

				ImageView contactPic = (ImageView) row
						.findViewById(R.id.contactSelPic);

				// The label is reset to the add message before the exists branch below may replace
				// it.
				contactAdd.setText(getString(R.string.smsContactManagerAddContactMsg));

				contactAdd.setVisibility(View.VISIBLE);

				if (allowAddContact) {

					contactAdd.setEnabled(true);

				} else {

					contactAdd.setEnabled(false);

				}

				// Each button gets a new listener that captures this row's contact, which replaces
				// the listener left on a recycled row.
				final String actionMsg = getString(R.string.smsContactManagerAddContactConfirm) + " ";

				// The confirmed action passes the trimmed name and number to ActContactSetup under
				// request code CONTACTSETUP, which onActivityResult uses to reload.
				contactAdd.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								spaContext);
						builder.setMessage(
								actionMsg + contact.name.trim()
										+ " - "
										+ PhoneNumberUtils
												.formatNumber(contact.phoneID
														.trim()) + " ?")
								.setCancelable(false)
								.setPositiveButton(getString(R.string.sysYes),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent editContactIntent = new Intent(
														spaContext,
														ActContactSetup.class);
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
														editContactIntent, SpaTextConsts.CONTACTSETUP);
											}
										})
								.setNegativeButton(getString(R.string.sysNo),
										new DialogInterface.OnClickListener() {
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

				String tmpType = "";

				contactInfo.setText(contact.name);

				// The blocked flag on call-log entries is only ever set to true by loadUI, from a
				// matching stored contact.
				if (contact.isBlocked()) {
					contactNum
							.setText(Html.fromHtml(tmpType
									+ PhoneNumberUtils
											.formatNumber(contact.phoneID)
									+ "<br><b><i>"+ getString(R.string.smsContactManagerBlockedContactMsg)
									+ "</b></i>"));
				} else {
					contactNum.setText(tmpType
								+ PhoneNumberUtils
										.formatNumber(contact.phoneID));
				}

				// A number already stored gets a disabled button reading blocked or hidden, a dark
				// row and the matching icon.
				if (contact.exists) {
					if (contact.isBlocked()) {
						contactAdd.setText(getString(R.string.smsContactManagerBlockedContactMsg));
					} else {
						contactAdd.setText(getString(R.string.smsContactManagerHiddenContactMsg));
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

					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(View.VISIBLE);

				} else {
					// Clears the background and picture that a recycled row may still carry from a
					// stored-contact entry.
					row.setBackgroundResource(0);
					contactPic.setImageDrawable(null);
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(View.INVISIBLE);
				}
			}
		};

	}

	/**
	 * Adapter for the stored-contacts section. Every row gets the dark background, and the button
	 * opens the edit or remove screen for that contact.
	 */
	private ArrayAdapter<SpaTextContact> getHiddenContactsArrayAdapter(Context context,
			final List<SpaTextContact> conList) {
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

			private void bindView(int position, View row) {

				final SpaTextContact contact = conList.get(position);

				row.setBackgroundResource(R.color.instDarkGray);

				TextView contactInfo = (TextView) row
						.findViewById(R.id.contactSelInfo);

				TextView contactNum = (TextView) row
						.findViewById(R.id.contactSelNumTxt);

				Button contactAdd = (Button) row.findViewById(R.id.contactSelBtn);

				ImageView contactPic = (ImageView) row
						.findViewById(R.id.contactSelPic);

				// An empty phoneID marks the placeholder that loadUI adds when no contacts are
				// stored; its picture and button are hidden and disabled.
				if (contact.phoneID.length() == 0) {
					contactPic.setImageDrawable(null);
					contactPic.setPadding(0, 0, 0, 0);
					contactPic.setVisibility(View.INVISIBLE);

					contactAdd.setText("");

					contactAdd.setEnabled(false);
					contactAdd.setVisibility(View.INVISIBLE);
				} else {

					// The row shows the block icon if either SMS blocking or call blocking is set
					// on the stored contact.
					if (contact.isBlocked() | contact.isCallBlocked()) {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.blockicon));
					} else {
						contactPic.setImageDrawable(getResources().getDrawable(
								R.drawable.icon1));
					}
					contactPic.setPadding(0, 0, 10, 0);
					contactPic.setVisibility(View.VISIBLE);

					contactAdd
							.setText(getString(R.string.smsContactManagerEditRemoveContactMsg));
					contactAdd.setEnabled(true);
					contactAdd.setVisibility(View.VISIBLE);

					contactAdd.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									spaContext);
							// getNameOrPhoneId supplies the text shown in the confirmation
							// message.
							builder.setMessage(
									getString(R.string.smsContactManagerEditRemoveContactConfirm)
											+ " "
											+ contact.getNameOrPhoneId()
											+ " ?").setCancelable(false)
									.setPositiveButton(
											getString(R.string.sysYes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													Intent editContactIntent = new Intent(
															spaContext,
															ActContactSetup.class);
													// Only the number is passed, unlike the call-log add
													// button, which passes both name and number.
													editContactIntent.putExtra(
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

				String tmpType = "";

				contactInfo.setText(contact.name);
				if (contact.isBlocked() | contact.isCallBlocked()) {
					// Builds HTML for Html.fromHtml, which is why the joiner is the entity &amp;
					// rather than a bare ampersand. With both flags set it reads "<i> call text
					// &amp; sms text <b>end</b></i>".
					String cDescr = "<i>";
					if (contact.isCallBlocked()) {
						cDescr += " " + spaContext.getText(R.string.callLogBlockedContactsDescr);
					}
					if (contact.isCallBlocked() & contact.isBlocked()) {
						cDescr += " &amp;";
					}
					if (contact.isBlocked()) {
						cDescr += " " + spaContext.getText(R.string.smsBlockedContactsDescr);
					}
					cDescr += " <b>" + spaContext.getText(R.string.sysContactListBlockedEndDescr) + "</b></i>";


					contactNum
							.setText(Html.fromHtml(tmpType
									+ PhoneNumberUtils
											.formatNumber(contact.phoneID)
									+ "<br>"
									+ cDescr));
				} else {

					contactNum.setText(tmpType
							+ PhoneNumberUtils.formatNumber(contact.phoneID));

				}
			}
		};

	}

	/**
	 * Menu path to an empty ActContactSetup with no extras; a RESULT_OK return reloads the list
	 * through onActivityResult.
	 */
	public void setupContact() {

		Intent spaSMSSetupIntent = new Intent(this, ActContactSetup.class);

		startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);

	}

	/**
	 * Re-run by every loadUI so the label follows the current count. At the limit it reads the max
	 * label with the cap appended, for example " (5)", and a tap shows a toast instead of opening
	 * setup.
	 */
	private void setupAddContactBtn() {
		setupContactBtn = (Button) findViewById(R.id.callLogAddContactBtn);

		if (!allowAddContact) {
			setupContactBtn.setText(getString(R.string.smsContactSelMaxAddBtn) + " (" + maxContacts + ")");
		} else {
			setupContactBtn.setText(getString(R.string.smsContactSelAddBtn));
		}

		setupContactBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				if (allowAddContact) {

					Intent setupContactIntent = new Intent(spaContext,
							ActContactSetup.class);

					startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSETUP);

				} else {

					Toast toast = Toast.makeText(spaContext,
							getString(R.string.smsContactManagerNoMoreContactsMsg), Toast.LENGTH_LONG);
					toast.show();

				}

			}
		});

	}

	public void setupBackBtn(View v) {
		finish();
	}

	/**
	 * Runs on the background thread started in onCreate. It reads each call's number and cached
	 * name, strips separators and skips rows whose number is null. A null name becomes "", and
	 * reading stops once callLogsListLength entries are kept. If anything throws before the copy
	 * loop, contactsList stays empty and the method carries on to the duplicate pass and
	 * returnContacts.
	 */
	private void queryContacts() {

		
			contactsList = new ArrayList<SpaTextContact>();
			
			
			
			try {

				int count = 0;
		
				int countAdded = 0;
				
				// The loop stops at callLogsListLength kept rows, so countAdded can never index
				// past this array.
				SpaTextContact[] tmpLogList = new SpaTextContact[callLogsListLength];
		
			
		
				String[] projection = {
						CallLog.Calls.NUMBER, // item 0
						CallLog.Calls.CACHED_NAME
			
				};
			
				Cursor c = spaContext.getContentResolver().query(CONTENT_URI, projection,
						null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
				// With no call-log rows, returnContacts is still posted so the wait dialog is
				// dismissed and the stored contacts are shown above an empty call-log section.
				if (c.getCount() < 1) {
					c.close();
					runOnUiThread(returnContacts);
					return;
				}
		
		
				c.moveToFirst();
				String pID;
		
				while (!c.isAfterLast() & countAdded < callLogsListLength) {
		
					pID = PhoneNumberUtils.stripSeparators(c.getString(0));
					
					if (pID != null) {
						
						SpaTextContact tmpContact = new SpaTextContact(pID);
						
						tmpContact.name = c.getString(1);
						
						if (tmpContact.name == null) {
							tmpContact.name = "";
						}
						
						tmpContact.exists = false;
						tmpLogList[countAdded] = tmpContact;
						countAdded++;
					}
					
					count++;
					
					c.moveToNext();
		
				}
				c.close();
		
				// Entries are copied into contactsList only after the cursor is closed, so an
				// exception during reading leaves the list empty rather than partly filled.
				for (int i = 0; i < countAdded; i++) {
					contactsList.add(tmpLogList[i]);
				}
		
			} catch (Exception e) {
		
				String msg = e.getMessage();
		
			}
			
			
			// remove duplicates if any
			List<SpaTextContact> tmpContactsList = new ArrayList<SpaTextContact>();
			boolean found = false;
			// Keeps the first entry for each number, using PhoneNumberUtils.compare so different
			// formats of one number count as equal. Because the rows come newest first, the most
			// recent call is the one kept. For example, numbers A, B, A become A, B.
			for (SpaTextContact tmpContact : contactsList) {
				for (SpaTextContact tmpContact2 : tmpContactsList) {
					if (tmpContact != null && tmpContact.phoneID != null && PhoneNumberUtils.compare(tmpContact.phoneID, tmpContact2.phoneID)) {
						found = true;
					}					
				}	
				if (!found) {
					tmpContactsList.add(tmpContact);
				}
				found = false;
				
			}
			
			// The deduplicated list replaces the field before returnContacts reads it on the UI
			// thread.
			contactsList = tmpContactsList;
			
			
			runOnUiThread(returnContacts);
		
		}
	
	/**
	 * Runs on the UI thread: it builds the list, dismisses the wait dialog and only then sets
	 * initialLoadDone.
	 */
	private Runnable returnContacts = new Runnable() {
		public void run() {
			
			loadUI();
			
			waitDialog.cancel();
			
			initialLoadDone = true;
			
		}
	};
	
	/**
	 * Rebuilds the list from the database and the call log already held in memory; the call log
	 * itself is not queried again here. The database connection is opened only for the allContacts
	 * read.
	 */
	private void loadUI() {

		SpaTextDBConn tmpConn = spaDB.open(false);

		existingContactsList = spaDB.allContacts();

		spaDB.close(tmpConn);

		// The count is taken before any placeholder is added. With maxContacts 5 and 5 stored
		// contacts, adding is turned off.
		if (existingContactsList.size() >= maxContacts) {
			allowAddContact = false;
		} else {
			allowAddContact = true;
		}

		if (existingContactsList.size() == 0) {
			
			// The empty phoneID is what getHiddenContactsArrayAdapter checks to draw this row as a
			// label without a button.
			SpaTextContact tmpContact = new SpaTextContact("");
			
			tmpContact.name = addOrCopyContact;

			existingContactsList.add(tmpContact);

			// No stored contacts - clear flags from an earlier load
			if (contactsList != null) {
				for (SpaTextContact tmpLogContact : contactsList) {
					tmpLogContact.exists = false;
					tmpLogContact.setBlocked(false);
				}
			}

		} else {

			boolean found = false;

			// Compares each call-log entry with every stored contact. A match sets exists and
			// copies that stored contact's blocked flag; since the inner loop does not stop early,
			// the last match wins. Entries with no match are reset, which clears flags left from
			// an earlier load.
			for (int i = 0; i < contactsList.size(); i++) {

				for (SpaTextContact tmpExistingContact : existingContactsList) {

					if (PhoneNumberUtils.compare(tmpExistingContact.phoneID, contactsList.get(i).phoneID)) {
						contactsList.get(i).exists = true;
						contactsList.get(i).setBlocked(tmpExistingContact.isBlocked());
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

		// A new sectioned adapter is built on every call, with the stored contacts as the first
		// section and the call log second.
		contactsAA = new SpaSeparatedListAdapter(this, new SpaTheme(spaContext));
		existingContactsListAA = getHiddenContactsArrayAdapter(spaContext, existingContactsList);
		
		contactsAA.addSection(hiddenContactListSectionHeader, existingContactsListAA);

		contactsListAA = getContactsArrayAdapter(spaContext, contactsList);
		contactsAA.addSection(contactListSectionHeader, contactsListAA);

		setListAdapter(contactsAA);

		setupAddContactBtn();

		// Set after setListAdapter so that onScroll always finds contactsAA assigned.
		getListView().setOnScrollListener(this);

	}
	
	private void updateUI() {

		loadUI();

	}

	/*
	 * Help Option Code
	 */

	public void helpDialog() {

		// Closes the options menu first, since this dialog is opened from a menu item.
		closeOptionsMenu();

		View helpTextView = mInflater.inflate(R.layout.helpview, null);
		TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);
		helpText.setText(Html.fromHtml(getText(R.string.contactManagerLogHelp)
				.toString()));

		AlertDialog ad = new AlertDialog.Builder(spaContext).setTitle(
				R.string.contactManagerLogHelpHeader).setView(
				helpTextView).setNeutralButton(getString(R.string.helpDoneBtnTxt),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
					}
				}).create();

		ad.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code CONTACTSETUP triggers a reload, and only on RESULT_OK.
		if (requestCode == SpaTextConsts.CONTACTSETUP) {
			if (resultCode == RESULT_OK) {
				// Rebuilds from the database only; call-log entries read in onCreate are
				// re-matched against the updated stored contacts.
				updateUI();
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onPause();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Each return to this screen after the first load re-reads the stored contacts, so changes
		// made elsewhere show up in the list.
		if (initialLoadDone) {
			updateUI();
		}

	}

}
