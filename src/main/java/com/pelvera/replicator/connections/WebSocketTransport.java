/*
 * Sends replication command payloads to a broker over a WebSocket opened through AsyncHttpClient,
 * and turns each JSON reply into an RplCommand. transferData tries each replica address in turn,
 * and sendDataByUrl connects whenever no socket is open. sendRplCommand registers a callback under
 * the message's transaction id, waits for the connect callback to store the socket, sends, and
 * polls for the reply. Text frames are routed back to callbacks by their "transacid" field, while
 * connect failures, restarts and some closes fail every pending callback. The socket, callback map
 * and flags are shared between the library's callbacks and the blocked sending thread.
 */
package com.pelvera.replicator.connections;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.norsarix.ByteBufferList;
import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.norsarix.interfaces.CompletedCallback;
import com.norsarix.interfaces.DataCallback;
import com.norsarix.interfaces.DataEmitter;
import com.norsarix.interfaces.WebSocket;
import com.norsarix.interfaces.WebSocketConnectCallback;
import com.norsarix.interfaces.WebSocketStringCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplLogger;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.interfaces.DataTransport;
import com.pelvera.replicator.messages.BaseMessage;
import com.pelvera.replicator.messages.SendRplMessage;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;

public class WebSocketTransport implements DataTransport, WebSocketConnectCallback, WebSocketStringCallback, DataCallback, CompletedCallback {
	/**
	 * Pending requests keyed by transaction id; an entry is removed before its callback runs, so
	 * each fires at most once, and doWebSocket empties the map without calling any.
	 */
	private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<String, MessageConnectCallback>();
	private static WebSocketTransport instance;
	private final AsyncHttpClient asyncHttpClient;
	private WebSocket ws;
	private AppDescriptor appDescriptor;
	private Context context;
	private boolean bIsConnected;
	private boolean bIsConnecting;
	
	@Override
	public void setAppDescriptor(AppDescriptor appDescriptor) {
		this.appDescriptor = appDescriptor;
		this.context = appDescriptor.getContext();
	}

	public WebSocketTransport() {
		super();
		
		this.asyncHttpClient = AsyncHttpClient.getDefaultInstance();
	}
	
	public static WebSocketTransport getInstance() {
		if (instance == null) {
			instance = new WebSocketTransport();
		}
		
		return instance;
	}
	
	private boolean checkWebSocketIdle() {
		return (this.ws != null) && this.ws.isOpen();
	}
	
	private static Uri createUri(Uri uri) {
		String protocol = uri.getScheme();
		
		if (protocol == null) {
			throw new IllegalArgumentException("Cannot obtain scheme from URI");
		}
		
		return (! protocol.startsWith("ws")) ? uri : Uri.parse(uri.toString().replaceFirst("ws", "http"));
	}
	
