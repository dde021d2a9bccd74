package com.pelvera.ui.format;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.util.Locale;

import xone.utils.StringUtils;

/**
 * Helpers the screens share to read media paths of fields and to write field values.
 */
public class FrameworkUtils {
    private FrameworkUtils() {
    }

    /**
     * Writes the first of values into the field sProp of dataObject. A date picked on the screen
     * comes as the device's local date text and its time text; a D, DT or TT field takes them as
     * one date. Returns false, writing nothing, when there is no object, field or value, or when
     * the field already holds that value; true when the field was changed.
     */
    public static boolean setDataObjectValue(Context context, IXoneObject dataObject, String sProp, Object... values) throws Exception {
        if (dataObject == null || TextUtils.isEmpty(sProp) || values == null || values.length == 0)
            return false;
        Object newValue = values[0];
        final String sType = dataObject.FieldPropertyValue(sProp, "type");
        if (values.length > 1 && newValue instanceof String && !TextUtils.isEmpty((String) newValue)
                && ("D".equals(sType) || "DT".equals(sType) || "TT".equals(sType))) {
            final String sTime = StringUtils.SafeToString(values[1]);
            newValue = Utils.getDateFromLocale(context, TextUtils.isEmpty(sTime) ? (String) newValue : newValue + " " + sTime);
        }
        final Object oldValue = dataObject.get(sProp);
        if (oldValue == null ? newValue == null
                : newValue != null && StringUtils.SafeToString(oldValue).equals(StringUtils.SafeToString(newValue)))
            return false;
        dataObject.put(sProp, newValue);
        return true;
    }

    /**
     * The file sPath names, made absolute against the application's folders. When that is a
     * folder, the file named by the field's value inside it. http(s) addresses are returned as
     * they are; an empty sPath gives null.
     */
    public static String getAbsolutePath(String sAppName, String sExecutionPath, IXoneObject dataObject, String sProp, String sPath) throws Exception {
        if (TextUtils.isEmpty(sPath))
            return null;
        if (getOnlineUri(sPath) != null)
            return sPath;
        final String sAbsolutePath = Utils.getAbsolutePath(sAppName, sExecutionPath, sPath);
        if (TextUtils.isEmpty(sAbsolutePath))
            return null;
        if (dataObject != null && !TextUtils.isEmpty(sProp) && new File(sAbsolutePath).isDirectory()) {
            final String sFileName = dataObject.GetRawStringField(sProp);
            if (!TextUtils.isEmpty(sFileName))
                return new File(sAbsolutePath, sFileName).getAbsolutePath();
        }
        return sAbsolutePath;
    }

    /**
     * The image source a field names in its "value" attribute, or else in its "path" attribute;
     * "" when it names none.
     */
    public static String getImageFromValueOrPathAttribute(IXoneAndroidApp app, IXoneObject dataObject, String sProp) throws Exception {
        if (dataObject == null || TextUtils.isEmpty(sProp))
            return "";
        String sValue = dataObject.FieldPropertyValue(sProp, "value");
        if (TextUtils.isEmpty(sValue))
            sValue = dataObject.FieldPropertyValue(sProp, "path");
        return sValue == null ? "" : sValue;
    }

    /**
     * The Uri of an http, https, rtsp or rtmp address; null for anything else.
     */
    public static Uri getOnlineUri(String sPath) {
        if (TextUtils.isEmpty(sPath))
            return null;
        final String sLower = sPath.trim().toLowerCase(Locale.US);
        if (sLower.startsWith("http://") || sLower.startsWith("https://")
                || sLower.startsWith("rtsp://") || sLower.startsWith("rtmp://"))
            return Uri.parse(sPath.trim());
        return null;
    }

    /**
     * The host of an online address, lower-cased ("www.youtube.com"); null for local paths.
     */
    public static String getAuthority(String sPath) {
        final Uri uri = getOnlineUri(sPath);
        if (uri == null || uri.getAuthority() == null)
            return null;
        return uri.getAuthority().toLowerCase(Locale.US);
    }
}
