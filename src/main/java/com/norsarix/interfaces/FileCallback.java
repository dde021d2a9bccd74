package com.norsarix.interfaces;

import java.io.File;

/**
 * Told about a request whose answer is read as File: when the server answers, as the body
 * arrives, and once it is complete (with the exception that ended it, or null).
 */
public interface FileCallback extends RequestCallback<File> {
}
