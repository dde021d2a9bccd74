package com.pelvera.replicator.protocol;

import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.batch.ListBinParam;
import com.pelvera.replicator.batch.LittleEndianDataOutputStream;
import com.pelvera.replicator.batch.RplBinParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One command of the replication protocol, sent by the device or returned by the server.
 * <p>
 * Wire format, all integers little endian:
 * <pre>
 *   header (36 bytes): command code, status, number of text parameters, number of binary
 *                      parameters, size of the data that follows, session id (16 bytes)
 *   data:              text parameters:   name length, name, value length, value
 *                      binary parameters: name length, name, data length, data
 *   trailer (4 bytes): CRC-32 (RplCRC) of header and data
 * </pre>
 * Names and text values use the charset of the application (AppDescriptor.getCharset()). A
 * returned command carries its result text in the text parameter "msg".
 */
public class RplCommand {
	public static final int HEADER_SIZE = 36;
	public static final int SID_SIZE = 16;
	private static final String RESULT_PARAM = "msg";

	private final CommandData m_data;
	private final LinkedHashMap<String, String> m_lstParams;
	private final LinkedHashMap<String, RplBinParam> m_lstBinParams;
	private String m_strResult;

	public RplCommand() {
		m_data = new CommandData();
		m_lstParams = new LinkedHashMap<String, String>();
		m_lstBinParams = new LinkedHashMap<String, RplBinParam>();
		m_strResult = "";
	}

	public int getCommand() {
		return m_data.m_nCmdCode;
	}

	public void setCommand(int nCmdCode) {
		m_data.m_nCmdCode = nCmdCode;
	}

	/**
	 * Copies up to 16 bytes of the session id; a null or shorter id leaves the rest zero.
	 */
	public void setSID(byte[] sid) {
		for (int i = 0; i < SID_SIZE; i++)
			m_data.m_logon[i] = (sid != null && i < sid.length) ? sid[i] : 0;
	}

	public byte[] getSID() {
		byte[] sid = new byte[SID_SIZE];
		System.arraycopy(m_data.m_logon, 0, sid, 0, SID_SIZE);
		return sid;
	}

	/**
	 * A null value removes the parameter.
	 */
	public void setParam(String strName, String strValue) {
		if (strName == null)
			return;
		if (strValue == null)
			m_lstParams.remove(strName);
		else
			m_lstParams.put(strName, strValue);
	}

	/**
	 * Missing parameters give null.
	 */
	public String getParam(String strName) {
		return m_lstParams.get(strName);
	}

	public void setBinParam(String strName, byte[] bData) {
		if (strName == null)
			return;
		if (bData == null)
			m_lstBinParams.remove(strName);
		else
			m_lstBinParams.put(strName, new RplBinParam(bData));
	}

	public byte[] getBinParam(String strName) {
		RplBinParam param = m_lstBinParams.get(strName);
		return param == null ? null : param.getData();
	}

	/**
	 * Stores a list of name/value pairs as a binary parameter (ListBinParam format).
	 */
	public void SerializeBinParam(String strName, Hashtable<String, String> lstValues) throws IOException {
		setBinParam(strName, ListBinParam.Serialize(lstValues));
	}

	/**
	 * Reads a binary parameter written by SerializeBinParam. A missing or malformed parameter
	 * gives the pairs that could be read, possibly none.
	 */
	public Hashtable<String, String> unSerializeBinParam(String strName) throws IOException {
		Hashtable<String, String> lstValues = new Hashtable<String, String>();
		byte[] bData = getBinParam(strName);
		if (bData != null)
			ListBinParam.Deserialize(bData, lstValues);
		return lstValues;
	}

	public int getRetStatus() {
		return m_data.m_nCmdStatus;
	}

	public int getResultInteger() {
		return m_data.m_nCmdStatus;
	}

	public String getStringResult() {
		return m_strResult;
	}

	public void setResult(int nStatus, String strResult) {
		m_data.m_nCmdStatus = nStatus;
		m_strResult = strResult == null ? "" : strResult;
	}

