package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDebugger;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObjectFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import xone.develop.debugging.RunDebugThread;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsBlock;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.VbsWatchEvaluation;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback , Parcelable 
{
	
	private final Hashtable<String,Hashtable<String, Hashtable<String, Hashtable<String, String>>>> m_lstCollPropValueCaches = new Hashtable<String,Hashtable<String, Hashtable<String, Hashtable<String, String>>>>();
	private String m_strRootPath = "";	
    protected XoneVBSRuntimeFunction m_rtFunctionSolver;
    protected ThreadLocal<XoneScriptingContext> m_currentContext;
    protected List<CXoneDebugContext> m_lstDebugContexts;
    protected List<XoneVbsModuleBreakpointList> m_lstBreakpointLists;
    protected CXoneDebugContext m_currentDbgContext;
    protected Object m_dbgLocker;
    private String m_strAppLc = "1";
	protected RunDebugThread m_thrDebug;	
    protected ServerSocket m_debugSocket;
    private String m_strActiveThread;
    boolean m_bCacheAttrValues;
    private IMessageHolder m_messages;
    protected XoneVBSVariable m_timer;
    protected XoneVBSVariable m_now;
    protected XoneVBSVariable m_date;
    protected XoneVBSVariable m_time;
    protected Hashtable<String,Set<String>> m_lstCollPropUndefinedValues;
    protected Hashtable<String,Hashtable<String, String>> m_lstQualifyCaches;
    private IXoneObjectFactory m_factory;

	private IRuntimeObject GetReservedObject(String name) {
    	
    	if (m_rtFunctionSolver == null) {
    		m_rtFunctionSolver = new XoneVBSRuntimeFunction(this);
    	}
    	
    	if(this.m_rtFunctionSolver.isRuntimeFunction(name)) {
    		return this.m_rtFunctionSolver;
    	}

    	if ((m_factory != null) && (m_factory.GetReservedObject(name) != null)) {
    		return m_factory.GetReservedObject(name);
    	}    	
    	
        IRuntimeObject ret = null;
        Calendar cal;
        String normalized = name.toLowerCase();
        XoneVBSVariable target ;
        if (normalized.equals("timer")) {
            if(m_timer == null) {m_timer = new XoneVBSVariable(name ,null, this);}
            target = m_timer;
            Object value = CalculateTimer();
            try {
                target.AssignValue(value);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            ret = target;
        } else if ((normalized.equals("now")) || (normalized.equals("date")) || (normalized.equals("time"))) {
            cal = Calendar.getInstance();
           
            if (normalized.equals("date")) {
                ObjUtils.ZeroCalendarTime(cal);
                if(this.m_date == null) {this.m_date = new XoneVBSVariable(name ,null, this);}
                target = m_date;
                try {
                    target.AssignValue(cal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (normalized.equals("time")) {
                cal.set(Calendar.DAY_OF_MONTH, 0);
                cal.set(Calendar.MONTH, 0);
                cal.set(Calendar.YEAR, 0);
                if(this.m_time == null) {this.m_time = new XoneVBSVariable(name ,null, this);}
                target = m_time;
                try {
                    target.AssignValue(cal);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if(this.m_now == null) {this.m_now = new XoneVBSVariable(name ,null, this);}
                target = m_now;
                try {
                    target.AssignValue(cal);
                } catch (Exception e) {
                    
                }
            }

            try {													
				target.AssignValue(cal);
			} catch (Exception e) {					
				e.printStackTrace();
			}
            
            
            ret = target;
        }

        return ret;
    }

	public Object CalculateTimer() {       
        
    	Calendar calNow = Calendar.getInstance();
        long higherMilliseconds = (calNow.getTime()).getTime();

        calNow = Calendar.getInstance();
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        
        long lowerMilliseconds = (calNow.getTime()).getTime();

        long diffMilliseconds = higherMilliseconds - lowerMilliseconds;
        Object ret = Long.valueOf(diffMilliseconds / 1000).doubleValue();
		return ret;		
	}

	public Hashtable<String, String> GetQualifyCache(String targetUrl) {
		if (m_lstQualifyCaches.containsKey(targetUrl)) {
			return m_lstQualifyCaches.get(targetUrl);
		} else {
			Hashtable<String, String> ret = new Hashtable<String, String>();
			m_lstQualifyCaches.put(targetUrl, ret);
			return ret;
		}
	}
	
	/*
	 * 
	 * Devuelve el nodo "values" de la collenction pasada
	 * 
	 */
	public Hashtable<String, String> GetCollPropValueCache( String strColName) {		
		if (this.m_bCacheAttrValues == false) {
			return null;
		}
		return GetCollPropValueCache(strColName, "coll", "values");
	}

	public Hashtable<String, String> GetCollPropValueCache( String strColName, String section, String propertyName) {
		
		Hashtable<String, Hashtable<String, Hashtable<String, String>>> sections = null;
		Hashtable<String, Hashtable<String,String>> nodes = null;
		Hashtable<String, String> values = null;
		
		synchronized (m_lstCollPropValueCaches) {

			if (TextUtils.isEmpty(strColName)) {
				throw new NullPointerException("Empty collection name parameter passed to GetCollPropValueCache");
			}

			if (!this.m_lstCollPropValueCaches.containsKey(strColName)) {
				sections = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
				this.m_lstCollPropValueCaches.put(strColName, sections);
			}

			sections = this.m_lstCollPropValueCaches.get(strColName);
		}
		

		synchronized (sections) {
			if (!sections.containsKey(section)) {
				nodes = new Hashtable<String, Hashtable<String, String>>();
				sections.put(section, nodes);
			}

			nodes = sections.get(section);
		}

		synchronized (nodes) {
			
			if (TextUtils.isEmpty(propertyName)) {
				throw new NullPointerException("Empty node name parameter passed to GetCollPropValueCache");
			}

			if (!nodes.containsKey(propertyName)) {
				values = new Hashtable<String, String>();
				nodes.put(propertyName, values);
			}

			values = nodes.get(propertyName);
			return values;
		}		
	}

	public void ClearCollPropValueCache(String strColName) {
		if (this.m_bCacheAttrValues == false) {
			return;
		}
		
		synchronized (this.m_lstCollPropValueCaches) {
			Hashtable<String, Hashtable<String, Hashtable<String, String>>> values;
			
			if(!this.m_lstCollPropValueCaches.containsKey(strColName)){
				values = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
				this.m_lstCollPropValueCaches.put(strColName, values);				
			} else {
				values = this.m_lstCollPropValueCaches.get(strColName);
				if(values!=null){				
					values.clear();
				}
			}
		}
	}

	public void ClearCollPropValueCaches() {
		if (this.m_bCacheAttrValues == true) {
			this.m_lstCollPropValueCaches.clear();
			this.m_lstCollPropUndefinedValues.clear();
		}
	}

	public void ClearCollPropValueCaches(String strColName, String strSection, String strPropName) {
		Hashtable<String, Hashtable<String, Hashtable<String, String>>> sections = null;
		Hashtable<String, Hashtable<String,String>> nodes = null;
		Hashtable<String, String> values = null;
		
		
		synchronized (this.m_lstCollPropValueCaches) {
			
			if(!this.m_lstCollPropValueCaches.containsKey(strColName)){
				sections = new Hashtable<String, Hashtable<String, Hashtable<String, String>>>();
				this.m_lstCollPropValueCaches.put(strColName, sections);				
			}
			sections = this.m_lstCollPropValueCaches.get(strColName);
		}
		
		synchronized (sections) {
			
			if(!sections.containsKey(strSection)){
				nodes = new Hashtable<String, Hashtable<String, String>>();
				sections.put(strSection, nodes);				
			}
			nodes = sections.get(strSection);
		}
		
		synchronized (nodes) {
			
			if(!nodes.containsKey(strPropName)){
				values = new Hashtable<String, String>();
				nodes.put(strPropName, values);				
			}
			values = nodes.get(strPropName);
		}		
		values.clear();
	}

	public Set<String> GetCollPropUndefinedValues(String nodeName) {
		if (this.m_bCacheAttrValues == false) {
			return null;
		}

		if (this.m_lstCollPropUndefinedValues == null) {
			return null;
		}
		
		if ( this.m_lstCollPropUndefinedValues.containsKey(nodeName)  ) {
			return this.m_lstCollPropUndefinedValues.get(nodeName);
		} else {
			
			Set<String> values = new HashSet<String>();		
			this.m_lstCollPropUndefinedValues.put(nodeName, values);
			return values;
		}
	}

	public void RegisterError(int number, String desc) {
    	XoneError err = this.getError();
    	if (err == null) return;
    	
    	err.setNumber(number);
    	err.setDescription(desc);
    	err.setFailedSql(null);
    }

	/** {@inheritDoc} */
	public InputStream LoadFile(String url, boolean isRawLoading) {
		return this.getClass().getResourceAsStream(url);
    }

	public boolean FileExist(String path, boolean isRawPath) {
		File file = new File(path);

		return file.exists() && file.isFile();
	}

	public void setRootPath(String strRootPath) {
		m_strRootPath = strRootPath;
	}

	public void setAppLic(String strAppLic) {
			m_strAppLc = strAppLic;
	}
	
	public String GetApplicationId() {
		return m_strAppLc;
	}
	
	public IDebugger getDebugger() {
		return (m_thrDebug == null) ? null:this;
	}
	
    public void AddBreakpoint(String moduleName, int codeLine) {
        XoneVbsModuleBreakpointList list = this.GetBreakpointList(moduleName);

        if (list == null) {
            list = this.GetBreakpointList(moduleName);

            if (list == null) {
                list = new XoneVbsModuleBreakpointList(moduleName);
                this.m_lstBreakpointLists.add(list);
            }
        }

        list.AddBreakpoint(codeLine);
    }
    
    private XoneVbsModuleBreakpointList GetBreakpointList(String moduleName) {
        int count = m_lstBreakpointLists.size();

        for (int cont = 0; cont < count; cont++) {
            XoneVbsModuleBreakpointList list = m_lstBreakpointLists.get(cont);

            if(list.getModuleName().equals(moduleName)) {
                return list;
            }
        }

        return null;
    }
    
    public void Break(boolean isBreak) {
        CXoneDebugContext context = this.getDebugContext();
        context.setBreakRequested(true);
        context.setBreakPending(true);
        context.setPropagateBreak(isBreak);
        context.setState(1);
    }
    
    public boolean CheckBreakpoint(String moduleName, int codeLine) {
        if (this.m_currentDbgContext != null) {
            CXoneDebugContext context = this.getDebugContext();

            if (!this.m_currentDbgContext.equals(context)) {
                return false;
            }
        }

        XoneVbsModuleBreakpointList list = this.GetBreakpointList(moduleName);

        if (list == null) {
            return false;
        }

        return list.CheckBreakpoint(codeLine);
    }
    
    public void InstructionCompleted() {
        CXoneDebugContext context = this.getDebugContext();

        synchronized (this.m_dbgLocker) {
            if ((m_currentDbgContext != null) && (context.equals(this.m_currentDbgContext)) && (this.m_currentDbgContext.isActive())) {
                this.m_currentDbgContext.setInstructionReady(false);

                if (this.m_currentDbgContext.getBreakOnNextInstruction()) {
                    this.m_currentDbgContext.setBreakPending(true);
                }

                this.m_currentDbgContext.setInstructionCompleted(true);
                this.m_currentDbgContext.setCodeChanged(false);
                this.ChangeState(0);
            }
        }
    }
    
    public Object getCurrentBlock() {
        synchronized (this.m_dbgLocker) {
            if ((m_currentDbgContext != null) && (this.m_currentDbgContext.isActive())) {
                return this.m_currentDbgContext.getCurrentBlock();
            } else {
                return null;
            }
        }
    }
    
   
    public void setCurrentBlock(Object value) {
        VbsBlock block = null;

        if (value != null) {
            if (!(value instanceof VbsBlock)) {
                return;
            }else{
            	block = (VbsBlock)value;
            }
        }

        CXoneDebugContext context = this.getDebugContext();

        synchronized (this.m_dbgLocker) {
            if ((m_currentDbgContext != null) && (this.m_currentDbgContext.isActive())) {
                if (context.equals(this.m_currentDbgContext)) {
                    this.m_currentDbgContext.setCurrentBlock(block);
                }
            }
        }
    }
    
    public void InstructionReady() {
        synchronized (this.m_dbgLocker)
        {
            if ((m_currentDbgContext != null) && (this.m_currentDbgContext.isActive()))
            {
                this.m_currentDbgContext.setInstructionReady(true);
                this.ChangeState(this.m_currentDbgContext.getBreakPending() ? 1 : 0);
            }
        }
    }
 
    public void ScopeChanged()
    {
        synchronized (this.m_dbgLocker)
        {
            if ((m_currentDbgContext != null) && (this.m_currentDbgContext.isActive()))
            {
                this.m_currentDbgContext.setCodeChanged(true);
            }
        }
    }
    
    public boolean getBreakPending()
    {
        CXoneDebugContext context = this.getDebugContext();
        return context.equals(this.m_currentDbgContext) ? context.getBreakPending() : false;
    }
    
    public boolean getCodeChanged()
    {
        CXoneDebugContext context = this.getDebugContext();
        return context.getCodeChanged();
    }
    
    public boolean getPropagateBreak()
    {
        CXoneDebugContext context = this.getDebugContext();
        return context.getPropagateBreak();
    }
    
    public byte[] ProcessDebuggingCommand(int cmdId, byte[] data) {
        byte[] ret = null;

        // Frequently polled commands (state, module name, code line) are not logged on entry
        if ((cmdId != 8) && (cmdId != 10) && (cmdId != 6))
        {
        	Utils.DebugLog("XOneDebug.log", "ProcessDebuggingCommand Enter. CommandCode=" + cmdId);
        }

        switch (cmdId)
        {
            case 0:
                ret = BreakOnNextInstruction();
                break;

            case 1:
                ret = WaitForBreak();
                break;

            case 2:
                ret = StepOver();
                break;

            case 3:
                ret = StepInto();
                break;

            case 5:
                ret = FreeRun();
                break;

            case 6:
                ret = GetCurrentCodeLine();
                break;

            case 7:
                ret = GetCurrentCode();
                break;

            case 8:
                ret = GetDebugState();
                break;

            case 9:
                ret = GetLocalVariables();
                break;

            case 10:
                ret = GetCurrentModuleName();
                break;

            case 11:
                ret = GetModuleList();
                break;

            case 12:
                ret = GetModuleCode(data);
                break;

            case 13:
                ret = ProcessAddOrRemoveBreakpoint(data, false);
                break;

            case 14:
                ret = ProcessEvaluateExpression(data);
                break;

            case 15:
                ret = ProcessAddOrRemoveBreakpoint(data, true);
                break;

            case 16:
                ret = GetScriptingThreadList(data);
                break;

            case 17:
                ret = ActivateScriptingThread(data);
                break;

            case 18:
                ret = GetActiveScriptingThread(data);
                break;
        }

        int count = m_lstDebugContexts.size();

        for (int cont = 0; cont < count; cont++)
        {
            this.m_lstDebugContexts.get(cont).setWaitSync(false);
        }

        if (cmdId != 8)
        {
        	Utils.DebugLog("XOneDebug.log", "ProcessDebuggingCommand Out." );
        }

        return ret;
    }
    
    private byte[] ActivateScriptingThread(byte[] data) {
        m_strActiveThread = "";
        try
        {
            String targetThread = StringUtils.ReadFromBytes(data);
            boolean found = false;

            if (!StringUtils.IsEmptyString(targetThread))
            {
                int count = m_lstDebugContexts.size();

                for (int cont = 0; cont < count; cont++)
                {
                    CXoneDebugContext context = this.m_lstDebugContexts.get(cont);

                    if (context.getName().equals(targetThread))
                    {
                        m_currentDbgContext = context;
                        m_strActiveThread = targetThread;
                        found = true;
                        break;
                    }
                }
            }

            int foundVal = found ? 1 : 0;
            byte[] ret = NumberUtils.RenderAsUint32(foundVal);
            return ret;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    private byte[] GetActiveScriptingThread(byte[] data)
    {
        try {
            if (!StringUtils.IsEmptyString(this.m_strActiveThread))
            {
            	ByteArrayOutputStream fileData = new ByteArrayOutputStream();
            	StringUtils.CopyAsBytes(this.m_strActiveThread, fileData);            
                byte[] ret = fileData.toByteArray();
                return ret;
            }
		} catch (Exception e) {
		}
        
        return null;
    }
    
    private byte[] GetScriptingThreadList(byte[] data)
    {
        final List<String> lstNames = new ArrayList<String>();

        int count = this.m_lstDebugContexts.size();

        for (int cont = 0; cont < count; cont++)
        {
            CXoneDebugContext context = this.m_lstDebugContexts.get(cont);

            if (context.isActive()) {
                lstNames.add(context.getName());
            }
        }

        try {
			ByteArrayOutputStream fileData = new ByteArrayOutputStream();
			byte[] numberLength = NumberUtils.RenderAsUint32(lstNames.size());
	        fileData.write(numberLength);
	
			int threadCount = lstNames.size();
			for (int cont = 0; cont < threadCount; cont++){
				String ThreadName = lstNames.get(cont);
				StringUtils.CopyAsBytes(ThreadName, fileData);
				fileData.write(0);
			}
	
			byte[] ret = fileData.toByteArray();
			return ret;
        
		} catch (Exception e) {
			return null;
		}
    }
    
    private byte[] ProcessEvaluateExpression(byte[] data) {
        String exprText =  "\r\nxpr_debug_result=" + StringUtils.ReadFromBytes(data) + "\r\n";
        VbsFScript scr = new VbsFScript("###evaluate###" , this.m_messages);
        scr.AddLines(exprText);

        VbsScript evaluator;

        try
        {
            evaluator = scr.RunCode("###evaluate###");
            if(evaluator  == null){
            	String Message = "Expression Syntax Error";
            	byte[] ret = new byte[Message.length()];
            	StringUtils.CopyAsBytes(Message, ret, 0);            	
            	return ret;
            }
        }

        catch (XoneScriptException E) {
        	String Message = E.getMessage();
        	byte[] ret = new byte[Message.length()];
			StringUtils.CopyAsBytes(Message, ret, 0);			
        	return ret;
        }     

        CXoneDebugContext context = null;

        try
        {
            int count = this.m_lstDebugContexts.size();

            for (int cont = 0; cont < count; cont++)
            {
                 context = this.m_lstDebugContexts.get(cont);

                 if (context.isActive()) {
                     break;
                 } else {
                     context = null;
                 }
            }

            if ((context != null) && (context.isActive()))
            {

                this.m_currentContext.set(context.getContext());
                
                evaluator.Execute(this);

                this.m_currentContext.set(null);
            }
        }
        catch (Exception e)
        {
        	if(e.getMessage()!=null){
        		return e.getMessage().getBytes();
        	}
        	
        	return "Null Pointer.".getBytes();
        }

        String evalResult;

        if (!(evaluator instanceof VbsWatchEvaluation))
        {
            evalResult = "Unknown";
        }
        else
        {
            VbsWatchEvaluation codeText = (VbsWatchEvaluation)evaluator;
            Object value = codeText.getResult();
            if (value == null)
            {
                evalResult = "Empty";
            }
            else
            {
                evalResult = value.toString();
            }
        }
        byte[] ret = new byte[evalResult.length()];
		StringUtils.CopyAsBytes(evalResult, ret, 0);		
    	return ret;
    }
    
    public void StartDebugging()
    {
        if (this.m_thrDebug != null)
        {
            return;
        }

        this.m_thrDebug = new RunDebugThread(this);
        this.m_thrDebug.start();
    }
    
    public void StopDebugging()
    {
        if (this.m_lstDebugContexts != null)
        {
            int count = this.m_lstDebugContexts.size();

            for (int cont = 0; cont < count; cont++)
            {
                this.m_lstDebugContexts.get(cont).setStopDebugging(true);
            }
        }
        
        Utils.closeServerSocketSafely(this.m_debugSocket);        
        m_debugSocket = null;
        if (this.m_thrDebug != null)
        {
            this.m_thrDebug.interrupt();
        }

        this.m_thrDebug = null;
    }
    
    public boolean SyncExecution() {
        int count = this.m_lstDebugContexts.size();

        for (int cont = 0; cont < count; cont++)
        {
            CXoneDebugContext context = this.m_lstDebugContexts.get(cont);

            if (!context.isActive()) {
                continue;
            }

            context.setWaitSync(true);

            while ((context.getWaitSync()) && !context.getStopDebugging())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                	
                }
            }
        }

        return true;
    }
}
