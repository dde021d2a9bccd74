/*
 * Holds one section's entries in insertion order and resolves keys without regard to case.
 * mapFields maps the stored key spelling to its value, while mapRealKeys caches each lowercased
 * key against the spelling that findRealKey chose. Every accessor goes through findRealKey before
 * touching mapFields. Comments are stored as ordinary fields under generated keys, and save writes
 * them back as bare lines.
 */
package xone.utils;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class IniSection {
    /**
     * Prefix of the generated comment keys; save writes any field whose key starts with it as its
     * value alone.
     */
    private final static String COMMENT_TAG = "##comment##";

    /**
     * Insertion order here is the order in which save writes the lines.
     */
    private final LinkedHashMap<String, String> mapFields = new LinkedHashMap<>();
    /**
     * Entries are never removed, so keys that were looked up or removed stay here, and toString
     * lists them with an empty value.
     */
    private final LinkedHashMap<String, String> mapRealKeys = new LinkedHashMap<>();
    /**
     * Not reset by removeAllComments, so generated keys stay distinct within the section.
     */
    private int nCommentCount;

    @Override
    public String toString() {
        StringBuilder strReturn = new StringBuilder();
        for (String strKey : mapRealKeys.keySet()) {
            String strRealKey = mapRealKeys.get(strKey);
            String strValue = mapFields.get(strRealKey);

            if (null == strRealKey) {
                strRealKey = "";
            }

            if (null == strValue) {
                strValue = "";
            }

            strReturn.append(strRealKey);
            strReturn.append(" -> ");
            strReturn.append(strValue);
            strReturn.append('\n');
        }

        return strReturn.toString();
    }

    public boolean containsKey(String strKey) {
        strKey = findRealKey(strKey);
        return mapFields.containsKey(strKey);
    }

    public String getValue(String strKey) {
        String strRealKey = findRealKey(strKey);

        if (!mapFields.containsKey(strRealKey)) {
            return "";
        }

        return mapFields.get(strRealKey);
    }

    public boolean hasValue(String strKey) {
        strKey = findRealKey(strKey);
        return mapFields.containsKey(strKey);
    }

    /**
     * A value that IsEmptyString accepts removes the key instead of storing it.
     */
    public void setValue(String strKey, String strValue) {
        String strRealKey = findRealKey(strKey);

        if (StringUtils.IsEmptyString(strValue)) {

            mapFields.remove(strRealKey);

        } else {
            mapFields.put(strRealKey, strValue);
        }
    }

    public void removeValue(String strKey) {
        String strRealKey = findRealKey(strKey);

        if (TextUtils.isEmpty(strRealKey)) {
            return;
        }

        if (!containsKey(strRealKey)) {
            return;
        }

        mapFields.remove(strRealKey);
    }

    public LinkedHashMap<String, String> getFields() {
        return mapFields;
    }

    /**
     * Copies the keys in insertion order, comment keys included; the early return gives the same
     * empty list the loop would.
     */
    public ArrayList<String> getKeys() {
        if (mapFields.size() == 0) {
            return new ArrayList<>();
        }

        ArrayList<String> arrayReturn = new ArrayList<>();
        for (Map.Entry<String, String> entry : mapFields.entrySet()) {
            arrayReturn.add(entry.getKey());
        }

        return arrayReturn;
    }

    public boolean save(BufferedWriter bufferedFile) throws IOException {
        for (String strKey : mapFields.keySet()) {
            String strValue = mapFields.get(strKey);

            if (strKey.startsWith(COMMENT_TAG)) {
                bufferedFile.write(strValue + "\r\n");

            } else {
                bufferedFile.write(strKey + "=" + strValue + "\r\n");
            }
        }
        return true;
    }

    public void addComment(String strComment) {
        // Example: the first comment gets the key '##comment##0' and the next one '##comment##1'.
        String strRealKey = COMMENT_TAG + nCommentCount;
        setValue(strRealKey, strComment);
        ++nCommentCount;
    }

    public boolean removeAllComments() {
        Iterator<String> iterator = mapFields.keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(COMMENT_TAG)) {
                iterator.remove();
            }
        }
        return true;
    }

    // Resolves a key case-insensitively to the spelling stored in the section
    private String findRealKey(String strKey) {
        // The first spelling seen is cached even when no field matches, so getValue('Port') on an
        // empty section makes a later setValue('PORT', v) store under 'Port'.
        String strLowerKey = strKey.toLowerCase();

        String strReturn = mapRealKeys.get(strLowerKey);
        if (null != strReturn) {
            return strReturn;
        }

        // This linear scan runs only on a cache miss.
        for (String upperKey : mapFields.keySet()) {
            if (strLowerKey.equals(upperKey.toLowerCase())) {
                strReturn = upperKey;
            }
        }

        mapRealKeys.put(strLowerKey, (null != strReturn) ? strReturn : strKey);
        return (null != strReturn) ? strReturn : strKey;
    }

    public boolean isEmpty() {
        return mapFields.isEmpty();
    }
}
