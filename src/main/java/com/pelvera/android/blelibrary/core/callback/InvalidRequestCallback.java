package com.pelvera.android.blelibrary.core.callback;

public interface InvalidRequestCallback {
    /**
     * Called when the request could not be run at all, for example because it was not made by a
     * manager.
     */
    void onInvalidRequest();
}
