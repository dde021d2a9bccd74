package com.pelvera.db.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JSONResultSetTest {
    @Test
    public void readsMicrosecondDatesAndIteratesAgainAfterRewind() throws Exception {
        JSONResultSet rs = new JSONResultSet(null, new JSONArray(
                "[{\"AT\":\"2024-03-05T10:20:30.123456Z\"},{\"AT\":\"2024-03-05T10:20:30.123Z\"}]"), 0);
        assertTrue(rs.next());
        long micro = rs.getDate("AT").getTime();
        assertTrue(rs.next());
        assertEquals(rs.getDate("AT").getTime(), micro);
        assertFalse(rs.next());
        assertTrue(rs.EOF());

        assertTrue(rs.moveTo(0));
        assertFalse(rs.EOF());
        assertTrue(rs.next());
        assertFalse(rs.EOF());
    }
}
