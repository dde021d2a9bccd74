package com.pelvera.replicator;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.data.TransportMode;
import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.replicator.connections.RestJsonTransport;
import com.pelvera.replicator.connections.TcpTransport;
import com.pelvera.replicator.connections.WebSocketTransport;
import com.pelvera.replicator.connections.WebSocketTransportV2;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.data.ReplicatorFilesPriority;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.protocol.RplCommand;
import com.pelvera.replicator.utils.RplUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Replication settings and state of one application: an "app_<name>" folder of the framework data
 * directory that holds a license.ini. The settings are read from license.ini when the descriptor
 * is loaded; the session id, the broker index and the cache of processed operation ids live here
 * between replica cycles.
 * <p>
 * license.ini keys read (case does not matter):
 * License, DisableReplica, ServerADDR (addresses separated by ',' or ';') or HostName, HostName2...,
 * Port, Timeout (seconds), ReplicaFrequency (seconds), TransportMode (tcp, restjson, websocket),
 * LegacyWebSocket (websocket through the AsyncHttpClient transport instead of Java-WebSocket),
 * LogLevel, Batch, SupportBatch, SyncReplicaIn, SendWarning, DisableReplicaOk, KeepSession,
 * SaveBattery, SkipFileReplicaOnFailure, DisableReplicaFilesIn, DisableReplicaFilesOut,
 * BlackberryBesCompatMode, PacketSize, ReplicatorFilesPriority, MaxCacheOpers, FileDownloadURL,
 * ConnString, Charset, RemoteBrokerUrl, RemoteBrokerProtocol, RemoteBrokerKey, RemoteMapped,
 * RemoteDownloadMapped, and the logon keys PassPhrase, Salt, ISV and LogonKey.
 */
public class AppDescriptor implements IAppDescriptor {
	private static final String APP_FOLDER_PREFIX = "app_";
	private static final String LICENSE_FILE = "license.ini";
	private static final String OPERIDS_FILE = "rpl_operids.txt";
	private static final int RPLC_LOGON = 1;
	private static final int KEY_ITERATIONS = 1000;
	private static final int KEY_LENGTH_BITS = 128;

	private static final int DEFAULT_PORT = 8000;
	private static final int DEFAULT_TIMEOUT = 30;
	private static final int DEFAULT_FREQUENCY = 300;
	private static final int DEFAULT_BATCH = 100;
	private static final int DEFAULT_MAX_CACHE_OPERS = 1000;

	private static final ConcurrentHashMap<String, AppDescriptor> mapApps = new ConcurrentHashMap<>();

	private final Context context;
	private final File fAppFolder;
	private final File fLicense;
	private final long nLicenseLastModified;
	private final long nLicenseLength;
	private final String sAppName;

	private final String sLicense;
	private final String[] sReplicaAddress;
	private final int nReplicaPort;
	private final int nTimeout;
	private final int nReplicaFrequency;
	private final TransportMode transportMode;
	private final boolean bLegacyWebSocket;
	private final int nLogLevel;
	private final int nBatch;
	private final boolean bSupportBatch;
	private final boolean bDoSyncReplicaIn;
	private final boolean bSendWarning;
	private final boolean bReplicaOkDisabled;
	private final boolean bKeepSession;
	private final boolean bSaveBattery;
	private final boolean bSkipFileReplicaOnFailure;
	private final boolean bDisableReplicaFilesIn;
	private final boolean bDisableReplicaFilesOut;
	private final boolean bBlackberryBesCompatMode;
	private final int nPacketSize;
	private final ReplicatorFilesPriority replicatorFilesPriority;
	private final int nMaxCacheOpers;
	private final String sFileDownloadUrl;
	private final String sConnString;
	private final String sCharset;
	private final RemoteBrokerParams remoteBrokerParams;
	private final ReplicaRestrictions restrictions;

	private final String sPassPhrase;
	private final byte[] bySalt;
	private final byte[] byIsv;
	private final String sLogonKey;
	private SecretKey cachedKey;

	private final byte[] bySessionId = new byte[RplCommand.SID_SIZE];
	private volatile int nUrlIndex;
	private LinkedHashSet<String> lstOperIds;

