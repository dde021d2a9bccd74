/*
 * Exposes replicator control and status as a script object named "Replica" to both a
 * VBScript-style runtime and Rhino JavaScript. Script calls arrive either through Invoke, which
 * dispatches on the lower-cased function name, or through JavaScript properties that wrap each
 * @ScriptAllowed method, and both paths end in the same instance methods. Status values come from
 * three places: counters in the replicator's shared preferences, the master_replica_queue table of
 * a SQLite database, and a license.ini file in the app path, which is cached in one field and
 * reloaded from disk before any write. Control calls start or stop the replicator through Utils,
 * poll the queue until it empties, or reach replicator classes looked up by name through
 * reflection. Public methods are synchronized on the instance, so one long call such as queue
 * processing blocks the others on the same object.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Extends Rhino's BaseFunction so JavaScript can call the object itself as a function, and
 * implements IRuntimeObject so the VBScript-style runtime can invoke it by name and ask for type
 * info.
 */
@ScriptAllowed
public class XoneReplicaConsole extends BaseFunction implements IRuntimeObject {
  /**
   * Prefix prepended to every restriction name before it becomes a license.ini key, and the prefix
   * clearAllRestrictions matches (ignoring case) when it deletes restrictions.
   */
  private static final String RESTRICTION  = "Restriction";
  /**
   * Marker that populateDataFromFile strips from log lines before returning them to scripts.
   */
  private static final String INIT_LOG_TAG = "##XONEREPLICATORTAG##";

