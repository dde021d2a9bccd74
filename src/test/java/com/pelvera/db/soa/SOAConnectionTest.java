package com.pelvera.db.soa;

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
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import soapserver.SoapServer;
import sqlstore.SqlTableStore;
import xone.runtime.core.DemoApp;

/**
 * A query calls the SOAP operation its table names, with the WHERE equalities as parameters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SOAConnectionTest {
    private final SqlTableStore store = new SqlTableStore();
    private final SoapServer server = new SoapServer();
    private XoneConnectionData conn;

    @Before
    public void setUp() throws Exception {
        store.createTable("items", "ID", "NAME", "QTY", "PRICE");
        store.execute("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Bolt', 10, 0.25)");
        store.execute("INSERT INTO items (NAME, QTY, PRICE) VALUES ('Hex nut', 7, 0.1)");
        server.register("GetItems", p -> {
            StringBuilder sql = new StringBuilder("SELECT * FROM items");
            String sep = " WHERE ";
            for (Map.Entry<String, String> e : p.entrySet()) {
                sql.append(sep).append(e.getKey()).append(" = '").append(e.getValue().replace("'", "''")).append('\'');
                sep = " AND ";
            }
            return store.execute(sql.toString()).rows;
        });
        int port = server.start();
        String node = "<connection name=\"soa\" connstring=\"provider=xone remote provider;progid=com.pelvera.db.soa.SOAConnection;"
                + "data source=http://127.0.0.1:" + port + "/service;namespace=urn:demo;timeout=10\"/>";
        conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);
    }

    @After
    public void tearDown() {
        conn.Terminate();
        server.stop();
    }

    @Test
    public void queriesOperationRowsAndReportsFaults() throws Exception {
        ResultSet rs = conn.CreateRecordset("SELECT * FROM GetItems");
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertEquals(10, rs.getInt("QTY"));
        assertTrue(rs.next());
        assertEquals("0.1", rs.getValue("PRICE", 1));
        assertFalse(rs.next());
        rs.close();

        rs = conn.CreateRecordset("SELECT * FROM GetItems WHERE NAME='Hex nut'");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("ID"));
        assertEquals(7, rs.getInt("QTY"));
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT * FROM GetItems WHERE COLOUR='red'");
            fail("fault ignored");
        } catch (SoapFault expected) {
            assertEquals("no such column: COLOUR", expected.getMessage());
        }
    }

    @Test
    public void lastConditionWithTableNameSendsTheBareField() throws Exception {
        Map<String, String> sent = new java.util.HashMap<>();
        server.register("GetItem", p -> {
            sent.putAll(p);
            return store.execute("SELECT * FROM items WHERE ID = 2").rows;
        });
        ResultSet rs = conn.CreateRecordset("SELECT * FROM GetItem WHERE GetItem.NAME='Hex nut'");
        assertTrue(rs.next());
        assertEquals(Map.of("NAME", "Hex nut"), sent);
        rs.close();
    }

    @Test
    public void resultWithoutDataIsAtItsEnd() throws Exception {
        SOAResultSet rs = new SOAResultSet(null, null, SOAConnection.FLAG_XONEJSONSQL);
        assertTrue(rs.EOF());
        assertFalse(rs.next());
    }

    @Test
    public void emptyObjectAmongRowsKeepsTheOtherRows() throws Exception {
        SoapObject bolt = new SoapObject("urn:demo", "item").addProperty("ID", "1").addProperty("NAME", "Bolt");
        SoapObject nut = new SoapObject("urn:demo", "item").addProperty("ID", "2").addProperty("NAME", "Hex nut");
        SOAResultSet rs = new SOAResultSet(null, Arrays.asList(bolt, new SoapObject("urn:demo", "item"), nut), SOAConnection.FLAG_XONEJSONSQL);
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals("Hex nut", rs.getString("NAME"));
        assertFalse(rs.next());
        rs.close();
    }
}
