package com.pelvera.android.dniemanager.usb.ccid;

import java.nio.ByteBuffer;

final class SetParametersCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x06;
	
	SetParametersCommand (byte instructionCount, byte[] command) {
		
		this.instructionCount = instructionCount;
		
		// Sized for the full ten-byte header plus payload; bytes left unwritten stay zero.
		final ByteBuffer bb = ByteBuffer.allocate(UsbCommand.USB_HEADER_BASE_SIZE + command.length);
		
		bb.put((byte) 0x61);
		// PARAMETER_T0 goes at index 1, followed by the sequence number.
		bb.put(new byte[] { PARAMETER_T0, this.instructionCount, 0x00, 0x00, 0x00 });
		bb.put(command);
		
		super.command = bb.array();
	}


	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}

	private final static byte PARAMETER_T0 = 0x00;
}
