package com.obsara.android.baracodamanager;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Remote interface of the Obsara reader service, as bound by the barcode/RFID tools. In raw mode
 * the bytes written go straight to the reader.
 */
public interface IObsaraReaderService extends IInterface {

	/**
	 * Turns raw mode on or off.
	 */
	void setRawMode(boolean bRawMode) throws RemoteException;

	/**
	 * Writes nCount bytes of buffer from nOffset to the reader. Returns the number of bytes
	 * written, or a negative error code.
	 */
	int rawWrite(byte[] buffer, int nOffset, int nCount) throws RemoteException;
}
