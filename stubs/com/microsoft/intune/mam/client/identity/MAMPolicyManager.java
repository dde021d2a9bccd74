// Stand-in for Microsoft Intune's MAM SDK (not served by any registry): not the vendor's code.
package com.microsoft.intune.mam.client.identity;

import android.content.Context;

import com.microsoft.intune.mam.policy.AppPolicy;

public final class MAMPolicyManager {

    private MAMPolicyManager() {
    }

    public static AppPolicy getPolicy(Context context) {
        return new AppPolicy();
    }
}
