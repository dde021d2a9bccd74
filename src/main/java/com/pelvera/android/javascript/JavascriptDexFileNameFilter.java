/*
 * Filename filter for precompiled script dex files: it accepts only names starting with "js_" and
 * ending with ".dex", only inside the one directory given at construction, and rejects empty
 * names.
 */
package com.pelvera.android.javascript;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;

public class JavascriptDexFileNameFilter implements FilenameFilter {
    private final File fDirectory;

    public JavascriptDexFileNameFilter(File directory) {
        this.fDirectory = directory;
    }

    @Override
    public boolean accept(File dir, String filename) {

        if (!fDirectory.equals(dir))
            return false;

        if (TextUtils.isEmpty(filename))
            return false;

        if (!filename.startsWith("js_"))
            return false;

        return filename.endsWith(".dex");
    }
}
