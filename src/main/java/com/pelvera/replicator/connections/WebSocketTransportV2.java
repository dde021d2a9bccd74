/*
 * Sends replication commands and file download requests to a broker over a Java-WebSocket client
 * and converts the JSON replies. transferData walks the replica addresses and
 * downloadFileWithBroker uses the configured download URL; both open a new client through start
 * and doWebSocket when the current one is closed. Each request registers a callback under its
 * transaction id, waits for the client to open, sends a frame with broker routing fields added,
 * then polls a one-element list for the reply. The client's onMessage delivers replies by
 * "transacid" and onClose fails whatever is still pending, so the socket, callback map and flags
 * are shared between those callbacks and the blocked sending thread.
 */
package com.pelvera.replicator.connections;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.messages.BaseMessage;
import com.pelvera.replicator.messages.DownloadRplFileMessage;
import com.pelvera.replicator.messages.SendRplMessage;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;

public class WebSocketTransportV2 implements DataTransport {
	/**
	 * Pending requests keyed by transaction id; removal before each callback runs means it fires
	 * at most once, and doWebSocket empties the map without calling any.
	 */
	private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<String, MessageConnectCallback>();
	private static WebSocketTransportV2 instance;
	private WebSocketClient ws;
	private AppDescriptor appDescriptor;
	private Context context;
	private boolean bIsConnected;
	private boolean bIsConnecting;
	
	@Override
	public void setAppDescriptor(AppDescriptor appDescriptor) {
		this.appDescriptor = appDescriptor;
		this.context = appDescriptor.getContext();
	}
	
	public static WebSocketTransportV2 getInstance() {
		if (instance == null) {
			instance = new WebSocketTransportV2();
		}
		
		return instance;
	}
	
	/**
	 * A missing client counts as closed, so callers create one in that case.
	 */
	private boolean isWebSocketClosed() {
		if (this.ws == null) {
			return true;
		}
		
		return ! this.ws.isOpen();
	}
	
