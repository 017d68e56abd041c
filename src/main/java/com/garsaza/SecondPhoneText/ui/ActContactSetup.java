/*
 * Edits one hidden contact's record through a form. onCreate loads the contact for "pID" between
 * one read-only open and close, or starts a new one, and copies its flags and notification options
 * into the check boxes. saveContact reads them back, applies the length, duplicate and count
 * limits to new contacts, and writes the contact and its notification row between one writable
 * open and close. Only after closing may it start a link request. Save and delete both reset
 * CallLogMonitor's listeners and finish with RESULT_OK; cancel finishes with RESULT_CANCELED.
 */
package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.CallLogMonitor;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaUserAccount;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.model.RequestLink;

import java.lang.ref.WeakReference;

/**
 * Adds a hidden contact by hand, or edits or removes the one given as "pID"; "pContact" fills in
 * a name. Its options are the contact's blocking, call and notification choices, and, while
 * e-messaging is on, a link request to the contact's e-messaging account. A change ends with
 * RESULT_OK, so the caller reloads.
 */
public class ActContactSetup extends Activity {

    /** The fewest digits a phone id may have. */
    public static int minPhoneLength = 8;

    /**
     * Icon radio ids in order; a radio's index here is the statusbarIcon value that gets stored, 0
     * to 4.
     */
    private static final int[] ICON_RADIOS = {R.id.contactSetupIcon1Radio, R.id.contactSetupIcon2Radio,
            R.id.contactSetupIcon3Radio, R.id.contactSetupIcon4Radio, R.id.contactSetupIcon5Radio};

