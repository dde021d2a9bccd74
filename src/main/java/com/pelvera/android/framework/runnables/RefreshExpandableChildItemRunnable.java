/*
 * Refreshes one child row of an expandable content view, identified by its group and child
 * positions. The view is held weakly, so the runnable does nothing once the view has been
 * collected. Failures during the refresh are passed back to the view's own error handler.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneContentExpandable;

import java.lang.ref.WeakReference;

public class RefreshExpandableChildItemRunnable implements Runnable {
    private final WeakReference<XOneContentExpandable> weakReferenceContent;
    private final int nGroupPosition;
    private final int nChildPosition;

    public RefreshExpandableChildItemRunnable(XOneContentExpandable contentExpandable, int nGroupPosition, int nChildPosition) {
        weakReferenceContent = new WeakReference<>(contentExpandable);
        this.nGroupPosition = nGroupPosition;
        this.nChildPosition = nChildPosition;
    }

    private XOneContentExpandable getContent() {
        return weakReferenceContent.get();
    }

    @Override
    public void run() {
        XOneContentExpandable contentExpandable = getContent();
        // The view may have been collected between posting and running this runnable.
        if (contentExpandable == null)
            return;

        try {
            // Exceptions are caught here so that a failed row refresh does not propagate out of
            // run().
            contentExpandable.doRefreshChildItemInternal(nGroupPosition, nChildPosition);
        } catch (Exception e) {
            contentExpandable.handleError(e);
        }
    }
}
