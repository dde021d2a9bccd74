/*
 * Builds a command of type 0x61: a ten-byte header, with the payload length written out byte by
 * byte, then the caller's payload. Both go into one array sized exactly for them.
 */
package com.pelvera.android.dniemanager.usb.ccid;

import java.nio.ByteBuffer;

final class SetParametersCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x06;
	
	SetParametersCommand (byte instructionCount, byte[] command) {
		
		this.instructionCount = instructionCount;
		
		// A 5-byte payload gives a 15-byte buffer with length bytes 05 00 00 00; a 300-byte
		// payload gives 2C 01 00 00.
		final ByteBuffer bb = ByteBuffer.allocate(UsbCommand.USB_HEADER_BASE_SIZE + command.length);
		
		bb.put((byte) 0x61);
		// Little-endian payload length, slot, sequence number, PARAMETER_T0 and two reserved bytes.
		bb.put(new byte[] { (byte) command.length, (byte) (command.length >> 8), (byte) (command.length >> 16), (byte) (command.length >> 24), 0x00, this.instructionCount, PARAMETER_T0, 0x00, 0x00 });
		bb.put(command);
		
		super.command = bb.array();
	}


	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}

	/**
	 * Written at header byte 7, right after the sequence number.
	 */
	private final static byte PARAMETER_T0 = 0x00;
}
