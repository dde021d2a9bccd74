/*
 * Runs a camera screen that takes a photo or records a video into the file path held by the app's
 * last edit view, then finishes with RESULT_OK once the file is ready. onCreate reads the intent
 * action to choose between the picture listener and the record-toggle listener, builds the camera
 * view from the edit view's data object and layout, and wires the toolbar buttons and the
 * brightness seek bar. The camera view then calls back into onCameraOpened, onPictureTaken,
 * onVideoRecorded and onMountError on this activity. Listeners, callbacks and lifecycle methods
 * share fTarget, vCamera, vCapture and nTimer. Failures go to the handleError overloads, which
 * build themed alert dialogs through getErrorDialogBuilder. Runtime permission requests are kept
 * in a list until the system returns its answer.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.cameraview.views.GoogleCameraView;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.views.XOneCameraView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IActivity;
import com.pelvera.interfaces.IDestroyed;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IPermissionsManager;
import com.pelvera.interfaces.IXoneException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.JavaScriptException;

import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneValidationException;
import xone.utils.IntentUtils;

/**
 * The activity is its own camera callback and seek bar listener, so the camera view and the
 * brightness bar report straight back to the fields below.
 */
public class CameraActivity extends AppCompatActivity implements IErrorHandler, IDestroyed, IActivity, IPermissionsManager,
        GoogleCameraView.Callback, SeekBar.OnSeekBarChangeListener {
    /**
     * Output file taken from the last edit view in onCreate. onPictureTaken writes the photo bytes
     * here, and its absolute path is the recording target passed to recordInternal.
     */
    File fTarget;
    /**
     * Stays null if onCreate throws before findViewById, which is why onResume, onStop and
     * onProgressChanged test it first.
     */
    XOneCameraView vCamera;
    /**
     * Returned by isPaused. It is cleared in onCreate and onResume and set only in onPause.
     */
    private boolean bIsActivityPaused;

    /**
     * Permission tasks waiting for the system prompt's answer. addOnPermissionsGrantedListener
     * fills it without duplicates, and onRequestPermissionsResult removes a task by its request
     * code.
     */
    private final ArrayList<PermissionsRequestTask> lstPermissionsRequestTasks = new ArrayList<>();

    /**
     * Last error dialog created. The Throwable overload of handleError uses it to drop a new error
     * while this one is still showing. The other overloads just replace it.
     */
    AlertDialog vErrorDialog;
    private AppCompatSeekBar vBrightness;
    AppCompatButton vCapture;
    /**
     * Countdown length in seconds before a photo. As an int field it starts at 0, which means an
     * instant capture. Only CameraTimerListener writes it, so it always holds 0, 5 or 10.
     */
    int nTimer;

    /**
     * Timer button: each click moves nTimer one step through 0 → 5 → 10 → 0 and shows the matching
     * icon, so three clicks bring it back to no delay.
     */
    class CameraTimerListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                switch (nTimer) {
                    case 0:
                        nTimer = 5;
                        v.setBackgroundResource(R.drawable.ic_timer_five);
                        break;
                    case 5:
                        nTimer = 10;
                        v.setBackgroundResource(R.drawable.ic_timer_ten);
                        break;
                    case 10:
                        nTimer = 0;
                        v.setBackgroundResource(R.drawable.ic_timer_disabled);
                        break;
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Shows or hides the settings panel. INVISIBLE counts as hidden, and hiding uses GONE so the
     * panel also gives up its layout space.
     */
    class ToggleCameraConfigListener implements View.OnClickListener {
        private final LinearLayout vConfigContainer;

        public ToggleCameraConfigListener(LinearLayout vConfigContainer) {
            this.vConfigContainer = vConfigContainer;
        }

        @Override
        public void onClick(View v) {
            try {
                int nVisibility = this.vConfigContainer.getVisibility();
                switch (nVisibility) {
                    case View.GONE:
                    case View.INVISIBLE:
                        this.vConfigContainer.setVisibility(View.VISIBLE);
                        break;
                    case View.VISIBLE:
                        this.vConfigContainer.setVisibility(View.GONE);
                        break;
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Capture button for photo intents. With nTimer at 0 it shoots at once. With 5 or 10 it starts
     * a background countdown that shoots when it ends.
     */
    class OnClickTakePictureListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                switch (nTimer) {
                    case 0:
                        vCamera.takePicture();

                        break;
                    case 5:
                    case 10:
                        AppCompatButton vCapture = CameraActivity.this.findViewById(R.id.camera_activity_capture);
                        // Every task goes to one shared single-thread executor, so a second click
                        // during a countdown queues a second countdown to run after the first.
                        new CameraTimerTask(vCamera, vCapture, nTimer).execute();

                        break;
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Gives the countdown worker the fixed name "CameraTimerThread" so it can be picked out among
     * the process threads.
     */
    static class CameraTimerThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread oMe = new Thread(r);
            oMe.setName("CameraTimerThread");

            return oMe;
        }
    }

    /**
     * Background countdown that updates the capture button each second and then takes the picture.
     * It holds only weak references, so a waiting countdown does not keep the camera view or the
     * button reachable once the screen is gone. If either reference has been cleared, the task
     * stops without shooting.
     */
    static class CameraTimerTask implements Callable<Void> {
        private final WeakReference<XOneCameraView> weakReferenceCamera;
        private final WeakReference<AppCompatButton> weakReferenceCapture;
        private final int nSeconds;

        /**
         * Static, so every task from every instance of this activity shares one thread and the
         * countdowns run one after another.
         */
        private static final ExecutorService executor = Executors.newSingleThreadExecutor(new CameraTimerThreadFactory());

        CameraTimerTask(XOneCameraView vCamera, AppCompatButton vCapture, int nSeconds) {
            this.weakReferenceCamera = new WeakReference<>(vCamera);
            this.weakReferenceCapture = new WeakReference<>(vCapture);
            this.nSeconds = nSeconds;

            // The fields are assigned before this check, but a rejected object is never returned
            // to the caller. The click listener only ever passes 5 or 10.
            if (nSeconds <= 0) {
                throw new IllegalArgumentException("nSeconds <= 0");
            }
        }

        @Override
        public Void call()  {
            try {
                // Example with nSeconds = 5: the button shows 5, 4, 3, 2 and 1, each for about one
                // second. After the last sleep it shows 0, and then takePicture runs, about five
                // seconds after the click.
                for (int nSecond = this.nSeconds; nSecond > 0; nSecond--) {
                    XOneCameraView vCamera = this.weakReferenceCamera.get();
                    AppCompatButton vCapture = this.weakReferenceCapture.get();

                    // The references are read again on every pass, so the countdown ends within a
                    // second of the view being collected.
                    if (vCamera ==  null || vCapture ==  null) {
                        return null;
                    }

                    setTextOnUiThread(vCapture, String.valueOf(nSecond));

                    TimeUnit.SECONDS.sleep(1L);

                    // Runs only after the final sleep, so the button reads 0 at the moment of
                    // capture rather than staying at 1.
                    if ((nSecond - 1) ==  0) {
                        setTextOnUiThread(vCapture, String.valueOf(0));
                    }
                }

                XOneCameraView vCamera = this.weakReferenceCamera.get();

                if (vCamera ==  null) {
                    return null;
                }

                // This call happens on the countdown thread, not the UI thread. The picture then
                // arrives through onPictureTaken.
                vCamera.takePicture();
            } catch (Exception e) {
                // The task has no reference to the activity, so failures here, an interrupted
                // sleep among them, are only printed and no dialog appears.
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The Future from submit is dropped, so the null that call returns is never read.
         */
        public void execute() {
            executor.submit(this);
        }

        /**
         * Widgets may only be changed on the UI thread, so the text change is posted to the
         * button's own message queue from the countdown thread.
         */
        private static void setTextOnUiThread(final AppCompatButton vButton, final String sText) {
            vButton.post(new Runnable() {
                @Override
                public void run() {
                    vButton.setText(sText);
                }
            });
        }
    }

    /**
     * Capture button for video intents, and a toggle. The first click starts recording into
     * fTarget at "720p" and shows the stop icon. The second click stops recording, gives the
     * recorded path to the last edit view and restores the record icon. The activity closes later,
     * from onVideoRecorded.
     */
    class OnClickRecordListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                if (vCamera.isRecording()) {
                    vCamera.stopRecording();

                    EditViewHyper oLastEditView = (EditViewHyper) getApp().getLastEditView();

                    if (oLastEditView ==  null) {
                        throw new IllegalStateException("Last edit view not found");
                    }

                    // The same setPhotoPath setter used for photos receives the video path
                    // reported by the camera view.
                    oLastEditView.setPhotoPath(vCamera.getTargetVideo());

                    vCapture.setBackgroundResource(R.drawable.ic_record);
                } else {
                    vCamera.recordInternal(fTarget.getAbsolutePath(), "720p", true, -1, -1);

                    vCapture.setBackgroundResource(R.drawable.ic_record_stop);
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    class SwitchCameraListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                vCamera.toggleCamera();
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * Cycles the flash mode on → off → auto → on. Any other value reported by the camera view
     * falls to default and becomes "on". For example, a camera in "auto" moves to "on".
     */
    class FlashCameraListener implements View.OnClickListener {
        private final AppCompatButton vButton;

        public FlashCameraListener(AppCompatButton vButton) {
            this.vButton = vButton;
        }

        @Override
        public void onClick(View v) {
            try {
                String sFlashMode = vCamera.getFlashMode();
                switch (sFlashMode) {
                    case "on":
                        vCamera.setFlashMode("off");
                        this.vButton.setBackgroundResource(R.drawable.ic_flash_off);
                        break;
                    case "off":
                        vCamera.setFlashMode("auto");
                        this.vButton.setBackgroundResource(R.drawable.ic_flash_auto);
                        break;
                    default:
                        vCamera.setFlashMode("on");
                        this.vButton.setBackgroundResource(R.drawable.ic_flash_on);
                        break;
                }
            } catch (Exception e) {
                handleError(e);
            }
        }
    }

    /**
     * The content view is set outside the try, so the views exist before wiring starts. Any
     * failure inside shows a dialog whose OK button cancels and closes the activity.
     */
    @Override
    protected void onCreate(Bundle oSavedInstanceState) {
        super.onCreate(oSavedInstanceState);

        setContentView(R.layout.camera_activity);

        try {
            // The last edit view is the single source of the data object, the selected property,
            // the root layout and the output path. A cast failure or a missing object lands in the
            // catch and closes the screen.
            EditViewHyper oLastEditView = (EditViewHyper) getApp().getLastEditView();

            if (oLastEditView ==  null) {
                throw new IllegalStateException("Last edit view not found");
            }

            IXoneObject oDataObject = oLastEditView.getDataObject();

            if (oDataObject ==  null) {
                throw new IllegalStateException("No data object found from activity");
            }

            Intent oIntent = this.getIntent();

            // Only the two image-capture actions and the video-capture action are accepted below.
            // Any other action throws, and the activity closes through the error dialog.
            String sIntentAction = IntentUtils.SafeGetAction(oIntent, MediaStore.ACTION_IMAGE_CAPTURE);

            View.OnClickListener oOnClickCapture;
            int nCaptureIcon;

            // Assigned before the listeners are built, so both the picture path and the record
            // path read the same file.
            fTarget = oLastEditView.getPhotoOrVideoPath();

            switch (sIntentAction) {
                case MediaStore.ACTION_IMAGE_CAPTURE:
                case MediaStore.ACTION_IMAGE_CAPTURE_SECURE:
                    nCaptureIcon = R.drawable.ic_take_picture;
                    oOnClickCapture = new OnClickTakePictureListener();

                    break;
                case MediaStore.ACTION_VIDEO_CAPTURE:
                    nCaptureIcon = R.drawable.ic_record;
                    oOnClickCapture = new OnClickRecordListener();

                    break;
                default:
                    throw new IllegalArgumentException("Unknown intent action: " + sIntentAction);
            }

            vCamera = this.findViewById(R.id.camera_activity_view_id);

            String sProp = oLastEditView.getPropSelected();
            XoneDataLayout oDataLayout = oLastEditView.getRootLayout();

            if (oDataLayout ==  null) {
                throw new IllegalStateException("No root layout found in activity");
            }

            // The field layout for the selected property is looked up in the root layout and
            // handed to createView together with the data object.
            XoneDataLayout oLayout =  oDataLayout.findFieldLayout(sProp);

            // These two property values are written on the selected field of the data object
            // before the camera view is created from that same object and layout.
            oDataObject.SetFieldPropertyValue(sProp, "camera-api", "v1");
            oDataObject.SetFieldPropertyValue(sProp, "pinch-to-zoom", "true");

            vCamera.createView(this, getApp(), null, oDataObject,
                    oLayout, false, false, false,
                    false, null, -1, -1, -1,
                    -1, 1, null, 100, 100);

            // Registering the activity here is what routes onCameraOpened, onPictureTaken,
            // onVideoRecorded and onMountError back to this class.
            vCamera.setCallback(this);

            LinearLayout vConfigContainer = findViewById(R.id.camera_activity_config_container);

            // Kept as a field because the record listener swaps its icon. The font and the 24sp
            // size are there for the countdown digits that CameraTimerTask writes as button text.
            vCapture = findViewById(R.id.camera_activity_capture);
            vCapture.setBackgroundResource(nCaptureIcon);
            vCapture.setOnClickListener(oOnClickCapture);
            vCapture.setTypeface(getDefaultTypeface());
            vCapture.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            AppCompatButton vSwitchCamera = findViewById(R.id.camera_activity_switch_camera);
            vSwitchCamera.setOnClickListener(new SwitchCameraListener());

            AppCompatButton vFlash = findViewById(R.id.camera_activity_flash);
            vFlash.setOnClickListener(new FlashCameraListener(vFlash));

            AppCompatButton vTimer = findViewById(R.id.camera_activity_timer);
            vTimer.setOnClickListener(new CameraTimerListener());

            AppCompatButton vConfig = findViewById(R.id.camera_activity_config);
            vConfig.setOnClickListener(new ToggleCameraConfigListener(vConfigContainer));

            // Each progress value becomes the exposure compensation in onProgressChanged. The
            // starting value is read from the camera in onCameraOpened.
            vBrightness = findViewById(R.id.camera_activity_config_brightness);
            vBrightness.setOnSeekBarChangeListener(this);

            // The display orientation is set here at startup and again in onConfigurationChanged.
            this.fixDisplayOrientation();

            bIsActivityPaused = false;
        } catch (Exception e) {
            handleError(e, new OnClickFinishByException());
        }
    }

    /**
     * Starts the preview whenever the screen comes back. Preview errors are only printed so that
     * super.onResume, which the framework requires on every path, still runs.
     */
    @Override
    protected void onResume() {
        bIsActivityPaused = false;

        if (vCamera ==  null) {
            super.onResume();
            return;
        }

        try {
            vCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onResume();
    }

    /**
     * Only records the paused flag. The preview is stopped in onStop, not here.
     */
    @Override
    protected void onPause() {
        bIsActivityPaused = true;
        super.onPause();
    }

    /**
     * Stops the preview when the screen is no longer visible. As in onResume, errors are printed
     * and super.onStop still runs on every path.
     */
    @Override
    protected void onStop() {
        if (vCamera ==  null) {
            super.onStop();
            return;
        }

        try {
            vCamera.stopPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    /**
     * Reapplies the orientation and then restarts the preview through stopPreview followed by
     * startPreview. Failures here show the normal error dialog.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            this.fixDisplayOrientation();

            vCamera.stopPreview();
            vCamera.startPreview();
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    /**
     * Both this and isLandscape return false when the orientation is neither portrait nor
     * landscape, or when no configuration is available.
     */
    @Override
    public boolean isPortrait() {
        Configuration oConfiguration = getResources().getConfiguration();

        if (oConfiguration ==  null) {
            return false;
        }

        return oConfiguration.orientation ==  Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public boolean isLandscape() {
        Configuration oConfiguration = getResources().getConfiguration();

        if (oConfiguration ==  null) {
            return false;
        }

        return oConfiguration.orientation ==  Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public boolean isPaused() {
        return bIsActivityPaused;
    }

    /**
     * The bar's progress is passed unchanged as the exposure compensation. fromUser is ignored, so
     * the setProgress call in onCameraOpened also writes its value back to the camera.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (vCamera ==  null) {
            return;
        }

        try {
            vCamera.setExposureCompensation(progress);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs when the camera opens. It calls setFlash(3) and moves the brightness bar to the
     * camera's current exposure compensation. A null vBrightness means onCreate never got that
     * far, so nothing is done.
     */
    @Override
    public void onCameraOpened(GoogleCameraView oCamera) {
        if (this.vBrightness ==  null) {
            return;
        }

        try {
            oCamera.setFlash(3);

            int nExposureCompensation = oCamera.getExposureCompensation();

            this.vBrightness.setProgress(nExposureCompensation);
        } catch (Exception e) {
            this.handleError(e);
        }
    }

    @Override
    public void onCameraClosed(GoogleCameraView oCamera) {

    }

    @Override
    public void onFramePreview(GoogleCameraView oCamera, byte[] arrImageData, int nWidth, int nHeight, int nFormat) {

    }

    /**
     * Stops the preview, creates the target's parent folders when they are missing, writes the
     * JPEG bytes as received and closes the stream in finally. Only after a successful write does
     * the activity report RESULT_OK and finish.
     */
    @Override
    public void onPictureTaken(GoogleCameraView oCamera, byte[] arrImageData, int nOrientation)  {
        FileOutputStream oThis = null;

        try {
            this.vCamera.stopPreview();

            if (this.fTarget ==  null) {
                throw new IllegalStateException("Target photo path not set");
            }

            File fParent = this.fTarget.getParentFile();

            // getParentFile is null for a bare file name, and then no folder is created. mkdirs
            // returning false for a missing folder becomes an IOException.
            if ((fParent !=  null) && !fParent.exists() && !fParent.mkdirs()) {
                throw new IOException("Cannot create parent directory " + fParent.getAbsolutePath());
            }

            oThis = new FileOutputStream(this.fTarget);
            oThis.write(arrImageData);
        } catch (Exception e) {
            handleError(e);

            // On a failed write the activity stays open behind the error dialog, with its preview
            // already stopped, and no result is set.
            return;
        } finally {
            Utils.closeSafely(oThis);
        }

        try {
            // The result intent carries no extras. The output is the file written at fTarget.
            setResult(RESULT_OK, new Intent());
            this.finish();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The path passed to this callback is not used here, because the record listener already
     * handed getTargetVideo to the edit view before recording stopped.
     */
    @Override
    public void onVideoRecorded(GoogleCameraView oCamera, String sVideoPath, int nWidth, int nHeight)  {
        try {
            setResult(RESULT_OK, new Intent());
            this.finish();
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * A mount failure is wrapped in an exception so that it follows the same dialog path as any
     * other error.
     */
    @Override
    public void onMountError(GoogleCameraView oCamera) {
        handleError(new IllegalStateException("Camera mount error"));
    }

    /**
     * The steps run in this order. First, on Android Q and later, a recoverable security exception
     * launches its system consent screen with request code 8008 and shows no dialog. If that
     * launch fails, handling carries on below. Next, a layout exception raised while the app is
     * hot-swapping code is ignored. If the activity is destroyed, a bug report is sent instead of
     * a dialog. If a dialog is already showing, the new error is dropped. Otherwise a dialog is
     * built on the UI thread.
     */
    @Override
    public void handleError(final Throwable t) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && t instanceof CustomRecoverableSecurityException) {
            try {
                final CustomRecoverableSecurityException oCustomSecurityException = ((CustomRecoverableSecurityException)t);

                startIntentSenderForResult(oCustomSecurityException.getWrappedException().getUserAction().getActionIntent().getIntentSender(),
                        8008, oCustomSecurityException.getData(),
                        0, 0, 0, null);

                return;
            } catch (IntentSender.SendIntentException oSendError) {
                oSendError.printStackTrace();
            }
        }

        if (t instanceof LayoutException) {
            final xoneApp oApp = xoneApp.get();

            if (oApp.isHotswappingCode()) {
                return;
            }
        }

        t.printStackTrace();

        if (this.isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");

            new SendBugReportTask(getApplicationContext(), t).execute();

            return;
        }

        if (this.vErrorDialog != null) {
            if (this.vErrorDialog.isShowing()) {
                return;
            }
        }

        // Dialogs must be created on the UI thread. From another thread the work is posted, and
        // the destroyed check is repeated inside because the activity may be destroyed before the
        // runnable runs.
        if (Utils.isUiThread()) {
            try {
                this.vErrorDialog = this.getErrorDialog(t);

                this.vErrorDialog.show();

                final TextView vTextView = this.vErrorDialog.findViewById(android.R.id.message);

                if (vTextView != null) {
                    vTextView.setTypeface(this.getDefaultTypeface());
                }
            } catch (Exception e) {
                // If building or showing the dialog fails, the original error still reaches a bug
                // report.
                e.printStackTrace();

                new SendBugReportTask(getApplicationContext(), t).execute();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isDestroyedCompat()) {
                            Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");

                            return;
                        }

                        vErrorDialog = getErrorDialog(t);

                        vErrorDialog.show();

                        final TextView vTextView = vErrorDialog.findViewById(android.R.id.message);

                        if (vTextView != null) {
                            vTextView.setTypeface(getDefaultTypeface());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        new SendBugReportTask(getApplicationContext(), t).execute();
                    }
                }
            });
        }
    }

    /**
     * Unlike the Throwable overload, this one does not check for a dialog already showing and
     * sends no bug report when showing fails. Each call replaces vErrorDialog.
     */
    @Override
    public void handleError(final CharSequence sMessage) {
        if (this.isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);

            return;
        }

        if (Utils.isUiThread()) {
            this.vErrorDialog = this.getErrorDialog(sMessage);

            this.vErrorDialog.show();

            final TextView vTextView = this.vErrorDialog.findViewById(android.R.id.message);

            if (vTextView != null) {
                vTextView.setTypeface(this.getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage);

                    vErrorDialog.show();

                    final TextView vTextView = vErrorDialog.findViewById(android.R.id.message);

                    if (vTextView != null) {
                        vTextView.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    /**
     * Builds the dialog with the caller's OK listener instead of the default dismiss action.
     * onCreate uses it to close the screen and the permission flow uses it to open the app
     * settings. There is no recoverable-security or hot-swap handling here.
     */
    @Override
    public void handleError(final Throwable t, final DialogInterface.OnClickListener oOkButtonClickListener) {
        t.printStackTrace();

        if (this.isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");

            return;
        }

        if (Utils.isUiThread()) {
            this.vErrorDialog = CameraActivity.getErrorDialogBuilder(this, t, null, oOkButtonClickListener).create();

            this.vErrorDialog.show();

            final TextView vTextView = this.vErrorDialog.findViewById(android.R.id.message);

            if (vTextView != null) {
                vTextView.setTypeface(this.getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder oBuilder = CameraActivity.getErrorDialogBuilder(CameraActivity.this, t, null, oOkButtonClickListener);

                    vErrorDialog = oBuilder.create();

                    vErrorDialog.show();

                    final TextView vTextView = vErrorDialog.findViewById(android.R.id.message);

                    if (vTextView != null) {
                        vTextView.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    /**
     * Message-only form of the overload above. The builder gets a null Throwable, so the message
     * reaches the final generic branch, and the dialog keeps the default typeface.
     */
    @Override
    public void handleError(final CharSequence sMessage, final DialogInterface.OnClickListener oOkButtonClickListener) {
        if (this.isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");

            return;
        }

        if (Utils.isUiThread()) {
            this.vErrorDialog = CameraActivity.getErrorDialogBuilder(this, null, sMessage, oOkButtonClickListener).create();

            this.vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder oBuilder = CameraActivity.getErrorDialogBuilder(CameraActivity.this, null, sMessage, oOkButtonClickListener);

                    vErrorDialog = oBuilder.create();

                    vErrorDialog.show();
                }
            });
        }
    }

    /**
     * Chooses the dialog message, whether to collect a stack trace and whether to offer a bug
     * report button. The instanceof checks run in order and the first match wins, so an exception
     * that is both a XoneGenericException and an IXoneException takes the XoneGenericException
     * branch.
     */
    public static AlertDialog.Builder getErrorDialogBuilder(final Activity oActivity, final Throwable t, CharSequence sMessage, DialogInterface.OnClickListener oOkButtonClickListener) {
        final AlertDialog.Builder oBuilder = UiUtils.getNewThemedAlertDialogBuilder(oActivity);

        boolean bSendBugReport = false;
        String sStackTrace = null;

        // This branch and the next four behave the same way: the caller's message is kept unless
        // it is empty, the exception's own message is used otherwise, and no bug report is
        // offered.
        if (t instanceof JavaScriptException) {
            if (TextUtils.isEmpty(sMessage)) {
                sMessage = t.getMessage();
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else if (t instanceof PluginNotInstalledException) {
            if (TextUtils.isEmpty(sMessage)) {
                sMessage = t.getMessage();
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else if (t instanceof XoneFailWithMessageException) {
            if (TextUtils.isEmpty(sMessage)) {
                sMessage = t.getMessage();
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else if (t instanceof XoneValidationException) {
            if (TextUtils.isEmpty(sMessage)) {
                sMessage = t.getMessage();
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else if (t instanceof PermissionsException) {
            if (TextUtils.isEmpty(sMessage)) {
                sMessage = t.getMessage();
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);

            // A permissions dialog cannot be dismissed with the back key, so the user has to press
            // a button, which requestNeededPermissions wires to the app settings screen.
            oBuilder.setCancelable(false);
        } else if (t instanceof XoneScriptException) {
            // Script errors always replace the caller's message and always offer a bug report
            // together with the stack trace.
            sMessage = getVbscriptErrorMessage((XoneScriptException) t);

            sStackTrace = Utils.getThrowableStackTrace(t);

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);

            bSendBugReport = true;
        } else if (t instanceof XoneGenericException) {
            final XoneGenericException oException = (XoneGenericException) t;
            final int nErrorCode = oException.getCode();

            // Known error codes only set the message. This path sets no icon, no title and no bug
            // report. Unknown codes hide their details behind generic_error in non-debuggable
            // builds and offer a bug report.
            if (ErrorsJobs.isKnownErrorCode(nErrorCode)) {
                if (TextUtils.isEmpty(sMessage)) {
                    sMessage = t.getMessage();
                }

                if (TextUtils.isEmpty(sMessage)) {
                    sMessage = Utils.getThrowableMessage(t);
                }
            } else {
                if (!Utils.isDebuggable(getApp())) {
                    sMessage = getApp().getText(R.string.generic_error);
                } else {
                    // Raw + stacktrace
                    if (TextUtils.isEmpty(sMessage)) {
                        sMessage = Utils.getThrowableMessage(t);
                    }
                }

                bSendBugReport = true;

                sStackTrace = Utils.getThrowableStackTrace(t);

                oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                oBuilder.setTitle(R.string.error);
            }
        } else if (t instanceof IXoneException) {
            final IXoneException oException = (IXoneException) t;

            // When showRawMessage is true, the exception's own message overrides even a non-empty
            // caller message. Whether a bug report is offered is left to needsBugReport.
            if (oException.showRawMessage()) {
                sMessage = t.getMessage();
            } else {
                if (TextUtils.isEmpty(sMessage)) {
                    if (t instanceof LayoutException) {
                        sMessage = t.getMessage();

                        if (TextUtils.isEmpty(sMessage)) {
                            sMessage = "No details available";
                        }
                    } else {
                        sMessage = Utils.getThrowableMessage(t);
                    }
                }
            }

            sStackTrace = Utils.getThrowableStackTrace(t);
            bSendBugReport = oException.needsBugReport();

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else if (t instanceof LayoutException) {
            // A layout exception that is not itself an IXoneException is judged by its cause. A
            // raw-message cause supplies the text, and a bug report is offered unless a Xone cause
            // says it does not need one.
            final Throwable oCause = t.getCause();
            final boolean bCauseIsXoneException = oCause instanceof IXoneException;

            if (bCauseIsXoneException && ((IXoneException) oCause).showRawMessage()) {
                sMessage = oCause.getMessage();
            } else {
                if (!Utils.isDebuggable(getApp())) {
                    sMessage = getApp().getText(R.string.generic_error);
                } else {
                    // Raw + stacktrace
                    if (TextUtils.isEmpty(sMessage)) {
                        sMessage = t.getMessage();

                        if (TextUtils.isEmpty(sMessage)) {
                            sMessage = "No details available";
                        }
                    }
                }
            }

            sStackTrace = Utils.getThrowableStackTrace(t);

            if (bCauseIsXoneException) {
                bSendBugReport = ((IXoneException) oCause).needsBugReport();
            } else {
                bSendBugReport = true;
            }

            oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            oBuilder.setTitle(R.string.error);
        } else {
            // A null Throwable, as from the message-only handlers, keeps the caller's message but
            // still offers a bug report, with a null stack trace.
            if (t !=  null) {
                if (!Utils.isDebuggable(getApp())) {
                    sMessage = getApp().getText(R.string.generic_error);
                } else {
                    // Raw + stacktrace
                    if (TextUtils.isEmpty(sMessage)) {
                        sMessage = Utils.getThrowableMessage(t);
                    }
                }

                sStackTrace = Utils.getThrowableStackTrace(t);

                oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                oBuilder.setTitle(R.string.error);
            } else {
                oBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                oBuilder.setTitle(R.string.error);
            }

            bSendBugReport = true;
        }

        // Last fallback, so the dialog never shows an empty body. For example, a known
        // XoneGenericException with no message and an empty derived message ends up showing
        // generic_error.
        if (TextUtils.isEmpty(sMessage)) {
            sMessage = getApp().getText(R.string.generic_error);
        }

        oBuilder.setMessage(sMessage);

        // Without a caller listener, OK only dismisses the dialog.
        DialogInterface.OnClickListener oLocalOkButtonClickListener = oOkButtonClickListener;

        if (oLocalOkButtonClickListener ==  null) {
            oLocalOkButtonClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface oDialog, int whichButton) {
                    oDialog.dismiss();
                }
            };
        }

        oBuilder.setPositiveButton(R.string.aceptar, oLocalOkButtonClickListener);

        if (bSendBugReport) {
            // The bug report button carries the final message and the stack trace collected above.
            oBuilder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(oActivity, sMessage, sStackTrace));
        }

        return oBuilder;
    }

    /**
     * Static accessor, so the static dialog builder can read the application's texts and build
     * flags without an activity instance.
     */
    static xoneApp getApp() {
        return xoneApp.get();
    }

    /**
     * Non-debuggable builds get only generic_error. Debuggable builds get two lines, for example
     * "VBScript runtime exception." followed by "Message: " and the exception's message, or a
     * message derived from the exception when that is empty.
     */
    private static CharSequence getVbscriptErrorMessage(final XoneScriptException oException) {
        final StringBuilder oMessage = new StringBuilder();

        String sOriginalMessage;

        if (!Utils.isDebuggable(getApp())) {
            oMessage.append(getApp().getText(R.string.generic_error));
        } else {
            sOriginalMessage =  oException.getMessage();

            if (TextUtils.isEmpty(sOriginalMessage)) {
                sOriginalMessage = Utils.getThrowableMessage(oException);
            }

            oMessage.append("VBScript runtime exception.\n");
            oMessage.append("Message: ").append(sOriginalMessage);
        }

        return oMessage;
    }

    /**
     * isDestroyed exists only from API 17, so older devices always report the activity as not
     * destroyed.
     */
    @Override
    public boolean isDestroyedCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return this.isDestroyed();
        } else {
            return false;
        }
    }

    /**
     * contains relies on equals, so registering the same task twice keeps a single entry.
     */
    @Override
    public void addOnPermissionsGrantedListener(final PermissionsRequestTask oPermissionGrantedAction) {
        if (this.lstPermissionsRequestTasks.contains(oPermissionGrantedAction)) {
            return;
        }

        this.lstPermissionsRequestTasks.add(oPermissionGrantedAction);
    }

    /**
     * There are three outcomes. When nothing is missing, the task is told at once that every
     * requested permission is granted. When any missing permission was denied permanently, a
     * dialog pointing to the settings screen is shown and the task gets the denied list without
     * any prompt. Otherwise the task is registered and the system prompt is shown.
     */
    @Override
    public void requestNeededPermissions(PermissionsRequestTask oPermissionGrantedAction) throws Exception {
        final ArrayList<PermissionStatus> oNotGrantedPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, oPermissionGrantedAction);

        if (oNotGrantedPermissions.size() > 0) {
            final ArrayList<String> lstDeniedPermissions = new ArrayList<>();

            for (PermissionStatus oPermission : oNotGrantedPermissions) {
                String sPermissionName = oPermission.getPermissionName();

                // The empty-string substitute is used only for the log line. The denied list below
                // stores the raw name.
                if (TextUtils.isEmpty(sPermissionName)) {
                    sPermissionName = "";
                }

                Utils.DebugLog("XOneAndroidFramework", "Permission denied: " + sPermissionName);

                if (oPermission.userHasDeniedPermissionPermanently()) {
                    lstDeniedPermissions.add(oPermission.getPermissionName());
                }
            }

            if (lstDeniedPermissions.size() > 0) {
                // The dialog text is the task's own request message, wrapped in a
                // PermissionsException so it takes the non-cancelable permissions branch.
                final StringBuilder oPermissionRequestErrorMessageBuilder = new StringBuilder(oPermissionGrantedAction.getRequestMessage());

                // Permanently denied permissions can only be granted from the app settings screen
                this.handleError(new PermissionsException(oPermissionRequestErrorMessageBuilder), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent oIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            oIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(oIntent);

                            // The camera screen closes after opening the settings, so any granted
                            // permission applies only the next time it is opened.
                            finish();
                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                });

                // The task is told about the denial straight away, without waiting for the user to
                // answer the dialog.
                oPermissionGrantedAction.onPermissionsDenied(lstDeniedPermissions);

                return;
            }

            // The task must be registered before asking, or onRequestPermissionsResult would find
            // no task for the request code and ignore the answer.
            this.addOnPermissionsGrantedListener(oPermissionGrantedAction);

            PermissionManager.askPermissions(this, oPermissionGrantedAction);
        } else {
            oPermissionGrantedAction.onPermissionsGranted(Arrays.asList(oPermissionGrantedAction.getRequestedPermissions()));
        }
    }

    /**
     * Hands the system prompt's answer to the task registered for its request code, which is then
     * dropped. One denied permission takes the denied path; results with no pending task are
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PermissionsRequestTask oTask = PermissionManager.findAndRemovePermissionRequestTask(requestCode, this.lstPermissionsRequestTasks);
        if (oTask == null) {
            return;
        }

        final ArrayList<String> lstGrantedPermissions = new ArrayList<>();
        final ArrayList<String> lstDeniedPermissions = new ArrayList<>();
        // Splits the answer by result. For example, permissions [CAMERA, RECORD_AUDIO] with
        // results [GRANTED, DENIED] give denied [RECORD_AUDIO], and the task never sees the
        // granted CAMERA entry.
        for (int i = 0; i < grantResults.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? lstGrantedPermissions : lstDeniedPermissions).add(permissions[i]);
        }

        try {
            if (lstDeniedPermissions.size() > 0) {
                oTask.onPermissionsDenied(lstDeniedPermissions);
            } else {
                oTask.onPermissionsGranted(lstGrantedPermissions);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * The font is fetched from resources on every call and applied to the capture button and to
     * the error dialog messages.
     */
    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    AlertDialog getErrorDialog(Throwable t) {
        return getErrorDialog(this, t, null);
    }

    AlertDialog getErrorDialog(CharSequence sMessage) {
        return getErrorDialog(this, null, sMessage);
    }

    /**
     * Builds the dialog with the default dismiss button and records the given activity as its
     * owner.
     */
    public static AlertDialog getErrorDialog(final Activity oActivity, Throwable t, CharSequence sMessage) {
        final AlertDialog oDialog = getErrorDialogBuilder(oActivity, t, sMessage, null).create();

        oDialog.setOwnerActivity(oActivity);

        return oDialog;
    }

    /**
     * Portrait sets display orientation 0 and landscape sets 90. Any other orientation, or a
     * missing configuration, leaves the current value as it is.
     */
    private void fixDisplayOrientation() {
        final Configuration oConfiguration = this.getResources().getConfiguration();

        if (oConfiguration ==  null) {
            return;
        }

        if (oConfiguration.orientation ==  Configuration.ORIENTATION_PORTRAIT) {
            vCamera.setDisplayOrientation(0);
        } else if (oConfiguration.orientation ==  Configuration.ORIENTATION_LANDSCAPE) {
            vCamera.setDisplayOrientation(90);
        }
    }

    /**
     * OK action of the dialog shown when onCreate fails. It reports RESULT_CANCELED and closes the
     * screen, because the camera was never fully set up.
     */
    class OnClickFinishByException implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            CameraActivity.this.setResult(RESULT_CANCELED);
            CameraActivity.this.finish();
        }
    }
}