    private SpaTextDB spaDB;
    private SpaUserAccount mSpaUserAccount;
    private SpaTextContact contact;
    /**
     * True only when a "pID" was given and the database has that contact; it locks the phone field
     * and shows the delete button.
     */
    private boolean existing = false;
    private EditText phoneTxt, nameTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contact_setup);
        spaDB = SpaTextApp.getSpaTextDB();
        mSpaUserAccount = SpaTextApp.getSpaUserAccount();
        phoneTxt = (EditText) findViewById(R.id.contactSetupPhoneIDEditTxt);
        nameTxt = (EditText) findViewById(R.id.contactSetupNameEditTxt);

        Intent intent = getIntent();
        String pID = intent.hasExtra("pID") ? intent.getStringExtra("pID") : "";
        SpaTextDBConn conn = spaDB.open(false);
        contact = spaDB.getContact(pID);
        // An empty pID counts as new whatever getContact returns.
        existing = pID.length() > 0 && contact.exists;
        spaDB.close(conn);
        // A new contact keeps the given pID, so an unknown pID still fills in the phone field.
        if (!existing) contact = new SpaTextContact(pID);
        // "pContact" replaces the name for both new and existing contacts.
        if (intent.hasExtra("pContact")) contact.name = intent.getStringExtra("pContact");

        phoneTxt.setText(contact.phoneID);
        phoneTxt.setEnabled(!existing);
        nameTxt.setText(contact.name);
        check(R.id.contactSetupBlockMsgsCheckBox, contact.isBlocked());
        check(R.id.contactSetupSaveBlockedMsgsCheckBox, contact.saveBlockedMsgs());
        check(R.id.contactSetupCallBlockCheckBox, contact.isCallBlocked());
        check(R.id.contactSetupCallHideCheckBox, contact.isCallHidden());
        check(R.id.contactSetupKeepCallLogsCheckBox, contact.isKeepCallLogs());
        check(R.id.contactSetupCallLogDeleteCheckBox, contact.isCallLogDelete());
        check(R.id.contactSetupFakeCheckBox, contact.isFake());
        check(R.id.contactSetupStatusbarCheckBox, contact.notifyOptions.statusbar);
        check(R.id.contactSetupSoundCheckBox, contact.notifyOptions.sound);
        check(R.id.contactSetupLightCheckBox, contact.notifyOptions.light);
        check(R.id.contactSetupVibrateCheckBox, contact.notifyOptions.vibrate);
        check(R.id.contactSetupDefaultIconCheckBox, contact.notifyOptions.statusbarDefaultIcon);
        ((RadioButton) findViewById(ICON_RADIOS[Math.min(Math.max(contact.notifyOptions.statusbarIcon, 0), 4)])).setChecked(true);
        findViewById(R.id.contactSetupDeleteBtn).setVisibility(existing ? View.VISIBLE : View.GONE);
        // Ticked when a link was requested or already made; the next line hides the box unless
        // e-messaging is on.
        check(R.id.contactSetupEmsgCheckBox, contact.isSpaIdLinkedRequested() || contact.isSpaIdLinked());
        findViewById(R.id.contactSetupEmsgCheckBox).setVisibility(SpaUserAccount.isEmsgEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // finish only queues the close, so updateAuthActivity below runs either way.
        if (!mSpaUserAccount.authenticated(new WeakReference<Activity>(this))) {
            finish();
        }
        mSpaUserAccount.updateAuthActivity();
    }

    private void check(int id, boolean on) {
        ((CheckBox) findViewById(id)).setChecked(on);
    }

    private boolean isChecked(int id) {
        return ((CheckBox) findViewById(id)).isChecked();
    }

    public void saveContact(View v) {
        // Separators are stripped before the length test; for example, "555-123-4567" becomes ten
        // digits and passes the minimum of 8.
        String pID = PhoneNumberUtils.stripSeparators(phoneTxt.getText().toString().trim());
        if (pID.length() < minPhoneLength) {
            Toast.makeText(this, getString(R.string.sysContactSetupPhoneNumRequiredMsg), Toast.LENGTH_LONG).show();
            return;
        }
        // Each early return below closes this connection before leaving.
        SpaTextDBConn conn = spaDB.open(true);
        if (!existing) {
            // The limit is five contacts, raised to 500 only when this is not the free build and
            // the license is verified.
            int maxContacts = 5;
            if (!getResources().getBoolean(R.bool.freeVersion) && SpaTextApp.isLicenseVerified()) {
                maxContacts = 500;
            }
            if (spaDB.containsPhoneID(pID)) {
                spaDB.close(conn);
                Toast.makeText(this, getString(R.string.contactSetupDuplicateMsg), Toast.LENGTH_LONG).show();
                return;
            }
            // Counts the stored contacts; with 5 stored and a limit of 5, a sixth is refused.
            if (spaDB.allPhoneID().length >= maxContacts) {
                spaDB.close(conn);
                Toast.makeText(this, getString(R.string.sysContactSetupMaxContactsReachedMsg) + " " + maxContacts + ".",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Only a new contact takes the typed id, since the phone field is disabled for an
            // existing one.
            contact.phoneID = pID;
            contact.notifyOptions.phoneID = pID;
        }
        contact.name = nameTxt.getText().toString().trim();
        contact.setBlocked(isChecked(R.id.contactSetupBlockMsgsCheckBox));
        // Saving blocked texts stays on only while blocking is on, even if its box is ticked.
        contact.setSaveBlockedMsgs(contact.isBlocked() && isChecked(R.id.contactSetupSaveBlockedMsgsCheckBox));
        contact.setCallBlock(isChecked(R.id.contactSetupCallBlockCheckBox));
        contact.setCallHide(isChecked(R.id.contactSetupCallHideCheckBox));
        contact.setKeepCallLogs(isChecked(R.id.contactSetupKeepCallLogsCheckBox));
        contact.setCallLogDelete(isChecked(R.id.contactSetupCallLogDeleteCheckBox));
        contact.setFake(isChecked(R.id.contactSetupFakeCheckBox));
        contact.notifyOptions.statusbar = isChecked(R.id.contactSetupStatusbarCheckBox);
        contact.notifyOptions.sound = isChecked(R.id.contactSetupSoundCheckBox);
        contact.notifyOptions.light = isChecked(R.id.contactSetupLightCheckBox);
        contact.notifyOptions.vibrate = isChecked(R.id.contactSetupVibrateCheckBox);
        contact.notifyOptions.statusbarDefaultIcon = isChecked(R.id.contactSetupDefaultIconCheckBox);
        // Maps the checked radio's id back to its index; when no radio is checked the id is -1,
        // nothing matches, and statusbarIcon keeps its old value.
        int iconChoice = ((RadioGroup) findViewById(R.id.contactSetupIconGroup)).getCheckedRadioButtonId();
        for (int i = 0; i < ICON_RADIOS.length; i++) {
            if (ICON_RADIOS[i] == iconChoice) contact.notifyOptions.statusbarIcon = i;
        }
        // Both rows are written between one writable open and close, for new and existing contacts
        // alike.
        spaDB.insertContact(contact);
        spaDB.insertNotificationEntry(contact.notifyOptions);
        spaDB.close(conn);
        // Runs after the database is closed; skipped when e-messaging is off, the box is unticked,
        // or the contact is already linked.
        if (SpaUserAccount.isEmsgEnabled() && isChecked(R.id.contactSetupEmsgCheckBox) && !contact.isSpaIdLinked()) {
            requestLink();
        }
        Toast.makeText(this, getString(R.string.sysContactSetupContactExistsSaveConfirmMsg) + " "
                + contact.getNameOrPhoneId(), Toast.LENGTH_LONG).show();
        // Asks CallLogMonitor, through its RESET_LISTENERS extra, to reset its listeners after the
        // contact changed.
        resetCallMonitors();
        setResult(RESULT_OK);
        finish();
    }

    /** Removes the contact with its options and thread. */
    public void deleteContact(View v) {
        SpaTextDBConn conn = spaDB.open(true);
        // Removes the thread, then the notification options, then the contact row, all between one
        // writable open and close.
        spaDB.deleteTxtThread(contact.phoneID, true);
        spaDB.deleteNotification(contact.phoneID);
        spaDB.deletePhoneID(contact.phoneID);
        spaDB.close(conn);
        resetCallMonitors();
        setResult(RESULT_OK);
        finish();
    }

    /** Asks the e-messaging server to link this user to the contact's account. */
    private void requestLink() {
        SharedPreferences settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, MODE_PRIVATE);
        RequestLink link = new RequestLink();
        // Passes the stored user id, the registration id, the e-messaging handle, the stored
        // password and the contact's phone id as the account to link; getRegId may register the
        // device first.
        link.execute(settings.getString(SpaTextConsts.meUserId, ""), GCMController.getRegId(),
                SpaUserAccount.getEmsgHandle(), settings.getString(SpaTextConsts.passwordKey, ""), contact.phoneID);
    }

    public void cancelSetup(View v) {
        // Tells the caller that nothing changed, so it has no need to reload.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void resetCallMonitors() {
        Intent reset = new Intent(this, CallLogMonitor.class);
        reset.putExtra(CallLogMonitor.RESET_LISTENERS, "");
        startService(reset);
    }
}
