/*
 * Holds the line numbers set as breakpoints for one script, plus a strict flag fixed when the list
 * is built.
 */
package com.pelvera.android.javascript.debugguer;

import java.util.concurrent.CopyOnWriteArrayList;

public class BreakpointList extends CopyOnWriteArrayList<Integer> {
	private final boolean bStrict;
	public BreakpointList(boolean bStrict){
		this.bStrict = bStrict;
	}
	public boolean isStrict() {
		return this.bStrict;
	}

}
