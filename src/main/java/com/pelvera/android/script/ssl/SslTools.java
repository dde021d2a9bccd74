package com.pelvera.android.script.ssl;

import com.norsarix.http.AsyncHttpClient;
import com.pelvera.android.utils.Utils;
import com.pelvera.db.json.UnsafeHostnameVerifier;
import com.pelvera.db.json.UnsafeTrustManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * SSL helpers for script HTTP calls: reading certificate files and turning off certificate and
 * host name checks on a connection when a script allows unsafe certificates.
 */
public final class SslTools {

    private SslTools() {
    }

    /**
     * Reads every X.509 certificate in a DER or PEM file. A missing file throws.
     */
    public static Collection<Certificate> getCertificates(File fCertificate) throws IOException, CertificateException {
        if (fCertificate == null || !fCertificate.exists()) {
            throw new FileNotFoundException("Certificate file not found: " + (fCertificate == null ? "null" : fCertificate.getAbsolutePath()));
        }

        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(fCertificate));
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return new ArrayList<Certificate>(certFactory.generateCertificates(is));
        } finally {
            Utils.closeSafely(is);
        }
    }

    /**
     * Trusts any server certificate and any host name on this connection. Plain HTTP connections
     * are left as they are.
     */
    public static void doTrustAllHosts(HttpURLConnection conn) {
        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }

        HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
        httpsConn.setSSLSocketFactory(getTrustAllContext().getSocketFactory());
        httpsConn.setHostnameVerifier(getTrustAllHostnameVerifier());
    }

    /**
     * Same as above for every HTTPS request made through this client.
     */
    public static void doTrustAllHosts(AsyncHttpClient client) {
        if (client == null) {
            return;
        }

        client.getSSLSocketMiddleware().setSSLContext(getTrustAllContext());
        client.getSSLSocketMiddleware().setTrustManagers(getTrustAllManagers());
        client.getSSLSocketMiddleware().setHostnameVerifier(getTrustAllHostnameVerifier());
    }

    private static TrustManager[] getTrustAllManagers() {
        return new TrustManager[]{new UnsafeTrustManager()};
    }

    private static SSLContext getTrustAllContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, getTrustAllManagers(), new SecureRandom());
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot create SSL context", e);
        }
    }

    private static HostnameVerifier getTrustAllHostnameVerifier() {
        return new UnsafeHostnameVerifier();
    }
}
