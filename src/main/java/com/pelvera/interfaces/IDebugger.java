package com.pelvera.interfaces;

/**
 * The script debugger as seen by running code: breaks and scope changes.
 */
public interface IDebugger {
    boolean getPropagateBreak();

    void ScopeChanged();

    void Break(boolean bBreak);
}
