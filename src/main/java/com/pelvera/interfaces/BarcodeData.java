package com.pelvera.interfaces;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;

/**
 * Data class for all supported types of data handled by scanners.
 */
@ScriptAllowed
public class BarcodeData {
    /**
     * Actual data processed by the scanning device so far.
     */
    private final String sData;

    /**
     * Format of the data obtained.
     */
    private final String sFormat;

    /**
     * @param sData Actual data processed by the scanning device so far.
     * @param sFormat Format of the data obtained.
     */
    public BarcodeData(String sData, String sFormat) {
        // Either field may be null; equals, hashCode and toString all allow for that.
        this.sData = sData;
        this.sFormat = sFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance never equals a BarcodeData.
        if (o == null || getClass() != o.getClass()) return false;

        BarcodeData that = (BarcodeData) o;

        if (sData != null ? !sData.equals(that.sData) : that.sData != null) return false;
        return sFormat != null ? sFormat.equals(that.sFormat) : that.sFormat == null;
    }

    @Override
    public int hashCode() {
        int result = sData != null ? sData.hashCode() : 0;
        // Null fields hash as 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (sFormat != null ? sFormat.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Null or empty fields are left out, e.g. "BarcodeData data object.\nData: 123" when there
        // is no format.
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("BarcodeData data object.");

        if (!TextUtils.isEmpty(sData)) {
            stringBuilder.append("\nData: ");
            stringBuilder.append(sData);
        }

        if (!TextUtils.isEmpty(sFormat)) {
            stringBuilder.append("\nFormat: ");
            stringBuilder.append(sFormat);
        }

        return stringBuilder.toString();
    }

    /**
     * Reads the read data.
     *
     * @return Read data so far.
     */
    @ScriptAllowed
    public String getData() { return sData; }

    /**
     * Reads the data format detected so far.
     *
     * @return Data format detected so far.
     */
    @ScriptAllowed
    public String getFormat() { return sFormat; }
}
