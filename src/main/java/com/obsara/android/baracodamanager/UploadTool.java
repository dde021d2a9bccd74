package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Runs the reader's upload protocol in raw mode. Bytes from the service arrive through
 * onReceivedData into intBuffer, and read() takes them from the front of it.
 */
public class UploadTool {

	private static final int INPUTARRAYSIZE = 3600;

	private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
	private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
	private int bufferedDataSize = 0;

	private IObsaraReaderService obsaraService;

	public UploadTool(final IObsaraReaderService mObsaraService) {
		this.obsaraService = mObsaraService;
	}

	//---------------------------------------------------------------------------------------------

	public int UploadBufferedData(final StringBuffer outData) {

		int nErrorCode;

		// This call opens the upload and turns raw mode off again, so raw mode is switched back on
		// below. Zero records returns before anything is sent.
		final int nNbrRecords = GetBufferedDataQuantity();
		if (nNbrRecords == 0) {
			return 0;
		} else if (nNbrRecords < 0) {
			return -1;
		} // end else

        try {
            obsaraService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }

        tempBuffer[0] = (byte) 0xCE; // Command
		tempBuffer[1] = 0; // Data length, MSB
		tempBuffer[2] = 2; // Data length, LSB
		tempBuffer[3] = 2; // SubCommand
		tempBuffer[4] = 0; // Parameter for SubCommand 02 (Upload data)

		// write the command
		if (this.write(tempBuffer, 5) == 0) {

			// ACK sent back for records that must be acknowledged
			final byte[] ackBuffer = new byte[3];
			ackBuffer[0] = 0x06;
			ackBuffer[1] = 0x01;

			int nReceivedRecords = 0;
			boolean bFirstRecord = true;
			byte previousRecordId = 0;

			// loop until nNbrRecords
			while (true) {
				if (nReceivedRecords >= nNbrRecords) {
					nErrorCode = 0;
					break;
				}

				// ---------------------------------
				// Read the header of the next record
				int nDataLength = 3;
				while (true) {
					// read the 3 header bytes
                    int nRetValue = this.read(tempBuffer, (3 - nDataLength), nDataLength, 7000);
					if (nRetValue <= 0) {
						break;
					} else {
						nDataLength -= nRetValue;
						if (nDataLength <= 0) {
							break;
						}
					}
				}

				// Check if we received all data
				if (nDataLength > 0) {
					nErrorCode = -3;
					break;
				}

				// Only record types 0x32 to 0x35 are accepted
                if ((tempBuffer[0] < 0x32) || (tempBuffer[0] > 0x35)) {
					nErrorCode = -3;
					break;
				}

				// Records of type 0x33 and 0x35 must be acknowledged
				final boolean bNeedsAck = (tempBuffer[0] != 0x32) && (tempBuffer[0] != 0x34);

				// ---------------------------------
				// Read the data of the next record
				nDataLength = (tempBuffer[1] & 0xFF) * 256 + (tempBuffer[2] & 0xFF);
				// The length can be up to 65535, but tempBuffer holds only 3600 bytes.
				if (nDataLength > tempBuffer.length) {
					nErrorCode = -3;
					break;
				}
				int nPreviousDataSize = nDataLength;
				while (true) {
					// Data is requested in chunks of at most 200 bytes.
					if (nDataLength < 200) {
						final int nRetValue = this.read(tempBuffer, (nPreviousDataSize - nDataLength), nDataLength, 7000);
						if (nRetValue <= 0) {
							break;
						} else {
							nDataLength -= nRetValue;
						}
					} else {
						// read at most 200 bytes at a time
						final int nRetValue = this.read(tempBuffer, (nPreviousDataSize - nDataLength), 200, 7000);
						if (nRetValue <= 0) {
							break;
						} else {
							nDataLength -= nRetValue;
						}
					}
					if (nDataLength <= 0) {
						break;
					}
				}

				// Check if we received all data
				if (nDataLength > 0) {
					nErrorCode = (0 - 4);
					break;
				}

				// Store the data of the record and send the ACK if needed
				if (bNeedsAck) {
					// The ACK echoes the first data byte, not the record type.
					ackBuffer[2] = tempBuffer[0];
					if (this.write(ackBuffer, 3) != 0) {
						nErrorCode = (0 - 5);
						break;
					}

                    if (bFirstRecord) // Store the received data
                    {
						nReceivedRecords++;
                        // Acknowledged records drop their first data byte. Unacknowledged ones
                        // keep it.
                        for (int j = 1; j < nPreviousDataSize; j++) {
                            outData.append(((char) tempBuffer[j]));
                        }
                        outData.append('\n');
						bFirstRecord = false;
                    }
					else if (tempBuffer[0] != previousRecordId)
					// Store the received data only if it is
					// not a repeat of the previous record
                    {
						nReceivedRecords++;
                        for (int j = 1; j < nPreviousDataSize; j++) {
                            outData.append(((char) tempBuffer[j]));
                        }
                        
                        outData.append('\n');
                    } // end else

					previousRecordId = tempBuffer[0];
				} // end if
				else
				{
					nReceivedRecords++;
					for (int j = 0; j < nPreviousDataSize; j++) {
						outData.append(((char) tempBuffer[j]));
					}
					outData.append('\n');
				} // end else
			}

			// -------------------------------------------------------------------
			// Read the Response to the close upload command

			// Check if response is correct
			if (this.read(tempBuffer, 0, 5, 3000) == 5 && (tempBuffer[0] == (byte) 0xCE) && (tempBuffer[1] == (byte) 0) && (tempBuffer[2] == (byte) 2)
					&& (tempBuffer[3] == (byte) 0x02) && (tempBuffer[4] == (byte) 0x01)) {
				tempBuffer[0] = (byte) 0xCE; // Command
				tempBuffer[1] = 0; // Data length, MSB
				tempBuffer[2] = 3; // Data length, LSB
				tempBuffer[3] = 4; // SubCommand
				tempBuffer[4] = 0; // Parameter

				// Byte 5 tells the reader whether every record arrived: 0 if not, 1 if so.
				if (nReceivedRecords != nNbrRecords) {
					tempBuffer[5] = 0;

					if (this.write(tempBuffer, 6) != 0) {
						nErrorCode = 0 - 7;
					} else if (this.read(tempBuffer, 0, 5, 3000) != 5) {
						nErrorCode = 0 - 8;
					} else if (nReceivedRecords != nNbrRecords) {
						nErrorCode = 0 - 9;
					}
				} else {
					tempBuffer[5] = 1;

					if (this.write(tempBuffer, 6) != 0) {
						nErrorCode = 0 - 10;
					} else {
						if (this.read(tempBuffer, 0, 5, 3000) != 5) {
							nErrorCode = 0 - 11;
						}
					}
				}
			} else {
				nErrorCode = (0 - 6);
			}
		} else {
			nErrorCode = 0 - 2;
		}

        // Raw mode is turned off on every path that got past the first setRawMode. A failure here
        // replaces nErrorCode with -101.
        try {
            obsaraService.setRawMode(false);
        } catch (RemoteException e) {
            return -101;
        }

		return nErrorCode;
	}

