/*
 * Callback that receives all scanned barcode data as one list per call.
 */
package com.pelvera.interfaces;

import java.util.ArrayList;

public interface IBarcodeScanned {
    void onBarcodeScanned(ArrayList<BarcodeData> lstData);
}
