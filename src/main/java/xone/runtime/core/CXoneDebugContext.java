package xone.runtime.core;

import com.pelvera.interfaces.IXoneDebugContext;

import java.util.Stack;

import xone.scripting.vbscript.VbsBlock;

/**
 * The debugging state of one scripting thread: its name, its state code (0 running, 1 break on
 * next instruction, 2 running javascript, 4 idle), break requests, the block and module being run
 * and the scripting context it belongs to.
 */
public class CXoneDebugContext implements IXoneDebugContext {
    private final String m_strName;
    private volatile int m_nState;
    private volatile boolean m_bActive;
    private volatile boolean m_bBreakRequested;
    private volatile boolean m_bBreakPending;
    private volatile boolean m_bBreakOnNextInstruction;
    private volatile boolean m_bPropagateBreak;
    private volatile boolean m_bCodeChanged;
    private volatile boolean m_bInstructionReady;
    private volatile boolean m_bInstructionCompleted;
    private volatile boolean m_bStopDebugging;
    private volatile boolean m_bWaitSync;
    private volatile int m_nContextLanguageType;
    private volatile int m_nCurrentCodeLine = -1;
    private VbsBlock m_currentBlock;
    private XoneScriptingContext m_context;
    private final Stack<String> m_stkModuleNames = new Stack<String>();

    public CXoneDebugContext(String strName) {
        m_strName = strName;
    }

    public String getName() {
        return m_strName;
    }

    public boolean isMainThread() {
        return "MainThread".equals(m_strName);
    }

    public int getState() {
        return m_nState;
    }

    public void setState(int nState) {
        m_nState = nState;
    }

    public void Activate() {
        m_bActive = true;
    }

    public void Deactivate() {
        m_bActive = false;
    }

    public boolean isActive() {
        return m_bActive;
    }

    public boolean getBreakRequested() {
        return m_bBreakRequested;
    }

    public void setBreakRequested(boolean bValue) {
        m_bBreakRequested = bValue;
    }

    public boolean getBreakPending() {
        return m_bBreakPending;
    }

    public void setBreakPending(boolean bValue) {
        m_bBreakPending = bValue;
    }

    public boolean getBreakOnNextInstruction() {
        return m_bBreakOnNextInstruction;
    }

    public void setBreakOnNextInstruction(boolean bValue) {
        m_bBreakOnNextInstruction = bValue;
    }

    public boolean getPropagateBreak() {
        return m_bPropagateBreak;
    }

    public void setPropagateBreak(boolean bValue) {
        m_bPropagateBreak = bValue;
    }

    public boolean getCodeChanged() {
        return m_bCodeChanged;
    }

    public void setCodeChanged(boolean bValue) {
        m_bCodeChanged = bValue;
    }

    public boolean getInstructionReady() {
        return m_bInstructionReady;
    }

    public void setInstructionReady(boolean bValue) {
        m_bInstructionReady = bValue;
    }

    public boolean getInstructionCompleted() {
        return m_bInstructionCompleted;
    }

    public void setInstructionCompleted(boolean bValue) {
        m_bInstructionCompleted = bValue;
    }

    public boolean getStopDebugging() {
        return m_bStopDebugging;
    }

    public void setStopDebugging(boolean bValue) {
        m_bStopDebugging = bValue;
    }

    public boolean getWaitSync() {
        return m_bWaitSync;
    }

    public void setWaitSync(boolean bValue) {
        m_bWaitSync = bValue;
    }

    /**
     * 1 for VBScript, 2 for Javascript.
     */
    public int getContextLanguageType() {
        return m_nContextLanguageType;
    }

    public void setContextLanguageType(int nType) {
        m_nContextLanguageType = nType;
    }

    public VbsBlock getCurrentBlock() {
        return m_currentBlock;
    }

    /**
     * The block also gives the current code line.
     */
    public void setCurrentBlock(VbsBlock block) {
        m_currentBlock = block;
        m_bCodeChanged = false;
    }

    public int getCurrentCodeLine() {
        return m_nCurrentCodeLine;
    }

    public void setCurrentCodeLine(int nLine) {
        m_nCurrentCodeLine = nLine;
    }

    public XoneScriptingContext getContext() {
        return m_context;
    }

    public void setContext(XoneScriptingContext context) {
        m_context = context;
        if (context != null)
            m_nContextLanguageType = 1;
    }

    /**
     * The module on top of the stack of nested modules being run.
     */
    public synchronized String getCurrentModuleName() {
        return m_stkModuleNames.isEmpty() ? null : m_stkModuleNames.peek();
    }

    public synchronized void setCurrentModuleName(CharSequence moduleName) {
        m_stkModuleNames.push(moduleName == null ? "" : moduleName.toString());
    }

    public synchronized String popCurrentModuleName() {
        return m_stkModuleNames.isEmpty() ? null : m_stkModuleNames.pop();
    }

    @Override
    public String toString() {
        return m_strName;
    }
}
