package com.norsarix.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP headers, matched regardless of letter case, in the order they were added.
 */
public class Headers {
    private final LinkedHashMap<String, List<String>> mapHeaders = new LinkedHashMap<>();

    public void add(String sName, String sValue) {
        if (sName == null || sValue == null)
            return;
        final String sKey = sName.toLowerCase(Locale.US);
        List<String> lstValues = mapHeaders.get(sKey);
        if (lstValues == null) {
            lstValues = new ArrayList<>();
            mapHeaders.put(sKey, lstValues);
        }
        lstValues.add(sValue);
    }

    /**
     * The first value of the header, or null.
     */
    public String get(String sName) {
        if (sName == null)
            return null;
        final List<String> lstValues = mapHeaders.get(sName.toLowerCase(Locale.US));
        return lstValues == null || lstValues.isEmpty() ? null : lstValues.get(0);
    }

    Map<String, List<String>> getMultiMap() {
        return mapHeaders;
    }
}
