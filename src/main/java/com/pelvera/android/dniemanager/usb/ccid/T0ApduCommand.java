/*
 * Builds a header-only ten-byte command of type 0x6A: zero length, slot 0, the given sequence
 * number at byte 6 and three zero bytes.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class T0ApduCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x09;
	
	T0ApduCommand (byte instructionCount) {
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x6A, 0x00, 0x00, 0x00, 0x00, 0x00, this.instructionCount, 0x00, 0x00, 0x00 };
		super.command = arrayParams;
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}

}
