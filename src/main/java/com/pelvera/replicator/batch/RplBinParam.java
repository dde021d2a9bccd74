/*
 * Holds one binary command parameter as a byte array, filled either by the constructor or by Read
 * from a length-prefixed stream. It also keeps an error code and message, set separately through
 * SetErrorData.
 */
package com.pelvera.replicator.batch;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;

public class RplBinParam {
	protected byte[] m_Data;
	protected String m_strError;
	protected int m_nErrorCode;

	public RplBinParam(byte[] bData) {
		m_Data = bData;
	}

	public RplBinParam() {
		m_Data = null;
	}

	public byte[] getData() {
		return m_Data;
	}

	/**
	 * Null data counts as length 0.
	 */
	public int getDataLen() {
		if (m_Data != null)
			return m_Data.length;
		else
			return 0;
	}

	public String getError() {
		return m_strError;
	}

	public int getErrorCode() {
		return m_nErrorCode;
	}

	public void Clear() {
		m_Data = null;
	}

	public void SetErrorData(int nErrorCode, String strError) {
		m_nErrorCode = nErrorCode;
		m_strError = strError;
	}

	/**
	 * Reads a 4-byte length, then that many bytes. A negative length or a stream failure is
	 * rethrown as a ReplicationException, so this method never returns false.
	 */
	public boolean Read(LittleEndianDataInputStream dis) throws ReplicationException {
		try {
			int nDataLen;
			nDataLen = dis.readInt();

			m_Data = new byte[nDataLen];
			dis.read(m_Data, 0, nDataLen);
		} catch (Exception ex) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, ex,
					"Error leyendo el parámetro binario del comando.");
		}
		return true;
	}
}
