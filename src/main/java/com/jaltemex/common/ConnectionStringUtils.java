/*
 * Parses a semicolon-separated list of key=value pairs into a map, lower-casing and trimming keys
 * and trimming values; for example "Data Source = a.db ;x" yields "data source" mapped to "a.db"
 * and drops "x".
 */
package com.jaltemex.common;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class ConnectionStringUtils
{

    public static HashMap<String, String> parseConnectionString(String sConnectionString)
    {
        // Duplicate keys are not checked here, so a repeated key keeps its last value.
        return parseConnectionString(sConnectionString, false);
    }

    public static HashMap<String, String> parseConnectionString(String sConnectionString, boolean bShouldCheckForDuplicates)
    {

        HashMap<String, String> mapParameters = new HashMap<String, String>();

        // A null input throws NullPointerException from split.
        String arrParameters[] = sConnectionString.split(";");
        for(String arrParameter : arrParameters)
        {
            final int nEquals = arrParameter.indexOf('=');
            if(nEquals == -1)
            {
                continue;
            }
            // Skips pairs with nothing after the equals sign, such as "key="; a value of only
            // spaces still passes and is trimmed to an empty string.
            if(arrParameter.length() <= nEquals + 1)
            {
                continue;
            }
            String sKey = arrParameter.substring(0, nEquals);
            sKey = sKey.toLowerCase(Locale.US);
            if(!TextUtils.isEmpty(sKey))
            {
                sKey = sKey.trim();
            }
            String sValue = arrParameter.substring(nEquals + 1);
            if(!TextUtils.isEmpty(sValue))
            {
                sValue = sValue.trim();
            }
            // Keys are compared after lower-casing and trimming, so "Key=a;key =b" counts as a
            // duplicate.
            if(bShouldCheckForDuplicates && mapParameters.containsKey(sKey))
            {
                throw new RuntimeException("Duplicate key " + sKey + " in connection string " + sConnectionString);
            }
            mapParameters.put(sKey, sValue);
        }
        return mapParameters;
    }

}