	/**
	 * Returns null only when an exception escapes, such as the connect timeout, which makes
	 * transferData try the next address; an open socket is reused whatever URL it was opened with.
	 */
	private RplCommand sendDataByUrl(String url, byte[] data) {
		try {
			if (! checkWebSocketIdle()) {
				this.ws = null;
				Uri uri = Uri.parse(url);
				// Must remove ws protocol and replace with http:
				start(createUri(uri));
			}
			
			return sendRplCommand(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
	}
	
	/**
	 * Hands every pending callback {"result":false,"error":reason}; a throwing callback is printed
	 * and the rest still run.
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
	 * broker URL in "url". The {"result":true} returned only means the frame went to the socket;
	 * the answer arrives later through onStringAvailable.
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

	private void start(Uri uri) {
		// A live or pending connection is stopped first, failing its requests, and a 200 ms pause
		// comes before the new connect.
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
	
	@Override
	public void stop() {
		try {
			// Closes only an open or paused socket, then always clears the socket and both flags;
			// exceptions are swallowed, so transferData's finally block never throws from here.
			if ((this.ws != null) && (this.ws.isOpen() || this.ws.isPaused())) {
				this.ws.close();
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
	 * Connect result: a failure fails pending requests with the exception message; success stores
	 * the socket, which ends sendRplCommand's wait, and routes its text, binary and close events
	 * here.
	 */
	@Override
	public void onCompleted(Exception e, WebSocket ws) {
		if (e != null) {
			e.printStackTrace();
			cleanAllCallbacks(e.getMessage());
			this.bIsConnected = false;
			this.bIsConnecting = false;
			return;
		}
		
		this.ws = ws;
		this.ws.setStringCallback(this);
		this.ws.setDataCallback(this);
		this.ws.setClosedCallback(this);
		this.bIsConnected = true;
		this.bIsConnecting = false;
	}

	/**
	 * Frames that are not JSON, lack "transacid" or carry an unknown id are dropped.
	 */
	@Override
	public void onStringAvailable(String message) {
		try {
			final JSONObject messageJson = new JSONObject(message);
			final String transacid = JsonUtils.SafeGetString(messageJson, "transacid", null);
			
			if (! TextUtils.isEmpty(transacid)) {
				final MessageConnectCallback mcc = this.mapCallbacks.remove(transacid);
				if (mcc != null) {
					mcc.onMessage(messageJson);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
		if (byteBufferList != null) {
			byteBufferList.recycle();
		}
	}
	
	/**
	 * Pending requests are failed only when the close carries an exception with a message; the
	 * socket is always cleared so the next send reconnects.
	 */
	@Override
	public void onCompleted(Exception e) {
		if ((e != null) && (e.getMessage() != null)) {
			cleanAllCallbacks("WS:RplCommand. " + e.getMessage());
		}
		this.bIsConnected = false;
		this.bIsConnecting = false;
		this.ws = null;
	}
	
	/**
	 * Nulling the socket makes sendRplCommand wait for the new one; the AppDescriptor timeout is
	 * multiplied by 1000 for the GET, so 30 becomes 30000.
	 */
	private void doWebSocket(Uri uri) {
		this.mapCallbacks.clear();
		this.bIsConnected = false;
		this.bIsConnecting = true;
		this.ws = null;
		final AsyncHttpGet get = new AsyncHttpGet(uri);
		get.setTimeout(this.appDescriptor.getTimeout() * 1000);

		this.asyncHttpClient.websocket(get, null, this);
	}
	
	private JSONObject sendRplCommand(SendRplMessage msg) throws InterruptedException, JSONException {
    	final int iTimeout = this.appDescriptor.getTimeout();
    	final ArrayList<JSONObject> list = new ArrayList<JSONObject>(1);
    	list.add(0, null);
    	// Registered before the send, so a fast reply still finds its callback.
    	this.mapCallbacks.put(msg.getTransacid(), new MessageConnectCallback(list));

    	// There are iTimeout * 5 polls of 100 ms each. A timeout of 30 gives 150 polls, about 15
    	// s. A timeout of 0 or less always ends in the connection error, which is thrown so that
    	// transferData moves on to the next replica address.
    	int maxRetryConnect = iTimeout * 5;
    	int curRetryConnect = 0;

    	while ((this.ws == null) && (curRetryConnect++ < maxRetryConnect)) {
    		Thread.sleep(100);
    	}
    	if (curRetryConnect < maxRetryConnect) {
    		final JSONObject respMessage = safeSend(msg); 
	    	// A send that fails at once is returned without waiting; otherwise slot 0 is polled up
	    	// to iTimeout * 5 times at 100 ms.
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
    	throw new IllegalStateException("WS:Processor. Error conecting. Max retry connection.");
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
	 * Returns the first RplCommand built, even one carrying an error result; stop always runs, and
	 * null means no address produced a command.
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
     * A reply with result true and "data" is Base64-decoded into the command; decode or parse
     * failures become result 220, but the connect timeout propagates to sendDataByUrl.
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



	@Override
	public boolean downloadFileWithBroker(File file) {
		// Not implemented
		return false;
	}	
}
