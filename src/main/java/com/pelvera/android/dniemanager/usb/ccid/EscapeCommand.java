/*
 * Builds the escape command, type 0x6B. It is one array: a ten-byte header holding the payload
 * length, slot 0 and the sequence number, then the caller's payload, and getBytes returns it.
 */
package com.pelvera.android.dniemanager.usb.ccid;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.nio.ByteBuffer;

public final class EscapeCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x07;
	
	EscapeCommand (byte instructionCount, byte[] command) {
		
		this.instructionCount = instructionCount;
		final byte[] value = DnieTools.intToByteArray(command.length);
		
		// Only four bytes of the length array are copied, so the header always fills
		// USB_HEADER_BASE_SIZE bytes and the payload starts right after it.
		final byte[] arrayParams = { 0x6B, value[0], value[1], value[2], value[3], 0x00, this.instructionCount, 0x00, 0x00, 0x00 };
		
		final ByteBuffer bb = ByteBuffer.allocate(UsbCommand.USB_HEADER_BASE_SIZE + command.length);
		bb.put(arrayParams);
		bb.put(command);
		
		super.command = bb.array();
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}
}
