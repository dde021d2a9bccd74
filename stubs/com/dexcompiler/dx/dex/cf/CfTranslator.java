/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.dex.cf;

import com.android.dx.dex.file.ClassDefItem;
import com.dexcompiler.dx.cf.direct.DirectClassFile;
import com.dexcompiler.dx.command.dexer.DxContext;
import com.dexcompiler.dx.dex.DexOptions;
import com.dexcompiler.dx.dex.file.DexFile;

public class CfTranslator {
	private CfTranslator() {
	}

	public static ClassDefItem translate(DxContext context, DirectClassFile classFile, CfOptions cfOptions, DexOptions dexOptions, DexFile dexFile) {
		return com.android.dx.dex.cf.CfTranslator.translate(context.toDx(), classFile.toDx(), classFile.getBytes(), cfOptions.toDx(), dexOptions.toDx(), dexFile.toDx());
	}
}
