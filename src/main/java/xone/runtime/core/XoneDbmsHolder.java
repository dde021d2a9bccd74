package xone.runtime.core;

import com.pelvera.interfaces.IXmlNode;

/**
 * One "dbms" node of the dbms file, looked up by name: the settings of a database engine.
 */
public class XoneDbmsHolder {
    private final IXmlNode m_node;

    public XoneDbmsHolder(IXmlNode node) {
        m_node = node;
    }

    public IXmlNode getNode() {
        return m_node;
    }

    public String getName() {
        return m_node == null ? null : m_node.getAttrValue("name");
    }

    public String getAttrValue(String strName) {
        return m_node == null ? null : m_node.getAttrValue(strName);
    }
}
