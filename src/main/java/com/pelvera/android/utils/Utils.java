package com.pelvera.android.utils;

/**
 * Shared constants: file and folder names, attribute keys, intent extras, and numeric ids for
 * messages, requests, dialogs and menu bits. Every field is a compile-time constant, so javac
 * copies its value into each class that reads it. After changing a value, rebuild every class that
 * uses it, or that class keeps the old value.
 */
public class Utils {

    /**
     * The path selector codes 1, 3, 4 and 5 are distinct. A new code must not reuse any of them.
     */
    public static final int FILES_PATH = 1;
    /**
     * Unlike the other folder names, this one ends in "/", so a file name can be appended with no
     * separator. The cache names have no slash at either end.
     */
    public static final String DEFAUT_FILES_PATH = "files/";
    public static final String CACHE_DIRECTORY = "cache";
    /**
     * Resolves to "cache/media", a relative path under the same base as CACHE_DIRECTORY.
     */
    public static final String CACHE_MEDIA_DIRECTORY = CACHE_DIRECTORY + "/media";

    public static final int BD_PATH = 4;
    public static final String BD_PATH_NAME = "bd";
    public static final int CERTIFICATES_PATH = 5;
    public static final String CERTIFICATES_PATH_NAME = "certificates";

    public static final int FONTS_PATH = 3;
    public static final String FONTS_PATH_NAME = "fonts";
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
     * "mappings.xne"; MAPPINGS_FILEV1 is "mappings.xml". Both are built from the EXT constants
     * above, so changing an extension also renames the file.
     */
    public static final String MAPPINGS_FILEV2 = "mappings" + MAPPINGS_EXTV2;
    public static final String MAPPINGS_FILEV1 = "mappings" + MAPPINGS_EXTV1;

    public static final int ITEM_CLICK = 300;
    public static final int ADD_GRIDVIEW_ITEM = 304;
    public static final int LOAD_APPWIZARD = 305;
    public static final int DATALIST_FINISH_POPULATE_DATA = 405;
    /**
     * DATALIST_FINISH_POPULATE_DATA and this constant both equal 405. Code comparing a message
     * code cannot tell them apart, and a switch cannot have a case for each, since Java rejects
     * duplicate case labels.
     */
    public static final int DATALIST_UPDATE_FOOTER = 405;

    /**
     * Powers of two, so both can be held in one int: 1 | 2 = 3.
     */
    public static final int ALLOW_EDIT = 1;
    public static final int ALLOW_VIEW = 2;

    /**
     * Message codes 1000 to 1017 sit apart from the codes in the 300s, 400s and 700s and from the
     * 2000s dialog ids. A new code should avoid every value already in use.
     */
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
    /**
     * These custom result codes start at 10. Activity.RESULT_OK is -1 and RESULT_CANCELED is 0, so
     * they never collide with those. Keep new ones positive.
     */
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
     * The key is "outtransition_duration"; INTRANSITION_DURATION is likewise
     * "intransition_duration".
     */
    public static final String OUTTRANSITION_DURATION = OUTTRANSITION + "_duration";
    public static final String INTRANSITION = "intransition";
    public static final String INTRANSITION_DURATION = INTRANSITION + "_duration";
    public static final String APP = "app";
    public static final String APP_NAME = "appname";

    /**
     * These numeric flags are kept as strings. Compare them with equals, not ==, and note that "1"
     * does not equal "+1" or "01".
     */
    public static final String POSITIVE_VALUE = "1";
    public static final String NEGATIVE_VALUE = "-1";
    public static final String FALSE_VALUE = "false";
    public static final String DATE_SEPARATOR = "/";
    public static final String HOUR_SEPARATOR = ":";
    /**
     * This is an escaped dot for use as a regular expression in split or replaceAll, where a bare
     * "." would match any character. As plain text it is two characters, a backslash and a dot, so
     * it cannot be concatenated in as a separator.
     */
    public static final String DANISH_HOUR_SEPARATOR = "\\.";

    /**
     * ALPHANUMERIC below has 36 characters. Indexes 0 to 9 give the digits and 10 to 35 give the
     * letters A to Z.
     */
    private static final String ALPHABETIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ALPHANUMERIC = "0123456789" + ALPHABETIC;

