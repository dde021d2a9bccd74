package com.pelvera.android.framework.camera;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.pelvera.android.framework.callables.ScanCallable;
import com.pelvera.android.framework.views.XOneCameraView;

import java.lang.ref.WeakReference;

/**
 * CameraX analyzer of the camera view: looks for barcodes in each frame while the script has an
 * "oncodescanned" callback. The frame is always closed (by ScanCallable, or here).
 */
public class CameraAnalyzer implements ImageAnalysis.Analyzer {

	private final WeakReference<XOneCameraView> weakReferenceView;

	public CameraAnalyzer(XOneCameraView view) {
		this.weakReferenceView = new WeakReference<>(view);
	}

	@Override
	public void analyze(@NonNull ImageProxy image) {
		XOneCameraView view = weakReferenceView.get();
		if (view == null || view.getOnCodeScanned() == null) {
			image.close();
			return;
		}
		// Runs on the analyzer executor; frames arriving meanwhile are dropped by the
		// KEEP_ONLY_LATEST strategy.
		new ScanCallable(view, view.getDataObject(), view.getPropName(), view.getOnCodeScanned(), view.getCodes(),
				view.getCameraApiValue(), view.isUseFirebase(), view.getCodeType(), view.getReader(), image, null).call();
	}
}
