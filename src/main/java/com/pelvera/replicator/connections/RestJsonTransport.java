/*
 * Sends replication command bytes and downloads files as JSON bodies posted over HTTP through the
 * shared AsyncHttpClient. transferData tries each configured replica URL in turn. For each one,
 * start(Uri) stores the URI and clears pending callbacks, and SendRplCommand registers a
 * MessageConnectCallback under the message's transaction id, posts it and polls a list until
 * RestJsonObjectCallback fills it or the timeout passes. Each completed HTTP response is routed by
 * its "transacid" to the matching callback, and a failed request fails every pending one.
 * downloadFileWithBroker instead blocks on each request's Future, appending fixed-size chunks to a
 * cache file until the broker reports eof. setAppDescriptor must run first, because the context,
 * URLs, timeout and broker parameters all come from the descriptor.
 */
package com.pelvera.replicator.connections;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpPost;
import com.norsarix.http.body.JSONObjectBody;
import com.norsarix.interfaces.AsyncHttpResponse;
import com.norsarix.interfaces.Future;
import com.norsarix.interfaces.JSONObjectCallback;
import com.pelvera.android.utils.ExceptionUtils;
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
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.Base64;
import xone.utils.JsonUtils;

public class RestJsonTransport implements DataTransport
{
	private Context context;
	private AppDescriptor appDescriptor;
	private final AsyncHttpClient asyncHttpClient;
	private Uri uri;
	/**
	 * Pending replies keyed by transaction id. The posting thread writes this map and the HTTP
	 * completion callback reads and removes from it, which is why it is a concurrent map.
	 */
	private final ConcurrentHashMap<String, MessageConnectCallback> mapCallbacks = new ConcurrentHashMap<String, MessageConnectCallback>();
	private static RestJsonTransport instance;

	/**
	 * Lazily creates one shared instance on first call. The public constructor still allows
	 * separate instances.
	 */
	public static RestJsonTransport getInstance()
	{
		if(instance==null)
			instance = new RestJsonTransport();

		return instance;
	}

	private Context getContext()
	{
		return context;
	}

	@Override
	public void setAppDescriptor(AppDescriptor appDescriptor)
	{
		this.appDescriptor=appDescriptor;
		context = appDescriptor.getContext();
	}

	/**
	 * The next URL is tried only when sending throws. SendRplCommand returns an RplCommand
	 * carrying a result code even for error replies, so a host that answers with an error ends the
	 * loop. A null address array throws at length and reaches the outer catch, which returns null.
	 */
	@Override
	public RplCommand transferData(byte[] buffer) 
	{
		try
		{
			RplLogger.LogDebug(" *** RPL: Initiating data transfer.");

			String[] url = appDescriptor.getReplicaAddress();

			if(url.length > 0){
				for(String strUrl : url) {
					if(TextUtils.isEmpty(strUrl)){
						RplLogger.LogError(" *** RPL: Error in transferData(), empty URL received. Retrying with next URL, if there is any.");
						continue;
					}

					RplLogger.LogDebug(" *** RPL: Transferring data to host " + strUrl);

					try {
						start(Uri.parse(strUrl));
						return SendRplCommand(buffer);
					} catch (Exception e) {
						RplLogger.LogError(" *** RPL: Error in transferData(), an exception was thrown. Retrying with next URL, if there is any.");
						e.printStackTrace();
					}
				}
			} else {
				RplLogger.LogError(" *** RPL: Error in transferData(), no replica URLs were configured. Returning null.");
				return null;
			}

			RplLogger.LogError(" *** RPL: Error in transferData(), cannot send data through any of the configured hosts. Returning null.");
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			stop();
		}
	}

