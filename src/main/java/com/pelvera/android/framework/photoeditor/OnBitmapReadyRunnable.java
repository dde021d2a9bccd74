/*
 * Captures the editor view as a Bitmap for saving: it clears the helper box, rebuilds the drawing
 * cache, and optionally runs BitmapUtil.removeTransparency on the snapshot, then clears added
 * views if settings ask and stores the bitmap with setResult.
 */
package com.pelvera.android.framework.photoeditor;

import android.graphics.Bitmap;

import com.pelvera.android.threading.RunnableWithException;

class OnBitmapReadyRunnable extends RunnableWithException<Bitmap> {
    private final PhotoEditorView vParentView;
    private final PhotoEditor photoEditor;
    private final SaveSettings saveSettings;

    public OnBitmapReadyRunnable(PhotoEditor photoEditor,
                                 PhotoEditorView vParentView,
                                 SaveSettings saveSettings) {
        this.photoEditor = photoEditor;
        this.vParentView = vParentView;
        this.saveSettings = saveSettings;
    }

    @Override
    public void run() {
        photoEditor.clearHelperBox();
        // Disabling first discards the old cache, so getDrawingCache rebuilds it from the view's
        // current state.
        vParentView.setDrawingCacheEnabled(false);
        //Set drawing Cache to true again so that next time if there is some change then
        //updated image should be there.
        vParentView.setDrawingCacheEnabled(true);
        Bitmap result;
        if (saveSettings.isTransparencyEnabled()) {
            result = BitmapUtil.removeTransparency(vParentView.getDrawingCache());
        } else {
            result = vParentView.getDrawingCache();
        }
        // Clearing comes after the capture and is skipped on a null bitmap, so a failed capture
        // keeps the user's views.
        if (result != null && saveSettings.isClearViewsEnabled()) {
            photoEditor.clearAllViews(saveSettings.isClearBrushEnabled());
        }
        setResult(result);
    }
}
