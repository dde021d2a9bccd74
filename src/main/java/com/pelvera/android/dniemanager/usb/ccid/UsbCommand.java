/*
 * Base for the command classes: each subclass constructor fills command with the encoded bytes and
 * instructionCount with the sequence number, which these getters expose.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public abstract class UsbCommand {
	
	public byte [] getBytes () {
		return command;
	}
	
	public abstract int getCommandId ();
	
	public int getInstructionCount () {
		return instructionCount;
	}
	
	protected byte [] command;
	static final int USB_HEADER_BASE_SIZE = 10;
	protected byte instructionCount;
}
