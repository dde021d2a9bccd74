/*
 * Exposes an NdefMessage to scripts. It gives the record count, single records or all records
 * wrapped as NdefRecordWrapper, and the raw bytes as an Int8Array. A null message acts as an empty
 * one: the count is 0, any valid index gives null, and the array methods return empty arrays.
 */
package com.pelvera.android.nfc.runtimeobjects;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.typedarrays.NativeInt8Array;

import xone.utils.NumberUtils;

@ScriptAllowed
public class NdefMessageWrapper {

    private final NdefMessage message;

    public NdefMessageWrapper(NdefMessage message){
        this.message = message;
    }

    @Override
    @ScriptAllowed
    public String toString() {

        if (message == null){
            return "Empty NDEF message";
        }

        return message.toString();
    }

    @ScriptAllowed
    public int getRecordCount(){
        if (message == null){
            return 0;
        }
        else{
            return message.getRecords().length;
        }
    }

    @ScriptAllowed
    public NdefRecordWrapper getRecord(Object... params){
        // Exactly one argument, the zero-based record index, is expected.
        Utils.CheckIncorrectParamCount("GetRecord", params, 1);

        int iRecordIndex;
        // An argument that cannot be turned into an int becomes -1, so it is rejected below
        // instead of silently selecting record 0.
        iRecordIndex = NumberUtils.SafeToInt(params[0], -1);

        // A negative index throws, but an index past the end returns null. With three records,
        // index 3 gives null and -1 throws.
        if (iRecordIndex < 0){
            throw new IllegalArgumentException("GetRecord(): Invalid record index " + iRecordIndex);
        }

        if (message == null){
            return null;
        }

        final NdefRecord[] records = message.getRecords();
        if (records == null){
            return null;
        }

        // This is the same test as index >= length.
        if (records.length - 1 < iRecordIndex){
            return null;
        }

        final NdefRecord ndefRecord = records[iRecordIndex];

        return new NdefRecordWrapper(ndefRecord);
    }

    @ScriptAllowed
    public NativeArray getAllRecords(){

        if (message == null){
            return new NativeArray(0);
        }

        final NdefRecord[] records = message.getRecords();
        if (records == null){
            return new NativeArray(0);
        }

        final NdefRecordWrapper[] result = new NdefRecordWrapper[records.length];
        for (int i = 0; i < records.length; i++){
            final NdefRecord ndefRecord = records[i];
            result[i] = new NdefRecordWrapper(ndefRecord);
        }

        // If the conversion yields null, an empty array is returned instead, so scripts never
        // receive null from this method.
        final NativeArray rhinoResult = (NativeArray)TypeConverter.toJavascript(result);
        return rhinoResult == null ? new NativeArray(0) : rhinoResult;
    }


    @ScriptAllowed
    public NativeInt8Array toByteArray(){
        if (message == null){
            return new NativeInt8Array(0);
        }

        // As with getAllRecords, a null conversion result is replaced by an empty array.
        final NativeInt8Array result = TypeConverter.toJavascript(message.toByteArray());
        return result == null ? new NativeInt8Array(0) : result;
    }
}
