/*
 * Exception details: message, whether a bug report is needed, raw display.
 */
package com.pelvera.interfaces;

public interface IXoneException {
	public String getMessage();

	public boolean needsBugReport();

    boolean showRawMessage();
}
