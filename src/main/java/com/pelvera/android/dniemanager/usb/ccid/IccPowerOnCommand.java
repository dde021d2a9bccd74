/*
 * Builds a header-only ten-byte command of type 0x62 with zero length, slot 0 and the sequence
 * number at byte 6. The constructor chosen sets byte 7.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class IccPowerOnCommand extends UsbCommand {
		
	public final static int ID_COMMAND = 0x00;
	
	protected IccPowerOnCommand (byte instructionCount) {
		
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, this.instructionCount, 0x00, 0x00, 0x00 };
		super.command = arrayParams;
	}
	
	/**
	 * Same header as the one-argument form, except byte 7 carries the caller's voltage instead of
	 * 0x00; the factory's getIccPowerOnCommand uses the other constructor.
	 */
	protected IccPowerOnCommand (byte instructionCount, byte voltage) {
		
		this.instructionCount = instructionCount;
		
		final byte[] arrayParams = { 0x62, 0x00, 0x00, 0x00, 0x00, 0x00, this.instructionCount, voltage, 0x00, 0x00 };
		super.command = arrayParams;
	}

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}
	
	private final static byte VOLTAGE_AUTOMATIC = 0x00;
}
