/*
 * Image loading callbacks: ready, loaded, and errors for preview, image or tiles.
 */
package com.pelvera.android.framework.interfaces;

public interface OnImageEventListener {

    void onReady();

    void onImageLoaded();

    void onPreviewLoadError(Exception e);

    void onImageLoadError(Exception e);

    void onTileLoadError(Exception e);

}
