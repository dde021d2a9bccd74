package com.pelvera.android.framework.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Range;
import android.util.Size;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraX;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.OutputResults;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.video.AudioConfig;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.other.CameraTools;
import com.google.android.cameraview.other.SensorRotationValues;
import com.google.android.cameraview.views.GoogleCameraView;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Reader;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.CodaBarReader;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code93Reader;
import com.google.zxing.oned.EAN13Reader;
import com.google.zxing.oned.EAN8Reader;
import com.google.zxing.oned.ITFReader;
import com.google.zxing.oned.UPCAReader;
import com.google.zxing.oned.UPCEReader;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.qrcode.QRCodeReader;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callables.OnPictureTakenCallable;
import com.pelvera.android.framework.callables.OnVideoRecordedCallable;
import com.pelvera.android.framework.callables.ScanCallable;
import com.pelvera.android.framework.camera.CameraAnalyzer;
import com.pelvera.android.framework.interfaces.OnImageCapturedListener;
import com.pelvera.android.framework.listeners.DeviceOrientationSensor;
import com.pelvera.android.framework.listeners.OnImageCapturedCallbackWrapper;
import com.pelvera.android.framework.listeners.VideoPlayerOnErrorLogger;
import com.pelvera.android.framework.ml.MlCameraAnalyzer;
import com.pelvera.android.framework.runnables.SetAutoFocusAreaRunnable;
import com.pelvera.android.framework.runnables.SetAutoFocusRunnable;
import com.pelvera.android.framework.runnables.SetExposureCompensationRunnable;
import com.pelvera.android.framework.runnables.SetFlashRunnable;
import com.pelvera.android.framework.runnables.SetZoomRunnable;
import com.pelvera.android.framework.runnables.StartCameraRunnable;
import com.pelvera.android.framework.runnables.StopCameraRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnCameraClosed;
import com.pelvera.android.script.events.EventOnCameraOpened;
import com.pelvera.android.threading.RunnableWithBooleanResult;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.threading.RunnableWithFloatResult;
import com.pelvera.android.threading.RunnableWithIntResult;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.FullDetectionResults;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.BarcodeData;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBarcodeScanned;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IPermissionsManager;
import com.pelvera.interfaces.IScanditManager;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.MachineLearningManager;
import com.pelvera.interfaces.OcrManager;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.tracker.MultiBoxTracker;
import com.pelvera.ui.views.OverlayView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * One instance is the listener for every source it talks to: the legacy camera wrapper, the plugin
 * barcode manager, both gesture detectors, the host activity's pause and resume, CameraX image
 * capture results, CameraX video record events and the ML overlay's draw pass. These callbacks can
 * come from different threads, so many setters check Utils.isUiThread and post their work to the
 * view when called elsewhere.
 */
