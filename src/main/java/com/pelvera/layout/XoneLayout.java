package com.pelvera.layout;

/**
 * The layout a list item is drawn with: the root of its layout tree.
 */
public class XoneLayout {
    private final XoneDataLayout m_rootLayout;

    public XoneLayout(XoneDataLayout rootLayout) {
        m_rootLayout = rootLayout;
    }

    public XoneDataLayout getRootLayout() {
        return m_rootLayout;
    }
}
