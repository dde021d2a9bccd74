package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.EditFramePage;

import java.lang.ref.WeakReference;

/**
 * Makes a frame modal (or not) once the view tree has been built.
 */
public class SetModalViewRunnable implements Runnable {

    private final WeakReference<EditFramePage> weakReferenceFrame;
    private final boolean bModal;

    public SetModalViewRunnable(EditFramePage frame, boolean bModal) {
        this.weakReferenceFrame = new WeakReference<>(frame);
        this.bModal = bModal;
    }

    @Override
    public void run() {
        EditFramePage frame = weakReferenceFrame.get();
        if (frame != null)
            frame.setModalView(bModal);
    }
}
