/*
 * Shows a splash screen, either a video or an image, while the application loads in the
 * background, then finishes with RESULT_OK, or with RESULT_CANCELED after an error dialog.
 * onCreate picks the splash and registers a local receiver on the "LoadAppActivityReceiver"
 * action. Unless the application object holds a task and already reports loading finished, it
 * starts a NormalLoadAppAsyncTask. The static notifyLoadAppFinished and sendLoadAppMessage post on
 * that action. doUpdateMessages advances a three-step progress bar with text, and doLoadFinished
 * quits, though while a video plays quitting waits for the video to end or be skipped. The
 * application-wide bLoadAppFinished flag is shared with the task launch check, the skip button and
 * error handling.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.dialogs.MessageBoxDialog;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.listeners.LoadAppOnDismissListener;
import com.pelvera.android.framework.listeners.LoadAppOnNeutralButtonClicked;
import com.pelvera.android.framework.receivers.LoadAppMessagesReceiver;
import com.pelvera.android.framework.runnables.LoadAppShowMessageBoxRunnable;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.runnables.SetVisibilityRunnable;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.apngsupport.PngAndroid;
import com.pelvera.ui.apngsupport.PngException;
import com.pelvera.ui.format.FrameworkUtils;
import com.pelvera.ui.gifsupport.GifDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Acts as its own click, prepared, completion and error listener, so skip-button and splash-video
 * callbacks all arrive in this class.
 */
