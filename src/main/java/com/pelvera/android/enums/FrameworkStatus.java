/*
 * Lists the three run states the framework can be in.
 */
package com.pelvera.android.enums;

public enum FrameworkStatus {
    
    NotRunning, NotLoggedInYet, Running;
    
}
