/*
 * Stand-in for firebase-ml-vision (com.google.firebase.ml.vision): not the vendor's code.
 * Only the members this app calls. No on-device detector exists here: every detection fails, so
 * callers see no barcode.
 */
package com.google.firebase.ml.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;

import java.util.List;

public class FirebaseVisionBarcodeDetector {

    private final FirebaseVisionBarcodeDetectorOptions options;

    public FirebaseVisionBarcodeDetector(FirebaseVisionBarcodeDetectorOptions options) {
        this.options = options;
    }

    public Task<List<FirebaseVisionBarcode>> detectInImage(FirebaseVisionImage image) {
        return Tasks.forException(new UnsupportedOperationException("Barcode detection is not available"));
    }
}
