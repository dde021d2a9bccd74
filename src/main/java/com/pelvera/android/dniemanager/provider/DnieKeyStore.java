package com.pelvera.android.dniemanager.provider;

import com.pelvera.android.dniemanager.card.Dnie;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Read-only key store over a card. Loading verifies the card password; the entries are the keys
 * and certificates the card gives access to. The card's certificate files are reached through its
 * secure channel, which this reader does not open, so a loaded store holds no entries and its
 * getters answer null.
 */
public final class DnieKeyStore extends KeyStoreSpi {

    private final Map<String, Key> keys = new HashMap<>();
    private final Map<String, Certificate[]> certificates = new HashMap<>();
    private Dnie dnie;

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) {
        if (!(param instanceof DnieLoadStoreParameter))
            throw new IllegalArgumentException("DnieKeyStore is loaded with a DnieLoadStoreParameter");
        dnie = ((DnieLoadStoreParameter) param).getDnie();
        dnie.verifyPassword();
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
