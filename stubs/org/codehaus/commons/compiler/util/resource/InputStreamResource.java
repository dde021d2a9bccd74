/*
 * Stand-in for InputStreamResource of a modified janino commons-compiler (no published janino has
 * this class): not the vendor's code. A source resource named by a path, read from the given
 * stream, or from the file once setFile points it at a copy.
 */
package org.codehaus.commons.compiler.util.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamResource implements Resource {
	private final InputStream stream;
	private final String encoding;
	private File file;

	public InputStreamResource(String fileName, InputStream stream, String encoding) {
		this.file = new File(fileName);
		this.stream = stream;
		this.encoding = encoding;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getEncoding() {
		return encoding;
	}

	@Override
	public InputStream open() throws IOException {
		if (file != null && file.isFile())
			return new FileInputStream(file);
		return stream;
	}

	@Override
	public String getFileName() {
		return file.getPath();
	}

	@Override
	public long lastModified() {
		return file != null ? file.lastModified() : 0;
	}
}
