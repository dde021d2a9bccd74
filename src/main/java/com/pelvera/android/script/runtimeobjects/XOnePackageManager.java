/*
 * Exposes Android package-manager operations to scripts. These cover looking up and listing
 * installed packages, checking an APK file and then launching its installation, listing running
 * apps, and checking install and suspension state. Scripts reach the same public methods by two
 * routes: the runtime calls Invoke with a function name, which is matched case-insensitively, and
 * JavaScript callers use properties that the constructor adds for each @ScriptAllowed method. A
 * static table, keyed by lowercase name, describes each function's parameters for GetTypeInfo.
 * installPackage rejects test-only APKs, downgrades and signature mismatches before it hands the
 * file to an installation intent.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.script.data.ValueMethodWrapper;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

/**
 * Instances are also Rhino functions: calling one from JavaScript ignores its arguments and
 * returns a new instance bound to the same application context.
 */
@ScriptAllowed
public class XOnePackageManager extends BaseFunction implements IRuntimeObject {
    /**
     * Always the application context, since the constructor normalises it; getApp casts this same
     * object to IXoneAndroidApp.
     */
    private final Context context;
    private final PackageManager packageManager;
    /**
     * Built once when the class loads and keyed by the lowercased function name, so
     * GetTypeInfo("GETPACKAGEINFO") and GetTypeInfo("GetPackageInfo") find the same entry.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    /**
     * Read once by reflection and shared by every instance; addJavascriptFunctions turns each
     * entry into a JavaScript property.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOnePackageManager.class,
            ScriptAllowed.class);

    @Override
    public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new XOnePackageManager(context, null);
    }

    public XOnePackageManager(final Context context,
                              final IXoneApp app) {
        // The passed context may be an activity, but only its application context is kept, so
        // getApp's cast depends on the Application class implementing IXoneAndroidApp.
        this.context = context.getApplicationContext();
        this.packageManager = this.context.getPackageManager();
        // Runs last because each wrapper binds this instance, so the fields must already be
        // assigned.
        addJavascriptFunctions();
    }

    /**
     * Eight functions are registered. Four take no parameters, three declare one parameter with a
     * false final flag, and IsAppSuspended declares PackageName with a true final flag; its
     * implementation accepts zero or one argument.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        final Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();

        final XoneVBSTypeInfoHolder infoGetPackageInfo = new XoneVBSTypeInfoHolder("GetPackageInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
        infoGetPackageInfo.AddParam("PackageName", 1, false);
        lst.put(infoGetPackageInfo.getName().toLowerCase(Locale.US), infoGetPackageInfo);

        final XoneVBSTypeInfoHolder infoGetInstalledPackages = new XoneVBSTypeInfoHolder("GetInstalledPackages", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(infoGetInstalledPackages.getName().toLowerCase(Locale.US), infoGetInstalledPackages);

        final XoneVBSTypeInfoHolder infoGetInstalledPackageNames = new XoneVBSTypeInfoHolder("GetInstalledPackageNames", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(infoGetInstalledPackageNames.getName().toLowerCase(Locale.US), infoGetInstalledPackageNames);

        final XoneVBSTypeInfoHolder infoInstallPackage = new XoneVBSTypeInfoHolder("InstallPackage", RuntimeTypeInfoType.RTTI_FUNCTION);
        infoInstallPackage.AddParam("PackagePath", 1, false);
        lst.put(infoInstallPackage.getName().toLowerCase(Locale.US), infoInstallPackage);

        final XoneVBSTypeInfoHolder infoGetRunningApps = new XoneVBSTypeInfoHolder("GetRunningApps", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(infoGetRunningApps.getName().toLowerCase(Locale.US), infoGetRunningApps);

        final XoneVBSTypeInfoHolder infoIsPackageInstallPermissionGranted = new XoneVBSTypeInfoHolder("IsPackageInstallPermissionGranted", RuntimeTypeInfoType.RTTI_FUNCTION);
        lst.put(infoIsPackageInstallPermissionGranted.getName().toLowerCase(Locale.US), infoIsPackageInstallPermissionGranted);

        final XoneVBSTypeInfoHolder infoIsAppSuspended = new XoneVBSTypeInfoHolder("IsAppSuspended", RuntimeTypeInfoType.RTTI_FUNCTION);
        infoIsAppSuspended.AddParam("PackageName", 1, true);
        lst.put(infoIsAppSuspended.getName().toLowerCase(Locale.US), infoIsAppSuspended);

        final XoneVBSTypeInfoHolder infoGetChecksum = new XoneVBSTypeInfoHolder("GetChecksum", RuntimeTypeInfoType.RTTI_FUNCTION);
        infoGetChecksum.AddParam("PackageName", 1, false);
        lst.put(infoGetChecksum.getName().toLowerCase(Locale.US), infoGetChecksum);

        return lst;
    }

    /**
     * Each property is named after the Java method exactly, for example "getPackageInfo", so
     * JavaScript names are case-sensitive while Invoke names are not.
     */
    private void addJavascriptFunctions() {
        if (lstScriptAllowedMethods.size() <= 0)
            return;

        for(Method m : lstScriptAllowedMethods) {
            ScriptableObject.putProperty(this,
                    m.getName(),
                    new BaseFunctionJavaMethodWrapper(this, m));
        }
    }

