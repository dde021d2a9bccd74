/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dex;

import java.io.File;
import java.io.IOException;

public final class Dex {
	private final com.android.dex.Dex dex;

	public Dex(File file) throws IOException {
		this.dex = new com.android.dex.Dex(file);
	}

	public Dex(com.android.dex.Dex dex) {
		this.dex = dex;
	}

	public com.android.dex.Dex toDx() {
		return dex;
	}

	public void writeTo(File file) throws IOException {
		dex.writeTo(file);
	}
}
