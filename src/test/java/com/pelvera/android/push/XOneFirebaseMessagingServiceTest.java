package com.pelvera.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * A push from the push server, received by the Firebase service while the demo app runs, is shown
 * as a notification and handed to the company's "onpushreceived" script node.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DemoApp.App.class)
public class XOneFirebaseMessagingServiceTest {
    private static final String NODE = "<onpushreceived><action name=\"runscript\"><script language=\"javascript\">"
            + "appData.setGlobalMacro('##PUSH##', arg0.order + '|' + arg0.app_name);"
            + "</script></action></onpushreceived>";

    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.load(DemoApp.mappingsWith(NODE));
        assertTrue(appData.LogonUser("admin", "", "") != null);
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    private static void receive(XOneFirebaseMessagingService service, String... keyValues) throws InterruptedException {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2)
            data.putString(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        // Push nodes run one at a time on the serial executor: this marks the end of the queue.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void pushShowsANotificationAndRunsTheScriptNode() throws Exception {
        XOneFirebaseMessagingService service = Robolectric.buildService(XOneFirebaseMessagingService.class).create().get();
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

        // Messages of other sources do nothing here.
        receive(service, "source", "gcm", "notification_title", "Ignored", "app_name", "demo", "order", "1");
        assertEquals(0, notifications.size());
        assertNull(appData.GetGlobalMacro("##PUSH##"));

        receive(service, "source", "push_server", "notification_title", "New order", "message", "Order 7 is ready",
                "notification_id", "42", "app_name", "demo", "order", "7");
        Notification notification = notifications.getNotification(42);
        assertEquals("New order", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Order 7 is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("7|demo", appData.GetGlobalMacro("##PUSH##"));

        // No title and no message: no notification, but the node still runs.
        receive(service, "source", "push_server", "app_name", "demo", "order", "8");
        assertEquals(1, notifications.size());
        assertEquals("8|demo", appData.GetGlobalMacro("##PUSH##"));
    }
}
