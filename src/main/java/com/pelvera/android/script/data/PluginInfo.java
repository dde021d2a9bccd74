package com.pelvera.android.script.data;

/**
 * One plugin or custom view published by an installed package: the package that holds it, the
 * alias scripts know it by and the class to load.
 */
public class PluginInfo {

    private final String sPackageName;
    private final String sAlias;
    private final String sClassId;

    public PluginInfo(String sPackageName, String sAlias, String sClassId) {
        this.sPackageName = sPackageName;
        this.sAlias = sAlias;
        this.sClassId = sClassId;
    }

    public String getPackageName() {
        return sPackageName;
    }

    public String getAlias() {
        return sAlias;
    }

    public String getClassId() {
        return sClassId;
    }

    @Override
    public String toString() {
        return "Plugin " + sAlias + " (" + sPackageName + ", " + sClassId + ")";
    }
}
