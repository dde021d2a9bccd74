package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.listeners.OnAnimationEndSetViewVisibilityListener;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionStatus;
import com.pelvera.android.utils.PermissionsException;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IActivityLifecycleListener;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements
        IXoneActivity, IErrorHandler, IControlFinder, View.OnClickListener,
        IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    /**
     * Built once when the class loads and shared by all instances.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = XoneBaseActivity.createTypeInfoData();
    private static final Hashtable<String, IRuntimePropertyManager> lstPropManagers = new Hashtable<>();
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);
    protected IXoneCollection dataCollection;
    AlertDialog vErrorDialog;
    private IXoneObject dataObject;
    private int nActivityId;
    private ProgressDialog vProgressDialog;
    private ArrayList<IActivityLifecycleListener> lstActivityLifecycleListeners;
    private IXoneObject pickFileDataObject;
    private ViewDispatcher viewDispatcher;

    @Override
    public void onClick(final View v) {
        final IXoneApp app = xoneApp.getAppData();
        if (app == null) return;
        try {
            final XoneGlobalUI vUI = (XoneGlobalUI) app.getUserInterface();
            // The view tag holds the index of the pressed message box button
            if (!TextUtils.isEmpty((String) v.getTag())) {
                // A null or empty tag counts as button 0.
                vUI.setMessageBoxButtonClick(Integer.parseInt((String) v.getTag()));
            } else
                vUI.setMessageBoxButtonClick(0);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public ViewDispatcher getDispatcher() {
        return viewDispatcher;
    }

    @Override
    public void requestNeededPermissions(final PermissionsRequestTask permissionsRequestTask) throws Exception {
        final ArrayList<PermissionStatus> missingPermissions = PermissionManager.getAllNotGrantedNonSystemPermissions(this, permissionsRequestTask);
        if (missingPermissions.size() > 0) {
            final ArrayList<String> permanentlyDenieddedPermissions = new ArrayList<>();

            for (final PermissionStatus permissionStatus : missingPermissions) {
                String permissionName = permissionStatus.getPermissionName();
                // Only the log line uses the empty-string fallback. The list below still receives
                // the raw name.
                if (TextUtils.isEmpty(permissionName)) permissionName = "";
                Utils.DebugLog("XOneAndroidFramework", "Permission denied: " + permissionName);
                if (permissionStatus.userHasDeniedPermissionPermanently()) permanentlyDenieddedPermissions.add(permissionStatus.getPermissionName());
            }

            if (permanentlyDenieddedPermissions.size() > 0) {
                final StringBuilder sb = new StringBuilder(permissionsRequestTask.getRequestMessage());

                // A dialog is shown for permissions the user will not be asked for again. Its
                // button opens this app's system settings page and closes the activity.
                handleError(new PermissionsException(sb), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, int i) {
                        try {
                            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            final Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            finish();
                        } catch (final Exception e) {
                            handleError(e);
                        }
                    }
                });

                // The task is told about the denial right away, without waiting for the user to
                // answer the dialog.
                permissionsRequestTask.onPermissionsDenied(permanentlyDenieddedPermissions);
                return;
            }

            // The listener must be registered before asking, or the permission result would not
            // reach the task.
            addOnPermissionsGrantedListener(permissionsRequestTask);
            PermissionManager.askPermissions(this, permissionsRequestTask);
        } else {
            // Nothing is missing, so every requested permission is reported as granted without
            // prompting.
            permissionsRequestTask.onPermissionsGranted(Arrays.asList(permissionsRequestTask.getRequestedPermissions()));
        }
    }

    @Override
    public <T extends ProgressDialog> T getProgressDialog()
    {
        // Unchecked cast: if the caller's expected type differs from the stored dialog, the
        // ClassCastException surfaces at the call site.
        return (T)vProgressDialog;
    }

    @Override
    public void setProgressDialog(ProgressDialog vDialog)
    {
        vProgressDialog = vDialog;
    }

    @Override
    public void AnimateProp(final Context context,
                            final View view,
                            final IXoneObject dataObject,
                            final String sViewId,
                            final boolean bVisible,
                            final int nCurrentVisibility)
    {
        // When the computed target already matches the current visibility, nothing is done.
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;
        if (nToVisible == nCurrentVisibility)
            return;

        // The delay properties fall back to 600 when they are missing or not numeric.
        AnimateView(context,
                view,
                SafeFieldPropertyValue(dataObject, sViewId, "animation-in", null),
                SafeFieldPropertyValue(dataObject, sViewId, "animation-out", null),
                bVisible,
                nCurrentVisibility,
                NumberUtils.SafeToInt(SafeFieldPropertyValue(dataObject, sViewId, "animation-in-delay"), 600),
                NumberUtils.SafeToInt(SafeFieldPropertyValue(dataObject,
                        sViewId, "animation-out-delay"),  600));
    }

    @Override
    public void AnimateFrame(final Context context,
                                final View view,
                                final IXoneObject dataObject,
                                final String sViewId,
                                final boolean bVisible,
                                final int nCurrentVisibility)
    {
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;
        if (nToVisible == nCurrentVisibility)
            return;

        final String sAnimationIn = SafeFramePropertyValue(dataObject, sViewId, "animation-in");
        final String sAnimationOut = SafeFramePropertyValue(dataObject, sViewId, "animation-out");

        // With neither animation configured, the frame just switches visibility without animating.
        if (hasAnimation(sAnimationIn) || hasAnimation(sAnimationOut)) {
            AnimateView(context,
                    view,
                    sAnimationIn,
                    sAnimationOut,
                    bVisible,
                    nCurrentVisibility,
                    NumberUtils.SafeToInt(SafeFramePropertyValue(dataObject, sViewId, "animation-in-delay"), 600),
                    NumberUtils.SafeToInt(SafeFramePropertyValue(dataObject,
                            sViewId, "animation-out-delay"),  600));
        } else {
            view.setVisibility(nToVisible);
        }
    }

    @Override
    public void AnimateView(final Context context,
                            final View view,
                            final String sAnimationIn,
                            final String sAnimationOut,
                            final boolean bVisible,
                            final int nCurrentVisibility,
                            final int lAnimationDelay,
                            final int lAnimationOutDelay)
    {
        int nToVisible = bVisible ? View.GONE:View.VISIBLE;

        if (nToVisible == nCurrentVisibility)
            return;

        // Entering: the view is made visible first so the animation can be seen.
        if (hasAnimation(sAnimationIn) &&
            nCurrentVisibility != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(TransitionManager.createAnimation(context,
                    StringUtils.getString(sAnimationIn, "##LEFT_IN##"),
                    lAnimationDelay));
        }
        else if (hasAnimation(sAnimationOut) &&
                nCurrentVisibility != View.GONE){
            // Leaving: the view stays visible while the animation runs, and the listener sets it
            // to GONE when it ends.
            final Animation a = TransitionManager.createAnimation(context,
                    StringUtils.getString(sAnimationOut, "##LEFT_OUT##"),
                    lAnimationOutDelay);
            a.setAnimationListener(new OnAnimationEndSetViewVisibilityListener(view, View.GONE));
            view.startAnimation(a);
        } else {
            view.setVisibility(nToVisible);
        }
    }

    @Override
    public Integer getActivityID() {
        // Autoboxed, so it is 0 until an id is assigned.
        return nActivityId;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public IRuntimeScope getScope() {
        final IXoneObject xoneObject = getDataObject();

        // Returns null when there is no data object to reach the application scope through.
        if (xoneObject == null)
            return null;

        return((XoneApplication)xoneObject.getOwnerApp()).getScope();
    }

    @Override
    public Object Invoke(final String method, final int nArguments, final Object[] args) throws Exception {
        // Method names are matched case-insensitively. Locale.US keeps lower-casing the same on
        // every device locale.
        switch (method.toLowerCase(Locale.US))
        {
            case "injectjavascript": return injectJavascript(args);
            case "relayout": return relayout();
            case "refresh": return refresh(args);
            case "refreshvalue": return refreshValue(args);
            case "refreshcontentrow": return refreshContentRow(args);
            case "refreshcontentselectedrow": return refreshContentSelectedRow(args);
            case "refreshall": return refreshAll(args);
            case "setfocus": return setFocus(args);
            case "getcontrol": return getControl(args);
            case "hidegroup": return hideGroup(args);
            case "showgroup": return showGroup(args);
            case "togglegroup": return toggleGroup(args);
            case "getcurrentorientation": return getCurrentOrientation(args);
            case "setorientation": return setOrientation(args);
            case "setbottomsheetstate": return setBottomSheetState(args);
            case "pickfile": return pickFile(args);
            case "exit": return exit();
            case "drawmaproute": return drawMapRoute(args);
            case "isgroupopen": return isGroupOpen(args);
            case "lockgroup": return lockGroup(args);
            case "unlockgroup": return unlockGroup(args);
            case "setselection": return setSelection(args);
            case "bind": return WrapBindFunction(args);
            // Unknown names raise a script error carrying the current script line.
            default:
                throw new XoneScriptException("Function/Method/Property '" + method + "' not implemented.", -1,
                        getScriptRuntime().getCurrentCodeLine());
        }
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(final String typeName) {
        final String name = typeName.toLowerCase(Locale.US);
        final Hashtable<String, IRuntimeTypeInfo> lstTypeInfo = lstTypeInfoList;

        // Names are lower-cased before lookup. An unknown type gives null.
        if (lstTypeInfo.containsKey(name))
            return lstTypeInfo.get(name);

        return null;
    }

    @Override
    public Object GetPropertyManager(final String name, final Object[] params) {
        // The cache is static and shared by every activity instance. A manager is built once per
        // lower-cased name, and later calls get that same instance. Parameters passed on later
        // calls are not applied to it.
        final Hashtable<String, IRuntimePropertyManager> lstManagers = lstPropManagers;

        if (lstManagers.containsKey(name.toLowerCase(Locale.US)))
            return lstManagers.get(name.toLowerCase(Locale.US));

        final IXoneObject xoneObject = getDataObject();

        // With no data object nothing is created or cached, so a later call can still build the
        // manager.
        if (xoneObject == null)
            return null;

        final XoneVBSPropertyManager pm = new XoneVBSPropertyManager(name, this, (XoneApplication) xoneObject.getOwnerApp(), GetTypeInfo(name));
        pm.setParameters(params);

        lstManagers.put(name.toLowerCase(Locale.US), pm);

        return pm;
    }

    @Override
    public final void bindVbscript(boolean bRemove, String context, String name, String code) {
        final IBindable xoneObject = getDataObject();

        // All binding calls are delegated to the data object and fail with NullPointerException
        // when there is none.
        if (xoneObject == null)
            throw new NullPointerException("Error in bindVbscript(), data object is null");

        xoneObject.bindVbscript(bRemove, context, name, code);
    }

    @Override
    public final void bind(boolean bRemove, Object... params) {
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in bind(), data object is null");

        xoneObject.bind(bRemove, params);
    }

    @Override
    public final EventHolderList getEventCallback(String sEvent, String sTag) {
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return xoneObject.getEventCallback(sEvent, sTag);
    }

    @Override
    public final EventHolderList getEventCallback(String sEvent) {
        final IBindable xoneObject = getDataObject();

        if (xoneObject == null)
            throw new NullPointerException("Error in getEventCallback(), data object is null");

        return xoneObject.getEventCallback(sEvent);
    }

    @Override
    @ScriptAllowed
    public int pickFile(final Object... args) throws IOException {
        Utils.CheckNullParameters("PickFile", args);
        // Takes 1 to 5 arguments. A script object as the first argument selects the named-option
        // form, otherwise the arguments are positional.
        Utils.CheckIncorrectParamRange("PickFile", args, (Integer) 1, (Integer) 5);

        // The data object is captured at call time so the picked file is tied to the object that
        // asked for it. This holds even if the activity's data object changes before the result
        // arrives.
        pickFileDataObject = getDataObject();

        if (args[0] instanceof NativeObject)
            doPickFileWithJavascriptObject("PickFile", (NativeObject)args[0]);
        else
            doPickFileWithMultipleParams(args);

        return 0;
    }

    @ScriptAllowed
    public boolean isGroupOpen(final Object... args)
    {
        Utils.CheckNullParameters("IsGroupOpen", args);
        Utils.CheckIncorrectParamCount("IsGroupOpen", args, (Integer)1);

        final Object arg_0 = args[0];
        // Script numbers arrive as Double, so they are converted to int first. For example 3.0
        // becomes "3", not "3.0".
        final String sGroupId = StringUtils.SafeToString(arg_0 instanceof Double ? NumberUtils.SafeToInt(arg_0) : arg_0);
        // Returns false for an empty id, a missing drawer layout or no matching group.
        if (TextUtils.isEmpty(sGroupId))
            return false;

        // Look for the group among the drawer layout children
        final DrawerLayout group_drawer_layout = findView(R.id.group_drawer_layout);
        if (group_drawer_layout == null)
            return false;

        EditDrawerGroupView groupFound = null;
        final int nChildrenCount = group_drawer_layout.getChildCount();

        // If several children share the id, the last one wins.
        for (int i=0; i<nChildrenCount; i++)
        {
            final View child = group_drawer_layout.getChildAt(i);
            if (child instanceof EditGroupView) {
                if (sGroupId.equals(((EditGroupView)child).getGroupId()))
                    groupFound = (EditDrawerGroupView)child;
            }
        }

        if (groupFound == null)
            return false;

        return group_drawer_layout.isDrawerOpen(groupFound);
    }

    @Override
    @ScriptAllowed
    public int showGroup(final Object... args) throws Exception
    {
        final String method = "ShowGroup";

        Utils.CheckNullParameters(method, args);
        Utils.CheckIncorrectParamRange(method, args, (Integer)1, (Integer)5);

        final Object arg0 = args[0];

        // As in isGroupOpen, a numeric id such as 5.0 is turned into "5".
        final String sIdGroup = StringUtils.SafeToString(arg0 instanceof Double ? NumberUtils.SafeToInt(arg0) : arg0);
        String sGroupLabel = null;
        String sTitleFrame = null;
        int nBreadcrumbLevel;
        int nBreadCrumbSection = 0;

        // With more than one argument, all four of args[1] to args[4] are read.
        if (args.length > 1)
        {
            sGroupLabel=StringUtils.SafeToString(args[1]);
            nBreadcrumbLevel=NumberUtils.SafeToInt(args[2]);
            sTitleFrame=StringUtils.SafeToString(args[3]);
            nBreadCrumbSection=NumberUtils.SafeToInt(args[4]);
        } else {
            // With only the id, label and frame title stay null and both breadcrumb values are 0.
            nBreadcrumbLevel=0;
        }

        ShowTabById(sIdGroup,sGroupLabel,nBreadcrumbLevel,sTitleFrame,nBreadCrumbSection);

        return 0;
    }

    @Override
    public void onChanged(final DataObjectHolder holder) {
        // Should never be null but we're better safe than sorry
        if (holder == null)
            return;

        try {
            // Only the fields named in the holder are refreshed, not the whole view.
            Refresh(holder.getAffectedFieldNames());
        } catch (final Exception e) {
            handleError(e);
        }
    }

    @Override
    @ScriptAllowed
    public IXoneObject getDataObject() {
        return dataObject;
    }

    @Override
    public IXoneCollection getDataCollection() {
        return dataCollection;
    }

    @Deprecated
    @Override
    public IXoneObject getCurrentXoneObject()
    {
        return getDataObject();
    }

    @ScriptAllowed
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("XOne base activity window object.");
        final IXoneObject dataObject = getDataObject();
        if (dataObject != null)
        {
            sb.append("\nData object: ");
            sb.append(dataObject.toString());
        }
        final IXoneCollection dataCollection = getDataCollection();
        if (dataCollection != null)
        {
            sb.append("\nData collection: ");
            sb.append(dataCollection.toString());
        }
        return sb.toString();
    }

    @Override
    public final void addLifecycleListener(final IActivityLifecycleListener listener) {
        if (listener == null)
            return;

        // The list is created on first use. Null and duplicate listeners are ignored.
        if (lstActivityLifecycleListeners == null)
            lstActivityLifecycleListeners = new ArrayList<>();
        else if (lstActivityLifecycleListeners.contains(listener))
            return;

        lstActivityLifecycleListeners.add(listener);
    }

    @Override
    public final void removeLifecycleListener(final IActivityLifecycleListener listener) {
        if (listener == null)
            return;

        // Removing from a list that was never created is a no-op.
        if (lstActivityLifecycleListeners != null)
            lstActivityLifecycleListeners.remove(listener);
    }

    @Override
    public <T extends View>T findControlByName(final String sName) {
        final View view = findViewById(android.R.id.content);

        // Throws when the activity has no content view yet.
        if (view == null)
            throw new NullPointerException("Error, no main view found for this activity");

        // A frame tagged "##FRAME##" plus the name takes precedence over a control tagged with the
        // plain name.
        T frame = view.findViewWithTag("##FRAME##" + sName);

        if (frame != null)
            return frame;

        return view.findViewWithTag(sName);
    }

    @Override
    public void handleError(final Throwable e)
    {
        // On Android 10 and later, a recoverable security exception is not shown as an error. The
        // system's consent screen is launched instead, and its result comes back under request
        // code 8008 with the exception's data attached. If launching it fails, the exception falls
        // through to the normal error handling below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof CustomRecoverableSecurityException) {
            final CustomRecoverableSecurityException recoverableSecurityException = (CustomRecoverableSecurityException) e;
            try {
                startIntentSenderForResult(recoverableSecurityException.getWrappedException()
                        .getUserAction()
                        .getActionIntent()
                        .getIntentSender(), 8008, recoverableSecurityException.getData(), 0, 0, 0, null);
                return;
            } catch (final IntentSender.SendIntentException sendIntentException) {
                sendIntentException.printStackTrace();
            }
        }

        // Layout errors are ignored while code is being hot-swapped.
        if (e instanceof LayoutException && xoneApp.get().isHotswappingCode())
            return;

        // The app data layer gets the first chance to consume the error. If it does, no dialog or
        // report follows.
        if (handleAppDataError(e))
            return;

        e.printStackTrace();

        // A destroyed activity cannot show a dialog, so the error goes out as a bug report
        // instead.
        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
            new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
        }
        else
        {
            // Only one error dialog is shown at a time. While it is showing, further errors
            // reaching this overload are dropped, not queued.
            if ((vErrorDialog != null) &&
                (vErrorDialog.isShowing()))
                return;

            if (Utils.isUiThread()) {
                try {
                    vErrorDialog = getErrorDialog(e);
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setTypeface(getDefaultTypeface());
                    }
                } catch (final Exception e1) {
                    e1.printStackTrace();
                    // If the dialog cannot be built or shown, the original error is sent as a bug
                    // report so it is not lost.
                    new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Checked again because the activity may have been destroyed between
                            // posting this runnable and running it.
                            if (isDestroyedCompat()) {
                                Utils.DebugLog("XOneAndroidFramework", "An exception has happened while the activity was being destroyed");
                            } else {
                                vErrorDialog = getErrorDialog(e);
                                vErrorDialog.show();
                                final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                                if (textView != null) {
                                    textView.setTypeface(getDefaultTypeface());
                                }
                            }
                        } catch (final Exception e1) {
                            e1.printStackTrace();
                            new SendBugReportTask(getApplicationContext(), e).execute(new Void[0]);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the Throwable overload, this one does not skip when an error dialog is already
     * showing. It replaces the stored dialog reference.
     */
    @Override
    public void handleError(final CharSequence sMessage) {
        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed: " + sMessage);
            return;
        }

        if (Utils.isUiThread()) {
            vErrorDialog = getErrorDialog(sMessage);
            vErrorDialog.show();
            final TextView textView = vErrorDialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    vErrorDialog = getErrorDialog(sMessage);
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setTypeface(getDefaultTypeface());
                }
            });
        }
    }

    @Override
    public void handleError(final Throwable e,
                            final DialogInterface.OnClickListener onDismissListener) {
        e.printStackTrace();

        if (isDestroyedCompat())
        {
            Utils.DebugLog("XOneAndroidFramework", "An error has happened while the activity was being destroyed");
            return;
        }

        if (Utils.isUiThread()) {
            // onDismissListener is handed to the dialog builder along with the error.
            vErrorDialog = getErrorDialogBuilder(this, e, null, onDismissListener).create();
            vErrorDialog.show();
            final TextView textView = vErrorDialog.findViewById(android.R.id.message);
            if (textView != null)
                textView.setTypeface(getDefaultTypeface());
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = getErrorDialogBuilder(XoneBaseActivity.this, e, null, onDismissListener);
                    vErrorDialog = builder.create();
                    vErrorDialog.show();
                    final TextView textView = vErrorDialog.findViewById(android.R.id.message);
                    if (textView != null)
                        textView.setTypeface(getDefaultTypeface());
                }
            });
        }
    }
}
