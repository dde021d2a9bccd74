package xone.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number conversions that never throw: null, empty or unreadable input gives the default (0 when
 * none is given). Text is read with '.' as decimal separator after trimming blanks; a ',' is
 * taken as decimal separator when there is no '.'. Booleans count as 1 and 0.
 */
public class NumberUtils {

    public static int SafeToInt(Object value) {
        return SafeToInt(value, 0);
    }

    public static int SafeToInt(Object value, int nDefault) {
        Number number = toNumber(value);
        if (number == null)
            return nDefault;
        return number.intValue();
    }

    public static Integer SafeToIntObj(Object value) {
        Number number = toNumber(value);
        if (number == null)
            return null;
        return number.intValue();
    }

    public static long SafeToLong(Object value) {
        return SafeToLong(value, 0L);
    }

    public static long SafeToLong(Object value, long lDefault) {
        Number number = toNumber(value);
        if (number == null)
            return lDefault;
        return number.longValue();
    }

    /**
     * The value as a Long, or null when it is not a number.
     */
    public static Long SafeToLongObj(Object value) {
        Number number = toNumber(value);
        if (number == null)
            return null;
        return number.longValue();
    }

    public static double SafeToDouble(Object value) {
        return SafeToDouble(value, 0.0);
    }

    public static double SafeToDouble(Object value, double dDefault) {
        Number number = toNumber(value);
        if (number == null)
            return dDefault;
        return number.doubleValue();
    }

    /**
     * The value as a Double, or null when it is not a number.
     */
    public static Double SafeToDoubleObj(Object value) {
        Number number = toNumber(value);
        if (number == null)
            return null;
        return number.doubleValue();
    }

    public static float SafeToFloat(Object value) {
        return SafeToFloat(value, 0f);
    }

    public static float SafeToFloat(Object value, float fDefault) {
        Number number = toNumber(value);
        if (number == null)
            return fDefault;
        return number.floatValue();
    }

    public static boolean SafeToBool(Object value) {
        return SafeToBool(value, false);
    }

    /**
     * Booleans as they are, numbers true when nonzero, text as StringUtils.ParseBoolValue reads it.
     */
    public static boolean SafeToBool(Object value, boolean bDefault) {
        if (value == null)
            return bDefault;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        return StringUtils.ParseBoolValue(value.toString(), bDefault);
    }

    /**
     * true for integral numbers (Integer, Long, Short, Byte) and text holding a whole number.
     */
    public static boolean IsInteger(Object value) {
        if (value == null)
            return false;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return true;
        if (value instanceof Number || value instanceof Boolean)
            return false;
        try {
            Long.parseLong(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Rounds half away from zero to nDigits decimals: SafeRound(1.25, 1) gives 1.3.
     */
    public static Double SafeRound(double dValue, int nDigits) {
        if (Double.isNaN(dValue) || Double.isInfinite(dValue))
            return dValue;
        return new BigDecimal(Double.toString(dValue)).setScale(nDigits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds half to even to nDigits decimals, as VBScript's Round does: uround(2.5, 0) gives 2,
     * uround(3.5, 0) gives 4.
     */
    public static double uround(double dValue, int nDigits) {
        if (Double.isNaN(dValue) || Double.isInfinite(dValue))
            return dValue;
        return new BigDecimal(Double.toString(dValue)).setScale(nDigits, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * The four bytes of nValue, low byte first.
     */
    public static byte[] RenderAsUint32(int nValue) {
        return new byte[] {
                (byte) (nValue & 0xFF),
                (byte) ((nValue >> 8) & 0xFF),
                (byte) ((nValue >> 16) & 0xFF),
                (byte) ((nValue >> 24) & 0xFF)
        };
    }

    private static Number toNumber(Object value) {
        if (value == null)
            return null;
        if (value instanceof Number)
            return (Number) value;
        if (value instanceof Boolean)
            return ((Boolean) value) ? 1 : 0;
        if (value instanceof Character)
            return toNumber(value.toString());
        String sValue = value.toString().trim();
        if (sValue.length() == 0)
            return null;
        if (sValue.startsWith("+"))
            sValue = sValue.substring(1);
        try {
            return Long.parseLong(sValue);
        } catch (NumberFormatException e) {
            // not a whole number; try a decimal one
        }
        if (sValue.indexOf('.') < 0 && sValue.indexOf(',') >= 0 && sValue.indexOf(',') == sValue.lastIndexOf(','))
            sValue = sValue.replace(',', '.');
        try {
            double dValue = Double.parseDouble(sValue);
            char cLast = sValue.charAt(sValue.length() - 1);
            // Double.parseDouble also takes "1d", "2f", "NaN" and "Infinity", which are not numbers here
            if (Double.isNaN(dValue) || Double.isInfinite(dValue) || !(Character.isDigit(cLast) || cLast == '.'))
                return null;
            return dValue;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
