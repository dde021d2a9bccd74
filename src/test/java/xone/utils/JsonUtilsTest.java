package xone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonUtilsTest {

    @Test
    public void readsGiveTheDefaultForMissingNullOrMistypedValues() throws Exception {
        JSONObject json = new JSONObject("{\"s\":\"12\",\"n\":null,\"b\":\"yes\",\"d\":\"x\",\"o\":\"{\\\"a\\\":1}\","
                + "\"arr\":[\"a\",null,3],\"bad\":\"{oops\",\"bytes\":\"AQID\"}");
        assertEquals(12, JsonUtils.SafeGetInt(json, "s", -1));
        assertEquals(-1, JsonUtils.SafeGetInt(json, "missing", -1));
        assertEquals(-1, JsonUtils.SafeGetInt(json, "n", -1));
        assertEquals(2.5, JsonUtils.SafeGetDouble(json, "d", 2.5), 0);
        assertEquals("def", JsonUtils.SafeGetString(json, "n", "def"));
        assertEquals("", JsonUtils.SafeGetString(json, "missing"));
        assertEquals("12", JsonUtils.SafeGetString(json, "s", null));
        assertTrue(JsonUtils.SafeGetBoolean(json, "b", false));
        assertTrue(JsonUtils.SafeGetBoolean(null, "b", true));
        assertEquals(1, JsonUtils.SafeGetJsonObject(json, "o").optInt("a"));
        assertNull(JsonUtils.SafeGetJsonObject(json, "bad"));
        assertNull(JsonUtils.SafeGetJsonArray(json, "s", null));
        assertArrayEquals(new String[] {"a", null, "3"}, JsonUtils.SafeGetStringArray(json, "arr", null));
        assertArrayEquals(new byte[] {1, 2, 3}, JsonUtils.SafeGetByteArray(json, "bytes"));
        assertNull(JsonUtils.SafeGetByteArray(json, "missing"));
        assertNull(JsonUtils.SafeGetObject(json.getJSONArray("arr"), 1));
        assertNull(JsonUtils.SafeNewJsonObject("[1]"));
        assertNull(JsonUtils.SafeNewJsonArray(""));
        JsonUtils.SafePutInt(null, "k", 1);
    }

    @Test
    public void bundleBecomesJsonWithNestedObjectsArraysAndBase64Bytes() throws Exception {
        Bundle inner = new Bundle();
        inner.putInt("n", 5);
        Bundle bundle = new Bundle();
        bundle.putString("s", "text");
        bundle.putBundle("inner", inner);
        bundle.putIntArray("ints", new int[] {1, 2});
        bundle.putStringArrayList("list", new ArrayList<>(Arrays.asList("x", "y")));
        bundle.putByteArray("bytes", new byte[] {1, 2, 3});
        bundle.putString("nothing", null);
        JSONObject json = JsonUtils.fromBundle(bundle);
        assertEquals("text", json.getString("s"));
        assertEquals(5, json.getJSONObject("inner").getInt("n"));
        JSONArray ints = json.getJSONArray("ints");
        assertEquals(2, ints.getInt(1));
        assertEquals("y", json.getJSONArray("list").getString(1));
        assertEquals("AQID", json.getString("bytes"));
        assertTrue(json.has("nothing") && json.isNull("nothing"));
    }
}
