package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.pelvera.data.TransportMode;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.replicator.data.ReplicatorFilesPriority;
import com.pelvera.replicator.protocol.RplCommand;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import replicaserver.ReplicaServer;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

/**
 * The replicator service's cycle for the example app (examples/demo), whose license.ini has no
 * licence number, and its stop request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplicatorIntentServiceTest {
    private static final String STOP = "com.pelvera.android.framework.replica.stop";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ReplicaServer server;
    private XoneApplication app;

    @After
    public void close() throws Exception {
        AppDescriptor.deleteAll(context);
        if (app != null)
            DemoApp.close(app);
        if (server != null)
            server.stop();
    }

    private AlarmManager alarms() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private ReplicatorIntentService handle(Intent intent) {
        ReplicatorIntentService service = Robolectric.setupService(ReplicatorIntentService.class);
        service.onHandleIntent(intent);
        return service;
    }

    @Test
    public void stopRequestCancelsTheScheduledCycleAndRunsNone() {
        // The next cycle as the service schedules it: request code 0, the app name as an extra.
        Intent next = new Intent(context, ReplicatorIntentService.class)
                .putExtra("com.pelvera.android.framework.appname", "demo");
        alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000,
                PendingIntent.getService(context, 0, next, PendingIntent.FLAG_ONE_SHOT));
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

        // What Utils.stopReplicator sends when the service may only start in the foreground
        ReplicatorIntentService service = handle(new Intent(STOP).setClass(context, ReplicatorIntentService.class)
                .putExtra("com.pelvera.android.replicator.source", "Framework")
                .putExtra("isForegroundService", true));

        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // Such a start must still reach startForeground, or the system ends the app
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Insert, update and delete through the data runtime are queued in master_replica_queue. The
     * app's settings point at the local server, but without a licence number no descriptor is
     * made: the cycle contacts nothing, schedules nothing and leaves the queue as it was.
     */
    @Test
    public void unlicensedAppQueuesItsChangesButIsNotReplicated() throws Exception {
        openDemo();

        XoneDataCollection clientes = app.GetCollection("Clientes");
        XoneDataObject obj = clientes.CreateObject();
        obj.put("NOMBRE", "Replicated customer");
        assertTrue(obj.Save());
        String rowId = obj.GetRawStringField("ROWID");
        obj.put("TELEFONO", "555 0199");
        assertTrue(obj.Save());
        assertTrue(clientes.DeleteItem(obj));
        String queued = "1,3,2";
        assertEquals(queued, queue(rowId));

        handle(new Intent(context, ReplicatorIntentService.class)
                .putExtra("com.pelvera.android.framework.appname", "demo"));

        assertNull(AppDescriptor.get(context, "demo"));
        assertTrue(AppDescriptor.getAll().isEmpty());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertTrue(server.getStore().getOperations().isEmpty());
        assertEquals(queued, queue(rowId));
    }

    /**
     * Behind the licence check: the descriptor that AppDescriptor's constructor makes after it,
     * from the same license.ini (no logon keys there), and an identity of the test's own. The
     * cycle logs on with the default keys, sends the local insert and applies the server's.
     */
    @Test
    public void cycleBehindTheLicenceCheckLogsOnWithTheDefaultKeys() throws Exception {
        openDemo();
        XoneDataObject obj = app.GetCollection("Clientes").CreateObject();
        obj.put("NOMBRE", "Sent up");
        assertTrue(obj.Save());
        server.getStore().addServerOperation("INSERT INTO gen_clientes (ROWID, NOMBRE) VALUES ('0-0-1-SERVERROW', 'Sent down')", new HashMap<>());

        File folder = new File(app.getAppPath());
        File license = new File(folder, "license.ini");
        IniFileHandler ini = new IniFileHandler(license);
        AppDescriptor descriptor = (AppDescriptor) ReflectionHelpers.<sun.misc.Unsafe>getStaticField(sun.misc.Unsafe.class, "theUnsafe")
                .allocateInstance(AppDescriptor.class);
        Object[] values = {"context", context, "fAppFolder", folder, "fLicense", license, "nLicenseLastModified", license.lastModified(),
                "nLicenseLength", license.length(), "sAppName", "demo", "sLicense", "test-device", "sReplicaAddress", new String[] {ini.getValue("ServerADDR")},
                "nReplicaPort", Integer.parseInt(ini.getValue("Port")), "nTimeout", 5, "transportMode", TransportMode.Tcp, "nBatch", 100, "bSupportBatch", true,
                "nMaxCacheOpers", 1000, "sConnString", new File(folder, app.getDataBasePath()).getPath(), "sCharset", "Cp1252",
                "replicatorFilesPriority", ReplicatorFilesPriority.Undefined, "restrictions", new ReplicaRestrictions(folder.getPath()),
                "bySessionId", new byte[RplCommand.SID_SIZE], "lstOperIds", new LinkedHashSet<String>(),
                "sPassPhrase", StringUtils.SafeToString(ini.getValue("PassPhrase"), "PASSPHRASE_PLACEHOLDER"),
                "bySalt", StringUtils.SafeToByteArray(ini.getValue("Salt"), "SALT_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16),
                "byIsv", StringUtils.SafeToByteArray(ini.getValue("ISV"), "ISV_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16),
                "sLogonKey", StringUtils.SafeToString(ini.getValue("LogonKey"), "LOGON_KEY_PLACEHOLDER")};
        for (int i = 0; i < values.length; i += 2)
            ReflectionHelpers.setField(descriptor, (String) values[i], values[i + 1]);
        ReflectionHelpers.<Map<String, AppDescriptor>>getStaticField(AppDescriptor.class, "mapApps").put("demo", descriptor);

        handle(new Intent(context, ReplicatorIntentService.class).putExtra("com.pelvera.android.framework.appname", "demo"));

        assertEquals(2, server.getStore().getOperations().size());
        assertEquals("", queue(obj.GetRawStringField("ROWID")));
        assertNotNull(app.GetCollection("Clientes").get("NOMBRE", "Sent down"));
    }

    /**
     * Two apps behind the licence check: the cycle for all apps leaves each app's next cycle
     * pending with its own name, and a stop from a new process (no descriptor loaded) cancels both.
     */
    @Test
    public void eachAppKeepsItsOwnNextCycleUntilTheStop() throws Exception {
        startServer();
        register("demo");
        register("demo2");

        handle(new Intent(context, ReplicatorIntentService.class));

        Set<String> apps = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms())
            apps.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("com.pelvera.android.framework.appname"));
        assertEquals(new HashSet<>(Arrays.asList("demo", "demo2")), apps);
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());

        ReflectionHelpers.<Map<String, AppDescriptor>>getStaticField(AppDescriptor.class, "mapApps").clear();
        handle(new Intent(STOP).setClass(context, ReplicatorIntentService.class));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    /**
     * A mapped field whose Rl row names a field other than ID: the server sends the company's
     * ROWID, and the user row gets that company's CODIGO.
     */
    @Test
    public void mappedFieldTakesTheCustomMapField() throws Exception {
        startServer();
        register("maps");
        String company = "0-0-1-EMPRESA0000000000000000000001";
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(context.getApplicationInfo().dataDir, "app_maps/bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("ALTER TABLE gen_empresas ADD COLUMN CODIGO INTEGER");
        db.execSQL("UPDATE gen_empresas SET CODIGO = 4321");
        db.execSQL("INSERT INTO Rl VALUES (1, 'gen_usuarios', 'IDEMPRESA', 'gen_empresas', 'CODIGO')");
        db.close();
        Map<String, String> mappings = new HashMap<>();
        mappings.put("IDEMPRESA", company);
        server.getStore().addServerOperation("INSERT INTO gen_usuarios (ROWID, LOGIN, IDEMPRESA) VALUES ('0-0-1-SERVERUSER', 'ana', '" + company + "')", mappings);

        handle(new Intent(context, ReplicatorIntentService.class).putExtra("com.pelvera.android.framework.appname", "maps"));

        db = SQLiteDatabase.openDatabase(new File(context.getApplicationInfo().dataDir, "app_maps/bd/gestion.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT IDEMPRESA FROM gen_usuarios WHERE ROWID = '0-0-1-SERVERUSER'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(4321, c.getInt(0));
        } finally {
            db.close();
        }
    }

    /** The descriptor AppDescriptor's constructor makes after the licence check, for a copy of the demo app in app_<name> on the local server. */
    private void register(String sName) throws Exception {
        File folder = new File(DemoApp.copy(new File(context.getApplicationInfo().dataDir, "app_" + sName)));
        AppDescriptor descriptor = (AppDescriptor) ReflectionHelpers.<sun.misc.Unsafe>getStaticField(sun.misc.Unsafe.class, "theUnsafe")
                .allocateInstance(AppDescriptor.class);
        File license = new File(folder, "license.ini");
        Object[] values = {"context", context, "fAppFolder", folder, "fLicense", license, "nLicenseLastModified", license.lastModified(),
                "nLicenseLength", license.length(), "sAppName", sName, "sLicense", "test-device", "sReplicaAddress", new String[] {"127.0.0.1"},
                "nReplicaPort", server.getTcpPort(), "nTimeout", 5, "nReplicaFrequency", 300000, "transportMode", TransportMode.Tcp, "nBatch", 100,
                "bSupportBatch", true, "nMaxCacheOpers", 1000, "sConnString", new File(folder, "bd/gestion.db").getPath(), "sCharset", "Cp1252",
                "replicatorFilesPriority", ReplicatorFilesPriority.Undefined, "restrictions", new ReplicaRestrictions(folder.getPath()),
                "bySessionId", new byte[RplCommand.SID_SIZE], "lstOperIds", new LinkedHashSet<String>(), "sPassPhrase", "PASSPHRASE_PLACEHOLDER",
                "bySalt", StringUtils.SafeToByteArray(null, "SALT_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16),
                "byIsv", StringUtils.SafeToByteArray(null, "ISV_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16),
                "sLogonKey", "LOGON_KEY_PLACEHOLDER"};
        for (int i = 0; i < values.length; i += 2)
            ReflectionHelpers.setField(descriptor, (String) values[i], values[i + 1]);
        ReflectionHelpers.<Map<String, AppDescriptor>>getStaticField(AppDescriptor.class, "mapApps").put(sName, descriptor);
    }

    /** The local replica server, started with no descriptor left from other tests. */
    private void startServer() throws Exception {
        AppDescriptor.deleteAll(context);
        server = new ReplicaServer(0, tmp.newFolder("server"));
        server.start();
    }

    /** The example app in its folder, its license.ini pointing at the local server (no descriptor left from other tests). */
    private void openDemo() throws Exception {
        startServer();
        app = new XoneApplication(null, context, null);
        app.setAppPath(DemoApp.copy(new File(context.getApplicationInfo().dataDir, "app_demo")));
        Files.write(new File(app.getAppPath(), "license.ini").toPath(),
                ("\nServerADDR=127.0.0.1\nPort=" + server.getTcpPort() + "\nTimeout=5\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        DemoApp.open(app);
    }

    /** Operation codes queued for the row, oldest first. */
    private String queue(String rowId) throws Exception {
        StringBuilder sb = new StringBuilder();
        ResultSet rs = app.GetConnection().CreateRecordset("SELECT OPER FROM master_replica_queue WHERE ROWID = '" + rowId + "' ORDER BY ID");
        try {
            while (rs.next())
                sb.append(sb.length() == 0 ? "" : ",").append(rs.getInt("OPER"));
        } finally {
            rs.close();
        }
        return sb.toString();
    }
}
