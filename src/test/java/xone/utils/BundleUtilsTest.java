package xone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BundleUtilsTest {

    @Test
    public void inspectListsPrimitiveArrayExtras() {
        Bundle bundle = new Bundle();
        bundle.putIntArray("ids", new int[] {1, 2});
        String sText = BundleUtils.inspectBundleInternal(bundle).toString();
        assertTrue(sText, sText.endsWith("ids -> 1,2,"));
    }

    @Test
    public void jsonNullFieldsBecomeNullStrings() throws Exception {
        JSONObject json = new JSONObject("{\"name\":\"x\",\"note\":null}");
        Bundle bundle = BundleUtils.toBundle(json);
        assertEquals("x", bundle.getString("name"));
        assertTrue(bundle.containsKey("note"));
        assertNull(bundle.getString("note"));
        PersistableBundle persistable = BundleUtils.toPersistableBundle(json);
        assertEquals("x", persistable.getString("name"));
        assertTrue(persistable.containsKey("note"));
        assertNull(persistable.getString("note"));
    }
}
