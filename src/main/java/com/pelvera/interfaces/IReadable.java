package com.pelvera.interfaces;

/**
 * A script item whose value can be read, whole or at array indices.
 */
public interface IReadable {
    Object getValue() throws Exception;

    Object getValue(int[] indices) throws Exception;
}
