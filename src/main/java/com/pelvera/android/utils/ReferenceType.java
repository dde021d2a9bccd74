package com.pelvera.android.utils;

/**
 * Reference kinds that ReferenceBitmapCache can wrap its bitmaps in.
 */
public enum ReferenceType {
	SoftReference,
	WeakReference
}
