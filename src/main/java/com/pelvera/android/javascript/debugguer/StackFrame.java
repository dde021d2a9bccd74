package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;

/**
 * One running script or function call seen by the debugger. Rhino reports its entry, every line
 * change and its exit; the frame keeps the current line, scope and this object while it runs.
 */
public class StackFrame implements DebugFrame {
	public final Dim dim;
	private final ContextData contextData;
	private final DebuggableScript fnOrScript;
	private final SourceInfo sourceInfo;
	private Scriptable scope;
	private Scriptable thisObj;
	private int nLineNumber;

	StackFrame(Context cx, Dim dim, DebuggableScript fnOrScript, SourceInfo sourceInfo) {
		this.dim = dim;
		this.contextData = ContextData.get(cx);
		this.fnOrScript = fnOrScript;
		this.sourceInfo = sourceInfo;
	}

	@Override
	public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
		contextData.pushFrame(this);
		this.scope = activation;
		this.thisObj = thisObj;
		dim.onFrameEnter(contextData);
	}

	@Override
	public void onLineChange(Context cx, int lineNumber) {
		this.nLineNumber = lineNumber;

		if (sourceInfo.breakpoint(lineNumber) || dim.isBreakRequested()) {
			dim.handleBreakpointHit(this, cx, null);
			return;
		}

		// Stepping stops at the next line of a frame no deeper than the recorded depth; -1 stops in
		// any frame.
		if (contextData.getBreakNextLine()) {
			int nStopDepth = contextData.getStopAtFrameDepth();
			if (nStopDepth < 0 || contextData.frameCount() <= nStopDepth)
				dim.handleBreakpointHit(this, cx, null);
		}
	}

	@Override
	public void onExceptionThrown(Context cx, Throwable exception) {
		contextData.setLastProcessedException(exception);
	}

	@Override
	public void onDebuggerStatement(Context cx) {
		dim.handleBreakpointHit(this, cx, null);
	}

	@Override
	public void onExit(Context cx, boolean byThrow, Object resultOrException) {
		contextData.popFrame();
	}

	public SourceInfo sourceInfo() {
		return sourceInfo;
	}

	public ContextData contextData() {
		return contextData;
	}

	public Scriptable scope() {
		return scope;
	}

	public Scriptable thisObj() {
		return thisObj;
	}

	public int getLineNumber() {
		return nLineNumber;
	}

	public String getUrl() {
		return sourceInfo.url();
	}

	/**
	 * Never null: a frame without url gives "".
	 */
	public String getUrlSafe() {
		String sUrl = getUrl();
		return sUrl == null ? "" : sUrl;
	}

	/**
	 * Empty for the top level of a script.
	 */
	public String getFunctionName() {
		return fnOrScript.getFunctionName();
	}

	/**
	 * Never empty: anonymous functions and the top level get a descriptive name.
	 */
	public String getFunctionNameSafe() {
		String sName = getFunctionName();
		if (!TextUtils.isEmpty(sName))
			return sName;
		return fnOrScript.isFunction() ? "(anonymous)" : "(script)";
	}
}
