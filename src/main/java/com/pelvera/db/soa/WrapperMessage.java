/*
 * Builds the JSON envelope for one SOA call: a fresh 20-character id from a random UUID, an
 * optional session id, the block and action, and an optional useContent value. When a mapped URL
 * is given, the envelope also carries that URL, protocol "soap", a random tkey made on each
 * serialization, and a fixed login with a random password made once at construction. put turns
 * nested object arrays into JSONArray and skips null values and empty keys.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;

import com.pelvera.android.securelib.CryptoHelper;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WrapperMessage {
    public final static String ID_TAG = "id";
    private final String sId;
    private final String sSessionId;

    private final String sBlock;
    private final String sAction;
    private final String sUseContent;
    private final String sUrl;
    private final String sLogin;
    private final String sPass;
    private final boolean bMapped;

    public WrapperMessage(String sessionId, String mappedUrl, String defaultUrl, String block, String action, String useContent){
        sId = generateTransacId();
        sBlock = block;
        this.sAction = action;
        this.sSessionId = sessionId;
        // Only a non-empty mappedUrl counts as mapped; otherwise defaultUrl is stored but
        // toJsonObject never writes it.
        this.bMapped = !TextUtils.isEmpty(mappedUrl);
        if(this.bMapped ){
            this.sUrl = mappedUrl;
        }else{
            this.sUrl = defaultUrl;
        }


        this.sLogin = "usersecurity";
        // The password is made once per instance, so repeated toJsonObject calls repeat it while
        // tkey changes each time.
        this.sPass = CryptoHelper.generateRandomPassword(32);
        this.sUseContent = useContent;
    }

    public static void put(JSONObject json, String key, Object value){
        // A null object, empty key or null value is ignored silently; a JSONException is rethrown
        // unchecked.
        if(json == null || TextUtils.isEmpty(key) || value == null) return;
        try{
            if(value.getClass().isArray()){
                // Arrays are cast to Object[], so an array of primitives such as int[] throws
                // ClassCastException here.
                value = toJsonArray((Object[]) value);
            }
            json.put(key, value);
        }catch(JSONException ex){
            throw new RuntimeException(ex);
        }

    }

    private static JSONArray toJsonArray(Object[] arrayData) throws JSONException {
        JSONArray retArray = new JSONArray();
        for(int i = 0; i < arrayData.length; i++){
            Object curObject = arrayData[i];
            // Nested object arrays are converted recursively; a null element throws
            // NullPointerException at getClass.
            if(curObject.getClass().isArray()) {
                curObject = toJsonArray((Object[])curObject);
            }
            retArray.put(i, curObject);
        }

        return retArray;
    }

    public String toJsonString(){
        JSONObject objJson = this.toJsonObject();
        return objJson.toString();
    }

    private String generateTransacId(){
        // Keeps the first 20 of the 36 UUID characters, which include three of its four hyphens.
        return UUID.randomUUID().toString().substring(0, 20);
    }

    public JSONObject toJsonObject(){
        JSONObject retObject = new JSONObject();

        if(sId != null && !TextUtils.isEmpty(sId)){
            put(retObject, ID_TAG, sId);
        }

        if(sSessionId != null){
            put(retObject, "sid", sSessionId);

        }

        if(this.bMapped){
            put(retObject, "mapped", true);
            put(retObject, "url", sUrl);
            put(retObject, "protocol", "soap");
            // A new random key is made on every call, unlike pass, which is fixed for the
            // instance.
            put(retObject, "tkey", CryptoHelper.generateRandomPassword(32));

            put(retObject, "login", sLogin);
            put(retObject, "pass", sPass);
        }
        // Both go through put, so a null block or action is left out of the JSON.
        put(retObject, "block", this.sBlock);
        put(retObject, "soaaction", this.sAction);

        if(!TextUtils.isEmpty(sUseContent)){
            put(retObject, "useContent", sUseContent);
        }

        return retObject;
    }
}
