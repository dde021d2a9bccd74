package com.pelvera.android.javascript;

import java.io.File;

import dalvik.system.DexClassLoader;

/**
 * Loads compiled script classes from dex files in the code cache. The app's own class loader is
 * the parent, so the script classes see Rhino and the runtime objects.
 */
public class DexFileLoader {

    /**
     * Optimized output goes beside the dex file. Android 8 and later ignore that directory.
     */
    public static DexClassLoader getClassLoader(final File dexFile) {
        if (dexFile == null)
            throw new NullPointerException("Error, dex file is null");

        File optimizedDirectory = dexFile.getParentFile();
        return new DexClassLoader(dexFile.getAbsolutePath(),
                optimizedDirectory == null ? null : optimizedDirectory.getAbsolutePath(),
                null,
                DexFileLoader.class.getClassLoader());
    }

    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(final File dexFile, final String sClassName) throws ClassNotFoundException {
        if (!dexFile.exists())
            throw new ClassNotFoundException("Dex file " + dexFile.getAbsolutePath() + " does not exist, cannot load class " + sClassName);

        return (Class<T>) getClassLoader(dexFile).loadClass(sClassName);
    }
}
