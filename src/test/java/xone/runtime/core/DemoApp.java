package xone.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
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

    /**
     * Loads the demo app into the framework's application (xoneApp) as a new debuggable process
     * does: scripts run interpreted (no dex compiler on the JVM), and no Rhino context factory or
     * app context is cached for an earlier test's app.
     */
    public static XoneApplication load() throws Exception {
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
        copy(new File(app.getExecutionPath()));
        return open((XoneApplication) app.appData());
    }

    /** Copies the demo app's files into the app folder; gives the folder's path as apps keep it. */
    public static String copy(File appDir) throws Exception {
        new File(appDir, "bd").mkdirs();
        for (String sName : new String[] {"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", sName).toPath(), new File(appDir, sName).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return appDir.getAbsolutePath() + "/";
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

    public static void close(XoneApplication app) throws Exception {
        app.TerminateApp();
        DriverManager.disposeConnection(new File(app.getAppPath(), "bd/gestion.db"));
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
