package com.garsaza.SecondPhoneText.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;

import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextNotification;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The hidden data: contacts, their notification options and network links, their threads (texts,
 * drafts and call-log entries) and the access log, in one SQLite database. Every instance works
 * on the same file, and the listeners are shared, so a message stored through any instance
 * reaches the open screens.
 */
public class SpaTextDB {

    private static final String TAG = "SpaTextDB";

    public static final String DB_NAME = "spatext.db";
    public static final int DB_VERSION = 1;

    public static final String CONTACTS_TBL = "contacts";
    public static final String NOTIFY_TBL = "notifications";
    public static final String MSGS_TBL = "messages";
    public static final String LOG_TBL = "access_log";
    public static final String NETWORK_TBL = "network";

    public interface ContactListListener {
        void onNewMsgs();
    }

    public interface CheckMessageListener {
        void onNewMsg();
        void onSentMsg();
        void onDeliveredMsg();
    }

    private static ContactListListener contactListListener;
    private static CheckMessageListener checkMessageListener;

    private final Helper helper;
    private int openCount = 0;

    public SpaTextDB(Context context) {
        this(context, false);
    }

    /** appDB marks the application's own instance; it opens the database at once. */
    public SpaTextDB(Context context, boolean appDB) {
        helper = new Helper(context.getApplicationContext());
        if (appDB) helper.getWritableDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + CONTACTS_TBL + " (phone_id TEXT PRIMARY KEY, name TEXT, name_id TEXT,"
                    + " type TEXT, sec_cd INTEGER)");
            db.execSQL("CREATE TABLE " + NOTIFY_TBL + " (phone_id TEXT PRIMARY KEY, statusbar INTEGER,"
                    + " def_icon INTEGER, icon INTEGER, def_notification INTEGER, def_ticker INTEGER, ticker TEXT,"
                    + " def_title INTEGER, title TEXT, def_text INTEGER, text TEXT, sound INTEGER, vibrate INTEGER,"
                    + " light INTEGER)");
            db.execSQL("CREATE TABLE " + MSGS_TBL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, phone_id TEXT,"
                    + " msg_txt TEXT, msg_timestamp INTEGER, msg_flgs INTEGER, network_name TEXT)");
            db.execSQL("CREATE TABLE " + LOG_TBL + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_time TEXT,"
                    + " log_txt TEXT)");
            db.execSQL("CREATE TABLE " + NETWORK_TBL + " (phone_id TEXT PRIMARY KEY, type_cd TEXT,"
                    + " contact_name TEXT, network_id TEXT, reg_id TEXT, flgs INTEGER, contact_id INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    public synchronized SpaTextDBConn open(boolean writable) {
        db();
        openCount++;
        return new SpaTextDBConn(writable);
    }

    public synchronized void close(SpaTextDBConn conn) {
        if (conn != null && !conn.closed) {
            conn.closed = true;
            openCount--;
        }
    }

    public synchronized boolean isOpen() {
        return openCount > 0;
    }

    // ----- listeners

    public void setContactListListener(ContactListListener listener) {
        contactListListener = listener;
    }

    public void removeContactListListener() {
        contactListListener = null;
    }

    public void setCheckMessageListener(CheckMessageListener listener) {
        checkMessageListener = listener;
    }

    public void removeCheckMessageListener() {
        checkMessageListener = null;
    }

    private void notifyNewMsgs() {
        ContactListListener contacts = contactListListener;
        if (contacts != null) contacts.onNewMsgs();
        CheckMessageListener thread = checkMessageListener;
        if (thread != null) thread.onNewMsg();
    }

    public void notifySentStatus() {
        CheckMessageListener thread = checkMessageListener;
        if (thread != null) thread.onSentMsg();
        ContactListListener contacts = contactListListener;
        if (contacts != null) contacts.onNewMsgs();
    }

    public void notifyDeliveryStatus() {
        CheckMessageListener thread = checkMessageListener;
        if (thread != null) thread.onDeliveredMsg();
        ContactListListener contacts = contactListListener;
        if (contacts != null) contacts.onNewMsgs();
    }

    // ----- messages

