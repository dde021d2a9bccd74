package com.pelvera.replicator.data;

/**
 * Routing data for a remote broker: the broker forwards each message to the replica server at
 * the mapped address (or at the url when there is no mapping), with the given protocol and key.
 */
public class RemoteBrokerParams {
	private final String sUrl;
	private final String sProtocol;
	private final String sRemoteKey;
	private final String sRemoteMapped;
	private final String sRemoteDownloadMapped;

	public RemoteBrokerParams(String sUrl, String sProtocol, String sRemoteKey, String sRemoteMapped, String sRemoteDownloadMapped) {
		this.sUrl = sUrl;
		this.sProtocol = sProtocol;
		this.sRemoteKey = sRemoteKey;
		this.sRemoteMapped = sRemoteMapped;
		this.sRemoteDownloadMapped = sRemoteDownloadMapped;
	}

	public String getUrl() {
		return sUrl;
	}

	public String getProtocol() {
		return sProtocol;
	}

	public String getRemoteKey() {
		return sRemoteKey;
	}

	public String getRemoteMapped() {
		return sRemoteMapped;
	}

	public String getRemoteDownloadMapped() {
		return sRemoteDownloadMapped;
	}
}
