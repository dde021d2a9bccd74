/*
 * Runs one HTTP request on its own thread and collects the response body in memory. The
 * constructor fixes the URL, method, body, headers and certificate options. run opens a connection
 * by one of three paths, writes any POST body, and reads a 200 response into babResponse. Callers
 * poll isFinished, then read getBuffer and getAndClearLastException, because run stores failures
 * in lastException instead of throwing them.
 */
package com.pelvera.db.json;

import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.Utils;
import com.pelvera.sslpinning.PinningTools;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import xone.utils.ByteArrayBuffer;

public class JsonDownloadThread extends Thread{
	private static final String TAG="JsonDownloadThread";
	
	/**
	 * These request settings never change after construction, and for GET requests sUrl already
	 * includes the body.
	 */
	private final String sRequestBody,sMethod,sUrl,sContentType;
	/**
	 * Set true at the end of run, or early when no connection could be opened; callers poll it
	 * through isFinished.
	 */
	private boolean bFinished;
	/**
	 * Stays null until run reaches the response step, then holds the bytes read; it remains empty
	 * when the status is not 200.
	 */
	private ByteArrayBuffer babResponse;
    private final List<Pair<String, String>> lstHeaders;
    private final boolean bIsCertificatePinningEnabled, bAllowUnsafeCertificates;
    private final File fLocalCertificate;
    /**
     * Holds the failure from the latest run, including non-200 statuses, and is read once through
     * getAndClearLastException.
     */
    private Exception lastException;

    /**
     * Traffic stats tag that applyThreadAndSocketStatsTag attaches to this thread's sockets.
     */
    private static final int THREAD_SOCKET_STATS_TAG = 1000;

	public JsonDownloadThread(String url, String method, String body, List<Pair<String, String>> headers, boolean bIsCertificatePinningEnabled, File fLocalCertificate, boolean bAllowUnsafeCertificates, String contentType){
		super(TAG);
		if (TextUtils.isEmpty(url))
			throw new IllegalArgumentException("URL must not be empty");
		
		this.sRequestBody=body;

		// method must be non-null, and uppercasing it lets the later equals checks also match
		// "get" or "post".
		this.sMethod=method.toUpperCase();
		if (sMethod.equals("GET"))
			this.sUrl=url + (sRequestBody == null ? "" : sRequestBody);
		else
			this.sUrl=url;

        this.lstHeaders = headers;
        this.bIsCertificatePinningEnabled = bIsCertificatePinningEnabled;
        this.fLocalCertificate = fLocalCertificate;
        this.bAllowUnsafeCertificates = bAllowUnsafeCertificates;
        this.sContentType = contentType;
	}
	
	/**
	 * Returns null before run reaches the response step, so read it only after isFinished is true.
	 */
	public ByteArrayBuffer getBuffer(){
		return babResponse;
	}
	
	public boolean isFinished(){
		return bFinished;
	}
	
