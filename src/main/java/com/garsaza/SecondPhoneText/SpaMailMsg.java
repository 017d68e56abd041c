/*
 * Collects the sender, recipients, subject, body and host of one mail, and send() then builds it
 * and delivers it over SMTP with authentication, logging in with the user and password given at
 * construction.
 */
package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One e-mail sent over SMTP. The preferences "mail_smtp_host" and "mail_smtp_port" in
 * AuthPrefFile, where set, take the place of the given host and port 25.
 */
public class SpaMailMsg {

    public static final String SMTP_HOST_KEY = "mail_smtp_host";
    public static final String SMTP_PORT_KEY = "mail_smtp_port";

    private final String user;
    private final String password;
    private String host = "";
    /**
     * Fields left unset stay empty, so they are sent empty; with no recipients set, the loop in
     * send adds none.
     */
    private String[] to = new String[0];
    private String from = "";
    private String subject = "";
    private String body = "";

    public SpaMailMsg(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Blocks on the network, so it belongs off the main thread; a new JavaMail session is built on
     * each call, and any failure reaches the caller as an exception.
     */
    public void send() throws Exception {
        SharedPreferences settings = SpaTextApp.getContext().getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
        Properties props = new Properties();
        props.put("mail.smtp.host", settings.getString(SMTP_HOST_KEY, host));
        // The port preference must be stored as an int, since getInt on a string value throws a
        // ClassCastException.
        props.put("mail.smtp.port", Integer.toString(settings.getInt(SMTP_PORT_KEY, 25)));
        props.put("mail.smtp.auth", "true");
        Session session = Session.getInstance(props);
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom(new InternetAddress(from));
        for (String addr : to) msg.addRecipient(Message.RecipientType.TO, new InternetAddress(addr));
        // Giving UTF-8 lets the subject and body carry characters outside ASCII.
        msg.setSubject(subject, "UTF-8");
        msg.setText(body, "UTF-8");
        // Connects with the given login, sends to every recipient and closes the connection in one
        // call.
        Transport.send(msg, user, password);
    }
}
