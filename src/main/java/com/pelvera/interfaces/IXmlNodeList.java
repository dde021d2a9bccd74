package com.pelvera.interfaces;

/**
 * An ordered list of XML nodes, as returned by a selection.
 */
public interface IXmlNodeList extends Iterable<IXmlNode> {
    int count();

    IXmlNode get(int nIndex);

    void clear();
}
