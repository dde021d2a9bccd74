/*
 * Calls doRelayoutInternal on a weakly held EditViewHyper when run, and does nothing once that
 * reference has been cleared.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

public class EditViewHyperDoRelayoutRunnable implements Runnable {

    private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;

    public EditViewHyperDoRelayoutRunnable(EditViewHyper editViewHyper) {
        this.weakReferenceEditViewHyper = new WeakReference<>(editViewHyper);
    }

    @Override
    public void run() {
        EditViewHyper oActivity=weakReferenceEditViewHyper.get();
        if (oActivity==null)
            return;

        oActivity.doRelayoutInternal();
    }
}
