/*
 * Routes script debug output from a JavaScript source and a VBScript source either to the platform
 * debug log or to registered listeners. Every path checks whether any listener is registered
 * before dispatch. With none, output goes only to Utils.DebugLog, except the single-string
 * VBScript form, which writes nothing. Otherwise a JSON record holding msg, line, code and
 * filename is built. A create method writes it once to Utils.DebugLog and adds type, source and
 * tag. An internal method then stamps an id and timestamp and hands it to each callback. The
 * listener map is the only state shared between calls.
 */
package com.pelvera.android.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public class LoggerManager {

    /**
     * Keys of the JSON record passed to listeners; DATEFORMAT_TAG is instead the SimpleDateFormat
     * pattern used for the timestamp value.
     */
    private static final String TAG_TAG = "tag";
    private static final String TYPE_TAG = "type";
    private static final String LOGGER_TAG = "logger";
    private static final String SOURCE_TAG = "source";
    private static final String VBS_TAG = "vbs";
    private static final String JS_TAG = "js";
    private static final String ID_TAG = "id";
    private static final String TIMESTAMP_TAG = "timestamp";
    private static final String DATEFORMAT_TAG="yyyy-MM-dd HH:mm:ss.SSS";
    private static final String MESSAGE_TAG="msg";
    private static final String LINE_TAG="line";
    private static final String CODE_TAG="code";
    private static final String FILENAME_TAG="filename";

    /**
     * Receives each log record. An InterruptedException thrown here stops delivery to the
     * remaining listeners and is rethrown wrapped in a RuntimeException; any other exception is
     * printed and delivery continues.
     */
    public interface LoggerCallback{
        void onLogMessage(JSONObject oData) throws Exception;
    }

    /**
     * Listeners keyed by tag, created lazily on the first add; adding again under the same tag
     * replaces the earlier callback. A map that is empty or was never created means nobody is
     * listening.
     */
    private static ConcurrentHashMap<String,LoggerCallback> _loggerCallbacks;

    /**
     * A null callback is ignored. The tag must not be null, since ConcurrentHashMap rejects null
     * keys.
     */
    public static void addLoggerListener(String tag, LoggerCallback cb){

        if(cb==null)
            return;

        if(_loggerCallbacks==null)
            _loggerCallbacks=new ConcurrentHashMap<>();

        _loggerCallbacks.put(tag,cb);
    }

    /**
     * Does nothing before any listener has been added.
     */
    public static void removeLoggerListener(String tag){

        if(_loggerCallbacks==null)
            return;

        _loggerCallbacks.remove(tag);
    }

    /**
     * With no listener the text goes to the debug log (empty for null) and nowhere else. With
     * listeners, null or empty text is dropped; otherwise it becomes a record whose msg and code
     * both hold the text and whose line is -1.
     */
    public static void DebugLogJs(String sData){

        if(isNotAnyoneListening()){
            Utils.DebugLog("XOneJavaScript",sData==null||sData.isEmpty()?"":sData);
            return;
        }

        if(sData==null|| sData.isEmpty())
            return;

        JSONObject oInfo=createDebugLogJs(sData);
        debugLogJsInternal(oInfo);
    }

    public static void DebugLogJs(String sFileName, String sDebugInfo, int iLine){

        if(isNotAnyoneListening()){
            Utils.DebugLog("XOneJavaScript","Executing line ("+ sFileName+") ("+String.valueOf(iLine) +"): "+(sDebugInfo==null||sDebugInfo.isEmpty()?"":sDebugInfo));
            return;
        }

        // Nulls become empty strings so the trim and appends below cannot fail.
        if(sFileName==null)
            sFileName="";

        if(sDebugInfo==null)
            sDebugInfo="";

        JSONObject oInfo=new JSONObject();
        final StringBuilder sLogMessage=new StringBuilder();

        if((!sFileName.isEmpty()))
        {
            sLogMessage.append(sFileName);
            sLogMessage.append(": ");
            JsonUtils.SafePutString(oInfo, FILENAME_TAG, sFileName);
        }
        else
            JsonUtils.SafePutString(oInfo, FILENAME_TAG, "");

        sLogMessage.append("Executing line (").append(iLine).append("): ").append(sDebugInfo);

        JsonUtils.SafePutInt(oInfo, LINE_TAG, iLine);
        JsonUtils.SafePutString(oInfo, CODE_TAG, sDebugInfo.trim());
        JsonUtils.SafePutString(oInfo, MESSAGE_TAG, sLogMessage.toString());

        DebugLogJs(oInfo);
    }


    /**
     * Fills in the JavaScript type, source and tag on the given object itself, then dispatches it.
     */
    private static void DebugLogJs(JSONObject oData){

        if(isNotAnyoneListening()){
            Utils.DebugLog("XOneJavaScript",JsonUtils.SafeGetString(oData,CODE_TAG,""));
            return;
        }

        if(oData==null)
            return;

        JSONObject oInfo=createDebugLogJs(oData);

        debugLogJsInternal(oInfo);
    }

    /**
     * With no listener this form writes nothing at all, unlike DebugLogJs(String).
     */
    public static void  DebugLogVbs(String sData){

        if(isNotAnyoneListening())
            return;

        if(sData==null|| sData.isEmpty())
            return;

        JSONObject oInfo=createDebugLogVbs(sData);
        debugLogVbsInternal(oInfo);
    }

    /**
     * Unlike the JavaScript form, msg never includes the file name, which goes only into filename.
     * This method does not check for listeners itself; the JSON overload it calls does.
     */
    public static void  DebugLogVbs(String sFileName, String sDebugInfo, int iLine){

        // A null info yields a record with only an error key. createDebugLogVbs then logs its
        // default message because msg is missing.
        if(sDebugInfo==null) {
            JSONObject oInfo=new JSONObject();
            JsonUtils.SafePutString(oInfo,"error","No debug info for line number : "+ String.valueOf(iLine));
            DebugLogVbs(oInfo);
            return;
        }

        JSONObject oInfo=new JSONObject();
        final StringBuilder sLogMessage=new StringBuilder();

        if(!TextUtils.isEmpty(sFileName))
        {
            JsonUtils.SafePutString(oInfo, FILENAME_TAG, sFileName);
        }
        else
            JsonUtils.SafePutString(oInfo, FILENAME_TAG, "");

        sLogMessage.append("Executing line (").
                append(String.valueOf(iLine)).
                append("): ").
                append(sDebugInfo);

        JsonUtils.SafePutInt(oInfo, LINE_TAG, iLine);
        JsonUtils.SafePutString(oInfo, CODE_TAG, sDebugInfo.trim());
        JsonUtils.SafePutString(oInfo, MESSAGE_TAG, sLogMessage.toString());

        DebugLogVbs(oInfo);
    }

    private static void DebugLogVbs(JSONObject oData){

        if(isNotAnyoneListening())
        {
            Utils.DebugLog("XOneScript",JsonUtils.SafeGetString(oData, CODE_TAG,""));
            return;
        }

        if(oData==null)
            return;

        JSONObject oInfo=createDebugLogVbs(oData);

        debugLogVbsInternal(oInfo);
    }

    /**
     * Base record for a bare message: the text serves as both msg and code, while line -1 and an
     * empty filename mark that no source position is known.
     */
    private static JSONObject getDebugLogInfo(CharSequence sMessage){
        JSONObject oInfo=new JSONObject();
        JsonUtils.SafePutString(oInfo,MESSAGE_TAG,sMessage);
        JsonUtils.SafePutInt(oInfo, LINE_TAG, -1);

        JsonUtils.SafePutString(oInfo,CODE_TAG,sMessage);
        JsonUtils.SafePutString(oInfo, FILENAME_TAG, "");

        return oInfo;
    }

    private static JSONObject createDebugLogJs(CharSequence sMessage){

        JSONObject oInfo=getDebugLogInfo(sMessage);
        // The fallback text is used only if msg is absent.
        final String sMsg=JsonUtils.SafeGetString(oInfo,MESSAGE_TAG,"Unknown javascript error");

        Utils.DebugLog("XOneJavaScript", sMsg);

        JsonUtils.SafePutString(oInfo,TYPE_TAG,LOGGER_TAG);
        JsonUtils.SafePutString(oInfo,SOURCE_TAG,JS_TAG);
        JsonUtils.SafePutString(oInfo,TAG_TAG,"XOneJavaScript");

        return oInfo;
    }

    /**
     * Adds to and returns the caller's own object rather than a copy, so the caller sees the added
     * type, source and tag keys.
     */
    private static JSONObject createDebugLogJs(JSONObject oInfo){

        if(oInfo==null)
        {
            oInfo=new JSONObject();
            JsonUtils.SafePutString(oInfo,MESSAGE_TAG,"Unknown error. JSON object is empty.");
        }

        final String sMsg=JsonUtils.SafeGetString(oInfo,MESSAGE_TAG,"Unknown javascript error");

        Utils.DebugLog("XOneJavaScript", sMsg);

        JsonUtils.SafePutString(oInfo,TYPE_TAG,LOGGER_TAG);
        JsonUtils.SafePutString(oInfo,SOURCE_TAG,JS_TAG);
        JsonUtils.SafePutString(oInfo,TAG_TAG,"XOneJavaScript");

        return oInfo;
    }

    private static JSONObject createDebugLogVbs(CharSequence sMessage){

        JSONObject oInfo=getDebugLogInfo(sMessage);
        final String sMsg=JsonUtils.SafeGetString(oInfo, MESSAGE_TAG);

        Utils.DebugLog("XOneScript", sMsg);

        JsonUtils.SafePutString(oInfo,TYPE_TAG,LOGGER_TAG);
        JsonUtils.SafePutString(oInfo,SOURCE_TAG,VBS_TAG);
        JsonUtils.SafePutString(oInfo,TAG_TAG,"XOneScript");

        return oInfo;
    }

    private static JSONObject createDebugLogVbs(JSONObject oInfo){

        if(oInfo==null)
        {
            oInfo=new JSONObject();
            JsonUtils.SafePutString(oInfo, MESSAGE_TAG, "Unknown error. JSON object is empty.");
        }

        final String sMsg=JsonUtils.SafeGetString(oInfo,MESSAGE_TAG, "Unknown vbscript error");

        Utils.DebugLog("XOneScript", sMsg);

        JsonUtils.SafePutString(oInfo,TYPE_TAG,LOGGER_TAG);
        JsonUtils.SafePutString(oInfo,SOURCE_TAG,VBS_TAG);
        JsonUtils.SafePutString(oInfo,TAG_TAG,"XOneScript");

        return oInfo;
    }
    /**
     * Stamps the record with a fresh id and timestamp just before delivery, so all listeners see
     * the same id for one record.
     */
    private static void debugLogJsInternal(JSONObject oData) {

        // Thread.interrupted() clears the flag, so it is set again before throwing. An interrupted
        // thread therefore delivers nothing, and its caller still sees the interrupt.
        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        if(isNotAnyoneListening()) {
            Utils.DebugLog("XOneJavaScript",JsonUtils.SafeGetString(oData,CODE_TAG,""));
            return;
        }


        if(oData==null){
            oData=new JSONObject();
            JsonUtils.SafePutString(oData,MESSAGE_TAG,"Unknown error. JSON object is empty.");
        }

        // Keeps the first 20 characters of the 36-character UUID text: the first three hex groups
        // with their hyphens, plus one more character.
        JsonUtils.SafePutString(oData, ID_TAG, UUID.randomUUID().toString().substring(0,20));
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class. Locale.US
        // keeps digits and separators fixed whatever the device locale.
        String sDateFormat=new SimpleDateFormat(DATEFORMAT_TAG, Locale.US).format(Calendar.getInstance().getTime());
        JsonUtils.SafePutString(oData, TIMESTAMP_TAG, sDateFormat);

        // Iterates the live ConcurrentHashMap view, so listeners added or removed during delivery
        // may or may not be called.
        for (LoggerCallback cb : _loggerCallbacks.values()
             ) {
            try {
                cb.onLogMessage(oData);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same steps as debugLogJsInternal, except that with no listener it returns without writing to
     * the debug log.
     */
    private static void debugLogVbsInternal(JSONObject oData) {

        if (Thread.interrupted()) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(new InterruptedException());
        }

        if(isNotAnyoneListening())
            return;


        if(oData==null){
            oData=new JSONObject();
            JsonUtils.SafePutString(oData,MESSAGE_TAG,"Unknown error. JSON object is empty.");
        }

        JsonUtils.SafePutString(oData, ID_TAG, UUID.randomUUID().toString().substring(0,20));
        String sDateFormat=new SimpleDateFormat(DATEFORMAT_TAG, Locale.US).format(Calendar.getInstance().getTime());
        JsonUtils.SafePutString(oData, TIMESTAMP_TAG, sDateFormat);

        for (LoggerCallback cb : _loggerCallbacks.values()
             ) {
            try {
                cb.onLogMessage(oData);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * True when the map was never created or holds no entries.
     */
    private static boolean isNotAnyoneListening(){

        if(_loggerCallbacks==null)
            return true;

        return _loggerCallbacks.size()<=0;
    }
}
