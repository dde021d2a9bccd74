/*
 * Gives scripts access to an SQLite database. openDatabase resolves a file from a script options
 * object and stores one SQLiteDatabase per instance. The query, write, index, version and close
 * methods then run against that stored connection once doDatabaseOpenCheck confirms it was set.
 * Scripts reach the methods either through Invoke, which dispatches by case-insensitive name, or
 * through the Rhino properties the constructor builds from the @ScriptAllowed methods found once
 * per class load. The instance is also the DatabaseErrorHandler passed when opening, so corruption
 * goes to a script callback or to the last edit view's error handling.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jaltemex.db.DriverManager;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

public class SqlManager extends BaseFunction implements IRuntimeObject, DatabaseErrorHandler {
    private static final ArrayList<Method> lstScriptAllowedMethods;
    private final IXoneAndroidApp app;
    private final IXoneApp appData;

    /**
     * Type descriptions keyed by the method names in their mixed case, e.g. "OpenDatabase", which
     * is why GetTypeInfo compares keys case-insensitively instead of doing a direct lookup.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;

    /**
     * Set only by openDatabase and null until a call to it succeeds; doDatabaseOpenCheck turns
     * that null into an IllegalStateException.
     */
    private SQLiteDatabase database;
    /**
     * Script function taken from the options' onDatabaseCorrupted key and run by onCorruption. It
     * is assigned before openDatabase validates anything else, so it is replaced even when that
     * call then throws.
     */
    private Function onDatabaseCorruptedCallback;

    static {
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(SqlManager.class, ScriptAllowed.class);
        lstTypeInfoList = SqlManager.createTypeInfoData();
    }

    public SqlManager(final IXoneAndroidApp app, final IXoneApp appData) {
        this.app = app;
        this.appData = appData;

        addJavascriptFunctions();
    }

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        // Calling the object as a script function yields a fresh SqlManager that shares app and
        // appData but has no database and no corruption callback.
        return new SqlManager(app, appData);
    }

    @Override
    public IRuntimeScope getScope() {

        return ((IScriptRuntime) appData).getCurrentScope();
    }

    /**
     * Dispatch covers the functions described in createTypeInfoData. doBatchRawQueries and
     * doBatchParseSqls have no case here; scripts reach them through the properties registered in
     * the constructor.
     */
    @Override
    public Object Invoke(String procName, int isPropertyGet, Object[] param) {

        // Only method invocations (0) are supported
        if (isPropertyGet != 0) {

            throw new UnsupportedOperationException("This object has no properties, only methods");
        }

        // Lowercasing with Locale.US keeps matching independent of the device locale: under a
        // Turkish default locale, "DROPINDEX".toLowerCase() would produce a dotless ı and miss the
        // "dropindex" case.
        switch (procName.toLowerCase(Locale.US)) {

            case "opendatabase":

                return openDatabase(param);

            case "dorawquery":

                return doRawQuery(param);

            case "insert":

                return insert(param);

            case "update":

                return update(param);

            case "delete":

                return delete(param);

            case "getversion":

                return getVersion();

            case "close":

                return close();

            case "dropindex":

                return dropIndex(param);

            case "dropallindexes":

                return dropAllIndexes();
        }

        throw new UnsupportedOperationException("Method " + procName + " not implemented");
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String VarOrProcName) {

        final String sfeInput = VarOrProcName.toLowerCase(Locale.US);

        // Linear scan over the nine entries; null is returned when no name matches.
        for (Map.Entry<String, IRuntimeTypeInfo> entry : lstTypeInfoList.entrySet()) {

            if (entry.getKey().toLowerCase(Locale.US).equals(sfeInput)) {

                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Android's SQLiteDatabase calls this when the file opened with this handler is found
     * corrupted. A missing callback becomes an SQLException so that it takes the same catch path
     * as a failing callback: the stack trace is printed, and the error goes to the last edit
     * view's handleError when one exists. Exceptions are not rethrown.
     */
    @Override
    public void onCorruption(SQLiteDatabase dbObj) {

        try {

            final Function callback = onDatabaseCorruptedCallback;

            if (callback == null) {

                throw new SQLException("Error, database " + dbObj.getPath() + " is corrupted");
            }

            XOneJavascript.run(callback);

        } catch (Exception ex) {

            ex.printStackTrace();

            final IXoneActivity editView = (IXoneActivity) app.getLastEditView();

            if (editView != null) {

                editView.handleError(ex);

            } else {

                ex.printStackTrace();
            }
        }
    }

    /**
     * Wraps each annotated method in a BaseFunctionJavaMethodWrapper bound to this instance and
     * stores it under the Java method name, e.g. "openDatabase", so scripts call these camel-case
     * names directly.
     */
    private void addJavascriptFunctions() {

        if (lstScriptAllowedMethods.size() <= 0) return;

        for (final Method meth : lstScriptAllowedMethods) {

            ScriptableObject.putProperty(this, meth.getName(), new BaseFunctionJavaMethodWrapper(this, meth));
        }
    }

    /**
     * Built once for the class. Its entries mirror the cases handled by Invoke, with a parameter
     * description for each function that takes one.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {

        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        XoneVBSTypeInfoHolder typeInfo;

        typeInfo = new XoneVBSTypeInfoHolder("OpenDatabase", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Data", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("DoRawQuery", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("RawQuery", 1, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Insert", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Data", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Update", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Data", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Delete", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("Data", 8, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("GetVersion", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("Close", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("DropIndex", RuntimeTypeInfoType.RTTI_FUNCTION);
        typeInfo.AddParam("IndexName", 1, false);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        typeInfo = new XoneVBSTypeInfoHolder("DropAllIndexes", RuntimeTypeInfoType.RTTI_FUNCTION);
        lstTypeInfoList.put(typeInfo.getName(), typeInfo);

        return lstTypeInfoList;
    }

    /**
     * Reads its settings from one script object: databasePath (required), enableWal (default
     * true), readOnly, createIfNeeded, noLocalizedCollators and useExistingConnection (default
     * false), and onDatabaseCorrupted. Returns this so calls can be chained.
     */
    @ScriptAllowed
    public SqlManager openDatabase(Object... params) {

        final String methodName = "OpenDatabase";

        final String dbPath;

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        int openFlags = SQLiteDatabase.OPEN_READONLY;

        boolean enableWal;

        final NativeObject options = (NativeObject) params[0];

        dbPath = RhinoUtils.SafeGetString(options, "databasePath");

        enableWal = RhinoUtils.SafeGetBoolean(options, "enableWal", true);

        final boolean readOnly = RhinoUtils.SafeGetBoolean(options, "readOnly", false);
        final boolean createIfNeeded = RhinoUtils.SafeGetBoolean(options, "createIfNeeded", false);
        final boolean noLocalizedCollators = RhinoUtils.SafeGetBoolean(options, "noLocalizedCollators", false);
        final boolean useExistingConnection = RhinoUtils.SafeGetBoolean(options, "useExistingConnection", false);

        onDatabaseCorruptedCallback = RhinoUtils.SafeGetFunction(options, "onDatabaseCorrupted", null);

        // Because enableWal defaults to true, a script asking for readOnly: true must also pass
        // enableWal: false; { databasePath: "a.db", readOnly: true } fails here.
        if (enableWal && readOnly) {

            throw new IllegalArgumentException(methodName + "(): WAL mode cannot be used when a read only connection is requested");
        }

        if (TextUtils.isEmpty(dbPath)) {

            throw new IllegalArgumentException(methodName + "(): Empty database path");
        }

        final File dbFile = getDatabaseFile(dbPath);

        // The file must already exist as a regular file, and this check runs whatever
        // createIfNeeded says.
        if (!dbFile.exists() || !dbFile.isFile()) {

            throw new IllegalArgumentException(methodName + "(): File " + dbFile.getAbsolutePath() + " doesn't exist");
        }

        // Flag trace: with readOnly false, enableWal true and createIfNeeded true, the result is
        // OPEN_READWRITE | ENABLE_WRITE_AHEAD_LOGGING | CREATE_IF_NECESSARY. With readOnly true,
        // OPEN_READONLY stays as the base.
        if (!readOnly) {

            openFlags = SQLiteDatabase.OPEN_READWRITE;
        }

        if (enableWal) {

            openFlags |= SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING;
        }

        if (createIfNeeded) {

            openFlags |= SQLiteDatabase.CREATE_IF_NECESSARY;
        }

        if (noLocalizedCollators) {

            openFlags |= SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        }

        // Reusing a connection from DriverManager ignores the computed flags and does not attach
        // this instance as the corruption handler.
        if (useExistingConnection) {

            database = DriverManager.getRealConnection(dbFile);

            if (database == null) {

                throw new IllegalStateException(methodName + "(): Cannot find an open connection");
            }

        } else {

            // Passing this as the DatabaseErrorHandler is what routes corruption of this file to
            // onCorruption.
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, openFlags, this);
        }

        // Covers the direct-open branch; the reused-connection branch has already thrown on null.
        if (database == null) {

            throw new IllegalStateException(methodName + "(): Error opening database file");
        }

        return this;
    }

    /**
     * The first argument is the SQL text, trimmed. Each further argument becomes a positional bind
     * value converted to a string; e.g. ("SELECT * FROM t WHERE a = ? AND b = ?", "x", "y") binds
     * a to "x" and b to "y". With only the SQL, the bind array is null.
     */
    @ScriptAllowed
    public ScriptCursorWrapper doRawQuery(Object... params) {

        final String methodName = "DoRawQuery";

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckMinimumParamCount(methodName, params, 1);

        final String sqlRaw = StringUtils.SafeToString(params[0], "").trim();

        final String[] sqlParams;

        if (params.length > 1) {

            sqlParams = new String[params.length - 1];

            for (int i = 1; i < params.length; i++) {

                sqlParams[i - 1] = StringUtils.SafeToString(params[i]);
            }

        } else {

            sqlParams = null;
        }

        if (TextUtils.isEmpty(sqlRaw)) {

            throw new IllegalArgumentException(methodName + "(): Empty SQL parameter");
        }

        // Argument errors are raised before this check, so an empty SQL string is reported even
        // when no database is open.
        doDatabaseOpenCheck(methodName);

        final Cursor cursor = database.rawQuery(sqlRaw, sqlParams);

        // The cursor is not closed here; it is handed to the script inside a ScriptCursorWrapper.
        return new ScriptCursorWrapper(cursor);
    }

    /**
     * Runs each array element as a statement through execSQL inside a single transaction, so the
     * batch applies as a whole or not at all.
     */
    @ScriptAllowed
    public void doBatchRawQueries(Object... params) {

        final String methodName = "DoBatchRawQueries";

        int i;

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final NativeArray rawQueries = (NativeArray) params[0];

        if (rawQueries == null) {

            throw new IllegalArgumentException(methodName + "(): Empty SQL parameter");
        }

        doDatabaseOpenCheck(methodName);

        final int arrayLen = rawQueries.size();

        database.beginTransaction();

        try {

            for (i = 0; i < arrayLen; i++) {

                final Object arrayParam = rawQueries.get(i);

                if (arrayParam == null) {

                    throw new IllegalArgumentException(methodName + "(): Null SQL sentence at array position " + i);
                }

                final String rawSql = arrayParam.toString();

                if (TextUtils.isEmpty(rawSql)) {

                    throw new IllegalArgumentException(methodName + "(): Empty SQL sentence at array position " + i);
                }

                database.execSQL(rawSql);
            }

            // Reached only when every element ran. A null or empty element, or an SQL error,
            // throws first, and endTransaction then rolls back the statements already executed;
            // e.g. with ["CREATE TABLE t(a)", ""] the table is not kept.
            database.setTransactionSuccessful();

        } finally {

            database.endTransaction();
        }
    }

    /**
     * Validates SQL without touching the database, so no open database is needed. Each element
     * must parse with SqlParser, and the first one that is null, is empty or makes the parser
     * return -1 throws.
     */
    @ScriptAllowed
    public void doBatchParseSqls(Object... params) {

        final String methodName = "DoBatchParseSqls";

        int i;

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final Object rawArrayObject = params[0];

        if (rawArrayObject == null) {

            throw new IllegalArgumentException(methodName + "(): Empty SQL parameter");
        }

        if (rawArrayObject instanceof Undefined) {

            throw new IllegalArgumentException(methodName + "(): SQL parameter must not be undefined");
        }

        final NativeArray rawQueries = (NativeArray) rawArrayObject;

        final int arrayLen = rawQueries.size();

        for (i = 0; i < arrayLen; i++) {

            final Object arrayParam = rawQueries.get(i);

            if (arrayParam == null) {

                throw new IllegalArgumentException(methodName + "(): Null SQL sentence at array position " + i);
            }

            final String rawSql = arrayParam.toString();

            if (TextUtils.isEmpty(rawSql)) {

                throw new IllegalArgumentException(methodName + "(): Empty SQL sentence at array position " + i);
            }

            final int tablePos = new SqlParser("ROWID").ParseSqlString(rawSql);

            if (tablePos == -1) {

                throw new IllegalArgumentException("Error parsing " + rawSql);
            }
        }
    }

    /**
     * Takes one or more index names as separate arguments. Null and empty names are skipped, and
     * each remaining name is appended to a DROP INDEX statement.
     */
    @ScriptAllowed
    public SqlManager dropIndex(Object... params) {

        final String methodName = "DropIndex";

        String tempParam;
        ArrayList<String> indexesToDrop;

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamRange(methodName, params, 1, -1);

        indexesToDrop = new ArrayList<>(params.length);

        for (Object param : params) {

            tempParam = StringUtils.SafeToString(param, null);

            if (TextUtils.isEmpty(tempParam)) {

                continue;
            }

            indexesToDrop.add(tempParam);
        }

        // With nothing left to drop, the method returns before the open check, so it succeeds even
        // without a database.
        if (indexesToDrop.size() <= 0) {

            return this;
        }

        doDatabaseOpenCheck(methodName);

        // All drops share one transaction: if any name fails, none of the indexes are dropped.
        database.beginTransaction();

        try {

            for (String indexToDrop : indexesToDrop) {

                database.execSQL("DROP INDEX " + indexToDrop);
            }

            database.setTransactionSuccessful();

        } finally {

            database.endTransaction();
        }

        return this;
    }

    /**
     * Drops every index in sqlite_master that has SQL text, in one transaction, and returns this.
     */
    @ScriptAllowed
    public SqlManager dropAllIndexes() {

        final String methodName = "DropAllIndexes";

        ArrayList<String> indexesToDrop;

        doDatabaseOpenCheck(methodName);

        // Lists every explicitly created index in the schema; those created implicitly by SQLite
        // have no SQL text and cannot be dropped.
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type == 'index' AND sql IS NOT NULL", null);

        try {

            final int rowCount = cursor.getCount();

            if (rowCount <= 0) {

                return this;
            }

            if (!cursor.moveToFirst()) {

                return this;
            }

            final int nameIdx = cursor.getColumnIndexOrThrow("name");

            indexesToDrop = new ArrayList<>(rowCount);

            do {

                final String indexName = cursor.getString(nameIdx);

                // A continue inside this do-while jumps to the moveToNext condition, so an empty
                // name skips only that row.
                if (TextUtils.isEmpty(indexName)) {

                    continue;
                }

                indexesToDrop.add(indexName);

            } while (cursor.moveToNext());

        } finally {

            // Names are collected and the cursor is closed before any DROP runs, so the schema
            // does not change while the query cursor is still open.
            Utils.closeCursorSafely(cursor);
        }

        // A failing DROP rolls back the ones executed before it.
        database.beginTransaction();

        try {

            for (String indexToDrop : indexesToDrop) {

                database.execSQL("DROP INDEX " + indexToDrop);
            }

            database.setTransactionSuccessful();

        } finally {

            database.endTransaction();
        }

        return this;
    }

    /**
     * The options object carries tableName and fields, and getValues turns the fields keys into
     * column names. Returns the new row's id from insertOrThrow, which throws SQLException instead
     * of returning -1.
     */
    @ScriptAllowed
    public long insert(Object... params) {

        final String methodName = "Insert";

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final NativeObject options = (NativeObject) params[0];

        final String tableName = RhinoUtils.SafeGetString(options, "tableName");

        if (TextUtils.isEmpty(tableName)) {

            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        final NativeObject values = RhinoUtils.SafeGetNativeObject(options, "fields");

        if (values == null) {

            throw new IllegalArgumentException(methodName + "(): Empty fields object");
        }

        final ContentValues cValues = getValues(values);

        doDatabaseOpenCheck(methodName);

        return this.database.insertOrThrow(tableName, null, cValues);
    }

    /**
     * Takes the same tableName and fields as insert, plus an optional whereClause and
     * whereArguments; a null whereClause updates every row. Returns the count of rows changed.
     */
    @ScriptAllowed
    public long update(Object... params) {

        final String methodName = "Update";

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final NativeObject options = (NativeObject) params[0];

        final String tableName = RhinoUtils.SafeGetString(options, "tableName");

        if (TextUtils.isEmpty(tableName)) {

            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        final String whereClause = RhinoUtils.SafeGetString(options, "whereClause", null);
        final String[] whereArgs = RhinoUtils.SafeGetStringArray(options, "whereArguments", null);

        final NativeObject values = RhinoUtils.SafeGetNativeObject(options, "fields");

        if (values == null) {

            throw new IllegalArgumentException(methodName + "(): Empty fields object");
        }

        final ContentValues cValues = getValues(values);

        doDatabaseOpenCheck(methodName);

        // CONFLICT_ROLLBACK applies SQLite's ROLLBACK conflict resolution: a constraint violation
        // fails the statement and rolls back any enclosing transaction.
        return this.database.updateWithOnConflict(tableName, cValues, whereClause, whereArgs, SQLiteDatabase.CONFLICT_ROLLBACK);
    }

    /**
     * The optional whereClause and whereArguments select the rows; without a whereClause every row
     * is deleted. Returns the number of rows removed.
     */
    @ScriptAllowed
    public long delete(Object... params) {

        final String methodName = "Delete";

        Utils.CheckNullParameters(methodName, params);
        Utils.CheckIncorrectParamCount(methodName, params, 1);

        final NativeObject options = (NativeObject) params[0];

        final String tableName = RhinoUtils.SafeGetString(options, "tableName");

        if (TextUtils.isEmpty(tableName)) {

            throw new IllegalArgumentException(methodName + "(): Table name is empty");
        }

        final String whereClause = RhinoUtils.SafeGetString(options, "whereClause", null);
        final String[] whereArgs = RhinoUtils.SafeGetStringArray(options, "whereArguments", null);

        doDatabaseOpenCheck(methodName);

        return this.database.delete(tableName, whereClause, whereArgs);
    }

    /**
     * Returns the database's user_version value as read by SQLiteDatabase.getVersion.
     */
    @ScriptAllowed
    public int getVersion() {

        final String methodName = "GetVersion";

        doDatabaseOpenCheck(methodName);

        return this.database.getVersion();
    }

    @ScriptAllowed
    public SqlManager close() {

        final String methodName = "Close";

        doDatabaseOpenCheck(methodName);

        // The field keeps its reference after close, so later calls still pass doDatabaseOpenCheck
        // and reach the closed SQLiteDatabase.
        this.database.close();

        return this;
    }

    /**
     * Resolves the script's path through Utils.getFile, passing the app's name and execution path.
     */
    private File getDatabaseFile(String dbFilePath) {

        return Utils.getFile(app.getAppName(), app.getExecutionPath(), dbFilePath, false, 4);
    }

    /**
     * Copies each property of the script object into a column value, using the key's string form
     * as the column name. Null becomes SQL NULL, and strings, Integer, Short, Float, Double,
     * Boolean, Byte and byte arrays keep their type. A value of any other type, such as Long or a
     * nested object, adds no column.
     */
    private static ContentValues getValues(NativeObject objectValues) {

        ContentValues cValues = new ContentValues();

        Object currentValue;
        String currentFieldName;

        for (Map.Entry<Object, Object> entry : objectValues.entrySet()) {

            currentFieldName = entry.getKey().toString();
            currentValue = entry.getValue();

            if (currentValue == null) {

                cValues.putNull(currentFieldName);

            } else if (currentValue instanceof CharSequence) {

                cValues.put(currentFieldName, currentValue.toString());

            } else if (currentValue instanceof Integer) {

                cValues.put(currentFieldName, (Integer) currentValue);

            } else if (currentValue instanceof Short) {

                cValues.put(currentFieldName, (Short) currentValue);

            } else if (currentValue instanceof Float) {

                cValues.put(currentFieldName, (Float) currentValue);

            } else if (currentValue instanceof Double) {

                cValues.put(currentFieldName, (Double) currentValue);

            } else if (currentValue instanceof Boolean) {

                cValues.put(currentFieldName, (Boolean) currentValue);

            } else if (currentValue instanceof Byte) {

                cValues.put(currentFieldName, (Byte) currentValue);

            } else if (currentValue instanceof byte[]) {

                cValues.put(currentFieldName, (byte[]) currentValue);
            }
        }

        return cValues;
    }

    /**
     * Checks only that openDatabase has stored a connection. Each database method calls it after
     * validating its own arguments.
     */
    private void doDatabaseOpenCheck(String methodName) {

        if (database != null) return;

        throw new IllegalStateException(methodName + "()" + ": Database is not open yet");
    }

    @Override
    public Object GetPropertyManager(String VarOrProcName, Object[] param) {

        return null;
    }

    @Override
    public String getDefaultMethod() {

        return "";
    }

    @Override
    public String getName() {

        return "SqlManager";
    }
}
