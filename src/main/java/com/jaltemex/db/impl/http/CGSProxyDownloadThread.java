/*
 * Performs one HTTP request on a background thread and collects the response body, for
 * CGSProxyConnection.downloadData to poll through isFinish and read through getBuffer. The
 * constructor fixes the final URL, folding the request body into the query string for GET. run
 * opens a pinned, a locally certified or a plain connection, sends the body for POST, and reads a
 * 200 response into the buffer. bFinished is set on every exit from run.
 */
package com.jaltemex.db.impl.http;

import com.jaltemex.ssl.SslTools;
import com.pelvera.android.utils.Utils;
import com.pelvera.sslpinning.PinningTools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import xone.utils.ByteArrayBuffer;

public class CGSProxyDownloadThread extends Thread {

	private String sUrl;
	private ByteArrayBuffer bab;
	private boolean bFinished;
	private final String sRequestBody;
	private final String sMethod;
	private final boolean bIsCertificatePinningEnabled;
	private final boolean bIsUseLocalCertificate;
	private final File fLocalCertPath;
	
	private static final String TAG = "CGSProxyDownloadThread";
	
	public CGSProxyDownloadThread(String sUrl, String sMethod,
								  String sRequestBody,
								  boolean bIsCertificatePinningEnabled,
								  boolean bIsUseLocalCertificate,
								  File fLocalCertPath) {
		super(TAG);
		
		this.sUrl = sUrl;
		this.sRequestBody = sRequestBody;
		// Upper-casing makes the GET and POST checks below match whatever letter case callers
		// pass.
		this.sMethod = sMethod.toUpperCase();
		if(this.sMethod.equals("GET"))
		{
			if (sUrl.indexOf('?') > 0 && sUrl.endsWith("?")==false) //la url ya tiene parámetros, se añade con &
			{
				this.sUrl = this.sUrl + "&" + sRequestBody;
			}else if (sUrl.endsWith("?")==false) {
				this.sUrl = this.sUrl + "?" + sRequestBody;
			} else {
				this.sUrl = this.sUrl + sRequestBody;
			}
			
		}
		this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
		this.bIsUseLocalCertificate = bIsUseLocalCertificate;
		this.fLocalCertPath = fLocalCertPath;
	}
	
	public ByteArrayBuffer getBuffer(){
		return this.bab;
	}
	
	public boolean isFinish(){
		return this.bFinished;
	}

	@Override
	public void run() {
		InputStream is = null;
		try
		{
			URL url=new URL(this.sUrl);
			HttpURLConnection conn;

			// Pinning takes precedence: with both flags set, pins from the local certificate file
			// are used, and the local-certificate connection is not tried.
			if (this.isCertificatePinningEnabled())
			{
				conn = PinningTools.getPinnedHttpsURLConnection(
						PinningTools.getPinsFromCertificateFile(fLocalCertPath),
						url,
						null);
			} else if (isUseLocalCertificate()) {
				conn = SslTools.getSecureConnection(this.sUrl, fLocalCertPath);
			} else {
				conn = (HttpURLConnection)url.openConnection();
			}

			if (conn!=null)
			{
				if(this.sMethod.equals("POST"))
				{
					// Output must be enabled before the request is sent, or getOutputStream would
					// fail when writing the POST body.
					conn.setDoOutput(true);
				}
				conn.setRequestMethod(this.sMethod);
				conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Language", "es");
				conn.setRequestProperty("Cache-Control", "no-cache");
				conn.setDefaultUseCaches(false);
				// The 60-second connect limit is separate from the connection string timeout,
				// which only bounds how long the caller polls.
				conn.setConnectTimeout(60000);
				if(this.sMethod.equals("POST"))
				{

					if (this.sRequestBody!=null) {
						// Content length is the byte count under the platform default charset, the
						// same charset the OutputStreamWriter below uses, so the header matches
						// the bytes written.
						conn.setRequestProperty("content-length", String.valueOf(this.sRequestBody.getBytes().length));
						conn.setRequestProperty("content-type", "application/x-www-form-urlencoded"); 
						OutputStream osOut=null;
						OutputStreamWriter osReq=null;
						try
						{

							osOut = conn.getOutputStream();
							osReq=new OutputStreamWriter(osOut);
							osReq.write(this.sRequestBody);
							osReq.flush();
	
						}finally{
							Utils.closeSafely(osReq,osOut); 
	
						}
					} else {
						conn.setRequestProperty("content-type", "text/plain");
					}
				}
				// Any other status leaves bab null, which downloadData returns as a null buffer.
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					is = conn.getInputStream();
					this.bab = new ByteArrayBuffer(0);
					// The body is copied 255 bytes at a time until read returns -1.
					byte[] btBuffer = new byte[255];
					int nReadded;
				
					while(true)
					{
						nReadded = is.read(btBuffer);
						if (-1 == nReadded)
						{
							break;
						}
						this.bab.append(btBuffer, 0, nReadded);
					}
					is.close();
					is = null;
				}
				conn.disconnect();
		
			} else {
				bFinished=true;
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		finally
		{
			// Set even after an exception, so the polling loop in the connection stops waiting.
			bFinished = true;
		}
	}

	public boolean isCertificatePinningEnabled() {
		return bIsCertificatePinningEnabled;
	}

	public boolean isUseLocalCertificate() {
		return bIsUseLocalCertificate;
	}
}
