/*
 * Single query for whether the implementing object is destroyed.
 */
package com.pelvera.interfaces;

public interface IDestroyed {
    boolean isDestroyedCompat();
}
