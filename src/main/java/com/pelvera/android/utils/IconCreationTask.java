/*
 * Holds an app name and an icon file, and loads the icon as a drawable on request, falling back to
 * the system default icon.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

public class IconCreationTask {
	private final String sAppName;
	private final File fIcon;

	public IconCreationTask(String sAppName, File fIcon) {
		this.sAppName = sAppName;
		this.fIcon = fIcon;
	}

	public String getAppName() {
		return sAppName;
	}

	public File getIcon() {
		return fIcon;
	}

	public Drawable getIconDrawable(Context context) {
		// The file is decoded on every call with no caching, and createFromPath returns null when
		// the file cannot be read or decoded.
		Drawable dr = Drawable.createFromPath(getIcon().getAbsolutePath());

		if (dr == null) {
			// Fall back to the system default app icon.
			dr = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		}

		return dr;
	}
}
