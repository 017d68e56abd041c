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
        Intent intent = new Intent().putExtra("AuthStatus", true);
        ActContactList list = Robolectric.buildActivity(ActContactList.class, intent).setup().get();
        idle();
        return list;
    }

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
        SpaTextApp.getSpaTextDB().insertTxtEntry(in);

        ActContactList list = openList();
        assertFalse(list.isFinishing());
        ListView rows = contactRows(list);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.contactItem)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.contactItemDescr)).getText().toString().contains("1"));

        shadowOf(rows).performItemClick(0);
        ListFragment frag = (ListFragment) list.getFragmentManager().findFragmentByTag("FragContactList");
        Intent thread = shadowOf(list).getNextStartedActivity();
        assertEquals(SpaTextList.class.getName(), thread.getComponent().getClassName());
        assertEquals(ANN, thread.getStringExtra("pID"));

        rows.getOnItemLongClickListener().onItemLongClick(rows, row, 0, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(SpaTextApp.getSpaTextDB().containsPhoneID(ANN));
        assertEquals(0, SpaTextApp.getSpaTextDB().execMsgCount(ANN));
    }
}
