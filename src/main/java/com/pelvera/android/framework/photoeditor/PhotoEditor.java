package com.pelvera.android.framework.photoeditor;

import android.view.View;

import java.util.ArrayList;

/**
 * Edits the picture of a PhotoEditorView: views added over it (texts, stickers), the one being
 * edited shown with a helper frame, and the brush drawing.
 */
public class PhotoEditor {

    private final PhotoEditorView vParentView;
    private final ArrayList<View> lstAddedViews = new ArrayList<>();

    public PhotoEditor(PhotoEditorView vParentView) {
        this.vParentView = vParentView;
    }

    public void addView(View view) {
        vParentView.addView(view);
        lstAddedViews.add(view);
    }

    /**
     * Removes the selection frame of the added views, so it is not captured.
     */
    public void clearHelperBox() {
        for (View view : lstAddedViews) {
            view.setSelected(false);
            view.setBackground(null);
        }
    }

    /**
     * Removes every added view and, with bClearBrush, the brush drawing.
     */
    public void clearAllViews(boolean bClearBrush) {
        for (View view : lstAddedViews)
            vParentView.removeView(view);
        lstAddedViews.clear();
        if (bClearBrush)
            vParentView.clearBrush();
    }
}
