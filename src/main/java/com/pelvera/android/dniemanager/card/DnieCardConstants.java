package com.pelvera.android.dniemanager.card;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Card constants: the LDS application, EF.COM, and the DNIe root CA certificate that anchors
 * certificate validation.
 */
public final class DnieCardConstants {

    /** AID of the ICAO LDS (eMRTD) application. */
    public static final byte[] LDS_APPLICATION_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01 };

    public static final byte[] EF_COM_FILE_ID = { 0x01, 0x1E };

    /**
     * Class path resource with the DNIe root CA certificate (DER or PEM). It is not part of the
     * sources: it must be put on the class path under this name.
     */
    public static final String DNIE_ROOT_CERTIFICATE_RESOURCE = "/com/pelvera/android/dniemanager/card/dnie_root_ca.crt";

    /**
     * The DNIe root CA certificate, or null when its resource is missing; validation then fails.
     */
    public static final X509Certificate DNIE_ROOT_CERTIFICATE = loadRootCertificate();

    private DnieCardConstants() {
    }

    private static X509Certificate loadRootCertificate() {
        InputStream in = DnieCardConstants.class.getResourceAsStream(DNIE_ROOT_CERTIFICATE_RESOURCE);
        if (in == null)
            return null;
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
