/*
 * Certificate pinning for HTTPS. getPinsFromCertificateFile loads every certificate in a local
 * .cer, .crt, .der or .pem file into an empty in-memory KeyStore under the aliases "0", "1" and so
 * on, then turns each public key into an upper-case hex SHA-1 pin. Such pins can be passed to
 * getPinnedHttpsURLConnection, which installs a TLS SSLContext whose only trust manager is a
 * PinningTrustManager built from them.
 */
package com.pelvera.sslpinning;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PinningTools
{
	private static final char[] HEX_CHARACTERS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
			'C', 'D', 'E', 'F' };
	
	public static HttpsURLConnection getPinnedHttpsURLConnection(String[] pins, URL url, Proxy proxy)
			throws IOException
	{
		try
		{
			// A non-https URL raises IllegalArgumentException; it is not caught below, so it
			// reaches the caller unchecked.
			if (!url.getProtocol().equals("https"))
				throw new IllegalArgumentException("Attempt to construct pinned non-https connection!");
			
			PinningTrustManager[] trustManagers = { new PinningTrustManager(pins, 0L) };
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null SecureRandom let the context use its defaults; only the
			// trust side is replaced.
			sslContext.init(null, trustManagers, null);
			
			HttpsURLConnection urlConnection;
			if(proxy != null)
				urlConnection = (HttpsURLConnection) url.openConnection(proxy);
			else
				urlConnection = (HttpsURLConnection) url.openConnection();
			
			// The factory applies to this connection alone. The connection is returned
			// unconnected, so the caller still connects it.
			urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
			return urlConnection;
			
		}
		catch (NoSuchAlgorithmException | KeyManagementException e)
		{
			// Checked crypto exceptions are rethrown unchecked, so callers see only IOException in
			// the signature.
			throw ExceptionUtils.throwUnchecked(e);
		}
	}
	
	public static int getKeyStoreFromCertificateFile(File certFile, KeyStore keyStore) 
			throws IOException, CertificateException, KeyStoreException
	{
		BufferedInputStream bufferedInputStream = null;
		FileInputStream fileInputStream = null;
		int index = 0;
				
		try
		{
			fileInputStream = new FileInputStream(certFile);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
	        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
	        
	        //Cargamos la lista de certs en el keyStore
	        while (bufferedInputStream.available() > 0) 
	        {
	            // Each call consumes one certificate from the stream, so a file holding several
	            // certificates yields several entries until no bytes remain.
	            final Certificate cert = cf.generateCertificate(bufferedInputStream);
	            // Post-increment gives the first certificate the alias "0"; index ends equal to
	            // the number stored.
	            keyStore.setCertificateEntry(String.valueOf(index++), cert);
	        }	        
	    } 
		finally 
		{
			// Both streams are closed even when parsing throws partway.
			Utils.closeSafely(bufferedInputStream, fileInputStream);
	    }
		
		// Zero when the file contains no bytes.
		return index;
	}
	
	public static String[] getPinsFromCertificateFile(File verifyCert) 
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException
	{
		if(verifyCert == null)
			throw new SecurityException("Error, local certificate path for certificate pinning is empty. Aborting connection.");
		if(!verifyCert.exists() || !verifyCert.isFile())
			throw new SecurityException("Error, local certificate for certificate pinning does not exist. Aborting connection.");
		
		final String fileExtension = Utils.getFileExtension(verifyCert);
		
		// The match is case-sensitive; any other extension, such as "CER", ends in the
		// SecurityException below.
		switch(fileExtension)
		{
			case "cer":
			case "crt":
			case "der":
			case "pem": 
				KeyStore keyStore;
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		        // Loading with null initialises an empty store, which is required before entries
		        // can be set.
		        keyStore.load(null);
		        
		        int certFileSize = getKeyStoreFromCertificateFile(verifyCert, keyStore);
		        
		        final String[] pins = new String[certFileSize];
		        int certIndex;
		        
		        // Aliases are read back by the same numbers getKeyStoreFromCertificateFile
		        // assigned.
		        for (certIndex = 0; certIndex < certFileSize; certIndex++) 
		        	pins[certIndex] = getPinFromCertificate(keyStore.getCertificate(String.valueOf(certIndex)));
		        		        
		        return pins;
		}
		
		throw new SecurityException("Certificate file is not of a recognized type");
	}
	
	public static String getPinFromCertificate(Certificate cert) 
			throws NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA1");
		// SHA-1 gives 20 bytes, so each pin is 40 hex characters.
		byte[] bytes = digest.digest(cert.getPublicKey().getEncoded());

		return bytesToHex(bytes);
	}
	
	public static String bytesToHex(byte[] bytes) 
	{
		char[] hexChars = new char[bytes.length * 2];
		
		for (int j = 0; j < bytes.length; j++) 
		{
			// Masking with 0xFF stops sign extension; byte -1 becomes 255, the high nibble 15 and
			// the low nibble 15, giving "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_CHARACTERS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_CHARACTERS[v & 0x0F];
		}
		
		return new String(hexChars);
	}

}
