// Stand-in for Microsoft Intune's MAM SDK (not served by any registry): not the vendor's code.
// Without a management service no policy is enrolled, so no PIN is required.
package com.microsoft.intune.mam.policy;

public class AppPolicy {

    public boolean getIsPinRequired() {
        return false;
    }
}
