/*
 * Static utility class for an Android runtime. It resolves app-relative file paths through macros
 * and numeric resource codes, and parses dimension, date and time strings. It copies, deletes,
 * zips and checksums files, collects device identifiers, builds shortcuts, toasts and
 * notifications, and starts background services with a foreground retry. Path resolution funnels
 * through getAbsolutePath, device IDs through getDeviceId and the two DPC provider queries, and UI
 * work through isUiThread, runOnUiThread and the blocking runOnUiThreadAndWait family. Shared
 * state sits in private static fields: a lazily resolved application context, a cached replicator
 * service class, a main-looper Handler, and the flavor and build type that setCompilationFlavor
 * and setBuildType must store before isDebuggable reads them. Many methods swallow failures and
 * return a default, while their twins without the Safe suffix throw.
 */
package com.pelvera.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import xone.utils.ByteArrayBuffer;
import android.app.ActionBar;
import android.app.Activity;
import android.database.DatabaseUtils;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;
import xone.utils.StringUtils;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Formatter;
import java.util.LinkedHashSet;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;
import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.pelvera.android.callbacks.DownloadFileCallback;
import com.pelvera.android.threading.RunnableWithException;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import com.pelvera.android.runnables.ShowToastRunnable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;
import android.content.pm.ActivityInfo;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.net.URLConnection;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import android.annotation.SuppressLint;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;
import android.os.Looper;
import com.pelvera.android.threading.RunnableWithBooleanResult;
import com.pelvera.android.threading.RunnableWithFloatResult;
import com.pelvera.android.threading.RunnableWithIntResult;
import com.pelvera.android.threading.StateRunnable;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import org.json.JSONException;
import org.json.JSONObject;
import xone.utils.JsonUtils;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.SmsMessage;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import org.json.JSONArray;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Matrix;
import androidx.core.content.res.ResourcesCompat;
import com.microsoft.intune.mam.client.app.MAMComponents;
import com.microsoft.intune.mam.client.identity.MAMPolicyManager;
import com.microsoft.intune.mam.policy.MAMUserInfo;
import com.pelvera.android.runnables.GetBluetoothAdapterRunnable;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;

/**
 * Every member is static. The few mutable private static fields (context cache, reflective
 * handles, UI handler, flavor and build type) are shared by every caller in the process.
 */
public class Utils {

    /**
     * FILES_PATH together with RESOURCES_PATH (2), FONTS_PATH (3), BD_PATH (4) and
     * CERTIFICATES_PATH (5) are the resource codes getAbsolutePath switches on to pick a base
     * folder; several callers in this class pass them as bare literals such as 1 or 4.
     */
    public static final int FILES_PATH = 1;
    public static final String DEFAUT_FILES_PATH = "files/";
    public static final String CACHE_DIRECTORY = "cache";
    /**
     * Derived by concatenation, so the value is "cache/media"; changing CACHE_DIRECTORY moves
     * both.
     */
    public static final String CACHE_MEDIA_DIRECTORY = CACHE_DIRECTORY + "/media";

    public static final int BD_PATH = 4;
    public static final String BD_PATH_NAME = "bd";
    public static final int CERTIFICATES_PATH = 5;
    public static final String CERTIFICATES_PATH_NAME = "certificates";

    public static final int FONTS_PATH = 3;
    public static final String FONTS_PATH_NAME = "fonts";
    /**
     * Device class labels. The methods isMini, isHighPhone, isTablet, isWatchDevice and
     * isRoundScreen test matching screen traits, but none of them returns these strings.
     */
    public static final String MINI_DEVICE = "mini";
    public static final String PHONE_DEVICE = "phone";
    public static final String HIGHPHONE_DEVICE = "hiphone";
    public static final String PLATFORM_NAME = "platform";
    public static final String DEVICE_ORIENTATION_VERTICAL = "vertical";
    public static final String DEVICE_ORIENTATION_HORIZONTAL = "horizontal";
    public static final int APP_XONEUI_ID = 155555;
    public static final String MAPPINGS_EXTV1 = ".xml";
    public static final String MAPPINGS_EXTV2 = ".xne";
    /**
     * Both mappings names share the base "mappings" and differ only by the extension constants
     * above, giving mappings.xne and mappings.xml.
     */
    public static final String MAPPINGS_FILEV2 = "mappings" + MAPPINGS_EXTV2;
    public static final String MAPPINGS_FILEV1 = "mappings" + MAPPINGS_EXTV1;

    public static final int ITEM_CLICK = 300;
    public static final int ADD_GRIDVIEW_ITEM = 304;
    public static final int LOAD_APPWIZARD = 305;
    public static final int DATALIST_FINISH_POPULATE_DATA = 405;
    public static final int DATALIST_UPDATE_FOOTER = 405;

    public static final int ALLOW_EDIT = 1;
    public static final int ALLOW_VIEW = 2;

    public static final int FINISH_ACTIVITY = 1000;
    public static final int LOAD_TABITEMS_FINISH = 1001;
    public static final int FINISH_ACTIVITY_ERROR = 1002;
    public static final int CONTINUE_LOAD_TABITEMS_FINISH = 1003;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE = 1004;
    public static final int ENSURE_VISIBLE_PROP = 1009;
    public static final int ANIMATION_START = 1010;
    public static final int ANIMATION_END = 1011;
    public static final int CONTINUE_AFTER_CONFIGURATION_CHANGE_STEP2 = 1017;

    public static final int ACTIVITY_LOADAPP = 500;
    public static final int ACTIVITY_UPDATE = 501;

    public static final int ACTIVITY_CUSTOM_LOGIN = 502;
    public static final int ACTIVITY_EDIT_ITEM = 503;
    public static final int ACTIVITY_VIDEO_CAMERA = 504;
    public static final int ACTIVITY_SIGN = 505;
    public static final int ACTIVITY_MAPCOLL = 506;

    public static final int ACTIVITY_PHOTO_CAMERA = 508;

    public static final int ACTIVITY_CUSTOM_LOGOFF = 509;
    public static final int ACTIVITY_MAINCOLL_ITEM = 510;
    public static final int ACTIVITY_ENTRY_POINT = 511;
    public static final int ACTIVITY_PICK_FILE = 512;
    public static final int ACTIVITY_SCAN_BARCODE = 515;
    public static final int ACTIVITY_LAUNCH_APP = 516;
    public static final int ACTIVITY_PICK_FILE_MANUALLY = 517;
    public static final int ACTIVITY_RESULT_CODE_DIRTY = 10;
    public static final int ACTIVITY_RESULT_CODE_NOACTION = 11;
    public static final int ACTIVITY_RESULT_CODE_ERROR = 12;
    public static final int ACTIVITY_RESULT_CODE_EXITAPP = 14;

    public static final int EDITINLINE_DIALOG_ID = 2002;
    public static final int BACK_ACTION_DIALOG_ID = 2003;
    public static final int MESSAGEBOX_DIALOG_ID = 2004;
    public static final int ASSET_PROGRESS_DIALOG = 2024;
    public static final int CONTINUE_ON_CREATE = 2025;

    public static final int LONGPRESS_DIALOG_ID = 2009;
    public static final int NOAPPINSTALLED = 2011;

    public static final int EDITVIEW_REFRESH_TABSHEADER = 400;
    public static final int EDITVIEW_DOBEFOREEDIT = 402;
    public static final int EDITVIEW_STARTOBJECT = 403;
    public static final int EDITVIEW_DOAFTEREDIT = 409;

    public static final int GENERIC_EXECUTE_NODE = 2022;

    public static final int DATALIST_ADAPTER_NOTIFY_CHANGE = 404;

    public static final int DOEXTEXECUTE_FINISH = 406;
    public static final int DOEXTEXECUTE_START = 407;
    public static final int HANDLE_ERRORS = 701;
    public static final int GET_MORE_RECORDS = 702;

    public static final int ANDROID_INTENT_REQUEST_CODE_CALLBACK = 4000;

    public static final String OUTTRANSITION = "outtransition";
    /**
     * The duration keys are built from their transition keys, e.g. OUTTRANSITION_DURATION is
     * "outtransition_duration", so renaming a base key renames its duration key too.
     */
    public static final String OUTTRANSITION_DURATION = OUTTRANSITION + "_duration";
    public static final String INTRANSITION = "intransition";
    public static final String INTRANSITION_DURATION = INTRANSITION + "_duration";
    public static final String APP = "app";
    public static final String APP_NAME = "appname";

    public static final String POSITIVE_VALUE = "1";
    public static final String NEGATIVE_VALUE = "-1";
    public static final String FALSE_VALUE = "false";
    public static final String DATE_SEPARATOR = "/";
    public static final String HOUR_SEPARATOR = ":";
    /**
     * Regex-escaped dot, meant for String.split or replaceAll, where an unescaped "." would match
     * any character.
     */
    public static final String DANISH_HOUR_SEPARATOR = "\\.";

    /**
     * Same 26 capitals that getRandomAlphabeticString draws from; ALPHANUMERIC prepends the ten
     * digits.
     */
    private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHANUMERIC = "0123456789" + ALPHABETIC;

    public static final String HOSTNAME = "HostName";
    /**
     * Concatenated, so the value is "HostName2".
     */
    public static final String HOSTNAME2 = HOSTNAME + "2";
    public static final String ORIENTATION_RIGHT = "right";
    public static final String ORIENTATION_LEFT = "left";
    public static final String ORIENTATION_TOP = "top";
    public static final String ORIENTATION_BOTTOM = "bottom";

    public static final String ALIGN_RIGHT = "right";
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_BOTTOM = "bottom";
    public static final String ALIGN_TOP = "top";
    public static final String ALIGN_CENTER = "center";

    public static final String PROP_ATTR_ANIMATIONIN = "animation-in";
    public static final String PROP_ATTR_ANIMATIONOUT = "animation-out";
    public static final String PROP_ATTR_ANIMATIONIN_DELAY = "animation-in-delay";
    public static final String PROP_ATTR_ANIMATIONOUT_DELAY = "animation-out-delay";
    public static final String PROP_ATTR_ALIGN = "align";
    public static final String PROP_ATTR_AUTOLINK = "autolink";
    public static final String PROP_ATTR_ANALYZE_EXIF_METADATA = "analyze-exif-metadata";
    public static final String PROP_ATTR_AUTOSAVE = "autosave";
    public static final String PROP_ATTR_AUTOSCROLL = "autoscroll";
    public static final String PROP_ATTR_ALLOW_INPUT_FILTER = "allow-input-filter";
    public static final String PROP_ATTR_AUTO_SOFTINPUT = "show-softinput";
    public static final String PROP_ATTR_AUTO_FONTSIZE = "auto-fontsize";

    public static final String PROP_ATTR_ALLOW_SWIPE = "allow-swipe";
    public static final String PROP_ATTR_APPLY_CSS = "apply-css";
    public static final String PROP_ATTR_ABORT_ON_ERROR = "abort-on-error";

    public static final String PROP_ATTR_ATTALLOW = "attach-allowed";

    public static final String FRAME_ATTR_DRAG_ENABLE = "drag-enable";
    public static final String FRAME_ATTR_DRAG_OPAQUE = "drag-opaque";
    public static final String FRAME_ATTR_DRAG_AREA = "drag-area";
    public static final String FRAME_ATTR_DROP_TARGET = "drop-target";
    public static final String FRAME_ATTR_IGNORE_TOUCH = "ignore-touch-on-transparent-area";
    public static final String FRAME_ATTR_BLEND_COLOR = "blend-bgcolor-with-image";
    public static final String FRAME_ATTR_MODAL = "modal";

    public static final String GROUP_ATTR_FIXED = "fixed";
    public static final String GROUP_ATTR_PAGE_MARGIN = "page-margin";
    public static final String GROUP_ATTR_GROUP_SWIPE = "group-swipe";
    public static final String GROUP_ATTR_CACHE_GROUPS = "cache-groups";
    public static final String GROUP_ATTR_GROUP_THEME = "group-theme";
    public static final String GROUP_ATTR_TAB_THEME = "tab-theme";
    public static final String GROUP_ATTR_DRAWER_ORIENTATION = "drawer-orientation";
    public static final String GROUP_ATTR_PAGE_LIMIT_OFF = "page-limit-off";

    public static final String COLL_TAB_ORIENTATION = "tab-orientation";
    public static final String COLL_SCREEN_ORIENTATION = "screen-orientation";
    public static final String COLL_WINDOW_KEYBOARD_BEHAVIOUR = "window-keyboard-behaviour";
    public static final String COLL_REMOTE_MAPCOLL = "remote-mapcoll";

    public static final String COLL_RESOLUTION_WIDTH = "resolution-width";
    public static final String COLL_RESOLUTION_HEIGHT = "resolution-height";
    public static final String COLL_EDITINLINE_ROWS = "editinline-rows";

    public static final String COLL_CELL_BGCOLOR_OUT = "cell-bgcolor_out";
    public static final String COLL_CELL_FORECOLOR_OUT = "cell-forecolor_out";

    public static final String COLL_FULLSCREEN = "fullscreen";
    public static final String COLL_TAB_HEIGHT = "tab-height";

    public static final String COLL_NODE_ONTOUCH = "ontouch";
    public static final String COLL_NODE_LONGPRESSITEM = "longpressitem";
    public static final String COLL_NODE_SELECTEDITEM = "selecteditem";
    public static final String COLL_NODE_ONDISMISS = "ondismiss";
    public static final String COLL_LOAD_IMGBK = "load-imgbk";
    public static final String COLL_LOAD_WAIT = "load-wait";

    public static final String COLL_ORIENTATION_LANDSCAPE = "landscape";
    public static final String COLL_ORIENTATION_PORTRAIT = "portrait";
    public static final String COLL_ORIENTATION_SENSOR = "sensor";

    public static final String COLL_FIXED_GROUP = "fixed-group";

    public static final String COLL_COLL = "coll";

    public static final String COLL_COLLPROPS = "collprops";

    /**
     * Color strings in #RRGGBB or #AARRGGBB form; a six-digit value such as COLOR_BLACK parses as
     * opaque with Color.parseColor, the same color as COLOR_BLACK_NOTRANSPARENT.
     */
    public static final String COLOR_BLACK = "#000000";
    public static final String COLOR_BLUE = "#FF0000FF";
    public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
    public static final String COLOR_TRANSPARENT = "#00000000";

    /**
     * Same authority that getDeviceIdFromDpc and getMultipleDeviceIdsFromDpc build their content
     * URI from as a literal.
     */
    private static final String DPC_DATA_PROVIDER_AUTHORITY = "com.pelvera.dpc.dataprovider";

    /**
     * Unit suffixes recognised by the dimension parsers: "p" for raw pixels, "dp" for
     * density-independent pixels and "%" for a share of a reference size. The parsers test "dp"
     * before "p" because "dp" contains "p".
     */
    public static final String MEASURE_XONE_PIXELS = "p";
    public static final String MEASURE_XONE_DEVICE_INDEPENDENT_PIXELS = "dp";
    public static final String MEASURE_XONE_PERCENT = "%";

    public static final String BARCODE_TYPE_LABEL = "barcode_type";
    public static final String BARCODE_TARGET = "barcode_target";
    public static final String BARCODE_CODES_LABEL = "barcode_tcodes";
    public static final String INTENT_EXTRA_LOADAPP_UPDATE_MESSAGES = "updateMessages";
    public static final String INTENT_EXTRA_LOADAPP_TEXT_VALUE = "textValue";
    public static final String INTENT_EXTRA_LOADAPP_TEXT_RESOURCE_ID = "textResourceId";
    public static final String INTENT_EXTRA_LOADAPP_FINISHED = "finished";
    public static final String INTENT_EXTRA_LOADAPP_COMMAND = "loadAppCommand";
    public static final String LOADAPP_RECEIVER_ACTION = "LoadAppActivityReceiver";
    public static final String INTENT_EXTRA_CODE = "code";
    public static final String INTENT_EXTRA_MESSAGE = "message";

    public static final String INTENT_EXTRA_DATABASE_PATH = "database-path";
    public static final String INTENT_EXTRA_LIVE_ID_TASK = "id-task";
    public static final String INTENT_EXTRA_LIVE_APP_NAME = "app-name";
    public static final String INTENT_EXTRA_LIVE_RECEIVER = "live-receiver";
    public static final String INTENT_EXTRA_LIVE_PACKAGE_NAME = "live-package-name";
    public static final String INTENT_EXTRA_SOURCE = "source";
    public static final String INTENT_EXTRA_MANUAL_LAUNCH = "manual_launch";

    public static final String LIVE_INTENT_EXTRA_REASON = "reason";

    public static final String LIVE_SETUP_INTENT_EXTRA_DATABASE_INSTALLED = "database_installed";
    public static final String LIVE_SETUP_INTENT_EXTRA_TITLE = "title";
    public static final String LIVE_SETUP_INTENT_EXTRA_STATUS = "status";
    public static final String LIVE_SETUP_INTENT_EXTRA_CHECKBOX_CHECKED = "checkbox_checked";
    public static final String LIVE_SETUP_INTENT_EXTRA_APP_INSTALLED = "app_installed";
    public static final String LIVE_SETUP_INTENT_EXTRA_LAUNCH_SETUP = "launch_setup";
    public static final String LIVE_SETUP_INTENT_EXTRA_MAX = "max";
    public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS = "progress";
    public static final String LIVE_SETUP_INTENT_EXTRA_PROGRESS_BAR_VISIBLE = "progress_bar_visible";
    public static final String LIVE_SETUP_FINISH_AND_LAUNCH_APP_ACTION = "live_setup_finish_and_launch_app_action";
    public static final String LIVE_SETUP_CHANGE_TITLE_ACTION = "live_setup_change_title_action";
    public static final String LIVE_SETUP_UPDATE_STATUS_ACTION = "live_setup_update_status_action";
    public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_APPLICATION_ACTION = "live_setup_progress_bar_update_application_action";
    public static final String LIVE_SETUP_PROGRESS_BAR_UPDATE_DATABASE_ACTION = "live_setup_progress_bar_update_database_action";

    public static final String LICENSE_FIELD_NAME = "License";

    public static final String LAST_EXECUTED_APP_FIELD_NAME = "appname";
    public static final String LAST_EXECUTED_USER_FIELD_NAME = "user";
    public static final String LAST_EXECUTED_APP_FILE_NAME = "lastexecuted.ini";
    public static final String INI_ATTR_LICENSE = "license";

    public static final String MAIN_MENU_PARENT_ITEM = "##MAINENTRYPOINT##";
    public static final String MESSAGE_NODENAME = "nodename";
    public static final String MESSAGE_PARAMS = "params";
    public static final String METHOD_EXECUTENODE = "executenode";
    public static final String METHOD_FIREEVENT = "fireevent";
    public static final String METHOD_START_NAVIGATOR = "startnavigator";
    public static final String EMPTY_STRING = "";
    public static final String EMPTY_STRING_WITH_SPACE = " ";

    public static final String MACRO_TAG = "##";
    /**
     * Concatenated from MACRO_TAG on both sides, giving "##DEFAULT##".
     */
    public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;

    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    public static final String IMAGEN_EXTENSIONS = "*.jpg;*.png;*.bmp;*.gif";
    public static final String COLL_LOGIN_COLL = "login-coll";
    public static final String COLL_LOGOFF_COLL = "logoff-coll";
    public static final String COLL_LOADALL = "loadall";
    public static final String COLL_SHOW_TOOLBAR = "show-toolbar";

    public static final String COLL_GRID_TOOLBAR_FORECOLOR = "toolbar-forecolor";
    public static final String COLL_GRID_TOOLBAR_BGCOLOR = "toolbar-bgcolor";
    public static final String COLL_CELL_BORDER_WIDTH = "cell-border-width";
    public static final String COLL_CELL_BORDER_COLOR = "cell-border-color";
    public static final String COLL_CELL_WIDTH = "cell-width";
    public static final String COLL_CELL_HEIGHT = "cell-height";
    public static final String COLL_CELL_BGCOLOR = "cell-bgcolor";
    public static final String COLL_CELL_FORECOLOR = "cell-forecolor";
    public static final String COLL_CELL_ODD_COLOR = "cell-odd-color";
    public static final String COLL_CELL_EVEN_COLOR = "cell-even-color";

    public static final String COLL_CELL_SELECTED_BORDER_WIDTH = "cell-selected-border-width";
    public static final String COLL_CELL_SELECTED_BORDER_COLOR = "cell-selected-border-color";
    public static final String COLL_CELL_SELECTED_BGCOLOR = "cell-selected-bgcolor";
    public static final String COLL_CELL_SELECTED_FORECOLOR = "cell-selected-forecolor";

    public static final String JAVASCRIPT_LANGUAGE = "javascript";
    public static final String GROUP_TAB_WIDTH = "tab-width";
    public static final String NAVIGATIONDRAWER = "navigationdrawer";
    public static final String ACTIONBAR = "actionbar";
    public static final String ENSUREVISIBLE_SELECTED_ITEM = "ensure-visible-selected-item";
    public static final String MENU_MODE_PREF_NAME = "menu_mode";
    public static final int MENU_MODE_LIST = 1;
    public static final int MENU_MODE_GRID = 2;

    /**
     * Menu flags are distinct powers of two so they can be combined with | and tested with
     * checkMask or hasFlag; 32 is not assigned.
     */
    public static final int MENU_MASK_ADD = 1;
    public static final int MENU_MASK_EDIT = 2;
    public static final int MENU_MASK_DELETE = 4;
    public static final int MENU_MASK_EXIT = 8;
    public static final int MENU_MASK_FILTRAR = 16;
    public static final int MENU_MASK_SAVE = 64;
    public static final int MENU_MASK_SORT = 128;
    public static final int MENU_MASK_REFRESH = 256;
    public static final int MENU_MASK_VIEW = 512;
    /**
     * 0x5f is 95, the sum of ADD, EDIT, DELETE, EXIT, FILTRAR and SAVE (1+2+4+8+16+64).
     */
    public static final int MENU_MASK_HASCOLLMENU = 0x0000005f;
    /**
     * Sets the low 24 bits, so it covers every menu flag above.
     */
    public static final int MENU_MASK_FULLMASK = 0x00FFFFFF;

    public static final String ATTR_THEME = "theme";
    public static final String ATTR_SCALE_FONTSIZE = "scale-fontsize";

    public static final String GROUPPAGER_TAG_PREFIX = "##GROUPPAGER##";
    public static final String GROUP_TAG_PREFIX = "##GROUP##";
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String EDIT_PROPITEM_TAG_PREFIX = "##ITEM##";
    public static final String EDIT_FRAME_TAG_PREFIX = "##FRAME##";
    public static final String MAINFRAME_TAG = "##MAINFRAME##";

    /**
     * Time-part selectors for getTimePartFromDateString: HOUR 0, MINUTE 1, SECOND 2 (declared
     * further down) and MILLISECOND 3 match its switch cases; case 3 reads the fractional part
     * after the seconds.
     */
    public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int MILLISECOND = 3;

    public static final String HIDE_SCROLLBAR = "hide-scrollbar";

    /**
     * Visibility flags are powers of two so that several can be held in one int and tested
     * bitwise.
     */
    public static final int MASK_EDIT_VISIBLE = 1;
    public static final int MASK_LIST_VISIBLE = 2;
    public static final int MASK_CONTENT_VISIBLE = 4;
    public static final int MASK_DROPDOWN_VISIBLE = 8;

    public static final int PRINTER_ZEBRA = 1;
    public static final int PRINTER_DATECS = 2;
    public static final int PRINTER_BROTHER = 3;
    public static final int PRINTER_SCRIPT_GENERIC = 999;
    public static final int PRINTER_SCRIPT_SPECIFIED = 99;

    public static final String NOTIFY_TITLE = "notify_title";
    public static final String NOTIFY_MASK = "notify_mask";
    public static final String NOTIFY_MODE = "notify_mode";
    public static final String NOTIFY_ICON = "notify_icon";
    public static final String NOTIFY_COLL = "notify_coll";

    public static final int DEFAULT_ANIMATION_DURATION = 600;

    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    public static final int DATE_DIALOG_ID = 2000;

    public static final int DEFAULT_BUTTON_HEIGHT = 60;
    /**
     * These are the only two channel names addNotificationChannelsIfNeeded knows how to create;
     * any other name is logged and ignored.
     */
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY = "XOneAndroidFrameworkLowPriority";
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY = "XOneAndroidFrameworkHighPriority";

    // Magic header of a gzip stream
    private static final int GZIP_MAGIC_HEADER = 0x8b1f;

    /**
     * isDebuggable() compares getBuildType with a "debug" literal of the same value.
     */
    public static final String BUILD_TYPE_DEBUG = "debug";

    public static final String BUILD_TYPE_RELEASE = "release";

    /**
     * isDebuggable and isPlayStoreDeveloperVersion compare the stored flavor against the same
     * literal.
     */
    private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";

    public static final String ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";

	/*
	 * Tipos de definiciones en el runtime
	 * */

	public static final String PROP_ATTR_DISABLE_COPY_PASTE = "disable-copy-paste";

	public static final String PROP_ATTR_REFRESH_PROP = "refresh-prop";
    public static final String PROP_ATTR_REFRESH_OWNER = "refresh-owner";

	public static final String PROP_ATTR_BORDER = "border";
	public static final String PROP_ATTR_BORDER_WIDTH = "border-width";
	public static final String PROP_ATTR_BORDER_COLOR = "border-color";
    public static final String PROP_ATTR_BORDER_CORNER_RADIUS = "border-corner-radius";

    public static final String PROP_ATTR_BORDER_CORNER_RADIUS_BOTTOM_LEFT = "border-corner-radius-bottom-left";
    public static final String PROP_ATTR_BORDER_CORNER_RADIUS_BOTTOM_RIGHT = "border-corner-radius-bottom-right";
    public static final String PROP_ATTR_BORDER_CORNER_RADIUS_TOP_LEFT = "border-corner-radius-top-left";
    public static final String PROP_ATTR_BORDER_CORNER_RADIUS_TOP_RIGHT = "border-corner-radius-top-right";

	public static final String PROP_ATTR_SOFTWARE_INPUT = "software-input";
	// Edicion en el grid
	public static final String PROP_ATTR_EDITINROW = "edit-inrow";
	public static final String PROP_ATTR_BORDER_LEFT = "border-left";
	public static final String PROP_ATTR_BORDER_BOTTOM = "border-bottom";
	public static final String PROP_ATTR_BORDER_RIGHT = "border-right";
	public static final String PROP_ATTR_BORDER_TOP = "border-top";

	public static final String PROP_ATTR_TEXT_BORDER_RIGHT = "text-border-right";
    public static final String PROP_ATTR_TEXT_BORDER_BOTTOM = "text-border-bottom";
    public static final String PROP_ATTR_TEXT_BORDER_LEFT = "text-border-left";
	public static final String PROP_ATTR_TEXT_BORDER_TOP = "text-border-top";
	public static final String PROP_ATTR_TEXT_BORDER = "text-border";
	
	public static final String PROP_ATTR_TEXT_BGCOLOR = "text-bgcolor";
	public static final String PROP_ATTR_TEXT_BGCOLOR_DISABLED = "text-bgcolor-disabled";
    public static final String PROP_ATTR_TEXT_BGCOLOR_FOCUS = "text-bgcolor-focus";
	
	public static final String PROP_ATTR_BGCOLOR_DISABLED = "bgcolor-disabled";
	public static final String PROP_ATTR_BGCOLOR_PRESSED = "bgcolor-pressed";

	public static final String PROP_ATTR_BORDER_WIDTH_SELECTED = "bordr-width-selected";

	public static final String PROP_ATTR_TEXT_FORECOLOR = "text-forecolor";
	public static final String PROP_ATTR_TEXT_FORECOLOR_DISABLED = "text-forecolor-disabled";
    public static final String PROP_ATTR_TEXT_FORECOLOR_FOCUS = "text-forecolor-focus";
	
	public static final String PROP_ATTR_FORECOLOR_DISABLED = "forecolor-disabled";
	public static final String PROP_ATTR_FORECOLOR_PRESSED = "forecolor-pressed";

	public static final String PROP_ATTR_TOOLTIP_FORECOLOR = "tooltip-forecolor";
	public static final String PROP_ATTR_FRAMEBOX = "framebox";
	
	public static final String PROP_ATTR_TEXT_FIELDSIZE = "text-fieldsize";
	public static final String PROP_ATTR_INDEX = "index";

