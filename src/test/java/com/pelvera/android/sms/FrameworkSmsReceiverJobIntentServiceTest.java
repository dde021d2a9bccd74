package com.pelvera.android.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.pelvera.android.framework.xoneApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;

/**
 * An incoming SMS (two parts) is decoded against the commands set for the demo app: the matching
 * command stores it in a table, shows a notification and runs the company's script node with
 * sender and text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DemoApp.App.class)
public class FrameworkSmsReceiverJobIntentServiceTest {
    private static final String NODE = "<onsmsreceived><action name=\"runscript\"><script language=\"javascript\">"
            + "appData.setGlobalMacro('##SMS##', arg0 + '|' + arg1);"
            + "</script></action></onsmsreceived>";

    private xoneApp app;
    private XoneApplication appData;
    private File db;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        appData = DemoApp.load(DemoApp.mappingsWith(NODE),
                "CREATE TABLE gen_recsms (ID INTEGER PRIMARY KEY, ROWID TEXT, TEXTO TEXT, REMITENTE TEXT, FECHA TEXT, ACTUALIZADO INTEGER)");
        db = new File(app.getExecutionPath(), "bd/gestion.db");
        assertTrue(appData.LogonUser("admin", "", "") != null);
    }

    @After
    public void close() throws Exception {
        DemoApp.close(appData);
    }

    /** GSM SMS-DELIVER PDU from +34600111222, text in UCS-2. */
    private static byte[] pdu(String sText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x00, 0x04, 0x0B, (byte) 0x91, 0x43, 0x06, 0x10, 0x11, 0x22, (byte) 0xF2, 0x00, 0x08,
                0x62, 0x21, 0x41, 0x21, 0x43, 0x00, 0x00}, 0, 19);
        byte[] text = sText.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Test
    public void smsIsParsedAndDispatched() throws Exception {
        app.getSharedPreferences(FrameworkSmsUtils.SMS_APP_SHARE_NAME, Context.MODE_PRIVATE).edit()
                .putString("appname", "demo")
                .putString("appname.demo.connstring", db.getAbsolutePath())
                .putString("appname.demo.command.0", "sender('+34999');insert")
                .putString("appname.demo.command.1", "contains*('ALARM');insert('gen_recsms');notify('Alarm','Check the boiler');execute('onsmsreceived')")
                .commit();
        FrameworkSmsReceiverJobIntentService service = Robolectric.buildService(FrameworkSmsReceiverJobIntentService.class).create().get();

        // Which commands match: "*" marks a command whose SMS is not kept.
        assertEquals(1, FrameworkSmsDecoder.isCommand(app, "+34600111222", "ALARM boiler"));
        assertEquals(2, FrameworkSmsDecoder.isCommand(app, "+34999", "Hello"));
        assertEquals(0, FrameworkSmsDecoder.isCommand(app, "+34600111222", "Hello"));

        service.onHandleWork(new Intent().putExtra("pdus", new Object[]{pdu("Hello")}));
        assertNull(appData.GetGlobalMacro("##SMS##"));

        // The system's broadcast reaches the receiver, which queues the decoding job; the job
        // scheduler only runs services that require its bind permission.
        Intent sms = new Intent(FrameworkSmsUtils.ACTION_SMS_RECEIVED).putExtra("pdus", new Object[]{pdu("ALARM boiler "), pdu("pressure low")});
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(R.id.sms_receiver_service_id));
        assertEquals("android.permission.BIND_JOB_SERVICE",
                app.getPackageManager().getServiceInfo(new ComponentName(app, FrameworkSmsReceiverJobIntentService.class), 0).permission);
        service.onHandleWork(sms);
        assertEquals("+34600111222|ALARM boiler pressure low", appData.GetGlobalMacro("##SMS##"));
        try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = sql.rawQuery("SELECT TEXTO, REMITENTE, ACTUALIZADO FROM gen_recsms", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("ALARM boiler pressure low|+34600111222|1", c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        }
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(FrameworkSmsUtils.SMS_REC_ID);
        assertEquals("Alarm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Check the boiler", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
