/*
 * Declares the transport contract used to ship replication data and files, plus static helpers
 * that turn a server JSON reply into either the reply itself or an error object with result false
 * and an error text, so callers only need to test the result key.
 */
package com.pelvera.replicator.interfaces;

import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;

import org.json.JSONObject;

import xone.utils.JsonUtils;

public interface DataTransport {

	final String PROTOCOL_TAG 	= "protocol";
	final String RESULT_TAG		= "result";
	final String ERROR_TAG 		= "error";
	final String MAPPED_TAG		= "mapped";
	final String URL_TAG			= "url";
	final String TKEY_TAG			= "tkey";

	boolean downloadFileWithBroker( File source);
	void setAppDescriptor( AppDescriptor descriptor);

	void start();
	void stop();

	RplCommand transferData(byte[] data );

	/**
	 * Returns the input unchanged when result is true and otherwise builds an error, e.g.
	 * {result:false, error:"x"} becomes the error text "WS:RplCommand. x". A non-boolean result
	 * makes getBoolean throw, which ends in the catch below.
	 */
	static JSONObject processJson( JSONObject transacResult)  {

		try {

			if (transacResult.has(RESULT_TAG)) {

				return ( transacResult.getBoolean( RESULT_TAG)?
						transacResult :
						(transacResult.has(ERROR_TAG)?
								createError( "WS:RplCommand. " + transacResult.getString(ERROR_TAG)) :
								createError( "WS:RplCommand. Result false. No message")));
			}

			return createError( "WS:RplCommand. No result: " + transacResult.toString());
		}
		catch( Exception e)
		{
			e.printStackTrace();
			return createError( e);
		}
	}

	static JSONObject createError(Throwable t) {

		return createError( Utils.getThrowableMessage( t));

	}

	static JSONObject createError(String sError) {

		JSONObject jResponse = new JSONObject();
		JsonUtils.SafePutBoolean(jResponse, RESULT_TAG, false );
		JsonUtils.SafePutString(jResponse, ERROR_TAG, sError);

		return jResponse;
	}

}
