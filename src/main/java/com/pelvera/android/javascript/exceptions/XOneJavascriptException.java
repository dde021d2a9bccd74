package com.pelvera.android.javascript.exceptions;

import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.debugguer.ScriptInfo;

import java.io.IOException;

import org.mozilla.javascript.RhinoException;

/**
 * Unchecked exception for a failed script. The message tells where the script failed: the include
 * file or the script node, the line and its text. The Rhino exception is kept as the cause.
 */
@SuppressWarnings("serial")
public class XOneJavascriptException extends RuntimeException {

	private final RhinoException rhinoException;

	public XOneJavascriptException(RhinoException ex) {
		super(ex.getMessage(), ex);
		this.rhinoException = ex;
	}

	public XOneJavascriptException(JavascriptIncludeFile includeFile, RhinoException ex) {
		super(getIncludeFileMessage(includeFile, ex), ex);
		this.rhinoException = ex;
	}

	public XOneJavascriptException(ScriptInfo scriptInfo, RhinoException ex) {
		super(XOneJavascript.getScriptExceptionText(scriptInfo, ex), ex);
		this.rhinoException = ex;
	}

	/**
	 * A failure reading the include file back keeps Rhino's own message.
	 */
	private static String getIncludeFileMessage(JavascriptIncludeFile includeFile, RhinoException ex) {
		try {
			return XOneJavascript.getScriptExceptionText(includeFile, ex);
		} catch (IOException e) {
			return ex.getMessage();
		}
	}

	public RhinoException getRhinoException() {
		return rhinoException;
	}

	public String getSourceName() {
		return rhinoException.sourceName();
	}

	public int getLineNumber() {
		return rhinoException.lineNumber();
	}
}
