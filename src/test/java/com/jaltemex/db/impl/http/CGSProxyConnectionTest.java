package com.jaltemex.db.impl.http;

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

import cgsproxyserver.CgsProxyServer;
import xone.runtime.core.CXoneRemoteConnectionData;
import xone.runtime.core.DemoApp;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CGSProxyConnectionTest {
    private final CgsProxyServer server = new CgsProxyServer();
    private XoneConnectionData conn;
    private int port;

    @Before
    public void setUp() throws Exception {
        server.addRow("items", "ID", 1, "NAME", "Bolt", "QTY", 10, "PRICE", 0.25, "ACTIVE", true);
        server.addRow("items", "ID", 2, "NAME", "Hex nut", "QTY", 7, "PRICE", 0.1, "ACTIVE", false);
        port = server.start();
        String node = "<connection name=\"web\" connstring=\"provider=xone remote provider;progid=CGSProxy.CProxy;"
                + "data source=http://127.0.0.1:" + port + "/items;timeout=10\"/>";
        conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);
    }

    @After
    public void tearDown() {
        conn.Terminate();
        server.stop();
    }

    @Test
    public void queriesTypedRowsAndReportsServerErrors() throws Exception {
        assertTrue(conn instanceof CXoneRemoteConnectionData);

        ResultSet rs = conn.CreateRecordset("SELECT * FROM items WHERE (NAME='Hex nut')");
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("ID"));
        assertEquals("Hex nut", rs.getValue("NAME", 1));
        assertEquals(7, rs.getValue("QTY", 0));
        assertEquals(0.1, (Double) rs.getValue("PRICE", 0), 1e-9);
        assertEquals(Boolean.FALSE, rs.getValue("ACTIVE", 0));
        assertFalse(rs.next());
        rs.close();

        rs = conn.CreateRecordset("SELECT * FROM items");
        assertTrue(rs.next());
        assertEquals("Bolt", rs.getString("NAME"));
        assertTrue(rs.next());
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT * FROM items WHERE (COLOUR='red')");
            fail("server error ignored");
        } catch (java.sql.SQLException expected) {
            // the server's nak: the client raises its dsc text
            assertEquals("Unknown column COLOUR", expected.getMessage());
        }
    }

    @Test
    public void readsColumnsByIndexAndSendsPostValuesEncoded() throws Exception {
        ResultSet rs = conn.CreateRecordset("SELECT * FROM items WHERE (NAME='Hex nut')");
        assertTrue(rs.next());
        assertEquals("2", rs.getString(1));
        assertEquals("Hex nut", rs.getString(2));
        rs.close();

        server.addRow("items", "ID", 3, "NAME", "Nuts & bolts=1");
        String node = "<connection name=\"post\" connstring=\"provider=xone remote provider;progid=CGSProxy.CProxy;"
                + "data source=http://127.0.0.1:" + port + "/items;method=POST;timeout=10\"/>";
        XoneConnectionData post = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), null, node);
        try {
            rs = post.CreateRecordset("SELECT * FROM items WHERE NAME='Nuts & bolts=1' AND ID=3");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt("ID"));
            assertFalse(rs.next());
            rs.close();
        } finally {
            post.Terminate();
        }
    }
}
