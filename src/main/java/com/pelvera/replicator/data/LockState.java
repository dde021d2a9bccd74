/*
 * Three lock states, one marking an unlock granted temporarily through secure provisioning.
 */
package com.pelvera.replicator.data;

public enum LockState {
	UNLOCKED, LOCKED, UNLOCKED_TEMPORARILY_BY_SECURE_PROVISIONING
}
