/*
 * Stand-in for the replication server: not the vendor's code. Keeps the server side of the
 * replication (operations, device positions, sessions, files) and answers the commands the client
 * in com.pelvera.replicator sends.
 */
package replicaserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The operations every device sends are kept in one log. A device (known by its license number)
 * receives, in batches, the operations of the other devices and of the server after the last id
 * it confirmed, and before them the history rows it asked for. Files sent by devices are stored
 * in the files folder, and downloads are served from it.
 * <p>
 * The whole state can be kept in a file of its own (Java serialization), written after every
 * change; without one it lives in memory.
 */
public class ReplicaStore {
	// Command codes, as the client sends them
	static final int CMD_LOGON = 1;
	static final int CMD_ERROR = 2;
	static final int CMD_FIRST_OPER = 9;
	static final int CMD_NEXT_OPER = 11;
	static final int CMD_HISTORY = 12;
	static final int CMD_FILE_OPEN = 15;
	static final int CMD_FILE_BLOCK = 16;
	static final int CMD_BATCH_START = 30;
	static final int CMD_BATCH_CONFIRM = 31;
	static final int CMD_INVENTORY = 42;
	static final int CMD_BATCH_SEND = 46;

	// Status codes, as the client reads them
	static final int STATUS_OK = 0;
	static final int STATUS_NO_MORE = 202;
	static final int STATUS_SQL_ERROR = 205;
	static final int STATUS_INVALID_LICENSE = 210;
	static final int STATUS_NOT_SUPPORTED = 216;
	static final int STATUS_NO_HISTORY = 219;
	static final int STATUS_ERROR = 220;
	static final int STATUS_INVALID_OPERATION = 223;
	static final int STATUS_NO_SESSION = 233;
	static final int STATUS_CRYPTO_ERROR = 234;
	static final int STATUS_CRC_ERROR = 244;

	public static final String SERVER_ORIGIN = "##SERVER##";
	private static final int BATCH_OPERATIONS = 50;
	private static final int COMPRESS_ABOVE = 512;
	private static final Pattern WHERE_ROWID = Pattern.compile("(?i)(?:^|[^\\w.])ROWID\\s*=\\s*('(?:[^']|'')*'|[^\\s)]+)");
	private static final Pattern INSERT = Pattern.compile("(?is)^\\s*INSERT\\s+(?:OR\\s+\\w+\\s+)?INTO\\s+([\\w\\[\\]\"`.]+)\\s*\\((.*?)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?\\s*$");
	private static final Pattern UPDATE = Pattern.compile("(?is)^\\s*UPDATE\\s+(?:OR\\s+\\w+\\s+)?([\\w\\[\\]\"`.]+)\\s+SET\\s.*$");
	private static final Pattern DELETE = Pattern.compile("(?is)^\\s*DELETE\\s+FROM\\s+([\\w\\[\\]\"`.]+).*$");

	/** One operation of the log. */
	public static final class Operation implements Serializable {
		private static final long serialVersionUID = 1L;
		public int nId;
		public String sOrigin;
		public String sOperId;
		public String sSql;
		public String sTable;
		public String sRowId;
		public String sTimestamp;
		public LinkedHashMap<String, String> mapMappings = new LinkedHashMap<>();
	}

	private static final class HistoryEntry implements Serializable {
		private static final long serialVersionUID = 1L;
		final int nOpId;
		final int nDmidpr;

		HistoryEntry(int nOpId, int nDmidpr) {
			this.nOpId = nOpId;
			this.nDmidpr = nDmidpr;
		}
	}

	private static final class Device implements Serializable {
		private static final long serialVersionUID = 1L;
		int nConfirmedId;
		final ArrayList<HistoryEntry> lstHistory = new ArrayList<>();
		// History rows of the last batch sent, in the order sent
		final ArrayList<HistoryEntry> lstSentHistory = new ArrayList<>();
		// Operation handed out by the one-by-one download, waiting for its confirmation
		int nSingleOpId = -1;
		boolean bSingleIsHistory;
		HashMap<String, String> mapInventory = new HashMap<>();
	}

	private static final class Upload implements Serializable {
		private static final long serialVersionUID = 1L;
		String sId;
		String sFileName;
		int nBlocks;
		int nBlockSize;
		int nNextBlock;
	}

