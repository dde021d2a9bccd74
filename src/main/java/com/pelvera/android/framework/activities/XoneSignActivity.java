/*
 * Lets the user draw a signature on a gesture overlay and, on OK, writes it as a JPEG to a fixed
 * file in the app's internal files directory, then finishes. The intent extras are read and the
 * screen orientation is applied before super.onCreate, then the layout is inflated and initViews
 * wires the OK and clear buttons and the overlay listeners. The gesture callbacks track the
 * current gesture and toggle the OK button, and saveBitmap picks a screenshot or a
 * rendered-gesture path depending on whether a background image exists. The handleError overloads
 * show one error dialog at a time on the UI thread. A local broadcast can finish the activity from
 * elsewhere.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.receivers.SignActivityReceiver;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import xone.utils.IntentUtils;

public class XoneSignActivity extends Activity
	implements GestureOverlayView.OnGestureListener, GestureOverlayView.OnGesturePerformedListener, 
		View.OnClickListener, IErrorHandler
{
	public static final String PROP_ATTR_STROKE_COLOR	= "stroke-color";
	public static final String PROP_ATTR_IMG_SAVE		= "img-save";
	public static final String PROP_ATTR_IMG_DELETE		= "img-delete";
	public static final String PROP_ATTR_INTERVAL		= "interval";
	
	private	GestureOverlayView	vSignatureOverlayView;
	/**
	 * gesture holds the overlay's gesture after the latest stroke ends and is what saveBitmap
	 * renders; allGestures accumulates every ended stroke.
	 */
	private Gesture				gesture, allGestures;
	/**
	 * Scratch bitmaps for one save; saveBitmap recycles and nulls both in its finally block.
	 */
	private Bitmap				bitmap, newBitmap;
	private File				fImageSave;
	private File				fImageDelete;
	
	private ImageButton			vOkButton;
	private	String				sScreenOrientation;
	private String				sStrokeColor;
	
	/**
	 * Set when any stroke starts and cleared by the clear button; OK only saves when it is true.
	 */
	private boolean				bIsSomethingDrawn;
	/**
	 * Zero means "use the gesture's bounding box"; saveBitmap overwrites a zero with the measured
	 * size, so later saves reuse that first size.
	 */
	private int					nDesiredHeight;
	private int					nDesiredWidth;
	/**
	 * Milliseconds the overlay waits before fading a finished gesture.
	 */
	private long				nFadeOffset;
	private	String				sBackground;
	    
    // Receiver to finish the Activity
    final private SignActivityReceiver signActivityReceiver = new SignActivityReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parameters must be loaded first because the orientation and the stroke settings used
        // later in onCreate come from them.
        getParameters();
        ControlsUtils.setScreenOrientation(this, sScreenOrientation);
		
        super.onCreate(savedInstanceState);
        
        // Receiver to finish this Activity
        LocalBroadcastManager.getInstance(this).registerReceiver(
                signActivityReceiver,
                new IntentFilter("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION"));
		
        setContentView(R.layout.sign_activity_layout);
		
        initViews();
    }

    /**
     * Holds the most recently shown error dialog so it can be dismissed on destroy and so
     * handleError(Throwable) can skip stacking a second one.
     */
    AlertDialog vErrorDialog;

    @Override
    protected void onDestroy() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // swallowed so destruction always continues.
        try	{
            broadcastManager.unregisterReceiver(signActivityReceiver);
        }
        catch (final IllegalArgumentException e) {
        }

        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed before super.onDestroy.
        if (vErrorDialog != null) {
            try {
                if (vErrorDialog.isShowing()) {
                    vErrorDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		// With the multiple stroke type the overlay's gesture keeps earlier strokes, so this is
		// the whole drawing so far, not just the last stroke.
		gesture = overlay.getGesture();
        if (allGestures == null) {
            allGestures = new Gesture();
        }
        for (int i = 0; i < gesture.getStrokesCount(); i++) {
            GestureStroke stroke = gesture.getStrokes().get(i);
            allGestures.addStroke(stroke);
        }
		// OK is enabled only between strokes, so a save never happens while a stroke is still
		// being drawn.
		vOkButton.setEnabled(true);
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		bIsSomethingDrawn = true;
		vOkButton.setEnabled(false);
		// Dropping the reference marks that no finished gesture is available until onGestureEnded
		// runs again.
		gesture = null;
	}

	@Override
	public void onClick(View v) {
		final int nButton = v.getId(); 
		try {
			if (nButton == R.id.sign_activity_ok_button){
				
				// Pressing OK with nothing drawn just closes the activity without writing a file.
				if (bIsSomethingDrawn){
					saveBitmap();
				}

				// If saveBitmap throws, this is skipped and the catch shows an error dialog, so
				// the activity stays open.
				finish();

			} else if (nButton == R.id.sign_activity_clear_button){
				if (vSignatureOverlayView != null){
					// Any pending fade is cancelled before clearing so the cleared overlay does
					// not get a stale animation callback.
					vSignatureOverlayView.cancelClearAnimation();
					vSignatureOverlayView.clear(true);
					bIsSomethingDrawn = false;
				}

				if (gesture != null) {
					final ArrayList<GestureStroke> strokes = gesture.getStrokes();
					if (strokes != null) {
						strokes.clear();
					}
				}
			}
		}
		catch(final Exception e) {
			handleError(e);
		}
	}
	
    @Override
    public void handleError(final Throwable t) {
		// During code hot-swapping, layout exceptions are expected and ignored without logging.
		if ((t instanceof LayoutException) && (xoneApp.get().isHotswappingCode())) {
			// Just ignore exception
			return;
		}

        t.printStackTrace();

        if (isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            return;
        }

        // Only one dialog at a time: a new error is dropped while the previous dialog is still
        // visible.
        if (vErrorDialog != null && vErrorDialog.isShowing()) {
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(t);
            vErrorDialog.show();
            // The message view exists only after show() has built the dialog's content, so the
            // typeface is applied afterwards; null is tolerated for dialogs without a message
            // view.
            final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
            if(tv != null) {
                tv.setTypeface(getDefaultTypeface());
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable because the activity may be destroyed
                    // between posting and running.
                    if (isDestroyedCompat()) {
                        Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
                        return;
                    }

                    vErrorDialog = getErrorDialog(t);
                    vErrorDialog.show();
                    final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
                    if(tv != null) {
                        tv.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
	}

    @Override
	public void handleError(final CharSequence sMessage) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();

            final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
            if(tv != null) {
                tv.setTypeface(getDefaultTypeface());
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();

                    final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
                    if(tv != null) {
                        tv.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
	}

    @Override
    public void handleError(final Throwable t, final DialogInterface.OnClickListener onClickListener) {
        // Unlike the plain Throwable overload, this one does not skip when a dialog is already
        // showing; it replaces the reference with the new dialog.
        t.printStackTrace();

        if (isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if(Utils.isUiThread()) {
            vErrorDialog = XoneBaseActivity.getErrorDialogBuilder(this, t, null, onClickListener).create();
            vErrorDialog.show();
            final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
            if (tv != null) {
                tv.setTypeface(getDefaultTypeface());
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder ab = XoneBaseActivity.getErrorDialogBuilder(XoneSignActivity.this, t, null, onClickListener);
                    vErrorDialog = ab.create();
                    vErrorDialog.show();
                    final TextView tv = (TextView) (vErrorDialog.findViewById(android.R.id.message));
                    if (tv != null) {
                        tv.setTypeface(getDefaultTypeface());
                    }
                }
            });
        }
    }

    @Override
    public void handleError(final CharSequence sMessage, final DialogInterface.OnClickListener onClickListener) {
        if (isDestroyedCompat()) {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if(Utils.isUiThread()) {
            // This overload shows the dialog without changing the message typeface.
            vErrorDialog = XoneBaseActivity.getErrorDialogBuilder(this, null, sMessage, onClickListener).create();
            vErrorDialog.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder ab = XoneBaseActivity.getErrorDialogBuilder(XoneSignActivity.this, null, sMessage, onClickListener);
                    vErrorDialog = ab.create();
                    vErrorDialog.show();
                }
            });
        }
    }
	
	private void getParameters(){
    	Intent intent = getIntent();
    	sScreenOrientation	= IntentUtils.SafeGetString(intent, "screen-orientation", "");
    	// 0 for either maximum means the saved size comes from the gesture bounds.
    	nDesiredWidth		= IntentUtils.SafeGetInteger(intent, "file-maxwidth", 0);
    	nDesiredHeight		= IntentUtils.SafeGetInteger(intent, "file-maxheight", 0);
    	sStrokeColor		= IntentUtils.SafeGetString(intent, PROP_ATTR_STROKE_COLOR, "");
    	// Defaults to 120000 ms, so a finished signature stays visible for two minutes unless the
    	// caller overrides it.
    	nFadeOffset			= IntentUtils.SafeGetLong(intent, PROP_ATTR_INTERVAL, 120000);
		sBackground			= IntentUtils.SafeGetString(intent, "imgbk", "");
		// Optional image files used as backgrounds for the OK and clear buttons.
		fImageSave			= (File) IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_SAVE, null);
		fImageDelete		= (File) IntentUtils.SafeGetSerializable(intent, PROP_ATTR_IMG_DELETE, null);
	}
	
	private void initViews(){
		vSignatureOverlayView = (GestureOverlayView) findViewById(R.id.sign_activity_gesture_overlay);
		vOkButton = (ImageButton) findViewById(R.id.sign_activity_ok_button);

		if (fImageSave != null) {
			Drawable saveBackground = Drawable.createFromPath(fImageSave.getAbsolutePath());
			 // setBackground exists only from Jelly Bean on; older devices use the deprecated
			 // setBackgroundDrawable.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				 vOkButton.setBackground(saveBackground);
			 } else {
				vOkButton.setBackgroundDrawable(saveBackground);
			 }
		}
		
		vOkButton.setOnClickListener(this);

		ImageButton clearButton = (ImageButton) findViewById(R.id.sign_activity_clear_button);

		if (fImageDelete != null) {
			Drawable deleteBackground = Drawable.createFromPath(fImageDelete.getAbsolutePath());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {	
				clearButton.setBackground(deleteBackground);
			} else {
				clearButton.setBackgroundDrawable(deleteBackground);
			}
		}
		
		clearButton.setOnClickListener(this);
		allGestures = null;
		
		if (!TextUtils.isEmpty(sStrokeColor)){
			 // Color.parseColor throws IllegalArgumentException for an unparseable string; this
			 // runs from onCreate outside any catch.
			 vSignatureOverlayView.setGestureColor(Color.parseColor(sStrokeColor));

			// init() is not public, so it is invoked through reflection.
            WrapReflection.SafeInvoke(vSignatureOverlayView, "init");
        }
		
		// Multiple-stroke mode keeps a signature made of several pen lifts as one gesture.
		vSignatureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		vSignatureOverlayView.setFadeOffset(nFadeOffset);
		vSignatureOverlayView.addOnGestureListener(this);
		vSignatureOverlayView.addOnGesturePerformedListener(this);
		// A background is applied only when the path names an existing regular file.
		String sBackgroundFile = getBackgroundFile();
		if (!TextUtils.isEmpty(sBackgroundFile)){
			Drawable drawable = Drawable.createFromPath(sBackgroundFile);
			vSignatureOverlayView.setBackgroundDrawable(drawable);
		}
	}
	
	private String getBackgroundFile(){
		// Returns "" when no background was given or the path is missing or is a directory,
		// otherwise the absolute path; saveBitmap uses the same check to choose its output path.
		if (TextUtils.isEmpty(sBackground)){
			return "";
		}
		File file = new File(sBackground);
		if (!file.exists() || !file.isFile()){
			return "";
		} else {
			return file.getAbsolutePath();
		}
	}
	
	private void saveBitmap() throws FileNotFoundException{
		File jpeg = getTempFile();
		try
		{
			// Calculate the output size...
			int nWidth = (int)gesture.getBoundingBox().width();
			int nHeight = (int)gesture.getBoundingBox().height();
			if (nDesiredWidth == 0) {
			    nDesiredWidth = nWidth;
			}
			if (nDesiredHeight == 0) {
			    nDesiredHeight = nHeight;
			}
			// A zero-area result, such as a single dot with zero height, writes no file.
			if ((nDesiredWidth > 0) && (nDesiredHeight > 0)) {
				if (!TextUtils.isEmpty(getBackgroundFile())) {
					// With a background, the whole overlay view including the background image is
					// captured and scaled to the target size.
					Utils.takeScreenshotFromView(vSignatureOverlayView, Bitmap.CompressFormat.JPEG, nDesiredWidth, nDesiredHeight, jpeg.getAbsolutePath());
				} else {
					// Without a background, the gesture is rendered as black strokes with an
					// 8-pixel inset, then drawn over a white canvas because JPEG has no
					// transparency.
					bitmap = gesture.toBitmap(nDesiredWidth, nDesiredHeight, 8, Color.parseColor("#FF000000"));
					newBitmap = Bitmap.createBitmap(nDesiredWidth, nDesiredHeight, bitmap.getConfig());
					Canvas canvas = new Canvas(newBitmap);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(bitmap, 0, 0, null);
					dumpToFile(jpeg);
				}
			}			
		}
		finally {
			// Runs on success and failure so the native pixel memory is freed and no stale bitmap
			// remains for the next save.
			Utils.recycleBitmapSafely(bitmap, newBitmap);
			bitmap = null;
			newBitmap = null;
		}
	}
	
	private void dumpToFile(final File jpeg) throws FileNotFoundException {
		// Opening the stream overwrites any previous signature file at the same path.
		final FileOutputStream fout= new FileOutputStream(jpeg);

		try	{
			// Quality 100 keeps JPEG compression loss to a minimum.
			newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
			Utils.closeSafely(fout);
		} catch (final Exception e)	{
			Utils.closeSafely(fout);

			// A failed write removes the partial file so callers never find a truncated image,
			// then the failure propagates to onClick's error handling.
			if (jpeg.delete()) {
				Utils.DebugLog("XOneAndroidFramework", "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + jpeg.getAbsolutePath() + " was deleted correctly");
			} else {
				Utils.DebugLog("XOneAndroidFramework", "XoneSignActivity.dumpToFile(): Rethrowing exception. File " + jpeg.getAbsolutePath() + " was NOT deleted correctly");
			}

			throw ExceptionUtils.throwUnchecked(e);
		}
    }

    public boolean isDestroyedCompat() {
        // isDestroyed exists only from API 17; older devices always report not destroyed, so the
        // destroyed checks never block there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }
        return false;
    }

    private File getTempFile() {
		return getTempFile(getApplicationContext());
	}

	/**
	 * Static so other code can locate the saved signature without an instance; the file name is
	 * fixed, so each save overwrites the previous one.
	 */
	public static File getTempFile(Context oContext) {
		final Context oAppContext = oContext.getApplicationContext();
		return new File(oAppContext.getFilesDir(), "gesture.jpg");
	}

    public Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    AlertDialog getErrorDialog(final Throwable throwable) {
        return getErrorDialog(this, throwable, null);
    }

    AlertDialog getErrorDialog(final CharSequence sMessage) {
        return getErrorDialog(this, null, sMessage);
    }

    /**
     * setOwnerActivity ties the dialog to the given activity; the builder is created without a
     * click listener.
     */
    public static AlertDialog getErrorDialog(final Activity activity, final Throwable throwable, final CharSequence sMessage) {
        final AlertDialog.Builder ab = XoneBaseActivity.getErrorDialogBuilder(activity, throwable, sMessage, null);
        final AlertDialog errorDialog = ab.create();
        errorDialog.setOwnerActivity(activity);
        return errorDialog;
    }
}
