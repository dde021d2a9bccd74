/*
 * Records the usable screen size on an activity from a content view's measured size and then
 * notifies an optional callback. For full-screen activities the height is taken from the device
 * resolution instead of the view.
 */
package com.pelvera.android.framework.runnables;

import android.view.View;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.interfaces.UpdateUsableScreenSizeCallback;

public class UpdateUsableScreenSizeInternalRunnable implements Runnable {

    private final XoneBaseActivity baseActivity;
    private final View vContent;
    private final UpdateUsableScreenSizeCallback callback;

    public UpdateUsableScreenSizeInternalRunnable(final XoneBaseActivity baseActivity,
                                                  final View vContent,
                                                  final UpdateUsableScreenSizeCallback callback) {
        this.baseActivity = baseActivity;
        this.vContent = vContent;
        this.callback = callback;
    }

    @Override
    public void run() {
        int w = vContent.getWidth();
        int h = vContent.getHeight();
        if (baseActivity.isFullScreenActivity()) {
            h = baseActivity.getDeviceScreenResolution().y;
        }
        // Sizes of zero, which a view reports before layout, are skipped so that they do not
        // replace earlier values; for example, w=0 and h=1200 updates only the height.
        if (w > 0) {
            baseActivity.setMaxScreenWidth(w);
        }

        if (h > 0) {
            baseActivity.setMaxScreenHeight(h);
        }

        // Runs even when neither size was stored.
        if (callback != null) {
            callback.onFinished();
        }
    }
}
