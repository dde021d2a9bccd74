package com.pelvera.android.framework.listeners;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swallows every touch when the control is not editable.
 */
public class DisableEditTouchListener implements View.OnTouchListener {

    private final boolean bDisableEdit;

    public DisableEditTouchListener(boolean bDisableEdit) {
        this.bDisableEdit = bDisableEdit;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return bDisableEdit;
    }
}
