/*
 * Stand-in for the Honeywell AIDC SDK (com.honeywell.aidc): not the vendor's code.
 * Only the members this app calls. There is no Honeywell scanner service here, so the manager is
 * never created and the created callback never runs.
 */
package com.honeywell.aidc;

import android.content.Context;

public final class AidcManager {

    public interface CreatedCallback {
        void onCreated(AidcManager manager);
    }

    private AidcManager() {
    }

    /**
     * The scanner service is unavailable, so the callback is not called.
     */
    public static void create(Context context, CreatedCallback callback) {
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
