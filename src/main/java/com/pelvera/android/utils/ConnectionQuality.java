package com.pelvera.android.utils;

/**
 * How fast the active network is, roughly.
 */
public enum ConnectionQuality {
    VERY_SLOW, SLOW, FAST, VERY_FAST
}
