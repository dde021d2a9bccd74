package com.pelvera.interfaces;

public interface IGpsService {
    /**
     * The last known position, formatted for scripts.
     */
    StringBuilder getGpsPosition();
}
