/*
 * Maps replica direction to and from its stored integer: 0 is In, 1 is Out, and any other integer
 * throws IllegalArgumentException.
 */
package com.pelvera.replicator.data;

public enum ReplicaType {
	In, Out;
	
	public static ReplicaType toEnum(int value) {
		switch(value) {
			case 0: return (In);
			case 1: return (Out);
			default:
				throw (new IllegalArgumentException("Invalid replica type " + value));
		}
	}
	
	public int toInt() {
		switch(this) {
			case In: return 0;
			case Out: return 1;
			default:
				throw (new IllegalArgumentException("Invalid value found on enum"));
		}
	}
}
