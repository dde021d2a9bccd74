package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The script object SqlManager on the demo app's own database (bd/gestion.db), checked with
 * Android's SQLiteDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class SqlManagerTest extends DemoAppScripts {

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

    @Test
    public void readsLongsAndDropsTheIndexesScriptsCreated() throws Exception {
        assertEquals("5000000000|0|1", String.valueOf(run("var db = createObject('SqlManager').openDatabase({databasePath: 'gestion.db'});\n"
                + "db.doBatchRawQueries(['CREATE TABLE t_codes (CODE TEXT PRIMARY KEY, NAME TEXT UNIQUE, BIG INTEGER)',\n"
                + "  'CREATE INDEX ix_codes_big ON t_codes (BIG)', \"INSERT INTO t_codes VALUES ('A', 'Alpha', 5000000000)\"]);\n"
                + "var c = db.doRawQuery('SELECT BIG FROM t_codes'); c.moveToFirst(); var big = c.getLong('BIG'); c.close();\n"
                + "db.dropAllIndexes();\n"
                + "c = db.doRawQuery(\"SELECT name FROM sqlite_master WHERE name = 'ix_codes_big'\"); var left = c.getCount(); c.close();\n"
                + "c = db.doRawQuery(\"SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = 't_codes'\"); var auto = c.getCount(); c.close();\n"
                + "db.close(); [big, left, auto > 0 ? 1 : 0].join('|');")));
    }
}
