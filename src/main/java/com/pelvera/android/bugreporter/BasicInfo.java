/*
 * Gathers application and device details for bug reports and renders them either as a JSON object
 * or as a readable text block. The context constructor reads the package info, installer, watch
 * flag, phone count, a DeviceIdInfo and the app name once, and keeps them in final fields. Build
 * values are read fresh each time toJson or toString runs. The no-argument constructor leaves
 * every captured field null, false or zero, so its output has defaults there and real values only
 * for the Build fields. Both renderers follow the same order of entries and the same API-level
 * checks.
 */
package com.pelvera.android.bugreporter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.BundleUtils;

public class BasicInfo {

    private final ApplicationInfo appInfo;
    private final PackageInfo packageInfo;
    private final String sInstallerPackageName;
    private final boolean bIsWatchDevice;
    private final DeviceIdInfo deviceIdInfo;
    private final int nPhoneCount;
    private final String sAppName;

    /**
     * Empty instance with every captured field null, false or zero; toString then reports
     * application info as unobtainable and the installer as None.
     */
    public BasicInfo() {
        this.appInfo = null;
        this.packageInfo = null;
        this.sInstallerPackageName = null;
        this.bIsWatchDevice = false;
        this.deviceIdInfo = null;
        this.nPhoneCount = 0;
        this.sAppName = null;
    }

    /**
     * Every lookup runs against the application context, so the captured data does not depend on
     * which activity or service was passed in. The argument must not be null, because
     * getApplicationContext is called on it directly.
     */
    public BasicInfo(Context context) {
        Context appContext = context.getApplicationContext();
        this.appInfo = getApplicationInfo(appContext);
        this.packageInfo = getPackageInfo(appContext);
        this.sInstallerPackageName = getInstallerPackage(appContext);
        this.bIsWatchDevice = Utils.isWatchDevice(appContext);
        this.deviceIdInfo = new DeviceIdInfo(appContext);
        this.nPhoneCount = Utils.getPhoneCount(appContext);
        this.sAppName = getAppName(appContext);
    }

    /**
     * Only an application object implementing IXoneAndroidApp can supply a name; otherwise, or
     * when that name is empty, the result is the empty string, which both renderers treat as
     * absent.
     */
    private String getAppName(Context context) {
        if (context instanceof IXoneAndroidApp) {
            String appName = ((IXoneAndroidApp) context).getAppName();
            if (!TextUtils.isEmpty(appName))
                return appName;
        }

        return "";
    }

