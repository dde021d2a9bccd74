/*
 * Callbacks from the debugger to a GUI: thread checking, dispatching the next event, entering an
 * interrupt at a stack frame, and updating shown source.
 */
package com.pelvera.android.javascript.interfaces;

import com.pelvera.android.javascript.debugguer.SourceInfo;
import com.pelvera.android.javascript.debugguer.StackFrame;

public interface GuiCallback {
    public boolean isGuiEventThread();
    public void dispatchNextGuiEvent() throws InterruptedException;
    public void enterInterrupt(StackFrame lastFrame, String threadTitle, String alertMessage);
    public void updateSourceText(SourceInfo sourceInfo);
}
