/*
 * Capture callbacks: the captured ImageProxy on success, or an ImageCaptureException on failure.
 */
package com.pelvera.android.framework.interfaces;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

public interface OnImageCapturedListener {

  void onCaptureSuccess(ImageProxy image);

  void onError(ImageCaptureException exception);
}
