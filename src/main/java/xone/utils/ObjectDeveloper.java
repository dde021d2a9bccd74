package xone.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Writes values as SQL literals: NULL, numbers as they are, booleans as 1/0, text and dates in
 * single quotes (quotes inside text doubled). Dates follow a mask naming the order of day, month
 * and year: "dmy" gives dd/MM/yyyy HH:mm:ss, "mdy" MM/dd/yyyy HH:mm:ss and "ymd"
 * yyyy-MM-dd HH:mm:ss.
 */
public class ObjectDeveloper {

    public ObjectDeveloper() {
    }

    public String DevelopObjectValue(Object value, String sDateMask, boolean bAddQuotes) {
        if (value == null)
            return "NULL";
        if (value instanceof Boolean)
            return ((Boolean) value) ? "1" : "0";
        if (value instanceof Number)
            return developNumber((Number) value);
        if (value instanceof Calendar || value instanceof Date) {
            Date date = value instanceof Calendar ? ((Calendar) value).getTime() : (Date) value;
            SimpleDateFormat format = new SimpleDateFormat(getDatePattern(sDateMask), Locale.US);
            if (value instanceof Calendar)
                format.setTimeZone(((Calendar) value).getTimeZone());
            String sDate = format.format(date);
            return bAddQuotes ? "'" + sDate + "'" : sDate;
        }
        String sValue = value.toString();
        if (!bAddQuotes)
            return sValue;
        return "'" + sValue.replace("'", "''") + "'";
    }

    private static String developNumber(Number number) {
        if (number instanceof Double || number instanceof Float) {
            double dValue = number.doubleValue();
            if (Double.isNaN(dValue) || Double.isInfinite(dValue))
                return "0";
            if (dValue == Math.rint(dValue) && Math.abs(dValue) < 1e15)
                return Long.toString((long) dValue);
            return BigDecimal.valueOf(dValue).toPlainString();
        }
        if (number instanceof BigDecimal)
            return ((BigDecimal) number).toPlainString();
        return number.toString();
    }

    private static String getDatePattern(String sDateMask) {
        String sMask = sDateMask == null ? "" : sDateMask.trim().toLowerCase(Locale.US);
        switch (sMask) {
            case "mdy":
                return "MM/dd/yyyy HH:mm:ss";
            case "ymd":
                return "yyyy-MM-dd HH:mm:ss";
            case "ydm":
                return "yyyy/dd/MM HH:mm:ss";
            default:
                return "dd/MM/yyyy HH:mm:ss";
        }
    }
}
