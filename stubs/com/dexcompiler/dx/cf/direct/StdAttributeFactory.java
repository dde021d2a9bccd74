/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.cf.direct;

public class StdAttributeFactory {
	public static final StdAttributeFactory THE_ONE = new StdAttributeFactory();

	private StdAttributeFactory() {
	}

	public com.android.dx.cf.direct.StdAttributeFactory toDx() {
		return com.android.dx.cf.direct.StdAttributeFactory.THE_ONE;
	}
}