    /**
     * Throws ClassCastException if the application object does not implement IXoneAndroidApp;
     * installPackage and getActivityManager both depend on this cast.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) context.getApplicationContext();
    }

    @Override
    public Object Invoke(String name, int version, Object[] args) throws Exception {
        // Lowercasing with Locale.US keeps matching stable on devices whose default locale changes
        // case rules. The version argument is ignored, and methods that take no parameters ignore
        // args.
        switch(name.toLowerCase(Locale.US)) {
            case "getpackageinfo":
                return getPackageInfo(args);
            case "getinstalledpackages":
                return getInstalledPackages();
            case "getinstalledpackagenames":
                return getInstalledPackageNames();
            case "installpackage":
                return installPackage(args);
            case "getrunningapps":
                return getRunningApps();
            case "ispackageinstallpermissiongranted":
                return isPackageInstallPermissionGranted();
            case "isappsuspended":
                return isAppSuspended(args);
            case "getchecksum":
                return getChecksum(args);
        }

        // Unknown names end here, for example "PackageManager: Function/method/property Foo not
        // implemented."
        throw new IllegalArgumentException(this.getName() + ": Function/method/property " + name + " not implemented.");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String name) {
        final String key = name.toLowerCase(Locale.US);
        // Unknown names return null rather than throwing, so callers must handle a missing entry.
        return lstTypeInfoList.containsKey(key) ? lstTypeInfoList.get(key) : null;
    }

    @Override
    public IRuntimeScope getScope() {
        // Has no scope of its own.
        return null;
    }

    @ScriptAllowed
    public ScriptPackageInfo getPackageInfo(final Object ... args) {
        // After the argument checks, the first argument is converted to the package name string;
        // any lookup work happens inside ScriptPackageInfo.
        Utils.CheckNullParameters("GetPackageInfo", args);
        Utils.CheckIncorrectParamCount("GetPackageInfo", args, 1);
        final String packageName = StringUtils.SafeToString(args[0]);
        return new ScriptPackageInfo(context, packageManager, packageName);
    }

    @ScriptAllowed
    public NativeArray getInstalledPackages() throws PackageManager.NameNotFoundException {
        // Flags 0 request only the basic PackageInfo fields; the ApplicationInfo for each package
        // is then fetched by a second lookup.
        final List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        final Object[] lstPacks = new Object[packs.size()];
        for (int i = 0; i < lstPacks.length; ++i) {
            final PackageInfo pi = packs.get(i);
            // If a package is uninstalled between the listing and this call, NameNotFoundException
            // escapes and the whole call fails instead of skipping that entry.
            final ApplicationInfo ai = packageManager.getApplicationInfo(pi.packageName, 0);
            lstPacks[i] = new ScriptPackageInfo(context, packageManager, ai, pi);
        }
        return new NativeArray(lstPacks);
    }

    @ScriptAllowed
    public NativeArray getInstalledPackageNames() {
        // Lists names in the same order as getInstalledPackages but skips the per-package
        // ApplicationInfo lookup, so it cannot throw NameNotFoundException.
        final List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        final Object[] result = new Object[packageList.size()];
        for (int i = 0; i < result.length; ++i) {
            final PackageInfo pi = packageList.get(i);
            result[i] = pi.packageName;
        }

        return new NativeArray(result);
    }

    @ScriptAllowed
    public Object installPackage(final Object ... args) throws IOException {
        Utils.CheckNullParameters("InstallPackage", args);
        Utils.CheckIncorrectParamCount("InstallPackage", args, 1);

        // A null or empty path skips every check and ends at the "Empty package path" exception at
        // the bottom.
        final String inputPackagePath = StringUtils.SafeToString(args[0], null);
        if (!TextUtils.isEmpty(inputPackagePath)) {
            final IXoneAndroidApp app = getApp();
            // The script path is resolved against the app name and its execution path, so relative
            // script paths can point at files inside the app's directories.
            final File myFileObj = Utils.getFileFromAllDirectories(app.getAppName(),
                    app.getExecutionPath(),
                    inputPackagePath);

            // The checks run from coarse to fine, so the message names the first problem in this
            // order: missing path, then not a regular file, then unreadable, then zero length.
            if(!myFileObj.exists()) {
                throw new FileNotFoundException("InstallPackage(): APK file " + myFileObj.getAbsolutePath() + " does not exist");
            }

            if(!myFileObj.isFile()) {
                throw new FileNotFoundException("InstallPackage(): Path " + myFileObj.getAbsolutePath() + " is not an APK file");
            }

            if(!myFileObj.canRead()) {
                throw new IOException("InstallPackage(): Insufficient permissions, APK file " + myFileObj.getAbsolutePath() + " is not readable");
            }

            final long myFileSize = myFileObj.length();
            if(myFileSize <= 0) {
                throw new IOException("InstallPackage(): Invalid file size " + Long.toString(myFileSize) + " for APK file " + myFileObj.getAbsolutePath());
            }

            // File looks good, we are trying to get APK package info
            PackageInfo readPackageInfo = packageManager.getPackageArchiveInfo(myFileObj.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);

            // On API 21 the archive is read again without GET_SIGNATURES. A package read this way
            // has null signatures, which is why the signature check below is skipped in that case.
            if(readPackageInfo == null) {
                // Workaround for Android API level 21 (Lollipop)
                if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
                    readPackageInfo = packageManager.getPackageArchiveInfo(myFileObj.getAbsolutePath(),
                            0);

                    if(readPackageInfo == null) {
                        throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + myFileObj.getAbsolutePath());
                    }
                } else {
                    throw new IllegalArgumentException("InstallPackage(): Cannot obtain package info for APK file " + myFileObj.getAbsolutePath());
                }
            }

            // Got valid package info, checking if app is in testing mode (non installable)
            // If the APK has been built in testing mode, we must stop installation
            if((readPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0) {
                throw new IllegalArgumentException("InstallPackage(): APK has been built with testOnly flag, cannot continue installation");
            }

            // Stays null when the package is not installed, so the downgrade and signature checks
            // are skipped for a first installation.
            PackageInfo currentInstalledPackage = null;
            try {
                // Fetching the current installed signatures for the current APK
                currentInstalledPackage = packageManager.getPackageInfo(readPackageInfo.packageName,
                        PackageManager.GET_SIGNATURES);
            } catch (PackageManager.NameNotFoundException nnfe) {
                // App is not installed, the signature check can be skipped
                nnfe.printStackTrace();
            }

            // App is installed, we are checking if APK has the same signatures and it's not a downgrade
            if(currentInstalledPackage != null) {
                // Equal version codes pass, so reinstalling the same build is allowed; for
                // example, installed 12 and APK 11 throws, while 12 and 12 continues.
                if(currentInstalledPackage.versionCode > readPackageInfo.versionCode) {
                    throw new IllegalArgumentException("InstallPackage(): APK version code is lower than installed APK, cannot continue installation");
                }

                // The check is skipped only on API 21 when the archive carries no signatures. On
                // every other level, a null signatures array reaches doApkSecuritySignatureCheck
                // and throws there.
                if(android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.LOLLIPOP ||
                   readPackageInfo.signatures != null) {
                    doApkSecuritySignatureCheck(currentInstalledPackage, readPackageInfo);
                }
            }

            // Installation is handed off only after all checks have passed; any earlier exception
            // means no intent is launched.
            Utils.launchInstallationIntent(context, myFileObj);
            return null;
        }

        throw new IllegalArgumentException("InstallPackage(): Empty package path");
    }

    @ScriptAllowed
    public NativeArray getRunningApps() {
        // API 22 and above use usage statistics, which need the usage-access grant; API 21 and
        // below read running processes directly from ActivityManager.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            return getRunningAppsPostLollipop();
        } else {
            return getRunningAppsLollipop();
        }
    }

    @ScriptAllowed
    public boolean isPackageInstallPermissionGranted() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // On APIs < 26, the permission to install other apps is always true
            return true;
        }

        // On API >= 26, the permission to install other apps has to be checked
        return packageManager.canRequestPackageInstalls();
    }

    @ScriptAllowed
    public boolean isAppSuspended(final Object ... args) {
        // The argument-count check runs before the API-level check, so a wrong count fails on
        // every Android version.
        Utils.CheckIncorrectParamRange("IsAppSuspended", args, 0, 1);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            // This is available only for API levels >= 28 (Android 9), on lower levels applications cannot be
            // suspended
            return false;
        }

        // With no argument, only this app's own package is checked, which needs only API 28.
        if(args == null || args.length <= 0) {
            // Check if the current package is suspended or not
            return packageManager.isPackageSuspended();
        }

        // Checking another package needs API 29; for example, on API 28
        // IsAppSuspended("com.example") throws, while IsAppSuspended() returns a result.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            throw new UnsupportedOperationException("IsAppSuspended(): Cannot check if an app is suspended on API levels below 29 (Android 10)");
        }

        final String packageName = StringUtils.SafeToString(args[0], null);
        // An unknown package name is caught and reported as not suspended (false) rather than as
        // an error.
        try {
            return packageManager.isPackageSuspended(packageName);
        } catch(PackageManager.NameNotFoundException ignored) { }

        return false;
    }

    @ScriptAllowed
    public boolean getChecksum(final Object ... args) {
        // The count check comes before the API-level check, so a wrong argument count is reported
        // first on every version.
        Utils.CheckIncorrectParamCount("GetChecksum", args, 1);

        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
            throw new UnsupportedOperationException("GetChecksum(): Cannot get app checksums on API levels below 31 (Android 12)");
        }

        throw new UnsupportedOperationException();
    }

    private void requestUsageStatsPermission() {
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // The settings screen opens for this app's own package name.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // The flag is needed because the context is the application context and not an activity;
        // starting an activity without it from such a context throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, including MODE_DEFAULT, returns false,
     * and the caller then opens the settings screen.
     */
    private boolean isUsageStatsPermissionGranted() {
        // At this point, we need the PACKAGE_USAGE_STATS permission to read
        // the running processes, so we have to check it and request it
        // if not allowed
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        final Object objectAppOps = context.getSystemService(Context.APP_OPS_SERVICE);
        if(!(objectAppOps instanceof AppOpsManager)) {
            // ERROR
            throw new IllegalStateException("Cannot obtain AppOpsManager service instance");
        }

        final AppOpsManager appOpsManager = (AppOpsManager) objectAppOps;
        final int appMode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                applicationInfo.uid,
                applicationInfo.packageName);
        // The check uses this app's own uid and package name, so it reflects only this app's
        // grant.
        return (appMode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Without the grant, this opens the usage-access settings and returns an empty array, so a
     * script must call again after the user grants access to get data.
     */
    private NativeArray getRunningAppsPostLollipop() {
        // APIs > 21 have restricted access to running processes, some
        // workarounds are required
        if (!isUsageStatsPermissionGranted()) {
            // At this point, we need the PACKAGE_USAGE_STATS permission to read
            // the running processes, so we have to check it and request it
            // if not allowed
            requestUsageStatsPermission();

            // Returning empty array
            return new NativeArray(0L);
        } else {
            // We have the permission, so we can now get the running processes by
            // filling an UsageStatsManager object
            final Object objInternal = context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (objInternal == null) {
                // Failing fast keeps the unchecked cast below from being applied to null.
                throw new IllegalArgumentException("Cannot obtain UsageStatsManager service instance");
            }

            final UsageStatsManager usageStatsManager = (UsageStatsManager)objInternal;
            final long endTime = System.currentTimeMillis();
            // The query window is the 50,000 ms ending now; the entries are UsageStats records for
            // that window, not live process data.
            final long beginTime = (endTime - 50000); // 50 seconds ago
            final List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    beginTime,
                    endTime);

            // The array length is set up front, and elements are stored by index in the same order
            // as the stats list.
            final NativeArray nativeAppList = new NativeArray(stats.size());
            for(int i = 0; i < stats.size(); ++i) {
                final UsageStats info = stats.get(i);
                final NativeObject jsaInfo = new NativeObject();

                // Populate methods
                ScriptableObject.putProperty(jsaInfo, "getPackageName", new ValueMethodWrapper(info.getPackageName()));
                // Placeholder values ("" importance, uid and pid 0) give each entry the same four
                // getters as the API 21 path, so scripts can read either result the same way.
                ScriptableObject.putProperty(jsaInfo, "getImportance", new ValueMethodWrapper(""));
                ScriptableObject.putProperty(jsaInfo, "getUid", new ValueMethodWrapper(0));
                ScriptableObject.putProperty(jsaInfo, "getPid", new ValueMethodWrapper(0));

                // Appending the method to the array
                ScriptableObject.putProperty(nativeAppList, i, jsaInfo);
            }

            return nativeAppList;
        }
    }

