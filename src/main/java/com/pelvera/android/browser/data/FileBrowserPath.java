package com.pelvera.android.browser.data;

import android.text.TextUtils;

import java.io.File;

/**
 * One entry of the path spinner: a folder and the label shown for it.
 */
public class FileBrowserPath {
	private final String sPath;
	private String sLabel;

	public FileBrowserPath(String sPath, String sLabel) {
		this.sPath = sPath == null ? "" : sPath;
		this.sLabel = sLabel == null ? "" : sLabel;
	}

	public String getPath() {
		return sPath;
	}

	public File getFile() {
		return new File(sPath);
	}

	public String getLabel() {
		return sLabel;
	}

	public void setLabel(String sLabel) {
		this.sLabel = sLabel == null ? "" : sLabel;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof FileBrowserPath))
			return false;
		FileBrowserPath other = (FileBrowserPath) obj;
		return TextUtils.equals(sPath, other.sPath) && TextUtils.equals(sLabel, other.sLabel);
	}

	@Override
	public int hashCode() {
		return 31 * sPath.hashCode() + sLabel.hashCode();
	}

	@Override
	public String toString() {
		return sLabel;
	}
}
