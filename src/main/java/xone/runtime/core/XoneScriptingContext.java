package xone.runtime.core;

import java.util.Stack;
import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSRuntimeScope;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;

/**
 * The state of one VBScript run: the global scope, the stack of local scopes entered by called
 * functions, the scripts included in the run and the script being executed.
 */
public class XoneScriptingContext {
    private final XoneApplication m_app;
    private final IRuntimeScope m_globalScope;
    private final Stack<IRuntimeScope> m_stkScopes = new Stack<IRuntimeScope>();
    private final Vector<VbsScript> m_lstIncludedScripts = new Vector<VbsScript>();
    private VbsScript m_currentScript;
    private int m_nCurrentCodeLine = -1;

    public XoneScriptingContext(XoneApplication app) {
        m_app = app;
        m_globalScope = new XoneVBSRuntimeScope(app, app.getMessageHolder(), true);
        m_stkScopes.push(m_globalScope);
    }

    public IRuntimeScope getGlobalScope() {
        return m_globalScope;
    }

    public IRuntimeScope getCurrentScope() {
        return m_stkScopes.isEmpty() ? m_globalScope : m_stkScopes.peek();
    }

    /**
     * A function call opens a local scope owned by the function object.
     */
    public void EnterScope(IRuntimeObject execObject) {
        m_stkScopes.push(new XoneVBSRuntimeScope(execObject, m_app.getMessageHolder(), false));
    }

    /**
     * The global scope is never left.
     */
    public void LeaveScope() {
        if (m_stkScopes.size() > 1)
            m_stkScopes.pop();
    }

    public void SetNamedItem(IRuntimeObject item) {
        getCurrentScope().SetNamedItem(item);
    }

    public void AddIncludedScript(VbsScript script) {
        if (script != null && !m_lstIncludedScripts.contains(script))
            m_lstIncludedScripts.add(script);
    }

    public Vector<VbsScript> GetIncludedScripts() {
        return m_lstIncludedScripts;
    }

    /**
     * Compiles the code as module strModuleName and makes it the current script. False when it
     * does not compile to a script.
     */
    public boolean ParseScript(String strModuleName, String strCode) throws XoneScriptException {
        VbsFScript compiler = new VbsFScript(strModuleName, m_app.getMessageHolder());
        compiler.AddLines("\r\n");
        compiler.AddLines(strCode);
        VbsScript script = compiler.RunCode();
        if (script == null)
            return false;
        m_currentScript = script;
        return true;
    }

    public VbsScript getCurrentScript() {
        return m_currentScript;
    }

    public void setCurrentScript(VbsScript script) {
        m_currentScript = script;
    }

    public int getCurrentCodeLine() {
        IRuntimeScope scope = getCurrentScope();
        if (scope != null && scope.getCurrentCodeLine() > 0)
            return scope.getCurrentCodeLine();
        return m_nCurrentCodeLine;
    }

    public void setCurrentCodeLine(int nLine) {
        m_nCurrentCodeLine = nLine;
        IRuntimeScope scope = getCurrentScope();
        if (scope != null)
            scope.setCurrentCodeLine(nLine);
    }

    /**
     * Drops the local scopes and the included scripts.
     */
    public void Clear() {
        m_stkScopes.clear();
        m_stkScopes.push(m_globalScope);
        m_lstIncludedScripts.clear();
        m_currentScript = null;
    }
}
