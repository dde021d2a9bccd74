/*
 * Collects telephony and hardware identifiers once at construction and renders the non-empty ones
 * as JSON or as labelled text lines for bug reports. Telephony IDs are read only when
 * READ_PHONE_STATE is granted. Otherwise, and below API 23, those fields hold empty strings, which
 * both renderers skip.
 */
package com.pelvera.android.bugreporter;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdInfo {

    /**
     * sDeviceId comes from Utils.getDeviceId, while the primary and secondary IDs are read per SIM
     * slot from TelephonyManager.
     */
    private final String sDeviceId;
    private final String sPrimaryDeviceId;
    private final String sSecondaryDeviceId;
    /**
     * Slot count from API 23, or -1 below it; only positive values are rendered.
     */
    private final int nPhoneCount;
    private final String sWifiMac;
    private final String sAndroidId;

    public DeviceIdInfo(Context context) {
        // telephonyManager is used only from API 23 onward, for getPhoneCount and
        // getDeviceId(slot).
        TelephonyManager telephonyManager = (TelephonyManager) Utils.getService(context, Context.TELEPHONY_SERVICE);

        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE))
            sDeviceId = Utils.getDeviceId(context);
        else
            sDeviceId = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            nPhoneCount = telephonyManager.getPhoneCount();
        else
            nPhoneCount = -1;

        if (PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.READ_PHONE_STATE)) {

            // From API 29 (Q), a descriptive placeholder is stored instead of calling the API, so
            // the output still shows why the IDs are missing. From API 23 to 28, slot 0 is read
            // when at least one slot exists and slot 1 when at least two exist. For example, a
            // count of 1 gives a primary ID and an empty secondary one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sPrimaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
                sSecondaryDeviceId = "Unknown (Access to telephony device IDs is forbidden on API levels >= 29)";
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Slot 0 is the first SIM, slot 1 the second one
                if (nPhoneCount >= 1) {
                    sPrimaryDeviceId = telephonyManager.getDeviceId(0);
                    if (nPhoneCount >= 2)
                        sSecondaryDeviceId = telephonyManager.getDeviceId(1);
                    else
                        sSecondaryDeviceId = "";
                } else {
                    sPrimaryDeviceId = "";
                    sSecondaryDeviceId = "";
                }
            } else {
                sPrimaryDeviceId = "";
                sSecondaryDeviceId = "";
            }
        } else {
            sPrimaryDeviceId = "";
            sSecondaryDeviceId = "";
        }

        this.sWifiMac = Utils.getWifiMac(context);
        this.sAndroidId = Utils.getAndroidId(context);
    }

    /**
     * Each key is written only for a non-empty value or a positive count, so the object can be
     * empty; toString follows the same rule.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        if (!TextUtils.isEmpty(sDeviceId))
            json.put("deviceId", sDeviceId);

        if (!TextUtils.isEmpty(sPrimaryDeviceId))
            json.put("primaryDeviceId", sPrimaryDeviceId);

        if (!TextUtils.isEmpty(sSecondaryDeviceId))
            json.put("secondaryDeviceId", sSecondaryDeviceId);

        if (nPhoneCount > 0)
            json.put("phoneCount", nPhoneCount);

        if (!TextUtils.isEmpty(sWifiMac))
            json.put("wifiMac", sWifiMac);

        if (!TextUtils.isEmpty(sAndroidId))
            json.put("androidId", sAndroidId);

        return json;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (!TextUtils.isEmpty(sDeviceId)) {
            builder.append("\nDevice ID: ");
            builder.append(sDeviceId);
        }

        if (!TextUtils.isEmpty(sPrimaryDeviceId)) {
            builder.append("\nPrimary device ID: ");
            builder.append(sPrimaryDeviceId);
        }

        if (!TextUtils.isEmpty(sSecondaryDeviceId)) {
            builder.append("\nSecondary device ID: ");
            builder.append(sSecondaryDeviceId);
        }

        if (nPhoneCount > 0) {
            builder.append("\nPhone count: ");
            builder.append(nPhoneCount);
        }

        if (!TextUtils.isEmpty(sWifiMac)) {
            builder.append("\nWiFi MAC address: ");
            builder.append(sWifiMac);
        }

        if (!TextUtils.isEmpty(sAndroidId)) {
            builder.append("\nAndroid ID: ");
            builder.append(sAndroidId);
        }

        return builder.toString();
    }
}
