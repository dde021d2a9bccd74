/*
 * Shows a drawable on a view: as the image of an ImageView, or otherwise as the background. Both
 * the view and the drawable are held weakly. A collected view skips the work, while a collected
 * drawable sets null.
 */
package com.pelvera.android.framework.runnables;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.pelvera.android.svgparser.SvgDrawable;

import java.lang.ref.WeakReference;

public class SetImageDrawableRunnable implements Runnable {
    private final WeakReference<View> weakReferenceView;
    /**
     * Weak as well, so the drawable can be collected before run(); get() then yields null.
     */
    private final WeakReference<Drawable> weakReferenceDrawable;

    public SetImageDrawableRunnable(final View view, final Drawable drawable){
        weakReferenceView = new WeakReference<>(view);
        weakReferenceDrawable = new WeakReference<>(drawable);
    }

    @Override
    public void run() {
        View view = weakReferenceView.get();
        if (view == null)
            return;

        Drawable drawable = weakReferenceDrawable.get();

        if (drawable instanceof SvgDrawable) {
            // SVG drawables switch the view to a software layer on API 11 and above; this layer
            // type is not reset when a later non-SVG drawable is set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // ImageView has its own image slot; any other view type gets the drawable as its
        // background instead.
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
