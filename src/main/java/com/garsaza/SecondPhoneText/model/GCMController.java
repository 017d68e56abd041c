/*
 * Talks to the app's e-messaging server in two ways. The account calls (register, check_user,
 * login, link_request) go through post, which URL-encodes alternating name and value strings into
 * a form, sends it to the server address plus a path on the calling thread, and returns the
 * reply's text. The relay and status calls instead start SendPushIntentService with one keyed
 * value and the full URL, and return at once. getRegId caches the Google Cloud Messaging
 * registration id in the shared preferences, so registration only happens while no id is stored.
 */
package com.garsaza.SecondPhoneText.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.services.SendPushIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The client of the app's e-messaging server: it registers this device with Google Cloud
 * Messaging, posts the account forms, and has SendPushIntentService relay texts and link checks.
 * The server's address is the preference "emsg_server_url", emsgServerURL by default.
 */
public class GCMController {

    private static final String TAG = "GCMController";
    public static final String SERVER_URL_KEY = "emsg_server_url";
    public static final String GMS_PACKAGE = "com.google.android.gms";
    /** How many times, 100 ms apart, a server task asks for a registration id before it gives up. */
    public static final int REG_ID_WAITS = 300;

    /**
     * Shared instance; the constructor also overwrites it, so getInstance returns the last
     * GCMController built.
     */
    private static GCMController mInstance;

    public GCMController() {
        mInstance = this;
    }

    public static GCMController getInstance() {
        // Created here only when no constructor has run yet.
        if (mInstance == null) mInstance = new GCMController();
        return mInstance;
    }

    public static Context getContext() {
        return SpaTextApp.getContext();
    }

    private static SharedPreferences settings() {
        return getContext().getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getServerUrl() {
        // A stored SERVER_URL_KEY preference overrides the emsgServerURL resource; paths are
        // appended with no separator added, so the base must end where a path can follow directly.
        return settings().getString(SERVER_URL_KEY, getContext().getString(R.string.emsgServerURL));
    }

    /** Google's messaging service is on the device. */
    public static boolean messagingServiceInstalled() {
        try {
            // Throws NameNotFoundException when the package is absent, and that exception is the
            // only way this check returns false.
            getContext().getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The device's registration id, registering it first when there is none yet. */
    public static synchronized String getRegId() {
        // An empty stored value means the device has not registered yet.
        String regId = settings().getString(SpaTextConsts.REG_ID, "");
        if (regId.length() < 1) {
            try {
                // Registration is a blocking network call, so callers need to be off the main
                // thread; synchronized keeps two callers from registering at the same time.
                regId = GoogleCloudMessaging.getInstance(getContext()).register(getContext().getString(R.string.gcmSenderId));
                // Stored with commit, so later calls read the cached id instead of registering
                // again.
                settings().edit().putString(SpaTextConsts.REG_ID, regId).commit();
            } catch (Exception e) {
                // Any failure gives "", the same as not registered, and nothing is stored, so a
                // later call tries again.
                regId = "";
            }
        }
        return regId;
    }

    /** Posts the form to the server's path and gives its answer, "" when it cannot be reached. */
    private String post(String path, String... pairs) {
        StringBuilder data = new StringBuilder();
        BufferedReader rd = null;
        try {
            // pairs alternates name and value, and i + 1 < length drops a trailing name that has
            // no value; for example, five strings give two fields. A null value is sent as empty.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (data.length() > 0) data.append('&');
                data.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(getServerUrl() + path).openConnection();
            // With output enabled, HttpURLConnection sends the request as a POST with the form as
            // its body.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(data.toString());
            wr.flush();
            // Opening the input stream waits for the reply; an error status throws IOException
            // here, so it also ends as "".
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each line gets a '\n' appended, so any non-empty answer ends with a newline.
            for (String line; (line = rd.readLine()) != null; ) sb.append(line).append('\n');
            return sb.toString();
        } catch (IOException e) {
            // An unreachable server, an error status and an encoding failure all give the same "".
            return "";
        } finally {
            try {
                if (rd != null) rd.close();
            } catch (IOException e) {
            }
        }
    }

    public String register(Context ctx, String handle, String password, String regId) {
        // The user's own phone number from the preferences is sent too, or "" when none is stored.
        return post("register", "handle", handle, "password", password, "regId", regId,
                "phone", settings().getString(SpaTextConsts.userPhoneNum, ""));
    }

    public String checkUser(Context ctx, String handle, String regId) {
        return post("check_user", "handle", handle, "regId", regId);
    }

    public String login(Context ctx, String handle, String password, String regId) {
        return post("login", "handle", handle, "password", password, "regId", regId);
    }

    public String linkRequest(Context ctx, String userId, String regId, String handle, String password, String linkHandle) {
        return post("link_request", "user_id", userId, "regId", regId, "handle", handle, "password", password,
                "link_handle", linkHandle);
    }

    /**
     * Sends one keyed value plus the full URL for the path to SendPushIntentService; the caller
     * gets no result back.
     */
    private static void startPush(Context ctx, String extra, String value, String path) {
        Intent push = new Intent(ctx, SendPushIntentService.class);
        push.putExtra(extra, value);
        push.putExtra(SendPushIntentService.SERVER_URL, getServerUrl() + path);
        ctx.startService(push);
    }

    /** Has the server relay the stored text to the contact's linked user. */
    public static void sendMsg(Context ctx, SpaTextMsg msg) {
        // Only the message's id goes into the intent, not its text.
        startPush(ctx, SendPushIntentService.MSG_ID, msg.msgID, "send_message");
    }

    public static void checkLinkStatus(Context ctx, String pID) {
        // Sends a phone id under CHECK_STATUS, where checkLinkUpdateStatus sends a handle under
        // UPDATE_STATUS.
        startPush(ctx, SendPushIntentService.CHECK_STATUS, pID, "check_status");
    }

    public static void checkLinkUpdateStatus(Context ctx, String handle) {
        startPush(ctx, SendPushIntentService.UPDATE_STATUS, handle, "update_status");
    }
}
