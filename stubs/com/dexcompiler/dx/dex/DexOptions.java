/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.dex;

public final class DexOptions {
	private final com.android.dx.dex.DexOptions options = new com.android.dx.dex.DexOptions();
	public int minSdkVersion = options.minSdkVersion;

	/**
	 * The public field is copied on each hand-over, so a value set after construction counts.
	 */
	public com.android.dx.dex.DexOptions toDx() {
		options.minSdkVersion = minSdkVersion;
		return options;
	}
}
