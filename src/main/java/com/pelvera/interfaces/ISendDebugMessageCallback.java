package com.pelvera.interfaces;

import org.json.JSONObject;

/**
 * Receives the debugger messages to send to the attached client.
 */
public interface ISendDebugMessageCallback {
    void send(JSONObject message);
}
