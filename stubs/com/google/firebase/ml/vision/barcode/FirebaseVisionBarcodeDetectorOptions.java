/*
 * Stand-in for firebase-ml-vision (com.google.firebase.ml.vision): not the vendor's code.
 * Only the members this app calls. No on-device detector exists here: every detection fails, so
 * callers see no barcode.
 */
package com.google.firebase.ml.vision.barcode;

public class FirebaseVisionBarcodeDetectorOptions {

    private final int nFormats;

    private FirebaseVisionBarcodeDetectorOptions(int nFormats) {
        this.nFormats = nFormats;
    }

    public int getBarcodeFormats() {
        return nFormats;
    }

    public static class Builder {
        private int nFormats;

        public Builder setBarcodeFormats(int nFormat, int... moreFormats) {
            nFormats = nFormat;
            for (int n : moreFormats)
                nFormats |= n;
            return this;
        }

        public FirebaseVisionBarcodeDetectorOptions build() {
            return new FirebaseVisionBarcodeDetectorOptions(nFormats);
        }
    }
}
