/*
 * Wraps a SOAP response (a SoapPrimitive, a List or a SoapObject) in an in-memory cursor with
 * named columns and serves it through the ResultSet getters. The constructor hands the data to
 * createCursorFromData, which picks one of three builders. Nested lists and child objects become
 * nested SOAResultSet instances stored as cell values, so a cell can itself be a result set. Every
 * reader first checks the shared cursor field, which stays null when the input is null or an
 * object has no properties. Readers act on the cursor's current row, so positioning through next
 * or moveTo comes before reading.
 */
package com.pelvera.db.soa;

import android.database.SQLException;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SOAResultSet implements ResultSet {

    /**
     * Filled only when the response is a single SoapPrimitive, where it holds that one column
     * name.
     */
    private final Vector<String> lstColumnNames = new Vector<>();

    private final SOAStatement mOwnerStatement;

    private final int nFlags;

    /**
     * Null when there is no data; createCursorFromClass creates it on its first call and appends a
     * row to it on later calls.
     */
    private ExtendedMatrixCursor cursor;

    /**
     * Building happens entirely here, so a malformed response surfaces as an exception from the
     * constructor rather than from a later getter.
     */
    public SOAResultSet(SOAStatement ownerStatement, Object objData, int nFlags) throws Exception {
        this.mOwnerStatement = ownerStatement;
        this.nFlags = nFlags;
        if (objData != null) {
            createCursorFromData(objData);
        } else {
            cursor = null;
        }

    }

    @Override
    public boolean EOF() {
        // With no cursor the set counts as already finished, so loops on EOF end at once.
        return cursor == null || cursor.isAfterLast();
    }

    @Override
    public void close() {
        Utils.closeCursorSafely(cursor);
    }

    @Override
    public byte[] getBytes(String columnName) {
        try {
            if (cursor != null) {
                return cursor.getBlob(cursor.getColumnIndex(columnName));
            } else {
                return null;
            }
        } catch (Exception e) {
            // For example, an IllegalStateException with message "bad column" becomes
            // "IllegalStateException(): bad column"; an empty message leaves just the class name.
            String strMessage = e.getClass().getSimpleName();
            if(!TextUtils.isEmpty(e.getMessage())){
                strMessage += "(): " + e.getMessage();
            }
            // The SQLException constructor that takes a cause exists only from API 16, so older
            // releases lose the cause and keep only the message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                throw new SQLException(strMessage, e);
            } else {
                throw new SQLException(strMessage);
            }
        }
    }

    @Override
    public int[] getColumnTypes() {
        return null;
    }

    @Override
    public int getColumnCount() {
        try {
            if (cursor != null) {
                return cursor.getColumnCount();
            } else {
                // Returns -1 with no cursor but 0 when the cursor throws, so callers see two
                // different values for "no columns".
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public String getColumnName(int nIndex) {
        try {
            // With no cursor getColumnCount gives -1, so every non-negative index returns null
            // here before the cursor is touched.
            if(nIndex >= getColumnCount()) return null;
            if (cursor != null) {
                return cursor.getColumnName(nIndex);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getInt(String columnName) throws com.pelvera.db.commons.SQLException {
        try {
            if (cursor != null) {
                return cursor.getInt(cursor.getColumnIndex(columnName));
            } else {
                // This is thrown inside the try, so the catch below wraps it again through
                // createException(e).
                throw com.pelvera.db.commons.SQLException.createException("Column not found");
            }
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    @Override
    public String getString(int columnIndex) throws com.pelvera.db.commons.SQLException {
        try {
            if (cursor != null) {
                // Indexes above zero are read as one-based: 1 reads cursor column 0, 2 reads
                // column 1; index 0 also reads column 0.
                if (columnIndex > 0) {
                    return cursor.getString(columnIndex - 1);
                } else {
                    return cursor.getString(columnIndex);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    @Override
    public String getString(String columnName) throws com.pelvera.db.commons.SQLException {
        try {
            if (cursor != null) {
                return cursor.getString(cursor.getColumnIndex(columnName));
            } else {
                return null;
            }
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    @Override
    public boolean next() throws com.pelvera.db.commons.SQLException {
        try {
            return cursor != null && cursor.moveToNext();
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    @Override
    public Object getValue(String columnName, int type) throws com.pelvera.db.commons.SQLException {
        // Any non-zero type returns the text form; type 0 returns the raw cell, which may be a
        // SoapPrimitive or a nested SOAResultSet.
        if (type != 0)
            return getString(columnName);
        else {
            return getValue(columnName);
        }
    }

    @Override
    public Object getValue(int columnIndex, int type) throws com.pelvera.db.commons.SQLException {
        if (type != 0)
            return getString(columnIndex);
        else {
            return getValue(columnIndex);
        }
    }

    @Override
    public Date getDate(String columnName) {
        return null;
    }

    @Override
    public boolean moveTo(int nRow) throws com.pelvera.db.commons.SQLException {
        try {
            // A false result covers both a missing cursor and a position outside the rows.
            return cursor != null && cursor.moveToPosition(nRow);
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    /**
     * SoapObject elements each go to createCursorFromClass, which creates or appends to the
     * cursor; SoapPrimitive elements are gathered into one row, and elements of any other type are
     * skipped.
     */
    private void createCursorFromArray(List<Object> soapArray) throws Exception {
        int i;
        List<String> lstColumnName = new ArrayList<>();
        List<Object> lstValues = new ArrayList<>();

        for(i = 0; i < soapArray.size(); i++){
            Object curObject = soapArray.get(i);

            if(curObject instanceof SoapObject){
                SoapObject curSoapObject = (SoapObject)curObject;
                createCursorFromClass(curSoapObject);
            }else if(curObject instanceof SoapPrimitive){
                SoapPrimitive curSoapPrimitive = (SoapPrimitive)curObject;

                if(curSoapPrimitive.mInfo != null){
                    lstColumnName.add(curSoapPrimitive.mInfo.name);
                }else{
                    //Fake name column
                    lstColumnName.add("VALUE_" + (i +1));
                }
                lstValues.add(curSoapPrimitive);
            }
        }

        // When at least one primitive is present, this cursor replaces any cursor built from
        // SoapObject elements earlier in the loop.
        if(lstColumnName.size() > 0){
            String[] arrCol = new String[lstColumnName.size()];
            cursor = new ExtendedMatrixCursor(lstColumnName.toArray(arrCol));
            cursor.addRow(lstValues.toArray());
        }
    }

    /**
     * The first object fixes the columns from its property names; later objects on the same cursor
     * are read by position, taking as many properties as the cursor has columns.
     */
    private void createCursorFromClass(SoapObject resultRow) throws Exception {
        int nMax;
        //Cursor not initialised. load all fields
        List<String> columnNames = new ArrayList<>();

        // An object without properties adds no row. On its own it leaves no cursor, so the getters
        // return null.
        if (resultRow.getPropertyCount() == 0) {
            return;
        }

        if (cursor == null) {
            for (int i = 0; i < resultRow.getPropertyCount(); i++) {
                PropertyInfo property = new PropertyInfo();
                // getPropertyInfo fills the supplied PropertyInfo, from which only the name is
                // used as the column name.
                resultRow.getPropertyInfo(i, null, property);
                columnNames.add(property.name);
            }
            String[] arrCol = new String[columnNames.size()];
            cursor = new ExtendedMatrixCursor(columnNames.toArray(arrCol));
        }

        List<Object> rowValues = new ArrayList<>();
        // The column count comes from the cursor, not from this object, so values line up by
        // position with the first object's names.
        nMax = cursor.getColumnCount();
        for (int i = 0; i < nMax; i++){
            Object obj = resultRow.getProperty(i);
            // A list property becomes a nested result set built through createCursorFromArray.
            if (obj instanceof List) {
                rowValues.add(new SOAResultSet(mOwnerStatement, resultRow.getProperty(i), nFlags));
            }
            else {
                if (obj instanceof SoapObject) {
                    SoapObject childObject = (SoapObject) obj;
                    // A child object without properties stores a null cell rather than an empty
                    // nested set.
                    if (childObject.getPropertyCount() == 0) {
                        rowValues.add(null);
                    }
                    else {
                        List<Object> lstValues = new ArrayList<>();
                        int nMax2 = childObject.getPropertyCount();
                        for (int j = 0; j < nMax2; j++) {
                            Object obj2 = childObject.getProperty(j);
                            if (obj2 instanceof SoapPrimitive) {
                                ((SoapPrimitive)obj2).mInfo = childObject.getPropertyInfo(j);
                            }
                            lstValues.add(obj2);
                        }
                        // The child's properties go through createCursorFromArray, so its
                        // primitives form a single row in the nested set.
                        rowValues.add(new SOAResultSet(mOwnerStatement, lstValues, nFlags));
                    }
                }
                else {
                    rowValues.add(obj);
                }
            }
        }

        cursor.addRow(rowValues.toArray());
    }

    private void createCursorFromData(Object objData) throws Exception {
        if(objData == null) return;
        SoapPrimitive soapPrimitive = null;
        List<Object> soapArray;

        if (objData instanceof SoapPrimitive) {
            //Special Case for Result type
            soapPrimitive = (SoapPrimitive)objData;
            // A bare primitive becomes a one-column, one-row cursor named after its property, or
            // "Result" when it has no info.
            lstColumnNames.clear();
            if(soapPrimitive.mInfo != null){
                lstColumnNames.add(soapPrimitive.mInfo.name);
            }else{
                //Fake name column
                lstColumnNames.add("Result");
            }

            String[] arrCol = new String[1];
            arrCol[0] = lstColumnNames.get(0);
            cursor = new ExtendedMatrixCursor(arrCol);
            cursor.addRow(new Object[]{soapPrimitive});
        } else {
            if(objData instanceof List<?>){
                // The list is handed on unchecked; element types are sorted out in
                // createCursorFromArray.
                soapArray = (List<Object>)objData;
                createCursorFromArray(soapArray);
            }else{
                // Anything that is neither a primitive nor a list is cast to SoapObject, so
                // another type throws ClassCastException out of the constructor.
                createCursorFromClass((SoapObject)objData);
            }
        }

    }

    private Object getValue(String columnName) throws com.pelvera.db.commons.SQLException {
        try {
            if (cursor != null) {
                // Returns the stored cell object unconverted.
                return cursor.get(cursor.getColumnIndex(columnName));
            } else {
                return null;
            }
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

    private Object getValue(int nColumn) throws com.pelvera.db.commons.SQLException {
        try {
            if (cursor != null) {
                // Uses the same index mapping as getString(int): 1 and 0 both read cursor column
                // 0.
                if (nColumn > 0) {
                    return cursor.get(nColumn - 1);
                } else {
                    return cursor.get(nColumn);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw com.pelvera.db.commons.SQLException.createException(e);
        }
    }

}
