/*
 * Sets a drawable as a view's background when run. The view is held weakly and is skipped once it
 * has been collected. The drawable is held strongly.
 */
package com.pelvera.android.framework.runnables;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class SetBackgroundRunnable implements Runnable {
    private final WeakReference<View> weakReferenceView;
    private final Drawable drawable;

    public SetBackgroundRunnable(final View view, final Drawable drawable) {
        weakReferenceView = new WeakReference<>(view);
        this.drawable = drawable;
    }

    @Override
    public void run() {
        View view = weakReferenceView.get();
        if (view == null)
            return;

        // A null drawable clears the background.
        view.setBackgroundDrawable(drawable);
    }
}
