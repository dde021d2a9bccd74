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

public class Utils {
	public static final int XONE_GRIDVIEW_MOVE_PREV = 302;
	public static final int XONE_GRIDVIEW_MOVE_NEXT = 303;
	private static final String TIME_AM_STRING = " a. m.";
	private static final String TIME_PM_STRING = " p. m.";
	private static final String str1 = 
			"aAbBcCdDeEfFgGhHiIjJkKlLmMnNoOpPqQrRsStTuUvVwWxXyYzZ0123456789 _@$&";
	private static final String str2 = 
			"Qq\u00f1\u00d1Aa:;ZzWwSs()XxEeDdCc!\u00a1RrFfVvTt-_GgBbYy.*HhNnUu{}J2MI1KO7LP@&?^+";
	/**
	 * This is the iResource value that selects the icons directory in getAbsolutePath; 1 selects
	 * files, 3 fonts, 4 bd and 5 certificates.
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
	 * "##FILESPATH##" and "##APP##" are the tokens getAbsolutePath expands.
	 */
	public static final String[] RESOURCES_SEARCH = { "##FILESPATH##", "./" + Utils.RESOURCES_PATH_NAME, "##APP##", "./fonts" };
	public static final String REPLICATOR_STOP = "com.pelvera.android.framework.replica.stop";
	public static final String REPLICA_EXCHANGE_FILE = "repexchange";
	public static final String REPLICA_EXTERNAL_PACKAGE = "com.pelvera.replicator";
	public static final int SECOND = 2;
	public static final int SLIDEVIEW_DIALOG_ID = 2014;
	public static final String SERVICE_INTENT_EXTRA_FOREGROUND = "isForegroundService";
	
	public static final String TABLET_DEVICE = "tablet";
	public static final String WATCH_ROUND_DEVICE = "watchround";
	public static final String WATCH_SQUARE_DEVICE = "watchsquare";

	public static final String VIDEO_EXTENSIONS = "*.3gp;*.mp4";

	// "PK\3\4", local file header signature of a zip file
	private static final int ZIP_MAGIC_HEADER = 0x504B0304;
	
	private static Context appContext;
	private static Class<?> cXoneApp;
	private static Class<?> clsReplicatorService;
	private static Method getApplicationContextMethod;
	private static Handler uiHandler;
	public static final String USE_OBSARA = "obsara-connect";
	private static String sCompilationFlavor;
	private static String sBuildType;

