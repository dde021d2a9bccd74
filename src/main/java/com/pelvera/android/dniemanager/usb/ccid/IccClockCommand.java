/*
 * Builds a header-only ten-byte command of type 0x6E with zero length, slot 0, the sequence number
 * at byte 6 and the caller's voltage byte at byte 7.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class IccClockCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x08;
		
	protected IccClockCommand (byte instructionCount, byte voltage) {
		
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x6E, 0x00, 0x00, 0x00, 0x00, 0x00, instructionCount, voltage, 0x00, 0x00 };
		super.command = arrayParams;
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}
}
