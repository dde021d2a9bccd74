package xone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;

import java.text.ParseException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringUtilsTest {

    @Test
    public void booleanTextIsReadInEveryFormAndBadTextGivesDefaultOrThrows() {
        assertTrue(StringUtils.ParseBoolValue(" Yes ", false));
        assertTrue(StringUtils.ParseBoolValue("-1", false));
        assertFalse(StringUtils.ParseBoolValue("OFF", true));
        assertFalse(StringUtils.ParseBoolValue("0", true));
        assertTrue(StringUtils.ParseBoolValue("", true));
        assertTrue(StringUtils.ParseBoolValue("maybe", true));
        assertFalse(StringUtils.ParseBoolValue(null, false));
        assertNull(StringUtils.UnsafeParseBoolValue("  "));
        assertEquals(Boolean.FALSE, StringUtils.UnsafeParseBoolValue(0L));
        try {
            StringUtils.UnsafeParseBoolValue("maybe");
            fail("text that is no boolean must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void colorsAreReadAsHexOrNameAndBadTextGivesDefault() {
        assertEquals(0xFFFF0000, StringUtils.SafeToColor("#F00", 0));
        assertEquals(0xFF00FF00, StringUtils.SafeToColor("00FF00", 0));
        assertEquals(0x8000FF00, StringUtils.SafeToColor("#8000ff00", 0));
        assertEquals(Color.RED, StringUtils.SafeToColor("red", 0));
        assertEquals(7, StringUtils.SafeToColor("#12345", 7));
        assertEquals(Color.BLACK, StringUtils.SafeToColor("nocolor"));
        assertNull(StringUtils.SafeToColor(" ", (Integer) null));
    }

    @Test
    public void textHelpersKeepEmptyPiecesAndTolerateNull() {
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtils.Split("a,,b,", ','));
        assertEquals(0, StringUtils.Split(null, ',').length);
        assertEquals("a/b", StringUtils.TrimFirstString("//a/b", "/"));
        assertEquals("x-Bar-foo", StringUtils.ReplaceFirstIgnoreCase("FOO-Bar-foo", "foo", "x"));
        assertNull(StringUtils.Replace(null, "a", "b"));
        assertEquals("abc", StringUtils.Replace("abc", "", "x"));
        assertEquals("d", StringUtils.SafeToString(new Object[] {"a"}, 3, "d"));
        assertEquals("a,b", StringUtils.SafeAddToken("a", "b"));
        assertEquals("b", StringUtils.SafeAddToken(null, "b"));
        assertTrue(StringUtils.IsNumericLiteral(" -3.5 "));
        assertFalse(StringUtils.IsNumericLiteral("3d"));
    }

    @Test
    public void bytesAreReadUpToTheFirstZeroAndWrittenAsFarAsThereIsRoom() {
        byte[] data = {'a', 'b', 0, 'c'};
        assertEquals("ab", StringUtils.ReadFromBytes(data));
        assertEquals("c", StringUtils.ReadFromBytes(data, 3, 5));
        assertEquals("", StringUtils.ReadFromBytes(data, 9, -1));
        byte[] target = new byte[3];
        StringUtils.CopyAsBytes("wxyz", target, 1);
        assertArrayEquals(new byte[] {0, 'w', 'x'}, target);
        assertArrayEquals(new byte[] {'a', 'b', 0}, StringUtils.SafeToByteArray("ab", null, 3));
        assertArrayEquals(new byte[] {9}, StringUtils.SafeToByteArray("", new byte[] {9, 8}, 1));
    }

    @Test
    public void datesAreReadInTheUsualFormsAndImpossibleDatesAreRefused() throws Exception {
        Calendar c = StringUtils.ParseDateString(null, "2024-02-29 13:45:10");
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(13, c.get(Calendar.HOUR_OF_DAY));
        c = StringUtils.ParseDateString(null, "01/02/2024");
        assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        for (String sBad : new String[] {"2023-02-30", "", "tomorrow", "2024-01-01 12:00 garbage"}) {
            try {
                StringUtils.ParseDateString(null, sBad);
                fail(sBad + " must not parse");
            } catch (ParseException expected) {
            }
        }
    }
}