	@Override
	public boolean downloadFileWithBroker(File file)
	{
		// Holds the instance lock so only one download at a time writes through this instance.
		// transferData does not take this lock.
		synchronized (this) {
			try {
				Uri uri = appDescriptor.getFileDownloadUri();
				if(uri != null) {
					boolean eof;
					// The temp file is named after the target's name alone, so two targets with
					// the same name share one temp file.
					File tempFolder = new File(getContext().getCacheDir(), "temp_broker_files");
					if (!tempFolder.exists() && !tempFolder.mkdirs())
						throw new IOException("Cannot create temp broker files directory");

					final File destTempFile = new File(tempFolder, file.getName());

					// Append mode is what makes resuming work. FileOutputStream is unbuffered, so
					// the length read at the top of each pass already includes the chunk written
					// on the previous pass.
					FileOutputStream fos = new FileOutputStream(destTempFile, true);
					try {
						do {
							// Resume from whatever is already in the temporary file
							long nOffsetToDownload = getFileLength(destTempFile);
							// Each request asks for 1 MiB. For example, with 2,621,440 bytes
							// already in the temp file, the next request starts at offset
							// 2,621,440.
							long blockSize = 1024 * 1024;

							JSONObject responseJson = getNextPart(uri, destTempFile, nOffsetToDownload, blockSize);
							if (hasErrors(responseJson)) {
								RplLogger.LogError(" *** RPLFILE: Error downloading file part at offset " + nOffsetToDownload);
								// The finally block still closes the stream, and the partial temp
								// file stays in place, so a later call resumes from its length.
								return false;
							}

							byte[] data = JsonUtils.SafeGetByteArray(responseJson, "data");
							// A reply with no data and no eof writes nothing, so the next pass
							// requests the same offset again.
							if (data != null) {
								fos.write(data);
							}

							eof = JsonUtils.SafeGetBoolean(responseJson, "eof", false);
							if (eof) {
								RplLogger.LogVerbose(" *** RPLFILE: End of file reached");
							}

						} while (!eof);
					} finally {
						Utils.closeSafely(fos);
					}

					// renameTo fails when source and target sit on different file systems, for
					// example the cache directory and external storage, so the file is copied
					// instead.
					if(!destTempFile.renameTo(file)) {
						RplLogger.LogVerbose(" *** RPLFILE: Copying temporary file to target destination folder");
						Utils.copyFile(destTempFile, file);
						if(!destTempFile.delete())
							RplLogger.LogError("File " + destTempFile.getName() + " was copied successfully but source temporary broker file could not be deleted");
					} else {
						RplLogger.LogVerbose(" *** RPLFILE: Temporary file renaming OK");
					}

					return true;
				} else {
					RplLogger.LogError(" *** RPLFILE ERROR: No file download url set");
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				RplLogger.LogError(" *** RPLFILE ERROR: An exception has been thrown: " + Utils.getThrowableMessage(e));
			}
		}
		return false;
	}

	/**
	 * Only an explicit "result" of true counts as success, so a reply without that key is an
	 * error. The message is read from "error" and, if that is empty, from "err".
	 */
	private static boolean hasErrors(JSONObject response){
		if(JsonUtils.SafeGetBoolean(response, "result", false))
			return false; //No Errors

		String error = JsonUtils.SafeGetString(response, "error", null);
		if(TextUtils.isEmpty(error))
			error = JsonUtils.SafeGetString(response, "err", null);

		if(!TextUtils.isEmpty(error))
			RplLogger.LogError(" *** RPLFILE ERROR: Remote broker responded: " + error);
		else
			RplLogger.LogError(" *** RPLFILE ERROR: Unknown error returned by remote broker");

		return true;
	}

	/**
	 * Blocks for up to the descriptor's timeout in seconds. A failed request is unwrapped to its
	 * cause and a timeout gets its own text; both become error objects through
	 * DataTransport.createError, which the caller passes to hasErrors.
	 */
	private JSONObject getNextPart(Uri uri, File destTempFile, long nOffsetToDownload, long blockSize) {
		JSONObject jsonObject;
		final String fileName = destTempFile.getName();
		byte[] fileNameBytes;
		// StandardCharsets is only available from KITKAT on Android; older versions look the
		// charset up by name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			fileNameBytes = fileName.getBytes(StandardCharsets.UTF_8);
		} else {
			fileNameBytes = fileName.getBytes(Charset.forName("UTF-8"));
		}

		RplLogger.LogVerbose(" *** RPLFILE: Rest JSON transport is downloading next file part. File: " + fileName + " Offset: " + nOffsetToDownload +" Blocksize: "+blockSize );
		Future<JSONObject> future = sendDownloadFile(uri, new DownloadRplFileMessage(getContext(), "downloadFile", fileNameBytes, nOffsetToDownload, blockSize));

		try {
			jsonObject = future.get(appDescriptor.getTimeout(), TimeUnit.SECONDS);
		} catch (ExecutionException | TimeoutException e) {
			RplLogger.LogError(" *** RPLFILE ERROR: File part download failed. File: " + fileName + " Offset: " + nOffsetToDownload +" Blocksize: "+blockSize );
			e.printStackTrace();
			if(e instanceof ExecutionException)
				jsonObject = DataTransport.createError(ExceptionUtils.unwrapExecutionException((ExecutionException)e));
			else
				jsonObject = DataTransport.createError("WS:Processor. Timeout downloading file");
		} catch (InterruptedException e) {
			throw ExceptionUtils.throwUnchecked(e);
		}
		return jsonObject;
	}