	public static final String PROP_ATTR_ROTATE_BUTTON = "rotate-button"; 
	//----------------------------------- METADATOS -------------------------------
	// Orden dentro del programa
	public static final String PROP_ATTR_ZORDER = "zorder";
	public static final String PROP_ATTR_NAME = "name";
	public static final String PROP_ATTR_SOUND = "sound";
	public static final String PROP_ATTR_VIEWMODE = "viewmode";
	public static final String PROP_ATTR_BARCODE = "barcode";
	public static final String PROP_ATTR_TYPE = "type";
    public static final String PROP_ATTR_GRID_HEADER = "grid-header";
	public static final String PROP_ATTR_LINKFILTER = "linkfilter";
	public static final String PROP_ATTR_FORECOLOR = "forecolor";
	public static final String PROP_ATTR_IMG = "img";
	public static final String PROP_ATTR_IMG_BARCODE = "img-barcode";
	public static final String PROP_ATTR_IMG_TIME = "img-time";
	public static final String PROP_ATTR_IMG_ROTATE = "img-rotate";
	public static final String PROP_ATTR_IMG_ROTATE_SEL = "img-rotate-sel";
	public static final String PROP_ATTR_FONTBOLD = "fontbold";
	public static final String PROP_ATTR_FONTITALIC = "fontitalic";
	public static final String PROP_ATTR_FONTUNDERLINE = "fontunderline";
	public static final String PROP_ATTR_ICON = "icon";
	public static final String PROP_ATTR_MESSAGE = "message";
	public static final String PROP_ATTR_TITLE = "title";
	public static final String PROP_ATTR_LABELFONT_NAME = "labelfont-name";	
	public static final String PROP_ATTR_FONTNAME = "fontname";
	public static final String PROP_ATTR_TEXTFONT_NAME = "textfont-name";
	public static final String PROP_ATTR_MAPFLD = "mapfld";
	public static final String PROP_ATTR_BGCOLOR = "bgcolor";
	public static final String PROP_ATTR_CAPTION = "caption";
	public static final String PROP_ATTR_FLDNAME = "fldname";
	public static final String PROP_ATTR_LABELWIDTH = "labelwidth";
	public static final String PROP_ATTR_LABELFONTSIZE = "labelfontsize";
	public static final String PROP_ATTR_FIELDSIZE = "fieldsize";
	public static final String PROP_ATTR_FONTSIZE = "fontsize";
    public static final String PROP_ATTR_PATH = "path";
	public static final String PROP_ATTR_IMAGENBK = "imgbk";
	public static final String PROP_ATTR_CLASSID = "classid";
	public static final String PROP_ATTR_LABELSHADOW = "labelshadow";
	public static final String PROP_ATTR_LABELBOX = "labelbox";
	public static final String PROP_ATTR_NEWLINE = "newline";
	public static final String PROP_ATTR_CONTENTSRC = "src";
	public static final String PROP_ATTR_CONTENTNAME = "contents";
	public static final String PROP_ATTR_OPER = "oper";
	public static final String PROP_ATTR_VALUE = "value";
	public static final String PROP_ATTR_READONLY = "readonly";
	public static final String PROP_ATTR_ICON_ORIENTATION = "icon-orientation";
	public static final String PROP_ATTR_VALUE_HORIZONTAL = "horizontal";
	public static final String PROP_ATTR_VALUE_VERTICAL = "vertical";
	public static final String PROP_ATTR_NUMERIC = "numeric";
	public static final String PROP_ATTR_SCROLL = "scroll";
	public static final String PROP_ATTR_METHOD = "method";	
	public static final String PROP_ATTR_LOWERCASE = "lower";
	public static final String PROP_ATTR_FRAME = "frame";
	public static final String PROP_ATTR_WIDTH = "width";
	public static final String PROP_ATTR_HEIGHT = "height";
	public static final String PROP_ATTR_TOP = "top";
	public static final String PROP_ATTR_LEFT = "left";
	public static final String PROP_ATTR_RIGHT = "right";
	public static final String PROP_ATTR_BOTTOM = "bottom";
	public static final String PROP_ATTR_WIDTH_TO_TEXT = "width-to-text";
	public static final String PROP_ATTR_IMG_WIDTH = "img-width";
	public static final String PROP_ATTR_IMG_HEIGHT = "img-height";
	public static final String PROP_ATTR_IMG_SEL = "img-sel";
	public static final String PROP_ATTR_IMG_SEL_DEPRECATED = "imgsel";
	public static final String PROP_ATTR_IMG_DISABLED = "img-disabled";	
	public static final String PROP_ATTR_FIXEDTEXT = "fixed-text";
	public static final String PROP_ATTR_FIXEDBOTTOM = "fixedbottom";
	public static final String PROP_ATTR_TOOLTIP = "tooltip";
	public static final String PROP_ATTR_UPPERCASE = "upper";
	public static final String PROP_ATTR_CALENDAR_VIEWMODE = "calendar-viewmode";
	public static final String PROP_ATTR_WEEKDAYS_LONGNAME = "weekdays-longname";
	public static final String PROP_ATTR_IMG_DATE = "img-date";
	public static final String PROP_ATTR_WEEKDAYS_BGCOLOR = "weekdays-bgcolor";
	public static final String PROP_ATTR_WEEKDAYS_FORECOLOR = "weekdays-forecolor";
	public static final String PROP_ATTR_WEEKDAYS_FONTSIZE = "weekdays-fontsize";
	public static final String PROP_ATTR_WEEKDAYS_ALIGN = "weekdays-align";
	public static final String PROP_ATTR_CELL_OTHER_MONTH_BGCOLOR = "cell-other-month-bgcolor";
	public static final String PROP_ATTR_CELL_ALIGN = "cell-align";
	public static final String PROP_ATTR_IMG_UNDO = "img-undo";
	public static final String PROP_ATTR_FILTER = "filter";
	public static final String PROP_ATTR_DROPCOLL = "dropcoll";
	public static final String PROP_ATTR_CACHETIMEOUT = "cache-timeout";
	public static final String PROP_ATTR_MAPCOL = "mapcol";
	public static final String PROP_ATTR_MASK = "mask";
	public static final String PROP_ATTR_FORCEONCHANGE = "forceonchange";
	public static final String PROP_ATTR_POSTONCHANGE = "postonchange";
	public static final String PROP_ATTR_FLOATING = "floating";
	public static final String PROP_ATTR_SELECT_ALL_TEXT_ON_FOCUS = "select-all-text-on-focus";
	public static final String PROP_ATTR_KEEP_ASPECT_RATIO = "keep-aspect-ratio";
	public static final String PROP_ATTR_HIDE_NO_PICTURE = "hide-no-picture";
	public static final String PROP_ATTR_IMG_ATT = "img-att";
	public static final String PROP_ATTR_CELL_BORDER_COLOR = "cell-border-color";
	public static final String PROP_ATTR_IMG_PHONE = "img-phone";
	public static final String PROP_ATTR_IMG_PHONE_WIDTH = "img-phone-width";
	public static final String PROP_ATTR_IMG_PHONE_HEIGHT = "img-phone-height";
	public static final String PROP_ATTR_FILE_MAXWIDTH = "file-maxwidth";
	public static final String PROP_ATTR_FILE_MAXHEIGHT = "file-maxheight";
	public static final String PROP_ATTR_SHOWINLINE = "showinline";
	public static final String PROP_ATTR_USE_CACHE = "use-cache";
	public static final String PROP_ATTR_ERROR_IMAGE = "error-image";
	public static final String PROP_ATTR_IMG_SIGN = "img-sign";
	public static final String PROP_ATTR_IMG_SPINNER = "img-spinner";
	public static final String PROP_ATTR_MAPCOLVALUES = "mapcol-values";
	public static final String PROP_ATTR_ITEM_ADDED_ANIMATION = "item-added-animation";
	public static final String PROP_ATTR_IMG_CAMERA = "img-camera";
	public static final String PROP_ATTR_IMG_SEARCH = "img-search";
	public static final String PROP_ATTR_IMG_DELETE = "img-delete";
	public static final String PROP_ATTR_IMG_VIDEO = "img-video";
	public static final String PROP_ATTR_VALUE_ROUNDED_SLIDER = "rounded-slider";
	public static final String PROP_ATTR_VALUE_SLIDER = "slider";
	public static final String PROP_ATTR_VALUE_RATING_BAR = "rating-bar";
	public static final String PROP_ATTR_IMG_TOOLBAR_REFRESH = "img-toolbar-refresh";
	public static final String PROP_ATTR_IMG_TOOLBAR_NEW = "img-toolbar-new";
	public static final String PROP_ATTR_REFRESH = "refresh";
	public static final String PROP_ATTR_FIXED_LINES = "fixed-lines";
	public static final String PROP_ATTR_ORIENTATION = "orientation";	
	public static final String PROP_ATTR_EMBED = "embed";
	public static final String PROP_ATTR_VALUE_IMENSEOCR = "ImenseOCR";
	public static final String PROP_ATTR_VALUE_VAXTOROCR = "VaxtorOCR";
	public static final String PROP_ATTR_LABELFONT_BOLD = "labelfont-bold";
	public static final String PROP_ATTR_LABELFONT_ITALIC = "labelfont-italic";
	public static final String PROP_ATTR_LABELFONT_UNDERLINE = "labelfont-underline";
	public static final String PROP_ATTR_TEXT_FONTSIZE = "textfont-size";	
	public static final String PROP_ATTR_TEXT_FONT_BOLD = "textfont-bold";
	public static final String PROP_ATTR_TEXT_FONT_ITALIC = "textfont-italic";	
	public static final String PROP_ATTR_TEXT_FONT_UNDERLINE = "textfont-underline";
	public static final String PROP_ATTR_LINES = "lines";

	public static final String PROP_ATTR_DISABLEEDIT = "disableedit";
	public static final String PROP_ATTR_DISABLEVISIBLE = "disablevisible";
	public static final String PROP_ATTR_ONCHANGE = "onchange";
	public static final String PROP_ATTR_ONFOCUS = "onfocus";
	public static final String PROP_ATTR_ONLOSTFOCUS = "onlostfocus";
	public static final String PROP_ATTR_PHONE = "phone";

	/**
	 * Property type codes. getStringFromDateValue tests its dataType argument against a "DT"
	 * literal, the same value as PROP_TYPE_DATETIME, to decide whether to append the time.
	 */
	public static final String PROP_NAME = "prop";
	public static final String PROP_TYPE_BUTTON = "B";
	public static final String PROP_TYPE_TEXT = "T";
	public static final String PROP_TYPE_DATETIME = "DT";
	public static final String PROP_TYPE_PASSWORD = "X";
    public static final String PROP_TYPE_THTML = "THTML";
	public static final String PROP_TYPE_NUMERIC = "N";
	public static final String PROP_TYPE_NUMERIC2 = "N2";
	public static final String PROP_TYPE_NUMERIC3 = "N3";
	public static final String PROP_TYPE_NUMERIC4 = "N4";
	public static final String PROP_TYPE_NUMERIC5 = "N5";
	public static final String PROP_TYPE_NUMERIC6 = "N6";

	public static final String PROP_TYPE_TEXTNUMERIC = "TN";
	public static final String PROP_TYPE_TEXTNUMERIC2 = "TN2";
	public static final String PROP_TYPE_TEXTNUMERIC3 = "TN3";
	public static final String PROP_TYPE_TEXTNUMERIC4 = "TN4";
	public static final String PROP_TYPE_TEXTNUMERIC5 = "TN5";
	public static final String PROP_TYPE_TEXTNUMERIC6 = "TN6";

	public static final String PROP_TYPE_DATE = "D";
	public static final String PROP_TYPE_CLOCK = "TT";
	public static final String PROP_TYPE_PHOTO = "PH";
	public static final String PROP_TYPE_CONTENT = "Z";
	public static final String PROP_TYPE_LABEL = "TL";
	public static final String PROP_TYPE_IMAGEN = "IMG";
	public static final String PROP_TYPE_WEB = "WEB";
	public static final String PROP_TYPE_BT = "BT";
	public static final String PROP_TYPE_CHECKBOX = "NC";
	public static final String PROP_TYPE_DRAW = "DR";
	public static final String PROP_TYPE_ATTACHMENT = "AT";
	public static final String PROP_TYPE_VIDEO = "VD";

	/**
	 * Defaults used when a property gives no field size, content line count or label width.
	 */
	public static final int PROP_DEFAULT_FIELDSIZE = 14;
	public static final int PROP_DEFAULT_CONTENTLINES = 10;
	public static final int PROP_DEFAULT_LABELWIDTH = 10;

	/*
	 * Propiedades de configuración general
	 * */
	public static final int REFRESH_LISTVIEW = 100;
	public static final int REFRESH_VIEW = 2008;
	public static final int REFRESH_VIEW_CUSTOM = 2015;
	public static final int REFRESH_PANEL = 2012;
	public static final int QUITAPP = 704;
	public static final int RELAYOUT_ALL = 1016;
	
	public static final String PROP_ATTR_DIVIDER_BACKGROUND = "divider-background";
	public static final String PROP_ATTR_DIVIDER_HEIGHT = "divider-height";
	public static final String PROP_ATTR_DIVIDER_COLOR = "divider-color";
	public static final String PROP_ATTR_TEXT_ALIGN = "text-align";
	public static final String PROP_ATTR_DRAGGABLE_SCROLLBAR = "draggable-scrollbar";
	public static final String PROP_ATTR_TAB_BGCOLOR = "tab-bgcolor";
	public static final String PROP_ATTR_TAB_BGCOLOR_DISABLED = "tab-bgcolor-disabled";
	public static final String PROP_ATTR_TAB_FORECOLOR = "tab-forecolor";
	public static final String PROP_ATTR_TAB_FORECOLOR_DISABLED = "tab-forecolor-disabled";
	public static final String PROP_ATTR_PAGING_ENABLED = "paging-enabled";
	public static final String PROP_ATTR_LISTVIEW_LINE = "listview-line";
	public static final String PROP_ATTR_LISTVIEW_VISIBLE = "listview-visible";
	public static final String PROP_ATTR_LISTVIEW_POSITION = "listview-position";
	public static final String PROP_ATTR_RMARGIN_INSIDE = "rpadding";
	public static final String PROP_ATTR_BMARGIN_INSIDE = "bpadding";
	public static final String PROP_ATTR_LMARGIN_INSIDE = "lpadding";
	public static final String PROP_ATTR_TMARGIN_INSIDE = "tpadding";
	public static final String PROP_ATTR_RMARGIN = "rmargin";
	public static final String PROP_ATTR_LMARGIN = "lmargin";
	public static final String PROP_ATTR_BMARGIN = "bmargin";
	public static final String PROP_ATTR_TMARGIN = "tmargin";
	public static final String PROP_ATTR_LOCKED = "locked";
	public static final String PROP_ATTR_LABEL_ALIGN = "label-align";
	public static final String PROP_ATTR_LABEL_WRAP = "label-wrap";
	
	public static final String PROP_ATTR_LINKEDTO = "linkedto";
    public final static String PROP_ATTR_LINKEDFIELD = "linkedfield";
    
    
    public static final String PROP_ATTR_MAX_DURATION = "max-duration";	
    public static final String PROP_ATTR_IMG_DATE_HEIGHT = "img-date-height";
    public static final String PROP_ATTR_IMG_DATE_WIDTH = "img-date-width";
    public static final String PROP_ATTR_IMG_TIME_HEIGHT = "img-time-height";
    public static final String PROP_ATTR_IMG_TIME_WIDTH = "img-time-width";
    public static final String PROP_ATTR_IMG_BARCODE_HEIGHT = "img-barcode-height";
    public static final String PROP_ATTR_IMG_BARCODE_WIDTH = "img-barcode-width";
    public static final String PROP_ATTR_IMG_DELETE_HEIGHT = "img-delete-height";
    public static final String PROP_ATTR_IMG_DELETE_WIDTH = "img-delete-width";
    public static final String PROP_ATTR_IMG_ATT_HEIGHT = "img-att-height";
    public static final String PROP_ATTR_IMG_ATT_WIDTH = "img-att-width";
    
    public final static String PROP_ATTR_LOAD_ASYNC = "load-async";
    
    public static final String PROP_ATTR_RECORDS_LIMIT = "records-limit";

    public static final String REPLICATOR_SHARED_NAME = "com.pelvera.replicator.shared";
    public static final String REPLICATOR_SHARED_TX = "tx";
    public static final String REPLICATOR_SHARED_RX = "rx";
    public static final String REPLICATOR_SHARED_TX_SESSION = "txsession";
    public static final String REPLICATOR_SHARED_RX_SESSION = "rxsession";
    public static final String REPLICATOR_SHARED_PEND = "recpend";
    public static final String REPLICATOR_EXTRA_SOURCE_PACKAGE_NAME = "sourcePackageName";
    public static final String REPLICATOR_ACTION_CLEAN_RESTART = "clean-restart";
    public static final String REPLICATOR_SOURCE_SECURE_PROVISIONING = "replicator-source-secure-provisioning";
    
    public static final String PROP_ATTR_EXECUTE_ASYNC = "execute-async";

    public static final String PROP_ATTR_CONTENT_ALLOW_VIEW = "allow-view";
    public static final String PROP_ATTR_ELEVATION = "elevation";
    public static final String PROP_ATTR_GROUP = "group";
    public static final String PROP_ATTR_SUBGROUP = "subgroup";
    public static final String PROP_ATTR_PULL_TO_REFRESH = "pull-to-refresh";
    public static final String PROP_ATTR_SCALE = "scale";
    public static final String PROP_ATTR_SCALES_TO_FIT = "scales-to-fit";
    public static final String PROP_ATTR_SIZE = "size";
    public static final String PROP_ATTR_TOUCH_SCROLL_MARGIN = "touch-scroll-margin";
    public static final String PROP_ATTR_ZOOM = "zoom";
    public static final String PROP_ATTR_ZOOM_ENABLE = "zoom-enable";
    public static final String PROP_ATTR_ZOOM_MAX_SCALE = "zoom-max-scale";

	public static final int XONE_GRIDVIEW_MOVE_PREV = 302;
	public static final int XONE_GRIDVIEW_MOVE_NEXT = 303;
	/**
	 * Same meridiem suffixes, leading space included, that getTimePartFromDateString declares
	 * locally and strips from time strings.
	 */
	private static final String TIME_AM_STRING = " a. m.";
	private static final String TIME_PM_STRING = " p. m.";
	/**
	 * Same two character tables that o and u declare as locals.
	 */
	private static final String str1 = 
			"aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
	private static final String str2 = 
			"Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
	/**
	 * Resource code for the icons folder; getAbsolutePath and getResourcesPath prefix bare names
	 * with RESOURCES_PATH_NAME when this code is passed.
	 */
	public final static int RESOURCES_PATH = 2;
	public final static String SERVER_FIELD_NAME = "ServerADDR";
	public static final String VBSCRIPT_LANGUAGE = "vbscript";
	public final static String TRUE_VALUE = "true";
	public final static String ZERO_VALUE = "0";
	public final static int SHOW_TABCONTENT = 1007;
	public final static int SHOW_TABBYID = 1008;
	public final static int SORT_LISTVIEW = 101; 
	public final static String TAG_XONE_ACTIVITY = "XOne Activity";
	public final static String TAG_XONE_CONSOLE = "XOne Console";
	public final static String TAG_FRAMEWORK = "XOneAndroidFramework";
	public final static String TAG_SCRIPT = "XOneScript";
	public final static String TAG_JAVASCRIPT = "XOneJavaScript";
	public final static String TAG_PERFORMANCE_TESTS = "XOnePerformanceTests";
	public final static String TAG_DEBUG_LOG = "XOneDebug.log";
	public final static String TAG_UI_LOG = "XOneUI.log";
	public static final String TAG_DATABASE_LOG = "XOneDatabase.log";	
	public final static String TAG_REPLICATOR = "XOneReplicator";
	public final static String TAG_LIVEWEBSOCKET = "XOneLiveWSocket";
	public final static String TAG_TWITTER = "XOneTwitter";
	public final static String TAG_MACHINE_LEARNING = "XOneMachineLearning";
	public final static String TAG_FRAMEWORK_REFRESH = "XOneFrameworkRefresh";
	public final static String XONE_MAINENTRY = "mainEntry";
	public final static int TIME_DIALOG_ID = 2001;	
	public static final int START_REPLICATOR = 1005;
	public static final int TABS_ASYNC = 1006;
	public static final int WAIT_DIALOG_ID = 2007;
	public final static int SHOW_INFO_MESSAGE = 700;
	public final static int SHOW_MESSAGEBOX = 705;
	public final static int UPDATE_PHOTOINTENT = 1013;
	public final static int SET_MAX_WAIT_DIALOG = 1015;
	public final static int UPDATE_WAIT_DIALOG = 1014;
	public final static int SHOW_LOGIN_DIALOG = 2016;
	public static final int SHOW_INFO_DIALOG = 2017;
	public final static int SHOW_MESSAGEBOX_DIALOG = 2027;
	public final static int UPDATE_ASSET_DIALOG = 2026;
	public static final int START_BARCODE_SCANNER = 2018;
	public static final int START_GPS_CONFIG = 2019;
	public final static String SELECTED_ITEM = "selecteditem";
	public final static String SELECTED_ITEM_START_INDEX = "selected-item-start-index";
	public final static String SHOW_SELECTED_ITEM = "show-selected-item";
	public static final int WAIT_PROGRESS_DIALOG_ID = 2023;
	public final static int START_EXECUTE_SCRIPT = 2005;
	public final static int STOP_EXECUTE_SCRIPT = 2006;
	public static final String SAVED_INSTANCE_COLLNAME = "collname";
	public static final String SAVED_INSTANCE_ACTION = "savedaction";
	public static final String SAVED_INSTANCE_INDEX = "index";
	public static final String SAVED_INSTANCE_GROUP = "group";
	public static final String SAVED_INSTANCE_PHOTOPATH = "photopath";
	public static final String SAVED_INSTANCE_PROPSELECTED = "propselected";
	public static final String SEMICOLON_STRING = ";";
	public static final String RESOURCES_PATH_NAME = "icons";
	/**
	 * Search roots using the uppercase macros that getAbsolutePath recognises when called with
	 * bLowerCase false: "##FILESPATH##" maps to the files path and "##APP##" to the execution
	 * path.
	 */
	public static final String[] RESOURCES_SEARCH = { "##FILESPATH##", "./" + Utils.RESOURCES_PATH_NAME, "##APP##", "./fonts" };
	public static final String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
	public static final String REPLICA_EXCHANGE_FILE = "repexchange";
	public static final String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";
	/**
	 * Completes the time-part selectors HOUR, MINUTE and MILLISECOND declared above.
	 */
	public static final int SECOND = 2;
	public static final int SLIDEVIEW_DIALOG_ID = 2014;
	public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";
	
	public static final String TABLET_DEVICE = "tablet";
	public static final String WATCH_ROUND_DEVICE = "watchround";
	public static final String WATCH_SQUARE_DEVICE = "watchsquare";

	public static final String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

	// "PK\3\4", local file header signature of a zip file
	private static final int ZIP_MAGIC_HEADER = 0x504B0304;
	
	/**
	 * Cache filled by getApplicationContext after its first reflective lookup succeeds; later
	 * calls return it directly.
	 */
	private static Context appContext;
	/**
	 * Class looked up by name on first use in getApplicationContext and kept, so the Class.forName
	 * cost is paid once.
	 */
	private static Class<?> cXoneApp;
	/**
	 * Resolved lazily by startReplicator and stopReplicator; it stays null when the class is
	 * absent from the build, and the lookup is retried on the next call.
	 */
	private static Class<?> clsReplicatorService;
	/**
	 * Static getContext method found by reflection; once set, getApplicationContext invokes it
	 * again whenever appContext is still null.
	 */
	private static Method getApplicationContextMethod;
	/**
	 * Main-looper Handler created on first use by getUiHandler and reused by every post from this
	 * class.
	 */
	private static Handler uiHandler;
	public static final String USE_OBSARA = "obsara-connect";
	/**
	 * Set by setCompilationFlavor and setBuildType; getters turn null or empty into "", so
	 * isDebuggable reports false until these are set.
	 */
	private static String sCompilationFlavor;
	private static String sBuildType;

