package xone.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObjUtilsTest {

    @Test
    public void equalityComparesNumbersByValueAndDatesByInstant() {
        assertTrue(ObjUtils.EqualObj(1, 1L));
        assertTrue(ObjUtils.EqualObj(1, 1.0));
        assertTrue(ObjUtils.EqualObj(new BigDecimal("2.50"), 2.5f));
        assertFalse(ObjUtils.EqualObj("1", 1));
        assertTrue(ObjUtils.EqualObj(new StringBuilder("ab"), "ab"));
        assertTrue(ObjUtils.EqualObj(null, null));
        assertFalse(ObjUtils.EqualObj(null, ""));
        Calendar c = new GregorianCalendar(2024, Calendar.MARCH, 1, 10, 0, 0);
        assertTrue(ObjUtils.EqualObj(c, new Date(c.getTimeInMillis())));
    }

    @Test
    public void changeTypeConvertsOrThrows() {
        assertEquals(12, ObjUtils.ChangeType(" 12 ", Integer.class));
        assertEquals(3L, ObjUtils.ChangeType(3.9, Long.class));
        assertEquals(Boolean.TRUE, ObjUtils.ChangeType("yes", Boolean.class));
        assertEquals(Boolean.FALSE, ObjUtils.ChangeType(0, Boolean.class));
        assertEquals("5", ObjUtils.ChangeType(5, String.class));
        Calendar c = new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5);
        assertEquals("2024-01-02 03:04:05", ObjUtils.ChangeType(c, String.class));
        Calendar parsed = (Calendar) ObjUtils.ChangeType("2024-01-02 03:04:05", Calendar.class);
        assertEquals(c.getTimeInMillis(), parsed.getTimeInMillis());
        assertNull(ObjUtils.ChangeType(null, Integer.class));
        for (Object[] bad : new Object[][] {{"abc", Integer.class}, {"", Boolean.class}, {"no date", Date.class}, {new Object(), Integer.class}}) {
            try {
                ObjUtils.ChangeType(bad[0], (Class<?>) bad[1]);
                fail(bad[0] + " must not convert to " + bad[1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void datesComeFromCalendarsDatesMillisAndText() {
        Calendar c = new GregorianCalendar(2024, Calendar.MAY, 6);
        assertSame(c, ObjUtils.SafeToDate(c));
        Calendar copy = ObjUtils.SafeToDateFromInstance(c);
        assertNotSame(c, copy);
        ObjUtils.ZeroCalendarTime(copy).add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(6, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(1000L, ObjUtils.SafeToDate(1000L).getTimeInMillis());
        assertEquals(2024, ObjUtils.SafeToDate("06/05/2024").get(Calendar.YEAR));
        assertNull(ObjUtils.SafeToDate("   "));
        assertNull(ObjUtils.SafeToDate("not a date"));
        assertEquals("", ObjUtils.SafeDateToString(null, "yyyy"));
        assertEquals("06.05.2024", ObjUtils.SafeDateToString(c, "dd.MM.yyyy"));
    }
}
