/*
 * Stand-in for the repackaged Android dx library (com.dexcompiler.*): not the vendor's code.
 * It holds only the members the app calls and hands them on to com.android.dx from dalvik-dx.
 */
package com.dexcompiler.dx.merge;

public enum CollisionPolicy {
	FAIL(com.android.dx.merge.CollisionPolicy.FAIL);

	private final com.android.dx.merge.CollisionPolicy policy;

	CollisionPolicy(com.android.dx.merge.CollisionPolicy policy) {
		this.policy = policy;
	}

	public com.android.dx.merge.CollisionPolicy toDx() {
		return policy;
	}
}
