/*
 * Static helpers for the replicator. They check network state through ConnectivityManager,
 * TelephonyManager and WifiManager, read and write private SharedPreferences, append version lines
 * to a caller's StringBuilder, and size transfer blocks. resolvePacketSize uses an app's
 * configured packet size, or picks a block from the measured connection quality when none is set.
 * The preference helpers pair up: saveErrorRepeat writes TAG_ERROR_REPEAT into the file
 * SHARED_COMMON_TAG + "." + app name, and getPreferenceValue reads that file back when given
 * SHARED_COMMON_TAG as its appVersion argument. The remaining members are constants for status
 * codes, keys and encodings.
 */
package com.pelvera.replicator.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.pelvera.android.utils.ConnectionQuality;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplLogger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import xone.utils.BundleUtils;

public class RplUtils {

    public static final String REPLICATOR_PUSH_PARAM = "push-cookie";

    public static final String SHARED_COMMON_TAG = "com.pelvera.replicator.common";

    public static final String SHARED_STATUS = "status";
    /**
     * Status codes kept beside the SHARED_STATUS key name: 1 for ok, 2 for error, 3 for pause.
     */
    public static final int SHARED_STATUS_REPLICAOK = 1;
    public static final int SHARED_STATUS_REPLICAERROR = 2;
    public static final int SHARED_STATUS_REPLICAPAUSE = 3;

    public static final String SHARED_TITLE = "title";
    public static final String SHARED_DATA = "data";

    public static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";
    public static final String EMPTY_STRING = "";

    //Tamañor por Defecto de Block 32k
    private static final int BLOCK_SIZE_32KB = (32 * 1024);
    /**
     * Block sizes that resolvePacketSize returns when no packet size is configured: 65536, 131072,
     * 262144 and 524288 bytes. The 32 KB block above is the fallback for an unknown quality.
     */
    private static final int BLOCK_SIZE_64KB = (64 * 1024);
    private static final int BLOCK_SIZE_128KB = (128 * 1024);
    private static final int BLOCK_SIZE_256KB = (256 * 1024);
    private static final int BLOCK_SIZE_512KB = (512 * 1024);

