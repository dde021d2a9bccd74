/*
 * Runs each camera frame through the view's machine learning manager and stores the results on the
 * view. When the view's data object has an onresults handler for the view's property, it queues
 * that handler with the results wrapped as the event argument "e". The view is held only weakly,
 * so the analyzer does not keep it alive. When the model rejects a frame because the buffer size
 * does not match its input tensor, the tensor's byte count is read from the exception message.
 * That count is turned into a square RGB side length and handed back to the view.
 */
package com.pelvera.android.framework.ml;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.cameraview.other.CameraTools;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnMachineLearningResults;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.FullDetectionResults;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.MachineLearningManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import xone.runtime.core.CXoneNameValuePair;

/**
 * A {@link ImageAnalysis.Analyzer} to obtain {@link com.pelvera.data.FullDetectionResults} used to populate the onresults event of the camera view.
 */
public class MlCameraAnalyzer implements ImageAnalysis.Analyzer
{
    //<editor-fold desc="Members">
    private final WeakReference<XOneCameraView> weakReferenceView;

    /**
     * The two tags bracket the tensor's byte count in the TensorFlow Lite size mismatch message;
     * analyze takes the text between them.
     */
    private static final String ERROR_START_TAG = "Cannot copy to a TensorFlowLite tensor (normalized_input_image_tensor) with ";
    private static final String ERROR_END_TAG = " bytes from a Java Buffer with ";
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public MlCameraAnalyzer(XOneCameraView view)
    {
        this.weakReferenceView = new WeakReference<>(view);
    }
    //</editor-fold>

    //<editor-fold desc="Getters / Setters">
    public XOneCameraView getCameraView()
    {
        return this.weakReferenceView.get();
    }
    //</editor-fold>

    //<editor-fold desc="Methods">
    @Override
    public void analyze(@NonNull ImageProxy inputImage)
    {
        // If the view has already been collected, the frame is dropped here, before the try block
        // is entered.
        XOneCameraView view = this.getCameraView();
        if (view == null)
            return;

        try {
            MachineLearningManager iml = view.getMlManager();

            if (iml != null) {
                FullDetectionResults results = iml.analyze(inputImage);
                // The results are stored on the view before the null check, so a frame with no
                // results also replaces the previous results with null.
                view.setMlResults(results);

                if (results == null) {
                    Utils.DebugLog("XOneAndroidFramework", "Empty ml results received");
                    return;
                }

                IXoneObject ixo = view.getDataObject();
                String propName = view.getPropName();
                IXoneActivity ixa = (IXoneActivity)view.getActivity();
                // All three are needed to find and run the handler; if any is missing, the results
                // stay only on the view.
                if ((ixo == null) || TextUtils.isEmpty(propName) || (ixa == null)) return;

                EventHolderList ehl = ixo.getEventCallback("onresults", propName);
                if (ehl != null) {
                    EventOnMachineLearningResults e = new EventOnMachineLearningResults(ixo.getOwnerApp(), ixo, propName, results);
                    ArrayList<CXoneNameValuePair> alEventData = new ArrayList<>();
                    alEventData.add(new CXoneNameValuePair("e", e));

                    EventCallbackAsyncTask t = new EventCallbackAsyncTask(ixa, ixo, ixa.getHandler(), ehl, alEventData.toArray(), null, null);

                    // The serial executor runs queued handlers one at a time in submission order,
                    // so results from consecutive frames reach the handler in frame order.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        t.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                    }
                    else
                        t.execute();
                }
            }
        }
        catch (IllegalArgumentException ex) {
            // java.lang.IllegalArgumentException: Cannot copy to a TensorFlowLite tensor (normalized_input_image_tensor) with 270000 bytes from a Java Buffer with 196608 bytes.

            String robMsg = Utils.getThrowableMessage(ex);
            int idx = robMsg.indexOf(ERROR_START_TAG);
            int idx2 = robMsg.indexOf(ERROR_END_TAG);
            // Requiring the end tag to come after the start tag keeps the substring bounds valid.
            if ((idx >= 0) && (idx2 > idx)) {
                String szInputSize = robMsg.substring(idx+ERROR_START_TAG.length(), idx2);
                int inputSize = Integer.parseInt(szInputSize);

                // Example: 270000 bytes / 3 channels = 90000, whose square root gives a side of
                // 300; integer division and truncation round a non-square count down.
                int ts = (int)Math.sqrt(inputSize/3);  // tener en cuenta que el input es RGB
                view.setInputTensorSize(ts);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Closing the frame lets CameraX deliver the next one; this runs after success and
            // after every caught failure.
            CameraTools.closeSafely(inputImage);
        }
    }
    //</editor-fold>
}
