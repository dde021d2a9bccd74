package com.pelvera.interfaces;

public interface IDisposable {
    /**
     * Releases held resources. Returns true when something was released.
     */
    boolean dispose();
}
