// Stand-in for Microsoft Intune's MAM SDK (not served by any registry): not the vendor's code.
package com.microsoft.intune.mam.policy;

public interface MAMUserInfo {

    String getPrimaryUser();
}