@ScriptAllowed
public class XOneCameraView extends FrameLayout implements IXoneView, GoogleCameraView.Callback, IBarcodeScanned, ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener,
        IActivityLifecycleListener, OnImageCapturedListener, Consumer<VideoRecordEvent>, OverlayView.DrawCallback {
    /**
     * Joined with one of the three names below to form the data-object variable key, so the zoom
     * is kept under "INTERNAL_VARIABLE_ZOOM"; setInternalStateValue and getInternalStateValue
     * build the key the same way.
     */
    private static final String INTERNAL_VARIABLE_PREFIX = "INTERNAL_VARIABLE_";
    private static final String INTERNAL_VARIABLE_ZOOM = "ZOOM";
    private static final String INTERNAL_VARIABLE_EXPOSURE_COMPENSATION = "EXPOSURE_COMPENSATION";
    private static final String INTERNAL_VARIABLE_FLASH_MODE = "FLASH_MODE";
    /**
     * Used when the "camera" attribute is empty and returned by the getters for a back-facing
     * camera, so it is also the "back" name that setCamera and toggleCamera accept.
     */
    private static final String DEFAULT_CAMERA = "back";

    /**
     * Parent and screen sizes and zoom factors saved by createView and Refresh; doCreate and
     * doRefresh pass them to the padding helper, to Utils.getDimensionFromString and to
     * Utils.getZoom.
     */
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nZoomX;
    private int nZoomY;
    private IXoneObject dataObject;
    private XoneDataLayout dataLayout;
    /**
     * Written and read only through its public setter and getter; nothing else in the class uses
     * it.
     */
    private int nCurrentDeviceOrientation;
    private int nHeight;
    private String sClassId;
    /**
     * Back end in use, "v1", "v2", "camerax" or the plugin value, as chosen by getCameraApi.
     * addCameraView switches on it, and doRefresh compares it with a freshly computed value to
     * decide whether the child views must be rebuilt.
     */
    private String sCameraApi;
    private String sCamera;
    private File fTargetPhoto;
    /**
     * Destination of the current recording, set by the record flows before recording starts;
     * RecordRunnable, doStartRecordingCameraX and onVideoSaved read it later, so it must be set
     * before any of them run.
     */
    File fTargetVideo;
    private String sCodeType;
    private int nMinBarcodeLength;
    private int nMaxBarcodeLength;
    /**
     * Last zoom sent to the cameras, in the 0..1 range; setZoomInternal skips a request equal to
     * it. It starts at 0, so a first request of zoom 0 is saved but not sent to any camera.
     */
    private float nLastZoom;
    /**
     * Largest zoom ratio of the active camera, filled by refreshMaxCameraZoomValue; it stays 0
     * until that method runs, which keeps pinch zoom at 0 in onScale.
     */
    private float nMaxCameraZoom;
    /**
     * Pinch factor multiplied across scale events and kept between 1 and the maximum zoom, so a
     * new pinch continues from where the last one left the zoom.
     */
    private float nScaleFactor = 1f;
    private int nWidth;
    private String sPropName;
    /**
     * False until doCreate reaches its end; a hidden control or an exception during creation
     * leaves it false, so the next Refresh calls createView again.
     */
    private boolean bIsCreated;
    /**
     * Set by onPause and onResume. Script methods such as takePicture, record and setZoom check it
     * first and return early or return a neutral value while paused.
     */
    private boolean bActivityPaused;
    private boolean bActivityResumed;
    /**
     * Both default to true; bTouchToFocus gates onSingleTapUp, and bPinchToZoom gates onScaleBegin
     * and the CameraX controller's own pinch handling.
     */
    private boolean bTouchToFocus;
    private boolean bPinchToZoom;
    private String sScanditLicense;
    private boolean bUseFirebase;
    private boolean bAutoFocus;
    /**
     * ZXing reader picked from sCodeType whenever a legacy or CameraX back end is set up, and
     * handed to ScanCallable with each preview frame.
     */
    private Reader reader;
    /**
     * Non-null only for the "camerax" API; many methods test it to choose the CameraX branch, and
     * removeCustomViews clears it when the back end changes.
     */
    LifecycleCameraController cameraController;
    /**
     * CameraX recording started in doStartRecordingCameraX; stopActiveRecording stops it and
     * clears the reference.
     */
    Recording activeRecording;
    private View vScanditCameraView;
    private IScanditManager scanditManager;
    GoogleCameraView vGoogleCamera;
    PreviewView vPreviewCameraX;
    private Function jsOnCodeScanned; //Callback on code scanned
    /**
     * The same list goes to every ScanCallable running on the executor thread and is read and
     * cleared by script methods, so a copy-on-write list lets those threads share it without extra
     * locking.
     */
    private final CopyOnWriteArrayList<BarcodeData> lstCodes = new CopyOnWriteArrayList<>(); //Array containing the scanned codes
    /**
     * Each Future is replaced on every submission; while the stored one is not done, new frames,
     * pictures or videos of that kind are dropped rather than queued.
     */
    private Future<Void> lastScanTask;
    private Future<Void> lastTakePictureTask;
    private Future<Void> lastRecordTask;
    private Function jsOnTakePictureFinished; //Callback on take picture finished
    private Function jsOnRecordFinished; //Callback on record finished
    /**
     * Created by getExecutor on first use. With a single worker thread, scan, picture and video
     * Callables and the CameraX analyzers all run one after another.
     */
    private ExecutorService executorInstance;
    private OcrManager ocrManager;
    /**
     * Requested output size of the next picture, -1 when the script gave none; takePicture sets
     * them and the picture Callables receive them.
     */
    private int nTakePictureWidth;
    private int nTakePictureHeight;
    private final GestureDetector gestureDetector; //Handler for gestures
    private final ScaleGestureDetector scaleGestureDetector; //Handler for pinch-to-zoom
    /**
     * Script "self" captured when a picture or recording is requested; invokeCallback puts it in
     * place while a result callback runs.
     */
    private IXoneObject selfObject;
    private final DeviceOrientationSensor deviceOrientationSensor;
    /**
     * Model input size in pixels; addMlAnalyzer also uses it as the overlay height in dp, and
     * initMlTracker as both frame dimensions.
     */
    private int nInputTensorSize;
    private MachineLearningManager mlManager;
    /**
     * Latest detection results, set from outside through setMlResults and drawn by onDrawCallback
     * on the next overlay pass.
     */
    private FullDetectionResults mlResults;
    private MultiBoxTracker tracker;
    private AppCompatImageView vImageFilePreviewView;
    private VideoView vVideoFilePreviewView;
    MediaController vVideoMediaController;
    private String sMlModel;
    private String sMlClasses;
    private boolean bUseGpu;
    private boolean bUseNNAPI;
    private boolean bUseXNNPACK;

    //Please do not change the constructor/create flow unless you are sure what you are doing.
    public XOneCameraView(Context context) {
        super(context);
        // These three fields are final, so every constructor sets them itself; they call
        // getContext(), which the super constructor has already filled in.
        scaleGestureDetector = getNewScaleGestureDetector();
        gestureDetector = getNewGestureDetector();
        deviceOrientationSensor = new DeviceOrientationSensor(getContext(), this);
        init();
    }

    //Constructors needed for inflate views
    public XOneCameraView(Context context, AttributeSet attrs) {
        // Same setup as the one-argument constructor; this is the form layout inflation calls.
        super(context, attrs);
        scaleGestureDetector = getNewScaleGestureDetector();
        gestureDetector = getNewGestureDetector();
        deviceOrientationSensor = new DeviceOrientationSensor(getContext(), this);
        init();
    }

    public XOneCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleGestureDetector = getNewScaleGestureDetector();
        gestureDetector = getNewGestureDetector();
        deviceOrientationSensor = new DeviceOrientationSensor(getContext(), this);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21.
     */
    @RequiresApi(api = 21)
    public XOneCameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        scaleGestureDetector = getNewScaleGestureDetector();
        gestureDetector = getNewGestureDetector();
        deviceOrientationSensor = new DeviceOrientationSensor(getContext(), this);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        // Registration lasts only while the view is attached; onDetachedFromWindow removes the
        // listener and turns the sensor off again.
        super.onAttachedToWindow();

        Context context = getContext();

        if (context instanceof IXoneActivity) {
            IXoneActivity activity = (IXoneActivity) context;
            activity.addLifecycleListener(this);
        }

        // The sensor is also turned off in onPause and back on in onResume and setOnCodeScanned.
        deviceOrientationSensor.enable();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Context context = getContext();

        if (context instanceof IXoneActivity) {
            IXoneActivity activity = (IXoneActivity) context;
            activity.removeLifecycleListener(this);
        }

        deviceOrientationSensor.disable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event. Returning true claims the whole gesture, so the later
        // move and up events reach this view, which tap and pinch detection need.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        return true;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        // This control has no CSS object, so callers get null.
        return null;
    }

    /**
     * Enabling from outside has no effect on this control.
     */
    @Override
    public void setExternalEnabled(boolean bEnabled) {
    }

    @Override
    public void createView(Context context, IXoneAndroidApp ownerApp, IEditBaseContent editObj, IXoneObject odata, XoneDataLayout xoneLayoutData,
                           Boolean bZoomisActive, Boolean bStyleZoomisActive,
                           Boolean bLayoutZoomisActive, Boolean bDataIsReadOnly, IXoneCSSBaseObject CSSObject,
                           int nParentWidth, int nParentHeight, int nScreenWidth,
                           int nScreenHeight, int nRecursiveLevel,
                           List<FrameBitmapData> lstGlobalViewDataInsideScanFile, int nZoomedX, int nZoomedY) throws Exception {
        //Store properties and mark view as not created
        bIsCreated = false;
        dataObject = odata;
        dataLayout = xoneLayoutData;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomedX;
        this.nZoomY = nZoomedY;
        // Empty when the layout, its prop data or its name is missing.
        sPropName = getPropNameValueSafe(xoneLayoutData);

        //Use a blank property name when the layout doesn't provide one
        if (TextUtils.isEmpty(sPropName)) {
            // A single space passes the TextUtils.isEmpty checks in getAttribute, the event
            // handlers and getValueAsFile, so those lookups still run for an unnamed property.
            sPropName = " ";
        }

        // doCreate can return early for a hidden control, in which case bIsCreated stays false.
        doCreate();
    }

    @Override
    public void Refresh(Context context, IXoneAndroidApp ownerApp, IEditBaseContent editObj, IXoneObject odata, XoneDataLayout xoneLayoutData,
                        Boolean bSoloMovimientos, IXoneCSSBaseObject CSSObject,
                        int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nRecursiveLevel,
                        List<FrameBitmapData> lstGlobalViewDataInsideScanFile, int nZoomedX, int nZoomedY) throws Exception {
        //If not created yet, do it
        if (!isCreated()) {
            // bSoloMovimientos is passed on in the read-only slot and the zoom flags as false;
            // createView does not read any of them.
            createView(context, ownerApp, editObj, odata, xoneLayoutData,
                    false, false,
                    false, bSoloMovimientos, CSSObject,
                    nParentWidth, nParentHeight, nScreenWidth,
                    nScreenHeight, nRecursiveLevel,
                    lstGlobalViewDataInsideScanFile, nZoomedX, nZoomedY);
            return;
        }

        //Store properties before doing anything
        dataObject = odata;
        dataLayout = xoneLayoutData;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomedX;
        this.nZoomY = nZoomedY;

        // Sizes and data object were stored above, so doRefresh works on the new values.
        doRefresh();
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Runs the "oncameraopened" script handler of this property when the legacy camera reports it
     * has opened. Nothing happens without a data object, a property name, a XoneBaseActivity host
     * or a registered handler.
     */
    @Override
    public void onCameraOpened(GoogleCameraView googleCameraView) {
        //Check preconditions and exit if needed
        if (dataObject == null) {
            return;
        }

        if (TextUtils.isEmpty(sPropName)) {
            return;
        }

        XoneBaseActivity activity = getBaseActivity();

        if (activity == null) {
            //We are not using a XoneBaseActivity, exit now!
            return;
        }

        // getEventCallback gives null when the property has no handler for this event.
        EventHolderList eventHolders = dataObject.getEventCallback(
                "oncameraopened", sPropName);

        if (eventHolders == null) {
            //Control doesn't have "oncameraopened", exit now!
            return;
        }

        // The handler sees the event object under the variable name "e".
        List<CXoneNameValuePair> lstEventOnCameraOpenedVars = new ArrayList<>();
        EventOnCameraOpened eventOnCameraOpened = new EventOnCameraOpened(dataObject.getOwnerApp(), dataObject, sPropName);

        lstEventOnCameraOpenedVars.add(new CXoneNameValuePair("e", eventOnCameraOpened));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(activity,
                dataObject, activity.getHandler(), eventHolders, lstEventOnCameraOpenedVars.toArray(), null, null);

        // From API 11 the task goes to SERIAL_EXECUTOR, so event tasks run one at a time in
        // submission order; older versions fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Counterpart of onCameraOpened for the "oncameraclosed" handler, with the same preconditions
     * and the same serial dispatch.
     */
    @Override
    public void onCameraClosed(GoogleCameraView googleCameraView) {
        //Check preconditions and exit if needed
        if (dataObject == null) {
            return;
        }

        if (TextUtils.isEmpty(sPropName)) {
            return;
        }

        XoneBaseActivity activity = getBaseActivity();

        if (activity == null) {
            //We are not using a XoneBaseActivity, exit now!
            return;
        }

        EventHolderList eventHolders = dataObject.getEventCallback(
                "oncameraclosed", sPropName);

        if (eventHolders == null) {
            //Control doesn't have "oncameraclosed", exit now!
            return;
        }

        List<CXoneNameValuePair> lstEventOnCameraClosedVars = new ArrayList<>();
        EventOnCameraClosed eventOnCameraClosed = new EventOnCameraClosed(dataObject.getOwnerApp(), dataObject, sPropName);

        lstEventOnCameraClosedVars.add(new CXoneNameValuePair("e", eventOnCameraClosed));

        EventCallbackAsyncTask task = new EventCallbackAsyncTask(activity,
                dataObject, activity.getHandler(), eventHolders, lstEventOnCameraClosedVars.toArray(), null, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Legacy camera callback with the captured bytes. The preview is restarted first, so it
     * resumes even when the picture is then dropped because an earlier picture task still runs or
     * no onFinished callback was given.
     */
    @Override
    public void onPictureTaken(GoogleCameraView cameraView, byte[] data, int nDeviceRotation) {
        try {
            //Restart the preview so that we can take another photo if we want
            doCameraPermissionCheckAndStartPreview();

            //Save the picture taken in a file asynchronously
            final ExecutorService executor = getExecutor();

            //Skip if a previous picture is still being processed
            if ((lastTakePictureTask != null) && !lastTakePictureTask.isDone()) {
                return;
            }

            // Without an onFinished callback there is nowhere to deliver the picture, so the bytes
            // are discarded.
            if (jsOnTakePictureFinished == null) {
                return;
            }

            //Submit the picture task asynchronously
            lastTakePictureTask = executor.submit(new OnPictureTakenCallable(this,
                    dataObject, sPropName, jsOnTakePictureFinished, data, nTakePictureWidth, nTakePictureHeight));
        } catch (Exception e) {
            // Errors from the restart or the submission go to the host activity through
            // handleError instead of back into the camera wrapper.
            handleError(e);
        }
    }

    /**
     * Legacy callback when a recording ends; it follows the order of onPictureTaken and hands the
     * recorded path it receives, not fTargetVideo, to OnVideoRecordedCallable.
     */
    @Override
    public void onVideoRecorded(GoogleCameraView cameraView, String path, int nWidth, int nHeight) {
        try {
            //Restart the preview so that we can take another video if we want
            doCameraPermissionCheckAndStartPreview();

            //Process the recorded video asynchronously
            final ExecutorService executor = getExecutor();

            //Skip if a previous video is still being processed
            if ((lastRecordTask != null) && !lastRecordTask.isDone()) {
                return;
            }

            if (jsOnRecordFinished == null) {
                return;
            }

            //Submit the video task asynchronously
            lastRecordTask = executor.submit(new OnVideoRecordedCallable(this,
                    dataObject, sPropName, jsOnRecordFinished, path));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Called for each legacy preview frame. Frames are used only once a scan callback is
     * registered, and any frame arriving while the previous scan task runs is dropped, so the scan
     * rate follows how fast the executor finishes each decode.
     */
    @Override
    public void onFramePreview(GoogleCameraView cameraView, byte[] data, int nWidth, int nHeight, int nCameraOrientation) {
        if (jsOnCodeScanned == null) {
            return;
        }

        //Abort if there is a scan in progress
        if ((lastScanTask != null) && !lastScanTask.isDone()) {
            return;
        }

        //Submit the scan task asynchronously
        final ExecutorService executor = getExecutor();

        // The raw frame, its size, the ZXing reader and the Firebase flag go to ScanCallable; the
        // last argument is null because no decoded barcodes exist yet on this path.
        lastScanTask = executor.submit(new ScanCallable(this,
                dataObject, sPropName, jsOnCodeScanned, lstCodes, sCameraApi, bUseFirebase, sCodeType, reader,
                data, nWidth, nHeight, null));
    }

    @Override
    public void onMountError(GoogleCameraView googleCameraView) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Only the legacy camera zooms here; CameraX handles pinch itself through
        // setPinchToZoomEnabled, and this early return leaves nScaleFactor untouched.
        if (vGoogleCamera == null) {
            return false;
        }

        // The pinch factor accumulates across events, so two gestures of 1.5x each give 2.25. The
        // result is clamped to 1..nMaxCameraZoom and then mapped onto the 0..100 range that
        // setZoomInternal expects. While nMaxCameraZoom is not above 1 (its initial value, or
        // when no zoom state is known), the factor stays at 1 and the zoom at 0.
        nScaleFactor *= detector.getScaleFactor();

        // Don't let the object get too small or too large.
        final float fMaxZoom = Math.max(1f, nMaxCameraZoom);
        nScaleFactor = Math.max(1f, Math.min(nScaleFactor, fMaxZoom));

        // Worked example: with a maximum of 5 and an accumulated factor of 3, the value sent is (3
        // - 1) / (5 - 1) * 100 = 50, which setZoomInternal turns into 0.5.
        setZoomInternal(fMaxZoom > 1f ? (nScaleFactor - 1f) / (fMaxZoom - 1f) * 100f : 0f);

        return true;
    }

    /**
     * Returning false makes the detector ignore the gesture, so onScale is never called while
     * pinch-to-zoom is off.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return bPinchToZoom;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        //Nothing to do here :)
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Nothing to do here :)
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Nothing to do here :)
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Nothing to do here :)
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Nothing to do here :)
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Nothing to do here :)
    }

    /**
     * Tap-to-focus works only with an opened legacy camera that has been laid out; the tap
     * coordinates, relative to this view, go straight to setAutoFocusPointOfInterest. A failure
     * there is swallowed and the tap is reported as not handled.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (!bTouchToFocus) {
            return false;
        }

        if (vGoogleCamera == null) {
            return false;
        }

        if (!vGoogleCamera.isCameraOpened()) {
            return false;
        }

        int nCameraVistaWidth = vGoogleCamera.getWidth();
        int nCameraVistaHeight = vGoogleCamera.getHeight();

        // A zero size means the camera view has not been measured yet, so there is no area to map
        // the tap onto.
        if ((nCameraVistaWidth <= 0) || (nCameraVistaHeight <= 0)) {
            return false;
        }

        try {
            vGoogleCamera.setAutoFocusPointOfInterest(event.getX(), event.getY());
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Called by the plugin barcode manager with codes it has already decoded. The
     * one-scan-at-a-time rule still applies; ScanCallable gets the decoded list instead of a
     * frame, with no reader and the Firebase flag off.
     */
    @Override
    public void onBarcodeScanned(ArrayList<BarcodeData> lstBarcodes) {
        if (jsOnCodeScanned == null) {
            return;
        }

        //Abort if there is a scan in progress
        if ((lastScanTask != null) && !lastScanTask.isDone()) {
            return;
        }

        //Submit the scan task asynchronously
        final ExecutorService executor = getExecutor();

        lastScanTask = executor.submit(new ScanCallable(this,
                dataObject, sPropName, jsOnCodeScanned, lstCodes, sCameraApi, false, sCodeType, null,
                null, nWidth, nHeight, lstBarcodes));
    }

    /**
     * While paused, script methods that check isActivityPaused return early, and orientation
     * updates stop.
     */
    @Override
    public void onPause() {
        bActivityPaused = true;
        bActivityResumed = false;

        deviceOrientationSensor.disable();
    }

    public boolean isActivityPaused() {
        return bActivityPaused;
    }

    @Override
    public void onResume() {
        bActivityPaused = false;
        bActivityResumed = true;

        deviceOrientationSensor.enable();
    }

    private boolean isActivityResumed() {
        return bActivityResumed;
    }

    /**
     * Makes the view background transparent.
     */
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Created on first use and then reused, so every Callable and analyzer shares one worker
     * thread for the life of the view.
     */
    public ExecutorService getExecutor() {
        if (executorInstance != null) {
            return executorInstance;
        }

        executorInstance = Executors.newSingleThreadExecutor();
        return executorInstance;
    }

    /**
     * Throws NullPointerException for the CameraX and plugin back ends, since only the legacy
     * camera reports this value.
     */
    public int getCurrentCameraDeviceOrientation() {
        if (vGoogleCamera == null) {
            throw new NullPointerException("Camera not initialized yet");
        }

        return vGoogleCamera.getCurrentCameraDeviceOrientation();
    }

    public int getCurrentDeviceOrientation() {
        return nCurrentDeviceOrientation;
    }

    public void setCurrentDeviceOrientation(int nCurrentDeviceOrientation) {
        this.nCurrentDeviceOrientation = nCurrentDeviceOrientation;
    }

    /**
     * Errors go to the hosting IXoneActivity when there is one and otherwise only to the stack
     * trace; null is ignored.
     */
    public void handleError(final Throwable e) {
        if (e == null) {
            return;
        }

        final Context ctx = getContext();

        if (ctx instanceof IXoneActivity) {
            IXoneActivity activity = (IXoneActivity) ctx;
            activity.handleError(e);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Creation order matters: attributes are read first because addCameraView uses sCamera,
     * sCodeType, the license, bAutoFocus and bPinchToZoom; the back end must exist before the file
     * preview, the preview start or the ML analyzer use it; and bindToLifecycle comes last, after
     * use cases and analyzers are set. bIsCreated becomes true only if every step succeeds.
     */
    private void doCreate() throws Exception {
        //Set visibility for the whole view itself
        if (dataLayout != null) {
            // A hidden control becomes GONE and skips the rest, so no camera is created and
            // bIsCreated stays false.
            boolean bIsHidden = dataLayout.isHidden();

            if (bIsHidden) {
                setVisibility(GONE);
                return;
            }
        }

        //Set padding
        ControlsUtils.applyPaddingToView(this,
                dataObject,
                sPropName,
                nParentWidth,
                nParentHeight,
                nScreenWidth,
                nScreenHeight,
                nZoomX, nZoomY);

        // Width and height come from attributes resolved against the app's base sizes, the parent
        // size and the screen size; a negative result is treated below as wrap content.
        nWidth = Utils.getDimensionFromString(getContext(), getAttribute("width"), getApp().getBaseWidth(), nParentWidth, nScreenWidth);
        nHeight = Utils.getDimensionFromString(getContext(), getAttribute("height"), getApp().getBaseHeight(), nParentHeight, nScreenHeight);
        // classid must be read before getCameraApi, which uses it to force CameraX for the OCR
        // plugins.
        sClassId = dataObject.FieldPropertyValue(sPropName, "classid");
        sCameraApi = getCameraApi();
        sCamera = getAttribute("camera", DEFAULT_CAMERA);
        sCodeType = getAttribute("code-type", "");
        // -1 means no length limit; these limits reach only the plugin barcode manager through
        // setCodeTypes.
        nMinBarcodeLength = getAttributeInt("min-barcode-length", -1);
        nMaxBarcodeLength = getAttributeInt("max-barcode-length", -1);
        sScanditLicense = getAttribute("scandit-license", "");
        bTouchToFocus = getAttributeBoolean("touch-to-focus", true);
        bPinchToZoom = getAttributeBoolean("pinch-to-zoom", true);
        bUseFirebase = getAttributeBoolean("use-firebase", true);
        bAutoFocus = getAttributeBoolean("autofocus", true);
        sMlModel = getAttribute("ml-model", "");
        sMlClasses = getAttribute("ml-classes", "");
        // 0 when the attribute is absent; addMlAnalyzer uses it for both the overlay height and
        // the model input size.
        nInputTensorSize = getAttributeInt("ml-input-tensor-size", 0);
        bUseGpu = getAttributeBoolean("use-gpu", false);
        bUseNNAPI = getAttributeBoolean("use-nnapi", false);
        bUseXNNPACK = getAttributeBoolean("use-xnnpack", false);

        boolean bUseViewfinder = getAttributeBoolean("use-viewfinder", false);

        //Set sizes
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        // A view not yet added to a parent has no layout params, so wrap-content ones are created
        // before the size is applied.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        if (nWidth >= 0) {
            // Utils.getZoom applies the horizontal zoom factor here and the vertical one to the
            // height below.
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
        } else {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        if (nHeight >= 0) {
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(layoutParams);

        setTag(sPropName);

        // The size has already been applied when this throws, and bIsCreated stays false.
        if (TextUtils.isEmpty(sCameraApi)) {
            throw new IllegalArgumentException("Please specify a camera API");
        }

        // Index -1 appends the file preview views and the camera view after any existing children.
        addNeededViews(sCameraApi, -1);

        final File file = getValueAsFile();

        //If a file already exists, show a preview instead of the camera
        if (file != null) {
            // Posted to run on the UI thread after this creation call returns; in this branch the
            // camera preview is not started at all.
            post(new Runnable() {
                @Override
                public void run() {
                    showFilePreviewView(file);
                }
            });
        } else {
            // Inside CameraActivity the preview is not started from here.
            if (!isFromCameraActivity()) {
                doCameraPermissionCheckAndStartPreview();
            }
        }

        //Initialize ML manager if any
        addMlAnalyzer();

        //Add a view finder overlay if requested
        if (bUseViewfinder) {
            // Inflating with this view as root appends the viewfinder as the last child, so it
            // draws above the camera preview.
            addViewFinder();
        }

        //If an OCR plugin is needed, create it
        if (!TextUtils.isEmpty(sClassId)) {
            //Create OCR manager if needed
            initOcrManager();

            // This runs after addMlAnalyzer, and a new analyzer replaces the earlier one, so when
            // both a classid and an ML model are set the controller ends with this CameraAnalyzer.
            initCameraXAnalyzer();
        }

        //Bind CameraX to the activity lifecycle
        if (cameraController != null) {
            // The context must be a LifecycleOwner; otherwise this cast throws ClassCastException
            // and creation fails before bIsCreated is set.
            cameraController.bindToLifecycle((LifecycleOwner) getContext());
        }

        //From now on, we consider the view as created
        bIsCreated = true;
    }

    private boolean isFromCameraActivity() {
        return getContext() instanceof CameraActivity;
    }

    /**
     * An OCR classid forces CameraX from API 21. Otherwise the "camera-api" attribute decides,
     * defaulting to "v2", and "v2" becomes "v1" below API 21, where camera2 does not exist, and on
     * a short list of device models.
     */
    private String getCameraApi() throws Exception {
        boolean bOcrActive = hasOcrEnabled();

        //OCR plugins require CameraX
        if (bOcrActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return "camerax";
        }

        String sValue = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera-api"), "v2");

        if (TextUtils.equals(sValue, "v2")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return "v1";
            }

            // On these models the value falls back to "v1" on any Android version; every other
            // model keeps "v2".
            if (Build.MANUFACTURER.equals("Xiaomi")) {
                switch (Build.MODEL) {
                    case "Redmi Note 8":
                    case "Mi Note 10 Lite":
                    case "Redmi Note 8 Pro":
                    case "Redmi Note 9 Pro":
                    case "Redmi Note 8T":
                        //Fall back to the old camera API on these models
                        sValue = "v1";
                        break;
                    default:
                        break;
                }
            }
        }

        return sValue;
    }

    /**
     * True only for the two OCR class ids that initOcrManager knows, compared without regard to
     * case.
     */
    private boolean hasOcrEnabled() {
        return "VaxtorOCR".equalsIgnoreCase(sClassId) || "ImenseOCR".equalsIgnoreCase(sClassId);
    }

    /**
     * Treats the raw field value as a file path resolved through the app's directories and returns
     * the file only when it exists and is a regular file. Any other value gives null, which makes
     * the callers start the camera instead.
     */
    private File getValueAsFile() throws Exception {
        if ((dataObject != null) && !TextUtils.isEmpty(sPropName)) {
            IXoneAndroidApp app = getApp();

            final String sContent = dataObject.GetRawStringField(sPropName);

            if (!TextUtils.isEmpty(sContent)) {
                String absoluteFilePath = Utils.getPathFromAllDirectoriesSafe(app.getAppName(), app.getExecutionPath(), sContent);

                if (!TextUtils.isEmpty(absoluteFilePath)) {
                    File file = new File(absoluteFilePath);

                    //Also check if exists and is file, because the control value can be anything
                    if (file.exists() && file.isFile()) {
                        return file;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Removes the current back end and returns the child index of the last view removed, or -1 if
     * none, so doRefresh can insert the new back end at the same place. The legacy camera is
     * stopped before removal and the CameraX controller is unbound before its reference is
     * dropped.
     */
    private int removeCustomViews() {
        int nIndex = -1;

        if (vGoogleCamera != null) {
            vGoogleCamera.stop();
            nIndex = indexOfChild(vGoogleCamera);
            removeViewAt(nIndex);
            vGoogleCamera = null;
        }

        if (vPreviewCameraX != null) {
            nIndex = indexOfChild(vPreviewCameraX);
            removeViewAt(nIndex);
            vPreviewCameraX = null;
        }

        if (cameraController != null) {
            CameraTools.unbindSafely(cameraController);
            cameraController = null;
        }

        if (scanditManager != null) {
            scanditManager.stop();
            scanditManager = null;
        }

        if (vScanditCameraView != null) {
            nIndex = indexOfChild(vScanditCameraView);
            removeViewAt(nIndex);
            vScanditCameraView = null;
        }

        return nIndex;
    }

    /**
     * With a non-negative index each insert lands at that index and pushes earlier inserts back:
     * for index 2 the image view goes to 2, the video view to 2 (image moves to 3), then the
     * camera to 2, so the camera precedes both previews in child order. With -1 they are appended
     * as image, video, camera.
     */
    private void addNeededViews(@NonNull final String sCameraApi, int nIndex) {
        addFilePreviewViews(nIndex);
        addCameraView(sCameraApi, nIndex);
    }

    /**
     * Both preview views start hidden and take the attribute size; showFilePreviewViewInternal
     * makes one of them visible.
     */
    private void addFilePreviewViews(int nIndex) {
        vImageFilePreviewView = new AppCompatImageView(getContext());
        vImageFilePreviewView.setVisibility(View.GONE);
        LayoutParams layoutParams = new LayoutParams(nWidth, nHeight);
        addView(vImageFilePreviewView, nIndex, layoutParams);

        vVideoFilePreviewView = new VideoView(getContext());
        vVideoFilePreviewView.setOnErrorListener(new VideoPlayerOnErrorLogger());
        vVideoFilePreviewView.setVisibility(View.GONE);
        vVideoMediaController = new MediaController(getContext());
        // Anchoring places the playback controls over the video view.
        vVideoMediaController.setAnchorView(vVideoFilePreviewView);
        vVideoFilePreviewView.setMediaController(vVideoMediaController);
        layoutParams = new LayoutParams(nWidth, nHeight);
        layoutParams.gravity = Gravity.CENTER;
        addView(vVideoFilePreviewView, nIndex, layoutParams);
    }

    /**
     * Builds the child view for the chosen API. "v1" and "v2" both use GoogleCameraView, with init
     * told which camera API to use; "camerax" creates the preview and controller; the plugin value
     * loads its manager by class name. Any other value throws UnsupportedOperationException.
     */
    private void addCameraView(@NonNull final String sCameraApi, int nIndex) {
        switch (sCameraApi) {
            //Use old Android API (API 1)
            case "v1": {
                vGoogleCamera = new GoogleCameraView(getContext());
                vGoogleCamera.init(true);
                initGoogleCameraCommon(nIndex, sCamera);
                break;
            }

            //Use new Android API (API 2)
            case "v2": {
                vGoogleCamera = new GoogleCameraView(getContext());
                vGoogleCamera.init(false);
                initGoogleCameraCommon(nIndex, sCamera);
                break;
            }

            //Use CameraX's API
            case "camerax": {
                vPreviewCameraX = new PreviewView(getContext());
                cameraController = new LifecycleCameraController(getContext());
                // The controller keeps its bound Camera in this private field;
                // getCameraXFieldValue reads it for exposure, focus and camera info. cameraField
                // is set only here, so it stays null for the other back ends.
                cameraField = WrapReflection.SafeGetField(CameraController.class, "mCamera");
                initCameraX(nIndex);
                break;
            }

            //Use Scandit
            case "scandit": {
                if (TextUtils.isEmpty(sScanditLicense)) {
                    throw new IllegalArgumentException("Scandit license key cannot be empty");
                }

                //We need reflection here since there'll be compilations that don't include Scandit
                scanditManager = (IScanditManager) WrapReflection.SafeNewInstance(
                        WrapReflection.SafeGetConstructor("com.pelvera.android.scandit.ScanditManager",
                                Context.class, String.class, IBarcodeScanned.class),
                        getContext(), sScanditLicense, this);

                if (scanditManager == null) {
                    throw new IllegalStateException("ScanditManager is not embedded on this compilation");
                }

                //Set barcode params
                scanditManager.setCodeTypes(sCodeType, nMinBarcodeLength, nMaxBarcodeLength);

                //Create view
                vScanditCameraView = scanditManager.prepare();
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(vScanditCameraView, nIndex, layoutParams);

                break;
            }

            default:
                throw new UnsupportedOperationException("Invalid camera API " + sCameraApi);
        }

        // A scan callback may already exist when doRefresh rebuilds the back end, so a new legacy
        // camera resumes scanning at once; off the UI thread the change is posted to the camera
        // view.
        if ((vGoogleCamera != null) && (jsOnCodeScanned != null)) {
            if (Utils.isUiThread()) {
                vGoogleCamera.setScanning(true);
            } else {
                vGoogleCamera.post(new SetScanningRunnable(true));
            }
        }
    }

    /**
     * Shared setup for both legacy modes: picks the ZXing reader, maps "back" to facing 0 and
     * "front" to facing 1, adds the camera at full size, turns autofocus on only when requested
     * and registers this view for camera callbacks last. Any other camera name leaves the
     * wrapper's own facing unchanged.
     */
    private void initGoogleCameraCommon(int nIndex, String sCamera) {
        reader = getReaderByCodeType(sCodeType);

        if (vGoogleCamera == null) {
            return;
        }

        // Only the parameter is defaulted here; the sCamera field keeps its value.
        if (TextUtils.isEmpty(sCamera)) {
            sCamera = DEFAULT_CAMERA;
        }

        switch (sCamera) {
            case DEFAULT_CAMERA:
                //Back facing camera
                vGoogleCamera.setFacing(0);
                break;
            case "front":
                //Front facing camera
                vGoogleCamera.setFacing(1);
                break;
        }

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(vGoogleCamera, nIndex, layoutParams);

        if (bAutoFocus) {
            vGoogleCamera.setAutoFocus(true);
        }

        vGoogleCamera.addCallback(this);
    }

    /**
     * Configures the controller before the preview view is attached to it: the selector from
     * sCamera, IMAGE_CAPTURE as the only use case, and the controller's own pinch-to-zoom.
     * Scanning, ML analysis and recording later replace these use case flags.
     */
    private void initCameraX(int nIndex) {
        reader = getReaderByCodeType(sCodeType);

        if ((vPreviewCameraX == null) || (cameraController == null)) {
            return;
        }

        if (TextUtils.isEmpty(sCamera)) {
            sCamera = DEFAULT_CAMERA;
        }

        CameraSelector cameraSelector = toCameraXSelector(sCamera);
        cameraController.setCameraSelector(cameraSelector);
        cameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE);
        cameraController.setPinchToZoomEnabled(bPinchToZoom);
        vPreviewCameraX.setController(cameraController);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(vPreviewCameraX, nIndex, layoutParams);
    }

    /**
     * Any value other than "front", including unknown ones, selects the back camera; a null
     * argument throws NullPointerException from the string switch.
     */
    public static CameraSelector toCameraXSelector(String sCamera) {
        switch (sCamera) {
            case "front":
                return CameraSelector.DEFAULT_FRONT_CAMERA;
            default:
            case "back":
                return CameraSelector.DEFAULT_BACK_CAMERA;
        }
    }

    /**
     * Forwards the new size to the ML manager when one exists; the overlay height chosen in
     * addMlAnalyzer stays as it was.
     */
    public void setInputTensorSize(int nInputTensorSize) {
        this.nInputTensorSize = nInputTensorSize;

        if (mlManager != null) {
            mlManager.setInputTensorSize(nInputTensorSize);
        }
    }

    private void addViewFinder() {
        LayoutInflater.from(getContext()).inflate(R.layout.ml_view_viewfinder, this);
    }

    /**
     * ML detection needs a model file, a classes file and the CameraX preview, so it never runs
     * with the legacy or plugin back ends.
     */
    public boolean needsMlCamera() {
        return !TextUtils.isEmpty(sMlModel) && !TextUtils.isEmpty(sMlClasses) && (vPreviewCameraX != null);
    }

    /**
     * Sets up object detection on CameraX: a centered overlay as tall as the tensor size in dp
     * with 20dp side margins, a manager chosen by model extension, model and label files resolved
     * through the app directories, and an analyzer fed only the newest frame. The use cases become
     * IMAGE_ANALYSIS only, so image capture stays off until a later change such as takePicture.
     */
    private void addMlAnalyzer() throws Exception {
        if (!needsMlCamera()) {
            return;
        }

        tracker = new MultiBoxTracker(getContext());
        OverlayView overlayView = new OverlayView(getContext());
        overlayView.addCallback(this);

        // For a tensor size of 300 on a screen density of 2 this gives 600 pixels; the cast drops
        // any fraction.
        int nInputSizeInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nInputTensorSize, getResources().getDisplayMetrics());
        int nMarginInDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, nInputSizeInDP);
        params.gravity = Gravity.CENTER;
        params.leftMargin = nMarginInDP;
        params.rightMargin = nMarginInDP;
        addView(overlayView, params);

        // The model's extension decides which manager is loaded; an unknown extension throws
        // before any camera setting changes.
        mlManager = getNewMlManager(sMlModel);

        xoneApp globalEnvironment = xoneApp.get();

        File modelFile = Utils.getFileFromAllDirectories(globalEnvironment.getAppName(), globalEnvironment.getExecutionPath(), sMlModel);
        File labelsFile = Utils.getFileFromAllDirectories(globalEnvironment.getAppName(), globalEnvironment.getExecutionPath(), sMlClasses);

        mlManager.loadModel(modelFile, labelsFile, nInputTensorSize, bUseGpu, bUseNNAPI, bUseXNNPACK);

        // needsMlCamera already required the CameraX preview, which addCameraView creates together
        // with the controller.
        if (cameraController == null) {
            throw new IllegalStateException("CameraX not initialized yet");
        }

        // KEEP_ONLY_LATEST drops frames that arrive while the model is busy and keeps only the
        // newest for the next run.
        cameraController.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        cameraController.setImageAnalysisAnalyzer(getExecutor(), new MlCameraAnalyzer(this));
        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS);

        initMlTracker();
    }

    /**
     * Applies changed attributes to a created view. A hidden control goes GONE and its preview is
     * stopped. Otherwise the camera API is recomputed and the back end rebuilt at the same child
     * index when it differs, then visibility, padding and size are applied and either the stored
     * file is previewed or the camera is started.
     */
    private void doRefresh() throws Exception {
        if (dataLayout.isHidden()) {
            setVisibility(GONE);
            doStopCameraPreview();
        } else {
            final String sNewCameraApi = getCameraApi();

            // These values are read before any rebuild so new child views use them; the ZXing
            // reader is picked again only when the back end is rebuilt.
            sCamera = StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, "camera"), DEFAULT_CAMERA);
            sCodeType = dataObject.FieldPropertyValue(sPropName, "code-type");
            sScanditLicense = dataObject.FieldPropertyValue(sPropName, "scandit-license");

            if (!TextUtils.equals(sCameraApi, sNewCameraApi)) {
                int nIndex = removeCustomViews();
                addNeededViews(sNewCameraApi, nIndex);

                sCameraApi = sNewCameraApi;
            }

            setVisibility(View.VISIBLE);

            ControlsUtils.applyPaddingToView(this,
                    dataObject,
                    sPropName,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight,
                    nZoomX, nZoomY);

            nWidth = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "width"),
                    getApp().getBaseWidth(), nParentWidth, nScreenWidth);
            nHeight = Utils.getDimensionFromString(getContext(), dataObject.FieldPropertyValue(sPropName, "height"),
                    getApp().getBaseHeight(), nParentHeight, nScreenHeight);

            //Set sizes
            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            // Layout params exist here because doRefresh runs only after doCreate finished, and
            // doCreate set them.
            if (nWidth >= 0) {
                layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (nHeight >= 0) {
                layoutParams.height = Utils.getZoom(nHeight, nZoomY);
            } else {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            setLayoutParams(layoutParams);

            //If a file already exists, show a preview instead of the camera
            final File file = getValueAsFile();

            // Unlike doCreate, the preview goes through showFilePreviewView right away instead of
            // being posted first.
            if (file != null) {
                showFilePreviewView(file);
            } else {
                doCameraPermissionCheckAndStartPreview();
            }
        }
    }

    /**
     * Picks the ML manager by file extension, lower-cased with Locale.US so "Model.TFLITE" and
     * "model.tflite" match alike; ".pt" and ".tflite" load their manager class by name, and a
     * missing class or any other extension throws IllegalArgumentException.
     */
    private static MachineLearningManager getNewMlManager(String sModelName) {
        final String sExtension = Utils.getFileExtension(sModelName).toLowerCase(Locale.US);

        switch (sExtension) {
            case "pt": {
                Object mlManager = WrapReflection.SafeNewInstance("com.pelvera.android.pytorch.PyTorchManager");

                if (mlManager == null) {
                    throw new IllegalArgumentException("PyTorch is not present on this build");
                }

                return (MachineLearningManager) mlManager;
            }

            case "tflite": {
                Object mlManager = WrapReflection.SafeNewInstance("com.pelvera.android.tensorflowlite.TensorFlowManager");

                if (mlManager == null) {
                    throw new IllegalArgumentException("TensorFlow is not present on this build");
                }

                return (MachineLearningManager) mlManager;
            }

            default: {
                throw new IllegalArgumentException("Unknown type of model file " + sModelName);
            }
        }
    }

    public MachineLearningManager getMlManager() {
        return mlManager;
    }

    public void setMlResults(FullDetectionResults mlResults) {
        this.mlResults = mlResults;
    }

    /**
     * Called on each overlay draw; the tracker gets the latest results before drawing, and a
     * drawing error goes to handleError rather than out of the draw pass.
     */
    @Override
    public void onDrawCallback(Canvas canvas) {
        if ((tracker != null) && (mlResults != null)) {
            if (vPreviewCameraX == null) {
                return;
            }

            try {
                tracker.trackResults(mlResults);
                tracker.draw(canvas);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Reads "self" from the global script scope at call time; null when there is no scope or the
     * value is not an IXoneObject.
     */
    private IXoneObject getSelfObject() {
        final ScriptableObject globalScope = XOneJavascript.getGlobalScope();

        if (globalScope == null) {
            return null;
        }

        final Object oSelf = globalScope.get("self");

        if (oSelf instanceof IXoneObject) {
            return (IXoneObject) oSelf;
        }

        return null;
    }

    /**
     * An empty type or a comma-separated list gets a MultiFormatReader, which tries several
     * formats; a single known name gets its dedicated ZXing reader. The match is case-sensitive,
     * so "qrcode" gives a QRCodeReader while "QRCODE" or "qrcode,ean13" give a MultiFormatReader.
     */
    private static Reader getReaderByCodeType(String sCodeType) {
        if (TextUtils.isEmpty(sCodeType)) {
            return new MultiFormatReader();
        }

        if (sCodeType.contains(",")) {
            return new MultiFormatReader();
        }

        switch (sCodeType) {
            case "aztec":
                return new AztecReader();
            case "codabar":
                return new CodaBarReader();
            case "code39":
                return new Code39Reader();
            case "code93":
                return new Code93Reader();
            case "code128":
                return new Code128Reader();
            case "datamatrix":
                return new DataMatrixReader();
            case "ean8":
                return new EAN8Reader();
            case "ean13":
                return new EAN13Reader();
            case "interleaved2of5":
                return new ITFReader();
            case "pdf417":
                return new PDF417Reader();
            case "qrcode":
                return new QRCodeReader();
            case "upca":
                return new UPCAReader();
            case "upce":
                return new UPCEReader();
            default:
                //If type is other or unknown simply return a default multiformat reader
                return new MultiFormatReader();
        }
    }

    /**
     * Starts the preview at once when camera permission is granted. Otherwise it registers a
     * request task with the host activity and asks; the preview starts only if the grant includes
     * CAMERA, and a denial leaves it stopped. The host context must implement IPermissionsManager
     * and be an Activity, or the casts throw.
     */
    private void doCameraPermissionCheckAndStartPreview() {
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.CAMERA)) {
            doStartCameraPreview();
        } else {
            PermissionsRequestTask permissionsRequestTask = new PermissionsRequestTask(false, 8006, getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CAMERA) {
                @Override
                public void onPermissionsGranted(List<String> permissions) {
                    if (permissions.contains(Manifest.permission.CAMERA)) {
                        doStartCameraPreview();
                    }
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) {
                }
            };

            IPermissionsManager activity = (IPermissionsManager) getActivity();
            activity.addOnPermissionsGrantedListener(permissionsRequestTask);

            PermissionManager.askPermissions((Activity) activity, permissionsRequestTask);
        }
    }

    /**
     * Same permission pattern for RECORD_AUDIO: with the grant the legacy recording starts with
     * microphone audio, without it nothing is recorded.
     */
    private void doMicrophonePermissionCheckAndStartRecordingGoogleCamera(final int nMaxDuration, final int nMaxFileSize, final CamcorderProfile profile) throws IOException {
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            doStartRecordingGoogleCamera(nMaxDuration, nMaxFileSize, true, profile);
        } else {
            PermissionsRequestTask permissionsRequestTask = new PermissionsRequestTask(false, 8006, getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.RECORD_AUDIO) {
                @Override
                public void onPermissionsGranted(List<String> permissions) throws IOException {
                    if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                        doStartRecordingGoogleCamera(nMaxDuration, nMaxFileSize, true, profile);
                    }
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) {
                }
            };

            IPermissionsManager activity = (IPermissionsManager) getActivity();
            activity.addOnPermissionsGrantedListener(permissionsRequestTask);

            PermissionManager.askPermissions((Activity) activity, permissionsRequestTask);
        }
    }

    /**
     * CameraX version of the microphone check; the recording starts, with audio, only after
     * RECORD_AUDIO is granted.
     */
    private void doMicrophonePermissionCheckAndStartRecordingCameraX(final int nMaxDuration, final int nMaxFileSize) throws IOException {
        if (PermissionManager.isPermissionGrantedFullCheck(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
            doStartRecordingCameraX(nMaxDuration, nMaxFileSize, true);
        } else {
            PermissionsRequestTask permissionsRequestTask = new PermissionsRequestTask(false, 8006, getContext().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.RECORD_AUDIO) {
                @Override
                public void onPermissionsGranted(List<String> permissions) throws IOException {
                    if (permissions.contains(Manifest.permission.RECORD_AUDIO)) {
                        doStartRecordingCameraX(nMaxDuration, nMaxFileSize, true);
                    }
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) {
                }
            };

            IPermissionsManager activity = (IPermissionsManager) getActivity();
            activity.addOnPermissionsGrantedListener(permissionsRequestTask);

            PermissionManager.askPermissions((Activity) activity, permissionsRequestTask);
        }
    }

    /**
     * Does nothing without a back end view. The start is always posted, even from the UI thread,
     * so it runs after the current call returns.
     */
    void doStartCameraPreview() {
        if ((vGoogleCamera == null)
                && (vScanditCameraView == null)
                && (vPreviewCameraX == null)) {
            return;
        }

        //Start the preview in the UI thread
        post(new StartCameraRunnable(this));
    }

    /**
     * Same guard as the start; the stop is also posted, so the preview may still run when this
     * returns.
     */
    private void doStopCameraPreview() {
        if ((vGoogleCamera == null)
                && (vScanditCameraView == null)
                && (vPreviewCameraX == null)) {
            return;
        }

        //Stop the preview (making sure we are running this asynchronously in the UI thread)
        post(new StopCameraRunnable(this));
    }

    /**
     * Maps "back" to facing 0 and "front" to facing 1 and throws, naming the script method, for
     * anything else; the change is applied directly on the UI thread and posted to the camera view
     * otherwise.
     */
    private void doInternalSetCameraForGoogleCamera(final String sMethodName, final String sCamera) {
        if (vGoogleCamera == null) {
            return;
        }

        int nCamera;

        switch (sCamera) {
            case "back": {
                nCamera = 0;
                break;
            }
            case "front": {
                nCamera = 1;
                break;
            }
            default: {
                throw new IllegalArgumentException(sMethodName + "(): Invalid camera " + sCamera);
            }
        }

        if (Utils.isUiThread()) {
            if (vGoogleCamera != null) {
                vGoogleCamera.setFacing(nCamera);
            }
        } else {
            vGoogleCamera.post(new SetFacingRunnable(nCamera));
        }
    }

    /**
     * LifecycleCameraController must be used on the main thread, so off that thread the selector
     * change is posted.
     */
    private void doInternalSetCameraForCameraX(final String sCamera) {
        if (cameraController == null) {
            return;
        }

        CameraSelector cameraSelector = toCameraXSelector(sCamera);

        if (Utils.isUiThread()) {
            cameraController.setCameraSelector(cameraSelector);
        } else {
            post(new SetCameraSelectorRunnable(cameraSelector));
        }
    }

    /**
     * Inverse of the facing mapping; with no legacy camera the answer is "back", and a facing
     * other than 0 or 1 throws.
     */
    private String doInternalGetCameraForGoogleCamera(final String sMethodName) {
        if (vGoogleCamera == null) {
            return DEFAULT_CAMERA;
        }

        final int nFacing = vGoogleCamera.getFacing();

        switch (nFacing) {
            case 0: {
                return DEFAULT_CAMERA;
            }
            case 1: {
                return "front";
            }
            default: {
                throw new IllegalArgumentException(sMethodName + "(): Invalid camera " + nFacing);
            }
        }
    }

    /**
     * Reads the selector on the UI thread while the caller waits. It is compared by identity with
     * the two default selectors, the only ones this class sets, so any other selector makes the
     * method throw.
     */
    private String doInternalGetCameraForCameraX(final String sMethodName) {
        if (cameraController == null) {
            return DEFAULT_CAMERA;
        }

        CameraSelector cameraSelector = Utils.runOnUiThreadAndWait(new RunnableWithException<CameraSelector>() {
            @Override
            public void run() {
                setResult(cameraController.getCameraSelector());
            }
        });

        if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            return "front";
        }

        if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            return DEFAULT_CAMERA;
        }

        throw new IllegalArgumentException(sMethodName + "(): Cannot obtain camera");
    }

    /**
     * Unchecked cast: the real type check happens where the caller assigns the result, which
     * throws ClassCastException when the context is not that kind of activity.
     */
    public <T extends Activity> T getActivity() {
        return (T) getContext();
    }

    /**
     * Gives null instead of throwing when the context is an Activity but not a XoneBaseActivity,
     * which lets the event handlers skip quietly.
     */
    private XoneBaseActivity getBaseActivity() {
        Activity activity = getActivity();

        if (!(activity instanceof XoneBaseActivity)) {
            return null;
        }

        return (XoneBaseActivity) activity;
    }

    private Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    public IXoneObject getDataObject() {
        return dataObject;
    }

    public String getPropName() {
        return sPropName;
    }

    private String getAttribute(String sAttr) {
        return getAttribute(sAttr, "");
    }

    /**
     * Returns the default when the data object, property name or attribute name is missing or when
     * the lookup throws (the exception is only printed); otherwise StringUtils.SafeToString
     * receives the default along with the value.
     */
    private String getAttribute(String sAttr, String sDefaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(sPropName) || TextUtils.isEmpty(sAttr)) {
            return sDefaultValue;
        }

        try {
            return StringUtils.SafeToString(dataObject.FieldPropertyValue(sPropName, sAttr), sDefaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return sDefaultValue;
        }
    }

    /**
     * Same guards as getAttribute, with StringUtils.ParseBoolValue given the value and the
     * default.
     */
    private boolean getAttributeBoolean(String sAttr, boolean bDefaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(sPropName) || TextUtils.isEmpty(sAttr)) {
            return bDefaultValue;
        }

        try {
            return StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, sAttr), bDefaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return bDefaultValue;
        }
    }

    /**
     * Same guards again, with NumberUtils.SafeToInt given the value and the default.
     */
    private int getAttributeInt(String sAttr, int nDefaultValue) {
        if ((dataObject == null) || TextUtils.isEmpty(sPropName) || TextUtils.isEmpty(sAttr)) {
            return nDefaultValue;
        }

        try {
            return NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sPropName, sAttr), nDefaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return nDefaultValue;
        }
    }

    public GoogleCameraView getGoogleCamera() {
        return vGoogleCamera;
    }

    public IScanditManager getScanditManager() {
        return scanditManager;
    }

    public PreviewView getCameraX() {
        return vPreviewCameraX;
    }

    public LifecycleCameraController getCameraController() {
        return cameraController;
    }

    public File getTargetPhoto() {
        return fTargetPhoto;
    }

    public File getTargetVideo() {
        return fTargetVideo;
    }

    public void setTargetPhoto(File fTargetPhoto) {
        this.fTargetPhoto = fTargetPhoto;
    }

    /**
     * Starts a legacy recording into fTargetVideo, which recordGoogleCameraInternal must have set.
     * Missing parent folders are created first and an IOException is thrown if that fails; the
     * record call runs directly on the UI thread and through RecordRunnable otherwise.
     */
    void doStartRecordingGoogleCamera(int nMaxDuration, int nMaxFileSize, boolean bWithMicAudio, CamcorderProfile profile) throws IOException {
        if (vGoogleCamera == null) {
            return;
        }

        final File parentFolder = fTargetVideo.getParentFile();

        if ((parentFolder != null) && !parentFolder.exists()) {
            if (!parentFolder.mkdirs()) {
                throw new IOException("Cannot create parent folder " + parentFolder.getAbsolutePath());
            }
        }

        if (Utils.isUiThread()) {
            vGoogleCamera.record(fTargetVideo.getAbsolutePath(), nMaxDuration, nMaxFileSize, bWithMicAudio, profile, 0);
        } else {
            vGoogleCamera.post(new RecordRunnable(nMaxDuration, nMaxFileSize, bWithMicAudio, profile));
        }
    }

    /**
     * Prepares the folder on the calling thread, then always posts the CameraX part. Enabling
     * VIDEO_CAPTURE replaces the other use cases, and the recording's events reach accept on the
     * executor. A failure inside the posted block can no longer reach the caller, so it goes to
     * handleError.
     */
    void doStartRecordingCameraX(int nMaxDuration, int nMaxFileSize, boolean bWithMicAudio) throws IOException {
        if (cameraController == null) {
            return;
        }

        final File parentFolder = fTargetVideo.getParentFile();

        if ((parentFolder != null) && !parentFolder.exists()) {
            if (!parentFolder.mkdirs()) {
                throw new IOException("Cannot create parent folder " + parentFolder.getAbsolutePath());
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                try {
                    FileOutputOptions fileOptions = new FileOutputOptions.Builder(fTargetVideo).build();
                    cameraController.setEnabledUseCases(CameraController.VIDEO_CAPTURE);
                    activeRecording = cameraController.startRecording(fileOptions,
                            AudioConfig.create(bWithMicAudio),
                            getExecutor(),
                            XOneCameraView.this);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });
    }

    /**
     * Runs a script callback with "self" set to the object captured when the request was made and
     * restores the previous value in the finally block, so an error in the callback still leaves
     * the scope as it was. A callback with no parent scope runs unchanged.
     */
    public void invokeCallback(Function callback, Object... args) {
        Scriptable parentScope = callback.getParentScope();

        if (parentScope == null) {
            //Shouldn't happen but just in case...
            XOneJavascript.run(callback, args);
        } else {
            //Temporarily replace "self" while running the callback
            Object oldSelf = ScriptableObject.getProperty(parentScope, "self");

            ScriptableObject.putProperty(parentScope, "self", selfObject);

            try {
                XOneJavascript.run(callback, args);
            } finally {
                ScriptableObject.putProperty(parentScope, "self", oldSelf);
            }
        }
    }

    /**
     * Caches the largest zoom: the legacy camera's own value, otherwise the CameraX zoom state's
     * maximum ratio, which is 0 while the state is unknown; with no back end it is 0. onScale
     * treats any value up to 1 as having no zoom range.
     */
    public void refreshMaxCameraZoomValue() {
        if (vGoogleCamera != null) {
            nMaxCameraZoom = vGoogleCamera.getMaxZoom();
        } else if (cameraController != null) {
            ZoomState zoomState = cameraController.getZoomState().getValue();

            if (zoomState == null) {
                nMaxCameraZoom = 0f;
            } else {
                nMaxCameraZoom = zoomState.getMaxZoomRatio();
            }
        } else {
            nMaxCameraZoom = 0f;
        }
    }

    /**
     * Reapplies exposure, zoom and flash saved in the data object, in that order. A value that is
     * missing or stored with another type is skipped, and a zoom equal to the last one sent is
     * saved again but not resent.
     */
    public void restoreModifiedValues() {
        //Read saved values
        final Integer nExposureCompensation = getInternalStateValue(INTERNAL_VARIABLE_EXPOSURE_COMPENSATION, Integer.class);
        final Float fZoom = getInternalStateValue(INTERNAL_VARIABLE_ZOOM, Float.class);
        final String sFlashMode = getInternalStateValue(INTERNAL_VARIABLE_FLASH_MODE, String.class);

        //Restore modified values
        if (nExposureCompensation != null) {
            setExposureCompensationInternal(nExposureCompensation);
        }

        if (fZoom != null) {
            setZoomInternal(fZoom);
        }

        if (sFlashMode != null) {
            setFlashModeInternal(sFlashMode);
        }
    }

    private GestureDetector getNewGestureDetector() {
        return new GestureDetector(getContext(), this);
    }

    /**
     * Quick scale (double-tap and drag) is off from API 19 and stylus scaling from API 23, so only
     * a two-finger pinch reaches onScale.
     */
    private ScaleGestureDetector getNewScaleGestureDetector() {
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            detector.setQuickScaleEnabled(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            detector.setStylusScaleEnabled(false);
        }

        return detector;
    }

    /**
     * Takes 0..100. For 50 it stores 50, normalizes to 0.5 and, if 0.5 differs from the last zoom
     * sent, applies it directly on the UI thread or posts SetZoomRunnable otherwise.
     */
    private void setZoomInternal(float fValue) {
        //Store the value as received (0-100)
        setInternalStateValue(INTERNAL_VARIABLE_ZOOM, fValue);

        //Normalize to the 0-1 range
        final float fNormalized = fValue / 100f;

        if (fNormalized == nLastZoom) {
            return;
        }

        nLastZoom = fNormalized;

        if (Utils.isUiThread()) {
            setZoomOnCameras(fNormalized);
        } else {
            post(new SetZoomRunnable(this, fNormalized));
        }
    }

    /**
     * Both cameras receive the 0..1 value; CameraX's setLinearZoom spreads that range linearly
     * between its minimum and maximum zoom.
     */
    public void setZoomOnCameras(float fValue) {
        if (vGoogleCamera != null) {
            vGoogleCamera.setZoom(fValue);
        }

        if (cameraController != null) {
            cameraController.setLinearZoom(fValue);
        }
    }

    /**
     * Chooses a camcorder profile from the legacy camera id and quality name, then appends the
     * matching extension: "vd_x" with MPEG_4 becomes "vd_x.mp4", THREE_GPP gives ".3gp", MPEG_2_TS
     * ".mp2" and WEBM ".webm"; other formats add nothing. The target is resolved before the open
     * check, so fTargetVideo changes even when the method then throws.
     */
    private void recordGoogleCameraInternal(String sFile, String sQuality, boolean bWithMicAudio, int nMaxDuration, int nMaxFileSize) throws IOException {
        if (vGoogleCamera == null) {
            throw new IllegalStateException("Camera is not open yet");
        }

        final CamcorderProfile profile = CameraTools.getCamcorderProfile(vGoogleCamera.getCameraId(), sQuality);

        switch (profile.fileFormat) {
            case MediaRecorder.OutputFormat.MPEG_4: {
                sFile += ".mp4";
                break;
            }
            case MediaRecorder.OutputFormat.THREE_GPP: {
                sFile += ".3gp";
                break;
            }
            case MediaRecorder.OutputFormat.MPEG_2_TS: {
                sFile += ".mp2";
                break;
            }
            case MediaRecorder.OutputFormat.WEBM: {
                sFile += ".webm";
                break;
            }
        }

        xoneApp globalEnvironment = xoneApp.get();
        fTargetVideo = Utils.getFile(globalEnvironment.getAppName(), globalEnvironment.getExecutionPath(),
                sFile, false, 1);

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("Camera is not open yet");
        }

        // self is captured here, before any permission prompt, so the finished callback later sees
        // the object current at request time.
        selfObject = getSelfObject();

        //Record with audio or not
        if (bWithMicAudio) {
            doMicrophonePermissionCheckAndStartRecordingGoogleCamera(nMaxDuration, nMaxFileSize, profile);
        } else {
            doStartRecordingGoogleCamera(nMaxDuration, nMaxFileSize, false, profile);
        }
    }

    /**
     * The recording check runs on the UI thread while the caller waits; if CameraX is already
     * recording the call returns and the running recording keeps its file. Otherwise the target is
     * the given name plus ".mp4".
     */
    private void recordCameraXInternal(String sFile, boolean bWithMicAudio, int nMaxDuration, int nMaxFileSize) throws IOException {
        if (cameraController == null) {
            throw new IllegalStateException("Camera is not open yet");
        }

        //If already recording, just let the record flow continue
        if (Utils.runOnUiThreadAndWait(new RunnableWithBooleanResult() {
            @Override
            public void run() {
                setResult(cameraController.isRecording());
            }
        })) {
            return;
        }

        xoneApp globalEnvironment = xoneApp.get();
        fTargetVideo = Utils.getFile(globalEnvironment.getAppName(), globalEnvironment.getExecutionPath(),
                sFile + ".mp4", false, 1);
        selfObject = getSelfObject();

        //Record with audio or not
        if (bWithMicAudio) {
            doMicrophonePermissionCheckAndStartRecordingCameraX(nMaxDuration, nMaxFileSize);
        } else {
            doStartRecordingCameraX(nMaxDuration, nMaxFileSize, false);
        }
    }

    /**
     * Saves the index first so restoreModifiedValues can reapply it, then applies it directly on
     * the UI thread or by posting.
     */
    private void setExposureCompensationInternal(int nValue) {
        setInternalStateValue(INTERNAL_VARIABLE_EXPOSURE_COMPENSATION, nValue);

        if (Utils.isUiThread()) {
            setExposureCompensationOnCameras(nValue);
        } else {
            post(new SetExposureCompensationRunnable(this, nValue));
        }
    }

    /**
     * The legacy camera takes the index directly; CameraX goes through the reflected Camera's
     * CameraControl, which is skipped while no Camera can be read from the controller.
     */
    public void setExposureCompensationOnCameras(int nValue) {
        if (vGoogleCamera != null) {
            vGoogleCamera.setExposureCompensation(nValue);
        }

        Camera camera = getCameraXFieldValue();

        if (camera != null) {
            camera.getCameraControl().setExposureCompensationIndex(nValue);
        }
    }

    private void setFlashModeInternal(String sMode) {
        setInternalStateValue(INTERNAL_VARIABLE_FLASH_MODE, sMode);

        if (Utils.isUiThread()) {
            setFlashModeOnCameras(sMode);
        } else {
            post(new SetFlashRunnable(this, sMode));
        }
    }

    /**
     * The legacy camera takes a numeric code, which throws for an unknown name. CameraX splits the
     * setting: the torch is on only for "torch" and off for every other mode, and the capture
     * flash mode is set alongside.
     */
    public void setFlashModeOnCameras(String sMode) {
        if (vGoogleCamera != null) {
            vGoogleCamera.setFlash(toGoogleCameraFlashMode(sMode));
        }

        if (cameraController != null) {
            cameraController.enableTorch(TextUtils.equals(sMode, "torch"));
            cameraController.setImageCaptureFlashMode(toCameraXFlashMode(sMode));
        }
    }

    /**
     * Codes understood by GoogleCameraView; getFlashMode maps them back to the same names.
     */
    private int toGoogleCameraFlashMode(String sMode) {
        //Flash mode values used by GoogleCameraView
        switch (sMode) {
            case "off":
                return 0;
            case "on":
                return 1;
            case "torch":
                return 2;
            case "auto":
                return 3;
            case "red_eye":
                return 4;
            default:
                throw new IllegalArgumentException("Unknown flash mode " + sMode);
        }
    }

    /**
     * ImageCapture has no torch or red-eye mode, so both become FLASH_MODE_ON; the torch itself is
     * switched by enableTorch in setFlashModeOnCameras.
     */
    private int toCameraXFlashMode(String sMode) {
        switch (sMode) {
            case "auto":
                return ImageCapture.FLASH_MODE_AUTO;
            case "on":
                return ImageCapture.FLASH_MODE_ON;
            case "off":
                return ImageCapture.FLASH_MODE_OFF;
            case "torch":
                return ImageCapture.FLASH_MODE_ON;
            case "red_eye":
                return ImageCapture.FLASH_MODE_ON;
            default:
                throw new IllegalArgumentException("Unknown flash mode " + sMode);
        }
    }

    /**
     * Takes exactly one Rhino function and ignores the call while paused. The function becomes the
     * scan callback for every back end: the legacy camera is told to start scanning and CameraX
     * gets its analyzer, both by posting, while the plugin manager needs nothing more because
     * onBarcodeScanned reads the stored callback.
     */
    @ScriptAllowed
    public void setOnCodeScanned(final Object... params) {
        Utils.CheckNullParameters("SetOnCodeScanned", params);
        Utils.CheckIncorrectParamCount("SetOnCodeScanned", params, 1);

        if (isActivityPaused()) {
            return;
        }

        //Get the callback function
        if (!(params[0] instanceof Function)) {
            throw new IllegalArgumentException("SetOnCodeScanned(): Invalid argument of type " + params[0].getClass().getSimpleName());
        }

        jsOnCodeScanned = (Function) params[0];

        //Begin the scan
        deviceOrientationSensor.enable();

        if (vGoogleCamera != null) {
            vGoogleCamera.post(new SetScanningRunnable(true));
        } else if (cameraController != null) {
            // Installing the analyzer switches CameraX to IMAGE_ANALYSIS only.
            post(new InitCameraXAnalyzerRunnable());
        }
    }

    public Function getOnCodeScanned() {
        return jsOnCodeScanned;
    }

    /**
     * Called only when a classid is set; the two known OCR ids load their plugin by class name and
     * throw PluginNotInstalledException when it is absent, while any other classid leaves
     * ocrManager null.
     */
    private void initOcrManager() {
        if (sClassId.equalsIgnoreCase("VaxtorOCR")) {
            ocrManager = (OcrManager) WrapReflection.SafeNewInstance("com.pelvera.android.ocr.vaxtor.XOneVaxtorManager");

            if (ocrManager == null) {
                throw new PluginNotInstalledException("Vaxtor OCR plugin is not present");
            }
        } else if (sClassId.equalsIgnoreCase("ImenseOCR")) {
            ocrManager = (OcrManager) WrapReflection.SafeNewInstance("com.pelvera.android.ocr.imense.XOneImenseManager");

            if (ocrManager == null) {
                throw new PluginNotInstalledException("Imense OCR plugin is not present");
            }
        }

        if (ocrManager != null) {
            ocrManager.init(getContext(), dataObject, sPropName);
        }
    }

    /**
     * Reflected "mCamera" field of CameraController, set only when the CameraX back end is built;
     * getCameraXFieldValue reads it from cameraController.
     */
    private Field cameraField;

    /**
     * Init analyzer for CameraX.
     */
    void initCameraXAnalyzer() {
        if (cameraController == null) {
            return;
        }

        cameraController.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
        cameraController.setImageAnalysisAnalyzer(getExecutor(), new CameraAnalyzer(this));
        cameraController.setEnabledUseCases(CameraController.IMAGE_ANALYSIS);
    }

    /**
     * Optional options object: "filename" (default "ph_<random UUID>.jpg"), "onFinished", and
     * "width" and "height" (-1 when absent). Without options or onFinished the photo is taken but
     * the capture callbacks submit no picture task. The target file is resolved before the camera
     * checks, so fTargetPhoto changes even when the call then throws.
     */
    @ScriptAllowed
    public void takePicture(final Object... params) {
        //Check caller arguments
        Utils.CheckIncorrectParamRange("TakePicture", params, 0, 1);

        NativeObject options = (NativeObject) Utils.SafeGetParameter(params, 0, null);

        if (isActivityPaused()) {
            return;
        }

        final String sFileName;
        final int nWidth;
        final int nHeight;

        if (options != null) {
            // A random UUID keeps default names from colliding between pictures.
            sFileName = RhinoUtils.SafeGetString(options, "filename", "ph_" + UUID.randomUUID().toString() + ".jpg");
            jsOnTakePictureFinished = RhinoUtils.SafeGetFunction(options, "onFinished", null);
            nWidth = RhinoUtils.SafeGetInt(options, "width", -1);
            nHeight = RhinoUtils.SafeGetInt(options, "height", -1);
        } else {
            sFileName = "ph_" + UUID.randomUUID().toString() + ".jpg";
            jsOnTakePictureFinished = null;
            nWidth = -1;
            nHeight = -1;
        }

        // Kept in fields because the capture result arrives later through onPictureTaken or
        // onCaptureSuccess.
        nTakePictureWidth = nWidth;
        nTakePictureHeight = nHeight;

        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException("TakePicture" + "(): Empty photo file name");
        }

        //Create the referenced file
        xoneApp globalEnvironment = xoneApp.get();
        setTargetPhoto(Utils.getFile(globalEnvironment.getAppName(), globalEnvironment.getExecutionPath(),
                sFileName, false, 1));

        if ((vGoogleCamera == null)
                && (vPreviewCameraX == null)) {
            throw new NullPointerException("TakePicture" + "(): Camera view not found");
        }

        if (vGoogleCamera != null) {
            // Only the legacy camera is checked for being open; CameraX goes straight to the
            // capture.
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("TakePicture" + "(): Camera is not open yet");
            }
        }

        //Take the picture
        selfObject = getSelfObject();

        takePictureInternal();
    }

    /**
     * Optional options object: "file" (default "vd_<random UUID>", with the extension added
     * later), "quality" (default "720p"), "withMicAudio" (default true), "maxDuration" and
     * "maxFileSize" (-1 when absent) and "onFinished". recordInternal picks the back end.
     */
    @ScriptAllowed
    public void record(final Object... params) throws IOException {
        //Check caller arguments
        Utils.CheckIncorrectParamRange("Record", params, 0, 1);

        NativeObject options = (NativeObject) Utils.SafeGetParameter(params, 0, null);

        if (isActivityPaused()) {
            return;
        }

        final String sFileName;
        final String sQuality;
        final boolean bWithMicAudio;
        final int nMaxDuration;
        final int nMaxFileSize;

        if (options != null) {
            sFileName = RhinoUtils.SafeGetString(options, "file", "vd_" + UUID.randomUUID().toString());
            sQuality = RhinoUtils.SafeGetString(options, "quality", "720p");
            bWithMicAudio = RhinoUtils.SafeGetBoolean(options, "withMicAudio", true);
            nMaxDuration = RhinoUtils.SafeGetInt(options, "maxDuration", -1);
            nMaxFileSize = RhinoUtils.SafeGetInt(options, "maxFileSize", -1);
            jsOnRecordFinished = RhinoUtils.SafeGetFunction(options, "onFinished", null);
        } else {
            sFileName = "vd_" + UUID.randomUUID().toString();
            sQuality = "720p";
            bWithMicAudio = true;
            nMaxDuration = -1;
            nMaxFileSize = -1;
            jsOnRecordFinished = null;
        }

        if (TextUtils.isEmpty(sFileName)) {
            throw new IllegalArgumentException("Record" + "(): Empty video file name");
        }

        if (TextUtils.isEmpty(sQuality)) {
            throw new IllegalArgumentException("Record" + "(): Empty video quality");
        }

        if ((vGoogleCamera == null)
                && (vPreviewCameraX == null)) {
            throw new NullPointerException("Record" + "(): Camera view not found");
        }

        //Record to a video file
        recordInternal(sFileName, sQuality, bWithMicAudio, nMaxDuration, nMaxFileSize);
    }

    /**
     * CameraX is used whenever its controller exists; otherwise the legacy path runs and throws
     * IllegalStateException when there is no legacy camera either.
     */
    public void recordInternal(String sFileName, String sQuality, boolean bWithMicAudio, int nMaxDuration, int nMaxFileSize) throws IOException {
        if (cameraController != null) {
            recordCameraXInternal(sFileName, bWithMicAudio, nMaxDuration, nMaxFileSize);
        } else {
            recordGoogleCameraInternal(sFileName, sQuality, bWithMicAudio, nMaxDuration, nMaxFileSize);
        }
    }

    /**
     * Returns the controller's bound Camera; any other result of the reflective read gives null,
     * which callers treat as no camera.
     */
    private Camera getCameraXFieldValue() {
        Object object = WrapReflection.SafeInvokeGetField(cameraController, cameraField);

        if (object instanceof Camera) {
            return (Camera) object;
        }

        return null;
    }

    /**
     * Stops both kinds of recording; off the UI thread the work is posted and errors then go to
     * handleError. The CameraX file is reported later through accept.
     */
    @ScriptAllowed
    public void stopRecording() {
        if (isActivityPaused()) {
            return;
        }

        if (Utils.isUiThread()) {
            if (vGoogleCamera != null) {
                vGoogleCamera.stopRecording();
            }

            if (cameraController != null) {
                stopActiveRecording();
            }
        } else {
            post(new StopRecordingRunnable());
        }
    }

    @ScriptAllowed
    @Deprecated
    public boolean start() {
        if (isActivityPaused()) {
            return false;
        }

        // Deprecated alias that behaves exactly like startPreview.
        return startPreview();
    }

    @ScriptAllowed
    @Deprecated
    public boolean stop() {
        if (isActivityPaused()) {
            return false;
        }

        return stopPreview();
    }

    /**
     * True means the permission check and start were requested, not that the preview runs, since
     * the start is posted and may wait for a permission grant.
     */
    @ScriptAllowed
    public boolean startPreview() {
        if (isActivityPaused()) {
            return false;
        }

        if ((vGoogleCamera == null)
                && (vScanditCameraView == null)
                && (vPreviewCameraX == null)) {
            return false;
        }

        doCameraPermissionCheckAndStartPreview();

        return true;
    }

    @ScriptAllowed
    public boolean stopPreview() {
        if (isActivityPaused()) {
            return false;
        }

        if ((vGoogleCamera == null)
                && (vScanditCameraView == null)
                && (vPreviewCameraX == null)) {
            return false;
        }

        doStopCameraPreview();

        return true;
    }

    /**
     * Here the paused check comes before the argument checks, so bad arguments are ignored while
     * paused. The legacy camera rejects names other than "back" and "front", while CameraX treats
     * any other name as "back".
     */
    @ScriptAllowed
    public void setCamera(final Object... params) {
        if (isActivityPaused()) {
            return;
        }

        //Check caller arguments
        Utils.CheckNullParameters("SetCamera", params);
        Utils.CheckIncorrectParamCount("SetCamera", params, 1);

        String sCamera = StringUtils.SafeToString(params[0], "");

        if (TextUtils.isEmpty(sCamera)) {
            throw new IllegalArgumentException("SetCamera" + "(): Empty camera mode");
        }

        if (vGoogleCamera != null) {
            doInternalSetCameraForGoogleCamera("SetCamera", sCamera);
        } else if (cameraController != null) {
            doInternalSetCameraForCameraX(sCamera);
        }
    }

    /**
     * Reads the current camera and switches between "back" and "front"; for CameraX the read waits
     * for the UI thread.
     */
    @ScriptAllowed
    public void toggleCamera() {
        if (isActivityPaused()) {
            return;
        }

        String sCamera;

        if (vGoogleCamera != null) {
            //Get the current camera
            sCamera = doInternalGetCameraForGoogleCamera("ToggleCamera");
        } else if (cameraController != null) {
            //Get the current camera
            sCamera = doInternalGetCameraForCameraX("ToggleCamera");
        } else {
            throw new IllegalArgumentException("ToggleCamera" + "(): Camera not started yet");
        }

        if (TextUtils.isEmpty(sCamera)) {
            throw new IllegalArgumentException("ToggleCamera" + "(): Empty camera mode");
        }

        //Toggle it
        switch (sCamera) {
            // The camera getters return only "back" or "front" or throw, so one of these cases
            // always applies.
            case DEFAULT_CAMERA:
                sCamera = "front";
                break;
            case "front":
                sCamera = DEFAULT_CAMERA;
                break;
        }

        if (vGoogleCamera != null) {
            doInternalSetCameraForGoogleCamera("ToggleCamera", sCamera);
        } else if (cameraController != null) {
            doInternalSetCameraForCameraX(sCamera);
        }
    }

    /**
     * While paused it answers "back" whatever camera is active.
     */
    @ScriptAllowed
    public String getCamera(final Object... params) {
        if (isActivityPaused()) {
            return DEFAULT_CAMERA;
        }

        if (vGoogleCamera != null) {
            return doInternalGetCameraForGoogleCamera("GetCamera");
        } else if (cameraController != null) {
            return doInternalGetCameraForCameraX("GetCamera");
        } else {
            throw new IllegalArgumentException("GetCamera" + "(): Camera not started yet");
        }
    }

    /**
     * For the legacy camera this is its autofocus setting; for CameraX it is true whenever a
     * controller exists, and for the plugin back end it is false.
     */
    @ScriptAllowed
    public boolean isAutoFocus() {
        if (isActivityPaused()) {
            return false;
        }

        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("IsAutoFocus" + "(): Camera is not open yet");
            }

            return vGoogleCamera.getAutoFocus();
        }

        return cameraController != null;
    }

    /**
     * bAutoFocus is updated even when paused or when no legacy camera is open, and
     * initGoogleCameraCommon reads it when doRefresh rebuilds a legacy camera. The optional second
     * argument is a delay in milliseconds, default 1000, before SetAutoFocusRunnable applies the
     * setting; CameraX is not touched.
     */
    @ScriptAllowed
    public void setAutoFocus(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetAutoFocus", params);
        Utils.CheckIncorrectParamRange("SetAutoFocus", params, 1, 2);

        bAutoFocus = StringUtils.UnsafeParseBoolValue(params[0]);
        long lDelay = NumberUtils.SafeToLong(Utils.SafeGetValue(params, 1, null), 1000L);

        if (isActivityPaused()) {
            return;
        }

        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                return;
            }

            vGoogleCamera.postDelayed(new SetAutoFocusRunnable(this, bAutoFocus), lDelay);
        }
    }

    /**
     * Needs an x and a y. -1 stands for a missing or unparsable number, so an explicit -1 is
     * rejected too. The legacy camera takes the point as given; CameraX maps it through a
     * display-oriented metering point factory sized to the preview and starts focus and metering
     * there, doing nothing when no Camera can be read.
     */
    @ScriptAllowed
    public void setAutoFocusArea(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetAutoFocusArea", params);
        Utils.CheckIncorrectParamCount("SetAutoFocusArea", params, 2);

        float fX = NumberUtils.SafeToFloat(params[0], -1f);
        float fY = NumberUtils.SafeToFloat(params[1], -1f);

        if (isActivityPaused()) {
            return;
        }

        if (fX == -1f) {
            throw new IllegalArgumentException("SetAutoFocusArea" + "(): X position not set");
        }

        if (fY == -1f) {
            throw new IllegalArgumentException("SetAutoFocusArea" + "(): Y position not set");
        }

        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("SetAutoFocusArea" + "(): Camera is not open yet");
            }

            if (Utils.isUiThread()) {
                vGoogleCamera.setAutoFocusPointOfInterest(fX, fY);
            } else {
                vGoogleCamera.post(new SetAutoFocusAreaRunnable(this, fX, fY));
            }
        } else if (cameraController != null) {
            final Camera camera = getCameraXFieldValue();

            if ((camera != null) && (vPreviewCameraX != null)) {
                final CameraInfo cameraInfo = camera.getCameraInfo();
                final CameraControl cameraControl = camera.getCameraControl();

                final DisplayOrientedMeteringPointFactory meteringPointFactory = new DisplayOrientedMeteringPointFactory(
                        getViewDisplay(), cameraInfo,
                        vPreviewCameraX.getWidth(), vPreviewCameraX.getHeight());

                cameraControl.startFocusAndMetering(
                        new FocusMeteringAction.Builder(
                                meteringPointFactory.createPoint(fX, fY)
                        ).build()
                );
            }
        }
    }

    /**
     * Takes a percentage 0..100 and maps it onto the camera's integer exposure index range. A
     * value that is not a number becomes -1 and fails the range check.
     */
    @ScriptAllowed
    public void setExposureCompensation(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetExposureCompensation", params);
        Utils.CheckIncorrectParamCount("SetExposureCompensation", params, 1);

        double dValue = NumberUtils.SafeToDouble(params[0], -1f);
        int nMaxValue;
        int nMinValue;

        if (isActivityPaused()) {
            return;
        }

        if ((dValue < 0) || (dValue > 100)) {
            throw new IllegalArgumentException("SetExposureCompensation" + "(): Exposure compensation value must be between 0 and 100");
        }

        //Get max and min exposure compensation
        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("SetExposureCompensation" + "(): Camera is not open yet");
            }

            nMinValue = vGoogleCamera.getMinExposureCompensation();
            nMaxValue = vGoogleCamera.getMaxExposureCompensation();
        } else if (cameraController != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return;
            }

            final Camera camera = getCameraXFieldValue();

            if (camera == null) {
                return;
            }

            final CameraInfo cameraInfo = camera.getCameraInfo();
            final Range<Integer> range = cameraInfo.getExposureState().getExposureCompensationRange();

            nMinValue = range.getLower();
            nMaxValue = range.getUpper();
        } else {
            throw new NullPointerException("SetExposureCompensation" + "(): Camera view not found");
        }

        if (nMinValue < 0) {
            //Shift the range so it starts at zero
            nMaxValue += Math.abs(nMinValue);
        }

        //Adjust the percentage to the max/min range
        dValue = (double) nMaxValue * (dValue / 100f);

        // Worked example: for a range of -12..12 and 75, the shifted maximum is 24, 24 * 0.75 =
        // 18, and 18 - 12 = 6; 50 gives 0 and 0 gives -12. For 0..10 no shift happens and 75 gives
        // 7.5, cut to 7 by the int cast below.
        if (nMinValue < 0) {
            dValue -= Math.abs(nMinValue);
        }

        //Set the exposure
        setExposureCompensationInternal((int) dValue);
    }

    @ScriptAllowed
    public void setFlashMode(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetFlashMode", params);
        Utils.CheckIncorrectParamCount("SetFlashMode", params, 1);

        String sMode = StringUtils.SafeToString(params[0], "");

        if (isActivityPaused()) {
            return;
        }

        if (TextUtils.isEmpty(sMode)) {
            throw new IllegalArgumentException("SetFlashMode" + "(): Empty flash mode argument");
        }

        setFlashModeInternal(sMode);
    }

    /**
     * Legacy codes map back to names. CameraX first reads the torch state and then the capture
     * flash mode, each while waiting for the UI thread, and a null torch state counts as off; a
     * mode set as "red_eye" is stored as FLASH_MODE_ON and reads back as "on". An unknown code or
     * no camera gives an empty string.
     */
    @ScriptAllowed
    public String getFlashMode() {
        if (isActivityPaused()) {
            return "";
        }

        if (vGoogleCamera != null) {
            int nFlash = vGoogleCamera.getFlash();

            switch (nFlash) {
                case 0:
                    return "off";
                case 1:
                    return "on";
                case 2:
                    return "torch";
                case 3:
                    return "auto";
                case 4:
                    return "red_eye";
                default:
                    break;
            }
        } else if (cameraController != null) {
            //Check if the torch is active
            int nTorchState = Utils.runOnUiThreadAndWait(new RunnableWithIntResult() {
                @Override
                public void run() {
                    Integer state = cameraController.getTorchState().getValue();

                    if (state == null) {
                        state = TorchState.OFF;
                    }

                    setResult(state);
                }
            });

            if (nTorchState == TorchState.ON) {
                return "torch";
            }

            //If it's not torch, try the flash mode
            int nFlashMode = Utils.runOnUiThreadAndWait(new RunnableWithIntResult() {
                @Override
                public void run() {
                    setResult(cameraController.getImageCaptureFlashMode());
                }
            });

            switch (nFlashMode) {
                case ImageCapture.FLASH_MODE_ON:
                    return "on";
                case ImageCapture.FLASH_MODE_OFF:
                    return "off";
                case ImageCapture.FLASH_MODE_AUTO:
                    return "auto";
            }
        } else {
            Utils.DebugLog("XOneAndroidFramework", "No camera is opened, cannot obtain flash mode");
        }

        return "";
    }

    /**
     * For CameraX this is true as soon as a controller exists, whether or not a camera is bound;
     * the plugin back end gives false.
     */
    @ScriptAllowed
    public boolean isOpen() {
        if (isActivityPaused()) {
            return false;
        }

        if (vGoogleCamera != null) {
            return vGoogleCamera.isCameraOpened();
        }

        return cameraController != null;
    }

    @ScriptAllowed
    @Deprecated
    public boolean isCameraOpened() {
        return isOpen();
    }

    /**
     * Legacy camera only; with CameraX or the plugin back end this throws NullPointerException.
     */
    @ScriptAllowed
    public boolean isAdjustingToViewBounds() {
        if (isActivityPaused()) {
            return false;
        }

        if (vGoogleCamera == null) {
            throw new NullPointerException("IsAdjustingToViewBounds" + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("IsAdjustingToViewBounds" + "(): Camera is not open yet");
        }

        return vGoogleCamera.getAdjustViewBounds();
    }

    /**
     * The legacy camera reports its own strings. CameraX reads the Camera2 stream configuration
     * for JPEG output sizes and collapses them into a set of ratios, so duplicates vanish and
     * order is not fixed; a missing camera, map or size list, or any exception, gives an empty
     * array.
     */
    @ScriptAllowed
    public NativeArray getSupportedAspectRatios() {
        if (isActivityPaused()) {
            return new NativeArray(0);
        }

        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("GetSupportedAspectRatios" + "(): Camera is not open yet");
            }

            final NativeArray aspectRatios = TypeConverter.toJavascript(vGoogleCamera.getSupportedAspectRatiosString());
            return aspectRatios == null ? new NativeArray(0) : aspectRatios;
        } else if (cameraController != null) {
            try {
                Camera camera = getCameraXFieldValue();

                if (camera == null) {
                    return new NativeArray(0);
                }

                final CameraInfo cameraInfo = camera.getCameraInfo();
                final Camera2CameraInfo info = Camera2CameraInfo.from(cameraInfo);
                StreamConfigurationMap streamConfigurationMap = info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                if (streamConfigurationMap == null) {
                    return new NativeArray(0);
                }

                final Size[] outputSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);

                if (outputSizes == null) {
                    return new NativeArray(0);
                }

                final Set<Object> aspectRatios = new HashSet<>();

                for (Size size : outputSizes) {
                    if (size != null) {
                        aspectRatios.add(CameraTools.getAspectRatio(size));
                    }
                }

                final NativeArray aspectRatiosJS = TypeConverter.toJavascript(aspectRatios);
                return aspectRatiosJS == null ? new NativeArray(0) : aspectRatiosJS;
            } catch (Exception e) {
                return new NativeArray(0);
            }
        } else {
            throw new NullPointerException("GetSupportedAspectRatios" + "(): Camera view not found");
        }
    }

    /**
     * Finds the camera id, through Camera2 for CameraX, and lists the camcorder profiles available
     * for it as strings, or an empty array when there are none.
     */
    @ScriptAllowed
    public NativeArray getSupportedVideoProfiles() {
        if (isActivityPaused()) {
            return new NativeArray(0);
        }

        int nCameraId;

        if (vGoogleCamera != null) {
            if (!vGoogleCamera.isCameraOpened()) {
                throw new IllegalStateException("GetSupportedVideoProfiles" + "(): Camera is not open yet");
            }

            nCameraId = vGoogleCamera.getCameraId();
        } else if (cameraController != null) {
            Camera camera = getCameraXFieldValue();

            if (camera == null) {
                return new NativeArray(0);
            }

            //Get the camera's id via Camera2
            final Camera2CameraInfo camera2CameraInfo = Camera2CameraInfo.from(camera.getCameraInfo());

            // A non-numeric Camera2 id makes parseInt throw NumberFormatException to the script.
            nCameraId = Integer.parseInt(camera2CameraInfo.getCameraId());
        } else {
            throw new IllegalStateException("GetSupportedVideoProfiles" + "(): Camera is not open yet");
        }

        //Get the supported video profiles
        List<String> availableProfiles = CameraTools.getAvailableCamcorderProfiles(nCameraId);

        if (availableProfiles.size() <= 0) {
            return new NativeArray(0);
        }

        String[] asProfiles = availableProfiles.toArray(new String[0]);
        NativeArray profilesJS = new NativeArray(asProfiles.length);

        // Each profile name is stored at its index in the Rhino array.
        for (int i = 0; i < asProfiles.length; i++) {
            ScriptableObject.putProperty(profilesJS, i, asProfiles[i]);
        }

        return profilesJS;
    }

    /**
     * Legacy camera only; the single argument is a profile name checked against the open camera's
     * id.
     */
    @ScriptAllowed
    public boolean isVideoProfileSupported(final Object... params) {
        //Check caller arguments
        Utils.CheckIncorrectParamCount("IsVideoProfileSupported", params, 1);

        String sVideoProfile = StringUtils.SafeToString(params[0]);

        if (isActivityPaused()) {
            return false;
        }

        if (vGoogleCamera == null) {
            throw new NullPointerException("IsVideoProfileSupported" + "(): Camera view not found");
        }

        if (!vGoogleCamera.isCameraOpened()) {
            throw new IllegalStateException("IsVideoProfileSupported" + "(): Camera is not open yet");
        }

        //Check support
        return CameraTools.hasCamcorderProfile(vGoogleCamera.getCameraId(), sVideoProfile);
    }

    /**
     * The range check runs before the paused check, so a bad value throws even while paused; a
     * non-numeric value becomes -1 and is rejected.
     */
    @ScriptAllowed
    public void setZoom(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetZoom", params);
        Utils.CheckIncorrectParamCount("SetZoom", params, 1);

        float fValue = NumberUtils.SafeToFloat(params[0], -1f);

        if ((fValue < 0) || (fValue > 100)) {
            throw new IllegalArgumentException("SetZoom" + "(): Zoom value must be between 0 and 100");
        }

        if (isActivityPaused()) {
            return;
        }

        setZoomInternal(fValue);
    }

    /**
     * Returns a zoom ratio, not the 0..100 scale setZoom takes; the CameraX value is read on the
     * UI thread and is 0 while its zoom state is unknown.
     */
    @ScriptAllowed
    public float getMaxZoom() {
        if (isActivityPaused()) {
            return 0f;
        }

        if (vGoogleCamera != null) {
            return vGoogleCamera.getMaxZoom();
        } else if (cameraController != null) {
            return Utils.runOnUiThreadAndWait(new RunnableWithFloatResult() {
                @Override
                public void run() {
                    ZoomState zoomState = cameraController.getZoomState().getValue();
                    float fMaxZoom;

                    if (zoomState == null) {
                        fMaxZoom = 0f;
                    } else {
                        fMaxZoom = zoomState.getMaxZoomRatio();
                    }

                    setResult(fMaxZoom);
                }
            });
        } else {
            return 0f;
        }
    }

    /**
     * Legacy camera only; other back ends give an empty array.
     */
    @ScriptAllowed
    public NativeArray getAvailableFpsModes() {
        if (vGoogleCamera == null) {
            return new NativeArray(0);
        }

        return new NativeArray(vGoogleCamera.getAvailableFpsModes().toArray(new Integer[0]));
    }

    /**
     * Converts the current list; codes stay in it until clearScannedCodes.
     */
    @ScriptAllowed
    public NativeArray getScannedCodes() {
        return TypeConverter.toJavascript(lstCodes);
    }

    @ScriptAllowed
    public void clearScannedCodes() {
        lstCodes.clear();
    }

    /**
     * The argument is checked even when no OCR plugin is loaded, and the callback is then dropped
     * without error.
     */
    @ScriptAllowed
    public void setOnLicensePlateScanned(final Object... params) {
        //Check caller arguments
        Utils.CheckNullParameters("SetOnLicensePlateScanned", params);
        Utils.CheckIncorrectParamCount("SetOnLicensePlateScanned", params, 1);

        if (!(params[0] instanceof Function)) {
            throw new IllegalArgumentException("SetOnLicensePlateScanned(): Invalid argument of type " + params[0].getClass().getSimpleName());
        }

        Function callback = (Function) params[0];

        if (ocrManager == null) {
            return;
        }

        ocrManager.setOnLicensePlateScanned(callback);
    }

    /**
     * On the UI thread it calls the back end directly, and CameraX is first switched to
     * IMAGE_CAPTURE only, which stops any analysis. Off the UI thread the same work runs in
     * TakePictureRunnable while the caller waits. Results come back through onPictureTaken for the
     * legacy camera and through the callback wrapper for CameraX.
     */
    private void takePictureInternal() {
        if (Utils.isUiThread()) {
            if (vGoogleCamera != null) {
                vGoogleCamera.takePicture(new ReadableHashMap());
            }

            if (cameraController != null) {
                cameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE);
                cameraController.takePicture(getExecutor(), new OnImageCapturedCallbackWrapper(this));
            }
        } else {
            //Run it on the UI thread and wait for it
            Utils.runOnUiThreadAndWait(new TakePictureRunnable(new OnImageCapturedCallbackWrapper(this)));
        }
    }

    /**
     * CameraX capture result. The image is closed in the finally block on every path, including
     * the early returns, so CameraX can hand out further images; it is turned into a byte array
     * with CameraTools.toBuffer before the task is submitted.
     */
    @Override
    public void onCaptureSuccess(ImageProxy image) {
        try {
            //Restart camera
            doCameraPermissionCheckAndStartPreview();

            final ExecutorService executor = getExecutor();

            // As on the legacy path, a picture arriving while the previous picture task still runs
            // is dropped.
            if ((lastTakePictureTask != null) && !lastTakePictureTask.isDone()) {
                return;
            }

            if (jsOnTakePictureFinished == null) {
                return;
            }

            //Convert the captured image to a byte buffer
            byte[] buffer = CameraTools.toBuffer(image);

            //Submit the picture task asynchronously
            lastTakePictureTask = executor.submit(new OnPictureTakenCallable(XOneCameraView.this,
                    dataObject, sPropName, jsOnTakePictureFinished, buffer, nTakePictureWidth, nTakePictureHeight));
        } catch (Exception e) {
            handleError(e);
        } finally {
            CameraTools.closeSafely(image);
        }
    }

    @Override
    public void onError(ImageCaptureException exception) {
        handleError(exception);
    }

    /**
     * 0 for the CameraX and plugin back ends.
     */
    public int getOutputRotation() {
        if (vGoogleCamera == null) {
            return 0;
        }

        return vGoogleCamera.getOutputRotation();
    }

    public SensorRotationValues getSensorRotation() {
        if (vGoogleCamera == null) {
            throw new IllegalStateException("Camera is not open yet");
        }

        return vGoogleCamera.getSensorRotation();
    }

    private WindowManager getWindowManager() {
        return getActivity().getWindowManager();
    }

    private Display getViewDisplay() {
        return getWindowManager().getDefaultDisplay();
    }

    /**
     * Writes a prefixed variable on the data object; failures are only printed, so saving state
     * never interrupts the camera call that triggered it.
     */
    private void setInternalStateValue(String sValueName, Object value) {
        if (dataObject == null) {
            return;
        }

        final String sName = INTERNAL_VARIABLE_PREFIX + sValueName;

        try {
            dataObject.setVariables(sName, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the variable only when it exists and has the requested type. setZoomInternal stores
     * a boxed Float and setExposureCompensationInternal a boxed Integer, matching what
     * restoreModifiedValues asks for; anything else gives null.
     */
    private <T> T getInternalStateValue(String sValueName, Class<T> dataClass) {
        if (dataObject == null) {
            return null;
        }

        final String sName = INTERNAL_VARIABLE_PREFIX + sValueName;
        Object object;

        try {
            object = dataObject.getVariables(sName);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        if (object == null) {
            return null;
        }

        if (!dataClass.isInstance(object)) {
            return null;
        }

        return (T) object;
    }

    /**
     * The recording is stopped and forgotten; the finished file is reported later through accept.
     */
    private void stopActiveRecording() {
        if (activeRecording != null) {
            activeRecording.stop();
            activeRecording = null;
        }
    }

    /**
     * CameraX reports the end of a recording with a Finalize event.
     */
    @Override
    public void accept(VideoRecordEvent event) {
        if (!(event instanceof VideoRecordEvent.Finalize)) {
            return;
        }
        VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) event;
        // A finalize event with an error goes to onError; any other finalize event goes to
        // onVideoSaved.
        if (finalizeEvent.hasError()) {
            onError(finalizeEvent.getError(), "Video recording failed", finalizeEvent.getCause());
        } else {
            onVideoSaved(finalizeEvent.getOutputResults());
        }
    }

    /**
     * Prefers the real cause; without one it builds a RuntimeException carrying the error code and
     * message.
     */
    public void onError(int videoCaptureError, String message, @Nullable Throwable cause) {
        handleError(cause != null ? cause
                : new RuntimeException("Error while capturing video.\nError code: " + videoCaptureError + "\nMessage: " + message));
    }

    /**
     * Restarts the preview and, unless an earlier video task still runs or no onFinished callback
     * was given, submits OnVideoRecordedCallable with fTargetVideo, the file chosen before
     * recording.
     */
    public void onVideoSaved(@NonNull OutputResults outputFileResults) {
        try {
            //Restart camera
            doCameraPermissionCheckAndStartPreview();

            final ExecutorService executor = getExecutor();

            if ((lastRecordTask != null) && !lastRecordTask.isDone()) {
                return;
            }

            if (jsOnRecordFinished == null) {
                return;
            }

            //Submit the video task asynchronously
            lastRecordTask = executor.submit(new OnVideoRecordedCallable(XOneCameraView.this,
                    dataObject, sPropName, jsOnRecordFinished, fTargetVideo));
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Does nothing before the preview views exist or when the file is missing; off the UI thread
     * the work is posted.
     */
    public void showFilePreviewView(final File file) {
        if ((vImageFilePreviewView == null) || (vVideoFilePreviewView == null) || (file == null) || !file.exists()) {
            return;
        }

        if (Utils.isUiThread()) {
            showFilePreviewViewInternal(file);
        } else {
            post(new ShowFilePreviewRunnable(file));
        }
    }

    public void hideFilePreviewView() {
        if ((vImageFilePreviewView == null) || (vVideoFilePreviewView == null)) {
            return;
        }

        if (Utils.isUiThread()) {
            hideFilePreviewViewInternal();
        } else {
            post(new HideFilePreviewRunnable());
        }
    }

    /**
     * Hides every camera view and shows either the image or the video view, chosen by
     * PicturesUtils.isImageFile. The image branch stops any video playback and hides its controls;
     * the video branch clears the image.
     */
    void showFilePreviewViewInternal(File file) {
        //Hide the camera views while showing the preview
        if (vGoogleCamera != null) {
            vGoogleCamera.setVisibility(GONE);
        }

        if (vScanditCameraView != null) {
            vScanditCameraView.setVisibility(GONE);
        }

        if (vPreviewCameraX != null) {
            vPreviewCameraX.setVisibility(GONE);
        }

        Uri targetUri = Uri.fromFile(file);

        if (PicturesUtils.isImageFile(file)) {
            if (vImageFilePreviewView == null) {
                return;
            }

            if (vVideoFilePreviewView != null) {
                vVideoFilePreviewView.stopPlayback();
                vVideoFilePreviewView.setVisibility(View.GONE);
            }

            if (vVideoMediaController != null) {
                vVideoMediaController.hide();
            }

            vImageFilePreviewView.setVisibility(View.VISIBLE);
            vImageFilePreviewView.setImageURI(targetUri);
        } else {
            if (vVideoFilePreviewView == null) {
                return;
            }

            if (vImageFilePreviewView != null) {
                vImageFilePreviewView.setImageURI(null);
                vImageFilePreviewView.setVisibility(View.GONE);
            }

            vVideoFilePreviewView.setVisibility(View.VISIBLE);
            vVideoFilePreviewView.setVideoURI(targetUri);
            // Seeking to the first millisecond gives the video view a frame to show before
            // playback starts.
            vVideoFilePreviewView.seekTo(1);
            // Posted so the controls are shown after this pass; show(0) keeps them up with no
            // timeout.
            post(new ShowVideoMediaController());
        }
    }

    /**
     * Reverses the file preview only; the camera preview itself is not restarted here.
     */
    void hideFilePreviewViewInternal() {
        if (vImageFilePreviewView != null) {
            vImageFilePreviewView.setVisibility(View.GONE);
        }

        if (vVideoFilePreviewView != null) {
            vVideoFilePreviewView.setVisibility(View.GONE);
        }

        if (vGoogleCamera != null) {
            vGoogleCamera.setVisibility(VISIBLE);
        }

        if (vScanditCameraView != null) {
            vScanditCameraView.setVisibility(VISIBLE);
        }

        if (vPreviewCameraX != null) {
            vPreviewCameraX.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the tracker's frame to a square of the tensor size, with the sensor rotation from
     * CameraX when its camera info is available and from a Camera2 lookup otherwise; failures go
     * to handleError.
     */
    public void initMlTracker() {
        CameraSelector cameraSelector = toCameraXSelector(sCamera);

        if (tracker == null) {
            return;
        }

        try {
            CameraInfo cameraInfo = cameraController.getCameraInfo();
            int nSensorOrientation = (cameraInfo != null) ? cameraInfo.getSensorRotationDegrees() : getSensorOrientation(sCamera);
            tracker.setFrameConfiguration(nInputTensorSize, nInputTensorSize, nSensorOrientation);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Returns the sensor orientation of the first camera whose lens faces the requested way
     * ("front", or back for any other name), or 0 when none matches or the value is missing.
     */
    private int getSensorOrientation(String sCamera) throws Exception {
        CameraManager manager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
        int nFacing = TextUtils.equals(sCamera, "front") ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;

        for (String sId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(sId);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

            if ((facing != null) && (facing == nFacing)) {
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                return (orientation == null) ? 0 : orientation;
            }
        }

        return 0;
    }

    public void setCallback(GoogleCameraView.Callback callback) {
        if (vGoogleCamera == null) {
            return;
        }

        vGoogleCamera.setCallback(callback);
    }

    /**
     * CameraX is asked first; with neither back end the answer is false.
     */
    public boolean isRecording() {
        if (cameraController != null) {
            return cameraController.isRecording();
        }

        if (vGoogleCamera != null) {
            return vGoogleCamera.isRecording();
        }

        return false;
    }

    public void setDeviceOrientation(int nOrientation) {
        if (vGoogleCamera == null) {
            return;
        }

        vGoogleCamera.setDeviceOrientation(nOrientation);
    }

    public void setDisplayOrientation(int nOrientation) {
        if (vGoogleCamera == null) {
            return;
        }

        vGoogleCamera.setDisplayOrientation(nOrientation);
    }

    public int getCameraOrientation() {
        if (vGoogleCamera == null) {
            return 0;
        }

        return vGoogleCamera.getCameraOrientation();
    }

    public android.hardware.Camera getCamera1() {
        if (vGoogleCamera == null) {
            return null;
        }

        return vGoogleCamera.getCamera1();
    }

    public int getCameraId() {
        if (vGoogleCamera == null) {
            return 0;
        }

        return vGoogleCamera.getCameraId();
    }

    public Future<Void> getLastScanTask() {
        return lastScanTask;
    }

    public CopyOnWriteArrayList<BarcodeData> getCodes() {
        return lstCodes;
    }

    public String getCameraApiValue() {
        return sCameraApi;
    }

    public boolean isUseFirebase() {
        return bUseFirebase;
    }

    public String getCodeType() {
        return sCodeType;
    }

    public Reader getReader() {
        return reader;
    }

    public OcrManager getOcrManager() {
        return ocrManager;
    }

    private static String getPropNameValueSafe(XoneDataLayout xoneLayoutData) {
        if (xoneLayoutData == null) {
            return "";
        }

        XonePropData propData = xoneLayoutData.getPropData();

        if (propData == null) {
            return "";
        }

        String sPropName = propData.getPropName();

        if (TextUtils.isEmpty(sPropName)) {
            return "";
        }

        return sPropName;
    }

    /**
     * These inner Runnables read the back end fields when they run, not when posted, so a camera
     * removed in between is skipped and a replaced one receives the call.
     */
    class SetScanningRunnable implements Runnable {
        private final boolean bScanning;

        public SetScanningRunnable(boolean bScanning) {
            this.bScanning = bScanning;
        }

        @Override
        public void run() {
            if (vGoogleCamera == null) {
                return;
            }

            vGoogleCamera.setScanning(bScanning);
        }
    }

    class SetFacingRunnable implements Runnable {
        private final int nCamera;

        public SetFacingRunnable(int nCamera) {
            this.nCamera = nCamera;
        }

        @Override
        public void run() {
            if (vGoogleCamera != null) {
                vGoogleCamera.setFacing(nCamera);
            }
        }
    }

    /**
     * Skips the change when the controller was removed before the posted work ran.
     */
    class SetCameraSelectorRunnable implements Runnable {
        private final CameraSelector cameraSelector;

        public SetCameraSelectorRunnable(CameraSelector cameraSelector) {
            this.cameraSelector = cameraSelector;
        }

        @Override
        public void run() {
            if (cameraController != null) {
                cameraController.setCameraSelector(cameraSelector);
            }
        }
    }

    class InitCameraXAnalyzerRunnable implements Runnable {
        @Override
        public void run() {
            initCameraXAnalyzer();
        }
    }

    class ShowVideoMediaController implements Runnable {
        @Override
        public void run() {
            if (vVideoMediaController != null) {
                vVideoMediaController.show(0);
            }
        }
    }

    class ShowFilePreviewRunnable implements Runnable {
        private final File file;

        public ShowFilePreviewRunnable(File file) {
            this.file = file;
        }

        @Override
        public void run() {
            showFilePreviewViewInternal(file);
        }
    }

    class HideFilePreviewRunnable implements Runnable {
        @Override
        public void run() {
            hideFilePreviewViewInternal();
        }
    }

    /**
     * Runs on the UI thread with no caller to report to, so errors go to handleError.
     */
    class StopRecordingRunnable implements Runnable {
        @Override
        public void run() {
            try {
                if (vGoogleCamera != null) {
                    vGoogleCamera.stopRecording();
                }

                if (cameraController != null) {
                    stopActiveRecording();
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Reads fTargetVideo when it runs, so it records into the file set most recently before that
     * moment.
     */
    class RecordRunnable implements Runnable {
        private final int nMaxDuration;
        private final int nMaxFileSize;
        private final boolean bWithMicAudio;
        private final CamcorderProfile profile;

        RecordRunnable(int nMaxDuration, int nMaxFileSize, boolean bWithMicAudio, CamcorderProfile profile) {
            this.nMaxDuration = nMaxDuration;
            this.nMaxFileSize = nMaxFileSize;
            this.bWithMicAudio = bWithMicAudio;
            this.profile = profile;
        }

        @Override
        public void run() {
            if (vGoogleCamera == null) {
                return;
            }

            try {
                vGoogleCamera.record(fTargetVideo.getAbsolutePath(), nMaxDuration, nMaxFileSize, bWithMicAudio, profile, 0);
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Prefers the legacy camera like takePictureInternal; CameraX is switched to IMAGE_CAPTURE
     * only just before the capture.
     */
    class TakePictureRunnable extends RunnableWithException<Void> {
        private final OnImageCapturedCallbackWrapper callback;

        public TakePictureRunnable(OnImageCapturedCallbackWrapper callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            if (vGoogleCamera != null) {
                ReadableHashMap map = new ReadableHashMap();
                vGoogleCamera.takePicture(map);
            } else if (cameraController != null) {
                cameraController.setEnabledUseCases(CameraController.IMAGE_CAPTURE);
                cameraController.takePicture(getExecutor(), callback);
            }
        }
    }
}
