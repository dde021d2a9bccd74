/*
 * A FrameLayout that shows a camera preview and forwards almost every camera operation to a
 * CameraViewImpl chosen in init from the API level, or replaced later by setUsingCamera2Api or by
 * the fallback in start. Camera events reach registered Callback objects through a shared
 * CameraCallbackBridge, and a DisplayOrientationDetector reports rotations back through
 * onDisplayOrientationChanged. onMeasure sizes the view and the preview child to the camera aspect
 * ratio. Outside edit mode, init must run before the view is attached, measured or started,
 * because those paths use the implementation and detector that init creates. Settings move between
 * implementations by saving and restoring instance state.
 */
package com.google.android.cameraview.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.google.android.cameraview.callbacks.CameraCallbackBridge;
import com.google.android.cameraview.data.AspectRatio;
import com.google.android.cameraview.data.CameraViewSavedState;
import com.google.android.cameraview.data.ReadableHashMap;
import com.google.android.cameraview.data.Size;
import com.google.android.cameraview.implementations.Camera1;
import com.google.android.cameraview.implementations.Camera2;
import com.google.android.cameraview.implementations.Camera2Api23;
import com.google.android.cameraview.interfaces.CameraViewImpl;
import com.google.android.cameraview.interfaces.DisplayOrientationCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;
import com.google.android.cameraview.other.DisplayOrientationDetector;
import com.google.android.cameraview.other.SensorRotationValues;
import com.pelvera.interfaces.IActivity;
import com.pelvera.interfaces.IXoneActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

public class GoogleCameraView extends FrameLayout implements DisplayOrientationCallback {
  /**
   * Flash mode values accepted by setFlash and returned by getFlash.
   */
  public static final int FLASH_OFF = 0;

  public static final int FLASH_ON = 1;

  public static final int FLASH_TORCH = 2;

  public static final int FLASH_AUTO = 3;

  public static final int FLASH_RED_EYE = 4;

  /**
   * Facing values reuse the legacy Camera.CameraInfo constants, so they match what
   * getBackFacingCameraInfo compares against.
   */
  public static final int FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

  public static final int FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

  /**
   * One bridge is shared by every implementation created over the view's lifetime, so callbacks
   * registered earlier survive a switch between implementations.
   */
  private final CameraCallbackBridge mCallbacks = new CameraCallbackBridge(this);

  /**
   * Stays null until init runs outside edit mode, and is set to null in edit mode.
   */
  private DisplayOrientationDetector mDisplayOrientationDetector;

  /**
   * Current camera implementation; most public methods delegate to it without a null check, so
   * they require init to have run.
   */
  CameraViewImpl mImpl;
  private boolean mAdjustViewBounds;

  public GoogleCameraView(Context context) { super(context); }

  public GoogleCameraView(Context context, AttributeSet attrs) { super(context, attrs); }

  public GoogleCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public GoogleCameraView(Context context,
                          AttributeSet attrs,
                          int defStyleAttr,
                          int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * sendErrors forces the legacy implementation on any API level; otherwise Lollipop uses Camera2
   * and Marshmallow or later uses Camera2Api23. Adjusting view bounds is switched on here for
   * every instance.
   */
  public void init(boolean sendErrors) {
    if (isInEditMode()) {
      mDisplayOrientationDetector = null;
      return;
    }

    final Context context = getContext();
    mAdjustViewBounds = true;
    // Internal setup
    final PreviewImpl preview = createPreviewImpl();

    if (sendErrors || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      // Below Lollipop, only the legacy implementation is available.
      mImpl = new Camera1(context, mCallbacks, preview);
    } else {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        mImpl = new Camera2(context, mCallbacks, preview);
      } else {
        mImpl = new Camera2Api23(context, mCallbacks, preview);
      }
    }
    mImpl.setFallbackApiIfNeeded(sendErrors);
    // Created after the implementation, because its callbacks end in onDisplayOrientationChanged,
    // which dereferences mImpl.
    mDisplayOrientationDetector = new DisplayOrientationDetector(context, this);
  }

