/*
 * Hands out command objects through one instance, created on the first getInstance call. Each
 * command is stamped with the next value of a single shared byte counter, so consecutive commands
 * carry consecutive sequence numbers. The private constructor leaves getInstance as the only way
 * to get the factory.
 */
package com.pelvera.android.dniemanager.usb.ccid;

final public class UsbCommandFactory {

	public static UsbCommandFactory getInstance () {
		if (null == instance) {
			instance = new UsbCommandFactory();
		}
		
		return instance;
	}

	private UsbCommandFactory () {
		
	}
	
	public UsbCommand getSlotStatusCommand () {
		final GetSlotStatusCommand cmd = new GetSlotStatusCommand(instructionCount++);
		
		return cmd;
	}
	
	public UsbCommand getIccPowerOnCommand () {
		return new IccPowerOnCommand(instructionCount++);
	}
	
	public UsbCommand getIccPowerOffCommand () {
		final IccPowerOffCommand cmd = new IccPowerOffCommand(instructionCount++);
		
		return cmd;
	}
	
	/**
	 * Passes APDU_BEGIN_AND_END, so the last two header bytes are zero.
	 */
	public UsbCommand getXfrBlockCommand (byte [] apdu) {
		final XfrBlockCommand cmd = new XfrBlockCommand(instructionCount++, apdu, XfrBlockCommand.APDU_BEGIN_AND_END);
		
		return cmd;
	}
	
	/**
	 * The two slot bytes become the last two header bytes; any other length breaks the ten-byte
	 * header size.
	 */
	public UsbCommand getXfrBlockCommand (byte [] apdu, byte [] slot) {
		final XfrBlockCommand cmd = new XfrBlockCommand(instructionCount++, apdu, slot);
		
		return cmd;
	}
	
	public UsbCommand getT0ApduCommand () {
		final T0ApduCommand cmd = new T0ApduCommand(instructionCount++);
		
		return cmd;
	}
	
	
	public UsbCommand getParametersCommand () {
		return new GetParametersCommand(instructionCount++);
	}
	
	public UsbCommand getSetParametersCommand(byte [] apdu){
		return new SetParametersCommand(instructionCount++, apdu);
	}
	
	/**
	 * Post-incremented by every factory method, so the first command gets 0. After 127 the byte
	 * wraps to -128, sent as 0x80, and the values repeat every 256 commands.
	 */
	private byte instructionCount;
	
	private static UsbCommandFactory instance;
}
