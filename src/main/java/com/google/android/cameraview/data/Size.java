package com.google.android.cameraview.data;

import androidx.annotation.NonNull;

/**
 * Width and height of a camera picture or preview, ordered by area.
 */
public class Size implements Comparable<Size> {

	private final int mWidth;
	private final int mHeight;

	public Size(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Size))
			return false;
		Size size = (Size) o;
		return mWidth == size.mWidth && mHeight == size.mHeight;
	}

	@Override
	public int hashCode() {
		return mHeight ^ ((mWidth << (Integer.SIZE / 2)) | (mWidth >>> (Integer.SIZE / 2)));
	}

	@NonNull
	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}

	@Override
	public int compareTo(@NonNull Size another) {
		return mWidth * mHeight - another.mWidth * another.mHeight;
	}
}