    /**
     * Date at the epoch, zero milliseconds.
     */
    public final static Date FIRST_DATE = new Date(0);
    /**
     * Day-month-year with 24-hour time; Locale.US keeps digits and separators independent of the
     * device locale.
     */
    public final static DateFormat DATE_FORMAT_SPAIN = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US);
    public static final String LICENSE_FIELD_NAME = "License";
    public static final String SERVER_FIELD_NAME = "ServerADDR";

    /**
     * Java charset name for Windows-1252.
     */
    public static final String REPLICA_ENCODING = "Cp1252";
    /**
     * Byte width of a Java int.
     */
    public static final int INTEGER_SIZE = 4;
    public static final String APP_NAME = "com.pelvera.android.framework.appname";
    public static final String APP_NEXTTIME = "com.pelvera.android.framework.nexttime";

    public static final String REPLICATOR_SOURCE = "com.pelvera.android.replicator.source";

    /**
     * Reports whether any data path looks usable. It checks in order for an active connected
     * network, then for mobile data in the DATA_CONNECTED state, then for Wi-Fi that is merely
     * enabled and not necessarily associated. Exceptions from the telephony or Wi-Fi checks are
     * printed, and the method then returns false.
     */
    public static boolean isRadioOn(Context context) {
        context = context.getApplicationContext();
        ConnectivityManager connectivityManager = getConnectivityManager(context);

        NetworkInfo activeNi = connectivityManager.getActiveNetworkInfo();
        boolean isConnected = activeNi != null && activeNi.isConnected();

        if (isConnected)
            return true;

        // Obtenemos acceso al servicio TELEPHONY?
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (tm != null && tm.getDataState() == TelephonyManager.DATA_CONNECTED)
                return true;
            else if (wm != null && wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true if on a mobile-data network, and false otherwise (e.g. on a
     * Wi-Fi network or if there is no data connection).
     *
     * @return whether the active data connection is a mobile-data connection
     */
    public static boolean isOnMobileDataNetwork(Context context) {
        ConnectivityManager connectivityManager = getConnectivityManager(context.getApplicationContext());
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }
        if (!networkInfo.isConnected()) {
            return false;
        }
        if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        return true;
    }

    /**
     * Fetches the service from the application context. A null or unexpected service object
     * becomes a NullPointerException with a message, so callers never receive null from this
     * method.
     */
    private static ConnectivityManager getConnectivityManager(Context argContext) {
        Object obj = argContext.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!(obj instanceof ConnectivityManager)) {
            throw new NullPointerException("Cannot obtain ConnectivityManager instance");
        }
        return (ConnectivityManager) obj;

    }

    /**
     * The preferences file is SHARED_COMMON_TAG + "." + app name, e.g.
     * "com.pelvera.replicator.common.MyApp". apply() writes asynchronously and is used from API 9;
     * older devices fall back to the synchronous commit().
     */
    public static void saveErrorRepeat(Context context, AppDescriptor curApp, int num) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(SHARED_COMMON_TAG + "." + curApp.getAppName(), Context.MODE_PRIVATE);
        // Skips the write when no preferences object is returned.
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TAG_ERROR_REPEAT, num);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Key under which saveErrorRepeat stores the repeat count; read it back with
     * getPreferenceValue(context, appName, SHARED_COMMON_TAG, TAG_ERROR_REPEAT, default).
     */
    public static final String TAG_ERROR_REPEAT = "error_repeat";

    /**
     * Opens the private file named appVersion + "." + appName. It returns the int stored under
     * param, or defValue when the key is absent or no preferences object is returned.
     */
    public static int getPreferenceValue(Context appContext, String appName, String appVersion, String param, int defValue) {
        SharedPreferences prefs = appContext.getApplicationContext().getSharedPreferences(appVersion + "." + appName, Context.MODE_PRIVATE);
        if (prefs == null)
            return defValue;
        return prefs.getInt(param, defValue);
    }


    //Método de Utilidad para mostrar la representación en CSV de un byte[]
    public static String getByteArrayRepresentation(final byte[] inData) {
        // Null yields an empty string; an empty array yields "[]".
        if (inData == null)
            return "";
        final StringBuilder oStringBuilder = new StringBuilder("[");
        for (final byte val : inData) {
            // The builder holds only "[" (length 1) before the first value, so the comma is
            // skipped exactly once. Bytes print signed, e.g. {1, -2, 3} gives "[1,-2,3]".
            if (oStringBuilder.length() > 1)
                oStringBuilder.append(",");
            oStringBuilder.append(val);
        }
        oStringBuilder.append("]");
        return oStringBuilder.toString();
    }

    /**
     * Appends one line, ended by CRLF, with the versionName of the calling app's own package. A
     * null context, package manager or package info, or a failed lookup, returns without
     * appending; other exceptions are printed.
     */
    public static void addFrameworkVersion(Context context, StringBuilder sb) {
        if (context == null)
            return;

        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null)
                return;

            PackageManager pkgManager = appContext.getPackageManager();

            if (pkgManager == null)
                return;

            String packageName = appContext.getPackageName();
            PackageInfo info;

            try {
                info = pkgManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                return;
            }

            if (info == null)
                return;

            sb.append("XOne Framework: ");
            sb.append(info.versionName);
            sb.append("\r\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The isXOneLive flag in this app's own metadata takes priority and returns before the
     * separate module is looked up. Otherwise it reports the installed com.pelvera.live.services
     * version or a not-found line. Exceptions are only printed.
     */
    public static void addLiveVersion(Context context, StringBuilder sb) {
        if (context == null)
            return;

        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null)
                return;

            PackageManager pkgManager = appContext.getPackageManager();

            if (pkgManager == null)
                return;

            try {
                String packageName = appContext.getPackageName();
                // A missing package aborts without appending any line, so the module lookup below
                // is skipped too.
                ApplicationInfo applicationInfo = pkgManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

                Bundle bundle = applicationInfo.metaData;

                // Without metadata the method falls through to the separate module check.
                if (bundle != null) {
                    boolean hasBundle = BundleUtils.SafeGetBoolean(bundle, "isXOneLive", false);
                    // Defaults to an empty version when the key is absent, so the embedded line
                    // can end right after the colon.
                    String liveVersion = BundleUtils.SafeGetString(bundle, "liveVersion", "");

                    if (hasBundle) { //Esta app tiene live embebido, ignoramos el módulo para evitar warnings
                        sb.append("Embedded XOne Live version: ");
                        sb.append(liveVersion);
                        sb.append("\r\n");
                        return;
                    }
                }

            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
                return;
            }

            // Reached only when the embedded flag is absent or false, or when the app has no
            // metadata.
            PackageInfo info = Utils.getPackageInfo(pkgManager, "com.pelvera.live.services");

            if (info == null) {
                sb.append("No XOneLive module was found.");
                sb.append("\r\n");
                return;
            }

            sb.append("XOne Live: ");
            sb.append(info.versionName);
            sb.append("\r\n");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the app's packet size in bytes when it is positive. Zero or a negative value means
     * unset, and the size then follows connection quality, e.g. SLOW gives 128 * 1024 = 131072.
     * Each quality-based choice is logged verbosely.
     */
    public static int resolvePacketSize(AppDescriptor curApp) {
        int packet = curApp.getPacketSize();
        //Si no se forzó, seleccionamos hardcodeado
        if (packet <= 0) {
            //Seleccionando el tamaño de block teniendo en cuenta tipo de red
            ConnectionQuality quality = Utils.getConnectionQuality(curApp.getContext());

            switch (quality) {
                case VERY_SLOW:
                    RplLogger.LogVerbose(" *** RPLFILE: Very slow network. Packet size set to 64KB");
                    return BLOCK_SIZE_64KB;
                case SLOW:
                    RplLogger.LogVerbose(" *** RPLFILE: Slow network. Packet size set to 128KB");
                    return BLOCK_SIZE_128KB;
                case FAST:
                    RplLogger.LogVerbose(" *** RPLFILE: Fast network. Packet size set to 256KB");
                    return BLOCK_SIZE_256KB;
                case VERY_FAST:
                    RplLogger.LogVerbose(" *** RPLFILE: Very fast network. Packet size set to 512KB");
                    return BLOCK_SIZE_512KB;
                // Any quality not listed above falls back to 32768 bytes.
                default:
                    RplLogger.LogVerbose(" *** RPLFILE: Unknown network speed. Packet size set to default 32KB");
                    return BLOCK_SIZE_32KB;
            }
        }
        //En otro caso, lo usamos
        return packet;
    }
}
