package com.jaltemex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConnectionStringUtilsTest {

    @Test
    public void parsesKeysLowercasedAndSkipsPartsWithoutValue() {
        HashMap<String, String> map = ConnectionStringUtils.parseConnectionString("Driver = sqlite; DB=app.db;empty=;novalue");
        assertEquals("sqlite", map.get("driver"));
        assertEquals("app.db", map.get("db"));
        assertFalse(map.containsKey("empty"));
        assertFalse(map.containsKey("novalue"));
    }

    @Test(expected = RuntimeException.class)
    public void duplicateKeyThrowsWhenChecked() {
        ConnectionStringUtils.parseConnectionString("a=1;A=2", true);
    }
}