	private AppDescriptor(Context context, File fAppFolder) throws IOException, ReplicaDisabledException {
		this.context = context.getApplicationContext();
		this.fAppFolder = fAppFolder;
		this.sAppName = getAppName(fAppFolder);
		this.fLicense = new File(fAppFolder, LICENSE_FILE);
		this.nLicenseLastModified = fLicense.lastModified();
		this.nLicenseLength = fLicense.length();

		IniFileHandler ini = new IniFileHandler(fLicense);

		sLicense = ini.getValue("License");
		if (TextUtils.isEmpty(sLicense))
			throw new ReplicaDisabledException("No license number in " + fLicense.getAbsolutePath());
		if (ini.getBooleanValue("DisableReplica", false))
			throw new ReplicaDisabledException("Replica disabled by " + fLicense.getAbsolutePath());

		sReplicaAddress = readAddresses(ini);
		nReplicaPort = NumberUtils.SafeToInt(ini.getValue("Port"), DEFAULT_PORT);
		nTimeout = Math.max(1, NumberUtils.SafeToInt(ini.getValue("Timeout"), DEFAULT_TIMEOUT));
		nReplicaFrequency = Math.max(1, NumberUtils.SafeToInt(ini.getValue("ReplicaFrequency"), DEFAULT_FREQUENCY)) * 1000;

		String sTransport = ini.getValue("TransportMode");
		if (TextUtils.isEmpty(sTransport) && sReplicaAddress.length > 0 && sReplicaAddress[0].toLowerCase(Locale.US).startsWith("ws"))
			transportMode = TransportMode.WebSocket;
		else
			transportMode = TransportMode.toEnum(sTransport);

		bLegacyWebSocket = ini.getBooleanValue("LegacyWebSocket", false);
		nLogLevel = NumberUtils.SafeToInt(ini.getValue("LogLevel"), 0);
		nBatch = Math.max(1, NumberUtils.SafeToInt(ini.getValue("Batch"), DEFAULT_BATCH));
		bSupportBatch = ini.getBooleanValue("SupportBatch", true);
		bDoSyncReplicaIn = ini.getBooleanValue("SyncReplicaIn", false);
		bSendWarning = ini.getBooleanValue("SendWarning", false);
		bReplicaOkDisabled = ini.getBooleanValue("DisableReplicaOk", false);
		bKeepSession = ini.getBooleanValue("KeepSession", false);
		bSaveBattery = ini.getBooleanValue("SaveBattery", false);
		bSkipFileReplicaOnFailure = ini.getBooleanValue("SkipFileReplicaOnFailure", false);
		bDisableReplicaFilesIn = ini.getBooleanValue("DisableReplicaFilesIn", false);
		bDisableReplicaFilesOut = ini.getBooleanValue("DisableReplicaFilesOut", false);
		bBlackberryBesCompatMode = ini.getBooleanValue("BlackberryBesCompatMode", false);
		nPacketSize = NumberUtils.SafeToInt(ini.getValue("PacketSize"), 0);
		replicatorFilesPriority = ReplicatorFilesPriority.toEnum(ini.getValue("ReplicatorFilesPriority"));
		nMaxCacheOpers = Math.max(1, NumberUtils.SafeToInt(ini.getValue("MaxCacheOpers"), DEFAULT_MAX_CACHE_OPERS));
		sFileDownloadUrl = ini.getValue("FileDownloadURL");

		String sDbPath = ini.getValue("ConnString");
		if (TextUtils.isEmpty(sDbPath))
			sDbPath = "bd/gestion.db";
		sDbPath = sDbPath.replace('\\', '/');
		if (sDbPath.startsWith("sqlite:"))
			sDbPath = sDbPath.substring("sqlite:".length());
		File fDb = new File(sDbPath);
		sConnString = (fDb.isAbsolute() ? fDb : new File(fAppFolder, sDbPath)).getAbsolutePath();

		String sIniCharset = ini.getValue("Charset");
		sCharset = TextUtils.isEmpty(sIniCharset) ? RplUtils.REPLICA_ENCODING : sIniCharset;

		String sBrokerUrl = ini.getValue("RemoteBrokerUrl");
		String sRemoteMapped = ini.getValue("RemoteMapped");
		String sRemoteDownloadMapped = ini.getValue("RemoteDownloadMapped");
		if (TextUtils.isEmpty(sBrokerUrl) && TextUtils.isEmpty(sRemoteMapped) && TextUtils.isEmpty(sRemoteDownloadMapped))
			remoteBrokerParams = null;
		else
			remoteBrokerParams = new RemoteBrokerParams(sBrokerUrl, ini.getValue("RemoteBrokerProtocol"), ini.getValue("RemoteBrokerKey"), sRemoteMapped, sRemoteDownloadMapped);

		// Same defaults as the framework uses for these keys
		sPassPhrase = StringUtils.SafeToString(ini.getValue("PassPhrase"), "PASSPHRASE_PLACEHOLDER");
		bySalt = StringUtils.SafeToByteArray(ini.getValue("Salt"), "SALT_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16);
		byIsv = StringUtils.SafeToByteArray(ini.getValue("ISV"), "ISV_PLACEHOLDER".getBytes(StandardCharsets.ISO_8859_1), 16);
		sLogonKey = StringUtils.SafeToString(ini.getValue("LogonKey"), "LOGON_KEY_PLACEHOLDER");

		restrictions = new ReplicaRestrictions(fAppFolder.getAbsolutePath());
		restrictions.refreshRestrictions();

		lstOperIds = readOperIds();
	}

	/**
	 * ServerADDR holds the whole list; otherwise HostName, HostName2, HostName3... are read until
	 * the first missing one.
	 */
	private static String[] readAddresses(IniFileHandler ini) {
		ArrayList<String> lstAddress = new ArrayList<>();
		String sServer = ini.getValue("ServerADDR");

		if (!TextUtils.isEmpty(sServer)) {
			for (String sItem : sServer.split("[,;]")) {
				if (!TextUtils.isEmpty(sItem.trim()))
					lstAddress.add(sItem.trim());
			}
		} else {
			String sHost = ini.getValue("HostName");
			for (int i = 2; !TextUtils.isEmpty(sHost); i++) {
				lstAddress.add(sHost.trim());
				sHost = ini.getValue("HostName" + i);
			}
		}

		return lstAddress.toArray(new String[0]);
	}

	/* ---- Registry of loaded applications ---- */

	/**
	 * The folder "app_demo" gives "demo".
	 */
	public static String getAppName(File fAppFolder) {
		String sName = fAppFolder.getName();
		return sName.startsWith(APP_FOLDER_PREFIX) ? sName.substring(APP_FOLDER_PREFIX.length()) : sName;
	}

	/**
	 * Returns the loaded descriptor, or loads it from the framework data directory the first
	 * time. Null when the app does not exist, has replication disabled or cannot be read.
	 */
	public static AppDescriptor get(Context context, String sAppName) {
		if (TextUtils.isEmpty(sAppName))
			return null;

		AppDescriptor descriptor = mapApps.get(sAppName);
		if (descriptor != null || context == null)
			return descriptor;

		File fAppFolder = new File(Utils.getFrameworkDataDir(context.getApplicationContext()), APP_FOLDER_PREFIX + sAppName);
		if (!new File(fAppFolder, LICENSE_FILE).isFile())
			return null;

		try {
			return loadNewApp(context, fAppFolder);
		} catch (ReplicaDisabledException e) {
			RplLogger.LogDebug("*** RPL: Replica disabled for application " + sAppName);
		} catch (Exception e) {
			RplLogger.LogError("*** RPL: Cannot load application descriptor for " + sAppName, e);
		}
		return null;
	}

	public static ArrayList<AppDescriptor> getAll() {
		return new ArrayList<>(mapApps.values());
	}

	public static synchronized AppDescriptor loadNewApp(Context context, File fAppFolder) throws IOException, ReplicaDisabledException {
		AppDescriptor descriptor = new AppDescriptor(context, fAppFolder);
		mapApps.put(descriptor.getAppName(), descriptor);
		return descriptor;
	}

	/**
	 * Forgets the descriptor, keeping its processed operation ids on disk first.
	 */
	public static synchronized void delete(Context context, AppDescriptor descriptor) {
		if (descriptor == null)
			return;
		try {
			descriptor.writeOperIds();
		} catch (IOException e) {
			RplLogger.LogError(e);
		}
		mapApps.remove(descriptor.getAppName(), descriptor);
	}

	public static synchronized void deleteAll(Context context) {
		for (AppDescriptor descriptor : getAll())
			delete(context, descriptor);
		RplService.clearAllInstances();
	}

	/**
	 * True when license.ini in the folder changed since this descriptor read it.
	 */
	public boolean isNewVersionAvailable(File fAppFolder) {
		File fNewLicense = new File(fAppFolder, LICENSE_FILE);
		if (!fNewLicense.isFile())
			return false;
		return !fNewLicense.getAbsolutePath().equals(fLicense.getAbsolutePath())
				|| fNewLicense.lastModified() != nLicenseLastModified
				|| fNewLicense.length() != nLicenseLength;
	}

	/* ---- Session ---- */

	/**
	 * Sends the logon command: the license number and the logon key with the time stamp, AES
	 * encrypted with the key derived from PassPhrase and Salt (PBKDF2) and ISV as IV. The session
	 * id comes back in the answer's header.
	 */
	@Override
	public synchronized boolean doLogon() throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException,
			BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException, IOException {
		RplService.initSid(this);

		if (sReplicaAddress.length == 0) {
			RplLogger.LogError(" *** RPL: Logon not possible, no server address in license.ini");
			return false;
		}

		String sTs = RplService.getTs();
		RplCommand cmd = new RplCommand();
		cmd.setCommand(RPLC_LOGON);
		cmd.setParam("lic", sLicense);
		cmd.setParam("app", sAppName);
		cmd.setParam("ts", sTs);
		cmd.setBinParam("key", encryptLogonToken(sLogonKey + "|" + sTs));
		cmd.setSID(null);

		RplCommand retCmd = transferData(cmd.prepareBuffer(this));
		if (retCmd == null) {
			RplLogger.LogError(" *** RPL: Logon failed, no answer from server");
			return false;
		}
		if (retCmd.getRetStatus() != 0) {
			RplLogger.LogError(" *** RPL: Logon failed: " + retCmd.getStringResult(), retCmd);
			return false;
		}

		byte[] sid = retCmd.getSID();
		System.arraycopy(sid, 0, bySessionId, 0, bySessionId.length);
		if (getLogLevel() > 0)
			RplLogger.LogDebug(" *** RPL: Logon OK for application " + sAppName);
		return isValidSid();
	}

	private byte[] encryptLogonToken(String sToken) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getLogonSecretKey(), new IvParameterSpec(byIsv));
		return cipher.doFinal(sToken.getBytes(StandardCharsets.UTF_8));
	}

	private synchronized SecretKey getLogonSecretKey() throws NoSuchAlgorithmException, InvalidKeyException {
		if (cachedKey == null) {
			try {
				SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
				byte[] byKey = factory.generateSecret(new PBEKeySpec(sPassPhrase.toCharArray(), bySalt, KEY_ITERATIONS, KEY_LENGTH_BITS)).getEncoded();
				cachedKey = new SecretKeySpec(byKey, "AES");
			} catch (InvalidKeySpecException e) {
				throw new InvalidKeyException(e);
			}
		}
		return cachedKey;
	}

	/**
	 * Drops the derived logon key, so the next logon derives it again from license.ini values.
	 */
	public synchronized void cleanCachedKeys() {
		cachedKey = null;
	}

	/**
	 * The live session id; RplService clears it in place on logoff.
	 */
	public byte[] getSessionId() {
		return bySessionId;
	}

	public boolean isValidSid() {
		for (byte b : bySessionId) {
			if (b != 0)
				return true;
		}
		return false;
	}

	/**
	 * Sends a prepared command through the transport chosen in license.ini. The transports are
	 * shared by all applications, so one application uses a transport at a time.
	 */
	public RplCommand transferData(byte[] data) {
		DataTransport transport;
		switch (transportMode) {
			case RestJson:
				transport = RestJsonTransport.getInstance();
				break;
			case WebSocket:
				if (bLegacyWebSocket)
					transport = WebSocketTransport.getInstance();
				else
					transport = WebSocketTransportV2.getInstance();
				break;
			case Tcp:
			default:
				transport = TcpTransport.getInstance();
				break;
		}

		synchronized (transport) {
			transport.setAppDescriptor(this);
			return transport.transferData(data);
		}
	}

	public int getUrlIndex() {
		return nUrlIndex;
	}

	public void setUrlIndex(int nUrlIndex) {
		this.nUrlIndex = nUrlIndex;
	}

	/* ---- Processed operation ids ---- */

	/**
	 * Ids of the operations applied lately, oldest first, so an operation received twice is
	 * applied once.
	 */
	public LinkedHashSet<String> getOperids() {
		return lstOperIds;
	}

	private LinkedHashSet<String> readOperIds() {
		LinkedHashSet<String> lstIds = new LinkedHashSet<>();
		File fIds = new File(fAppFolder, OPERIDS_FILE);
		if (!fIds.isFile())
			return lstIds;

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fIds), StandardCharsets.UTF_8));
			String sLine;
			while ((sLine = reader.readLine()) != null) {
				if (!TextUtils.isEmpty(sLine))
					lstIds.add(sLine);
			}
		} catch (IOException e) {
			RplLogger.LogError(e);
		} finally {
			Utils.closeSafely(reader);
		}
		return lstIds;
	}

	public void writeOperIds() throws IOException {
		LinkedHashSet<String> lstIds = lstOperIds;
		if (lstIds == null)
			return;

		File fIds = new File(fAppFolder, OPERIDS_FILE);
		File fTemp = new File(fAppFolder, OPERIDS_FILE + ".tmp");
		Writer writer = new OutputStreamWriter(new FileOutputStream(fTemp), StandardCharsets.UTF_8);
		try {
			synchronized (lstIds) {
				for (String sId : lstIds) {
					writer.write(sId);
					writer.write('\n');
				}
			}
		} finally {
			writer.close();
		}
		if (!fTemp.renameTo(fIds)) {
			Utils.copyFile(fTemp, fIds);
			if (!fTemp.delete())
				RplLogger.LogError("Cannot delete " + fTemp.getAbsolutePath());
		}
	}

	public int getMaxCacheOpers() {
		return nMaxCacheOpers;
	}

	/* ---- Settings ---- */

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getAppName() {
		return sAppName;
	}

	@Override
	public File getFiles() {
		return new File(fAppFolder, "files");
	}

	@Override
	public String getFilesPath() {
		return getFiles().getAbsolutePath();
	}

	@Override
	public String getDatabase() {
		return sConnString;
	}

	/**
	 * Absolute path of the application's local database.
	 */
	public String getConnString() {
		return sConnString;
	}

	@Override
	public TransportMode getTransportMode() {
		return transportMode;
	}

	@Override
	public String[] getReplicaAddress() {
		return sReplicaAddress;
	}

	@Override
	public String getReplicaLicense() {
		return sLicense;
	}

	/**
	 * Milliseconds between replica cycles.
	 */
	@Override
	public int getReplicaFrequency() {
		return nReplicaFrequency;
	}

	@Override
	public int getReplicaPort() {
		return nReplicaPort;
	}

	/**
	 * Seconds.
	 */
	@Override
	public int getTimeout() {
		return nTimeout;
	}

	public int getLogLevel() {
		return nLogLevel;
	}

	public String getCharset() {
		return sCharset;
	}

	/**
	 * Operations sent in one batch.
	 */
	public int getBatch() {
		return nBatch;
	}

	public boolean getSupportBatch() {
		return bSupportBatch;
	}

	public boolean isDoSyncReplicaIn() {
		return bDoSyncReplicaIn;
	}

	public boolean getSendWarning() {
		return bSendWarning;
	}

	public boolean isReplicaOkDisabled() {
		return bReplicaOkDisabled;
	}

	public boolean isKeepSession() {
		return bKeepSession;
	}

	public boolean isSaveBattery() {
		return bSaveBattery;
	}

	public boolean isSkipFileReplicaOnFailure() {
		return bSkipFileReplicaOnFailure;
	}

	public boolean isDisableReplicaFilesIn() {
		return bDisableReplicaFilesIn;
	}

	public boolean isDisableReplicaFilesOut() {
		return bDisableReplicaFilesOut;
	}

	public boolean isBlackberryBesCompatMode() {
		return bBlackberryBesCompatMode;
	}

	/**
	 * Bytes per file block; 0 or less lets RplUtils pick one from the network quality.
	 */
	public int getPacketSize() {
		return nPacketSize;
	}

	public ReplicatorFilesPriority getReplicatorFilesPriority() {
		return replicatorFilesPriority;
	}

	public ReplicaRestrictions getRestrictions() {
		return restrictions;
	}

	public RemoteBrokerParams getRemoteBrokerParams() {
		return remoteBrokerParams;
	}

	public String getFileDownloadUrl() {
		return sFileDownloadUrl;
	}

	public Uri getFileDownloadUri() {
		return TextUtils.isEmpty(sFileDownloadUrl) ? null : Uri.parse(sFileDownloadUrl);
	}

	@Override
	public String toString() {
		return "AppDescriptor " + sAppName + " (" + fAppFolder.getAbsolutePath() + ")";
	}
}
