/*
 * Refreshes one group row of an expandable content view at a stored group position. The view is
 * held weakly and is skipped once it has been collected. Any exception from the refresh goes to
 * that view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneContentExpandable;

import java.lang.ref.WeakReference;

public class RefreshExpandableGroupItemRunnable implements Runnable {
    private final WeakReference<XOneContentExpandable> weakReferenceContent;
    private final int nGroupPosition;

    public RefreshExpandableGroupItemRunnable(XOneContentExpandable contentExpandable, int nGroupPosition) {
        weakReferenceContent = new WeakReference<>(contentExpandable);
        this.nGroupPosition = nGroupPosition;
    }

    private XOneContentExpandable getContent() {
        return weakReferenceContent.get();
    }

    @Override
    public void run() {
        XOneContentExpandable contentExpandable = getContent();
        if (contentExpandable == null)
            return;

        try {
            // The position is the one captured at construction; it is not checked against the
            // current group count.
            contentExpandable.doRefreshGroupItemInternal(nGroupPosition);
        } catch (Exception e) {
            contentExpandable.handleError(e);
        }
    }
}
