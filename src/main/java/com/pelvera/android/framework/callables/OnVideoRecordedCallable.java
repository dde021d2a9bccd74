/*
 * Reports a finished video recording by storing the video's file name on an optional data object,
 * showing the file in the camera view's preview and passing the same name to the script callback,
 * with any failure sent to the view's handleError.
 */
package com.pelvera.android.framework.callables;

import android.text.TextUtils;

import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

public class OnVideoRecordedCallable implements Callable<Void> {

	private final XOneCameraView vXOneCameraView;
	private final IXoneObject dataObject;
	private final String sPropName;
	private final Function jsOnRecordFinished;
	private final File fVideo;

	//region Public methods
	public OnVideoRecordedCallable(XOneCameraView vXOneCameraView, IXoneObject dataObject, String sPropName,
								   Function jsOnRecordFinished, String sVideoPath) {
		// The path string is only wrapped in a File; whether the file exists is not checked here
		// or in call.
		this(vXOneCameraView, dataObject, sPropName, jsOnRecordFinished, new File(sVideoPath));
	}

	public OnVideoRecordedCallable(XOneCameraView vXOneCameraView, IXoneObject dataObject, String sPropName,
								   Function jsOnRecordFinished, File fVideo) {
		this.vXOneCameraView = vXOneCameraView;
		this.dataObject = dataObject;
		this.sPropName = sPropName;
		this.jsOnRecordFinished = jsOnRecordFinished;
		this.fVideo = fVideo;
	}
	//endregion

	@Override
	public Void call() {
		try {
			// Only the name is passed on, so the data object and callback never see the directory.
			final String sVideoName = fVideo.getName();

			if ((dataObject != null) && (!TextUtils.isEmpty(sPropName))) {
				dataObject.put(sPropName, sVideoName);
			}

			vXOneCameraView.showFilePreviewView(fVideo);

			vXOneCameraView.invokeCallback(jsOnRecordFinished, sVideoName);
		} catch (Exception e) {
			// The failure goes to the view when there is one, and otherwise it is only printed.
			if (vXOneCameraView != null) {
				vXOneCameraView.handleError(e);
			} else {
				e.printStackTrace();
			}
		}

		return null;
	}

}
