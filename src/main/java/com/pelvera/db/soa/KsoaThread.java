/*
 * Runs one SOAP 1.2 call on its own thread and keeps the parsed response for the caller. The
 * request body is either a prepared SoapObject or one built from a namespace, a method name and a
 * list of name/value pairs. The caller starts the thread and polls isFinish. It then reads
 * clearLastException and getBuffer. The WS-Security header comes from the owning SOAConnection,
 * and finish is set in a finally block so polling stops on success and on error alike.
 */
package com.pelvera.db.soa;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.InterruptedIOException;
import java.net.Proxy;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class KsoaThread extends BaseThread{
	private static final String TAG = "KsoaThread";

	private final SOAConnection connection;
	private final File fLocalCertPath;
	private final boolean bIsCertificatePinningEnabled;
	private final String sSoapAction;
	private final Proxy proxy;
	private final String sSoapEndPointUrl;
	
	private String sSoapMethod;
	private String sSoapNameSpace;
	private List <Pair<String, Object>> lstRequestBody; 
	private SoapObject soapObject;
	private String sPassword;
	private String sUsername;
	
	/**
	 * Builds the request from namespace, method and pairs; soapObject, sUsername and sPassword
	 * stay null, so the transport gets no basic HTTP credentials.
	 */
	public KsoaThread(SOAConnection connection, Proxy proxy, String sSoapEndPointUrl, String sSoapNamespace, String sSoapAction, String sSoapMethod, List <Pair<String, Object>> lstRequestBody, boolean bIsCertificatePinningEnabled, File fLocalCertPath){
		
		super(TAG);
		
		this.connection = connection;
		this.proxy = proxy;
		this.sSoapEndPointUrl = sSoapEndPointUrl;
		this.sSoapNameSpace = sSoapNamespace;
		this.sSoapAction = sSoapAction;
		this.sSoapMethod = sSoapMethod;
		this.lstRequestBody = lstRequestBody;
		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		this.fLocalCertPath = fLocalCertPath;
	}
	
	/**
	 * Uses the given SoapObject as the whole body; sSoapNameSpace, sSoapMethod and lstRequestBody
	 * stay null.
	 */
	public KsoaThread(SOAConnection connection, Proxy proxy, String sSoapEndpoint, String sSoapAction, SoapObject soapObject, boolean bIsCertificatePinningEnabled, File fLocalCertPath, String sUsername, String sPassword){
		super(TAG);
		
		this.connection = connection;
		this.proxy = proxy;
		this.sSoapEndPointUrl = sSoapEndpoint;
		this.sSoapAction = sSoapAction;
		this.soapObject = soapObject;
		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		this.sUsername = sUsername;
		this.sPassword = sPassword;
		this.fLocalCertPath = fLocalCertPath;
	}
	
	/**
	 * Parsed response; getBuffer returns null until run stores it, and stays null after any error.
	 */
	private Object db;
	
	private Exception exception;
	
	@Override
	public Object getBuffer(){
		return db;
	}
	
	public boolean finish;
	
	@Override
	public boolean isFinish(){
		return finish;
	}

	@Override
	public void run() {
		
		HttpTransportSE httpTransport = null;		
		
		
		try{
			SoapObject soapRequest = soapObject;
			
			// Only the list constructor leaves soapObject null, so only that path builds the body
			// here.
			if (soapRequest == null){
				soapRequest = new SoapObject(sSoapNameSpace, sSoapMethod);
				
				for (Pair<String, Object> param : lstRequestBody)
					soapRequest.addProperty(param.first, param.second);
			}

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
			envelope.bodyOut = soapRequest;
			
			httpTransport = new HttpTransportSE(sSoapEndPointUrl, proxy, sUsername, sPassword);
			// Keeps the raw request and response text so the catch blocks below can log them.
			httpTransport.debug = true;
			
			// An interrupt arriving during this pause lands in the InterruptedException branch
			// before any network call.
			Thread.sleep(50);
			
			String sAction = sSoapAction;
			
			// Example: empty action, namespace "urn:svc/" and method "Get" give "urn:svc/Get"; a
			// namespace without a trailing slash is used alone.
			if (TextUtils.isEmpty(sAction))
				sAction = soapRequest.getNamespace();
			
			if (sAction.endsWith("/"))
				sAction += soapRequest.getName();
			
			/***
			 * Add WS-Security header if credentials are set 
			 * in connection string
			 */
			
			envelope.headerOut = connection.getSecurityHeader();
			
			// With pinning on, the local certificate file goes to the call overload that takes it.
			if (isCertificatePinningEnabled())
				httpTransport.call(sAction, envelope, fLocalCertPath);
			else
				httpTransport.call(sAction, envelope);

			
			db = envelope.getResponseSoaDB();

		}catch(InterruptedException ie)
		{
			if (httpTransport.debug){
				Utils.DebugLog(TAG, httpTransport.requestDump);
				Utils.DebugLog(TAG, httpTransport.responseDump);
			}
			// Restores the interrupt status; no exception is stored, so the caller gets no error
			// and a null buffer.
			this.interrupt();
		}catch(InterruptedIOException ioe) {

			if (httpTransport.debug){
				Utils.DebugLog(TAG, httpTransport.requestDump);
				Utils.DebugLog(TAG, httpTransport.responseDump);
			}			
			this.interrupt();
		}		
		catch(Exception e){

			if (httpTransport != null && httpTransport.debug){
				
				if (!TextUtils.isEmpty(httpTransport.requestDump))
					Utils.DebugLog(TAG, httpTransport.requestDump);
				
				if (!TextUtils.isEmpty(httpTransport.responseDump))
					Utils.DebugLog(TAG, httpTransport.responseDump);
			}
			
			// Kept for clearLastException, which the waiting caller uses to rethrow it.
			exception = e;
		}finally
		{
			finish = true;
		}
		
	}
	
	@Override
	public Exception clearLastException(){
		// Returns the error once and resets it, so a second call returns null.
		Exception err = exception;
		exception = null;
		return err;
	}
	
	public boolean isCertificatePinningEnabled(){
		return bIsCertificatePinningEnabled;
	}
}
