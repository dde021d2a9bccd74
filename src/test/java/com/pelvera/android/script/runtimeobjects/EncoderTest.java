package com.pelvera.android.script.runtimeobjects;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base64 text from the scripts' Encoder object.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest extends DemoAppScripts {

    @Test
    public void fromBase64ReversesToBase64InTheSameCharset() throws Exception {
        Encoder encoder = new Encoder(app, appData);
        assertEquals("6XRl", encoder.toBase64("\u00e9te", "ISO-8859-1"));
        assertEquals("\u00e9te", encoder.fromBase64("6XRl", "ISO-8859-1"));
        assertEquals("a\u00f1o", encoder.fromBase64(encoder.toBase64("a\u00f1o", "UTF-16"), "UTF-16"));
        assertEquals("a\u00f1o", encoder.fromBase64(encoder.toBase64("a\u00f1o")));
    }
}
