/*
 * Shows the user's saved contacts as a list, one row per contact with counts of new messages,
 * missed calls, send errors and delivery errors and the contact's blocked state. Tapping a row
 * opens the conversation screen, and a long press opens a menu of edit, delete, fake-message and
 * help actions. updateUI is the central step: it reads contacts and counts from SpaTextDB, orders
 * them by the stored contact order, rebuilds the adapter and clears notifications. It runs when
 * the view is created, when the database listener reports new messages, after a delete and after
 * every child activity returns. onResume registers the account and database listeners and onPause
 * removes them, and almost every user action records activity with SpaUserAccount through
 * updateAuthActivity.
 */
package com.garsaza.SecondPhoneText.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garsaza.SecondPhoneText.CallEndListener;
import com.garsaza.SecondPhoneText.CallLogMonitor;
import com.garsaza.SecondPhoneText.FlurryConsts;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaContactLogManager;
import com.garsaza.SecondPhoneText.SpaContactManager;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextCallLog;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.SpaUserAccountAdapter;
import com.garsaza.SecondPhoneText.SpaUserAccountListener;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.ui.ActContactList;
import com.garsaza.SecondPhoneText.ui.ActContactSetup;
import com.garsaza.SecondPhoneText.ui.SpaTextAcceptTerms;
import com.garsaza.SecondPhoneText.ui.SpaTextConfig;
import com.garsaza.SecondPhoneText.ui.SpaTextList;
import com.garsaza.SecondPhoneText.ui.SpaTextListFake;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List fragment whose host must be an ActContactList, because the account timeout handler and
 * updateUI cast getActivity() to that class; any other host makes those casts throw
 * ClassCastException.
 */
public class FragContactList extends ListFragment {

    // Debugging
    public static final String TAG = "FragContactList";

    /**
     * Written by updateUI with the database's total unread count. Because it is static, every
     * instance of this fragment shares the one value.
     */
    private static int unReadMsgCnt = 0;

    private final Handler contactListHandler = new Handler();
    private final Handler scanHandler = new Handler();
    private Context spaContext;
    private LayoutInflater mInflater;
    private Long bindWait;
    /**
     * Rebuilt by every updateUI call around contactsList, so the adapter and the click handlers
     * always read the same backing list.
     */
    private ArrayAdapter<SpaTextContact> contactsAA;
    /**
     * Backing list for the adapter, cleared and refilled in place by updateUI. The click handlers
     * look up contacts in it by row position, which is why they compare size() with the position
     * before indexing.
     */
    private ArrayList<SpaTextContact> contactsList;
    /**
     * Created once in onCreate from settings; checkAuth writes through it, and the long-press
     * menus create it again from settings if it is null.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;
    /**
     * Account object from SpaTextApp. It is asked whether the user is authenticated before views
     * are built, on resume and before deferred work, and it is told about user activity on nearly
     * every tap.
     */
    private SpaUserAccount mSpaUserAccount;
    private SpaUserAccountListener accountListener;
    private SpaTextDB spaDB;
    /**
     * Created lazily by listenForMessages(true) and set to null again when listening stops, so
     * each resume registers a new instance.
     */
    private SpaTextDB.ContactListListener contactListListener;
    private ProgressDialog waitDialog;
    private Bundle savedState;

    /**
     * Weak reference to this fragment. The account listener, the database listener and the delayed
     * notification task reach the host activity through it instead of holding the fragment
     * strongly.
     */
    private WeakReference<android.app.Fragment> contactListFrag;

    /**
     * Ceiling used by orderContacts while it builds the ordered list. It stays 5 unless
     * onViewCreated finds a non-free build with a verified license, in which case it becomes 500.
     */
    private int maxContacts = 5;
    /**
     * Number of contacts the database returned in the last updateUI, copied to the host activity
     * so it can update its add-contact button.
     */
    private int usedContacts = 0;

    /**
     * Analytics tracker from SpaTextApp, used for the screen-view event in onCreate and the
     * help-button event in helpDialog.
     */
    private Tracker easyTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because ListFragment attaches the returned view itself.
        // getListView() requires this layout to contain a ListView with the platform list id.
        View view = inflater.inflate(R.layout.frag_smscontact_list, container, false);

