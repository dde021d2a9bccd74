package com.pelvera.interfaces;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The key-value pairs of one CSS block, under its selector. Parcelable so the parser that holds
 * the rules can be parcelled.
 */
public class XoneCssRule implements Parcelable {
    private final String m_strSelector;
    private final Bundle m_bundleValues;

    public XoneCssRule(String strSelector) {
        m_strSelector = strSelector;
        m_bundleValues = new Bundle();
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addRule(String strKey, String strValue) {
        m_bundleValues.putString(strKey, strValue);
    }

    public boolean contains(String strKey) {
        return m_bundleValues.containsKey(strKey);
    }

    /**
     * Null when the block has no such key.
     */
    public String getRuleValue(String strKey) {
        return m_bundleValues.getString(strKey);
    }

    //region Parcelable
    protected XoneCssRule(Parcel in) {
        m_strSelector = in.readString();
        m_bundleValues = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strSelector);
        dest.writeBundle(m_bundleValues);
    }

    public static final Creator<XoneCssRule> CREATOR = new Creator<XoneCssRule>() {
        @Override
        public XoneCssRule createFromParcel(Parcel in) {
            return new XoneCssRule(in);
        }

        @Override
        public XoneCssRule[] newArray(int size) {
            return new XoneCssRule[size];
        }
    };
    //endregion
}
