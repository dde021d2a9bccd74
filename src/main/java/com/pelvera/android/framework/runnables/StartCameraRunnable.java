/*
 * Starts a camera view's preview and its Scandit manager. The view is held weakly and is used only
 * while its activity, read through IDestroyed, exists and is not destroyed. Any exception goes to
 * the view's handleError.
 */
package com.pelvera.android.framework.runnables;

import com.google.android.cameraview.views.GoogleCameraView;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IDestroyed;
import com.pelvera.interfaces.IScanditManager;

import java.lang.ref.WeakReference;

public class StartCameraRunnable implements Runnable {
    private final WeakReference<XOneCameraView> weakReferenceXOneCamera;

    public StartCameraRunnable(XOneCameraView xOneCamera){
        weakReferenceXOneCamera = new WeakReference<>(xOneCamera);
    }

    @Override
    public void run() {
        XOneCameraView xOneCamera = getXOneCamera();
        if (xOneCamera == null)
            return;

        try {
            // The file preview is hidden before the camera starts, even when no GoogleCameraView
            // exists.
            xOneCamera.hideFilePreviewView();

            GoogleCameraView googleCamera = xOneCamera.getGoogleCamera();
            if (googleCamera != null){
                // The camera is started only if it is not already open. Max zoom is refreshed and
                // earlier settings are restored after it opens, and only on that fresh open.
                if (!googleCamera.isCameraOpened()) {
                    googleCamera.start();
                    xOneCamera.refreshMaxCameraZoomValue();
                    xOneCamera.restoreModifiedValues();
                }
            }

            // The Scandit manager is started whether or not a GoogleCameraView exists.
            IScanditManager scanditManager = xOneCamera.getScanditManager();
            if (scanditManager != null)
                scanditManager.start();
        }catch (Exception e){
            xOneCamera.handleError(e);
        }
    }

    private XOneCameraView getXOneCamera(){
        XOneCameraView xOneCamera = weakReferenceXOneCamera.get();
        if (xOneCamera == null)
            return null;

        // The activity is cast to IDestroyed only, not to XoneBaseActivity.
        IDestroyed activity = (IDestroyed)xOneCamera.getActivity();
        if (activity == null)
            return null;

        if (activity.isDestroyedCompat())
            return null;

        return xOneCamera;
    }
}