    private NativeArray getRunningAppsLollipop() {
        // Used only on API 21 and below, where getRunningAppProcesses still lists other apps'
        // processes.
        final ActivityManager am = getActivityManager();

        final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

        final NativeArray nativeAppList = new NativeArray(list.size());
        for(int i = 0; i < list.size(); ++i) {
            final ActivityManager.RunningAppProcessInfo info = list.get(i);
            final NativeObject jsaInfo = new NativeObject();

            // Populate methods
            ScriptableObject.putProperty(jsaInfo, "getPackageName", new ValueMethodWrapper(info.processName));
            ScriptableObject.putProperty(jsaInfo, "getImportance", new ValueMethodWrapper(toImportanceString(info)));
            ScriptableObject.putProperty(jsaInfo, "getUid", new ValueMethodWrapper(info.uid));
            ScriptableObject.putProperty(jsaInfo, "getPid", new ValueMethodWrapper(info.pid));

            // Appending the method to the array
            ScriptableObject.putProperty(nativeAppList, i, jsaInfo);
        }

        return nativeAppList;
    }

    @Override
    public String getName() {
        // Also used as the prefix of Invoke's not-implemented message.
        return "PackageManager";
    }

    private static String toImportanceString(final ActivityManager.RunningAppProcessInfo info) {
        // Known importance constants map to lowercase labels; any other value falls through to its
        // decimal string, so getImportance always returns text.
        switch (info.importance) {
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                return "foreground";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE:
                return "foreground_service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING:
                return "top_sleeping";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                return "visible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
                return "perceptible";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CANT_SAVE_STATE:
                return "cant_save_state";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                return "service";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED:
                return "cached";
            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                return "gone";
            default:
                return String.valueOf(info.importance);
        }
    }

