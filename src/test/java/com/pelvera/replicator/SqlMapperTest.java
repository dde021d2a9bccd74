package com.pelvera.replicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.replicator.data.TableMapping;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The field mappings (table Rl) the replicator resolves mapped fields with: each row links a field
 * to the table and field whose ROWID travels in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SqlMapperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dbFile;

    @After
    public void dispose() {
        DriverManager.disposeConnection(dbFile);
    }

    @Test
    public void readsTheMappingsAndNamesTheFaultyRow() throws Exception {
        dbFile = new File(tmp.getRoot(), "gestion.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE gen_empresas (ID INTEGER PRIMARY KEY, ROWID TEXT, IDPADRE INTEGER)");
        db.execSQL("CREATE TABLE gen_usuarios (ID INTEGER PRIMARY KEY, ROWID TEXT, IDEMPRESA INTEGER)");
        db.execSQL("CREATE TABLE Rl (ID INTEGER PRIMARY KEY, T1 TEXT, F1 TEXT, T2 TEXT, F2 TEXT)");
        db.execSQL("INSERT INTO Rl VALUES (2, 'gen_usuarios', 'IDEMPRESA', 'gen_empresas', 'ID')");
        db.execSQL("INSERT INTO Rl VALUES (5, 'GEN_EMPRESAS', 'IDPADRE', 'gen_empresas', 'ID')");
        db.close();
        SqliteConnection con = DriverManager.getConnection("sqlite:" + dbFile.getPath());

        SqlMapper mapper = new SqlMapper("ROWID");
        assertTrue(mapper.Initialize(con, true));
        TableMapping usuarios = mapper.GetTableMapping("Gen_Usuarios");
        assertEquals("gen_empresas", usuarios.GetMapTable("IDEMPRESA"));
        assertEquals("ID", usuarios.GetMapField("IDEMPRESA"));
        assertEquals("gen_empresas", mapper.GetTableMapping("gen_empresas").GetMapTable("IDPADRE"));
        assertNull(mapper.GetTableMapping("gen_clientes"));

        // A row without its target field, or naming a field the table lacks, stops the reading
        con.execute("INSERT INTO Rl VALUES (7, 'gen_usuarios', 'IDJEFE', 'gen_usuarios', '')");
        assertFails(con, false, "Registro 7 del RL. Falta F2.");
        con.execute("UPDATE Rl SET F2 = 'ID' WHERE ID = 7");
        assertFails(con, true, "Registro 7 del RL. La combinación gen_usuarios.IDJEFE no es del todo correcta.");
        con.close();
    }

    private static void assertFails(SqliteConnection con, boolean validate, String message) {
        try {
            new SqlMapper("ROWID").Initialize(con, validate);
            fail("faulty Rl row accepted");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
