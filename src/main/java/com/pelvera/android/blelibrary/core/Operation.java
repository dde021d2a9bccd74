package com.pelvera.android.blelibrary.core;

/**
 * Marks a request that runs as one operation in the manager's queue.
 */
public interface Operation {
}
