package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneContentExpandable;

import java.lang.ref.WeakReference;

/**
 * Refreshes a single child row, given by group and child position, in an expandable content view.
 * The view is held weakly, so a queued refresh is skipped once the view is collected.
 */
public class RefreshExpandableChildItemRunnable implements Runnable {
    private final WeakReference<XOneContentExpandable> weakReferenceContentNormal;
    private final int nGroupPosition;
    private final int nChildPosition;

    public RefreshExpandableChildItemRunnable(XOneContentExpandable ContentNormal, int nGroupPosition, int nChildPosition) {
        weakReferenceContentNormal = new WeakReference<>(ContentNormal);
        this.nGroupPosition = nGroupPosition;
        this.nChildPosition = nChildPosition;
    }

    private XOneContentExpandable getContent() {
        return weakReferenceContentNormal.get();
    }

    @Override
    public void run() {
        XOneContentExpandable ContentNormal = getContent();
        if (ContentNormal == null)
            return;

        // Errors go to the view's own handler instead of escaping the runnable.
        try {
            ContentNormal.doRefreshChildItemInternal(nGroupPosition, nChildPosition);
        } catch (Exception e) {
            ContentNormal.handleError(e);
        }
    }
}
