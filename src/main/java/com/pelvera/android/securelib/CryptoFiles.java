package com.pelvera.android.securelib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of the app's encrypted ".sec" files. The format of those files belongs to the product's
 * protected resources and is deliberately not decoded in this build: asking for one fails with an
 * IOException naming the file, so the caller's usual "file cannot be loaded" handling applies.
 */
public class CryptoFiles {
	private CryptoFiles() {
	}

	public static InputStream getDecryptedInputStream(File file, byte[] masterPass) throws IOException {
		throw new IOException("Encrypted file " + (file == null ? "" : file.getAbsolutePath())
				+ " cannot be read: protected (.sec) files are not supported");
	}
}
