/*
 * Reports command id 0x05 only; no constructor here fills the inherited byte array.
 */
package com.pelvera.android.dniemanager.usb.ccid;

public final class ResetParametersCommand extends UsbCommand {
	
	public final static int ID_COMMAND = 0x05;

	@Override
	public int getCommandId() {
		return ID_COMMAND;
	}
}