    private ActivityManager getActivityManager() {
        final IXoneAndroidApp activity = getApp();

        // The instanceof test also rejects null, so a missing service gives IllegalStateException
        // instead of a later NullPointerException.
        final Object activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE);
        if(!(activityManager instanceof ActivityManager)) {
            // ERROR
            throw new IllegalStateException("Cannot obtain ActivityManager service instance");
        }

        return (ActivityManager)activityManager;
    }

    /**
     * The APK may carry extra signatures but must contain every installed one. For example,
     * installed {A} with APK {A,B} passes, while installed {A,B} with APK {A} fails on B. An empty
     * or null array on either side throws first.
     */
    private static void doApkSecuritySignatureCheck(final PackageInfo currentInstalledPackage,
                                                    final PackageInfo readPackageInfo) {
        final Signature[] currentInstalledPackageSignatures = currentInstalledPackage.signatures;
        final Signature[] readPackageInfoSignatures = readPackageInfo.signatures;

        if (currentInstalledPackageSignatures == null || currentInstalledPackageSignatures.length <= 0) {
            throw new SignatureException("Error, no signatures found on legit APK");
        }

        if (readPackageInfoSignatures == null || readPackageInfoSignatures.length <= 0) {
            throw new SignatureException("Error, no signatures found on package to be checked");
        }

        // Every installed signature must be present in the package to be installed
        for (final Signature currentIndexSignature : currentInstalledPackageSignatures) {
            boolean currentSignatureFound = false;

            for (final Signature identIdxSignature : readPackageInfoSignatures) {
                // Signature.equals compares the signature bytes, so two separate objects holding
                // the same certificate still match.
                if (currentIndexSignature.equals(identIdxSignature)) {
                    // OK
                    currentSignatureFound = true;
                    break;
                }
            }

            if (!currentSignatureFound) {
                throw new SignatureException("APK signature does not match, cannot continue installation");
            }
        }
    }

    @Override
    public Object GetPropertyManager(String name, Object[] args) throws XoneScriptException {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        // Has no default method.
        return null;
    }
}
