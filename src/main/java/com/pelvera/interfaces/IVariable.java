package com.pelvera.interfaces;

import java.util.Vector;

/**
 * A script variable, which may be an array.
 */
public interface IVariable {
    boolean IsArray();

    int[] GetDimensions();

    Vector<Object> GetContents();
}
