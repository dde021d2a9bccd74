package com.pelvera.db.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jsondataserver.JsonDataServer;
import sqlstore.SqlTableStore;
import xone.runtime.core.DemoApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONConnectionTest {
    private final SqlTableStore store = new SqlTableStore();
    private final JsonDataServer server = new JsonDataServer(store);
    private XoneConnectionData conn;

    @Before
    public void setUp() throws Exception {
        store.createTable("items", "ID", "NAME", "QTY", "PRICE");
        store.execute("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Bolt', 10, 0.25)");
        int port = server.start();
        String node = "<connection name=\"json\" connstring=\"provider=xone remote provider;progid=com.pelvera.db.json.JSONConnection;"
                + "data source=http://127.0.0.1:" + port + "/data;timeout=10\"/>";
        conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);
    }

    @After
    public void tearDown() {
        conn.Terminate();
        server.stop();
    }

    @Test
    public void queriesWritesInTransactionsAndReportsServerErrors() throws Exception {
        assertEquals(1, conn.ExecuteSqlString("UPDATE items SET QTY = 12 WHERE ID = 1"));

        conn.beginTrans();
        conn.ExecuteSqlString("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Nut', 7, 0.1)");
        conn.ExecuteSqlString("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Washer', 3, 0.05)");
        // Nothing reaches the server before the commit, which sends both in one request.
        assertEquals(1, store.execute("SELECT * FROM items").rows.size());
        assertEquals(2, conn.commit());

        ResultSet rs = conn.CreateRecordset("SELECT ID, NAME, QTY, PRICE FROM items WHERE QTY >= 7 ORDER BY NAME");
        assertEquals(4, rs.getColumnCount());
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertEquals(12, rs.getInt("QTY"));
        assertEquals(0.25, ((Number) rs.getValue("PRICE", 2)).doubleValue(), 1e-9);
        assertTrue(rs.next());
        assertEquals("Nut", rs.getValue("NAME", 1));
        assertEquals(2, ((Number) rs.getValue("ID", 0)).intValue());
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT COLOUR FROM items");
            fail("server error ignored");
        } catch (android.database.SQLException expected) {
            assertEquals("no such column: COLOUR", expected.getMessage());
        }
        try {
            conn.ExecuteSqlString("DELETE FROM nothing WHERE ID = 1");
            fail("server error ignored");
        } catch (android.database.SQLException expected) {
            assertEquals("no such table: nothing", expected.getMessage());
        }
        // The failed statement is not sent again with the next one.
        assertEquals(1, conn.ExecuteSqlString("UPDATE items SET QTY = 5 WHERE ID = 1"));
    }
}
