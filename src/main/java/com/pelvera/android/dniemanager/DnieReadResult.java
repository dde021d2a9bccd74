/*
 * Holds everything read from a card: the EF.COM object, five data groups, and an authentication
 * and a signature set, each with a public key, private key, certificate and certificate chain.
 * Callers fill it through the setters, and each getter returns the stored reference unchanged. The
 * EF.COM accessors near the end delegate to the stored Efcom object, so setEfcom must be called
 * before them. validateCertificates checks each stored chain against a single fixed root, with
 * revocation checked over OCSP at the address named in that set's certificate.
 */
package com.pelvera.android.dniemanager;

import com.pelvera.android.dniemanager.card.DnieCardConstants;
import com.pelvera.android.dniemanager.data.DG1;
import com.pelvera.android.dniemanager.data.DG11;
import com.pelvera.android.dniemanager.data.DG13;
import com.pelvera.android.dniemanager.data.DG2;
import com.pelvera.android.dniemanager.data.DG7;
import com.pelvera.android.dniemanager.data.Efcom;
import com.pelvera.android.dniemanager.tools.DnieTools;

import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DnieReadResult {

    private Efcom efcom;
    private DG1 dataGroup1;
    private DG2 dataGroup2;
    private DG7 dataGroup7;
    private DG11 dataGroup11;
    private DG13 dataGroup13;

    /**
     * DnieWebViewClient reads the authentication private key and chain below when answering a
     * WebView client certificate request.
     */
    private PublicKey authenticationPublicKey;
    private PrivateKey authenticationPrivateKey;
    private X509Certificate authenticationCertificate;
    /**
     * The setter stores the caller's array itself, so later changes to its elements are visible
     * through the getter and during validation.
     */
    private X509Certificate[] authenticationCertificateChain;

    private PublicKey signaturePublicKey;
    private PrivateKey signaturePrivateKey;
    private X509Certificate signatureCertificate;
    private X509Certificate[] signatureCertificateChain;

    public void setEfcom(Efcom data) {
        this.efcom = data;
    }

    public Efcom getEfcom() {
        return this.efcom;
    }

    public void setDataGroup1(DG1 dataGroup) {
        this.dataGroup1 = dataGroup;
    }

    public DG1 getDataGroup1() {
        return this.dataGroup1;
    }

    public void setDataGroup2(DG2 dataGroup) {
        this.dataGroup2 = dataGroup;
    }

    public DG2 getDataGroup2() {
        return this.dataGroup2;
    }

    public void setDataGroup7(DG7 dataGroup) {
        this.dataGroup7 = dataGroup;
    }

    public DG7 getDataGroup7() {
        return this.dataGroup7;
    }

    public void setDataGroup11(DG11 dataGroup) {
        this.dataGroup11 = dataGroup;
    }

    public DG11 getDataGroup11() {
        return this.dataGroup11;
    }

    public void setDataGroup13(DG13 dataGroup) {
        this.dataGroup13 = dataGroup;
    }

    public DG13 getDataGroup13() {
        return this.dataGroup13;
    }

    public void setAuthenticationPublicKey(PublicKey authenticationPublicKey) {
        this.authenticationPublicKey = authenticationPublicKey;
    }

    public void setAuthenticationPrivateKey(PrivateKey authenticationPrivateKey) {
        this.authenticationPrivateKey = authenticationPrivateKey;
    }

    public PublicKey getAuthenticationPublicKey() {
        return this.authenticationPublicKey;
    }

    public PrivateKey getAuthenticationPrivateKey() {
        return this.authenticationPrivateKey;
    }

    public void setAuthenticationCertificate(X509Certificate authenticationCertificate) {
        this.authenticationCertificate = authenticationCertificate;
    }

    public X509Certificate getAuthenticationCertificate() {
        return this.authenticationCertificate;
    }

    public void setAuthenticationCertificateChain(X509Certificate[] authenticationCertificateChain) {
        this.authenticationCertificateChain = authenticationCertificateChain;
    }

    public X509Certificate[] getAuthenticationCertificateChain() {
        return this.authenticationCertificateChain;
    }

    public void setSignaturePublicKey(PublicKey signaturePublicKey) {
        this.signaturePublicKey = signaturePublicKey;
    }

    public void setSignaturePrivateKey(PrivateKey signaturePrivateKey) {
        this.signaturePrivateKey = signaturePrivateKey;
    }

    public PublicKey getSignaturePublicKey() {
        return this.signaturePublicKey;
    }

    public PrivateKey getSignaturePrivateKey() {
        return this.signaturePrivateKey;
    }

    public void setSignatureCertificate(X509Certificate signatureCertificate) {
        this.signatureCertificate = signatureCertificate;
    }

    public X509Certificate getSignatureCertificate() {
        return this.signatureCertificate;
    }

    public void setSignatureCertificateChain(X509Certificate[] signatureCertificateChain) {
        this.signatureCertificateChain = signatureCertificateChain;
    }

    public X509Certificate[] getSignatureCertificateChain() {
        return this.signatureCertificateChain;
    }

    /**
     * This and the three accessors after it dereference efcom with no null check, so they throw
     * NullPointerException if setEfcom was never called or was given null.
     */
    public byte[] getEfcomBytes() {
        return this.efcom.getBytes();
    }

    public String getLDSVersion() {
        return this.efcom.getLDSVersion();
    }

    public String getUnicodeVersion() {
        return this.efcom.getUnicodeVersion();
    }

    public byte[] getTagList() {
        return this.efcom.getTagList();
    }

    /**
     * A set is validated only when both its chain and its certificate are non-null; a set missing
     * either is skipped silently, so a normal return does not prove both sets were checked. The
     * authentication set is checked first, and if it throws, the signature set is never checked.
     */
    public void validateCertificates() throws CertificateException, NoSuchAlgorithmException, CertPathValidatorException, InvalidAlgorithmParameterException {

        if ((this.authenticationCertificateChain != null) && (this.authenticationCertificate != null)) {
            DnieReadResult.validateCertificate(this.authenticationCertificateChain, this.authenticationCertificate);
        }

        if ((this.signatureCertificateChain != null) && (this.signatureCertificate != null)) {
            DnieReadResult.validateCertificate(this.signatureCertificateChain, this.signatureCertificate);
        }
    }

    /**
     * Builds the path from the chain in array order (the Java X.509 CertPath convention is target
     * first, moving toward the anchor). The separate certificate argument is used only to find the
     * OCSP responder address; it is not added to the path.
     */
    private static void validateCertificate(X509Certificate[] chain, X509Certificate certificate) throws CertificateException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, CertPathValidatorException {

        List<X509Certificate> certList = Arrays.asList(chain);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        CertPath cp = cf.generateCertPath(certList);
        CertPathValidator pathValidator = CertPathValidator.getInstance("PKIX");
        // The cast holds because a PKIX validator's getRevocationChecker returns a
        // PKIXRevocationChecker.
        PKIXRevocationChecker pkixRevocationChecker = (PKIXRevocationChecker) pathValidator.getRevocationChecker();
        URI ocspResponderUri = DnieTools.getOcspResponderUrl(certificate);
        // With no OCSP address the method throws an unchecked SecurityException, which is not one
        // of the declared checked exceptions, so callers catching only those will not catch it.
        if (ocspResponderUri == null) {
            throw new SecurityException("Cannot obtain OCSP URI");
        }
        pkixRevocationChecker.setOcspResponder(ocspResponderUri);
        Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
        // This is the only trust anchor, so any chain that does not lead to this root is rejected.
        // The null second argument means no name constraints are applied.
        trustAnchors.add(new TrustAnchor(DnieCardConstants.DNIE_ROOT_CERTIFICATE, null));
        PKIXParameters params = new PKIXParameters(trustAnchors);
        // Revocation is checked through the explicitly added OCSP checker
        params.setRevocationEnabled(false);
        params.addCertPathChecker(pkixRevocationChecker);

        // A failed path or a revoked certificate surfaces as a CertPathValidatorException thrown
        // here. The returned result is only compared with null, never read.
        CertPathValidatorResult pathResult = pathValidator.validate(cp, params);
        if (pathResult == null) {
            throw new SecurityException("Error validating certificates");
        }
    }
}
