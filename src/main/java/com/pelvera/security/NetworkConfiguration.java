package com.pelvera.security;

/**
 * The network section of a security config file. Cleartext traffic is allowed unless the file
 * says otherwise.
 */
public class NetworkConfiguration {
	private boolean bCleartextTrafficAllowed = true;
	private SslConfig sslConfig;

	public boolean isCleartextTrafficAllowed() {
		return bCleartextTrafficAllowed;
	}

	public void setCleartextTrafficAllowed(boolean bAllowed) {
		bCleartextTrafficAllowed = bAllowed;
	}

	public SslConfig getSslConfig() {
		return sslConfig;
	}

	public void setSslConfig(SslConfig sslConfig) {
		this.sslConfig = sslConfig;
	}
}
