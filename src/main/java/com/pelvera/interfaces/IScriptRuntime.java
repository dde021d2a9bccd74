package com.pelvera.interfaces;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;

/**
 * The host that runs scripts: named items and variables, the scope stack, the line being run,
 * messages, the object factory and the debugger.
 */
public interface IScriptRuntime {
    IRuntimeObject GetNamedItem(String sName, int nPurpose);

    void SetNamedItem(IRuntimeObject item);

    void AddVariable(String sName, int[] dims);

    IRuntimeTypeInfo GetTypeInfo(String sClassName, String sName);

    void EnterScope(IRuntimeObject localScope);

    void LeaveScope() throws Exception;

    IRuntimeScope getCurrentScope();

    int getCurrentCodeLine();

    void setCurrentCodeLine(int nCurrentLine);

    String GetMessage(String sMessage, String sHelpContext);

    IXoneObjectFactory getObjectFactory();

    ILocale getLocale();

    IDebugger getDebugger();

    String getAbsolutePath(String sPath);
}
