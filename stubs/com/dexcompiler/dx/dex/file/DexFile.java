/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.dex.file;

import com.android.dx.dex.file.ClassDefItem;
import com.dexcompiler.dx.dex.DexOptions;

import java.io.IOException;
import java.io.Writer;

public final class DexFile {
	private final com.android.dx.dex.file.DexFile dexFile;

	public DexFile(DexOptions options) {
		this.dexFile = new com.android.dx.dex.file.DexFile(options.toDx());
	}

	public void add(ClassDefItem classDefItem) {
		dexFile.add(classDefItem);
	}

	public byte[] toDex(Writer humanOut, boolean verbose) throws IOException {
		return dexFile.toDex(humanOut, verbose);
	}

	public com.android.dx.dex.file.DexFile toDx() {
		return dexFile;
	}
}