  /**
   * Picks a SurfaceView-based preview below Ice Cream Sandwich and a TextureView-based one
   * otherwise, with this view as the parent.
   */
  @NonNull
  private PreviewImpl createPreviewImpl() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new SurfaceViewPreview(getContext(), this);
    } else {
      return new TextureViewPreview(getContext(), this);
    }
  }

  /**
   * Orientation tracking starts only when a Display is available; when getDisplay returns null,
   * the detector stays disabled until a later attach.
   */
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (isInEditMode()) { return; }

    Display display = ViewCompat.getDisplay(this);
    if (display != null) {
      mDisplayOrientationDetector.enable(display);
    }
  }

  /**
   * Disabling before the superclass detach stops orientation callbacks while the view is being
   * torn down.
   */
  @Override
  protected void onDetachedFromWindow() {
    if (!isInEditMode())
      mDisplayOrientationDetector.disable();
    super.onDetachedFromWindow();
  }

  /**
   * While the camera is closed, the aspect ratio is not known, so the bridge is asked to request a
   * new layout once the camera opens and default measuring is used meanwhile.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (isInEditMode()) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (mAdjustViewBounds) {
      if (!isCameraOpened()) {
        mCallbacks.reserveRequestLayoutOnOpen();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      // Only one dimension is fixed here, so the other one is derived from the camera ratio:
      // height becomes width times ratio.toFloat(), clipped to the parent limit under AT_MOST; the
      // mirrored branch derives width from height.
      if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
        final AspectRatio ratio = getAspectRatio();
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) * ratio.toFloat());
        if (heightMode == MeasureSpec.AT_MOST) {
          height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
        final AspectRatio ratio = getAspectRatio();
        int width = (int) (MeasureSpec.getSize(heightMeasureSpec) * ratio.toFloat());
        if (widthMode == MeasureSpec.AT_MOST) {
          width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    // Measure the preview view
    int width = getMeasuredWidth();
    int height = getMeasuredHeight();
    AspectRatio ratio = getAspectRatio();
    // At display orientations 0 or 180 the ratio is inverted before sizing the preview; outside
    // that branch a null ratio would fail later at getY.
    if (mDisplayOrientationDetector.getLastKnownDisplayOrientation() % 180 == 0) {
      if (ratio == null) {
        throw new NullPointerException("Cannot obtain aspect ratio");
      }
      ratio = ratio.inverse();
    }
    // Makes the preview cover the view and possibly overflow one side, using integer arithmetic
    // that multiplies before dividing. Example: a 1080x1920 view with X=3 and Y=4 gives
    // 1080*4/3=1440, which is below 1920, so the else branch measures the preview at 1920*3/4=1440
    // by 1920, wider than the view.
    if (height < width * ratio.getY() / ratio.getX()) {
      mImpl.getView().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(width * ratio.getY() / ratio.getX(),
                                                          MeasureSpec.EXACTLY));
    } else {
      mImpl.getView().measure(MeasureSpec.makeMeasureSpec(height * ratio.getX() / ratio.getY(),
                                                          MeasureSpec.EXACTLY),
                              MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
  }

  /**
   * Reads every setting from the current implementation; start and setUsingCamera2Api also use
   * this to carry settings into a new implementation.
   */
  @Override
  protected Parcelable onSaveInstanceState() {
    CameraViewSavedState state = new CameraViewSavedState(super.onSaveInstanceState());
    state.setFacing(getFacing());
    state.setRatio(getAspectRatio());
    state.setAutoFocus(getAutoFocus());
    state.setFlash(getFlash());
    state.setExposure(getExposureCompensation());
    state.setFocusDepth(getFocusDepth());
    state.setZoom(getZoom());
    state.setWhiteBalance(getWhiteBalance());
    state.setScanning(getScanning());
    state.setPictureSize(getPictureSize());

    return state;
  }

  /**
   * Restoring facing first lets later settings apply to the restored camera; setAspectRatio
   * requests a relayout when the implementation accepts the ratio.
   */
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (!(state instanceof CameraViewSavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    CameraViewSavedState ss = (CameraViewSavedState)state;
    super.onRestoreInstanceState(ss.getSuperState());
    setFacing(ss.getFacing());
    setAspectRatio(ss.getRatio());
    setAutoFocus(ss.getAutoFocus());
    setFlash(ss.getFlash());
    setExposureCompensation(ss.getExposure());
    setFocusDepth(ss.getFocusDepth());
    setZoom(ss.getZoom());
    setWhiteBalance(ss.getWhiteBalance());
    setScanning(ss.getScanning());
    setPictureSize(ss.getPictureSize());
  }

  /**
   * A no-op below Lollipop. With useCamera2 true, the implementation is always rebuilt, even if it
   * is already a Camera2 variant; switching to legacy returns early when Camera1 is already
   * active. The preview object is reused in both cases.
   */
  public void setUsingCamera2Api(boolean useCamera2) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { return; }
    boolean wasOpened = isCameraOpened();
    // The snapshot is taken before stop so the new implementation receives the settings the old
    // one had.
    Parcelable state = onSaveInstanceState();
    if (useCamera2) {
      if (wasOpened) { stop(); }

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        mImpl = new Camera2(getContext(), mCallbacks, mImpl.getPreviewImplementation());
      } else {
        mImpl = new Camera2Api23(getContext(), mCallbacks, mImpl.getPreviewImplementation());
      }
    } else {
      if (mImpl instanceof Camera1) { return; }
      if (wasOpened) { stop(); }
      mImpl = new Camera1(getContext(), mCallbacks, mImpl.getPreviewImplementation());
    }
    onRestoreInstanceState(state);
    // Runs even when the camera was closed before the switch.
    start();
  }

  /**
   * If the current implementation fails to start, its view is removed and a Camera1 with a freshly
   * built preview takes over the saved settings; the result of that second start is not checked.
   */
  public void start() {
    if (!mImpl.start()) {
      if (mImpl.getView() != null) {
        this.removeView(mImpl.getView());
      }
      // Fall back to the legacy implementation, keeping the current settings
      Parcelable state = onSaveInstanceState();
      mImpl = new Camera1(getContext(), mCallbacks, createPreviewImpl());
      onRestoreInstanceState(state);
      mImpl.start();
    }

    // A null result, from a non-IXoneActivity context or one fixed to neither orientation, leaves
    // orientation to the implementation and the detector.
    Integer nCorrectedOrientation = getCorrectedOrientation();
  
    if (nCorrectedOrientation != null) {
      mImpl.setDisplayOrientation(nCorrectedOrientation);
      // The display orientation is applied at once, while the device orientation is posted to run
      // after the current message on the view's thread.
      post(new Runnable() {
        @Override
        public void run() {
          mImpl.setDeviceOrientation(nCorrectedOrientation);
        }
      });
    }
  }

  public void setDeviceOrientation(int nOrientation) {
    if (mImpl == null) { return; }
    mImpl.setDeviceOrientation(nOrientation);
  }

  public void setDisplayOrientation(int nOrientation) {
    if (mImpl == null) { return; }
    mImpl.setDisplayOrientation(nOrientation);
  }

  /**
   * Returns a fixed orientation offset only for IXoneActivity contexts locked to portrait or
   * landscape. The base is 270 for one manufacturer and model pair, else 0, and landscape adds 90;
   * for that device in landscape the result is 270+90=360.
   */
  private Integer getCorrectedOrientation()
  {
    Context oContext = getContext();
    
    int nOffset = 0;
    
    if (oContext instanceof IXoneActivity) {
      IXoneActivity oActivity = (IXoneActivity) oContext;
      boolean bFixMplusR = ("MSI".equals(Build.MANUFACTURER) && "ND52-Gen2".equals(Build.MODEL));

      if (bFixMplusR) {
        nOffset = 270;
      }
      
      if (oActivity.isLandscape()) {
        nOffset += 90;
      }
      else if (oActivity.isPortrait()) {
        //Nothing to do
      }
      else {
        return null;
      }

      return nOffset;
    }
    return null;
  }

  
  
  /**
   * Combines the first back-facing camera's sensor orientation with the display rotation; the
   * context must be an Activity for the cast to succeed. Example: a sensor at 90 with
   * Surface.ROTATION_90 gives (90-90+360)%360=0.
   */
  private Integer getCorrectedOrientationOriginal()
  {
    Camera.CameraInfo oInfo = getBackFacingCameraInfo();
    if (oInfo == null) { return null; }
    int rotation;

    rotation = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }
    int result;

    // The front-facing path adds the rotation and then negates modulo 360 to account for
    // mirroring; adding 360 in the back-facing path keeps the remainder non-negative.
    if (oInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (oInfo.orientation + degrees) % 360;
      result = (360 - result) % 360; // compensate the mirror
    } else {                         // back-facing
      result = (oInfo.orientation - degrees + 360) % 360;
    }
    return result;
  }

  /**
   * Scans cameras in index order and returns the first back-facing one, or null when the device
   * reports none.
   */
  private static Camera.CameraInfo getBackFacingCameraInfo() {
    int nCameraCount = Camera.getNumberOfCameras();
    for (int i = 0; i < nCameraCount; i++) {
      Camera.CameraInfo oInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(i, oInfo);
      if (oInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
        return oInfo;
      }
    }
    return null;
  }

  public void stop() {
    mImpl.stop();
  }

  public boolean isCameraOpened() {
    return mImpl.isCameraOpened();
  }

  /**
   * set, add and remove all act on the same bridge, so they must refer to Callback objects it
   * already holds or will hold.
   */
  public void setCallback(GoogleCameraView.Callback callback) {
    mCallbacks.set(callback);
  }

  public void addCallback(GoogleCameraView.Callback callback) {
    mCallbacks.add(callback);
  }

  public void removeCallback(GoogleCameraView.Callback callback) {
    mCallbacks.remove(callback);
  }

  public boolean getAdjustViewBounds() { return mAdjustViewBounds; }

  /**
   * A relayout is requested only when the value actually changes.
   */
  public void setAdjustViewBounds(boolean adjustViewBounds) {
    if (mAdjustViewBounds != adjustViewBounds) {
      mAdjustViewBounds = adjustViewBounds;
      requestLayout();
    }
  }

  /**
   * Null before init, unlike most delegating methods here, which would throw.
   */
  public View getView() {
    return (mImpl != null) ? mImpl.getView() : null;
  }

  /**
   * getFacing has no null guard, although setFacing silently ignores calls made before init.
   */
  @Facing
  public int getFacing() {
    return mImpl.getFacing();
  }

  public void setFacing(@Facing int facing) {
    if (mImpl == null) { return; }
    mImpl.setFacing(facing);
  }

  public int getCameraId() {
    return (mImpl == null) ? 0 : mImpl.getCameraId();
  }

  public Set<AspectRatio> getSupportedAspectRatios() {
    return mImpl.getSupportedAspectRatios();
  }

  public Set<String> getSupportedAspectRatiosString() {
    return mImpl.getSupportedAspectRatiosString();
  }

  public AspectRatio getAspectRatio() {
    return mImpl.getAspectRatio();
  }

  /**
   * The ratio is passed to the implementation as given; a relayout follows only when it reports a
   * change.
   */
  public void setAspectRatio(@NonNull AspectRatio ratio) {
    if (mImpl.setAspectRatio(ratio)) {
      requestLayout();
    }
  }

  public SortedSet<Size> getAvailablePictureSizes(@NonNull AspectRatio ratio) {
    return mImpl.getAvailablePictureSizes(ratio);
  }

  public Size getPictureSize() {
    return mImpl.getPictureSize();
  }

  public void setPictureSize(@NonNull Size size) {
    mImpl.setPictureSize(size);
  }

  public boolean getAutoFocus() {
    return mImpl.getAutoFocus();
  }

  public void setAutoFocus(boolean autoFocus) {
    mImpl.setAutoFocus(autoFocus);
  }

  @Flash
  public int getFlash() {
    return mImpl.getFlash();
  }

  public void setFlash(@Flash int flash) {
    mImpl.setFlash(flash);
  }

  public HashSet<Integer> getAvailableFpsModes() {
    return mImpl.getAvailableFpsModes();
  }

  public int getMinExposureCompensation() {
    return mImpl.getMinExposureCompensation();
  }

  public int getMaxExposureCompensation() {
    return mImpl.getMaxExposureCompensation();
  }

  public int getExposureCompensation() {
    return mImpl.getExposureCompensation();
  }

  public void setExposureCompensation(int nExposureCompesation) {
    mImpl.setExposureCompensation(nExposureCompesation);
  }

  public int getCameraOrientation() {
    return (mImpl == null) ? 0 : mImpl.getCameraOrientation();
  }

  /**
   * Sets the focus area at the given point, passing the view size along.
   */
  public void setAutoFocusPointOfInterest(float x, float y) {
    mImpl.setFocusArea(x, y, this.getWidth(), this.getHeight());
  }

  public float getFocusDepth() {
    return mImpl.getFocusDepth();
  }

  /**
   * In manual focus mode, sets the distance from camera to where all objects are at focus.
   */
  public void setFocusDepth(float fFocusDepth) {
    mImpl.setFocusDepth(fFocusDepth);
  }

  public float getZoom() { return mImpl.getZoom(); }

  public void setZoom(float fZoom) { mImpl.setZoom(fZoom); }

  public float getMaxZoom() { return mImpl.getMaxZoom(); }

  public int getWhiteBalance() {
    return mImpl.getWhiteBalance();
  }

  public void setWhiteBalance(int nWhiteBalance) {
    mImpl.setWhiteBalance(nWhiteBalance);
  }

  public boolean getScanning() {
    return mImpl.getScanning();
  }

  public void setScanning(boolean bScanning) {
    mImpl.setScanning(bScanning);
  }

  public void takePicture(ReadableHashMap args) {
    mImpl.takePicture(args);
  }

  public boolean record(String sVideoPath,
                        int nMaxDuration,
                        int nMaxRideoFileSize,
                        boolean bProfileIsHighQuality,
                        CamcorderProfile csProfile,
                        int nOrientation) {
    return mImpl.record(sVideoPath, nMaxDuration, nMaxRideoFileSize, bProfileIsHighQuality, csProfile,  nOrientation);
  }

  public void stopRecording() {
    mImpl.stopRecording();
  }

  public void resumePreview() {
    mImpl.resumePreview();
  }

  public void pausePreview() {
    mImpl.pausePreview();
  }

  public void setPreviewTexture(SurfaceTexture oSurfaceTexture) { mImpl.setPreviewTexture(oSurfaceTexture); }
  
  public Size getPreviewSize() { return mImpl.getPreviewSize(); }

  public int getCurrentCameraDeviceOrientation() { return mImpl.getCurrentCameraDeviceOrientation(); }

  public boolean isRecording() { return mImpl.isRecording(); }

  public Set<String> getAvailableCameras() { return mImpl.getAvailableCameras(); }

  public int getOutputRotation() { return mImpl.getOutputRotation(); }

  public SensorRotationValues getSensorRotation() { return mImpl.getSensorRotation(); }

  /**
   * Exposes the legacy Camera only while Camera1 is active; any Camera2 variant yields null.
   */
  public Camera getCamera1() {
    if (!(mImpl instanceof Camera1)) { return null; }
    return ((Camera1)mImpl).getCamera();
  }


  /**
   * Called by the display orientation detector. Orientation is forwarded only for IActivity
   * contexts that are not locked, so locked activities keep the offsets from start; any exception
   * is printed and swallowed so it never reaches the detector.
   */
  @Override
  public void onDisplayOrientationChanged(int nDisplayOrientation, int nDeviceOrientation) {
    try {
      Context oContext = getContext();
      if (oContext instanceof IActivity) {

        IActivity oActivity = (IActivity) oContext;
        // Refreshing while the activity is destroyed and paused fails, so skip it
        if (oActivity.isDestroyedCompat() &&  oActivity.isPaused()) {
          return;
        }

        // Only follow the display when the activity has no fixed orientation
        if (!oActivity.isLandscape() && !oActivity.isPortrait() ) {

          mImpl.setDisplayOrientation(nDisplayOrientation);
          mImpl.setDeviceOrientation(nDeviceOrientation);
        }
      }
    }
    catch (Exception ex ) {
      ex.printStackTrace();
    }
  }


  /**
   * Listener for camera lifecycle, capture, recording and preview frame events, delivered through
   * the shared callback bridge.
   */
  public interface Callback {
    public void onCameraOpened(GoogleCameraView cameraView);

    public void onCameraClosed(GoogleCameraView cameraView);

    public void onPictureTaken(GoogleCameraView cameraView, byte[] data, int orientation);

    public void onVideoRecorded(GoogleCameraView cameraView,
                                String outputPath,
                                int duration,
                                int fileSize);

    public void onFramePreview(GoogleCameraView cameraView,
                               byte[] data,
                               int width,
                               int height,
                               int orientation);

    public void onMountError(GoogleCameraView cameraView);
  }

  /**
   * Source-only markers for int parameters and returns holding flash and facing values; they
   * declare no allowed values themselves.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface Flash {
  }

  @Retention(RetentionPolicy.SOURCE) public @interface Facing {
  }
}
