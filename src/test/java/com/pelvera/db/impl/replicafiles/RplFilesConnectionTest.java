package com.pelvera.db.impl.replicafiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xone.runtime.core.DemoApp;

/**
 * The replica files connection reads and writes the replicator's file queue (files.db); queries
 * on master_replica_files only see the rows of the running application.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RplFilesConnectionTest {
    @Test
    public void writesQueriesOwnAppRowsAndReportsBadSql() throws Exception {
        String node = "<connection name=\"files\" connstring=\"provider=xone remote provider;"
                + "progid=com.pelvera.db.impl.replicafiles.RplFilesConnection\"/>";
        XoneConnectionData conn = DemoApp.connect(RuntimeEnvironment.getApplication().getFilesDir(), "demo", node);

        conn.ExecuteSqlString("INSERT INTO master_replica_files (FILENAME, MID, STATUS, BLOCKS, APPNAME) VALUES ('photo.jpg', 3, 0, 4, 'demo')");
        conn.ExecuteSqlString("INSERT INTO master_replica_files (FILENAME, MID, STATUS, BLOCKS, APPNAME) VALUES ('other.jpg', 3, 0, 1, 'other')");
        conn.ExecuteSqlString("UPDATE master_replica_files SET STATUS = 1 WHERE FILENAME = 'photo.jpg'");

        ResultSet rs = conn.CreateRecordset("SELECT FILENAME, STATUS, BLOCKS FROM master_replica_files WHERE MID = 3");
        assertTrue(rs.next());
        assertEquals("photo.jpg", rs.getString("FILENAME"));
        assertEquals(1, rs.getInt("STATUS"));
        assertEquals(4L, ((Number) rs.getValue("BLOCKS", 0)).longValue());
        assertFalse(rs.next());
        rs.close();

        // An OR in the caller's clause stays inside the app filter.
        rs = conn.CreateRecordset("SELECT FILENAME FROM master_replica_files WHERE MID = 4 OR MID = 3");
        assertTrue(rs.next());
        assertEquals("photo.jpg", rs.getString("FILENAME"));
        assertFalse(rs.next());
        rs.close();

        try {
            conn.CreateRecordset("SELECT NOPE FROM master_replica_files");
            fail("bad column accepted");
        } catch (SQLException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("NOPE"));
        }
        conn.Terminate();
    }
}
