/*
 * Moves a camera view's autofocus point of interest to stored x and y coordinates. The camera view
 * is held weakly. getXOneCamera() yields it only while its activity exists and is not destroyed.
 * If the view has no GoogleCameraView, nothing happens, and errors go to the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.GoogleCameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

public class SetAutoFocusAreaRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    /**
     * The x and y values are passed unchanged to setAutoFocusPointOfInterest; their scale is not
     * set here.
     */
    private final float nX;
    private final float nY;

    public SetAutoFocusAreaRunnable(XOneCameraView xOneCamera, float nX, float nY) {
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.nX = nX;
        this.nY = nY;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            GoogleCameraView googleCamera = xOneCamera.getGoogleCamera();
            // A camera view without an underlying GoogleCameraView is skipped silently.
            if (googleCamera == null)
                return;

            googleCamera.setAutoFocusPointOfInterest(nX, nY);
        }catch (Exception e){
            xOneCamera.handleError(e);
        }
    }

    /**
     * Returns null when the view was collected, its activity is null, or the activity is
     * destroyed; the activity is cast to XoneBaseActivity outside run()'s try block.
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
