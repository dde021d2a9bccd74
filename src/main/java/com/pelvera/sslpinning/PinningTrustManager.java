package com.pelvera.sslpinning;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain only when the system trust store accepts it and, while pinning is in
 * force, one of its certificates has a public key whose pin (PinningTools.getPinFromCertificate,
 * hex SHA-1 of the encoded key) is in the given list. Pins are compared case-insensitively.
 */
public class PinningTrustManager implements X509TrustManager
{
	private final Set<String> setPins = new HashSet<>();
	private final long nEnforceUntil;
	private final X509TrustManager systemTrustManager;

	/**
	 * @param pins hex pins; at least one is required
	 * @param nEnforceUntil time in ms after which only the system check is done; 0 enforces pinning
	 *                      always
	 */
	public PinningTrustManager(String[] pins, long nEnforceUntil)
	{
		if (pins == null || pins.length == 0)
			throw new IllegalArgumentException("No certificate pins given");

		for (String sPin : pins)
		{
			if (sPin != null && sPin.trim().length() > 0)
				setPins.add(sPin.trim().toUpperCase(Locale.US));
		}

		if (setPins.isEmpty())
			throw new IllegalArgumentException("No certificate pins given");

		this.nEnforceUntil = nEnforceUntil;
		this.systemTrustManager = getSystemTrustManager();
	}

	private static X509TrustManager getSystemTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers())
			{
				if (trustManager instanceof X509TrustManager)
					return (X509TrustManager) trustManager;
			}
		}
		catch (NoSuchAlgorithmException | KeyStoreException e)
		{
			throw new IllegalStateException("Cannot get the system trust manager", e);
		}
		throw new IllegalStateException("No system X509 trust manager");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		throw new CertificateException("Client certificates are not supported");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		if (chain == null || chain.length == 0)
			throw new CertificateException("Empty server certificate chain");

		systemTrustManager.checkServerTrusted(chain, authType);

		if (nEnforceUntil > 0 && System.currentTimeMillis() > nEnforceUntil)
			return;

		for (X509Certificate certificate : chain)
		{
			if (isPinned(certificate))
				return;
		}

		throw new CertificateException("No certificate of the server chain matches a pin");
	}

	private boolean isPinned(X509Certificate certificate) throws CertificateException
	{
		try
		{
			return setPins.contains(PinningTools.getPinFromCertificate(certificate));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new CertificateException(e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return systemTrustManager.getAcceptedIssuers();
	}
}
