/*
 * Applies an exposure compensation value to a camera view through
 * setExposureCompensationOnCameras. The view is held weakly, and the value is applied only while
 * the view's activity exists and is not destroyed. Exceptions are reported through the view's
 * handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetExposureCompensationRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final int nExposureCompensation;

    public SetExposureCompensationRunnable(XOneCameraView xOneCamera, int nExposureCompensation) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.nExposureCompensation = nExposureCompensation;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            // The integer is forwarded as is; any range check belongs to
            // setExposureCompensationOnCameras.
            xOneCamera.setExposureCompensationOnCameras(nExposureCompensation);
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    /**
     * Returns null if the view was collected, has no activity, or its XoneBaseActivity is
     * destroyed.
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