	/**
	 * Writes an empty .nomedia file into both the files folder and the icons folder of the app. It
	 * returns early, without error, when WRITE_EXTERNAL_STORAGE is not granted.
	 */
	public static void createNoMediaFile(Context context, String sAppName, String sExecutionPath)
	{
		if (!PermissionManager.isPermissionGrantedFullCheck(context.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			return;
		}

		createFilesNoMedia(sAppName, sExecutionPath);
		createIconsNoMedia(sAppName, sExecutionPath);
	}

	private static void createFilesNoMedia(String sAppName, String sExecutionPath)
	{
		// Resource code 1 resolves against the files path; bLowerCase false keeps the name as
		// given.
		String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, 1);

		if (TextUtils.isEmpty(sPath))
		{
			return;
		}

		File fNoMedia = new File(sPath);

		// An existing marker means there is nothing to do, which keeps repeated calls cheap.
		if (fNoMedia.exists())
		{
			return;
		}

		File parentDir = fNoMedia.getParentFile();

		// Nothing to do when the parent directory does not exist
		if (parentDir != null && !parentDir.exists())
		{
			return;
		}

		try
		{
			// createNewFile returns false when the file already exists, for example if created
			// between the exists check and here, so that case is only logged.
			boolean bCreated = fNoMedia.createNewFile();

			if (!bCreated)
				DebugLog(TAG_FRAMEWORK, "Cannot create .nomedia on " + fNoMedia.getAbsolutePath());

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same steps as createFilesNoMedia but resolved with RESOURCES_PATH, so the marker lands in
	 * the icons folder under the execution path.
	 */
	private static void createIconsNoMedia(String sAppName, String sExecutionPath)
	{
		String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, Utils.RESOURCES_PATH);

		if (TextUtils.isEmpty(sPath))
		{
			return;
		}

		File fNoMedia = new File(sPath);

		if (fNoMedia.exists())
		{
			return;
		}

		File parentDir = fNoMedia.getParentFile();

		// Nothing to do when the parent directory does not exist
		if (parentDir != null && !parentDir.exists())
		{
			return;
		}

		try
		{
			boolean bCreated = fNoMedia.createNewFile();

			if (!bCreated)
				DebugLog(TAG_FRAMEWORK, "Cannot create .nomedia on " + fNoMedia.getAbsolutePath());

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	public static boolean isGpsHardwarePresent(Context context)
	{
		// Reports the GPS feature declared by the device, not whether location is enabled or
		// permitted.
		return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}


	/**
	 * A null list is ignored; null entries reach deleteFileSafely, which skips them.
	 */
	public static void deleteFilesSafely(ArrayList<File> aFiles)
	{
		if (aFiles == null)
		{
			return;
		}

		for (File file : aFiles)
		{
			deleteFileSafely(file);
		}
	}


	/**
	 * Varargs twin of the list overload with the same null handling.
	 */
	public static void deleteFilesSafely(File ...aFiles)
	{
		if (aFiles == null)
		{
			return;
		}

		for (File file : aFiles)
		{
			deleteFileSafely(file);
		}
	}


	/**
	 * Missing files are a no-op. A failed delete is logged and any exception such as
	 * SecurityException is printed, so callers never see an error from this method.
	 */
	public static void deleteFileSafely(File file)
	{
		if (file == null)
		{
			return;
		}

		try
		{
			if (!file.exists())
			{
				return;
			}

			boolean bDeleted = file.delete();

			if (!bDeleted)
			{
				DebugLog(TAG_FRAMEWORK, "Error deleting file " + file.getAbsolutePath());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Stops at the first file that cannot be deleted by letting the IOException escape; files
	 * earlier in the list stay deleted.
	 */
	public static void deleteFiles(ArrayList<File> aFiles) throws IOException
	{
		if (aFiles == null)
		{
			return;
		}

		for (File file : aFiles)
		{
			deleteFile(file);
		}
	}


	public static void deleteFiles(File ...aFiles) throws IOException
	{
		if (aFiles == null)
		{
			return;
		}

		for (File file : aFiles)
		{
			deleteFile(file);
		}
	}


	/**
	 * Returns quietly for null or missing files and throws IOException only when File.delete
	 * reports failure.
	 */
	public static void deleteFile(File file) throws IOException
	{
		if (file == null)
		{
			return;
		}

		if (!file.exists())
		{
			return;
		}

		boolean bDeleted = file.delete();

		if (!bDeleted)
		{
			throw new IOException("Cannot delete file " + file.getAbsolutePath());
		}
	}

	/**
	 * Logs the message, falling back to the simple class name when it is empty, e.g.
	 * "NullPointerException"; the stack trace is not logged.
	 */
	public static void DebugLog(CharSequence sTag, Throwable e)
	{
		String sMessage = e.getMessage();

		if (TextUtils.isEmpty(sMessage))
			sMessage = e.getClass().getSimpleName();

		CustomLog.v(sTag, sMessage);
	}

	public static void DebugLog(CharSequence sTag, ByteArrayBuffer msg2log)
	{
		CustomLog.v(sTag, msg2log);
	}

	/**
	 * CharSequence overloads accept builders such as the StringBuilder used by listDeviceIds;
	 * calls with a String argument bind to the more specific String overloads further down.
	 */
	public static void DebugLog(CharSequence sTag, CharSequence sMessage)
	{
		CustomLog.v(sTag, sMessage);
	}

	public static void DebugLog(CharSequence sMessage)
	{
		CustomLog.v(TAG_FRAMEWORK, sMessage);
	}

	/**
	 * Routes to CustomLog.e instead of CustomLog.v.
	 */
	public static void DebugLogError(CharSequence sTag, CharSequence sMessage)
	{
		CustomLog.e(sTag, sMessage);
	}

	public static void DebugLog(CharSequence sTag, CharSequence sMessage, boolean bRemoveNewLines)
	{
		CustomLog.v(sTag, sMessage, bRemoveNewLines);
	}

	public static void DebugLog(String sTag, ByteArrayBuffer msg2log)
	{
		CustomLog.v(sTag, msg2log);
	}

	public static void DebugLog(String sTag, String sMessage)
	{
		CustomLog.v(sTag, sMessage);
	}

	public static void DebugLogError(String sTag, String sMessage)
	{
		CustomLog.e(sTag, sMessage);
	}

	public static void DebugLog(String sTag, String sMessage, boolean bRemoveNewLines)
	{
		CustomLog.v(sTag, sMessage, bRemoveNewLines);
	}

	/**
	 * Maps an icon reference to a path. "logo.png" becomes "icons/logo.png", an http or https URL
	 * is returned unchanged, and anything containing "/" or starting with "." goes through
	 * getAbsolutePath with the icons resource code and no lowercasing.
	 */
	public static String getResourcesPath(String sAppName, String sExecutionPath, String sPath)
	{
		if (TextUtils.isEmpty(sPath))
			return Utils.RESOURCES_PATH_NAME + "/" + sPath;

		// Lowercased copy used only for the scheme test, so "HTTPS" matches while the returned URL
		// keeps its case.
		String sTestUrl = sPath.toLowerCase();

		if (sTestUrl.startsWith("http://") || sTestUrl.startsWith("https://"))
			return sPath;

		if (sPath.contains("/") || sPath.startsWith("."))
			return getAbsolutePath(sAppName, sExecutionPath, sPath, false, Utils.RESOURCES_PATH);

		return Utils.RESOURCES_PATH_NAME + "/" + sPath;
	}


	/**
	 * Probes the files, fonts, bd and icons resources in that order and returns the first existing
	 * absolute path.
	 */
	public static String getPathFromAllResources(String sAppName, String sExecutionPath, String sValue) throws FileNotFoundException
	{
		if (!TextUtils.isEmpty(sValue) && (sValue.toLowerCase().startsWith("http://") || sValue.toLowerCase().startsWith("https://")))
			return sValue;

		//Get from Files resource
		File fFile = getFile(sAppName, sExecutionPath, sValue, false, 1);

		if (fFile.exists())
			return fFile.getAbsolutePath();

		//Get from Fonts resource
		fFile = getFile(sAppName, sExecutionPath, sValue, false, 3);

		if (fFile.exists())
			return fFile.getAbsolutePath();

		//Get from BD resource
		fFile = getFile(sAppName, sExecutionPath, sValue, false, 4);

		if (fFile.exists())
			return fFile.getAbsolutePath();

		//Get from Icons resource
		fFile = getFile(sAppName, sExecutionPath, sValue, false, Utils.RESOURCES_PATH);

		if (fFile.exists())
			return fFile.getAbsolutePath();


		// The message carries the name of the last candidate tried, the icons one.
		throw new FileNotFoundException("File " + fFile.getName() + " not found on any resource directory");

	}


	/**
	 * Converts backslashes to slashes, e.g. "a\\b\\c" to "a/b/c"; String.replace changes all of
	 * them at once, so the recursion goes one level deep before returning. Null input throws
	 * NullPointerException.
	 */
	public static String fixPath(String sValue, boolean bLowerCase)
	{
		if (sValue == null)
			throw new NullPointerException("fixPath(): Empty path parameter");

		if (sValue.contains("\\"))
			return fixPath(sValue.replace("\\", "/"), bLowerCase);

		return bLowerCase ? sValue.toLowerCase() : sValue;
	}

	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue)
	{
		// Lowercases the whole path and resolves against the files resource; callers that need the
		// original case must use an overload with bLowerCase.
		return getAbsolutePath(sAppName, sExecutionPath, sValue, true, 1);
	}


	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue, int iResource)
	{
		return getAbsolutePath(sAppName, sExecutionPath, sValue, true, iResource);
	}


	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue, boolean bLowerCase)
	{
		return getAbsolutePath(sAppName, sExecutionPath, sValue, bLowerCase, 1);
	}


	public static File getFile(String sAppName, String sExecutionPath, String sValue, boolean bLowerCase, int iResource)
	{
		// Wraps getAbsolutePath and turns its null result for an empty value into
		// NullPointerException; the returned File may not exist.
		String sPath = getAbsolutePath(sAppName, sExecutionPath, sValue, bLowerCase, iResource);

		if (TextUtils.isEmpty(sPath))
			throw new NullPointerException("getFile(): sPath == null");

		return new File(sPath);
	}


	public static String getPathFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue)
	{
		// Any exception from the strict version, including invalid arguments, becomes a null
		// result.
		try
		{
			return getPathFromAllDirectories(sAppName, sExecutionPath, sValue);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Gets the path for the given file name starting from /files/ directory as base path
	 */
	public static String getPathFromAllDirectories(String sAppName, String sExecutionPath, String sValue)
	{
		// Rejects an empty execution path before building a File from it.
		if (TextUtils.isEmpty(sExecutionPath))
			throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

		return getPathFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
	}


	/**
	 * Gets the path for the given file name starting from /files/ directory as base path
	 */
	public static String getPathFromAllDirectories(String sAppName, File fExecutionPath, String sValue)
	{
		// Every argument is validated and the execution path must be an existing directory,
		// otherwise IllegalArgumentException.
		if (TextUtils.isEmpty(sAppName))
			throw new IllegalArgumentException("getPathFromAllDirectories(): sAppName == null");

		if (fExecutionPath == null)
			throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

		if (TextUtils.isEmpty(sValue))
			throw new IllegalArgumentException("getPathFromAllDirectories(): sValue == null");

		if (!fExecutionPath.exists())
			throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path does not exist");

		if (!fExecutionPath.isDirectory())
			throw new IllegalArgumentException("getPathFromAllDirectories(): Execution path is not a directory");

		// First tries <execution path>/files/<value> literally, with no macro handling.
		File fResult = getFileIfExists(fExecutionPath, "files", sValue);

		if (fResult != null)
			return fResult.getAbsolutePath();

		// Then resolves the value through getAbsolutePath with the files resource code and no
		// lowercasing.
		String sFilesPath = getAbsolutePath(sAppName, fExecutionPath.getAbsolutePath(), sValue, false, 1);

		fResult = getFileIfExists(sFilesPath);

		// Falls back to the computed path even when no file is there, so a non-null result does
		// not mean the file exists.
		return fResult != null ? fResult.getAbsolutePath() : sFilesPath;
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path. It returns null when file does not exist, does not throw any exception
	 */
	public static File getFileFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue)
	{
		try
		{
			// Any exception, including "not found", becomes a null result.
			return getFileFromAllDirectories(sAppName, sExecutionPath, sValue);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path
	 */
	public static File getFileFromAllDirectories(String sAppName, String sExecutionPath, String sValue)
	{
		if (TextUtils.isEmpty(sExecutionPath))
			throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

		// Same lookup without the icons folders.
		return getFileFromAllDirectories(sAppName,  new File(sExecutionPath), sValue, false);
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path
	 * @param bCheckIconsDefault Checks in icons directory
	 */
	public static File getFileFromAllDirectories(String sAppName, String sExecutionPath, String sValue, boolean bCheckIconsDefault)
	{
		if (TextUtils.isEmpty(sExecutionPath))
			throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

		// bCheckIconsDefault adds the icons folder candidates to the search order.
		return getFileFromAllDirectories(sAppName,  new File(sExecutionPath), sValue, bCheckIconsDefault);
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path
	 */
	public static File getFileFromAllDirectories(String sAppName, File fExecutionPath, String sValue)
	{
		// Delegates with the icons check turned off.
		return getFileFromAllDirectories(sAppName, fExecutionPath, sValue, false);
	}


	public static File getFileFromAllDirectories(String sAppName, File fExecutionPath, String sValue, boolean bCheckIconsDefault)
	{
		// Preconditions are the same as in getPathFromAllDirectories.
		if (TextUtils.isEmpty(sAppName))
			throw new IllegalArgumentException("getFileFromAllDirectories(): sAppName == null");

		if (fExecutionPath == null)
			throw new IllegalArgumentException("getFileFromAllDirectories(): sExecutionPath == null");

		if (TextUtils.isEmpty(sValue))
			throw new IllegalArgumentException("getFileFromAllDirectories(): sValue == null");

		if (!fExecutionPath.exists())
			throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path does not exist");

		if (!fExecutionPath.isDirectory())
			throw new IllegalArgumentException("getFileFromAllDirectories(): Execution path is not a directory");

		// Search order: <exec>/files/<value>, then <exec>/icons/<value> when requested, then the
		// files resource path, then the icons resource path; the first regular file found wins.
		File fResult = getFileIfExists(fExecutionPath, "files", sValue);

		if (fResult != null)
			return fResult;

		if (bCheckIconsDefault)
		{
			fResult = getFileIfExists(fExecutionPath, "icons", sValue);

			if (fResult != null)
				return fResult;
		}

		fResult = getFileIfExists(getAbsolutePath(sAppName, fExecutionPath.getAbsolutePath(), sValue, false, 1));

		if (fResult != null)
			return fResult;

		if (bCheckIconsDefault)
		{
			fResult = getFileIfExists(getAbsolutePath(sAppName, fExecutionPath.getAbsolutePath(), sValue, false, Utils.RESOURCES_PATH));

			if (fResult != null)
				return fResult;
		}

		// Unlike getPathFromAllDirectories, a miss throws NullPointerException instead of
		// returning a candidate path.
		throw new NullPointerException("getFileFromAllDirectories(): Cannot find file " + sValue);
	}

	/**
	 * Joins Files and CharSequences with File.separator and returns the result only if it is an
	 * existing regular file. For example (dir, "files", "a.png") becomes "<dir>/files/a.png/", and
	 * java.io.File drops the trailing separator. Nulls are skipped and other types throw
	 * IllegalArgumentException.
	 */
	private static File getFileIfExists(Object ...oPaths)
	{
		if (oPaths == null || oPaths.length <= 0)
			return null;

		StringBuilder sb = new StringBuilder();

		for (Object oData: oPaths)
		{
			if (oData == null)
				continue;

			if (oData instanceof File)
			{
				sb.append(((File) oData).getAbsolutePath());
				sb.append(File.separator);
			}
			else if (oData instanceof CharSequence)
			{
				sb.append(oData.toString());
				sb.append(File.separator);
			}
			else
			{
				throw new IllegalArgumentException("getFileIfExists(): Invalid argument of type: " + oData.getClass().getSimpleName());
			}
		}

		File fResult = new File(sb.toString());

		if (!fResult.exists())
			return null;

		// Directories are rejected, so a folder with the requested name counts as not found.
		if (!fResult.isFile())
			return null;

		return fResult;
	}


	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue, boolean bLowerCase, int iResource)
	{
		// Uses the reflectively obtained application context, which is null if that lookup failed.
		return getAbsolutePath(getApplicationContext(), sAppName, sExecutionPath, sValue, bLowerCase, iResource);
	}


	public static String getAbsolutePath(Context oContext, String sAppName, String sExecutionPath, String sValue, boolean bLowerCase, int iResource)
	{
		// Empty input gives null, which getFile and createNoMediaFile treat as "no path".
		if (TextUtils.isEmpty(sValue))
			return null;

		String sTestUrl = sValue.toLowerCase();

		// http and https URLs pass through untouched, with their original case.
		if (sTestUrl.startsWith("http://") || sTestUrl.startsWith("https://"))
			return sValue;

		// With bLowerCase set, the whole path including the macros is lowercased, which is why the
		// macro strings below are chosen by case.
		String sPath = fixPath(sValue, bLowerCase);

		String sApp = bLowerCase ? "##app##" : "##APP##";
		String sFilesPath = bLowerCase ? "##filespath##" : "##FILESPATH##";

		// A leading "/##APP##" is turned into "##APP##" so it is treated as a macro rather than an
		// absolute path; replace acts on every occurrence.
		if (sPath.startsWith("/" + sApp))
			sPath = sPath.replace("/" + sApp, sApp);

		// Rewrites two fixed prefixes into the app macro. With bLowerCase false,
		// "/rw/xone/iconos/a.png" becomes "##APP##/icons/a.png" and "/rw/xone/x.db" becomes
		// "##APP##/x.db". The longer prefix is tested first so it is not shadowed.
		if (sPath.startsWith("/rw/xone/iconos"))
			sPath = sPath.replace("/rw/xone/iconos", sApp + "/" + Utils.RESOURCES_PATH_NAME);
		else if (sPath.startsWith("/rw/xone"))
			sPath = sPath.replace("/rw/xone", sApp);

		// Appends a trailing separator; a null execution path throws NullPointerException here for
		// every non-empty, non-URL value.
		if (!sExecutionPath.endsWith(File.separator))
			sExecutionPath = sExecutionPath + File.separator;

		// "##APP##/icons/a.png" is handed to FileUtils.getFormatPathFile as "./icons/a.png"
		// relative to the execution path.
		if (sPath.startsWith(sApp))
			return FileUtils.getFormatPathFile(sExecutionPath, sPath.replace(sApp, "."));

		// "##FILESPATH##/x.txt" becomes "./x.txt" under the files path that FileUtils.getFilesPath
		// computes for the app.
		if (sPath.startsWith(sFilesPath))
			return FileUtils.getFilesPath(oContext, sAppName, sPath.replace(sFilesPath, "."));

		// Explicit relative or absolute paths are combined with the execution path by
		// FileUtils.getFormatPathFile, whatever the resource code.
		if (sPath.startsWith("./") || sPath.startsWith("/") || sPath.startsWith("../"))
			return FileUtils.getFormatPathFile(sExecutionPath, sPath);
		else if (iResource == Utils.RESOURCES_PATH)
		{
			// Avoids doubling the folder: "icons/a.png" is kept as is, while "a.png" becomes
			// "icons/a.png".
			if (sPath.startsWith(Utils.RESOURCES_PATH_NAME + "/"))
				return FileUtils.getFormatPathFile(sExecutionPath, sPath);
			else
				return FileUtils.getFormatPathFile(sExecutionPath, Utils.RESOURCES_PATH_NAME + "/" + sPath);
		}
		else if (iResource == 1)
			return FileUtils.getFilesPath(oContext, sAppName, sPath);
		else if(iResource == 3)
			return FileUtils.getFormatPathFile(sExecutionPath,"fonts/" + sPath);
		// Codes 3, 4 and 5 prefix "fonts/", "bd/" and "certificates/" under the execution path.
		// Code 1 was handled above, and any other code falls through to the files path.
		if(iResource == 4)
			return FileUtils.getFormatPathFile(sExecutionPath,"bd/" + sPath);
		if(iResource == 5)
			return FileUtils.getFormatPathFile(sExecutionPath,"certificates/" + sPath);
		else
			return FileUtils.getFilesPath(oContext, sAppName, sPath);
	}


	/**
	 * Builds a throwaway TextPaint with the given alignment, size and typeface; the color set on
	 * it does not affect the measured line spacing.
	 */
	public static float getTextFontSpacing(Paint.Align align, float fontSize, Typeface typeFace)
	{
		TextPaint textPaint = new TextPaint();

		textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		textPaint.setTextAlign(align);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(typeFace);

		return textPaint.getFontSpacing();
	}


	/**
	 * getTextBounds returns the ink bounds relative to the baseline, so top is usually negative
	 * and the width excludes side bearings.
	 */
	public static Rect getTextSize(String content, Paint.Align align, float fontSize, Typeface typeFace)
	{
		TextPaint textPaint = new TextPaint();

		textPaint.setARGB(0xff, 0xff, 0xff, 0xff);
		textPaint.setTextAlign(align);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(typeFace);

		Rect textSize = new Rect();

		textPaint.getTextBounds(content, 0, content.length(), textSize);

		return textSize;
	}


	/**
	 * Casting truncates toward zero, e.g. 1.5 dp at density 3.0 gives 4.5 and returns 4.
	 */
	public static int convertFromDIPtoPixel(Context context, float dipValue) {
		return (int) toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), dipValue);
	}


	public static int convertFromDIPtoPixel(Resources res, float dipValue) {
		return (int) toPixels(res.getDisplayMetrics(), dipValue);
	}


	public static float toPixels(Context context, float dipValue) {
		return toPixels(context.getApplicationContext().getResources().getDisplayMetrics(), dipValue);
	}


	public static float toPixels(Resources res, float dipValue) {
		return toPixels(res.getDisplayMetrics(), dipValue);
	}


	public static float toPixels(DisplayMetrics metrics, float dipValue) {
		// COMPLEX_UNIT_DIP multiplies by metrics.density, e.g. 10 dp at density 2.0 gives 20.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}


    /**
     * Returns 0 when the activity has no action bar, it is hidden, or the theme does not resolve
     * actionBarSize; the HONEYCOMB check guards getActionBar on older APIs.
     */
    public static int getActionBarHeightIfPresent(final Activity activity) {
    	
		final TypedValue typedValue = new TypedValue();

		int ABSize = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			ActionBar ab = activity.getActionBar();
			
			if (ab != null && ab.isShowing()) {
				if (activity.getTheme().resolveAttribute(
						android.R.attr.actionBarSize, typedValue, true)) {

					ABSize = TypedValue.complexToDimensionPixelSize(
							typedValue.data, activity.getResources()
							.getDisplayMetrics());
				}
				
			}

		}

		return ABSize;

	}
	
    /**
     * Uses the top edge of the decor view's visible display frame as the height.
     */
    public static int getStatusBarHeight(final Window win) {

        Rect rectgle = new Rect();

        win.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        
        return rectgle.top;

    }


	/**
	 * Integer.decode accepts hex and octal forms: "0x10" and "#10" give 16, "010" gives 8 and "-5"
	 * gives -5. Decimals, surrounding spaces and overflow return defaultValue.
	 */
	public static int getIntegerValue(CharSequence value, int defaultValue){
		
		if (TextUtils.isEmpty(value))
			return defaultValue;
		
		try {

			return Integer.decode(value.toString());

		} catch (Exception e) {

			return defaultValue;

		}

	}
	
	/**
	 * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3" or "NaN";
	 * any parse failure returns defaultValue.
	 */
	public static double getDoubleValue(CharSequence value, double defaultValue) {

		if (TextUtils.isEmpty(value))
			return defaultValue;
		
		try {

			return Double.parseDouble(value.toString());

		} catch (Exception e) {

			return defaultValue;

		}

	}
	
	/**
	 * Builds a SimpleDateFormat pattern from the shape of a string date, always in year-month-day
	 * order. A value shaped dddd/dd/dd dd:dd gives "yyyy/MM/dd HH:mm", and an ISO-style
	 * dddd-dd-ddTdd:dd:dd gives "yyyy-MM-dd'T'HH:mm:ss".
	 */
	public static String getCorrectFormatFromStringDate(String value){
		
		StringBuilder res=new StringBuilder();
		
		String sFormat="/";
		
		// The separator is tested before trimming, and a slash at index 0 counts as absent, so
		// such values get "-".
		if (value.indexOf("/")<=0)
			sFormat="-";
		
		value=value.trim();
		
		res.append("yyyy");
		res.append(sFormat);
		res.append("MM");
		res.append(sFormat);
		res.append("dd");
		
		int iPos=value.indexOf(" ");
		
		// contains T - ISO8601
		int iPosT = value.indexOf('T');
		
		// Without a space or a 'T' the value is treated as date only.
		if (iPos==-1 && iPosT==-1)
			return res.toString();
		
		int iPosColon=value.indexOf(":");
		
		// A space or 'T' without any colon still yields a date-only pattern.
		if (iPosColon<0)
			return res.toString();

		// The 'T' is quoted so SimpleDateFormat reads it as a literal instead of a pattern letter.
		if (iPos != -1)
			res.append(' ');
		else
			res.append("'T'");
		
		// A second colon after the first adds seconds to the pattern.
		int iPos2=value.indexOf(':',iPosColon+1);

		if (iPos2<0)
			res.append("HH:mm");
		else
			res.append("HH:mm:ss");
		
		return res.toString();
		
	}

    public static String toDeviceLocaleDate(Context context, Date date) {
    	
    	// Formats with the device's short date format only; times are dropped.
    	return DateFormat.getDateFormat(context).format(date);
    		
    }
    
    public static String toDeviceLocaleDate(Context context, Calendar calendar) {
		return toDeviceLocaleDate(context, calendar.getTime());
    }
    
    public static String toDeviceLocaleDateTime(Context context, Date date) {
    	// Joins the device date format and the device time format (12- or 24-hour per settings)
    	// with one space.
    	return DateFormat.getDateFormat(context).format(date) + 
    			" " +
    			DateFormat.getTimeFormat(context).format(date);
    		
    }
    
    public static String getDeviceLocaleCurrentDateTime(Context context){

		Calendar today=Calendar.getInstance();
		
		return toDeviceLocaleDateTime(context, today.getTime());

    }
    
    /**
     * Shifts the instant in place by the default zone's offset at that instant, e.g. in a zone at
     * +2 hours it subtracts 7,200,000 ms; the caller's Date object is modified.
     */
    public static void fromLocalToUtcDate(Date date) {
    	
		long offset = TimeZone.getDefault().getOffset(date.getTime());
		
		date.setTime(date.getTime() - offset);
		
    }
   
    public static void fromUtcToLocalDate(Date date) {
    	
    	// Inverse of fromLocalToUtcDate, adding the offset in place.
    	long offset = TimeZone.getDefault().getOffset(date.getTime());
		
		date.setTime(date.getTime() + offset);
		
    }
    
    /**
     * Takes the device date pattern and appends a time part picked from the separators. With a
     * pattern "d/M/yy", a value with two colons parses as "d/M/yy HH:mm:ss" and one dot as "d/M/yy
     * HH.mm". Parse errors propagate as exceptions.
     */
    public static Date getDateFromLocale(Context context, String strDate) throws Exception {
    
		SimpleDateFormat format = (SimpleDateFormat) DateFormat.getDateFormat(context);
		
		String sSimpleDateFormat = format.toPattern();
		
		String value = strDate.trim();
		
		String value_format = null;
		
		// A colon at index 0 does not count; the second indexOf starts after the first colon to
		// detect seconds.
		if (value.indexOf(":") > 0){
			
			if (value.indexOf(":",value.indexOf(":") + 1) > 0)
				value_format = sSimpleDateFormat + " HH:mm:ss";
			else
				value_format = sSimpleDateFormat + " HH:mm";
			
		} else
			
			if (value.indexOf(".") > 0){
				
				if (value.indexOf(".",value.indexOf(".") + 1) > 0)
					value_format = sSimpleDateFormat + " HH.mm.ss";
				else
					value_format = sSimpleDateFormat + " HH.mm";
				
			}
		
		// The rebuilt format uses the default locale, while the plain date-only format keeps the
		// device one.
		if (!TextUtils.isEmpty(value_format))		
			format = new SimpleDateFormat(value_format);
		
		return format.parse(value);

    }

    /**
     * Wraps getDateFromLocale into a Calendar in the default zone.
     */
    public static Calendar getCalendarFromLocale(Context context, String sDate) throws Exception {
    	
    	Calendar calendar = Calendar.getInstance();
    	
    	calendar.setTime(getDateFromLocale(context, sDate));
    	
    	return calendar;
    	
    }

	/**
	 * Accepts a Date, a GregorianCalendar or a String and renders it in device locale. Type code
	 * "DT" appends the time, null input returns null, an empty string returns "", and any other
	 * type fails the String cast.
	 */
	public static String getStringFromDateValue(Context context, Object rawDate, String dataType) throws ParseException {
	
		StringBuilder result = null;
		
		if (rawDate == null)
			return null;
		
		if (rawDate instanceof Date){
			
			if (dataType.equals("DT")){
				
				Date date = (Date) rawDate;
				result = new StringBuilder(toDeviceLocaleDate(context, date));
				StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context).format(date));
				result.append(" ");
				result.append(time);
			} else
				result = new StringBuilder(toDeviceLocaleDate(context, (Date) rawDate));
			
		} else
			
			if (rawDate instanceof GregorianCalendar){
		
				if (dataType.equals("DT")){
					
					result = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) rawDate));
					
					StringBuilder time = new StringBuilder(DateFormat.getTimeFormat(context).format(((GregorianCalendar) rawDate).getTime()));
					
					result.append(" ");
					result.append(time);
				} else
					result = new StringBuilder(toDeviceLocaleDate(context, (GregorianCalendar) rawDate));
				
			} else {

				String value = (String) rawDate;
				
				if (value.length() > 0) {
					
					// String dates are parsed with the pattern inferred from their shape, so they
					// must be in year-month-day order.
					String sFormat = getCorrectFormatFromStringDate(value);
					
					SimpleDateFormat dateFormat = new SimpleDateFormat(sFormat);
					
					Date date = dateFormat.parse(value);
					
					if (dataType.equals("DT")){
						
						result = new StringBuilder(toDeviceLocaleDate(context, date));
						result.append(" ");
						result.append(DateFormat.getTimeFormat(context).format(date));
						
					} else
						result = new StringBuilder(toDeviceLocaleDate(context, date));
					
				}

			}
			
		if (result != null)
			return result.toString();
		else
			return "";
		
	}
	
	/**
	 * Parses the refresh list out of an attribute string. "refresh(a,b)" gives {"a","b"}, a bare
	 * trailing "refresh" gives {"255"}, and items are not trimmed, so "refresh(a, b)" gives {"a","
	 * b"}. A missing keyword returns null.
	 */
	public static HashSet<String> getRefreshFields(String xoneCharacter, boolean bRefresh){
		
		if (TextUtils.isEmpty(xoneCharacter))
			return null;
		
		int iPos=0;
		
		int iOffset=0;
		
		// With bRefresh false the search position stays 0 and the whole string is split on commas.
		if (bRefresh){
			
			iPos = xoneCharacter.toLowerCase().indexOf("refresh");
			
			iOffset="refresh".length();			
		}
		
		if (iPos<0)
			return null;
		
		//occorre splittare gli argomenti separati dalla virgola
		iPos += iOffset;

		// The keyword at the very end means no list was given; "255" stands for that case.
		if (iPos == xoneCharacter.length())
			return toHashSet("255");
		else
			xoneCharacter = xoneCharacter.substring(iPos).trim();
		
		if (xoneCharacter.startsWith("("))
		{
			
			iPos = xoneCharacter.indexOf(")");
			
			// A missing closing parenthesis takes everything after the opening one.
			if (iPos<0)
				iPos = xoneCharacter.length();
			
			return toHashSet(xoneCharacter.substring(1, iPos).split(","));
			
		}
		else
		{
			
			// A comma right after the keyword also means no explicit list.
			if (xoneCharacter.startsWith(","))
				return toHashSet("255");
			else
				return toHashSet(xoneCharacter.split(","));
				
		}
		
	}
	
	/**
	 * Duplicates collapse; null or empty input yields an empty set rather than null.
	 */
	public static HashSet<String> toHashSet(String... values){
		
		if (values!=null && values.length>0){

			HashSet<String> hashSet=new HashSet<String>(values.length);
			
			Collections.addAll(hashSet, values);
			
			return hashSet;
			
		} else 
			
			return new HashSet<String>();
		
	}
	
	// Strips one leading and one trailing quote (single or double), if present
	public static String cleanStringValue(String sValue){
		
		if (TextUtils.isEmpty(sValue))
			return sValue;
		
		// Each end is checked independently: "'abc'" gives "abc", "\"x" gives "x", "'x\"" gives
		// "x" and a lone "'" gives "".
		if (sValue.startsWith("'") || sValue.startsWith("\""))
			sValue = sValue.substring(1);
		
		if (sValue.endsWith("'") || sValue.endsWith("\""))
			return sValue.substring(0, sValue.length() - 1);
		else
			return sValue;
		
	}
	
	/**
	 * Prepares a value for a SQL filter. sqlEscapeString doubles inner quotes and adds outer ones,
	 * and cleanStringValue strips those outer quotes again. Formats containing "##F" turn a locale
	 * date into a quoted yyyy-MM-dd timestamp.
	 */
	public static CharSequence getFilterStringFormatValue(Context context, CharSequence value, String sFormat)
			throws ParseException {
		
		if (!TextUtils.isEmpty(value))
			value = cleanStringValue(DatabaseUtils.sqlEscapeString(value.toString()));
		
		if (sFormat.contains("##F")){
			
			Calendar calendar = Calendar.getInstance();
			
			// The value must parse with the device date format; otherwise ParseException reaches
			// the caller.
			calendar.setTime(DateFormat.getDateFormat(context).parse(value.toString()));
			
			// "##FFVAL##" pins the start of the day (00:00:00) and "##FTVAL##" the end (23:59:59).
			// Other "##F" formats keep the parsed time, which is midnight.
			if (sFormat.equals("##FFVAL##")){
				
				// Start of the day
				calendar.set(Calendar.AM_PM, Calendar.AM);
				value = value + " 00:00:00";
				calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				
			} else
				
				if (sFormat.equals("##FTVAL##")){
					
					// End of the day
					value = value + " 23:59:59";
					calendar.set(Calendar.AM_PM, Calendar.PM);
					calendar.set(Calendar.HOUR_OF_DAY, 23);
					calendar.set(Calendar.MINUTE, 59);
					calendar.set(Calendar.SECOND, 59);
					
				}
			
			// Slashes become dashes, so the inferred pattern is "yyyy-MM-dd HH:mm:ss" when a time
			// was appended and "yyyy-MM-dd" otherwise. The result is wrapped in single quotes,
			// e.g. '<year>-<month>-<day> 23:59:59'.
			return "'" + new SimpleDateFormat(getCorrectFormatFromStringDate(value.toString().replace("/", "-")))
					.format(calendar.getTime()) + "'";
			
		}
		
		return value;
		
	}
	
	// Screen size class above normal (large or xlarge)
	public static boolean isTablet(Context context){
		
		// 0xf is the screen size mask; size codes 3 and 4 pass, while 1 (small) and 2 (normal) do
		// not.
		return (context.getResources().getConfiguration().screenLayout & 0xf) > 2;
		
	}
	
	/**
	 * A layout with bit 2 set counts as mini when its diagonal is under 3.4 inches; otherwise bit
	 * 1 decides.
	 */
	public static boolean isMini(Context context){
		
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		
		if ((screenLayout & 2) > 0){
			
			// Screen diagonal in inches
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			// Physical size from pixels and dpi. 720x1280 px at 320 dpi gives 2.25 x 4.0 inches,
			// about 4.59 inch diagonal, so not mini; 240x320 at 120 dpi gives about 3.33, which is
			// mini.
			float width = metrics.widthPixels / metrics.xdpi;
			
			float height = metrics.heightPixels / metrics.ydpi;
			
			return Math.sqrt(Math.pow(width, 2.0) + Math.pow(height, 2.0)) < 3.4;
			
		}
		
		return (screenLayout & 1) > 0;
		
	}
	
	/**
	 * Counts as a high phone when the layout has bit 2 set and the pixel size exceeds 700x1200 in
	 * portrait or 1200x700 otherwise. 720x1280 portrait passes, 480x854 does not.
	 */
	public static boolean isHighPhone(Context context){
		
		if ((context.getResources().getConfiguration().screenLayout & 2) > 0){
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			// 1 = portrait
			if (context.getResources().getConfiguration().orientation == 1)
				return metrics.widthPixels > 700 && metrics.heightPixels > 1200;
			
			return metrics.widthPixels > 1200 && metrics.heightPixels > 700;
			
		}
		
		return false;
		
	}
	
	/**
	 * Looks for the id on the view, then in its subtree, then climbs: each ancestor's findViewById
	 * searches that ancestor's whole subtree, siblings included, so the match nearest in the
	 * ancestor chain wins.
	 */
	public static <T extends View> T getViewFirstID(View view, int idView){
		
		if (view==null)
			return null;
		
		if (view.getId()==idView)
			return (T) view;
		
		T result=null;
		
		if (view instanceof ViewGroup)
			if ((result =  view.<T> findViewById(idView))!=null){
				
				return result;
				
			}
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View){
			
			return Utils.getViewFirstID((View) parent, idView);
			
		}
		
