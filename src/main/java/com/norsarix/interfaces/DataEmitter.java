package com.norsarix.interfaces;

/**
 * A source of incoming data, such as an open web socket.
 */
public interface DataEmitter {
}
