/*
 * Single no-argument callback, onFinished, ending a usable-screen-size update.
 */
package com.pelvera.android.framework.interfaces;

public interface UpdateUsableScreenSizeCallback {
    public void onFinished();
}