    public static final String HOSTNAME = "HostName";
    public static final String HOSTNAME2 = HOSTNAME + "2";
    public static final String ORIENTATION_RIGHT = "right";
    public static final String ORIENTATION_LEFT = "left";
    public static final String ORIENTATION_TOP = "top";
    public static final String ORIENTATION_BOTTOM = "bottom";

    /**
     * These use the same literals as ORIENTATION_RIGHT, LEFT, TOP and BOTTOM, so either set
     * matches the other under equals.
     */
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
     * Six hex digits: Android's Color.parseColor reads this as fully opaque, the same colour as
     * COLOR_BLACK_NOTRANSPARENT.
     */
    public static final String COLOR_BLACK = "#000000";
    /**
     * Eight digits are read as #AARRGGBB: alpha FF, red 00, green 00, blue FF.
     */
    public static final String COLOR_BLUE = "#FF0000FF";
    public static final String COLOR_BLACK_NOTRANSPARENT = "#FF000000";
    /**
     * Alpha 00 makes it fully transparent whatever the RGB part holds.
     */
    public static final String COLOR_TRANSPARENT = "#00000000";

    private static final String DPC_DATA_PROVIDER_AUTHORITY = "com.pelvera.dpc.dataprovider";

    /**
     * "dp" also ends with "p". When parsing a size such as "10dp" by suffix, test for "dp" before
     * "p", or "10d" is taken as the number.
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

    /**
     * This key has a capital L, while INI_ATTR_LICENSE is lower case. String.equals is case
     * sensitive, so the two keys do not match each other.
     */
    public static final String LICENSE_FIELD_NAME = "License";

    /**
     * Same text as APP_NAME, "appname".
     */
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
    /**
     * A single space: isEmpty() returns false for it, unlike EMPTY_STRING.
     */
    public static final String EMPTY_STRING_WITH_SPACE = " ";

    public static final String MACRO_TAG = "##";
    /**
     * Resolves to "##DEFAULT##". The same "##" wraps the tag prefixes and MAIN_MENU_PARENT_ITEM.
     */
    public static final String MACRO_DEFAULT = MACRO_TAG + "DEFAULT" + MACRO_TAG;

    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
    /**
     * A semicolon-separated list of four patterns, each "*." followed by a lower-case extension.
     */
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
     * Each menu entry is a single bit so entries combine with |; for example, ADD | DELETE = 5.
     * Keep new values powers of two.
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
     * 0x5f is 95 = 64 + 16 + 8 + 4 + 2 + 1, which is ADD, EDIT, DELETE, EXIT, FILTRAR and SAVE.
     * SORT, REFRESH and VIEW fall outside it, and no constant holds bit 32.
     */
    public static final int MENU_MASK_HASCOLLMENU = 0x0000005f;
    /**
     * All 24 low bits are set, so every MENU_MASK bit above fits inside it. A new bit must stay
     * below 0x01000000 to be covered.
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
     * HOUR, MINUTE and MILLISECOND take 0, 1 and 3; the value 2 is not assigned here.
     */
    public static final int HOUR = 0;
    public static final int MINUTE = 1;
    public static final int MILLISECOND = 3;

    public static final String HIDE_SCROLLBAR = "hide-scrollbar";

    /**
     * These are bit flags as well: edit and list visible together is 1 | 2 = 3. Test a flag with
     * (mask & flag) != 0.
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

    /**
     * A fully qualified broadcast action. Receivers match the string exactly, so the sender and
     * the filter must use this same constant.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";

    public static final int DATE_DIALOG_ID = 2000;

    public static final int DEFAULT_BUTTON_HEIGHT = 60;
    /**
     * Notification channel ids. From Android 8 on, an app cannot change the importance of a
     * channel it has already created. A new id makes a new channel and leaves the old one on the
     * device. Keep these two distinct.
     */
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_LOW_PRIORITY = "XOneAndroidFrameworkLowPriority";
    public static final String NOTIFICATION_CHANNEL_FRAMEWORK_HIGH_PRIORITY = "XOneAndroidFrameworkHighPriority";

    // Magic header of a gzip stream
    private static final int GZIP_MAGIC_HEADER = 0x8b1f;

    public static final String BUILD_TYPE_DEBUG = "debug";

    public static final String BUILD_TYPE_RELEASE = "release";

    private static final String PLAY_STORE_DEVELOPER_FLAVOR = "playStoreDeveloper";

    public static final String ACTION_SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING = "com.pelvera.live.SET_FRAMEWORK_LOCKED_BY_SECURE_PROVISIONING";
}