  private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XoneReplicaConsole.class, ScriptAllowed.class);
  /**
   * Lookup table for GetTypeInfo, keyed by the lower-cased function name so that lookups ignore
   * case.
   */
  private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();

  private final IXoneAndroidApp app;
  private final IScriptRuntime scriptRuntime;

  /**
   * Lazily loaded cache of license.ini; null means "not loaded yet". Read methods reuse it once
   * loaded, so changes made to the file by someone else are not seen until a write method calls
   * reloadLicenseFile.
   */
  private IniFileHandler ifhLicense;

  /**
   * Registers one function descriptor per script-visible name; the names here are what GetTypeInfo
   * can answer for, and parameters are added only for the functions that take them. Every key is
   * lower-cased with Locale.US so the lookup does not depend on the device locale.
   */
  private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
    XoneVBSTypeInfoHolder tiTempObject;
    final Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

    //region RecordsRX
    tiTempObject = new XoneVBSTypeInfoHolder("RecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region RecordsTX
    tiTempObject = new XoneVBSTypeInfoHolder("RecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region TotalRecordsRX
    tiTempObject = new XoneVBSTypeInfoHolder("TotalRecordsRX", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region TotalRecordsTX
    tiTempObject = new XoneVBSTypeInfoHolder("TotalRecordsTX", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region RecordsPend
    tiTempObject = new XoneVBSTypeInfoHolder("RecordsPend", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region LastError
    tiTempObject = new XoneVBSTypeInfoHolder("LastError", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region CurrentState
    tiTempObject = new XoneVBSTypeInfoHolder("CurrentState", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region Log
    tiTempObject = new XoneVBSTypeInfoHolder("Log", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetHostname
    tiTempObject = new XoneVBSTypeInfoHolder("GetHostname", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("index", 2, true);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetLicense
    tiTempObject = new XoneVBSTypeInfoHolder("GetLicense", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetMid
    tiTempObject = new XoneVBSTypeInfoHolder("GetMid", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetDatabaseId
    tiTempObject = new XoneVBSTypeInfoHolder("GetDatabaseId", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetFileDownloadUrl
    tiTempObject = new XoneVBSTypeInfoHolder("GetFileDownloadUrl", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region Start
    tiTempObject = new XoneVBSTypeInfoHolder("Start", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("type", 1, true);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region Stop
    tiTempObject = new XoneVBSTypeInfoHolder("Stop", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region SetRestriction
    tiTempObject = new XoneVBSTypeInfoHolder("SetRestriction", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("restriction", 1, false);
    tiTempObject.AddParam("options", 7, false);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region ClearRestrictions
    tiTempObject = new XoneVBSTypeInfoHolder("ClearRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("restriction", 1, false);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region ClearAllRestrictions
    tiTempObject = new XoneVBSTypeInfoHolder("ClearAllRestrictions", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region ProcessReplicatorQueue
    tiTempObject = new XoneVBSTypeInfoHolder("ProcessReplicatorQueue", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("object", 8, false);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region GetReplicaQueuePendingOperations
    tiTempObject = new XoneVBSTypeInfoHolder("GetReplicaQueuePendingOperations", RuntimeTypeInfoType.RTTI_FUNCTION);
    tiTempObject.AddParam("appName", 1, false);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region TestConnection
    tiTempObject = new XoneVBSTypeInfoHolder("TestConnection", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region TestAuthentication
    tiTempObject = new XoneVBSTypeInfoHolder("TestAuthentication", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    //region CleanFilesDatabase
    tiTempObject = new XoneVBSTypeInfoHolder("CleanFilesDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
    lstData.put(tiTempObject.getName().toLowerCase(Locale.US), tiTempObject);
    //endregion

    return lstData;
  }

  /**
   * Puts one wrapper property per annotated method on this object, so a JavaScript call such as
   * Replica.start("data") reaches the Java method of the same name. Returns early when reflection
   * found no annotated methods.
   */
  private void addJavascriptFunctions() {
    if (lstScriptAllowedMethods.size() <= 0) {
      return;
    }

    for (Method m : lstScriptAllowedMethods) {
      ScriptableObject.putProperty(this, m.getName(), new BaseFunctionJavaMethodWrapper(this, m));
    }
  }

  /**
   * Fields are assigned before addJavascriptFunctions runs, because the wrappers it creates hold a
   * reference to this instance.
   */
  public XoneReplicaConsole(IXoneAndroidApp ixaApp, IScriptRuntime irScriptRuntime) {
    scriptRuntime = irScriptRuntime;
    app = ixaApp;
    addJavascriptFunctions();
  }

  /**
   * Calling the object from JavaScript builds a new instance that shares the app and runtime but
   * starts with an empty license cache.
   */
  @Override
  public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
    return new XoneReplicaConsole(app, scriptRuntime);
  }

  public IRuntimeScope getScope() {
    return scriptRuntime.getCurrentScope();
  }

  /**
   * Case-insensitive dispatch for the VBScript-style runtime: "START", "Start" and "start" all
   * reach start(params). Functions that take no arguments ignore params, and any name without a
   * case here throws IllegalArgumentException.
   */
  @Override
  public Object Invoke(String sFunctionName, int typeCall, Object[] params) throws IOException, JSONException {
    // Locale.US keeps the lower-casing stable under locales such as Turkish, where "I" would
    // otherwise not become "i".
    String sFunction = sFunctionName.toLowerCase(Locale.US);

    switch (sFunction) {
      case "cleanfilesdatabase":
        return cleanFilesDatabase();
      case "clearallrestrictions":
        return clearAllRestrictions();
      case "getreplicaqueuependingoperations":
        return getReplicaQueuePendingOperations(params);
      case "setrestriction":
        return setRestriction(params);
      case "getmid":
        return getMid();
      case "processreplicatorqueue":
        return processReplicatorQueue(params);
      case "getdatabaseid":
        return getDatabaseId();
      case "getlicense":
        return getLicense();
      case "getfiledownloadurl":
        return getFileDownloadUrl();
      case "totalrecordsrx":
        return getTotalRecordsRx();
      case "totalrecordstx":
        return getTotalRecordsTx();
      case "log":
        return getLog();
      case "stop":
        return stop();
      case "start":
        return start(params);
      case "testauthentication":
        return testAuthentication();
      case "testconnection":
        return testConnection();
      case "recordsrx":
        return getRecordsRx();
      case "recordstx":
        return getRecordsTx();
      case "recordspend":
        return getRecordsPend();
      case "clearrestrictions":
        return clearRestrictions(params);
      case "gethostname":
        return getHostname(params);
      default:
        throw new IllegalArgumentException(getName() + "(): Function " + sFunctionName + " not implemented.");
    }
  }

  @Override
  public Object GetPropertyManager(String sVarName, Object[] oParameters) {
    return null;
  }

  /**
   * Returns the descriptor built in createTypeInfoData, or null for names that were not registered
   * there.
   */
  @Override
  public IRuntimeTypeInfo GetTypeInfo(String sMethodName) {
    sMethodName = sMethodName.toLowerCase(Locale.US);
    if (lstTypeInfoList.containsKey(sMethodName)) {
      return lstTypeInfoList.get(sMethodName);
    }

    return null;
  }

  /**
   * Stores a restriction as a JSON string in license.ini under "Restriction" plus the given name.
   * Example: SetRestriction("Sync", options) writes the key "RestrictionSync". Exactly two
   * non-null parameters are required, and the name must not be empty.
   */
  @ScriptAllowed
  public synchronized XoneReplicaConsole setRestriction(Object... params) throws JSONException, IOException {
    String sRestrictionName;
    String sRestrictionValue;

    Utils.CheckNullParameters("SetRestriction", params);
    Utils.CheckIncorrectParamCount("SetRestriction", params, 2);

    sRestrictionName = StringUtils.SafeToString(params[0]);
    if (TextUtils.isEmpty(sRestrictionName)) {
      throw new IllegalArgumentException("SetRestriction(): Restriction name is empty");
    }

    // Example: the name "Wifi" becomes the key "RestrictionWifi", which clearRestrictions("Wifi")
    // later removes.
    sRestrictionName = RESTRICTION + sRestrictionName;

    if (params[1] == null) {
      throw new IllegalArgumentException("SetRestriction(): Empty options");
    }

    // Reloads from disk rather than trusting the cache, so the write is applied on top of the
    // file's current content instead of an older snapshot.
    reloadLicenseFile();

    // Accepts only a JavaScript object or a VBScript variable; any other options type throws from
    // toJson before anything is written.
    sRestrictionValue = toJson(params[1]);

    ifhLicense.setValue(sRestrictionName, sRestrictionValue);

    // Save to a temporary file first, then replace the original license file
    File licenseFile = getLicenseFile();
    // The temporary file sits in the same directory as license.ini, so the rename stays within one
    // directory.
    File tempIniFile = new File(licenseFile.getParentFile(), "license_temp.ini");

    ifhLicense.save(tempIniFile);

    Utils.renameFile(tempIniFile, licenseFile);

    return this;
  }

  /**
   * Converts script options to a JSON object string. Rhino objects go through RhinoUtils, and
   * VBScript variables are parsed from their "key:value" or "key:v1,v2" entries.
   */
  private static String toJson(Object obj) throws JSONException {
    if (obj instanceof NativeObject) {
      return RhinoUtils.toJson(obj, false);
    }

    // Each non-empty entry is split at its first colon into a key and a value. The value is then
    // split on commas and converted item by item. Example: "days:1,true,x" becomes "days": [1.0,
    // true, "x"], and "max:10" becomes "max": 10.0.
    if (obj instanceof XoneVBSVariable) {
      Vector<Object> vector = ((XoneVBSVariable) obj).GetContents();
      JSONObject json = new JSONObject();

      for (Object element : vector) {
        String stringValue = StringUtils.SafeToString(element);

        if (!TextUtils.isEmpty(stringValue)) {

          int index = stringValue.indexOf(":");
          String key = stringValue.substring(0, index);
          String value = stringValue.substring(index + 1);

          // String.split drops trailing empty strings, so "k:a," yields a single value and is
          // stored as a scalar, not an array.
          String[] values = value.split(",");
          Object[] reconvertedValues = reconvertValues(values);

          // A single value is stored directly rather than as a one-element array.
          if (values.length == 1) {
            json.put(key, reconvertedValues[0]);
          } else {
            JSONArray jsonArray = new JSONArray();
            for (Object currElement : reconvertedValues) {
              jsonArray.put(currElement);
            }

            json.put(key, jsonArray);
          }
        }

      }

      return json.toString();
    }

    throw new IllegalArgumentException("Incorrect parameter type");
  }

  /**
   * Turns each comma-separated string into a Boolean, a Double or the original string, checked in
   * that order, so "TRUE" becomes true, and "3" becomes 3.0 rather than an integer.
   */
  private static Object[] reconvertValues(String[] values) {
    Object[] results = new Object[values.length];
    for (int i = 0; i < values.length; i++) {
      String currentString = values[i];
      // Compiles the pattern anew on every element; matches() requires the whole string to be
      // "true" or "false" in any case.
      if (Pattern.compile("true|false", Pattern.CASE_INSENSITIVE).matcher(currentString).matches()) {
        results[i] = Boolean.parseBoolean(currentString);
      } else if (isDouble(currentString)) {
        results[i] = Double.parseDouble(currentString);
      } else {
        results[i] = currentString;
      }
    }

    return results;
  }

  /**
   * Removes one or more restrictions named in a comma-separated string. Example: "Wifi,Roaming"
   * deletes the keys "RestrictionWifi" and "RestrictionRoaming". Names are not trimmed, so a space
   * after a comma stays part of the key.
   */
  @ScriptAllowed
  public synchronized XoneReplicaConsole clearRestrictions(Object... params) throws IOException {

    Utils.CheckNullParameters("ClearRestrictions", params);
    Utils.CheckIncorrectParamCount("ClearRestrictions", params, 1);

    String input = StringUtils.SafeToString(params[0]);
    String[] restrictions = input.split(",");

    if (restrictions.length <= 0) {
      throw new IllegalArgumentException("ClearRestrictions(): Restriction name is empty");
    }

    // Reloads from disk first so that keys written elsewhere since the last load survive the save.
    reloadLicenseFile();

    for (String currentRestriction : restrictions) {
      currentRestriction = RESTRICTION + currentRestriction;
      ifhLicense.removeValue(currentRestriction);
    }

    saveLicenseFile();

    return this;
  }

  /**
   * Collects the matching keys first and removes them in a second pass, because removing entries
   * from a LinkedHashMap while iterating over its key set would throw
   * ConcurrentModificationException.
   */
  @ScriptAllowed
  public synchronized XoneReplicaConsole clearAllRestrictions() throws IOException {
    LinkedHashMap<String, String> fields;

    reloadLicenseFile();
    fields = ifhLicense.getFields();

    Set<String> keys = fields.keySet();

    ArrayList<String> toDelete = new ArrayList<>();

    // StartsWithIgnoreCase also catches keys such as "restrictionX" that were not written through
    // setRestriction.
    for (String key : keys) {
      if (StringUtils.StartsWithIgnoreCase(key, RESTRICTION)) {
        toDelete.add(key);
      }
    }

    for (String currentKey : toDelete) {
      fields.remove(currentKey);
    }

    saveLicenseFile();

    return this;
  }

  /**
   * Blocks until the replica queue in a database is empty or 60 seconds have passed. It returns
   * true only when the queue is found empty. The argument is either a provisioning response, which
   * also triggers a broadcast to its receiver on success, or a path string. Because the method is
   * synchronized, the instance stays locked while it sleeps.
   */
  @ScriptAllowed
  public synchronized boolean processReplicatorQueue(Object... params) {
    boolean result;
    String databasePath;

    Utils.CheckNullParameters("ProcessReplicatorQueue", params);
    Utils.CheckIncorrectParamCount("ProcessReplicatorQueue", params, 1);

    // For the provisioning-response case, the database path and broadcast target all come from the
    // response object, not from the app.
    if (params[0] instanceof LiveSecureProvisioningResponse) {
      LiveSecureProvisioningResponse livePackageResponse = (LiveSecureProvisioningResponse) params[0];

      // The broadcast happens only after the queue drains; on timeout or interruption the receiver
      // is never notified.
      result = processReplicatorQueue(getContext(), livePackageResponse.getDatabasePath(), 60);
      if (result) {
        Utils.DebugLog("XOneAndroidFramework", "Replicator queue is empty. Notifiying live and finishing job.");
        notifyLive(getContext(), livePackageResponse.getLivePackageName(), livePackageResponse.getLiveReceiver(), livePackageResponse.getAppName(), livePackageResponse.getIdTask());
      } else {
        Utils.DebugLog("XOneAndroidFramework", "Failure processing replicator queue!");
      }

      return result;
    }

    if (params[0] instanceof CharSequence) {
      // The script path is resolved against the app execution path; the file name "gestion.db" and
      // the value 4 are passed on to Utils.getAbsolutePath as given.
      databasePath = Utils.getAbsolutePath(params[0].toString(), app.getExecutionPath(), "gestion.db", 4);
      if (TextUtils.isEmpty(databasePath)) {
        throw new IllegalArgumentException("ProcessReplicatorQueue(): Empty database path");
      }

      result = processReplicatorQueue(getContext(), databasePath, 60);
      if (result) {
        Utils.DebugLog("XOneAndroidFramework", "Replicator queue is empty. Nothing to do here.");
      } else {
        Utils.DebugLog("XOneAndroidFramework", "Failure processing replicator queue!");
      }

      return result;
    }

    throw new IllegalArgumentException("ProcessReplicatorQueue(): Invalid parameter");

  }

  /**
   * Counts the rows in master_replica_queue of the given database by opening it directly with
   * SQLite, not through the app connection. A missing database file counts as 0 pending rows.
   */
  @ScriptAllowed
  public synchronized int getReplicaQueuePendingOperations(Object... params) {
    String databasePath;
    File databaseFile;
    Cursor cursor = null;
    SQLiteDatabase database = null;

    Utils.CheckNullParameters("GetReplicaQueuePendingOperations", params);
    Utils.CheckIncorrectParamCount("GetReplicaQueuePendingOperations", params, 1);

    // Same path resolution as processReplicatorQueue, so both calls address the same file for the
    // same argument.
    databasePath = Utils.getAbsolutePath(params[0].toString(), app.getExecutionPath(), "gestion.db", 4);
    if (TextUtils.isEmpty(databasePath)) {
      throw new NullPointerException("GetReplicaQueuePendingOperations(): Cannot obtain database path");
    }

    databaseFile = new File(databasePath);

    try {
      if (!databaseFile.exists()) {
        Utils.DebugLog("XOneAndroidFramework", "GetReplicaQueuePendingOperations(): " + "Database " + databaseFile.getAbsolutePath() + " doesn't  exist, returning 0");
        return 0;
      }

      database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      cursor = database.rawQuery("SELECT ID FROM master_replica_queue", null);

      // Cursor.getCount runs the query to the end, so the result is the number of rows in the
      // table.
      return cursor.getCount();

    } finally {
      Utils.closeCursorSafely(cursor);
      Utils.closeSQLiteDatabaseSafely(database);
    }
  }

  /**
   * Reads the session receive counter from the replicator preferences; 0 when the key has never
   * been written. The three methods below follow the same pattern with their own keys.
   */
  @ScriptAllowed
  public synchronized int getRecordsRx() {
    SharedPreferences preferences = getReplicatorPreferences();

    return preferences.getInt("rxsession", 0);
  }

  @ScriptAllowed
  public synchronized int getRecordsTx() {
    SharedPreferences preferences = getReplicatorPreferences();

    return preferences.getInt("txsession", 0);
  }

  @ScriptAllowed
  public synchronized int getTotalRecordsRx() {
    SharedPreferences preferences = getReplicatorPreferences();

    return preferences.getInt("rx", 0);
  }

  @ScriptAllowed
  public synchronized int getTotalRecordsTx() {
    SharedPreferences preferences = getReplicatorPreferences();

    return preferences.getInt("tx", 0);
  }

  /**
   * Counts pending queue rows through the app's own database connection instead of opening the
   * file. Any missing piece returns 0: no app data, a connection object of another type, a null
   * connection, or an empty result.
   */
  @ScriptAllowed
  public synchronized int getRecordsPend() {
    ResultSet rsConsole = null;
    try {
      IXoneApp application = app.appData();
      if (application == null) {
        return 0;
      }

      Object connData = application.GetConnection();
      if (!(connData instanceof XoneConnectionData)) {
        return 0;
      }

      XoneConnectionData xocConnectionData = ((XoneConnectionData) connData);
      // The true argument is passed through to GetNewConnection as is. Only the result set is
      // closed in the finally block; the connection itself is not.
      Connection cnPending = xocConnectionData.GetNewConnection(true);

      if (cnPending == null) {
        return 0;
      }

      rsConsole = cnPending.executeQuery("SELECT COUNT(id) AS N FROM master_replica_queue");
      if (!rsConsole.next()) {
        return 0;
      }

      return rsConsole.getInt("N");
    } catch (Exception e) {
      // Errors are printed and swallowed, so the caller sees 0 for a failed query as well as for
      // an empty queue.
      e.printStackTrace();
    }

    finally {
      closeResultSetSafely(rsConsole);
    }

    return 0;
  }

  /**
   * Returns the replicator log from the app files directory, or an empty string when the path is
   * empty or the file is absent.
   */
  @ScriptAllowed
  public synchronized String getLog() {
    String filesDir = app.getFilesDir().getPath();
    if (TextUtils.isEmpty(filesDir)) {
      return "";
    }

    File logFile = new File(filesDir, "log_replicator.log");

    return populateDataFromFile(logFile).toString();
  }

  /**
   * Reads a hostname entry from license.ini. Index 0 (the default) and 1 both read "hostname",
   * while index 2 reads "hostname2", and so on. Negative indexes throw, and more than one argument
   * is rejected by the range check.
   */
  @ScriptAllowed
  public synchronized String getHostname(Object... arrArguments) throws IOException {
    String sIndex = "";
    int iIndex = 0;

    Utils.CheckIncorrectParamRange("GetHostname", arrArguments, 0, 1);

    if (arrArguments != null && arrArguments.length > 0) {
      iIndex = NumberUtils.SafeToInt(arrArguments[0]);
    }

    if (iIndex < 0) {
      throw new IllegalArgumentException("GetHostname" + "(): " + "Incorrect parameter");
    }

    loadLicenseIni();

    // Indexes 0 and 1 map to the unnumbered key, so numbered keys start at 2.
    if ((iIndex == 0) || (iIndex == 1)) {
      sIndex = "";
    } else {
      sIndex = Integer.toString(iIndex);
    }

    return ifhLicense.getValue("hostname" + sIndex);
  }

  /**
   * Uses the cached license file if one is loaded, so this returns the value as it was when the
   * cache was filled.
   */
  @ScriptAllowed
  public synchronized String getLicense() throws IOException {
    loadLicenseIni();

    return ifhLicense.getValue("license");
  }

  /**
   * Reads the four characters at positions 18 to 21 of the license value as an integer. The
   * license must be at least 22 characters long and numeric there; otherwise substring or parseInt
   * throws. doLicenseNumberCheck only rejects an empty value.
   */
  @ScriptAllowed
  public synchronized int getMid() throws IOException {
    String sLicense;

    loadLicenseIni();

    sLicense = ifhLicense.getValue("license");

    doLicenseNumberCheck("GetMid", sLicense);

    return Integer.parseInt(sLicense.substring(18, 22));
  }

  @ScriptAllowed
  public synchronized int getDatabaseId() throws IOException {
    String sLicense;

    loadLicenseIni();

    sLicense = ifhLicense.getValue("license");

    doLicenseNumberCheck("GetDatabaseId", sLicense);

    // Two characters at positions 22 and 23; the license must be at least 24 characters long.
    return Integer.parseInt(sLicense.substring(22, 24));
  }

  @ScriptAllowed
  public synchronized String getFileDownloadUrl() throws IOException {
    loadLicenseIni();
    return ifhLicense.getValue("filedownloadurl");
  }

  /**
   * Starts the replicator with an optional type of "files" or "data", matched in any case. With no
   * argument the bundle stays null. Any other type throws before the replicator is touched.
   */
  @ScriptAllowed
  public synchronized boolean start(Object... params) {
    Utils.CheckIncorrectParamRange("Start", params, 0, 1);

    Bundle bundle = null;

    if (params != null && params.length > 0) {
      // toLowerCase() without a locale uses the device default, unlike the Locale.US lower-casing
      // in Invoke.
      String replicaType = StringUtils.SafeToString(params[0]).toLowerCase();
      if ((replicaType.compareTo("files") == 0) || (replicaType.compareTo("data") == 0)) {
        bundle = new Bundle();
        bundle.putString("type", replicaType);
      } else {
        throw new IllegalArgumentException("Unknown replica type " + replicaType);
      }
    }

    // Assumes the app object is also an Android Context; the cast throws ClassCastException
    // otherwise.
    android.content.Context ctx = (android.content.Context) app;

    return Utils.startReplicator(ctx, "Script", null, bundle);
  }

  @ScriptAllowed
  public synchronized boolean stop() {
    return Utils.stopReplicator((android.content.Context) app);
  }

  /**
   * Opens a TCP socket to each replica address in turn and returns on the first connection that
   * succeeds. When all attempts fail, "error" holds the message from the last one. An empty
   * address list returns an object with no properties.
   */
  @ScriptAllowed
  public synchronized NativeObject testConnection() {
    NativeObject result = new NativeObject();
    // The descriptor class is looked up by name at runtime, so this object compiles and loads even
    // where that class is absent; a null result is reported as "Application descriptor not found".
    IAppDescriptor appDescriptor = (IAppDescriptor) WrapReflection.SafeStaticInvoke(WrapReflection.SafeGetMethod("com.pelvera.replicator.AppDescriptor", "get", new Class[]{android.content.Context.class, String.class}), getContext(),
            app.getAppName());

    if (appDescriptor == null) {
      ScriptableObject.putProperty(result, "result", false);
      ScriptableObject.putProperty(result, "error", "Application descriptor not found");

      return result;
    }

    String[] arrFallbackList = appDescriptor.getReplicaAddress();

    for (String strFallback : arrFallbackList) {
      Socket socket = null;

      try {
        socket = new Socket();
        socket.setSoTimeout(60000); // 60 seconds
        // The descriptor timeout is in seconds and is converted to milliseconds for connect; for
        // example, 15 becomes 15000 ms.
        socket.connect(new InetSocketAddress(strFallback, appDescriptor.getReplicaPort()), appDescriptor.getTimeout() * 1000);

        ScriptableObject.putProperty(result, "result", true);
        ScriptableObject.putProperty(result, "error", "");

        return result;
      } catch (Exception e) {
        // The failure is recorded and the loop continues with the next fallback address; finally
        // closes the socket on both paths.
        ScriptableObject.putProperty(result, "result", false);
        ScriptableObject.putProperty(result, "error", Utils.getThrowableMessage(e));
      } finally {
        Utils.closeSocketSafely(socket);
      }
    }

    return result;
  }

  /**
   * Reports whether the descriptor's logon succeeds, as an object with "result" and "error".
   * Exceptions are turned into result=false with the exception message rather than thrown to the
   * script.
   */
  @ScriptAllowed
  public synchronized NativeObject testAuthentication() {
    NativeObject result = new NativeObject();
    IAppDescriptor appDescriptor = (IAppDescriptor) WrapReflection.SafeStaticInvoke(WrapReflection.SafeGetMethod("com.pelvera.replicator.AppDescriptor", "get", new Class[]{android.content.Context.class, String.class}), getContext(),
            app.getAppName());

    if (appDescriptor == null) {
      ScriptableObject.putProperty(result, "result", false);
      ScriptableObject.putProperty(result, "error", "Application descriptor not found");

      return result;
    }

    try {
      boolean logonSuccess = appDescriptor.doLogon();

      ScriptableObject.putProperty(result, "result", logonSuccess);
      if (!logonSuccess) {
        ScriptableObject.putProperty(result, "error", "Logon failed");
      } else {
        ScriptableObject.putProperty(result, "error", "");
      }
    } catch (Exception e) {
      e.printStackTrace();
      ScriptableObject.putProperty(result, "result", false);
      ScriptableObject.putProperty(result, "error", Utils.getThrowableMessage(e));
    }

    return result;
  }

  /**
   * Calls a files-database cleanup helper found by reflection, passing the license value. Returns
   * 0 when the helper is missing or returns something other than a Number.
   */
  @ScriptAllowed
  public synchronized int cleanFilesDatabase() throws IOException {
    int result = 0;
    Method method = WrapReflection.SafeGetMethod("com.pelvera.replicator.helpers.DatabaseFilesHelper", "cleanFilesDatabase", new Class[]{android.content.Context.class, String.class});

    if (method == null) {
      return result;
    }

    // getLicense may load the license file here, which is why this method declares IOException.
    Object methodResult = WrapReflection.SafeStaticInvoke(method, getContext(), getLicense());

    if (methodResult instanceof Number) {
      return ((Number) methodResult).intValue();
    }

    return 0;
  }

  /**
   * Upper-case aliases that keep older script names callable from JavaScript; each delegates to
   * the camel-case method.
   */
  @ScriptAllowed
  @Deprecated
  public synchronized int getRecordsRX() {
    return getRecordsRx();
  }

  @ScriptAllowed
  @Deprecated
  public synchronized int getRecordsTX() {
    return getRecordsTx();
  }

  @ScriptAllowed
  @Deprecated
  public synchronized int getTotalRecordsRX() {
    return getTotalRecordsRx();
  }

  @ScriptAllowed
  @Deprecated
  public synchronized int getTotalRecordsTX() {
    return getTotalRecordsTx();
  }

  /**
   * One preferences file per app, named with the app name as its suffix; mode 0 is MODE_PRIVATE.
   */
  private SharedPreferences getReplicatorPreferences() {
    return app.getSharedPreferences("com.pelvera.replicator.shared." + app.getAppName(), 0);
  }

  /**
   * Only guards against null or empty; length and format are not checked.
   */
  private static void doLicenseNumberCheck(String sMethod, String sLicense) {
    if (TextUtils.isEmpty(sLicense)) {
      throw new NullPointerException(sMethod + "(): " + "Empty license number");
    }
  }

  /**
   * Sends an explicit broadcast to the given package and receiver class, carrying the app name and
   * task id as extras. The application context is used so the call does not depend on the caller's
   * lifetime.
   */
  public static void notifyLive(android.content.Context context, String livePackageName, String liveReceiver, String appName, String idTask) {
    android.content.Context ctx = context.getApplicationContext();
    Intent sendIntent = new Intent();

    sendIntent.setClassName(livePackageName, liveReceiver);
    sendIntent.putExtra("app-name", appName);
    sendIntent.putExtra("id-task", idTask);

    ctx.sendBroadcast(sendIntent);
  }

  /**
   * Polls the queue and restarts the replicator every 10 seconds until the queue is empty. A
   * timeout of 0 or less means no limit. With 60, the check after each sleep gives up once more
   * than 60000 ms have passed, so about six rounds run. A missing database counts as empty and
   * returns true at once.
   */
  public static boolean processReplicatorQueue(android.content.Context context, String databasePath, int timeoutSeconds) {
    android.content.Context ctx = context.getApplicationContext();
    long timeoutMillis = TimeUnit.SECONDS.toMillis(timeoutSeconds);
    long startTime = System.currentTimeMillis();

    while (!isReplicaQueueEmpty(databasePath)) {
      Utils.DebugLog("XOneAndroidFramework", "Replicator queue is not empty. Starting replicator and sleeping...");

      Utils.startReplicator(ctx, "replicator-source-secure-provisioning", null, null);

      try {
        // Sleeping outside any lock on the database lets the replicator drain the queue between
        // checks.
        TimeUnit.SECONDS.sleep(10);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before returning, so callers further up can still see the
        // interruption.
        Thread.currentThread().interrupt();

        e.printStackTrace();

        return false;
      }

      // The timeout is checked only after a sleep, so the total time can exceed the limit by up to
      // one polling interval.
      if ((timeoutSeconds > 0) && (System.currentTimeMillis() - startTime > timeoutMillis)) {
        return false;
      }
    }

    return true;
  }

  private static boolean isReplicaQueueEmpty(String databasePath) {
    return isReplicaQueueEmpty(new File(databasePath));
  }

  /**
   * Treats a missing file as an empty queue. Otherwise the queue is empty when the count row is
   * missing or its count is 0.
   */
  private static boolean isReplicaQueueEmpty(File databaseFile) {
    SQLiteDatabase database = null;
    Cursor cursor = null;

    try {
      if (!databaseFile.exists()) {
        Utils.DebugLog("XOneAndroidFramework", "isReplicaQueueEmpty(): " + "Database " + databaseFile.getAbsolutePath() + " doesn't  exist, returning true");
        return true;
      }

      database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
      cursor = database.rawQuery("Select count(id) AS N from master_replica_queue", null);

      return !(cursor.moveToFirst() && cursor.getInt(0) > 0);

    } finally {
      Utils.closeCursorSafely(cursor);
      Utils.closeSQLiteDatabaseSafely(database);
    }
  }

  /**
   * Reads the log file line by line into one string, with each line ending in "\n". Returns an
   * empty builder for a null, missing or non-regular file, and also when reading fails.
   */
  private static StringBuilder populateDataFromFile(File datasfile) {
    StringBuilder result = new StringBuilder();

    if (datasfile == null || !datasfile.exists() || !datasfile.isFile()) {
      return result;
    }

    FileReader fr = null;
    BufferedReader br = null;

    try {
      fr = new FileReader(datasfile);
      br = new BufferedReader(fr);

      while (true) {
        String data = br.readLine();

        // Reading stops at the first empty line as well as at end of file, so content after a
        // blank line is not returned.
        if (TextUtils.isEmpty(data)) {
          break;
        }

        // Only lines that contain the marker are trimmed and have " null" and the marker removed;
        // other lines are kept exactly as read.
        if (data.contains(INIT_LOG_TAG)) {
          data = data.trim().replace(" null", "").replace(INIT_LOG_TAG, "");
        }

        result.append(data);
        result.append("\n");
      }
    } catch (EOFException eofException) {
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      Utils.closeSafely(br, fr);
    }

    return result;
  }

  /**
   * Close failures are printed and ignored so they cannot mask the result already computed by the
   * caller.
   */
  private static void closeResultSetSafely(ResultSet rsResult) {
    if (rsResult == null) {
      return;
    }

    try {
      rsResult.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Whatever Double.parseDouble accepts counts as a number here, including "1e3", "NaN" and
   * "Infinity".
   */
  private static boolean isDouble(String string) {
    if (TextUtils.isEmpty(string)) {
      return false;
    }

    try {
      Double.parseDouble(string);
    } catch (NumberFormatException exception) {
      return false;
    }

    return true;
  }

  /**
   * Does nothing when no license has been loaded, so it never writes an empty file over
   * license.ini. Unlike setRestriction, it writes straight to license.ini with no temporary file.
   */
  private synchronized void saveLicenseFile() throws IOException {
    if (ifhLicense == null) {
      return;
    }

    File licenseFile = getLicenseFile();

    ifhLicense.save(licenseFile);
  }

  /**
   * Dropping the cache forces loadLicenseIni to read the file again.
   */
  private synchronized void reloadLicenseFile() throws IOException {
    ifhLicense = null;
    loadLicenseIni();
  }

  /**
   * Loads license.ini only when the cache is empty; later calls reuse the same handler.
   */
  private synchronized void loadLicenseIni() throws IOException {
    if (ifhLicense == null) {

      File licenseFile = getLicenseFile();
      ifhLicense = new IniFileHandler();
      ifhLicense.LoadFileUnsafe(licenseFile);
    }
  }

  private android.content.Context getContext() {
    return (android.content.Context) app;
  }

  /**
   * license.ini lives in the application path; an app without app data or with an empty path
   * throws instead of falling back to another location.
   */
  private synchronized File getLicenseFile() {
    final IXoneApp application = app.appData();
    String appPath;

    if (application == null) {
      throw new RuntimeException("getLicenseFile(): appData == null");
    }

    appPath = application.getAppPath();
    if (TextUtils.isEmpty(appPath)) {
      throw new RuntimeException("getLicenseFile(): appData == null");
    }

    return new File(appPath, "license.ini");
  }

  @Override
  public String getDefaultMethod() {
    return "";
  }

  @Override
  public String getName() {
    return "Replica";
  }

  /**
   * Describes the object and, once a license has been loaded, appends the loaded license content;
   * it is also exposed to JavaScript.
   */
  @ScriptAllowed
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("Replicator script object with several methods to control replica and obtain information.");

    if (ifhLicense != null) {
      sb.append("\nLoaded license file: ");
      sb.append(ifhLicense.toString());
    }

    return sb.toString();
  }

}
