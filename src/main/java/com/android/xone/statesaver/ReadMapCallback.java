package com.android.xone.statesaver;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implementations must consume input through the matching end tag, so the caller's map reading
 * stays aligned.
 */
public interface ReadMapCallback {
    /**
     * Read the next object from an xml stream.
     * <p>
     * At this point the initial start tag that specifies
     * the type has been read. This method read until the
     * end tag.
     */
    Object readThisUnknownObjectXml(XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException, IllegalAccessException, NoSuchFieldException, ClassNotFoundException;
}
