package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

/**
 * Reads the secret-message mailbox over POP3. A mail whose sender's id (the address before the
 * "@") is one of the fromIds becomes a received text of that id; others are left alone. The
 * server is the preferences "mail_pop3_host" and "mail_pop3_port" in AuthPrefFile, pop3Host and
 * port 110 by default.
 */
public class SpaPOP3Client {

    public static final String POP3_HOST_KEY = "mail_pop3_host";
    public static final String POP3_PORT_KEY = "mail_pop3_port";

    private List<String> fromIds;
    private String toId;
    private String user = "";
    private String password = "";
    private Store store;
    /** The session open now, of whichever client, and the thread that opened it. */
    private static Store openStore;
    private static Thread openBy;
    private Folder folder;

    public SpaPOP3Client(String[] fromIds, String toId) {
        setFromIds(fromIds);
        setToId(toId);
    }

    public void setFromIds(String[] fromIds) {
        this.fromIds = fromIds == null ? new ArrayList<String>() : Arrays.asList(fromIds);
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public void setUserPass(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * One session at a time across all clients, as a POP3 server locks the box: a connect fails
     * while another thread's session is open. A session left open by a thread that has ended, or
     * by this thread after a failure, is closed first.
     */
    public void connect() throws Exception {
        synchronized (SpaPOP3Client.class) {
            if (openStore != null && openBy.isAlive() && openBy != Thread.currentThread())
                throw new IllegalStateException("mailbox in use");
            if (openStore != null) {
                try {
                    openStore.close();
                } catch (Exception ignored) {
                }
            }
            SharedPreferences settings = SpaTextApp.getContext().getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
            Properties props = new Properties();
            props.put("mail.pop3.host", settings.getString(POP3_HOST_KEY, SpaTextApp.getContext().getString(R.string.pop3Host)));
            props.put("mail.pop3.port", Integer.toString(settings.getInt(POP3_PORT_KEY, 110)));
            Store connecting = Session.getInstance(props).getStore("pop3");
            connecting.connect(user, password);
            store = openStore = connecting;
            openBy = Thread.currentThread();
        }
    }

    public void openFolder(String name) throws Exception {
        folder = store.getFolder(name);
        folder.open(Folder.READ_WRITE);
    }

    public int getMessageCount() throws Exception {
        return folder.getMessageCount();
    }

    /** The texts of the known senders' mails, which are then deleted from the box. */
    public SpaTextMsg[] getAllMessages() throws Exception {
        List<SpaTextMsg> msgs = new ArrayList<SpaTextMsg>();
        for (Message mail : folder.getMessages()) {
            Address[] from = mail.getFrom();
            if (from == null || from.length == 0) continue;
            String address = ((InternetAddress) from[0]).getAddress();
            String senderId = address.contains("@") ? address.substring(0, address.indexOf('@')) : address;
            if (!fromIds.contains(senderId)) continue;
            SpaTextMsg msg = new SpaTextMsg();
            msg.msgPhoneID = senderId;
            msg.msgTxt = mail.getSubject() == null ? "" : mail.getSubject();
            if (mail.getSentDate() != null) msg.msgTimestamp = mail.getSentDate();
            msg.setReceivedMsg(true);
            msg.setNewMsg(true);
            msg.setEmsgFlg(true);
            msgs.add(msg);
            mail.setFlag(javax.mail.Flags.Flag.DELETED, true);
        }
        return msgs.toArray(new SpaTextMsg[msgs.size()]);
    }

    public void closeFolder() throws Exception {
        if (folder != null && folder.isOpen()) folder.close(true);
    }

    public void disconnect() throws Exception {
        synchronized (SpaPOP3Client.class) {
            try {
                if (store != null) store.close();
            } finally {
                if (openStore == store) openStore = null;
                store = null;
            }
        }
    }
}
