package com.garsaza.SecondPhoneText.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.garsaza.SecondPhoneText.SpaTextMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpaTextDBTest {

    private SpaTextDB db;

    @Before
    public void setUp() {
        db = new SpaTextDB(RuntimeEnvironment.getApplication(), true);
    }

    private SpaTextMsg msg(String pID, String txt, long time, boolean sent) {
        SpaTextMsg msg = new SpaTextMsg();
        msg.msgPhoneID = pID;
        msg.msgTxt = txt;
        msg.msgTimestamp = new Date(time);
        msg.setSentMsg(sent);
        return msg;
    }

    private SpaTextContact contact(String pID, String name) {
        SpaTextContact contact = new SpaTextContact(pID);
        contact.name = name;
        db.insertContact(contact);
        db.insertNotificationEntry(contact.notifyOptions);
        return contact;
    }

    @Test
    public void threadIsReadBackInOrderWithoutItsDraft() {
        db.insertTxtEntry(msg("5551234", "second", 2000, false));
        db.insertTxtEntry(msg("5551234", "first", 1000, true));
        db.insertTxtEntry(msg("5559999", "other", 1500, true));
        SpaTextMsg draft = msg("5551234", "draft", 3000, true);
        draft.setDraftMsg(true);
        db.insertTxtEntry(draft);

        List<String> asc = new ArrayList<String>();
        for (SpaTextMsg m : db.execTxtQuerySQL("5551234", true)) asc.add(m.msgTxt);
        assertEquals(List.of("first", "second"), asc);
        assertEquals("second", db.execTxtQuerySQL("5551234", false).get(0).msgTxt);
        assertEquals(2, db.execMsgCount("5551234"));

        assertTrue(db.containsDraft("5551234"));
        draft.msgTxt = "changed";
        db.updateDraftMsg(draft);
        assertEquals("changed", db.execTxtDraftQuerySQL("5551234").msgTxt);
        db.clearDraftMsgs("5551234");
        assertFalse(db.containsDraft("5551234"));
        assertEquals(2, db.execMsgCount("5551234"));
    }

    @Test
    public void statusChangesReachTheListenersAndTheCounts() {
        final List<String> heard = new ArrayList<String>();
        db.setCheckMessageListener(new SpaTextDB.CheckMessageListener() {
            public void onNewMsg() { heard.add("new"); }
            public void onSentMsg() { heard.add("sent"); }
            public void onDeliveredMsg() { heard.add("delivered"); }
        });
        db.setContactListListener(new SpaTextDB.ContactListListener() {
            public void onNewMsgs() { heard.add("list"); }
        });
        SpaTextMsg in = msg("5551234", "hi", 1000, false);
        in.setNewMsg(true);
        db.insertTxtEntry(in);
        String out1 = Integer.toString(db.insertTxtEntry(msg("5551234", "a", 2000, true)));
        String out2 = Integer.toString(db.insertTxtEntry(msg("5551234", "b", 3000, true)));
        SpaTextMsg missed = msg("5551234", "call", 4000, false);
        missed.setCallLog(true);
        missed.setCallLogMissed(true);
        missed.setNewMsg(true);
        db.insertTxtEntry(missed);

        db.setSendStatus(out1, 16384);
        db.setDeliveryStatus(out1, 32768);
        db.setSendStatus(out2, 65);
        db.notifySentStatus();
        db.notifyDeliveryStatus();
        assertEquals(List.of("list", "new", "list", "new", "sent", "list", "delivered", "list"), heard);

        assertTrue(db.getMessage(out1).isSent());
        assertTrue(db.getMessage(out1).isDelivered());
        assertTrue(db.getMessage(out2).hasSendErr());
        db.setDeliveryStatus(out2, 65537);
        assertArrayEquals(new int[]{1, 1, 1, 1}, db.execNewMsgCount("5551234"));
        assertEquals(2, db.execAllUnreadMsgCount());

        db.setSendStatus(out2, 0);
        assertFalse(db.getMessage(out2).hasSendErr());
        db.clearNewMsgs("5551234");
        assertArrayEquals(new int[]{0, 0, 0, 0}, db.execNewMsgCount("5551234"));
        db.removeCheckMessageListener();
        db.removeContactListListener();
    }

    @Test
    public void contactIsComparedAndDeletedWithItsOptionsAndThread() {
        SpaTextContact contact = contact("5551234", "Ann");
        contact.notifyOptions.sound = false;
        db.insertNotificationEntry(contact.notifyOptions);
        contact.setBlocked(true);
        db.updateContact(contact);
        db.insertTxtEntry(msg("5551234", "hi", 1000, false));

        assertEquals("5551234", db.comparePhoneID("555-1234"));
        assertEquals("", db.comparePhoneID("5550000"));
        SpaTextContact stored = db.getContact("5551234");
        assertTrue(stored.exists);
        assertTrue(stored.isBlocked());
        assertFalse(stored.notifyOptions.sound);
        assertFalse(db.getContact("5550000").exists);

        db.deleteTxtThread("5551234", true);
        db.deleteNotification("5551234");
        db.deletePhoneID("5551234");
        assertFalse(db.containsPhoneID("5551234"));
        assertEquals(0, db.execMsgCount("5551234"));
        assertTrue(db.getNotification("5551234").sound);
    }

    @Test
    public void contactsAreOrderedByLatestMessageAndSpaIdsKeptApart() {
        contact("111", "A");
        SpaTextContact b = contact("222", "B");
        b.setSpaId(true);
        db.updateContact(b);
        contact("333", "C");
        db.insertTxtEntry(msg("111", "old", 1000, true));
        db.insertTxtEntry(msg("222", "new", 5000, true));
        assertArrayEquals(new String[]{"222", "111", "333"}, db.getContactOrder());
        assertArrayEquals(new String[]{"222"}, db.allSpaID());
        assertTrue(db.containsSpaID("222"));
        assertFalse(db.containsSpaID("111"));
    }

    @Test
    public void accessLogEntriesAreAddedListedAndDeleted() {
        long first = db.insertLogEntry("Login Attempt", new Date());
        db.insertLogEntry("Home Page Access", new Date());
        Cursor c = db.execLogQuerySQL();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Home Page Access", c.getString(2));
        c.close();
        db.deleteLogEntry(Long.toString(first));
        c = db.execLogQuerySQL();
        assertEquals(1, c.getCount());
        c.close();
        db.deleteLogEntry();
        c = db.execLogQuerySQL();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void wipeDataRemovesTheHiddenData() {
        contact("5551234", "Ann");
        db.insertTxtEntry(msg("5551234", "hi", 1000, false));
        ContactNetworkData link = new ContactNetworkData("5551234");
        link.setNetworkId("42");
        db.addContactHmtNetworkData(link);
        assertTrue(db.getContactNetworkData("5551234").isLinked());
        db.insertLogEntry("Login Attempt", new Date());

        db.wipeData();
        assertEquals(0, db.allContacts().size());
        assertEquals(0, db.execMsgCount("5551234"));
        assertFalse(db.containsContactNetworkData("5551234"));
        Cursor c = db.execLogQuerySQL();
        assertEquals(0, c.getCount());
        c.close();
    }
}
