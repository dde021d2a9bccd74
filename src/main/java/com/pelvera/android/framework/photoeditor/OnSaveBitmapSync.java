/*
 * Collects an OnSaveBitmap outcome for synchronous reading: onBitmapReady stores the Bitmap from
 * running OnBitmapReadyRunnable through Utils.runOnUiThreadAndWait, onFailure stores the
 * exception, and getResult returns or rethrows it.
 */
package com.pelvera.android.framework.photoeditor;

import android.graphics.Bitmap;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

class OnSaveBitmapSync implements OnSaveBitmap {

    private final PhotoEditorView vParentView;
    private final PhotoEditor photoEditor;
    private final SaveSettings saveSettings;
    /**
     * Holds either the captured Bitmap or the failure; a later callback overwrites an earlier one.
     */
    private Object result;

    public OnSaveBitmapSync(PhotoEditor photoEditor,
                            PhotoEditorView vParentView,
                            SaveSettings saveSettings) {
        this.photoEditor = photoEditor;
        this.vParentView = vParentView;
        this.saveSettings = saveSettings;
    }

    @Override
    public void onBitmapReady(Bitmap saveBitmap) {
        result = Utils.runOnUiThreadAndWait(new OnBitmapReadyRunnable(photoEditor, vParentView, saveSettings));
    }

    @Override
    public void onFailure(Exception e) {
        result = e;
    }

    /**
     * Rethrows a stored failure as unchecked, and returns null when no callback has run or the
     * capture produced null.
     */
    public Bitmap getResult() {
        if (result instanceof Throwable)
            throw ExceptionUtils.throwUnchecked((Throwable)result);
        else if (result instanceof Bitmap)
            return (Bitmap) result;
        else
            return null;
    }
}
