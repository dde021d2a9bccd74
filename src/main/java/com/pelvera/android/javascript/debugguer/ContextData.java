/*
 * Debugger state for one Rhino Context: a stack of StackFrame objects managed with pushFrame and
 * popFrame, flags used for stepping, and the last exception already handled. get reads it back
 * from the Context, so an instance must first be stored there as the debugger context data.
 */
package com.pelvera.android.javascript.debugguer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ObjArray;

public class ContextData {
	private final ObjArray frameStack;
	private boolean breakNextLine;
	private int stopAtFrameDepth;
	private Throwable lastProcessedException;

	private boolean eventThreadFlag;

	public static ContextData get(Context cx) {
		return (ContextData) cx.getDebuggerContextData();
	}

	public ContextData() {
		frameStack = new ObjArray();
		// Starts at -1 until setStopAtFrameDepth stores a depth.
		stopAtFrameDepth = -1;
	}

	public int frameCount() {
		return frameStack.size();
	}

	/**
	 * Counts from the top: num 0 is the most recently pushed frame, and with three frames num 2
	 * reads index 0, the oldest.
	 */
	public StackFrame getFrame(int num) {
		return (StackFrame) frameStack.get(frameStack.size() - num - 1);
	}
	public int getFrameStackCount() {
		return this.frameStack.size();
	}

	public void pushFrame(StackFrame frame) {
		frameStack.push(frame);
	}

	public void popFrame() {
		frameStack.pop();
	}

	public StackFrame getLastFrame() {
		return (StackFrame) frameStack.get(frameStack.size() - 1);
	}

	public void setBreakNextLine(boolean value) {
		breakNextLine = value;
	}

	public boolean getBreakNextLine() {
		return breakNextLine;
	}

	public void setStopAtFrameDepth(int depth) {
		stopAtFrameDepth = depth;
	}

	public int getStopAtFrameDepth() {
		return stopAtFrameDepth;
	}

	public Throwable getLastProcessedException() {
		return this.lastProcessedException;
	}

	public void setLastProcessedException(Throwable e) {
		this.lastProcessedException = e;
	}

	public boolean getEventThreadFlag() {
		return eventThreadFlag;
	}

	public void setEventThreadFlag(boolean eventThread) {
		eventThreadFlag = eventThread;
	}
}
