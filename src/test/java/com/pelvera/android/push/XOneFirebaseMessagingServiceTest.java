package com.pelvera.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evernote.android.job.JobConfig;
import com.google.firebase.messaging.RemoteMessage;
import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import xone.runtime.core.XoneApplication;

/**
 * A push from the push server, received by the Firebase service while the demo app runs, is shown
 * as a notification and handed to the company's "onpushreceived" script node.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = XOneFirebaseMessagingServiceTest.App.class)
public class XOneFirebaseMessagingServiceTest {
    /** android-job's services are missing from the test manifest. */
    public static class App extends xoneApp {
        @Override public void onCreate() { JobConfig.setForceAllowApi14(true); super.onCreate(); }
    }

    private static final String NODE = "<onpushreceived><action name=\"runscript\"><script language=\"javascript\">"
            + "appData.setGlobalMacro('##PUSH##', arg0.order + '|' + arg0.app_name);"
            + "</script></action></onpushreceived>";

    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // scripts run interpreted
        for (Field cached : new Field[]{XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) { // as in a new process
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath());
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        assertEquals(0, appData.InitMasterData(new File(exec, "license.ini")));
        String sMappings = new String(Files.readAllBytes(new File("examples/demo/mappings.xml").toPath()), StandardCharsets.UTF_8)
                .replace("progid=\"GSSEmpresa.CEmpresa\">", "progid=\"GSSEmpresa.CEmpresa\">" + NODE);
        appData.LoadConfigFile(exec.getAbsolutePath(), null, new ByteArrayInputStream(sMappings.getBytes(StandardCharsets.UTF_8)), false, 1);
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
        assertTrue(appData.LogonUser("admin", "", "") != null);
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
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