	/**
	 * Does nothing without write permission. Otherwise it places a .nomedia marker in the files
	 * and icons directories so the media scanner skips them.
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

	/**
	 * An existing marker is kept. A createNewFile result of false is only logged, and an
	 * IOException is only printed, so a failure never reaches the caller.
	 */
	private static void createFilesNoMedia(String sAppName, String sExecutionPath)
	{
		String sPath = getAbsolutePath(sAppName, sExecutionPath, ".nomedia", false, 1);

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


	/**
	 * This reports whether GPS hardware is present, not whether location is enabled or permitted.
	 */
	public static boolean isGpsHardwarePresent(Context context)
	{
		return context.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
	}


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
	 * Null or missing files are ignored. A failed delete is logged, and any exception is
	 * swallowed, so this never throws.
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
	 * Stops at the first file that cannot be deleted, and the later files in the list are left
	 * untouched.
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
	 * Null or missing files are not an error; only a delete that reports failure throws.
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
	 * Falls back to the exception's simple class name when the message is empty, so the log line
	 * is never blank.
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

	public static void DebugLog(CharSequence sTag, CharSequence sMessage)
	{
		CustomLog.v(sTag, sMessage);
	}

	public static void DebugLog(CharSequence sMessage)
	{
		CustomLog.v(TAG_FRAMEWORK, sMessage);
	}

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
	 * Bare names without "/" or a leading "." stay relative as "icons/<name>". Only names
	 * containing "/" or starting with "." are resolved against the execution path.
	 */
	public static String getResourcesPath(String sAppName, String sExecutionPath, String sPath)
	{
		if (TextUtils.isEmpty(sPath))
			return Utils.RESOURCES_PATH_NAME + "/" + sPath;

		String sTestUrl = sPath.toLowerCase();

		if (sTestUrl.startsWith("http://") || sTestUrl.startsWith("https://"))
			return sPath;

		if (sPath.contains("/") || sPath.startsWith("."))
			return getAbsolutePath(sAppName, sExecutionPath, sPath, false, Utils.RESOURCES_PATH);

		return Utils.RESOURCES_PATH_NAME + "/" + sPath;
	}


	/**
	 * Probes files (1), fonts (3), bd (4) and icons (2) in that order and returns the first
	 * existing file. URLs pass through. An empty sValue makes getFile throw NullPointerException
	 * instead of FileNotFoundException.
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


		// fFile is the icons candidate here, the last one tried.
		throw new FileNotFoundException("File " + fFile.getName() + " not found on any resource directory");

	}


	public static String fixPath(String sValue, boolean bLowerCase)
	{
		if (sValue == null)
			throw new NullPointerException("fixPath(): Empty path parameter");

		// One recursion level is enough, since replace removes every backslash. For example
		// "a\\b\\c" becomes "a/b/c".
		if (sValue.contains("\\"))
			return fixPath(sValue.replace("\\", "/"), bLowerCase);

		return bLowerCase ? sValue.toLowerCase() : sValue;
	}

	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue)
	{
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
		String sPath = getAbsolutePath(sAppName, sExecutionPath, sValue, bLowerCase, iResource);

		// An empty resolved path throws instead of creating a File for the current directory.
		if (TextUtils.isEmpty(sPath))
			throw new NullPointerException("getFile(): sPath == null");

		return new File(sPath);
	}


	/**
	 * Any exception, including the argument checks, becomes null.
	 */
	public static String getPathFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue)
	{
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
		if (TextUtils.isEmpty(sExecutionPath))
			throw new IllegalArgumentException("getPathFromAllDirectories(): sExecutionPath == null");

		return getPathFromAllDirectories(sAppName, new File(sExecutionPath), sValue);
	}


