package com.pelvera.android.dniemanager.provider;

import com.pelvera.android.dniemanager.card.Dnie;
import com.pelvera.android.dniemanager.exceptions.AuthenticationModeLockedException;
import com.pelvera.android.dniemanager.exceptions.DnieException;
import com.pelvera.android.dniemanager.exceptions.InvalidDniePasswordException;

import es.gob.jmulticard.card.BadPinException;
import es.gob.jmulticard.card.CardException;
import es.gob.jmulticard.card.CryptoCard;
import es.gob.jmulticard.card.CryptoCardException;
import es.gob.jmulticard.card.PrivateKeyReference;
import es.gob.jmulticard.card.dnie.DniePrivateKeyReference;
import es.gob.jmulticard.jse.provider.DniePrivateKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only key store over a card. Loading reads, with the card password, the card's certificates
 * and private-key references: each certificate is an entry under its card alias with its chain
 * (the certificate, then the card's intermediate CA), each private key under its card label, and
 * each certificate's public key under the name given in PUBLIC_KEY_ALIASES.
 */
public final class DnieKeyStore extends KeyStoreSpi {

    /** Card alias of the intermediate CA certificate that issued the holder's certificates. */
    private static final String INTERMEDIATE_CA_ALIAS = "CertCAIntermediaDGP";
    private static final Map<String, String> PUBLIC_KEY_ALIASES = new HashMap<>();

    static {
        PUBLIC_KEY_ALIASES.put("CertAutenticacion", "AuthenticationPublicKey");
        PUBLIC_KEY_ALIASES.put("CertFirmaDigital", "SignaturePublicKey");
    }

    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Certificate[]> certificates = new HashMap<>();
    private Dnie dnie;

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        if (!(param instanceof DnieLoadStoreParameter))
            throw new IllegalArgumentException("DnieKeyStore is loaded with a DnieLoadStoreParameter");
        dnie = ((DnieLoadStoreParameter) param).getDnie();
        try {
            final CryptoCard card = dnie.getCryptoCard();
            X509Certificate intermediateCa = null;
            try {
                intermediateCa = card.getCertificate(INTERMEDIATE_CA_ALIAS);
            } catch (CryptoCardException ignored) {
            }
            for (String sAlias : card.getAliases()) {
                final X509Certificate certificate = card.getCertificate(sAlias);
                if (certificate == null)
                    continue;
                // X509Certificate arrays, as DnieManager casts the chains.
                certificates.put(sAlias, intermediateCa == null || sAlias.equals(INTERMEDIATE_CA_ALIAS)
                        ? new X509Certificate[] { certificate } : new X509Certificate[] { certificate, intermediateCa });
                if (PUBLIC_KEY_ALIASES.containsKey(sAlias))
                    keys.put(PUBLIC_KEY_ALIASES.get(sAlias), certificate.getPublicKey());
                final PrivateKeyReference reference = card.getPrivateKey(sAlias);
                if (reference instanceof DniePrivateKeyReference && certificate.getPublicKey() instanceof RSAPublicKey)
                    keys.put(((DniePrivateKeyReference) reference).getLabel(), new DniePrivateKey(
                            (DniePrivateKeyReference) reference, ((RSAPublicKey) certificate.getPublicKey()).getModulus()));
            }
        } catch (BadPinException e) {
            throw new InvalidDniePasswordException(e.getRemainingRetries());
        } catch (es.gob.jmulticard.card.AuthenticationModeLockedException e) {
            throw new AuthenticationModeLockedException();
        } catch (CardException e) {
            throw new DnieException("Reading the card's certificates", e);
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        throw new UnsupportedOperationException("DnieKeyStore is loaded with a DnieLoadStoreParameter");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return keys.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        final Certificate[] chain = certificates.get(alias);
        return chain == null ? null : chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        final Certificate[] chain = certificates.get(alias);
        return chain == null || chain.length == 0 ? null : chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("DnieKeyStore is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("DnieKeyStore is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("DnieKeyStore is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("DnieKeyStore is read-only");
    }

    @Override
    public Enumeration<String> engineAliases() {
        final java.util.Set<String> aliases = new java.util.HashSet<>(keys.keySet());
        aliases.addAll(certificates.keySet());
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return keys.containsKey(alias) || certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return keys.size() + certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return keys.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return !keys.containsKey(alias) && certificates.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Certificate[]> entry : certificates.entrySet()) {
            if (entry.getValue().length > 0 && entry.getValue()[0].equals(cert))
                return entry.getKey();
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("DnieKeyStore is read-only");
    }
}
