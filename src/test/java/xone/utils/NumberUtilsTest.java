package xone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void textIsReadAsNumberAndBadInputGivesTheDefault() {
        assertEquals(42, NumberUtils.SafeToInt(" 42 ", -1));
        assertEquals(7, NumberUtils.SafeToInt("+7", -1));
        assertEquals(1, NumberUtils.SafeToInt(true, -1));
        assertEquals(-1, NumberUtils.SafeToInt(null, -1));
        assertEquals(-1, NumberUtils.SafeToInt("", -1));
        assertEquals(-1, NumberUtils.SafeToInt("12abc", -1));
        assertEquals(0, NumberUtils.SafeToInt("x"));
        assertEquals(3.5, NumberUtils.SafeToDouble("3,5", 0), 0);
        assertEquals(1000.0, NumberUtils.SafeToDouble("1e3", 0), 0);
        assertEquals(9.0, NumberUtils.SafeToDouble("1,000,5", 9), 0);
        assertEquals(9007199254740993L, NumberUtils.SafeToLong("9007199254740993", 0));
        assertNull(NumberUtils.SafeToLongObj("abc"));
        assertNull(NumberUtils.SafeToDoubleObj(null));
        assertTrue(NumberUtils.SafeToBool("si"));
        assertTrue(NumberUtils.SafeToBool(0.5));
        assertTrue(NumberUtils.SafeToBool("what", true));
        assertTrue(NumberUtils.IsInteger(" 12 "));
        assertFalse(NumberUtils.IsInteger("1.0"));
        assertFalse(NumberUtils.IsInteger(1.0));
    }

    @Test
    public void roundingIsHalfUpForSafeRoundAndHalfEvenForVbsRound() {
        assertEquals(1.3, NumberUtils.SafeRound(1.25, 1), 0);
        assertEquals(-1.3, NumberUtils.SafeRound(-1.25, 1), 0);
        assertEquals(1.01, NumberUtils.SafeRound(1.005, 2), 0);
        assertEquals(2.0, NumberUtils.uround(2.5, 0), 0);
        assertEquals(4.0, NumberUtils.uround(3.5, 0), 0);
        assertTrue(Double.isNaN(NumberUtils.uround(Double.NaN, 2)));
    }

    @Test
    public void uint32IsWrittenLowByteFirst() {
        assertArrayEquals(new byte[] {0x04, 0x03, 0x02, (byte) 0xF1}, NumberUtils.RenderAsUint32(0xF1020304));
    }
}
