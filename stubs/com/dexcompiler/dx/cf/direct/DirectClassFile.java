/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.cf.direct;

public class DirectClassFile {
	private final byte[] bytes;
	private final com.android.dx.cf.direct.DirectClassFile classFile;

	public DirectClassFile(byte[] bytes, String filePath, boolean strictParse) {
		this.bytes = bytes;
		this.classFile = new com.android.dx.cf.direct.DirectClassFile(bytes, filePath, strictParse);
	}

	public void setAttributeFactory(StdAttributeFactory attributeFactory) {
		classFile.setAttributeFactory(attributeFactory.toDx());
	}

	public int getMagic() {
		return classFile.getMagic();
	}

	public byte[] getBytes() {
		return bytes;
	}

	public com.android.dx.cf.direct.DirectClassFile toDx() {
		return classFile;
	}
}
