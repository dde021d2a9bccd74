/*
 * Asks a collection list view to refresh the item at a stored position. The list view is held
 * weakly, and nothing happens once it is gone. Errors from the refresh are handed to the list
 * view's error handler.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.interfaces.ICollectionListView;

import java.lang.ref.WeakReference;

public class RefreshItemRunnable implements Runnable {
    private final WeakReference<ICollectionListView> weakReferenceContent;
    private final int nPosition;

    public RefreshItemRunnable(ICollectionListView contentNormal, int nPosition) {
        weakReferenceContent = new WeakReference<>(contentNormal);
        this.nPosition = nPosition;
    }

    @Override
    public void run() {
        ICollectionListView iCollectionListView = weakReferenceContent.get();
        if (iCollectionListView == null)
            return;

        try {
            // The refresh goes through the ICollectionListView interface, so any implementation
            // can be targeted.
            iCollectionListView.refreshItem(nPosition);
        } catch (Exception e) {
            iCollectionListView.handleError(e);
        }
    }
}