    /**
     * Requests this package's info with GET_META_DATA so that metaData is filled for the
     * isXOneFramework and isXOneLive flags read later. Any failure returns null, and the renderers
     * then skip the application section.
     */
    private ApplicationInfo getApplicationInfo(Context appContext) {
        if (appContext == null)
            return null;

        Context context = appContext.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return null;

        try {
            return packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Flags of 0 request the basic PackageInfo, which is enough for the version, shared user id
     * and install times; a missing package yields null.
     */
    private PackageInfo getPackageInfo(Context appContext) {
        if (appContext == null)
            return null;

        Context context = appContext.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return null;

        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getInstallerPackageName throws IllegalArgumentException for an unknown package. That case,
     * like a null context or package manager, yields null, which the text output shows as None.
     */
    private String getInstallerPackage(Context appContext) {
        if (appContext == null)
            return null;

        Context context = appContext.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return null;

        try {
            return packageManager.getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Optional keys are added only when their source exists or the API level allows it, so
     * consumers must treat them as possibly absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (appInfo != null) {

            // Unlike most empty values, an empty package name is written as an empty string, so
            // the key is present whenever appInfo is.
            if (!TextUtils.isEmpty(appInfo.packageName)) {
                json.put("packageName", appInfo.packageName);
            } else
                json.put("packageName", "");

            // The minSdkVersion field exists on ApplicationInfo only from API 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                json.put("minSdkVersion", appInfo.minSdkVersion);

            json.put("targetSdkVersion", appInfo.targetSdkVersion);
            // Absent flags fall back to the default of false passed here.
            json.put("isXOneFramework", BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false));
            json.put("isXOneLive", BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneLive", false));
        }

        if (packageInfo != null) {
            if (!TextUtils.isEmpty(packageInfo.sharedUserId))
                json.put("sharedUserId", packageInfo.sharedUserId);

            json.put("versionCode", packageInfo.versionCode);
            json.put("versionName", packageInfo.versionName);

            // Install and update times exist from API 9; a value of 0 or less counts as unknown
            // and is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (packageInfo.firstInstallTime > 0)
                    json.put("installationDate", new Date(packageInfo.firstInstallTime).toString());

                if (packageInfo.lastUpdateTime > 0)
                    json.put("lastUpdateTime", new Date(packageInfo.lastUpdateTime).toString());
            }
        }

        // A null installer name makes JSONObject.put remove the key, so the key is absent rather
        // than null.
        json.put("installerPackageName", this.sInstallerPackageName);
        json.put("isWatchDevice", this.bIsWatchDevice);
        json.put("androidVersion", Build.VERSION.RELEASE);
        json.put("apiLevel", Build.VERSION.SDK_INT);
        json.put("codeName", Build.VERSION.CODENAME);
        json.put("incremental", Build.VERSION.INCREMENTAL);

        // BASE_OS, SECURITY_PATCH and PREVIEW_SDK_INT exist only from API 23 (M). PREVIEW_SDK_INT
        // is 0 on release builds, so any other value marks a preview build and is also written as
        // betaApiLevel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS))
                json.put("baseOs", Build.VERSION.BASE_OS);

            json.put("securityPatchLevel", Build.VERSION.SECURITY_PATCH);

            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                json.put("isBetaOrPreviewAndroidVersion", false);
            } else {
                json.put("isBetaOrPreviewAndroidVersion", true);
                json.put("betaApiLevel", Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        // Nested as its own object; only the no-argument constructor leaves it null.
        if (deviceIdInfo != null)
            json.put("deviceIdInfo", deviceIdInfo.toJson());

        json.put("phoneCount", nPhoneCount);

        // Empty Build strings are replaced by Unknown, so these four keys are always present.
        if (!TextUtils.isEmpty(Build.DEVICE))
            json.put("deviceCodename", Build.DEVICE);
        else
            json.put("deviceCodename", "Unknown");

        if (!TextUtils.isEmpty(Build.MANUFACTURER))
            json.put("manufacturer", Build.MANUFACTURER);
        else
            json.put("manufacturer", "Unknown");

        if (!TextUtils.isEmpty(Build.MODEL))
            json.put("model", Build.MODEL);
        else
            json.put("model", "Unknown");

        if (!TextUtils.isEmpty(Build.BRAND))
            json.put("brand", Build.BRAND);
        else
            json.put("brand", "Unknown");

        JSONArray array = new JSONArray();

        // From API 21, SUPPORTED_ABIS lists every ABI; empty entries are skipped, and a null or
        // empty array yields a single Unknown. Older levels fall back to CPU_ABI and, above API 8,
        // to CPU_ABI2, each only if non-empty, so the array can be empty there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    if (TextUtils.isEmpty(abi))
                        continue;

                    array.put(abi);
                }
            } else
                array.put("Unknown");
        } else {
            if (!TextUtils.isEmpty(Build.CPU_ABI))
                array.put(Build.CPU_ABI);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !TextUtils.isEmpty(Build.CPU_ABI2))
                array.put(Build.CPU_ABI2);
        }

        json.put("cpuAbis", array);

        if (!TextUtils.isEmpty(sAppName))
            json.put("appName", sAppName);

        return json;
    }

