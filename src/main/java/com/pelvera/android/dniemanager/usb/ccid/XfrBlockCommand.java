/*
 * Builds a command of type 0x6F: the type byte, the encoded payload length, slot 0, the sequence
 * number, 0x01, the two caller-supplied bytes, then the payload.
 */
package com.pelvera.android.dniemanager.usb.ccid;

import com.pelvera.android.dniemanager.tools.DnieTools;

import java.nio.ByteBuffer;

public final class XfrBlockCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x03;
	
	XfrBlockCommand (byte instructionCount, byte[] command, byte[] slot) {
		
		this.instructionCount = instructionCount;
		
		// The size assumes the length array and slot together fill six bytes, e.g. four plus two
		// as with APDU_BEGIN_AND_END; more than that throws BufferOverflowException on put.
		final ByteBuffer bb = ByteBuffer.allocate(UsbCommand.USB_HEADER_BASE_SIZE + command.length);
		
		bb.put((byte) 0x6F);
		bb.put(DnieTools.intToByteArray(command.length));
		bb.put(new byte[] { 0x00, this.instructionCount, 0x01 });
		bb.put(slot);
		bb.put(command);
		
		super.command = bb.array();
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}

	final static byte[] APDU_BEGIN_AND_END = { 0x00, 0x00 };
}
