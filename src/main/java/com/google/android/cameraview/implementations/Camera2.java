package com.google.android.cameraview.implementations;

import android.content.Context;

import com.google.android.cameraview.callbacks.CameraCallbackBridge;
import com.google.android.cameraview.interfaces.PreviewImpl;

/**
 * Camera of devices with API 21 and 22. Preview, capture and recording go through the same
 * camera API as Camera1, which these devices keep supporting.
 */
public class Camera2 extends Camera1 {

	public Camera2(Context context, CameraCallbackBridge callbacks, PreviewImpl preview) {
		super(context, callbacks, preview);
	}
}
