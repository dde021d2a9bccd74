/*
 * Asks a recycler content view to start its progress thread for a given refresh index. The view is
 * held weakly and is skipped once collected. Errors go to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneContentRecyclerView;

import java.lang.ref.WeakReference;

public class StartProgressRunnable implements Runnable {
    private final WeakReference<XOneContentRecyclerView> weakReferenceContentNormalView;
    private final String sRefreshIndex;

    public StartProgressRunnable(XOneContentRecyclerView contentNormalView, String sRefreshIndex) {
        weakReferenceContentNormalView = new WeakReference<>(contentNormalView);
        this.sRefreshIndex = sRefreshIndex;
    }

    @Override
    public void run() {
        XOneContentRecyclerView contentNormalView = weakReferenceContentNormalView.get();
        if (contentNormalView == null)
            return;

        try {
            // The refresh index string is forwarded unchanged, including null.
            contentNormalView.startProgressThread(sRefreshIndex);
        } catch (Exception e) {
            contentNormalView.handleError(e);
        }
    }
}