	private static final class State implements Serializable {
		private static final long serialVersionUID = 1L;
		int nNextOpId = 1;
		final ArrayList<Operation> lstOperations = new ArrayList<>();
		final HashMap<String, Integer> mapOperIds = new HashMap<>();
		final HashMap<String, Device> mapDevices = new HashMap<>();
		final HashMap<String, String> mapSessions = new HashMap<>();
		final HashMap<String, Upload> mapUploads = new HashMap<>();
		final ArrayList<String> lstErrors = new ArrayList<>();
	}

	private final File fStore;
	private final File fFilesDir;
	private final SecureRandom random = new SecureRandom();
	private State state;
	private Charset charset = Charset.forName("windows-1252");
	private String sPassPhrase = "PASSPHRASE_PLACEHOLDER";
	private byte[] bySalt = toKeyBytes(null, "SALT_PLACEHOLDER");
	private byte[] byIsv = toKeyBytes(null, "ISV_PLACEHOLDER");
	private String sLogonKey = "LOGON_KEY_PLACEHOLDER";

	/**
	 * @param fStore    file that keeps the state between runs, or null to keep it in memory only
	 * @param fFilesDir folder of the files sent by devices and served to them
	 */
	public ReplicaStore(File fStore, File fFilesDir) throws IOException {
		this.fStore = fStore;
		this.fFilesDir = fFilesDir;
		if (!fFilesDir.isDirectory() && !fFilesDir.mkdirs())
			throw new IOException("Cannot create files folder " + fFilesDir);
		state = load(fStore);
	}

