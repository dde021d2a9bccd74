/*
 * Tells a list adapter that its data changed when run. The adapter is held through a weak
 * reference; if it has been collected before the runnable executes, run returns without doing
 * anything.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.threading.RunnableWithException;

import java.lang.ref.WeakReference;

import xone.interfaces.IXoneListAdapter;

public class NotifyDataSetChangedRunnable extends RunnableWithException<Void> {
    private final WeakReference<IXoneListAdapter> weakReferenceBaseAdapter;

    public NotifyDataSetChangedRunnable(IXoneListAdapter baseAdapter) {
        weakReferenceBaseAdapter = new WeakReference<>(baseAdapter);
    }

    @Override
    public void run() {
        final IXoneListAdapter baseAdapter = weakReferenceBaseAdapter.get();
        if (baseAdapter == null) {
            return;
        }

        baseAdapter.notifyDataSetChanged();
    }
}
