/*
 * Makes an Android Cursor usable from JavaScript by attaching each @ScriptAllowed method as a
 * property of this Rhino function object. Scripts move through rows with the move methods and read
 * columns of the current row with the typed getters. Every typed read goes through getColumnIndex,
 * which takes the first argument as a column name and resolves it against the cursor. The wrapper
 * keeps the reference it was given, so row position and closed state are shared with any other
 * holder of that cursor.
 */
package com.pelvera.android.script.runtimeobjects;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptCursorWrapper extends BaseFunction
{
    private final Cursor cursor;

    public ScriptCursorWrapper(Cursor cursor)
    {
        this.cursor = cursor;
        addJavascriptFunctions();
    }

    @ScriptAllowed
    public int getCount()
    {
        return cursor.getCount();
    }

    @ScriptAllowed
    public boolean moveToFirst()
    {
        return cursor.moveToFirst();
    } //moveToFirst

    @ScriptAllowed
    public boolean moveToNext()
    {
        return cursor.moveToNext();
    } //moveToNext

    @ScriptAllowed
    public boolean moveToPrevious()
    {
        return cursor.moveToPrevious();
    } //moveToPrevious

    @ScriptAllowed
    public boolean moveToLast()
    {
        return cursor.moveToLast();
    } //moveToLast

    @ScriptAllowed
    public boolean moveToPosition(Object ... arguments)
    {
        // The first argument is converted with NumberUtils.SafeToInt; positions are zero-based,
        // and the cursor returns false for a position outside its rows. A call with no arguments
        // throws ArrayIndexOutOfBoundsException.
        return cursor.moveToPosition(NumberUtils.SafeToInt(arguments[0]));
    } //moveToPosition

    @ScriptAllowed
    public NativeArray getColumnNames()
    {
        // Column names come back as a JavaScript array, so scripts can iterate over them directly.
        return new NativeArray(cursor.getColumnNames());
    } //getColumnNames

    @ScriptAllowed
    public String getString(Object ... arguments)
    {
        // Columns are addressed by name, not by index: getString("title") first resolves "title",
        // then reads that column in the current row.
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getString(iColumnIndex);
    } //getString

    @ScriptAllowed
    public int getInteger(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getInt(iColumnIndex);
    } //getInteger

    @ScriptAllowed
    public long getLong(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getLong(iColumnIndex);
    } //getLong

    @ScriptAllowed
    public short getShort(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getShort(iColumnIndex);
    } //getShort

    @ScriptAllowed
    public float getFloat(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getFloat(iColumnIndex);
    } //getFloat

    @ScriptAllowed
    public double getDouble(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        return cursor.getDouble(iColumnIndex);
    } //getDouble

    @ScriptAllowed
    public NativeArray getBlob(Object ... arguments)
    {
        int iColumnIndex = getColumnIndex(arguments);
        // Blob bytes are boxed one by one into a JavaScript array; e.g. bytes {1, -1} become [1,
        // -1] as signed Java values. A null blob and an empty one both yield an empty array.
        byte[] data = cursor.getBlob(iColumnIndex);
        if (data == null || data.length == 0)
            return new NativeArray(0L);
        Object[] dataBox = new Object[data.length];
        for (int index = 0; index < data.length; index++)
        {
            dataBox[index] = data[index];
        }
        return new NativeArray(dataBox);
    } //getBlob

    @ScriptAllowed
    public boolean close()
    {
        // Returns false only when the wrapper was built without a cursor; otherwise it closes the
        // cursor and returns true.
        if (cursor == null)
            return false;
        cursor.close();
        return true;
    } //close

    private int getColumnIndex(Object[] arguments)
    {
        // Only the first argument is used. A name that converts to null or to empty is rejected
        // here, and a name the cursor lacks makes getColumnIndexOrThrow throw
        // IllegalArgumentException.
        String sColumnName = StringUtils.SafeToString(arguments[0]);
        if (TextUtils.isEmpty(sColumnName))
            throw new IllegalArgumentException("Empty column name");
        return cursor.getColumnIndexOrThrow(sColumnName);
    }

    /**
     * Resolved once at class initialization and shared by every instance; class initialization
     * finishes before any constructor runs, so the list is ready when addJavascriptFunctions reads
     * it.
     */
    private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptCursorWrapper.class, ScriptAllowed.class);
    private void addJavascriptFunctions()
    {
        ArrayList<Method> lstScriptAllowedMethods = ScriptCursorWrapper.lstScriptAllowedMethods;
        if(lstScriptAllowedMethods.size() <= 0)
            return;

        ScriptableObject scriptLambda;
        for (Method method : lstScriptAllowedMethods)
        {
            scriptLambda = new BaseFunctionJavaMethodWrapper(this, method);
            // Properties use the exact Java method name, so scripts call e.g. cursor.moveToNext().
            ScriptableObject.putProperty(this, method.getName(), scriptLambda);
        } //for
    } //addJavascriptFunctions
}
