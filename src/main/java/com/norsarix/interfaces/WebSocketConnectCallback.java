package com.norsarix.interfaces;

/**
 * Told when a web socket connection opens (e null) or fails (webSocket null).
 */
public interface WebSocketConnectCallback {
    void onCompleted(Exception e, WebSocket webSocket);
}
