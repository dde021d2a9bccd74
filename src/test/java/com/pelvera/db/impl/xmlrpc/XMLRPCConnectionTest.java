package com.pelvera.db.impl.xmlrpc;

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
import org.xmlrpc.android.XMLRPCException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import sqlstore.SqlTableStore;
import xmlrpcserver.XmlRpcServer;
import xone.runtime.core.DemoApp;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 * A query calls the method its table names with the WHERE values; a write calls it with the
 * values of the ##n## fields. The methods here work on a local store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMLRPCConnectionTest {
    private final SqlTableStore store = new SqlTableStore();
    private final XmlRpcServer server = new XmlRpcServer();
    private XoneConnectionData conn;
    private String node;

    @Before
    public void setUp() throws Exception {
        store.createTable("items", "ID", "NAME", "QTY", "PRICE");
        store.execute("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Bolt', 10, 0.25)");
        server.register("getitems", p -> (p.isEmpty() ? store.execute("SELECT * FROM items")
                : store.execute("SELECT * FROM items WHERE NAME = ?", String.valueOf(p.get(0)))).rows);
        server.register("additem", p -> Collections.singletonMap("ID", store.execute("INSERT INTO items (NAME, QTY, PRICE) VALUES (?, ?, ?)",
                String.valueOf(p.get(0)), Long.parseLong(String.valueOf(p.get(1))), Double.parseDouble(String.valueOf(p.get(2)))).lastId));
        int port = server.start();
        node = "<connection name=\"rpc\" connstring=\"provider=xone remote provider;progid=com.pelvera.db.impl.xmlrpc.XMLRPCConnection;"
                + "data source=http://127.0.0.1:" + port + "/RPC2;timeout=10\"/>";
        conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);
    }

    @After
    public void tearDown() {
        conn.Terminate();
        server.stop();
    }

    /** An edited object saved from its collection calls the update method with its key. */
    @Test
    @Config(application = DemoApp.App.class)
    public void savedEditUpdatesTheRowOfItsKey() throws Exception {
        server.register("setitems", p -> Collections.singletonMap("affected",
                store.execute("UPDATE items SET NAME = ? WHERE ID = ?", String.valueOf(p.get(1)), p.get(0)).affected));
        XoneApplication app = DemoApp.load(new String(Files.readAllBytes(Paths.get("examples/demo/mappings.xml")), StandardCharsets.UTF_8)
                .replace("entry-point=\"Clientes\"/>", "entry-point=\"Clientes\">" + node + "</app>")
                .replace("</collprops>", "<coll name=\"Items\" objname=\"getitems\" updateobj=\"setitems\" idfieldname=\"ID\" connection=\"rpc\">"
                        + "<prop name=\"ID\" type=\"N\" fieldname=\"##0##\"/><prop name=\"NAME\" type=\"T\" fieldname=\"##1##\"/></coll></collprops>"));
        try {
            XoneDataCollection items = app.GetCollection("Items");
            items.LoadAll();
            XoneDataObject bolt = items.get(0);
            bolt.put("NAME", "Bolt M8");
            assertTrue(bolt.Save());
            assertEquals("[{ID=1, NAME=Bolt M8, QTY=10, PRICE=0.25}]", store.execute("SELECT * FROM items").rows.toString());
        } finally {
            DemoApp.close(app);
        }
    }

    @Test
    public void callsMethodsForQueriesAndWritesAndReportsFaults() throws Exception {
        ResultSet written = (ResultSet) conn.ExecuteSqlString("INSERT INTO additem (##0##, ##1##, ##2##) VALUES ('Hex nut', 7, 0.1)");
        assertTrue(written.next());
        assertEquals(2L, ((Number) written.getValue("ID", 0)).longValue());

        ResultSet rs = conn.CreateRecordset("SELECT * FROM getitems WHERE (NAME='Hex nut')");
        assertTrue(rs.next());
        assertEquals("Hex nut", rs.getValue("NAME", 1));
        assertEquals(7, rs.getInt("QTY"));
        assertEquals(0.1, ((Number) rs.getValue("PRICE", 2)).doubleValue(), 1e-9);
        assertFalse(rs.next());
        rs.close();

        // A single condition without parentheses still sends its value.
        rs = conn.CreateRecordset("SELECT * FROM getitems WHERE NAME='Bolt'");
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertFalse(rs.next());
        rs.close();

        rs = conn.CreateRecordset("SELECT * FROM getitems");
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertTrue(rs.next());
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT * FROM noitems WHERE (NAME='x')");
            fail("fault ignored");
        } catch (XMLRPCException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Unknown method noitems"));
        }
    }
}
