package com.pelvera.android.utils;

/**
 * Holds only static final String and int literals, so each one is a compile-time constant that
 * javac copies into every class that reads it. Changing a value here needs a rebuild of all those
 * classes too; a class that is not rebuilt keeps the old text or number.
 */
public class Utils {
	/*
	 * Tipos de definiciones en el runtime
	 * */

	public static final String PROP_ATTR_DISABLE_COPY_PASTE = "disable-copy-paste";

	/**
	 * "refresh-prop" and "refresh-owner" are separate keys from PROP_ATTR_REFRESH ("refresh"),
	 * which is a prefix of both.
	 */
	public static final String PROP_ATTR_REFRESH_PROP = "refresh-prop";
    public static final String PROP_ATTR_REFRESH_OWNER = "refresh-owner";

	/**
	 * "border" is a prefix of every other border key here, including the four corner-radius keys
	 * and the side keys below. Keys are told apart only by exact text.
	 */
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
	
	/**
	 * The "text-" variants are distinct keys from their plain counterparts ("bgcolor",
	 * "forecolor"). Setting one leaves the other's key untouched.
	 */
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
	/**
	 * The text stored here does not always follow the constant name: CONTENTSRC holds "src",
	 * CONTENTNAME holds "contents", IMAGENBK holds "imgbk" and LOWERCASE holds "lower". Searches
	 * for where a key is used should go by the text.
	 */
	public static final String PROP_ATTR_CONTENTSRC = "src";
	public static final String PROP_ATTR_CONTENTNAME = "contents";
	public static final String PROP_ATTR_OPER = "oper";
	public static final String PROP_ATTR_VALUE = "value";
	public static final String PROP_ATTR_READONLY = "readonly";
	public static final String PROP_ATTR_ICON_ORIENTATION = "icon-orientation";
	/**
	 * "horizontal" and "vertical" are stored as values, not key names. They are compared with what
	 * a key such as PROP_ATTR_ICON_ORIENTATION or PROP_ATTR_ORIENTATION returns.
	 */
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
	/**
	 * "imgsel" and "img-sel" differ only by the hyphen and are two separate keys. A lookup by one
	 * never returns a value stored under the other, so both spellings are kept as constants.
	 */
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
	/**
	 * These three texts are values rather than keys. Like the others, they only match when the
	 * text is identical.
	 */
	public static final String PROP_ATTR_VALUE_ROUNDED_SLIDER = "rounded-slider";
	public static final String PROP_ATTR_VALUE_SLIDER = "slider";
	public static final String PROP_ATTR_VALUE_RATING_BAR = "rating-bar";
	public static final String PROP_ATTR_IMG_TOOLBAR_REFRESH = "img-toolbar-refresh";
	public static final String PROP_ATTR_IMG_TOOLBAR_NEW = "img-toolbar-new";
	public static final String PROP_ATTR_REFRESH = "refresh";
	public static final String PROP_ATTR_FIXED_LINES = "fixed-lines";
	public static final String PROP_ATTR_ORIENTATION = "orientation";	
	public static final String PROP_ATTR_EMBED = "embed";
	/**
	 * These two values keep mixed case, unlike the lower-case keys around them. A case-sensitive
	 * comparison needs this exact casing.
	 */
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
	 * "prop" is a different string from every PROP_ATTR_* key and from every PROP_TYPE_* code.
	 */
	public static final String PROP_NAME = "prop";
	/**
	 * Type codes are short strings that overlap as prefixes: "T" starts "TN", "TT", "TL" and
	 * "THTML", and "B" starts "BT". Only a whole-string comparison keeps them apart; a startsWith
	 * or a one-letter test on "T" would also catch the other four.
	 */
	public static final String PROP_TYPE_BUTTON = "B";
	public static final String PROP_TYPE_TEXT = "T";
	public static final String PROP_TYPE_DATETIME = "DT";
	public static final String PROP_TYPE_PASSWORD = "X";
    public static final String PROP_TYPE_THTML = "THTML";
	/**
	 * "N" is a prefix of "N2" to "N6", and the six are separate codes. A new digit variant needs
	 * its own constant, and code that accepts any of them must list each one.
	 */
	public static final String PROP_TYPE_NUMERIC = "N";
	public static final String PROP_TYPE_NUMERIC2 = "N2";
	public static final String PROP_TYPE_NUMERIC3 = "N3";
	public static final String PROP_TYPE_NUMERIC4 = "N4";
	public static final String PROP_TYPE_NUMERIC5 = "N5";
	public static final String PROP_TYPE_NUMERIC6 = "N6";

	/**
	 * "TN" to "TN6" mirror the "N" family with a leading "T". They are distinct from both the "N"
	 * codes and from PROP_TYPE_TEXT, so a check for "N" or "T" alone matches none of them by
	 * equals.
	 */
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
	 * CONTENTLINES and LABELWIDTH both happen to be 10 but are separate constants. Either can
	 * change without affecting the other.
	 */
	public static final int PROP_DEFAULT_FIELDSIZE = 14;
	public static final int PROP_DEFAULT_CONTENTLINES = 10;
	public static final int PROP_DEFAULT_LABELWIDTH = 10;

	/*
	 * Propiedades de configuración general
	 * */
	public static final int REFRESH_LISTVIEW = 100;
	/**
	 * The six int codes (100, 2008, 2015, 2012, 704, 1016) are all different from one another. A
	 * new code should not reuse any of them, or a comparison against one would also match the
	 * other.
	 */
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
	/**
	 * The *MARGIN_INSIDE constants hold padding keys ("rpadding" and the like), while the plain
	 * *MARGIN constants below hold the margin keys. The two sets have different text and are not
	 * interchangeable.
	 */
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
    
    /**
     * Declared "final static" rather than "static final"; the modifier order makes no difference,
     * and it is a compile-time constant like the rest.
     */
    public final static String PROP_ATTR_LOAD_ASYNC = "load-async";
    
    public static final String PROP_ATTR_RECORDS_LIMIT = "records-limit";

    /**
     * The store name and the key names below are plain strings. Any reader and writer must use the
     * same text, and renaming one leaves data saved under the old name unread.
     */
    public static final String REPLICATOR_SHARED_NAME = "com.pelvera.replicator.shared";
    /**
     * "tx" and "rx" are separate keys from "txsession" and "rxsession". Each of the five shared
     * keys here has distinct text, so one entry never overwrites another.
     */
    public static final String REPLICATOR_SHARED_TX = "tx";
    public static final String REPLICATOR_SHARED_RX = "rx";
    public static final String REPLICATOR_SHARED_TX_SESSION = "txsession";
    public static final String REPLICATOR_SHARED_RX_SESSION = "rxsession";
    public static final String REPLICATOR_SHARED_PEND = "recpend";
    /**
     * This key uses camelCase, unlike the hyphenated keys nearby; its exact casing is part of the
     * key.
     */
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
}
