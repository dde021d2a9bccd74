package xone.runtime.core;

import com.pelvera.exceptions.XoneGenericException;

/**
 * A collection named by the application is neither in the mappings nor in an external file.
 */
public class XoneCollectionNotFoundException extends XoneGenericException {
    private static final long serialVersionUID = 1L;

    private final String m_strCollName;

    public XoneCollectionNotFoundException(int nCode, String strMessage, String strCollName) {
        super(nCode, strMessage);
        m_strCollName = strCollName;
    }

    public String getCollectionName() {
        return m_strCollName;
    }
}
