package xone.runtime.core;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * A script object of the application with no default method, scope, type info or property
 * manager: scripts reach it only through Invoke.
 */
public abstract class XoneAppRuntimeObject implements IRuntimeObject {
    protected final XoneApplication m_app;

    protected XoneAppRuntimeObject(XoneApplication app) {
        m_app = app;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sName) {
        return null;
    }

    @Override
    public Object GetPropertyManager(String sName, Object[] oParams) {
        return null;
    }
}
