/*
 * Wraps an installed Android package for scripts, answering its label, description, versions, SDK
 * levels, install path, enabled state, metadata and icon. One constructor looks the package up by
 * name through the PackageManager and turns a missing package into IllegalArgumentException; the
 * other takes an ApplicationInfo and a PackageInfo that are already loaded. Each method marked
 * @ScriptAllowed becomes a JavaScript property at construction, while the interpreter path goes
 * through GetTypeInfo and a case-insensitive Invoke. Metadata is fetched on demand and cached in
 * the ApplicationInfo, and GetIcon renders the icon to a PNG file at a path the script chooses.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.BundleUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptPackageInfo extends BaseFunction implements IRuntimeObject {
    /**
     * Besides being passed to the copies made by call, it is used only to reach the application
     * object when icon target paths are resolved.
     */
    private final Context context;
    private final PackageManager packageManager;
    private final ApplicationInfo applicationInfo;
    private final PackageInfo packageInfo;
    /**
     * Only the name-based constructor sets this; the other constructor leaves it null and sets
     * packageInfo instead.
     */
    private final String sPackageName;

    public ScriptPackageInfo(Context context, PackageManager packageManager, String sPackageName) {
        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");
        if (TextUtils.isEmpty(sPackageName))
            throw new IllegalArgumentException("sPackageName == null");

        this.context = context;
        this.packageManager = packageManager;
        this.sPackageName = sPackageName;
        try {
            // Both lookups pass flag 0, so metaData is not loaded here; getMetaDataInternal
            // fetches it later when needed.
            applicationInfo = packageManager.getApplicationInfo(sPackageName, 0);
            packageInfo = packageManager.getPackageInfo(sPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked NameNotFoundException becomes an unchecked error that names the package.
            throw new IllegalArgumentException("Package " + sPackageName + " not found");
        } //try catch
        addJavascriptFunctions();
    } //ScriptPackageInfo

    public ScriptPackageInfo(Context context, PackageManager packageManager, ApplicationInfo applicationInfo, PackageInfo packageInfo) {
        if (context == null)
            throw new IllegalArgumentException("context == null");
        if (packageManager == null)
            throw new IllegalArgumentException("packageManager == null");
        if (applicationInfo == null)
            throw new IllegalArgumentException("applicationInfo == null");
        if (packageInfo == null)
            throw new IllegalArgumentException("packageInfo == null");

        this.context = context;
        this.packageManager = packageManager;
        this.applicationInfo = applicationInfo;
        this.packageInfo = packageInfo;
        // No name is kept here; getPackageName reads it from applicationInfo instead.
        this.sPackageName = null;

        addJavascriptFunctions();
    }


    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // When packageInfo is set, calling the object from JavaScript returns a new wrapper over
        // the same loaded objects, without a second package lookup.
        if (packageInfo != null)
            return new ScriptPackageInfo(context, packageManager, applicationInfo, packageInfo);
        else if (TextUtils.isEmpty(sPackageName)) {
            throw null;
        } //else if
        return new ScriptPackageInfo(context, packageManager, sPackageName);
    } //call

    /**
     * Keys are lowercased with Locale.US, matching GetTypeInfo; only GetIcon declares a parameter.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

        XoneVBSTypeInfoHolder memTemp = new XoneVBSTypeInfoHolder("GetPackageName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetLabel", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetDescription", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetIcon", RuntimeTypeInfoType.RTTI_FUNCTION);
        // Declares the single TargetPath parameter that getIcon requires.
        memTemp.AddParam("TargetPath", 1, false);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetVersionName", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetVersionCode", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetMinSdkVersion", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetPackagePath", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("GetMetaData", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("IsFramework", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("IsLive", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        memTemp = new XoneVBSTypeInfoHolder("IsEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstData.put(memTemp.getName().toLowerCase(Locale.US), memTemp);

        return lstData;
    }

    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptPackageInfo.class, ScriptAllowed.class);
    private void addJavascriptFunctions() {
        ArrayList<Method> lstScriptAllowedMethods = ScriptPackageInfo.lstScriptAllowedMethods;
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        ScriptableObject scriptLambda;
        for (Method method : lstScriptAllowedMethods)
        {
            scriptLambda = new BaseFunctionJavaMethodWrapper(this, method);
            ScriptableObject.putProperty(this, method.getName(), scriptLambda);
        } //for
    } //addJavascriptFunctions

    @Override
    public Object Invoke(String sFunction, int iLine, Object[] arguments) throws FileNotFoundException {
        // Names are folded with Locale.US, so "GetIcon" and "geticon" both reach getIcon; that
        // case alone forwards the arguments, and every other case ignores them.
        switch (sFunction.toLowerCase(Locale.US)) {
            case "getpackagename":
                return getPackageName();
            case "getlabel":
                return getLabel();
            case "getdescription":
                return getDescription();
            case "geticon":
                return getIcon(arguments);
            case "getversionname":
                return getVersionName();
            case "getversioncode":
                return getVersionCode();
            case "getminsdkversion":
                return getMinSdkVersion();
            case "getpackagepath":
                return getPackagePath();
            case "getmetadata":
                return getMetaData();
            case "isframework":
                return isFramework();
            case "islive":
                return isLive();
            case "isenabled":
                return isEnabled();
            default:
                throw new IllegalArgumentException(getName() + ": Función/método/propiedad " + sFunction + " no implementada.");
        }
    } //Invoke

    @Override
    public String getName() {
        return PackageInfo.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sFunction) {
        sFunction = sFunction.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(sFunction))
            return lstTypeInfoList.get(sFunction);
        return null;
    }

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] Parameters) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @ScriptAllowed
    public String getPackageName() {
        return applicationInfo.packageName;
    } //getPackageName

    @ScriptAllowed
    public String getLabel() {
        // A null or empty label is returned as "", so scripts get a string in both cases.
        CharSequence csLabel = applicationInfo.loadLabel(packageManager);
        if (TextUtils.isEmpty(csLabel))
            return "";
        return csLabel.toString();
    } //getLabel

    @ScriptAllowed
    public String getDescription() {
        // loadDescription returns null when the package has no description; that case becomes "".
        CharSequence csDescription = applicationInfo.loadDescription(packageManager);
        if (TextUtils.isEmpty(csDescription))
            return "";
        return csDescription.toString();
    } //getDescription

    @ScriptAllowed
    public String getIcon(Object... arguments) throws FileNotFoundException {
        final String sToSave = "GetIcon";
        // Utils checks for null arguments and for a count of 1 before arguments[0] is read.
        Utils.CheckNullParameters(sToSave, arguments);
        Utils.CheckIncorrectParamCount(sToSave, arguments, 1);

        String sTargetPath = StringUtils.SafeToString(arguments[0]);
        if (TextUtils.isEmpty(sTargetPath))
            throw new IllegalArgumentException(sToSave + "(): Empty target path argument");
        // The script's path is resolved through Utils.getFile with the app's name and execution
        // path before the icon is loaded.
        File targetFile = Utils.getFile(getApp().getAppName(), getApp().getExecutionPath(), sTargetPath, false, 1);
        Drawable icon =  applicationInfo.loadIcon(packageManager);
        // With no icon, no file is written and the script receives null.
        if (icon == null)
            return null;
        return toPngFile(icon, targetFile).getAbsolutePath();
    } //getIcon

    @ScriptAllowed
    public String getVersionName() {
        return packageInfo.versionName;
    } //getVersionName

    @ScriptAllowed
    public int getVersionCode() {
        return packageInfo.versionCode;
    } //getVersionCode

    @ScriptAllowed
    public int getMinSdkVersion() {
        // ApplicationInfo.minSdkVersion exists only from API level 24 (Android 7), so older
        // devices get an exception instead of a value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            throw new UnsupportedOperationException("getMinSdkVersion() is only available on Android >= 7.X.X");
        return applicationInfo.minSdkVersion;
    }

    @ScriptAllowed
    public String getPackagePath() {
        return applicationInfo.sourceDir;
    }

    @ScriptAllowed
    public ScriptBundleWrapper getMetaData() {
        // The wrapper receives whatever getMetaDataInternal returns, which is null when the
        // package declares no metadata.
        Bundle bundle = getMetaDataInternal();
        return new ScriptBundleWrapper(bundle);
    }

    @ScriptAllowed
    public boolean isFramework() {
        Bundle bundle = getMetaDataInternal();
        // Reads one boolean flag from the package metadata and defaults to false when the flag is
        // absent; isLive does the same with its own key.
        return BundleUtils.SafeGetBoolean(bundle, "isXOneFramework", false);
    }

    @ScriptAllowed
    public boolean isLive() {
        Bundle bundle = getMetaDataInternal();
        return BundleUtils.SafeGetBoolean(bundle, "isXOneLive", false);
    }

    @ScriptAllowed
    public int getTargetSdkVersion() {
        return applicationInfo.targetSdkVersion;
    }

    @ScriptAllowed
    public boolean isEnabled() {
        return applicationInfo.enabled;
    }


    /**
     * Writes any drawable to targetFile as a PNG and returns that same File. The quality value 100
     * has no effect, because PNG compression is lossless. The stream is closed in the finally
     * block whether compress succeeds, returns false or throws, and a false result becomes a
     * RuntimeException. Opening the stream throws FileNotFoundException when the file cannot be
     * created.
     */
    public static File toPngFile(Drawable drawable, File targetFile) throws FileNotFoundException {
        Bitmap bitmap = toBitmap(drawable);
        FileOutputStream fos = new FileOutputStream(targetFile);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos))
                throw new RuntimeException("Cannot compress drawable to PNG file");
        } finally {
            Utils.closeSafely(fos);
        } //fin finally
        return targetFile;
    } //toPngFile

    public static Bitmap toBitmap(Drawable drawable) {
        // Reuses the drawable's own bitmap when it has one, which avoids drawing it again.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        } //if

        Bitmap bitmap;
        // A drawable with no intrinsic size, such as a plain color reporting -1, gets a 1x1
        // bitmap; a 48x48 icon gets a 48x48 ARGB_8888 bitmap.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } //else

        Canvas canvas = new Canvas(bitmap);
        // Setting the bounds to the canvas size makes the drawable fill the bitmap; with its
        // default empty bounds it would draw nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    } //toBitmap

    private IXoneAndroidApp getApp() {
        // The application context must implement the app interface; otherwise this cast throws
        // ClassCastException.
        return (IXoneAndroidApp) context.getApplicationContext();
    }
    
    private Bundle getMetaDataInternal() {
        if(applicationInfo == null)
            return null;
        if (applicationInfo.metaData != null)
            return applicationInfo.metaData;

        try {
            //Si no está asociada a un appInfo, consultamos el ApplicationPackageManager para asignar el metaData
            applicationInfo.metaData = packageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA).metaData;
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that has been removed since construction shows up here as an unchecked
            // exception.
            throw ExceptionUtils.throwUnchecked(e);
        } //try catch
    }
}
