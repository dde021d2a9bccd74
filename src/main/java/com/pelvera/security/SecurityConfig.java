package com.pelvera.security;

import java.util.ArrayList;

/**
 * Security settings of an application, gathered from its include-security-config files.
 */
public class SecurityConfig {
	private final ArrayList<NetworkConfiguration> lstNetworkConfigurations = new ArrayList<NetworkConfiguration>();

	public void addNetworkConfiguration(NetworkConfiguration networkConfiguration) {
		if (networkConfiguration != null) {
			lstNetworkConfigurations.add(networkConfiguration);
		}
	}

	/**
	 * All network sections as one: cleartext traffic is allowed only if every file allows it,
	 * and the SSL domains of every file are joined. Without any section, the defaults apply.
	 */
	public NetworkConfiguration getNetworkConfiguration() {
		NetworkConfiguration merged = new NetworkConfiguration();
		SslConfig mergedSsl = null;
		for (NetworkConfiguration network : lstNetworkConfigurations) {
			if (!network.isCleartextTrafficAllowed()) {
				merged.setCleartextTrafficAllowed(false);
			}
			SslConfig ssl = network.getSslConfig();
			if (ssl != null) {
				if (mergedSsl == null) {
					mergedSsl = new SslConfig();
				}
				for (Domain domain : ssl.getDomains()) {
					mergedSsl.addDomain(domain);
				}
			}
		}
		merged.setSslConfig(mergedSsl);
		return merged;
	}
}
