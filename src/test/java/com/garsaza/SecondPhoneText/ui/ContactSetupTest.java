/*
 * Tests ActContactSetup when adding, editing and removing a contact, the five-contact limit
 * without a license, the duplicate check, and filling the setup from picks in SpaContactManager
 * and SpaContactLogManager. Those pickers read from TableProvider instances registered on the
 * contacts and call-log authorities. check and checked toggle and read checkboxes by id.
 * waitForList polls until a picker's adapter has rows, and pick clicks a row's select button and
 * confirms the dialog. The setup screen opens empty for adding, or in edit mode when a pID extra
 * is given.
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.click;
import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaContactLogManager;
import com.garsaza.SecondPhoneText.SpaContactManager;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.TableProvider;
import com.garsaza.SecondPhoneText.data.SpaTextContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactSetupTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    private static ActContactSetup setup(Intent intent) {
        return Robolectric.buildActivity(ActContactSetup.class, intent).setup().get();
    }

    /**
     * Sets a checkbox directly. Its listeners still run, so dependent options react as they would
     * to a tap.
     */
    private static void check(Activity act, int id, boolean on) {
        ((CheckBox) act.findViewById(id)).setChecked(on);
    }

    private static boolean checked(Activity act, int id) {
        return ((CheckBox) act.findViewById(id)).isChecked();
    }

    @Test
    public void contactIsAddedEditedAndRemovedWithItsOptions() throws Exception {
        ActContactSetup add = setup(new Intent());
        ((EditText) add.findViewById(R.id.contactSetupPhoneIDEditTxt)).setText("555-12");
        // "555-12" is refused with the phone-number-required toast, and the screen stays open.
        click(add, R.id.contactSetupSaveBtn);
        assertEquals(add.getString(R.string.sysContactSetupPhoneNumRequiredMsg), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.contactSetupPhoneIDEditTxt)).setText("555-123-4567");
        ((EditText) add.findViewById(R.id.contactSetupNameEditTxt)).setText("Ann");
        check(add, R.id.contactSetupBlockMsgsCheckBox, true);
        check(add, R.id.contactSetupSaveBlockedMsgsCheckBox, true);
        check(add, R.id.contactSetupCallBlockCheckBox, true);
        check(add, R.id.contactSetupKeepCallLogsCheckBox, true);
        check(add, R.id.contactSetupFakeCheckBox, true);
        check(add, R.id.contactSetupSoundCheckBox, false);
        check(add, R.id.contactSetupDefaultIconCheckBox, false);
        ((RadioButton) add.findViewById(R.id.contactSetupIcon3Radio)).setChecked(true);
        click(add, R.id.contactSetupSaveBtn);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The number was typed as 555-123-4567, yet it is read back by ANN.
        SpaTextContact stored = SpaTextApp.getSpaTextDB().getContact(ANN);
        assertEquals("Ann", stored.name);
        assertTrue(stored.isBlocked() && stored.saveBlockedMsgs() && stored.isCallBlocked() && stored.isKeepCallLogs() && stored.isFake());
        // Unlike the compose screen, setting call block here leaves the call-hidden flag off.
        assertFalse(stored.isCallHidden());
        assertFalse(stored.notifyOptions.sound);
        assertEquals(2, stored.notifyOptions.statusbarIcon);

        // With a pID extra the screen opens in edit mode. The number field is disabled, and the
        // stored options and icon are loaded into the views.
        ActContactSetup edit = setup(new Intent().putExtra("pID", ANN));
        assertFalse(edit.findViewById(R.id.contactSetupPhoneIDEditTxt).isEnabled());
        assertTrue(checked(edit, R.id.contactSetupBlockMsgsCheckBox));
        assertTrue(((RadioButton) edit.findViewById(R.id.contactSetupIcon3Radio)).isChecked());
        // Clearing block-messages also clears the save-blocked-messages flag on save.
        check(edit, R.id.contactSetupBlockMsgsCheckBox, false);
        click(edit, R.id.contactSetupSaveBtn);
        stored = SpaTextApp.getSpaTextDB().getContact(ANN);
        assertFalse(stored.isBlocked());
        assertFalse(stored.saveBlockedMsgs());

        ActContactSetup remove = setup(new Intent().putExtra("pID", ANN));
        // The delete button removes the contact without any confirmation being clicked.
        click(remove, R.id.contactSetupDeleteBtn);
        assertFalse(SpaTextApp.getSpaTextDB().containsPhoneID(ANN));
    }

    @Test
    public void unlicensedLimitIsFiveAndDuplicatesAreRefused() throws Exception {
        // Stores five contacts, 5550000000 through 5550000004, which reaches the unlicensed limit.
        for (int i = 0; i < 5; i++) store("555000000" + i, "C" + i);
        ActContactSetup dup = setup(new Intent());
        ((EditText) dup.findViewById(R.id.contactSetupPhoneIDEditTxt)).setText("5550000000");
        click(dup, R.id.contactSetupSaveBtn);
        assertEquals(dup.getString(R.string.contactSetupDuplicateMsg), ShadowToast.getTextOfLatestToast());
        ((EditText) dup.findViewById(R.id.contactSetupPhoneIDEditTxt)).setText("5550000009");
        click(dup, R.id.contactSetupSaveBtn);
        assertEquals(dup.getString(R.string.sysContactSetupMaxContactsReachedMsg) + " 5.", ShadowToast.getTextOfLatestToast());
        assertEquals(5, SpaTextApp.getSpaTextDB().allPhoneID().length);
        assertFalse(SpaTextApp.isLicenseVerified());
    }

    private static ListAdapter waitForList(ListView list) throws Exception {
        // Tries up to 100 times, 50 ms each, so about 5 seconds, until the adapter exists with at
        // least two rows. Each pass sleeps and then idles so work posted meanwhile gets run. After
        // the limit the adapter is returned as it is, even if it is null or short.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() < 2); i++) {
            Thread.sleep(50);
            idle();
        }
        return list.getAdapter();
    }

    /**
     * Skips rows that are not SpaTextContact or that hold another number. The select button opens
     * a confirmation dialog, and its positive button starts the setup. If no row matches, the test
     * fails with the number it looked for.
     */
    private static void pick(ListAdapter rows, ListView parent, String number) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (!(rows.getItem(i) instanceof SpaTextContact) || !((SpaTextContact) rows.getItem(i)).phoneID.equals(number)) continue;
            View row = rows.getView(i, null, parent);
            row.findViewById(R.id.contactSelBtn).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            return;
        }
        throw new AssertionError("no row " + number);
    }

    @Test
    public void phoneContactAndCallLogPicksOpenTheSetupFilledIn() throws Exception {
        // Registers an in-memory provider on the contacts authority and stores a single mobile
        // number for Bob, which the manager lists.
        TableProvider contacts = TableProvider.register(ContactsContract.AUTHORITY);
        ContentValues bob = new ContentValues();
        bob.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, 7);
        bob.put(ContactsContract.Contacts.DISPLAY_NAME, "Bob");
        bob.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        bob.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5559876543");
        bob.put(ContactsContract.CommonDataKinds.Phone.LABEL, "");
        contacts.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, bob);
        // Ann is already stored, so Bob is the only phone contact being added here.
        store(ANN, "Ann");

        SpaContactManager manager = Robolectric.buildActivity(SpaContactManager.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        ListAdapter rows = waitForList(manager.getListView());
        pick(rows, manager.getListView(), "5559876543");
        Intent setup = shadowOf(manager).getNextStartedActivity();
        assertEquals(ActContactSetup.class.getName(), setup.getComponent().getClassName());
        // The pick passes the name as pContact and the number as pID.
        assertEquals("Bob", setup.getStringExtra("pContact"));
        assertEquals("5559876543", setup.getStringExtra("pID"));

        // A call-log row with a cached name works the same way. Its name and number are passed on,
        // and building the setup from that intent puts them into the two fields.
        TableProvider calls = TableProvider.register(CallLog.AUTHORITY);
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, "5551112222");
        call.put(CallLog.Calls.CACHED_NAME, "Cy");
        call.put(CallLog.Calls.DATE, 1000L);
        calls.insert(CallLog.Calls.CONTENT_URI, call);
        SpaContactLogManager logManager = Robolectric.buildActivity(SpaContactLogManager.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        rows = waitForList(logManager.getListView());
        pick(rows, logManager.getListView(), "5551112222");
        setup = shadowOf(logManager).getNextStartedActivity();
        assertEquals("Cy", setup.getStringExtra("pContact"));
        ActContactSetup filled = (ActContactSetup) Robolectric.buildActivity(ActContactSetup.class, setup).setup().get();
        assertEquals("5551112222", ((EditText) filled.findViewById(R.id.contactSetupPhoneIDEditTxt)).getText().toString());
        assertEquals("Cy", ((EditText) filled.findViewById(R.id.contactSetupNameEditTxt)).getText().toString());
    }

    @Test
    public void emptyCallLogStillClosesTheWaitDialog() throws Exception {
        // The call-log provider is registered with no rows, so waitForList runs its full 5
        // seconds. The wait dialog must still be closed afterwards.
        TableProvider.register(CallLog.AUTHORITY);
        SpaContactLogManager logManager = Robolectric.buildActivity(SpaContactLogManager.class, new Intent().putExtra("AuthStatus", true)).setup().get();
        waitForList(logManager.getListView());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
