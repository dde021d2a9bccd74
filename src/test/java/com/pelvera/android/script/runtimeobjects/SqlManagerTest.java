package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import xone.runtime.core.ScriptContext;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;

/**
 * The script object SqlManager on the demo app's own database (bd/gestion.db), checked with
 * Android's SQLiteDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlManagerTest {
    private xoneApp app;
    private XoneApplication appData;

    @Before
    public void loadDemoApp() throws Exception {
        app = (xoneApp) RuntimeEnvironment.getApplication();
        // A debuggable build runs scripts interpreted (no dex compiler on the JVM). As in a new
        // process, no Rhino context factory or app context cached for an earlier app.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        for (Field cached : new Field[]{XOneJavascript.class.getDeclaredField("xoneContextFactory"),
                com.pelvera.android.utils.Utils.class.getDeclaredField("appContext")}) {
            cached.setAccessible(true);
            cached.set(null, null);
        }
        XOneJavascript.reset();
        app.initAllApp();
        app.setAppName("demo");
        File exec = new File(app.getExecutionPath());
        new File(exec, "bd").mkdirs();
        for (String name : new String[]{"license.ini", "app.ini", "mappings.xml", "bd/gestion.db"})
            Files.copy(new File("examples/demo", name).toPath(), new File(exec, name).toPath());
        appData = (XoneApplication) app.appData();
        appData.setDatemask("ymd");
        try (InputStream in = new FileInputStream(new File(exec, "license.ini"))) {
            assertEquals(0, appData.InitMasterData(in));
        }
        try (InputStream in = new FileInputStream(new File(exec, "mappings.xml"))) {
            appData.LoadConfigFile(exec.getAbsolutePath(), null, in, false, 1);
        }
        appData.setObjectPrefix("gen");
        assertTrue(appData.Initialize("sqlite:" + new File(exec, appData.getDataBasePath()).getAbsolutePath()));
    }

    @After
    public void close() throws Exception {
        appData.TerminateApp();
        DriverManager.disposeConnection(new File(app.getExecutionPath(), "bd/gestion.db"));
    }

    private Object run(String code) throws Exception {
        return appData.RunScript("test", "javascript", code, new ScriptContext((XoneDataObject) null));
    }

    private String phoneOwner(String phone) {
        File db = new File(app.getExecutionPath(), "bd/gestion.db");
        SQLiteDatabase check = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = check.rawQuery("SELECT NOMBRE, SALDO FROM gen_clientes WHERE TELEFONO = ?", new String[]{phone})) {
            return c.moveToFirst() ? c.getString(0) + "|" + c.getDouble(1) : null;
        } finally {
            check.close();
        }
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesRows() throws Exception {
        Object result = run("var db = createObject('SqlManager').openDatabase({databasePath: 'gestion.db'});\n"
                + "var id = db.insert({tableName: 'gen_clientes', fields: {NOMBRE: 'Script customer', TELEFONO: '555 0199'}});\n"
                + "var n = db.update({tableName: 'gen_clientes', whereClause: 'ID = ?', whereArguments: [String(id)], fields: {SALDO: 42.5}});\n"
                + "var c = db.doRawQuery('SELECT NOMBRE, SALDO FROM gen_clientes WHERE ID > ? ORDER BY ID', '0');\n"
                + "c.moveToLast();\n"
                + "var r = [id, n, c.getCount(), c.getString('NOMBRE'), c.getDouble('SALDO')];\n"
                + "c.close(); db.close(); r.join('|');");
        assertEquals("3|1|3|Script customer|42.5", String.valueOf(result));
        assertEquals("Script customer|42.5", phoneOwner("555 0199"));

        assertEquals("1", String.valueOf(run("var db = createObject('SqlManager').openDatabase({databasePath: 'gestion.db'});\n"
                + "var n = db.delete({tableName: 'gen_clientes', whereClause: 'TELEFONO = ?', whereArguments: ['555 0199']});\n"
                + "db.close(); n;")));
        assertEquals(null, phoneOwner("555 0199"));
    }

    @Test
    public void refusesUnopenedDatabasesAndBadOptions() throws Exception {
        expect(IllegalStateException.class, "not open yet", "createObject('SqlManager').doRawQuery('SELECT 1');");
        expect(IllegalArgumentException.class, "WAL", "createObject('SqlManager').openDatabase({databasePath: 'gestion.db', readOnly: true});");
        expect(IllegalArgumentException.class, "doesn't exist", "createObject('SqlManager').openDatabase({databasePath: 'none.db', enableWal: false});");
        expect(IllegalArgumentException.class, "Table name is empty",
                "createObject('SqlManager').openDatabase({databasePath: 'gestion.db'}).insert({fields: {NOMBRE: 'x'}});");
        expect(IllegalArgumentException.class, null,
                "createObject('SqlManager').openDatabase({databasePath: 'gestion.db'}).doRawQuery();");
        // A failing statement in a batch rolls back the ones before it.
        expect(RuntimeException.class, null, "createObject('SqlManager').openDatabase({databasePath: 'gestion.db'})"
                + ".doBatchRawQueries([\"UPDATE gen_clientes SET TELEFONO = '000'\", 'UPDATE no_table SET x = 1']);");
        assertEquals("First customer|120.5", phoneOwner("555 0101"));
    }

    private void expect(Class<? extends Throwable> type, String text, String code) throws Exception {
        try {
            run(code);
            fail("no error from " + code);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e) && (text == null || e.getMessage().contains(text)));
        }
    }
}
