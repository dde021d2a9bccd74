/*
 * Simulates a click on a button when run. The button is held weakly, and run does nothing if it
 * was collected, if its context is not an IXoneActivity, or if that activity reports itself
 * destroyed. Exceptions thrown by the click go to the activity's handleError.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;
import android.widget.Button;

import com.pelvera.interfaces.IXoneActivity;

import java.lang.ref.WeakReference;

public class PerformClickRunnable implements Runnable {

    private final WeakReference<Button> weakReferenceButton;

    public PerformClickRunnable(Button button) {
        weakReferenceButton = new WeakReference<>(button);
    }

    @Override
    public void run() {
        final Button button = weakReferenceButton.get();
        if (button == null) {
            return;
        }

        final Context context = button.getContext();
        if (!(context instanceof IXoneActivity)) {
            return;
        }

        final IXoneActivity baseActivity = (IXoneActivity) context;
        if (baseActivity.isDestroyedCompat()) {
            return;
        }

        try {
            button.performClick();
        }
        catch (Exception cause) {
            baseActivity.handleError(cause);
        }
    }
}
