package com.norsarix.interfaces;

/**
 * The pending result of a request made through AsyncHttpClient.
 */
public interface Future<T> extends java.util.concurrent.Future<T> {
}
