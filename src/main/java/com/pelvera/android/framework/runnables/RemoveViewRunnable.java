/*
 * Removes a given view from a given container when run. Both are held strongly until the runnable
 * is dropped.
 */
package com.pelvera.android.framework.runnables;

import android.view.View;
import android.view.ViewGroup;

public class RemoveViewRunnable implements Runnable {
    private final ViewGroup vContainer;
    private final Object view;

    public RemoveViewRunnable(ViewGroup container, Object view) {
        vContainer = container;
        this.view = view;
    }

    @Override
    public void run() {
        // The view is stored as Object and cast to View only at this point.
        vContainer.removeView((View) view);
    }
}