public class LoadAppActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private AlertDialog vErrorDialog;
    private RelativeLayout vSplashLayout;
    private TextView vTextViewMessage;
    private ProgressBar vProgressBar;
    private MessageBoxDialog vMessageBoxDialog;
    private VideoView vVideoViewSplash;
    /**
     * Bound to this activity at construction; registered in onCreate and unregistered in
     * onDestroy, both through the application context's LocalBroadcastManager.
     */
    private final LoadAppMessagesReceiver receiver = new LoadAppMessagesReceiver(this); // Local receiver.
    /**
     * Filled lazily by logActivityEvent so the class name is looked up once per instance.
     */
    private String sSubClassName;
    /**
     * Bundle keys used by onSaveInstanceState and read back by onRestoreInstanceState.
     */
    private static final String INTENT_EXTRA_NAME = "LoadAppActivity-name";
    private static final String INTENT_EXTRA_PROGRESS_VALUE = "LoadAppActivity-progressvalue";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logActivityEvent("onCreate");
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loadapp);
        try {
            // Blur-behind is only requested below API 10; dimming below is applied on every
            // version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            }

            getWindow().getAttributes().dimAmount = 0.5f;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            vSplashLayout = (RelativeLayout) findViewById(R.id.loadappsplash);

            vProgressBar = (ProgressBar) findViewById(R.id.loadappprogress);
            vTextViewMessage = (TextView) findViewById(R.id.loadappmessage);
            // Each non-empty message handled by doUpdateMessages adds one step, so three messages
            // fill the bar and later increments are clamped at the maximum.
            vProgressBar.setMax(3);
            // A video splash wins over an image: a null or empty path falls back to the image
            // search.
            String vsVideoSplash = getVideoSplash();

            if (TextUtils.isEmpty(vsVideoSplash)) {
                loadSplashImage();
            } else {
                loadSplashVideo(vsVideoSplash);
            }

            xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
            registerMessagesReceiver();

            // Launches the task when none is stored or loading is not finished. Traced: no task
            // gives a launch; task stored with flag false gives a new launch; only a stored task
            // with flag true is skipped, as on recreation after loading ended.
            if ((xoneApp.getLoadAppAsyncTask() == null) || !xoneApp.bLoadAppFinished) {
                LoadAppAsyncTask oTask = new NormalLoadAppAsyncTask(this);
                oTask.execute();

                xoneApp.setLoadAppAsyncTask(oTask);
                Utils.DebugLog("XOneAndroidFramework", "NormalLoadAppAsyncTask launched");
            } else {
                Utils.DebugLog("XOneAndroidFramework", "NormalLoadAppAsyncTask not launched");
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logActivityEvent("onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The message is saved only when non-empty, while progress is always saved; restore
        // therefore leaves the text view unchanged when no text was stored.
        CharSequence msg = vTextViewMessage.getText();

        if (msg != null) {
            String sMsg = msg.toString();

            if (sMsg.length() > 0) {
                outState.putString(INTENT_EXTRA_NAME, sMsg);
            }
        }

        outState.putInt(INTENT_EXTRA_PROGRESS_VALUE, vProgressBar.getProgress());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        logActivityEvent("onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        String msg = savedInstanceState.getString(INTENT_EXTRA_NAME);

        if (msg != null) {
            vTextViewMessage.setText(msg);
        }

        vProgressBar.setProgress(savedInstanceState.getInt(INTENT_EXTRA_PROGRESS_VALUE));

        // The indeterminate title indicator is switched on only while the application object still
        // holds a task.
        if (xoneApp.get().getLoadAppAsyncTask() != null) {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    protected void onDestroy() {
        logActivityEvent("onDestroy");
        // Dialogs are dismissed before the window goes away so none outlive the activity;
        // SafeDismissDialog ignores null and swallows dismissal errors.
        SafeDismissDialog(vErrorDialog);
        SafeDismissDialog(vMessageBoxDialog);

        unregisterMessagesReceiver();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.loadappskip) {
            if (vVideoViewSplash != null) {
                // Stops playback and sleeps one second on the UI thread between checks until the
                // view reports it is no longer playing; an interrupt ends the wait early.
                while (vVideoViewSplash.isPlaying()) {
                    vVideoViewSplash.stopPlayback();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // Skipping only finishes when loading is done; otherwise the activity stays, and the
            // later doLoadFinished quits because the video is no longer playing.
            if (xoneApp.get().bLoadAppFinished) {
                quitActivity();
            }
        }
    }

    /**
     * Nothing to do on preparation: playback was already requested by addVideoToLayout.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Video completion alone marks loading as finished and quits, whether or not the
        // background task has reported yet.
        xoneApp.get().bLoadAppFinished = true;

        if (vVideoViewSplash != null) {
            vVideoViewSplash.setVisibility(View.GONE);
        }

        quitActivity();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, which makes the media player call
        // onCompletion, so a failed video also ends the activity.
        return false;
    }

    private void registerMessagesReceiver() {
        try {
            Utils.DebugLog("XOneAndroidFramework", "Registering messages receiver");
            // Registered on the application context so the static unregister, which also resolves
            // the application context, reaches the same LocalBroadcastManager instance.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver,
                    new IntentFilter("LoadAppActivityReceiver"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void unregisterMessagesReceiver() {
        unregisterMessagesReceiver(getApplicationContext(), receiver);
    }

    /**
     * Static so any caller holding a context can remove a receiver; failures, such as a receiver
     * that was never registered, are only printed.
     */
    public static void unregisterMessagesReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        try {
            Context appContext = context.getApplicationContext();
            Utils.DebugLog("XOneAndroidFramework", "Unregistering messages receiver");
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void handleError(Throwable ex) {
        if (ex == null) {
            return;
        }

        // The dialog title is chosen by exception type, falling back to a generic error title; the
        // body is the exception message, or Utils.getThrowableMessage when that message is null or
        // empty.
        int resId = R.string.error;
        String sMsgError = ex.getMessage();

        if (ex instanceof LoadMappingsException) {
            resId = R.string.errorloadingmappings;
            sMsgError = ex.getMessage();
        } else if (ex instanceof LoadAppWizardException) {
            resId = R.string.error_loading_menus;
            sMsgError = ex.getMessage();
        } else if (ex instanceof LoadDatabaseException) {
            resId = R.string.erroropeningdatabase;
            sMsgError = ex.getMessage();
        }

        if (TextUtils.isEmpty(sMsgError)) {
            sMsgError = Utils.getThrowableMessage(ex);
        }

        // The full stack trace goes only to the neutral button's listener, not into the visible
        // message.
        final String sStackTrace = Utils.getThrowableFullStackTrace(ex);
        final AlertDialog.Builder builder = XoneBaseActivity.getErrorDialogBuilder(this, null, sMsgError,
                new OnClickDialogDismissListener());
        builder.setTitle(resId);
        // The neutral button receives both the message and the stack trace for the bug report.
        builder.setNeutralButton(R.string.send_bug_report,
                new LoadAppOnNeutralButtonClicked(this, sMsgError, sStackTrace));
        vErrorDialog = builder.create();
        vErrorDialog.setOwnerActivity(this);
        // The dismiss listener is given this activity so closing the error dialog can act on it.
        vErrorDialog.setOnDismissListener(new LoadAppOnDismissListener(this));
        vErrorDialog.show();
        // The message view is looked up only after show(), when the dialog content exists; a
        // missing view just keeps the default font.
        TextView tvMessage = (TextView) vErrorDialog.findViewById(android.R.id.message);

        if (tvMessage != null) {
            Typeface defaultFont = getDefaultTypeface();
            tvMessage.setTypeface(defaultFont);
        }
    }

    /**
     * Sets the flag after finishing so a later onCreate with a stored task does not launch loading
     * again.
     */
    public void finishWithError(DialogInterface oDialog) {
        if (oDialog != null) {
            oDialog.dismiss();
        }

        setResult(RESULT_CANCELED);
        finish();
        xoneApp.get().bLoadAppFinished = true;
    }

    private void loadSplashVideo(String sVideoPath) {
        // Video mode clears the splash background, hides progress and message, and stretches the
        // layout to the full screen.
        vSplashLayout.setBackgroundDrawable(null);
        vProgressBar.setVisibility(View.INVISIBLE);
        vTextViewMessage.setVisibility(View.INVISIBLE);

        ViewGroup.LayoutParams oLayoutParams = vSplashLayout.getLayoutParams();
        oLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        oLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        addVideoToLayout(sVideoPath);
    }

    /**
     * Uses the bundled default when no splash file exists and rejects an empty file. It then picks
     * a decoder by extension; jpg, png, bmp, and webp below API 28 all become a bitmap scaled
     * against screen width.
     */
    private void loadSplashImage() throws IOException {
        File oFileSplash = findSplashImage();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        
        if (oFileSplash == null) {
            setSplashDrawable(screenWidth, getResources().getDrawable(R.drawable.default_splash));
            return;
        }

        long lFileSize = oFileSplash.length();

        if (lFileSize <= 0) {
            throw new IOException(
                    "Cannot load splash image " + oFileSplash.getAbsolutePath() + ", file size is " + lFileSize + " bytes");
        }

        // Extension matching is done on a lowercase copy with a fixed locale so results do not
        // depend on the device language.
        String lowerCasePath = oFileSplash.getName().toLowerCase(Locale.US);
        final Drawable oSplashDrawable;
		// ImageDecoder exists only from API 28; an animated webp yields an AnimatedImageDrawable
		// that must be started explicitly to play.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && lowerCasePath.endsWith(".webp")) {
        	oSplashDrawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(oFileSplash));
        	
            if (oSplashDrawable instanceof AnimatedImageDrawable) {
                AnimatedImageDrawable aniDrawable = (AnimatedImageDrawable) oSplashDrawable;
                aniDrawable.start();
            }

            setSplashDrawable(screenWidth, oSplashDrawable);
		} else if (lowerCasePath.endsWith(".gif")) {
            GifDrawable oGifDrawable = new GifDrawable(oFileSplash);
            oGifDrawable.setSize(screenWidth, 0);

            setSplashDrawable(screenWidth, oGifDrawable);

            // Made visible only after being set as background, so frames run once the drawable is
            // attached.
            oGifDrawable.setVisible(true, true);
        } else if (lowerCasePath.endsWith(".apng")) {
			try {
				FileInputStream pngStream = new FileInputStream(oFileSplash);
				oSplashDrawable = PngAndroid.readDrawable(xoneApp.get(), pngStream);
				setSplashDrawable(screenWidth, oSplashDrawable);

		        // An animated PNG decodes to an AnimationDrawable, which does not run until
		        // start() is called.
		        if (oSplashDrawable instanceof AnimationDrawable) {
		            AnimationDrawable aniDrawable = (AnimationDrawable) oSplashDrawable;

		            aniDrawable.start();
		        }
			} catch (PngException e) {
				// PngException is rethrown unchecked so it passes the IOException-only signature
				// and reaches the catch in onCreate.
				throw ExceptionUtils.throwUnchecked(e);
			}
		} else {
            final int iDefaultImageHeight = 0;
            final boolean bCache = false;
            // Height 0 and no caching are passed to the decoder; a null bitmap is turned into an
            // IOException.
            Bitmap oBitmapSplash = PicturesUtils.getPicture(oFileSplash, screenWidth, iDefaultImageHeight, bCache);
            if (oBitmapSplash == null) {
                throw new IOException("Cannot obtain bitmap from file " + oFileSplash.getAbsolutePath());
            }
            setSplashDrawable(screenWidth, new BitmapDrawable(oBitmapSplash));
        }
    }

    /**
     * Probes the splash extensions in a fixed order (jpg, png, gif, bmp, webp, apng) and returns
     * the first existing file, so with both splash.jpg and splash.gif present the jpg is used. The
     * last three lookups pass an extra true argument to getAbsolutePath.
     */
    private File findSplashImage() {
        xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
        final String sAppName = xoneApp.getAppName();
        final String sExecutionPath = xoneApp.getExecutionPath();
        File oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.jpg"));
        
        if ((oFileSplash != null))
            return oFileSplash;

        oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.png"));

        if ((oFileSplash != null))
            return oFileSplash;

        oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.gif"));

        if ((oFileSplash != null))
            return oFileSplash;

        oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.bmp", true));

        if ((oFileSplash != null))
            return oFileSplash;
        
        oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.webp", true));
        
        if ((oFileSplash != null))
            return oFileSplash;

        oFileSplash = getFile(Utils.getAbsolutePath(sAppName, sExecutionPath, "./splash.apng", true));
        
        if ((oFileSplash != null))
        	return oFileSplash;
        
        return null;
    }
    
    /**
     * Returns null for an empty path or a path with no file, letting the caller simply try the
     * next candidate.
     */
    private File getFile(String sSplashPath) {
        if (TextUtils.isEmpty(sSplashPath)) {
            return null;
        }

        File oFileSplash = new File(sSplashPath);

        if (oFileSplash.exists()) {
            return oFileSplash;
        }

        return null;
    }

    /**
     * Width comes from the caller (screen width); height is the bitmap's own height for a
     * BitmapDrawable and WRAP_CONTENT otherwise. For example, a 1080-pixel-wide screen and a
     * bitmap 1920 pixels high give a 1080 by 1920 layout.
     */
    private void setSplashDrawable(int width, Drawable oDrawable) {
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        
        if (oDrawable instanceof BitmapDrawable) {
            height = ((BitmapDrawable) oDrawable).getBitmap().getHeight();
        }

        vSplashLayout.setBackgroundDrawable(oDrawable);
        ViewGroup.LayoutParams oLayoutParams = vSplashLayout.getLayoutParams();
        oLayoutParams.width = width;
        oLayoutParams.height = height;
        vSplashLayout.setLayoutParams(oLayoutParams);
    }

    /**
     * Uses a URI when FrameworkUtils recognises the path as online, otherwise a local file.
     * Returning on a missing file leaves vVideoViewSplash assigned but idle, so doUpdateMessages
     * still ignores messages while doLoadFinished quits because nothing plays.
     */
    private void addVideoToLayout(String sVideoPath) {
        if (TextUtils.isEmpty(sVideoPath)) {
            return;
        }

        vVideoViewSplash = (VideoView) findViewById(R.id.loadappvideo);

        if (vVideoViewSplash == null) {
            return;
        }

        Uri onlineUri = FrameworkUtils.getOnlineUri(sVideoPath);

        if (onlineUri != null) {
            vVideoViewSplash.setVideoURI(onlineUri);
        } else {
            File oFile = new File(sVideoPath);

            if (!oFile.exists()) {
                return;
            }

            vVideoViewSplash.setVideoPath(sVideoPath);
        }

        // No media controls; this activity receives playback callbacks, and the skip button is
        // shown and wired only in video mode.
        vVideoViewSplash.setMediaController(null);
        vVideoViewSplash.setOnPreparedListener(this);
        vVideoViewSplash.setOnCompletionListener(this);
        vVideoViewSplash.setOnErrorListener(this);

        Button skip = (Button) findViewById(R.id.loadappskip);

        if (skip != null) {
            skip.setVisibility(View.VISIBLE);
            skip.setOnClickListener(this);
        }

        vVideoViewSplash.requestFocus();
        vVideoViewSplash.setVisibility(View.VISIBLE);
        vVideoViewSplash.start();
    }

    /**
     * Looks for splash.3gp then splash.mp4 in the execution path (regular files only), then in the
     * app folder under external storage, where only existence is checked; returns null when none
     * exist.
     */
    private String getVideoSplash() {
        xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
        File oFile = new File(xoneApp.getExecutionPath(), "splash.3gp");

        if (oFile.exists() && oFile.isFile()) {
            return oFile.getAbsolutePath();
        }

        oFile = new File(xoneApp.getExecutionPath(), "splash.mp4");

        if (oFile.exists() && oFile.isFile()) {
            return oFile.getAbsolutePath();
        }

        File splashFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_"
                + xoneApp.getAppName(), "splash.3gp");

        if (!splashFile.exists()) {
            splashFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_"
                    + xoneApp.getAppName(), "splash.mp4");
        }

        if (!splashFile.exists()) {
            return null;
        } else {
            return splashFile.getAbsolutePath();
        }
    }

    /**
     * The only path that reports RESULT_OK, used by both normal completion and skipping.
     */
    private void quitActivity() {
        Utils.DebugLog("XOneAndroidFramework", "LoadAppActivity.quitActivity() invoked, result code: " + RESULT_OK);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Orientation matching is exact and case-sensitive: "portrait" and "landscape" select the
     * dedicated subclasses, while null, empty or any other value such as "Portrait" selects this
     * class.
     */
    public static Intent getTargetLoadApp() {
        xoneApp xoneApp = com.pelvera.android.framework.xoneApp.get();
        String sOrientation = xoneApp.getScreenOrientation();
        Intent in = new Intent(Intent.ACTION_MAIN);

        if (TextUtils.isEmpty(sOrientation)) {
            in.setClass(xoneApp, LoadAppActivity.class);
        } else if (sOrientation.compareTo("portrait") == 0) {
            in.setClass(xoneApp, LoadAppActivityPortrait.class);
        } else if (sOrientation.compareTo("landscape") == 0) {
            in.setClass(xoneApp, LoadAppActivityLandscape.class);
        } else {
            in.setClass(xoneApp, LoadAppActivity.class);
        }

        return in;
    }

    /**
     * Callable from any thread: on the UI thread views change at once, otherwise one visibility
     * change is posted per view.
     */
    public void hideProgressViews() {
        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.GONE);
            vTextViewMessage.setVisibility(View.GONE);
        } else {
            runOnUiThread(new SetVisibilityRunnable(vProgressBar, View.GONE));
            runOnUiThread(new SetVisibilityRunnable(vTextViewMessage, View.GONE));
        }
    }

    public void showProgressViews() {
        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.VISIBLE);
            vTextViewMessage.setVisibility(View.VISIBLE);
        } else {
            runOnUiThread(new SetVisibilityRunnable(vProgressBar, View.VISIBLE));
            runOnUiThread(new SetVisibilityRunnable(vTextViewMessage, View.VISIBLE));
        }
    }

    /**
     * Same thread handling as the progress views, applied to the splash layout alone.
     */
    public void hideSplash() {
        if (Utils.isUiThread()) {
            vSplashLayout.setVisibility(View.GONE);
        } else {
            runOnUiThread(new SetVisibilityRunnable(vSplashLayout, View.GONE));
        }
    }

    public void showSplash() {
        if (Utils.isUiThread()) {
            vSplashLayout.setVisibility(View.VISIBLE);
        } else {
            runOnUiThread(new SetVisibilityRunnable(vSplashLayout, View.VISIBLE));
        }
    }

    /**
     * From a background thread the same arguments are posted in a runnable instead of touching
     * views directly.
     */
    public void showMessageBox(int iType, String sTitle, String msgText, SoundManagerSettings oSoundSettings) {
        if (Utils.isUiThread()) {
            MessageBoxDialog messageDlg = getNewMessageBoxDialog();
            messageDlg.refresh(iType, false, oSoundSettings, sTitle, msgText);
            messageDlg.show();
        } else {
            runOnUiThread(new LoadAppShowMessageBoxRunnable(this, iType, sTitle, msgText, oSoundSettings));
        }
    }

    /**
     * Dismisses the previous box first so the field always refers to the latest dialog, which
     * onDestroy then dismisses.
     */
    public MessageBoxDialog getNewMessageBoxDialog() {
        SafeDismissDialog(vMessageBoxDialog);
        vMessageBoxDialog = new MessageBoxDialog(this);

        return vMessageBoxDialog;
    }

    private static void SafeDismissDialog(Dialog dlg) {
        if (dlg == null) {
            return;
        }

        try {
            if (dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Below API 17 the platform check does not exist, so the answer is always false there.
     */
    public boolean isDestroyedCompat() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyed();
        }

        return false;
    }

    private Typeface getDefaultTypeface() {
        return ResourcesCompat.getFont(getApplicationContext(), R.font.quicksand_book);
    }

    /**
     * Ignored whenever a video view was set up. A positive resource id wins over the "textValue"
     * extra; empty text leaves progress unchanged. For example, sendLoadAppMessage with a string
     * id resolves that text and moves the bar one step.
     */
    public void doUpdateMessages(Bundle bundle) {
        if (vVideoViewSplash != null) {
            return;
        }

        CharSequence text;
        int textResourceId = bundle.getInt("textResourceId", 0);

        if (textResourceId > 0) {
            text = getApplicationContext().getResources().getText(textResourceId);
        } else {
            text = bundle.getCharSequence("textValue");
        }

        if (TextUtils.isEmpty(text)) {
            Utils.DebugLog("XOneAndroidFramework", "LoadAppActivity.doUpdateMessages(): Empty text received");
            return;
        }

        if (vProgressBar != null) {
            vProgressBar.incrementProgressBy(1);
        }

        if (vTextViewMessage != null) {
            vTextViewMessage.setText(text);
        }
    }

    /**
     * Quits at once in image mode or when the video has stopped; while it plays, onCompletion or
     * the skip button ends the activity instead.
     */
    public void doLoadFinished() {
        if (vVideoViewSplash == null) {
            quitActivity();
        } else if (!vVideoViewSplash.isPlaying()) {
            quitActivity();
        }
    }

    /**
     * Static and using the application context, so loading code can signal completion without a
     * reference to the activity. LocalBroadcastManager delivers asynchronously on the main thread.
     */
    public static void notifyLoadAppFinished() {
        Intent oGlobalIntent = new Intent("LoadAppActivityReceiver");
        oGlobalIntent.putExtra("loadAppCommand", "finished");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(xoneApp.getContext());
        localBroadcastManager.sendBroadcast(oGlobalIntent);
        Utils.DebugLog("XOneAndroidFramework", "LoadAppActivity.notifyLoadAppFinished()");
    }

    /**
     * The extras match what doUpdateMessages reads: the command name plus "textResourceId".
     */
    public static void sendLoadAppMessage(int loadAppMessageResourceId) {
        Intent oGlobalIntent = new Intent("LoadAppActivityReceiver");
        oGlobalIntent.putExtra("loadAppCommand", "updateMessages");
        oGlobalIntent.putExtra("textResourceId", loadAppMessageResourceId);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(xoneApp.getContext());
        localBroadcastManager.sendBroadcast(oGlobalIntent);
    }

    /**
     * Logs only in debuggable builds. The simple class name is cached, and "XoneBaseActivity" is
     * used when it is empty, as for anonymous classes; a portrait subclass logs
     * "LoadAppActivityPortrait onCreate event fired."
     */
    private void logActivityEvent(String sEvent) {
        if (!com.pelvera.android.utils.Utils.isDebuggable(getApplicationContext())) {
            return;
        }

        StringBuilder logMessage = new StringBuilder();

        if (TextUtils.isEmpty(sSubClassName)) {
            sSubClassName = this.getClass().getSimpleName();
        }

        if (TextUtils.isEmpty(sSubClassName)) {
            sSubClassName = "XoneBaseActivity";
        }

        logMessage.append(sSubClassName);

        if (TextUtils.isEmpty(sEvent)) {
            logMessage.append(" unknown event fired.");
        } else {
            logMessage.append(' ').append(sEvent).append(" event fired.");
        }

        Utils.DebugLog("XOneAndroidFramework", logMessage);
    }
}
