/*
 * Exercises ActContactList: its row contents, the row click and long-press delete, reuse of a
 * recycled row view, closing when the login has lapsed, and a rotation. openList and contactRows
 * are static helpers that the other UI test classes also call. contactRows gets the ListView from
 * the fragment tagged "FragContactList".
 */
package com.garsaza.SecondPhoneText.ui;

import static com.garsaza.SecondPhoneText.Host.idle;
import static com.garsaza.SecondPhoneText.Host.next;
import static com.garsaza.SecondPhoneText.Host.ANN;
import static com.garsaza.SecondPhoneText.Host.prefs;
import static com.garsaza.SecondPhoneText.Host.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.Host;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.ContactNetworkData;
import com.garsaza.SecondPhoneText.data.SpaTextContact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    @Before
    public void setUp() throws Exception {
        Host.install();
        prefs().edit().putString("passwordTxt", "1234").putBoolean("privacyNoticeStatus", true)
                .putString("updateView", "x").commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(true);
    }

    static ActContactList openList() {
        // The AuthStatus extra is set to true, as on every other screen opened this way in these
        // tests.
        Intent intent = new Intent().putExtra("AuthStatus", true);
        ActContactList list = Robolectric.buildActivity(ActContactList.class, intent).setup().get();
        idle();
        return list;
    }

    /**
     * Finds the list fragment by its "FragContactList" tag and returns its ListView, whose adapter
     * supplies the contact rows.
     */
    static ListView contactRows(ActContactList list) {
        ListFragment frag = (ListFragment) list.getFragmentManager().findFragmentByTag("FragContactList");
        return frag.getListView();
    }

    @Test
    public void listShowsCountsOpensTheThreadAndDeletesFromTheLongPressMenu() throws Exception {
        store(ANN, "Ann");
        SpaTextMsg in = new SpaTextMsg();
        in.msgPhoneID = ANN;
        in.msgTxt = "hi";
        in.setReceivedMsg(true);
        in.setNewMsg(true);
        // One received message marked new is stored for Ann before the list opens, so her row has
        // something to count.
        SpaTextApp.getSpaTextDB().insertTxtEntry(in);

        ActContactList list = openList();
        assertFalse(list.isFinishing());
        ListView rows = contactRows(list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.contactItem)).getText().toString());
        // The description must include the 1 from the single new message.
        assertTrue(((TextView) row.findViewById(R.id.contactItemDescr)).getText().toString().contains("1"));

        // A plain click on a row opens that contact's thread, with the number passed as pID.
        shadowOf(rows).performItemClick(0);
        ListFragment frag = (ListFragment) list.getFragmentManager().findFragmentByTag("FragContactList");
        Intent thread = shadowOf(list).getNextStartedActivity();
        assertEquals(SpaTextList.class.getName(), thread.getComponent().getClassName());
        assertEquals(ANN, thread.getStringExtra("pID"));

        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the long-press menu is delete, which opens a confirmation dialog. The positive
        // button removes both the contact and its messages.
        shadowOf(menu).clickOnItem(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SpaTextApp.getSpaTextDB().containsPhoneID(ANN));
        assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
    }

    @Test
    public void aRecycledRowShowsEachContactsOwnEmessagingIcon() throws Exception {
        store(ANN, "Ann");
        SpaTextContact bob = store("5550002222", "Bob");
        // Only Bob is marked with a Spa id and given a network id, so only his row should show the
        // messaging icon.
        bob.setSpaId(true);
        SpaTextApp.getSpaTextDB().updateContact(bob);
        ContactNetworkData link = new ContactNetworkData("5550002222");
        link.setNetworkId("42");
        SpaTextApp.getSpaTextDB().addContactHmtNetworkData(link);
        ListView rows = contactRows(openList());
        // The adapter's order is not assumed, so Bob's position is found from the name of the item
        // at 0.
        int bobAt = "Bob".equals(((SpaTextContact) rows.getAdapter().getItem(0)).name) ? 0 : 1;
        // Ann's row is built first from null, with the icon hidden. It is then passed back as the
        // convertView for Bob, which checks that the adapter sets the icon for each contact
        // instead of keeping the recycled view's state.
        View row = rows.getAdapter().getView(1 - bobAt, null, rows);
        assertEquals(View.GONE, row.findViewById(R.id.contactSelPic).getVisibility());
        row = rows.getAdapter().getView(bobAt, row, rows);
        assertEquals(View.VISIBLE, row.findViewById(R.id.contactSelPic).getVisibility());
    }

    @Test
    public void aLapsedLoginClosesTheListWithoutThePrivacyTerms() throws Exception {
        org.robolectric.android.controller.ActivityController<ActContactList> controller = Robolectric.buildActivity(
                ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup();
        idle();
        // The activity is paused and stopped, and everything it started so far is drained. That
        // way the check below sees only what the restart starts.
        ActContactList list = controller.pause().stop().get();
        while (shadowOf(list).getNextStartedActivity() != null) { }
        // Both the terms and the login are now unsatisfied. The lapsed login must win: the list
        // finishes and starts no terms screen.
        prefs().edit().putBoolean("privacyNoticeStatus", false).commit();
        SpaTextApp.getSpaUserAccount().setLoggedIn(false);
        controller.restart().resume();
        idle();
        assertTrue(list.isFinishing());
        for (Intent started; (started = shadowOf(list).getNextStartedActivity()) != null; )
            assertFalse(SpaTextAcceptTerms.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void rotationKeepsOneContactList() throws Exception {
        org.robolectric.android.controller.ActivityController<ActContactList> controller = Robolectric.buildActivity(
                ActContactList.class, new Intent().putExtra("AuthStatus", true)).setup();
        idle();
        android.content.res.Configuration landscape = new android.content.res.Configuration(
                controller.get().getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // configurationChange applies the landscape configuration. Counting FragContactList
        // instances afterwards checks that the restored fragment is not joined by a second one.
        controller.configurationChange(landscape);
        idle();
        int lists = 0;
        for (android.app.Fragment f : controller.get().getFragmentManager().getFragments())
            if (f instanceof com.garsaza.SecondPhoneText.fragments.FragContactList) lists++;
        assertEquals(1, lists);
    }
}
