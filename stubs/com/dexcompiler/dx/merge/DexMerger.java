/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.merge;

import com.dexcompiler.dex.Dex;
import com.dexcompiler.dx.command.dexer.DxContext;

import java.io.IOException;

public final class DexMerger {
	private final com.android.dx.merge.DexMerger merger;

	public DexMerger(Dex[] dexes, CollisionPolicy collisionPolicy, DxContext context) throws IOException {
		com.android.dex.Dex[] arDexes = new com.android.dex.Dex[dexes.length];
		for (int i = 0; i < dexes.length; i++)
			arDexes[i] = dexes[i].toDx();
		this.merger = new com.android.dx.merge.DexMerger(arDexes, collisionPolicy.toDx(), context.toDx());
	}

	public Dex merge() throws IOException {
		com.android.dex.Dex dex = merger.merge();
		return dex == null ? null : new Dex(dex);
	}
}
