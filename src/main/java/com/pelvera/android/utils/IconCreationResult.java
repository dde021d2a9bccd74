package com.pelvera.android.utils;

/**
 * Whether the launcher shortcut of one application could be made.
 */
public class IconCreationResult {
    private final String sAppName;
    private final boolean bResult;

    public IconCreationResult(String sAppName, boolean bResult) {
        this.sAppName = sAppName;
        this.bResult = bResult;
    }

    public String getAppName() {
        return sAppName;
    }

    public boolean getResult() {
        return bResult;
    }
}
