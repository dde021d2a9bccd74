/*
 * Maintains one SQLite full-text search database per instance name, loads a collection's objects
 * into it as rows of a virtual table, and queries them. Callers create the table (dropping any old
 * one), insert the objects in order, and then search. Each hit comes back as rowid minus one,
 * which is the object's position in the inserted vector. A static list, shared by all instances,
 * caches the names of tables known to exist, with sqlite_master as the fallback check. Most public
 * methods are synchronized on the instance, so a table rebuild and a search on one database don't
 * interleave.
 */
package xone.runtime.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneCollection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class DatabaseSearchHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    /**
     * Holds one helper per instance name for the life of the process. getInstance is the only way
     * to get one, since the constructor is private.
     */
    private static final ConcurrentHashMap<String,DatabaseSearchHelper> mapInstances =
            new ConcurrentHashMap<String,DatabaseSearchHelper>();

    private static final String FILES_DATABASE = "searchdb.db";
    private static final String SEARCH_VIRTUAL_TABLE_CREATE = "CREATE VIRTUAL TABLE ";
    /**
     * Indexed by virtualIdx in createVirtualTable: 1 selects fts3 and 2 selects fts4. Any index
     * above 0 also makes the column list end with the tokenize option.
     */
    private static final String[] VIRTUAL_TYPE = { "", "USING fts3", "USING fts4"};

    private static final String TEXT_FIELD_TYPE = "TEXT";
    private static final String CONTENT_FIELD_NAME = "content";

 	/**
 	 * Names of virtual tables this process has created and not dropped. It is checked before
 	 * sqlite_master is queried.
 	 */
 	private static final CopyOnWriteArrayList<String> TABLE_NAMES = 
			new CopyOnWriteArrayList<String>();

    private static final Map<String, String> XONE_DATATYPE = getDataTypes();
	
    /**
     * The lookup and insert run under the class lock, so two callers with the same name get the
     * same helper.
     */
    public static synchronized DatabaseSearchHelper getInstance(Context ctx, String strInstance)
    {
        if (mapInstances.containsKey(strInstance))
        {
            return mapInstances.get(strInstance);
        }
        DatabaseSearchHelper _data = new DatabaseSearchHelper(ctx, strInstance);
        mapInstances.put(strInstance, _data);
        return _data;
    }

    private DatabaseSearchHelper(Context cntx, String strInstance) {
        // Passes the application context, so the cached helper keeps no reference to the caller's
        // context. The file name is built from the instance name, e.g. "main_searchdb.db" for
        // instance "main".
        super(cntx.getApplicationContext(), strInstance + "_" + FILES_DATABASE, null, DB_VERSION);
   }

    /**
     * Maps property type codes to SQLite column types: D and DT to TEXT, N to INTEGER, and N2 to
     * REAL. getDatabaseType sends any other code to TEXT.
     */
    private static Map<String, String> getDataTypes()
    {
    	Map<String, String> dataTypes = new HashMap<String, String>();
    	// check if is Date
        dataTypes.put("D", TEXT_FIELD_TYPE);

        dataTypes.put("DT", TEXT_FIELD_TYPE);
        // check if is integer field
        dataTypes.put("N", "INTEGER");

        // check if is double field
        dataTypes.put("N2", "REAL");
        return Collections.unmodifiableMap(dataTypes);
    }

    /**
     * Answers from the cache first. Otherwise, a row for the name in sqlite_master counts as
     * existing, even if the table was created in an earlier run.
     */
    private synchronized boolean isVirtualTableCreated(String strTableName) 
    { 
        if (TABLE_NAMES.contains(strTableName))
    	{
    		return true;
    	}
    	SQLiteDatabase database = null;
    	Cursor cursor = null;
    	try
    	{
    		database = getReadableDatabase();
            cursor = database.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = ?", 
                new String[]{strTableName});
            if (null != cursor)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            return false;
        }
        finally
        {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(database);
        }
     }

    public synchronized void deleteVirtualTable(String strTableName) {
        SQLiteDatabase database = null;
        try
        {
            database = getWritableDatabase();
            // The cache entry is removed only after the DROP succeeds; if execSQL throws, the name
            // stays listed.
            database.execSQL("DROP TABLE " + strTableName);
            int idx = TABLE_NAMES.indexOf(strTableName);
            if (idx >= 0)
            {
                TABLE_NAMES.remove(idx);
            }
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(database);
        }
    }

    private static String getDatabaseType(String propType)
    {
    	if (XONE_DATATYPE.containsKey(propType))
    	{
    		return XONE_DATATYPE.get(propType);
    	}
    	return TEXT_FIELD_TYPE;
    }

    /**
     * Builds the CREATE statement from the field list. A single field gives one column named
     * content. With several fields, each entry containing a comma becomes a concatenated text
     * column named content, content1, content2 and so on, while each plain entry keeps its own
     * name and mapped type. For example, fields {"name,surname","age"} with virtualIdx 2 and age
     * of type N give "CREATE VIRTUAL TABLE t USING fts4 (content TEXT,age
     * INTEGER,tokenize=simple);". Null or empty fields do nothing.
     */
    public synchronized void createVirtualTable(String strTableName, IXoneCollection source,
                                                String[] fields, int virtualIdx) throws Exception {
        if (fields == null || fields.length == 0)
        {
            return;
        }

        SQLiteDatabase database = null;
        try
        {
            // An existing table is dropped first, so rowids restart at 1 for the fresh insert.
            if(isVirtualTableCreated(strTableName))
            {
                deleteVirtualTable(strTableName);
            }
            database = getWritableDatabase();

            StringBuilder querySQL = new StringBuilder();
            querySQL.append(SEARCH_VIRTUAL_TABLE_CREATE);
            querySQL.append(strTableName);
            querySQL.append(" ");

            querySQL.append(VIRTUAL_TYPE[virtualIdx]);

            if(fields.length == 1)
            {
                querySQL.append(" (");
                querySQL.append(CONTENT_FIELD_NAME);
                querySQL.append(",tokenize=simple);");
            }
            else
            {
                querySQL.append(" (");
                int countFields = 0;
                for (String field : fields) {

                    if(field.indexOf(',') >=0)
                    {
                        querySQL.append( CONTENT_FIELD_NAME );
                        if(countFields > 0)
                        {
                            querySQL.append( countFields );
                        }
                        querySQL.append(" ");
                        querySQL.append(TEXT_FIELD_TYPE);
                        querySQL.append(",");
                        ++countFields;
                    }
                    else
                    {
                        querySQL.append( field );
                        querySQL.append(" ");
                        querySQL.append(getDatabaseType(source.PropType(field)));
                        querySQL.append(",");
                    }
                }

                // With an fts module, the tokenize option follows the trailing comma. Otherwise
                // the comma is cut and the list is closed directly.
                if(virtualIdx > 0) // If ftsX
                {
                    querySQL.append("tokenize=simple);");
                }
                else
                {
                    //Porque generó una última ,
                    querySQL.deleteCharAt(querySQL.length() - 1);

                    querySQL.append(");");
                }
            }

            database.execSQL(querySQL.toString());

            TABLE_NAMES.add(strTableName);

        }finally
            {
                Utils.closeSQLiteDatabaseSafely(database);
            }
    }
    
    /**
     * Joins the raw string values of the grouped fields with single spaces and doubles single
     * quotes. For example, "O'Neil" and "Ann" give "O''Neil Ann".
     */
    private String concatFields(XoneDataObject dataObj, String[] fields) throws Exception
    {
    	StringBuilder buff = new StringBuilder();
    	
    	for (String field : fields)
    	{
    		buff.append(StringUtils.SafeToString(dataObj.GetRawStringField(field)).replaceAll("'","''"));
    		buff.append(" ");
		}

        if (buff.length() > 0)
        {
            buff.deleteCharAt(buff.length() - 1);
        }

    	return buff.toString();
    }
    
    /**
     * Converts a value according to its property type. Types starting with D become "yyyy-MM-dd
     * HH:mm:ss" text in the default locale and throw if the value gives no date. NC is stored as a
     * boolean and is tested before the N branch, which it would otherwise match. Plain N becomes
     * an int, and longer N codes such as N2 become a double. Everything else is stored as text
     * with single quotes doubled.
     */
    private void setInsertValue(ContentValues content, XoneDataCollection source, String fieldName, Object value) throws Exception
    {
    	String thisFieldDataType = source.PropType(fieldName);

    	if (thisFieldDataType.startsWith("D"))
        {
            Calendar calendar = ObjUtils.SafeToDate(value);

            if (calendar == null)
            {
                throw new NullPointerException("Error in DatabaseSearchHelper.setInsertValue(), calendar is null");
            }

            Date dt = calendar.getTime();
            SimpleDateFormat dateFormat = 
            		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

            String dateString = dateFormat.format(dt);
            content.put(fieldName, dateString);
        }
        else if ("NC".equals(thisFieldDataType) )
        {
        	content.put(fieldName, StringUtils.UnsafeParseBoolValue(value));
        }
        else if (thisFieldDataType.startsWith("N"))
        {
        	if (thisFieldDataType.length() == 1)
        	{
        		content.put(fieldName, NumberUtils.SafeToInt(value));
        	}
        	else
        	{
        		content.put(fieldName, NumberUtils.SafeToDouble(value));
        	}
        }
    	else
    	{
    		content.put(fieldName, StringUtils.SafeToString(value).replaceAll("'","''"));
    	}
    }
    
    /**
     * Adds one row per object, in vdata order. Comma fields, and the only field when there is just
     * one, go to the content column as concatenated text; other fields go to their own columns via
     * setInsertValue. Nothing is inserted if the table does not exist.
     */
    public synchronized void insertRecordVirtualTable(String strTableName, XoneDataCollection source, 
    		String[] fields, Vector<XoneDataObject> vdata) throws Exception {
        SQLiteDatabase database = null;
        try
        {
            if (!isVirtualTableCreated(strTableName))
            {
                return;
            }
            database = getWritableDatabase();
            for(XoneDataObject dataObj : vdata)
            {
            	ContentValues content = new ContentValues();
                for (String field : fields)
                {
                    if (field.indexOf(',') >= 0 || fields.length == 1)
                    {
                        content.put(CONTENT_FIELD_NAME, concatFields(dataObj, field.split(",")));
                    }
                    else
                    {
                        setInsertValue(content, source, field, dataObj.get(field));
                    }
                }
                database.insert(strTableName, null, content);
            }
        }
        finally
        {
            Utils.closeSQLiteDatabaseSafely(database);
        }
    }
    
    private boolean isComplexCriteria(String _criteria)
    {
    	// A criteria string counts as a SQL condition when it contains <, > or = after its first
    	// character. For example, "price>10" is complex, while "ann" goes to the full-text path.
    	return (_criteria.indexOf('<') > 0) || (_criteria.indexOf('>') > 0) || (_criteria.indexOf('=') > 0);
    }
    
    public ArrayList<Integer> doSearch(String strTableName, String _criteria)
    {
    	if (isComplexCriteria(_criteria))
    	{
    		return doComplexSearch(strTableName, _criteria);
    	}
    	
    	ArrayList<Integer> listRowId = new ArrayList<Integer>();
        synchronized (this)
        {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            Cursor result = null;
            try
            {

                // Builds a prefix query limited to the content column. For example, "ann" becomes
                // content:ann*, which matches words starting with ann.
                String[] search = new String[]{CONTENT_FIELD_NAME + ":" + _criteria + "*"};
                database = getReadableDatabase();

                result = 
                        database.rawQuery("select rowid,* from " + strTableName + " where " + strTableName + " match ?", search);

                if (result.moveToFirst()) {
                    do {
                        // Rowids start at 1 in insertion order in the freshly created table.
                        // Subtracting 1 therefore gives the zero-based index of the object in the
                        // inserted vector.
                        listRowId.add(result.getInt(0) - 1);
                    } while (result.moveToNext());

                }
                else
                {
                    // No full-text match, fall back to a substring search
                    cursor = database.rawQuery("select rowid from " + strTableName +
                            " where " + CONTENT_FIELD_NAME + " like ?", new String[]{"%" + _criteria + "%"});
                    // Runs only when the prefix match found nothing. The pattern wraps the text in
                    // % on both sides, so it matches anywhere inside content, e.g. "nn" within
                    // "Ann", which the word-prefix match misses.
                    if (cursor.moveToFirst()) {
                        do {
                            listRowId.add(cursor.getInt(0) - 1);
                        } while (cursor.moveToNext());
                    }
                }
            }
            catch (Exception e)
            {
                // Any query failure is printed, and the ids collected so far, possibly none, are
                // returned.
                e.printStackTrace();
            }
            finally
            {
                Utils.closeCursorSafely(result);
                Utils.closeCursorSafely(cursor);
                Utils.closeSQLiteDatabaseSafely(database);
            }
        }

    	return listRowId;
    }
    
    /**
     * Appends the criteria verbatim as the WHERE clause, so it must be a valid SQLite condition on
     * the table's columns, e.g. "age>30". Row ids are shifted by one, as in doSearch.
     */
    public synchronized ArrayList<Integer> doComplexSearch(String strTableName, String _criteria)
    {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = database.rawQuery("select rowid,* from " + strTableName + " where " + _criteria, null);

            ArrayList<Integer> listRowId = new ArrayList<Integer>();
            if (cursor.moveToFirst()) {
                do {
                    listRowId.add(cursor.getInt(0) - 1);
                } while (cursor.moveToNext());

            }
            return listRowId;
        }
        finally
        {
            Utils.closeCursorSafely(cursor);
            Utils.closeSQLiteDatabaseSafely(database);
        }
    }
    
    /**
     * Nothing is created when the database opens; tables are made on demand by createVirtualTable,
     * and version 1 has no upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