    private ContentValues msgValues(SpaTextMsg msg) {
        ContentValues values = new ContentValues();
        values.put("phone_id", msg.msgPhoneID);
        values.put("msg_txt", msg.msgTxt);
        values.put("msg_timestamp", msg.msgTimestamp.getTime());
        values.put("msg_flgs", msg.msgFlgs);
        values.put("network_name", msg.networkName);
        return values;
    }

    private SpaTextMsg readMsg(Cursor c) {
        SpaTextMsg msg = new SpaTextMsg();
        msg.msgID = c.getString(0);
        msg.msgPhoneID = c.getString(1);
        msg.msgTxt = c.getString(2);
        msg.msgTimestamp = new Date(c.getLong(3));
        msg.msgFlgs = c.getInt(4);
        msg.networkName = c.getString(5);
        return msg;
    }

    private static final String MSG_COLUMNS = "_id, phone_id, msg_txt, msg_timestamp, msg_flgs, network_name";

    private List<SpaTextMsg> queryMsgs(String where, String[] args, String order) {
        List<SpaTextMsg> msgs = new ArrayList<SpaTextMsg>();
        Cursor c = db().rawQuery("SELECT " + MSG_COLUMNS + " FROM " + MSGS_TBL + " WHERE " + where
                + (order == null ? "" : " ORDER BY " + order), args);
        try {
            while (c.moveToNext()) msgs.add(readMsg(c));
        } finally {
            c.close();
        }
        return msgs;
    }

    private int count(String table, String where, String... args) {
        return (int) DatabaseUtils.queryNumEntries(db(), table, where, args);
    }

    /** Stores the row and gives its id; a new received text or missed call is announced. */
    public int insertTxtEntry(SpaTextMsg msg) {
        int id = (int) db().insert(MSGS_TBL, null, msgValues(msg));
        msg.msgID = Integer.toString(id);
        if (msg.isNewMsg()) notifyNewMsgs();
        return id;
    }

    public SpaTextMsg getMessage(String msgId) {
        List<SpaTextMsg> msgs = queryMsgs("_id = ?", new String[]{msgId}, null);
        return msgs.isEmpty() ? null : msgs.get(0);
    }

    public boolean containsMsg(String msgId) {
        return count(MSGS_TBL, "_id = ?", msgId) > 0;
    }

    public void updateMsgFlgs(SpaTextMsg msg) {
        ContentValues values = new ContentValues();
        values.put("msg_flgs", msg.msgFlgs);
        values.put("network_name", msg.networkName);
        db().update(MSGS_TBL, values, "_id = ?", new String[]{msg.msgID});
    }

    private void setStatus(String msgId, int mask, int status) {
        SpaTextMsg msg = getMessage(msgId);
        if (msg == null) return;
        msg.msgFlgs = (msg.msgFlgs & ~mask) | status;
        // A failure stays new until the thread is read, so the contact list counts it.
        if ((status & ~SpaTextMsg.SENT_MSG_FLG & (SpaTextMsg.SEND_ERR_FLG | SpaTextMsg.DELIVERY_ERR_FLG)) != 0)
            msg.setNewMsg(true);
        updateMsgFlgs(msg);
    }

    /** status: 16384 sent, 65 send error, 0 unknown. */
    public void setSendStatus(String msgId, int status) {
        setStatus(msgId, SpaTextMsg.SEND_STATUS_MASK, status);
    }

    /** status: 32768 delivered, 65537 delivery error, 0 unknown. */
    public void setDeliveryStatus(String msgId, int status) {
        setStatus(msgId, SpaTextMsg.DELIVERY_STATUS_MASK, status);
    }

