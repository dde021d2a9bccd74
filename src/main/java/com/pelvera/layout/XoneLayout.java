package com.pelvera.layout;

/**
 * The layout a list item is drawn with: the root of its layout tree.
 */
public class XoneLayout {
    private final XoneDataLayout rootLayout;

    public XoneLayout(XoneDataLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public XoneDataLayout getRootLayout() {
        return rootLayout;
    }
}
