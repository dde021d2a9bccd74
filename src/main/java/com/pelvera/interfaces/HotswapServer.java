/*
 * Declares the operations a hotswap server handles. Most are do* request handlers that take the
 * request's JSONObject, or nothing, and return a HotswapMessage. isHotswappingCode and
 * setIsHotswappingCode read and set a flag, and downloadAllFiles returns nothing.
 */
package com.pelvera.interfaces;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface HotswapServer {
    boolean isHotswappingCode();
    void setIsHotswappingCode(boolean bIsHotswappingCode);
    /**
     * Takes both a request object and a response object, returns nothing and may throw
     * InterruptedException, so callers must handle interruption.
     */
    void downloadAllFiles(JSONObject data, JSONObject responseData) throws InterruptedException, IOException, JSONException;
    HotswapMessage handleClientResponse(JSONObject data) throws Exception;
    HotswapMessage doDebug(JSONObject data) throws JSONException;
    /**
     * doStatus and doState take no request object and declare only JSONException and IOException.
     */
    HotswapMessage doStatus() throws JSONException, IOException;
    HotswapMessage doLaunchApplication(JSONObject data) throws Exception;
    HotswapMessage doDeleteAttribute(JSONObject data) throws Exception;
    HotswapMessage doSetAttribute(JSONObject data) throws Exception;
    HotswapMessage doEnableVoiceRecognition(JSONObject data) throws Exception;
    HotswapMessage doLoadCollection(JSONObject data) throws Exception;
    HotswapMessage doSetCssAttribute(JSONObject data) throws Exception;
    HotswapMessage doDeleteCssAttribute(JSONObject data) throws Exception;
    HotswapMessage doUploadFile(JSONObject data) throws Exception;
    HotswapMessage doListAppFiles(JSONObject data) throws Exception;
    HotswapMessage doState() throws JSONException, IOException;
    HotswapMessage doRelayout(JSONObject data) throws Exception;
    HotswapMessage doRefresh(JSONObject data) throws Exception;
    HotswapMessage doRunScript(JSONObject data) throws Exception;
    HotswapMessage doRunSql(JSONObject data) throws Exception;
    HotswapMessage doEnableLiveEditionMode() throws Exception;
    HotswapMessage doDisableLiveEditionMode() throws Exception;
    HotswapMessage doEnableDeviceLogging() throws Exception;
    HotswapMessage doGetLog(JSONObject data) throws IOException;
    HotswapMessage doDisableDeviceLogging() throws Exception;
    /**
     * Like downloadAllFiles, this may throw InterruptedException.
     */
    HotswapMessage doDirectDownload(JSONObject data) throws JSONException, IOException, InterruptedException;
    HotswapMessage doSpeak(JSONObject data) throws Exception;
    /**
     * These two declare no checked exceptions, so implementations may throw only unchecked
     * exceptions from them.
     */
    HotswapMessage doGetDatabaseTableNames(JSONObject data);
    HotswapMessage doQueryDatabaseTable(JSONObject data);
    HotswapMessage doExitApplication(JSONObject data) throws Exception;
    HotswapMessage doLoadIncludeFile(JSONObject meta) throws Exception;

    HotswapMessage doReplaceProperty(JSONObject meta) throws Exception;
}
