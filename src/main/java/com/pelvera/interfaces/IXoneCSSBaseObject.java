package com.pelvera.interfaces;

/**
 * A style source for one property or frame.
 */
public interface IXoneCSSBaseObject {
    String getPropName();

    String getPropFrame();

    String getPropType();
}
