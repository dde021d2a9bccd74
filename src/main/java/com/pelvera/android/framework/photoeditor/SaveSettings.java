package com.pelvera.android.framework.photoeditor;

/**
 * How the photo editor is captured: with the transparent areas made white or not, and whether
 * the added views and the brush drawing are removed afterwards.
 */
public class SaveSettings {

    private final boolean bTransparencyEnabled;
    private final boolean bClearViewsEnabled;
    private final boolean bClearBrushEnabled;

    public SaveSettings(boolean bTransparencyEnabled, boolean bClearViewsEnabled, boolean bClearBrushEnabled) {
        this.bTransparencyEnabled = bTransparencyEnabled;
        this.bClearViewsEnabled = bClearViewsEnabled;
        this.bClearBrushEnabled = bClearBrushEnabled;
    }

    public boolean isTransparencyEnabled() {
        return bTransparencyEnabled;
    }

    public boolean isClearViewsEnabled() {
        return bClearViewsEnabled;
    }

    public boolean isClearBrushEnabled() {
        return bClearBrushEnabled;
    }
}
