package com.norsarix.http;

import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * The TLS settings an AsyncHttpClient uses for https and wss: the SSL context (or trust managers
 * to build one from), a host name verifier, and verifiers for particular hosts.
 */
public class AsyncSSLSocketMiddleware {
    private volatile SSLContext sslContext;
    private volatile TrustManager[] trustManagers;
    private volatile HostnameVerifier hostnameVerifier;
    private final ConcurrentHashMap<String, HostnameVerifier> mapHostVerifiers = new ConcurrentHashMap<>();

    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public void setTrustManagers(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * The verifier for connections to sHost (matched regardless of letter case).
     */
    public void addHostnameVerifier(String sHost, HostnameVerifier verifier) {
        if (sHost == null || verifier == null)
            return;
        mapHostVerifiers.put(sHost.toLowerCase(java.util.Locale.US), verifier);
    }

    /**
     * The context to open TLS connections with: the one set, or one built from the trust managers
     * set; null to use the system's.
     */
    SSLContext getSSLContext() throws java.security.GeneralSecurityException {
        if (sslContext != null)
            return sslContext;
        final TrustManager[] managers = trustManagers;
        if (managers == null)
            return null;
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, managers, null);
        return context;
    }

    /**
     * The verifier for sHost: the one added for that host, else the general one set; null for the
     * system's.
     */
    HostnameVerifier getHostnameVerifier(String sHost) {
        if (sHost != null) {
            final HostnameVerifier verifier = mapHostVerifiers.get(sHost.toLowerCase(java.util.Locale.US));
            if (verifier != null)
                return verifier;
        }
        return hostnameVerifier;
    }
}
