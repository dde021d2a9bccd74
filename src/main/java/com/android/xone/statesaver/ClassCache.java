package com.android.xone.statesaver;

import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds and remembers the CREATOR field of Parcelable classes by class name.
 */
@SuppressWarnings("rawtypes")
public class ClassCache {
    private static final ConcurrentHashMap<String, Parcelable.Creator> mapCreators = new ConcurrentHashMap<>();

    private ClassCache() {
    }

    public static Parcelable.Creator getCachedCreator(String sClassName)
            throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Parcelable.Creator creator = mapCreators.get(sClassName);
        if (creator != null)
            return creator;
        final Class<?> cls = Class.forName(sClassName, true, ClassCache.class.getClassLoader());
        final Field field = cls.getField("CREATOR");
        creator = (Parcelable.Creator) field.get(null);
        if (creator == null)
            throw new IllegalAccessException("Parcelable class " + sClassName + " has a null CREATOR");
        mapCreators.put(sClassName, creator);
        return creator;
    }
}
