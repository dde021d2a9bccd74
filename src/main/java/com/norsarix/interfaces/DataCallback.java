package com.norsarix.interfaces;

import com.norsarix.ByteBufferList;

/**
 * Receives binary data; the receiver owns the buffers it is given.
 */
public interface DataCallback {
    void onDataAvailable(DataEmitter emitter, ByteBufferList data);
}
