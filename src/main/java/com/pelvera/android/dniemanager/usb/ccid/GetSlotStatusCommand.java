/*
 * Builds a header-only ten-byte command of type 0x65: zero length, slot 0, the given sequence
 * number at byte 6 and three zero bytes.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class GetSlotStatusCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x02;
						
	GetSlotStatusCommand (byte instructionCount) {
		
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x65, 0x00, 0x00, 0x00, 0x00, 0x00, instructionCount, 0x00, 0x00, 0x00 };
		super.command = arrayParams;
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}

}
