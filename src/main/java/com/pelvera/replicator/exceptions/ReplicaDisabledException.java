package com.pelvera.replicator.exceptions;

/**
 * Thrown while loading an application descriptor whose license.ini switches replication off, so
 * the app gets no replica cycles.
 */
public class ReplicaDisabledException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReplicaDisabledException(String sMessage) {
		super(sMessage);
	}
}
