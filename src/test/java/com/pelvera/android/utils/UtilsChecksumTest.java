package com.pelvera.android.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsChecksumTest {
    @Test
    public void sha2IsTheSha256Digest() throws Exception {
        String sha256 = Utils.getStringChecksum("abc", "sha256", false);
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", sha256);
        assertEquals(sha256, Utils.getStringChecksum("abc", "sha2", false));
    }
}
