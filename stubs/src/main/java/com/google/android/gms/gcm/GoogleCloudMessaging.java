// Stand-in for Google Cloud Messaging. A device registers here and gets a registration id; a
// server hands a push for that id to deliver(), which gives it to the app as the
// com.google.android.c2dm.intent.RECEIVE broadcast that GCM sends. getMessageType reads the type
// a push broadcast carries, as GCM's does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    private static final Map<String, Context> devices = new ConcurrentHashMap<String, Context>();

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) {
        String regId = "reg-" + UUID.randomUUID();
        devices.put(regId, context);
        return regId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Hands the push to the registered device; false when no device has that id. */
    public static boolean deliver(String regId, Map<String, String> data) {
        Context device = regId == null ? null : devices.get(regId);
        if (device == null) return false;
        Intent push = new Intent(RECEIVE_ACTION);
        push.addCategory(device.getPackageName());
        push.setPackage(device.getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) push.putExtra(entry.getKey(), entry.getValue());
        device.sendBroadcast(push);
        return true;
    }
}
