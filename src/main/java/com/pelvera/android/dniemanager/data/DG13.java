/*
 * Turns a raw data-group byte block into a set of string fields by splitting it on pairs of
 * control characters and assigning each field to a fixed index of the split result. Everything is
 * parsed once in the constructor and stored in final fields, so the object is immutable
 * afterwards. Most getters return the stored strings. The two date getters parse their strings on
 * each call with the shared yyMMdd formatter. toString prints only the non-empty fields, using the
 * raw strings, dates included.
 */
package com.pelvera.android.dniemanager.data;

import android.text.TextUtils;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DG13 {
    /**
     * Field separator: exactly two consecutive control characters. For example, "A" followed by
     * two control characters and then "B" splits into ["A", "B"]. A run of four control characters
     * splits twice and leaves an empty entry between the two matches.
     */
    private static final Pattern SPLIT_PATTERN = Pattern.compile("\\p{Cc}{2}");

    /**
     * Shared by both date getters. Two-digit years are resolved relative to when this formatter
     * was created, within 80 years before and 20 years after. The formatter is lenient by default,
     * so an out-of-range day or month rolls over instead of failing.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMdd", Locale.US);

    private final String sName;
    private final String sFirstSurname;
    private final String sSecondSurname;
    private final String sDniNumber;
    private final String sBirthDate;
    private final String sNationality;
    private final String sExpirationDate;
    private final String sDniSupportNumber;
    private final String sSex;
    private final String sBirthCity;
    private final String sBirthCountry;
    private final String sParentsNames;
    private final String sAddress;
    private final String sCityOfResidence;
    private final String sProvinceOfResidence;
    private final String sCountryOfResidence;

    public DG13(byte[] data) {
        final String body = new String(data);
        // new String uses the platform default charset. String.split drops trailing empty entries,
        // so when the last fields are empty the array can be shorter than 17 entries.
        final String[] split = body.split(SPLIT_PATTERN.pattern());

        // Index 0 is never read, and the name sits at index 3, after both surnames at 1 and 2. The
        // field order here does not follow the split order.
        this.sName                  = DnieTools.SafeGetString(split, 3);
        this.sFirstSurname          = DnieTools.SafeGetString(split, 1);
        this.sSecondSurname         = DnieTools.SafeGetString(split, 2);
        this.sDniNumber             = DnieTools.SafeGetString(split, 4);
        this.sBirthDate             = DnieTools.SafeGetString(split, 5);
        this.sNationality           = DnieTools.SafeGetString(split, 6);
        this.sExpirationDate        = DnieTools.SafeGetString(split, 7);
        this.sDniSupportNumber      = DnieTools.SafeGetString(split, 8);
        this.sSex                   = DnieTools.SafeGetString(split, 9);
        this.sBirthCity             = DnieTools.SafeGetString(split, 10);
        this.sBirthCountry          = DnieTools.SafeGetString(split, 11);
        this.sParentsNames          = DnieTools.SafeGetString(split, 12);
        this.sAddress               = DnieTools.SafeGetString(split, 13);
        this.sCityOfResidence       = DnieTools.SafeGetString(split, 14);
        this.sProvinceOfResidence   = DnieTools.SafeGetString(split, 15);
        this.sCountryOfResidence    = DnieTools.SafeGetString(split, 16);
    }

    public String getName() {
        return sName;
    }

    public String getFirstSurname() {
        return sFirstSurname;
    }

    public String getSecondSurname() {
        return sSecondSurname;
    }

    public String getDniNumber() {
        return sDniNumber;
    }

    /**
     * Returns null when the stored string is null or empty, or when it fails to parse. A value
     * such as "991231" becomes 31 December of the year the formatter resolves for "99". Any
     * trailing text after the six digits is ignored by parse.
     */
    public Date getBirthDate() {
        if (TextUtils.isEmpty(sBirthDate))
            return(null);

        try {
            return dateFormatter.parse(sBirthDate);
        } catch (ParseException ex) {
            ex.printStackTrace();

            return(null);
        } // try
    }

    public String getNationality() {
        return sNationality;
    }

    /**
     * Follows the same rules as getBirthDate: null for an empty or unparseable value, otherwise a
     * date parsed from a yyMMdd string.
     */
    public Date getExpirationDate() {
        if (TextUtils.isEmpty(sExpirationDate))
            return(null);

        try {
            return dateFormatter.parse(sExpirationDate);
        } catch (ParseException ex) {
            ex.printStackTrace();

            return(null);
        } // try
    }

    public String getDniSupportNumber() {
        return sDniSupportNumber;
    }

    public String getSex() {
        return sSex;
    }

    public String getBirthCity() {
        return sBirthCity;
    }

    public String getBirthCountry() {
        return sBirthCountry;
    }

    public String getParentsNames() {
        return sParentsNames;
    }

    public String getAddress() {
        return sAddress;
    }

    public String getCityOfResidence() {
        return sCityOfResidence;
    }

    public String getProvinceOfResidence() {
        return sProvinceOfResidence;
    }

    public String getCountryOfResidence() {
        return sCountryOfResidence;
    }

    @Override
    public String toString() {
        // Builds one "Label: value" line per non-empty field, starting with the name and then
        // following the getter order. Each line ends with a newline, and dates appear as their
        // unparsed strings.
        final StringBuilder result = new StringBuilder();

        if (!TextUtils.isEmpty(sName)) {
            result.append("Name: ");
            result.append(sName);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sFirstSurname)) {
            result.append("First surname: ");
            result.append(sFirstSurname);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sSecondSurname)) {
            result.append("Second surname: ");
            result.append(sSecondSurname);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sDniNumber)) {
            result.append("Dni number: ");
            result.append(sDniNumber);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sBirthDate)) {
            result.append("Birth date: ");
            result.append(sBirthDate);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sNationality)) {
            result.append("Nationality: ");
            result.append(sNationality);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sExpirationDate)) {
            result.append("Expiration date: ");
            result.append(sExpirationDate);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sDniSupportNumber)) {
            result.append("Dni support number: ");
            result.append(sDniSupportNumber);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sSex)) {
            result.append("Sex: ");
            result.append(sSex);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sBirthCity)) {
            result.append("Birth city: ");
            result.append(sBirthCity);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sBirthCountry)) {
            result.append("Birth country: ");
            result.append(sBirthCountry);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sParentsNames)) {
            result.append("Parents names: ");
            result.append(sParentsNames);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sAddress)) {
            result.append("Address: ");
            result.append(sAddress);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sCityOfResidence)) {
            result.append("City of residence: ");
            result.append(sCityOfResidence);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sProvinceOfResidence)) {
            result.append("Province of residence: ");
            result.append(sProvinceOfResidence);
            result.append('\n');
        } // if
        if (!TextUtils.isEmpty(sCountryOfResidence)) {
            result.append("Country of residence: ");
            result.append(sCountryOfResidence);
            result.append('\n');
        } // if

        return result.toString();
    }
}
