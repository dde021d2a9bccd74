package com.pelvera.xml;

import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The nodes a selection found, in document order. A snapshot: later changes to the document do
 * not show in it.
 */
class XmlNodeList implements IXmlNodeList {
    private final List<IXmlNode> lstNodes;

    XmlNodeList(List<IXmlNode> lstNodes) {
        this.lstNodes = lstNodes == null ? new ArrayList<IXmlNode>() : lstNodes;
    }

    @Override
    public int count() {
        return lstNodes.size();
    }

    /**
     * The node at nIndex, or null outside the list.
     */
    @Override
    public IXmlNode get(int nIndex) {
        if (nIndex < 0 || nIndex >= lstNodes.size())
            return null;
        return lstNodes.get(nIndex);
    }

    @Override
    public void clear() {
        lstNodes.clear();
    }

    @Override
    public Iterator<IXmlNode> iterator() {
        return lstNodes.iterator();
    }
}
