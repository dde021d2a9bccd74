/*
 * Sets a zoom value on a camera view through setZoomOnCameras. The view is held weakly, and zoom
 * is set only while its activity exists and is not destroyed. Exceptions raised while zooming go
 * to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetZoomRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    /**
     * Forwarded unchanged; any clamping to the camera's maximum zoom is left to setZoomOnCameras.
     */
    private final float nZoom;

    public SetZoomRunnable(XOneCameraView xOneCamera, float nZoom) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.nZoom = nZoom;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            xOneCamera.setZoomOnCameras(nZoom);
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    /**
     * Returns null once the view is collected, its activity is null, or that XoneBaseActivity is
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