        return view;

    }

    /**
     * Sets up state that does not need the view: the context, the self reference, the account
     * timeout handler, the preferences and the analytics hit. onViewCreated depends on spaContext,
     * settings and contactListFrag being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for later use; nothing in this class reads it back after this assignment.
        this.savedState = savedInstanceState;
        // onCreate runs after the fragment is attached, so getActivity() returns the host here;
        // the activity then serves as the context for every dialog, intent and system service in
        // this class.
        spaContext = this.getActivity();

        contactListFrag = new WeakReference<android.app.Fragment>(this);

        mSpaUserAccount = SpaTextApp.getSpaUserAccount();

        // user account listener
        accountListener = new SpaUserAccountAdapter(new WeakReference<>(this)) {
            // Called by the account when its activity timeout expires. authenticated() is still
            // consulted first. In both branches the host ActContactList stops and destroys its ads
            // and then finishes, so a timeout always closes the screen.
            @Override
            public void timeout() {
                // user needs to re-authenticate
                // but we don't know how....
                if (mSpaUserAccount.authenticated(new WeakReference<>(contactListFrag.get().getActivity()))) {
                    // User Authenticated
                    ((ActContactList) contactListFrag.get().getActivity()).stopAds();
                    ((ActContactList) contactListFrag.get().getActivity()).destroyAds();
                    contactListFrag.get().getActivity().finish();
                } else {
                    // User Not Authenticated - close down activity
                    ((ActContactList) contactListFrag.get().getActivity()).stopAds();
                    ((ActContactList) contactListFrag.get().getActivity()).destroyAds();
                    contactListFrag.get().getActivity().finish();
                }
            }
        };
        // This file holds both AuthStatus and privacyNoticeStatus.
        settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
        // One editor is kept for the fragment's lifetime and reused by checkAuth instead of
        // calling edit() for each write.
        editor = settings.edit();

        SpaTextApp.getInstance();
        easyTracker = SpaTextApp.getGaTracker(spaContext);
        // Sets the screen name before sending, so the page-view event that follows is reported
        // against this screen.
        easyTracker.setScreenName("FragContactList");
        easyTracker.send(new HitBuilders.EventBuilder().setCategory(SpaTextConsts.gat_PageInfo).
                setAction(SpaTextConsts.gatPageView).
                setLabel("FragContactList").
                setValue(1).build());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The list is built only for an authenticated user; otherwise the host activity is
        // finished and no adapter, database reference or click listener is set up.
        if (mSpaUserAccount.authenticated(new WeakReference<>(this.getActivity()))) {
            // Layout inflater
            mInflater = (LayoutInflater) spaContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Init Conversations/Threads Array List
            contactsList = new ArrayList<SpaTextContact>();

            // Raises the contact ceiling only when both checks pass. For example, a paid build
            // whose license is not yet verified keeps maxContacts at 5. spaDB and contactsList
            // must be set before the following updateUI call, because updateUI reads both.
            if ((!getResources().getBoolean(R.bool.freeVersion)) && SpaTextApp.isLicenseVerified()) {
                maxContacts = 500;
            }

            // Reference database
            spaDB = SpaTextApp.getSpaTextDB();

            // update interface
            updateUI();

            // Disable text filtering
            ListView lv = getListView();
            // Turns off type-to-filter on the list, so key presses do not narrow the contact rows.
            lv.setTextFilterEnabled(false);
            // Message Thread Selected
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Opens the conversation for the tapped contact. The size check covers a position
                // that no longer exists because updateUI cleared and refilled contactsList; in
                // that case a toast is shown instead.
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    // check for index error
                    if (contactsList.size() > position) {
                        // The conversation screen gets the contact's phone ID as "pID" and a true
                        // "AuthStatus". It is started for a result so that onActivityResult
                        // refreshes the counts when the user comes back.
                        Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);
                        txtConversationIntent.putExtra("AuthStatus", true);
                        txtConversationIntent.putExtra("pID", contactsList.get(position).phoneID);
                        startActivityForResult(txtConversationIntent, SpaTextConsts.TEXTTHREAD);
                    } else {
                        // There are no supported items in this view

                        Toast toast = Toast.makeText(spaContext, getString(R.string.smsContactListNoContactTapMsg), Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            });

            // Long Item Hold to activate Edit SPA Info
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // Records activity and opens the long-press action menu for the pressed contact.
                // Returning true consumes the event, so a normal click does not also fire.
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    mSpaUserAccount.updateAuthActivity();
                    itemLongHoldNew(contactsList.get(position));
                    return true;
                }
            });
        } else {
            // Same exit as an expired session: the host closes without building the list.
            contactListFrag.get().getActivity().finish();
        }

    }

    /**
     * start=true creates the database listener if needed and registers it. It then opens a read
     * connection; if any message is unread, it clears notifications and refreshes the list.
     * start=false unregisters the listener and drops it. onResume and onPause call this in pairs.
     */
    public void listenForMessages(boolean start) {

        if (start) {
            // Register contact list listener if contact list changes
            if (contactListListener == null) contactListListener = getContactListListener();

            // Registered on every start call, even when the listener object already existed, so
            // the database always holds the current instance.
            spaDB.setContactListListener(contactListListener);

            // Read-only connection (false), opened only for the unread count and closed again at
            // the end of this branch.
            SpaTextDBConn tmpConn = spaDB.open(false);

            // With no unread messages nothing is refreshed here. For example, a count of 0 skips
            // both the notification clear and the UI update.
            if (spaDB.execAllUnreadMsgCount() > 0) {
                clearNotification();
                updateUI();
            }

            spaDB.close(tmpConn);
        } else {
            // Removed on pause so that no database callback reaches the fragment while it is not
            // in the foreground.
            spaDB.removeContactListListener();
            contactListListener = null;
        }
    }

    /**
     * Builds the callback the database fires on new messages. It checks authentication and then
     * passes updateUi to the host activity's runOnUiThread, because updateUI replaces the list
     * adapter and rebuilds views.
     */
    public SpaTextDB.ContactListListener getContactListListener() {
        return new SpaTextDB.ContactListListener() {
            public void onNewMsgs() {
                // update the contacts
                if (mSpaUserAccount.authenticated(new WeakReference<>(contactListFrag.get().getActivity()))) {
                    contactListFrag.get().getActivity().runOnUiThread(updateUi);
                }
            }
        };
    }

    /**
     * Removes the message notifications after a short delay, but only while the user is
     * authenticated both when the call is made and when the timer fires.
     */
    public void clearNotification() {
        if (mSpaUserAccount.authenticated(new WeakReference<>(contactListFrag.get().getActivity()))) {
            // Daemon timer, so a pending clear does not keep the process alive. Each call creates
            // its own timer thread.
            final Timer clrNotify = new Timer("FragContactList Clear Notification", true);
            // The task runs 500 ms later on the timer thread and cancels the notification ids that
            // SpaTextNotification.getIconId returns for slots 0 to 4, which is five notifications.
            clrNotify.schedule(new TimerTask() {
                @Override
                public void run() {
                    // cancel the notification of the
                    // sms messages after 500 milli seconds
                    if (mSpaUserAccount.authenticated(new WeakReference<>(contactListFrag.get().getActivity()))) {
                        ((NotificationManager) spaContext.getSystemService(spaContext.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(0));
                        ((NotificationManager) spaContext.getSystemService(spaContext.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(1));
                        ((NotificationManager) spaContext.getSystemService(spaContext.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(2));
                        ((NotificationManager) spaContext.getSystemService(spaContext.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(3));
                        ((NotificationManager) spaContext.getSystemService(spaContext.NOTIFICATION_SERVICE)).cancel(SpaTextNotification.getIconId(4));
                    }
                }
            }, 500);
        }
    }

    /**
     * Reads the "AuthStatus" extra from an incoming intent. Without the extra the result is true.
     * With the extra present, its value is returned, and a false value is also saved to
     * preferences with commit(), which writes synchronously before returning. Example: an intent
     * carrying AuthStatus=false returns false and leaves "AuthStatus" false in AuthPrefFile.
     */
    public boolean checkAuth(Intent appIntent) {
        // check to see if the app has been authorized
        Boolean authPass = true;
        if (appIntent.hasExtra("AuthStatus")) {
            authPass = appIntent.getBooleanExtra("AuthStatus", false);
            if (!authPass) {
                editor.putBoolean("AuthStatus", false);
                editor.commit();
            }
        }

        return authPass;
    }

    /**
     * Builds the long-press menu with the entries Edit, Call, Delete, Cancel and Help, at indices
     * 0 to 4 in that order. The switch below relies on that order.
     */
    public void itemLongHold(SpaTextContact tmpContact) {
        mSpaUserAccount.updateAuthActivity();
        // restart shared prefs if needed garbage collected
        if (editor == null) editor = settings.edit();

        final String contactId = tmpContact.phoneID;
        SpaTextContact contactInfo = tmpContact;
        final String contactName = tmpContact.name;
        // Builds the label used in the delete toast. For example, the name "Ann" with phone ID
        // 5551234567 gives "Ann / " followed by the locale-formatted number; a null or empty name
        // leaves only the formatted number.
        String tmpName = PhoneNumberUtils.formatNumber(contactId);
        if ((contactName != null) && (contactName.length() > 0)) {
            tmpName = contactName + " / " + tmpName;
        }
        final String cntctName = tmpName;

        // The array order fixes the modeId values passed to onClick; reordering these strings
        // changes which action each entry triggers.
        String[] longHoldOptions = {getString(R.string.smsContactLongHoldEdit),
                getString(R.string.smsContactLongHoldCall),
                getString(R.string.smsContactLongHoldDelete),
                getString(R.string.smsContactLongHoldCancel),
                getString(R.string.smsContactLongHoldHelp)};

        final AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(R.string.smsContactLongHoldOptionsTitle)
                .setItems(longHoldOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int modeId) {
                        // Edit SPA SMS Options
                        mSpaUserAccount.updateAuthActivity();
                        // A fresh help view is inflated for every menu choice, because a view can
                        // be placed in only one dialog at a time.
                        final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
                        final TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
                        final CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);

                        // adjust padding for helpView
                        final float scale = spaContext.getResources().getDisplayMetrics().density;
                        // Converts 10 dp to pixels with rounding and adds that to the left
                        // padding. For example, density 2.0 gives (int)(20.5) = 20 px, and density
                        // 1.5 gives (int)(15.5) = 15 px.
                        infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                                infoTextChk.getPaddingTop(),
                                infoTextChk.getPaddingRight(),
                                infoTextChk.getPaddingBottom());

                        // Index 3, Cancel, has no case. A list dialog built with setItems closes
                        // itself on any selection, so choosing Cancel just dismisses the menu.
                        switch (modeId) {
                            case 0:
                                // Edit Contact Info View
                                final Intent editContactIntent = new Intent(spaContext, ActContactSetup.class);
                                editContactIntent.putExtra("AuthStatus", true);
                                editContactIntent.putExtra("pID", contactId);
                                startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);

                                dialog.cancel();
                                break;
                            case 1:
                                // Call Contact
                                TelephonyManager telMgr = (TelephonyManager) spaContext.getSystemService(Context.TELEPHONY_SERVICE);
                                // An empty message object serves only to construct the call log
                                // record for this call.
                                SpaTextMsg tmpMsg = new SpaTextMsg();
                                SpaTextCallLog tmpCallLog = new SpaTextCallLog(tmpMsg);
                                // Resets the contact's call log state and then marks the call as
                                // dialed, both before the dialer starts, so the log already shows
                                // the outgoing call.
                                tmpCallLog.resetCallLog(contactInfo, spaContext);
                                tmpCallLog.setCallDialed(contactInfo, spaContext);

                                // Listens for phone state changes on the TelephonyManager with the
                                // contact and log record, so the end of the call can be handled
                                // after the dialer returns.
                                CallEndListener tmpCEL = new CallEndListener(spaContext, contactInfo, tmpCallLog);
                                telMgr.listen(tmpCEL, PhoneStateListener.LISTEN_CALL_STATE);

                                // ACTION_CALL places the call directly instead of opening the
                                // dialer, which requires the CALL_PHONE permission. The number is
                                // sent as a tel: URI and is also added as the "pID" extra.
                                Intent callContactIntent = new Intent(Intent.ACTION_CALL);
                                callContactIntent.setData(Uri.parse("tel:" + contactId));
                                callContactIntent.putExtra("pID", contactId);
                                // Request code CONTACTCALL. onActivityResult finishes the host activity
                                // when this returns RESULT_OK.
                                startActivityForResult(callContactIntent, SpaTextConsts.CONTACTCALL);

                                dialog.cancel();
                                break;
                            case 2:
                                // adjust padding for helpView
                                infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                                        infoTextChk.getPaddingTop(),
                                        infoTextChk.getPaddingRight(),
                                        infoTextChk.getPaddingBottom());

                                // Delete confirmation: the checkbox text is set but the checkbox
                                // is hidden, so the dialog shows only the HTML help text and the
                                // Yes and No buttons. At this point the checkbox indent includes
                                // both 10 dp shifts, making 20 dp in total.
                                infoTextChk.setText(spaContext.getString(R.string.deleteContactLockedTxt));
                                infoTextChk.setVisibility(CheckBox.GONE);
                                infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteContactHelp)));

                                // Only the positive button changes data. The negative button just
                                // records activity and closes the dialog.
                                AlertDialog ad = new AlertDialog.Builder(spaContext)
                                        .setTitle(spaContext.getString(R.string.deleteContactHelpHeader))
                                        .setView(helpTextView)
                                        .setPositiveButton(spaContext.getString(R.string.deleteContactYesBtn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSpaUserAccount.updateAuthActivity();
                                                // A writable connection (true) is used because the
                                                // thread, its notification and the phone ID are all
                                                // removed here before the connection is closed.
                                                SpaTextDBConn tmpConn = spaDB.open(true);
                                                spaDB.deleteTxtThread(contactId, true);
                                                spaDB.deleteNotification(contactId);
                                                spaDB.deletePhoneID(contactId);
                                                spaDB.close(tmpConn);

                                                Toast toast = Toast.makeText(spaContext, getString(R.string.smsSetupDelContactMsgStart) +
                                                        " " + cntctName + " " + getString(R.string.smsSetupDelContactMsgEnd), Toast.LENGTH_LONG);
                                                toast.show();

                                                // Sets RESULT_OK on the host so that whatever
                                                // started it learns that a contact was removed.
                                                contactListFrag.get().getActivity().setResult(Activity.RESULT_OK);
                                                dialog.cancel();

                                                // refresh the contact list
                                                updateUI();

                                                // reset the call log
                                                Intent logMonitorStart = new Intent(spaContext, CallLogMonitor.class);
                                                // After the list is refreshed, CallLogMonitor is
                                                // started with a "reset_all" extra whose empty value
                                                // is never used; only the presence of the key is
                                                // passed along.
                                                logMonitorStart.putExtra("reset_all", "");
                                                spaContext.startService(logMonitorStart);
                                            }
                                        }).setNegativeButton(spaContext.getString(R.string.deleteContactNoBtn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSpaUserAccount.updateAuthActivity();
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                ad.show();

                                break;
                            case 4:
                                infoTextChk.setVisibility(CheckBox.GONE);
                                infoText.setText(Html.fromHtml(getText(R.string.smsContactLongHoldHelpBody).toString()));

                                AlertDialog ad2 = new AlertDialog.Builder(spaContext)
                                        .setTitle(R.string.smsContactLongHoldHelpHeader)
                                        .setView(helpTextView)
                                        .setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mSpaUserAccount.updateAuthActivity();
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                ad2.show();
                                break;
                        }
                    }
                })
                .create();

        ad.show();
    }

    /**
     * Current long-press menu, opened from both list long-press paths. Its entries are Edit (0),
     * Delete (1), Fake messages (2), Delete all (3), Cancel (4) and Help (5), and the switch
     * follows that order.
     */
    public void itemLongHoldNew(SpaTextContact tmpContact) {
        // restart shared prefs if needed garbage collected
        if (editor == null) editor = settings.edit();

        final String contactId = tmpContact.phoneID;
        final String contactName = tmpContact.name;
        String tmpName = PhoneNumberUtils.formatNumber(contactId);
        if ((contactName != null) && (contactName.length() > 0)) {
            tmpName = contactName + " / " + tmpName;
        }
        final String cntctName = tmpName;
        // Read once, when the menu is built, so the fake-message choice acts on the contact's
        // state at the time of the long press.
        boolean fakeEnabled = tmpContact.isFake();

        String[] longHoldOptions = {getString(R.string.smsContactLongHoldEdit),
                getString(R.string.smsContactLongHoldDelete),
                getString(R.string.smsContactLongHoldFakeMsgs),
                getString(R.string.smsContactLongHoldDeleteAll),
                getString(R.string.smsContactLongHoldCancel),
                getString(R.string.smsContactLongHoldHelp)};

        final AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(R.string.smsContactLongHoldOptionsTitle)
                .setItems(longHoldOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int modeId) {

                        mSpaUserAccount.updateAuthActivity();
                        final View helpTextView = mInflater.inflate(R.layout.helpview_chk, null);
                        final TextView infoText = (TextView) helpTextView.findViewById(R.id.helpText);
                        final CheckBox infoTextChk = (CheckBox) helpTextView.findViewById(R.id.helpCheck);

                        // adjust padding for helpView
                        final float scale = spaContext.getResources().getDisplayMetrics().density;
                        infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                                infoTextChk.getPaddingTop(),
                                infoTextChk.getPaddingRight(),
                                infoTextChk.getPaddingBottom());

                        // Every case starts with the shared help view and its checkbox indented by
                        // 10 dp. Only the Delete and Help cases show that view.
                        switch (modeId) {
                            case 0:

                                // Edit Contact Info View
                                final Intent editContactIntent = new Intent(spaContext, ActContactSetup.class);
                                editContactIntent.putExtra("AuthStatus", true);
                                editContactIntent.putExtra("pID", contactId);
                                startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);

                                dialog.cancel();
                                break;
                            // Delete confirmation with the thread-specific texts. Unlike the older
                            // menu, the checkbox stays visible here, showing the locked-thread
                            // text with a total indent of 20 dp.
                            case 1:
                                // Delete thread and contact

                                // adjust padding for helpView
                                infoTextChk.setPadding(infoTextChk.getPaddingLeft() + (int) (10.0f * scale + 0.5f),
                                        infoTextChk.getPaddingTop(),
                                        infoTextChk.getPaddingRight(),
                                        infoTextChk.getPaddingBottom());

                                infoTextChk.setText(spaContext.getString(R.string.deleteThreadLockedTxt));

                                infoText.setText(Html.fromHtml(spaContext.getString(R.string.deleteThreadHelp)));

                                AlertDialog ad = new AlertDialog.Builder(spaContext)
                                        .setTitle(spaContext.getString(R.string.deleteThreadHelpHeader))
                                        .setView(helpTextView)
                                        .setPositiveButton(spaContext.getString(R.string.deleteThreadYesBtn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSpaUserAccount.updateAuthActivity();
                                                // Removes the message thread, its notification and
                                                // the phone ID in one writable session. The toast
                                                // then names the contact using the label built at
                                                // the top of this method.
                                                SpaTextDBConn tmpConn = spaDB.open(true);
                                                spaDB.deleteTxtThread(contactId, true);
                                                spaDB.deleteNotification(contactId);
                                                spaDB.deletePhoneID(contactId);
                                                spaDB.close(tmpConn);

                                                Toast toast = Toast.makeText(spaContext, getString(R.string.smsSetupDelContactMsgStart) +
                                                        " " + cntctName + " " + getString(R.string.smsSetupDelContactMsgEnd), Toast.LENGTH_LONG);
                                                toast.show();

                                                // Marks the host's result OK and finishes it.
                                                // updateUI still runs afterwards, because finish()
                                                // only requests closing and the fragment stays
                                                // attached for now.
                                                contactListFrag.get().getActivity().setResult(Activity.RESULT_OK);
                                                contactListFrag.get().getActivity().finish();

                                                // refresh the contact list
                                                updateUI();
                                            }
                                        }).setNegativeButton(spaContext.getString(R.string.deleteThreadNoBtn), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                mSpaUserAccount.updateAuthActivity();
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                ad.show();
                                break;
                            case 2:
                                // A contact with fake mode on opens the fake-message screen for
                                // its phone ID. Otherwise a dialog that cannot be dismissed by
                                // back or outside taps offers to open the contact setup screen,
                                // where fake mode can be configured.
                                if (fakeEnabled) {
                                    // Fake is enabled, enable for this contact
                                    // start fake msg mode activity
                                    Intent txtConversationIntent = new Intent(spaContext, SpaTextListFake.class);
                                    txtConversationIntent.putExtra("AuthStatus", true);
                                    txtConversationIntent.putExtra("pID", contactId);
                                    startActivityForResult(txtConversationIntent, SpaTextConsts.FAKE_MESSAGES);

                                    dialog.cancel();
                                } else {
                                    // setCancelable(false) leaves the Yes and Cancel buttons as
                                    // the only ways out of this prompt.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(spaContext);
                                    builder.setTitle(getString(R.string.smsContactLongHoldFakeSetupTitle))
                                            .setMessage(getString(R.string.smsContactLongHoldFakeSetupBody))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.smsContactLongHoldFakeSetupYes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    mSpaUserAccount.updateAuthActivity();

                                                    // Edit Contact Info View
                                                    final Intent editContactIntent = new Intent(spaContext, ActContactSetup.class);
                                                    editContactIntent.putExtra("AuthStatus", true);
                                                    editContactIntent.putExtra("pID", contactId);
                                                    startActivityForResult(editContactIntent, SpaTextConsts.CONTACTSETUP);
                                                }
                                            }).setNegativeButton(getString(R.string.smsContactLongHoldFakeSetupCancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    mSpaUserAccount.updateAuthActivity();
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                mSpaUserAccount.updateAuthActivity();

                                break;
                            // Delete all (3) and Cancel (4) only record activity; the menu dialog
                            // has already closed itself because it is an item list.
                            case 3:

                                mSpaUserAccount.updateAuthActivity();

                                break;
                            case 4:
                                // Cancel

                                mSpaUserAccount.updateAuthActivity();

                                break;
                            // Shows the long-press help text in the shared help view with the
                            // checkbox hidden; only the Done button closes the dialog.
                            case 5:
                                // Help

                                infoTextChk.setVisibility(CheckBox.GONE);
                                infoText.setText(Html.fromHtml(getText(R.string.smsContactLongHoldHelpBody).toString()));

                                AlertDialog ad2 = new AlertDialog.Builder(spaContext)
                                        .setTitle(R.string.smsContactLongHoldHelpHeader)
                                        .setView(helpTextView)
                                        .setNeutralButton(getString(R.string.smsContactLongHoldHelpDone), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                mSpaUserAccount.updateAuthActivity();
                                                dialog.cancel();
                                            }
                                        })
                                        .create();

                                ad2.show();

                                mSpaUserAccount.updateAuthActivity();

                                break;
                        }
                    }
                })
                .create();

        ad.show();
    }

    // The Array Adapter for the contact list display
    private ArrayAdapter<SpaTextContact> getArrayAdapter(Context context, ArrayList<SpaTextContact> contactAA) {
        // Adapter that draws one contact per row of act_smscontact_list_item from the given list.
        // It uses mInflater, so onViewCreated must have set that field before the first row is
        // drawn.
        return new ArrayAdapter<SpaTextContact>(context, R.layout.act_smscontact_list_item, contactAA) {

            // return the array view
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // set/use convertView if/not null and recycle. This is a view for viewing
                View row;
                // Rows are inflated only when there is no recycled view. The black background is
                // set once at inflation and carried along when the row is recycled.
                if (null == convertView) {
                    row = mInflater.inflate(R.layout.act_smscontact_list_item, parent, false);

                    // formatting
                    row.setBackgroundResource(R.color.instBlack);

                } else {
                    row = convertView;
                }

                // Listeners are attached again on every getView call, replacing the ones from the
                // row's previous use, so a recycled row always acts on its current position.
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        itemLongHoldNew(contactsList.get(position));
                        return true;
                    }
                });

                // Tap handling for the row itself. It records activity first, then opens the
                // conversation, or shows the no-contact toast when the position is past the end of
                // contactsList.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Message Thread Selected

                        mSpaUserAccount.updateAuthActivity();

                        // check for index error
                        if (contactsList.size() > position) {
                            Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);
                            txtConversationIntent.putExtra("AuthStatus", true);
                            txtConversationIntent.putExtra("pID", contactsList.get(position).phoneID);
                            startActivityForResult(txtConversationIntent, SpaTextConsts.TEXTTHREAD);
                        } else {
                            // There are no supported items in this view

                            Toast toast = Toast.makeText(spaContext, getString(R.string.smsContactListNoContactTapMsg), Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                });

                // The row has a name line and a description line. Every branch below sets both,
                // because a recycled row would otherwise keep the previous contact's text.
                TextView contactName = (TextView) row.findViewById(R.id.contactItem);
                TextView contactDescr = (TextView) row.findViewById(R.id.contactItemDescr);


                // Get the data parameter with the contact data
                SpaTextContact contact = getItem(position);

                // sms image icon
                ImageView emessaging = (ImageView) row.findViewById(R.id.contactSelPic);

                // The status icon is shown only for SPA contacts: img_active when the contact's
                // network data is linked, icon1 otherwise. Other contacts hide the icon
                // completely.
                if (contact.isSpaId()) {
                    emessaging.setVisibility(View.VISIBLE);
                    if (contact.contactNetworkData.isLinked()) {
                        emessaging.setImageResource(R.drawable.img_active);
                    } else {
                        // a recycled row may still show another contact's linked icon
                        emessaging.setImageResource(R.drawable.icon1);
                    }
                } else {
                    // hide icon for non-spa contacts
                    emessaging.setVisibility(View.GONE);
                }

                // define descriptive text
                String cDescr = "";
                // get name or phoneID
                String cName;
                // Falls back to the formatted phone ID when the name is null or empty, so every
                // row shows a label.
                if (contact.name == null || contact.name.length() < 1) {
                    cName = PhoneNumberUtils.formatNumber(contact.phoneID);
                } else {
                    cName = contact.name;
                }

                // check for call blocked
                if (contact.isBlocked() | contact.isCallBlocked()) {
                    // Builds an italic HTML note for blocked contacts. Non-short-circuit | and &
                    // evaluate both isBlocked() and isCallBlocked() every time, and with booleans
                    // the result equals || and &&.
                    contactName.setText(cName);
                    cDescr = "<i>";
                    if (contact.isCallBlocked()) {
                        // Call-blocked wording. For example, 3 blocked missed calls give "<i> (3)
                        // " followed by the plural blocked-calls text, and 1 missed call uses the
                        // singular text. With 0 missed calls, the start text followed by the
                        // plural text is used.
                        if (contact.missedCallsCount > 0) {
                            cDescr = cDescr + " (" + contact.missedCallsCount + ")";
                        } else {
                            cDescr = cDescr + spaContext.getText(R.string.sysContactListBlockedStartDescr);
                        }
                        if (contact.missedCallsCount == 1) {
                            cDescr = cDescr + " " + spaContext.getText(R.string.callLog1BlockedContactsDescr);
                        } else {
                            cDescr = cDescr + " " + spaContext.getText(R.string.callLogBlockedContactsDescr);
                        }
                    }

                    // When both kinds of blocking apply, the call part and the SMS part are joined
                    // with an escaped ampersand.
                    if (contact.isCallBlocked() & contact.isBlocked()) {
                        // Written as &amp; because the string is parsed as HTML.
                        cDescr = cDescr + " &amp;";
                    }

                    // SMS blocking adds its own phrase. The note always ends with the bold closing
                    // text and the closing italic tag.
                    if (contact.isBlocked()) {
                        cDescr = cDescr + " " + spaContext.getText(R.string.smsBlockedContactsDescr);
                    }

                    // Example for a contact that is blocked both ways with 2 missed calls: "<i>
                    // (2) <calls text> &amp; <sms text> <b><end text></b></i>".
                    cDescr = cDescr + " <b>" + spaContext.getText(R.string.sysContactListBlockedEndDescr) + "</b></i>";

                    // add a line break if we have msgs or missed calls
                    if (contact.newMsgs()) {
                        // When the row also shows a new-activity summary, the blocked note moves
                        // to its own line below that summary.
                        cDescr = "<br>" + cDescr;
                    }
                }

                // set the contact name
                if (contact.msgCount <= 0) {
                    // conversation/thread is new and there are no messages to read
                    contactName.setText(cName);

                    // format when descr has data
                    if (cDescr.length() > 0) {
                        contactDescr.setText(Html.fromHtml(cDescr));
                    } else {
                        contactDescr.setText(spaContext.getText(R.string.smsNewContactLblTxt));
                    }
                } else if (contact.newMsgs()) {
                    // there are new msgs add descriptive text
                    String newMsgs = "";
                    boolean addedOne = false;
                    // Joins the parts that are present with " & ". addedOne looks ahead at the
                    // parts still to come, so no ampersand is left at the end. For example, 2 new
                    // messages, 1 missed call and no errors give "2 <new msgs> & 1 <missed call>".
                    if (contact.newMsgCount > 0) {
                        if (contact.newMsgCount > 1) {
                            newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsgs);
                        } else {
                            newMsgs = contact.newMsgCount + " " + spaContext.getText(R.string.sysMsgNewMsg);
                        }

                        // Missed calls count here only when the contact is not call-blocked,
                        // because blocked calls are already reported in the italic blocked note.
                        addedOne = (contact.missedCallsCount > 0 && !contact.isCallBlocked()) | (contact.sendErrCount > 0) | (contact.deliveryErrCount > 0);

                        if (addedOne) {
                            newMsgs = newMsgs + " & ";
                        }
                    }

                    // With no new messages the summary starts directly with the missed calls. For
                    // example, 4 missed calls alone give "4 <missed calls>".
                    if (contact.missedCallsCount > 0 && !contact.isCallBlocked()) {
                        newMsgs = newMsgs + contact.missedCallsCount;
                        if (contact.missedCallsCount > 1) {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgNewMissedCalls);
                        } else {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgNewMissedCall);
                        }

                        // An ampersand follows the missed calls only if a send or delivery error
                        // part comes next.
                        addedOne = (contact.sendErrCount > 0) | (contact.deliveryErrCount > 0);

                        if (addedOne) {
                            newMsgs = newMsgs + " & ";
                        }
                    }

                    // Send errors take the singular text for exactly 1 error and the plural text
                    // for more. Example: 2 send errors give "2 <send errors>".
                    if (contact.sendErrCount > 0) {
                        newMsgs = newMsgs + contact.sendErrCount;
                        if (contact.sendErrCount > 1) {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgSendErrorsMsg);
                        } else {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgSendErrorMsg);
                        }
                        // Only the delivery-error part can follow the send errors, so that count
                        // alone decides whether an ampersand is added.
                        addedOne = contact.deliveryErrCount > 0;

                        if (addedOne) {
                            newMsgs = newMsgs + " & ";
                        }
                    }

                    // Last part of the summary, so nothing is appended after it.
                    if (contact.deliveryErrCount > 0) {
                        newMsgs = newMsgs + contact.deliveryErrCount;
                        if (contact.deliveryErrCount > 1) {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgDeliveryErrorsMsg);
                        } else {
                            newMsgs = newMsgs + " " + spaContext.getText(R.string.sysMsgDeliveryErrorMsg);
                        }
                    }

                    contactName.setText(cName);
                    // The summary is bold italic and is followed by any blocked note.
                    // Html.fromHtml turns the <br> and the escaped ampersand into a line break and
                    // an "&".
                    contactDescr.setText(Html.fromHtml("<b><i>" + newMsgs + "</i></b>" + cDescr));
                } else {
                    contactName.setText(cName);

                    // format when descr has data
                    if (cDescr.length() > 0) {
                        contactDescr.setText(Html.fromHtml(cDescr));
                    } else {
                        // thread/conversation has no new messages, add descritive text
                        contactDescr.setText(getText(R.string.smsTextMsgNoNewMsgs));
                    }
                }

                // return the modified row/container view
                return row;
            }
        };
    }

    /**
     * Prepares an invitation as a draft in the contact's thread, then opens that thread so the
     * user can review and send it. The draft text is the invite string followed by the user's
     * handle.
     */
    public void sendInvite(SpaTextContact contact) {

        // load the draft
        // create draft msg
        SpaTextMsg draftMsg = new SpaTextMsg();
        // Marked as a draft and tied to the contact's phone ID, so the conversation screen can
        // find it when it opens.
        draftMsg.msgTxt = getString(R.string.smsContactListInviteTxt) + mSpaUserAccount.getEmsgHandle();
        draftMsg.setDraftMsg(true);
        draftMsg.msgPhoneID = contact.phoneID;

        SpaTextDBConn tmpConn = spaDB.open(true);

        // Overwrites an existing draft instead of inserting a second one. This keeps each phone ID
        // with at most one draft written by this method.
        if (spaDB.containsDraft(contact.phoneID)) {
            spaDB.updateDraftMsg(draftMsg);
        } else {
            spaDB.insertTxtEntry(draftMsg);
        }

        spaDB.close(tmpConn);

        Intent txtConversationIntent = new Intent(spaContext, SpaTextList.class);
        txtConversationIntent.putExtra("AuthStatus", true);
        txtConversationIntent.putExtra("pID", contact.phoneID);
        startActivityForResult(txtConversationIntent, SpaTextConsts.TEXTTHREAD);
    }

    /**
     * Closes any open options menu, logs the help-button analytics event and shows the
     * contact-list help text as HTML in a dialog with a Done button.
     */
    public void helpDialog() {
        contactListFrag.get().getActivity().closeOptionsMenu();

        // log Easytracker event
        easyTracker.send(new HitBuilders.EventBuilder().
                setCategory(SpaTextConsts.gat_Button).
                setAction(SpaTextConsts.gat_Click).
                setLabel(SpaTextConsts.gatContactListHelp).
                setValue(1).build());


        // Uses the plain help layout, without the checkbox, and the view context's dialog builder.
        // The Done button records activity before closing.
        final View helpTextView = mInflater.inflate(R.layout.helpview, null);
        final TextView helpText = (TextView) helpTextView.findViewById(R.id.helptext);

        helpText.setText(Html.fromHtml(getText(R.string.contactsHelp).toString()));

        final AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(R.string.contactsHelpHeader)
                .setView(helpTextView)
                .setNeutralButton(getString(R.string.helpDoneBtnTxt), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSpaUserAccount.updateAuthActivity();
                        dialog.cancel();
                    }
                })
                .create();

        ad.show();
    }

    /**
     * Upgrade prompt built on the clicked view's context. Buy opens the product page in a browser
     * through ACTION_VIEW; Cancel only records activity and closes.
     */
    public void spaSecretMsgDialog(View v) {
        final AlertDialog ad = new AlertDialog.Builder(v.getContext())
                .setTitle(R.string.secretMsgUpgradeTitle)
                .setMessage(R.string.secretMsgUpgradeTxt)
                .setPositiveButton(R.string.secretMsgDialogBuy, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // open browser to the SPA products
                        mSpaUserAccount.updateAuthActivity();
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.store.example/default_subscription_products.html"));
                        startActivity(marketIntent);
                    }
                }).setNegativeButton(R.string.secretMsgDialogCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSpaUserAccount.updateAuthActivity();
                        dialog.cancel();
                    }
                })
                .create();

        ad.show();
    }

    public void spaSMSSetup(View v) {
        setupContact();
    }

    /**
     * Offers three ways to add a contact: from the phone's contacts, from the call logs, or by
     * creating a new one. Each path starts its screen with its own request code, so
     * onActivityResult refreshes the list when it returns.
     */
    public void selectContact() {
        String[] notifyModes = {getString(R.string.smsContactAddContactList),
                getString(R.string.smsContactAddCallLogs),
                getString(R.string.smsContactAddNewContact),
                getString(R.string.smsContactAddContactCancel)};

        final AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(R.string.smsContactAddContactMenuTitle)
                .setItems(notifyModes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int modeId) {

                        Intent spaSMSSetupIntent;

                        mSpaUserAccount.updateAuthActivity();

                        // Index 3 cancels the dialog. Index 2 opens contact setup without the
                        // AuthStatus extra, unlike indices 0 and 1, which set it to true.
                        switch (modeId) {
                            case 0:
                                Intent setupContactIntent = new Intent(spaContext, SpaContactManager.class);
                                setupContactIntent.putExtra("AuthStatus", true);
                                startActivityForResult(setupContactIntent, SpaTextConsts.CONTACTSELECT);
                                break;
                            case 1:
                                Intent setupContactLogIntent = new Intent(spaContext, SpaContactLogManager.class);
                                setupContactLogIntent.putExtra("AuthStatus", true);
                                startActivityForResult(setupContactLogIntent, SpaTextConsts.CONTACTLOGSELECT);
                                break;
                            case 2:
                                spaSMSSetupIntent = new Intent(spaContext, ActContactSetup.class);
                                startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
                                break;
                            case 3:
                                dialog.cancel();
                                break;
                        }
                    }
                })
                .create();

        ad.show();
    }

    /**
     * Opens contact setup for a new contact with request code CONTACTSETUP, so the list refreshes
     * after it closes.
     */
    public void setupContact() {
        mSpaUserAccount.updateAuthActivity();
        Intent spaSMSSetupIntent = new Intent(spaContext, ActContactSetup.class);
        startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
    }

    /**
     * Opens the settings screen for a result; onActivityResult runs updateUI when the user comes
     * back.
     */
    public void configurationOptions() {
        mSpaUserAccount.updateAuthActivity();
        Intent configIntent = new Intent(spaContext, SpaTextConfig.class);
        startActivityForResult(configIntent, SpaTextConsts.CONFIG);
    }

    /**
     * View-click entry point that passes straight on to configurationOptions, with the clicked
     * view ignored.
     */
    public void launchConfiguration(View v) {
        configurationOptions();
    }

    /**
     * Cancels the five notifications whose ids are the notification_icon drawable resource ids.
     * This is a different set of ids from the getIconId slots that clearNotification cancels.
     */
    public void cancelNotification(Context context) {
        // cancel the notification of the sms messages
        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon);
        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon2);
        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon3);
        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon4);
        ((NotificationManager) getActivity().getSystemService(getActivity().NOTIFICATION_SERVICE)).cancel(R.drawable.notification_icon5);
    }

    /**
     * Orders contacts by the stored phone-ID order first, then appends contacts that are not in
     * that order in their database order. Example: order {"B","A"} and contacts [A,B,C] give
     * [B,A,C].
     */
    private List<SpaTextContact> orderContacts(List<SpaTextContact> allContacts, String[] orderedContacts) {
        List<SpaTextContact> tmpAllContacts = new ArrayList<SpaTextContact>();

        // Each ordered phone ID adds every contact whose phoneID matches it. Setting i to the
        // array length ends the loop once the list reaches exactly maxContacts entries.
        for (int i = 0; i < orderedContacts.length; i++) {
            for (SpaTextContact tmpContact : allContacts) {
                if (tmpContact.phoneID.equals(orderedContacts[i])) {
                    tmpAllContacts.add(tmpContact);
                }
            }

            if (tmpAllContacts.size() == maxContacts) i = orderedContacts.length;
        }

        boolean found = false;

        // found is reset after each outer contact, so each contact is checked against the ordered
        // list on its own.
        for (SpaTextContact tmpContact : allContacts) {
            for (SpaTextContact tmpContact2 : tmpAllContacts) {
                if (tmpContact.phoneID.equals(tmpContact2.phoneID)) found = true;
            }

            // Contacts that are already placed are skipped. The remaining ones are appended while
            // the list size is still within the maxContacts check.
            if (!found && tmpAllContacts.size() <= maxContacts) tmpAllContacts.add(tmpContact);
            found = false;
        }

        return tmpAllContacts;
    }

    /**
     * Rebuilds the whole list from the database on the calling thread. It needs spaDB,
     * contactsList and an ActContactList host, and it must run on the UI thread because it
     * replaces the list adapter.
     */
    private void updateUI() {
        // Read connection held for all the count queries below and closed only at the end of the
        // method.
        SpaTextDBConn tmpConn = spaDB.open(false);

        // Stores the unread total in the static field before the contacts are read.
        unReadMsgCnt = spaDB.execAllUnreadMsgCount();

        // An empty contact list also clears all messages, network ids and the log entry from the
        // database, so data from deleted contacts does not remain.
        List<SpaTextContact> newList = spaDB.allContacts();

        // check if there are no contacts so we can reset db
        if (newList.size() < 1) {
            spaDB.deleteAllMessages();
            spaDB.deleteAllNetworkIds();
            spaDB.deleteLogEntry();
        }

        // The count is taken before orderContacts runs, so it reflects every contact stored in the
        // database, not only those kept by the ordering.
        usedContacts = newList.size();
        ((ActContactList) getActivity()).usedContacts = usedContacts;
        ((ActContactList) getActivity()).setAddContactBtn();

        // Ordering is applied before contactsList is cleared. The list is cleared and refilled
        // instead of replaced, so the adapter and the click handlers keep using the same list
        // object.
        String[] contactOrder = spaDB.getContactOrder();

        // reorder the contact list
        newList = orderContacts(newList, contactOrder);

        // clear the list or we will get dups
        contactsList.clear();

        // For each contact, execNewMsgCount returns four numbers in a fixed order: new messages,
        // missed calls, send errors, delivery errors. msgCount holds the contact's total message
        // count and decides which description branch the row uses.
        for (SpaTextContact tmpContact : newList) {

            // get the new msg, missed call and error counts
            int[] newMsgs = spaDB.execNewMsgCount(tmpContact.phoneID);

            // update the new msg count struct
            tmpContact.newMsgCount = newMsgs[0];
            tmpContact.missedCallsCount = newMsgs[1];
            tmpContact.sendErrCount = newMsgs[2];
            tmpContact.deliveryErrCount = newMsgs[3];
            tmpContact.msgCount = spaDB.execMsgCount(tmpContact.phoneID);

            // Adds the contacts in their new order, so row positions match the ordered list.
            contactsList.add(tmpContact);
        }

        // Populate the arrayAdapter
        contactsAA = getArrayAdapter(spaContext, contactsList);

        // Set contactAA to the list
        setListAdapter(contactsAA);

        // Each refresh also cancels the notifications whose ids are the notification_icon drawable
        // ids.
        cancelNotification(spaContext);

        spaDB.close(tmpConn);
    }

    // Update the contact/thread display
    private Runnable updateUi = new Runnable() {
        // Posted to the UI thread by the database listener. It refreshes the rows and then
        // schedules the delayed notification clear.
        public void run() {
            updateUI();

            // Clear the received txt notification
            clearNotification();
        }
    };

    /**
     * Runs for every child activity started from this fragment. A completed call closes the host,
     * and an unaccepted privacy notice also closes it. Every other result, for example returning
     * from a conversation, falls through to updateUI so the counts are current.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.

        if ((requestCode == SpaTextConsts.CONTACTCALL) && (resultCode == Activity.RESULT_OK)) {
            // close activity so user can return
            getActivity().finish();
        }

        // The privacy result is checked through the stored "privacyNoticeStatus" preference rather
        // than the result code. The host stays open only if that preference is now true.
        if ((requestCode == SpaTextConsts.ABOUT_PRIVACY) &&
                !settings.getBoolean("privacyNoticeStatus", false)) {
            getActivity().finish();
        }

        // Runs even after finish() was requested above, because finish() does not stop this method
        // from continuing.
        updateUI();

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs a page event each time the fragment becomes visible.
        FlurryAgent.logEvent("page", FlurryConsts.getMap("page", "FragContactList"));
    }

    @Override
    public void onResume() {
        // Checks authentication again on every resume; a user who is no longer authenticated
        // closes the host before any listener is registered.
        super.onResume();
        // re-authenticate before resuming
        if (!mSpaUserAccount.authenticated(new WeakReference<>(getActivity()))) {
            getActivity().finish();
            return;
        }

        // update authenticated activity
        // ensure 0 timeout on each load of the activity
        mSpaUserAccount.updateAuthActivity();
        // Activity is recorded before the timeout listener is set, so the listener starts from a
        // fresh activity time. onPause removes this same listener.
        mSpaUserAccount.setSpaUserAccountListener(accountListener);

        // Starts the database listener and refreshes the list if there are unread messages.
        listenForMessages(true);

        // check to make sure the user has accepted the privacy policy
        if (!settings.getBoolean("privacyNoticeStatus", false)) {
            // Until the terms screen leaves "privacyNoticeStatus" true, each resume opens it again
            // with request code ABOUT_PRIVACY, and onActivityResult closes the host if the notice
            // is still not accepted.
            Intent privacyIntent = new Intent(spaContext, SpaTextAcceptTerms.class);
            startActivityForResult(privacyIntent, SpaTextConsts.ABOUT_PRIVACY);
        }
    }

    @Override
    public void onPause() {
        // Stops the database callbacks before removing the account listener, mirroring the order
        // in onResume in reverse.
        listenForMessages(false);
        mSpaUserAccount.removeSpaUserAccountListener(accountListener);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Drops the listener reference so the callback object can be collected once the fragment
        // is destroyed.
        contactListListener = null;
        super.onDestroy();
    }
}
