/*
 * Declares an OCR engine with setup, bitmap analysis and a plate-scanned callback.
 */
package com.pelvera.interfaces;

import android.content.Context;

public interface OcrManager {
    void analyze(Object oBitmap);
    void init(Context context, IXoneObject objectHolder, String engineName);
    void setOnLicensePlateScanned(Object objRunnable);
}
