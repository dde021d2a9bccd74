/*
 * Callbacks reporting text-edit requests, with text and color, and removed views.
 */
package com.pelvera.android.framework.photoeditor;

import android.view.View;

public interface OnMultiTouchListener {
    void onEditTextClickListener(String text, int colorCode);

    void onRemoveViewListener(View removedView);
}
