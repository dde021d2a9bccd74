/*
 * Loads the background image of a sign view when run. Any exception from the load is passed to
 * that same view's handleError instead of leaving the runnable.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.views.XOneSignView;

public class LoadSignViewImageRunnable implements Runnable {

    private final XOneSignView vSignView;

    public LoadSignViewImageRunnable(XOneSignView signView) {
        vSignView = signView;
    }

    @Override
    public void run() {
        try {
            vSignView.loadBackgroundImage();
        } catch (Exception e) {
            vSignView.handleError(e);
        }
    }
}
