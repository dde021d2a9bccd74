/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.dex.cf;

public class CfOptions {
	private final com.android.dx.dex.cf.CfOptions options = new com.android.dx.dex.cf.CfOptions();
	public boolean optimize = options.optimize;

	public com.android.dx.dex.cf.CfOptions toDx() {
		options.optimize = optimize;
		return options;
	}
}
