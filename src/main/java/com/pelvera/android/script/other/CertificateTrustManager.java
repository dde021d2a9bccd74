/*
 * Decides whether to accept an X.509 chain by public-key pinning. The SHA-1 fingerprint of the
 * first certificate's public key in a local file must match the key fingerprint of one of the
 * chain's leading certificates. Client and server checks run the same test. On every call the file
 * is re-read into a fresh in-memory KeyStore. Any failure along the way ends as a
 * CertificateException.
 */
package com.pelvera.android.script.other;

import com.pelvera.android.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertificateTrustManager implements X509TrustManager 
{
    /**
     * Read again on every check; it must hold one or more certificates that CertificateFactory can
     * parse as X.509.
     */
    private final File fCertificate;

    public CertificateTrustManager(File fCertificate)
    {
        this.fCertificate = fCertificate;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException 
    {  
       isCertificateValid(fCertificate, chain);
    }
    
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException 
    {  
      isCertificateValid(fCertificate, chain);
    }
    
    /**
     * Either returns true or throws. The loop runs once per certificate in the file, and only the
     * file's first certificate (alias "0") supplies the pin. With two file certificates: at i = 0
     * the leaf's pin is compared; at i = 1 it is first verified that chain[1]'s key signed the
     * leaf, then chain[1]'s pin is compared. Any exception, including a chain shorter than the
     * file's certificate count, is caught and leads to the final CertificateException.
     */
    private static boolean isCertificateValid(File certificateFile, X509Certificate[] chain) throws CertificateException
    {
        try
        {
            KeyStore keyStore	= KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initializes an empty keystore, which is required before
            // setCertificateEntry can be called.
            keyStore.load(null);
            
            int iCertificates   = getKeyStoreFromCertificateFile(certificateFile, keyStore);
            
            if (iCertificates > 0)
            {
                String savedPin = getPinFromCertificate(keyStore.getCertificate(String.valueOf(0)));

                for(int i = 0; i < iCertificates; i++)
                {
                    if (i > 0)
                        chain[i - 1].verify(chain[i].getPublicKey());
                    if (savedPin.compareTo(getPinFromCertificate(chain[i])) == 0)
                        return true;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        throw new java.security.cert.CertificateException("Certificate check failed");
    }

    
    /**
     * The pin is the uppercase hex of SHA-1 over the encoded public key, 40 characters, so it
     * compares keys rather than whole certificates.
     */
    private static String getPinFromCertificate(Certificate ks) throws NoSuchAlgorithmException
    {
        MessageDigest md    = MessageDigest.getInstance("SHA1");
        byte[] publicKey    = md.digest(ks.getPublicKey().getEncoded());

        return bytesToHex(publicKey);
    }

    /**
     * Parses certificates one after another until available() reports no more bytes. It stores
     * them under aliases "0", "1", … and returns how many were stored. Parse errors propagate, and
     * the streams still go to Utils.closeSafely in finally.
     */
    private static int getKeyStoreFromCertificateFile(File certificateFile, KeyStore keyStore) throws IOException, CertificateException, KeyStoreException 
    {
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        CertificateFactory cf = null;
        int iCertificate = 0;

        try 
        {
            fis = new FileInputStream(certificateFile);
            bis = new BufferedInputStream(fis);
            cf = CertificateFactory.getInstance("X.509");

            while (bis.available() > 0) 
            {
                Certificate cert = cf.generateCertificate(bis);
                keyStore.setCertificateEntry(String.valueOf(iCertificate++), cert);
            }
        } 
        finally 
        {
	       	Utils.closeSafely(bis, fis);
        }

        return iCertificate;
    }

    private static final char[] HEX_CHARACTERS = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two hex digits. For example, 0xA7 (-89 as a byte) is masked to 167, and
     * 167 >>> 4 = 10 gives 'A' while 167 & 0x0F = 7 gives '7'.
     */
    private static String bytesToHex(byte[] bytes) 
    {
        char[] chars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) 
        {
            int byteValue 		= bytes[i] & 0xFF;
            chars[i * 2] 		= HEX_CHARACTERS[byteValue >>> 4];
            chars[i * 2 + 1] 	= HEX_CHARACTERS[byteValue & 0x0F];
        }

        return new String(chars);
    }
    

    /**
     * Returns an empty array, so no accepted issuers are reported.
     */
    public X509Certificate[] getAcceptedIssuers(){
        return new X509Certificate[0];
    }

}
