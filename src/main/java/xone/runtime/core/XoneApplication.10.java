package xone.runtime.core;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import com.jaltemex.common.LittleEndianDataInputStream;
import com.jaltemex.common.LittleEndianDataOutputStream;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.StackFrame;
import com.pelvera.android.javascript.debugguer.VariablesProxy;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;

import xone.develop.debugging.RunDebugThread;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.ItemPurpose;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsScript;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneApplication  implements IXoneApp,
                                                IScriptRuntime,
                                                IRuntimeObject,
                                                IXoneFileLoader,
                                                IDebuggingProcess,
                                                ILocale,
                                                GuiCallback,
                                                Parcelable {

    protected boolean m_bBreakPending;
    protected boolean m_bBreakRequested;
    protected boolean m_bPropagateBreak;
    protected CXoneDebugContext m_currentDbgContext;
    protected ServerSocket m_debugSocket;
    protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;
    protected RunDebugThread m_thrDebug;
    protected ThreadLocal<XoneScriptingContext> m_currentContext;
    protected int m_nDebugPort;
    protected Semaphore m_smState;
    protected Object m_dbgLocker;
    protected List<CXoneDebugContext> m_lstDebugContexts;

    private byte[] ProcessAddOrRemoveBreakpoint(byte[] byData, boolean bRemove)
    {
        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Enter.");
        ByteArrayInputStream bais = new ByteArrayInputStream(byData);
        LittleEndianDataInputStream ledis = new LittleEndianDataInputStream(bais);
        int nLine = 0;
        try {
            nLine = ledis.readInt();

            ledis.close();
            bais.close();
        }
        catch (IOException e) {
            Utils.DebugLog("XOneDebug.log", "ProcessAddBreakpoint Error=" + e.getMessage());
            return null;
        }

        String sModule = StringUtils.ReadFromBytes(byData, 4, -1);
        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + sModule + " Line=" + String.valueOf(nLine));

        if (bRemove)
            RemoveBreakpoint(sModule, nLine);
        else
            AddBreakpoint(sModule, nLine);

        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Out.");
        return null;
    }

    private void RemoveBreakpoint(String sModule, int nLine)
    {
        XoneVbsModuleBreakpointList moduleList = GetBreakpointList(sModule);

        if (moduleList == null) {
            moduleList = GetBreakpointList(sModule);
            if (moduleList == null)
                return;
        }

        moduleList.RemoveBreakpoint(nLine);
    }


    private byte[] GetModuleCode(byte[] byData)
    {
        String sModuleName = StringUtils.ReadFromBytes(byData);

        VbsScript theModule = GetModule(sModuleName);
        if (theModule == null)
            return null;

        if (theModule.IsReady() == false)
            return null;

        int nLines = theModule.getOwner().getLineLoader().getLineCount();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i=0; i < nLines; i++)
        {
            String sLine = theModule.getOwner().GetLine(i);
            try {
                StringUtils.CopyAsBytes(sLine, baos);
                baos.write(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] byModule = baos.toByteArray();

        Utils.closeSafely(baos);

        return byModule;
    }

    private VbsScript GetModule(String sModuleName)
    {
        if (m_lstIncludeFiles.containsKey("vbscript") == false)
            return null;

        Hashtable<String, VbsScript> vbsModules = m_lstIncludeFiles.get("vbscript");
        if (vbsModules == null)
            return null;

        if (vbsModules.containsKey(sModuleName) == true)
            return vbsModules.get(sModuleName);

        return null;
    }

    private byte[] GetModuleList()
    {
        if (m_lstIncludeFiles.containsKey("vbscript") == false)
            return null;

        Hashtable<String, VbsScript> vbsModules = m_lstIncludeFiles.get("vbscript");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Enumeration<String> keys = vbsModules.keys();
        while (keys.hasMoreElements()) {
            String sModule = keys.nextElement();
            try {
                StringUtils.CopyAsBytes(sModule, baos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            baos.write(0);
        }

        byte[] byModules = baos.toByteArray();

        Utils.closeSafely(baos);

        return byModules;
    }


    private byte[] GetCurrentModuleName() {
        if (m_currentContext == null) return null;

        XoneScriptingContext context = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive()) {
                // Javascript: the module is the URL of the last stack frame
                if (m_currentDbgContext.getContextLanguageType() == 2){
                    Dim dbg =  XOneJavascript.getDebugImpl();
                    if (dbg == null)
                        return null;
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame == null)
                        return null;
                    return frame.getUrl().getBytes();
                }
                if (TextUtils.isEmpty(m_currentDbgContext.getCurrentModuleName()))
                    context = m_currentDbgContext.getContext();
            }
        }
        if (context == null) return null;

        VbsScript theScript = null;
        if (context.getCurrentScope().getCurrentScript() != null)
            theScript = (VbsScript) context.getCurrentScope().getCurrentScript();
        else
            theScript = context.getCurrentScript();

        if (theScript == null) return null;

        if (theScript.IsReady() == false)
            return null;

        String sModuleName = theScript.getModuleName();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            StringUtils.CopyAsBytes(sModuleName, baos);
            result = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }



    private byte[] GetLocalVariables() {
        if (m_currentContext == null) return null;

        Utils.DebugLog("XOneAndroidFramework", " +++ GetLocalVariables Enter.");

        CXoneDebugContext dbgContext = null;
        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Si es JS optener vars de ahi
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg = XOneJavascript.getDebugImpl();
                if (dbg != null){
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame != null)
                        VariablesProxy.getLocalVariables(baos, XOneJavascript.getDebugImpl(), XOneJavascript.getDebugImpl().currentContextData().getLastFrame().scope(), 0);
                }
            }
            else
            {
                List<String> lstVars = dbgContext.getContext().getCurrentScope().getLocalVariables();
                if (lstVars != null) {
                    for (int i = 0; i < lstVars.size(); i++) {
                        String sVar = lstVars.get(i);
                        IReadable pItem = (IReadable) dbgContext.getContext().getCurrentScope().GetNamedItem(sVar, ItemPurpose.ITEM_PURPOSE_EVAL);
                        Object data = null;
                        try {
                            data = pItem.getValue();
                        } catch (Exception ex) {
                        }
                        String sData = (data == null) ? "Empty" : data.toString();
                        try {
                            StringUtils.CopyAsBytes(sVar, baos);
                            baos.write(0);
                            StringUtils.CopyAsBytes(sData, baos);
                            baos.write(0);
                        } catch (IOException e) {
                        }
                    }
                }
            }


            // return the values


            byte result[] = baos.toByteArray();

            Utils.closeSafely(baos);
            Utils.DebugLog("XOneAndroidFramework", " +++ GetLocalVariables Out.");
            return result;
        }

        return null;
    }

    private byte[] GetDebugState() {
        int nState = -1;
        byte[] byResponse = {0,0,0,0};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            synchronized (m_dbgLocker)
            {
                if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                    nState = m_currentDbgContext.getState();
            }
            m_smState.release();

            baos.write(NumberUtils.RenderAsUint32(nState));
            byResponse = baos.toByteArray();
            baos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return byResponse;
    }

    private byte[] FreeRun() {

        if (m_currentDbgContext != null
                && m_currentDbgContext.isActive()
                && m_currentDbgContext.getContextLanguageType() == 2) {
            Dim dbg = XOneJavascript.getDebugImpl();
            if (dbg != null)
                dbg.setReturnValue(3);
            getDebugContext().setState(0);
            return null;
        }

        for (int i = 0; i < m_lstDebugContexts.size(); i++) {
            CXoneDebugContext dbgContext = m_lstDebugContexts.get(i);
            if (dbgContext.isActive() == false)
                continue;
            if (!dbgContext.getInstructionReady())
                continue;
            dbgContext.setPropagateBreak(false);
            dbgContext.setBreakOnNextInstruction(false);
            dbgContext.setInstructionCompleted(false);
            dbgContext.setBreakPending(false);
            dbgContext.setBreakRequested(false);
        }
        return null;
    }

    private byte[] StepOver() {
        CXoneDebugContext dbgContext = null;
        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null)
                    dbg.setReturnValue(0);
                return null;
            }
            if (m_currentDbgContext.getInstructionReady() == false)
                return null;

            m_currentDbgContext.setBreakOnNextInstruction(true);
            m_currentDbgContext.setInstructionCompleted(false);
            m_currentDbgContext.setPropagateBreak(false);
            m_currentDbgContext.setBreakPending(false);

            while (m_currentDbgContext.getInstructionCompleted() == false && m_currentDbgContext.getCodeChanged() == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        return  GetCurrentCodeLine();
    }

    private byte[] StepInto() {
        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null)
                    dbg.setReturnValue(1);
                return null;
            }
            if (dbgContext.getInstructionReady() == false)
                return null;

            dbgContext.setBreakOnNextInstruction(true);
            dbgContext.setInstructionCompleted(false);
            dbgContext.setPropagateBreak(true);
            dbgContext.setBreakPending(false);

            while (dbgContext.getInstructionCompleted() == false && dbgContext.getCodeChanged() == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return GetCurrentCodeLine();
    }

    private byte[] GetCurrentCodeLine() {
        int nLine = -1;
        byte[] byLine = {0,0,0,0};

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext == null)
                return byLine;

            // Si es JS optengo el nro de linea del debugger
            if (m_currentDbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null){
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame != null)
                        nLine = frame.getLineNumber();
                }
            }
            else {

                nLine = m_currentDbgContext.getCurrentCodeLine();
                if ( nLine > 0)
                    nLine = m_currentDbgContext.getCurrentCodeLine();
                else
                    nLine = m_currentDbgContext.getContext().getCurrentCodeLine();
                if (nLine > 0)
                    if ( m_currentDbgContext.getCodeChanged())
                    nLine = -1;
            }

            LittleEndianDataOutputStream ledos = new LittleEndianDataOutputStream();
            try {
                ledos.writeInt(nLine);
                byLine = ledos.toByteArray();
                ledos.close();
            } catch (IOException e) {

            }

            return byLine;
        }
    }

    private byte[] GetCurrentCode() {
        VbsScript theScript = null;

        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (m_currentDbgContext.getContext().getCurrentScope().getCurrentScript() != null)
                theScript = (VbsScript) m_currentDbgContext.getContext().getCurrentScope().getCurrentScript();
            else
                theScript = m_currentDbgContext.getContext().getCurrentScript();

            if (theScript == null) return null;

            if (theScript.IsReady() == false)
                return null;

            int nLines = theScript.getOwner().getLineLoader().getLineCount();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int i = 0; i < nLines; i++) {
                String sLine = theScript.getOwner().GetLine(i);
                try {
                    StringUtils.CopyAsBytes(sLine, baos);
                    baos.write(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            byte[] result = baos.toByteArray();
            Utils.closeSafely(baos);
            m_currentDbgContext.setCodeChanged(false);
            return result;
        }
        return null;
    }

    private byte[] WaitForBreak()
    {
        byte[] byResponse = {0,0,0,0};

        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker)
        {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            // Wait up to 30 seconds for the debuggee to stop on an instruction
            int timeout = 30000;
            while (!m_currentDbgContext.getInstructionReady()) {
                try {
                    Thread.sleep(100);
                    timeout -= 100;
                    if (timeout > 0)
                        continue;
                } catch (InterruptedException e) {
                }
                break;
            }

            int nBreakreached = 0;
            if (m_currentDbgContext.getInstructionReady())
                nBreakreached = 1;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(NumberUtils.RenderAsUint32(nBreakreached));
                byResponse = baos.toByteArray();
                baos.close();
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        return byResponse;
    }

    private byte[] BreakOnNextInstruction()
    {
        Break(true);
        m_bBreakRequested = true;
        m_bBreakPending = true;
        m_bPropagateBreak = true;
        Dim dbg =  XOneJavascript.getDebugImpl();
        if (dbg != null)
            dbg.setBreak();
        return null;
    }

    private void createDebugSocket() {
        try {
            if (m_debugSocket == null) {
                if (Build.VERSION.SDK_INT >= 26)
                    TrafficStats.getAndSetThreadStatsTag(1002);
                m_debugSocket = new ServerSocket();
                InetSocketAddress sockAddr = new InetSocketAddress(m_nDebugPort);
                m_debugSocket.bind(sockAddr);
            }
        } catch (IOException ex) {
            m_debugSocket = null;
            ex.printStackTrace();
            m_thrDebug = null;
        }
    }

    @Override
    public void DebuggingThread() {
        Utils.DebugLog("XOneDebug.log", "DebuggingThread Enter.");
        createDebugSocket();
        CXoneDebugContext dbgContext = getDebugContext();

        while (!dbgContext.getStopDebugging()) {
            Socket connectionSocket = null;
            try {
                if (m_debugSocket == null)
                    createDebugSocket();
                if (m_debugSocket == null) {
                    Utils.DebugLog("XOneDebug.log", "DebuggingThread Stopped.");
                    return;
                }
                connectionSocket = m_debugSocket.accept(); // blocking
                connectionSocket.setSoTimeout(300000);
            } catch (IOException e) {
            }

            if (dbgContext.getStopDebugging())
                break;
            if (connectionSocket == null)
                continue;
            int processstage = 0;
            while (!dbgContext.getStopDebugging()) {
                byte[] byResponse = null;
                try {
                    processstage = 1;
                    LittleEndianDataInputStream dis = new LittleEndianDataInputStream(connectionSocket.getInputStream());
                    int nCommand = dis.readInt();
                    int nSize = dis.readInt();
                    processstage = 2;

                    byte[] byData = null;
                    if (nSize > 0) {
                        byData = new byte[nSize];
                        dis.read(byData, 0, nSize);
                    }
                    dis.close();

                    processstage = 3;
                    byResponse = ProcessDebuggingCommand(nCommand, byData);
                    processstage = 4;
                    if (dbgContext.getStopDebugging())
                        break;

                    int nResponseSize = byResponse != null ? byResponse.length : 0;
                    processstage = 5;
                    LittleEndianDataOutputStream los = new LittleEndianDataOutputStream();
                    los.writeInt(nResponseSize);
                    processstage = 6;
                    if (byResponse != null)
                        los.write(byResponse);
                    processstage = 7;
                    if (dbgContext.getStopDebugging())
                        break;
                    byData = los.toByteArray();
                    los.close();
                    OutputStream outToClient = connectionSocket.getOutputStream();
                    outToClient.write(byData);
                    outToClient.flush();
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                    Thread.yield();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.DebugLog("XOneDebug.log", "DebuggingThread Error=" + Utils.getThrowableMessage(ex) +": " + StringUtils.SafeToString(Integer.valueOf(processstage)));
                    break;
                }
            }
            Utils.closeSocketSafely(connectionSocket);
            if (dbgContext.getStopDebugging())
                break;
        }
        Utils.closeServerSocketSafely(m_debugSocket);
        m_debugSocket = null;
        dbgContext.setStopDebugging(false);
        m_thrDebug = null;
    }

    public boolean isDebugging() {
        return m_thrDebug != null;
    }

}
