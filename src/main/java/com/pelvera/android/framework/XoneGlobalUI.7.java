package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-facing UI functions. Most of them act on the app's last edit view and do nothing, or
 * fail, when none is shown.
 */
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject {

    /**
     * The first argument is either a package name with an optional "key=value;..." extras string,
     * or an object with packageName, extras and delay in milliseconds.
     */
    @ScriptAllowed
    public static boolean launchApp(Object... params) throws PackageManager.NameNotFoundException, JSONException {
        Utils.CheckNullParameters("LaunchApp", params);
        Utils.CheckIncorrectParamRange("LaunchApp", params, 1, 2);
        Utils.DebugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

        Bundle extras = null;
        int delay = 0;
        String packageName;

        if (params[0] instanceof NativeObject) {
            final NativeObject obj = (NativeObject) params[0];
            packageName = RhinoUtils.SafeGetString(obj, "packageName", "");
            NativeObject nObj = RhinoUtils.SafeGetNativeObject(obj, "extras", null);

            if (nObj != null) {
                extras = RhinoUtils.toBundle(nObj);
            }

            delay = RhinoUtils.SafeGetInt(obj, "delay", 0);
        } else {
            packageName = StringUtils.SafeToString(params[0], "");

            if (params.length >= 2) {
                final String sExtras = StringUtils.SafeToString(params[1]);
                // Each entry must be exactly key=value, so "k1=v1;k2=v2" gives two string extras,
                // while "k1" or "k1=a=b" throws. An empty string adds no extras because the loop
                // below is skipped.
                final String[] entries = sExtras.split(";");

                if (!TextUtils.isEmpty(sExtras)) {
                    for (String s : entries) {
                        String[] parts = s.split("=");

                        if (parts.length != 2) {
                            throw new IllegalArgumentException("LaunchApp" + "(): Error parsing extra");
                        }

                        if (extras == null) {
                            extras = new Bundle();
                        }

                        extras.putString(parts[0], parts[1]);
                    }
                }
            }
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("LaunchApp" + "(): Empty package name argument");
        }

        // This returns null both for a package that is not installed and for one without a
        // launcher activity.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent == null) {
            throw new PackageManager.NameNotFoundException("LaunchApp(): Application " + packageName + " is not installed");
        }

        if (isAppInLockTaskMode()) {
            // A new task may not be started while the app is pinned
            launchIntent.setFlags(launchIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Bundle.getString returns null for a value that is not a String, so only String extras
        // are copied over as they are; any other type arrives at the target app as a null string
        // extra.
        if (extras != null) {
            for (String key : extras.keySet()) {
                launchIntent.putExtra(key, extras.getString(key));
            }
        }

        // With a positive delay the launch runs on a plain background thread after sleeping, and
        // the method has already returned true. The last edit view is read after the sleep, so it
        // may differ from the one visible at call time. Failures there are only printed.
        if (delay <= 0) {
            xoneApp app = xoneApp.get();
            FragmentActivity fragmentActivity = app.getLastEditView();

            if (fragmentActivity == null) {
                app.startActivity(launchIntent);
            } else {
                // Request code 516 is used whenever an edit view is available to receive the
                // result. Without one, the launch goes through the application and no result is
                // delivered.
                fragmentActivity.startActivityForResult(launchIntent, 516);
            }
        } else {
            final int nDelay = delay;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.MILLISECONDS.sleep(nDelay);
                        xoneApp app = xoneApp.get();
                        FragmentActivity fragmentActivity = app.getLastEditView();

                        if (fragmentActivity == null) {
                            app.startActivity(launchIntent);
                        } else {
                            fragmentActivity.startActivityForResult(launchIntent, 516);
                        }

                        Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI.launchApp(): App started with " + nDelay + " ms of delay");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }

        return true;
    }

    /**
     * When the camera permission is already granted, capture starts at once. Otherwise it starts
     * only from the grant callback of request 8003. Denial does nothing, so onCancelled is not
     * called. Photo wins if both flags are set, and nothing starts if neither is set.
     */
    private static void doStartCameraPermissionCheck(final XoneBaseActivity activity, final boolean useInternalCamera, final boolean photo, final boolean video, final int maxFileSize, final int maxFileWidth, final int maxFileHeight, final int compressQuality, final int maxDuration, final Function onSuccess, final Function onCancelled, final IXoneObject objSelf) throws Exception {
        if (PermissionManager.isPermissionGrantedFullCheck(getApp(), Manifest.permission.CAMERA)) {
            if (photo) {
                startPhotoIntent(activity, useInternalCamera, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, onSuccess, onCancelled, objSelf);
            } else if (video) {
                startVideoIntent(activity, useInternalCamera, onSuccess, onCancelled, objSelf, maxDuration);
            }
            return;
        }

        PermissionsRequestTask requestTask = new PermissionsRequestTask(true, 8003, getApp().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CAMERA) {
            @Override
            public void onPermissionsGranted(List<String> permissions) throws Exception {
                if (photo) {
                    startPhotoIntent(activity, useInternalCamera, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, onSuccess, onCancelled, objSelf);
                } else if (video) {
                    startVideoIntent(activity, useInternalCamera, onSuccess, onCancelled, objSelf, maxDuration);
                }
            }

            @Override
            public void onPermissionsDenied(List<String> permissions) {
            }
        };

        activity.requestNeededPermissions(requestTask);
    }

    /**
     * The target file, callbacks and limits are stored on the activity before launching, because
     * the result for request 508 only carries the result code. The UUID keeps each capture in its
     * own temp file.
     */
    public static void startPhotoIntent(XoneBaseActivity xoneBaseActivity, boolean useInternalCamera, int maxFileSize, int maxFileWidth, int maxFileHeight, int compressQuality, Function onSuccess, Function onCancelled, IXoneObject objSelf) throws IOException {
        final File tmpPh = Utils.getTempFolder(xoneBaseActivity);
        File photo = new File(tmpPh, "ph_" + UUID.randomUUID().toString() + ".jpg");

        xoneBaseActivity.setPhotoPath(photo);
        xoneBaseActivity.setCameraOnSuccess(onSuccess);
        xoneBaseActivity.setCameraOnCancelled(onCancelled);
        xoneBaseActivity.setCameraSelfObject(objSelf);
        xoneBaseActivity.setCameraFileMaxSize(maxFileSize);
        xoneBaseActivity.setCameraFileMaxWidth(maxFileWidth);
        xoneBaseActivity.setCameraFileMaxHeight(maxFileHeight);
        xoneBaseActivity.setCameraFileCompressQuality(compressQuality);

        Uri finalFileUri = Utils.getFileUri(getApp(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (useInternalCamera) {
            cameraIntent.setClass(getApp(), CameraActivity.class);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalFileUri);
        cameraIntent.addFlags(16777216);

        // ClipData.newRawUri needs API 16. On these releases the explicit read and write grants
        // let the camera app write to the EXTRA_OUTPUT URI.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cameraIntent.setClipData(ClipData.newRawUri("", finalFileUri));
            }

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        xoneBaseActivity.startActivityForResult(cameraIntent, 508);
    }

    /**
     * The video result returns under request code 504 and reuses the photo path slot on the
     * activity. Only the callbacks and the target file are stored.
     */
    static void startVideoIntent(XoneBaseActivity xoneBaseActivity, boolean useInternalCamera, Function onSuccess, Function onCancelled, IXoneObject objSelf, int maxDuration) throws IOException {
        File tmpPh = Utils.getTempFolder(xoneBaseActivity);
        File photo = new File(tmpPh, "vd_" + UUID.randomUUID().toString() + ".3gp");

        xoneBaseActivity.setPhotoPath(photo);
        xoneBaseActivity.setCameraOnSuccess(onSuccess);
        xoneBaseActivity.setCameraOnCancelled(onCancelled);
        xoneBaseActivity.setCameraSelfObject(objSelf);

        Uri finalFileUri = Utils.getFileUri(getApp(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (useInternalCamera) {
            cameraIntent.setClass(getApp(), CameraActivity.class);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalFileUri);
        cameraIntent.addFlags(16777216);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cameraIntent.setClipData(ClipData.newRawUri("", finalFileUri));
            }

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // EXTRA_DURATION_LIMIT is in seconds. The default of -1, or any value of 0 or less, leaves
        // the recording unlimited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && maxDuration > 0) {
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }

        xoneBaseActivity.startActivityForResult(cameraIntent, 504);
    }

    /**
     * Orientation and color may be null and are passed through as they are. The "imgbk" extra is
     * set only when a background file is given.
     */
    private static void startSignIntent(Activity activity, long interval, int maxWidth, int maxHeight, File backgroundFile, String strOrientation, String strHexColor) {
        Intent signIntent = new Intent(activity, XoneSignActivity.class);

        signIntent.setAction(Intent.ACTION_MAIN);
        signIntent.putExtra("screen-orientation", strOrientation);
        signIntent.putExtra("interval", interval);
        signIntent.putExtra("file-maxwidth", maxWidth);
        signIntent.putExtra("file-maxheight", maxHeight);

        if (backgroundFile != null) {
            signIntent.putExtra("imgbk", backgroundFile.toString());
        }

        signIntent.putExtra("stroke-color", strHexColor);

        activity.startActivityForResult(signIntent, 505);
    }

    @ScriptAllowed
    public boolean startGps(Object... params) throws Exception {
        xoneApp app = xoneApp.get();

        if (!PermissionManager.isPermissionGrantedFullCheck(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.DebugLog("XOneAndroidFramework", "ui.startGps() has been invoked but permission is not granted yet. Requesting it if possible");
            FragmentActivity fragmentActivity = app.getLastEditView();

            if (!(fragmentActivity instanceof XoneBaseActivity)) {
                Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): No edit view is visible, cannot request location permissions. Ignoring request");
                return false;
            }

            final Object[] functionParams = params;

            PermissionsRequestTask requestTask = new PermissionsRequestTask(true, 8001, app.getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.ACCESS_FINE_LOCATION) {
                @Override
                public void onPermissionsGranted(List<String> permissions) {
                    Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): Permissions granted");
                    doInternalStartGps(functionParams);
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) {
                    Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): Permissions denied");
                }
            };

            ((XoneBaseActivity) fragmentActivity).requestNeededPermissions(requestTask);
            return false;
        }

        return doInternalStartGps(params);
    }

    /**
     * There are three argument forms. With none, the default provider "" is used with 30000 ms and
     * 0 m. A single NativeObject is passed through unchanged. Otherwise the arguments are
     * provider, minTime and minDistance, and the last two fall back to 30000 and 0.
     */
    boolean doInternalStartGps(Object[] params) {
        if (params != null && params.length > 0) {
            Utils.CheckNullParameters("StartGPS", params);

            if (params.length == 1 && (params[0] instanceof NativeObject)) {
                final NativeObject obj = (NativeObject) params[0];

                xoneApp.get().startGps(obj);
                return true;
            } else {
                Utils.CheckIncorrectParamCount("StartGPS", params, 3);

                final String provProvider = StringUtils.SafeToString(params[0]);
                final long minTime = (params.length > 1) ? NumberUtils.SafeToLong(params[1]) : 30000;
                final int minDistance = (params.length > 2) ? NumberUtils.SafeToInt(params[2]) : 0;

                xoneApp.get().startGps(provProvider, minTime, minDistance);
                return true;
            }
        }

        final long minTime = 30000;
        final int minDistance = 0;

        xoneApp.get().startGps("", minTime, minDistance);
        return true;
    }

    @ScriptAllowed
    public boolean stopGps() {
        return xoneApp.get().stopGps();
    }

    @ScriptAllowed
    public boolean startGpsV1(Object... params) {
        xoneApp.get().startGpsV1Service();
        return true;
    }

    /**
     * The argument forms and defaults match doInternalStartGps, but this targets the V2 service
     * and does not check for the location permission.
     */
    @ScriptAllowed
    public boolean startGpsV2(Object... params) {
        if (params != null && params.length > 0) {
            Utils.CheckNullParameters("StartGPS", params);

            if (params.length == 1 && (params[0] instanceof NativeObject)) {
                final NativeObject obj = (NativeObject) params[0];
                xoneApp.get().startGpsV2Service(obj);
                return true;
            } else {
                Utils.CheckIncorrectParamCount("StartGPS", params, 3);

                final String provProvider = StringUtils.SafeToString(params[0]);
                final long minTime = (params.length > 1) ? NumberUtils.SafeToLong(params[1]) : 30000;
                final int minDistance = (params.length > 2) ? NumberUtils.SafeToInt(params[2]) : 0;

                xoneApp.get().startGpsV2Service(provProvider, minTime, minDistance);
                return true;
            }
        }

        final long minTime = 30000;
        final int minDistance = 0;

        xoneApp.get().startGpsV2Service("", minTime, minDistance);
        return true;
    }

    @ScriptAllowed
    public boolean stopGpsV1() {
        return xoneApp.get().stopGpsV1Service();
    }

    @ScriptAllowed
    public boolean stopGpsV2() {
        return xoneApp.get().stopGpsV2Service();
    }

    /**
     * The string form takes a property name and an optional type, with default limits: size 0,
     * width and height -1, quality 90, and no callbacks. The object form reads propName, type,
     * useInternalCamera, size, width, height, quality, maxDuration, onSuccess and onCancelled. An
     * empty type is treated as "photo".
     */
    @ScriptAllowed
    public int startCamera(Object... params) throws Exception {
        Utils.CheckNullParameters("StartCamera", params);
        Utils.CheckIncorrectParamRange("StartCamera", params, 1, 2);
        String prop, sType;
        final boolean useInternalCamera;
        final int maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration;
        final Function onSuccess, onCancelled;

        if (params[0] instanceof CharSequence) {
            prop = Utils.SafeGetParameter(params, 0, null);
            sType = Utils.SafeGetParameter(params, 1, "photo");

            if (TextUtils.isEmpty(sType)) {
                sType = "photo";
            }

            useInternalCamera = false;
            maxFileSize = 0;
            maxFileWidth = -1;
            maxFileHeight = -1;
            compressQuality = 90;
            onSuccess = null;
            onCancelled = null;
            maxDuration = -1;
        } else if (params[0] instanceof NativeObject) {
            final NativeObject obj = (NativeObject) params[0];
            prop = RhinoUtils.SafeGetString(obj, "propName", "");
            sType = RhinoUtils.SafeGetString(obj, "type", "photo");

            if (TextUtils.isEmpty(sType)) {
                sType = "photo";
            }

            useInternalCamera = RhinoUtils.SafeGetBoolean(obj, "useInternalCamera", false);
            maxFileSize = RhinoUtils.SafeGetInt(obj, "size", 0);
            maxFileWidth = RhinoUtils.SafeGetInt(obj, "width", -1);
            maxFileHeight = RhinoUtils.SafeGetInt(obj, "height", -1);
            compressQuality = RhinoUtils.SafeGetInt(obj, "quality", 90);
            maxDuration = RhinoUtils.SafeGetInt(obj, "maxDuration", -1);
            onSuccess = RhinoUtils.SafeGetFunction(obj, "onSuccess", null);
            onCancelled = RhinoUtils.SafeGetFunction(obj, "onCancelled", null);
        } else if (params[0] == null) {
            throw new IllegalArgumentException("StartCamera(): Empty parameter");
        } else {
            throw new IllegalArgumentException("StartCamera(): Unknown parameter type " + params[0].getClass().getSimpleName());
        }

        if (TextUtils.isEmpty(sType)) {
            throw new IllegalArgumentException("StartCamera" + "(): Empty type argument");
        }

        IXoneObject objSelf = getSelfObject();
        xoneApp app = xoneApp.get();
        // The edit view is cast without a type check. A missing view returns -1 before any
        // permission request or property change.
        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();

        if (activity == null) {
            return -1;
        }

        // The property is selected before capture so the result handler knows which field receives
        // the file.
        activity.setPropSelected(prop);

        switch (sType) {
            case "video":
                doStartCameraPermissionCheck(activity, useInternalCamera, false, true, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration, onSuccess, onCancelled, objSelf);
                break;
            case "photo":
                doStartCameraPermissionCheck(activity, useInternalCamera, true, false, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration, onSuccess, onCancelled, objSelf);
                break;
            case "attach":
                // Attach bypasses the camera permission check and ignores the size, quality and
                // callback options.
                activity.pickFile(activity.getDataObject(), prop, "", "false");
                break;
            default:
                throw new IllegalArgumentException("StartCamera(): Unknown type " + sType);
        }

        return 0;
    }

    @ScriptAllowed
    public static int startSignature(Object... params) throws Exception {
        Utils.CheckNullParameters("StartSignature", params);

        Utils.CheckIncorrectParamRange("StartSignature", params, 3, 6);

        xoneApp app = xoneApp.get();
        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();

        if (activity == null) {
            throw new IllegalStateException("StartSignature" + "(): Error, lastEditView == null");
        }

        String prop = StringUtils.SafeToString(params[0]);
        int maxWidth = NumberUtils.SafeToInt(params[1]);
        int maxHeight = NumberUtils.SafeToInt(params[2]);
        File file = null;

        if (params.length >= 4) {
            String path = StringUtils.SafeToString(params[3]);

            if (!TextUtils.isEmpty(path)) {
                // The path is looked up across the app directories. A null result means it could
                // not be resolved, while an empty path simply means no background image.
                String absPathFile = Utils.getPathFromAllDirectories(app.getAppName(), app.getExecutionPath(), path);

                if (absPathFile == null) {
                    throw new IllegalArgumentException("StartSignature" + "(): Empty file path");
                }

                file = new File(absPathFile);
            }
        }

        String strOrientation = params.length >= 5 ? StringUtils.SafeToString(params[4]) : null;
        String strHexColor = params.length >= 6 ? StringUtils.SafeToString(params[5]) : null;
        IXoneObject objData = activity.getDataObject();

        if (objData == null) {
            throw new IllegalStateException("StartSignature" + "(): Error, dataObject == null");
        }

        // The target property must exist on the edit view's data object before the signature
        // screen opens.
        if (!objData.FieldExists(prop)) {
            throw new IllegalArgumentException("StartSignature(): Error, property " + prop + " does not exist");
        }

        activity.setPropSelected(prop);

        // The interval is fixed at 120000 and is forwarded as the "interval" extra.
        startSignIntent(activity, 120000, maxWidth, maxHeight, file, strOrientation, strHexColor);
        return 0;
    }

    @ScriptAllowed
    public int captureImage(Object... params) throws Exception {
        Utils.CheckNullParameters("CaptureImage", params);
        Utils.CheckIncorrectParamRange("CaptureImage", params, 1, 2);

        String prop = StringUtils.SafeToString(params[0]);
        String options = params.length > 1 ? StringUtils.SafeToString(params[1]) : "";

        // The edit view is cast without a type check, and a missing one throws instead of
        // returning -1.
        XoneBaseActivity fragmentActivity = (XoneBaseActivity) getApp().getLastEditView();

        if (fragmentActivity == null) {
            throw new NullPointerException("No active edit view found");
        }

        fragmentActivity.captureImage(prop, options);
        return 0;
    }

    @ScriptAllowed
    public boolean refresh(Object... params) {
        xoneApp app = xoneApp.get();

        // In FullAuto mode nothing is refreshed and the result is still true.
        if (app.getRefreshMode() == RefreshMode.FullAuto) {
            return true;
        }

        IXoneActivity activity = (IXoneActivity) app.getLastEditView();

        if (activity == null) {
            Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }

        final LinkedHashSet<String> props = new LinkedHashSet<>();

        // A single argument is split on commas, so "a, b" yields two names. With several arguments
        // each one is a single name. The LinkedHashSet drops duplicates and keeps the first order.
        // With no arguments an empty set is passed.
        if (params != null && params.length > 0) {
            if (params.length == 1) {
                final String stringParams = StringUtils.SafeToString(params[0]);
                final String[] split = stringParams.split(",");

                for (String s : split) {
                    props.add(cleanScriptStringValue(s));
                }
            } else {
                for (final Object param : params) {
                    props.add(cleanScriptStringValue(StringUtils.SafeToString(param)));
                }
            }
        }

        activity.setRefreshChildren(true);
        activity.Refresh(props);
        return true;
    }

    @ScriptAllowed
    public boolean refreshAll(Object... params) {
        IXoneActivity activity = (IXoneActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }

        // Unlike refresh(), this ignores the refresh mode. With no arguments it passes null to
        // Refresh and returns false.
        if (params != null && params.length != 0) {
            final LinkedHashSet<String> props = new LinkedHashSet<>();

            if (params.length == 1) {
                final String stringParams = StringUtils.SafeToString(params[0]);
                final String[] split = stringParams.split(",");

                for (String s : split) {
                    props.add(cleanScriptStringValue(s));
                }
            } else {
                for (final Object param : params) {
                    props.add(cleanScriptStringValue(StringUtils.SafeToString(param)));
                }
            }

            activity.setRefreshChildren(true);
            activity.Refresh(props);
            return true;
        }

        // Children are not flagged for refresh on this path.
        activity.Refresh(null);
        return false;
    }

    /**
     * Returns -1 when no edit view is available; otherwise the activity's own result.
     */
    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            return -1;
        }

        return activity.refreshValue(params);
    }

    /**
     * Returns -1 when no edit view is available; otherwise the activity's own result.
     */
    @ScriptAllowed
    public int setSelection(Object... params) {
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            return -1;
        }

        return activity.setSelection(params);
    }

    @ScriptAllowed
    public int openEditView(Object... params) throws Exception {
        Utils.CheckNullParameters("OpenEditView", params);
        Utils.CheckIncorrectParamCount("OpenEditView", params, 1);
        IXoneObject obj;

        // A string names a collection, and a new object is created and added to that collection
        // before it is edited. An IXoneObject is edited as it is.
        if (params[0] instanceof CharSequence) {
            final String sCollection = params[0].toString();
            final IXoneCollection collection = getAppData().GetCollection(sCollection);

            obj = collection.CreateObject();
            collection.AddItem(obj);
        } else if (params[0] instanceof IXoneObject) {
            obj = (IXoneObject) params[0];
        } else {
            throw new IllegalArgumentException("OpenEditView" + "(): Unknown parameter type");
        }

        // Editing goes through the last edit view when there is one. Otherwise it goes through the
        // main entry, and the method throws if neither exists.
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity != null) {
            activity.editCustomObject(obj);
        } else {
            mainEntry entry = xoneApp.get().getMainEntry();

            if (entry == null) {
                throw new NullPointerException("OpenEditView" + "(): Cannot find activity");
            }

            entry.editCustomObject(obj);
        }

        return 0;
    }

}
