package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlNode;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.ItemPurpose;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Application object exposed to scripts. Script calls reach its members by name through Invoke,
 * which routes each name to a Wrap* method that checks the arguments first.
 */
@ScriptAllowed
public class XoneApplication
		implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback, Parcelable {
	private boolean mIsEncryptFiles;

	private String m_strSDCardPath;

	/**
	 * @param m_strSDCardPath
	 *            the m_strSDCardPath to set
	 */
	@Override
	public void setSDCardPath(String m_strSDCardPath) {
		this.m_strSDCardPath = m_strSDCardPath;
	}

	/**
	 * Each thread has its own scripting context. Most methods here call get() on it without a null
	 * check and require a context to be set on the calling thread first.
	 */
	protected ThreadLocal<XoneScriptingContext> m_currentContext;
	/**
	 * Keys of both levels are lower-cased, trimmed names: class name to method name to type info.
	 */
	protected Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_classTypeInfoList;
	protected String m_strAppPath = "";
	protected String m_strFilesPath = "";
	private IMessageHolder m_messages;
	protected IXoneFileLoader m_loader;
	protected String m_strAppName;
	protected XoneDataObject m_company;
	protected XoneDataObject m_currency;
	protected String m_strEntIdColl;
	protected XoneDataObject m_user;
	protected String m_strUserIdColl;

	protected String m_strEntIdLevel;
	protected String m_strEntIdOwner;
	protected final Hashtable<String, XoneDataCollection> m_lstCollections;
	protected int m_nVersionMapping;

	protected boolean m_bExternalEntIdColl;
	protected boolean m_bExternalUserIdColl;
	protected boolean m_bExternalEntIdLevel;
	protected boolean m_bExternalEntIdOwner;

	/**
	 * @param m_strAppPath
	 *            the m_strAppPath to set
	 */
	@Override
	public void setAppPath(String m_strAppPath) {
		this.m_strAppPath = m_strAppPath;
		// The files path is always the app path plus "files/", with exactly one separator between
		// them. For example, "/data/app" and "/data/app/" both give "/data/app/files/", and ""
		// gives "/files/". A null path throws at endsWith.
		m_strFilesPath = m_strAppPath;
		if (!m_strAppPath.endsWith("/")) {
			m_strFilesPath = m_strFilesPath + "/";
		}
		m_strFilesPath = m_strFilesPath + "files/";
	}

	@Override
	public String getApplicationName() {
		return m_strAppName;
	}

	@Override
	public IMessageHolder getMessageHolder() {
		return m_messages;
	}

	@Override
	public void setApplicationName(String applicationName) {
		m_strAppName = applicationName;

	}

	@Override
	public XoneDataObject getCompany() {
		return m_company;
	}

	@Override
	public Object getCurrency() {
		return m_currency;
	}

	@Override
	public String getEntIdColl() {
		return m_strEntIdColl;
	}

	/**
	 * @param entIdColl
	 *            the m_strEntIdColl to set
	 */
	@Override
	public void setEntIdColl(String entIdColl) {
		m_strEntIdColl = entIdColl;
		// The external flag follows the value: a non-empty id sets it, and null or an empty string
		// clears it. The same rule holds for the other three id setters.
		m_bExternalEntIdColl = !StringUtils.IsEmptyString(entIdColl);
	}

	@Override
	public String getEntIdLevel() {
		return m_strEntIdLevel;
	}

	/**
	 * @param entIdLevel
	 *            the m_strEntIdLevel to set
	 */
	@Override
	public void setEntIdLevel(String entIdLevel) {
		m_strEntIdLevel = entIdLevel;
		m_bExternalEntIdLevel = !StringUtils.IsEmptyString(entIdLevel);
	}

	@Override
	public String getEntIdOwner() {
		return m_strEntIdOwner;
	}

	/**
	 * @param entIdOwner
	 *            the m_strEntIdOwner to set
	 */
	@Override
	public void setEntIdOwner(String entIdOwner) {
		m_strEntIdOwner = entIdOwner;
		m_bExternalEntIdOwner = !StringUtils.IsEmptyString(entIdOwner);
	}

	@Override
	public XoneDataObject getUser() {
		return m_user;
	}

	@Override
	public String getUserIdColl() {
		return m_strUserIdColl;
	}

	/**
	 * @param strUserIdColl
	 *            the m_strUserIdColl to set
	 */
	@Override
	public void setUserIdColl(String strUserIdColl) {
		m_strUserIdColl = strUserIdColl;
		m_bExternalUserIdColl = !StringUtils.IsEmptyString(strUserIdColl);
	}

	@Override
	public void AddVariable(String name, int[] dims) {
		SetNamedItem(new XoneVBSVariable(name, dims, this));
	}

	@Override
	public void EnterScope(IRuntimeObject localScope) {
		m_currentContext.get().EnterScope(localScope);
	}

	@Override
	public IRuntimeObject GetNamedItem(String name, int purpose) {
		// Name lookup order is: current scope, then global scope (only when the current scope is
		// local), then, for ITEM_PURPOSE_EVAL only, reserved objects, functions of the current
		// script and functions of included scripts. The first match wins. Any other purpose yields
		// null once both scopes miss.
		if (m_currentContext.get().getCurrentScope() != null) {
			IRuntimeObject result = m_currentContext.get().getCurrentScope().GetNamedItem(name, purpose);
			if (result != null) {
				return result;
			}

			// Fall back to the global scope when the current scope is a local one
			if (!m_currentContext.get().getCurrentScope().getIsGlobal()) {
				if (m_currentContext.get().getGlobalScope() != null) {
					result = m_currentContext.get().getGlobalScope().GetNamedItem(name, purpose);
					if (result != null) {
						return result;
					}
				}
			}
		}
		if (purpose == ItemPurpose.ITEM_PURPOSE_EVAL) {
			IRuntimeObject objectRes = GetReservedObject(name);
			if (objectRes != null) {
				return objectRes;
			}
			for (int i = 0; i < m_currentContext.get().getCurrentScript().getFunctions().size(); i++) {
				VbsScript currentScript = (VbsScript) m_currentContext.get().getCurrentScript()
						.getFunctions().elementAt(i);
				if (currentScript instanceof VbsDefFuncSub) {
					VbsDefFuncSub currentFunction = (VbsDefFuncSub) currentScript;
					if (currentFunction.getOwner() == null) {
						currentFunction.setOwner(currentScript.getOwner());
					}
					// Script function names match case-insensitively. Each hit returns a new
					// XoneVBSUserFunction wrapper, not a cached one.
					if (currentFunction.getName().equalsIgnoreCase(name)) {
						return new XoneVBSUserFunction(name, currentScript, this);
					}
				}
			}
			// Included scripts are searched in list order, and only after the current script, so a
			// current-script function hides an included one of the same name.
			for (int i = 0; i < m_currentContext.get().GetIncludedScripts().size(); i++) {
				VbsScript includedScript = (VbsScript) m_currentContext.get().GetIncludedScripts()
						.elementAt(i);
				for (int j = 0; j < includedScript.getFunctions().size(); j++) {
					VbsScript includeScriptFunction = (VbsScript) includedScript.getFunctions().elementAt(j);
					if ((includeScriptFunction instanceof VbsDefFuncSub)
							&& (((VbsDefFuncSub) includeScriptFunction).getName()
									.equalsIgnoreCase(name))) {
						return new XoneVBSUserFunction(name, includeScriptFunction, this);
					}
				}
			}
		}
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String className, String name) {

		// Type info is cached per thread-independent class and method key, both trimmed and
		// lower-cased with Locale.US, so "Foo " and "foo" share one entry.
		String strClassName = className.trim().toLowerCase(Locale.US);
		// Obtengo la lista TypeInfo asociada a esta clase
		Hashtable<String, IRuntimeTypeInfo> hTypeInfo = null;
		// The per-class table is created on first request, even if no method of that class ever
		// resolves.
		if (!m_classTypeInfoList.containsKey(strClassName)) {
			hTypeInfo = new Hashtable<String, IRuntimeTypeInfo>();
			m_classTypeInfoList.put(strClassName, hTypeInfo);
		} else {
			hTypeInfo = m_classTypeInfoList.get(strClassName);
		}
		String strMetName = name.trim().toLowerCase(Locale.US);
		IRuntimeTypeInfo resultTypeInfo = null;
		if (hTypeInfo.containsKey(strMetName)) {
			resultTypeInfo = hTypeInfo.get(strMetName);
		} else {
			resultTypeInfo = CreateOwnTypeInfo(strClassName, name);
			// A null result is not cached, so an unknown method is looked up again through
			// CreateOwnTypeInfo on every call.
			if (resultTypeInfo == null) {
				return null;
			}
			AddTypeInfo(className, resultTypeInfo);
		}
		return resultTypeInfo;
	}

	@Override
	public void LeaveScope() throws Exception {
		m_currentContext.get().LeaveScope();

	}

	@Override
	public void SetNamedItem(IRuntimeObject item) {
		m_currentContext.get().SetNamedItem(item);

	}

	@Override
	public IRuntimeScope getCurrentScope() {
		return m_currentContext.get().getCurrentScope();
	}

	@Override
	public int getCurrentCodeLine() {
		// Unlike most methods here, the code line accessors tolerate a thread with no context: the
		// getter returns -1 and the setter does nothing.
		XoneScriptingContext currentContext = m_currentContext.get();
		if (currentContext != null) {
			return currentContext.getCurrentCodeLine();
		} else {
			return -1;
		}
	}

	@Override
	public void setCurrentCodeLine(int currentLine) {
		XoneScriptingContext currentContext = m_currentContext.get();
		if (currentContext != null) {
			currentContext.setCurrentCodeLine(currentLine);
		}
	}

	@Override
	public Object GetPropertyManager(String name, Object[] parameters) {
		XoneVBSPropertyManager manager = new XoneVBSPropertyManager(name, this,
				this, GetTypeInfo(name));
		manager.setParameters(parameters);
		return manager;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String methodName) {
		return GetTypeInfo("XoneApplication", methodName);
	}

	@Override
	public Object Invoke(String methodName, int flags, Object[] parameters)
			throws Exception {
		// Dispatch is case-insensitive, so "GetCollection" and "GETCOLLECTION" reach the same
		// wrapper. A name not listed here throws -90101 with the unknown-method message.
		String method = methodName.toLowerCase(Locale.US);
		switch (method) {
		case "getcollection":
			return WrapGetCollection(parameters);
		case "createcollection":
			return WrapCreateCollection(methodName, parameters);
		case "loadincludefile":
			return WrapLoadIncludeFile(parameters);
		case "executesql":
			return WrapExecuteSql(parameters);
		case "failwithmessage":
			return WrapFailWithMessage(parameters);
		case "pushvalue":
			return WrapPushValue(parameters);
		case "pushvalueandexit":
			return WrapPushValueAndExit(parameters);
		case "connstring":
		case "objectprefix":
			// These two names go to the same property handler as the names below. The flags value
			// decides whether the call reads or assigns.
			return WrapNormalProperty(methodName, flags, parameters);
		case "encryptstring":
			return WrapEncryptString(parameters);
		case "decryptstring":
			return WrapDecryptString(parameters);
		case "varianttostring":
			return WrapVariantToString(parameters);
		case "globalmacro":
			return WrapGlobalMacro(parameters);
		case "saferound":
			return WrapSafeRound(parameters);
		case "writeconsolestring":
			return WrapWriteConsoleString(parameters);
		case "currententerprise":
			return WrapCurrentEnterprise(parameters);
		case "getmessage":
			return WrapGetMessage(parameters);
		case "loadmessagefile":
			return WrapLoadMessageFile(parameters);
		case "filespath":
		case "selectivereplication":
		case "userinterface":
		case "consoleoutput":
		case "isreplicating":
		case "replicationid":
		case "getcollectioncount":
		case "datemask":
		case "error":
		case "allowedenterprises":
		case "allowedusers":
		case "popvalue":
		case "apppath":
		case "sdcardpath":
			return WrapNormalProperty(methodName, flags, parameters);
		}
		String errMessage = m_messages
				.GetMessage("SYS_MSG_XERR_UNKNOWNMETHOD",
						"Undefined method/function/property '{0}'").replace("{0}", methodName);
		throw new XoneGenericException(-90101, errMessage);
	}

	public XoneDataCollection WrapCreateCollection(String methodName, Object[] parameters) throws Exception {
		// The name must be non-empty. The definition may be a raw XmlNode or a wrapped one, which
		// is unwrapped to its inner node. Any other type, or null, is rejected before anything is
		// created.
		CheckNullParameters(methodName, parameters);
		CheckIncorrectParamCount(methodName, parameters, 2);
		String collectionName = StringUtils.SafeToString(parameters[0]);
		if (StringUtils.IsEmptyString(collectionName)) {
			throw new IllegalArgumentException(methodName + "(): Invalid argument (1) for XoneApplication." + methodName + ". Name must not be empty.");
		}
		if (parameters[1] == null) {
			throw new NullPointerException(methodName + "(): Empty XML node argument");
		}
		IXmlNode definition = null;
		if (parameters[1] instanceof XmlNode) {
			definition = (XmlNode) parameters[1];
		} else if (parameters[1] instanceof XoneXmlObjectWrapper) {
			definition = ((XoneXmlObjectWrapper) parameters[1])
					.getInnerNode();
		} else {
			throw new IllegalArgumentException(methodName + "(): Invalid parameter type " + parameters[1].getClass().getSimpleName());
		}
		// The collection is built with the application's current version mapping, not one supplied
		// by the script.
		return CreateCollection(collectionName, definition, m_nVersionMapping);
	}

	public String WrapEncryptString(Object[] parameters) {
		CheckNullParameters("EncryptString", parameters);
		CheckIncorrectParamCount("EncryptString", parameters, 2);
		// parameters[0] is converted with toString(), so a null first argument throws
		// NullPointerException instead of a script error.
		return EncryptString(parameters[0].toString(),
				NumberUtils.SafeToInt(parameters[1]));
	}

	public Double WrapSafeRound(Object[] parameters) {
		CheckNullParameters("SafeRound", parameters);
		CheckIncorrectParamCount("SafeRound", parameters, 2);
		// Both the value and the digit count are coerced, so string arguments such as "1.25" and
		// "1" are accepted.
		return NumberUtils.SafeRound(NumberUtils.SafeToDouble(parameters[0]),
				NumberUtils.SafeToInt(parameters[1]));
	}

	public Object WrapWriteConsoleString(Object[] params) {
		if (params == null) {
			String errMessage = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS",
					"VBS Runtime Error. Expected parameters for '{0}'").replace(
					"{0}", "WriteConsoleString");
			throw new XoneGenericException(-90102, errMessage);
		}
		if (params.length != 1) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "WriteConsoleString");
			throw new XoneGenericException(-90103, errMessage);
		}
		// A null single argument throws NullPointerException here. The count check above does not
		// cover it.
		String strValue = params[0].toString();
		WriteConsoleString(strValue);
		return null;
	}

	public Object WrapVariantToString(Object[] params) {
		if (params == null) {
			String errMessage = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS",
					"VBS Runtime Error. Expected parameters for '{0}'").replace(
					"{0}", "VariantToString");
			throw new XoneGenericException(-90104, errMessage);
		}
		// One argument converts with defaults. A second argument is coerced to int and passed as
		// the extra format value. Any other count throws -90105.
		int count = params.length;
		switch (count) {
		case 1:
			return VariantToString(params[0]);
		case 2:
			return VariantToString(params[0], NumberUtils.SafeToInt(params[1]));
		default:
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "VariantToString");
			throw new XoneGenericException(-90105, errMessage);
		}
	}

	public Object WrapGlobalMacro(Object[] params) {
		if (params == null) {
			String errMessage = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS",
					"VBS Runtime Error. Expected parameters for '{0}'").replace(
					"{0}", "GlobalMacro");
			throw new XoneGenericException(-90104, errMessage);
		}
		if (params.length != 1) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "GlobalMacro");
			throw new XoneGenericException(-90105, errMessage);
		}
		String parName = StringUtils.SafeToString(params[0]);
		return GetGlobalMacro(parName);
	}

	public Object WrapPushValue(Object[] parameters) {
		CheckNullParameters("PushValue", parameters);
		CheckIncorrectParamCount("PushValue", parameters, 1);
		PushValue(parameters[0]);
		return null;
	}

	public Object WrapPushValueAndExit(Object[] parameters) {
		CheckNullParameters("PushValueAndExit", parameters);
		CheckIncorrectParamCount("PushValueAndExit", parameters, 1);
		PushValueAndExit(parameters[0]);
		return null;
	}

	public Object WrapGetCollection(Object[] params) throws Exception {
		if (params == null) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_NULLPARAMS",
							"VBS Runtime Error. Expected parameters for '{0}'")
					.replace("{0}", "AppData::GetCollection");
			throw new XoneGenericException(-90107, errMessage);
		}
		if (params.length != 1) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "AppData::GetCollection");
			throw new XoneGenericException(-90108, errMessage);
		}
		// Only a real String is accepted as the collection name. Other types are not converted and
		// throw -90109.
		if (!(params[0] instanceof String)) {
			String errMessage = m_messages
					.GetMessage(
							"SYS_MSG_VBS_PARAMTYPEMISMATCH",
							"AppData::GetCollection(): Invalid parameter of type "
									+ params[0].getClass().getSimpleName());
			throw new XoneGenericException(-90109, errMessage);
		}
		String collName = params[0].toString();
		return GetCollection(collName);
	}

	private Object WrapFailWithMessage(Object[] parameters) {
		CheckNullParameters("FailWithMessage", parameters);
		CheckIncorrectParamCount("FailWithMessage", parameters, 2);
		// Both arguments are coerced rather than type-checked, so a non-numeric code becomes
		// whatever SafeToInt yields for it.
		int errorCode = NumberUtils.SafeToInt(parameters[0]);
		String errMessage = StringUtils.SafeToString(parameters[1]);
		FailWithMessage(errorCode, errMessage);
		return null;
	}

	public Object WrapExecuteSql(Object[] parameters) throws Exception {
		CheckNullParameters("ExecuteSQL", parameters);
		CheckIncorrectParamCount("ExecuteSQL", parameters, 1);
		String sql = StringUtils.SafeToString(parameters[0]);
		// The SQL text is passed through PrepareSqlString before it reaches the connection.
		// Scripts never send their raw string directly.
		String preparedSql = PrepareSqlString(sql);
		return GetConnection().ExecuteSqlString(preparedSql);
	}

	public String WrapDecryptString(Object[] parameters) {
		CheckNullParameters("DecryptString", parameters);
		CheckIncorrectParamCount("DecryptString", parameters, 2);
		return DecryptString(parameters[0].toString(),
				NumberUtils.SafeToInt(parameters[1]));
	}

	/**
	 * Must run after CheckNullParameters, since it reads parameters.length and would throw
	 * NullPointerException on a null array.
	 */
	private void CheckIncorrectParamCount(String methodName, Object[] parameters, int paramCount) {
		if (parameters.length != paramCount) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", methodName);
			throw new XoneGenericException(-92119, errMessage);
		}
	}

	private void CheckNullParameters(String methodName, Object[] parameters) {
		if (parameters == null) {
			throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + methodName + "'");
		}
	}

	public Object WrapCurrentEnterprise(Object[] params) {
		// Null or an empty array are both accepted as "no arguments". Any argument at all throws
		// -90106.
		if ((params != null) && (params.length > 0)) {
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "CurrentEnterprise");
			throw new XoneGenericException(-90106, errMessage);
		}
		return getCompany();
	}

	// type 2 reads the property, type 1 assigns it
	private Object WrapNormalProperty(String name, int type, Object[] parameters) {
		String _name = name.toLowerCase();
		switch (type) {
		case 2: {
			switch (_name) {
			case "connstring":
				return GetConnection().getConnString();
			case "allowedusers":
				return getUserIdColl();
			case "allowedenterprises":
				return getEntIdColl();
			case "filespath":
				return getFilesPath();
			case "replicationid":
				return GetConnection().getMID();
			case "popvalue":
				return PopValue();
			case "objectprefix":
				return getObjectPrefix();
			case "selectivereplication":
				return getSelectiveReplication();
			case "userinterface":
				return getUserInterface();
			case "consoleoutput":
				return getConsoleOutput();
			case "isreplicating":
				return getIsReplicating();
			case "error":
				return getError();
			case "getcollectioncount":
				return m_lstCollections.size();
			case "apppath":
				return getAppPath();
			case "datemask":
				return getDatemask();
			case "sdcardpath":
				return getSDCardPath();

			}
			break;
		}
		case 1: {
			CheckNullParameters(name, parameters);
			CheckIncorrectParamCount(name, parameters, 1);
			switch (_name) {
			case "selectivereplication":
				setSelectiveReplication(NumberUtils.SafeToBool(parameters[0]));
				break;
			case "consoleoutput":
				setConsoleOutput(StringUtils.SafeToString(parameters[0]
						.toString()));
				break;
			case "isreplicating":
				setIsReplicating(NumberUtils.SafeToBool(parameters[0]));
				break;
			case "userinterface":
				setUserInterface(parameters[0]);
				break;
			case "objectprefix":
				setObjectPrefix(parameters[0].toString());
				break;
			case "connstring":
				GetConnection().setConnString(parameters[0].toString());
				break;
			// These properties can only be read. Assigning them throws -92107.
			case "popvalue":
			case "replicationid":
			case "filespath":
			case "allowedusers":
			case "allowedenterprises":
			case "error":
			case "getcollectioncount":
			case "sdcardpath":
				String errMessage = m_messages
						.GetMessage("SYS_MSG_VBS_READONLYPROP",
								"VBS Runtime Error. Property '{0}' is read-only.")
						.replace("{0}", name);
				throw new XoneGenericException(-92107, errMessage);
			case "apppath":
				// Assigning AppPath also recomputes FilesPath through setAppPath.
				setAppPath(parameters[0].toString());
				break;
			case "datemask":
				setDatemask(parameters[0].toString());
				break;
			}
			break;
		}
		default:
			break;
		}
		return null;
	}

	private Object WrapGetMessage(Object[] parameters) {
		CheckNullParameters("GetMessage", parameters);
		String errDesc = "";
		// With one argument the default description is "", so a missing code returns whatever the
		// message holder gives for an empty default.
		switch (parameters.length) {
		case 1:
			break;
		case 2:
			errDesc = StringUtils.SafeToString(parameters[1]);
			break;
		default:
			String errMessage = m_messages
					.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT",
							"VBS Runtime Error. Incorrect number of parameters for '{0}'")
					.replace("{0}", "GetMessage");
			throw new XoneGenericException(-92123, errMessage);
		}
		String msgCode = StringUtils.SafeToString(parameters[0]);
		return m_messages.GetMessage(msgCode, errDesc);
	}

	private Object WrapLoadMessageFile(Object[] parameters) throws Exception {
		CheckNullParameters("LoadMessageFile", parameters);
		CheckIncorrectParamCount("LoadMessageFile", parameters, 2);
		String strLang = StringUtils.SafeToString(parameters[0]);
		String strFileName = StringUtils.SafeToString(parameters[1]);
		// The language is set before loading, so the loaded file's messages belong to the new
		// language. The file is read with the application's encryption flag.
		setLanguage(strLang);
		InputStream stream = m_loader.LoadFile(strFileName, mIsEncryptFiles);
		return m_messages.LoadMessageFile(stream);
	}

}
