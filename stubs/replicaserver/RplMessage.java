/*
 * Stand-in for the replication server: not the vendor's code. Written from the client's protocol
 * code (com.pelvera.replicator.protocol.RplCommand) so the replicator can be run and tested.
 */
package replicaserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * One command of the replication protocol as the client's RplCommand writes it, all integers
 * little endian: a 36-byte header (command code, status, text parameter count, binary parameter
 * count, data size, 16-byte session id), the parameters (length-prefixed name and value each;
 * text first, then binary) and a CRC-32 of header and data.
 */
final class RplMessage {
	static final int HEADER_SIZE = 36;
	static final int SID_SIZE = 16;

	int nCommand;
	int nStatus;
	final byte[] sid = new byte[SID_SIZE];
	final LinkedHashMap<String, String> mapParams = new LinkedHashMap<>();
	final LinkedHashMap<String, byte[]> mapBinParams = new LinkedHashMap<>();

	String getParam(String sName) {
		return mapParams.get(sName);
	}

	int getIntParam(String sName, int nDefault) {
		String sValue = mapParams.get(sName);
		if (sValue == null)
			return nDefault;
		try {
			return Integer.parseInt(sValue.trim());
		} catch (NumberFormatException e) {
			return nDefault;
		}
	}

	/**
	 * Reads the size of the whole message from its header: header, data and CRC.
	 */
	static int getTotalSize(byte[] header) {
		return HEADER_SIZE + readInt(header, 16) + 4;
	}

	/**
	 * Reads one message from a stream that stays open after it, as the TCP client sends it.
	 */
	static byte[] readFrom(InputStream is, int nMaxSize) throws IOException {
		byte[] header = readFully(is, HEADER_SIZE);
		int nTotal = getTotalSize(header);
		if (nTotal < HEADER_SIZE + 4 || nTotal > nMaxSize)
			throw new IOException("Wrong command size " + nTotal);
		byte[] rest = readFully(is, nTotal - HEADER_SIZE);
		byte[] all = new byte[nTotal];
		System.arraycopy(header, 0, all, 0, HEADER_SIZE);
		System.arraycopy(rest, 0, all, HEADER_SIZE, rest.length);
		return all;
	}

	private static byte[] readFully(InputStream is, int nLen) throws IOException {
		byte[] data = new byte[nLen];
		int nRead = 0;
		while (nRead < nLen) {
			int n = is.read(data, nRead, nLen - nRead);
			if (n < 0)
				throw new IOException("Connection closed inside a command");
			nRead += n;
		}
		return data;
	}

	static RplMessage parse(byte[] data, Charset charset) throws IOException {
		if (data == null || data.length < HEADER_SIZE + 4)
			throw new IOException("Incomplete command");

		RplMessage msg = new RplMessage();
		msg.nCommand = readInt(data, 0);
		msg.nStatus = readInt(data, 4);
		int nText = readInt(data, 8);
		int nBin = readInt(data, 12);
		int nSize = readInt(data, 16);
		System.arraycopy(data, 20, msg.sid, 0, SID_SIZE);

		if (nText < 0 || nBin < 0 || nSize < 0 || HEADER_SIZE + nSize + 4 > data.length)
			throw new IOException("Wrong command sizes");

		int nEnd = HEADER_SIZE + nSize;
		CRC32 crc = new CRC32();
		crc.update(data, 0, nEnd);
		if ((int) crc.getValue() != readInt(data, nEnd))
			throw new IOException("CRC error");

		int[] pos = {HEADER_SIZE};
		for (int i = 0; i < nText; i++) {
			String sName = new String(readBlock(data, pos, nEnd), charset);
			String sValue = new String(readBlock(data, pos, nEnd), charset);
			msg.mapParams.put(sName, sValue);
		}
		for (int i = 0; i < nBin; i++) {
			String sName = new String(readBlock(data, pos, nEnd), charset);
			msg.mapBinParams.put(sName, readBlock(data, pos, nEnd));
		}
		return msg;
	}

	private static byte[] readBlock(byte[] data, int[] pos, int nEnd) throws IOException {
		if (pos[0] + 4 > nEnd)
			throw new IOException("Parameter out of bounds");
		int nLen = readInt(data, pos[0]);
		pos[0] += 4;
		if (nLen < 0 || pos[0] + nLen > nEnd)
			throw new IOException("Parameter out of bounds");
		byte[] block = new byte[nLen];
		System.arraycopy(data, pos[0], block, 0, nLen);
		pos[0] += nLen;
		return block;
	}

	byte[] toBytes(Charset charset) {
		ByteArrayOutputStream osData = new ByteArrayOutputStream();
		for (Map.Entry<String, String> entry : mapParams.entrySet()) {
			writeBlock(osData, entry.getKey().getBytes(charset));
			writeBlock(osData, entry.getValue().getBytes(charset));
		}
		for (Map.Entry<String, byte[]> entry : mapBinParams.entrySet()) {
			writeBlock(osData, entry.getKey().getBytes(charset));
			writeBlock(osData, entry.getValue());
		}
		byte[] body = osData.toByteArray();

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		writeInt(os, nCommand);
		writeInt(os, nStatus);
		writeInt(os, mapParams.size());
		writeInt(os, mapBinParams.size());
		writeInt(os, body.length);
		os.write(sid, 0, SID_SIZE);
		os.write(body, 0, body.length);

		CRC32 crc = new CRC32();
		byte[] signed = os.toByteArray();
		crc.update(signed, 0, signed.length);
		writeInt(os, (int) crc.getValue());
		return os.toByteArray();
	}

	private static void writeBlock(ByteArrayOutputStream os, byte[] block) {
		writeInt(os, block.length);
		os.write(block, 0, block.length);
	}

	static int readInt(byte[] data, int nOffset) {
		return (data[nOffset] & 0xFF) | (data[nOffset + 1] & 0xFF) << 8 | (data[nOffset + 2] & 0xFF) << 16 | (data[nOffset + 3] & 0xFF) << 24;
	}

	static void writeInt(ByteArrayOutputStream os, int nValue) {
		os.write(nValue & 0xFF);
		os.write((nValue >>> 8) & 0xFF);
		os.write((nValue >>> 16) & 0xFF);
		os.write((nValue >>> 24) & 0xFF);
	}
}
