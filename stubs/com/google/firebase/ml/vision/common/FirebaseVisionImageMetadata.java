/*
 * Stand-in for firebase-ml-vision (com.google.firebase.ml.vision): not the vendor's code.
 * Only the members this app calls. No on-device detector exists here: every detection fails, so
 * callers see no barcode.
 */
package com.google.firebase.ml.vision.common;

public class FirebaseVisionImageMetadata {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int nWidth;
    private final int nHeight;
    private final int nFormat;
    private final int nRotation;

    private FirebaseVisionImageMetadata(int nWidth, int nHeight, int nFormat, int nRotation) {
        this.nWidth = nWidth;
        this.nHeight = nHeight;
        this.nFormat = nFormat;
        this.nRotation = nRotation;
    }

    public int getWidth() {
        return nWidth;
    }

    public int getHeight() {
        return nHeight;
    }

    public int getFormat() {
        return nFormat;
    }

    public int getRotation() {
        return nRotation;
    }

    public static class Builder {
        private int nWidth;
        private int nHeight;
        private int nFormat;
        private int nRotation = ROTATION_0;

        public Builder setWidth(int nWidth) {
            this.nWidth = nWidth;
            return this;
        }

        public Builder setHeight(int nHeight) {
            this.nHeight = nHeight;
            return this;
        }

        public Builder setFormat(int nFormat) {
            this.nFormat = nFormat;
            return this;
        }

        public Builder setRotation(int nRotation) {
            this.nRotation = nRotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(nWidth, nHeight, nFormat, nRotation);
        }
    }
}
