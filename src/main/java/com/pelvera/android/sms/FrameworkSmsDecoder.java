/*
 * Reacts to incoming SMS messages according to command rules stored in preferences for each
 * configured app name. decode and isCommand both read the semicolon-separated "appname"
 * preference, walk each app's numbered command entries and test the first step of each with
 * isCommandAction against the message body and sender. decode then runs the remaining steps of the
 * first matching command through doSteps, which dispatches to doInsert (a row in a database file),
 * doNotify (a system notification) or doExecute (a script node callback). doExecute goes through
 * doLoginCheckInternal, which may load the app and log on the last stored user before the node
 * runs, and closes the app again if this call started it. getParams, getNextStringPosition and
 * trimQuotes form the quoted-argument parser shared by every step.
 */
package com.pelvera.android.sms;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.enums.FrameworkStatus;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class FrameworkSmsDecoder {

    /**
     * Channel id used both when creating the channel in addNotificationChannels and when building
     * the notification, so the two uses must keep the same value; on Android O and later a
     * notification naming a channel that does not exist is not shown.
     */
    private static final String NOTIFICATION_CHANNEL_SMS = "notification_channel_sms";

    /**
     * Posts the SMS notification under the fixed id 1015, so each new one replaces the previous
     * one rather than stacking. osp_command only decides whether the notification is tappable; its
     * text is not used otherwise. The tap target is the package's activity whose name ends in
     * ".mainEntry", started as a launcher MAIN intent with the app name in the "appname" extra.
     */
    private static void showNotification(final IXoneAndroidApp activity, String appname, CharSequence msg_title, CharSequence msg_body,
                                         int smallIcon, int largeIcon,
                                         String osp_command) {
        PendingIntent contentIntent = null;

        if (!TextUtils.isEmpty(osp_command)) {
            String mainPackage = activity.getPackageName();
            Intent launchIntent = new Intent();
            launchIntent.setClassName(mainPackage,
                    getFrameworkEntryPointClass(activity));

            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.putExtra("appname", appname);

            contentIntent = PendingIntent.getActivity((Context) activity, 0, launchIntent, 0);
        }

        long when = System.currentTimeMillis();

        final NotificationManagerCompat nm = getNotificationManagerCompat(activity);
        // The channel must exist before the notification is posted; calling this every time is
        // cheap because the channel is only created when it is missing.
        addNotificationChannels(activity);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder((Context) activity, NOTIFICATION_CHANNEL_SMS);

        final Notification notification;
        // Both branches set title, text, time, small icon and auto-cancel; the newer branch adds
        // the large icon, while the older one adds ticker text and also sets FLAG_AUTO_CANCEL
        // directly on the built notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setContentTitle(msg_title);
            builder.setContentText(msg_body);
            builder.setWhen(when);
            builder.setSmallIcon(smallIcon);
            builder.setAutoCancel(true);

            /* Get large icon */
            final Bitmap large_icon = getLargeIconBitmap(activity, largeIcon);
            // A null icon is simply left out, so the notification still shows with only its small
            // icon.
            if (large_icon != null) {
                builder.setLargeIcon(large_icon);
            }
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }

            notification = builder.build();

        } else {
            //Old fashion way.
            CharSequence contentTitle = msg_title;
            CharSequence contentText = msg_body;
            CharSequence tickerText = msg_body;

            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(smallIcon).setTicker(tickerText);
            builder.setWhen(when);
            builder.setAutoCancel(true);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);

            notification = builder.build();
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        }

        nm.notify(1015, notification);
    }

    /**
     * Builds a square large icon whose side is 48 converted by Utils.toPixels. BitmapFactory
     * returns null for resources it cannot decode as a bitmap, in which case
     * PicturesUtils.toBitmap is tried; either result goes through scaleBitmap, and null comes back
     * only when both fail.
     */
    private static Bitmap getLargeIconBitmap(final IXoneAndroidApp activity, final int largeIcon) {
        final int a_side = (int) Utils.toPixels(activity.getResources(), 48);
        final Bitmap decoded = BitmapFactory.decodeResource(activity.getResources(), largeIcon);
        if (decoded != null)
            return scaleBitmap(a_side, decoded);
        else {
            final Bitmap converted = PicturesUtils.toBitmap((Context) activity, largeIcon);
            if (converted != null)
                return scaleBitmap(a_side, converted);
            else
                return null;
        }
    }

    /**
     * Returns a bitmap of a_side by a_side. When the input differs in either dimension a scaled
     * copy is made and the input is recycled in the finally block even if scaling throws, so
     * callers must not touch the passed bitmap afterwards; an input already at the right size is
     * returned as is and not recycled. Example: a 96x96 input with a_side 48 yields a new 48x48
     * bitmap and the 96x96 one is recycled.
     */
    private static Bitmap scaleBitmap(final int a_side, final Bitmap decoded) {
        final Bitmap large_icon;
        if (decoded.getWidth() != a_side || decoded.getHeight() != a_side) {
            try {
                large_icon = Bitmap.createScaledBitmap(decoded, a_side, a_side, false);
            } finally {
                PicturesUtils.recycleBitmapSafely(decoded);
            }
        } else {
            large_icon = decoded;
        }
        return large_icon;
    }

    /**
     * Formats the current local time as "yyyy-MM-dd HH:mm:ss"; Locale.US keeps digits and
     * separators the same whatever the device language, since the text is stored in the date
     * column.
     */
    private static String getCurrentStringDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());
    }

    /**
     * Inserts one row for the message. The step's arguments are positional overrides: table, body
     * column, flag column (always set to 1), sender column and date column; each missing one falls
     * back to the default declared here. Example: "insert('msgs','BODY')" writes into table msgs
     * with BODY=body, ACTUALIZADO=1, REMITENTE=sender, FECHA=current date text and a random UUID
     * in ROWID.
     */
    private static void doInsert(String smsBody, String smsSender, String connection, String osp_command) throws Exception {
        String TABLA_CABECERA = "gen_recsms";
        String COLUM_TEXTO = "TEXTO";
        String COLUM_REMITENTE = "REMITENTE";
        String COLUM_FECHA = "FECHA";
        String COLUM_ACTUALIZADO = "ACTUALIZADO";
        String ROWID = "ROWID";

        ContentValues valores = new ContentValues();
        String[] params = new String[0];

        // Only a step containing '(' is parsed for arguments; without one the table and every
        // column keep their defaults.
        if (osp_command.indexOf('(') >= 0) {
            params = getParams(osp_command);
        }

        if (params.length >= 1)
            TABLA_CABECERA = params[0];

        if (params.length >= 2)
            valores.put(params[1], smsBody);
        else
            valores.put(COLUM_TEXTO, smsBody);

        if (params.length >= 3) {
            valores.put(params[2], 1);
        } else {
            valores.put(COLUM_ACTUALIZADO, 1);
        }

        if (params.length >= 4) {
            valores.put(params[3], smsSender);
        } else {
            valores.put(COLUM_REMITENTE, smsSender);
        }

        if (params.length >= 5) {
            valores.put(params[4], getCurrentStringDate());
        } else {
            valores.put(COLUM_FECHA, getCurrentStringDate());
        }

        // ROWID gets a fresh random UUID on every insert, so identical repeated messages still
        // produce distinct rows.
        valores.put(ROWID, UUID.randomUUID().toString());
        final File file = new File(connection);
        // The connection string is used as a database file path; a missing file is reported with
        // FileNotFoundException naming the path before any connection is attempted.
        if (!file.exists()) {
            throw new FileNotFoundException("Database not found in path " + connection);
        }
        final Connection mydb = DriverManager.getConnection(file);
        if (mydb == null) {
            throw new SQLException("Cannot obtain database connection");
        }
        // Operation 1 is an insert
        if (mydb.executeOperation(1, TABLA_CABECERA, valores, null) == -1)
            throw new SQLException("doInsert(): Error inserting row in table " + TABLA_CABECERA + ", values: " + valores.toString());
    }

    /**
     * Arguments are title, body and event, defaulting to "SMS" and "DATA IN" with no event. A
     * non-empty third argument only makes the notification open the app when tapped. Example:
     * "notify('Alert','New order','x')" shows title Alert and body New order, and is tappable.
     */
    private static void doNotify(final IXoneAndroidApp activity, final String appname, String osp_command) {
        final String[] params = getParams(osp_command);
        String msg_title = "SMS";
        String msg_body = "DATA IN";
        String event = "";

        if (params.length >= 1)
            msg_title = params[0];

        if (params.length >= 2)
            msg_body = params[1];

        if (params.length >= 3)
            event = params[2];

        showNotification(activity, appname, msg_title, msg_body, R.drawable.ic_new_message,
                R.drawable.ic_new_message, event);
    }

    /**
     * Runs a script node on the company object; the first argument names the node, and an empty
     * name falls back to "onsmsreceived". Example: "execute('onalert')" runs node onalert with the
     * sender and body.
     */
    private static void doExecute(final IXoneAndroidApp activity, final String appname, String sender, String body, String osp_command) throws Exception {
        String callBackNode = null;
        String[] params = getParams(osp_command);

        if (params.length >= 1) {
            callBackNode = params[0];
        }

        if (TextUtils.isEmpty(callBackNode)) {
            callBackNode = "onsmsreceived";   //Default callback
        }

        doLoginCheckInternal(activity, callBackNode, sender, body, appname);
    }

    /**
     * Makes sure an app scope with a logged-on user exists before the node runs, choosing by
     * getFrameworkStatus. Running runs the node at once. NotLoggedInYet logs on silently as the
     * user stored in lastexecuted.ini with empty credentials, and skips the node when no user is
     * stored or logon returns null. NotRunning loads the app from its files, logs on the same way,
     * runs the node and then closes the application this call started.
     */
    private static void doLoginCheckInternal(final IXoneAndroidApp activity, final String callBackNode, final String sender, final String body, final String appname) throws Exception {
        final FrameworkStatus status = getFrameworkStatus(activity);
        switch (status) {
            case Running:
                doExecuteInternal(activity, callBackNode, sender, body);
                break;
            case NotLoggedInYet: {
                final IXoneApp appData = activity.appData();
                if (appData == null) {
                    Utils.DebugLog("XOneDebug.log", "FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, inconsistent state, appData is null");
                    return;
                }
                final String lastUserName = getAppLastUserName(activity);
                if (lastUserName == null) {
                    FrameworkSmsUtils.DebugLog("User has never loggued in the app before, skipping sms received node execution");
                    return;
                }

                final IXoneObject logged_company = appData.LogonUser(lastUserName, "", "", true);
                if (logged_company != null) {
                    doExecuteInternal(activity, callBackNode, sender, body);
                } else {
                    Utils.DebugLog("XOneDebug.log", "FrameworkSmsDecoder.doLoginCheckInternal(): FRAMEWORK_STATUS_NOT_LOGGED_IN_YET, cannot login");
                }
                break;
            }
            case NotRunning:
                try {
                    // Looper.prepare throws when the thread already has a looper; that is caught
                    // and printed so loading still goes ahead.
                    Looper.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                /* Load app file and login before doing the actual callback */
                final IXoneObject logged_company = doNotifyLogon(activity, appname);
                if (logged_company != null) {
                    doExecuteInternal(activity, callBackNode, sender, body);
                } else {
                    FrameworkSmsUtils.DebugLog("Cannot create application scope, skipping sms received node execution");
                    return;
                }

                // Closing happens only on this path and only after the node has run; the Running
                // and NotLoggedInYet paths leave the app as they found it.
                activity.closeApplication("FrameworkSmsDecoder.doLoginCheckInternal()", false);
                break;
        }
    }

    /**
     * Looks up the node on the company object of the app data and executes it with two arguments,
     * sender then body, each null replaced by "". A missing app data, company or node is logged
     * and ends the call quietly; an exception from the node itself is rethrown unchecked, so it
     * passes up through doSteps and out of decode.
     */
    private static void doExecuteInternal(final IXoneAndroidApp activity, final String callBackNode, final String sender, final String body) {
        final IXoneApp appData = activity.appData();
        if (appData == null) {
            FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): AppData not found");
            return;
        }

        final IXoneObject xo = appData.getCompany();
        if (xo == null) {
            FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): Company not found");
            return;
        }

        final IXmlNode node = xo.GetNode(callBackNode);
        if (node == null) {
            FrameworkSmsUtils.DebugLog("FrameworkSmsDecoder(): Node " + callBackNode + " not found in data object " + xo.toString());
            return;
        }

        try {
            xo.ExecuteNode(node, new String[]{sender == null ? "" : sender, body == null ? "" : body});
        } catch (Exception e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * steps[0] is the condition already checked by isCommandAction, so execution starts at index
     * 1. Each later step is dispatched by its lowercased name before '(', and unknown names are
     * skipped. Steps run in order and an exception from one stops the rest. Example:
     * "contains('ALERT');insert('log');notify('New')" inserts a row, then shows a notification.
     */
    private static void doSteps(final IXoneAndroidApp activity, final String appname, String body, String sender, String connection, String[] steps) throws Exception {
        if (steps == null || steps.length <= 0)
            return;

        for (int i = 1; i < steps.length; i++) {
            final int pos = steps[i].indexOf('(');
            final int posi = pos < 0 ? steps[i].length() : pos;
            final String method = steps[i].substring(0, posi).toLowerCase();

            switch (method) {
                case "insert":
                    doInsert(body, sender, connection, steps[i]);
                    break;
                case "notify":
                    doNotify(activity, appname, steps[i]);
                    break;
                case "execute":
                    doExecute(activity, appname, sender, body, steps[i]);
                    break;
            }
        }
    }

    /**
     * Returns the index of the closing quote of the next quoted segment at or after start. With no
     * quote pair left it returns the string length, or -1 when start is already at or past the
     * end; an empty string gives 0. Example: for "'abc','d')" from 0 the opening quote is at 0 and
     * the closing one at 4, so 4 is returned.
     */
    private static int getNextStringPosition(final String string, final int start) {
        if (TextUtils.isEmpty(string)) {
            //Empty, nothing else to do.
            return 0;
        }
        int i = 0;

        final int pos = string.indexOf('\'', start);
        if (pos < 0) {
            if (start >= string.length())
                return -1;
            else
                return string.length();
        }

        i = string.indexOf('\'', pos + 1);

        // i below pos means indexOf found nothing, so an opening quote without a closing one is
        // treated like no quote at all.
        if (i < pos) {
            if (start >= string.length())
                return -1;
            else
                return string.length();
        }

        /* A closing quote preceded by another quote, or right after the opening one,
         * is taken as part of the text, so the search goes on from there. */
        if (i > pos + 1 && string.charAt(i - 1) != '\'') {
            return i;
        }

        return getNextStringPosition(string, i);
    }

    /**
     * Splits the argument list after the first '(' into unquoted strings. Each round takes the
     * text up to the closing quote found by getNextStringPosition, strips quotes with trimQuotes,
     * then resumes after the next comma; the loop ends at an empty remainder or when no comma is
     * left. Example: "insert('tbl','TEXTO')" gives ["tbl", "TEXTO"], and the trailing ')' after
     * the last closing quote is never taken.
     */
    private static String[] getParams(final String command) {
        final int pos = command.indexOf('(');
        final int posi = pos < 0 ? 0 : pos;

        final List<String> elements = new ArrayList<String>();

        String matchingStr = command.substring(posi + 1);
        int i = getNextStringPosition(matchingStr, 0);
        while (i > 0) {
            elements.add(trimQuotes(matchingStr.substring(0, i)));

            final int comma = matchingStr.indexOf(',');
            if (comma < 0)
                break;
            matchingStr = matchingStr.substring(comma + 1);
            i = getNextStringPosition(matchingStr, 0);
        }

        return elements.toArray(new String[0]);
    }

    /**
     * Splits the command into steps at every ';' and hands all of them, condition included, to
     * doSteps.
     */
    private static void doCommandActions(final IXoneAndroidApp activity, final String appname, final String body,
                                         final String sender, final String connection, final String command) throws Exception {
        final Pattern semicolonSplit = Pattern.compile(";");
        final String[] steps = semicolonSplit.split(command);
        doSteps(activity, appname, body, sender, connection, steps);
    }

    /**
     * Tests only the first step of command against the message and returns 0 for no match, 1 for a
     * match whose name ends in '*', and 2 for a match without it. Names are compared lowercased,
     * but body and sender comparisons are case-sensitive. A first step without '(' or starting
     * with '(' never matches. Example: "contains*('ALERT');notify('x')" on body "FIRE ALERT"
     * returns 1, while "Contains('alert')" on the same body returns 0.
     */
    private static int isCommandAction(final String body, final String sender, final String command) {
        final Pattern semicolonSplit = Pattern.compile(";");
        final String[] steps = semicolonSplit.split(command);

        if (steps == null || steps.length == 0)
            return 0;

        final String item = steps[0];

        final int pos = item.indexOf('(');
        if (pos <= 0)
            return 0;

        final String method = item.substring(0, pos).toLowerCase();
        final boolean sendOnce = (method.endsWith("*"));

        // The '*' is removed before the name is matched, so "equals*" and "equals" run the same
        // test and differ only in the returned code.
        final String methodName = method.replace("*", "");
        if (getNextStringPosition(item, pos) <= pos)
            return 0;

        final String[] params = getParams(item);
        switch (methodName) {
            case "equals": {
                if (params.length > 0 && body.equals(params[0]))
                    return sendOnce ? 1 : 2;
                break;
            }
            case "contains": {
                if (params.length > 0 && body.contains(params[0]))
                    return sendOnce ? 1 : 2;
                break;
            }
            case "startwith": {
                if (params.length > 0 && body.startsWith(params[0]))
                    return sendOnce ? 1 : 2;
                break;
            }
            case "endwith": {
                if (params.length > 0 && body.endsWith(params[0]))
                    return sendOnce ? 1 : 2;
                break;
            }
            case "sender": {
                if (!TextUtils.isEmpty(sender) && sender.equals(params[0]))
                    return sendOnce ? 1 : 2;
                break;
            }
        }

        return 0;
    }

    /**
     * For every app name in the semicolon-separated "appname" preference, reads that app's
     * connection string and then its command entries at indexes 0, 1, 2 and so on until one is
     * empty. The first command whose condition matches has its steps run and the scan moves on to
     * the next app, so at most one command runs per app, while several apps may each react to the
     * same message. An exception from any step propagates and leaves later apps unprocessed.
     */
    public static void decode(final IXoneAndroidApp activity, final String sender, final String body) throws Exception {
        //First get all appname to process
        String osp_appname = FrameworkSmsUtils.getPreferenceString(activity, "appname");

        if (TextUtils.isEmpty(osp_appname))
            return;

        final Pattern semicolonSplit = Pattern.compile(";");
        final String[] appnames_array = semicolonSplit.split(osp_appname);

        if (appnames_array.length <= 0)
            return;

        for (final String appname : appnames_array) {
            final String connection = FrameworkSmsUtils.getPreferenceString(activity,
                    FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "connstring", -1));

            //Now get commands
            String osp_command = FrameworkSmsUtils.getPreferenceString(activity,
                    FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", 0));

            int i = 0;

            // Command indexes must be contiguous: the first empty entry ends the scan, so a
            // command stored after a gap is never tested.
            while (!TextUtils.isEmpty(osp_command)) {
                final int opMatch = isCommandAction(body, sender, osp_command);
                if (opMatch > 0) {
                    doCommandActions(activity, appname, body, sender, connection, osp_command);
                    break;
                }
                i++;
                osp_command = FrameworkSmsUtils.getPreferenceString(activity,
                        FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", i));
            }
        }
    }

    /**
     * Performs the same scan as decode but runs nothing, returning the isCommandAction code of the
     * first matching command across all apps, or 0 when nothing matches or no app name is set.
     */
    public static int isCommand(final IXoneAndroidApp activity, final String sender, final String body) {
        //First get all appname to process
        String osp_appname = FrameworkSmsUtils.getPreferenceString(activity, "appname");
        if (TextUtils.isEmpty(osp_appname))
            return 0;

        final Pattern p = Pattern.compile(";");
        final String[] astr = p.split(osp_appname);

        for (String aastr : astr) {
            String appname = aastr;

            //Now get commands
            String osp_command = FrameworkSmsUtils.getPreferenceString(activity,
                    FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", 0));

            int i = 0;

            while (!TextUtils.isEmpty(osp_command)) {
                final int opMatch = isCommandAction(body, sender, osp_command);
                if (opMatch > 0)
                    return opMatch;
                i++;
                osp_command = FrameworkSmsUtils.getPreferenceString(activity,
                        FrameworkSmsUtils.createArrayPatternFromPreferences("appname", appname, "command", i));
            }
        }

        return 0;
    }

    private static NotificationManagerCompat getNotificationManagerCompat(IXoneAndroidApp activity) {
        return NotificationManagerCompat.from((Context) activity);
    }

    /**
     * Throws NullPointerException when the system service is missing or of another type, instead
     * of returning null.
     */
    private static NotificationManager getNotificationManager(IXoneAndroidApp activity) {
        Object obj = ((Context) activity).getSystemService(Context.NOTIFICATION_SERVICE);
        if (!(obj instanceof NotificationManager)) {
            throw new NullPointerException("Cannot obtain NotificationManager");
        }
        return (NotificationManager) obj;
    }

    /**
     * Scans the package's declared activities for one whose class name ends in ".mainEntry" and
     * returns its full name. If none is found it throws NullPointerException, and a missing
     * package rethrows NameNotFoundException unchecked. It is only called for tappable
     * notifications, where such a failure stops the notification from being posted.
     */
    private static String getFrameworkEntryPointClass(final IXoneAndroidApp activity) {
        try {
            final PackageInfo appInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (appInfo.activities.length > 0) {
                // Look for the framework's main entry activity.
                for (final ActivityInfo anAct : appInfo.activities) {
                    if (anAct.name.endsWith(".mainEntry")) {
                        return anAct.name;
                    }
                }
            }

            throw new NullPointerException("Cannot find framework entry point activity!");
        } catch (PackageManager.NameNotFoundException e) {
            throw ExceptionUtils.throwUnchecked(e);
        }
    }

    /**
     * Strips every leading and trailing single quote, so "'abc" and "abc''" both become "abc";
     * null or empty input gives "".
     */
    private static String trimQuotes(final String str) {
        if (!TextUtils.isEmpty(str)) {
            String cleanStr = str;
            while (cleanStr.startsWith("'")) {
                cleanStr = cleanStr.substring(1);
            }
            while (cleanStr.endsWith("'")) {
                cleanStr = cleanStr.substring(0, cleanStr.length() - 1);
            }

            return "'".equals(cleanStr) ? "" : cleanStr;
        }

        return "";
    }

    /**
     * On Android O and later creates the low-importance SMS channel only while
     * getNotificationChannel reports it missing; low importance means the notification shows
     * without sound. Older versions have no channels, so nothing is done there.
     */
    private static void addNotificationChannels(IXoneAndroidApp activity) {
        final NotificationManager nm = getNotificationManager(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_SMS) == null) {
                final NotificationChannel channelSMS = new NotificationChannel(NOTIFICATION_CHANNEL_SMS,
                        "CloudStudio",
                        NotificationManager.IMPORTANCE_LOW);
                nm.createNotificationChannel(channelSMS);
            }

            if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_SMS) == null) {
                final NotificationChannel normalChannel = new NotificationChannel(NOTIFICATION_CHANNEL_SMS,
                        "CloudStudio",
                        NotificationManager.IMPORTANCE_HIGH);

                normalChannel.enableLights(true);
                normalChannel.enableVibration(true);
                normalChannel.setLightColor(Color.RED);

                final AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
                audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN);
                audioAttributesBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                normalChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        audioAttributesBuilder.build());

                nm.createNotificationChannel(normalChannel);
            }
        }
    }


    /**
     * Loads the app when no app data exists yet, then logs on as the last stored user with empty
     * credentials and returns the resulting company object. Null comes back when loading fails, no
     * user was ever stored or logon fails; exceptions are printed and also yield null.
     */
    private static IXoneObject doNotifyLogon(final IXoneAndroidApp activity, String appName) {
        if (activity.appData() == null) {
            if (!loadApp(activity, appName))
                return null;
        }

        final IXoneApp appData = activity.appData();
        if (appData == null) {
            return null;
        }

        try {
            final String lastUserName = getAppLastUserName(activity);
            if (lastUserName == null) {
                FrameworkSmsUtils.DebugLog("User has never loggued in the app before");
                return null;
            }

            final IXoneObject logged_company = appData.LogonUser(lastUserName, "", "", true);

            return logged_company;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the app scope from files in the execution path: it initializes the app, reads
     * UseTranslation from app.ini (defaulting to true), loads master data from license.ini, loads
     * the configuration from app.xml and the mappings file, sets the "gen" object prefix and opens
     * the SQLite database. It returns true only when every step succeeds; any exception or missing
     * piece returns false.
     */
    private static boolean loadApp(IXoneAndroidApp activity, String appName) {
        IXoneApp app = activity.appData();
        InputStream contents = null, configFile = null;
        try {
            // Initialization only happens when there is no app data; an existing app object skips
            // it and is configured again by the steps below.
            if (app == null) {
                activity.initAllApp();
                activity.setAppName(appName);
                app = activity.appData();
                activity.addNewUserInterface();
                final String useTranslationVal = Utils.getFieldFromFile(activity.getExecutionPath(), "app.ini", "UseTranslation");
                activity.setUseTranslation(StringUtils.ParseBoolValue(useTranslationVal, true));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            app.setDatemask("ymd");

            InputStream is = null;
            try {
                is = activity.LoadFileThrowsFileNotFoundException((Context) activity, "license.ini");
                if (is == null) {
                    return false;
                }
                final int initMasterDataResult = app.InitMasterData(is);
                // -1 and -2 are the master data error results
                if (initMasterDataResult == -1 || initMasterDataResult == -2) {
                    return false;
                }
            } finally {
                Utils.closeSafely(is);
            }

            File mappingsFile = new File(LocalizationUtils.getLocaleFileName((Context) activity,
                    activity.getFormatPathFile("mappings.xml"), activity.useTranslation()));
            // A mappings file is required: without a localized mappings.xml or a mappings.xne,
            // false is returned before the database is touched.
            if (mappingsFile.exists() || activity.FileExist("mappings.xne", app.isEncryptFiles())) {
                int mappingsType;

                String path = activity.getExecutionPath();
                boolean crc = app.isEncryptFiles();

                File appXMlFile = new File(LocalizationUtils.getLocaleFileName((Context) activity,
                        activity.getFormatPathFile("app.xml" + (crc ? ".sec" : "")), activity.useTranslation()));
                // app.xml, with ".sec" appended when files are encrypted, is optional; when its
                // localized file is missing, contents stays null and only the mappings are passed
                // to LoadConfigFile.
                if (appXMlFile.exists()) {
                    contents = activity.LoadFile("app.xml", crc);
                }


                try {
                    String optionXmlFileName;
                    // mappings.xne wins over mappings.xml when both exist, and the mappings type
                    // passed to LoadConfigFile follows that choice: 2 for xne, 1 for xml.
                    if (activity.FileExist("mappings.xne", app.isEncryptFiles())) {
                        optionXmlFileName = "mappings.xne";
                        mappingsType = 2;
                    } else {
                        optionXmlFileName = "mappings.xml";
                        mappingsType = 1;
                    }
                    configFile = activity.LoadFile(optionXmlFileName, app.isEncryptFiles());
                    app.LoadConfigFile(path, contents, configFile, activity.useTranslation(), mappingsType);
                } finally {
                    // Both streams are closed even when LoadConfigFile throws.
                    Utils.closeSafely(configFile);
                    Utils.closeSafely(contents);
                }
                app.setObjectPrefix("gen");


                // Initialize receives "sqlite:" followed by the absolute path of the database
                // file, which must already exist or false is returned.
                StringBuilder sb = new StringBuilder();
                sb.append("sqlite");
                sb.append(":");
                File f = new File(activity.getFormatPathFile(app.getDataBasePath()));
                if (!f.exists())
                    return false;
                sb.append(f.getAbsolutePath());
                app.Initialize(sb.toString());

                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the last user name for the current app from lastexecuted.ini in the files directory,
     * under the app name followed by "##user"; app "sales" uses the key "sales##user". A missing
     * file, missing key, empty value or read error all give null, which callers treat as never
     * logged in.
     */
    private static String getAppLastUserName(final IXoneAndroidApp activity) {
        try {
            final IniFileHandler iniFile = getLastAppExecutedIni(activity);
            if (iniFile == null) {
                return null;
            }

            final String userValueKey = activity.getAppName() + "##user";
            if (!iniFile.hasValue(userValueKey))
                return null;

            final String lastUserName = iniFile.getValue(userValueKey);
            return TextUtils.isEmpty(lastUserName) ? null : lastUserName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static IniFileHandler getLastAppExecutedIni(final IXoneAndroidApp activity) throws IOException {
        // Returns null when the file is absent instead of failing.
        final File fileLastExecuted = new File(activity.getFilesDir(), "lastexecuted.ini");
        if (!fileLastExecuted.exists())
            return null;

        return new IniFileHandler(fileLastExecuted);
    }

    /**
     * Tells doLoginCheckInternal how to prepare: no app data means NotRunning, and a logged-on
     * user means Running. With app data but no user, the top activity's package decides: none
     * found gives NotRunning, this app's own package gives NotLoggedInYet, and any other package
     * gives Running.
     */
    private static FrameworkStatus getFrameworkStatus(final IXoneAndroidApp activity) {
        final IXoneApp appData = activity.appData();
        if (appData == null) {
            return FrameworkStatus.NotRunning;
        }

        if (appData.getUser() != null) {
            return FrameworkStatus.Running;
        }

        final String pkgName = getVisibleActivityPackageName(activity);
        if (TextUtils.isEmpty(pkgName))
            return FrameworkStatus.NotRunning;

        if (pkgName.compareTo(activity.getPackageName()) == 0) {
            return FrameworkStatus.NotLoggedInYet;
        }

        return FrameworkStatus.Running;
    }

    /**
     * Returns the package of the top activity of the first task from getRunningTasks(1), or ""
     * when there is no top activity or any exception occurs, including an empty task list.
     */
    private static String getVisibleActivityPackageName(final IXoneAndroidApp activity) {
        try {
            final ActivityManager mgr = getActivityManager(activity);
            String pkg;
            final ActivityManager.RunningTaskInfo taskInfo = mgr.getRunningTasks(1).get(0);
            ComponentName cn = taskInfo.topActivity;
            if (cn == null) {
                pkg = "";
            } else {
                pkg = cn.getPackageName();
            }
            return pkg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Throws NullPointerException instead of returning null when the service is unavailable.
     */
    private static ActivityManager getActivityManager(final IXoneAndroidApp activity) {
        final ActivityManager mgr = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (mgr == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service");
        }

        return mgr;
    }

}
