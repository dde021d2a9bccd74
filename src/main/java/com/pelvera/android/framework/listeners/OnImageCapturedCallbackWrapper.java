/*
 * Adapts the listener interface to CameraX's image capture callback by passing success and error
 * calls unchanged to the wrapped listener.
 */
package com.pelvera.android.framework.listeners;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import com.pelvera.android.framework.interfaces.OnImageCapturedListener;

public class OnImageCapturedCallbackWrapper extends ImageCapture.OnImageCapturedCallback {
    private final OnImageCapturedListener wrapped;

    public OnImageCapturedCallbackWrapper(OnImageCapturedListener wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onCaptureSuccess(@NonNull ImageProxy image) {
        // The image is passed on as is; CameraX expects the ImageProxy to be closed, and that is
        // left to the wrapped listener.
        wrapped.onCaptureSuccess(image);
    }

    @Override
    public void onError(@NonNull ImageCaptureException exception) {
        wrapped.onError(exception);
    }
}
