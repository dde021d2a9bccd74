package com.pelvera.interfaces;

/**
 * Hosts the debugging connection: starts it and runs the thread that serves the debugger.
 */
public interface IXoneDebuggingHost {
    void StartDebugging();

    void DebuggingThread();
}
