package com.google.android.cameraview.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * An aspect ratio x:y kept in lowest terms, so 16:9 and 1920:1080 are equal.
 */
public class AspectRatio implements Comparable<AspectRatio>, Parcelable {

	private final int mX;
	private final int mY;

	private AspectRatio(int x, int y) {
		mX = x;
		mY = y;
	}

	public static AspectRatio of(int x, int y) {
		int gcd = gcd(x, y);
		if (gcd == 0)
			return new AspectRatio(x, y);
		return new AspectRatio(x / gcd, y / gcd);
	}

	/**
	 * Parses "x:y".
	 */
	public static AspectRatio parse(String s) {
		int position = s.indexOf(':');
		if (position == -1)
			throw new IllegalArgumentException("Malformed aspect ratio: " + s);
		try {
			return of(Integer.parseInt(s.substring(0, position)), Integer.parseInt(s.substring(position + 1)));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Malformed aspect ratio: " + s, e);
		}
	}

	private static int gcd(int a, int b) {
		while (b != 0) {
			int c = b;
			b = a % b;
			a = c;
		}
		return a;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public boolean matches(Size size) {
		int gcd = gcd(size.getWidth(), size.getHeight());
		if (gcd == 0)
			return false;
		return mX == size.getWidth() / gcd && mY == size.getHeight() / gcd;
	}

	public float toFloat() {
		return (float) mX / mY;
	}

	public AspectRatio inverse() {
		return AspectRatio.of(mY, mX);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AspectRatio))
			return false;
		AspectRatio ratio = (AspectRatio) o;
		return mX == ratio.mX && mY == ratio.mY;
	}

	@Override
	public int hashCode() {
		return mY ^ ((mX << (Integer.SIZE / 2)) | (mX >>> (Integer.SIZE / 2)));
	}

	@NonNull
	@Override
	public String toString() {
		return mX + ":" + mY;
	}

	@Override
	public int compareTo(@NonNull AspectRatio another) {
		return Float.compare(toFloat(), another.toFloat());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mX);
		dest.writeInt(mY);
	}

	public static final Creator<AspectRatio> CREATOR = new Creator<AspectRatio>() {
		@Override
		public AspectRatio createFromParcel(Parcel source) {
			return AspectRatio.of(source.readInt(), source.readInt());
		}

		@Override
		public AspectRatio[] newArray(int size) {
			return new AspectRatio[size];
		}
	};
}
