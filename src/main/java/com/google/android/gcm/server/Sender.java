package com.google.android.gcm.server;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends messages to devices through the GCM/FCM HTTP endpoint, authorized with a server API key.
 * Per-device errors come back in each Result; only transport failures throw IOException.
 */
public class Sender
{
	public static final String GCM_SEND_ENDPOINT = "https://fcm.googleapis.com/fcm/send";
	/** System property that points the sender at another endpoint (e.g. a test server). */
	public static final String PROPERTY_SEND_ENDPOINT = "com.google.android.gcm.server.endpoint";

	/** Per-device error codes that are worth another attempt. */
	public static final String ERROR_UNAVAILABLE = "Unavailable";
	public static final String ERROR_INTERNAL_SERVER_ERROR = "InternalServerError";

	private static final int BACKOFF_INITIAL_DELAY = 1000;
	private static final int MAX_BACKOFF_DELAY = 1024000;

	private final String key;

	/**
	 * @param key API key obtained through the developer console.
	 */
	public Sender(String key)
	{
		if (TextUtils.isEmpty(key))
			throw new IllegalArgumentException("Empty API key");
		this.key = key;
	}

	/**
	 * Sends the message, retrying with exponential back-off the devices whose result is
	 * retryable ("Unavailable", "InternalServerError") and the whole request after an I/O error,
	 * up to nRetries more attempts.
	 */
	public MulticastResult send(Message message, List<String> regIds, int nRetries) throws IOException
	{
		int nAttempt = 0;
		int nBackoff = BACKOFF_INITIAL_DELAY;
		List<String> lstPending = new ArrayList<String>(regIds);
		// Results by registration id, so retried devices replace their earlier result.
		Map<String, Result> results = new LinkedHashMap<String, Result>();
		long nMulticastId = 0;
		IOException lastException = null;

		while (true)
		{
			nAttempt++;
			MulticastResult partial = null;
			try
			{
				partial = sendNoRetry(message, lstPending);
				lastException = null;
			}
			catch (IOException e)
			{
				lastException = e;
			}

			if (partial != null)
			{
				if (nMulticastId == 0)
					nMulticastId = partial.getMulticastId();
				List<String> lstRetry = new ArrayList<String>();
				List<Result> lstResults = partial.getResults();
				for (int i = 0; i < lstPending.size() && i < lstResults.size(); i++)
				{
					Result result = lstResults.get(i);
					results.put(lstPending.get(i), result);
					String sError = result.getErrorCodeName();
					if (ERROR_UNAVAILABLE.equals(sError) || ERROR_INTERNAL_SERVER_ERROR.equals(sError))
						lstRetry.add(lstPending.get(i));
				}
				lstPending = lstRetry;
			}

			if (lstPending.isEmpty() || nAttempt > nRetries)
				break;

			try
			{
				Thread.sleep(nBackoff / 2 + (long) (Math.random() * nBackoff));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
			if (2 * nBackoff < MAX_BACKOFF_DELAY)
				nBackoff *= 2;
		}

		if (results.isEmpty() && lastException != null)
			throw lastException;

		int nSuccess = 0, nFailure = 0, nCanonical = 0;
		List<Result> lstFinal = new ArrayList<Result>();
		for (String sRegId : regIds)
		{
			Result result = results.get(sRegId);
			if (result == null)
				result = new ResultBuilder().errorCode(ERROR_UNAVAILABLE).build();
			lstFinal.add(result);
			if (result.getMessageId() != null)
				nSuccess++;
			else
				nFailure++;
			if (result.getCanonicalRegistrationId() != null)
				nCanonical++;
		}
		return new MulticastResult(nSuccess, nFailure, nCanonical, nMulticastId, lstFinal);
	}

	/**
	 * Sends the message once. Throws IOException when the server cannot be reached or does not
	 * answer 200.
	 */
	public MulticastResult sendNoRetry(Message message, List<String> regIds) throws IOException
	{
		if (regIds == null || regIds.isEmpty())
			throw new IllegalArgumentException("regIds cannot be empty");

		String sBody;
		try
		{
			sBody = toJsonRequest(message, regIds).toString();
		}
		catch (JSONException e)
		{
			throw new GcmCustomParserException("Cannot build request: " + e.getMessage());
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty(PROPERTY_SEND_ENDPOINT, GCM_SEND_ENDPOINT)).openConnection();
		try
		{
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("Authorization", "key=" + key);
			byte[] bytes = sBody.getBytes(StandardCharsets.UTF_8);
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try
			{
				out.write(bytes);
			}
			finally
			{
				out.close();
			}

			int nStatus = conn.getResponseCode();
			if (nStatus != HttpURLConnection.HTTP_OK)
			{
				String sError = readFully(conn.getErrorStream());
				throw new IOException("GCM server answered HTTP " + nStatus + (TextUtils.isEmpty(sError) ? "" : ": " + sError));
			}
			return parseResponse(readFully(conn.getInputStream()));
		}
		finally
		{
			conn.disconnect();
		}
	}

	/**
	 * Request body: {"registration_ids":[...], plus the message fields}.
	 */
	static JSONObject toJsonRequest(Message message, List<String> regIds) throws JSONException
	{
		JSONObject json = new JSONObject();
		JSONArray jsonIds = new JSONArray();
		for (String sRegId : regIds)
			jsonIds.put(sRegId);
		json.put("registration_ids", jsonIds);
		message.putInto(json);
		return json;
	}

	/**
	 * Parses {"multicast_id":..,"success":..,"failure":..,"canonical_ids":..,"results":[{"message_id":..,
	 * "registration_id":..,"error":..}]}.
	 */
	static MulticastResult parseResponse(String sResponse)
	{
		try
		{
			JSONObject json = new JSONObject(sResponse);
			List<Result> lstResults = new ArrayList<Result>();
			JSONArray jsonResults = json.optJSONArray("results");
			if (jsonResults != null)
			{
				for (int i = 0; i < jsonResults.length(); i++)
				{
					JSONObject jsonResult = jsonResults.getJSONObject(i);
					lstResults.add(new ResultBuilder()
							.messageId(optString(jsonResult, "message_id"))
							.canonicalRegistrationId(optString(jsonResult, "registration_id"))
							.errorCode(optString(jsonResult, "error"))
							.build());
				}
			}
			return new MulticastResult(json.optInt("success"), json.optInt("failure"), json.optInt("canonical_ids"),
					json.optLong("multicast_id"), lstResults);
		}
		catch (JSONException e)
		{
			throw new GcmCustomParserException("Cannot parse GCM response: " + e.getMessage());
		}
	}

	private static String optString(JSONObject json, String sName)
	{
		return json.has(sName) && !json.isNull(sName) ? json.optString(sName) : null;
	}

	private static String readFully(InputStream in) throws IOException
	{
		if (in == null)
			return "";
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
