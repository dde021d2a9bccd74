package com.norsarix.interfaces;


/**
 * Told about a request whose answer is read as String: when the server answers, as the body
 * arrives, and once it is complete (with the exception that ended it, or null).
 */
public interface StringCallback extends RequestCallback<String> {
}
