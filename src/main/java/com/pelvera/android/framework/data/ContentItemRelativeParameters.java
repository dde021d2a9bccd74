package com.pelvera.android.framework.data;

/**
 * Running state while the children of a frame are laid out in rows in a RelativeLayout.
 */
public class ContentItemRelativeParameters {
	public int lastID;
	public int idTop;
	public int idRowTop;
	public int startIndex;
	public int endIndex;
	public int heightId;
}
