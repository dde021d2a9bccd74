/*
 * Exposes a JSON array of row objects as a cursor. Each constructor stores the rows under ROWS_TAG
 * in a base object, and a single object without that key is wrapped as a one-row list. Column
 * names are the union of all rows' keys in first-seen order. getString and getValue take 1-based
 * indexes into that list and read the row at nCurrentPosition, set by next or moveTo. Objects, and
 * arrays made only of objects, come back as child result sets; dates accept Calendar, Date or
 * year-first and month-first text.
 */
package com.pelvera.db.json;

import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultSet implements ResultSet
{
  public static final String ROWS_TAG = "##ROWS##";
  /**
   * Sentinel that never equals a real position, so EOF stays false until next or moveTo fails.
   */
  private int nLastPosition = -1000;
  /**
   * -1 means before the first row; the first next moves to 0.
   */
  private int nCurrentPosition = -1;
  private final JSONStatement jsonStatement;
  private JSONObject jsonBaseObject;
  private JSONArray jsonList;
  private final ArrayList<String> lstColumnNames;
  private final int nFlags;
  
  public JSONResultSet(JSONStatement jsonStatement, JSONArray jsonList, int nFlags) throws Exception
  {
    this.jsonStatement = jsonStatement;
    this.nFlags = nFlags;
    lstColumnNames = new ArrayList<>();
    if (jsonList != null)
    {
      jsonBaseObject = new JSONObject();
      this.jsonList = jsonList;
      jsonBaseObject.put(ROWS_TAG, this.jsonList);
      if (this.jsonList.length() > 0) {
        // An empty array yields no columns, so every getter then returns "".
        addColumnNames(this.jsonList);
      }
    }
    else
    {
      jsonBaseObject = null;
      this.jsonList = null;
    }
  }
  
  public JSONResultSet(JSONStatement jsonStatement, JSONObject jsonBaseObject, int nFlags) throws JSONException
  {
    this.jsonStatement = jsonStatement;
    this.nFlags = nFlags;
    lstColumnNames = new ArrayList<>();
    if (jsonBaseObject != null)
    {
      JSONArray jsonArray;
      // A base object that already has the rows key is used as is; getJSONArray throws if that
      // value is not an array.
      if (jsonBaseObject.has(ROWS_TAG))
      {
        this.jsonBaseObject = jsonBaseObject;
        jsonArray = jsonBaseObject.getJSONArray(ROWS_TAG);
        this.jsonList = jsonArray;
        
        if ((jsonArray != null) && (this.jsonList.length() > 0)) {
          addColumnNames(this.jsonList);
        }
      }
      else
      {
        // A single object is wrapped as a one-row list
        this.jsonBaseObject = new JSONObject();
        jsonArray = new JSONArray();
        this.jsonList = jsonArray;
        jsonArray.put(jsonBaseObject);
        
        this.jsonBaseObject.put(ROWS_TAG, this.jsonList);
        if (this.jsonList.length() > 0) {
          addColumnNames(this.jsonList);
        }
      }
    }
    else
    {
      this.jsonBaseObject = null;
      this.jsonList = null;
    }
  }
  
  /**
   * Example: rows {a,b} and {b,c} give columns [a,b,c]. getJSONObject throws for any entry that is
   * not an object.
   */
  private void addColumnNames(JSONArray jsonArray)
    throws JSONException
  {
    lstColumnNames.clear();
    for (int i = 0; i < jsonArray.length(); i++) {
      Iterator<String> itor = jsonArray.getJSONObject(i).keys();
      while (itor.hasNext())
      {
        String sName = itor.next();
        if (!lstColumnNames.contains(sName)) {
          lstColumnNames.add(sName);
        }
      }
    }
  }
  
  /**
   * An empty array passes, so it becomes an empty child result set.
   */
  private static boolean holdsOnlyObjects(JSONArray jsonArray)
  {
    for (int i = 0; i < jsonArray.length(); i++) {
      if (!(jsonArray.opt(i) instanceof JSONObject)) return false;
    }
    return true;
  }
  
  public boolean EOF()
  {
    // Example with two rows: next moves to 0, next moves to 1, and the third next stores 1 as
    // last, so EOF turns true. A null list makes next set both to -1, which also reads as EOF.
    return nLastPosition == nCurrentPosition;
  }

  public void close()
    throws SQLException
  {
    try
    {
      // Afterwards every getter returns "" and next returns false.
      jsonList = null;
      jsonBaseObject = null;
      lstColumnNames.clear();
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }
  
  public byte[] getBytes(String sColumnName)
    throws SQLException
  {
    try
    {
      return null;
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }
  
  public int getColumnCount()
    throws SQLException
  {
    try
    {
      return lstColumnNames.size();
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  public String getColumnName(int nColumn)
    throws SQLException
  {
    try
    {
      // Takes a 0-based index, unlike the 1-based getString and getValue. A negative index throws
      // from get and is rethrown as SQLException.
      if (nColumn >= lstColumnNames.size()) {
        return null;
      }
      return lstColumnNames.get(nColumn);
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  /**
   * Used by getValue(int, int) for column type 3.
   */
  private Date getDate(int columnIndex)
          throws SQLException
  {
    return getDateObject(getValue(columnIndex));
  }

  @Override
  public Date getDate(String sColumnName)
          throws SQLException
  {
    return getDateObject(getValue(sColumnName));
  }

  private Date getDateObject(Object oValue)
          throws SQLException
  {
    try
    {
      if ((oValue instanceof Calendar)) {
        return ((Calendar)oValue).getTime();
      }
      if ((oValue instanceof Date)) {
        return (Date)oValue;
      }
      if ((oValue instanceof CharSequence))
      {
        String sValue = oValue.toString();
        // Empty text maps to time 0, the epoch.
        if (TextUtils.isEmpty(sValue))
        {
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(0L);
          return c.getTime();
        }

        sValue = sValue.trim();
        // The separator's position picks the layout: yyyy-MM-dd has '-' at index 4, and MM-dd-yyyy
        // has it at index 2. Text matching none of these falls to month-first with '/'.
        if (sValue.indexOf("-") == 4) {
          return formatYearMonthDay(sValue, "-");
        }
        else if (sValue.indexOf("/") == 4) {
          return formatYearMonthDay(sValue, "/");
        }
        else if (sValue.indexOf("-") == 2) {
          return formatMonthDayYear(sValue, "-");
        }
        else {
          return formatMonthDayYear(sValue, "/");
        }
      }
      // Other value types, such as numbers, give null.
      return null;
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }
  
  private Date formatYearMonthDay(String sDate, String sSeparator)
    throws ParseException
  {
    String sPattern = "yyyy" + sSeparator + "MM" + sSeparator + "dd";
    // Text longer than yyyy-MM-dd carries a time, joined by a literal 'T' or a space. Fractions
    // are cut to three digits (".123456" becomes ".123") so SSS can parse them. A trailing Z adds
    // the X zone pattern.
    if (sDate.length() > 10)
    {
      sPattern = sPattern + (sDate.indexOf('T') >= 0 ? "'T'" : " ") + "HH:mm:ss";
      if (sDate.indexOf('.') > 0) {
        sDate = sDate.replaceFirst("\\.(\\d{3})\\d+", ".$1");
        sPattern = sPattern + ".SSS";
      }
      if (sDate.endsWith("Z")) {
        sPattern = sPattern + "X";
      }
    }
    SimpleDateFormat sdf = new SimpleDateFormat(sPattern);
    Calendar c = Calendar.getInstance();
    
    c.setTime(sdf.parse(sDate));
    return c.getTime();
  }
  
  private Date formatMonthDayYear(String sDate, String sSeparator)
    throws ParseException
  {
    Calendar c = Calendar.getInstance();
    String sPattern = "MM" + sSeparator + "dd" + sSeparator + "yyyy";
    SimpleDateFormat sdf = new SimpleDateFormat(sPattern);
    c.setTime(sdf.parse(sDate));
    return c.getTime();
  }
  
  @Override
  public int getInt(String sColumnName)
    throws SQLException
  {
    try
    {
      // A missing column gives "" and a JSON null gives null; both make parseInt throw, rethrown
      // as SQLException.
      return Integer.parseInt(getString(sColumnName));
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }
  
  @Override
  public String getString(int columnIndex)
    throws SQLException
  {
    try
    {
      // Out-of-range or closed access returns "" rather than failing.
      if (jsonList == null || columnIndex <= 0 || (columnIndex - 1) >= lstColumnNames.size()) return "";

      // Before the first next the position is -1, so getJSONObject(-1) throws and the error is
      // rethrown.
      if (jsonList.length() <= nCurrentPosition) throw new android.database.SQLException("Over rows limit.");

      JSONObject jsonObject = jsonList.getJSONObject(nCurrentPosition);
      String sColumnName = getColumnName(columnIndex - 1);
      // A key absent from this row gives "", while an explicit JSON null gives null.
      if (TextUtils.isEmpty(sColumnName) || !jsonObject.has(sColumnName)) return "";
      if (jsonObject.isNull(sColumnName)) return null;

      // org.json turns numbers and booleans into their text here.
      return jsonObject.getString(sColumnName);
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  @Override
  public String getString(String sColumnName)
          throws SQLException
  {
    try
    {
      // An unknown name gives indexOf -1, plus 1 makes 0, so the result is "".
      return getString(lstColumnNames.indexOf(sColumnName)+1);
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  public Object getValue(String sColumnName) throws SQLException
  {
    try
    {
      // Same name-to-index step as getString(String): unknown names give 0 and therefore "".
      return getValue(lstColumnNames.indexOf(sColumnName) + 1);
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }
  
  public Object getValue(int nColumn) throws SQLException
  {
    try
    {
      // Same bounds rules as getString(int), but the stored value is returned without conversion.
      if (jsonList == null || nColumn <= 0 || (nColumn - 1) >= lstColumnNames.size()) return "";

      if (jsonList.length() <= nCurrentPosition) throw new android.database.SQLException("Over rows limit.");

      JSONObject jsonObject = jsonList.getJSONObject(nCurrentPosition);
      String sColumnName = getColumnName(nColumn - 1);
      if (TextUtils.isEmpty(sColumnName) || !jsonObject.has(sColumnName)) return "";
      if (jsonObject.isNull(sColumnName)) return null;

      Object oValue = jsonObject.get(sColumnName);

      // Nested objects and arrays of objects come back as child result sets sharing this statement
      // and these flags; other arrays come back as they are.
      if (oValue instanceof JSONArray && holdsOnlyObjects((JSONArray) oValue)) return new JSONResultSet(jsonStatement, (JSONArray) oValue, nFlags);

      if (oValue instanceof JSONObject)  return new JSONResultSet(jsonStatement, (JSONObject) oValue, nFlags);

      return oValue;
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  public boolean next()
    throws SQLException
  {
    try
    {
      if (jsonList == null)
      {
        nCurrentPosition = -1;
        nLastPosition = -1;
        return false;
      }
      
      // Example with three rows at position 1: 3 > 2, so the position moves to 2; at 2, 3 > 3
      // fails and the row is kept.
      if (jsonList.length() > (nCurrentPosition + 1))
      {
        nCurrentPosition++;
        return true;
      }
      
      // Recording the current position here is what makes EOF true.
      nLastPosition = nCurrentPosition;
      return false;
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  @Override
  public Object getValue(String sColumnName, int nColumnType) throws SQLException
  {
    // Type codes 0 and 2 return the raw value, 3 a Date, and 1 or any other code the text.
    switch (nColumnType)
    {
      case 0: {return getValue(sColumnName);}
      case 1: {return getString(sColumnName);}
      case 2: {return getValue(sColumnName);}
      case 3: {return getDate(sColumnName);}
      default: {return getString(sColumnName);}
    }
  }

  @Override
  public Object getValue(int nColumn, int nColumnType) throws SQLException
  {
    switch (nColumnType)
    {
      case 0: {return getValue(nColumn);}
      case 1: {return getString(nColumn);}
      case 2: {return getValue(nColumn);}
      case 3: {return getDate(nColumn);}
      default: {return getString(nColumn);}
    }
  }

  @Override
  public boolean moveTo(int nPosition) throws SQLException
  {
    try
    {
      if (jsonList == null)
      {
        nCurrentPosition = -1;
        nLastPosition = -1;
        return false;
      }

      // Negative positions are not rejected here. A successful move resets nLastPosition so EOF
      // reads false again.
      if (jsonList.length() > nPosition)
      {
        nCurrentPosition = nPosition;
        nLastPosition = -1000;
        return true;
      }

      // Example with three rows: moveTo(3) fails, keeps the current row and makes EOF true.
      nLastPosition = nCurrentPosition;
      return false;
    }
    catch (Exception e)
    {
      throw SQLException.createException(e);
    }
  }

  @Override
  public int[] getColumnTypes()
  {
    return null;
  }
}
