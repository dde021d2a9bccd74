package com.pelvera.android.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Writes and reads maps of Parcelable values keyed by text: the entry count, then each key and
 * value in turn.
 */
public class ParcelableUtils {
    private ParcelableUtils() {
    }

    public static <V extends Parcelable> void writeParcelableMap(Parcel parcel, int flags, Map<String, V> map) {
        if (map == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(map.size());
        for (Map.Entry<String, V> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeParcelable(entry.getValue(), flags);
        }
    }

    /**
     * Fills map with the entries writeParcelableMap wrote and returns it; null when a null map was
     * written.
     */
    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Map<String, V> map, Class<V> valueClass) {
        final int nSize = parcel.readInt();
        if (nSize < 0)
            return null;
        for (int i = 0; i < nSize; i++) {
            final String sKey = parcel.readString();
            final V value = parcel.readParcelable(valueClass.getClassLoader());
            map.put(sKey, value);
        }
        return map;
    }
}
