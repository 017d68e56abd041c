/*
 * Checks two notification services under Robolectric. NotificationIntentService must forward its
 * intent to another app's bound notification service even when the intent arrives before the bind
 * connects. The SUP broadcast must start SupNotificationIntentService with its message id and a
 * wake lock id extra.
 */
package com.garsaza.SecondPhoneText.services;

import static com.garsaza.SecondPhoneText.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;

import com.garsaza.SecondPhoneText.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.install();
    }

    @Test
    public void notificationIntentsGoToTheMessagingManagersNotificationService() throws Exception {
        final List<String> cancelled = new ArrayList<String>();
        // The fake bound service reads an Intent from each transaction's parcel and records its
        // action, so it expects the intent to be the parcel's first value.
        Binder managerService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                cancelled.add(Intent.CREATOR.createFromParcel(data).getAction());
                return true;
            }
        };
        // Binding to this component name now connects to managerService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.sdmmllc.superdupermessagingmanager",
                "com.sdmmllc.superdupersmsmanager.services.NotificationService"), managerService);
        final NotificationIntentService service = Robolectric.buildService(NotificationIntentService.class).create().get();
        // The first intent arrives on the service's worker thread before the bind has connected.
        Thread worker = new Thread(() -> service.onHandleIntent(new Intent(NotificationIntentService.NOTIFICATION_ACTION)));
        worker.start();
        // The worker may block until the bind connects, and that callback runs on the main looper.
        // The test therefore keeps idling the looper until the worker thread ends.
        while (worker.isAlive()) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(NotificationIntentService.NOTIFICATION_ACTION, cancelled.get(0));
    }

    @Test
    public void supBroadcastReachesItsServiceWithTheMessageId() throws Exception {
        Intent sup = new Intent(SupNotificationIntentService.SUP_ACTION).putExtra("msg_id", 42L);
        // Sent as an ordered broadcast.
        app.sendOrderedBroadcast(sup, null);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SupNotificationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(42L, started.getLongExtra("msg_id", 0));
        Robolectric.buildService(SupNotificationIntentService.class, started).create().get().onHandleIntent(started);
        // The wake lock id extra shows the service was started through a wakeful path.
        assertTrue(started.hasExtra("android.support.content.wakelockid"));
    }
}