	public void run(){
        InputStream is = null;
        HttpURLConnection conn_https = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;

        try {
			// Tagging comes first so that every socket this thread opens is counted under
			// THREAD_SOCKET_STATS_TAG.
			applyThreadAndSocketStatsTag();

            URL url = new URL(sUrl);
            Utils.DebugLog(TAG, "URL: " + url.toString());
            Utils.DebugLog(TAG, "Method: " + sMethod);
            if(!TextUtils.isEmpty(sRequestBody))
                Utils.DebugLog(TAG, "Request body: " + sRequestBody);

            // Pinning takes precedence over the unsafe flag when both are set; with neither set, a
            // plain connection is opened.
            if (isCertificatePinningEnabled()) {
                conn_https = PinningTools.getPinnedHttpsURLConnection(PinningTools.getPinsFromCertificateFile(fLocalCertificate), url, null);
            } else if (isAllowingUnsafeCertificates()) {
                conn_https = (HttpURLConnection) url.openConnection();
                doTrustAllHosts(conn_https);
            } else {
                conn_https = (HttpURLConnection) url.openConnection();
            }

            // Thread.interrupted also clears the interrupt flag, and this path returns before
            // bFinished is set, so isFinished stays false.
            if (interrupted()) return;
            // A null connection ends the run without recording an exception.
            if (conn_https == null) {
                bFinished = true;
                return;
            }
            
			// setDoOutput must be called before getOutputStream, which is only called for POST.
			if (sMethod.equals("POST"))
				conn_https.setDoOutput(true);
			
			conn_https.setRequestMethod(sMethod);
			conn_https.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
			conn_https.setRequestProperty("Content-Language", "es");
			conn_https.setRequestProperty("Cache-Control", "no-cache");

            // Custom headers are set after the defaults, so a header with the same name replaces
            // the default value.
            if (lstHeaders != null && lstHeaders.size() > 0) {
                for (int i = 0; i < lstHeaders.size(); i++) {
                    conn_https.setRequestProperty(lstHeaders.get(i).first, lstHeaders.get(i).second);
                }
            }
            
            conn_https.setDefaultUseCaches(false);
            conn_https.setConnectTimeout(60*1000);
            // A POST with a null body sends no payload and uses text/plain. Otherwise
            // content-length is the byte count in the platform charset, the same charset
            // OutputStreamWriter uses when writing.
            if (sMethod.equals("POST"))
            {
        		if (sRequestBody==null)
        			conn_https.setRequestProperty("content-type", "text/plain");
        		else
        		{
        			conn_https.setRequestProperty("content-length", String.valueOf(sRequestBody.getBytes().length));
        			conn_https.setRequestProperty("content-type", sContentType);
        			
        			os =conn_https.getOutputStream();
        			osw = new OutputStreamWriter(os);
        			osw.write(sRequestBody);
        			osw.flush();
        		}
            }
            
            babResponse = new ByteArrayBuffer(0);
            // getResponseCode sends the request if it has not been sent yet. Any status other than
            // 200 goes, with the error body, to JsonHttpResponseCodeException.throwNew, and
            // whatever that throws is stored in lastException.
            int iResult= conn_https.getResponseCode();
            if (iResult == HttpURLConnection.HTTP_OK)
            {
            	is = conn_https.getInputStream();
            	// Reads in 255-byte chunks and appends only the c bytes actually read.
            	byte[] buffer = new byte[255];
            	int c;
        		while (-1 != (c = is.read(buffer))) babResponse.append(buffer, 0, c);
	            Utils.DebugLog(TAG, babResponse);
            }else
                JsonHttpResponseCodeException.throwNew(iResult, getConnectionErrorMessage(conn_https));
        } catch (InterruptedIOException e) {
            // Interrupted I/O finishes the thread without recording an error
        } catch (Exception e) {
            lastException = e;
        } finally {
            // Cleanup runs on every path, including the early returns above.
            Utils.disconnectSafely(conn_https);
            Utils.closeSafely(is, os, osw);
        }

        bFinished = true;
	}

	private static void applyThreadAndSocketStatsTag() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				TrafficStats.setThreadStatsTag(THREAD_SOCKET_STATS_TAG);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Returns the error body decoded with the platform charset, or an empty string when there is
     * no connection, no error stream, or the read fails.
     */
    private String getConnectionErrorMessage(HttpURLConnection conn_https) {
        if(conn_https == null)
            return "";

        InputStream errorStream = conn_https.getErrorStream();
        if(errorStream == null)
            return "";

        try {
            byte[] buffer = new byte[255];
            int c;
            ByteArrayBuffer babErrorBuffer = new ByteArrayBuffer(0);
            while (-1 != (c = errorStream.read(buffer)))
                babErrorBuffer.append(buffer, 0, c);
            return new String(babErrorBuffer.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            Utils.closeSafely(errorStream);
        }
    }

    public boolean isCertificatePinningEnabled() {
        return bIsCertificatePinningEnabled;
    }

    public boolean isAllowingUnsafeCertificates() { return bAllowUnsafeCertificates; }

    /**
     * Returns the stored exception and resets it, so a second call returns null until another
     * failure occurs.
     */
    public Exception getAndClearLastException() {
        Exception except = lastException;
        lastException = null;
        return except;
    }

    /**
     * Connections that are not HTTPS are returned unchanged.
     */
    private static HttpURLConnection doTrustAllHosts(HttpURLConnection conn) throws NoSuchAlgorithmException, KeyManagementException {

        if (!(conn instanceof HttpsURLConnection)) {
            return conn;
        }
        HttpsURLConnection connection = (HttpsURLConnection) conn;

        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new UnsafeTrustManager() };

        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new java.security.SecureRandom());
        connection.setSSLSocketFactory(sc.getSocketFactory());

        // Create all-trusting host name verifier
        HostnameVerifier allHostsValid = new UnsafeHostnameVerifier();

        // Install the all-trusting host verifier
        connection.setHostnameVerifier(allHostsValid);

        return connection;
    }
}
