/*
 * Answers device-management questions for the package in XONE_MDM_PACKAGE_NAME and for the calling
 * app, and starts code from that package when it is present. Presence is settled once, at class
 * load, by a reflective class lookup that startXOneLive relies on. Every ownership check gets the
 * policy service through getDpm and returns false below Lollipop or when no service is obtained.
 */
package com.pelvera.android.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class XOne {
    /**
     * Resolved once, when the class loads; a non-null result is what isXOneLivePresent reports as
     * present.
     */
    private static final Class<?> clsCheckServiceStatus = WrapReflection.SafeGetClass("com.pelvera.live.services.CheckServiceStatus");

    public static final String XONE_MDM_PACKAGE_NAME = "com.pelvera.live.services";
    public static final String XONE_MDM_DEVICE_ADMIN_CLASS_NAME = "com.pelvera.mdm.receivers.XOneDeviceAdminReceiver";
    public static final String XONE_MDM_MESSAGES_RECEIVER_CLASS_NAME = "com.pelvera.mdm.receivers.MessagesReceiver";
    public static final String XONE_MDM_TARGET_ACTION = "target";
    public static final String XONE_MDM_TARGET_MESSAGE_RESULT_ACTION = "target_message_result_action";
    public static final String XONE_MDM_MESSAGE = "message";
    public static final String XONE_MDM_IS_PASSWORD_SECURED = "isPasswordSecured";

    public static void startXOneLive(Context oContext) {
        if (!isXOneLivePresent())
            return;

        Context oCurrentContext = oContext.getApplicationContext();
        Intent oIntent = new Intent(oCurrentContext, clsCheckServiceStatus);
        // Android requires this flag when an activity is started from a non-Activity context, such
        // as the application context used here.
        oIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        oCurrentContext.startActivity(oIntent);
    }


    public static boolean isXOneLivePresent() {
        return clsCheckServiceStatus != null;
    }

    public static boolean isMdmManagedProfileActive(Context oContext) {
        // isProfileOwnerApp exists only from Lollipop, so older devices answer false before the
        // service is touched.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        Context oCurrentContext = oContext.getApplicationContext();
        DevicePolicyManager oDevicePolicyManager = getDpm(oCurrentContext);
        if (oDevicePolicyManager == null)
            return false;

        return oDevicePolicyManager.isProfileOwnerApp(XONE_MDM_PACKAGE_NAME);
    }

    public static boolean isMdmManagedProfileOrDeviceOwnerActive(Context oContext) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        // Profile ownership is tried first, and device ownership of the same package is the
        // fallback, so either one gives true.
        if (isMdmManagedProfileActive(oContext))
            return true;

        DevicePolicyManager oDevicePolicyManager = getDpm(oContext);
        if (oDevicePolicyManager == null)
            return false;

        return oDevicePolicyManager.isDeviceOwnerApp(XONE_MDM_PACKAGE_NAME);
    }

    /**
     * Returns null below Froyo, and every caller turns that null into a false answer.
     */
    private static DevicePolicyManager getDpm(Context oContext) {
        Context oCurrentContext = oContext.getApplicationContext();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return  (DevicePolicyManager)oCurrentContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        return null;
    }

    public static ComponentName getDpmName(final Context oContext)
    {
        final Context oCurrentContext = oContext.getApplicationContext();
        // This constructor takes the package from the context, so the component is the admin
        // receiver class inside the calling app's package.
        return new ComponentName(oCurrentContext, XONE_MDM_DEVICE_ADMIN_CLASS_NAME);
    }

    /**
     * Resolves the MDM tools class and its static getPushTransportInstance(Context) by name and
     * calls it with the context. startMdmPushTransportInstance then calls start() on the returned
     * object.
     */
    public static Object getMdmPushTransportInstance(Context oContext) {
        final Class<?> clsMdmTools = WrapReflection.SafeGetClass("com.pelvera.mdm.utils.MdmTools");
        final Method m = WrapReflection.SafeGetMethod(clsMdmTools, "getPushTransportInstance", new Class[]{Context.class});
        return WrapReflection.SafeStaticInvoke(m, oContext);
    }

    public static Object startMdmPushTransportInstance(Context oContext) {
        return WrapReflection.SafeInvoke(getMdmPushTransportInstance(oContext), "start");
    }

    public static boolean isRunningOnAnyManagedProfile(Context oContext) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        final DevicePolicyManager oDevicePolicyManager = getDpm(oContext);
        if (oDevicePolicyManager == null)
            return false;

        // Any package counts here. With admins [A, B] where only B's package owns a profile, the
        // loop returns true on its second pass, and a null or empty list gives false.
        final List<ComponentName> admins = oDevicePolicyManager.getActiveAdmins();
        if (admins == null)
            return false;

        for(final ComponentName admin : admins)
            if (oDevicePolicyManager.isProfileOwnerApp(admin.getPackageName()))
                return true;

        return false;
    }

    public static boolean isProfileOrDeviceOwner(final Context oContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;

        final DevicePolicyManager oDevicePolicyManager = getDpm(oContext);
        if (oDevicePolicyManager == null)
            return false;

        // Checks the calling app's own package rather than XONE_MDM_PACKAGE_NAME.
        final String packageName = oContext.getPackageName();
        return oDevicePolicyManager.isProfileOwnerApp(packageName) ||
                oDevicePolicyManager.isDeviceOwnerApp(packageName);
    }
}
