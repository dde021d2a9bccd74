/*
 * Comparator that puts directories before everything else and orders paths inside each group by
 * File.compareTo, that is, by abstract pathname. One lazily created shared instance is handed out.
 */
package com.pelvera.android.browser.miscellaneous;

import java.io.File;
import java.util.Comparator;

public class PathSorter implements Comparator<File> {

	private static PathSorter instance = null;

    public static PathSorter getInstance() {
        if (instance == null) {
            instance = new PathSorter();
        }

        return instance;
    }

    private PathSorter() {
    }

	@Override
	public int compare(File file1, File file2) {
		if (file1.isDirectory() && !file2.isDirectory()) {
			return -1;
		}
		else if (!file1.isDirectory() && file2.isDirectory()) {
			return 1;
		}

		// Both paths are in the same group, so the pathname comparison decides.
		return file1.compareTo(file2);
	}

}
