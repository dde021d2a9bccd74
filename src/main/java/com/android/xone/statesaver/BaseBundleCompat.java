package com.android.xone.statesaver;

import android.os.Parcel;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The key/value store under PersistableBundleCompat. Values read from a Parcel are kept as raw
 * parcel data until a first access unparcels them into mMap.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BaseBundleCompat {
    private static final String TAG = "BaseBundleCompat";

    /**
     * Stands for parcel data of an empty bundle.
     */
    static final Parcel EMPTY_PARCEL = Parcel.obtain();

    protected HashMap<String, Object> mMap;
    protected Parcel mParcelledData;

    public BaseBundleCompat() {
        mMap = new HashMap<>();
    }

    public BaseBundleCompat(int nCapacity) {
        mMap = new HashMap<>(Math.max(nCapacity, 0));
    }

    /**
     * A copy of bundle. Values are shared, not copied themselves.
     */
    public BaseBundleCompat(BaseBundleCompat bundle) {
        bundle.unparcel();
        mMap = new HashMap<>(bundle.mMap);
    }

    /**
     * Takes the nLength bytes at the parcel's position, as writeToParcelInner wrote them, and
     * moves the parcel past them. They are read into the map on first access.
     */
    public BaseBundleCompat(Parcel parcel, int nLength) {
        mMap = new HashMap<>();
        if (nLength == 0) {
            mParcelledData = EMPTY_PARCEL;
            return;
        }
        final int nStart = parcel.dataPosition();
        final Parcel data = Parcel.obtain();
        data.appendFrom(parcel, nStart, nLength);
        data.setDataPosition(0);
        parcel.setDataPosition(nStart + nLength);
        mParcelledData = data;
    }

    /**
     * Moves parcelled data, if any, into mMap.
     */
    synchronized void unparcel() {
        if (mParcelledData == null)
            return;
        final Parcel data = mParcelledData;
        mParcelledData = null;
        if (data == EMPTY_PARCEL)
            return;
        try {
            final int nCount = data.readInt();
            final ClassLoader loader = getClass().getClassLoader();
            for (int i = 0; i < nCount; i++) {
                final String sKey = data.readString();
                mMap.put(sKey, data.readValue(loader));
            }
        } finally {
            data.recycle();
        }
    }

    /**
     * Writes the length of the bundle's data and the data: the entry count, then each key and
     * value.
     */
    void writeToParcelInner(Parcel parcel, int flags) {
        unparcel();
        if (mMap.isEmpty()) {
            parcel.writeInt(0);
            return;
        }
        final Parcel data = Parcel.obtain();
        try {
            data.writeInt(mMap.size());
            for (Map.Entry<String, Object> entry : mMap.entrySet()) {
                data.writeString(entry.getKey());
                data.writeValue(entry.getValue());
            }
            parcel.writeInt(data.dataSize());
            parcel.appendFrom(data, 0, data.dataSize());
        } finally {
            data.recycle();
        }
    }

    void putAll(Map map) {
        unparcel();
        mMap.putAll(map);
    }

    void typeWarning(String sKey, Object value, String sClassName, ClassCastException e) {
        Log.w(TAG, "Key " + sKey + " expected " + sClassName + " but value was a "
                + (value == null ? "null" : value.getClass().getName()) + ". The default value was returned.", e);
    }

    public void putString(String sKey, String sValue) {
        unparcel();
        mMap.put(sKey, sValue);
    }

    public String getString(String sKey) {
        unparcel();
        final Object value = mMap.get(sKey);
        try {
            return (String) value;
        } catch (ClassCastException e) {
            typeWarning(sKey, value, "String", e);
            return null;
        }
    }

    public void putParcelable(String sKey, android.os.Parcelable value) {
        unparcel();
        mMap.put(sKey, value);
    }

    public <T extends android.os.Parcelable> T getParcelable(String sKey) {
        unparcel();
        final Object value = mMap.get(sKey);
        try {
            return (T) value;
        } catch (ClassCastException e) {
            typeWarning(sKey, value, "Parcelable", e);
            return null;
        }
    }
}
