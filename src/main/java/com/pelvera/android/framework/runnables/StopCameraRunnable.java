/*
 * Stops a camera view's GoogleCameraView and then its Scandit manager. Either may be absent. The
 * view is held weakly and is used only while its IDestroyed activity exists and is not destroyed.
 * Exceptions are reported through the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.GoogleCameraView;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IDestroyed;
import com.pelvera.interfaces.IScanditManager;

import java.lang.ref.WeakReference;

public class StopCameraRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;

    public StopCameraRunnable(XOneCameraView xOneCamera){
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
        // stop() is called without checking isCameraOpened(), unlike the start path.
        GoogleCameraView googleCamera = xOneCamera.getGoogleCamera();
        if (googleCamera != null)
            googleCamera.stop();

            // An exception from the camera stop skips this Scandit stop, because both calls share
            // the try block.
            IScanditManager scanditManager = xOneCamera.getScanditManager();
            if (scanditManager != null)
                scanditManager.stop();
        } catch (Exception e) {
            xOneCamera.handleError(e);
        }
    }

    /**
     * Returns null if the view was collected, its activity is null, or the activity reports itself
     * destroyed.
     */
    private XOneCameraView getXOneCamera(){
        XOneCameraView xOneCamera = weakReferenceXOneCamera.get();
        if (xOneCamera == null)
            return null;

        IDestroyed activity = (IDestroyed)xOneCamera.getActivity();
        if (activity == null)
            return null;

        if (activity.isDestroyedCompat())
            return null;

        return xOneCamera;
    }
}
