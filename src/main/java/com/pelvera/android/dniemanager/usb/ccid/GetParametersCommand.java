/*
 * Builds a header-only ten-byte command of type 0x6C: zero length, slot 0, the given sequence
 * number at byte 6 and three zero bytes.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class GetParametersCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x04;
	
	GetParametersCommand (byte instructionCount) {
		
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x6C, 0x00, 0x00, 0x00, 0x00, 0x00, this.instructionCount, 0x00, 0x00, 0x00 };
		super.command = arrayParams;
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}
}
