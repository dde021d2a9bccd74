package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.GoogleCameraView;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

/**
 * Turns continuous autofocus on or off for a camera view's GoogleCameraView. It uses the same
 * liveness check as the other camera runnables: a weak view whose activity must exist and must not
 * be destroyed.
 */
public class SetAutoFocusRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;
    private final boolean bAutoFocus;

    public SetAutoFocusRunnable(XOneCameraView xOneCamera, boolean bAutoFocus){
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
        this.bAutoFocus = bAutoFocus;
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            GoogleCameraView googleCamera = xOneCamera.getGoogleCamera();
            if (googleCamera == null)
                return;

            googleCamera.setAutoFocus(bAutoFocus);
        } catch (Exception e) {
            // Unlike the sibling camera runnables, this one only prints a failure's stack trace
            // and does not pass it to the view's handleError.
            e.printStackTrace();
        }
    }

    /**
     * Yields the view only if it is still referenced and its XoneBaseActivity is non-null and not
     * destroyed; otherwise it returns null, and run() does nothing.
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