	/**
	 * Builds the bytes to send for this command, with the text encoded in the application's
	 * charset. An encoding failure (a charset the device lacks) is thrown unchecked.
	 */
	public byte[] prepareBuffer(AppDescriptor appDescriptor) {
		try {
			String strCharset = getCharset(appDescriptor);
			ByteArrayOutputStream osData = new ByteArrayOutputStream();
			LittleEndianDataOutputStream dosData = new LittleEndianDataOutputStream(osData);

			for (Map.Entry<String, String> entry : m_lstParams.entrySet()) {
				writeBytes(dosData, entry.getKey().getBytes(strCharset));
				writeBytes(dosData, entry.getValue().getBytes(strCharset));
			}
			for (Map.Entry<String, RplBinParam> entry : m_lstBinParams.entrySet()) {
				writeBytes(dosData, entry.getKey().getBytes(strCharset));
				writeBytes(dosData, entry.getValue().getData());
			}
			dosData.flush();
			byte[] bData = osData.toByteArray();

			m_data.m_nTextCmds = m_lstParams.size();
			m_data.m_nBinCmds = m_lstBinParams.size();
			m_data.m_dwDataSize = bData.length;

			ByteArrayOutputStream os = new ByteArrayOutputStream(HEADER_SIZE + bData.length + 4);
			LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(os);
			dos.writeInt(m_data.m_nCmdCode);
			dos.writeInt(m_data.m_nCmdStatus);
			dos.writeInt(m_data.m_nTextCmds);
			dos.writeInt(m_data.m_nBinCmds);
			dos.writeInt(m_data.m_dwDataSize);
			dos.write(m_data.m_logon, 0, SID_SIZE);
			dos.write(bData);
			dos.flush();

			int nCrc = new RplCRC().getCrc(os.toByteArray());
			dos.writeInt(nCrc);
			dos.flush();

			return os.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e, "Error preparing command buffer."));
		}
	}

	public void readReturnCmd(ByteArrayOutputStream baos, boolean bCheckCrc, AppDescriptor appDescriptor) throws ReplicationException {
		readReturnCmd(baos.toByteArray(), bCheckCrc, appDescriptor);
	}

	/**
	 * Fills this command from bytes written in the format above. With bCheckCrc a missing or
	 * wrong CRC trailer is an error.
	 */
	public void readReturnCmd(byte[] bBuffer, boolean bCheckCrc, AppDescriptor appDescriptor) throws ReplicationException {
		if (bBuffer == null || bBuffer.length < HEADER_SIZE)
			throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "Incomplete command header.");

		try {
			String strCharset = getCharset(appDescriptor);
			LittleEndianDataInputStream dis = new LittleEndianDataInputStream(new ByteArrayInputStream(bBuffer));

			m_data.m_nCmdCode = dis.readInt();
			m_data.m_nCmdStatus = dis.readInt();
			m_data.m_nTextCmds = dis.readInt();
			m_data.m_nBinCmds = dis.readInt();
			m_data.m_dwDataSize = dis.readInt();
			readFully(dis, m_data.m_logon, SID_SIZE);

			if (m_data.m_dwDataSize < 0 || m_data.m_dwDataSize > bBuffer.length - HEADER_SIZE || m_data.m_nTextCmds < 0 || m_data.m_nBinCmds < 0)
				throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "Wrong command sizes.");

			if (bCheckCrc) {
				int nEnd = HEADER_SIZE + m_data.m_dwDataSize;
				if (bBuffer.length < nEnd + 4)
					throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "Missing CRC.");
				byte[] bChecked = new byte[nEnd];
				System.arraycopy(bBuffer, 0, bChecked, 0, nEnd);
				int nCrc = (bBuffer[nEnd] & 0xFF) | (bBuffer[nEnd + 1] & 0xFF) << 8 | (bBuffer[nEnd + 2] & 0xFF) << 16 | (bBuffer[nEnd + 3] & 0xFF) << 24;
				if (nCrc != new RplCRC().getCrc(bChecked))
					throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "CRC error.");
			}

			m_lstParams.clear();
			m_lstBinParams.clear();
			int nRemaining = m_data.m_dwDataSize;

			for (int i = 0; i < m_data.m_nTextCmds; i++) {
				byte[] bName = readBytes(dis, nRemaining);
				nRemaining -= 4 + bName.length;
				byte[] bValue = readBytes(dis, nRemaining);
				nRemaining -= 4 + bValue.length;
				m_lstParams.put(new String(bName, strCharset), new String(bValue, strCharset));
			}
			for (int i = 0; i < m_data.m_nBinCmds; i++) {
				byte[] bName = readBytes(dis, nRemaining);
				nRemaining -= 4 + bName.length;
				byte[] bValue = readBytes(dis, nRemaining);
				nRemaining -= 4 + bValue.length;
				m_lstBinParams.put(new String(bName, strCharset), new RplBinParam(bValue));
			}

			String strResult = m_lstParams.get(RESULT_PARAM);
			m_strResult = strResult == null ? "" : strResult;
		} catch (ReplicationException e) {
			throw e;
		} catch (Exception e) {
			throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, e, "Error reading command.");
		}
	}

	private static String getCharset(AppDescriptor appDescriptor) throws UnsupportedEncodingException {
		String strCharset = appDescriptor == null ? null : appDescriptor.getCharset();
		if (strCharset == null || strCharset.length() == 0)
			return "UTF-8";
		// Fails here, before anything is sent, for a charset the device does not have
		"".getBytes(strCharset);
		return strCharset;
	}

	private static void writeBytes(LittleEndianDataOutputStream dos, byte[] bData) throws IOException {
		dos.writeInt(bData.length);
		dos.write(bData);
	}

	private static byte[] readBytes(LittleEndianDataInputStream dis, int nRemaining) throws IOException, ReplicationException {
		if (nRemaining < 4)
			throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "Parameter out of bounds.");
		int nLen = dis.readInt();
		if (nLen < 0 || nLen > nRemaining - 4)
			throw new ReplicationException(ReplicationErrorCodes.RPLR_INTERNET_ERROR, "Error reading command.", "Parameter out of bounds.");
		byte[] bData = new byte[nLen];
		readFully(dis, bData, nLen);
		return bData;
	}

	private static void readFully(LittleEndianDataInputStream dis, byte[] bData, int nLen) throws IOException {
		int nRead = 0;
		while (nRead < nLen) {
			int n = dis.read(bData, nRead, nLen - nRead);
			if (n < 0)
				throw new IOException("Unexpected end of command");
			nRead += n;
		}
	}
}
