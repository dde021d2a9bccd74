/*
 * Runs DoPendingEval for one DebugCallback and frame on its own thread, printing any exception
 * instead of propagating it.
 */
package com.pelvera.android.javascript.debugguer;

final class DoPendingEvalRunnable implements Runnable {
	private final DebugCallback debugCallback;
	private final StackFrame lastStackFrame;

	public DoPendingEvalRunnable(DebugCallback debugCallback, StackFrame lastStackFrame) {
		this.debugCallback = debugCallback;
		this.lastStackFrame = lastStackFrame;
	}

	public void run() {
		try {
			debugCallback.DoPendingEval(lastStackFrame);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
