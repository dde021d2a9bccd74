/*
 * Compiles a byte array, read from an offset, under an output name into bytes, and merges input
 * files into one output file.
 */
package com.pelvera.interfaces;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public interface DexCompiler {
    byte[] compile(byte [] baSource, int nSrcOff, String sOutName) throws IOException;
    void mergeDexFiles(File output, ArrayList<File> inputs) throws IOException;
}
