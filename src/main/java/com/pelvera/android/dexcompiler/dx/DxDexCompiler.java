/*
 * Turns the bytes of one compiled class into an in-memory dex image using the dx library, and
 * merges dex files on disk into one output file. compile parses the class file, translates it into
 * a new DexFile and serializes it. mergeDexFiles loads each input as a Dex and writes the merged
 * result to the output file.
 */
package com.pelvera.android.dexcompiler.dx;

import android.os.Build;

import com.android.dex.Dex;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.DexFile;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;
import com.pelvera.interfaces.DexCompiler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DxDexCompiler implements DexCompiler {

	@Override
	public byte[] compile(byte[] aBytes, int aSdkVersion, String aClassName) throws IOException {
		DexOptions lDexOptions = new DexOptions();
		// The minimum SDK is taken from the running device, not from aSdkVersion; aSdkVersion only
		// decides below whether the translator optimizes.
		lDexOptions.minSdkVersion = Build.VERSION.SDK_INT;

		DexFile lDexFile = new DexFile(lDexOptions);
		DirectClassFile lClassFile = new DirectClassFile(aBytes, aClassName + ".class", true);
		lClassFile.setAttributeFactory(StdAttributeFactory.THE_ONE);
		// The returned value is discarded, so the call is made only for the call itself.
		lClassFile.getMagic();

		CfOptions lCfOptions = new CfOptions();
		if (aSdkVersion >= 10) {
			lCfOptions.optimize = true;
		}
		DxContext lDxContext = new DxContext();
		lDexFile.add(CfTranslator.translate(lDxContext, lClassFile, aBytes, lCfOptions, lDexOptions, lDexFile));

		// With a null writer and a false verbose flag, only the binary dex bytes are produced.
		return lDexFile.toDex(null, false);
	}

	@Override
	public void mergeDexFiles(File aOutput, ArrayList<File> aDexFiles) throws IOException {
		int lFilesCount = aDexFiles.size();
		Dex[] lDexes = new Dex[lFilesCount];
		for (int i = 0; i < lFilesCount; i++){
			lDexes[i] = new Dex(aDexFiles.get(i));
		}

		// CollisionPolicy.FAIL makes the merge fail, rather than keep one definition, when two
		// inputs define the same type.
		DexMerger lDexMerger = new DexMerger(lDexes, CollisionPolicy.FAIL, new DxContext());

		Dex lDex = lDexMerger.merge();
		if (lDex == null) {
			throw new IOException("Cannot merge dex files");
		} else {
			lDex.writeTo(aOutput);
		}
	}

}
