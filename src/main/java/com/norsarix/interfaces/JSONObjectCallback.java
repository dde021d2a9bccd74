package com.norsarix.interfaces;

import org.json.JSONObject;

/**
 * Told about a request whose answer is read as JSONObject: when the server answers, as the body
 * arrives, and once it is complete (with the exception that ended it, or null).
 */
public interface JSONObjectCallback extends RequestCallback<JSONObject> {
}
