package com.pelvera.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XoneCssParserTest {

    private static XoneCssParser parse(String sCss) throws Exception {
        return new XoneCssParser("test.css", new ByteArrayInputStream(sCss.getBytes(StandardCharsets.UTF_8)), "UTF-8", false);
    }

    @Test
    public void spacesOrALineBreakBeforeTheColonKeepEveryRule() throws Exception {
        XoneCssRule rule = parse("box {\n  color : red;\n  width\n  : 5;\n  height: 7;\n}\n").getRuleBySelector("box");
        assertEquals("red", rule.getRuleValue("color").trim());
        assertEquals("5", rule.getRuleValue("width").trim());
        assertEquals("7", rule.getRuleValue("height").trim());
    }

    @Test
    public void aValueLineEndingInABackslashIsAParseError() throws Exception {
        try {
            parse("box {\n  image: a\\\n;\n}\n");
            fail("no parse error");
        } catch (CssParseException expected) {
        }
    }
}
