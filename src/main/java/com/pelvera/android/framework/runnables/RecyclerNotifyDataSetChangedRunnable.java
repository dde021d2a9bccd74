/*
 * Calls notifyDataSetChanged() on a RecyclerView adapter when run. If the adapter has already been
 * garbage collected, it does nothing.
 */
package com.pelvera.android.framework.runnables;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public class RecyclerNotifyDataSetChangedRunnable implements Runnable {
    /**
     * Weak, so a queued runnable does not keep the adapter alive.
     */
    private final WeakReference<RecyclerView.Adapter<?>> weakReferenceBaseAdapter;

    public RecyclerNotifyDataSetChangedRunnable(RecyclerView.Adapter<?> baseAdapter) {
        weakReferenceBaseAdapter = new WeakReference<>(baseAdapter);
    }

    @Override
    public void run() {
        RecyclerView.Adapter<?> baseAdapter = weakReferenceBaseAdapter.get();
        if (baseAdapter == null)
            return;

        baseAdapter.notifyDataSetChanged();
    }
}
