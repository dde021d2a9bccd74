package com.android.xone.statesaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.util.Xml;

import com.pelvera.interfaces.XoneCssParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PersistableBundleCompatTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The CSS cache of XoneApplication: checksum and parsed sheet saved as version 2, read back. */
    @Test
    public void cssCacheRoundTripsThroughBinaryFileAndRefusesOtherVersionsOrBadFiles() throws Exception {
        XoneCssParser css = new XoneCssParser("main.css",
                new ByteArrayInputStream(".title {color:#FF0000;}".getBytes(StandardCharsets.UTF_8)), "UTF-8", true);
        PersistableBundleCompat pb = new PersistableBundleCompat();
        pb.putString("crc", "1234");
        pb.putParcelable("data", css);
        File f = tmp.newFile("main.css");
        pb.saveToBinaryFile(f, 2);

        PersistableBundleCompat read = PersistableBundleCompat.restoreFromBinaryFile(f, 2);
        assertEquals("1234", read.getString("crc"));
        XoneCssParser cached = read.getParcelable("data");
        assertTrue(cached.isStrictMode());
        assertEquals("#FF0000", cached.getRuleBySelector(".title").getRuleValue("color"));

        try {
            PersistableBundleCompat.restoreFromBinaryFile(f, 3);
            fail("another version must be refused");
        } catch (IOException expected) {
        }
        Files.write(f.toPath(), new byte[] {1, 2});
        try {
            PersistableBundleCompat.restoreFromBinaryFile(f, 2);
            fail("a damaged file must be refused");
        } catch (IOException expected) {
        }
    }

    @Test
    public void xmlKeepsEveryValueKindNestedBundlesAndParcelables() throws Exception {
        PersistableBundleCompat inner = new PersistableBundleCompat();
        inner.putString("s", "a<b & c");
        PersistableBundleCompat pb = new PersistableBundleCompat();
        pb.putString("text", "x");
        pb.putPersistableBundleCompat("inner", inner);
        pb.putParcelable("rect", new Rect(1, 2, 3, 4));
        pb.putAll(java.util.Collections.singletonMap("nums", new int[] {7, 8}));
        pb.putAll(java.util.Collections.singletonMap("names", new String[] {"p", null}));
        pb.putAll(java.util.Collections.singletonMap("flag", true));
        pb.putAll(java.util.Collections.singletonMap("nothing", null));

        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        serializer.startTag(null, "state");
        pb.saveToXml(serializer);
        serializer.endTag(null, "state");
        serializer.flush();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(out.toString()));
        parser.nextTag();
        PersistableBundleCompat read = PersistableBundleCompat.restoreFromXml(parser);
        assertEquals("x", read.getString("text"));
        assertEquals("a<b & c", read.getPersistableBundleCompat("inner").getString("s"));
        assertEquals(new Rect(1, 2, 3, 4), read.getParcelable("rect"));
        read.unparcel();
        assertArrayEquals(new int[] {7, 8}, (int[]) read.mMap.get("nums"));
        assertArrayEquals(new String[] {"p", null}, (String[]) read.mMap.get("names"));
        assertEquals(Boolean.TRUE, read.mMap.get("flag"));
        assertTrue(read.mMap.containsKey("nothing"));
        assertNull(read.getPersistableBundleCompat("text"));
    }
}
