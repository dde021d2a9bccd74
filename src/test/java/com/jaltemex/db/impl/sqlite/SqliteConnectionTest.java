package com.jaltemex.db.impl.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SqliteConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dbFile;

    @Before
    public void createDatabase() throws Exception {
        dbFile = new File(tmp.getRoot(), "gestion.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE gen_items (ID INTEGER PRIMARY KEY AUTOINCREMENT, ROWID TEXT, NAME TEXT, QTY INTEGER, PRICE REAL)");
        db.execSQL("INSERT INTO gen_items (ROWID, NAME, QTY, PRICE) VALUES ('R1', 'Bolt', 10, 0.25)");
        db.close();
    }

    @After
    public void dispose() {
        DriverManager.disposeConnection(dbFile);
    }

    @Test
    public void queriesWritesAndReportsErrors() throws Exception {
        SqliteConnection conn = DriverManager.getConnection("sqlite:" + dbFile.getPath());
        // One cached connection per file, counted per user.
        assertSame(conn, DriverManager.getConnection(dbFile));
        conn.close();
        assertFalse(conn.isClosed());

        SqlParser insert = new SqlParser("ROWID");
        insert.ParseSqlString("INSERT INTO gen_items (ROWID, NAME, QTY, PRICE) VALUES ('R2', 'Nut', 7, 0.1)");
        assertEquals(2, ((Number) conn.createStatement().execute(insert)).intValue());
        assertEquals(2L, conn.LastInsertedRowId());

        ResultSet rs = conn.executeQuery("SELECT ID, NAME, QTY, PRICE FROM gen_items ORDER BY ID");
        assertEquals(4, rs.getColumnCount());
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertEquals(10, rs.getInt("QTY"));
        assertEquals(0.25, (Double) rs.getValue("PRICE", 2), 1e-9);
        assertTrue(rs.next());
        assertEquals(7L, rs.getValue("QTY", 0));
        assertEquals("Nut", rs.getValue(2, 1));
        assertFalse(rs.next());
        rs.close();

        SqlParser update = new SqlParser("ROWID");
        update.ParseSqlString("UPDATE gen_items SET QTY = 8 WHERE ID = 2");
        assertEquals(1, ((Number) conn.createStatement().execute(update)).intValue());
        rs = conn.executeQuery("SELECT QTY, ROWID FROM gen_items WHERE ID = 2");
        assertTrue(rs.next());
        assertEquals(8, rs.getInt("QTY"));
        rs.close();
        rs = conn.executeQuery("SELECT NAME FROM gen_items WHERE ID = 99");
        assertFalse(rs.next());
        rs.close();

        try {
            conn.executeQuery("SELECT NOPE FROM gen_items");
            fail("bad column accepted");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("NOPE"));
        }
        try {
            conn.executeUpdate("INSERT INTO no_table VALUES (1)");
            fail("missing table accepted");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("no_table"));
        }

        conn.close();
        assertTrue(conn.isClosed());
        assertFalse(DriverManager.isConnectionOpen(dbFile));
    }

    @Test
    public void readsStoredDateTexts() throws Exception {
        SqliteConnection conn = DriverManager.getConnection(dbFile);
        conn.execute("CREATE TABLE gen_dates (D TEXT, T TEXT)");
        conn.execute("INSERT INTO gen_dates (D, T) VALUES ('2024-01-15', '2024-11-05 10:30:00')");
        ResultSet rs = conn.executeQuery("SELECT D, T FROM gen_dates");
        assertTrue(rs.next());
        assertEquals(new java.util.GregorianCalendar(2024, 0, 15).getTime(), rs.getDate("D"));
        assertEquals(new java.util.GregorianCalendar(2024, 10, 5, 10, 30).getTime(), rs.getDate("T"));
        rs.close();
        conn.close();
    }
}
