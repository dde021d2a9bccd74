/*
 * Exposes file, download, upload, zip and database-file operations to scripts in two ways:
 * JavaScript (Rhino) sees properties that the constructor installs for every @ScriptAllowed
 * method, and the VBS runtime goes through Invoke, which lowercases the name and dispatches in a
 * switch, while GetTypeInfo describes parameters from a static table. Most operations first
 * resolve their path argument through getFilePath against the app's name and path, then work on
 * java.io.File and report 0 for success and -1 for failure. Downloads run on an asynchronous HTTP
 * client and either block on the future or return it wrapped for the script. Uploads use that
 * client with a multipart body or a hand-written multipart POST over HttpURLConnection. Directory
 * observers sit in one static map shared by all instances.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.norsarix.AllowSubdomainsHostnameVerifier;
import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGetRequestFile;
import com.norsarix.http.AsyncHttpPost;
import com.norsarix.http.AsyncHttpRequest;
import com.norsarix.http.body.MultipartFormDataBody;
import com.norsarix.interfaces.Future;
import com.jaltemex.db.DriverManager;
import com.jaltemex.db.impl.sqlite.SqliteConnection;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callables.DownloadFileIfUpdatedCallable;
import com.pelvera.android.script.callbacks.DownloadFileCallback;
import com.pelvera.android.script.callbacks.FileManagerDirectoryObserver;
import com.pelvera.android.script.callbacks.UploadFileStringCallback;
import com.pelvera.android.script.data.DownloadNotification;
import com.pelvera.android.script.other.ListDirectoriesFilter;
import com.pelvera.android.script.other.ListFilesFilter;
import com.pelvera.android.script.ssl.SslTools;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.HttpStatusCodes;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.security.Domain;
import com.pelvera.security.NetworkConfiguration;
import com.pelvera.security.SecurityConfig;
import com.pelvera.security.SslConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extending BaseFunction lets a script call the object as a function, which goes through call(),
 * while IRuntimeObject gives the VBS runtime its Invoke/GetTypeInfo entry points.
 */
@ScriptAllowed
public class XOneFileManager extends BaseFunction implements IRuntimeObject {
	/**
	 * Always holds the application context, because the constructor unwraps whatever it is given,
	 * so an instance never keeps an Activity alive.
	 */
	private final Context context;
	/**
	 * Only passed on to new instances made by call(); the operations below read app data through
	 * getAppData(), which asks the application object.
	 */
	private final IXoneApp appData;

	/**
	 * Boundary for the legacy multipart upload; the Content-Type header in doUploadFileInternalOld
	 * announces this same value, so the header and every part delimiter must use it unchanged.
	 */
	private static final String WINDOWS_MOBILE_BOUNDARY = "123456789XONEFILE987654321";
	private static final String TWO_HYPENS = "--";
	private static final String LINE_END = "\r\n";
	/**
	 * Built once when the class loads. Its keys are lowercase method names, so GetTypeInfo finds
	 * entries whatever case the script used.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	/**
	 * Computed once by reflection and shared. addJavascriptFunctions installs one wrapper per
	 * entry on each new instance.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneFileManager.class, ScriptAllowed.class);
	/**
	 * Static, so an observer outlives the instance that registered it, and any later instance can
	 * replace its callback or stop it. Keys are the path strings exactly as the script passed
	 * them, not resolved paths.
	 */
	private static final Hashtable<String, FileManagerDirectoryObserver> mapOnDirectoryChangedListeners = new Hashtable<>();