    /** The thread of a contact without its draft, oldest first or newest first. */
    public List<SpaTextMsg> execTxtQuerySQL(String pID, boolean ascending) {
        return queryMsgs("phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") = 0", new String[]{pID},
                "msg_timestamp " + (ascending ? "ASC" : "DESC") + ", _id " + (ascending ? "ASC" : "DESC"));
    }

    /** Marks the contact's texts and calls as read, which clears its counts. */
    public void clearNewMsgs(String pID) {
        db().execSQL("UPDATE " + MSGS_TBL + " SET msg_flgs = msg_flgs & ~" + SpaTextMsg.NEW_MSG_FLG
                + " WHERE phone_id = ?", new Object[]{pID});
    }

    public boolean containsDraft(String pID) {
        return count(MSGS_TBL, "phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") != 0", pID) > 0;
    }

    public SpaTextMsg execTxtDraftQuerySQL(String pID) {
        List<SpaTextMsg> drafts = queryMsgs("phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") != 0",
                new String[]{pID}, "_id DESC");
        return drafts.isEmpty() ? null : drafts.get(0);
    }

    /** Replaces the text of the contact's draft. */
    public void updateDraftMsg(SpaTextMsg draft) {
        ContentValues values = new ContentValues();
        values.put("msg_txt", draft.msgTxt);
        values.put("msg_timestamp", draft.msgTimestamp.getTime());
        db().update(MSGS_TBL, values, "phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") != 0",
                new String[]{draft.msgPhoneID});
    }

    public void clearDraftMsgs(String pID) {
        db().delete(MSGS_TBL, "phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") != 0", new String[]{pID});
    }

    /** Deletes the contact's thread; locked texts stay unless withLocked. */
    public void deleteTxtThread(String pID, boolean withLocked) {
        if (withLocked)
            db().delete(MSGS_TBL, "phone_id = ?", new String[]{pID});
        else
            db().delete(MSGS_TBL, "phone_id = ? AND (msg_flgs & " + SpaTextMsg.LOCKED_MSG_FLG + ") = 0", new String[]{pID});
    }

    public void deleteAllMessages() {
        db().delete(MSGS_TBL, null, null);
    }

    public int execAllUnreadMsgCount() {
        int unread = SpaTextMsg.NEW_MSG_FLG | SpaTextMsg.RECEIVED_MSG_FLG;
        return count(MSGS_TBL, "(msg_flgs & " + unread + ") = " + unread);
    }

    /** New texts, missed calls, send errors and delivery errors of the contact, in that order. */
    public int[] execNewMsgCount(String pID) {
        int newMsg = SpaTextMsg.NEW_MSG_FLG;
        int[] flgs = {SpaTextMsg.RECEIVED_MSG_FLG, SpaTextMsg.CALL_LOG_MISSED_FLG, SpaTextMsg.SEND_ERR_FLG,
                SpaTextMsg.DELIVERY_ERR_FLG};
        int[] counts = new int[4];
        for (int i = 0; i < flgs.length; i++) {
            int both = newMsg | flgs[i];
            String where = "phone_id = ? AND (msg_flgs & " + both + ") = " + both;
            if (i == 0) where += " AND (msg_flgs & " + SpaTextMsg.CALL_LOG_FLG + ") = 0";
            counts[i] = count(MSGS_TBL, where, pID);
        }
        return counts;
    }

    public int execMsgCount(String pID) {
        return count(MSGS_TBL, "phone_id = ? AND (msg_flgs & " + SpaTextMsg.DRAFT_MSG_FLG + ") = 0", pID);
    }

    // ----- contacts

    private ContentValues contactValues(SpaTextContact contact) {
        ContentValues values = new ContentValues();
        values.put("phone_id", contact.phoneID);
        values.put("name", contact.name);
        values.put("name_id", contact.nameId);
        values.put("type", contact.type);
        values.put("sec_cd", contact.secCd);
        return values;
    }

    private List<SpaTextContact> queryContacts(String where, String[] args) {
        List<SpaTextContact> contacts = new ArrayList<SpaTextContact>();
        Cursor c = db().query(CONTACTS_TBL, new String[]{"phone_id", "name", "name_id", "type", "sec_cd"},
                where, args, null, null, "name");
        try {
            while (c.moveToNext()) {
                SpaTextContact contact = new SpaTextContact(c.getString(0), getNotification(c.getString(0)));
                contact.name = c.getString(1);
                contact.nameId = c.getString(2);
                contact.type = c.getString(3);
                contact.secCd = c.getInt(4);
                contact.spaId = (contact.secCd & SpaTextContact.SPA_ID_FLG) != 0;
                contact.contactNetworkData = getContactNetworkData(contact.phoneID);
                contacts.add(contact);
            }
        } finally {
            c.close();
        }
        return contacts;
    }

    /** The stored contact, or a new one marked as not existing. */
    public SpaTextContact getContact(String pID) {
        List<SpaTextContact> contacts = queryContacts("phone_id = ?", new String[]{pID});
        if (!contacts.isEmpty()) return contacts.get(0);
        SpaTextContact contact = new SpaTextContact(pID);
        contact.exists = false;
        return contact;
    }

    public void insertContact(SpaTextContact contact) {
        db().insertWithOnConflict(CONTACTS_TBL, null, contactValues(contact), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Updates the contact's row and, when it has one, its network link row. */
    public void updateContact(SpaTextContact contact) {
        db().update(CONTACTS_TBL, contactValues(contact), "phone_id = ?", new String[]{contact.phoneID});
        if (containsContactNetworkData(contact.phoneID)) addContactHmtNetworkData(contact.contactNetworkData);
    }

    public void deletePhoneID(String pID) {
        db().delete(CONTACTS_TBL, "phone_id = ?", new String[]{pID});
        db().delete(NETWORK_TBL, "phone_id = ?", new String[]{pID});
    }

    public List<SpaTextContact> allContacts() {
        return queryContacts(null, null);
    }

    private String[] phoneIds(String where) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db().query(CONTACTS_TBL, new String[]{"phone_id"}, where, null, null, null, "name");
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids.toArray(new String[ids.size()]);
    }

    public String[] allPhoneID() {
        return phoneIds(null);
    }

    /** The phone ids of the contacts that use the app too. */
    public String[] allSpaID() {
        return phoneIds("(sec_cd & " + SpaTextContact.SPA_ID_FLG + ") != 0");
    }

    /** The id among ids that is the same number as pID, or "" when none is. */
    private static String sameNumber(String[] ids, String pID) {
        if (pID == null) return "";
        for (String id : ids) {
            if (id.equals(pID) || PhoneNumberUtils.compare(id, pID)) return id;
        }
        return "";
    }

    /** The stored phone id that is the same number as pID, or "" when none is. */
    public String comparePhoneID(String pID) {
        return sameNumber(allPhoneID(), pID);
    }

    public boolean containsPhoneID(String pID) {
        return comparePhoneID(pID).length() > 0;
    }

    public boolean containsSpaID(String pID) {
        return sameNumber(allSpaID(), pID).length() > 0;
    }

    /** Phone ids, the contact with the latest text or call first; contacts without any last. */
    public String[] getContactOrder() {
        List<String> ids = new ArrayList<String>();
        Cursor c = db().rawQuery("SELECT c.phone_id FROM " + CONTACTS_TBL + " c LEFT JOIN " + MSGS_TBL
                + " m ON m.phone_id = c.phone_id GROUP BY c.phone_id ORDER BY MAX(m.msg_timestamp) IS NULL,"
                + " MAX(m.msg_timestamp) DESC, c.name", null);
        try {
            while (c.moveToNext()) ids.add(c.getString(0));
        } finally {
            c.close();
        }
        return ids.toArray(new String[ids.size()]);
    }

    // ----- notification options

    public SpaTextNotification getNotification(String pID) {
        SpaTextNotification notify = new SpaTextNotification(pID);
        Cursor c = db().query(NOTIFY_TBL, new String[]{"statusbar", "def_icon", "icon", "def_notification",
                "def_ticker", "ticker", "def_title", "title", "def_text", "text", "sound", "vibrate", "light"},
                "phone_id = ?", new String[]{pID}, null, null, null);
        try {
            if (c.moveToFirst()) {
                notify.statusbar = c.getInt(0) != 0;
                notify.statusbarDefaultIcon = c.getInt(1) != 0;
                notify.statusbarIcon = c.getInt(2);
                notify.statusbarDefaultNotification = c.getInt(3) != 0;
                notify.statusbarDefaultTicker = c.getInt(4) != 0;
                notify.statusbarTicker = c.getString(5);
                notify.statusbarDefaultTitle = c.getInt(6) != 0;
                notify.statusbarTitle = c.getString(7);
                notify.statusbarDefaultText = c.getInt(8) != 0;
                notify.statusbarText = c.getString(9);
                notify.sound = c.getInt(10) != 0;
                notify.vibrate = c.getInt(11) != 0;
                notify.light = c.getInt(12) != 0;
            }
        } finally {
            c.close();
        }
        return notify;
    }

    public void insertNotificationEntry(SpaTextNotification notify) {
        ContentValues values = new ContentValues();
        values.put("phone_id", notify.phoneID);
        values.put("statusbar", notify.statusbar);
        values.put("def_icon", notify.statusbarDefaultIcon);
        values.put("icon", notify.statusbarIcon);
        values.put("def_notification", notify.statusbarDefaultNotification);
        values.put("def_ticker", notify.statusbarDefaultTicker);
        values.put("ticker", notify.statusbarTicker);
        values.put("def_title", notify.statusbarDefaultTitle);
        values.put("title", notify.statusbarTitle);
        values.put("def_text", notify.statusbarDefaultText);
        values.put("text", notify.statusbarText);
        values.put("sound", notify.sound);
        values.put("vibrate", notify.vibrate);
        values.put("light", notify.light);
        db().insertWithOnConflict(NOTIFY_TBL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteNotification(String pID) {
        db().delete(NOTIFY_TBL, "phone_id = ?", new String[]{pID});
    }

    // ----- e-messaging links

    public boolean containsContactNetworkData(String pID) {
        return count(NETWORK_TBL, "phone_id = ?", pID) > 0;
    }

    /** The contact's link, or an unlinked one when none is stored. */
    public ContactNetworkData getContactNetworkData(String pID) {
        ContactNetworkData data = new ContactNetworkData(pID);
        Cursor c = db().query(NETWORK_TBL, new String[]{"type_cd", "contact_name", "network_id", "reg_id", "flgs",
                "contact_id"}, "phone_id = ?", new String[]{pID}, null, null, null);
        try {
            if (c.moveToFirst()) {
                data.setNetworkTypeCd(c.getString(0));
                data.setNetworkContactName(c.getString(1));
                data.setNetworkId(c.getString(2));
                data.setNetworkRegId(c.getString(3));
                data.setNetworkFlgs(c.getInt(4));
                data.setNetworkContactId(c.getLong(5));
            }
        } finally {
            c.close();
        }
        return data;
    }

    /** Stores or replaces the contact's link. */
    public void addContactHmtNetworkData(ContactNetworkData data) {
        ContentValues values = new ContentValues();
        values.put("phone_id", data.getContactPhoneId());
        values.put("type_cd", data.getNetworkTypeCd());
        values.put("contact_name", data.getNetworkContactName());
        values.put("network_id", data.getNetworkId());
        values.put("reg_id", data.getNetworkRegId());
        values.put("flgs", data.getNetworkFlgs());
        values.put("contact_id", data.getNetworkContactId());
        db().insertWithOnConflict(NETWORK_TBL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteAllNetworkIds() {
        db().delete(NETWORK_TBL, null, null);
    }

    // ----- access log

    public long insertLogEntry(String text, Date logDate) {
        ContentValues values = new ContentValues();
        values.put("log_time", DateFormat.getDateTimeInstance().format(logDate));
        values.put("log_txt", text);
        return db().insert(LOG_TBL, null, values);
    }

    /** Rows of id, time and text, the latest first. */
    public Cursor execLogQuerySQL() {
        return db().rawQuery("SELECT _id, log_time, log_txt FROM " + LOG_TBL + " ORDER BY _id DESC", null);
    }

    public void deleteLogEntry(String logId) {
        db().delete(LOG_TBL, "_id = ?", new String[]{logId});
    }

    public void deleteLogEntry() {
        db().delete(LOG_TBL, null, null);
    }

    /** Removes every hidden contact, thread, link, option and log entry. */
    public void wipeData() {
        SQLiteDatabase db = db();
        for (String table : new String[]{CONTACTS_TBL, NOTIFY_TBL, MSGS_TBL, LOG_TBL, NETWORK_TBL}) {
            db.delete(table, null, null);
        }
    }
}