	//-----------------------------------------------------------------------------------------

	public int GetBufferedDataQuantity() {

        int nNbrRecord = -1;

        // Ignore any pending data
        while (read(this.tempBuffer, 0, 100, 300) > 0) {
        }

        try {
            obsaraService.setRawMode(true);
        } catch (RemoteException e) {
            return -100;
        }

        // Send the "Open Upload" command
        tempBuffer[0] = (byte) 0xCE; // Command
		tempBuffer[1] = 0; // Data length, MSB
		tempBuffer[2] = 2; // Data length, LSB
		tempBuffer[3] = 0; // SubCommand, Open Upload
		tempBuffer[4] = 0; // Parameter

		// send the command
		if (this.write(tempBuffer, 5) != 0) {
            nNbrRecord = -1;
        } // end if
		else if ((this.read(tempBuffer, 0, 5, 3000) != 5)

				|| (tempBuffer[0] != (byte) 0xCE) ||
				// Make sure it is the correct command
				((tempBuffer[2] != (byte) 2) && (tempBuffer[2] != (byte) 4))
		// make sure it is no error
		)

		{
			nNbrRecord = -2;
        } // end if
        else if (tempBuffer[2] == 4) {
            if ((this.read(tempBuffer, 0, 7, 3000) != 7)) {
                nNbrRecord = -3;
            } // end if
            else if ((tempBuffer[0] == 0) && (tempBuffer[1] == 0)) {
                nNbrRecord = -3;
            } // end else if
            else {
                // Record count is big-endian from the first two bytes of the block.
                nNbrRecord = (tempBuffer[0] & 0xFF) * 256 + (tempBuffer[1] & 0xFF);
            } // end else
        } // end else if
        else {
            nNbrRecord = 0;
		}

        try {
            obsaraService.setRawMode(false);
        } catch (RemoteException e) {
            return -101;
        }

        return nNbrRecord;
	}

	//-----------------------------------------------------------------------------------------

	public void onReceivedData(byte[] _data) {
		synchronized (this) {
			// A chunk that does not fit in the remaining space is dropped whole.
			if (_data.length <= intBuffer.length - bufferedDataSize) {
				System.arraycopy(_data, 0, intBuffer, bufferedDataSize, _data.length);
				bufferedDataSize += _data.length;
			}
		}
	}

	//-----------------------------------------------------------------------------------------

	private int read(byte[] buffer, int offset, int size, int timeout) {
		final long start = System.currentTimeMillis();

		// Wait outside the lock so that onReceivedData can fill the buffer
		while (bufferedDataSize < size && System.currentTimeMillis() < start + timeout) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		synchronized (this) {
			if (bufferedDataSize == 0) {
				return -1;
			}
			int resultSize = Math.min(bufferedDataSize, size);
			if (resultSize > 1) {
				getBytes(buffer, offset, resultSize);
			} else {
				buffer[offset] = getByte();
			}
			return resultSize;
		}
	}

	//-----------------------------------------------------------------------------------------

	private int write(byte[] buffer, int size) {
		try {
			return obsaraService.rawWrite(buffer, 0, size);
		} catch (RemoteException e) {
			return -3;
		}
	}

	//-----------------------------------------------------------------------------------------

	private byte getByte() {
		byte firstByte = intBuffer[0];
		// Every consumed byte shifts the rest of the buffer down one place.
		System.arraycopy(intBuffer, 1, intBuffer, 0, --bufferedDataSize);
		return firstByte;
	}

	//-----------------------------------------------------------------------------------------

	private void getBytes(byte[] buffer, int offset, int size) {
		System.arraycopy(intBuffer, 0, buffer, offset, size);
		bufferedDataSize -= size;
		System.arraycopy(intBuffer, size, intBuffer, 0, bufferedDataSize);
	}
}