	private static State load(File fStore) throws IOException {
		if (fStore == null || !fStore.isFile() || fStore.length() == 0)
			return new State();
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fStore))) {
			return (State) ois.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException("Wrong store file " + fStore, e);
		}
	}

	private void save() throws IOException {
		if (fStore == null)
			return;
		File fTemp = new File(fStore.getAbsolutePath() + ".tmp");
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fTemp))) {
			oos.writeObject(state);
		}
		Files.move(fTemp.toPath(), fStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/* ---- Settings ---- */

	/** Charset of the SQL and text parameters; the client's license.ini "Charset" (Cp1252 by default). */
	public synchronized void setCharset(String sCharset) {
		charset = Charset.forName(sCharset);
	}

	public Charset getCharset() {
		return charset;
	}

	/**
	 * The logon secrets of license.ini (PassPhrase, Salt, ISV, LogonKey); null keeps the
	 * framework's default for that key.
	 */
	public synchronized void setLogonKeys(String sPassPhrase, String sSalt, String sIsv, String sLogonKey) {
		this.sPassPhrase = sPassPhrase == null || sPassPhrase.isEmpty() ? "PASSPHRASE_PLACEHOLDER" : sPassPhrase;
		this.bySalt = toKeyBytes(sSalt, "SALT_PLACEHOLDER");
		this.byIsv = toKeyBytes(sIsv, "ISV_PLACEHOLDER");
		this.sLogonKey = sLogonKey == null || sLogonKey.isEmpty() ? "LOGON_KEY_PLACEHOLDER" : sLogonKey;
	}

	/** ISO-8859-1 bytes of the value, cut or zero padded to 16, as the client reads them. */
	private static byte[] toKeyBytes(String sValue, String sDefault) {
		byte[] source = (sValue == null || sValue.isEmpty() ? sDefault : sValue).getBytes(StandardCharsets.ISO_8859_1);
		byte[] result = new byte[16];
		System.arraycopy(source, 0, result, 0, Math.min(16, source.length));
		return result;
	}

	public File getFilesDir() {
		return fFilesDir;
	}

	/* ---- Access for tests and tools ---- */

	/**
	 * Adds an operation made on the server, sent to every device. The ROWID and table are read
	 * from the SQL.
	 */
	public synchronized Operation addServerOperation(String sSql, Map<String, String> mapMappings) throws IOException {
		Operation op = newOperation(SERVER_ORIGIN, UUID.randomUUID().toString(), sSql, timestamp(), mapMappings);
		save();
		return op;
	}

	public synchronized List<Operation> getOperations() {
		return new ArrayList<>(state.lstOperations);
	}

	/** Operations a device sent. */
	public synchronized List<Operation> getOperationsFrom(String sLicense) {
		List<Operation> lst = new ArrayList<>();
		for (Operation op : state.lstOperations) {
			if (op.sOrigin.equals(sLicense))
				lst.add(op);
		}
		return lst;
	}

	public synchronized int getConfirmedId(String sLicense) {
		Device device = state.mapDevices.get(sLicense);
		return device == null ? 0 : device.nConfirmedId;
	}

	public synchronized Map<String, String> getInventory(String sLicense) {
		Device device = state.mapDevices.get(sLicense);
		return device == null ? new HashMap<String, String>() : new HashMap<>(device.mapInventory);
	}

	public synchronized List<String> getErrors() {
		return new ArrayList<>(state.lstErrors);
	}

	/* ---- Commands ---- */

	/**
	 * Answers one binary command. Malformed input gets an error answer, never an exception.
	 */
	public synchronized byte[] process(byte[] request) {
		RplMessage reply = new RplMessage();
		try {
			RplMessage msg = RplMessage.parse(request, charset);
			reply.nCommand = msg.nCommand;
			System.arraycopy(msg.sid, 0, reply.sid, 0, RplMessage.SID_SIZE);

			if (msg.nCommand == CMD_LOGON) {
				doLogon(msg, reply);
			} else {
				String sLicense = state.mapSessions.get(toHex(msg.sid));
				if (sLicense == null) {
					setResult(reply, STATUS_NO_SESSION, "Invalid session");
				} else {
					dispatch(getDevice(sLicense), sLicense, msg, reply);
				}
			}
			save();
		} catch (Exception e) {
			setResult(reply, STATUS_ERROR, "Server error: " + e);
		}
		return reply.toBytes(charset);
	}

	private void dispatch(Device device, String sLicense, RplMessage msg, RplMessage reply) throws IOException {
		switch (msg.nCommand) {
			case CMD_ERROR:
				state.lstErrors.add(sLicense + ": " + msg.getParam("err") + (msg.getParam("sql") == null ? "" : " SQL: " + msg.getParam("sql")));
				setResult(reply, STATUS_OK, "");
				break;
			case CMD_INVENTORY:
				byte[] plist = msg.mapBinParams.get("plist");
				device.mapInventory = new HashMap<>(BatchCodec.decodeList(plist));
				setResult(reply, STATUS_OK, "");
				break;
			case CMD_BATCH_SEND:
				receiveBatch(sLicense, msg, reply);
				break;
			case CMD_BATCH_START:
				sendBatch(device, sLicense, reply);
				break;
			case CMD_BATCH_CONFIRM:
				confirmBatch(device, msg);
				if ("1".equals(msg.getParam("nxt")))
					sendBatch(device, sLicense, reply);
				else
					setResult(reply, STATUS_OK, "");
				break;
			case CMD_FIRST_OPER:
				sendSingle(device, sLicense, reply);
				break;
			case CMD_NEXT_OPER:
				confirmSingle(device, msg.getParam("oid"));
				sendSingle(device, sLicense, reply);
				break;
			case CMD_HISTORY:
				queueHistory(device, msg, reply);
				break;
			case CMD_FILE_OPEN:
				openUpload(msg, reply);
				break;
			case CMD_FILE_BLOCK:
				receiveBlock(msg, reply);
				break;
			default:
				setResult(reply, STATUS_NOT_SUPPORTED, "Command " + msg.nCommand + " not supported");
				break;
		}
	}

	/**
	 * The "key" parameter must decrypt, with the key derived from the pass phrase and salt and
	 * the ISV as IV, to "<logon key>|<ts parameter>".
	 */
	private void doLogon(RplMessage msg, RplMessage reply) {
		String sLicense = msg.getParam("lic");
		if (sLicense == null || sLicense.trim().isEmpty()) {
			setResult(reply, STATUS_INVALID_LICENSE, "Missing license");
			return;
		}

		String sToken;
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			byte[] key = factory.generateSecret(new PBEKeySpec(sPassPhrase.toCharArray(), bySalt, 1000, 128)).getEncoded();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(byIsv));
			byte[] encrypted = msg.mapBinParams.get("key");
			if (encrypted == null)
				throw new GeneralSecurityException("Missing logon key");
			sToken = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			setResult(reply, STATUS_CRYPTO_ERROR, "Logon key error");
			return;
		}

		if (!sToken.equals(sLogonKey + "|" + msg.getParam("ts"))) {
			setResult(reply, STATUS_INVALID_LICENSE, "Logon refused");
			return;
		}

		byte[] sid = new byte[RplMessage.SID_SIZE];
		do {
			random.nextBytes(sid);
		} while (isZero(sid));
		state.mapSessions.put(toHex(sid), sLicense);
		getDevice(sLicense);
		System.arraycopy(sid, 0, reply.sid, 0, sid.length);
		setResult(reply, STATUS_OK, "");
	}

	private void receiveBatch(String sLicense, RplMessage msg, RplMessage reply) {
		List<BatchCodec.BatchOperation> lstOps;
		try {
			lstOps = BatchCodec.decode(msg.mapBinParams.get("data"), charset);
		} catch (IOException e) {
			setResult(reply, e.getMessage() != null && e.getMessage().contains("CRC") ? STATUS_CRC_ERROR : STATUS_ERROR,
					"Wrong batch: " + e.getMessage());
			return;
		}
		if (lstOps.isEmpty()) {
			setResult(reply, STATUS_INVALID_OPERATION, "Empty batch");
			return;
		}

		for (BatchCodec.BatchOperation bop : lstOps) {
			if (bop.sOperId == null || bop.sOperId.isEmpty()) {
				setResult(reply, STATUS_INVALID_OPERATION, "Operation without OPERID");
				return;
			}
			if (parseTable(bop.sSql) == null) {
				setResult(reply, STATUS_SQL_ERROR, "Cannot read operation " + bop.sOperId);
				return;
			}
		}
		for (BatchCodec.BatchOperation bop : lstOps) {
			// An operation sent again after a lost answer is kept once
			if (!state.mapOperIds.containsKey(bop.sOperId))
				newOperation(sLicense, bop.sOperId, bop.sSql, bop.sTimestamp, bop.mapMappings);
		}
		reply.mapParams.put("loid", lstOps.get(lstOps.size() - 1).sOperId);
		setResult(reply, STATUS_OK, "");
	}

	private void sendBatch(Device device, String sLicense, RplMessage reply) {
		List<BatchCodec.BatchOperation> lstBatch = new ArrayList<>();
		device.lstSentHistory.clear();

		for (HistoryEntry entry : device.lstHistory) {
			if (lstBatch.size() >= BATCH_OPERATIONS)
				break;
			Operation op = findOperation(entry.nOpId);
			if (op == null)
				continue;
			BatchCodec.BatchOperation bop = toBatchOperation(op);
			bop.bDmid = true;
			bop.nDmidpr = entry.nDmidpr;
			lstBatch.add(bop);
			device.lstSentHistory.add(entry);
		}
		for (Operation op : state.lstOperations) {
			if (lstBatch.size() >= BATCH_OPERATIONS)
				break;
			if (op.nId > device.nConfirmedId && !op.sOrigin.equals(sLicense))
				lstBatch.add(toBatchOperation(op));
		}

		if (lstBatch.isEmpty()) {
			setResult(reply, STATUS_NO_MORE, "No more operations");
			return;
		}

		byte[] plain = BatchCodec.encode(lstBatch, charset, false);
		reply.mapBinParams.put("data", plain.length > COMPRESS_ABOVE ? BatchCodec.encode(lstBatch, charset, true) : plain);
		setResult(reply, STATUS_OK, "");
	}

	/**
	 * "lid" is the last ordinary operation the device took, "ldmid" the last history row: history
	 * rows sent up to that one are done.
	 */
	private void confirmBatch(Device device, RplMessage msg) {
		int nLastId = msg.getIntParam("lid", -1);
		if (nLastId > device.nConfirmedId)
			device.nConfirmedId = nLastId;

		int nLastDmid = msg.getIntParam("ldmid", -1);
		if (nLastDmid >= 0) {
			int nIndex = -1;
			for (int i = 0; i < device.lstSentHistory.size(); i++) {
				if (device.lstSentHistory.get(i).nOpId == nLastDmid)
					nIndex = i;
			}
			for (int i = 0; i <= nIndex; i++)
				device.lstHistory.remove(device.lstSentHistory.get(i));
		}
		device.lstSentHistory.clear();
	}

	private void sendSingle(Device device, String sLicense, RplMessage reply) {
		Operation next = null;
		boolean bHistory = false;

		if (!device.lstHistory.isEmpty()) {
			next = findOperation(device.lstHistory.get(0).nOpId);
			bHistory = true;
		}
		if (next == null) {
			bHistory = false;
			for (Operation op : state.lstOperations) {
				if (op.nId > device.nConfirmedId && !op.sOrigin.equals(sLicense)) {
					next = op;
					break;
				}
			}
		}
		if (next == null) {
			device.nSingleOpId = -1;
			setResult(reply, STATUS_NO_MORE, "No more operations");
			return;
		}

		device.nSingleOpId = next.nId;
		device.bSingleIsHistory = bHistory;
		reply.mapParams.put("oid", next.sOperId);
		reply.mapParams.put("sql", next.sSql);
		reply.mapBinParams.put("map", BatchCodec.encodeList(next.mapMappings));
		setResult(reply, STATUS_OK, "");
	}

	private void confirmSingle(Device device, String sOperId) {
		Operation op = findOperation(device.nSingleOpId);
		if (op == null || sOperId == null || !sOperId.equals(op.sOperId))
			return;
		if (device.bSingleIsHistory) {
			if (!device.lstHistory.isEmpty())
				device.lstHistory.remove(0);
		} else if (op.nId > device.nConfirmedId) {
			device.nConfirmedId = op.nId;
		}
		device.nSingleOpId = -1;
	}

	/**
	 * Queues again every operation known for the row, oldest first, as history rows of the given
	 * level; 219 when the server knows nothing of it.
	 */
	private void queueHistory(Device device, RplMessage msg, RplMessage reply) {
		String sRowId = msg.getParam("rid");
		String sTable = msg.getParam("tbl");
		int nDmidpr = msg.getIntParam("dmidpr", 0);
		List<Operation> lstRow = new ArrayList<>();

		for (Operation op : state.lstOperations) {
			if (op.sRowId != null && op.sRowId.equals(sRowId) && (sTable == null || sTable.isEmpty() || sTable.equalsIgnoreCase(op.sTable)))
				lstRow.add(op);
		}
		if (lstRow.isEmpty()) {
			setResult(reply, STATUS_NO_HISTORY, "No history for " + sTable + " " + sRowId);
			return;
		}

		for (Operation op : lstRow) {
			boolean bQueued = false;
			for (HistoryEntry entry : device.lstHistory) {
				if (entry.nOpId == op.nId)
					bQueued = true;
			}
			if (bQueued)
				continue;

			// Deeper levels first, as the client applies them
			int nPos = 0;
			while (nPos < device.lstHistory.size() && device.lstHistory.get(nPos).nDmidpr >= nDmidpr)
				nPos++;
			device.lstHistory.add(nPos, new HistoryEntry(op.nId, nDmidpr));
		}
		setResult(reply, STATUS_OK, "");
	}

	/**
	 * Starts or resumes a file upload; "lb" tells the device the first block still needed.
	 */
	private void openUpload(RplMessage msg, RplMessage reply) {
		String sFile = safeFileName(msg.getParam("file"));
		int nBlocks = msg.getIntParam("blocks", -1);
		int nBlockSize = msg.getIntParam("blocksize", -1);
		if (sFile == null || nBlocks <= 0 || nBlockSize <= 0) {
			setResult(reply, STATUS_INVALID_OPERATION, "Wrong file parameters");
			return;
		}

		Upload upload = null;
		for (Upload existing : state.mapUploads.values()) {
			if (existing.sFileName.equals(sFile) && existing.nBlocks == nBlocks && existing.nBlockSize == nBlockSize
					&& getPartFile(existing).isFile())
				upload = existing;
		}
		if (upload == null) {
			upload = new Upload();
			upload.sId = UUID.randomUUID().toString();
			upload.sFileName = sFile;
			upload.nBlocks = nBlocks;
			upload.nBlockSize = nBlockSize;
			state.mapUploads.put(upload.sId, upload);
			File fPart = getPartFile(upload);
			if (fPart.exists() && !fPart.delete()) {
				setResult(reply, STATUS_ERROR, "Cannot reset " + fPart);
				return;
			}
		}

		reply.mapParams.put("id", upload.sId);
		reply.mapParams.put("lb", String.valueOf(upload.nNextBlock));
		setResult(reply, STATUS_OK, "");
	}

	private void receiveBlock(RplMessage msg, RplMessage reply) throws IOException {
		Upload upload = state.mapUploads.get(msg.getParam("id"));
		byte[] data = msg.mapBinParams.get("data");
		if (upload == null || data == null) {
			setResult(reply, STATUS_INVALID_OPERATION, "Unknown file transfer");
			return;
		}

		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length);
		String sCrc = String.format(Locale.US, "%08X", (int) crc.getValue());
		if (!sCrc.equalsIgnoreCase(msg.getParam("crc"))) {
			setResult(reply, STATUS_CRC_ERROR, "Block CRC error");
			return;
		}

		int nBlock = msg.getIntParam("block", -1);
		if (nBlock < upload.nNextBlock) {
			// Already stored: a repeated block after a lost answer
			setResult(reply, STATUS_OK, "");
			return;
		}
		if (nBlock != upload.nNextBlock) {
			setResult(reply, STATUS_INVALID_OPERATION, "Expected block " + upload.nNextBlock);
			return;
		}

		File fPart = getPartFile(upload);
		try (RandomAccessFile raf = new RandomAccessFile(fPart, "rw")) {
			raf.seek((long) nBlock * upload.nBlockSize);
			raf.write(data);
		}
		upload.nNextBlock++;

		if (upload.nNextBlock >= upload.nBlocks) {
			Files.move(fPart.toPath(), new File(fFilesDir, upload.sFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
			state.mapUploads.remove(upload.sId);
		}
		setResult(reply, STATUS_OK, "");
	}

	private File getPartFile(Upload upload) {
		return new File(fFilesDir, "." + upload.sId + ".part");
	}

	/**
	 * A plain file name inside the files folder, or null.
	 */
	static String safeFileName(String sName) {
		if (sName == null || sName.isEmpty() || sName.startsWith(".") || sName.contains("/") || sName.contains("\\"))
			return null;
		return sName;
	}

	/**
	 * A part of a served file; null when the file is not in the files folder.
	 */
	public byte[] readFile(String sName, long nOffset, long nLength) throws IOException {
		String sSafe = safeFileName(sName);
		if (sSafe == null)
			return null;
		File file = new File(fFilesDir, sSafe);
		if (!file.isFile())
			return null;

		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			long nStart = Math.max(0, Math.min(nOffset, raf.length()));
			long nCount = nLength < 0 ? raf.length() - nStart : Math.min(nLength, raf.length() - nStart);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			raf.seek(nStart);
			while (nCount > 0) {
				int n = raf.read(buffer, 0, (int) Math.min(buffer.length, nCount));
				if (n < 0)
					break;
				os.write(buffer, 0, n);
				nCount -= n;
			}
			return os.toByteArray();
		}
	}

	public long getFileLength(String sName) {
		String sSafe = safeFileName(sName);
		File file = sSafe == null ? null : new File(fFilesDir, sSafe);
		return file == null || !file.isFile() ? -1 : file.length();
	}

	/* ---- Helpers ---- */

	private Operation newOperation(String sOrigin, String sOperId, String sSql, String sTimestamp, Map<String, String> mapMappings) {
		Operation op = new Operation();
		op.nId = state.nNextOpId++;
		op.sOrigin = sOrigin;
		op.sOperId = sOperId;
		op.sSql = sSql;
		String[] tableAndRow = parseTable(sSql);
		op.sTable = tableAndRow == null ? null : tableAndRow[0];
		op.sRowId = tableAndRow == null ? null : tableAndRow[1];
		op.sTimestamp = sTimestamp == null || sTimestamp.isEmpty() ? timestamp() : sTimestamp;
		if (mapMappings != null)
			op.mapMappings.putAll(mapMappings);
		state.lstOperations.add(op);
		state.mapOperIds.put(sOperId, op.nId);
		return op;
	}

	private BatchCodec.BatchOperation toBatchOperation(Operation op) {
		BatchCodec.BatchOperation bop = new BatchCodec.BatchOperation();
		bop.nRecordId = op.nId;
		bop.sTimestamp = op.sTimestamp.length() > 20 ? op.sTimestamp.substring(0, 20) : op.sTimestamp;
		bop.sSql = op.sSql;
		bop.sOperId = op.sOperId;
		bop.mapMappings = new LinkedHashMap<>(op.mapMappings);
		return bop;
	}

	private Operation findOperation(int nId) {
		for (Operation op : state.lstOperations) {
			if (op.nId == nId)
				return op;
		}
		return null;
	}

	private Device getDevice(String sLicense) {
		Device device = state.mapDevices.get(sLicense);
		if (device == null) {
			device = new Device();
			state.mapDevices.put(sLicense, device);
		}
		return device;
	}

	/**
	 * Table and ROWID (null when not found) of an INSERT, UPDATE or DELETE; null for other SQL.
	 */
	static String[] parseTable(String sSql) {
		if (sSql == null)
			return null;
		Matcher m = INSERT.matcher(sSql);
		if (m.matches()) {
			List<String> lstColumns = splitList(m.group(2));
			List<String> lstValues = splitList(m.group(3));
			String sRowId = null;
			for (int i = 0; i < lstColumns.size() && i < lstValues.size(); i++) {
				if (unquoteName(lstColumns.get(i)).equalsIgnoreCase("ROWID"))
					sRowId = unquoteValue(lstValues.get(i));
			}
			return new String[] {unquoteName(m.group(1)), sRowId};
		}
		m = UPDATE.matcher(sSql);
		if (!m.matches())
			m = DELETE.matcher(sSql);
		if (m.matches()) {
			String sTable = unquoteName(m.group(1));
			int nWhere = indexOfWhere(sSql);
			String sRowId = null;
			if (nWhere >= 0) {
				Matcher mRow = WHERE_ROWID.matcher(sSql.substring(nWhere + 5));
				if (mRow.find())
					sRowId = unquoteValue(mRow.group(1));
			}
			return new String[] {sTable, sRowId};
		}
		return null;
	}

	private static int indexOfWhere(String sSql) {
		boolean bQuoted = false;
		String sUpper = sSql.toUpperCase(Locale.US);
		for (int i = 0; i < sSql.length(); i++) {
			char c = sSql.charAt(i);
			if (c == '\'')
				bQuoted = !bQuoted;
			else if (!bQuoted && sUpper.startsWith("WHERE", i) && (i == 0 || !Character.isLetterOrDigit(sSql.charAt(i - 1)))
					&& (i + 5 >= sSql.length() || !Character.isLetterOrDigit(sSql.charAt(i + 5))))
				return i;
		}
		return -1;
	}

	/** Splits on commas outside quotes and parentheses. */
	private static List<String> splitList(String sList) {
		List<String> lst = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean bQuoted = false;
		int nDepth = 0;
		for (int i = 0; i < sList.length(); i++) {
			char c = sList.charAt(i);
			if (c == '\'')
				bQuoted = !bQuoted;
			if (!bQuoted && c == '(')
				nDepth++;
			if (!bQuoted && c == ')')
				nDepth--;
			if (!bQuoted && nDepth == 0 && c == ',') {
				lst.add(sb.toString().trim());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		lst.add(sb.toString().trim());
		return lst;
	}

	private static String unquoteName(String sName) {
		String s = sName.trim();
		int nDot = s.lastIndexOf('.');
		if (nDot >= 0)
			s = s.substring(nDot + 1);
		return s.replace("[", "").replace("]", "").replace("\"", "").replace("`", "");
	}

	private static String unquoteValue(String sValue) {
		String s = sValue.trim();
		if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
			return s.substring(1, s.length() - 1).replace("''", "'");
		return s;
	}

	private static String timestamp() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date());
	}

	private static void setResult(RplMessage reply, int nStatus, String sMessage) {
		reply.nStatus = nStatus;
		if (sMessage != null && !sMessage.isEmpty())
			reply.mapParams.put("msg", sMessage);
	}

	private static boolean isZero(byte[] data) {
		for (byte b : data) {
			if (b != 0)
				return false;
		}
		return true;
	}

	private static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format(Locale.US, "%02x", b & 0xFF));
		return sb.toString();
	}
}
