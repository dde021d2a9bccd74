package xone.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Helpers for the loosely typed values scripts and formulas handle: numbers, text, booleans and
 * dates (Calendar or Date).
 */
public class ObjUtils {

    /**
     * Type tags returned by GetTypeTag.
     */
    private static final int TAG_NULL = 0;
    private static final int TAG_INTEGER = 1;
    private static final int TAG_LONG = 2;
    private static final int TAG_BOOLEAN = 3;
    private static final int TAG_FLOAT = 4;
    private static final int TAG_DOUBLE = 5;
    private static final int TAG_STRING = 100;
    private static final int TAG_CHAR = 101;
    private static final int TAG_DATE = 102;
    private static final int TAG_OTHER = -1;

    /**
     * A tag for the value's type: 1 Integer/Short/Byte, 2 Long, 3 Boolean, 4 Float, 5 Double or
     * other decimal, 100 text, 101 Character, 102 date (Calendar or Date), 0 null, -1 anything else.
     */
    public static int GetTypeTag(Object value) {
        if (value == null)
            return TAG_NULL;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return TAG_INTEGER;
        if (value instanceof Long)
            return TAG_LONG;
        if (value instanceof Boolean)
            return TAG_BOOLEAN;
        if (value instanceof Float)
            return TAG_FLOAT;
        if (value instanceof Number)
            return TAG_DOUBLE;
        if (value instanceof CharSequence)
            return TAG_STRING;
        if (value instanceof Character)
            return TAG_CHAR;
        if (value instanceof Calendar || value instanceof Date)
            return TAG_DATE;
        return TAG_OTHER;
    }

    public static boolean IsNumeric(Object value) {
        return value instanceof Number;
    }

    public static boolean IsLong(Object value) {
        return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
    }

    public static boolean IsDate(Object value) {
        return value instanceof Calendar || value instanceof Date;
    }

    /**
     * Sets hours, minutes, seconds and milliseconds to zero and returns the same calendar.
     */
    public static Calendar ZeroCalendarTime(Calendar calendar) {
        if (calendar == null)
            return null;
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * A Calendar for the value: a Calendar is returned as it is; a Date, a number of milliseconds
     * or date text (see StringUtils.ParseDateString) give a new one. Anything else gives null.
     */
    public static Calendar SafeToDate(Object value) {
        if (value == null)
            return null;
        if (value instanceof Calendar)
            return (Calendar) value;
        return newCalendar(value);
    }

    /**
     * As SafeToDate, but always a new Calendar, so changing it leaves the value untouched.
     */
    public static Calendar SafeToDateFromInstance(Object value) {
        if (value instanceof Calendar)
            return (Calendar) ((Calendar) value).clone();
        return newCalendar(value);
    }

    private static Calendar newCalendar(Object value) {
        if (value == null)
            return null;
        Calendar calendar = Calendar.getInstance();
        if (value instanceof Date) {
            calendar.setTime((Date) value);
            return calendar;
        }
        if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }
        String sValue = value.toString();
        if (StringUtils.IsEmptyString(sValue.trim()))
            return null;
        try {
            return StringUtils.ParseDateString(null, sValue, 4);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The date in the format sFormat (SimpleDateFormat patterns; "yyyy-MM-dd HH:mm:ss" when
     * empty). A null date gives "".
     */
    public static String SafeDateToString(Calendar calendar, String sFormat) {
        if (calendar == null)
            return "";
        String sPattern = StringUtils.IsEmptyString(sFormat) ? "yyyy-MM-dd HH:mm:ss" : sFormat;
        java.text.SimpleDateFormat format;
        try {
            format = new java.text.SimpleDateFormat(sPattern, java.util.Locale.US);
        } catch (IllegalArgumentException e) {
            format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
        }
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * Equality as scripts see it: numbers by value (1 equals 1.0), dates by instant, text and
     * anything else with equals. Two nulls are equal.
     */
    public static boolean EqualObj(Object value1, Object value2) {
        if (value1 == null || value2 == null)
            return value1 == value2;
        if (value1 instanceof Number && value2 instanceof Number) {
            if (IsLong(value1) && IsLong(value2))
                return ((Number) value1).longValue() == ((Number) value2).longValue();
            return toBigDecimal((Number) value1).compareTo(toBigDecimal((Number) value2)) == 0;
        }
        if (IsDate(value1) && IsDate(value2))
            return SafeToDate(value1).getTimeInMillis() == SafeToDate(value2).getTimeInMillis();
        if (value1 instanceof CharSequence && value2 instanceof CharSequence)
            return value1.toString().equals(value2.toString());
        return value1.equals(value2);
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal)
            return (BigDecimal) number;
        if (IsLong(number))
            return BigDecimal.valueOf(number.longValue());
        double dValue = number.doubleValue();
        if (Double.isNaN(dValue) || Double.isInfinite(dValue))
            return BigDecimal.ZERO;
        return BigDecimal.valueOf(dValue);
    }

    /**
     * Converts value to the class cls (text, the number classes, Boolean, Calendar or Date). null
     * stays null and a value already of that class is returned as it is. Throws
     * IllegalArgumentException when the value cannot be converted.
     */
    public static Object ChangeType(Object value, Class<?> cls) {
        if (value == null || cls == null || cls.isInstance(value))
            return value;
        if (cls == String.class || CharSequence.class.isAssignableFrom(cls)) {
            if (IsDate(value))
                return SafeDateToString(SafeToDate(value), null);
            return value.toString();
        }
        if (cls == Boolean.class) {
            if (value instanceof Number)
                return ((Number) value).doubleValue() != 0;
            Boolean bValue = StringUtils.UnsafeParseBoolValue(value);
            if (bValue == null)
                throw new IllegalArgumentException("Cannot convert an empty value to Boolean");
            return bValue;
        }
        if (Number.class.isAssignableFrom(cls)) {
            Object source = value;
            if (IsDate(value))
                source = SafeToDate(value).getTimeInMillis();
            Double dValue = NumberUtils.SafeToDoubleObj(source);
            if (dValue == null)
                throw new IllegalArgumentException("Cannot convert '" + value + "' to " + cls.getSimpleName());
            if (cls == Long.class)
                return IsLong(source) ? ((Number) source).longValue() : (long) dValue.doubleValue();
            if (cls == Integer.class)
                return IsLong(source) ? ((Number) source).intValue() : (int) dValue.doubleValue();
            if (cls == Short.class)
                return (short) dValue.doubleValue();
            if (cls == Byte.class)
                return (byte) dValue.doubleValue();
            if (cls == Float.class)
                return dValue.floatValue();
            if (cls == BigDecimal.class)
                return BigDecimal.valueOf(dValue);
            return dValue;
        }
        if (Calendar.class.isAssignableFrom(cls) || cls == Date.class) {
            Calendar calendar = SafeToDate(value);
            if (calendar == null)
                throw new IllegalArgumentException("Cannot convert '" + value + "' to a date");
            return cls == Date.class ? calendar.getTime() : calendar;
        }
        throw new IllegalArgumentException("Cannot convert " + value.getClass().getSimpleName() + " to " + cls.getSimpleName());
    }
}