		return null;
	}
	
	/**
	 * Walks upward only and compares the exact runtime class name, so subclasses of the named
	 * class do not match.
	 */
	public static <T extends View> T getViewFirstInstanceOfParent(View view, String parentClassName){
		
		if (view==null)
			return null;
			
		if (view.getClass().getName().equals(parentClassName))
			return (T) view;
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View)
			return getViewFirstInstanceOfParent((View) parent, parentClassName);
		
		return null;

	}
	
	/**
	 * Same climb as getViewFirstID but by tag. The view itself must hold a String tag to match,
	 * while the subtree search uses findViewWithTag's equality test.
	 */
	public static <T extends View> T getViewFirstTag(View view, String tagValue){
		
		if (view==null)
			return null;
		
		Object tag=view.getTag();
		
		if (tag instanceof String && StringUtils.StringsAreEqual((String) tag, tagValue))
			return  (T) view;
		
		T result=null;
		
		if (view instanceof ViewGroup)
			if ((result =  view.<T> findViewWithTag(tagValue))!=null){
				
				return result;
				
			}
		
		ViewParent parent=view.getParent();
		
		if (parent instanceof View){
			
			return getViewFirstTag((View) parent, tagValue);
			
		}
		
		return null;
		
	}
	
	/**
	 * Scans direct children only, in index order; tagValueToFind must be non-null because equals
	 * is called on it.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View>T getFirstChildByTag(ViewGroup parent, Object tagValueToFind)
	{
		if (parent==null)
			return null;
		
		for (int i=0; i<parent.getChildCount(); i++)
			if (tagValueToFind.equals(parent.getChildAt(i).getTag()))
				return (T) parent.getChildAt(i);
		
		return null;
		
	}
	
	/**
	 * Null-tolerant wrappers: a null view or activity returns null instead of throwing.
	 */
	public static <T extends View> T findViewWithTag(View view, Object tagValueToFind)
	{
		if (view==null)
			return null;
		
		return view.<T>findViewWithTag(tagValueToFind);
		
	}
	
	public static <T extends View> T findViewById(View view, int idView) {

		if (view==null)
			return null;
		
		return view.<T>findViewById(idView);
		
	}
	
	public static <T extends View> T findViewById(Activity parent, int id) {

		if (parent==null)
			return null;
		
		return parent.<T> findViewById(id);
		
	}

	/**
	 * Any TextView subclass counts, such as EditText or Button; other views give null.
	 */
	public static CharSequence getValueFromView(View v){
		
		if (v instanceof TextView)
			return ((TextView) v).getText();
		
		return null;
		
	}
	
	/**
	 * Plain concatenation, e.g. ("##GROUP##", "main") gives "##GROUP##main"; getValueFromTagFormat
	 * strips it again.
	 */
	public static String getTagFormat(String sPrefix, String sTag) {

		return sPrefix + sTag;

	}
	
	/**
	 * Returns what follows the first occurrence of sTag: ("##ITEM##", "##ITEM##name") gives
	 * "name". Values without the tag come back unchanged, as does everything when sTag is empty.
	 */
	public static String getValueFromTagFormat(String sTag, String sValue){
		
		if (TextUtils.isEmpty(sTag))
			return sValue;
		
		int pos = sValue.indexOf(sTag);
		
		if (pos >= 0 && pos < sValue.length())
			return sValue.substring(pos + sTag.length());
		else
		if (pos >= 0)
			return "";
		else
			return sValue;
		
	}
	
	/**
	 * Scales by the density ratio with integer division: (100, 160, 320) gives 200 and (7, 3, 2)
	 * gives 4. A negative design density disables scaling, and 0 throws ArithmeticException.
	 */
	public static int getRelativeDimension(int originalDimension, int designScreenDensity, int deviceScreenDensity){
		
		if (designScreenDensity<0 )
			return originalDimension;
		
		return originalDimension * deviceScreenDensity / designScreenDensity;
		
	}
	
	/**
	 * Rounds instead of truncating: (7.0, 3, 2) gives 5.
	 */
	public static int getRelativeDimension(double originalDimension, int designScreenDensity, int deviceScreenDensity){
		
		if (designScreenDensity<0 )
			return (int) Math.round(originalDimension);
		
		return (int) Math.round(originalDimension * deviceScreenDensity / designScreenDensity);
		
	}
	
	/**
	 * Old misspelled entry points kept for callers; they forward unchanged to
	 * getDimensionFromString. This one passes the density as both screen density and dpi with no
	 * design density.
	 */
	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int deviceDensity){
		
		return getDimensionFromString(context.getResources(), sValue, -1,	deviceDensity,
					deviceDensity, -1);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}

	@Deprecated
	public static int getDimesionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi, int defaultValue){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, defaultValue);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}

	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}
	
	@Deprecated
	public static int getDimesionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity,
				   deviceDpi, defaultValue);
		
	}	
	
	@Deprecated
	public static int getDimesionFromString(String sValue, int desiredDimension){
		
		return Utils.getDimensionFromString(sValue, desiredDimension);
		
	}
	
	/**
	 * Context overloads only swap in context.getResources(); defaults are -1 for the design
	 * density and the fallback value.
	 */
	public static int getDimensionFromString(Context context, String sValue, int deviceDpi){
		
		return getDimensionFromString(context.getResources(), sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}
	
	public static int getDimensionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}

	public static int getDimensionFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi, int defaultValue){
		
		return getDimensionFromString(context.getResources(), sValue, designScreenDensity, deviceScreenDensity, deviceDpi, defaultValue);
		
	}
	
	public static int getDimensionFromString(Resources resources, String sValue, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, -1,	deviceDpi,
					deviceDpi, -1);
		
	}
	
	public static int getDimensionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){
		
		return getDimensionFromString(resources, sValue, designScreenDensity, deviceScreenDensity, deviceDpi, -1);
		
	}
	
	/**
	 * Parses a dimension string into pixels. Empty input returns defaultValue; malformed numbers
	 * throw NumberFormatException.
	 */
	public static int getDimensionFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue) {
		
		if (TextUtils.isEmpty(sValue))
			return defaultValue;
		
		sValue=sValue.trim();
		
		// "dp" must be tested before "p", which it contains. "12dp" with no design density is 12
		// dp, i.e. 36 px at density 3.0.
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return (int) Utils.toPixels(resources, Utils.getRelativeDimension(Integer
						.parseInt(sValue.substring(0, pos)), designScreenDensity, deviceScreenDensity));
		
		// "p" (and thus "px") is a raw pixel count, only rescaled by the density ratio: "12p" with
		// design 160 and device 320 gives 24.
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(Integer
					.parseInt(sValue.substring(0, pos)), designScreenDensity, deviceScreenDensity);
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			// Percentages use deviceScreenDensity as the reference size when it is non-negative,
			// else deviceDpi: "50%" of 1080 gives 540. -2 signals that deviceDpi was negative.
			if (deviceDpi >= 0)
				if (deviceScreenDensity<0)
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceDpi);
				else
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceScreenDensity);

			else
				return -2;
			
		} else{
			
			int tempDim=Integer
					.parseInt(sValue);
			
			// Negative bare numbers such as -1 come back unchanged, so sentinel values pass
			// through.
			if (tempDim >=0){
				
				// With a positive design density a bare number is only rescaled by the density
				// ratio; otherwise it is treated as dp and converted to pixels.
				if (designScreenDensity > 0)
						return Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity);
				else
						return (int) Utils.toPixels(resources, Utils.getRelativeDimension(tempDim, 
									designScreenDensity, 
									deviceScreenDensity)
						);
				
			}
				
			
			return tempDim;
			
		}
		
	}

	/**
	 * Same as getDimensionFromString except for bare numbers, which are always treated as dp and
	 * ignore the design density.
	 */
	public static int getDimensionFromStringCompat(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi,
			int defaultValue) {
		
		if (TextUtils.isEmpty(sValue))
			return defaultValue;
		
		sValue=sValue.trim();
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return (int) Utils.toPixels(resources, Utils.getRelativeDimension(Integer
						.parseInt(sValue.substring(0, pos)), 
						designScreenDensity, 
						deviceScreenDensity));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(Integer
					.parseInt(sValue.substring(0, pos)), 
					designScreenDensity, 
					deviceScreenDensity);
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			if (deviceDpi >= 0)
				if (deviceScreenDensity<0)
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceDpi);
				else
					return (int) ((Double.parseDouble(sValue.substring(0, pos)) / 100) * deviceScreenDensity);

			else
				return -2;
			
		} else{
			
			int tempDim=Integer
					.parseInt(sValue);
			
			if (tempDim >=0)
			
				return (int) Utils.toPixels(resources, tempDim);
			else
				return tempDim;
			
		}
		
	}
	
	/**
	 * Density-free variant: "20p" gives 20, "50%" of 300 gives 150, "7" gives 7, and empty input
	 * gives -1.
	 */
	public static int getDimensionFromString(String sValue, int desiredDimension) {
		
		if (TextUtils.isEmpty(sValue))
			return -1;
		
		int pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Integer.parseInt(sValue.substring(0, pos));
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0)
			
			return (int) (desiredDimension * Double.parseDouble(sValue.substring(0, pos)) / 100);
		
		else
			
			return Integer.parseInt(sValue);
		
	}
	
	public static int getMarginFromString(Context context, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){

		return getMarginFromString(context.getResources(),
				sValue, designScreenDensity,
				deviceScreenDensity, deviceDpi);
		
	}
	
	/**
	 * Margin parsing differs from dimension parsing in two ways. Percentages take
	 * deviceScreenDensity as the reference, with deviceDpi only acting as the gate. Bare numbers
	 * are decimals multiplied by 10.
	 */
	public static int getMarginFromString(Resources resources, String sValue, int designScreenDensity,
			int deviceScreenDensity, int deviceDpi){

		if (TextUtils.isEmpty(sValue))
			return 0;
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return convertFromDIPtoPixel(resources,
					Utils.getRelativeDimension(
							Integer.parseInt(sValue.substring(0, pos)), 
							designScreenDensity, 
							deviceScreenDensity));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Utils.getRelativeDimension(
					Integer.parseInt(sValue.substring(0, pos)), 
					designScreenDensity, 
					deviceScreenDensity);

		pos = sValue.indexOf("%");
		
		if (pos >= 0) {
			
			if (deviceDpi >= 0)
			
				return (int) (deviceScreenDensity * Double.parseDouble(sValue.substring(0, pos)) / 100);
			
			else 
				return -2;
			
		} else{
		
			// Bare values are tenths: "1.5" becomes 15 before scaling or dp conversion, and "-0.5"
			// becomes -5 and is returned as is.
			int tempDim = (int) (Double.parseDouble(sValue) * 10);
			
			if (tempDim >=0){

				if (designScreenDensity > 0)
					return Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity);
				else
			
					return convertFromDIPtoPixel(resources, Utils.getRelativeDimension(tempDim, designScreenDensity, deviceScreenDensity));
			}

			else
				
			return tempDim;
		
		}
		
	}
	
	public static int getMarginFromString(Context context, String sValue, int deviceDpi){

		return getMarginFromString(context.getResources(), sValue, deviceDpi);
		
	}
	
	/**
	 * Simpler margin parser: "10dp" is converted to pixels, "10p" gives 10, "25%" with deviceDpi
	 * 400 gives 100, and "2" gives 20. Percentages must be integers here.
	 */
	public static int getMarginFromString(Resources resources, String sValue, int deviceDpi){

		if (TextUtils.isEmpty(sValue))
			return 0;
		
		int pos = sValue.indexOf("dp");
		
		if (pos >= 0)
			return convertFromDIPtoPixel(resources, Integer.parseInt(sValue.substring(0, pos)));
		
		pos = sValue.indexOf("p");
		
		if (pos >= 0)
			return Integer.parseInt(sValue.substring(0, pos));
		
		pos = sValue.indexOf("%");
		
		if (pos >= 0) 
			
			if (deviceDpi >= 0)

				return deviceDpi * Integer.parseInt(sValue
					.substring(0, pos)) / 100;
			
			else 
			
				return -2;
				
		else
		
			return (int) (Double.parseDouble(sValue)*10);
		
	}


    //<editor-fold desc="File Management">
    public static boolean copyFileSafely(File source, File dest) {
        // Boolean twin of copyFile(File, File): every IOException is printed and reported as
        // false, while argument errors still throw.
        try {
            copyFile(source, dest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * String and mixed overloads reject empty arguments and forward to copyFile(File, File).
     */
    public static void copyFile(String source, String dest) throws IOException {

        if (TextUtils.isEmpty(source))
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (TextUtils.isEmpty(dest))
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(new File(source), new File(dest));
    }

    public static void copyFile(File source, String dest) throws IOException {
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (TextUtils.isEmpty(dest))
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(source, new File(dest));
    }

    public static void copyFile(String source, File dest) throws IOException {
        if (TextUtils.isEmpty(source))
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        copyFile(new File(source), dest);
    }

    /**
     * Copies a regular file through FileChannel.transferFrom and returns dest. Missing parent
     * folders are created, and a missing or non-file source throws FileNotFoundException.
     */
    public static File copyFile(File source, File dest) throws IOException {
        // check parameters
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        // check parent folder of target path
        File destParent = dest.getParentFile();

        // The parent is created before the source checks, so a failed copy can still leave a new
        // empty folder.
        if (destParent != null && !destParent.exists()) {
            if (!destParent.mkdirs())
                throw new IOException("Cannot create target file parent folder " + destParent.getAbsolutePath());
        }

        if (!source.exists())
            throw new FileNotFoundException("Error, file " + source.getAbsolutePath() + " does not exist");

        // check source file
        if (!source.isFile())
            throw new FileNotFoundException("Error, path " + source.getAbsolutePath() + " is not a file");

        // Check paths, if are the same return destFile
        if (source.getAbsolutePath().equals(dest.getAbsolutePath()))
            return dest;

        // When source and dest are the same path the method returns early, because opening dest
        // for writing would truncate the source before it is read.
        FileInputStream fin = null;
        FileOutputStream fout = null;
        FileChannel src = null;
        FileChannel dst = null;

        try {
            fin = new FileInputStream(source);
            // FileOutputStream creates or truncates dest, so an empty source still produces an
            // empty dest file.
            fout = new FileOutputStream(dest);

            src = fin.getChannel();
            dst = fout.getChannel();

            File parentFile = dest.getParentFile();

            if (parentFile != null && !parentFile.exists()) {
                if (!parentFile.mkdirs())
                    throw new IOException("Error, cannot create parent directory " + parentFile.getAbsolutePath());
            }

            // transferFrom is skipped for empty sources.
            if (src.size() > 0)
                dst.transferFrom(src, 0, src.size());
        } finally {
            // Channels are closed before their streams, in the order given.
            closeSafely(src, dst, fin, fout);
        }

        return dest;
    }

    /**
     * Rename File
     *
     * @param source Source file
     * @param dest   Dest name file
     * @throws IOException Exception object
     */
    public static void renameFile(File source, File dest) throws IOException {
        // check parameters
        if (source == null)
            throw new IllegalArgumentException("Error, empty source file parameter");

        // Fails with IOException whenever File.renameTo returns false; no copy-and-delete is
        // attempted.
        if (dest == null)
            throw new IllegalArgumentException("Error, empty target path parameter");

        if (!source.exists())
            throw new FileNotFoundException("Error, file " + source.getAbsolutePath() + " does not exist");

        if (!source.renameTo(dest))
            throw new IOException("Cannot rename file " + source.getAbsolutePath() + " to " + dest.getAbsolutePath());
    }

    /**
     * Copy directory
     *
     * @param sourceDirectory source directory
     * @param destDir         destination directory
     * @param overwrite       delete the destination directory first if it already exists
     * @throws IOException exception object
     */
    public static void copyDirectory(File sourceDirectory, File destDir, boolean overwrite) throws IOException {
        // check parameters
        if (sourceDirectory == null)
            throw new IllegalArgumentException("Error, empty source directory parameter");

        // Recursively copies regular files and subfolders. An existing target throws unless
        // overwrite is set, in which case it is deleted first.
        if (destDir == null)
            throw new IllegalArgumentException("Error, empty target directory parameter");

        // check source directory
        if (!sourceDirectory.exists())
            throw new FileNotFoundException("Error, source directory " + sourceDirectory.getAbsolutePath() + " does not exist");

        if (!sourceDirectory.isDirectory())
            throw new FileNotFoundException("Error, source path " + sourceDirectory.getAbsolutePath() + " is not a directory");

        // check target path
        if (destDir.exists()) {
            if (!overwrite)
                throw new IOException("Error, target path " + destDir.getAbsolutePath() + " already exists");
            else {
                // deleteFolder only logs failures, so leftovers can make the following mkdirs fail
                // with IOException.
                Utils.deleteFolder(destDir);
            }
        }

        if (!destDir.mkdirs())
            throw new IOException("Cannot create directory " + destDir.getAbsolutePath());

        // Entries that are neither files nor directories are skipped. listFiles returns null for
        // unreadable folders, which copies nothing.
        File[] fileList = sourceDirectory.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile())
                    copyFile(file, new File(destDir, file.getName()));
                else if (file.isDirectory())
                    copyDirectory(file, new File(destDir, file.getName()), overwrite);
            }
        }
    }

    /**
     * Copy a media stream to dest file
     *
     * @param sourceStream source of the media, it can be any InputStream but a FileInputStream is copied through its channel
     * @param destFile     destination file
     * @throws IOException exception object
     */
    public static void copyMediaFile(InputStream sourceStream, File destFile) throws IOException {
        // Writes the stream to destFile, creating parent folders. The stream itself is not closed
        // here; the caller still owns it.
        if (sourceStream == null)
            throw new IllegalArgumentException("Source input stream argument cannot be null");

        if (destFile == null)
            throw new IllegalArgumentException("Destination file argument cannot be null");

        File parentFile = destFile.getParentFile();

        if (parentFile != null && !parentFile.exists()) {
            if (!parentFile.mkdirs())
                throw new IOException("Cannot create parent directory " + parentFile.getAbsolutePath());
        }

        // File streams are copied through their channels.
        if (sourceStream instanceof FileInputStream) {
            FileChannel src = null, dst = null;
            FileOutputStream fout = null;

            try {
                fout = new FileOutputStream(destFile);
                src = ((FileInputStream) sourceStream).getChannel();
                dst = fout.getChannel();

                if (src.size() > 0)
                    dst.transferFrom(src, 0, src.size());
            } finally {
                closeSafely(src, dst, fout);
            }
        } else {
            // Other streams are copied through a 1,000,000-byte buffer until read returns -1.
            FileOutputStream fout = new FileOutputStream(destFile);

            try {
                byte[] buffer = new byte[1000000];
                int len;

                while ((len = sourceStream.read(buffer)) != -1)
                    fout.write(buffer, 0, len);
            } finally {
                closeSafely(fout);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Utilities Functions">
    public static String ceroLeftPaddingString(String content, int length) {
        // Right-aligns content in a field of the given width and turns every space into '0':
        // ("42", 5) gives "00042". Inner spaces of content also become zeros, and longer content
        // is not cut.
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("%" + length + "s", content);
        f.close();
        return sb.toString().replace(" ", "0");
    }

    public static boolean checkBit(String content, int bitNumber) {
        // Parses content as a decimal int and tests the given bit mask: ("5", 4) gives 5 & 4 = 4,
        // so true. Empty content gives false, and non-numbers throw.
        return !StringUtils.IsEmptyString(content) && ((Integer.parseInt(content) & bitNumber) > 0);
    }

    public static int getMarginFixed(Context ctx, Double density, Integer margin) {
        // A zero density uses margin as dp; otherwise density times 10 is the dp value, e.g. 1.2
        // gives 12 dp. Null arguments throw when unboxed.
        return (int) (density == 0 ? Utils.toPixels(ctx, margin) : Utils.toPixels(ctx, (float) (density * 10)));
    }

    public static String getAndroidId(Context ctx) {
        // Settings.Secure.ANDROID_ID for the device and signing context.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the WiFi MAC address, obtained from WifiManager.getConnectionInfo().getMacAddress(),
     * or an empty string if it is not available.
     * On Build.VERSION_CODES.M+ the system returns the constant value 02:00:00:00:00:00.
     */
    public static String getWifiMac(Context ctx) {

        // Each step returns "" instead of null when the service, connection info or address is
        // missing.
        WifiManager mWifiManager = (WifiManager) Utils.getService(ctx, Context.WIFI_SERVICE);

        if (mWifiManager == null)
            return "";

        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();

        if (mWifiInfo == null)
            return "";

        String mac = mWifiInfo.getMacAddress();

        if (TextUtils.isEmpty(mac))
            return "";
        else
            return mac;

    }

    /**
     * Returns device ID but path-safe for using on file paths
     */
    public static String getDeviceIdForPath(Context ctx) {
        // Replaces ":", "/" and "\\" with "_" so the ID can be used as one path segment, e.g.
        // "aa:bb" gives "aa_bb".
        String deviceId = getDeviceId(ctx);

        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = deviceId.replace(":", "_");
            deviceId = deviceId.replace("/", "_");
            deviceId = deviceId.replace("\\", "_");
        }

        return deviceId;

    }

    /**
     * Any non-InputMethodManager result, including null, is reported as NullPointerException.
     */
    public static InputMethodManager getInputMethodManager(Context context) {
        Object service = Utils.getService(context, Context.INPUT_METHOD_SERVICE);
        if (service instanceof InputMethodManager) {
            return (InputMethodManager) service;
        } else {
            throw new NullPointerException("Cannot obtain InputMethodManager service");
        }
    }

    /**
     * Unchecked cast through the application context; assigning the result to the wrong type fails
     * with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Context ctx, String serviceName) {
        return (T) ctx.getApplicationContext().getSystemService(serviceName);
    }

    public static PowerManager getPowerManager(Context ctx) {
        Object service = Utils.getService(ctx, Context.POWER_SERVICE);

        if (service instanceof PowerManager) {
            return (PowerManager) service;
        } else {
            throw new NullPointerException("Cannot obtain PowerManager instance");
        }
    }

    /**
     * Throws NullPointerException instead of returning null when the service is unavailable.
     */
    public static TelephonyManager getTelephonyManager(Context ctx) {
        TelephonyManager manager = (TelephonyManager) ctx.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null) {
            return manager;
        } else {
            throw new NullPointerException("Cannot obtain TelephonyManager service");
        }
    }

    /**
     * API 12 is the minimum because the USB host service is absent below it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbManager getUsbManager(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
            throw new UnsupportedOperationException("Access to USB devices is unsupported on API levels below 12 (Android 3.1)");

        UsbManager manager = (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);

        if (manager != null)
            return manager;
        else
            throw new NullPointerException("Cannot obtain UsbManager service");
    }

    /**
     * Logs the IMEI of the default slot and of slots 0 to 4 (O and up), the MEID, the legacy
     * device ID, the WiFi MAC and the Android ID. No SecurityException is caught here, so missing
     * phone permission reaches the caller.
     */
    public static void listDeviceIds(Context context) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        StringBuilder sb = new StringBuilder("Android API level: ");
        sb.append(Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sb.append("\nTelephonyManager.getImei(): ");
            String mainImei = telephonyManager.getImei();

            if (!TextUtils.isEmpty(mainImei))
                sb.append(mainImei);

            for (int slotIndex = 0; slotIndex < 5; slotIndex++) {
                sb.append("\nTelephonyManager.getImei(").append(slotIndex).append("): ");
                String imei = telephonyManager.getImei(slotIndex);

                if (!TextUtils.isEmpty(imei))
                    sb.append(imei);
            }

            sb.append("\nTelephonyManager.getMeid(): ");
            String meid = telephonyManager.getMeid();

            if (!TextUtils.isEmpty(meid))
                sb.append(meid);
        }

        String deviceId = telephonyManager.getDeviceId();
        sb.append("\nTelephonyManager.getDeviceId(): ");

        if (!TextUtils.isEmpty(deviceId))
            sb.append(deviceId);

        String wifiMac = getWifiMac(context);

        sb.append("\nWiFi MAC: ");

        if (!TextUtils.isEmpty(wifiMac))
            sb.append(wifiMac);

        String androidId = getAndroidId(context);
        sb.append("\nAndroid ID: ");

        if (!TextUtils.isEmpty(androidId))
            sb.append(androidId);

        Utils.DebugLog("XOneAndroidFramework", sb);
    }

    /**
     * Below M, the presence of a legacy device ID is used as a proxy: one phone if present, zero
     * otherwise.
     */
    public static int getPhoneCount(Context context) {
        TelephonyManager telephonyManager = getTelephonyManager(context.getApplicationContext());
        int phoneCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneCount = telephonyManager.getPhoneCount();
        } else {
            String deviceId = telephonyManager.getDeviceId();

            if (!TextUtils.isEmpty(deviceId))
                phoneCount = 1;
            else
                phoneCount = 0;
        }

        return phoneCount;
    }

    /**
     * Collects every identifier the device exposes. The LinkedHashSet keeps insertion order and
     * drops duplicates, so the Android ID comes first, then DPC IDs, per-slot device IDs, the
     * pre-M MAC and the MEID.
     */
    public static LinkedHashSet<String> getMultipleDeviceIds(Context context) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        final LinkedHashSet<String> result = new LinkedHashSet<>();

        // 1. Android ID and the device IDs provided by the DPC.
        result.add(getAndroidId(context));
        result.addAll(getMultipleDeviceIdsFromDpc(context));

        // 2. Device IDs
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and up, one ID per phone slot; a zero count falls back to the default slot's
            // ID.
            int phoneCount = telephonyManager.getPhoneCount();

            try {
                if (phoneCount > 0) {
                    for (int phoneIndex = 0; phoneIndex < phoneCount; phoneIndex++) {
                        result.add(telephonyManager.getDeviceId(phoneIndex));
                    }
                } else
                    result.add(telephonyManager.getDeviceId());
            } catch (SecurityException e) {
                // Permission's not granted, ignore this.
            }
        } else {
            result.add(telephonyManager.getDeviceId());
        }

        // 3. WiFi MAC address, only below Build.VERSION_CODES.M and only if it is not the constant placeholder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            String wifiMac = getWifiMac(context);

            // The constant placeholder MAC is not treated as an identifier.
            if (!TextUtils.equals(wifiMac, "02:00:00:00:00:00"))
                result.add(wifiMac);
        }

        // 4. MEID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                result.add(telephonyManager.getMeid());
            } catch (SecurityException e) {
                // Suppress it.
            }
        }

        // Unavailable lookups add "" or null, which are removed at the end so the set holds only
        // real IDs.
        result.remove("");
        result.remove(null);
        return result;
    }

    /**
     * Collects IMEIs and MEIDs per slot, on O and up only; older versions return an empty set. A
     * SecurityException is logged under logTag and whatever was collected before it is kept.
     */
    public static HashSet<String> getImeis(Context context, String logTag) {
        context = context.getApplicationContext();
        TelephonyManager telephonyManager = getTelephonyManager(context);
        int phoneCount = Utils.getPhoneCount(context);
        HashSet<String> imeis = new HashSet<>();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (int i = 0; i < phoneCount; i++)
                    imeis.add(telephonyManager.getImei(i));

                for (int i = 0; i < phoneCount; i++)
                    imeis.add(telephonyManager.getMeid(i));
            }
        } catch (SecurityException e) {
            Utils.DebugLog(logTag, "A SecurityException happened when attempting to obtain IMEIs. Ignore this.");
        }

        imeis.remove(null);
        imeis.remove("");

        return imeis;
    }

    /**
     * Gets the device ID from the DPC provider or, if it's not available, from the Telephony Manager's API,
     * the WifiManager's MAC address (below Build.VERSION_CODES.M) or the Android ID.
     * If none is available it returns a test device ID on debuggable applications, an empty string otherwise.
     *
     * @param context Activity's context.
     * @return Device ID.
     */
    public static String getDeviceId(Context context) {
        // Resolution chain for one device ID. The first non-empty source wins: DPC provider, IMEI
        // or MEID, the WiFi MAC below M, then the Android ID.
        context = context.getApplicationContext();

        // == 0.
        // First try to get device ID from DPC_PROVIDER.
        String deviceId = getDeviceIdFromDpc(context);

        // == 1.
        // Now check via IMEI/MEID if it is still empty from DPC_PROVIDER.
        if (TextUtils.isEmpty(deviceId)) {
            TelephonyManager telephonyManager = getTelephonyManager(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    deviceId = telephonyManager.getImei();

                    if (TextUtils.isEmpty(deviceId))
                        deviceId = telephonyManager.getMeid();
                } catch (SecurityException e) {
                    // Permission's not granted.
                }
            } else {
                // Below O the legacy getDeviceId is used, and its SecurityException is not caught.
                deviceId = telephonyManager.getDeviceId();
            }

            // == 2.
            // If it is still empty or is equal to 0 for all 15 characters check Wi-Fi MAC Address.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                    deviceId = getWifiMac(context);
                }
            }

            // == 3.
            // If it is still empty or is equal to 0 for all 15 characters check Android ID.
            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                deviceId = getAndroidId(context);
            }
        }

        // == 4.
        // Fallback.
        if (!TextUtils.isEmpty(deviceId))
            return deviceId;
        else {
            // At this point deviceId is empty; debuggable builds get the fixed test ID so
            // development devices still have one.
            if (TextUtils.isEmpty(deviceId) || TextUtils.equals(deviceId, "000000000000000")) {
                // Check if application is on debug mode. If so return a test device ID.
                if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    return "1234567890";
                else
                    return "";
            } else
                return "";

        }
    }

    /**
     * XOne Android DPC provider obtain DEVICE_ID for first SIM
     *
     * @param context Activity Context
     * @return String with DEVICE_ID for first SIM.
     */
    public static String getDeviceIdFromDpc(Context context) {
        // Reads the primary device ID from the DPC content provider when a managed profile or
        // device owner is active. Every failure, including a missing column or a provider error,
        // yields "".
        Cursor c = null;

        try {
            if (XOne.isMdmManagedProfileOrDeviceOwnerActive(context)) {
                context = context.getApplicationContext();
                Uri CONTENT_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");
                ContentResolver resolver = context.getContentResolver();

                if (resolver == null)
                    return "";

                // Projection "DEVICE_IDS" with no selection; only the first row is read.
                c = resolver.query(CONTENT_URI, new String[]{"DEVICE_IDS"}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        // getColumnIndex returns -1 for a missing column, which makes getString
                        // throw, and the catch below turns that into "".
                        final String imei = c.getString(c.getColumnIndex("PRIMARY_DEVICE_ID"));

                        if (TextUtils.isEmpty(imei)) {
                            return "";
                        } else {
                            return imei;
                        }
                    } else
                        return "";
                } else
                    return "";
            } else
                return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // The cursor is closed on every path, including the early returns inside the try.
            closeCursorSafely(c);
        }
    }

    /**
     * Same provider query, but reads IMEI_COUNT and then columns IMEI0 to IMEI<count-1>; a count
     * of 2 reads IMEI0 and IMEI1. Failures return an empty set.
     */
    public static LinkedHashSet<String> getMultipleDeviceIdsFromDpc(Context context) {
        Cursor c = null;

        try {
            if (XOne.isMdmManagedProfileOrDeviceOwnerActive(context)) {
                context = context.getApplicationContext();
                Uri CONTENT_URI = Uri.parse("content://com.pelvera.dpc.dataprovider");
                ContentResolver providerResolver = context.getContentResolver();

                if (providerResolver == null)
                    return new LinkedHashSet<>();

                c = providerResolver.query(CONTENT_URI, new String[]{"DEVICE_IDS"}, null, null, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        final int mdmImeisCount = c.getInt(c.getColumnIndex("IMEI_COUNT"));

                        if (mdmImeisCount <= 0)
                            return new LinkedHashSet<>();
                        else {
                            // Order follows the column index, and duplicate values collapse.
                            final LinkedHashSet<String> result = new LinkedHashSet<>(mdmImeisCount);

                            for (int phoneIndex = 0; phoneIndex < mdmImeisCount; phoneIndex++) {
                                final String imei = c.getString(c.getColumnIndex("IMEI" + phoneIndex));
                                result.add(imei);
                            }

                            return result;
                        }
                    } else
                        return new LinkedHashSet<>();
                } else
                    return new LinkedHashSet<>();
            } else
                return new LinkedHashSet<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedHashSet<>();
        } finally {
            closeCursorSafely(c);
        }
    }

    /**
     * A SecurityException, as when the phone-state permission is missing, becomes "".
     */
    public static String getSimSerialNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) getService(context.getApplicationContext(), Context.TELEPHONY_SERVICE);

        try {
            return telephonyManager.getSimSerialNumber();
        } catch (SecurityException e) {
            return "";
        }
    }


    /**
     * No permission handling: a SecurityException or a null service reaches the caller.
     */
    public static String getPhoneNumber(Context context){
        TelephonyManager telephonyManager = getService(context, Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    /**
     * The cancelled ID 155555 equals APP_XONEUI_ID.
     */
    public static void hideNotification(Context context){
        NotificationManager notificationManager = getService(context, Context.NOTIFICATION_SERVICE);
        // Id of the framework notification
        notificationManager.cancel(155555);
    }

    /**
     * Strips digits and returns the first remaining character: "10:20" gives ":", "14.05" gives
     * ".", and an all-digit value falls back to ":".
     */
    public static String getTimeSeparator(String sTime){
        sTime = sTime.replaceAll("[0-9]", "");

        if (TextUtils.isEmpty(sTime))
            //No puede ser vacio!
            return ":";

        return String.valueOf(sTime.charAt(0));
    }

    /**
     * Extracts hours, minutes, seconds or fraction from a time string, converting 12-hour values
     * to 24-hour. "2:05 p. m." gives 14 for part 0 and 5 for part 1. A missing part gives -1, and
     * non-numeric parts throw NumberFormatException.
     */
    public static int getTimePartFromDateString(String sTime, int iTimePart){
        if (TextUtils.isEmpty(sTime))
            return -1;

        String MERIDIEM_AM = " a. m.";
        String MERIDIEM_PM = " p. m.";

        // Non-breaking spaces become plain spaces so the meridiem suffixes, which contain spaces,
        // still match.
        sTime = sTime.replace('\u00A0', ' ');
        boolean bIsAM = sTime.contains(MERIDIEM_AM);
        boolean bIsPM = sTime.contains(MERIDIEM_PM);
        boolean bIsTwelveHours = bIsAM || bIsPM;

        String[] TimeParts = splitDateTime(sTime);

        switch (iTimePart){
            // "12 p. m." stays 12 and "12 a. m." becomes 0; other PM hours gain 12.
            case 0: // hh
                if (TimeParts.length > 0){
                    String sPart = TimeParts[0];
                    int iHours = Integer.parseInt(sPart);

                    if (bIsPM && iHours != 12)
                        iHours += 12; //Ajustamos
                    else if (bIsAM && iHours == 12)
                        iHours = 0;

                    return iHours;
                }

                break;
            // The suffix trails the last part, so it is stripped before parsing.
            case 1: // mm
                if (TimeParts.length > 1){
                    String sPart =  TimeParts[1];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    return Integer.parseInt(sPart);
                }

                break;
            // "30.45" gives 30; the fraction after the dot is ignored here.
            case 2: // ss
                if (TimeParts.length > 2){
                    String sPart =  TimeParts[2];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    String[] splittedPart =  sPart.split("\\.");

                    if (splittedPart.length == 1)
                        return Integer.parseInt(sPart);
                    else
                        return Integer.parseInt(splittedPart[0]);
                }

                break;
            // The fraction comes from a fourth part or from the dot inside the seconds:
            // "10:20:30.45" gives 45.
            case 3: // cc
                if (TimeParts.length > 3){
                    String sPart =  TimeParts[3];
                    return Integer.parseInt((bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart);
                }
                else if (TimeParts.length > 2){ // ss.cc
                    String sPart =  TimeParts[2];
                    sPart = (bIsTwelveHours)
                            ? sPart.replace(MERIDIEM_AM, "").replace(MERIDIEM_PM, "")
                            : sPart;

                    String[] splittedPart =  sPart.split("\\.");

                    if (splittedPart.length > 1)
                        return Integer.parseInt(splittedPart[1]);
                }

                break;
        }

        return -1;
    }

    /**
     * Splits on ":" first and falls back to "." when the first piece is not an integer, so "14.05"
     * gives ["14","05"]. If neither split starts with a number, NumberFormatException propagates.
     */
    private static String[] splitDateTime(final String sTime){
        String[] Parts = sTime.split(":");

        try {
            Integer.parseInt(Parts[0]);
            return Parts;
        }
        catch (NumberFormatException ignored) {}

        Parts = sTime.split("\\.");
        Integer.parseInt(Parts[0]);
        return Parts;
    }

    /**
     * The file name matches REPLICA_EXCHANGE_FILE, inside the app's internal files directory.
     */
    public static File getDataFilePath(Context c){
        String sPath = c.getFilesDir().getAbsolutePath() + "/repexchange";
        return new File(sPath);
    }

    /**
     * Replacements run in order and earlier output is not rewritten: "a b?x=1&y" becomes
     * "a_b$x$$1$_y".
     */
    public static String getWellFormedFilePath(String s){
        return s.replace(" ", "_").
                replace("?", "$").
                replace("=", "$$").
                replace("&", "$_");
    }

    /**
     * Recursive delete that keeps going after failures and only logs them, so a partially deleted
     * tree is possible. Missing paths and plain files are ignored.
     */
    public static void deleteFolder(File folder) {
        if (!folder.exists())
            return;

        if (!folder.isDirectory())
            return;

        File[] files = folder.listFiles();

        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolder(f);
                else
                    if (!f.delete())
                        DebugLog("XOneAndroidFramework", "Error, cannot delete file " + f.getAbsolutePath());
            }

        if (!folder.delete())
            DebugLog("XOneAndroidFramework", "Error, cannot delete folder " + folder.getAbsolutePath());
    }

    /**
     * Stops at the first failure with IOException, leaving whatever was already deleted gone.
     */
    public static void deleteFolderUnsafe(File folder) throws IOException {
        if (!folder.exists())
            return;

        if (!folder.isDirectory())
            return;

        File[] files = folder.listFiles();

        if (files != null)
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolderUnsafe(f);
                else
                    if (!f.delete())
                        throw new IOException("Error, cannot delete file " + f.getAbsolutePath());
            }

        if (!folder.delete())
            throw new IOException("Error, cannot delete folder " + folder.getAbsolutePath());
    }

    /**
     * Empties the folder but keeps the folder itself. It returns true whenever there was at least
     * one entry, even if some deletions failed.
     */
    public static boolean deleteFolderContents(File folder) {
        if (!folder.exists())
            return false;

        if (!folder.isDirectory())
            return false;

        File[] files = folder.listFiles();

        if (files != null && files.length > 0){
            for (File f : files) {
                if (f.isDirectory())
                    deleteFolder(f);
                else
                    if (!f.delete())
                        DebugLog("XOneAndroidFramework", "Error, cannot delete " + f.getAbsolutePath());
            }

            return true;
        }

        return false;
    }

    public static void deleteFolder(String sPath){
        deleteFolder(new File(sPath));
    }

    /**
     * Adds the view's left offset to each ancestor's until the parent is the root view: a child at
     * 10 inside a container at 20 gives 30. Scroll offsets are not included.
     */
    public static int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same accumulation as getRelativeLeft using top offsets.
     */
    public static int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * Adds this view's bottom to the bottoms of its ancestors below the root.
     */
    public static int getRelativeBottom(View myView){
        if (myView.getParent() == myView.getRootView())
            return myView.getBottom();
        else
            return myView.getBottom() + getRelativeBottom((View) myView.getParent());
    }

    public static String getFileExtension(File f){
        if (f == null)
            return "";

        return getFileExtension(f.getAbsolutePath());
    }

    /**
     * Takes the text after the last dot, lowercased: "/a/b.TXT" gives "txt"; no dot gives "".
     */
    public static String getFileExtension(String sPath){
        if (TextUtils.isEmpty(sPath))
            return "";

        int dotPos = sPath.lastIndexOf(".");

        if (dotPos >= 0)
            return sPath.substring(dotPos + 1).toLowerCase();

        return "";
    }

    /**
     * Returns null when the extra is absent instead of relying on getStringExtra.
     */
    public static String getSafeStringIntentExtra(Intent i, String name){
        return (i.hasExtra(name)) ? i.getStringExtra(name) : null;
    }

    /**
     * Joins the folder and the file name with "/" and reads one key through IniFileHandler; a
     * missing file gives null.
     */
    public static String getFieldFromFile(String path, String filename, String fieldname){
        File f = new File(path + "/" + filename);
        return getFieldFromFile(f, fieldname);
    }

    public static String getFieldFromFile(File f, String fieldname){
        if (!f.exists())
            return null;

        IniFileHandler iniFieldsHandler = new IniFileHandler();
        iniFieldsHandler.LoadFile(f);
        return iniFieldsHandler.getValue(fieldname);
    }

    /**
     * Matches the fully qualified replicator service class name among the services ActivityManager
     * reports as running.
     */
    public static boolean isReplicatorServiceRunning(Context c){
        ActivityManager manager = getService(c, Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.pelvera.replicator.ReplicatorIntentService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Out-of-range index or null array yields Default. The cast is unchecked, so a type mismatch
     * fails where the caller uses the value.
     */
    public static <T> T SafeGetParameter(Object[] Parametros, int iIdxParam, T Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        return (T) Parametros[iIdxParam];
    }

    /**
     * null elements and missing indexes give Default; conversion of other values is delegated to
     * NumberUtils.SafeToInt.
     */
    public static int SafeGetInteger(Object[] Parametros, int iIdxParam, int Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return NumberUtils.SafeToInt(o, Default);
    }

    /**
     * The element's toString is parsed by StringUtils.ParseBoolValue with Default as fallback.
     */
    public static boolean SafeGetBoolean(Object[] Parametros, int iIdxParam, boolean Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return StringUtils.ParseBoolValue(o.toString(), Default);
    }

    /**
     * Delegates to StringUtils.SafeToString for non-null elements.
     */
    public static String SafeGetString(Object[] Parametros, int iIdxParam, String Default){
        if (Parametros == null)
            return Default;
        if (Parametros.length <= iIdxParam)
            return Default;

        Object o = Parametros[iIdxParam];

        if (o == null)
            return Default;

        return StringUtils.SafeToString(o, Default);
    }

    /**
     * Dismisses only a showing dialog; exceptions, such as a window that is already gone, are
     * printed and dropped.
     */
    public static void SafeDismissDialog(Dialog d){
        if (d == null)
            return;

        try{
            if (d.isShowing())
                d.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Script argument checks throw IllegalArgumentException with a Spanish message naming sScript.
     */
    public static void CheckNullParameters(String sScript, Object[] Parameters){
        if (Parameters == null)
            throw new IllegalArgumentException("Error de ejecuci\u00f3n. Faltan par\u00e1metros para '" + sScript + "'");
    }

    /**
     * Exact count check; a null array counts as zero parameters.
     */
    public static void CheckIncorrectParamCount(String sScript, Object[] Parameters, int iParamCount){
        // Comprobar itemCount
        if (Parameters == null){
            if (iParamCount != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length != iParamCount)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
    }

    /**
     * Throws when called on the main thread, for script calls that must run in the background.
     */
    public static void CheckIfUserInterfaceThread(String sScript){
        // Comprueba que no se ejecute en el thread de la UI
        if (isUiThread())
            throw new IllegalStateException(sScript + " cannot be called from the UI thread");
    }

    /**
     * Range check where iMaxValue -1 means no upper limit: with min 1 and max 3, four parameters
     * throw.
     */
    public static void CheckIncorrectParamRange(String sScript, Object[] Parameters, int iMinValue, int iMaxValue){
        // Comprobar itemCount
        if (Parameters == null){
            if (iMinValue != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length < iMinValue)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");

            if (Parameters.length > iMaxValue && iMaxValue != -1)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. N\u00famero incorrecto de par\u00e1metros para '" + sScript + "'");
        }
    }

    public static void CheckMinimumParamCount(String sScript, Object[] Parameters, int iMin){
        if (Parameters == null){
            if (iMin != 0)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + iMin + " par\u00e1metros para '" + sScript + "'");
        }
        else{
            if (Parameters.length < iMin)
                throw new IllegalArgumentException("Error de ejecuci\u00f3n. Se necesita un m\u00ednimo de " + iMin + " par\u00e1metros para '" + sScript + "'");
        }
    }

    /**
     * Renders the view's drawing cache on the UI thread, waiting for it when called from another
     * thread, and writes it to output as PNG; the quality argument 100 is ignored for PNG. Nothing
     * is written when the cache is null.
     */
    public static void takeScreenshotFromView(final View view, final File output) throws Exception {
        Bitmap bmp;

        // Remembers whether the cache was already on so it is switched off afterwards only if this
        // method enabled it.
        boolean restore = view.isDrawingCacheEnabled();

        if (isUiThread()){
            // Get the screen shot
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            bmp = view.getDrawingCache();
        }
        else {
            // Drawing cache calls must run on the UI thread, so the capture is posted and this
            // thread blocks until it finishes.
            bmp = runOnUiThreadAndWait(new RunnableWithException<Bitmap>() {
                @Override
                public void run() {
                    // Get the screen shot
                    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();
                    setResult(view.getDrawingCache());
                }
            });
        }

        if (bmp != null) {
            FileOutputStream out = new FileOutputStream(output);

            try {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            finally {
                closeSafely(out);
            }
        }

        if (!restore)
            view.setDrawingCacheEnabled(false);
    }

    /**
     * Captures the drawing cache, rescales it to iWidth x iHeight when it differs, and writes it
     * with the given format at quality 100. A null cache writes nothing.
     */
    public static void takeScreenshotFromView(View view,
                                              Bitmap.CompressFormat compressFormat,
                                              int iWidth,
                                              int iHeight,
                                              String outputPath) throws FileNotFoundException {
        // Get the screen shot
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();

        if (bmp == null)
            return;

        //TODO: Implement some real quality magic
        if (bmp.getWidth() != iWidth || bmp.getHeight() != iHeight){
            // Scaling without filtering; the cached bitmap is recycled once a scaled copy exists.
            Bitmap resized = Bitmap.createScaledBitmap(bmp,
                    iWidth,
                    iHeight,
                    false);
            if (!bmp.isRecycled())
                bmp.recycle();
            bmp = resized;
        }

        File output = new File(outputPath);
        FileOutputStream out = new FileOutputStream(output);

        try{
            bmp.compress(compressFormat, 100, out);
        }
        finally{
            closeSafely(out);
        }

        // The cache is switched off regardless of its earlier state.
        view.setDrawingCacheEnabled(false);
        if (!bmp.isRecycled())
            bmp.recycle();
    }

    /**
     * Returns an independent copy of the drawing cache, so the caller may keep it after the cache
     * is recycled. The cache bitmap is recycled only when it was off before the call.
     */
    public static Bitmap takeScreenshotFromView(View view){
        boolean restore = view.isDrawingCacheEnabled();

        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = view.getDrawingCache();
        Bitmap cpy = Bitmap.createBitmap(bmp);

        view.setDrawingCacheEnabled(restore);
        if (!restore)
            PicturesUtils.recycleBitmapSafely(bmp);
        return cpy;
    }

    public static void downloadFileSync(String sUrl, File outputFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(sUrl), outputFile);
    }

    public static void downloadFileSync(String sUrl, String outputPath) throws IOException, InterruptedException {
        File f = new File(outputPath);
        downloadFileSync(Uri.parse(sUrl), f);
    }

    public static void downloadFileSync(URL url, String outputPath) throws IOException, InterruptedException {
        File f = new File(outputPath);
        downloadFileSync(Uri.parse(url.toString()), f);
    }

    public static void downloadFileSync(URL url, File outputFile) throws IOException, InterruptedException {
        downloadFileSync(Uri.parse(url.toString()), outputFile);
    }

    public static void downloadFileSync(Uri uri, String outputPath) throws IOException, InterruptedException {
        downloadFileSync(uri, new File(outputPath));
    }

    /**
     * Blocking download of an http or https URI into outputFile; other schemes throw
     * IllegalArgumentException. Missing parent folders are created first.
     */
    public static void downloadFileSync(Uri uri, File outputFile) throws IOException, InterruptedException {
        File parentFolder = outputFile.getParentFile();

        if (parentFolder != null && !parentFolder.exists()) {
            if (!parentFolder.mkdirs()){
                throw new IOException("Download failed! Cannot create parent folder " + parentFolder.getAbsolutePath());
            }
        }

        String sUrl = uri.toString();

        if (sUrl.startsWith("http://") || sUrl.startsWith("https://")) {
            DebugLog("XOneAndroidFramework", "Downloading file " + sUrl + " to " + outputFile.getAbsolutePath() + "...");

            // 15-second timeout on the request.
            AsyncHttpGet httpGet = new AsyncHttpGet(uri);

            //*** Timeout: 15 seconds
            httpGet.setTimeout(15000);

            DownloadFileCallback cb = new DownloadFileCallback();
            Future<File> f = AsyncHttpClient.getDefaultInstance().executeFile(httpGet, outputFile, cb);
            File result;

            // An ExecutionException is rethrown unchecked through ExceptionUtils.throwUnchecked,
            // so callers see the underlying failure type.
            try{
                result = f.get();
            }
            catch (ExecutionException executionException){
                throw ExceptionUtils.throwUnchecked(executionException);
            }

            // After the future completes, the thread polls the callback every 100 ms until it
            // reports finished.
            while (!cb.isFinished()){
                Thread.sleep(100);
            }

            // The resulting file must exist and be a regular file, otherwise the download counts
            // as failed.
            if (result == null)
                throw new NullPointerException("Download failed, file == null");
            if (!result.exists())
                throw new IOException("Download failed, file doesn't exist");
            if (!result.isFile())
                throw new NullPointerException("Download failed, path " + result.getAbsolutePath() + " is not a file");

            DebugLog("XOneAndroidFramework", "Download OK!");
        }
        else {
            throw new IllegalArgumentException("Invalid URL");
        }
    }

    /**
     * Builds a launcher intent for the entry-point activity of the given package (or of this app
     * when the name is empty) and puts sAppName under the "appname" extra, the same key as
     * APP_NAME.
     */
    public static Intent getFrameworkIntent(Context context, String customBasePackageName, String sAppName) throws PackageManager.NameNotFoundException {
        String packageName;
        String mainEntryPointClass;

        Intent intent = new Intent();

        if (TextUtils.isEmpty(customBasePackageName)) // Standard framework package
            packageName = getFrameworkPackageName(context);
        else
            packageName = customBasePackageName; // Custom package name specified: let's avoid getFrameworkPackageName

        // Flag 1 is PackageManager.GET_ACTIVITIES, which getFrameworkEntryPointClass needs to see
        // the activity list; the "mainEntry" suffix equals XONE_MAINENTRY.
        mainEntryPointClass = getFrameworkEntryPointClass(context, packageName, "mainEntry", 1);

        if (TextUtils.isEmpty(mainEntryPointClass))
            throw new NullPointerException("Cannot get framework entry point class");

        intent.setComponent(new ComponentName(packageName, mainEntryPointClass));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.putExtra("appname", sAppName);

        return intent;
    }

    /**
     * Loads the icon file or the system default app icon and scales it to a launcher size for the
     * screen density. Returns null when no bitmap can be produced.
     */
    public static Bitmap getShortcutBitmap(Context context, File iconSource){
        Bitmap bmp;

        if (iconSource.exists() && iconSource.isFile()){
            bmp = BitmapFactory.decodeFile(iconSource.getAbsolutePath());
        }
        else {
            //Default icon
            Drawable dw = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);

            if (dw != null){
                bmp = PicturesUtils.toBitmap(dw);

                if (bmp == null)
                    return null;
            }
            else{
                return null;
            }
        }

        // Step 1: getting the shortcut icon size
        int iIconSize;
        Bitmap scaled;
        WindowManager windowService = getService(context, Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowService.getDefaultDisplay().getMetrics(displayMetrics);
        // Sizes per density bucket: up to 120 dpi gives 36 px, 160 gives 48, 240 gives 72, 320
        // gives 96, and anything denser gives 144.
        bmp.setDensity(displayMetrics.densityDpi);

        if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
            iIconSize = 36; //Base 48
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
            iIconSize = 48;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            iIconSize = 72;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH) {
            iIconSize = 96;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else if (displayMetrics.densityDpi <= DisplayMetrics.DENSITY_XXHIGH){
            iIconSize = 144; //Base 48
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }
        else{
            iIconSize = 144;
            scaled = Bitmap.createScaledBitmap(bmp, iIconSize, iIconSize, true);
        }

        // createScaledBitmap can return the source itself when no scaling is needed; sameAs
        // prevents recycling a bitmap that is being returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
            // Release the source bitmap if scaling produced a new one
            if (!scaled.sameAs(bmp))
                bmp.recycle();
        }

        return scaled;
    }

    public static ArrayList<IconCreationResult> createAllAppsShortcut(Context c, String shortcutType)
            throws PackageManager.NameNotFoundException, IOException {
        String sPackageName;
        final Context context = c;
        File iconSource;

        // Step 1: find all app folders
        File packageFolder = new File(context.getFilesDir().getParent());
        // Scans the app's data folder for app folders (see isXoneAppFolder) and resolves one icon
        // per app first, then creates the shortcuts in a second pass.
        File[] packageFolderContents = packageFolder.listFiles();

        ArrayList<IconCreationTask> tasks = new ArrayList<IconCreationTask>();

        if (packageFolderContents != null){
            for (File f : packageFolderContents){
                if (isXoneAppFolder(f)){
                    // Strips the four-character "app_" prefix: "app_demo" gives "demo".
                    sPackageName = f.getName().substring(4);
                    iconSource = getAppIcon(context, shortcutType, sPackageName);

                    tasks.add(new IconCreationTask(sPackageName, iconSource));
                }
            }
        }

        // Step 2: Create shortcuts
        ArrayList<IconCreationResult> results = new ArrayList<IconCreationResult>();

        for (IconCreationTask task : tasks){
            sPackageName = task.getAppName();
            iconSource = task.getIcon();

            // A missing icon is recorded as a failed result instead of falling back to the default
            // icon.
            if (!iconSource.exists() || !iconSource.isFile())
                results.add(new IconCreationResult(sPackageName, false));
            else
                results.add(createAppShortcut(context, iconSource, shortcutType, sPackageName)
                        ? new IconCreationResult(sPackageName, true) : new IconCreationResult(sPackageName, false));
        }

        return results;
    }

    /**
     * An app folder is an existing folder named "app_..." that contains a regular file
     * license.ini.
     */
    public static boolean isXoneAppFolder(File folder){
        //Comprueba todos los requisitos necesarios para que una carpeta sea una App XO1
        if (folder == null)
            return false;
        if (!folder.exists())
            return false;
        if (!folder.getName().startsWith("app_"))
            return false;

        // folder : subcarpeta de la base
        // 1) <package>/files
        // 2) <package>/app_<appName>
        File licenseFile = new File(folder, "license.ini");

        return licenseFile.exists() && licenseFile.isFile();
    }

    /**
     * The icon lives at <base>/app_<name>/icon.png. The base is this app's data folder when
     * isXOneLiveEmbedded is true; otherwise it is the data folder of the package named by
     * shortcutType.
     */
    public static File getAppIcon(Context context, String shortcutType, String sPackageName) throws PackageManager.NameNotFoundException {
        String basePath = isXOneLiveEmbedded(context)
                ? context.getFilesDir().getParent()
                : context.getPackageManager().getPackageInfo(shortcutType, 0).applicationInfo.dataDir;

        basePath += "/app_" + sPackageName;
        return new File(basePath, "icon.png");
    }


    /**
     * Uses the "Caption" key of app.ini next to the icon as the label, falling back to appName. On
     * O and up it requests a pinned shortcut with appName as its ID; below O it broadcasts the
     * launcher install action.
     */
    public static boolean createAppShortcut(Context context, File selectedFile, String activityClass, String appName) throws PackageManager.NameNotFoundException, IOException {
        String shortcutName = getFieldFromFile(selectedFile.getParent(), "app.ini", "Caption");

        if (TextUtils.isEmpty(shortcutName)) {
            shortcutName = appName;
        }

        Bitmap icon = getShortcutBitmap(context, selectedFile);
        Intent shortcutIntent = getFrameworkIntent(context, activityClass, appName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            ShortcutManager shortcutManager =
                    (ShortcutManager) getService(context, "shortcut");

            // Returns false without a request when the launcher cannot pin shortcuts.
            if (!shortcutManager.isRequestPinShortcutSupported()) {
                // Log that pinned shortcuts are not supported by this launcher.
                DebugLog("XOneAndroidFramework",
                        "Cannot create shortcut for app " + appName +
                                ", shortcuts are disabled on this launcher application, or they are not supported.");
                return false;
            }

            ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, appName);
            shortcutBuilder.setIntent(shortcutIntent);
            shortcutBuilder.setShortLabel(shortcutName);
            if (icon != null) {
                shortcutBuilder.setIcon(Icon.createWithBitmap(icon));
            }

            // An IllegalStateException from pinning is only logged, so the method still returns
            // true.
            try {
                shortcutManager.requestPinShortcut(shortcutBuilder.build(), null);
            } catch (IllegalStateException ise) {
                // Pinning fails when no activity or service is in the foreground
                DebugLog("XOneAndroidFramework",
                        "Cannot create new shortcut for application " + appName + ", no activity or service in foreground.");
            }
        } else {
            // Create an intent to be broadcasted so that Android launcher creates a new shortcut
            Intent createShortcutIntent = new Intent();
            createShortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
            createShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            createShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);
            createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(createShortcutIntent);
        }

        return true;
    }

    public static boolean createCustomShortcut(
            Context context, String activityClass,
            String caption, File selectedFile, boolean duplicate, Bundle extras)
            throws PackageManager.NameNotFoundException {

        final PackageManager packageManager = context.getPackageManager();
        final String packageName = context.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        // The app folder is <data dir>/app_<activityClass>, and its icon.png replaces a missing or
        // invalid selectedFile.
        final File baseFolder = new File(packageInfo.applicationInfo.dataDir,
                "/app_" + activityClass);

        if ((selectedFile == null) || (!selectedFile.exists()) || !selectedFile.isFile()) {
            selectedFile = new File(baseFolder, "/icon.png");
        }

        String shortcutName = caption;

        // Label priority: caption, then "Caption" from app.ini, then activityClass.
        if (TextUtils.isEmpty(shortcutName)) {
            shortcutName = getFieldFromFile(baseFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(shortcutName)) {
                shortcutName = activityClass;
            }
        }


        // Create an intent to be broadcasted so that Android launcher creates a new shortcut
        if (selectedFile.exists() && selectedFile.isFile()) {
            // Nothing is created when no usable icon file exists; that is the false result.
            Bitmap icon = getShortcutBitmap(context, selectedFile);
            // Intent used to create the new shortcut
            Intent shortcutIntent = getFrameworkIntent(context, packageName, activityClass);
            // extras are copied into the launch intent, so they reach the started activity.
            shortcutIntent.putExtras(extras);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                ShortcutManager shortcutManager =
                        (ShortcutManager) getService(context, "shortcut");

                ShortcutInfo.Builder shortcutBuilder = new ShortcutInfo.Builder(context, activityClass);
                shortcutBuilder.setIntent(shortcutIntent);
                shortcutBuilder.setShortLabel(shortcutName);
                if (icon != null) {
                    shortcutBuilder.setIcon(Icon.createWithBitmap(icon));
                }

                shortcutManager.requestPinShortcut(shortcutBuilder.build(), null);

            } else {

                Intent createShortcutIntent = new Intent();
                createShortcutIntent.putExtra("android.intent.extra.shortcut.ICON", icon);
                createShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
                createShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);

                // Set non-duplicate strategy
                if (duplicate) {
                    createShortcutIntent.putExtra("duplicate", false);
                }

                createShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(createShortcutIntent);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Broadcasts the launcher uninstall action with the same intent and name used at creation; it
     * returns true without knowing whether the launcher removed anything.
     */
    public static boolean deleteCustomShortcut(Context context, String activityClass, String caption)
            throws PackageManager.NameNotFoundException {

        final String packageName = context.getPackageName();
        String shortcutName = caption;
        if (TextUtils.isEmpty(shortcutName)) {
            final PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            final File baseFolder = new File(packageInfo.applicationInfo.dataDir,
                    "/app_" + activityClass);
            shortcutName = getFieldFromFile(baseFolder.getAbsolutePath(), "app.ini", "Caption");
            if (TextUtils.isEmpty(shortcutName)) {
                shortcutName = activityClass;
            }
        }

        Intent shortcutIntent = getFrameworkIntent(context, packageName, activityClass);
        Intent deleteShortcutIntent = new Intent();
        deleteShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        deleteShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", shortcutName);

        deleteShortcutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
        context.sendBroadcast(deleteShortcutIntent);
        return true;
    }

    // Determine whether an Apk is installed or not
    public static boolean isInstalled(Context context, String uri) {
        // NameNotFoundException is the only "not installed" signal; the package name is passed in
        // uri.
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        boolean installed;
        try {
            installed = (packageManager.getPackageInfo(uri, 0) != null);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * On the UI thread the toast shows at once; elsewhere it is posted through the Activity or the
     * main-thread handler.
     */
    public static void showToast(Context context, int messageId) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, messageId));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, messageId));
        }
    }

    /**
     * View overloads take the view's context and use LENGTH_LONG.
     */
    public static void showToast(View v, CharSequence message) {
        Utils.showToast(v.getContext(), message, Toast.LENGTH_LONG);
    }

    public static void showToast(View v, int messageId) {
        Utils.showToast(v.getContext(), messageId, Toast.LENGTH_LONG);
    }

    public static void showToast(View v, int messageId, Object... args) {
        Utils.showToast(v.getContext(), messageId, Toast.LENGTH_LONG, args);
    }

    public static void showToast(View v, CharSequence message, int duration) {
        Utils.showToast(v.getContext(), message, duration);
    }

    public static void showToast(Context context, CharSequence message) {
        Utils.showToast(context, message, Toast.LENGTH_LONG);
    }

    /**
     * The toast uses the application context. Off the UI thread it is shown through
     * ShowToastRunnable.
     */
    public static void showToast(Context context, CharSequence message, int duration) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, message));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, message));
        }
    }

    public static void showToast(Context context, int messageId, int duration) {
        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), messageId, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, messageId));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, messageId));
        }
    }

    public static void showToast(Context context, int messageId, int duration, Object... args) {
        // The message is formatted on the calling thread before any hand-off.
        String message = context.getString(messageId, args);

        if (isUiThread()) {
            Toast.makeText(context.getApplicationContext(), message, duration).show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, message));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, message));
        }
    }

    /**
     * Shows a custom view as the toast body for LENGTH_LONG.
     */
    public static void showToast(Context context, View view) {
        if (isUiThread()) {
            Toast t = new Toast(context);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(view);
            t.show();
            return;
        }

        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(
                    new ShowToastRunnable(context, view));
        } else {
            Utils.runOnUiThread(new ShowToastRunnable(context, view));
        }
    }

    public static void showNotification(Context context, int notificationId, CharSequence titulo, CharSequence body, int icon) {
        Utils.showNotification(context, null, notificationId, titulo, body, icon);
    }

    /**
     * Posts an auto-cancelling notification with a big-text style. The channel comes from
     * addNotificationChannelsIfNeeded; without one the builder is created without a channel ID.
     */
    public static void showNotification(Context context, String channelName, int notificationId, CharSequence titulo, CharSequence body, int icon) {

        final Context applicationContext = context.getApplicationContext();
        final NotificationManager notificationManager =
                Utils.getService(applicationContext, Context.NOTIFICATION_SERVICE);
        final String channelId = addNotificationChannelsIfNeeded(applicationContext, channelName);

        NotificationCompat.Builder notificationBuilder;

        if (TextUtils.isEmpty(channelId)) {
            notificationBuilder = new NotificationCompat.Builder(applicationContext);
        } else {
            notificationBuilder = new NotificationCompat.Builder(applicationContext, channelId);
        }

        notificationBuilder.setSmallIcon(icon);
        notificationBuilder.setContentText(body);
        notificationBuilder.setContentTitle(titulo);
        notificationBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationBuilder.setLights(Color.WHITE, 1000, 1000);
        }

        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // The PendingIntent wraps an empty broadcast with notificationId as request code, and
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same code.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, notificationId, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        // Reusing notificationId replaces the notification already shown under that ID.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Creates one of the two known channels on first use and returns its name. It returns null
     * below O, for empty names and for unknown names.
     */
    public static String addNotificationChannelsIfNeeded(Context context, String channelName) {
        if (TextUtils.isEmpty(channelName)) {
            return null;
        }

        final NotificationManager notificationManager =
                Utils.getService(context, Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        // The existence check makes repeated calls cheap and leaves user changes to the channel in
        // place.
        if (channelName.compareTo("XOneAndroidFrameworkHighPriority") == 0) {

            // Verify if exists
            if (null == notificationManager.getNotificationChannel(
                    "XOneAndroidFrameworkHighPriority")) {

                NotificationChannel notificationChannel = new NotificationChannel(
                        "XOneAndroidFrameworkHighPriority",
                        "XOneAndroidFramework high priority channel",
                        NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelName;

        } else if (channelName.compareTo("XOneAndroidFrameworkLowPriority") == 0) {

            // Verify if exists
            if (null == notificationManager.getNotificationChannel(
                    "XOneAndroidFrameworkLowPriority")) {

                NotificationChannel notificationChannel = new NotificationChannel(
                        "XOneAndroidFrameworkLowPriority",
                        "XOneAndroidFramework low priority channel",
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setLightColor(Color.GREEN);
                // Low priority channels are created without sound.
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            return channelName;
        }

        DebugLog("XOneAndroidFramework", "Cannot add notification channel " + channelName + ", it is not defined, ignoring.");

        return null;
    }

    /**
     * Cancels by ID; unknown IDs are ignored by NotificationManager.
     */
    public static void dismissNotification(Context context, int notificationId) {
        final NotificationManager notificationManager =
                Utils.getService(context, Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(notificationId);
    }

    /**
     * Uses the given context, not the application context, and throws NullPointerException for a
     * missing or unexpected service object.
     */
    public static KeyguardManager getKeyguardManager(Context context) {

        Object keyguardService = context.getSystemService(Context.KEYGUARD_SERVICE);

        if (keyguardService == null) {
            throw new NullPointerException("Cannot obtain KeyguardManager service instance");
        }

        if (!(keyguardService instanceof KeyguardManager)) {
            throw new NullPointerException("Returned service is not an instance of KeyguardManager");
        }

        return KeyguardManager.class.cast(keyguardService);
    }

    @SuppressWarnings("deprecation")
    public static boolean isDeviceLocked(Context context) {

        KeyguardManager keyguardManager = getKeyguardManager(context);

        // API below 16 uses inKeyguardRestrictedInputMode, 22 and up isDeviceLocked, and the
        // versions between isKeyguardLocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return keyguardManager.inKeyguardRestrictedInputMode();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return keyguardManager.isDeviceLocked();
        }

        return keyguardManager.isKeyguardLocked();
    }

    // Checks build tags, known superuser packages and common su binary locations
    public static boolean isDeviceRooted(Context context) {

        // Returns true at the first hit, so the cheap build-tag check runs before package and file
        // lookups.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }

        if (isInstalled(context, "eu.chainfire.supersu")) {
            return true;
        }

        if (isInstalled(context, "com.noshufou.android.su")) {
            return true;
        }

        if (new File("/system/app/Superuser.apk").exists()) {
            return true;
        }

        if (new File("/system/xbin/su").exists()) {
            return true;
        }

        if (new File("/system/sbin/su").exists()) {
            return true;
        }

        if (new File("/bin/su").exists()) {
            return true;
        }

        if (new File("/sbin/su").exists()) {
            return true;
        }

        return false;
    }


    public static boolean isIgnoringBatteryOptimizations(Context context) {
        context = context.getApplicationContext();
        // Checks this app's own package.
        return Utils.isIgnoringBatteryOptimizations(context, context.getPackageName());
    }

    public static boolean isIgnoringBatteryOptimizations(
            Context context, String packageNameToValidate) {

        context = context.getApplicationContext();

        // Battery optimization exemptions only exist from M, so older versions always count as
        // exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        final PowerManager powerManager = getPowerManager(context);
        return powerManager.isIgnoringBatteryOptimizations(packageNameToValidate);
    }

    /**
     * Defaults to Adler32.
     */
    public static String getInputStreamChecksum(InputStream is) throws IOException {
        return getInputStreamChecksum(is, "adler32");
    }

    /**
     * Returns the checksum as a decimal string: Adler32 of empty input gives "1" and CRC32 gives
     * "0". Names other than "adler32" use CRC32. The given stream is closed along with the
     * CheckedInputStream.
     */
    public static String getInputStreamChecksum(InputStream is, String checksumAlgorithm) throws IOException {

        CheckedInputStream checked = null;

        try {
            Checksum checksum;
            if (0 == checksumAlgorithm.compareTo("adler32")) {
                checksum = new Adler32();
            } else if (0 == checksumAlgorithm.compareTo("crc32")) {
                checksum = new CRC32();
            } else {  // Defaults to CRC32 on any other case
                checksum = new CRC32();
            }

            checked = new CheckedInputStream(is, checksum);
            // The loop only drains the stream; CheckedInputStream updates the checksum as bytes
            // pass through.
            byte[] tmp = new byte[128];
            //noinspection StatementWithEmptyBody
            while (checked.read(tmp) >= 0) {
            }

            long checksumResult = checked.getChecksum().getValue();
            return String.valueOf(checksumResult);

        } finally {
            Utils.closeSafely(checked);
        }
    }

    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        return getFileChecksum(file, "adler32", false);
    }

    /**
     * UTF-8 bytes of the string; both branches encode the same way.
     */
    public static String getStringChecksum(String input, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getBufferChecksum(input.getBytes(StandardCharsets.UTF_8), checksumAlgorithm, urlSafe);
        } else {
            return getBufferChecksum(input.getBytes("UTF-8"), checksumAlgorithm, urlSafe);
        }
    }

    /**
     * Wraps the array in a stream and closes it afterwards.
     */
    public static String getBufferChecksum(byte[] buffer, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        try {
            return getInputStreamChecksum(bais, checksumAlgorithm, urlSafe);
        } finally {
            Utils.closeSafely(bais);
        }
    }

    /**
     * Opens and closes the file stream itself; callers pass only the File.
     */
    public static String getFileChecksum(File file, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {
        FileInputStream fis = new FileInputStream(file);
        try {
            return getInputStreamChecksum(fis, checksumAlgorithm, urlSafe);
        } finally {
            Utils.closeSafely(fis);
        }
    }

    /**
     * SHA names use MessageDigest and return Base64 without line breaks; urlSafe switches to the
     * '-' and '_' alphabet. A SHA-256 digest gives 44 characters with padding. Empty names mean
     * CRC32, and names such as "md5" fall through to CRC32 as well.
     */
    public static String getInputStreamChecksum(InputStream is, String checksumAlgorithm, boolean urlSafe) throws IOException, NoSuchAlgorithmException {

        if (TextUtils.isEmpty(checksumAlgorithm)) {
            checksumAlgorithm = "crc32";
        }

        if (checksumAlgorithm.equals("sha1") ||
                checksumAlgorithm.equals("sha2") ||
                checksumAlgorithm.equals("sha256") ||
                checksumAlgorithm.equals("sha512")) {

            // "sha2" means SHA-256, since no provider knows the name SHA2. The other names are
            // upper-cased with a fixed locale so the algorithm lookup does not change with the
            // device language.
            final MessageDigest digest = MessageDigest.getInstance(checksumAlgorithm.equals("sha2") ? "SHA-256" : checksumAlgorithm.toUpperCase(Locale.US));

            int numRead = 0;
            byte[] buffer = new byte[1024];

            do {
                numRead = is.read(buffer);
                if (numRead == -1) {
                    break;
                }

                digest.update(buffer, 0, numRead);
            } while (true);

            byte[] result = digest.digest();

            return Base64.encodeToString(result, (urlSafe ? Base64.URL_SAFE : 0) | Base64.NO_WRAP);
        }

        // The non-SHA path returns a decimal checksum, not Base64, so the output format depends on
        // the algorithm.
        return Utils.getInputStreamChecksum(is, checksumAlgorithm);
    }

    public static String getSha1FileChecksum(File file) throws NoSuchAlgorithmException, IOException {
        return getFileChecksum(file, "sha1", false);
    }

    /**
     * Reads the whole file into memory; copy's -1 marker for more than Integer.MAX_VALUE bytes is
     * not checked here.
     */
    public static byte[] getFileBytes(File file) throws IOException {

        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;

        try {
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();

            Utils.copy(fis, baos);
            return baos.toByteArray();
        } finally {

            Utils.closeSafely(fis, baos);
        }
    }

    // Returns -1 when the copied length does not fit in an int
    public static long copy(InputStream input, OutputStream output) throws IOException {

        // Neither stream is closed here.
        long count = Utils.copyLarge(input, output);

        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {

        // Copies in 4096-byte chunks and returns the byte count as a long.
        byte[] buffer = new byte[4096];

        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /*
     * Por buena practica, las lecturas a raw y assets deberia ser solo para archivos de tamaño chico
     * */
    public static void copyRawResource(Context context, int resourceId, File target) throws IOException {
        // Forwards with the application context's resources.
        if (null == context) {
            throw new IllegalArgumentException("Null context object");
        }

        Resources resources = context.getApplicationContext().getResources();
        copyRawResource(resources, resourceId, target);
    }

    /**
     * Both streams are closed, and the target file is truncated if it exists.
     */
    public static void copyRawResource(Resources resources, int resourceId, File target) throws IOException {
        if (null == resources) {
            throw new IllegalArgumentException("Null resources object");
        }

        if (null == target) {
            throw new IllegalArgumentException("Empty target parameter");
        }

        FileOutputStream out = null;
        InputStream ip = null;

        try {
            ip = resources.openRawResource(resourceId);
            out = new FileOutputStream(target);
            Utils.copyLarge(ip, out);
        } finally {
            Utils.closeSafely(out, ip);
        }
    }

    /**
     * Logs each element with its index; null elements print as empty.
     */
    public static void inspectList(List<?> list) {

        if ((null == list) || (list.size() == 0)) {
            DebugLog("XOneAndroidFramework", "inspectList(): " + "List is empty");
            return;
        }

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            Object o = list.get(i);
            if (null == o) {
                o = "";
            }

            DebugLog("XOneAndroidFramework", "Item: " + i + ' ' + "Value: " + o.toString());
        }
    }

    /**
     * Logs "Extra <type> <key> -> <value>". byte[] values are decoded with the platform charset
     * and object arrays are joined with commas.
     */
    public static void inspectMap(Map<?, ?> map) {

        if ((null == map) || (0 >= map.size())) {
            DebugLog("XOneAndroidFramework", "No data found for this map");
            return;
        }

        for (Object key : map.keySet()) {

            Object value = map.get(key);
            String valuetype = "";

            if (null != value) {
                valuetype = value.getClass().getCanonicalName();
            }

            StringBuilder builder = new StringBuilder();

            builder.append("Extra").append(' ');

            if (!TextUtils.isEmpty(valuetype)) {
                builder.append(valuetype);
            }

            builder.append(' ').append(key).append(" -> ");

            if (value == null) {
                builder.append("null");
            } else {
                Class<?> clz = value.getClass();
                if (clz.isArray()) {
                    if (clz == byte[] .class) {
                        byte[] data = (byte[]) value;
                        builder.append(new String(data));
                    } else {
                        Object[] data = (Object[]) value;
                        for (Object obj : data) {
                            builder.append(obj).append(',');
                        }
                    }
                } else {
                    builder.append(value);
                }
            }

            DebugLog("XOneAndroidFramework", builder);
        }
    }

    /**
     * Climbs the parent chain logging each tag. ViewParent does not declare getTag, so it is
     * looked up by reflection; parents without it are logged and skipped.
     */
    public static void inspectViewHierarchyTagsOnParents(ViewParent parent) {

        if (null == parent) {
            DebugLog("inspectViewHierarchyTags", "Cima de la jerarquía de views alcanzada.");
            return;
        }

        Class<?> parentClass = parent.getClass();

        try {
            Method m = parentClass.getMethod("getTag");
            Object tag = m.invoke(parent);

            if (null == tag) {
                DebugLog("inspectViewHierarchyTags", "Objeto " +
                        parent.getClass().getSimpleName() + " Tag: null");
            } else {
                DebugLog("inspectViewHierarchyTags", "Objeto " +
                        parent.getClass().getSimpleName() + " Tag: " + tag.toString());
            }
        } catch (NoSuchMethodException skip) {
            DebugLog("inspectViewHierarchyTags", "Objeto " +
                    parent.getClass().getSimpleName() + " sin método getTag()");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recursion ends when getParent returns null at the top of the hierarchy.
        inspectViewHierarchyTagsOnParents(parent.getParent());
    }

	
	/**
	 * Logs the tags of a view's children through reflection and descends further when recurse is
	 * set. Views without getChildCount report zero children and stop here.
	 */
	public static void inspectViewHierarchyTagsOnChildren(View v, boolean recurse) {
		if(v == null) return;
		
		Method m;
		int nchld = 0;
		
		if((m = WrapReflection.SafeGetMethod(v.getClass(), "getChildCount")) != null) {
			Object nchldObj = WrapReflection.SafeInvoke(v, m);
			if(nchldObj == null) return;
			
			nchld = (Integer) nchldObj;
		}
		if(nchld == 0) return;
		
		Method getChildAtMethod = WrapReflection.SafeGetMethod(v.getClass(), "getChildAt", new Class<?>[] {int.class});
		if(getChildAtMethod == null) {
			DebugLog("inspectViewHierarchyTags","Objeto " + v.getClass().getSimpleName() + " sin metodo getChildAt()");
			return;
		}
		
		View child = null;
		for(int x = 0; x < nchld; x++) {
			child = (View) WrapReflection.SafeInvoke(v, getChildAtMethod, x);
			if(child == null) continue;
			
			Method getTagMethod = WrapReflection.SafeGetMethod(child, "getTag");
			if(getTagMethod == null) {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " sin metodo getTag()");
				continue;
			}
			
			Object tag = WrapReflection.SafeInvoke(child, getTagMethod);
			if(tag == null) {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " Tag: null");
			} else {
				DebugLog("inspectViewHierarchyTags","Objeto " + child.getClass().getSimpleName() + " Tag: " + tag.toString());
			}
			
			if(recurse) {
				inspectViewHierarchyTagsOnChildren(child, true);
			}
		}
	}
	
	/**
	 * Logs each header value on its own line; headers with a null list are logged as empty.
	 */
	public static void inspectHeaderFields(URLConnection urlConnection) {
		if(urlConnection == null) {
			DebugLog("XOneAndroidFramework", "inspectHeaderFields(): Empty urlConnection parameter");
			return;
		}
		
		Map<String, List<String>> map = urlConnection.getHeaderFields();
		List<String> values;
		
		for(String headerField : map.keySet()) {
			values = map.get(headerField);
			
			if(values == null) {
				DebugLog("XOneAndroidFramework", "Header field: " + headerField + " Value: Empty");
				continue;
			}
			
			for(String value : values) {
				DebugLog("XOneAndroidFramework", "Header field: " + headerField + " Value: " + value);
			}
		}
	}
	
	/**
	 * Logs each attribute's name and value, and its namespace from API 28, one attribute per line;
	 * missing strings print as "null".
	 */
	public static void inspectAttributeSet(AttributeSet attributeSet) {
		if(attributeSet == null) {
			DebugLog("XOneAndroidFramework", "inspectAttributeSet(): attributeSet == null");
			return;
		}
		
		int count = attributeSet.getAttributeCount();
		if(count <= 0) {
			DebugLog("XOneAndroidFramework", "inspectAttributeSet(): attributeSet.getAttributeCount() == 0");
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		
		String strVal;
		for(int x = 0; x < count; x++) {
			sb.append('\n');
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				strVal = attributeSet.getAttributeNamespace(x);
				sb.append("Namespace: ");
				if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
				else sb.append("null");
			}
			
			strVal = attributeSet.getAttributeName(x);
			sb.append(" Attribute: ");
			if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
			else sb.append("null");
			
			strVal = attributeSet.getAttributeValue(x);
			sb.append(" Value: ");
			if(!TextUtils.isEmpty(strVal)) sb.append(strVal);
			else sb.append("null");
		}
		
		DebugLog("XOneAndroidFramework", sb);
	}
	
	/**
	 * Debuggable means the manifest debuggable flag, or the stored flavor equals
	 * PLAY_STORE_DEVELOPER_FLAVOR. The &= only changes the local copy.
	 */
	public static boolean isDebuggable(Context context) {
		int flags = context.getApplicationInfo().flags;
		boolean isDebuggable = ((flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		
		if(isDebuggable) {
			return true;
		} else {
			String projectFlavor = getCompilationFlavor();
			boolean ret = (! TextUtils.isEmpty(projectFlavor) && projectFlavor.equals("playStoreDeveloper"));
			
			return ret;
		}
	}
	
	/**
	 * Depends on setBuildType and setCompilationFlavor having run earlier; before that both read
	 * as "" and the result is false.
	 */
	public static boolean isDebuggable() {
		if(getBuildType().equals("debug")) {
			return true;
		} else {
			String projectFlavor = getCompilationFlavor();
			if(! TextUtils.isEmpty(projectFlavor)) {
				return projectFlavor.equals("playStoreDeveloper");
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Returns this app's package name.
	 */
	public static String getFrameworkPackageName(Context applicationContext) {
		return applicationContext.getApplicationContext().getPackageName();
	}
	
	/**
	 * Returns the first activity whose name ends with the given suffix. getInfoFlags must include
	 * GET_ACTIVITIES, because without it activities is null. No match throws NullPointerException.
	 */
	public static String getFrameworkEntryPointClass(Context applicationContext, String frameworkPackageName, String frameworkPackageVendorPackageName, int getInfoFlags) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = applicationContext.getApplicationContext().getPackageManager();
		PackageInfo package_info = packageManager.getPackageInfo(frameworkPackageName, getInfoFlags);
		if(package_info.activities.length > 0) {
			for(ActivityInfo activityInfo : package_info.activities) {
				if(activityInfo.name.endsWith(frameworkPackageVendorPackageName)) {
					return activityInfo.name;
				}
			}
		}
		
		throw new NullPointerException("Cannot find framework entry point class");
	}
	
	/**
	 * Data directory from ApplicationInfo.
	 */
	public static String getFrameworkDataDir(Context context) {
		return context.getApplicationInfo().dataDir;
	}
	
	/**
	 * Starts the replicator service, passing the caller name (default "Framework") and optional
	 * bundle and action. It returns true when the system resolved the component.
	 */
	public static boolean startReplicator(Context applicationContext, String callerName, String extra_action_name, Bundle bundle) {
		// The service class is looked up by name once; when it is absent this returns false and
		// tries again next time.
		if(Utils.clsReplicatorService == null) {
			Utils.clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
			if(Utils.clsReplicatorService == null) return false;
		}
		
		applicationContext = applicationContext.getApplicationContext();
		
		if(TextUtils.isEmpty(callerName)) callerName = "Framework";
		
		Intent intent = new Intent();
		intent.setClass(applicationContext, clsReplicatorService);
		// The new-task flag has no effect on startService; it is kept on the intent with the rest.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", callerName);
		
		if(bundle != null) intent.putExtra("com.pelvera.android.replicator.params", bundle);
		if(! TextUtils.isEmpty(extra_action_name)) intent.setAction(extra_action_name);
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			// From O, apps targeting 26 or higher get IllegalStateException for background starts,
			// so the intent is retried as a foreground service. The extra tells the service it
			// must call startForeground.
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	/**
	 * Same start logic aimed at an explicit class name in the given package, with no
	 * class-presence check.
	 */
	public static boolean startReplicator(Context applicationContext, String frameworkPackageName, String fullRepEntry, String callerName, String extra_action_name, Bundle bundle) {
		applicationContext = applicationContext.getApplicationContext();
		if(TextUtils.isEmpty(callerName)) callerName = "Framework";
		
		Intent intent = new Intent();
		intent.setClassName(frameworkPackageName, fullRepEntry);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", callerName);
		
		if(bundle != null) intent.putExtra("com.pelvera.android.replicator.params", bundle);
		if(! TextUtils.isEmpty(extra_action_name)) intent.setAction(extra_action_name);
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	/**
	 * Sends the REPLICATOR_STOP action to the replicator service through startService, with the
	 * same foreground retry.
	 */
	public static boolean stopReplicator(Context applicationContext) {
		if(Utils.clsReplicatorService == null) {
			Utils.clsReplicatorService = WrapReflection.SafeGetClass("com.pelvera.replicator.ReplicatorIntentService");
			if(Utils.clsReplicatorService == null) return false;
		}
		
		applicationContext = applicationContext.getApplicationContext();
		
		Intent intent = new Intent();
		intent.setClass(applicationContext, clsReplicatorService);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("com.pelvera.android.replicator.source", "Framework");
		intent.setAction("com.pelvera.android.framework.replica.stop");
		
		ComponentName cn;
		
		try {
			cn = applicationContext.startService(intent);
		} catch(IllegalStateException e) {
			if(Utils.getTargetSdkVersion(applicationContext) >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				DebugLog("XOneReplicator", "Utils.startReplicator(): Catched an IllegalStateException while starting replicator cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
				
				intent.putExtra("isForegroundService", true);
				cn = applicationContext.startForegroundService(intent);
				
				return (cn != null);
			} else {
				throw e;
			}
		}
		
		return (cn != null);
	}
	
	/**
	 * Depth-first: clears background drawable callbacks on each view, then removes children.
	 * AdapterView subclasses throw UnsupportedOperationException from removeAllViews, which is
	 * ignored.
	 */
	public static void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch(UnsupportedOperationException e) {
			}
		}
	}
	
	//  determine if a file is gzipped by comparing the two magic number bytes at the beginning of the array:
	public static boolean isGzipStream(byte[] array) {
	    // Little-endian read of the first two bytes: 0x1f and 0x8b combine into 0x8b1f. The array
	    // must hold at least two bytes.
	    int b0 = array[0] & 0xFF;
	    int b1 = array[1] << 8 & 0xFF00;
	    int header = b0 | b1;

	    return GZIPInputStream.GZIP_MAGIC == header;
	}
	
	public static boolean isZippedFile(File file) {
		try {
			if(file.isDirectory()) return false;
			if(! file.canRead()) return false;
			// Files shorter than 4 bytes cannot hold the signature; any error while checking
			// counts as not zipped.
			if(file.length() < 4) return false;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		boolean istream_state = false;

		FileInputStream is = null;
		BufferedInputStream bis = null;
		DataInputStream dis = null;
		
		try {
			is = new FileInputStream(file);
			bis = new BufferedInputStream(is);
			dis = new DataInputStream(bis);
			
			// Firma de cabecera local ZIP "PK\3\4" leída en big-endian
			int headerSignature = dis.readInt();
			// DataInputStream.readInt reads big-endian, so the bytes P, K, 3, 4 compare equal to
			// this constant.
			istream_state = (headerSignature == 0x504B0304);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeSafely(dis, bis, is);
			is = null;
			bis = null;
			dis = null;
		}
		
		return istream_state;
	}
	
	public static void zipFile(File file) throws IOException {
		String zipFileStr = file.getAbsolutePath() + ".zip";
		File zipFile = new File(zipFileStr);
		
		Utils.zipFiles(zipFile, file);
	}
	
	public static void zipFiles(File zipFile, ArrayList<File> files) throws IOException {
		zipFiles(zipFile, files.toArray(new File[0]));
	}
	
	/**
	 * Compresses the given files into one archive. Entries use bare file names, so two inputs with
	 * the same name make ZipOutputStream throw a duplicate-entry ZipException. A missing input
	 * aborts with FileNotFoundException and leaves a partial archive.
	 */
	public static void zipFiles(File zipFile, File... files) throws IOException {
		if(files == null || files.length <= 0) {
			throw new IllegalArgumentException("zipFiles(): No files to compress");
		}
		
		// prepare buffer for data blocks
		byte[] buffer = new byte[3 * 1024 * 1024];
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		
		try {
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			
			File inputFile = null;
			for (int idx = 0; idx < files.length; idx++) {
				inputFile = files[idx];
				if ((!inputFile.exists()) || !inputFile.isFile()) {
					throw new FileNotFoundException("zipFiles(): File " + inputFile.getAbsolutePath() + " not found");
				}
				
				// Create a zip entry for the current file
				ZipEntry ze = new ZipEntry(inputFile.getName());
				
				// Read the input file by chunks of the buffer size and write the read bytes to the zip stream
				zos.setLevel(Deflater.BEST_COMPRESSION);
				// putNextEntry closes the previous entry, so only the last one is closed in the
				// finally block.
				zos.putNextEntry(ze);
				FileInputStream fis = new FileInputStream(inputFile.getAbsolutePath());
				
				try {
					int length = 0;
					while ((length = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, length);
					}
				} finally {
					Utils.closeSafely(fis);
				}
			}
		} finally {
			// The open entry is closed before the stream, and both steps tolerate failures.
			closeZipOutputStreamEntrySafely(zos);
			Utils.closeSafely(zos, fos);
		}
	}

	public static int zipDirectory(String dir, String destFile ) {
		File dirObj = new File( dir );
		File dirDest = new File( destFile );

		return zipDirectory( dirObj, dirDest  );
	}
	
	/**
	 * Returns 0 on success and -1 after printing any exception; the root folder gets no entry of
	 * its own.
	 */
	public static int zipDirectory(File dirObj, File newDirFile) {
		ZipOutputStream out = null;
		FileOutputStream dest = null;
		
		try {
			dest = new FileOutputStream( newDirFile );
			out = new ZipOutputStream( dest );
			out.setLevel(Deflater.BEST_COMPRESSION);

			// The same absolute path is passed twice so entry names are computed relative to the
			// root.
			addFolder(out, dirObj.getAbsolutePath(), dirObj.getAbsolutePath() );
		} catch(Exception ex) {
			ex.printStackTrace();
		
			return -1;
		} finally {
			Utils.closeSafely(out,dest);
		}

		return 0;
	}
	
	public static void unzipFile(File zipFile) throws IOException {
		Utils.unzipFile(zipFile, null);
	}

	/**
	 * Extracts into outputFolder, or into the zip's own folder when null. The file must exist and
	 * start with the local header signature, otherwise IOException.
	 */
	public static void unzipFile(File zipFile, File outputFolder) throws IOException {
		if(zipFile == null) {
			throw new NullPointerException("unzipFile(): Empty file parameter");
		}
		if(! zipFile.isFile()) {
			throw new FileNotFoundException("unzipFile(): File " + zipFile.getAbsolutePath() + " not found");
		}
		if(! isZippedFile(zipFile)) {
			throw new IOException("unzipFile(): File " + zipFile.getAbsolutePath() + " is not zipped");
		}
		
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		FileInputStream fis = null;
		
		// Crear el directorio padre del ZIP si no existe
		File parentDirectory = zipFile.getParentFile();
		
		// Creates the zip's parent folder if it is missing, since it doubles as the default output
		// folder.
		if(parentDirectory != null && !parentDirectory.exists()) {
			if(! parentDirectory.mkdirs()) {
				throw new IOException("unzipFile(): Cannot create parent directory " + parentDirectory.getAbsolutePath());
			}
		}
		
		if(outputFolder == null) outputFolder = parentDirectory;

		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			
			ZipEntry ze = zis.getNextEntry();
			File newFile;
			File directory;
			
			String entryTokenized;
			FileOutputStream fos;
			int len;
			
			while(ze != null) {
				entryTokenized = ze.getName();
				// Empty names are skipped; backslash separators become "/" where that is the
				// native separator.
				if(TextUtils.isEmpty(entryTokenized)) {
					ze = zis.getNextEntry();
					continue;
				} else if(File.separatorChar == '/') {
					// Normalizar los separadores "\" a "/"
					entryTokenized = entryTokenized.replace('\\', '/');
				}
				
				newFile = new File(outputFolder, entryTokenized);
				// Entries whose canonical path falls outside outputFolder, such as "../x", stop
				// the extraction with IOException.
				if(! isInsideFolder(outputFolder, newFile)) {
					throw new IOException("unzipFile(): Entry " + ze.getName() + " is outside of the output directory");
				}
				
				directory = newFile.getParentFile();
				if(directory != null && ! directory.exists()) {
					if(! directory.mkdirs()) {
						throw new IOException("unzipFile(): Cannot create parent directory " + directory.getAbsolutePath());
					}
				}
				
				// Directory entries only create folders; existing files are overwritten by file
				// entries.
				if(ze.isDirectory()) {
					if(! newFile.exists()) {
						if(! newFile.mkdirs()) {
							throw new IOException("unzipFile(): Cannot create directory " + newFile.getAbsolutePath());
						}
					}
					
					ze = zis.getNextEntry();
					continue;
				}
				
				// Create output stream for the new file
				fos = new FileOutputStream(newFile);
				
				try {
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					Utils.closeSafely(fos);
				}
				
				// Get the next file contained in zip
				ze = zis.getNextEntry();
			}
			
			// Closes the last entry before the streams are closed.
			zis.closeEntry();
		} finally {
			Utils.closeSafely(zis, fis);
		}
	}

	/**
	 * Compares canonical paths. The separator is added before the prefix test so "/out" does not
	 * match "/output/x". A null folder means the current directory.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = (folder != null ? folder : new File("")).getAbsoluteFile().getCanonicalPath();
		String filePath = file.getAbsoluteFile().getCanonicalPath();
		if(filePath.equals(basePath)) return true;
		if(! basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}

	/**
	 * Adds files and folders recursively with names relative to fullPathDir: root /a with file
	 * /a/b/c.txt gives "b/c.txt", and folder /a/b gives "b/" through its trailing separator.
	 */
	private static void addFolder(ZipOutputStream zos, String srcFolder, String fullPathDir) throws IOException {
		File folder = new File(srcFolder);
		if(! folder.exists()) return;
		
		byte[] buffer;
		
		if(folder.isDirectory()) {
			if(! srcFolder.equalsIgnoreCase(fullPathDir)) {
				// The +1 skips the separator after the root path.
				String srcFile = srcFolder.substring(fullPathDir.length() + 1) + File.separatorChar;        
				
				ZipEntry ze= new ZipEntry(srcFile);        
				zos.putNextEntry(ze);
			}
			
			File[] files = folder.listFiles();
			if(files != null) {
				for (File file : files) {
					addFolder(zos, file.getAbsolutePath(), fullPathDir);
				}
			}
      	} else {
			String srcFile = srcFolder.substring(fullPathDir.length() + 1);        
      		
      		ZipEntry ze= new ZipEntry(srcFile);       
      		zos.putNextEntry(ze);

			int len;
			
      		FileInputStream fis = new FileInputStream(srcFolder);
      		try {  
				buffer = new byte[1024];

				while((len = fis.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
      		} finally {
      			Utils.closeSafely(fis);
      		}

      		zos.closeEntry();
      	}
  	}
	
	/**
	 * Keeps a toast visible beyond its built-in duration by showing it again each second until the
	 * total elapses; zero or negative totals mean 9000 ms. The CountDownTimer is created on the
	 * calling thread, which therefore needs a Looper.
	 */
	public static void showToastWithDuration(final Toast toast, long totalDurationMs) {
		final long totalDuration = (totalDurationMs <= 0 ? 9000 : totalDurationMs);
		
		final java.lang.Runnable runnableToast = new java.lang.Runnable() {
			@Override
			public void run() {
				toast.show();
			}
		};
		
		runOnUiThread(runnableToast);
		long interval = 1000;
		
		CountDownTimer cdt = new CountDownTimer(totalDuration, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				runOnUiThread(runnableToast);
			}
			
			@Override
			public void onFinish() {
				runOnUiThread(runnableToast);
			}
		};
		
		cdt.start();
	}
	
	/**
	 * Starts from a LENGTH_SHORT toast, which the timer keeps re-showing.
	 */
	public static void showToastWithDuration(Context c, int text_resource_id, long totalDurationMs) {
		Toast t = Toast.makeText(c, text_resource_id, Toast.LENGTH_SHORT);
		showToastWithDuration(t, totalDurationMs);
	}
	
	public static void showToastWithDuration(Context c, CharSequence text, long totalDurationMs) {
		Toast t = Toast.makeText(c, text, Toast.LENGTH_SHORT);
		showToastWithDuration(t, totalDurationMs);
	}
	
	/**
	 * Draws count random capital letters, e.g. count 3 gives three letters; 0 gives "".
	 */
	public static String getRandomAlphabeticString(int count){
		char[] alphaCapitals = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
		
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(alphaCapitals[new Random().nextInt(alphaCapitals.length)]);
		}
		
		return sb.toString();
	}
	
	/**
	 * Closes and prints failures instead of throwing; null is ignored.
	 */
	public static void closeSafely(Closeable closeable) {
		if(closeable == null) return;
		
		try {
			closeable.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeSafely(Scanner scanner) {
		if(scanner == null) return;
		
		try {
			scanner.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes in argument order, so pass wrappers before the streams they wrap. Slots in the passed
	 * array are set to null afterwards.
	 */
	public static void closeSafely(Closeable... closeable) {
		if(closeable == null) return;
		if(closeable.length <= 0) return;

		for(int x = 0; x < closeable.length; x++) {
			try {
				if(closeable[x] == null) continue;
				closeable[x].close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			closeable[x] = null;
		}
	}
	
	/**
	 * Closes the current zip entry but not the stream; only IOException is caught.
	 */
	public static void closeEntrySafely(ZipOutputStream zipOutStream) {
		if(zipOutStream == null) return;
		
		try {
			zipOutStream.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	// Libera la memoria nativa del Inflater con Inflater.end()
	public static void closeSafely(Inflater i) {
		// Releases the Inflater's native memory through end().
		if(i == null) return;
		
		try {
			i.end();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing handlers is synchronized on the class, so concurrent calls to the synchronized close
	 * helpers run one at a time.
	 */
	public synchronized static void closeSafely(java.util.logging.Handler h) {
		if(h == null) return;
		
		try {
			h.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


    /**
     * Same null-tolerant loop as the Closeable varargs version, nulling each slot after use.
     */
    public static synchronized void closeSafely(java.util.logging.Handler ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].close();
            }
            catch(Exception closeException) {
                closeException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    /**
     * Cursor close helpers share the class lock with the other synchronized close helpers.
     */
    public static synchronized void closeCursorSafely(Cursor handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeCursorSafely(Cursor ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].close();
            }
            catch(Exception closeException) {
                closeException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    /**
     * The varargs twin delegates to this per element.
     */
    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeSQLiteDatabaseSafely(SQLiteDatabase ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            closeSQLiteDatabaseSafely(handlers[i]);
            handlers[i] = null;
        }
    }

    /**
     * Skips sockets that are already closed.
     */
    public static synchronized void closeSocketSafely(Socket handler) {
        if (handler == null) {
            return;
        }

        try {
            if (!handler.isClosed()) {
                handler.close();
            }
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    public static synchronized void closeSocketSafely(Socket ...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            closeSocketSafely(handlers[i]);
            handlers[i] = null;
        }
    }

    /**
     * Null entries are ignored by the single-socket version.
     */
    public static synchronized void closeServerSocketSafely(ServerSocket ...serverSocketList) {
        if (serverSocketList == null) {
            return;
        }

        for (ServerSocket nextServerSocket : serverSocketList) {
            closeServerSocketSafely(nextServerSocket);
        }
    }

    public static synchronized void closeServerSocketSafely(ServerSocket serverSocket) {
        if (serverSocket == null) {
            return;
        }

        try {
            serverSocket.close();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    /**
     * Private twin of closeEntrySafely that swallows any Exception, used by zipFiles before
     * closing the stream.
     */
    private static void closeZipOutputStreamEntrySafely(ZipOutputStream zos) {
        if (zos == null) {
            return;
        }

        try {
            zos.closeEntry();
        }
        catch(Exception closeException) {
            closeException.printStackTrace();
        }
    }

    /**
     * No double-recycle guard: a second recycle on the same TypedArray is not intercepted here.
     */
    public static void recycleTypedArraySafely(TypedArray array) {
        if (array == null) {
            return;
        }

        array.recycle();
    }

    public static void recycleBitmapSafely(Bitmap ...args) {
        if (args == null) {
            return;
        }

        for (Bitmap mapToFree : args) {
            if (mapToFree != null) {
                recycleBitmapSafely(mapToFree);
            }
        }
    }

    /**
     * Already recycled bitmaps are skipped, so calling this twice is harmless.
     */
    public static void recycleBitmapSafely(Bitmap mapToFree) {
        if (mapToFree == null) {
            return;
        }

        try {
            if (mapToFree.isRecycled()) {
                return;
            }

            mapToFree.recycle();
        }
        catch(Exception recycleException) {
            recycleException.printStackTrace();
        }
    }

    /**
     * Clears and prints any exception, such as one from an unmodifiable list.
     */
    public static void clearListSafely(ArrayList<?> listToClear) {
        if (listToClear == null) {
            return;
        }

        try {
            listToClear.clear();
        }
        catch(Exception clearException) {
            clearException.printStackTrace();
        }
    }

    /**
     * Disconnect errors are printed, not thrown.
     */
    public static synchronized void disconnectSafely(HttpURLConnection handler) {
        if (handler == null) {
            return;
        }

        try {
            handler.disconnect();
        } catch(Exception disconnectException) {
            disconnectException.printStackTrace();
        }
    }

    public static synchronized void disconnectSafely(HttpURLConnection...handlers) {
        if (handlers == null) {
            return;
        }

        if (handlers.length <= 0) {
            return;
        }

        for (int i = 0; i < handlers.length; ++i) {
            try {
                if (handlers[i] == null) {
                    continue;
                }

                handlers[i].disconnect();
            }
            catch(Exception disconnectException) {
                disconnectException.printStackTrace();
            }
            handlers[i] = null;
        }
    }

    public static boolean isUiThread() {
        // Threads without a Looper are never the main thread; otherwise the Looper is compared
        // with the main one.
        Looper looper = Looper.myLooper();

        if (looper == null) {
            return false;
        }

        return looper.equals(Looper.getMainLooper());
    }

    /**
     * Activities use their own runOnUiThread; any other Context goes through the shared
     * main-thread handler.
     */
    public static void runOnUiThread(Runnable runnable, Context context) {
        if (context instanceof Activity) {
            runOnUiThread(runnable, (Activity)context);
        }
        else {
            runOnUiThread(runnable);
        }
    }

    /**
     * Posting through the view delivers the runnable on the UI thread from any thread.
     */
    public static void runOnUiThread(Runnable runnable, View view) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            view.post(runnable);
        }
    }

    /**
     * A destroyed activity falls back to the main-thread handler so the runnable still runs.
     */
    public static void runOnUiThread(Runnable runnable, Activity activity) {
        if (isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
        else {
            runOnUiThread(runnable);
        }
    }

    /**
     * Always posts, even on the UI thread, so the action runs after the current message.
     */
    public static void postOnUiThread(Runnable action) {
        getUiHandler().post(action);
    }

    public static void postOnUiThreadDelayed(Runnable action, long delayMillis) {
        getUiHandler().postDelayed(action, delayMillis);
    }

    /**
     * Before API 17 isDestroyed is unavailable, so any non-null activity counts as alive.
     */
    @SuppressLint("NewApi")
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return true;
        }

        return !activity.isDestroyed();
    }

    /**
     * Runs inline on the UI thread and posts otherwise, so on the UI thread the effect is
     * synchronous.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            getUiHandler().post(runnable);
        }
    }

    /**
     * The delay applies only off the UI thread; on it, the runnable runs at once.
     */
    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        if (isUiThread()) {
            runnable.run();
        }
        else {
            getUiHandler().postDelayed(runnable, delayMillis);
        }
    }

    /**
     * Runs r on the UI thread and blocks for its result. StateRunnable records completion and any
     * exception, and checked exceptions are rethrown unchecked.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r, Activity activity) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            activity.runOnUiThread(runnable);

            // The calling thread polls every 100 ms, which adds up to 100 ms of latency per call.
            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw e;
            }

            return r.getResult();
        }
        catch (Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Same waiting scheme, posted through the view.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r, View view) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            view.post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw e;
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Same waiting scheme, posted through the shared main-thread handler.
     */
    public static <T> T runOnUiThreadAndWait(RunnableWithException<T> r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<T> runnable = new StateRunnable<T>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Primitive-result variants differ only in the result type they unwrap.
     */
    public static boolean runOnUiThreadAndWait(RunnableWithBooleanResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Boolean> runnable = new StateRunnable<Boolean>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    public static float runOnUiThreadAndWait(RunnableWithFloatResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Float> runnable = new StateRunnable<Float>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    public static int runOnUiThreadAndWait(RunnableWithIntResult r) {
        try {
            if (isUiThread()) {
                r.run();
                return r.getResult();
            }

            StateRunnable<Integer> runnable = new StateRunnable<Integer>(r);
            getUiHandler().post(runnable);

            while (!runnable.isFinished()) {
                Thread.sleep(100);
            }

            Exception e = runnable.getException();

            if (e != null) {
                throw ExceptionUtils.throwUnchecked(e);
            }

            return r.getResult();
        }
        catch(Exception ex) {
            throw ExceptionUtils.throwUnchecked(ex);
        }
    }

    /**
     * Returns the cached context. On first use it finds the application class by name and invokes
     * its static getContext reflectively. Failures print and return null, so callers such as
     * getAbsolutePath can receive null.
     */
    public static Context getApplicationContext() {
        if (appContext != null) {
            return appContext;
        }

        try {
            if (getApplicationContextMethod != null) {
                return (Context)getApplicationContextMethod.invoke(null);
            }

            // The class lookup is cached on its own so a later retry skips Class.forName.
            if (cXoneApp == null) {
                cXoneApp = Class.forName("com.pelvera.android.framework.xoneApp");
            }

            getApplicationContextMethod = cXoneApp.getDeclaredMethod("getContext");
            appContext = (Context)getApplicationContextMethod.invoke(null);

            return appContext;
        }
        catch (Exception invokeException) {
            invokeException.printStackTrace();
            return null;
        }
    }

    public static String generateEventKey(String group, String key) {
        // ("grp", "k") gives "grp_$_k".
        return group + "_$_" + key;
    }

    public static String getOneFromMultipleValues(String value) {
        return getOneFromMultipleValues(value, ";");
    }

    /**
     * Returns the text before the first separator: "a;b;c" gives "a". ";" gives "" because split
     * drops trailing empty strings. The separator is a regular expression, so "." or "|" must be
     * escaped.
     */
    public static String getOneFromMultipleValues(String value, String separator) {
        try {
            if (TextUtils.isEmpty(value)) {
                return "";
            }

            if (TextUtils.isEmpty(separator)) {
                separator = ";";
            }

            String[] multiple = value.split(separator);

            if (multiple.length == 0) {
                return "";
            }

            return multiple[0];
        }
        catch (Exception getOneException) {
            getOneException.printStackTrace();
            return "";
        }
    }

    /**
     * Throws SecurityException when isSignatureValid fails.
     */
    public static void doSignatureCheck(Context context, String signature) {
        if (!isSignatureValid(context, signature)) {
            throw new SecurityException("Signature verification failed");
        }
    }

    public static boolean isSignatureValid(Context context, String signature) {
        return isSignatureValid(context.getPackageManager(), context.getPackageName(), signature);
    }

    /**
     * The signature argument is itself looked up as a package name. Every signature of that
     * package must appear among packageName's signatures; otherwise SecurityException is thrown,
     * so this returns true or throws.
     */
    public static boolean isSignatureValid(PackageManager manager, String packageName, String signature) {
        ArrayList<String> targetSigArray = getSignatureArray(manager, signature);
        ArrayList<String> currentSigArray = getSignatureArray(manager, packageName);

        for (String nextSignature : targetSigArray) {
            if (!currentSigArray.contains(nextSignature)) {
                throw new SecurityException("Signature is invalid");
            }
        }

        return true;
    }

    /**
     * Returns each signing certificate as hex characters via Signature.toChars; unknown packages
     * become RuntimeException.
     */
    @SuppressWarnings("deprecation")
    public static ArrayList<String> getSignatureArray(PackageManager manager, String packageName) {
        try {
            PackageInfo pkg = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] arr = pkg.signatures;
            ArrayList<String> ret = new ArrayList<String>(arr.length);

            for (Signature nextSig : arr) {
                ret.add(new String(nextSig.toChars()));
            }

            return ret;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyAssetFile(Context context, String sourceFileName, File targetFile) {
        copyAssetFile(context.getApplicationContext().getAssets(), sourceFileName, targetFile);
    }

    /**
     * Copies an asset into targetFile, creating or truncating it. IOException is wrapped in
     * RuntimeException.
     */
    public static void copyAssetFile(AssetManager assetManager, String sourceFileName, File targetFile) {
        InputStream input = null;
        FileOutputStream output = null;

        try {
            input = assetManager.open(sourceFileName);
            output = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int read;

            while((read = input.read(buffer)) != -1){
                output.write(buffer, 0, read);
            }

            if (!targetFile.exists()) {
                throw new IOException("copyAssetFile(): Cannot copy file " +
                        targetFile.getAbsolutePath());
            }

            if (!targetFile.isFile()) {
                throw new IOException("copyAssetFile(): " + targetFile.getAbsolutePath() +
                        " is not a file");
            }
        }
        catch (IOException fileException) {
            throw new RuntimeException(fileException);
        }
        finally {
            closeSafely(output, input);
        }
    }

    /**
     * Logs the names of Intent FLAG_ constants whose bits are set in the intent's flags. Constants
     * sharing bits with a set flag are logged too.
     */
    public static void showFlags(Intent intent){
        try{
            Field[] fields = Intent.class.getDeclaredFields();

            for (Field field : fields){
                String name = field.getName();

                if (!name.startsWith("FLAG_")) {
                    continue;
                }

                int value = field.getInt(null);

                if ((value & intent.getFlags()) != 0) {
                    DebugLog("XOneAndroidFramework", "Flag name: " + name);
                }
            }
        }
        catch (Exception reflectionException) {
            reflectionException.printStackTrace();
        }
    }

    /**
     * One stack trace after another with a blank line between; an empty list gives "".
     */
    public static String getThrowableStackTrace(ArrayList<Throwable> handledErrors) {
        if (handledErrors == null || handledErrors.size() <= 0) {
            return "";
        }

        StringWriter writer = null;
        PrintWriter printWriter = null;

        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);

            for (Throwable t : handledErrors) {
                t.printStackTrace(printWriter);
                printWriter.append('\n');
            }

            return writer.toString();
        }
        finally {
            closeSafely(printWriter, writer);
        }
    }

    /**
     * Standard printStackTrace text, including causes.
     */
    public static String getThrowableStackTrace(Throwable handledError) {
        StringWriter writer = null;
        PrintWriter printWriter = null;

        try {
            writer = new StringWriter();
            printWriter = new PrintWriter(writer);

            handledError.printStackTrace(printWriter);
            return writer.toString();
        }
        finally {
            closeSafely(printWriter, writer);
        }
    }

    /**
     * Builds the trace by hand, starting with a newline. The header uses Class.toString, e.g.
     * "class java.io.IOException: msg", and frames look like "    at a.B.c(B.java:10)". Throwables
     * without frames contribute no lines.
     */
    public static String getThrowableFullStackTrace(Throwable handledError) {
        if (handledError == null) {
            return "";
        }

        StringWriter writer = new StringWriter();
        writer.write('\n');

        StackTraceElement[] stackTrace = handledError.getStackTrace();

        if (stackTrace != null && stackTrace.length > 0) {
            writer.write(handledError.getClass() + ": " + handledError.getMessage());
            writer.write('\n');

            for (StackTraceElement frame : stackTrace) {
                writer.write("    at " + frame.getClassName() + "." + frame.getMethodName() +
                        "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")");
                writer.write('\n');
            }
        }

        // Follows getCause down the chain and prefixes each level with "Caused by:".
        Throwable cause = handledError.getCause();

        while (cause != null) {
            stackTrace = cause.getStackTrace();

            if (stackTrace != null && stackTrace.length > 0) {
                writer.write("Caused by:");
                writer.write('\n');

                writer.write(cause.getClass() + ": " + cause.getMessage());
                writer.write('\n');

                for (StackTraceElement frame : stackTrace) {
                    writer.write("    at " + frame.getClassName() + "." + frame.getMethodName() +
                            "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")");
                    writer.write('\n');
                }
            }

            cause = cause.getCause();
        }

        return writer.toString();
    }

    public static void printFullStackTrace(Throwable handledError) {
        if (handledError == null) {
            return;
        }

        String fullStackTrace = getThrowableFullStackTrace(handledError);

        if (TextUtils.isEmpty(fullStackTrace)) {
            return;
        }

        System.err.print(fullStackTrace);
    }

    /**
     * IOException("x") gives "IOException(): x"; without a message only "IOException".
     */
    public static String getThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }

        String message = throwable.getClass().getSimpleName();

        if (TextUtils.isEmpty(throwable.getMessage())) {
            return message;
        }

        return message + "(): " + throwable.getMessage();
    }

    /**
     * Values come from Debug.MemoryInfo totals, which are in kilobytes. Before API 16 an "Error"
     * entry is returned instead.
     */
    public static JSONObject getProcessRamSize(Context context)
            throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return new JSONObject().put("Error", "Android version not supported");
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int pss = memoryInfo[0].getTotalPss();
        int priv = memoryInfo[0].getTotalPrivateDirty();
        int shared = memoryInfo[0].getTotalSharedDirty();

        return new JSONObject()
                    .put("PSS", pss)
                    .put("PRIV", priv)
                    .put("SHARED", shared);
    }

    public static JSONObject getProcessRamStack(Context context)
            throws JSONException {
        JSONObject result = new JSONObject();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return result.put("Error", "Android version not supported");
        }

        ActivityManager activityManager = getService(context, Context.ACTIVITY_SERVICE);
        // getMemoryClass is in megabytes, while the Runtime values below are in bytes.
        long maxHeap = activityManager.getMemoryClass();

        Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        int pss = memoryInfo[0].getTotalPss();
        int priv = memoryInfo[0].getTotalPrivateDirty();
        int shared = memoryInfo[0].getTotalSharedDirty();

        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long freeMemory = runtime.freeMemory();

        result.put("TOTAL", maxMemory);
        result.put("MAX", maxHeap);
        result.put("USED", usedMemory);
        result.put("FREE", freeMemory);

        return result;
    }

    /**
     * Appends a two-line table of MAX, USED and FREE to url. The first column is unpadded and the
     * others are right-aligned in 12 characters.
     */
    public static String formatMemoryResponse(Context context, String url)
            throws JSONException {
        JSONObject stackRam = getProcessRamStack(context);

        String result = url + "\r\n";

        String headers = String.format("%s%12s%12s", "MAX", "USED", "FREE");

        String values = String.format("%s%12s%12s",
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam,"MAX")),
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam, "USED")),
                android.text.format.Formatter.formatShortFileSize(context,
                        JsonUtils.SafeGetLong(stackRam, "FREE")));

        result += (headers + "\r\n");
        result += values;

        return result;
    }


	/**
	 * Same layout for PSS, PRIV and SHARED; missing values print "0".
	 */
	@NonNull
	public static String formatMemoryResponseSize(@NonNull Context context, String response) throws JSONException {
		JSONObject ramSize = Utils.getProcessRamSize(context);

		return response + "\r\n" + String.format("%s%12s%12s", "PSS", "PRIV", "SHARED") + "\r\n" + String.format("%s%12s%12s",
				JsonUtils.SafeGetString(ramSize, "PSS", "0"),
				JsonUtils.SafeGetString(ramSize, "PRIV", "0"),
				JsonUtils.SafeGetString(ramSize, "SHARED", "0"));
	}

	public static CharSequence SafeGetText(@Nullable TextView view) {
		return Utils.SafeGetText(view, null);
	}

	/**
	 * Null views, empty text and exceptions all yield defaultValue.
	 */
	public static CharSequence SafeGetText(@Nullable TextView view, CharSequence defaultValue) {
		if (view == null) return defaultValue;

		try {
			CharSequence text = view.getText();
			if (TextUtils.isEmpty(text)) return defaultValue;

			return text;
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Same as SafeGetText but converted to String.
	 */
	public static String SafeGetTextString(@Nullable TextView view, String defaultValue) {
		if (view == null) return defaultValue;

		try {
			CharSequence text = view.getText();
			if (TextUtils.isEmpty(text)) return defaultValue;

			return text.toString();
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Stores the flavor read by isDebuggable and isPlayStoreDeveloperVersion; call it before those
	 * checks.
	 */
	public static void setCompilationFlavor(String flavor) {
		sCompilationFlavor = flavor;
	}

	public static String getCompilationFlavor() {
		if (TextUtils.isEmpty(sCompilationFlavor)) return "";

		return sCompilationFlavor;
	}

	public static boolean isPlayStoreDeveloperVersion() {
		if (TextUtils.isEmpty(sCompilationFlavor)) return false;

		return sCompilationFlavor.equals("playStoreDeveloper");
	}

	/**
	 * Stores the build type read by isDebuggable().
	 */
	public static void setBuildType(String buildType) {
		sBuildType = buildType;
	}

	public static String getBuildType() {
		if (TextUtils.isEmpty(sBuildType)) return "";

		return sBuildType;
	}

    public static byte[] readFileToByteArray(@NonNull String path) throws IOException {
        return readFileToByteArray(new File(path), false);
    }

    public static byte[] readFileToByteArray(@NonNull File file) throws IOException {
        return readFileToByteArray(file, false);
    }

    /**
     * Reads a whole file, from O through Files.readAllBytes and otherwise with one read call into
     * a buffer of file.length() bytes. With trimming on, [0,0,5,6,0] becomes [5,6].
     */
    public static byte[] readFileToByteArray(@NonNull File file, boolean removeLeadingAndTrailingNullBytes) throws IOException {
        byte[] reply;

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            reply = Files.readAllBytes(file.toPath());
        }
        else
        {
            int length = (int) file.length();

            reply = new byte[length];
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);

                int readBytes = in.read(reply);
                if(readBytes == -1)
                    throw new IOException("EOF reached while trying to read the whole file");
            }
            finally {
                Utils.closeSafely(in);
            }
        }

        if(removeLeadingAndTrailingNullBytes) {
            //Find first non zero byte
            int fnzbPos = 0;
            int i;
            // fnzbPos stays 0 when every byte is zero.
            for (i = 0; i < reply.length; i++) {
                if (reply[i] != 0) {
                    fnzbPos = i;
                    break;
                }
            }

            //Get last non 0 byte
            for (i = reply.length - 1; i > 0; i--) {
                // The loop stops at index 1; for an all-zero array i ends at 0, so one zero byte
                // is kept, and an empty array gives an empty result.
                if (reply[i] != 0) {
                    break;
                }
            }

            // i + 1 makes the end exclusive so the last non-zero byte is included.
            return Utils.copyBufferRange(reply, fnzbPos, i + 1);
        }

        return reply;
    }

	/**
	 * All text readers default to UTF-8.
	 */
	public static StringBuilder readFile(@NonNull String filePath) throws IOException {
		return Utils.readFile(new File(filePath), "UTF-8");
	}

	/**
	 * Parses the whole file as one JSON array; malformed content throws JSONException.
	 */
	@NonNull
	public static JSONArray readJsonArrayFile(@NonNull File filePath) throws IOException, JSONException {
		return Utils.readJsonArrayFile(filePath, "UTF-8");
	}

	@NonNull
	public static JSONArray readJsonArrayFile(@NonNull File filePath, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(filePath, encoding);
		return new JSONArray(sb.toString());
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull InputStream inputStream) throws IOException, JSONException {
		return Utils.readJsonFile(inputStream, "UTF-8");
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull InputStream inputStream, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(inputStream, encoding);
		return new JSONObject(sb.toString());
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull File filePath) throws IOException, JSONException {
		return Utils.readJsonFile(filePath, "UTF-8");
	}

	@NonNull
	public static JSONObject readJsonFile(@NonNull File filePath, String encoding) throws IOException, JSONException {
		StringBuilder sb = Utils.readFile(filePath, encoding);
		return new JSONObject(sb.toString());
	}

	@NonNull
	public static StringBuilder readFile(@NonNull File filePath) throws IOException {
		return Utils.readFile(filePath, "UTF-8");
	}

	@NonNull
	public static StringBuilder readFile(@NonNull String filePath, String encoding) throws IOException {
		return Utils.readFile(new File(filePath), encoding);
	}

	/**
	 * readLine strips "\n" and "\r\n", and each line gets a single '\n', so line endings are
	 * normalised and the result ends with '\n' when the file has content.
	 */
	@NonNull
	public static StringBuilder readFile(@NonNull File filePath, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();

		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			inputStream = new FileInputStream(filePath);
			inputStreamReader = new InputStreamReader(inputStream, encoding);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line;
			while ( ( line = bufferedReader.readLine() ) != null ) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			Utils.closeSafely(bufferedReader, inputStreamReader, inputStream);
		}

		return sb;
	}

	/**
	 * Same line handling. The given stream is closed here, so the caller gives it up.
	 */
	@NonNull
	public static StringBuilder readFile(@NonNull InputStream inputStream, String encoding) throws IOException {
		StringBuilder sb = new StringBuilder();

		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			inputStreamReader = new InputStreamReader(inputStream, encoding);
			bufferedReader = new BufferedReader(inputStreamReader);

			String line;
			while ( ( line = bufferedReader.readLine() ) != null ) {
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			Utils.closeSafely(bufferedReader, inputStreamReader, inputStream);
		}

		return sb;
	}

	@NonNull
	public static String readInputStreamToString(@NonNull InputStream inputStream) throws IOException {
		return Utils.readInputStreamToString(inputStream, "UTF-8");
	}

	/**
	 * Sizes the buffer from available() and reads once, then closes the stream.
	 */
	@NonNull
	public static String readInputStreamToString(@NonNull InputStream inputStream, String encoding) throws IOException {
		try {
			// available() reports what can be read without blocking, which can be less than the
			// full content for some streams.
			int length = inputStream.available();
			byte[] bytes = new byte[length];
            int readBytes = inputStream.read(bytes);
            if(readBytes == -1)
                throw new IOException("EOF reached while trying to read the whole input stream");

			return new String(bytes, encoding);
		} finally {
            Utils.closeSafely(inputStream);
		}
	}

	@NonNull
	public static byte[] readInputStreamToByteArray(@NonNull InputStream inputStream) throws IOException {
        // Same single read as readInputStreamToString but leaves the stream open. Zero available
        // bytes give an empty array, since read into a zero-length buffer returns 0.
        int length = inputStream.available();
        byte[] bytes = new byte[length];
        int readBytes = inputStream.read(bytes);
        if(readBytes == -1)
            throw new IOException("EOF reached while trying to read the whole input stream");

        return bytes;
	}

    /**
     * Failures are printed instead of thrown.
     */
    public static void writeFileSafe(@NonNull byte[] data, @NonNull String filePath) {
        try {
            Utils.writeFile(data, new File(filePath));
        }
        catch (Exception eError) {
            eError.printStackTrace();
        }
    }

	public static void writeFile(@NonNull byte[] data, @NonNull String filePath) throws IOException {
		Utils.writeFile(data, new File(filePath));
	}

	public static void writeFile(@NonNull byte[] data, @NonNull File file) throws IOException {
		FileOutputStream fileOutputStream = null;

		try {
			// append false truncates any existing content.
			fileOutputStream = new FileOutputStream(file, false);
			fileOutputStream.write(data);
		} finally {
			Utils.closeSafely(fileOutputStream);
		}
	}

	public static void printCertificate(@NonNull Certificate cert) {
		// Casts to X509Certificate, so other certificate types fail with ClassCastException.
		printCertificate((X509Certificate)cert);
	}

	public static void printCertificate(@NonNull X509Certificate cert) {
		Utils.DebugLog("XOneAndroidFramework", "Version: " + cert.getVersion());
		// The serial number and the signature are printed as hexadecimal, the public key as
		// comma-separated signed byte values.
		Utils.DebugLog("XOneAndroidFramework", "Serial number: " + cert.getSerialNumber().toString(16));
		Utils.DebugLog("XOneAndroidFramework", "Subject DN: " + cert.getSubjectDN());
		Utils.DebugLog("XOneAndroidFramework", "Issuer DN: " + cert.getIssuerDN());
		Utils.DebugLog("XOneAndroidFramework", "Not before: " + cert.getNotBefore());
		Utils.DebugLog("XOneAndroidFramework", "Not after: " + cert.getNotAfter());
		Utils.DebugLog("XOneAndroidFramework", "Signature algorithm: " + cert.getSigAlgName());

		byte[] signature = cert.getSignature();

		if (signature != null) {
			Utils.DebugLog("XOneAndroidFramework", "Signature: " + new BigInteger(signature).toString(16));
		}

		@Nullable PublicKey publicKey = cert.getPublicKey();

		if (publicKey != null) {
			byte[] encodedPublicKey = publicKey.getEncoded();

			if (encodedPublicKey != null) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < encodedPublicKey.length; i++) {
					sb.append(encodedPublicKey[i]);
					if (i < encodedPublicKey.length - 1) {
						sb.append(',');
					}
				}
				Utils.DebugLog("XOneAndroidFramework", "Public key: " + sb);
			}
		}
	}

	/**
	 * Release errors, such as releasing a lock that is not held, are printed.
	 */
	public static void releaseWakeLockSafely(@Nullable PowerManager.WakeLock wakeLock) {
		if (wakeLock == null) return;

		try {
			wakeLock.release();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Rebuilds SmsMessage objects from the "pdus" extra of an SMS broadcast with one createFromPdu
	 * call per entry. A missing or empty extra gives an empty array.
	 */
	@NonNull
	public static SmsMessage[] getMessagesFromIntent(@NonNull Intent intent) {
		SmsMessage messages[];
		Object[] objs = IntentUtils.SafeGetSerializable(intent, "pdus", null);

		if (objs == null)
			return new SmsMessage[0];

		if (objs.length == 0)
			return new SmsMessage[0];

		byte[][] pduObjs = new byte[objs.length][];

		for (int i = 0; i < objs.length; i++) {
			// Each element must be a byte[]; anything else throws ClassCastException.
			pduObjs[i] = (byte[]) objs[i];
		}

		byte[][] pdus = new byte[pduObjs.length][];
		int pduCount = pdus.length;
		messages = new SmsMessage[pduCount];
		for (int i = 0; i < pduCount; i++) {
			pdus[i] = pduObjs[i];
			messages[i] = SmsMessage.createFromPdu(pdus[i]);
		}

		return messages;
	}

	/**
	 * True when the app's manifest meta-data sets "isXOneFramework". A missing meta-data bundle
	 * returns false at once; otherwise the result depends on whether the application class can be
	 * loaded by name.
	 */
	public static boolean isXOneLiveEmbedded(@Nullable Context context) throws PackageManager.NameNotFoundException {
		if (context != null) {
			context = context.getApplicationContext();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			if (appInfo != null) {
				final Bundle appMetaData = appInfo.metaData;

				if (appMetaData == null) return false;

				if (BundleUtils.SafeGetBoolean(appMetaData, "isXOneFramework", false)) return true;
			}
		}

		// Reached for a null context or when the flag is false.
		try {
			Class.forName("com.pelvera.android.framework.xoneApp");
		} catch (ClassNotFoundException ignore) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null instead of throwing for unknown packages.
	 */
	@Nullable
	public static PackageInfo getPackageInfo(@NonNull PackageManager packageManager, @NonNull String packagePath) {
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = packageManager.getPackageInfo(packagePath, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ignore) { }

		return pkgInfo;
	}

	/**
	 * Any non-ConnectivityManager result, null included, is reported as NullPointerException.
	 */
	@NonNull
	private static ConnectivityManager getConnectivityManager(@NonNull Context context) {
		Object managerObj = context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!(managerObj instanceof ConnectivityManager))
			throw new NullPointerException("Cannot obtain ConnectivityManager instance");

		return (ConnectivityManager)managerObj;
	}

	/**
	 * Rates the active network: WiFi, Ethernet and WiMAX are VERY_FAST, VPN is FAST, Bluetooth is
	 * SLOW, and mobile depends on the radio subtype. No network or a disconnected one gives SLOW.
	 */
	public static ConnectionQuality getConnectionQuality(@NonNull Context context) {
		ConnectionQuality cNetworkQuality;
		context = context.getApplicationContext();

		NetworkInfo activeNet = Utils.getConnectivityManager(context).getActiveNetworkInfo();

		if (activeNet == null)
			return ConnectionQuality.SLOW;

		if (!activeNet.isConnected())
			return ConnectionQuality.SLOW;

		int type = activeNet.getType();
		int subType = activeNet.getSubtype();

		if (type == ConnectivityManager.TYPE_WIFI)
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == ConnectivityManager.TYPE_ETHERNET)
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == ConnectivityManager.TYPE_WIMAX)
			cNetworkQuality = ConnectionQuality.VERY_FAST;
		else if (type == ConnectivityManager.TYPE_BLUETOOTH)
			cNetworkQuality = ConnectionQuality.SLOW;
		else if (type == ConnectivityManager.TYPE_VPN)
			cNetworkQuality = ConnectionQuality.FAST;
		else if (type == ConnectivityManager.TYPE_MOBILE) {
			// Subtype buckets: GPRS, EDGE and 1xRTT are SLOW; UMTS, EVDO_0, EVDO_A and HSPA are
			// FAST; CDMA and IDEN are VERY_SLOW; HSDPA, HSUPA, EVDO_B, LTE, EHRPD and HSPAP are
			// VERY_FAST; anything else is SLOW.
			switch (subType) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					cNetworkQuality = ConnectionQuality.SLOW;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_HSPA:
					cNetworkQuality = ConnectionQuality.FAST;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					cNetworkQuality = ConnectionQuality.VERY_SLOW;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					cNetworkQuality = ConnectionQuality.VERY_FAST;
					break;
				default:
					cNetworkQuality = ConnectionQuality.SLOW;
					break;
			}
		} else
			cNetworkQuality = ConnectionQuality.SLOW;

		return cNetworkQuality;
	}

	@NonNull
	public static String o(@NonNull CharSequence source) {
		String dest = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
		String orig = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
		char[] newsource = new char[source.length()];
		int found;

		for(int i = 0; i < source.length(); i++)
		{
			found = orig.indexOf(source.charAt(i));
			if (found != -1)
				newsource[i] = dest.charAt(found);
		}

		return new String(newsource);
	}

	/**
	 * Same substitution loop with the two tables' roles swapped.
	 */
	@NonNull
	public static String u(@NonNull CharSequence source) {
		String orig = "Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
		String dest = "aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
		char[] newsource = new char[source.length()];
		int found;

		for(int i = 0; i < source.length(); i++) {
			found = orig.indexOf(source.charAt(i));
			if (found != -1)
				newsource[i] = dest.charAt(found);
		}

		return new String(newsource);
	}

	/**
	 * Files under the app data folder and, from target 24, under external storage get a
	 * FileProvider content URI with authority "<package>.provider"; everything else gets a file
	 * URI. The provider must be declared with paths covering the file.
	 */
	@NonNull
	public static Uri getFileUri(@NonNull Context context, @NonNull File file) throws IOException {
		context = context.getApplicationContext();

		String filePath = file.getCanonicalPath();

		// Both sides are canonical paths so symlinked data folders still compare equal.
		String appDataPath = context.getFilesDir().getParentFile().getCanonicalPath();
		if (filePath.startsWith(appDataPath))
			return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);

		int targetSdkVersion = Utils.getTargetSdkVersion(context);

		// Apps targeting below 24 may still share file URIs.
		if (targetSdkVersion < Build.VERSION_CODES.N)
			return Uri.fromFile(file);

		File externalDirFile = Environment.getExternalStorageDirectory();

		if (externalDirFile == null)
			return Uri.fromFile(file);

		String externalStoragePath = externalDirFile.getCanonicalPath();

		if (!filePath.startsWith(externalStoragePath))
			return Uri.fromFile(file);

		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
	}

	/**
	 * Throws instead of guessing when the context or its application info is unavailable.
	 */
	public static int getTargetSdkVersion(@Nullable Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context argument cannot be null");

		context = context.getApplicationContext();
		if (context == null)
			throw new NullPointerException("Cannot obtain application context");

		ApplicationInfo applicationInfo = context.getApplicationInfo();
		if (applicationInfo == null)
			throw new NullPointerException("Cannot obtain application info");

		return applicationInfo.targetSdkVersion;
	}

	/*
	 * Uses ACTION_INSTALL_PACKAGE with a FileProvider uri when both the app target and the device
	 * are API 24+, otherwise ACTION_VIEW, falling back to a plain file uri if no activity handles it.
	 */
	public static void launchInstallationIntent(@NonNull Context context, @NonNull File file) throws IOException {
		int targetSdkVersion = Utils.getTargetSdkVersion(context);
		// FileProvider installs need both the app target and the device at 24 or higher.
		final boolean targetsOver23 = targetSdkVersion >= Build.VERSION_CODES.N;

		if (!targetsOver23 || (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N)) {
			try {
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Some devices get a plain file URI here; the rest get the getFileUri result.
				Uri fileUri = Utils.getApkUriForApkInstallerHack(context, file);

				installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");

				context.startActivity(installIntent);
			}
			catch (ActivityNotFoundException eError) {
				Utils.DebugLog("XOneAndroidFramework", "An ActivityNotFoundException happened while trying to install APK. Retrying without using the FileProvider uri.");

				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Before 24 the package installer may be unable to read private files, so the APK
				// is copied to external storage first; that needs WRITE_EXTERNAL_STORAGE.
				if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
					//Doesn't have WRITE_EXTERNAL_STORAGE permission
					if (!PermissionManager.isPermissionGrantedFullCheck(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))
						throw new SecurityException("External storage permission is needed to install APKs on API levels < 24");

					File auxFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

					Utils.copyFile(file, auxFile);

					installIntent.setDataAndType(Uri.fromFile(auxFile), "application/vnd.android.package-archive");
				}
				else
					installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");

				context.startActivity(installIntent);
			}
		}
		else
		{
            Uri fileUri = Utils.getFileUri(context, file);

			Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			install.setData(fileUri);
			install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The read grant lets the installer open the content URI.
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			context.startActivity(install);
		}
	}

	@NonNull
	private static Uri getApkUriForApkInstallerHack(@NonNull Context context, @NonNull File file) throws IOException {
		// Two specific manufacturer and model combinations, on API 22 and API 19, receive a plain
		// file URI.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) && Build.MANUFACTURER.equals("Itos Technology S.L.") && Build.MODEL.equals("IC-45G"))
			return Uri.fromFile(file);

		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && Build.MANUFACTURER.equals("IC-40") && Build.MODEL.equals("IC-40"))
			return Uri.fromFile(file);

		return Utils.getFileUri(context, file);
	}

	/**
	 * Runs the command, collects stdout and then stderr, and waits for the exit code. A non-zero
	 * exit code throws, so output is returned only on success.
	 */
	@NonNull
	public static StringBuilder runCommand(final @NonNull CharSequence command) throws IOException, InterruptedException {
		Process process = Runtime.getRuntime().exec(command.toString());
        StringBuilder output = getCommandOutputText(process);
        StringBuilder errorOutput = getCommandErrorText(process);
        final int errorCode = process.waitFor();
        if (errorCode != 0) {
            StringBuilder message = new StringBuilder();
            message.append("Command execution failed.\nCommand line: ");
            message.append(command);
            message.append("\nExit code: ");
            message.append(errorCode);
            // A nonzero exit code becomes a RuntimeException carrying the command line, the code
            // and any stderr text. Output is returned only on success.
            if (!TextUtils.isEmpty(errorOutput)) {
                message.append("\nError message: ");
                message.append(errorOutput);
            }
            throw new RuntimeException(message.toString());
        }

        return output;
    }

    /**
     * Closes the stream after reading it.
     */
    @NonNull
    private static StringBuilder getCommandOutputText(@NonNull Process process) throws IOException {
        InputStream inputStream = process.getInputStream();
        try {
            return getCommandText(inputStream);
        } finally {
            Utils.closeSafely(inputStream);
        }
    }

    @NonNull
    private static StringBuilder getCommandErrorText(@NonNull Process process) throws IOException {
        InputStream inputStream = process.getErrorStream();
        try {
            return getCommandText(inputStream);
        }
        finally {
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Lines are concatenated without separators: output "a\nb" becomes "ab".
     */
    @NonNull
    private static StringBuilder getCommandText(@Nullable InputStream inputStream) throws IOException {
        if (inputStream == null) return new StringBuilder();

        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        StringBuilder sb = null;

        try
        {
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);

            sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        finally
        {
            Utils.closeSafely(reader, inputStreamReader, inputStream);
        }

        return sb;
    }

	/**
	 * Watch detection needs API 20, where FEATURE_WATCH appears.
	 */
	public static boolean isWatchDevice(@NonNull Context context) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
			return false;

		context = context.getApplicationContext();
		PackageManager packageManager = context.getPackageManager();

		return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
	}

	public static boolean isRoundScreen(@NonNull Context context) {
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
			return false;

		context = context.getApplicationContext();
		Resources resources = context.getResources();

		// Read from a boolean resource, so the answer comes from the resource qualifiers the
		// system applies.
		return resources.getBoolean(R.bool.is_round_screen);
	}

    /**
     * Loads the bundled font through ResourcesCompat.
     */
    public static Typeface getDefaultTypeface(Context context) {
        return ResourcesCompat.getFont(context.getApplicationContext(), R.font.quicksand_book);
    }

    /**
     * Appends each char's hex code without padding: 'A' gives "41", '\n' gives "a" and '€' gives
     * "20ac", so the output is not fixed width.
     */
    public static String toHexString(String arg) {

        char[] charArray = arg.toCharArray();

        StringBuilder s = new StringBuilder();

        char[] chars = charArray;
        int count = charArray.length;

        for (int index = 0; index < count; ++index) {
            char ch = chars[index];
            s.append(Integer.toHexString(ch));
        }

        return s.toString();
    }

    /**
     * Two uppercase hex digits per byte: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String toHexString(byte[] buf) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bytes = buf;
        int count = buf.length;

        for (int index = 0; index < count; ++index) {
            byte b = bytes[index];
            int v = b & 255;
            sb.append(hexChars[v >>> 4]);
            sb.append(hexChars[v & 15]);
        }

        return sb.toString();
    }

    /**
     * Reads two hex digits per character: "4142" gives "AB". Odd lengths throw
     * StringIndexOutOfBoundsException.
     */
    public static String toAscii(String arg) {
        StringBuilder s = new StringBuilder("");

        for (int cnt = 0; cnt < arg.length(); cnt += 2) {
            char y = (char) Integer.parseInt(arg.substring(cnt, cnt + 2), 16);
            s.append(y);
        }

        return s.toString();
    }

    /**
     * "0AFF" gives {10, -1}; the length must be even.
     */
    public static byte[] toByteArrayFromHex(String arg) {
        int len = arg.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(arg.charAt(i), 16) << 4) + Character.digit(arg.charAt(i + 1), 16));
        }

        return data;
    }

    /**
     * Emits a Java array initializer body: {1, 2} gives "(byte) 0x01, (byte) 0x02". The trailing
     * separator is cut.
     */
    public static String toJavaHexArrayInitializer(byte[] buf) {
        char[] hexChars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder();
        byte[] bytes = buf;
        int count = buf.length;

        for (int index = 0; index < count; ++index) {
            byte b = bytes[index];
            int v = b & 255;
            sb.append("(byte) 0x");
            sb.append(hexChars[v >>> 4]);
            sb.append(hexChars[v & 15]);
            sb.append(", ");
        }

        String tmpStr = sb.toString();
        if (tmpStr.endsWith(", ")) {
            tmpStr = tmpStr.substring(0, tmpStr.lastIndexOf(", "));
        }

        return tmpStr;
    }

    /** @deprecated */
    @Deprecated
    static public boolean isPluginEmbedded(Context context, String packageName) {
	// Returns false when the package is installed and true when it is not.
	try {
	    if (context.getPackageManager().getPackageInfo(packageName, 0) != null) {
		return false;
	    }
	} catch (PackageManager.NameNotFoundException e) {
	}

	return true;
    }

    /** @deprecated */
    @Deprecated
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
	// Scales with a Matrix. The source is recycled only when the size changed, because an
	// unchanged size can return the same bitmap.
	int width = bitmap.getWidth();
	int height = bitmap.getHeight();

	Matrix matrix = new Matrix();
	matrix.postScale((float) newWidth / width, (float) newHeight / height);

	// "recreate" the new bitmap
	Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

	// Only recycle the source when the size changed
	boolean shouldRecycle = (width != newWidth || height != newHeight);
	if (shouldRecycle) {
	    recycleBitmapSafely(bitmap);
	}

	return scaledBitmap;
    }

    /**
     * A launcher category on the starting intent means the user opened the app from home.
     */
    public static boolean isLaunchedFromHome(Intent startIntent) {
	if (startIntent != null) {
	    if (startIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Starts the service when it is not running, or always on a manual launch from home. The
     * caller's source and the launch flag go along as extras, with the same foreground retry used
     * for the replicator.
     */
    public static boolean runLiveService(Context context, Class<?> targetCls, Intent startingIntent, String source) {

	boolean manualLaunch = isLaunchedFromHome(startingIntent);
	Context appContext = context.getApplicationContext();

	if (!isLiveServiceRunning(appContext, targetCls) || manualLaunch) {
	    Intent intent = new Intent(appContext, targetCls);
	    intent.putExtra("source", source);
	    intent.putExtra("manual_launch", manualLaunch);

	    try {
		ComponentName startService = appContext.startService(intent);
		return startService != null;
	    } catch (IllegalStateException e) {
		int appTargetSdkVersion = getTargetSdkVersion(appContext);
		if (appTargetSdkVersion >= android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
		    intent.putExtra("isForegroundService", true);
		    ComponentName startService = appContext.startForegroundService(intent);
		    return startService != null;
		} else {
		    throw e;
		}
	    }
	} else {
	    return false;
	}
    }

    /***
     * helper to run live service
     */
    public static boolean runLiveService(Context context, Class<?> targetCls, boolean manualLaunch, String source) {

	// Starts only when the service is not already running; manualLaunch is passed through as an
	// extra.
	Context appContext = context.getApplicationContext();

	if (!isLiveServiceRunning(appContext, targetCls)) {
	    Intent intent = new Intent(appContext, targetCls);
	    intent.putExtra("source", source);
	    intent.putExtra("manual_launch", manualLaunch);

	    try {
		ComponentName startService = appContext.startService(intent);
		return startService != null;
	    } catch (IllegalStateException e) {
		int appTargetSdkVersion = getTargetSdkVersion(appContext);
		if (appTargetSdkVersion >= android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
		    intent.putExtra("isForegroundService", true);
		    ComponentName startService = appContext.startForegroundService(intent);
		    return startService != null;
		} else {
		    throw e;
		}
	    }
	} else {
	    return false;
	}
    }

    /**
     * Starts the named class in another package by explicit component.
     */
    public static boolean runLiveService(Context context, String packageName, String targetCls, boolean manualLaunch, String source) {
        Context appContext = context.getApplicationContext();

        if (!isLiveServiceRunning(appContext, targetCls)) {
            Intent intent = new Intent();
            intent.setClassName(packageName, targetCls);
            intent.putExtra("source", source);
            intent.putExtra("manual_launch", manualLaunch);

               try {
                ComponentName startService = appContext.startService(intent);
                return startService != null;
            } catch (IllegalStateException e) {
                int appTargetSdkVersion = getTargetSdkVersion(appContext);
                if (appTargetSdkVersion >= android.os.Build.VERSION_CODES.O && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    DebugLog("XOneAndroidFramework", "runLiveService(): Catched an IllegalStateException while starting live cyle, targetSdkVersion >= 26 and Android >= 8.X, retrying as a foreground service");
                    intent.putExtra("isForegroundService", true);
                    ComponentName startService = appContext.startForegroundService(intent);
                    return startService != null;
                } else {
                    throw e;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Matches by class name within this app's own package.
     */
    private static boolean isLiveServiceRunning(Context appContext, Class<?> targetCls) {
	return isLiveServiceRunning(appContext, targetCls.getName());
    }

    private static boolean isLiveServiceRunning(Context context, String targetCls) {
	Context appContext = context.getApplicationContext();
	final ActivityManager activityManager = getActivityManager(appContext);
	final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
	int max_size = services.size();

	for (int index = 0; index < max_size; index++) {
	    ActivityManager.RunningServiceInfo runningServiceInfo = services.get(index);
	    // Both the package and the class must match.
	    if (appContext.getPackageName().equals(runningServiceInfo.service.getPackageName()) && targetCls.equals(runningServiceInfo.service.getClassName())) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Throws NullPointerException instead of returning null.
     */
    public static ActivityManager getActivityManager(Context context) {
	final ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	if (activityManager == null) {
	    throw new NullPointerException("Cannot obtain ActivityManager service");
	} else {
	    return activityManager;
	}
    }

    /**
     * Opens a readable database, explains the query, then closes the database.
     */
    public static String explainQueryPlan(SQLiteOpenHelper dbHelper, CharSequence sql) {
	if (TextUtils.isEmpty(sql)) {
	    return "";
	}

	final SQLiteDatabase openDatabase = dbHelper.getReadableDatabase();

	try {
	    return explainQueryPlan(openDatabase, sql);
	} finally {
	    closeSQLiteDatabaseSafely(openDatabase);
	}
    }

    /**
     * Builds "SELECT cols FROM table WHERE ..." and splices whereArgs in as written, without
     * quoting: "a=? AND b=?" with ["1","x"] gives "a=1 AND b=x". String values must carry their
     * own quotes.
     */
    public static String explainQueryPlan(SQLiteDatabase db, String table, String[] columns, String where, String[] whereArgs) {
	StringBuilder sb = new StringBuilder();
	sb.append("SELECT ");
	for (int i = 0; i < columns.length; i++) {
	    sb.append(columns[i]);
	    if (i < columns.length - 1) {
		sb.append(',');
	    }
	}
	sb.append(" FROM ").append(table);

	for (String a : whereArgs) {
	    where = where.replaceFirst("\\?", a);
	}

	sb.append(" WHERE ").append(where);

	return explainQueryPlan(db, sb);
    }

    /**
     * Returns the "detail" column of every EXPLAIN QUERY PLAN row, one per line, or "" when there
     * are no rows.
     */
    public static String explainQueryPlan(SQLiteDatabase db, CharSequence sql) {
	if (TextUtils.isEmpty(sql)) {
	    return "";
	}

	Cursor cursor = null;

	try {
	    cursor = db.rawQuery("EXPLAIN QUERY PLAN " + sql, null);
	    if (cursor.moveToFirst()) {
		StringBuilder sb = new StringBuilder();
		int i = cursor.getColumnIndex("detail");
		do {
		    String s = cursor.getString(i);
		    sb = sb.append(s == null ? "" : s).append('\n');
		} while (cursor.moveToNext());

		return sb.toString();
	    }

	    return "";
	} finally {
	    closeCursorSafely(cursor);
	}
    }

    /**
     * Maps the whole file read-only. The mapping stays valid after the channel and file are closed
     * below, so the caller just keeps the buffer.
     */
    public static MappedByteBuffer toMappedByteBuffer(File file) {
	if (file == null) {
	    throw new IllegalArgumentException("File parameter cannot be null");
	} else if (!file.exists()) {
	    throw new IllegalArgumentException("File " + file.getAbsolutePath() + " does not exist");
	} else if (!file.isFile()) {
	    throw new IllegalArgumentException("Path " + file.getAbsolutePath() + " is not a file");
	} else {
	    Closeable fileHandler = null;
	    Closeable fileChannel = null;
	    try {
		fileHandler = new RandomAccessFile(file, "r");
		fileChannel = ((RandomAccessFile) fileHandler).getChannel();
		return ((FileChannel) fileChannel).map(FileChannel.MapMode.READ_ONLY, 0L, ((FileChannel) fileChannel).size());
	    } catch (Exception e) {
		// Open and map failures are rethrown unchecked.
		throw ExceptionUtils.throwUnchecked(e);
	    } finally {
		closeSafely(fileChannel, fileHandler);
	    }
	}
    }

    /**
     * Almacena en el archivo lastexecuted.ini el appname que se esta leyendo en esta
     * instancia
     *
     * @throws java.io.IOException
     */
    public static void setLastAppExecutedField(Context context, String value, String key) throws IOException {
	// Creates lastexecuted.ini in the files folder if needed, sets one key and saves the file.
	Context appContext = context.getApplicationContext();
	File f = new File(appContext.getFilesDir(), "lastexecuted.ini");

	if (!f.exists() && !f.createNewFile()) {
	    throw new IOException("Cannot create file " + f.getAbsolutePath());
	}

	IniFileHandler ini = new IniFileHandler(f);
	ini.setValue(key, value);
	ini.save(f);
    }

    /**
     * Returns name as default when the file is missing or the key is empty.
     */
    public static String getLastAppExecutedField(Context context, String key, String name) throws IOException {
	Context appContext = context.getApplicationContext();
	File f = new File(appContext.getFilesDir(), "lastexecuted.ini");
	if (!f.exists()) {
	    return name;
	}

	IniFileHandler ini = new IniFileHandler(f);
	String value = ini.getValue(key);
	if (TextUtils.isEmpty(value)) {
	    value = name;
	}
	return value;
    }

    /**
     * Key "appname" matches LAST_EXECUTED_APP_FIELD_NAME.
     */
    public static String getLastExecutedAppName(Context context) throws IOException {
	return getLastAppExecutedField(context, "appname", "");
    }

    /**
     * Targets and devices at Q or higher use the cache dir; otherwise a fixed subfolder of
     * external storage is created on demand. canWrite only changes the error message.
     */
    public static File getTempFolder(Context context) throws IOException {
        Context appContext = context.getApplicationContext();
        int appTargetSdkVersion = getTargetSdkVersion(appContext);
        File tmpDirFile;
        if(appTargetSdkVersion >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tmpDirFile = appContext.getCacheDir();
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            tmpDirFile = new File(sdcard, "xone/tmpfolder");
            if (!tmpDirFile.exists() && !tmpDirFile.mkdirs()) {
                if (tmpDirFile.canWrite()) {
                    throw new IOException("Cannot create directory " + tmpDirFile.getAbsolutePath());
                } else {
                    throw new IOException("Cannot create directory " + tmpDirFile.getAbsolutePath() + ", write permission for this folder is not granted");
                }
            }
        }
        return tmpDirFile;
    }

    /**
     * Returns to - from bytes starting at from, padding with zeros past the end of buf: length 3
     * with from 1 and to 5 gives 4 bytes, the last two zero.
     */
    public static byte[] copyBufferRange(byte[] buf, int from, int to) {
	int rangeSize = to - from;
	if (rangeSize < 0)
	    throw new IllegalArgumentException(from + " > " + to);
	byte[] range = new byte[rangeSize];
	System.arraycopy(buf, from, range, 0, Math.min(buf.length - from, rangeSize));
	return range;
    }

    /**
     * Reads the "License" key from license.ini in each app folder of the data directory and skips
     * empty values; the folder rule is the same as isXoneAppFolder.
     */
    public static ArrayList<String> getAllInstalledLicenseNumbers(Context context) throws IOException {
	Context appContext = context.getApplicationContext();
	final PackageManager pm = appContext.getPackageManager();

	ApplicationInfo ai;
	try {
	    ai = pm.getApplicationInfo(appContext.getPackageName(), 0);
	} catch (final PackageManager.NameNotFoundException e) {
	    throw ExceptionUtils.throwUnchecked(e);
	}

	final File dataDir = new File(ai.dataDir);

	final File[] datadirFiles = dataDir.listFiles(new FileFilter() {
	    public boolean accept(File path) {
		if (path == null) {
		    return false;
		} else if (!path.exists() || !path.isDirectory()) {
		    return false;
		} else {
		    String fileName = path.getName();
		    if (TextUtils.isEmpty(fileName)) {
			return false;
		    } else if (!fileName.startsWith("app_")) {
			return false;
		    } else {
			final File licensedFile = new File(path, "/license.ini");
			return licensedFile.exists() && licensedFile.isFile();
		    }
		}
	    }
	});

	if (datadirFiles == null || datadirFiles.length <= 0) {
	    return new ArrayList<String>();
	} else {
	    final ArrayList<String> licenses = new ArrayList<String>();

	    for (final File licenseFolder : datadirFiles) {
		if (licenseFolder == null) {
		    continue;
		}

		final File licensedFile = new File(licenseFolder, "license.ini");
		final String licenseNumber = new IniFileHandler(licensedFile).getValue("License");
		if (!TextUtils.isEmpty(licenseNumber)) {
		    licenses.add(licenseNumber);
		}
	    }

	    return licenses;
	}
    }

    /**
     * "<manufacturer> <model or device> <product> Display:<width>X<height>", wrapped in double
     * quotes when brackets is set.
     */
    public static String getReplicaInventaryDeviceInfo(Context context, boolean brackets) {
	Resources appResources = context.getApplicationContext().getResources();
	final DisplayMetrics dm = appResources.getDisplayMetrics();

	final StringBuilder b = new StringBuilder();
	if (brackets) {
	    b.append('"');
	}
	b.append(Build.MANUFACTURER).append(" ");
	if (!TextUtils.isEmpty(Build.MODEL)) {
	    b.append(Build.MODEL);
	} else if (!TextUtils.isEmpty(Build.DEVICE)) {
	    b.append(Build.DEVICE);
	}
	b.append(" ");
	b.append(Build.PRODUCT);

	b.append(" Display:").append(dm.widthPixels).append("X").append(dm.heightPixels);

	if (brackets) {
	    b.append('"');
	}

	return b.toString();
    }

    /**
     * castea x al tipo de corchete de la derecha, si es nulo devuelve un valor
     * especificado
     */
    public static <T> T SafeGetValue(Object[] array, int index, T defaultValue) {
	// Null or empty arrays and negative or out-of-range indexes yield defaultValue.
	if (array == null || array.length <= 0 || index < 0) {
	    return defaultValue;
	}

	if (array.length <= index) {
	    return defaultValue;
	}

	try {
	    return (T) array[index];
	} catch (ClassCastException e) {
	}

	return defaultValue;
    }

    /**
     * Returns null when the device lacks the bluetooth_le feature or when getting the adapter
     * throws.
     */
    public static BluetoothAdapter getNewBluetoothAdapterSafe(Context context) {
	try {
	    Context appContext = context.getApplicationContext();
	    PackageManager pm = appContext.getPackageManager();
	    if (!pm.hasSystemFeature("android.hardware.bluetooth_le")) {
		return null;
	    } else {
		return getNewBluetoothAdapter();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * BluetoothAdapter.getDefaultAdapter is called on the UI thread, waiting for it when needed; a
     * null adapter throws UnsupportedOperationException.
     */
    public static BluetoothAdapter getNewBluetoothAdapter() {
        BluetoothAdapter adapter;
        if (isUiThread()) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            try {
                adapter = runOnUiThreadAndWait(new GetBluetoothAdapterRunnable());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        if (adapter == null) {
            throw new UnsupportedOperationException("Bluetooth adapter not found");
        } else {
            return adapter;
        }
    }

    /**
     * Created on first use. It is bound to the main Looper, so posts run on the UI thread from any
     * caller.
     */
    private static Handler getUiHandler() {
	if (uiHandler == null) {
	    uiHandler = new Handler(Looper.getMainLooper());
	}

	return uiHandler;
    }

    /**
     * Logs the message when present, then the current call stack captured by a throwaway
     * StackTraceException.
     */
    public static void DebugLogStackTrace(CharSequence tag, CharSequence message) {
        if (!TextUtils.isEmpty(message)) {
            DebugLog(tag, message);
        }
        DebugLog(tag, getThrowableFullStackTrace(new StackTraceException()));
    }

    public static void DebugLogStackTrace(CharSequence message) {
        DebugLogStackTrace 	("XOneAndroidFramework", null);
    }

    /**
     * Exists only to capture a stack trace; it is created, never thrown.
     */
    static class StackTraceException extends Throwable {
    }

    /**
     * Returns "Class.method:line" for frame 4 of the current thread's stack, or a marker when the
     * stack is shorter.
     */
    public static String getMethodCaller() {
	final StackTraceElement[] callers = Thread.currentThread().getStackTrace();
	// 0 : this method
	// 1 : caller of this method
	// 2 : caller of caller
	// 3 : helper method to report
	// 4 : real source of call
	// 5 : from call
	final int expected_caller = 4; 
	if (expected_caller >= callers.length) {
	    return "<bottom of call stack>";
	}

	StackTraceElement caller = callers[expected_caller];
	return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    /**
     * Calls Debug.countInstancesOfClass reflectively; 0 when the method is unavailable or returns
     * a non-number.
     */
    public static long getInstanceCount(Class<?> classToCount) {
	final Method countInstancesOfClassMethod = WrapReflection.SafeGetMethod(Debug.class, "countInstancesOfClass", Class.class);
	if (countInstancesOfClassMethod == null) {
	    return 0;
	} else {
	    final Object result = WrapReflection.SafeStaticInvoke(countInstancesOfClassMethod, classToCount);
	    if (!(result instanceof Number)) {
        	return 0L;
	    }
	    return ((Number) result).longValue();
	}
    }

    /**
     * Intune MAM is considered present when its MAMComponents class can be loaded.
     */
    public static boolean isIntuneCompilation() {
        @SuppressLint("VisibleForTests") final Class<?> managedClass = WrapReflection.SafeGetClass("com.microsoft.intune.mam.client.app.MAMComponents");
        return managedClass != null;
    }

    /**
     * Returns the primary MAM user, or "" without Intune, user info or a primary user.
     */
    public static String getIntuneId() {
        if (!isIntuneCompilation()) {
            return "";

        } else {
            @SuppressLint("VisibleForTests") MAMUserInfo identityMgr =
                    MAMComponents.get(MAMUserInfo.class);
            if (identityMgr == null) {
                return "";
            }
            final String primaryUser = identityMgr.getPrimaryUser();
            if (primaryUser == null) {
                return "";
            }
            return primaryUser;
        }
    }

    /**
     * Reads the PIN requirement from the MAM policy for the app context.
     */
    public static boolean isIntunePinRequired(Context context) {
        if (!isIntuneCompilation()) {
            return false;
        }
        return MAMPolicyManager.getPolicy(context.getApplicationContext()).getIsPinRequired();
    }

    /**
     * A null buffer gives "".
     */
    public static String getIso88591String(ByteArrayBuffer buffer) {
	if (buffer == null) {
	    return "";
	}
	return getIso88591String(buffer.toByteArray());
    }

    /**
     * Decodes the given byte array into a string using the "ISO-8859-1" charset.
     *
     * @param bytes the given byte array.
     * @return the decoded string.
     */
    private static String getIso88591String(byte[] bytes) {
	// ISO-8859-1 maps each byte to the char with the same value, so decoding does not fail.
	if (bytes == null) {
	    return "";
	}
	try {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
		return new String(bytes, StandardCharsets.ISO_8859_1);
	    } else {
		return new String(bytes, "ISO-8859-1");
	    }
	} catch (UnsupportedEncodingException e) {
	    throw ExceptionUtils.throwUnchecked(e);
	}
    }

    /**
     * Returns the "http.agent" system property, or "Java" followed by the Java version when it is empty.
     */
    public static String getDefaultHttpUserAgent() {
	final String httpAgent = System.getProperty("http.agent");
	if (!TextUtils.isEmpty(httpAgent)) {
	    return httpAgent;
	} else {
	    return "Java" + System.getProperty("java.version");
	}
    }

    /**
     * Logs the current stack under TAG_FRAMEWORK with no message.
     */
    public static void DebugLogStackTrace() {
	DebugLogStackTrace("XOneAndroidFramework", null);
    }

    public enum ScriptLanguage {
	JAVASCRIPT, VBSCRIPT
    };

    /**
     * True when any mask bit is set in value: value 2 with mask 6 gives true.
     */
    public static boolean checkMask( int value, int mask ) {
        return (value & mask) > 0;
    }

    /**
     * Scales positive values by a percentage: (200, 150) gives 300; zero and negatives are
     * returned unchanged.
     */
    public static int getZoom( int lParam, int intZoom ) {
        if( lParam > 0 ) {
            return (int) (lParam * (intZoom / 100.0f));
        } else {
            return lParam;
        }

    }

    /**
     * True only when every bit of flagBit is set: value 2 with flag 6 gives false, unlike
     * checkMask.
     */
    public static boolean hasFlag(int n, int flagBit) {
        return (n & flagBit) == flagBit;
    }

    /**
     * Returns false without checking anything.
     */
    public static boolean isTaskKillerInstalled(Context context) {
        return false;
    }
}
