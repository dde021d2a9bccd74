package com.norsarix.interfaces;

/**
 * Receives the text messages of a web socket.
 */
public interface WebSocketStringCallback {
    void onStringAvailable(String s);
}
