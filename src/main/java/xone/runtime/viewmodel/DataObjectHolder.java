package xone.runtime.viewmodel;

import com.pelvera.interfaces.IXoneObject;

import java.util.HashSet;

/**
 * One change notice of the view model: the data object and the fields that changed in it.
 */
public class DataObjectHolder {
    private final IXoneObject m_dataObject;
    private final HashSet<String> m_lstAffectedFieldNames;

    public DataObjectHolder(IXoneObject dataObject, HashSet<String> lstAffectedFieldNames) {
        m_dataObject = dataObject;
        m_lstAffectedFieldNames = lstAffectedFieldNames == null ? new HashSet<String>() : lstAffectedFieldNames;
    }

    public IXoneObject getDataObject() {
        return m_dataObject;
    }

    public HashSet<String> getAffectedFieldNames() {
        return m_lstAffectedFieldNames;
    }
}
