/*
 * Applies a flash mode string to a camera view through setFlashModeOnCameras. The view is weakly
 * held and is used only while its activity exists and is not destroyed. Failures go to the view's
 * handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetFlashRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final String sFlashMode;

    public SetFlashRunnable(XOneCameraView xOneCamera, String sFlashMode) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.sFlashMode = sFlashMode;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            // The mode string is passed through unvalidated, and null is passed along as well.
            xOneCamera.setFlashModeOnCameras(sFlashMode);
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    /**
     * Gives null for a collected view, a missing activity, or a destroyed XoneBaseActivity, so
     * run() returns early.
     */
    private XOneCameraView getXOneCamera(){
        XOneCameraView xOneCamera = weakReferenceXOneCamera.get();
        if (xOneCamera == null)
            return null;

        XoneBaseActivity activity = (XoneBaseActivity)xOneCamera.getActivity();
        if (activity == null)
            return null;

        if (activity.isDestroyedCompat())
            return null;

        return xOneCamera;
    }
}