	/**
	 * Returns null only when an exception escapes, such as the connect timeout, which makes
	 * transferData try the next address. The URL is used as given, and an open socket is reused
	 * whatever address it was opened with.
	 */
	private RplCommand sendDataByUrl(String url, byte[] data) {
		try {
			if (isWebSocketClosed()) {
				this.ws = null;
				start(URI.create(url));
			}
			
			return sendRplCommand(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
	}
	
	/**
	 * Each entry is removed before its callback gets {"result":false,"error":reason}; a throwing
	 * callback is printed and the rest still run.
	 */
	private void cleanAllCallbacks(String reason) {
		if (this.mapCallbacks.size() == 0) {
			return;
		}
		
		final JSONObject obj = new JSONObject();
		
		JsonUtils.SafePutBoolean(obj, "result", false);
		JsonUtils.SafePutString(obj, "error", reason);
		
		for (String key : this.mapCallbacks.keySet()) {
			try {
				final MessageConnectCallback mcc = this.mapCallbacks.remove(key);
				if (mcc != null) {
					mcc.onMessage(obj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private JSONObject safeSend(BaseMessage msg) {
		if (msg == null) {
			return DataTransport.createError("Data to send is null.");
		}
		
		if (this.ws == null) {
			return DataTransport.createError("Data to send is null.");
		}
		
		return safeSend(msg.toJsonObject());
	}

	/**
	 * When broker params exist, a non-empty mapped address sets "mapped" true and replaces the
	 * broker URL in "url". The {"result":true} returned only means the frame went to the client;
	 * the broker's answer arrives through onMessage.
	 */
	private JSONObject safeSend(JSONObject obj) {
		if (obj == null) {
			return DataTransport.createError("Data to send is null.");
		}

		try {
			final RemoteBrokerParams params = appDescriptor.getRemoteBrokerParams();
			if (params != null) {
				final String remoteMapped = params.getRemoteMapped(); 
				
				obj.put("mapped", ! TextUtils.isEmpty(remoteMapped));
				if (! TextUtils.isEmpty(remoteMapped)) {
					obj.put("url", remoteMapped);
				} else {
					obj.put("url", params.getUrl());
				}
				
				obj.put("protocol", params.getProtocol());
				obj.put("tkey", params.getRemoteKey());	
			}
			
			send(obj.toString());
			
			return ok();
		} catch (Exception e) {
			e.printStackTrace();
			return DataTransport.createError(e);		
		}
	}

	private void send(String msg) {
		this.ws.send(msg);
	}

	private void start(URI uri) {
		// A live or pending connection is stopped first, failing its requests, and a 200 ms pause
		// precedes the new connect.
		if (isConnected() || isConnecting()) {
			cleanAllCallbacks("WS: Restarting.");
			stop();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		doWebSocket(uri);
	}	
	
	
	@Override
	public void start() {
		// Do nothing
	}
	
	/**
	 * Closes an open or connecting client and waits up to 300 polls of 100 ms, about 30 s, for it
	 * to report closed; the socket and flags are then always cleared and exceptions swallowed.
	 */
	@Override
	public void stop() {
		try {
			if (this.ws != null) {
				if (this.ws.isOpen() || this.ws.isConnecting()) {
					this.ws.close();
				}
				
				int iTimeRetry = 0;

				while (! this.ws.isClosed() && (iTimeRetry++ < 300)) {
					Thread.sleep(100);
				}
			}
			
			this.ws = null;
			this.bIsConnected = false;
			this.bIsConnecting = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isConnected() {
		return this.bIsConnected; 
	}
	
	private boolean isConnecting() {
		return this.bIsConnecting;
	}
	
	/**
	 * connect() returns without waiting for the handshake, which is why senders poll isOpen
	 * afterwards; the pending map is emptied without notifying anyone.
	 */
	private void doWebSocket(URI uri) {
		this.mapCallbacks.clear();
		this.bIsConnected = false;
		this.bIsConnecting = true;
		
		this.ws = new WebSocketClient(uri) {
			@Override
            public void onOpen(ServerHandshake serverHandshake) {
				bIsConnected = true;
				bIsConnecting = true;
                RplLogger.LogDebug(" *** RPL: Socket open");
            }

            // Frames that are not JSON, lack "transacid" or carry an unknown id are dropped.
            @Override
            public void onMessage(String message) {
                try {
			        final JSONObject messageJson = new JSONObject(message);
			        final String transacid = JsonUtils.SafeGetString(messageJson, "transacid", "");
			        
			        if (! TextUtils.isEmpty(transacid)) {
			        	final MessageConnectCallback mcc = mapCallbacks.remove(transacid);
			        	if (mcc != null) {
			        		mcc.onMessage(messageJson);
			        	}
			        }
                } catch(Exception e) {
                	e.printStackTrace();
                }
            }

            // Any close, local or remote, fails every pending request; the flags are left
            // unchanged here.
            @Override
            public void onClose(int code, String reason, boolean remote) {
            	cleanAllCallbacks("WS: Closed.");
                RplLogger.LogDebug(" *** RPL: Socket closed");
            }

            // Resets both flags so the next start skips its stop step; pending requests are left
            // untouched.
            @Override
            public void onError(Exception e) {
            	RplLogger.LogError(e);
            	bIsConnected = false;
            	bIsConnecting = false;
            }
        };
        
        // Sets the library's lost-connection check interval to 30 seconds.
        this.ws.setConnectionLostTimeout(30);
        this.ws.connect();
	}
	
	/**
	 * A reply with result true and "data" is Base64-decoded into the command; anything else goes
	 * through addErrorToCmd, decode or parse failures become result 220, and the connect timeout
	 * propagates to sendDataByUrl.
	 */
	private RplCommand sendRplCommand(byte[] data) throws Exception {
    	final RplCommand cmd = new RplCommand();
        final JSONObject respMessage = sendRplCommand(new SendRplMessage(this.context, "rplcommand", data));

        if (respMessage == null) {
        	cmd.setResult(251, "WS:RplCommand: Result null.");
        	return cmd;
        }
        
        try {
	        if (respMessage.has("result") && respMessage.getBoolean("result") && respMessage.has("data")) {
            	cmd.readReturnCmd(Base64.decode(respMessage.getString("data")), true, this.appDescriptor);
	        } else {
	            addErrorToCmd(cmd, respMessage);
	        }
        } catch(Exception e) {
        	e.printStackTrace();
        	cmd.setResult(220, "WS:RplCommand: " + Utils.getThrowableMessage(e));
        }

        return cmd;
    }

	private JSONObject sendRplCommand(SendRplMessage msg) throws InterruptedException, JSONException {
    	final int iTimeout = this.appDescriptor.getTimeout();
    	// One-element reply slot given to the callback; registering before the send lets a fast
    	// reply still find it.
    	final ArrayList<JSONObject> list = new ArrayList<JSONObject>(1);
    	list.add(0, null);
    	this.mapCallbacks.put(msg.getTransacid(), new MessageConnectCallback(list));

    	// There are iTimeout * 5 polls of 100 ms each; a timeout of 30 allows about 15 s. A socket
    	// that is closed or closing after the wait also fails. A timeout of 0 or less always
    	// fails. The failure is thrown so that transferData moves on to the next replica address.
    	int maxRetryConnect = iTimeout * 5;
    	int curRetryConnect = 0;

    	while (! this.ws.isOpen() && (curRetryConnect++ < maxRetryConnect)) {
    		Thread.sleep(100);
    	}
    	if ((curRetryConnect >= maxRetryConnect) || this.ws.isClosed() || this.ws.isClosing()) {
    		throw new IllegalStateException("WS:Processor. Error conecting. Max retry connection.");
    	}

		// A send that fails at once is returned without waiting; otherwise slot 0 is polled up to
		// iTimeout * 5 times at 100 ms before a failure object is returned.
		final JSONObject respMessage = safeSend(msg); 
    	if (respMessage.has("result") && (! respMessage.getBoolean("result"))) {
        	return respMessage;
        }		
    	
    	int maxRetry = iTimeout * 5;
    	int curRetry = 0;
    	while (curRetry++ < maxRetry) {
    		if (list.get(0) != null) {
        		return list.get(0);
        	}
        	
    		Thread.sleep(100);
    	}
    	
    	return DataTransport.createError("WS:Processor. Error waiting result. Max retry await.");
    }

    private JSONObject ok() {
        final JSONObject jsonObj = new JSONObject();

        JsonUtils.SafePutBoolean(jsonObj, "result", true);

        return jsonObj;
    }
	
	/**
	 * null gives 251; {"result":false,"error":"x"} gives 251 with "WS:RplCommand. x"; anything
	 * else, such as {"result":true} without "data", gives 220 with the whole JSON text.
	 */
	private void addErrorToCmd(RplCommand cmd, JSONObject json) throws JSONException {
    	if (json == null) {
    		cmd.setResult(251, "WS:RplCommand. Null result.");
    	} else if (json.has("result") && (! json.getBoolean("result"))) {
        	if (json.has("error")) {
        		cmd.setResult(251, "WS:RplCommand. " + json.getString("error"));
        	} else {
        		cmd.setResult(251, "WS:RplCommand. No Message");
        	}
        } else {
        	cmd.setResult(220, "WS:RplCommand. " + json.toString());
        }
    }
	
	/**
	 * Returns the first RplCommand built, even one carrying an error result; stop always runs, so
	 * each call ends with the client closed, and null means no address produced a command.
	 */
	@Override
	public com.pelvera.replicator.protocol.RplCommand transferData(byte[] data) {
		try {
			RplLogger.LogDebug(" *** RPL: Initiating data transfer.");
			for (String replicaAddress : this.appDescriptor.getReplicaAddress()) {
				final RplCommand cmd = sendDataByUrl(replicaAddress, data);
				if (cmd != null) {
					return cmd;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			stop();
		}
		
		return null;
	}

	/**
	 * Same routing as safeSend, but a non-empty mapped download address is the one that sets
	 * "mapped" and becomes "url", otherwise the broker URL is used.
	 */
	private JSONObject safeSendDownloadFile(JSONObject obj) {
		if (obj == null) return DataTransport.createError("Data to send is null.");

		try {
			final RemoteBrokerParams params = appDescriptor.getRemoteBrokerParams();
			if (params != null) {
				final String remoteDownloadMapped = params.getRemoteDownloadMapped();

				obj.put("mapped", ! TextUtils.isEmpty(remoteDownloadMapped));
				if (! TextUtils.isEmpty(remoteDownloadMapped)) {
					obj.put("url", remoteDownloadMapped);
				} else {
					obj.put("url", params.getUrl());
				}

				// We must send the download protocol: rpldfile
				obj.put("protocol", "rpldfile");
				obj.put("tkey", params.getRemoteKey());
			}

			send(obj.toString());

			return ok();
		} catch (Exception e) {
			e.printStackTrace();
			return DataTransport.createError(e);
		}
	}

	/**
	 * Builds {"error":{"errorCode":251,"errorMsg":...}} with the same message choice as
	 * addErrorToCmd, but 251 in every branch; {"result":true} yields errorMsg "WS:RplCommand.
	 * {"result":true}".
	 */
	private JSONObject getErrorJson(JSONObject json) throws JSONException {
		final JSONObject objReturn = new JSONObject();
		final JSONObject objError = new JSONObject();

		objError.put("errorCode", 251);
		if (json.has("result") && (!json.getBoolean("result"))) {
			if (json.has("error")) {
				objError.put("errorMsg", "WS:RplCommand. " + json.getString("error"));
			} else {
				objError.put("errorMsg", "WS:RplCommand. No message");
			}
		} else {
			objError.put("errorMsg", "WS:RplCommand. " + json.toString());
		}

		objReturn.put("error", objError);

		return objReturn;
	}

	// Sends a file download request over the socket and waits for the broker's reply
	private JSONObject downloadRplFile(DownloadRplFileMessage msg, int timeout) throws InterruptedException, JSONException {
		// Unlike sendRplCommand, a connect timeout comes back as an error object rather than an
		// exception, and a client that is closing is not checked. With timeout 30 each wait allows
		// 150 polls of 100 ms, about 15 s.
		final ArrayList<JSONObject> list = new ArrayList<JSONObject>(1);
		list.add(0, null);
		this.mapCallbacks.put(msg.getTransacid(), new MessageConnectCallback(list));

		int maxRetryConnect = timeout * 5;
		int curRetryConnect = 0;

		while (isWebSocketClosed() && (curRetryConnect++ < maxRetryConnect)) {
			Thread.sleep(100);
		}
		if (curRetryConnect >= maxRetryConnect) {
			return DataTransport.createError("WS:Processor. Timeout connecting");
		}

		final JSONObject respMessage = safeSendDownloadFile(msg.toJsonObject());
		if (respMessage.has("result") && (!respMessage.getBoolean("result"))) {
			return respMessage;
		}

		int maxRetry = timeout * 5;
		int curRetry = 0;
		while (curRetry++ < maxRetry) {
			final JSONObject jsonResult = list.get(0);
			if (jsonResult != null) {
				return jsonResult;
			}

			Thread.sleep(100);
		}

		return DataTransport.createError("WS:Processor. Timeout downloading file");
	}

	/**
	 * Returns true only when the reply's "data" yields bytes and they are written to the file,
	 * replacing its contents; every failure is logged and returns false. Unlike transferData, the
	 * client stays open afterwards.
	 */
	@Override
	public boolean downloadFileWithBroker(File file) {
		boolean isDownloaded = false;

		try {
			final String urlToDownload = appDescriptor.getFileDownloadUrl();

			if (TextUtils.isEmpty(urlToDownload)) {
				RplLogger.LogError(" *** RPLFILE ERROR: No file download url set");
				return false;
			}

			// An already open client is reused even if it was opened for a replica address rather
			// than the download URL.
			if (isWebSocketClosed()) {
				this.ws = null;
				start(URI.create(urlToDownload));
			}

			final String filename = file.getName();
			final byte[] filenameBytes;

			// StandardCharsets needs API 19; both branches give the file name's UTF-8 bytes, which
			// form the request payload.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				filenameBytes = filename.getBytes(StandardCharsets.UTF_8);
			} else {
				filenameBytes = filename.getBytes(Charset.forName("UTF-8"));
			}

			final JSONObject json = downloadRplFile(new DownloadRplFileMessage(context, "downloadFile", filenameBytes, null, null), appDescriptor.getTimeout());
			final byte[] fileData = JsonUtils.SafeGetByteArray(json, "data");
			if (fileData != null) {
				final FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(fileData);
				} finally {
					Utils.closeSafely(fos);
				}

				isDownloaded = true;
			} else {
				// Without data, the reason is read from "error", or from "err" when that is empty,
				// and only logged.
				String errorMessage = JsonUtils.SafeGetString(json, "error", null);
				if (TextUtils.isEmpty(errorMessage)) {
					errorMessage = JsonUtils.SafeGetString(json, "err", null);
				}

				if (! TextUtils.isEmpty(errorMessage)) {
					RplLogger.LogError(" *** RPLFILE ERROR: Remote broker responded: " + errorMessage);
				} else {
					RplLogger.LogError(" *** RPLFILE ERROR: Unknown error returned by remote broker");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			RplLogger.LogError(" *** RPLFILE ERROR: Internal error : " + Utils.getThrowableMessage(e));
		}

		return isDownloaded;
	}
}
