package com.pelvera.interfaces;

/**
 * A script item that can take a value, whole or at array indices.
 */
public interface IAssignable {
    void AssignValue(Object value) throws Exception;

    void AssignValue(Object value, int[] indices) throws Exception;
}
