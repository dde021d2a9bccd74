/*
 * Stand-in for firebase-ml-vision (com.google.firebase.ml.vision): not the vendor's code.
 * Only the members this app calls. No on-device detector exists here: every detection fails, so
 * callers see no barcode.
 */
package com.google.firebase.ml.vision.common;

import android.media.Image;

public class FirebaseVisionImage {

    private final byte[] data;
    private final Image image;
    private final int nRotation;
    private final FirebaseVisionImageMetadata metadata;

    private FirebaseVisionImage(byte[] data, Image image, int nRotation, FirebaseVisionImageMetadata metadata) {
        this.data = data;
        this.image = image;
        this.nRotation = nRotation;
        this.metadata = metadata;
    }

    public static FirebaseVisionImage fromMediaImage(Image image, int nRotation) {
        return new FirebaseVisionImage(null, image, nRotation, null);
    }

    public static FirebaseVisionImage fromByteArray(byte[] data, FirebaseVisionImageMetadata metadata) {
        return new FirebaseVisionImage(data, null, metadata == null ? 0 : metadata.getRotation(), metadata);
    }
}
