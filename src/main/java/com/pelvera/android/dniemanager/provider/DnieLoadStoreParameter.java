package com.pelvera.android.dniemanager.provider;

import com.pelvera.android.dniemanager.card.Dnie;

import java.security.KeyStore;

/**
 * Loads the DnieKeyStore from a card whose password was set with Dnie.setPassword.
 */
public final class DnieLoadStoreParameter implements KeyStore.LoadStoreParameter {

    private final Dnie dnie;

    public DnieLoadStoreParameter(Dnie dnie) {
        if (dnie == null)
            throw new IllegalArgumentException("Dnie cannot be null");
        this.dnie = dnie;
    }

    public Dnie getDnie() {
        return dnie;
    }

    /** The password is held by the card object, not by this parameter. */
    @Override
    public KeyStore.ProtectionParameter getProtectionParameter() {
        return null;
    }
}