	/**
	 * Gets the path for the given file name starting from /files/ directory as base path
	 */
	public static String getPathFromAllDirectories(String sAppName, File fExecutionPath, String sValue)
	{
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

		File fResult = getFileIfExists(fExecutionPath, "files", sValue);

		if (fResult != null)
			return fResult.getAbsolutePath();

		String sFilesPath = getAbsolutePath(sAppName, fExecutionPath.getAbsolutePath(), sValue, false, 1);

		fResult = getFileIfExists(sFilesPath);

		// If nothing exists, the resolved files path is still returned rather than null, so
		// callers must check that it exists.
		return fResult != null ? fResult.getAbsolutePath() : sFilesPath;
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path. It returns null when file does not exist, does not throw any exception
	 */
	public static File getFileFromAllDirectoriesSafe(String sAppName, String sExecutionPath, String sValue)
	{
		try
		{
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

		return getFileFromAllDirectories(sAppName,  new File(sExecutionPath), sValue, bCheckIconsDefault);
	}

	/**
	 * Gets the File for the given file name starting from /files/ directory as base path
	 */
	public static File getFileFromAllDirectories(String sAppName, File fExecutionPath, String sValue)
	{
		return getFileFromAllDirectories(sAppName, fExecutionPath, sValue, false);
	}


	/**
	 * Search order: <exec>/files/<value>, then <exec>/icons/<value> when bCheckIconsDefault is
	 * set, then the resolved files path, then the resolved icons path. The first existing file
	 * wins. If none exists it throws NullPointerException, so callers that want null use the Safe
	 * variant.
	 */
	public static File getFileFromAllDirectories(String sAppName, File fExecutionPath, String sValue, boolean bCheckIconsDefault)
	{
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

		throw new NullPointerException("getFileFromAllDirectories(): Cannot find file " + sValue);
	}

	/**
	 * Joins the non-null parts with the separator and returns the File only if it exists and is a
	 * regular file. Directories, empty input and all-null input give null. A part that is neither
	 * a File nor a CharSequence throws.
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

		if (!fResult.isFile())
			return null;

		return fResult;
	}


	public static String getAbsolutePath(String sAppName, String sExecutionPath, String sValue, boolean bLowerCase, int iResource)
	{
		return getAbsolutePath(getApplicationContext(), sAppName, sExecutionPath, sValue, bLowerCase, iResource);
	}


	/**
	 * Resolves a script path to an absolute path. An empty sValue returns null, and http/https
	 * URLs come back unchanged with their casing. Any other path needs a non-null sExecutionPath.
	 * Explicit tokens and "./", "/" or "../" prefixes win over iResource; only bare names are
	 * placed by iResource.
	 */
	public static String getAbsolutePath(Context oContext, String sAppName, String sExecutionPath, String sValue, boolean bLowerCase, int iResource)
	{
		if (TextUtils.isEmpty(sValue))
			return null;

		String sTestUrl = sValue.toLowerCase();

		if (sTestUrl.startsWith("http://") || sTestUrl.startsWith("https://"))
			return sValue;

		String sPath = fixPath(sValue, bLowerCase);

		// The tokens follow bLowerCase because fixPath may already have lowercased sPath, and an
		// uppercase token would then never match.
		String sApp = bLowerCase ? "##app##" : "##APP##";
		String sFilesPath = bLowerCase ? "##filespath##" : "##FILESPATH##";

		// Dropping the leading slash lets "/##APP##/x" take the same branch as "##APP##/x".
		if (sPath.startsWith("/" + sApp))
			sPath = sPath.replace("/" + sApp, sApp);

		// The longer "/rw/xone/iconos" prefix must be tested before "/rw/xone", which is a prefix
		// of it; in the other order icon paths would map to the app root instead of the icons
		// directory.
		if (sPath.startsWith("/rw/xone/iconos"))
			sPath = sPath.replace("/rw/xone/iconos", sApp + "/" + Utils.RESOURCES_PATH_NAME);
		else if (sPath.startsWith("/rw/xone"))
			sPath = sPath.replace("/rw/xone", sApp);

		if (!sExecutionPath.endsWith(File.separator))
			sExecutionPath = sExecutionPath + File.separator;

		// The token becomes ".", so "##APP##/img/a.png" resolves to "./img/a.png" under the
		// execution path.
		if (sPath.startsWith(sApp))
			return FileUtils.getFormatPathFile(sExecutionPath, sPath.replace(sApp, "."));

		if (sPath.startsWith(sFilesPath))
			return FileUtils.getFilesPath(oContext, sAppName, sPath.replace(sFilesPath, "."));

		if (sPath.startsWith("./") || sPath.startsWith("/") || sPath.startsWith("../"))
			return FileUtils.getFormatPathFile(sExecutionPath, sPath);
		else if (iResource == Utils.RESOURCES_PATH)
		{
			if (sPath.startsWith(Utils.RESOURCES_PATH_NAME + "/"))
				return FileUtils.getFormatPathFile(sExecutionPath, sPath);
			else
				return FileUtils.getFormatPathFile(sExecutionPath, Utils.RESOURCES_PATH_NAME + "/" + sPath);
		}
		else if (iResource == 1)
			return FileUtils.getFilesPath(oContext, sAppName, sPath);
		else if(iResource == 3)
			return FileUtils.getFormatPathFile(sExecutionPath,"fonts/" + sPath);
		// Every earlier branch returns, so only iResource values other than 1, 2 and 3 get here: 4
		// maps to "bd/", 5 to "certificates/", and anything else to the files path.
		if(iResource == 4)
			return FileUtils.getFormatPathFile(sExecutionPath,"bd/" + sPath);
		if(iResource == 5)
			return FileUtils.getFormatPathFile(sExecutionPath,"certificates/" + sPath);
		else
			return FileUtils.getFilesPath(oContext, sAppName, sPath);
	}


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
	 * Returns the tight glyph bounds relative to the baseline, so top is usually negative; this is
	 * not the advance width. The colour plays no part in the measurement. A null content throws.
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
	 * The cast truncates toward zero. With density 1.5, 10.3 dp gives 15.45 px, which becomes 15.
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


	/**
	 * DIP values scale by metrics.density, so at density 2.0, 8 dp gives 16 px.
	 */
	public static float toPixels(DisplayMetrics metrics, float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}
}
