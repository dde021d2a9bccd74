package com.pelvera.replicator.batch;

import com.jaltemex.common.LittleEndianDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;

/**
 * A list of name/value pairs as binary parameter data, little endian: the pair count, then for
 * each pair the name length, the name, the value length and the value (UTF-8). A trailing zero
 * byte after the list, as the batch format writes it, is allowed.
 */
public class ListBinParam {

	public static byte[] Serialize(Hashtable<String, String> lstParams) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(os);

		if (lstParams == null) {
			dos.writeInt(0);
			return os.toByteArray();
		}

		dos.writeInt(lstParams.size());
		for (Map.Entry<String, String> entry : lstParams.entrySet()) {
			byte[] bName = entry.getKey().getBytes(StandardCharsets.UTF_8);
			byte[] bValue = entry.getValue().getBytes(StandardCharsets.UTF_8);

			dos.writeInt(bName.length);
			dos.write(bName);
			dos.writeInt(bValue.length);
			dos.write(bValue);
		}
		dos.flush();

		return os.toByteArray();
	}

	/**
	 * Adds the pairs found in bData to lstParams. Returns false when the data is cut short or has
	 * negative lengths; pairs read before the fault stay in the table.
	 */
	public static boolean Deserialize(byte[] bData, Hashtable<String, String> lstParams) throws IOException {
		if (bData == null || lstParams == null)
			return false;

		// An empty list may come as no bytes at all or as the terminator only
		if (bData.length < 4)
			return bData.length == 0 || (bData.length == 1 && bData[0] == 0);

		LittleEndianDataInputStream dis = new LittleEndianDataInputStream(new ByteArrayInputStream(bData));
		int nRemaining = bData.length - 4;
		int nCount = dis.readInt();

		if (nCount < 0)
			return false;

		for (int i = 0; i < nCount; i++) {
			byte[] bName = readBytes(dis, nRemaining);
			if (bName == null)
				return false;
			nRemaining -= 4 + bName.length;

			byte[] bValue = readBytes(dis, nRemaining);
			if (bValue == null)
				return false;
			nRemaining -= 4 + bValue.length;

			lstParams.put(new String(bName, StandardCharsets.UTF_8), new String(bValue, StandardCharsets.UTF_8));
		}

		return true;
	}

	private static byte[] readBytes(LittleEndianDataInputStream dis, int nRemaining) throws IOException {
		if (nRemaining < 4)
			return null;

		int nLen = dis.readInt();
		if (nLen < 0 || nLen > nRemaining - 4)
			return null;

		byte[] bText = new byte[nLen];
		int nRead = 0;
		while (nRead < nLen) {
			int n = dis.read(bText, nRead, nLen - nRead);
			if (n < 0)
				return null;
			nRead += n;
		}

		return bText;
	}
}
