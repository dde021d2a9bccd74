package xone.runtime.core;

import java.util.Hashtable;
import java.util.Vector;

import xone.scripting.vbscript.VbsScript;

/**
 * What a script runs against: its host object or collection, the named parameters it sees and
 * the scripts included for this run only.
 */
public class ScriptContext {
    private final XoneDataObject m_objectHost;
    private final XoneDataCollection m_collectionHost;
    private final Hashtable<String, Object> m_lstParams = new Hashtable<String, Object>();
    private final Vector<VbsScript> m_lstLocalIncludes = new Vector<VbsScript>();

    public ScriptContext(XoneDataObject objectHost) {
        m_objectHost = objectHost;
        m_collectionHost = objectHost == null ? null : objectHost.getOwnerCollection();
    }

    public ScriptContext(XoneDataCollection collectionHost) {
        m_objectHost = null;
        m_collectionHost = collectionHost;
    }

    public XoneDataObject getObjectHost() {
        return m_objectHost;
    }

    public XoneDataCollection getCollectionHost() {
        return m_collectionHost;
    }

    /**
     * A null value removes the parameter (Hashtable holds no nulls).
     */
    public void AddParam(String strName, Object oValue) {
        if (strName == null)
            return;
        if (oValue == null)
            m_lstParams.remove(strName);
        else
            m_lstParams.put(strName, oValue);
    }

    public Hashtable<String, Object> GetParams() {
        return m_lstParams;
    }

    public void AddLocalInclude(VbsScript script) {
        if (script != null)
            m_lstLocalIncludes.add(script);
    }

    public Vector<VbsScript> getLocalIncludes() {
        return m_lstLocalIncludes;
    }
}
