package com.pelvera.android.blelibrary.core;

/**
 * Kind of a queued request, which decides how the manager runs it.
 */
enum Type {
    CONNECT,
    DISCONNECT,
    READ,
    WRITE,
    ENABLE_NOTIFICATIONS,
    ENABLE_INDICATIONS,
    REQUEST_MTU
}
