package com.pelvera.android.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the .dex files of a folder.
 */
public class DexFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file != null && file.isFile() && file.getName().toLowerCase(java.util.Locale.US).endsWith(".dex");
    }
}
