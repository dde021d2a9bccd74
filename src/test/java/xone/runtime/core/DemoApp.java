package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import com.evernote.android.job.JobConfig;
import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import xone.utils.IniFileHandler;

/**
 * The example app (examples/demo) loaded the way the framework's load tasks do
 * (NormalLoadAppAsyncTask, LoadMappingsCallable, LoadDatabaseCallable): licence and master data,
 * mappings, then the SQLite database with the "gen" prefix. Shared by the tests of the runtime.
 */
public final class DemoApp {
    private DemoApp() {
    }

    /** The framework's application for tests that start android-job, whose services are missing from the test manifest. */
    public static class App extends xoneApp {
        @Override public void onCreate() { JobConfig.setForceAllowApi14(true); super.onCreate(); }
    }

    /**
     * Loads the demo app into the framework's application (xoneApp) as a new debuggable process
     * does: scripts run interpreted (no dex compiler on the JVM), and no Rhino context factory or
     * app context is cached for an earlier test's app.
     */
    public static XoneApplication load() throws Exception {
        return load(null);
    }

    /** The demo app with t5/mappings.xml (agendas, calendars, maps) and the tables of t5/tables.sql. */
    public static XoneApplication loadT5() throws Exception {
        return load(resource("/t5/mappings.xml"), resource("/t5/tables.sql").split(";\\s*\n"));
    }

    /** The demo app with the mappings given (null: its own), the SQL run on its database before it opens. */
    public static XoneApplication load(String sMappings, String... sql) throws Exception {
        xoneApp app = (xoneApp) RuntimeEnvironment.getApplication();
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (Field cached : new Field[] {XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
        app.initAllApp();
        app.setAppName("demo");
        String sPath = copy(new File(app.getExecutionPath()));
        if (sMappings != null)
            Files.write(Paths.get(sPath, "mappings.xml"), sMappings.getBytes(StandardCharsets.UTF_8));
        if (sql.length > 0)
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(sPath + "bd/gestion.db", null, SQLiteDatabase.OPEN_READWRITE)) {
                for (String sStatement : sql)
                    db.execSQL(sStatement);
            }
        return open((XoneApplication) app.appData());
    }

    /** The demo app's mappings with the node added to its company (GSSEmpresa.CEmpresa), as event nodes are given. */
    public static String mappingsWith(String sNode) throws Exception {
        String sCompany = "progid=\"GSSEmpresa.CEmpresa\">";
        return new String(Files.readAllBytes(Paths.get("examples/demo/mappings.xml")), StandardCharsets.UTF_8).replace(sCompany, sCompany + sNode);
    }

    private static String resource(String sName) throws Exception {
        try (InputStream in = DemoApp.class.getResourceAsStream(sName)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Copies the demo app's files into the app folder; gives the folder's path as apps keep it. */
    public static String copy(File appDir) throws Exception {
        new File(appDir, "bd").mkdirs();
        for (String sName : new String[] {"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", sName).toPath(), new File(appDir, sName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return appDir.getAbsolutePath() + "/";
    }

    /** A new app on a copy of the demo app in the folder, opened. */
    public static XoneApplication open(File appDir) throws Exception {
        XoneApplication app = new XoneApplication(null, RuntimeEnvironment.getApplication(), null);
        app.setAppPath(copy(appDir));
        return open(app);
    }

    /** Master data, mappings and database of the app copied to the app's path. */
    public static XoneApplication open(XoneApplication app) throws Exception {
        String sPath = app.getAppPath();
        app.setDatemask("ymd");
        assertEquals(0, app.InitMasterData(new IniFileHandler(new File(sPath, "license.ini"))));
        try (InputStream in = new FileInputStream(new File(sPath, "mappings.xml"))) {
            assertNotNull(app.LoadConfigFile(sPath, null, in, false, 1));
        }
        app.setObjectPrefix("gen");
        File db = new File(sPath, app.getDataBasePath());
        assertTrue(db.isFile());
        assertTrue(app.Initialize("sqlite:" + db.getAbsolutePath()));
        return app;
    }

    /** The connection of a <connection> node loaded as mappings load it, into a new app (named, if given) at the folder. */
    public static XoneConnectionData connect(File dir, String sAppName, String sNode) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        XoneApplication app = new XoneApplication(null, ctx, null);
        if (sAppName != null)
            app.setApplicationName(sAppName);
        app.setAppPath(dir.getAbsolutePath() + "/");
        XmlDocument doc = XmlDocument.getInstance();
        doc.Deserialize(ctx, null, new ByteArrayInputStream(sNode.getBytes(StandardCharsets.UTF_8)), true);
        XmlNode node = doc.getRootNode();
        assertTrue(app.LoadConnection(node));
        return app.GetConnection(node.getAttrValue("name"));
    }

    public static void close(XoneApplication app) throws Exception {
        stopViewDispatchers();
        app.TerminateApp();
        DriverManager.disposeConnection(new File(app.getAppPath(), "bd/gestion.db"));
    }

    /** Stops the edit views' view-building threads, so that no later test gets a left view's actions. */
    public static void stopViewDispatchers() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof com.pelvera.android.framework.hypermedia.ViewDispatcher) {
                ((com.pelvera.android.framework.hypermedia.ViewDispatcher) thread).CancelThread();
                thread.interrupt();
            }
        }
    }

    /** Runs a script as the app does, with the given name/value pairs as its parameters. */
    public static Object run(XoneApplication app, String sLanguage, String sCode, Object... params) throws Exception {
        ScriptContext ctx = new ScriptContext((XoneDataObject) null);
        for (int i = 0; i < params.length; i += 2)
            ctx.AddParam((String) params[i], params[i + 1]);
        return app.RunScript("test", sLanguage, sCode, ctx);
    }

    /** A JavaScript that must fail with an error of the type, whose message holds the text if given. */
    public static void expect(XoneApplication app, Class<? extends Throwable> type, String text, String sCode) throws Exception {
        try {
            run(app, "javascript", sCode);
            fail("no error from " + sCode);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e) && (text == null || e.getMessage().contains(text)));
        }
    }
}
