package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneContentExpandable;

import java.lang.ref.WeakReference;

/**
 * Refreshes one group row of an expandable content view. The view is held weakly, so a queued
 * refresh does nothing after it is collected.
 */
public class RefreshExpandableGroupItemRunnable implements Runnable {
    private final WeakReference<XOneContentExpandable> weakReferenceContentNormal;
    private final int nGroupPosition;

    public RefreshExpandableGroupItemRunnable(XOneContentExpandable ContentNormal, int nGroupPosition) {
        weakReferenceContentNormal = new WeakReference<>(ContentNormal);
        this.nGroupPosition = nGroupPosition;
    }

    private XOneContentExpandable getContent() {
        return weakReferenceContentNormal.get();
    }

    @Override
    public void run() {
        XOneContentExpandable ContentNormal = getContent();
        if (ContentNormal == null)
            return;

        // Errors are routed to the view's handler rather than thrown on the posting thread.
        try {
            ContentNormal.doRefreshGroupItemInternal(nGroupPosition);
        } catch (Exception e) {
            ContentNormal.handleError(e);
        }
    }
}
