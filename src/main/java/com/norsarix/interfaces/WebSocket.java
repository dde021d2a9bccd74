package com.norsarix.interfaces;

/**
 * An open web socket. Text messages go to the string callback, binary ones to the data callback,
 * and the closed callback is told when the connection ends.
 */
public interface WebSocket extends DataEmitter {
    void send(String message);

    void setStringCallback(WebSocketStringCallback callback);

    void setDataCallback(DataCallback callback);

    void setClosedCallback(CompletedCallback callback);

    boolean isOpen();

    boolean isPaused();

    /**
     * Stops sending; the connection is closed.
     */
    void end();

    void close();
}
