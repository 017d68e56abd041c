package com.garsaza.SecondPhoneText.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.sdmmllc.superdupersmsmanager.sdk.SDSmsNotificationServiceConnection;

/**
 * Passes each intent to the external messaging manager's NotificationService, which cancels the
 * matching notification.
 */
public class NotificationIntentService extends IntentService {
    /**
     * Identifier for the log tag
     */
    public static final String TAG = "NotificationIntentService";

    /**
     * Unique action for the service
     */
    public static final String NOTIFICATION_ACTION = "com.garsaza.SecondPhoneText.NotificationIntent";

    private boolean bound = false;

    /** Time, in ms, that the first intent gives the bind to connect. */
    static final long BIND_WAIT = 1000;

    private SDSmsNotificationServiceConnection connection;

    public NotificationIntentService() {
        super("NotificationIntentService");

        Log.i(TAG, "starting NotificationIntentService...");

    }

    /**
     * A method to bind to the SuperDuperSmsManger library in order to communicate
     * 
     * @return true if the binding was sucessful, otherwise false
     */
    private boolean bindRequest() {
        connection = new SDSmsNotificationServiceConnection();

        Intent intent = new Intent();
        intent.setClassName("com.sdmmllc.superdupermessagingmanager",
                "com.sdmmllc.superdupersmsmanager.services.NotificationService");

        return bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Binds lazily. bindService returning true only means the bind has started, so the
        // connection may not be usable on the first intent.
        if (!bound || connection == null)
            bound = bindRequest();

        if (bound) {
            try {
                connection.cancelNotification(intent);
            } catch (NullPointerException e) {
                if (!bound || connection == null)
                    bound = bindRequest();
                // The bind connects on the main thread; this worker waits for it before the retry
                try {
                    Thread.sleep(BIND_WAIT);
                } catch (InterruptedException ie) {
                }

                if (bound) {
                    try {
                        connection.cancelNotification(intent);
                    } catch (NullPointerException e1) {

                    } catch (RemoteException e1) {

                        e1.printStackTrace();
                    }
                }
            } catch (RemoteException e) {

                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "Failed to bind to NotificationService");
        }
    }

    @Override
    public void onDestroy() {
        if (bound) unbindService(connection);
        super.onDestroy();
    }
    

}
