package xone.runtime.core;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.AppMachineLearningData;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.security.SecurityConfig;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import org.mozilla.javascript.NativeDate;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.ObjUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

/**
 * Application runtime shared by the script engines. Per-thread state such as errors, debug
 * contexts and scripting contexts lives in ThreadLocals, and TerminateApp drops nearly all of it.
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime,
		IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback, Parcelable {
	protected XoneDataObject m_company;
	protected XoneDataObject m_user;

	protected ObjectDeveloper m_objectDeveloper;

	protected Hashtable<String, JavascriptIncludeFile> m_lstJavascriptIncludeFiles = new Hashtable<>();

	protected AppMachineLearningData m_appMachineLearningData;

	private IMessageHolder m_messages;

	/**
	 * These three flags hold a break request until some thread calls getDebugContext, which copies
	 * them to its own context and clears them.
	 */
	protected boolean m_bPropagateBreak;
	protected boolean m_bBreakRequested;
	protected boolean m_bBreakPending;

	private final Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> m_lstCollPropValueCaches = new Hashtable<>();

	protected boolean m_bIsReady;
	protected Hashtable<String, XoneConnectionData> m_lstConnections;

	protected List<CXoneDebugContext> m_lstDebugContexts;
	protected ThreadLocal<CXoneDebugContext> m_debugCtx;
	
	protected boolean m_bIsTerminating;
	

	@Override
	public String getDatemask() {
		return m_strDatemask;
	}

	@Override
	public void setDatemask(String strDatemask) {
		m_strDatemask = strDatemask;
	}

	private boolean m_bSelectiveReplication;
	private String m_strSecurityType;
	private String m_strDownloadFilesURL;

	protected ThreadLocal<XoneScriptingContext> m_currentContext;
	protected CXoneDebugContext m_currentDbgContext;

	protected ThreadLocal<XoneError> m_error;

	private IRuntimeObject m_ui;

	private Hashtable<String, VbsScript> m_lstCachedScripts;

	protected XoneVBSVariable m_now;
	protected XoneVBSVariable m_date;
	protected XoneVBSVariable m_time;
	protected XoneVBSVariable m_timer;

	private Context m_context;

	private IXmlNode m_xmlAppNode;

	protected IXmlNode m_xmlConfigFile;
	protected IXmlNode m_xmlDbmsFile;
	protected SecurityConfig m_securityConfig;

	protected int m_nVersionMapping;

	protected boolean m_bExternalEntIdColl;
	protected String m_strEntIdColl;
	protected IXoneFileLoader m_loader;

	protected Hashtable<String, CopyOnWriteArraySet<String>> m_lstEvaluatedAttributes;
	protected final Hashtable<String, XoneDataCollection> m_lstCollections;
	protected final Hashtable<String, String> m_lstSysCollNames;
	protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;
	protected Hashtable<String, Set<String>> m_lstCollPropUndefinedValues;

	protected String m_strObjectPrefix;
	protected String m_strSysDatemask;
	protected String m_strDatemask;
	protected StringBuilder m_strConsole;

	protected HashMap<String, Object> m_keyRepository;
	protected XoneVBSRuntimeFunction m_rtFunctionSolver;

	/**
	 * Parameter stack whose top is index 0: push inserts there and pop removes from there.
	 */
	protected Vector<Object> m_lstParamStack;
	protected boolean m_PushExit;
	protected Hashtable<String, Hashtable<String, String>> m_lstQualifyCaches;
	protected Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_classTypeInfoList;
	Hashtable<String, String> m_lstGlobalMacros;
	protected List<XoneCssParser> m_lstCssList;
	protected Hashtable<String, List<XoneCssParser>> m_lstConditionCssList;
	private IXoneObjectFactory m_factory;

	protected List<XoneVbsModuleBreakpointList> m_lstBreakpointLists;

	private Hashtable<String, IRuntimeObject> m_globalItems;
	
	public String getConsoleOutput() {
		return m_strConsole.toString();
	}

	/**
	 * Empties the buffer, reusing it where setLength is available, and creates it on first use. A
	 * null or empty value leaves it empty.
	 */
	public void setConsoleOutput(String value) {
		if (m_strConsole == null) {
			m_strConsole = new StringBuilder();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				m_strConsole.setLength(0);
			} else {
				m_strConsole = new StringBuilder();
			}
		}
		
		if (!StringUtils.IsEmptyString(value)) {
			m_strConsole.append(value);
		}
	}

	@Override
	public IRuntimeObject getUserInterface() {
		return m_ui;
	}

	@Override
	public void setUserInterface(Object value) {
		m_ui = (IRuntimeObject) value;
	}

	public boolean getSelectiveReplication() {
		return m_bSelectiveReplication;
	}

	public void setSelectiveReplication(boolean value) {
		m_bSelectiveReplication = value;
	}

	@Override
	public String getDownloadFileURL() {
		return m_strDownloadFilesURL;
	}
	
	/**
	 * Once a main connection exists the prefix is kept on it. The field only holds the value until
	 * Initialize copies it onto a newly created connection.
	 */
	public String getObjectPrefix() {
		final XoneConnectionData connData = GetConnection();
		if (connData != null)
			return connData.getPrefix();

		return this.m_strObjectPrefix;
	}

	@Override
	public void setObjectPrefix(String value) {
		final XoneConnectionData connData = GetConnection();
		if (connData != null) {
			connData.setPrefix(value);
		} else {
			this.m_strObjectPrefix = value;
		}
	}

	@Override
	public IXmlNode getConfigFile() {
		return m_xmlConfigFile;
	}

	@Override
	public int getMappingVersion() {
		return m_nVersionMapping;
	}

	@Override
	public IXmlNode getAppNode() {
		return m_xmlAppNode;
	}

	@Override
	public XoneDataObject getCurrentCompany() {
		return m_company;
	}

	public String getIdColl() {
		return m_strEntIdColl;
	}

	public void setIdColl(String idColl) {
		m_strEntIdColl = idColl;
		// The external flag is true exactly when a non-empty id is given.
		m_bExternalEntIdColl = !StringUtils.IsEmptyString(idColl);
	}

	public String getSysDatemask() {
		return m_strSysDatemask;
	}
	
	@Override
	public XoneError getError() {
		// After TerminateApp there is no per-thread store, so callers get null.
		if (m_error == null) {
			return null;
		}
		// Each thread gets its own error object, created on first access.
		XoneError result = m_error.get();
		if (result == null) {
			result = new XoneError();
			m_error.set(result);
		}
		return result;
	}

	/**
	 * This reports whether an error object exists for this thread, not whether its number is set.
	 * Any earlier getError call on this thread makes it return true.
	 */
	@Override
	public boolean ContainsError() {
		if (m_error == null) {
			return false;
		}
		
		boolean result = false;
		XoneError err = m_error.get();
		
		if (err != null) {
			result = true;
		}

		return result;
	}

	@Override
	public CXoneDebugContext getDebugContext() {

		if (m_debugCtx == null) {
			m_debugCtx = new ThreadLocal<CXoneDebugContext>();
		}
		// The first call from a thread creates its context, named "Thread:" plus the thread name,
		// and registers it for the debugger.
		CXoneDebugContext result = m_debugCtx.get();

		if (result == null) {
			m_debugCtx
					.set((result = new CXoneDebugContext("Thread:"
							+ StringUtils.SafeToString(Thread.currentThread()
									.getName()))));
			m_lstDebugContexts.add(m_debugCtx.get());
		}

		// A pending break is handed to whichever thread asks first and is then cleared, so only
		// that thread receives it.
		if (m_bBreakPending) {
			result.setBreakPending(m_bBreakPending);
			result.setBreakRequested(m_bBreakRequested);
			result.setPropagateBreak(m_bPropagateBreak);
			result.setState(1);

			m_bPropagateBreak = false;
			m_bBreakRequested = false;
			m_bBreakPending = false;
		}

		return result;
	}

	public String getSecurityType() {
		return m_strSecurityType;
	}

	public void setSecurityType(String m_securityType) {
		this.m_strSecurityType = m_securityType;
	}

	public XoneScriptingContext getCurrentContext() {
		return m_currentContext.get();
	}

	@Override
	public XoneConnectionData GetConnection() {
		return GetConnection(XoneConnectionData.MAIN_CONNECTION);
	}

	public XoneConnectionData GetConnection(String connName) {

		// A null or empty name selects the main connection. An unknown name gives null.
		if (StringUtils.IsEmptyString(connName)) {
			connName = XoneConnectionData.MAIN_CONNECTION;
		}

		if (!m_lstConnections.containsKey(connName)) {
			return null;
		}

		return m_lstConnections.get(connName);
	}

	@ScriptAllowed
	public XoneConnectionData getConnection(String connString) {
		return GetConnection(connString);
	}

	@Override
	public boolean IniciarApp(String connString) throws Exception {
		return Initialize(connString);
	}
	
	@Override
	public boolean Initialize() throws Exception {
		return Initialize(null);
	}

	@Override
	public boolean Initialize(String connString) throws Exception {
		// Creates the default user interface only when none was set beforehand.
		if (m_ui == null) {
			m_ui = new XoneUserInterface(this);
		}
		
		// Crear y configurar la conexión...
		XoneConnectionData conexion = GetConnection();

		if (conexion == null) {
			conexion = CreateConnection(null);
			if (conexion == null) {
				throw new XoneGenericException(
						-9000,
						m_messages.GetMessage("SYS_MSG_APP_CANNOTCREATEMAINCONN", 
								"Cannot create main connection. Possible cause: memory error."
						));
			} else {
				conexion.setConnString(connString);
				if (!StringUtils.IsEmptyString(m_strObjectPrefix)) {
					conexion.setPrefix(m_strObjectPrefix);
				}
				AddConnection(conexion);
			}
		} else {
			// An existing connection keeps its connection string unless it has none.
			if (StringUtils.IsEmptyString(conexion.getConnString())) {
				conexion.setConnString(connString);
			}
		}

		if (conexion.GetNewConnection(10, true) == null) {
			final String _message = m_messages.GetMessage("SYS_MSG_APP_OPENCONNERROR", "Cannot open connection. ConnString='{0}'")
					.replace("{0}", conexion.getConnString());
			throw new XoneGenericException(
					-9001,
					_message
			);
		}

		// The app is marked ready only after the connection has opened; every failure path throws
		// before this point.
		m_bIsReady = true;
		return true;
	}
	
	@Override
	public XoneDataCollection GetCollection(String collName) throws Exception {
		
		if (TextUtils.isEmpty(collName)) {
			throw new IllegalArgumentException("Empty collection name argument in appData.getCollection()");
		}
	
		if(m_lstCollections.containsKey(collName)) {
			XoneDataCollection foundCollection = m_lstCollections.get(collName);
			
			if(foundCollection == null) {
				Utils.DebugLog("XOneAndroidFramework", "AppData.GetCollection(): Collection list contains a key for " + collName + " but it is null. AppData hashCode: " + hashCode());
			}
			
			return foundCollection;
		}
		
		// A name not yet cached is loaded on demand.
		return LoadCollection(collName);
	}
	
	public void WriteConsoleString(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		// A message over 100000 characters is dropped entirely.
		if (message.length() > 100000) {
			return;
		}

		// Once the buffer passes 100000 characters, the oldest characters are removed, as many as
		// the new message has. The buffer then stays near the limit. For example, at 100010
		// characters a 30-character message removes the first 30 and appends 30. The buffer must
		// already exist, created by setConsoleOutput.
		if (m_strConsole.length() > 100000) {
			m_strConsole.delete(0, message.length());
		}

		m_strConsole.append(message);
		Log.v("XOne Console", message);
	}

	public void WriteConsoleString(Throwable message) {
		if (message == null) {
			return;
		}

		Log.e("Xone Console", Utils.getThrowableFullStackTrace(message));
	}

	@Override
	public boolean checkStackValueClass(Class<?> type) {
		if(type == null || m_lstParamStack == null) {
			return false;
		}
		
		if(m_lstParamStack.isEmpty()) {
			return false;
		}
		
		// Only the top value is inspected; the stack is not changed. A null top counts as no
		// match.
		Object value = m_lstParamStack.elementAt(0);
		if (value == null) {
			return false;
		}
		
    	return type.isInstance(value);
	}

	@Override
	public Object PopValue() throws XoneGenericException {
		// An empty stack yields null, which cannot be told apart from a null that was pushed.
		if (m_lstParamStack.isEmpty()) {
			return null;
		} else {
			final Object value = m_lstParamStack.elementAt(0);
			m_lstParamStack.removeElementAt(0);
			return value;
		}
	}

	public void PushValue(Object obj) {
		m_lstParamStack.insertElementAt(obj, 0);
	}

	/**
	 * Besides pushing, this raises the exit flag that getPushExit reports.
	 */
	public void PushValueAndExit(Object obj) {
		m_lstParamStack.insertElementAt(obj, 0);
		m_PushExit = true;
	}
	
	@Override
	public boolean getPushExit() {
		return m_PushExit;
	}
	
	@Override
	public synchronized void setPushExit(boolean m_PushExit) {
		this.m_PushExit = m_PushExit;
	}


	public String VariantToString(Object objVal) {
		return VariantToString(objVal, 0);
	}

	public String VariantToString(Object objVal, int type) {
		// Bits 1 and 2 move a date to the start of its day, bit 4 to its end; bit 8 cleans the result
		final boolean isConstraints = (type != 0);
		// Bits 1 and 2 both mean start of day. Bit 4 is only honoured when neither is set, so a
		// type of 5 acts as start of day.
		final boolean isDate = ((type & 0x3) != 0);
		final boolean isMinDate = ((type & 1) != 0);
		final boolean isToAscii = ((type & 8) != 0);
		boolean removeTime = false;
		
		Object newObjVal = objVal;
		// Script dates are converted first so the Date check below can see them.
		if (newObjVal instanceof NativeDate) {
			newObjVal = TypeConverter.toJava((NativeDate)newObjVal);
		}
		
		// Only Date values are adjusted; other values go straight to DevelopObjectValue.
		if (isConstraints && (newObjVal instanceof Date)) {
			final Calendar cal = ObjUtils.SafeToDate(newObjVal);
			newObjVal = cal;
			
			if (isDate) {
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);

				if (isMinDate) {
					removeTime = true;
				}
			} else {
				boolean isTime = ((type & 0x4) != 0);
				if (isTime) {
					// For example, a date at 14:30 with type 4 becomes 23:59:59 of the same day.
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					cal.set(Calendar.SECOND, 59);
				}
			}
		}
		
		String strResult = DevelopObjectValue(newObjVal);

		if (removeTime) {
			StringUtils.removeChars(strResult, " 00:00:00");
		}

		// Bit 8 applies to every value type, not only dates.
		if (isToAscii) {
			strResult = Utils.cleanStringValue(strResult);
		}
		
		return strResult;
	}

	public boolean SetGlobalNotifierValue(String objState, Object objVal) {
		throw new UnsupportedOperationException();
	}

	public void FailWithMessage(int nResult, String strMessage) {
		XoneError error = getError();
		error.setNumber(nResult);
		error.setDescription(strMessage);
	}

	public void ShowNotifier() {
		throw new UnsupportedOperationException();
	}

	public void HideNotifier() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns true or throws: -1004 when the company collection is missing, -1005 when the id is
	 * not found.
	 */
	public boolean LoadEnterprise(String idCompany) throws Exception {
		final XoneDataCollection empresas = GetSysCollection("Empresas");

		if (empresas == null) {
			throw new XoneGenericException(
					-1004,
					m_messages.GetMessage("SYS_MSG_APP_NOCOMPANYCOLL", "CXoneApplication::LoadEnterprise failed. Cannot load company collection.")
			);
		}

		final XoneDataObject company = empresas.get(idCompany);

		if (company == null) {
			String _message = m_messages.GetMessage("SYS_MSG_APP_NOCOMPANY", "CXoneApplication::LoadEnterprise ha fallado. No se encuentra la empresa con clave '{0}'")
					.replace("{0}", idCompany);
			
			throw new XoneGenericException(
					-1005,
					_message
			);
		} else {
			LoadCompanyData(company);
		}

		return true;
	}

	@Override
	public void TerminateApp() throws Exception {

		try {
			Utils.DebugLog("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());
			
			// Set first so code still running can see the app is going down.
			m_bIsTerminating = true;
			
			// Script threads and the debugger are stopped before the structures they use are
			// cleared below.
			interruptRunningScriptThreads();
	
			StopDebugging();
	
			m_company = null;
			m_user = null;
	
			final Enumeration<String> keys = m_lstConnections.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				// Each connection is terminated before the map is cleared and dropped, so none is
				// left open.
				m_lstConnections.get(key).Terminate();
			}
			m_lstConnections.clear();
	
			if (m_keyRepository != null) {
				m_keyRepository.clear();
				m_keyRepository = null;
			}
	
			m_lstCollections.clear();
			m_lstParamStack.removeAllElements();
	
			m_lstQualifyCaches.clear();
			m_lstSysCollNames.clear();
	
			m_lstCssList.clear();
			m_lstConditionCssList.clear();
	
			if (m_ui != null) {
				if (m_ui instanceof IDisposable) {
					((IDisposable) m_ui).dispose();
				}
				m_ui = null;
			}
	
			m_factory = null;
	
			if (m_globalItems != null) {
				m_globalItems.clear();
				m_globalItems = null;
			}
	
			if (m_lstCachedScripts != null) {
				m_lstCachedScripts.clear();
				m_lstCachedScripts = null;
			}
	
			if(m_lstCollPropUndefinedValues != null) {
				m_lstCollPropUndefinedValues.clear();
				m_lstCollPropUndefinedValues = null;
			}
			

			if(m_lstBreakpointLists != null) {
				m_lstBreakpointLists.clear();
				m_lstBreakpointLists = null;
			}
			 
	 	
			m_lstCollPropValueCaches.clear();
			
			if(m_lstEvaluatedAttributes != null) {
				m_lstEvaluatedAttributes.clear();
				m_lstEvaluatedAttributes = null;
			}
	
			if(m_lstGlobalMacros != null) {
				m_lstGlobalMacros.clear();
				m_lstGlobalMacros = null;
			}
	
			m_lstCollections.clear();
	
			if(m_lstConditionCssList != null) {
				m_lstConditionCssList.clear();
				m_lstConditionCssList = null;
			}
	
			if(m_lstConnections != null) {
				m_lstConnections.clear();
				m_lstConnections = null;
			}
	
			if (m_lstCssList != null) {
				m_lstCssList.clear();
				m_lstCssList = null;
			}
	
			if (m_lstDebugContexts != null) {
				m_lstDebugContexts.clear();
				m_lstDebugContexts = null;
			}
	
			if(m_lstIncludeFiles != null) {
				// Each include table is emptied and then removed through the iterator. Removing
				// through the map itself would break the iteration.
				final Iterator<Map.Entry<String, Hashtable<String, VbsScript>>> iterator = m_lstIncludeFiles.entrySet().iterator();
				while (iterator.hasNext()) {
					Hashtable<String, VbsScript> elements = iterator.next().getValue();
					elements.clear();
					
					// Remove from "parent" list
					iterator.remove();
				}
				
				m_lstIncludeFiles.clear();
				m_lstIncludeFiles = null;
			}
			
			if (m_lstJavascriptIncludeFiles != null) {
				// Include files are disposed before the list is dropped, because clearing the map
				// alone would not release them.
				for (JavascriptIncludeFile item : m_lstJavascriptIncludeFiles.values()) {
					item.dispose();
				}
				
				m_lstJavascriptIncludeFiles.clear();
				m_lstJavascriptIncludeFiles = null;
			}
	
			m_appMachineLearningData = null;
			m_securityConfig = null;
			
			// Runs after the JavaScript include files have been disposed.
			XOneJavascript.reset();
	
			m_xmlAppNode = null;
			m_xmlConfigFile = null;
			m_xmlDbmsFile = null;
	
			m_classTypeInfoList.clear();
			m_classTypeInfoList = null;
	
			m_date = null;
			m_time = null;
			m_now = null;
			m_timer = null;
	
			if (m_currentContext != null) {
				XoneScriptingContext tempContext = m_currentContext.get();
				if(tempContext != null) {
					tempContext.Clear();
				}
	
				// remove() only clears the calling thread's value; other threads' values go once
				// the ThreadLocal itself is unreferenced.
				m_currentContext.remove();
				m_currentContext = null;
			}
			
			if(m_currentDbgContext != null) {
				if(m_currentDbgContext.getContext() != null) {
					m_currentDbgContext.getContext().Clear();
					m_currentDbgContext = null;
				}
			}
	
			if (m_debugCtx != null) {
				try {
					m_debugCtx.remove();
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_debugCtx = null;
			}
	
			m_context = null;
	
			m_loader = null;
			m_objectDeveloper = null;
	
			m_rtFunctionSolver = null;
			// Once m_error is null, getError returns null and ContainsError returns false.
			if (m_error != null) {
				XoneError xoneError = null;
				try {
					xoneError = m_error.get();
					if (xoneError != null) {
						xoneError.dispose();
						m_error.remove();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				m_error = null;
			}
	
			m_company = null;
	
			m_bIsReady = false;
		} catch(Exception e){
			m_bIsReady = false;
			m_bIsTerminating = false;
			throw e;
		}
	}
}
