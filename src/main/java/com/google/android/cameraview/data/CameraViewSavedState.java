package com.google.android.cameraview.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of the camera view: facing, ratio, focus, flash, exposure, zoom, white balance,
 * scanning and picture size.
 */
public class CameraViewSavedState extends View.BaseSavedState {

	private int nFacing;
	private AspectRatio ratio;
	private boolean bAutoFocus;
	private int nFlash;
	private int nExposure;
	private float fFocusDepth;
	private float fZoom;
	private int nWhiteBalance;
	private boolean bScanning;
	private Size pictureSize;

	public CameraViewSavedState(Parcelable superState) {
		super(superState);
	}

	private CameraViewSavedState(Parcel source, ClassLoader loader) {
		super(source);
		nFacing = source.readInt();
		ratio = source.readParcelable(loader);
		bAutoFocus = source.readByte() != 0;
		nFlash = source.readInt();
		nExposure = source.readInt();
		fFocusDepth = source.readFloat();
		fZoom = source.readFloat();
		nWhiteBalance = source.readInt();
		bScanning = source.readByte() != 0;
		int nWidth = source.readInt();
		int nHeight = source.readInt();
		pictureSize = nWidth > 0 && nHeight > 0 ? new Size(nWidth, nHeight) : null;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(nFacing);
		out.writeParcelable(ratio, 0);
		out.writeByte((byte) (bAutoFocus ? 1 : 0));
		out.writeInt(nFlash);
		out.writeInt(nExposure);
		out.writeFloat(fFocusDepth);
		out.writeFloat(fZoom);
		out.writeInt(nWhiteBalance);
		out.writeByte((byte) (bScanning ? 1 : 0));
		out.writeInt(pictureSize == null ? 0 : pictureSize.getWidth());
		out.writeInt(pictureSize == null ? 0 : pictureSize.getHeight());
	}

	public static final Parcelable.ClassLoaderCreator<CameraViewSavedState> CREATOR = new Parcelable.ClassLoaderCreator<CameraViewSavedState>() {
		@Override
		public CameraViewSavedState createFromParcel(Parcel source, ClassLoader loader) {
			return new CameraViewSavedState(source, loader == null ? AspectRatio.class.getClassLoader() : loader);
		}

		@Override
		public CameraViewSavedState createFromParcel(Parcel source) {
			return new CameraViewSavedState(source, AspectRatio.class.getClassLoader());
		}

		@Override
		public CameraViewSavedState[] newArray(int size) {
			return new CameraViewSavedState[size];
		}
	};

	public int getFacing() { return nFacing; }
	public void setFacing(int nFacing) { this.nFacing = nFacing; }
	public AspectRatio getRatio() { return ratio; }
	public void setRatio(AspectRatio ratio) { this.ratio = ratio; }
	public boolean getAutoFocus() { return bAutoFocus; }
	public void setAutoFocus(boolean bAutoFocus) { this.bAutoFocus = bAutoFocus; }
	public int getFlash() { return nFlash; }
	public void setFlash(int nFlash) { this.nFlash = nFlash; }
	public int getExposure() { return nExposure; }
	public void setExposure(int nExposure) { this.nExposure = nExposure; }
	public float getFocusDepth() { return fFocusDepth; }
	public void setFocusDepth(float fFocusDepth) { this.fFocusDepth = fFocusDepth; }
	public float getZoom() { return fZoom; }
	public void setZoom(float fZoom) { this.fZoom = fZoom; }
	public int getWhiteBalance() { return nWhiteBalance; }
	public void setWhiteBalance(int nWhiteBalance) { this.nWhiteBalance = nWhiteBalance; }
	public boolean getScanning() { return bScanning; }
	public void setScanning(boolean bScanning) { this.bScanning = bScanning; }
	public Size getPictureSize() { return pictureSize; }
	public void setPictureSize(Size pictureSize) { this.pictureSize = pictureSize; }
}
