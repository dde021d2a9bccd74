package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.bugreporter.SendBugReportListener;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.interfaces.UpdateUsableScreenSizeCallback;
import com.pelvera.android.framework.runnables.UpdateUsableScreenSizeInternalRunnable;
import com.pelvera.android.framework.views.EditTabHeaderItem;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.MacroTools;
import java.util.LinkedHashSet;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneValidationException;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.IntentUtils;

/**
 * Base for the framework's data-editing activities: error dialogs, handling of control markers in
 * application errors, usable screen size, fullscreen and script callback helpers. Subclasses
 * supply the tab, focus, refresh and finish behaviour.
 */
@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, IErrorHandler, IControlFinder, View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    private                 IXoneObject                         dataObject;

    private                 int                                 nEditMask               = 0;
    private                 IXmlNode                            onRefreshNode;
    private                 IXmlNode                            extExecuteNode;

    /**
     * Zero until measured; the screen-size methods treat 0 as "not known yet".
     */
    private                 int                                 nMaxScreenWidth;
    private                 int                                 nMaxScreenHeight;

    private                 EditTabHeaderItem                   vTabSelected;
    private                 EditTabHeaderItem                   vTabNewSelected;

    private                 String                              sSubClassName;
    protected               boolean                             bIsWaitDialog;

    private                 int                                 nCodeMessage = 0;
    private                 CharSequence                        sTitleMessage;
    private                 CharSequence                        sTextMessage;

    /**
     * Copies the collection's animation names into the intent under the same keys applyAnimations
     * reads back.
     */
    public static void addAnimations(Intent intent, IXoneCollection activityNode) {
        final String strIn = SafeCollPropertyValue(activityNode, "animation-in", null);
        final String strOut = SafeCollPropertyValue(activityNode, "animation-out", null);

        if (!TextUtils.isEmpty(strIn))
            intent.putExtra("animation-in", strIn);

        if (!TextUtils.isEmpty(strOut))
            intent.putExtra("animation-out", strOut);
    }

    private void applyAnimations(Intent intent) {
        if (intent == null)
            return;

        final String animationIn = IntentUtils.SafeGetString(intent, "animation-in", null);
        final String animationOut = IntentUtils.SafeGetString(intent, "animation-out", null);

        if (TextUtils.isEmpty(animationIn) && TextUtils.isEmpty(animationOut))
            return;

        int animresIn = TransitionManager.getAnimationId(true, animationIn);
        int animResOut = TransitionManager.getAnimationId(false, animationOut);

        // A resource id of 0 means no animation for that direction; the call is skipped only when
        // neither side resolves.
        if (animresIn == 0 && animResOut == 0)
            return;

        overridePendingTransition(animresIn, animResOut);
    }

    public static AlertDialog getErrorDialog(Activity context, Throwable ex, CharSequence messageToShow) {
        final AlertDialog alert = getErrorDialogBuilder(context, ex, messageToShow, null).create();

        // Tying the dialog to the activity lets getOwnerActivity() return it later.
        alert.setOwnerActivity(context);
        return alert;
    }

    /**
     * Builds the error dialog; the first matching branch decides message, icon and bug-report
     * button, so branch order matters. The IXoneException branch also receives every
     * LayoutException that implements IXoneException, so the later LayoutException branch only
     * sees those that do not.
     */
    public static AlertDialog.Builder getErrorDialogBuilder(final Activity context, Throwable ex, CharSequence messageToShow, final DialogInterface.OnClickListener positiveButtonCallback){
        final AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(context);

        boolean needsBugReport = false;
        String strStackTrace = null;

        if (ex instanceof JavaScriptException || ex instanceof PluginNotInstalledException ||
                ex instanceof XoneFailWithMessageException || ex instanceof XoneValidationException ||
                ex instanceof PermissionsException) {
            if (TextUtils.isEmpty(messageToShow)) {
                messageToShow = ex.getMessage();
            }

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);

            // Permission errors cannot be dismissed with Back or an outside tap; the positive
            // button is the only way out.
            if (ex instanceof PermissionsException) {
                builder.setCancelable(false);
            }
        }
        else if (ex instanceof XoneScriptException) {
            messageToShow = getVbscriptErrorMessage((XoneScriptException)ex);
            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = true;

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else if (ex instanceof XoneGenericException){
            final XoneGenericException xoneex = (XoneGenericException) ex;

            boolean bExceptionIsKnown = ErrorsJobs.isKnownErrorCode(xoneex.getCode());

            if (bExceptionIsKnown) { //known or handled errors
                if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = xoneex.getMessage();
                }

                if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }
            }
            else {
                // Release builds replace details of unrecognised errors with the generic text,
                // while the stack trace still goes into the bug report.
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }

                strStackTrace = Utils.getThrowableStackTrace(ex);
                needsBugReport = true;

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
        }
        else if (ex instanceof IXoneException) {
            final IXoneException xoneex = (IXoneException) ex;
            final boolean showRaw = xoneex.showRawMessage();

            if (showRaw)
                messageToShow = ex.getMessage();
            else if (TextUtils.isEmpty(messageToShow))
            {
                // A LayoutException with no message gets a fixed placeholder rather than the
                // generic helper's text.
                if (ex instanceof LayoutException) {
                    messageToShow = ex.getMessage();

                    if (TextUtils.isEmpty(messageToShow)) {
                        messageToShow = "No details available";
                    }
                }
                else {
                    messageToShow = Utils.getThrowableMessage(ex);
                }
            }

            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = xoneex.needsBugReport();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else if (ex instanceof LayoutException) {
            final Throwable inner = ex.getCause();
            final boolean innerErrorIsXone = inner instanceof IXoneException;
            // Only a cause implementing IXoneException can request its raw message; the bug report
            // is offered unless such a cause explicitly declines it.
            boolean showRaw = innerErrorIsXone && ((IXoneException)inner).showRawMessage();

            if (showRaw)
                messageToShow = inner.getMessage();
            else
            {
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow))
                {
                    messageToShow = ex.getMessage();

                    if (TextUtils.isEmpty(messageToShow)) {
                        messageToShow = "No details available";
                    }
                }
            }

            strStackTrace = Utils.getThrowableStackTrace(ex);
            needsBugReport = !innerErrorIsXone || ((IXoneException)inner).needsBugReport();

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
        }
        else
        {
            if (ex != null) {
                if (!Utils.isDebuggable(getApp())) {
                    messageToShow = getApp().getText(R.string.generic_error);
                }
                else if (TextUtils.isEmpty(messageToShow)) {
                    messageToShow = Utils.getThrowableMessage(ex);
                }

                strStackTrace = Utils.getThrowableStackTrace(ex);
                needsBugReport = true;

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
            else
            {
                // With neither exception nor message, the dialog falls back to the generic text
                // below and the bug report carries a null stack trace.
                needsBugReport = true;
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.error);
            }
        }

        // Final fallback so the dialog never shows an empty message.
        if (TextUtils.isEmpty(messageToShow)) {
            messageToShow = getApp().getText(R.string.generic_error);
        }

        builder.setMessage(messageToShow);

        // A caller-supplied listener replaces the default dismiss, so it takes over closing the
        // dialog.
        builder.setPositiveButton(R.string.aceptar, (positiveButtonCallback != null) ? positiveButtonCallback : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        if (needsBugReport) {
            builder.setNeutralButton(R.string.send_bug_report, new SendBugReportListener(context, messageToShow, strStackTrace));
        }

        return builder;
    }

    /**
     * Returns the StringBuilder directly as the CharSequence; release builds show only the generic
     * text.
     */
    private static CharSequence getVbscriptErrorMessage(final XoneScriptException ex){
        final StringBuilder sb = new StringBuilder();

        if (!Utils.isDebuggable(getApp())) {
            sb.append(getApp().getText(R.string.generic_error));
        }
        else {
            String msg = ex.getMessage();

            if (TextUtils.isEmpty(msg)) {
                msg = Utils.getThrowableMessage(ex);
            }

            sb.append("VBScript runtime exception.\n").append("Message: ").append(msg);
        }

        return sb;
    }

    AlertDialog getErrorDialog(Throwable ex){
        return getErrorDialog(this, ex, null);
    }

    AlertDialog getErrorDialog(CharSequence messageToShow){
        return getErrorDialog(this, null, messageToShow);
    }

    private AlertDialog getErrorDialog(Throwable ex, CharSequence messageToShow){
        return getErrorDialog(this, ex, messageToShow);
    }

    @SuppressWarnings("ConstantConditions")
    private boolean handleAppDataError(final Throwable ex)
    {
        // A XoneFailWithMessageException message takes precedence over the stored application
        // error's description; the stored error is still passed along so it can be cleared.
        final IXoneError err = SafeGetAppDataError();

        if (ex instanceof XoneFailWithMessageException)
            return handleAppDataError(ex.getMessage(), err);

        if (err != null)
            return handleAppDataError(err.getDescription(), err);

        return false;
    }

    /**
     * Interprets control markers embedded in an error message and returns true when the error
     * counts as handled. Markers are matched by substring, so a message can carry several;
     * "##STARTREPLICA##" only has an effect together with an exit marker.
     */
    private boolean handleAppDataError(String msgerr, IXoneError err)
    {
        if (msgerr == null)
            msgerr = "";

        // "##EXITAPP##" does not contain "##EXIT##" (the characters after EXIT differ), so the two
        // exit branches never overlap.
        final boolean isExitMacro = msgerr.contains("##EXIT##") ||
                msgerr.contains("##END##");

        if (isExitMacro)
        {
            if (msgerr.contains("##STARTREPLICA##"))
                startReplicator();

            final Intent intent = getIntent();
            final int nReqCode = intent.getIntExtra("requestCode", -1);
            boolean exitApp = false;

            // Only activities launched with request code 511 or 502 quit the whole application;
            // any other code, including a missing extra (-1), only finishes this activity with its
            // own result code.
            if (nReqCode == 511 || nReqCode == 502) {
                exitApp = true;
            }

            if (exitApp)
            {
                xoneApp.get().setExitApp(true);
                final IMainEntry main = xoneApp.get().getMainEntry();

                if (main != null)
                    main.quitApp();
            }
            else
                finishEditViewActivity(getResultCode());

            if (err != null)
                err.Clear();

            return true;
        }
        else  if (msgerr.contains("##EXITAPP##"))
        {
            if (msgerr.contains("##STARTREPLICA##"))
                startReplicator();

            xoneApp.get().setExitApp(true);
            // The fixed result code RESULT_FIRST_USER + 13 is what the caller receives for this
            // exit path, alongside the exit-app flag set just before.
            finishEditViewActivity(Activity.RESULT_FIRST_USER + 13);

            if (err != null)
                err.Clear();

            return true;
        }
        else  if (msgerr.contains("##LOGIN_START##"))
        {
            // The error is cleared before the login macro runs, so the macro starts without a
            // pending application error.
            if (err != null)
                err.Clear();

            MacroTools.handleLoginStartMacro(dataObject, msgerr, this);

            return true;
        }
        else if (err != null)
        {
            final int errCode = err.getNumber();

            // These four codes clear the error but still report it as unhandled; -666 reports it
            // as handled and leaves the error set. Any other code returns false with the error
            // untouched.
            switch (errCode) {
                case -8100:
                case -11822:
                case -11811:
                case -11888:
                    if (err != null)
                        err.Clear();

                    return false;
                case -666:
                    return true;
            }
        }

        return false;
    }

    protected static xoneApp getApp() {
        return xoneApp.get();
    }

    @SuppressWarnings("unused")
    protected static IXoneApp getAppData(){
        return xoneApp.getAppData();
    }

    @SuppressWarnings("ConstantConditions")
    private IXoneError SafeGetAppDataError(){
        final IXoneApp app = xoneApp.getAppData();
        if (app == null)
            return null;

        if (!app.ContainsError())
            return null;

        return app.getError();
    }

    public final void updateUsableScreenSizeAsync(){
        updateUsableScreenSizeAsync(null);
    }

    public final void updateUsableScreenSizeAsync(final UpdateUsableScreenSizeCallback callback) {
        updateUsableScreenSizeAsync(callback, 0);
    }

    /**
     * For the fixed-orientation edit views the size is measured once and then reused. The callback
     * is invoked on every early-return path so callers waiting on it are never left hanging.
     */
    public final void updateUsableScreenSizeAsync(final UpdateUsableScreenSizeCallback callback, long delayMillis) {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0 && isFixedOrientationEditView()) {
            if (callback != null)
                callback.onFinished();

            return;
        }

        final View v = findViewById(android.R.id.content);

        if (v == null)
        {
            if (callback != null)
                callback.onFinished();

            return;
        }

        final UpdateUsableScreenSizeInternalRunnable runnable = new UpdateUsableScreenSizeInternalRunnable(this, v, callback);

        // Posting to the content view runs the measurement on the UI thread after pending layout
        // passes, when the view has real dimensions.
        if (delayMillis <= 0 )
            v.post(runnable);
        else
            v.postDelayed(runnable, delayMillis);
    }

    public final void updateUsableScreenSizeSync()
    {
        if (nMaxScreenWidth > 0 && nMaxScreenHeight > 0 && isFixedOrientationEditView())
            return;

        final View v = findViewById(android.R.id.content);

        if (null == v)
            return;

        final int w = v.getWidth();
        final int h = v.getHeight();

        // A zero width or height means the view is not laid out yet; the previous value is kept
        // instead of being overwritten with 0.
        if (w > 0)
            nMaxScreenWidth = w;

        if (h > 0)
            nMaxScreenHeight = h;
    }

    public boolean isFixedOrientationEditView(){
        return (this instanceof EditViewHyperPortrait || this instanceof EditViewHyperLandscape);
    }

    @SuppressWarnings("unused")
    public boolean isNotFixedOrientationEditView(){
        return !isFixedOrientationEditView();
    }

    public void setCodeMessage(int nCodeMessage)
    {
        this.nCodeMessage = nCodeMessage;
    }

    public CharSequence getTitleMessage()
    {
        return sTitleMessage;
    }

    public CharSequence getTextMessage()
    {
        return sTextMessage;
    }

    public int getCodeMessage()
    {
        return nCodeMessage;
    }

    public void setTitleMessage(CharSequence sTitleMessage)
    {
        this.sTitleMessage = sTitleMessage;
    }

    public void setTextMessage(CharSequence sTextMessage)
    {
        this.sTextMessage = sTextMessage;
    }

    /**
     * Logging happens only in debuggable builds.
     */
    protected void logActivityEvent(String strEventToLog) {
        if (!Utils.isDebuggable(getApp()))
            return;

        final StringBuilder sbLogger = new StringBuilder();

        // The subclass name is cached on first use; anonymous classes have an empty simple name,
        // hence the fixed fallback.
        if (TextUtils.isEmpty(sSubClassName)){
            sSubClassName = this.getClass().getSimpleName();
        }

        if (TextUtils.isEmpty(sSubClassName)){
            sSubClassName = "XoneBaseActivity";
        }

        sbLogger.append(sSubClassName);

        if (TextUtils.isEmpty(strEventToLog)){
            sbLogger.append(" unknown event fired.");
        }
        else {
            sbLogger.append(' ').append(strEventToLog).append(" event fired.");
        }

        final IXoneObject dataObject = getDataObject();
        if (dataObject == null){
            sbLogger.append(" No data object set yet.");
        }
        else {
            final IXoneCollection collection = dataObject.getOwnerCollection();
            if (collection != null){
                final String strFrameValue = collection.getName();
                if (!TextUtils.isEmpty(strFrameValue)){
                    sbLogger.append(" Collection: ").append(strFrameValue);
                }
                else {
                    sbLogger.append(" Collection: No owner collection found.");
                }
            }

            final long id = dataObject.getId();

            sbLogger.append(" Object ID: ").append(id);
        }

        Utils.DebugLog("XOneAndroidFramework", sbLogger);
    }

    public boolean getIsWaitDialog()
    {
        return bIsWaitDialog;
    }

    public void setIsWaitDialog(boolean bIsWaitDialog)
    {
        this.bIsWaitDialog = bIsWaitDialog;
    }

    public abstract boolean setControlFocus(String frameInfo);

    @Override
    public abstract void editCustomObject(IXoneObject dataObject);

    public abstract void refreshValueInternal(LinkedHashSet<String> fields) throws Exception;

    public abstract void ShowTabById(String strCollectionName, String strTabIconOff, int id, String name, int show) throws Exception;

    public void showTabContent(boolean shouldShow, String controlName, int id, String name, int show, String collectionName) throws Exception{
    }

    public abstract void showTabContent(boolean shouldShow, String controlName, int id, String name, int show) throws Exception;

    public abstract void setIsRefreshing(boolean value);

    public EditTabHeaderItem getTabSelected() {
        return vTabSelected;
    }

    public void setTabSelected(EditTabHeaderItem vTabSelected) {
        this.vTabSelected = vTabSelected;
    }

    @SuppressWarnings("unused")
    public void setTabNewSelected(EditTabHeaderItem vTabNewSelected) {
        this.vTabNewSelected = vTabNewSelected;
    }

    @SuppressWarnings("unused")
    public EditTabHeaderItem getTabNewSelected() {
        return vTabNewSelected;
    }

    public void setExtExecuteNode(IXmlNode extExecuteNode) {
        this.extExecuteNode = extExecuteNode;
    }

    public IXmlNode getExtExecuteNode() {
        return extExecuteNode;
    }

    public void setEditMask(int editMask) {
        nEditMask = editMask;
    }

    public int getEditMask() {
        return nEditMask;
    }

    public void setOnRefreshNode(IXmlNode onRefreshNode) {
        this.onRefreshNode = onRefreshNode;
    }

    public IXmlNode getOnRefreshNode() {
        return onRefreshNode;
    }

    @SuppressWarnings("Convert2Diamond")
    private void resetProgressDialog(final ProgressDialog vProgressDialog){
        // ProgressDialog must be touched on the UI thread; other threads hand the reset over via
        // runOnUiThread.
        if (Utils.isUiThread()) {
            vProgressDialog.setMax(0);
            vProgressDialog.setProgress(0);
            vProgressDialog.show();
        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vProgressDialog.setMax(0);
                    vProgressDialog.setProgress(0);
                    vProgressDialog.show();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    public void invokeScriptCallback(final Function fFunction, final IXoneObject self, final Object... args){
        final ScriptableObject vJS = XOneJavascript.getGlobalScope();

        // Without a global scope the function still runs, only without the temporary binding.
        if (vJS == null){
            XOneJavascript.run(fFunction, args);
            return;
        }

        // Temporarily bind "self" to the given object while the callback runs
        final Object oldToSelf = ScriptableObject.getProperty(vJS, "self");
        // The finally block restores the previous binding even when the script throws, so a failed
        // callback cannot leave "self" pointing at this object.
        ScriptableObject.putProperty(vJS, "self", self);

        try {
            XOneJavascript.run(fFunction, args);
        }
        finally {
            ScriptableObject.putProperty(vJS, "self", oldToSelf);
        }
    }

    /**
     * setCornerRadii takes four x/y pairs in the order top-left, top-right, bottom-right,
     * bottom-left. Per-corner values win over the single radius; if every value is 0 the drawable
     * is left as it is.
     */
    public static void applyCornerRadius(final GradientDrawable drawable, final XoneCSSFrame frame){
        if (frame.nCornerRadiusTopLeft != 0 || frame.nCornerRadiusTopRight != 0
                || frame.nCornerRadiusBottomLeft != 0 || frame.nCornerRadiusBottomRight != 0)
        {
            drawable.setCornerRadii(new float[]
                    {
                            frame.nCornerRadiusTopLeft,frame.nCornerRadiusTopLeft,
                            frame.nCornerRadiusTopRight,frame.nCornerRadiusTopRight,
                            frame.nCornerRadiusBottomRight,frame.nCornerRadiusBottomRight,
                            frame.nCornerRadiusBottomLeft,frame.nCornerRadiusBottomLeft,
                    });
        }
        else if (frame.nCornerRadius != 0)
        {
            // The uniform radius is doubled, e.g. a radius of 6 gives 12 on each corner.
            final int nCornerRadiusParsed = frame.nCornerRadius*2;

            drawable.setCornerRadii(new float[]
                    {
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                            nCornerRadiusParsed,nCornerRadiusParsed,
                    });
        }
    }

    @Override
    public boolean isExecutingScript() {
        return false;
    }

    @SuppressWarnings("unused")
    @Override
    public void setIsExecutingScript(boolean bIsExecutingScript, boolean recursive) {
    }

    @Override
    public abstract void finishEditViewActivity(int nResultCode);

    @SuppressWarnings("unused")
    @Override
    public abstract void finishEditViewActivity();

    @SuppressWarnings("unused")
    public void setMaxScreenWidth(int nMaxScreenWidth) {
        this.nMaxScreenWidth = nMaxScreenWidth;
    }

    @SuppressWarnings("unused")
    public void setMaxScreenHeight(int nMaxScreenHeight) {
        this.nMaxScreenHeight = nMaxScreenHeight;
    }

    public Point getDeviceScreenResolution() {
        final Display display = getWindowManager().getDefaultDisplay();

        final DisplayMetrics dm = new DisplayMetrics();

        // getRealMetrics reports the full display including system bars; getMetrics excludes them,
        // so the size returned depends on API level.
        if (android.os.Build.VERSION.SDK_INT > 17)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);

        final Point p = new Point();

        p.x = dm.widthPixels;
        p.y = dm.heightPixels;

        return p;
    }

    public boolean isFullScreenActivity() {
        // SYSTEM_UI_FLAG_FULLSCREEN exists only from API 16; older versions always report not
        // fullscreen.
        if (android.os.Build.VERSION.SDK_INT < 16)
            return false;

        final Window w = getWindow();

        if (w == null)
            return false;

        final View view = w.getDecorView();

        if (view == null)
            return false;

        final int nFlags = view.getSystemUiVisibility();

        return Utils.hasFlag(nFlags, View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public void enableFullScreen(){
        // The immersive flag requires API 19; below that the call does nothing.
        if (android.os.Build.VERSION.SDK_INT < 19)
            return;

        final Window w = getWindow();

        if (w == null)
            return;

        final View view = w.getDecorView();

        if (view == null)
            return;

        // Immersive mode keeps the bars hidden after user interaction until the user swipes them
        // back; LAYOUT_STABLE and the LAYOUT flags keep content laid out as if the bars were
        // absent.
        view.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public abstract void setScrollSelected(int childIndex, int additionalValue);

    @Override
    public abstract boolean isRefreshing();

    @Override
    public abstract void setRefreshChildren(boolean force);

    @Override
    public String getDefaultMethod() {
        return "Refresh";
    }

    @Override
    public String getName() {
        return "ViewEditObject";
    }

    public abstract int getFixedGroupsHeight();

    public abstract int getFixedGroupsWidth();
}
