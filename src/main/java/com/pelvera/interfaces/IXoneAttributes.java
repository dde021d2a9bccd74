/*
 * SAX attribute set that can also be changed, cleared and parcelled between Android components.
 */
package com.pelvera.interfaces;

import android.os.Parcelable;

import org.xml.sax.Attributes;

public interface IXoneAttributes extends Attributes, Parcelable {

    boolean contains(String name);
    void setValue(String name, String value);
    void clearAll();

    void deleteAttribute(String key);
}
