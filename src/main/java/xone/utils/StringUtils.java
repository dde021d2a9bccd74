package xone.utils;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe string helpers used all over the framework. "Safe" methods never throw for null or
 * badly formed input: they answer a default instead.
 */
public class StringUtils {

    /** Flag for ParseDateString: also try the device's and the JVM's own date formats. */
    private static final int PARSE_DATE_LENIENT = 4;

    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yyyy",
            "dd.MM.yyyy HH:mm:ss",
            "dd.MM.yyyy",
            "HH:mm:ss",
            "HH:mm"
    };

    /**
     * null gives "", anything else its toString().
     */
    public static String SafeToString(Object value) {
        return SafeToString(value, "");
    }

    /**
     * null gives sDefault, and so does "" (a key missing from an ini file) when a default is
     * given; anything else its toString().
     */
    public static String SafeToString(Object value, String sDefault) {
        if (value == null || "".equals(value) && sDefault != null)
            return sDefault;
        if (value instanceof String)
            return (String) value;
        return value.toString();
    }

    /**
     * Element nIndex of the array as a string, or sDefault when the array is too short or the
     * element is null.
     */
    public static String SafeToString(Object[] values, int nIndex, String sDefault) {
        if (values == null || nIndex < 0 || nIndex >= values.length)
            return sDefault;
        return SafeToString(values[nIndex], sDefault);
    }

    public static boolean IsEmptyString(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * sValue if it has text, sDefault otherwise.
     */
    public static String getString(String sValue, String sDefault) {
        if (IsEmptyString(sValue))
            return sDefault;
        return sValue;
    }

    /**
     * Reads a boolean written as true/false, yes/no, si/no, on/off or a number (nonzero is true).
     * Letter case and surrounding blanks do not matter. Empty or unreadable text gives bDefault.
     */
    public static boolean ParseBoolValue(String sValue, boolean bDefault) {
        Boolean bResult = parseBoolean(sValue);
        if (bResult == null)
            return bDefault;
        return bResult;
    }

    /**
     * Like ParseBoolValue for any object: Booleans are returned as they are, numbers are true when
     * nonzero, and text is read as in ParseBoolValue. null or empty text gives null; text that is
     * not a boolean throws IllegalArgumentException.
     */
    public static Boolean UnsafeParseBoolValue(Object value) {
        if (value == null)
            return null;
        if (value instanceof Boolean)
            return (Boolean) value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0;
        String sValue = value.toString();
        if (IsEmptyString(sValue.trim()))
            return null;
        Boolean bResult = parseBoolean(sValue);
        if (bResult == null)
            throw new IllegalArgumentException("Cannot convert '" + sValue + "' to a boolean value");
        return bResult;
    }

    private static Boolean parseBoolean(String sValue) {
        if (sValue == null)
            return null;
        String sCompare = sValue.trim().toLowerCase(Locale.US);
        if (sCompare.length() == 0)
            return null;
        switch (sCompare) {
            case "true":
            case "yes":
            case "si":
            case "sí":
            case "on":
            case "verdadero":
                return true;
            case "false":
            case "no":
            case "off":
            case "falso":
                return false;
        }
        try {
            return Double.parseDouble(sCompare) != 0;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads a color written as #RGB, #RRGGBB, #AARRGGBB (the # may be left out) or by one of the
     * color names Android knows. Empty or unreadable text gives nDefault.
     */
    public static int SafeToColor(String sColor, int nDefault) {
        Integer nColor = parseColor(sColor);
        if (nColor == null)
            return nDefault;
        return nColor;
    }

    /**
     * As SafeToColor(String, int), but the default may be null.
     */
    public static Integer SafeToColor(String sColor, Integer nDefault) {
        Integer nColor = parseColor(sColor);
        if (nColor == null)
            return nDefault;
        return nColor;
    }

    /**
     * As SafeToColor(String, int) with black as the default.
     */
    public static int SafeToColor(String sColor) {
        return SafeToColor(sColor, Color.BLACK);
    }

    private static Integer parseColor(String sColor) {
        if (sColor == null)
            return null;
        String sValue = sColor.trim();
        if (sValue.length() == 0)
            return null;
        String sHex = sValue.startsWith("#") ? sValue.substring(1) : sValue;
        if (isHex(sHex)) {
            if (sHex.length() == 3) {
                // #RGB stands for #RRGGBB
                StringBuilder sb = new StringBuilder(6);
                for (int i = 0; i < 3; i++)
                    sb.append(sHex.charAt(i)).append(sHex.charAt(i));
                sHex = sb.toString();
            }
            if (sHex.length() == 6)
                return (int) (0xFF000000L | Long.parseLong(sHex, 16));
            if (sHex.length() == 8)
                return (int) Long.parseLong(sHex, 16);
        }
        try {
            return Color.parseColor(sValue);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static boolean isHex(String sValue) {
        if (sValue.length() == 0)
            return false;
        for (int i = 0; i < sValue.length(); i++) {
            if (Character.digit(sValue.charAt(i), 16) < 0)
                return false;
        }
        return true;
    }

    /**
     * Replaces every occurrence of sFind with sReplace. A null text gives null; an empty sFind
     * changes nothing.
     */
    public static String Replace(String sText, String sFind, String sReplace) {
        if (sText == null || IsEmptyString(sFind))
            return sText;
        return sText.replace(sFind, sReplace == null ? "" : sReplace);
    }

    /**
     * Replaces the first occurrence of sFind, matched regardless of letter case.
     */
    public static String ReplaceFirstIgnoreCase(String sText, String sFind, String sReplace) {
        if (sText == null || IsEmptyString(sFind))
            return sText;
        int nPos = sText.toLowerCase(Locale.US).indexOf(sFind.toLowerCase(Locale.US));
        if (nPos < 0)
            return sText;
        return sText.substring(0, nPos) + (sReplace == null ? "" : sReplace) + sText.substring(nPos + sFind.length());
    }

    /**
     * Removes every occurrence of sRemove from sText.
     */
    public static String removeChars(String sText, String sRemove) {
        if (sText == null || IsEmptyString(sRemove))
            return sText;
        return sText.replace(sRemove, "");
    }

    /**
     * Drops sPrefix from the start of sText as many times as it is repeated there, so
     * "//a/b" with "/" gives "a/b".
     */
    public static String TrimFirstString(String sText, String sPrefix) {
        if (sText == null || IsEmptyString(sPrefix))
            return sText;
        while (sText.startsWith(sPrefix))
            sText = sText.substring(sPrefix.length());
        return sText;
    }

    public static boolean StartsWithIgnoreCase(String sText, String sPrefix) {
        if (sText == null || sPrefix == null)
            return false;
        return sText.regionMatches(true, 0, sPrefix, 0, sPrefix.length());
    }

    /**
     * true when both are null or both hold the same text.
     */
    public static boolean StringsAreEqual(String s1, String s2) {
        if (s1 == null)
            return s2 == null;
        return s1.equals(s2);
    }

    public static boolean IsAnyStringEqualsIgnoreCase(String sText, String... values) {
        if (sText == null || values == null)
            return false;
        for (String sValue : values) {
            if (sText.equalsIgnoreCase(sValue))
                return true;
        }
        return false;
    }

    public static boolean IsDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * true when the text, blanks aside, is a decimal number such as "12", "-3.5" or "1e3".
     */
    public static boolean IsNumericLiteral(String sText) {
        if (sText == null)
            return false;
        String sValue = sText.trim();
        if (sValue.length() == 0)
            return false;
        try {
            Double.parseDouble(sValue);
            return !sValue.endsWith("d") && !sValue.endsWith("D") && !sValue.endsWith("f") && !sValue.endsWith("F");
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static String Repeat(char c, int nCount) {
        if (nCount <= 0)
            return "";
        StringBuilder sb = new StringBuilder(nCount);
        for (int i = 0; i < nCount; i++)
            sb.append(c);
        return sb.toString();
    }

    /**
     * Splits at every cSeparator, keeping empty pieces: "a,,b" gives "a", "", "b". null gives an
     * empty array.
     */
    public static String[] Split(String sText, char cSeparator) {
        if (sText == null)
            return new String[0];
        List<String> lstParts = new ArrayList<>();
        int nStart = 0;
        int nPos;
        while ((nPos = sText.indexOf(cSeparator, nStart)) >= 0) {
            lstParts.add(sText.substring(nStart, nPos));
            nStart = nPos + 1;
        }
        lstParts.add(sText.substring(nStart));
        return lstParts.toArray(new String[0]);
    }

    /**
     * Appends sToken to a comma separated list.
     */
    public static String SafeAddToken(String sList, String sToken) {
        if (IsEmptyString(sList))
            return sToken == null ? "" : sToken;
        if (IsEmptyString(sToken))
            return sList;
        return sList + "," + sToken;
    }

    /**
     * Each element's text, null elements giving null.
     */
    public static String[] convertObjectArray(Object[] values) {
        if (values == null)
            return null;
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i] == null ? null : values[i].toString();
        return result;
    }

    /**
     * The bytes of sValue (ISO-8859-1) resized to nLength: cut, or padded with zeros. Empty text
     * gives the default bytes, resized the same way.
     */
    public static byte[] SafeToByteArray(String sValue, byte[] byDefault, int nLength) {
        byte[] bySource = IsEmptyString(sValue) ? byDefault : sValue.getBytes(StandardCharsets.ISO_8859_1);
        if (bySource == null)
            return null;
        if (nLength <= 0)
            return bySource;
        byte[] result = new byte[nLength];
        System.arraycopy(bySource, 0, result, 0, Math.min(nLength, bySource.length));
        return result;
    }

    /**
     * Writes the text of value (one byte per character, ISO-8859-1 unless sCharset names another
     * charset) to the stream, without terminator.
     */
    public static void CopyAsBytes(Object value, ByteArrayOutputStream out, String sCharset) throws IOException {
        if (value == null || out == null)
            return;
        Charset charset = IsEmptyString(sCharset) ? StandardCharsets.ISO_8859_1 : Charset.forName(sCharset);
        out.write(value.toString().getBytes(charset));
    }

    public static void CopyAsBytes(String sValue, ByteArrayOutputStream out) throws IOException {
        CopyAsBytes(sValue, out, null);
    }

    /**
     * Copies the characters of sValue, one byte each, into target from nOffset on, as far as the
     * array has room.
     */
    public static void CopyAsBytes(String sValue, byte[] target, int nOffset) {
        if (sValue == null || target == null)
            return;
        byte[] bySource = sValue.getBytes(StandardCharsets.ISO_8859_1);
        int nCount = Math.min(bySource.length, target.length - nOffset);
        if (nCount > 0)
            System.arraycopy(bySource, 0, target, nOffset, nCount);
    }

    /**
     * Text stored one byte per character, up to the first zero byte or the end.
     */
    public static String ReadFromBytes(byte[] data) {
        return ReadFromBytes(data, 0, -1);
    }

    /**
     * Text stored one byte per character from nOffset on: nLength bytes, or up to the first zero
     * byte or the end when nLength is negative.
     */
    public static String ReadFromBytes(byte[] data, int nOffset, int nLength) {
        if (data == null || nOffset >= data.length)
            return "";
        int nEnd;
        if (nLength < 0) {
            nEnd = nOffset;
            while (nEnd < data.length && data[nEnd] != 0)
                nEnd++;
        } else {
            nEnd = Math.min(data.length, nOffset + nLength);
        }
        return new String(data, nOffset, nEnd - nOffset, StandardCharsets.ISO_8859_1);
    }

    /**
     * The current local date and time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String GetCurrentDateString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Reads a date in one of the usual forms (ISO "yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy", a time
     * alone...) and then in the device's own date format. Throws ParseException when none fits.
     */
    public static Calendar ParseDateString(Context context, String sDate) throws ParseException {
        return ParseDateString(context, sDate, 0);
    }

    /**
     * As ParseDateString(Context, String); with the PARSE_DATE_LENIENT flag the JVM's locale date
     * formats are tried too.
     */
    public static Calendar ParseDateString(Context context, String sDate, int nFlags) throws ParseException {
        if (sDate == null)
            throw new ParseException("Cannot parse an empty date", 0);
        String sValue = sDate.trim();
        if (sValue.length() == 0)
            throw new ParseException("Cannot parse an empty date", 0);
        Date date = null;
        for (String sPattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(sPattern, Locale.US);
            format.setLenient(false);
            date = parseWhole(format, sValue);
            if (date != null)
                break;
        }
        if (date == null && context != null) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
            DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);
            if (dateFormat instanceof SimpleDateFormat && timeFormat instanceof SimpleDateFormat) {
                SimpleDateFormat both = new SimpleDateFormat(((SimpleDateFormat) dateFormat).toPattern() + " " + ((SimpleDateFormat) timeFormat).toPattern(), Locale.getDefault());
                date = parseWhole(both, sValue);
            }
            if (date == null)
                date = parseWhole(dateFormat, sValue);
        }
        if (date == null && (nFlags & PARSE_DATE_LENIENT) != 0) {
            int[] styles = {DateFormat.SHORT, DateFormat.MEDIUM, DateFormat.LONG, DateFormat.FULL};
            for (int nStyle : styles) {
                date = parseWhole(DateFormat.getDateTimeInstance(nStyle, nStyle), sValue);
                if (date == null)
                    date = parseWhole(DateFormat.getDateInstance(nStyle), sValue);
                if (date != null)
                    break;
            }
        }
        if (date == null)
            throw new ParseException("Cannot parse date '" + sDate + "'", 0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static Date parseWhole(DateFormat format, String sValue) {
        ParsePosition position = new ParsePosition(0);
        Date date;
        try {
            date = format.parse(sValue, position);
        } catch (RuntimeException e) {
            return null;
        }
        if (date == null || position.getIndex() != sValue.length())
            return null;
        return date;
    }
}