    /**
     * Renders the same facts as toJson as labelled lines, each starting with a newline after the
     * header. Where toJson omits missing application info, shared user id or installer, this
     * method writes placeholder text instead.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("----------- DEVICE INFO -----------");

        if (appInfo != null) {

            if (!TextUtils.isEmpty(appInfo.packageName)) {
                builder.append("\nPackage name: ");
                builder.append(appInfo.packageName);
            } else
                builder.append("\nCannot obtain package name.");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.append("\nMinimum SDK version: ");
                builder.append(appInfo.minSdkVersion);
            }

            builder.append("\nTarget SDK version: ");
            builder.append(appInfo.targetSdkVersion);

            builder.append("\nContains XOneFramework: ");
            builder.append(BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneFramework", false));

            builder.append("\nContains XOneLive: ");
            builder.append(BundleUtils.SafeGetBoolean(appInfo.metaData, "isXOneLive", false));

        } else
            builder.append("\nCannot obtain application info.");

        if (packageInfo != null) {

            builder.append("\nShared user id: ");
            if (!TextUtils.isEmpty(packageInfo.sharedUserId)) {
                builder.append(packageInfo.sharedUserId);
            } else
                builder.append("None");

            builder.append("\nVersion code: ");
            builder.append(packageInfo.versionCode);

            builder.append("\nVersion name: ");
            builder.append(packageInfo.versionName);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                if (packageInfo.firstInstallTime > 0) {
                    Date date = new Date(packageInfo.firstInstallTime);
                    builder.append("\nInstallation date: ");
                    builder.append(date.toString());
                }

                if (packageInfo.lastUpdateTime > 0) {
                    Date date = new Date(packageInfo.lastUpdateTime);
                    builder.append("\nLast update date: ");
                    builder.append(date.toString());
                }
            }
        }

        builder.append("\nInstaller package name: ");
        if (!TextUtils.isEmpty(sInstallerPackageName))
            builder.append(sInstallerPackageName);
        else
            builder.append("None.");

        builder.append("\nIs watch device: ");
        builder.append(bIsWatchDevice);

        builder.append("\nAndroid version: ");
        builder.append(Build.VERSION.RELEASE);

        builder.append("\nAPI level: ");
        builder.append(Build.VERSION.SDK_INT);

        builder.append("\nCodename: ");
        builder.append(Build.VERSION.CODENAME);

        builder.append("\nIncremental: ");
        builder.append(Build.VERSION.INCREMENTAL);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                builder.append("\nBase OS: ");
                builder.append(Build.VERSION.BASE_OS);
            }

            builder.append("\nSecurity patch level: ");
            builder.append(Build.VERSION.SECURITY_PATCH);

            if (Build.VERSION.PREVIEW_SDK_INT == 0) {
                builder.append("\nThis is a production/release Android build.");
            } else {
                builder.append("\nThis is a beta/preview Android build. Preview API level: ");
                builder.append(Build.VERSION.PREVIEW_SDK_INT);
            }
        }

        // DeviceIdInfo's text already starts each of its lines with a newline, so it is appended
        // directly.
        if (deviceIdInfo != null)
            builder.append(deviceIdInfo.toString());

        builder.append("\nPhone count: ");
        builder.append(nPhoneCount);

        // Labels 0, 1 and 2 SIM slots; any other value is reported as unknown. Example: a count of
        // 2 prints "Phone count: 2 (Dual SIM mode)".
        switch (nPhoneCount) {
            case 0: {
                builder.append(" (No telephony hardware detected)");
                break;
            }
            case 1: {
                builder.append(" (Single SIM mode)");
                break;
            }
            case 2: {
                builder.append(" (Dual SIM mode)");
                break;
            }
            default: {
                builder.append(" (Unknown SIM mode)");
                break;
            }
        }

        builder.append("\nDevice codename: ");
        if (!TextUtils.isEmpty(Build.DEVICE))
            builder.append(Build.DEVICE);
        else
            builder.append("Unknown");

        builder.append("\nManufacturer: ");
        if (!TextUtils.isEmpty(Build.MANUFACTURER))
            builder.append(Build.MANUFACTURER);
        else
            builder.append("Unknown");

        builder.append("\nModel: ");
        if (!TextUtils.isEmpty(Build.MODEL))
            builder.append(Build.MODEL);
        else
            builder.append("Unknown");

        builder.append("\nBrand: ");
        if (!TextUtils.isEmpty(Build.BRAND))
            builder.append(Build.BRAND);
        else
            builder.append("Unknown");

        // The label has no trailing space; each ABI adds its own leading space, for example "
        // arm64-v8a armeabi-v7a".
        builder.append("\nSupported ABIs:");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0) {
                for (String abi : Build.SUPPORTED_ABIS) {
                    if (TextUtils.isEmpty(abi))
                        continue;

                    builder.append(' ');
                    builder.append(abi);
                }
            } else
                builder.append(" Unknown");
        } else {
            if (!TextUtils.isEmpty(Build.CPU_ABI)) {
                builder.append(' ');
                builder.append(Build.CPU_ABI);
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO && !TextUtils.isEmpty(Build.CPU_ABI2)) {
                builder.append(' ');
                builder.append(Build.CPU_ABI2);
            }
        }

        if (!TextUtils.isEmpty(sAppName)) {
            builder.append("\nApp name: ");
            builder.append(sAppName);
        }

        return builder.toString();
    }

}
