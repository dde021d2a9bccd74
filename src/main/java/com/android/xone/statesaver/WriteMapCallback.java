package com.android.xone.statesaver;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implementations write the value as one element under the given name, or throw.
 */
public interface WriteMapCallback {
    /**
     * Called from writeMapXml when it discovers an object it does not
     * know how to handle.
     */
    void writeUnknownObject(Object v, String name, XmlSerializer out)
            throws XmlPullParserException, IOException;
}
