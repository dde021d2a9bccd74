// Stand-in for Microsoft Intune's MAM SDK (not served by any registry): not the vendor's code.
// No device management service exists here, so no MAM component is ever available.
package com.microsoft.intune.mam.client.app;

public final class MAMComponents {

    private MAMComponents() {
    }

    public static <T> T get(Class<T> componentClass) {
        return null;
    }
}
