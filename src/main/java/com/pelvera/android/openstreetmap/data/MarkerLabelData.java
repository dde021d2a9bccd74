/*
 * Collects the text and styling of a label drawn on a marker icon. It is filled through chained
 * setters that each return this, and read back through the getters.
 */
package com.pelvera.android.openstreetmap.data;

import android.graphics.Typeface;

import java.io.File;

public class MarkerLabelData {
    private String sText;
    private Typeface typeface;
    /**
     * Unset numeric fields stay 0, so the font size is 0 and the colors are 0, which as an Android
     * color int is fully transparent.
     */
    private int nFontColor;
    private float nFontSize;
    private int nBackgroundColor;
    private int nBorderColor;

    public MarkerLabelData()
    {
    }

    public MarkerLabelData setText(final String sText)
    {
        this.sText = sText;
        return this;
    }

    /**
     * A path that does not exist or names a directory is ignored and the previous typeface stays;
     * otherwise the font is loaded from the file.
     */
    public MarkerLabelData setFont(final String sFontPath)
    {
        File fontFile = new File(sFontPath);
        if (!fontFile.exists() || !fontFile.isFile()) {
            return this;
        }
        return setFont(Typeface.createFromFile(sFontPath));
    }

    public MarkerLabelData setFont(final Typeface font)
    {
        this.typeface = font;
        return this;
    }

    public MarkerLabelData setFontColor(final int nFontColor)
    {
        this.nFontColor = nFontColor;
        return this;
    }

    public MarkerLabelData setFontSize(final float nFontSize)
    {
        this.nFontSize = nFontSize;
        return this;
    }

    public MarkerLabelData setBackgroundColor(final int nBackgroundColor)
    {
        this.nBackgroundColor = nBackgroundColor;
        return this;
    }

    public MarkerLabelData setBorderColor(final int nBorderColor)
    {
        this.nBorderColor = nBorderColor;
        return this;
    }

    public String getText()
    {
        return sText;
    }

    /**
     * Without a set font the label uses Typeface.DEFAULT, so callers never get null here.
     */
    public Typeface getTypeface()
    {
        if (typeface == null) {
            return Typeface.DEFAULT;
        }
        return typeface;
    }

    public int getFontColor()
    {
        return nFontColor;
    }

    public float getFontSize()
    {
        return nFontSize;
    }

    public int getBackgroundColor()
    {
        return nBackgroundColor;
    }

    public int getBorderColor()
    {
        return nBorderColor;
    }
}
