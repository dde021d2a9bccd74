/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.command.dexer;

public class DxContext {
	private final com.android.dx.command.dexer.DxContext context = new com.android.dx.command.dexer.DxContext();

	public com.android.dx.command.dexer.DxContext toDx() {
		return context;
	}
}
