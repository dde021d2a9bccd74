/*
 * Stand-in for the replication server: not the vendor's code. Reads and writes operation batches
 * in the layout of the client's com.pelvera.replicator.batch.BatchOperations (version 2).
 */
package replicaserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Batch layout, little endian: a 20-byte header (operation count, length of what follows,
 * options, CRC-32 of the uncompressed operations, reserved), then the operations, zlib
 * compressed when bit 0 of the options is set. Each operation: record id, 21-byte time stamp
 * (space padded, zero ended), SQL length, SQL, 0, mapping list length, mapping list, 0, operation
 * id length, operation id, 0, priority byte, DMIDPR and flags (bit 0: history row).
 * The mapping list: pair count, then name length, name, value length, value (UTF-8).
 */
final class BatchCodec {
	static final int HEADER_SIZE = 20;
	private static final int OPTION_COMPRESSED = 1;
	private static final int FLAG_DMID = 1;

	/** One operation as carried in a batch. */
	static final class BatchOperation {
		int nRecordId;
		String sTimestamp = "";
		String sSql = "";
		LinkedHashMap<String, String> mapMappings = new LinkedHashMap<>();
		String sOperId = "";
		int nPriority;
		int nDmidpr;
		boolean bDmid;
	}

	private BatchCodec() {
	}

	static List<BatchOperation> decode(byte[] data, Charset charset) throws IOException {
		if (data == null || data.length < HEADER_SIZE)
			throw new IOException("Incomplete batch header");

		int nOpers = RplMessage.readInt(data, 0);
		int nTotalLen = RplMessage.readInt(data, 4);
		int nOptions = RplMessage.readInt(data, 8);
		int nCrc = RplMessage.readInt(data, 12);
		if (nOpers < 0 || nTotalLen < 0 || HEADER_SIZE + nTotalLen > data.length)
			throw new IOException("Wrong batch sizes");

		byte[] opers = new byte[nTotalLen];
		System.arraycopy(data, HEADER_SIZE, opers, 0, nTotalLen);
		if ((nOptions & OPTION_COMPRESSED) != 0) {
			if (((nOptions >> 1) & 3) != 0)
				throw new IOException("Unknown batch compression " + ((nOptions >> 1) & 3));
			opers = inflate(opers);
		}

		CRC32 crc = new CRC32();
		crc.update(opers, 0, opers.length);
		if ((int) crc.getValue() != nCrc)
			throw new IOException("Batch CRC error");

		List<BatchOperation> lstOps = new ArrayList<>();
		int[] pos = {0};
		for (int i = 0; i < nOpers; i++) {
			BatchOperation op = new BatchOperation();
			op.nRecordId = readInt(opers, pos);
			op.sTimestamp = new String(readFixed(opers, pos, 21), 0, 20, StandardCharsets.ISO_8859_1).trim();
			op.sSql = new String(readTerminated(opers, pos, readInt(opers, pos)), charset);
			op.mapMappings = decodeList(readTerminated(opers, pos, readInt(opers, pos)));
			op.sOperId = new String(readTerminated(opers, pos, readInt(opers, pos)), StandardCharsets.UTF_8);
			op.nPriority = readFixed(opers, pos, 1)[0];
			op.nDmidpr = readInt(opers, pos);
			op.bDmid = (readInt(opers, pos) & FLAG_DMID) != 0;
			lstOps.add(op);
		}
		return lstOps;
	}

	static byte[] encode(List<BatchOperation> lstOps, Charset charset, boolean bCompress) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		for (BatchOperation op : lstOps) {
			RplMessage.writeInt(os, op.nRecordId);

			byte[] ts = op.sTimestamp.getBytes(StandardCharsets.ISO_8859_1);
			byte[] fixedTs = new byte[21];
			for (int i = 0; i < 20; i++)
				fixedTs[i] = i < ts.length ? ts[i] : 0x20;
			os.write(fixedTs, 0, 21);

			writeTerminated(os, op.sSql.getBytes(charset));
			writeTerminated(os, encodeList(op.mapMappings));
			writeTerminated(os, op.sOperId.getBytes(StandardCharsets.UTF_8));
			os.write(op.nPriority);
			RplMessage.writeInt(os, op.nDmidpr);
			RplMessage.writeInt(os, op.bDmid ? FLAG_DMID : 0);
		}
		byte[] opers = os.toByteArray();

		CRC32 crc = new CRC32();
		crc.update(opers, 0, opers.length);
		int nOptions = 0;
		if (bCompress) {
			opers = deflate(opers);
			nOptions |= OPTION_COMPRESSED;
		}

		ByteArrayOutputStream osBatch = new ByteArrayOutputStream();
		RplMessage.writeInt(osBatch, lstOps.size());
		RplMessage.writeInt(osBatch, opers.length);
		RplMessage.writeInt(osBatch, nOptions);
		RplMessage.writeInt(osBatch, (int) crc.getValue());
		RplMessage.writeInt(osBatch, 0);
		osBatch.write(opers, 0, opers.length);
		return osBatch.toByteArray();
	}

	static byte[] encodeList(Map<String, String> map) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		RplMessage.writeInt(os, map == null ? 0 : map.size());
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
				byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
				RplMessage.writeInt(os, name.length);
				os.write(name, 0, name.length);
				RplMessage.writeInt(os, value.length);
				os.write(value, 0, value.length);
			}
		}
		return os.toByteArray();
	}

	static LinkedHashMap<String, String> decodeList(byte[] data) throws IOException {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if (data == null || data.length < 4)
			return map;
		int[] pos = {0};
		int nCount = readInt(data, pos);
		for (int i = 0; i < nCount; i++) {
			String sName = new String(readFixed(data, pos, readInt(data, pos)), StandardCharsets.UTF_8);
			String sValue = new String(readFixed(data, pos, readInt(data, pos)), StandardCharsets.UTF_8);
			map.put(sName, sValue);
		}
		return map;
	}

	private static void writeTerminated(ByteArrayOutputStream os, byte[] data) {
		RplMessage.writeInt(os, data.length);
		os.write(data, 0, data.length);
		os.write(0);
	}

	private static int readInt(byte[] data, int[] pos) throws IOException {
		if (pos[0] + 4 > data.length)
			throw new IOException("Batch cut short");
		int n = RplMessage.readInt(data, pos[0]);
		pos[0] += 4;
		return n;
	}

	private static byte[] readFixed(byte[] data, int[] pos, int nLen) throws IOException {
		if (nLen < 0 || pos[0] + nLen > data.length)
			throw new IOException("Batch cut short");
		byte[] block = new byte[nLen];
		System.arraycopy(data, pos[0], block, 0, nLen);
		pos[0] += nLen;
		return block;
	}

	/** Reads nLen bytes followed by the zero terminator, which is skipped. */
	private static byte[] readTerminated(byte[] data, int[] pos, int nLen) throws IOException {
		byte[] block = readFixed(data, pos, nLen);
		readFixed(data, pos, 1);
		return block;
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!deflater.finished()) {
			int n = deflater.deflate(buffer);
			os.write(buffer, 0, n);
		}
		deflater.end();
		return os.toByteArray();
	}

	private static byte[] inflate(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IOException("Compressed batch cut short");
				os.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException("Wrong compressed batch", e);
		} finally {
			inflater.end();
		}
		return os.toByteArray();
	}
}
