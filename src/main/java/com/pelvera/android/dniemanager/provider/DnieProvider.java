package com.pelvera.android.dniemanager.provider;

import java.security.Provider;

/**
 * Security provider "DnieProvider" with the "DnieKeyStore" key store type.
 */
public final class DnieProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public DnieProvider() {
        super("DnieProvider", 1.0, "DNIe key store provider");
        put("KeyStore.DnieKeyStore", DnieKeyStore.class.getName());
    }
}