	/**
	 * Completion handler for posts made through safeSend. It links the asynchronous HTTP result
	 * back to the waiting MessageConnectCallback entries.
	 */
	static class RestJsonObjectCallback implements JSONObjectCallback
	{
		private final RestJsonTransport restJsonTransport;

		public RestJsonObjectCallback(RestJsonTransport restJsonTransport)
		{
			this.restJsonTransport=restJsonTransport;
		}

		@Override
		public void onConnect(AsyncHttpResponse asyncHttpResponse)
		{

		}

		@Override
		public void onProgress(AsyncHttpResponse asyncHttpResponse, long downloaded, long total)
		{
		}

		@Override
		public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse,JSONObject jsonObject)
		{
			// Any transport failure fails all pending callbacks, because the response carries no
			// transaction id to pick one out. A 401 is only logged as unauthorized, without a
			// stack trace.
			if(e != null)
			{
				if(asyncHttpResponse != null && asyncHttpResponse.code() == 401)
					Utils.DebugLog("XOneReplicator", "Unauthorized access");
				else
					e.printStackTrace();
				restJsonTransport.removeAllCallbacks(e);
			}
			else
			{
				try
				{
					String transacId = JsonUtils.SafeGetString(jsonObject,"transacid", "");

					if(!TextUtils.isEmpty(transacId))
					{
						// The callback is removed before it runs, so it fires at most once. A
						// reply with no id, or with an id not in the map, is dropped, and the
						// waiting poll then times out.
						MessageConnectCallback callback = restJsonTransport.removeCallback(transacId);
						if(callback!=null)
							callback.onMessage(jsonObject);
					}
				}
				catch(Exception ex)
				{
					restJsonTransport.removeAllCallbacks(ex);
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * All callbacks receive the same error object with "result" false. ConcurrentHashMap allows
	 * removal while iterating its key set, and a null from remove means another thread already
	 * took that entry.
	 */
	void removeAllCallbacks(Exception e)
	{
		if(mapCallbacks.size() == 0)
			return;

		JSONObject jsonObject = new JSONObject();
		JsonUtils.SafePutBoolean(jsonObject, "result", false);
		JsonUtils.SafePutString(jsonObject, "error", Utils.getThrowableMessage(e));

		for (String transacId : mapCallbacks.keySet())
		{
			try
			{
				MessageConnectCallback callback = mapCallbacks.remove(transacId);
				if(callback!=null)
					callback.onMessage(jsonObject);
			}
			catch (Exception ex)
			{ ex.printStackTrace(); }
		}
	}

	MessageConnectCallback removeCallback(String transacid)
	{
		return mapCallbacks.remove(transacid);
	}

	public RestJsonTransport()
	{
		asyncHttpClient=AsyncHttpClient.getDefaultInstance();
	}    
	
	private static long getFileLength(File destTempFile)
	{
		if(destTempFile != null && destTempFile.exists() && destTempFile.isFile())
			return destTempFile.length();

		return 0;
	}

	private JSONObject safeSend(BaseMessage baseMessageObject)
	{
		if(baseMessageObject == null)
			return DataTransport.createError("Data to send is null.");

		return safeSend(baseMessageObject.toJsonObject());
	}

	/**
	 * When broker parameters exist, "mapped" and "url" route the request: with a remote mapped
	 * value set, mapped is true and url is that value; otherwise mapped is false and url is the
	 * broker URL. ok() is returned once the post is queued, not when it is answered. The reply
	 * arrives through RestJsonObjectCallback, and the post goes to the uri stored by start(Uri).
	 */
	private JSONObject safeSend(JSONObject data)
	{
		if(data == null)
			return DataTransport.createError("Data to send is null.");

		try
		{
			final RemoteBrokerParams remoteBrokerParams = appDescriptor.getRemoteBrokerParams();
			if(remoteBrokerParams != null)
			{
				String remoteMapped = remoteBrokerParams.getRemoteMapped();
				data.put("mapped", !TextUtils.isEmpty(remoteMapped));
				if(!TextUtils.isEmpty(remoteMapped))
					data.put("url", remoteMapped);
				else
					data.put("url", remoteBrokerParams.getUrl());
				data.put("protocol", remoteBrokerParams.getProtocol());
				data.put("tkey", remoteBrokerParams.getRemoteKey());
			}

			safeSend(uri, data, new RestJsonObjectCallback(this));
			return ok();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return DataTransport.createError(ex);
		}
	}

	private Future<JSONObject> send(Uri uri, JSONObject data, JSONObjectCallback jsonObjectCallback)
	{
		int timeout=appDescriptor.getTimeout();
		final AsyncHttpPost post = new AsyncHttpPost(uri);
		// The timeout is configured in seconds and the request takes milliseconds, so a setting of
		// 30 becomes 30000.
		post.setTimeout(timeout * 1000);
		post.setBody(new JSONObjectBody(data, "application/json"));

		return asyncHttpClient.executeJSONObject(post, jsonObjectCallback);
	}

	/**
	 * Returns null when building or queuing the post throws. Its caller ignores the returned
	 * Future.
	 */
	private Future<JSONObject> safeSend(Uri uri, JSONObject data, JSONObjectCallback jsonObjectCallback)
	{
		try
		{
			return send(uri, data, jsonObjectCallback);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public void start()
	{

	}

	@Override
	public void stop()
	{

	}

	/**
	 * Clearing the map drops any callbacks still pending from a previous host without notifying
	 * them.
	 */
	private void start(Uri uri)
	{
		mapCallbacks.clear();
		this.uri=uri;
	}
		
	/**
	 * The answer arrives through the callback, not the return value. With a timeout of 30 the loop
	 * makes 300 checks 100 ms apart, about 30 seconds of sleeping.
	 */
	@SuppressWarnings({ "SameParameterValue", "SameReturnValue" })
    private JSONObject sendRplCommand(SendRplMessage sendRplMessage) throws InterruptedException, JSONException
    {                                               
		// A one-slot list starting with null. MessageConnectCallback inserts at index 0, which
		// pushes the null to index 1, so get(0) is non-null once a reply has arrived.
		ArrayList<JSONObject> lst=new ArrayList<JSONObject>(1);
		lst.add(0, null);
		
		// The callback is registered before posting so that a fast reply still finds its entry. On
		// an early return below, the entry stays in the map until the next start(Uri) or failure
		// clears it.
		mapCallbacks.put(sendRplMessage.getTransacid(), new MessageConnectCallback(lst));
		JSONObject jobj = safeSend(sendRplMessage);		
		if(jobj.has("result"))
		{
			if(!jobj.getBoolean("result"))
				return jobj;
		}
		
		// Poll for the callback's answer every 100 ms, up to the configured timeout
		int nTest = 10 * appDescriptor.getTimeout();
					
		while(nTest-- > 0)
		{
			if(lst.get(0) != null)
				return lst.get(0);
			Thread.sleep(100);
		}
		return DataTransport.createError("WS:Processor. Timeout waiting for result");
    }
	
	private JSONObject ok()
	{
		final JSONObject obj = new JSONObject();
		JsonUtils.SafePutBoolean(obj, "result", true);
		return obj;
	}
	
	/**
	 * A null reply and an explicit result of false get code 251. Anything else gets code 220 with
	 * the whole JSON as text. For example, {"result":true} with no "data" gives 220 and
	 * "WS:RplCommand. {"result":true}".
	 */
	private void addErrorToCmd(RplCommand cmd, JSONObject jsonObject) throws JSONException 
	{
		if(jsonObject == null)
			cmd.setResult(251, "WS:RplCommand. Null result.");
		else
		{
			if(jsonObject.has("result"))
			{
				if(!jsonObject.getBoolean("result"))
				{					
					if (jsonObject.has("error"))
						cmd.setResult(251, "WS:RplCommand. " + jsonObject.getString("error"));
					else
						cmd.setResult(251, "WS:RplCommand. No Message");
					return;
				}
			}
			cmd.setResult(220, "WS:RplCommand. " + jsonObject.toString());
		}
	}

	private RplCommand SendRplCommand(byte[] cmd)  throws Exception
	{
		final RplCommand rplCommand = new RplCommand();

		final SendRplMessage emrMessage = new SendRplMessage(getContext(), "rplcommand", cmd);
		// Exceptions thrown here are outside the try below, so they propagate to transferData,
		// which then tries the next URL.
		JSONObject retData = sendRplCommand(emrMessage);
		try
		{
			if(retData == null)
				rplCommand.setResult(251, "WS:RplCommand: Result null.");
			else
			{				
				if(retData.has("result") && retData.getBoolean("result") && retData.has("data"))
				{
					// The reply's "data" is Base64 text; readReturnCmd parses the decoded bytes
					// into the command. A parsing exception is caught below and recorded as code
					// 220.
					rplCommand.readReturnCmd(Base64.decode(retData.getString("data")), true, appDescriptor);
				} else {
					addErrorToCmd(rplCommand, retData);
				}										
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();

			if(ex.getMessage() != null)
				rplCommand.setResult(220, "WS:RplCommand: " + ex.getMessage());
			else
				rplCommand.setResult(220, "WS:RplCommand: Null pointer.");
		}

		return rplCommand;
	}

	/**
	 * Adds the same routing fields as safeSend, but with the download-mapped URL and a fixed
	 * "rpldfile" protocol. No callback or transaction id is registered; getNextPart reads the
	 * reply from the returned Future.
	 */
	private Future<JSONObject> sendDownloadFile(Uri uri, DownloadRplFileMessage emrMessage)
	{
		JSONObject jsonObject = emrMessage.toJsonObject();

		final RemoteBrokerParams remoteBrokerParams = appDescriptor.getRemoteBrokerParams();
		if(remoteBrokerParams != null)
		{
			String remoteDownloadMapped = remoteBrokerParams.getRemoteDownloadMapped();
			JsonUtils.SafePutBoolean(jsonObject, "mapped", !TextUtils.isEmpty(remoteDownloadMapped));
			if(!TextUtils.isEmpty(remoteDownloadMapped))
				JsonUtils.SafePutString(jsonObject, "url", remoteDownloadMapped);
			else
				JsonUtils.SafePutString(jsonObject, "url", remoteBrokerParams.getUrl());
			JsonUtils.SafePutString(jsonObject, "protocol", "rpldfile");
			JsonUtils.SafePutString(jsonObject, "tkey", remoteBrokerParams.getRemoteKey());
		}

		return send(uri, jsonObject, null);
	}
}
