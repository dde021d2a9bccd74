package com.norsarix.interfaces;

import com.norsarix.ByteBufferList;

/**
 * Told about a request whose answer is read as ByteBufferList: when the server answers, as the body
 * arrives, and once it is complete (with the exception that ended it, or null).
 */
public interface DownloadCallback extends RequestCallback<ByteBufferList> {
}
