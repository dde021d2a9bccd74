/*
 * Answers content-provider queries by running the current company's "ondataquery" script node with
 * the non-empty projection strings, and returns the cursor that node fills through a
 * DataProviderResult. query cleans the projection and calls launch. launch picks a path from the
 * framework status. With no app data, it loads configuration, license and database, logs on the
 * last saved user, runs the query and then closes the application. With app data but no user,
 * while this package's activity is on top, it logs that user on first. Otherwise it runs the query
 * directly. The query path waits for other scripts, marks the app busy while it runs, and reports
 * failures to the last edit view.
 */
package com.pelvera.android.framework.providers;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.enums.FrameworkStatus;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.runtimeobjects.DataProviderResult;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.NativeArray;

import xone.runtime.core.XoneDataObject;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class DataProvider extends ContentProvider {

	/**
	 * Fallback returned by getLastAppUserName when the last-executed ini is missing, lacks the
	 * user key, holds an empty value, or cannot be read, so that method never returns null.
	 */
	private static final String DEFAULT_USER_NAME = "admin"; //$NON-NLS-1$
	private static final String TAG = "DataProvider"; //$NON-NLS-1$

	/**
	 * Writes are not supported: this always reports zero deleted rows.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * No setup happens here; app data is loaded on demand by launch when the first query arrives.
	 */
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		try {
			// A missing uri or an empty projection short-circuits to an empty cursor; only launch
			// below can make query return null.
			if (uri == null || projection == null || projection.length <= 0)
				return getEmptyCursor();

			// Blank and null entries are dropped in order, e.g. {"a", "", null, "b"} becomes {"a",
			// "b"}, so the script array holds only real values.
			String[] finalProjection = removeEmptyValues(projection);
			return launch(TypeConverter.toJavascript(finalProjection));
		} catch(Exception e) {
			// Any failure, including one from launch, is shown through the last edit view when
			// there is one, and becomes an empty cursor.
			handleError(e);
			return getEmptyCursor();
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

    /**
     * Builds a new cursor with zero columns and zero initial capacity on every call.
     */
    private static MatrixCursor getEmptyCursor() {
		final String[] emptyColumnNames = {};
		final int emptyCursorSize = 0;
		return new MatrixCursor(emptyColumnNames, emptyCursorSize);
    }

	private static String[] removeEmptyValues(String[] projection) {
		if (projection == null || projection.length <= 0)
			return new String[] {};

		List<String> validValues = new ArrayList<String>();
		for (String value : projection) {
			if (!TextUtils.isEmpty(value))
				validValues.add(value);
		}

		return validValues.toArray(new String[] {});
	}

	/**
	 * Runs the node once doOnDataQuery has checked the preconditions. Returns the cursor built
	 * from the result object, or null after reporting any failure.
	 */
	private Cursor doOnDataQueryInternal(NativeArray arrValues) {
		final xoneApp xoneApp = getApp();

		IXoneApp appData = getAppData();

		if (appData == null)
			return null;

		try {
	    	IXoneObject appNode = appData.getCurrentCompany();

	    	if (appNode == null)
		    	return null;

	    	// Wait until no other script is running
	    	while (appData.IsScriptExecute()) {
	    		// Polls every 100 ms with no timeout; if the app data disappears meanwhile, it
	    		// gives up with null. An interrupted sleep is only printed and the loop continues.
	    		try {
					Thread.sleep(100);
					if (getAppData() == null)
						return null;
				} catch (Exception e) {
					e.printStackTrace();
				}
	    	}

	    	if (getAppData() == null)
				return null;

			// The busy flag is set only after the wait. The finally block clears it on every exit
			// from the try, including the early null returns above.
			appData.setisbusy(true);

	    	// The node receives the projection array and this result object as its two arguments
	    	// and fills the result, which is converted to a cursor afterwards.
	    	final DataProviderResult result = new DataProviderResult(this);

	    	appNode.ExecuteNode("ondataquery", new Object[] { arrValues, result } ); //$NON-NLS-1$

	    	// One value is popped after execution; a non-null value must be an XoneDataObject or
	    	// the cast throws into the catch below, and it is handed to editCustomObject.
	    	XoneDataObject res = (XoneDataObject)appData.PopValue();
	    	if (res != null)
	    		xoneApp.editCustomObject(res);

	    	return result.toCursor();
		} catch(Exception e) {

			e.printStackTrace();
			// The app's own error, when present, replaces the exception message; if the final text
			// is empty, the exception object itself is passed to handleError instead.
			String errMessage = e.getMessage();
			if (TextUtils.isEmpty(errMessage))
				errMessage = ""; //$NON-NLS-1$

			IXoneApp localApp = getAppData();
			// If the app data vanished during execution, nothing is reported and null is returned.
			if (localApp == null)
				return null;
			IXoneError xoneError = localApp.getError();
			if (xoneError != null)
				errMessage = xoneError.getDescription();

			// The user sees the error only when the last edit view is an IXoneActivity; otherwise
			// only the stack trace is printed.
			FragmentActivity lastActivity = xoneApp.getLastEditView();
			if (lastActivity instanceof IXoneActivity)
			{
				if (!TextUtils.isEmpty(errMessage ))
					((IXoneActivity)lastActivity).handleError(errMessage);
				else
				((IXoneActivity)lastActivity).handleError(e);
			}
		} finally {
			IXoneApp localApp = getAppData();
			if (localApp != null)
				localApp.setisbusy(false);
		}

		return null;
	}

	/**
	 * Checks, in order, that the app is marked loaded, app data and its config file exist, a
	 * current company exists and it defines an "ondataquery" node. Any missing piece returns null
	 * without running a script.
	 */
	private Cursor doOnDataQuery(NativeArray arrValues)
	{
		final xoneApp xoneApp = getApp();

		IXoneApp appData = getAppData();
		if (!xoneApp.getAppisLoad())
			return null;

		if (appData == null)
			return null;

		if (appData.getConfigFile() == null)
			return null;

    	IXoneObject appNode = appData.getCurrentCompany();
    	if (appNode == null)
	    	return null;

    	if (appNode.GetNode("ondataquery") == null) //$NON-NLS-1$
    		return null;

		Utils.DebugLog("XOneAndroidFramework", "Invoking <ondataquery> node"); //$NON-NLS-1$ //$NON-NLS-2$

		return doOnDataQueryInternal(arrValues);
	}

	/**
	 * Builds app data when it is absent, naming it from lastexecuted.ini and reading
	 * UseTranslation from app.ini. It then reads license.ini into master data, loads settings and
	 * mappings, and opens the configured database with an "sqlite:" prefix. It returns null as
	 * soon as a file is missing or any step throws.
	 */
	private IXoneApp loadApp() {
		final String XONE_START_FILE_MAPPINGS = "mappings.xne"; //$NON-NLS-1$
		final String XONE_START_FILE_MAPPINGS_MIG = "mappings.xml"; //$NON-NLS-1$
		final String XONE_START_FILE_SETTINGS = "app.xml"; //$NON-NLS-1$
		final xoneApp xoneApp = getApp();

		IXoneApp appData = getAppData();

		try {
    		if (appData == null) {
    			xoneApp.initAllApp();	// Para inicializar el appData

    			xoneApp.setAppName(getLastAppName());
    			appData = getAppData();

    			// If initAllApp leaves the app data null, this call throws and the outer catch
    			// returns null.
    			appData.setUserInterface(new XoneGlobalUI());

    			final boolean useTranslationDefaultValue = true;
    			String useTranslation = Utils.getFieldFromFile(xoneApp.getExecutionPath(), "app.ini", "UseTranslation"); //$NON-NLS-1$ //$NON-NLS-2$
    			// StringUtils.ParseBoolValue is given true as the fallback when the ini value is
    			// absent or not boolean.
    			xoneApp.setUseTranslation(StringUtils.ParseBoolValue(useTranslation, useTranslationDefaultValue));
    		}

    		appData.setDatemask("ymd"); //$NON-NLS-1$

    		String executionPath = xoneApp.getExecutionPath();

    		InputStream fileInputStream = null, settingsInputStream = null;
    		final String XONE_FILE_SETTINGS = XONE_START_FILE_SETTINGS;
    		int configFormat = 1; // 1 = mappings.xml, 2 = mappings.xne

    		try {
    			fileInputStream = xoneApp.LoadFileThrowsFileNotFoundException(xoneApp, "license.ini"); //$NON-NLS-1$
    		} catch(Exception e) {
    			e.printStackTrace();
    		}

    		// Without license.ini nothing further is loaded.
    		if (fileInputStream == null)
    			return null;

    		int issueCode;
    		try {
    			issueCode = appData.InitMasterData(fileInputStream);
    		} finally {
				Utils.closeSafely(fileInputStream);
    		}
    		// Codes -1 and -2 both abort loading; any other value continues. The stream is already
    		// closed by the finally above.
    		if (issueCode == -1)
    			return null;
    		else if (issueCode == -2)
    			return null;

    		String xne_start_file_mappings = XONE_START_FILE_MAPPINGS;
    		// Loading stops only when neither the localized mappings.xml nor mappings.xne exists.
    		// Otherwise the name starts as mappings.xml, and the settings lookup after it runs in
    		// either case.
    		if (!new File(LocalizationUtils.getLocaleFileName(xoneApp, xoneApp.getFormatPathFile(XONE_START_FILE_MAPPINGS_MIG), xoneApp.useTranslation())).exists()
    				&& !xoneApp.get().FileExist(XONE_START_FILE_MAPPINGS, appData.isEncryptFiles()))
    			return null;
    		else
    			xne_start_file_mappings = XONE_START_FILE_MAPPINGS_MIG;

    			boolean encryptFiles = appData.isEncryptFiles();
    			// The settings file is app.xml, with ".sec" appended when files are encrypted;
    			// when it is absent, settingsInputStream stays null and LoadConfigFile receives
    			// null.
    			if (new File(LocalizationUtils.getLocaleFileName(xoneApp, xoneApp.getFormatPathFile(XONE_FILE_SETTINGS + (encryptFiles ? ".sec" : "")), xoneApp.useTranslation())).exists()) //$NON-NLS-1$ //$NON-NLS-2$
    				settingsInputStream = xoneApp.LoadFile(XONE_FILE_SETTINGS, encryptFiles);

    		try {
	    		// mappings.xne wins over mappings.xml when both exist, and switches configFormat
	    		// to 2.
	    		if (xoneApp.get().FileExist(XONE_START_FILE_MAPPINGS, appData.isEncryptFiles())) {
	    			xne_start_file_mappings = XONE_START_FILE_MAPPINGS;
	    			configFormat = 2;
	    		}
	    		fileInputStream = xoneApp.LoadFile(xne_start_file_mappings, appData.isEncryptFiles());

	   			appData.LoadConfigFile(executionPath, settingsInputStream, fileInputStream, xoneApp.useTranslation(), configFormat);

    		} finally {
    				// Both streams are closed even when LoadConfigFile throws.
    				Utils.closeSafely(fileInputStream);
    				Utils.closeSafely(settingsInputStream);
    		}

    		appData.setObjectPrefix("gen"); //$NON-NLS-1$

	    	final String prefix = "sqlite:"; //$NON-NLS-1$
	    	// The database file named by the config must already exist; nothing creates it here.
	    	File f = new File(xoneApp.getFormatPathFile(appData.getDataBasePath()));
	    	if (!f.exists())
	    		return null;

			appData.Initialize(prefix + f.getAbsolutePath());

    		xoneApp.runDebugguerIfNeeded();

    		// The loaded flag is set only after every step succeeds; doOnDataQuery refuses to run
    		// without it.
    		xoneApp.setAppisLoad(true);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	}

		return appData;
	}

	/**
	 * Looks up the key built from the app name, e.g. app name "sales" gives "sales##user", and
	 * falls back to the default user on every miss.
	 */
	private String getLastAppUserName() {
		try {
			IniFileHandler lastExecutedHandler = getLastAppExecutedIni();
			if (lastExecutedHandler == null)
				return DEFAULT_USER_NAME;

			String clave = getApp().getAppName() + "##user"; //$NON-NLS-1$
			if (!lastExecutedHandler.hasValue(clave))
				return DEFAULT_USER_NAME;

			String appNameValue = lastExecutedHandler.getValue(clave);
			if (TextUtils.isEmpty(appNameValue))
				return DEFAULT_USER_NAME;

			return appNameValue;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return DEFAULT_USER_NAME;
	}

	/**
	 * Returns null on every miss or failure, and loadApp passes that null straight to setAppName.
	 */
	private String getLastAppName() {
		try {
			IniFileHandler lastExecutedHandler = getLastAppExecutedIni();
			if (lastExecutedHandler == null)
				return null;

			if (!lastExecutedHandler.hasValue("appname")) //$NON-NLS-1$
				return null;

			String appNameValue = lastExecutedHandler.getValue("appname"); //$NON-NLS-1$
			if (TextUtils.isEmpty(appNameValue))
				return null;

			return appNameValue;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * A missing file yields null, which callers treat as having no saved record.
	 */
	private IniFileHandler getLastAppExecutedIni() throws IOException {
		File lastExecuted = new File(getApp().getFilesDir(), "lastexecuted.ini"); //$NON-NLS-1$
		if (!lastExecuted.exists())
			return null;

		return new IniFileHandler(lastExecuted);
	}

	/**
	 * Loads the app if needed, then logs on the saved or default user with empty strings for the
	 * other two arguments and demo mode forced. The username null check cannot fire, because
	 * getLastAppUserName never returns null.
	 */
	private IXoneObject doNotifyLogon() {
		IXoneApp appData = getAppData();
		if (appData == null) {
			appData = loadApp();
		}

		if (appData == null)
			return null;

		try {
			String username = getLastAppUserName();
			if (username == null) {
				Utils.DebugLog(TAG, "User has never loggued in the app before");
				return null;
			}

	    	boolean forceDemo = true;
	    	IXoneObject xoneObj = appData.LogonUser(username, "", "", forceDemo); //$NON-NLS-1$ //$NON-NLS-2$

	    	return xoneObj;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs the ondataquery node with the given projection values.
	 *
	 * @param projection projection values passed to the node
	 * @return the cursor built by the node, or null
	 * @throws Exception
	 */
	public Cursor launch(NativeArray projection) throws Exception {
		// Renames the calling thread to the tag for logging.
		Thread.currentThread().setName(TAG);
		switch (getFrameworkStatus()) {
		case NotRunning:
		{
			Utils.DebugLog(TAG, "run(): App is not running, creating new application scope for ondataquery node execution");
			try {
				// Looper.prepare throws when the thread already has a looper; swallowing that lets
				// repeated queries on the same thread continue.
				Looper.prepare();
			}
			catch (Exception ex) {
				// Ignore exception if it happens
			}
			IXoneObject queryNode = doNotifyLogon();
	    	if (queryNode == null) {
				Utils.DebugLog(TAG, "run(): Cannot create application scope, skipping ondataquery node execution");
				return null;
	    	}

	    	try {
	    		return doOnDataQuery(projection);
	    	} finally {
	    		// The application scope created only for this query is closed whether
	    		// doOnDataQuery returns or throws.
	    		final boolean refreshApp = false;
	    		final String className = TAG + ".launch()";
				getApp().closeApplication(className, refreshApp);
	    	}
		}

		case NotLoggedInYet:
		{
			Utils.DebugLog(TAG, "run(): App is running, not logged in yet. Attempting to logon with last saved username");
			IXoneApp appData = getAppData();
			if (appData == null) {
				Utils.DebugLog("XOneDebug.log", "run(): Inconsistent state, appData is null. Skipping ondataquery node execution");
				return null;
			}

			String username = getLastAppUserName();
			if (username == null) {
				Utils.DebugLog(TAG, "run(): User has never loggued in the app before, skipping ondataquery node execution");
				return null;
			}

			// Same logon as the NotRunning path, but here the running application is left open
			// afterwards.
			IXoneObject queryNode = appData.LogonUser(username, "", "", true);
			if (queryNode == null) {
				Utils.DebugLog("XOneDebug.log", "run(): Cannot logon user, skipping ondataquery node execution");
				return null;
			}

			return doOnDataQuery(projection);
		}

		case Running:
			Utils.DebugLog("XOneDebug.log", "run(): App is running and logged in");
			return doOnDataQuery(projection);
		}

		// Any status not handled above yields null.
		return null;
	}

	/**
	 * No app data gives NotRunning and a logged-on user gives Running. Otherwise the top task
	 * decides: none gives NotRunning, this package gives NotLoggedInYet, and another package gives
	 * Running.
	 */
	private static FrameworkStatus getFrameworkStatus() {
		IXoneApp appData = getAppData();
		if (appData == null)
			return FrameworkStatus.NotRunning;

		String visibleActivityPackage = getVisibleActivityPackageName();

		if (appData.getUser() != null)
			return FrameworkStatus.Running;

		if (TextUtils.isEmpty(visibleActivityPackage))
			return FrameworkStatus.NotRunning;

		if (visibleActivityPackage.compareTo(getApp().getPackageName()) == 0)
			return FrameworkStatus.NotLoggedInYet;

		return FrameworkStatus.Running;
	}

	private static String getVisibleActivityPackageName() {
		try {
			ActivityManager activityManager = getActivityManager();
			final int maxNumTasks = 1;
			// Asks for at most one task, the top one. getRunningTasks is deprecated and may report
			// only the caller's own tasks.
			List<ActivityManager.RunningTaskInfo> serviceList = activityManager.getRunningTasks(maxNumTasks);

			if (serviceList != null && serviceList.size() > 0) {
				ComponentName topActivity = serviceList.get(0).topActivity;
				if (topActivity == null) {
					Utils.DebugLog("XOneAndroidFramework", TAG + ".getVisibleActivityPackageName(): Top activity is null");
					return null;
				}

				return topActivity.getPackageName();
			}
			else {
				Utils.DebugLog("XOneAndroidFramework", TAG + ".getVisibleActivityPackageName(): No running tasks found");
				return null;
			}
		}
		catch (Exception ex) {
			// Any failure, including the NullPointerException from getActivityManager, yields
			// null, which getFrameworkStatus treats as NotRunning.
			ex.printStackTrace();
		}

		return null;
	}

	private static ActivityManager getActivityManager() {
		ActivityManager data = (ActivityManager) getApp().getSystemService(Context.ACTIVITY_SERVICE);
		if (data == null)
			throw new NullPointerException("Cannot obtain ActivityManager service");

		return data;
	}

	private static xoneApp getApp() {
		return xoneApp.get();
	}

	private static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	private static void handleError(Throwable throwable) {
		if (throwable == null)
			return;

		final xoneApp xoneApp = getApp();
		// The last edit view serves as the error handler; when there is none, the stack trace is
		// printed instead.
		final IErrorHandler errorHandler = (IErrorHandler)xoneApp.getLastEditView();
		if (errorHandler != null)
			errorHandler.handleError(throwable);
		else
			throwable.printStackTrace();
	}
}
