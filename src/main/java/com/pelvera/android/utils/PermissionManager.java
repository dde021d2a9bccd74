/*
 * Answers runtime-permission questions for the app and builds permission request lists. The
 * full-check methods first ask isRuntimePermissionCheckNeeded, which needs both an API 23+ device
 * and a target SDK of 23 or more, and only then test each permission.
 * getAllNotGrantedNonSystemPermissions filters a task's permissions and uses a "permissions_v2"
 * SharedPreferences file to tell a first request from a permanent denial. askPermissions and
 * findAndRemovePermissionRequestTask link a request to its result by request code.
 */
package com.pelvera.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PermissionManager {

    private PermissionManager () {

    }


    /**
     * Returns false on devices below API 23 or for apps targeting below 23, where permissions are
     * granted at install time. The full-check methods then report every permission as granted.
     */
    public static boolean isRuntimePermissionCheckNeeded (Context context) {
        Context appContext = context.getApplicationContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;



        if (getTargetSdkVersion(appContext) < 23)
            return false;

        return true;
    }



    public static boolean isPermissionGrantedFullCheck (Context context, String sPermissionToCheck) {
        Context appContext = context.getApplicationContext();

        if (!isRuntimePermissionCheckNeeded(appContext))
            return true;

        return isPermissionGranted(appContext, sPermissionToCheck);
    }



    /**
     * Both overloads return true without looking at the permissions when no runtime check is
     * needed; otherwise every permission must be granted.
     */
    public static boolean arePermissionsGrantedFullCheck (Context context, String ...permissionsToCheck) {
        if (!isRuntimePermissionCheckNeeded(context))
            return true;

        return arePermissionsGranted(context, permissionsToCheck);
    }



    public static boolean arePermissionsGrantedFullCheck (Context context, HashSet<String> permissionsRequested) {
        if (!isRuntimePermissionCheckNeeded(context))
            return true;

        return arePermissionsGranted(context, permissionsRequested);
    }



    /**
     * Falls back to 7 when the context, its application context or its application info is null.
     * Because 7 is below 23, isRuntimePermissionCheckNeeded then returns false.
     */
    public static int getTargetSdkVersion(Context context){
        if (context == null) {
            Utils.DebugLog("XOneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), null context parameter passed. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        Context ctx = context.getApplicationContext();

        if (ctx == null) {
            Utils.DebugLog("XOneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application context. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        ApplicationInfo ai = ctx.getApplicationInfo();



        if (ai == null) {
            Utils.DebugLog("XOneAndroidFramework", "Error in Utils.getTargetSdkVersion(Context context), cannot obtain application info. Returning default targetSdkVersion 7 (Android 2.1).");
            return 7;
        }

        return ai.targetSdkVersion;

    }



    /**
     * A permission unknown to the device counts as granted, and a granted one returns true. The
     * rest return false after a debug log, except for the Android 6.0 case below.
     */
    public static boolean isPermissionGranted (Context context, String permission) {
        Context appContext = context.getApplicationContext();

        // A permission that does not exist on this device is treated as granted
        PackageManager packageManager = appContext.getPackageManager();
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException p) {
            Utils.DebugLog("XOneAndroidFramework", "Permission " + permission + " not found on this device, ignoring it");
            return true;
        }

        if (ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {


            if ((permission.equals(Manifest.permission.CHANGE_NETWORK_STATE)) &&
                    (android.os.Build.VERSION.RELEASE.equals("6.0"))) {
                // CHANGE_NETWORK_STATE is treated as granted on Android 6.0
                return true;
            }

            Utils.DebugLog("XOneAndroidFramework", "Permission not granted yet: " + permission);

            return false;
        }
    }



    /**
     * Null or empty input returns true. Otherwise it stops at the first permission that is not
     * granted, so later ones are neither checked nor logged.
     */
    public static boolean arePermissionsGranted(Context context, String ...permissionsToCheck) {
        if (permissionsToCheck == null)
            return true;

        if (permissionsToCheck.length <= 0)
            return true;

        for (String sPermissionToCheck: permissionsToCheck) {
            if (!isPermissionGranted(context, sPermissionToCheck))
                return false;
        }

        return true;
    }



    /**
     * Same rule as the varargs overload. A HashSet has no fixed order, so which denied permission
     * is found first may vary.
     */
    public static boolean arePermissionsGranted(Context context, HashSet<String> permissionsRequested) {
        if (permissionsRequested == null)
            return true;

        if (permissionsRequested.size() <= 0)
            return true;

        for (Iterator<String> iterator = permissionsRequested.iterator(); iterator.hasNext();) {
            String s = iterator.next();
            if (!isPermissionGranted(context, s))
                return false;
        }

        return true;
    }



    /**
     * Reads the requested permissions from the app's own manifest using GET_PERMISSIONS. A package
     * that declares none yields an empty list rather than null, and a failed lookup of the app's
     * own package becomes a RuntimeException.
     */
    public static List<String> getDeclaredPermissions(Context context) {
        Context appContext = context.getApplicationContext();
        PackageManager pm = appContext.getPackageManager();

        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e1) {
            throw new RuntimeException(e1);
        }

        String[] sPermissions = pi.requestedPermissions;

        if (sPermissions != null)
            return Arrays.asList(sPermissions);
        else
            return new ArrayList<>();
    }



    /**
     * Below API 23 the list is empty. Otherwise a permission is reported only if it is non-empty,
     * not yet granted, declared in the manifest, starts with "android.permission.", and passes
     * every exclusion below.
     */
    public static ArrayList<PermissionStatus> getAllNotGrantedNonSystemPermissions(Activity a, PermissionsRequestTask task) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return new ArrayList<>();

        ArrayList<PermissionStatus> arrDeniedPermissions = new ArrayList<>();

        String[] sPermissions = task.getRequestedPermissions();

        PackageManager packageManager = a.getPackageManager();
        List<String> declaredPermissions = getDeclaredPermissions(a);

	    for (String sPermission : sPermissions) {
		    if ((!TextUtils.isEmpty(sPermission)) &&
			    (!PermissionManager.isPermissionGranted(a, sPermission)) &&
			    (declaredPermissions.contains(sPermission))) {

			    // The MDM_ prefix and the three fixed names are dropped before the device lookup,
			    // so they never appear in the result.
			    if (sPermission.startsWith("android.permission.sec.MDM_")) {
				    continue;
			    }

                if (sPermission.compareTo("android.permission.INTERACT_ACROSS_USERS") == 0) {
                    continue;
                }

                if (sPermission.compareTo("android.permission.WRITE_OWNER_DATA") == 0) {
                    continue;
                }

                if (sPermission.compareTo("android.permission.READ_OWNER_DATA") == 0) {
                    continue;
                }

			    // Only android.permission.* entries are considered
			    if (!sPermission.startsWith("android.permission.")) {
				    continue;
			    }

			    // Privileged signature permissions are skipped
			    try {

				    PermissionInfo pinfo = packageManager.getPermissionInfo(sPermission, 0);
				    // This is an equality test, so only a level of exactly signature plus
				    // privileged is skipped. A level with further flags is still reported.
				    if (pinfo.protectionLevel == (PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PRIVILEGED))
					    continue;
			    } catch	(PackageManager.NameNotFoundException e) {
				    Utils.DebugLog("XOneAndroidFramework", "Permission " + sPermission + " not found on this device, ignoring it");
				    continue;
			    }

                // SYSTEM_ALERT_WINDOW and WRITE_SETTINGS are granted through system settings
                // screens rather than the runtime dialog, so both are left out.
                if (sPermission.compareTo(Manifest.permission.SYSTEM_ALERT_WINDOW) == 0) {
                    continue;
                }
                if (sPermission.compareTo(Manifest.permission.WRITE_SETTINGS) == 0) {
                    continue;
                }

			    // The first time a permission is seen here, it is marked as asked and reported as
			    // not permanently denied, because the rationale flag is also false before any
			    // request. On later calls, a false rationale flag means "do not ask again" was
			    // chosen. Every call marks the reported permissions as asked, whether or not a
			    // request follows.
			    boolean ubUserHasDeniedPermissionPermanently = false;
			    if (isFirstTimeAskingPermission(a, sPermission)) {
				    setIsNotFirstTimeAskingPermission(a, sPermission);
				    // User should not be flagged with "do not ask again" because it's the first permission request operation.
				    ubUserHasDeniedPermissionPermanently = false;
			    } else {
				    ubUserHasDeniedPermissionPermanently = !PermissionManager.mustShowRequestPermissionRationale(a, sPermission);
			    }
			    arrDeniedPermissions.add(new PermissionStatus(sPermission, ubUserHasDeniedPermissionPermanently));
		    }
	    }

        return arrDeniedPermissions;
    }



    /**
     * Stores false under the permission's name. apply updates the in-memory copy at once, so the
     * next read in this process already sees it.
     */
    private static void setIsNotFirstTimeAskingPermission(Context context, String sPermission) {
        Context appContext = context.getApplicationContext();
        SharedPreferences sharedPref = appContext.getSharedPreferences("permissions_v2", Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(sPermission, false);
        editor.apply();
    }



    /**
     * A missing key reads as true, so a permission never stored counts as a first request.
     */
    private static boolean isFirstTimeAskingPermission(Context context, String sPermission){
        Context appContext = context.getApplicationContext();
        return appContext.getSharedPreferences("permissions_v2", Context.MODE_PRIVATE).getBoolean(sPermission, true);
    }



    public static boolean mustShowRequestPermissionRationale(Activity activity, String sPermission) {
        // If returns true, means user denied permission but didnot checked "do not ask again"
        // If false, means user already denied permission and checked "do not ask again"

        return ActivityCompat.shouldShowRequestPermissionRationale(activity, sPermission);
    }



    /**
     * The result reaches the activity's permission-result callback with this task's request code,
     * which findAndRemovePermissionRequestTask uses to find the task again.
     */
    public static void askPermissions(Activity activity, PermissionsRequestTask permissionsRequestTask){

	    if (permissionsRequestTask == null)
		    throw new NullPointerException("Empty permissions request");



        ActivityCompat.requestPermissions(activity,
                                          permissionsRequestTask.getRequestedPermissions(),
                  		                  permissionsRequestTask.getRequestCode());
    }



	/**
	 * The loop does not stop at a match, so if several pending tasks share the code, the last one
	 * is chosen and then removed from the list. A null list or no match returns null and leaves
	 * the list unchanged.
	 */
	public static PermissionsRequestTask findAndRemovePermissionRequestTask(int nOcurrentRequestCode, ArrayList<PermissionsRequestTask> listPendingPermissionRequestTasks) {
		if (listPendingPermissionRequestTasks == null)
			return null;

		// Get the pending permission request task for this request code
		PermissionsRequestTask requestTaskTemp = null;
		for (PermissionsRequestTask pmrqt: listPendingPermissionRequestTasks) {
			if (pmrqt.getRequestCode() == nOcurrentRequestCode)
				requestTaskTemp = pmrqt;
		}

		if (requestTaskTemp != null) {
			listPendingPermissionRequestTasks.remove(requestTaskTemp);
		}

		return requestTaskTemp;
	}



	/**
	 * Maps a group name to its manifest permissions; for example, "calendar" gives READ_CALENDAR
	 * and WRITE_CALENDAR, and "sms" gives three. Matching is exact and case-sensitive. An empty or
	 * unknown name throws IllegalArgumentException.
	 */
	public static ArrayList<String> resolvePermissionGroup(String sPermissionGroup) {

		if (TextUtils.isEmpty(sPermissionGroup))
			throw new IllegalArgumentException("Empty permission group");

		ArrayList<String> permissionSubGroup = new ArrayList<>();

		switch (sPermissionGroup) {
            case "camera":
                permissionSubGroup.add(Manifest.permission.CAMERA);
                break;

            case "calendar":
                permissionSubGroup.add(Manifest.permission.READ_CALENDAR);
                permissionSubGroup.add(Manifest.permission.WRITE_CALENDAR);
                break;

            // "location", "location-background" and "wifi" share one list: coarse and fine
            // location, plus background location from API 29. So "wifi" yields two permissions on
            // API 28 and three on API 29.
            case "location":
            case "location-background":
            case "wifi":
                addBackgroundLocationPermissions(permissionSubGroup);
                break;

            // Foreground only: the same two location permissions, without background location at
            // any API level.
            case "location-foreground":
                addForegroundLocationPermissions(permissionSubGroup);
                break;


            case "external-storage":
                // Same permission group
                permissionSubGroup.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionSubGroup.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            break;

            case "contacts":
                // Same permission group
                permissionSubGroup.add(Manifest.permission.READ_CONTACTS);
            permissionSubGroup.add(Manifest.permission.WRITE_CONTACTS);
            break;

            case "sms":
                permissionSubGroup.add(Manifest.permission.SEND_SMS);
            permissionSubGroup.add(Manifest.permission.READ_SMS);
            permissionSubGroup.add(Manifest.permission.RECEIVE_SMS);

            break;

            case "phone":
                permissionSubGroup.add(Manifest.permission.READ_PHONE_STATE);
            permissionSubGroup.add(Manifest.permission.CALL_PHONE);
            break;

            case "body-sensors":
                permissionSubGroup.add(Manifest.permission.BODY_SENSORS);
            break;


            case "microphone":
                permissionSubGroup.add(Manifest.permission.RECORD_AUDIO);
            break;

            default:
                throw new IllegalArgumentException("Unknown permission group " + sPermissionGroup);
		}

        return permissionSubGroup;
    }



    /**
     * Adds to the caller's list in place. ACCESS_BACKGROUND_LOCATION exists only from API 29 (Q),
     * hence the version check.
     */
    private static void addBackgroundLocationPermissions(ArrayList<String> permissionSubGroup) {
        permissionSubGroup.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionSubGroup.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            permissionSubGroup.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }



    private static void addForegroundLocationPermissions(ArrayList<String> permissionSubGroup) {
        permissionSubGroup.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionSubGroup.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }


}
