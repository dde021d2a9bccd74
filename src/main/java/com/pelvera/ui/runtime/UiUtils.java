package com.pelvera.ui.runtime;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.TextView;

import com.pelvera.interfaces.IXoneAndroidApp;

/**
 * Dialogs and contexts in the application's theme. A theme is named "dark", "holo", "holo-dark"
 * or "light"; empty or unknown names give the device's light theme.
 */
public class UiUtils {
    private UiUtils() {
    }

    /**
     * The AlertDialog theme for a theme name.
     */
    public static int resolveAlertDialogTheme(String sTheme) {
        if (TextUtils.isEmpty(sTheme))
            return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        if (sTheme.equalsIgnoreCase("dark"))
            return AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        if (sTheme.equalsIgnoreCase("holo"))
            return AlertDialog.THEME_HOLO_LIGHT;
        if (sTheme.equalsIgnoreCase("holo-dark"))
            return AlertDialog.THEME_HOLO_DARK;
        return AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
    }

    private static int resolveContextTheme(String sTheme) {
        if (TextUtils.isEmpty(sTheme))
            return android.R.style.Theme_DeviceDefault_Light;
        if (sTheme.equalsIgnoreCase("dark"))
            return android.R.style.Theme_DeviceDefault;
        if (sTheme.equalsIgnoreCase("holo"))
            return android.R.style.Theme_Holo_Light;
        if (sTheme.equalsIgnoreCase("holo-dark"))
            return android.R.style.Theme_Holo;
        return android.R.style.Theme_DeviceDefault_Light;
    }

    /**
     * The theme name the application was configured with, or null.
     */
    private static String getAppTheme(Context context) {
        if (context == null)
            return null;
        final Context appContext = context.getApplicationContext();
        if (appContext instanceof IXoneAndroidApp)
            return ((IXoneAndroidApp) appContext).getAppTheme();
        return null;
    }

    public static AlertDialog.Builder getNewThemedAlertDialogBuilder(Context context) {
        return getNewThemedAlertDialogBuilder(context, getAppTheme(context));
    }

    public static AlertDialog.Builder getNewThemedAlertDialogBuilder(Context context, String sTheme) {
        return new AlertDialog.Builder(context, resolveAlertDialogTheme(sTheme));
    }

    public static ProgressDialog getNewThemedProgressDialog(Context context) {
        return new ProgressDialog(context, resolveAlertDialogTheme(getAppTheme(context)));
    }

    public static Context getNewThemedContext(Context context) {
        return getNewThemedContext(context, getAppTheme(context));
    }

    public static Context getNewThemedContext(Context context, String sTheme) {
        return new ContextThemeWrapper(context, resolveContextTheme(sTheme));
    }

    /**
     * Gives the text views the primary text colour of theme, so text laid out outside a dialog
     * reads well on the dialog's background.
     */
    public static void applyDialogThemeTextColor(Resources.Theme theme, TextView... textViews) {
        if (theme == null || textViews == null)
            return;
        final TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(android.R.attr.textColorPrimary, value, true))
            return;
        ColorStateList colors = null;
        if (value.resourceId != 0) {
            try {
                colors = theme.getResources().getColorStateList(value.resourceId, theme);
            } catch (Resources.NotFoundException e) {
                colors = null;
            }
        }
        if (colors == null) {
            if (value.type < TypedValue.TYPE_FIRST_COLOR_INT || value.type > TypedValue.TYPE_LAST_COLOR_INT)
                return;
            colors = ColorStateList.valueOf(value.data);
        }
        for (TextView textView : textViews) {
            if (textView != null)
                textView.setTextColor(colors);
        }
    }
}
