package xone.utils;

import android.database.Cursor;

/**
 * Reads cursor columns by name. A missing column or a NULL value gives 0 or null.
 */
public class CursorUtils {
    public static int getInt(Cursor cursor, String sColumnName) {
        int nIndex = cursor.getColumnIndex(sColumnName);
        if (nIndex < 0 || cursor.isNull(nIndex))
            return 0;
        return cursor.getInt(nIndex);
    }

    public static String getString(Cursor cursor, String sColumnName) {
        int nIndex = cursor.getColumnIndex(sColumnName);
        if (nIndex < 0 || cursor.isNull(nIndex))
            return null;
        return cursor.getString(nIndex);
    }
}
