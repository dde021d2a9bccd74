package com.pelvera.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A transparent view drawn over a camera preview; each draw pass is handed to its callbacks.
 */
public class OverlayView extends View {
    /**
     * Draws on the overlay.
     */
    public interface DrawCallback {
        void onDrawCallback(Canvas canvas);
    }

    private final List<DrawCallback> lstCallbacks = new CopyOnWriteArrayList<>();

    public OverlayView(Context context) {
        super(context);
    }

    public void addCallback(DrawCallback callback) {
        if (callback != null)
            lstCallbacks.add(callback);
    }

    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
        for (DrawCallback callback : lstCallbacks)
            callback.onDrawCallback(canvas);
    }
}
