package com.pelvera.android.javascript.debugguer;

import org.mozilla.javascript.debug.DebuggableScript;

/**
 * Source text of one compiled script, the lines where execution can stop and the breakpoints set
 * on them. Lines are 1-based.
 */
public class SourceInfo {
	private final String sUrl;
	private final String sSource;
	private final String[] arLines;
	private boolean[] arBreakableLines;
	private boolean[] arBreakpoints;

	public SourceInfo(String sUrl, String sSource, DebuggableScript fnOrScript) {
		this.sUrl = sUrl;
		this.sSource = sSource == null ? "" : sSource;
		this.arLines = this.sSource.split("\r\n|\n|\r", -1);
		int nMaxLine = arLines.length;

		int[] arLineNumbers = collectLineNumbers(fnOrScript);
		for (int nLine : arLineNumbers)
			nMaxLine = Math.max(nMaxLine, nLine);

		arBreakableLines = new boolean[nMaxLine + 1];
		arBreakpoints = new boolean[nMaxLine + 1];

		for (int nLine : arLineNumbers) {
			if (nLine >= 0)
				arBreakableLines[nLine] = true;
		}
	}

	/**
	 * Line numbers of the script and of every function nested in it.
	 */
	private static int[] collectLineNumbers(DebuggableScript fnOrScript) {
		if (fnOrScript == null)
			return new int[0];

		int[] arOwn = fnOrScript.getLineNumbers();
		int[] arResult = arOwn == null ? new int[0] : arOwn;

		for (int i = 0; i < fnOrScript.getFunctionCount(); i++) {
			int[] arChild = collectLineNumbers(fnOrScript.getFunction(i));
			int[] arMerged = new int[arResult.length + arChild.length];
			System.arraycopy(arResult, 0, arMerged, 0, arResult.length);
			System.arraycopy(arChild, 0, arMerged, arResult.length, arChild.length);
			arResult = arMerged;
		}

		return arResult;
	}

	public String url() {
		return sUrl;
	}

	public String source() {
		return sSource;
	}

	/**
	 * Trimmed text of a line, or "" when the line does not exist.
	 */
	public String getLineSource(int nLine) {
		if (nLine < 1 || nLine > arLines.length)
			return "";
		return arLines[nLine - 1].trim();
	}

	public synchronized boolean breakableLine(int nLine) {
		return nLine >= 0 && nLine < arBreakableLines.length && arBreakableLines[nLine];
	}

	public synchronized boolean breakpoint(int nLine) {
		return nLine >= 0 && nLine < arBreakpoints.length && arBreakpoints[nLine];
	}

	/**
	 * Sets or clears a breakpoint. A strict breakpoint stays on its line, and is lost when nothing
	 * runs there; otherwise it moves down to the next line where execution can stop. Gives whether
	 * a breakpoint changed.
	 */
	public synchronized boolean breakpoint(int nLine, boolean bStrict, boolean bValue) {
		int nTarget = nLine;

		if (!bStrict) {
			while (nTarget < arBreakableLines.length && !breakableLine(nTarget))
				nTarget++;
		}

		if (!breakableLine(nTarget))
			return false;

		boolean bChanged = arBreakpoints[nTarget] != bValue;
		arBreakpoints[nTarget] = bValue;
		return bChanged;
	}

	public synchronized void removeAllBreakpoints() {
		for (int i = 0; i < arBreakpoints.length; i++)
			arBreakpoints[i] = false;
	}
}
