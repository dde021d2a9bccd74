package com.google.android.cameraview.implementations;

import android.content.Context;

import com.google.android.cameraview.callbacks.CameraCallbackBridge;
import com.google.android.cameraview.interfaces.PreviewImpl;

/**
 * Camera of devices with API 23 and newer. Same implementation as Camera2.
 */
public class Camera2Api23 extends Camera2 {

	public Camera2Api23(Context context, CameraCallbackBridge callbacks, PreviewImpl preview) {
		super(context, callbacks, preview);
	}
}
