package xone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IniFileHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String LICENSE = "; demo licence\r\n"
            + "License=\r\n"
            + "ConnString = bd/gestion.db \r\n"
            + "Url=http://h/x?a=1&b=2=\r\n"
            + "NoValueLine\r\n"
            + "\r\n"
            + "[Replica]\r\n"
            + "Interval=30\r\n"
            + "Enabled=yes\r\n";

    @Test
    public void readsGlobalKeysSectionsCommentsAndValuesHoldingEquals() {
        IniFileHandler ini = new IniFileHandler();
        assertTrue(ini.LoadFile(new StringReader(LICENSE)));
        assertEquals("", ini.getValue("License"));
        assertFalse(ini.hasValue("License"));
        assertEquals("bd/gestion.db", ini.getValue("CONNSTRING"));
        assertEquals("http://h/x?a=1&b=2=", ini.getValue("url"));
        assertFalse(ini.hasValue("NoValueLine"));
        assertEquals("30", ini.getValue("Replica", "interval"));
        assertEquals("", ini.getValue("Replica", "ConnString"));
        assertEquals("", ini.getValue("Missing", "x"));
        assertFalse(ini.getBooleanValue("Enabled", false));
        assertTrue(NumberUtils.SafeToBool(ini.getValue("Replica", "Enabled")));
        assertTrue(ini.existValue("", "Url"));
        try {
            ini.existValue("Missing", "x");
            fail("a missing section must throw");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void aValueEndingInOneEqualsSignKeepsIt() {
        IniFileHandler ini = new IniFileHandler();
        assertTrue(ini.LoadFile(new StringReader("Token=QUJDRA==\r\nKey=QUI=\r\nSign==\r\n")));
        assertEquals("QUJDRA==", ini.getValue("Token"));
        assertEquals("QUI=", ini.getValue("Key"));
        assertEquals("=", ini.getValue("Sign"));
    }

    @Test
    public void getKeysListsTheKeyNames() {
        IniFileHandler ini = new IniFileHandler();
        ini.LoadFile(new StringReader(LICENSE));
        assertEquals(java.util.Arrays.asList("Interval", "Enabled"), ini.getKeys("Replica"));
    }

    @Test
    public void savesGlobalSectionFirstAndReadsBackWhatItWrote() throws Exception {
        IniFileHandler ini = new IniFileHandler();
        ini.LoadFile(new StringReader(LICENSE));
        ini.setValue("connstring", "other.db");
        ini.setValue("Replica", "Interval", "");
        ini.setValue("New", "Key", "v");
        File f = tmp.newFile("license.ini");
        ini.save(f);
        String sText = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(sText, sText.startsWith("; demo licence\r\nConnString=other.db\r\n"));
        assertFalse(sText, sText.contains("[global_section]"));
        assertFalse(sText, sText.contains("Interval"));

        IniFileHandler again = new IniFileHandler(f);
        assertEquals("other.db", again.getValue("ConnString"));
        assertEquals("http://h/x?a=1&b=2=", again.getValue("Url"));
        assertEquals("yes", again.getValue("Replica", "Enabled"));
        assertEquals("v", again.getValue("New", "key"));
        again.setValue("License", "123");
        again.save();
        assertEquals("123", new IniFileHandler(f).getValue("license"));
    }

    @Test
    public void missingFilesAreRefusedAndTheDemoLicenceIsRead() throws Exception {
        IniFileHandler demo = new IniFileHandler(new File("examples/demo/license.ini"));
        assertEquals("", demo.getValue("License"));
        assertEquals("bd/gestion.db", demo.getValue("ConnString"));
        File missing = new File(tmp.getRoot(), "none.ini");
        assertFalse(new IniFileHandler().LoadFile(missing));
        try {
            new IniFileHandler(missing);
            fail("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
        try {
            new IniFileHandler(tmp.getRoot());
            fail("a folder must throw");
        } catch (java.io.IOException expected) {
        }
    }
}