	/**
	 * Rhino calls this when a script invokes the object as a function or constructor. The
	 * arguments are ignored, and a fresh manager bound to the same context and app data is
	 * returned.
	 */
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new XOneFileManager(context, appData);
	}

	public XOneFileManager(Context context, IXoneApp appData) {
		this.context = context.getApplicationContext();
		this.appData = appData;

		// Runs per instance, so objects made through call() expose the same script methods as the
		// first one.
		addJavascriptFunctions();
	}

	private void addJavascriptFunctions() {
		// The reflection list is empty only if no method carries @ScriptAllowed; in that case no
		// properties are added.
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		for (Method mtdItem : lstScriptAllowedMethods) {
			// The property name is the Java method name, for example "download" or "fileExists".
			// Each wrapper is bound to this instance, and a second method with the same name would
			// replace the earlier property.
			ScriptableObject.putProperty(this, mtdItem.getName(), new BaseFunctionJavaMethodWrapper(this, mtdItem));
		}
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String strName) {
		// Locale.US keeps the lowercasing independent of the device language, so "FileExists"
		// always becomes "fileexists" and matches the table key. Any name without an entry yields
		// null.
		final String METHOD_ID = strName.toLowerCase(Locale.US);

		if (lstTypeInfoList.containsKey(METHOD_ID))
			return lstTypeInfoList.get(METHOD_ID);

		return null;
	}

    @Override
    public Object Invoke(String sMethod, int iSeq, Object[] arg) throws Exception {
    	// Lowercased the same way as GetTypeInfo, so VBS calls are case-insensitive.
    	final String METHOD_ID = sMethod.toLowerCase(Locale.US);

	    // Mostly the same methods JavaScript sees, but listfiles and listdirectories return VBS
	    // arrays instead of NativeArray, and getlastmodifieddate returns a java.util.Date rather
	    // than a script date.
	    switch (METHOD_ID) {
	    	case "download":
		    	return download(arg);
			case "downloadifupdated":
				return downloadIfUpdated(arg);
			case "downloaddatabase":
				return downloadDatabase(arg);
			case "fileexists":
				return fileExists(arg);
			case "directoryexists":
				return directoryExists(arg);
		    case "createdirectory":
			    return createDirectory(arg);
		    // Routed to the VBS variant, which wraps the File[] in an XoneVBSVariable array.
		    case "listfiles":
			    return listFilesVbs(arg);
		    case "listdirectories":
			    return listDirectoriesVbs(arg);
			case "rename":
				return rename(arg);
			case "copy":
				return copy(arg);
			case "delete":
				return delete(arg);
		    case "deletedirectory":
			    return deleteDirectory(arg);
			case "move":
				return move(arg);
		    case "deletedatabase":
			    return deleteDatabase(arg);
			case "zip":
				return zip(arg);
		    case "zipall":
			    return zipAll(arg);
		    case "unzip":
			    return unzip(arg);
		    case "openfile":
			    return openFile(arg);
			case "getchecksum":
				return getChecksum(arg);
			case "uploadfile":
				return uploadFile(arg);
			case "tobase64":
				return toBase64(arg);
			case "tofile":
				return toFile(arg);
			case "getsize":
				return getSize(arg);
			case "readfile":
				return readFile(arg);
			case "savefile":
				return saveFile(arg);
			case "addondirectorychangedlistener":
				return addOnDirectoryChangedListener(arg);
			case "removeondirectorychangedlistener":
				return removeOnDirectoryChangedListener(arg);
			// Returns the raw Date; the JavaScript getLastModifiedDate converts it first.
			case "getlastmodifieddate":
				return doGetLastModifiedDateInternal(arg);
			// Both spellings reach the same implementation, matching the two JavaScript aliases.
			case "asyncdownload":
		    case "asynchronousdownload":
			    return asynchronousDownload(arg);
			default:
				// getName() gives "FileManager", so an unknown name produces a message such as
				// "FileManager: Function/method/property Foo not implemented."
				throw new IllegalArgumentException(getName() + ": Function/method/property " + sMethod + " not implemented.");
	    }
    }

	/**
	 * The argument count selects the calling style. A single NativeObject of options starts an
	 * asynchronous download and returns a FutureScriptWrapper. Two to four positional arguments
	 * (url, target, mimeType, onSuccess) download synchronously and return 0 or -1. A single
	 * argument that is not an object throws.
	 */
	@ScriptAllowed
	public Object download(Object... args) throws IOException, JSONException {
		Utils.CheckNullParameters("Download", args);
		Utils.CheckIncorrectParamRange("Download", args, 1, 4);

		String url;
		String targetPath;
		String mimeType = null;
		Function successCallback = null;
		Function progressCallback = null;
		Function errorCallback = null;
		boolean unzip = false;
		JSONObject headers = null;
		boolean resumeEnabled = false;

		if (args.length == 1) {
			if (!(args[0] instanceof NativeObject))
				throw new IllegalArgumentException("Download(): Invalid argument type");

			final NativeObject args0 = (NativeObject)args[0];

			url = RhinoUtils.SafeGetString(args0,"source", "");
			// The target is resolved before the emptiness check below, so that check applies to
			// the resolved path and not to the raw option.
			targetPath = getFilePath( RhinoUtils.SafeGetString(args0,"target", "") );
			mimeType = RhinoUtils.SafeGetString(args0, "mimeType", "");
			successCallback = RhinoUtils.SafeGetFunction(args0, "onSuccess", null);
			progressCallback = RhinoUtils.SafeGetFunction(args0, "onProgress", null);
			errorCallback = RhinoUtils.SafeGetFunction(args0, "onError", null);
			unzip = RhinoUtils.SafeGetBoolean(args0,"unzip", false);
			// Headers are turned into a JSONObject so addHeaders can copy each key onto the
			// request.
			final NativeObject headersArray = RhinoUtils.SafeGetNativeObject(args0, "headers", null);
			if (headersArray != null) {
				headers = RhinoUtils.toJsonObject(headersArray, false);
			}

			// When this is true, downloadFileAsync writes to "<target>.partial" instead of the
			// target itself.
			resumeEnabled = RhinoUtils.SafeGetBoolean(args0, "resumeEnabled", false);

			if (TextUtils.isEmpty(url))
				throw new IllegalArgumentException("Download(): Empty URL parameter");

			if (TextUtils.isEmpty(targetPath))
				throw new IllegalArgumentException("Download(): Empty destination file parameter");

			// Returns at once. Completion, progress and failure are reported only through the
			// callbacks handed to DownloadFileCallback inside downloadFileAsync.
			Future<?> downloadFuture = downloadFileAsync(url, targetPath, mimeType, resumeEnabled, successCallback, progressCallback, errorCallback, unzip, headers);
			return new FutureScriptWrapper<>(downloadFuture);
		} else {
			url = StringUtils.SafeToString(args[0]);
			targetPath = getFilePath(args[1]);
			mimeType = StringUtils.SafeToString(args, 2, "");
			// The positional form never resumes, sends no headers and has no progress or error
			// callback.
			successCallback = Utils.SafeGetParameter(args, 3, null);

			if (TextUtils.isEmpty(url))
				throw new IllegalArgumentException("Download(): Empty URL parameter");

			if (TextUtils.isEmpty(targetPath))
				throw new IllegalArgumentException("Download(): Empty destination file parameter");

			// Blocks the calling thread until the download and its callback finish, then turns the
			// boolean into 0 or -1.
			return downloadFileSync(url, targetPath, mimeType, false, successCallback) ? 0 : -1;
		}
	}

	@ScriptAllowed
	public int downloadIfUpdated(Object... args) throws IOException, NoSuchAlgorithmException {
		Utils.CheckNullParameters("DownloadIfUpdated", args);
		Utils.CheckIncorrectParamRange("DownloadIfUpdated", args, 2, 4);

		String sUrl = StringUtils.SafeToString(args[0]);
		String sTargetPath = getFilePath(args[1]);
		// A fourth argument that is not a Function causes a ClassCastException here, before any
		// download starts.
		Function progressCallback = args.length >= 4 ? (Function)args[3] : null;

		return downloadFileSyncIfUpdatedAsync(sUrl, sTargetPath, progressCallback);
	}

	/**
	 * Alias so JavaScript can use either name; it behaves exactly like asynchronousDownload.
	 */
	@ScriptAllowed
	public int asyncDownload(Object... args) {
		return asynchronousDownload(args);
	}

	@ScriptAllowed
	public int asynchronousDownload(Object... args) {
		Utils.CheckNullParameters("AsynchronousDownload", args);
		Utils.CheckIncorrectParamRange("AsynchronousDownload", args, 1, 4);

		final String sUrl = StringUtils.SafeToString(args[0]);
		
		if (!URLUtil.isValidUrl(sUrl))
			return -1;

		final String sDestination;
		final String sTitle;
		final String sMimeType;
		final String sBasePath;

		switch (args.length) {
			case 2:
				sDestination = getFilePath(args[1]);
				sTitle = args.length >= 3 ? StringUtils.SafeToString(args[2]) : null;
				sMimeType = args.length >= 4 ? StringUtils.SafeToString(args[3]) : null;
				sBasePath = null;
				break;
			case 3:
				sDestination = getFilePath(args[1]);
				sTitle = StringUtils.SafeToString(args[2]);
				sMimeType = null;
				sBasePath = null;
				break;
			case 4:
				sDestination = getFilePath(args[1]);
				sTitle = StringUtils.SafeToString(args[2]);
				sMimeType = StringUtils.SafeToString(args[3]);
				sBasePath = null;
				break;
			default:
				sDestination = null;
				sTitle = null;
				sMimeType = null;
				sBasePath = FileUtils.getFilesPath(context, getApp().getAppName(), "");
				break;
		}

		DownloadNotification downloadNotification = new DownloadNotification(context, sUrl, sDestination, sBasePath);
		// Unzip is always off on this path, unlike the options form of download.
		downloadNotification.setUnzip(false);

		if (!TextUtils.isEmpty(sTitle))
			downloadNotification.setTitle(sTitle);

		if (!TextUtils.isEmpty(sMimeType))
			downloadNotification.setAcceptedMimeType(sMimeType);

		return downloadNotification.begin();
	}

	// Ficheros, base de datos, etc
	@ScriptAllowed
	public int downloadDatabase(Object... args) throws IOException {
		Utils.CheckNullParameters("DownloadDatabase", args);
		Utils.CheckIncorrectParamCount("DownloadDatabase", args, 1);

		final String sUrl = StringUtils.SafeToString(args[0]);
		if (TextUtils.isEmpty(sUrl))
			throw new IllegalArgumentException("DownloadDatabase(): Empty URL argument");

		final Uri sDownloadUrl = Uri.parse(sUrl);
		final String sDatabaseName = sDownloadUrl.getLastPathSegment();

		if (TextUtils.isEmpty(sDatabaseName))
			throw new IllegalArgumentException("DownloadDatabase(): Cannot obtain database file name");

		if (!sDatabaseName.endsWith(".db"))
			throw new IllegalArgumentException("DownloadDatabase(): Path " + sDatabaseName + " is not a database file");

		final IXoneApp appData = getAppData();
		final String sFullDbPath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(),
			sDatabaseName, false, 4);

		if (TextUtils.isEmpty(sFullDbPath))
			throw new IllegalArgumentException("DownloadDatabase(): Cannot obtain full path to database file");

		final File oTargetDbFile = new File(sFullDbPath);
		final File oTempFile = new File(oTargetDbFile.getAbsolutePath() + "_temp");

		try {
			Utils.downloadFileSync(sDownloadUrl, oTempFile);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Throws IOException, which reaches the script, when a database file cannot be deleted.
		// The downloaded temp file is left in place in that case.
		closeAndDeleteDatabase(oTargetDbFile);

		// Both files are in the same directory, so this is a rename within one file system.
		if (!oTempFile.renameTo(oTargetDbFile)) {
			DebugLog("DownloadDatabase()" + ": Cannot rename database");
			return -1;
		}

		return 0;
	}

	@ScriptAllowed
	public int fileExists(Object... args) {
		Utils.CheckNullParameters("FileExists", args);
		Utils.CheckIncorrectParamCount("FileExists", args, 1);

		final String sPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sPath))
			return -1;

		final File oDir = new File(sPath);
		return (oDir.exists() && oDir.isFile()) ? 0 : -1;
	}

	@ScriptAllowed
	public int directoryExists(Object... args) {
		Utils.CheckNullParameters("DirectoryExists", args);
		Utils.CheckIncorrectParamCount("DirectoryExists", args, 1);

		final String sPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sPath))
			return -1;

		final File oDir = new File(sPath);
		return (oDir.exists() && oDir.isDirectory()) ? 0 : -1;
	}

	@ScriptAllowed
	public NativeArray listFiles(Object... args) {
		File[] fileArray = internalListFiles(args);

		if (fileArray == null)
			return null;

		String[] paths = new String[fileArray.length];

		for(int i = 0; i < fileArray.length; i++) {
			paths[i] = fileArray[i].getAbsolutePath();
		}

		return new NativeArray(paths);
	}

	@ScriptAllowed
	public NativeArray listDirectories(Object... args) {
		File[] dirArray = internalListDirectories(args);

		if (dirArray == null)
			return null;

		String[] paths = new String[dirArray.length];

		for(int i = 0; i < dirArray.length; i++) {
			paths[i] = dirArray[i].getAbsolutePath();
		}

		return new NativeArray(paths);
	}

	@ScriptAllowed
	public int createDirectory(Object... args) {
		Utils.CheckNullParameters("CreateDirectory", args);
		Utils.CheckIncorrectParamCount("CreateDirectory", args, 1);

		final String sPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sPath))
			return -1;

		final File oDir = new File(sPath);

		if (oDir.exists() && oDir.isDirectory())
			return 1;

		if (oDir.exists() && oDir.isFile())
			return 2;

		// Touching the app directories makes the system create them before mkdirs()
		if (sPath.contains("Android/data/" + context.getPackageName() + "/files")) {
			context.getFilesDir();

			// On KITKAT and later getExternalFilesDirs touches the files directory on every
			// storage volume; older releases only have the single primary external directory.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				context.getExternalFilesDirs(null);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				context.getExternalFilesDir(null);
			}
		}

		// mkdirs also creates any missing parent directories.
		return (oDir.mkdirs() ? 0 : -1);
	}

	@ScriptAllowed
	public int rename(Object... args) {
		Utils.CheckNullParameters("Rename", args);
		Utils.CheckIncorrectParamCount("Rename", args, 2);

		final String sSourcePath = getFilePath(args[0]);
		final String sDestPath = getFilePath(args[1]);

		if (TextUtils.isEmpty(sSourcePath) || TextUtils.isEmpty(sDestPath))
			return -1;

		File oSourceFile = new File(sSourcePath);
		File oDestFile = new File(sDestPath);

		if (!oSourceFile.exists()) {
			DebugLog("Rename(): File does not exist");
			return -1;
		}

		return oSourceFile.renameTo(oDestFile) ? 0 : -1;
	}

	@ScriptAllowed
	public int copy(Object... args) throws IOException {
		Utils.CheckNullParameters("Copy", args);
		Utils.CheckIncorrectParamCount("Copy", args, 2);

		final String sSourcePath = getFilePath(args[0]);
		final String sDestPath = getFilePath(args[1]);

		if (TextUtils.isEmpty(sSourcePath) || TextUtils.isEmpty(sDestPath))
			return -1;

		File oSourceFile = new File(sSourcePath);
		File oDestFile = new File(sDestPath);

		if (!oSourceFile.exists()) {
			DebugLog("Copy(): File " + oSourceFile.getAbsolutePath() + " does not exist");
			return -1;
		}

		// Special case: when the resolved destination string is exactly "gestion.db", the
		// connection to the app's own database (app path plus database path) is closed before the
		// copy and requested again afterwards.
		if (sDestPath.compareTo("gestion.db") == 0) {
			final StringBuilder sbFile = new StringBuilder();
			sbFile.append("sqlite:");

			final IXoneApp appData = getAppData();
			final File fDb = new File(appData.getAppPath() + appData.getDataBasePath());

			sbFile.append(fDb.getAbsolutePath());

			// The "sqlite:" plus absolute path string is the key DriverManager is asked for, the
			// same form used by move, deleteDatabase and closeAndDeleteDatabase.
			SqliteConnection conn = DriverManager.getConnection(sbFile.toString());

			if (conn != null)
				conn.getDatabase().close();
			
			Utils.copyFile(oSourceFile, oDestFile);
			
			DriverManager.getConnection(sbFile.toString());
		}
		else
			Utils.copyFile(oSourceFile, oDestFile);

		return 0;
	}

	@ScriptAllowed
	public int delete(Object... args) {
		Utils.CheckNullParameters("Delete", args);
		Utils.CheckIncorrectParamCount("Delete", args, 1);

		final String sPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sPath))
			return -1;

		File oDeleteFile = new File(sPath);

		if (!oDeleteFile.exists()) {
			DebugLog("Delete(): File " + oDeleteFile.getAbsolutePath() + " does not exist");
			return -1;
		}

		return oDeleteFile.delete() ? 0 : -1;
	}

	@ScriptAllowed
	public int deleteDirectory(Object... args) {
		Utils.CheckNullParameters("DeleteDirectory", args);
		Utils.CheckIncorrectParamCount("DeleteDirectory", args, 1);

		final String sPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sPath))
			return -1;

		File oDeleteFile = new File(sPath);

		if (!oDeleteFile.exists() || !oDeleteFile.isDirectory()) {
			DebugLog("DeleteDirectory(): Directory " + oDeleteFile.getAbsolutePath() + " does not exist");
			return -1;
		}

		return deleteDirectory(oDeleteFile);
	}

	@ScriptAllowed
	public int move(Object... args) {
		Utils.CheckNullParameters("Move", args);
		Utils.CheckIncorrectParamCount("Move", args, 2);
		
		final String sSourceFileName = getFilePath(args[0]);
		final String sDestinationFileName = getFilePath(args[1]);

		if (TextUtils.isEmpty(sSourceFileName) || TextUtils.isEmpty(sDestinationFileName))
			return -1;

		File oSourceFile = new File(sSourceFileName);
		File oDestFile = new File(sDestinationFileName);

		if (!oSourceFile.exists()) {
			DebugLog("Move" + "(): Source file does not exist");
			return -1;
		}

		try {
			
			// Same "gestion.db" handling as copy: close the app database connection, copy, then
			// request the connection again.
			if (sDestinationFileName.compareTo("gestion.db") == 0) {
				final StringBuilder sbFile = new StringBuilder();
				sbFile.append("sqlite:");

				final IXoneApp appData = getAppData();
				File fDb = new File(appData.getAppPath() + appData.getDataBasePath());

				sbFile.append(fDb.getAbsolutePath());
				
				SqliteConnection conn = DriverManager.getConnection(sbFile.toString());
				
				if (conn != null)
					conn.getDatabase().close();
				
				Utils.copyFile(oSourceFile, oDestFile);
				
				DriverManager.getConnection(sbFile.toString());
			}
			else
				Utils.copyFile(oSourceFile, oDestFile);
		} catch (Exception e) {
			e.printStackTrace();

			DebugLog("Move" + "(): Error copying file to target path");
			return -1;
		}

		if (!oSourceFile.delete()) {
			DebugLog("Move" + "(): Error deleting source file");
			return -1;
		}

		return 0;
	}

	@ScriptAllowed
	public int deleteDatabase(Object... args) {
		Utils.CheckNullParameters("DeleteDatabase", args);
		Utils.CheckIncorrectParamCount("DeleteDatabase", args, 1);

		final String sDatabasePath = StringUtils.SafeToString(args[0]);
		final IXoneApp appData = getAppData();
		final String sFullPath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sDatabasePath, false, 4);

		if (TextUtils.isEmpty(sFullPath))
			return -1;

		final File oDatabaseFile = new File(sFullPath);
		if (!oDatabaseFile.exists()) {
			DebugLog("DeleteDatabase(): File " + oDatabaseFile.getAbsolutePath() + " does not exist");
			return -1;
		}

		final String sFullPathUri = "sqlite:" + oDatabaseFile.getAbsolutePath();

		// Only closes a connection DriverManager reports as open, so checking does not open a new
		// one for a file about to be deleted.
		if (DriverManager.isConnectionOpen(sFullPathUri)) {
			SqliteConnection conn = DriverManager.getConnection(sFullPathUri);

			if (conn != null)
				conn.getDatabase().close();
		}

		if (!oDatabaseFile.delete())
			return -1;

		// Side-file paths come from the script's path plus a suffix, for example "data/app.db"
		// becomes "data/app.db-wal" and "data/app.db-shm".
		final String sWalFileAbsolutePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sDatabasePath + "-wal", false, 4);
		final String sShmFileAbsolutePath = Utils.getAbsolutePath(appData.getApplicationName(), appData.getAppPath(), sDatabasePath + "-shm", false, 4);

		if (!TextUtils.isEmpty(sWalFileAbsolutePath)) {
			final File oWalFile = new File(sWalFileAbsolutePath);

			if (oWalFile.exists() && !oWalFile.delete()) {
				DebugLog("DeleteDatabase(): Cannot delete file " + oWalFile.getAbsolutePath());
				return -1;
			}
		}

		if (!TextUtils.isEmpty(sShmFileAbsolutePath)) {
			final File oShmFile = new File(sShmFileAbsolutePath);

			if (oShmFile.exists() && !oShmFile.delete()) {
				DebugLog("DeleteDatabase(): Cannot delete file " + oShmFile.getAbsolutePath());
				return -1;
			}
		}

		return 0;
	}

	@ScriptAllowed
	public int zip(Object... args) {
		Utils.CheckNullParameters("Zip", args);
		Utils.CheckIncorrectParamRange("Zip", args, 1, 2);

		final String sSourcePath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sSourcePath))
			return -1;

		final File oSourceFile = new File(sSourcePath);
		final File oZipDest;

		if (args.length > 1) {
			oZipDest = new File(getFilePath(args[1]));
		} else {
			final String sTargetPath = sSourcePath + ".zip";
			oZipDest = new File(sTargetPath);
		}

		// The target is worked out before this check, but nothing is written when the source does
		// not exist.
		if (!oSourceFile.exists())
			return -1;

		if (oSourceFile.isFile()) {
			try {
				Utils.zipFiles(oZipDest, oSourceFile);
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (oSourceFile.isDirectory()) {
			return Utils.zipDirectory(oSourceFile, oZipDest);
		}

		return -1;
	}

	@ScriptAllowed
	public int zipAll(Object... args) {
		Utils.CheckNullParameters("ZipAll", args);
		Utils.CheckIncorrectParamRange("ZipAll", args, 1, -1);

		final String sTargetPath = getFilePath(args[0]);

		try {
			if (TextUtils.isEmpty(sTargetPath))
				throw new IllegalArgumentException("ZipAll(): Empty target zip file");

			File oZipDest = new File(sTargetPath);
			final IXoneApp appData = getAppData();
			final ArrayList<File> lstFiles = new ArrayList<>();

			// Starts at 1 because index 0 is the target. With only a target, zipFiles gets an
			// empty list.
			for (int i = 1; i < args.length; i++) {
				String sSourcePath = StringUtils.SafeToString(args[i], null);

				if (TextUtils.isEmpty(sSourcePath))
					throw new IllegalArgumentException("ZipAll(): Empty source file");

				File oSourceFile = Utils.getFile(appData.getApplicationName(), appData.getAppPath(), sSourcePath, false, 1);

				if (!oSourceFile.exists())
					throw new FileNotFoundException("ZipAll(): File " + oSourceFile.getAbsolutePath() + " does not exist");

				lstFiles.add(oSourceFile);
			}

			Utils.zipFiles(oZipDest, lstFiles);
		} catch (final Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@ScriptAllowed
	public int unzip(Object... args) {
		Utils.CheckNullParameters("Unzip", args);
		Utils.CheckIncorrectParamRange("Unzip", args, 1, 2);
		final String sZipPath = getFilePath(args[0]);
		if (TextUtils.isEmpty(sZipPath))
			throw new NullPointerException("Unzip" + "(): Empty source path");

		final File oDestination;

		if (args.length > 1) {
			final String sDestinationPath = getFilePath(args[1]);
			oDestination = new File(sDestinationPath);
		} else {
			oDestination = null;
		}

		final File oZipFile = new File(sZipPath);
		if (!oZipFile.exists() || !oZipFile.isFile())
			return -1;

		try {
			if (oDestination != null)
				Utils.unzipFile(oZipFile, oDestination);
			else
				Utils.unzipFile(oZipFile);
		} catch (final IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	@ScriptAllowed
	public int openFile(Object... args) throws IOException, InterruptedException {
		Utils.CheckNullParameters("OpenFile", args);
		Utils.CheckIncorrectParamCount("OpenFile", args, 1);

		String sPathToFile = StringUtils.SafeToString(args[0]);

		if (TextUtils.isEmpty(sPathToFile))
			throw new IllegalArgumentException("OpenFile(): Empty path argument");

		URL url = null;

		// Plain paths such as "docs/a.pdf" have no protocol, so the URL constructor throws and url
		// stays null; the string is then treated as a local path.
		try {
			url = new URL(sPathToFile);
		} catch (Exception ignored) {}

		// Remote files are downloaded to the cache folder before being opened
		if (url != null && url.getProtocol().startsWith("http")) {
			File destFile = new File(getApp().getFilesPath( Utils.getWellFormedFilePath("cache/" + url.getFile()) ));

			if (!destFile.exists()) {
				Utils.downloadFileSync(url.toString(), destFile.getAbsolutePath());
			}

			sPathToFile = destFile.getAbsolutePath();
		}

		final IXoneAndroidApp app = getApp();
		// Remote files now have an absolute cache path here; local ones are searched for in the
		// app's directories.
		final File fullFilePath = Utils.getFileFromAllDirectories(app.getAppName(), app.getExecutionPath(), sPathToFile);

		if (!fullFilePath.exists())
			throw new FileNotFoundException("OpenFile(): File " + fullFilePath.getAbsolutePath() + " not found");

		Intent outConnection = new Intent(android.content.Intent.ACTION_VIEW);
		// NEW_TASK is needed because the activity is started from an application context, not from
		// an Activity. The read grant lets the receiving app open the content URI.
		outConnection.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		outConnection.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
		final String sExtension = Utils.getFileExtension(fullFilePath.getAbsolutePath());
		// The MIME type is taken from the extension. When it is unknown, only the data URI is set
		// and the system matches on that alone.
		final String sMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(sExtension);

		final Uri fileUri = Utils.getFileUri((Context) app, fullFilePath);

		if (TextUtils.isEmpty(sMimeType))
			outConnection.setData(fileUri);
		else
			outConnection.setDataAndType(fileUri, sMimeType);

		try {
			app.startActivity(outConnection);
		} catch (ActivityNotFoundException e) {
			if (TextUtils.equals(sMimeType, "application/vnd.android.package-archive") && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				boolean writeExternalGranted = PermissionManager.isPermissionGrantedFullCheck((Context) app, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (!writeExternalGranted)
					throw new SecurityException("OpenFile(): External storage permission is needed to install APKs on API levels < 24");

				File tempApkFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

				Utils.copyFile(fullFilePath, tempApkFile);

				outConnection.setDataAndType(Uri.fromFile(tempApkFile), sMimeType);
				app.startActivity(outConnection);
			} else {
				throw e;
			}
		}

		return 0;
	}

	@ScriptAllowed
	public String getChecksum(Object... args) throws IOException, NoSuchAlgorithmException {
		Utils.CheckNullParameters("GetChecksum", args);
		Utils.CheckIncorrectParamRange("GetChecksum", args, 1, 3);

		boolean verifyHeaders = false;
		final String sPath = getFilePath(args[0]);
		String sChecksumType = args.length >= 2 ? StringUtils.SafeToString(args[1]) : "crc32";

		if (args.length >= 3) {
			verifyHeaders = StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false);
		}

		if (TextUtils.isEmpty(sPath))
			throw new IllegalArgumentException("sSource == null");

		File sourceFile = new File(sPath);
		if (!sourceFile.exists())
			throw new FileNotFoundException("File " + sourceFile.getAbsolutePath() + " does not exist");

		if (sourceFile.isDirectory())
			throw new IOException("File " + sourceFile.getAbsolutePath() + " is a directory");

		return Utils.getFileChecksum(sourceFile, sChecksumType, verifyHeaders);
	}

	@ScriptAllowed
	public Object uploadFile(Object... args) throws Exception {
		Utils.CheckNullParameters("UploadFile", args);
		Utils.CheckIncorrectParamRange("UploadFile", args, 1, 4);

		// An options object selects the JavaScript form, which may return a FutureScriptWrapper
		// when callbacks are given. Positional arguments select the VBS form, which always returns
		// a String.
		if (args[0] instanceof NativeObject) {
			NativeObject options = (NativeObject) args[0];
			return doUploadFileInternalJavascript("UploadFile", options);
		} else {
			return doUploadFileInternalVbscript("UploadFile", args);
		}
	}

	@ScriptAllowed
	public String toBase64(Object... args) throws IOException {
		Utils.CheckNullParameters("ToBase64", args);
		Utils.CheckIncorrectParamCount("ToBase64", args, 1);

		final String sFileName = getFilePath(args[0]);
		if (sFileName == null)
			throw new IllegalArgumentException("ToBase64" + "(): Error, sFilePath == null");

		final File fFile = new File(sFileName);
		final int iSize = (int) fFile.length();
		final byte[] cBuffer = new byte[iSize];
		FileInputStream fisFileInputStream = new FileInputStream(fFile);

		try {
			int iResult = fisFileInputStream.read(cBuffer, 0, iSize);

			// After the buffer is filled this read must return -1. Any further byte means the file
			// grew after length() was read, and an IOException is thrown instead of returning a
			// cut-off encoding.
			iResult = fisFileInputStream.read();
			if (iResult != -1)
				throw new IOException("ToBase64(): nResult == " + iResult);
		} finally {
			Utils.closeSafely(fisFileInputStream);
		}

		return Base64.encodeToString(cBuffer, Base64.NO_WRAP);
	}

	@ScriptAllowed
	public int toFile(Object... args) throws IOException {
		Utils.CheckNullParameters("ToFile", args);
		Utils.CheckIncorrectParamCount("ToFile", args, 2);

		String sBase64String = StringUtils.SafeToString(args[0]);
		String sDestinationPath = getFilePath(args[1]);

		if (TextUtils.isEmpty(sBase64String))
			throw new IllegalArgumentException("ToFile" + "(): Error, empty base64 string argument");

		if (sDestinationPath == null)
			throw new IllegalArgumentException("ToFile" + "(): Error, sDestinationPath == null");

		byte[] cBuffer = Base64.decode(sBase64String, Base64.DEFAULT);
		FileOutputStream fosOut = new FileOutputStream(sDestinationPath);

		try {
			fosOut.write(cBuffer, 0, cBuffer.length);
		} finally {
			Utils.closeSafely(fosOut);
		}

		return 0;
	}

	@ScriptAllowed
	public long getSize(Object... args) {
		Utils.CheckNullParameters("GetSize", args);
		Utils.CheckIncorrectParamCount("GetSize", args, 1);

		String sFilePath = getFilePath(args[0]);

		if (sFilePath == null)
			throw new IllegalArgumentException("GetSize" + "(): Error, sFilePath == null");

		return new File(sFilePath).length();
	}

	@ScriptAllowed
	public String readFile(Object... args) throws IOException {
		Utils.CheckNullParameters("ReadFile", args);
		Utils.CheckIncorrectParamRange("ReadFile", args, 1, 2);

		String sFilePath = getFilePath(args[0]);

		if (sFilePath == null)
			throw new IllegalArgumentException("ReadFile" + "(): Error, sFilePath == null");

		String sEncoding = args.length > 1 ? StringUtils.SafeToString(args[1], "UTF-8") : "UTF-8";
		File fFile = new File(sFilePath);

		if (!fFile.exists() || !fFile.isFile())
			throw new IllegalArgumentException("ReadFile(): Error, file " + fFile.getAbsolutePath() + " doesn't exist");

		return Utils.readFile(fFile, sEncoding).toString();
	}

	@ScriptAllowed
	public boolean saveFile(Object... args) throws IOException {
		Utils.CheckNullParameters("SaveFile", args);
		Utils.CheckIncorrectParamRange("SaveFile", args, 2, 4);

		String sFilePath = getFilePath(args[0]);
		String sTextData = StringUtils.SafeToString(args[1]);
		boolean bAppend = args.length > 2 ? NumberUtils.SafeToBool(args[2], false) : false;

		if (sFilePath == null)
			throw new IllegalArgumentException("SaveFile" + "(): Error, sFilePath == null");

		String sEncoding = args.length > 3 ? StringUtils.SafeToString(args[3], "UTF-8") : "UTF-8";
		File fFile = new File(sFilePath);
		BufferedWriter bwBufferedWriter = null;
		OutputStreamWriter oswOutputStreamWriter = null;
		FileOutputStream fosFileOutput = null;

		try {
			File fFileParent = fFile.getParentFile();

			if (fFileParent != null && !fFileParent.exists() && !fFileParent.mkdirs()) {
				throw new IOException("SaveFile(): Cannot create parent directory " + fFileParent.getAbsolutePath());
			}

			fosFileOutput = new FileOutputStream(fFile, bAppend);
			oswOutputStreamWriter = new OutputStreamWriter(fosFileOutput, sEncoding);
			bwBufferedWriter = new BufferedWriter(oswOutputStreamWriter);
			
			bwBufferedWriter.write(sTextData);
		} finally {
            // The outermost writer is closed first so the BufferedWriter flushes its buffered text
            // before the file stream underneath is closed.
            Utils.closeSafely(bwBufferedWriter, oswOutputStreamWriter, fosFileOutput);
		}

		return true;
	}

	@ScriptAllowed
	public XOneFileManager addOnDirectoryChangedListener(Object... args) throws IOException {
		Utils.CheckNullParameters("AddOnDirectoryChangedListener", args);
		Utils.CheckIncorrectParamCount("AddOnDirectoryChangedListener", args, 2);

		final String sDirectoryPath = StringUtils.SafeToString(args[0]);
		// A second argument that is not a Function throws ClassCastException here; a null passes
		// the cast and is rejected just below.
		final Function fCallback = (Function)args[1];

		if (TextUtils.isEmpty(sDirectoryPath))
			throw new IllegalArgumentException("AddOnDirectoryChangedListener(): Empty directory path");

		if (fCallback == null)
			throw new IllegalArgumentException("AddOnDirectoryChangedListener(): Null callback parameter");

		// Only the existence check uses the resolved path; the map key stays the raw string, which
		// removeOnDirectoryChangedListener must repeat exactly.
		File oDirectory = new File(getFilePath(sDirectoryPath));

		if (!oDirectory.exists())
			throw new FileNotFoundException("AddOnDirectoryChangedListener(): Directory " + oDirectory.getAbsolutePath() + " does not exists");

		if (!oDirectory.isDirectory())
			throw new IOException("AddOnDirectoryChangedListener(): Path " + oDirectory.getAbsolutePath() + " is not a directory");

		if (mapOnDirectoryChangedListeners.containsKey(sDirectoryPath)) {
			FileManagerDirectoryObserver fileDirObserver = mapOnDirectoryChangedListeners.get(sDirectoryPath);
			fileDirObserver.setJsCallback(fCallback);
			return this;
		}

		FileManagerDirectoryObserver objDirectoryChangedHandler = new FileManagerDirectoryObserver(getApp(), oDirectory, fCallback);
		// The observer starts watching before it is stored, so events can arrive as soon as this
		// call returns.
		objDirectoryChangedHandler.startWatching();
		mapOnDirectoryChangedListeners.put(sDirectoryPath, objDirectoryChangedHandler);

		return this;
	}

	@ScriptAllowed
	public XOneFileManager removeOnDirectoryChangedListener(Object... args) {
		Utils.CheckNullParameters("RemoveOnDirectoryChangedListener", args);
		Utils.CheckIncorrectParamCount("RemoveOnDirectoryChangedListener", args, 1);

		final String sDirectoryPath = StringUtils.SafeToString(args[0]);

		if (TextUtils.isEmpty(sDirectoryPath))
			throw new IllegalArgumentException("RemoveOnDirectoryChangedListener(): Empty directory path");

		FileManagerDirectoryObserver oObserver = mapOnDirectoryChangedListeners.remove(sDirectoryPath);

		if (oObserver != null)
			oObserver.stopWatching();

		return this;
	}

	@ScriptAllowed
	public Scriptable getLastModifiedDate(Object... args) throws FileNotFoundException {
		final Date lastModifiedDate = doGetLastModifiedDateInternal(args);
		return TypeConverter.toJavascript(lastModifiedDate);
	}

	@ScriptAllowed
	public NativeObject getFileInfo(Object... args) throws IOException {
		Utils.CheckIncorrectParamCount("GetFileInfo", args, 1);

		String path = StringUtils.SafeToString(args[0], null);

		if (TextUtils.isEmpty(path))
			throw new IllegalArgumentException("GetFileInfo(): Empty path argument");

		IXoneApp app = getAppData();
		// Resolved with Utils.getFile, the same resolver zipAll uses, rather than getFilePath.
		File destinationFile = Utils.getFile(app.getApplicationName(), app.getAppPath(), path, false, 1);

		if (!destinationFile.exists())
			throw new FileNotFoundException("GetFileInfo(): File " + destinationFile.getAbsolutePath() + " does not exist");

		long size = destinationFile.length();
		long creationDate = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			BasicFileAttributes fileAttrs = Files.readAttributes(Paths.get(destinationFile.getAbsolutePath()), BasicFileAttributes.class);
			creationDate = fileAttrs.creationTime().toMillis();
		}

		long modificationDate = destinationFile.lastModified();
		boolean isHidden = destinationFile.isHidden();
		boolean canRead = destinationFile.canRead();
		boolean canExecute = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			canExecute = destinationFile.canExecute();

		boolean canWrite = destinationFile.canWrite();

		NativeObject fileInfo = new NativeObject();
		RhinoUtils.SafePutLong(fileInfo, "size", size);
		RhinoUtils.SafePutDate(fileInfo, "creationDate", creationDate);
		RhinoUtils.SafePutDate(fileInfo, "modificationDate", modificationDate);
		RhinoUtils.SafePutBoolean(fileInfo, "isHidden", isHidden);
		RhinoUtils.SafePutBoolean(fileInfo, "canRead", canRead);
		RhinoUtils.SafePutBoolean(fileInfo, "canExecute", canExecute);
		RhinoUtils.SafePutBoolean(fileInfo, "canWrite", canWrite);

		return fileInfo;
	}

	private XoneVBSVariable listFilesVbs(Object... args) {
		// A null from the listing helper, meaning no entries, becomes a null VBS result instead of
		// an empty array.
		return toXOneVBScriptArray("ListFiles", internalListFiles(args));
	}

	private XoneVBSVariable listDirectoriesVbs(Object... args) {
		return toXOneVBScriptArray("ListDirectories", internalListDirectories(args));
	}

	private File[] internalListFiles(Object... args) {
		// The null branch applies only when a caller passes a null array. A varargs call with no
		// arguments gives an empty array and goes through the count check, so scripts always
		// supply the path.
		String path;

		if (args != null) {
			Utils.CheckIncorrectParamCount("ListFiles", args, 1);
			path = StringUtils.SafeToString(args[0]);
		} else {
			IXoneApp appData = getAppData();
			path = FileUtils.getAbsoluteFilePath(context, appData.getApplicationName());
		}

		String sPath = getFilePath(path);
		if (TextUtils.isEmpty(sPath))
			return null;

		File oDir = new File(sPath);

		if (!oDir.exists())
			return null;

		// listFiles itself returns null when the path is not a directory or cannot be read. An
		// empty result is also turned into null so callers check a single case.
		File[] fileArray = oDir.listFiles(new ListFilesFilter());

		if (fileArray == null || fileArray.length == 0)
			return null;

		return fileArray;
	}

	private File[] internalListDirectories(Object... args) {
		String path;

		if (args != null) {
			Utils.CheckIncorrectParamCount("ListDirectories", args, 1);
			path = StringUtils.SafeToString(args[0]);
		} else {
			IXoneApp appData = getAppData();
			path = FileUtils.getAbsoluteFilePath(context, appData.getApplicationName());
		}

		// Only the directory listing checks the raw path for emptiness before resolving it.
		if (TextUtils.isEmpty(path))
			return null;

		String sPath = getFilePath(path);
		if (TextUtils.isEmpty(sPath))
			return null;

		File oDir = new File(sPath);

		if (!oDir.exists())
			return null;

		File[] dirArray = oDir.listFiles(new ListDirectoriesFilter());

		if (dirArray == null || dirArray.length == 0)
			return null;

		return dirArray;

	}

	/**
	 * Reads the options url, file, parameters, headers, allowUnsafeCertificates, version (default
	 * 2) and the onSuccess/onError/onProgress callbacks. Version 1 uses the legacy
	 * HttpURLConnection upload, which ignores headers and callbacks and returns the response text
	 * synchronously. Any other version uses the asynchronous client.
	 */
	private Object doUploadFileInternalJavascript(String sName, NativeObject options) throws Exception {
		String sUrl = RhinoUtils.SafeGetString(options, "url");

		// Only http and https URLs are accepted; anything else throws before the file is checked.
		if (!URLUtil.isHttpUrl(sUrl) && !URLUtil.isHttpsUrl(sUrl))
			throw new IllegalArgumentException(sName + "(): Invalid URL");

		Uri uri = Uri.parse(sUrl);
		String sSourcePath = getFilePath(RhinoUtils.SafeGetString(options, "file"));

		if (TextUtils.isEmpty(sSourcePath))
			throw new FileNotFoundException(sName + "(): Source file path not found");

		File oSourceFile = new File(sSourcePath);

		if (!oSourceFile.exists())
			throw new FileNotFoundException(sName + "(): File " + oSourceFile.getAbsolutePath() + " does not exist");

		NativeObject parameters = RhinoUtils.SafeGetNativeObject(options, "parameters", null);
		NativeObject headersArray = RhinoUtils.SafeGetNativeObject(options, "headers", null);
		JSONObject headers = null;

		if (headersArray != null) {
			headers = RhinoUtils.toJsonObject(headersArray, false);
		}

		boolean allowUnsafeCertificates = RhinoUtils.SafeGetBoolean(options, "allowUnsafeCertificates", false);
		int iVersion = RhinoUtils.SafeGetInt(options, "version", 2);
		HashMap<String, String> params = new HashMap<>();

		if (parameters != null) {
			Set<Map.Entry<Object, Object>> entrySet = parameters.entrySet();
			Iterator<Map.Entry<Object, Object>> iterator = entrySet.iterator();

			// Each parameter key and value is turned into a string, and a null value becomes "".
			// The count comes from the entry set while the iterator supplies the entries.
			for (int i = 0; i < entrySet.size(); i++) {
				Map.Entry<Object, Object> objectObjectEntry = iterator.next();

				params.put(StringUtils.SafeToString(objectObjectEntry.getKey(), null), StringUtils.SafeToString(objectObjectEntry.getValue(), ""));
			}
		}

		Function onSuccess = RhinoUtils.SafeGetFunction(options, "onSuccess", null);
		Function onError = RhinoUtils.SafeGetFunction(options, "onError", null);
		Function onProgress = RhinoUtils.SafeGetFunction(options, "onProgress", null);

		if (iVersion == 1)
			return doUploadFileInternalOld(oSourceFile, uri, params, allowUnsafeCertificates);
		else
			return doUploadFileInternal(oSourceFile, uri, headers, params, allowUnsafeCertificates, onSuccess, onError, onProgress);
	}

	private String doUploadFileInternalVbscript(String sName, Object[] arg) throws Exception {
		// Positional form: url, file, optional parameter string, optional version (default 2). It
		// never passes callbacks, so the version-2 path blocks until the server responds. A
		// response that is not text is returned as "".
		String sUrl;
		Uri uri;
		File oSourceFile;
		HashMap<String, String> params = new HashMap<String, String>();

		Utils.CheckIncorrectParamRange(sName, arg, 2, 4);

		sUrl = StringUtils.SafeToString(arg[0]);

		if (!URLUtil.isHttpUrl(sUrl) && !URLUtil.isHttpsUrl(sUrl))
			throw new IllegalArgumentException(sName + "(): Invalid URL");

		uri = Uri.parse(sUrl);

		String sSourcePath = getFilePath(arg[1]);


		if (TextUtils.isEmpty(sSourcePath))
			throw new FileNotFoundException(sName + "(): Source file path not found");

		oSourceFile = new File(sSourcePath);

		if (!oSourceFile.exists())
			throw new FileNotFoundException(sName + "(): File " + oSourceFile.getAbsolutePath() + " does not exist");

		// Parameters come as "name:value:name:value..."
		if (arg.length > 2) {
			// For example "k1:v1:k2:v2" becomes {k1=v1, k2=v2}, while "a:b:c" is rejected as an
			// odd count. Neither names nor values can contain ':'.
			String[] params_arg = StringUtils.SafeToString(arg[2]).split(":");

			if (params_arg.length % 2 != 0)
				throw new IllegalArgumentException(sName + "(): Incorrect URL parameter count, it must be an even number");

			// The ++i inside put moves to the value, so each iteration uses one name/value pair.
			for (int i = 0; i < params_arg.length - 1; i++) {
				params.put(params_arg[i], params_arg[++i]);
			}
		}

		Object oResponse;

		int iVersion = Utils.SafeGetInteger(arg, 3, 2);

		if (iVersion == 1)
			oResponse = doUploadFileInternalOld(oSourceFile, uri, params, false);
		else
			oResponse = doUploadFileInternal(oSourceFile, uri, null, params, false, null, null, null);

		return oResponse instanceof CharSequence ? oResponse.toString() : "";
	}

	private static void addHeaders(AsyncHttpRequest request, JSONObject headers) throws JSONException {
		// A null headers object means the request is sent without extra headers. Otherwise every
		// JSON key becomes a header whose value is read with getString.
		if (headers == null)
			return;

		Iterator<String> headerKeys = headers.keys();
		String headerKey;

		while (headerKeys.hasNext()) {
			headerKey = headerKeys.next();
			request.addHeader(headerKey, headers.getString(headerKey));
		}
	}

	/**
	 * Builds a multipart POST with one file part, named after the file, followed by one string
	 * part per parameter. With no callbacks the method blocks and returns the response string.
	 * With any callback it returns a FutureScriptWrapper at once, and an UploadFileStringCallback
	 * reports the result.
	 */
	private Object doUploadFileInternal(final File fileToUpload, Uri uri, JSONObject headers, HashMap<String, String> urlParameters, boolean bAllowUnsafeCertificates,
	                                    final Function onSuccess, final Function onError, final Function onProgress) throws Exception {

		AsyncHttpClient client = AsyncHttpClient.newInstance();
		final String sScheme = getScheme(uri);

		// The certificate option only takes effect for https, as reported by getScheme.
		if (bAllowUnsafeCertificates && sScheme.equals("https")) {
			SslTools.doTrustAllHosts(client);
		}

		AsyncHttpPost req = new AsyncHttpPost(uri);

		addHeaders(req, headers);

		MultipartFormDataBody multiPart = new MultipartFormDataBody();
		multiPart.addFilePart(fileToUpload.getName(), fileToUpload);

		for (Map.Entry<String, String> param : urlParameters.entrySet()) {
			multiPart.addStringPart(param.getKey(), StringUtils.SafeToString(param.getValue()));
		}

		req.setBody(multiPart);

		// The script's global "self" is passed to the callback when it is an IXoneObject;
		// otherwise null is passed.
		final IXoneObject self = getSelfObject();
		Future<String> uploadFuture = client.executeString(req, onSuccess == null && onError == null && onProgress == null ? null : new UploadFileStringCallback(getContext(), onSuccess, onProgress, onError, self));

		try {
			// Without callbacks the upload is synchronous
			if (onSuccess == null && onError == null && onProgress == null)
				return uploadFuture.get();
			else
				return new FutureScriptWrapper<>(uploadFuture);

		} catch (ExecutionException e) {
			// Unwraps the future's ExecutionException so the script sees the exception the request
			// actually failed with. Only a cause that is not an Exception leaves the wrapper
			// thrown as it is.
			Throwable t = e.getCause();

			if (t instanceof RuntimeException)
				throw (RuntimeException)t;

			if (t instanceof Exception)
				throw (Exception)t;

			throw e;
		}
	}

	private static String getScheme(Uri uri) {
		// Returns "" instead of null so equals() calls never fail, and trims and lowercases the
		// rest, so " HTTPS" becomes "https".
		String sScheme = uri.getScheme();

		if (TextUtils.isEmpty(sScheme))
			return "";

		return sScheme.trim().toLowerCase(Locale.US);
	}

	/**
	 * Only the download paths call this; the upload paths build their clients without it. When app
	 * security config is missing, the client is left as it is.
	 */
	private void applySecurityConfig(AsyncHttpClient client) {
		SecurityConfig securityConfig = getAppData().getSecurityConfig();

		if (securityConfig == null)
			return;

		NetworkConfiguration networkConfig = securityConfig.getNetworkConfiguration();

		// On API 23 (M) and later, when the app forbids cleartext, the VM policy is changed for
		// the whole process, not just this client, so any later unencrypted connection kills the
		// app. The existing policy is copied so its other detections stay active.
		if (!networkConfig.isCleartextTrafficAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
			StrictMode.VmPolicy.Builder vmPolicyBuilder;

			if (vmPolicy != null) {
				vmPolicyBuilder = new StrictMode.VmPolicy.Builder(vmPolicy);
			} else
				vmPolicyBuilder = new StrictMode.VmPolicy.Builder();

			vmPolicyBuilder.detectCleartextNetwork();
			vmPolicyBuilder.penaltyDeathOnCleartextNetwork();

			StrictMode.setVmPolicy(vmPolicyBuilder.build());
		}

		SslConfig sslConfig = networkConfig.getSslConfig();

		// Registers on this client's SSL middleware one hostname verifier per configured domain,
		// built from that domain's allowed host names.
		if (sslConfig != null) {
			for (Domain domain : sslConfig.getDomains()) {
				String domainName = domain.getDomain();
				HashSet<String> allowedHostnames = domain.getAllowedHostnames();

				client.getSSLSocketMiddleware().addHostnameVerifier(domainName, new AllowSubdomainsHostnameVerifier(allowedHostnames));
			}
		}
	}

	/**
	 * Returns null for a null file, a path without an extension, or an unknown extension. In that
	 * case the legacy upload leaves out the part's Content-Type line.
	 */
	private static String getMimeType(File file) {
		if (file == null)
			return null;

		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());

		if (TextUtils.isEmpty(extension))
			return null;

		MimeTypeMap mtMimeTypeMap = MimeTypeMap.getSingleton();
		return mtMimeTypeMap.getMimeTypeFromExtension(extension);
	}

	private Context getContext() {
		return context.getApplicationContext();
	}

	private IXoneAndroidApp getApp() {
		// Assumes the Application object implements IXoneAndroidApp; any other application class
		// fails here with ClassCastException.
		return (IXoneAndroidApp)getContext();
	}

	/**
	 * Fails fast with a named NullPointerException so callers never have to check for missing app
	 * data themselves.
	 */
	private IXoneApp getAppData() {
		IXoneApp oApp = getApp().appData();

		if (oApp == null)
			throw new NullPointerException("appData == null");

		return oApp;
	}

	private IXoneObject getSelfObject() {
		// Looks up "self" in the global JavaScript scope, and returns null when it is missing or
		// not an IXoneObject.
		Object oSelf = XOneJavascript.getGlobalScope().get("self");

		if (oSelf instanceof IXoneObject)
			return (IXoneObject) oSelf;

		return null;
	}

	/**
	 * Writes the multipart body by hand. First come the parameter parts, each starting with the
	 * "--" boundary line. Then comes a file part named "file" with its file name, an optional
	 * Content-Type line, a blank line and the raw bytes. The body ends with "--" + boundary +
	 * "--". The connect timeout is 60 seconds and the read timeout 30 seconds. The server's
	 * response is read before the finally block disconnects.
	 */
	private String doUploadFileInternalOld(File fileToUpload, Uri uri, HashMap<String, String> urlParameters, boolean bAllowUnsafeCertificates) throws KeyManagementException, NoSuchAlgorithmException, IOException {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;
		OutputStream os = null;
		FileInputStream fis = null;

		try {
			URL url = new URL(uri.toString());
	        fis = new FileInputStream(fileToUpload);
	        conn = (HttpURLConnection) url.openConnection();
	        
	        if (bAllowUnsafeCertificates)
	        	SslTools.doTrustAllHosts(conn);
	        
	        conn.setDoInput(true); // Allow Inputs
	        conn.setDoOutput(true); // Allow Outputs
	        conn.setUseCaches(false); // Don't use a Cached Copy
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Connection", "Keep-Alive");
	        conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + WINDOWS_MOBILE_BOUNDARY);
	        conn.setConnectTimeout(60000);
	        conn.setReadTimeout(30000);

	        os = conn.getOutputStream();
			
			dos = new DataOutputStream(os);

			if (urlParameters != null) {
				Set<Map.Entry<String, String>> setEntries = urlParameters.entrySet();

				for (final Map.Entry<String, String> item : setEntries) {
					final String sPartName = item.getKey();
					final String sPartData = item.getValue();

					dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + sPartName + "\"" + LINE_END + LINE_END
							+ sPartData + LINE_END + TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
				}
			}

			dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + LINE_END);
			dos.writeBytes("Content-Disposition: form-data; name=\"file\";filename=\"" + fileToUpload.getName() + "\"" + LINE_END);

			final String sMimeType = getMimeType(fileToUpload);
			if (!TextUtils.isEmpty(sMimeType))
				dos.writeBytes("Content-Type: " + sMimeType + LINE_END);

			dos.writeBytes(LINE_END);

			// The file is sent in chunks of at most 1 MB, each sized from fis.available(). When
			// available() reports 0 at end of file, read returns 0 and the loop ends; an empty
			// file sends no bytes.
			final int MAX_BUFFER_SIZE = 1 * 1024 * 1024 /* 1 MB */;
			int bytesAvailable = fis.available();
			int bytesRead;
			int bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
			byte[] buffer = new byte[bufferSize];

			bytesRead = fis.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				dos.write(buffer, 0, bufferSize);
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}

			dos.writeBytes(LINE_END);
			dos.writeBytes(TWO_HYPENS + WINDOWS_MOBILE_BOUNDARY + TWO_HYPENS + LINE_END);
			dos.flush();

			return readResponse(conn);
		} finally {
			Utils.disconnectSafely(conn);
            Utils.closeSafely(dos, os, fis);
		}
	}

	/**
	 * A 200 response is read from the input stream and any other code from the error stream. Lines
	 * are joined with "\r\n" after each one, including the last. Only 200 counts as success: a 201
	 * or 404 throws IOException with the code, HttpStatusCodes' text and any body, for example
	 * "...status code 404 <text>.\nError response: <body>".
	 */
	private String readResponse(HttpURLConnection conn) throws IOException {
		DataInputStream inStream = null;
		InputStream is = null;
		InputStreamReader isirInputStreamReader = null;
		BufferedReader brBufferedReader = null;
		int responseCode;

		try {
			responseCode = conn.getResponseCode();

			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
			}

			// No stream at all: a non-200 code throws with just the code, and a 200 with no body
			// returns "".
			if (is == null) {
				if (responseCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("Connection was not completed successfully, " +
							"server returned HTTP status code " + responseCode);
				} else {
					return "";
				}
			}

			inStream = new DataInputStream(is);
			isirInputStreamReader = new InputStreamReader(inStream);
			brBufferedReader = new BufferedReader(isirInputStreamReader);

			StringBuilder sb = new StringBuilder();
			String sLine;

			while ((sLine = brBufferedReader.readLine()) != null) {
				sb.append(sLine);
				sb.append("\r\n");
			}

			if (responseCode != HttpURLConnection.HTTP_OK) {
				StringBuilder sbErrorMessage = new StringBuilder();

				sbErrorMessage.append("Connection was not completed successfully, server returned HTTP status code ");

				sbErrorMessage.append(responseCode);
				sbErrorMessage.append(' ');
				sbErrorMessage.append(HttpStatusCodes.getStatusText(responseCode));
				if (sb.length() != 0) {
					sbErrorMessage.append(".\nError response: ");
					sbErrorMessage.append(sb);
				}

				throw new IOException(sbErrorMessage.toString());
			}

			return sb.toString();
		} finally {
            Utils.closeSafely(is, inStream, isirInputStreamReader, brBufferedReader);
		}
	}

	/**
	 * Deletes depth-first, children before the directory itself, because File.delete cannot remove
	 * a non-empty directory. It stops at the first failure and returns -1, leaving the remaining
	 * entries in place. A plain file is deleted directly, and a null argument returns -1.
	 */
	private static int deleteDirectory(File dir) {
		int iResult = -1;

		if (dir != null) {
			if (dir.exists() && dir.isDirectory()) {
				String[] children = dir.list();
				
				if (null != children) {
					for (String child : children) {
						iResult = deleteDirectory(new File(dir, child));
						
						if (iResult == -1)
							return iResult;
					}
				}
			}
			
			iResult = dir.delete() ? 0 : -1;
		}

		return iResult;
	}

	/**
	 * Builds a one-dimensional VBS array as long as the input and assigns each element as it is,
	 * so the list methods store File objects, not path strings. A failed assignment is printed and
	 * that slot is left unset. A null input gives null.
	 */
	private static XoneVBSVariable toXOneVBScriptArray(String sMethod, Object[] array) {
		if (array == null)
			return null;

		int[] dimlen = {array.length};
		final XoneVBSVariable oVBScriptArray = new XoneVBSVariable(sMethod + ".result", dimlen, null);

		for (int i = 0; i < array.length; i++) {
			try {
				// From here on dimlen holds the index of the element being assigned rather than
				// the array size.
				dimlen[0] = i;
				oVBScriptArray.GetEvaluator(dimlen).AssignValue(array[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return oVBScriptArray;
	}

	/**
	 * Closes any open connection for the file, then deletes the database and its -journal and -wal
	 * files; the -shm file is not touched here. Missing files are skipped, and a file that exists
	 * but cannot be deleted throws IOException at once, leaving the files after it in place.
	 */
	private static void closeAndDeleteDatabase(File oDatabaseFile) throws IOException {
		File oFileJournal = new File(oDatabaseFile.getAbsolutePath() + "-journal");
		File oFileWal = new File(oDatabaseFile.getAbsolutePath() + "-wal");

		if (oDatabaseFile.exists()) {
			if (DriverManager.isConnectionOpen("sqlite:" + oDatabaseFile.getAbsolutePath())) {
				SqliteConnection conn = DriverManager.getConnection("sqlite:" + oDatabaseFile.getAbsolutePath());

				if (conn != null) {
					SQLiteDatabase db = conn.getDatabase();
					// Only closes a handle that is still open, so a connection already closed
					// elsewhere is not closed twice.
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
			}

			if (!oDatabaseFile.delete()) {
				throw new IOException("Cannot delete database file " + oDatabaseFile.getAbsolutePath());
			}
		}

		if (oFileJournal.exists()) {
			if (!oFileJournal.delete()) {
				throw new IOException("Cannot delete database file " + oFileJournal.getAbsolutePath());
			}
		}

		if (oFileWal.exists()) {
			if (!oFileWal.delete()) {
				throw new IOException("Cannot delete database file " + oFileWal.getAbsolutePath());
			}
		}
	}
	
	/**
	 * With resume on, the data goes to "<target>.partial". A parent folder that cannot be created
	 * gives false, while a URL that is not http(s) throws IllegalArgumentException because that
	 * check is outside the try. Any other failure gives false, and true is returned only when the
	 * downloaded file exists as a regular file.
	 */
	private boolean downloadFileSync(String sUrl, final String sTargetPath, String sMimeType, boolean resume, Function successCallback) {
		String sTargetPathRequest;

		if (resume)
			sTargetPathRequest = sTargetPath + ".partial";
		else
			sTargetPathRequest = sTargetPath;

		File oDest = new File(sTargetPathRequest);
		File oParentPath = oDest.getParentFile();

		if (oParentPath != null && !oParentPath.exists()) {
			if (!oParentPath.mkdirs()) {
				DebugLog("Cannot create parent folder!");
				return false;
			}
		}

		if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://")) 
			throw new IllegalArgumentException("Invalid URL");

		Future<File> oDownloadFuture;

		DebugLog("Downloading file " + sUrl + " to " + sTargetPathRequest + "...");

		try {
			final Uri sUri = Uri.parse(sUrl);

			AsyncHttpGetRequestFile fileRequest = new AsyncHttpGetRequestFile(sUri);
			fileRequest.setResumeEnabled(resume);
			fileRequest.setTimeout(15000);

			DownloadFileCallback downloadFileCallback = new DownloadFileCallback(getContext(), sMimeType, successCallback);

			AsyncHttpClient asyncHttpClient = AsyncHttpClient.newInstance();
			applySecurityConfig(asyncHttpClient);

			oDownloadFuture = asyncHttpClient.executeFile(fileRequest, oDest, downloadFileCallback);

			// Waits for the transfer, then polls every 100 ms until DownloadFileCallback reports
			// it has finished, so the script callback's work is done before this method returns.
			File oDownloadedFile = oDownloadFuture.get();
			
			while (!downloadFileCallback.isFinished()) {
				Thread.sleep(100);
			}

			if (oDownloadedFile != null && oDownloadedFile.exists() && oDownloadedFile.isFile()) {
				DebugLog("Download OK!");
				return true;
			}

			DebugLog("Download failed!");
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			DebugLog("Download failed!");
		}

		return false;
	}

	/**
	 * Same request setup as downloadFileSync, plus headers and the progress, error and unzip
	 * settings on the callback. Here a parent folder that cannot be created throws IOException
	 * instead of returning false. The future is returned without waiting.
	 */
	private Future<?> downloadFileAsync(String sUrl, final String sTargetPath, String sMimeType, boolean resume, final Function successCallback, final Function progressCallback, Function errorCallback, boolean unzip, JSONObject headers) throws IOException, JSONException {
		String sTargetPathRequest = resume ? sTargetPath + ".partial" : sTargetPath;
		File oDest = new File(sTargetPathRequest);
		File oParentPath = oDest.getParentFile();

		if (oParentPath != null && !oParentPath.exists()) {
			if (!oParentPath.mkdirs()) {
				throw new IOException("Cannot create parent folder " + oParentPath.getAbsolutePath());
			}
		}

		if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://"))
			throw new IllegalArgumentException("Invalid URL");

		final Uri sUri = Uri.parse(sUrl);
		AsyncHttpGetRequestFile fileRequest = new AsyncHttpGetRequestFile(sUri);
		fileRequest.setResumeEnabled(resume);
		fileRequest.setTimeout(15000);

		addHeaders(fileRequest, headers);

		DownloadFileCallback downloadFileCallback = new DownloadFileCallback(getContext(), sMimeType, successCallback, progressCallback, errorCallback, unzip);

		AsyncHttpClient asyncHttpClient = AsyncHttpClient.newInstance();
		applySecurityConfig(asyncHttpClient);

		return asyncHttpClient.executeFile(fileRequest, oDest, downloadFileCallback);
	}

	/**
	 * A null throwable is ignored; otherwise its message is logged through the CharSequence
	 * overload.
	 */
	public static void DebugLog(Throwable e) {
		if (e == null)
			return;

		DebugLog(Utils.getThrowableMessage(e));
	}

	/**
	 * Empty or null messages are dropped; the rest go to Utils.DebugLog under the tag
	 * "XOneAndroidFramework".
	 */
	public static void DebugLog(CharSequence sMessage) {
		if (TextUtils.isEmpty(sMessage))
			return;

		Utils.DebugLog("XOneAndroidFramework", sMessage);
	}

	/**
	 * Despite the name, this blocks: the callable runs on a one-thread pool and the caller waits
	 * on get(). The result is whatever the callable stores in the AtomicInteger, which starts at
	 * 0. A failed parent-folder creation or any exception gives 1, while a URL that is not http(s)
	 * throws.
	 */
	private static int downloadFileSyncIfUpdatedAsync(String sUrl, String sTargetPath, final Function progressCallback) throws IOException, NoSuchAlgorithmException {
		final File fTargetFile = new File(sTargetPath);
		final File parentFile = fTargetFile.getParentFile();

		if (parentFile != null && !parentFile.exists()) {
			if (!parentFile.mkdirs()) {
				DebugLog("Cannot create parent folder!");
				return 1;
			}
		}
		
		if (!sUrl.startsWith("http://") && !sUrl.startsWith("https://")) 
			throw new IllegalArgumentException("Invalid URL");
		
		// The server compares this hash with its own copy to decide whether to send the file
		if (fTargetFile.exists()) {
			final String sChecksum = Uri.encode(Utils.getSha1FileChecksum(fTargetFile));
			
			if (!sUrl.contains("?"))
				sUrl += "?hash=" + sChecksum;
			else
				sUrl += "&hash=" + sChecksum;
		}

		DebugLog("Downloading file " + sUrl + " to " + sTargetPath + "...");

		try {
			AtomicInteger atomicReturnvalue = new AtomicInteger(0);
			DownloadFileIfUpdatedCallable downloadFileCallable = new DownloadFileIfUpdatedCallable(sUrl, fTargetFile, atomicReturnvalue, progressCallback);
			FutureTask<?> oDownloadTask = new FutureTask<>(downloadFileCallable);

			ExecutorService oExecutor = Executors.newFixedThreadPool(1);
			oExecutor.execute(oDownloadTask);
			// shutdown() right after execute lets the pool's only thread end once the task
			// completes; the task already queued still runs.
			oExecutor.shutdown();

			oDownloadTask.get();

			return atomicReturnvalue.get();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog("Download failed!");
            return 1;
        }
	}

	/**
	 * Resolved through getFile, which searches all app directories. A missing file throws
	 * FileNotFoundException instead of returning the epoch date that lastModified() would give.
	 */
	private Date doGetLastModifiedDateInternal(Object... args) throws FileNotFoundException {
		Utils.CheckNullParameters("GetLastModifiedDate", args);
		Utils.CheckIncorrectParamCount("GetLastModifiedDate", args, 1);

		final File destinationFile = getFile(StringUtils.SafeToString(args[0]));

		if (!destinationFile.exists())
			throw new FileNotFoundException("GetLastModifiedDate(): File " + destinationFile.getAbsolutePath() + " does not exists");

		long lastModified = destinationFile.lastModified();

		return new Date(lastModified);
	}

	private String getFilePath(Object path) {
		// Converts any script value to a string first, then uses the string overload.
		return getFilePath( StringUtils.SafeToString(path) );
	}

	private File getFile(String path) {
		// Returns a File rather than a path string; used where the caller needs existence checks
		// on the resolved file.
		IXoneApp app = getAppData();
		return Utils.getFileFromAllDirectories(app.getApplicationName(), app.getAppPath(), path);
	}

	private String getFilePath(String path) {
		// The common resolver for script paths, working from the app's name and path. Callers
		// treat an empty result as failure, usually by returning -1.
		IXoneApp app = getAppData();
		return Utils.getPathFromAllDirectoriesSafe(app.getApplicationName(), app.getAppPath(), path);
	}

	/**
	 * Every Invoke case has an entry here, keyed by the lowercased method name that GetTypeInfo
	 * looks up. The parameter lists describe the positional VBS forms only.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> lstTypeInfoDataList = new Hashtable<>();
		XoneVBSTypeInfoHolder oTypeInfo;

		oTypeInfo = new XoneVBSTypeInfoHolder("Download", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		oTypeInfo.AddParam("destination", 1, false);
		oTypeInfo.AddParam("title", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("DownloadIfUpdated", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);
		
		oTypeInfo = new XoneVBSTypeInfoHolder("AsyncDownload", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		oTypeInfo.AddParam("destination", 1, false);
		oTypeInfo.AddParam("title", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("AsynchronousDownload", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		oTypeInfo.AddParam("destination", 1, false);
		oTypeInfo.AddParam("title", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("DownloadDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("FileExists", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("DirectoryExists", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);
		
		oTypeInfo = new XoneVBSTypeInfoHolder("ListFiles", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("ListDirectories", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("CreateDirectory", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Rename", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("source", 1, false);
		oTypeInfo.AddParam("dest", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Copy", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("source", 1, false);
		oTypeInfo.AddParam("dest", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("DeleteDirectory", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Move", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("source", 1, false);
		oTypeInfo.AddParam("destination", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("DeleteDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Zip", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("ZipAll", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("target", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("Unzip", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);
		
		oTypeInfo = new XoneVBSTypeInfoHolder("OpenFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("GetChecksum", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("file", 1, false);
		oTypeInfo.AddParam("checksumtype", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("UploadFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("url", 1, false);
		oTypeInfo.AddParam("path", 1, false);
		oTypeInfo.AddParam("params", 1, true);
		oTypeInfo.AddParam("version", 2, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("ToBase64", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("file", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("ToFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("base64string", 1, false);
		oTypeInfo.AddParam("file", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("GetSize", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("file", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("ReadFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("file", 1, false);
		oTypeInfo.AddParam("encoding", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("SaveFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("file", 1, false);
		oTypeInfo.AddParam("data", 1, false);
		oTypeInfo.AddParam("append", 6, true);
		oTypeInfo.AddParam("encoding", 1, true);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("AddOnDirectoryChangedListener", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);
		
		oTypeInfo = new XoneVBSTypeInfoHolder("RemoveOnDirectoryChangedListener", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		oTypeInfo = new XoneVBSTypeInfoHolder("GetLastModifiedDate", RuntimeTypeInfoType.RTTI_FUNCTION);
		oTypeInfo.AddParam("path", 1, false);
		lstTypeInfoDataList.put(oTypeInfo.getName().toLowerCase(Locale.US), oTypeInfo);

		return lstTypeInfoDataList;
	}

    @Override
    public Object GetPropertyManager(String sPropertyName, Object[] oArgs) throws XoneScriptException {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return "FileManager";
    }
}
