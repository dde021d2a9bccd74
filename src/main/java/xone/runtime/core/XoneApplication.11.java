package xone.runtime.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.interfaces.XoneCssRule;
import com.pelvera.xml.XmlNode;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeError;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.WrappedException;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.listeners.PushOnFailureListener;
import xone.runtime.listeners.PushOnSuccessListener;
import xone.utils.StringUtils;

@ScriptAllowed public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback, Parcelable {

	
	public String GenerateFunctionName(XmlNode oNode) {
		
		//Construimos el nombre del nodo de la funcion
		StringBuilder strBuilder = new StringBuilder();
		IXmlNodeList xmlNodeList = oNode.getParentNode().SelectNodes(oNode.getName());
		
		if (xmlNodeList.count() != 1) {
			
			String strFuncName = oNode.getAttrValue("name");
			strBuilder.append(oNode.getName());
			
			for (int idx = 0; idx < xmlNodeList.count(); idx++) {
				
				if (xmlNodeList.get(idx).equals(oNode)) {
					
					if (strBuilder.length() > 0)
						strBuilder.append(".");
					
					strBuilder.append(String.format("%02d", idx));
					break;
				}
				
			}
			
			if (!StringUtils.IsEmptyString(strFuncName)) {
				
				if (strBuilder.length() > 0)
					strBuilder.append(".");
				
				strBuilder.append(strFuncName);
			}
			
		} else {
			
			String strFuncName = oNode.getAttrValue("name");
			strBuilder.append(oNode.getName());
			
			if (!StringUtils.IsEmptyString(strFuncName)) {
				strBuilder.append(".");
				strBuilder.append(strFuncName);
			}
		}
		
		if (strBuilder.length() == 0)											//En caso de que no se hubiera definido nada...
			strBuilder.append(oNode.getName());									//Asignamos el nombre del nodo
		
		IXmlNode oTmpNode = oNode.getParentNode();
		
		// The body always runs at least once, so the direct parent is always prepended. The "coll"
		// test is made on the next ancestor, after the move. Hyphens become underscores in block
		// names only, not in the node's own name or the coll name.
		while(true) {
			
			String strBlocName = oTmpNode.getName();
			String strBlocId = oTmpNode.getAttrValue("name");
			
			if (!StringUtils.IsEmptyString(strBlocId))
				strBlocName = String.format("%s.%s", strBlocName, strBlocId);
			
			strBlocName = strBlocName.replace("-", "_");
			strBuilder.insert(0, ".");
			strBuilder.insert(0, strBlocName);
			oTmpNode = oTmpNode.getParentNode();
			
			if (oTmpNode.getName().equals("coll"))
				break;
			
		}
		
		strBuilder.insert(0, ".");
		strBuilder.insert(0, oTmpNode .getAttrValue("name"));
		strBuilder.insert(0, "@");
		return strBuilder.toString();
	}
	
	protected boolean m_bHasStylesheets;
	
	protected String m_strVisualConditions;
	protected List<XoneCssParser> m_lstCssList;

	private Hashtable<String, List<String>> m_lstVisualCondDescriptors;				
	protected Hashtable<String, List<XoneCssParser>> m_lstConditionCssList;
	boolean m_bCacheAttrValues;					

	private IMessageHolder m_messages;

	private Context m_context;
	private IXoneObjectFactory m_factory = null;
	protected Vector<Object> m_lstParamStack;
	private int nTabsMode;

	//Lista de colecciones abiertas
	List<XoneDataCollection> m_lstOpenColls;

	private IXmlNode m_xmlAppNode;
	protected final Hashtable<String, XoneDataCollection> m_lstCollections;
	protected ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>>> lstEventsJavascript;
	
	@Override
	public String GetMessage(String message, String helpContext) {
		return m_messages.GetMessage(message, helpContext);
	}
	
	@Override
	public Context currentContext() {
		return m_context;
	}
	
	protected XoneCssRule FindStylesheetByClassName(String strStylesheetClass, String strFileName, List<XoneCssParser> lstCssList) {
		XoneCssRule oCssRule;
		int nCount;
		XoneCssParser oCssParser;
		
		if (lstCssList == null)
			return null;

		nCount = lstCssList.size();
		
		// Walks from the last parser to the first, so a parser added later overrides earlier ones.
		while (nCount > 0) {
			
			nCount--;
			oCssParser = lstCssList.get(nCount);
			oCssRule = oCssParser.getRuleBySelector(strStylesheetClass);
			
			if (oCssRule != null) {
				
				// A rule counts only if it defines the requested attribute. Otherwise its
				// "extends" parent is searched through the public overload, which applies the
				// exception sets and visual conditions again.
				if (oCssRule.contains(strFileName))
					return oCssRule;
				
				if (oCssRule.contains("extends")) {

					//si no esta y tiene extends, buscar en las clase padre 
					oCssRule = FindStylesheetByClassName(oCssRule.getRuleValue("extends"), strFileName);
					
					if (oCssRule != null)
						return oCssRule;
				}
			}
			
		}

		return null;

	}
	
	private static final HashSet<String> m_lstCollExceptions = getCollExceptions();
	private static final HashSet<String> m_lstPropExceptions = getPropExceptions();
	
	@Override
	public XoneCssRule FindStylesheetByClassName(String strClassName, String strFileName) {

		// "coll" and "prop" classes return no rule for attributes in the exception sets, whatever
		// the stylesheets hold.
		if (strClassName.startsWith("coll.") || strClassName.equals("coll")) {

			if (m_lstCollExceptions.contains(strFileName))
				return null;

		} else if (strClassName.startsWith("prop.") || strClassName.equals("prop")) {

			if (m_lstPropExceptions.contains(strFileName))
				return null;
		}

		if (!StringUtils.IsEmptyString(m_strVisualConditions) && m_lstConditionCssList != null && m_lstConditionCssList.size() > 0) {

			String strPureDescriptor = m_strVisualConditions.trim();
			XoneCssRule oCssRule;
			List<String> lstPureDescriptorNames = m_lstVisualCondDescriptors.get(strPureDescriptor);

			// A visual condition with no descriptor list returns null outright and never falls
			// back to the base stylesheets. Descriptors that yield no rule do fall through to the
			// base list below.
			if (lstPureDescriptorNames == null) {

				return null;

			} else {

				for (String strPureDescriptorName : lstPureDescriptorNames) {

					if (m_lstConditionCssList.containsKey(strPureDescriptorName)) {

						oCssRule = FindStylesheetByClassName(strClassName, strFileName, m_lstConditionCssList.get(strPureDescriptorName));

						if (oCssRule != null) {

							return oCssRule;
						}
					}

				}

			}

		}

		return FindStylesheetByClassName(strClassName, strFileName, m_lstCssList);

	}
	
	@Override
	public XoneCssParser FindCssParserByFileName(String strFileName) {
		
		// Returns the first parser whose name matches exactly.
		for (XoneCssParser oCssParser: m_lstCssList) {
			
			if (strFileName.compareTo(oCssParser.getName()) == 0)
				return oCssParser;
			
		}
		
		return null;
	}
	
	@Override
	public void AddNewCssParserByFileName(XoneCssParser oCssParser) {
		
		
		if (oCssParser == null)
			return;
		
		m_lstCssList.add(oCssParser);
		
	}
	
	protected XoneDataObject m_user;
	private final Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> m_lstCollPropValueCaches = new Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>>();
	protected HashMap<String, Object> m_keyRepository;
	protected Hashtable<String, Set<String>> m_lstCollPropUndefinedValues;

	protected Hashtable<String, CopyOnWriteArraySet<String>> m_lstEvaluatedAttributes;		//Lista de atributos evaluados
	
	@Override
	public HashMap<String, Object> getCryptoData() {
		return m_keyRepository;
	}
	
	@Override
	public XoneCssRule FindStylesheetByFileAndClassName(String strFileName, String strClassName) {
		
		// Collects every parser with this file name, so rules in a later-added parser win.
		ArrayList<XoneCssParser> lstCssParsers =  new ArrayList<XoneCssParser>();
		
		for (XoneCssParser oCssParser: m_lstCssList) {
			
			if (strFileName.compareTo(oCssParser.getName()) == 0)
				lstCssParsers.add(oCssParser);
			
		}
		
		return FindStylesheetByClassName(strClassName, lstCssParsers);
	}
	
	/**
	 * Same last-first order, but any matching selector is returned. Neither the attribute nor
	 * "extends" is checked.
	 */
	private XoneCssRule FindStylesheetByClassName(String strStylesheetClass, ArrayList<XoneCssParser> lstCssList) {	
		XoneCssRule oCssRule;
		int nCount;
		XoneCssParser oCssParser;
		
		nCount = lstCssList.size();
		
		while (nCount > 0) {
			
			nCount--;
			oCssParser = lstCssList.get(nCount);
			oCssRule = oCssParser.getRuleBySelector(strStylesheetClass);
			
			if (oCssRule != null)
				return oCssRule;
		}

		return null;
	}
	
	private String m_DataBasePath;						//Ruta a la base de datos
	
	public boolean hasStylesheets() {
		return m_bHasStylesheets;
	}
	
	public int getStackDepth() {
		return m_lstParamStack.size();
	}
	
	public void setDataBasePath(String strResolvedPath) {
		m_DataBasePath = strResolvedPath; 
	}
	
	@Override
	public String getDataBasePath() {
		return m_DataBasePath; 
	}
	
	@Override
	public IXoneObjectFactory getObjectFactory() {
		return m_factory;
	}
	
	private boolean m_bDebug, m_bSqlProfilerMode;

	@Override
	public boolean isDebugMode() {
		
		return m_bDebug;
		
	}
	
	@Override
	public boolean isSqlProfilerMode() {
		return m_bSqlProfilerMode;
	}
		
	public void AddOpenColl(XoneDataCollection oXoneDataColl){
		
		// The check keeps each collection in the list once.
		if(!m_lstOpenColls.contains(oXoneDataColl)){
			m_lstOpenColls.add(oXoneDataColl);
		}
		
	}
	
	public void RemoveOpenColl(XoneDataCollection oXoneDataColl){
		
		if(m_lstOpenColls.contains(oXoneDataColl)){
			m_lstOpenColls.remove(oXoneDataColl);
		}
		
	}
	
	public boolean CacheAttrValues() {
		return m_bCacheAttrValues;
	}
	
	/**
	 * Turning caching off drops every cached property value and every recorded undefined value.
	 */
	public void CacheAttrValues(boolean bDoCache) {
		
		m_bCacheAttrValues = bDoCache;
				
		if (!bDoCache) {
			m_lstCollPropValueCaches.clear();
			m_lstCollPropUndefinedValues.clear();
		}
	}
	
	private boolean _isbusy;

	@Override
	public boolean isbusy() {
		return _isbusy;
	}

	@Override
	public void setisbusy(boolean _isbusy) {
		this._isbusy = _isbusy;
	}
	
	private boolean bIsReplicaDebugMode;
	
	@Override
	public boolean isReplicaDebugMode() {
		return bIsReplicaDebugMode;
	}
	
	@Override
	public void setReplicaDebugMode(boolean bValue) {
		bIsReplicaDebugMode = bValue;
	}
	
	private boolean bIsImageValuePriorized;
	
	@Override
	public boolean isImageValuePriorized() {
		return bIsImageValuePriorized;
	}

	@Override
	public void setImageValuePriorized(boolean bValue) {
		bIsImageValuePriorized = bValue;
	}
	
	private boolean bIsCharWidthCompatibility;
	
	@Override
	public boolean isCharWidthCompatibility() {
		return bIsCharWidthCompatibility;
	}

	@Override
	public void setCharWidthCompatibility(boolean bValue) {
		bIsCharWidthCompatibility = bValue;
	}
	
	@Override
	public void setTabsMode(int nMode) {
		nTabsMode = nMode;
	}
	
	@Override
	public int getTabsMode() {
		return nTabsMode;
	}
	
	/**
	 * Returns the collection's own set merged with those of all its ancestors, or null if nothing
	 * was ever recorded.
	 */
	public CopyOnWriteArraySet<String> getEvaluatedAttributes(XoneDataCollection oXoneDataColl) throws Exception {

		if (m_lstEvaluatedAttributes == null) {
			return null;
		}

		CopyOnWriteArraySet<String> lstEvaluatedAttributes = null;
		String strCollBlocName = oXoneDataColl.getName();

		if (m_lstEvaluatedAttributes.containsKey(strCollBlocName))
			lstEvaluatedAttributes = m_lstEvaluatedAttributes.get(strCollBlocName);

		XoneDataCollection oParentColl = oXoneDataColl.getParentCollection();

		if (oParentColl == null) {
			return lstEvaluatedAttributes;
		}

		CopyOnWriteArraySet<String> lstParentEvaluatedAttributes = getEvaluatedAttributes(oParentColl);

		if (lstParentEvaluatedAttributes == null) {
			return lstEvaluatedAttributes;
		}

		if (lstEvaluatedAttributes == null) {
			return lstParentEvaluatedAttributes;
		}

		// This adds the parents' attributes into the set stored for this collection, so the cached
		// set grows. When the child has no set, the parent's stored set itself is returned.
		lstEvaluatedAttributes.addAll(lstParentEvaluatedAttributes);
		return lstEvaluatedAttributes;
	}
	
	public void addEvaluatedAttributesList(String strBlocName, String strAttrId){
		
		// Created lazily, as is the per-block set below.
		if(m_lstEvaluatedAttributes == null){
			m_lstEvaluatedAttributes = new Hashtable<String, CopyOnWriteArraySet<String>>();
		}
		
		//Si no existe coleccion o propiedad de coleccion...
		if(!m_lstEvaluatedAttributes.containsKey(strBlocName)){
			m_lstEvaluatedAttributes.put(strBlocName, new CopyOnWriteArraySet<String>());
		}
		
		CopyOnWriteArraySet<String> lstAttributes = m_lstEvaluatedAttributes.get(strBlocName);
		lstAttributes.add(strAttrId);
	}
	
	public String GetAppProperty(String strPropertyName){
		// An empty string, not null, when no application node is set.
		return (m_xmlAppNode != null) ? m_xmlAppNode.getAttrValue(strPropertyName) : "";		
	}
	
	public Integer GetCollectionCount(){
		return m_lstCollections.size();
	}
			
	private HashMap<String, Object> getXOneScriptObjects(){
		return getXOneScriptObjects(null);
	}
	
	private HashMap<String, Object> getXOneScriptObjects(ScriptContext oScriptContext){
		
		HashMap<String, Object> objects = new HashMap<String, Object>();
		
		objects.put("appData", this);

		IRuntimeObject oRuntimeObject = getUserInterface();
		
		if(oRuntimeObject != null){
			objects.put("ui", oRuntimeObject);
		}
		
		if(m_user != null){
			objects.put("user", m_user);
		}
		
		objects.put("err", getError());
		
		if(oScriptContext != null){
			
			XoneDataObject oXObject = oScriptContext.getObjectHost();
			
			if(oXObject != null){
				objects.put("self", oXObject);
			}
			
			XoneDataCollection oColl = oScriptContext.getCollectionHost();
			
			if(oColl != null){
				objects.put("selfDataColl", oColl);
			}

			// Parameters are added last, so one named "self", "user", "ui", "err" or "appData"
			// replaces the object put there above.
			Hashtable<String, Object> lstParams = oScriptContext.GetParams();
			
			if(lstParams != null){
				
				for (Enumeration<String> keys = lstParams.keys(); keys.hasMoreElements();) {
					
					String strKey = keys.nextElement();
					Object oValue = lstParams.get(strKey);
					
					//Convertimos las listas en arrays
					if(oValue instanceof List){
						// Lists reach scripts as Java arrays.
						objects.put(strKey, ((List<?>)oValue).toArray());
					}
					else {
						objects.put(strKey, oValue);	
					}
										
				}
				
			}
		}
		
		return objects;
		
	}
	
	@Override
	public IXoneAndroidApp getAndroidApp() {
		
		// Null when no context is set. Otherwise the application context must implement
		// IXoneAndroidApp, or the cast throws.
		if(m_context == null){
			return null;
		}
		
		return (IXoneAndroidApp)m_context.getApplicationContext();
	}
	
	@Override
	public String toString() {
		// Example: "App.Sales.@1b6d3586", where the hex part is the identity hash.
		return "App." + getName() + ".@" + Integer.toHexString(hashCode());
	}
	
	@ScriptAllowed
	public Object failWithMessage(int nSeverity, String strMessage){
		
		FailWithMessage(nSeverity, strMessage);
		
		// Always throws after reporting, so this never returns a value.
		throw new XoneFailWithMessageException(nSeverity, strMessage);
	}
	
	@ScriptAllowed
	public String getConnString() {
		return GetConnection().getConnString();
	}
	
	@ScriptAllowed
	public void setConnString(String strConnString) {
		GetConnection().setConnString(strConnString);
	}
	
	@ScriptAllowed
	public XoneError error() {
		return getError();
	}
	
	@ScriptAllowed
	public int getCollectionCount() {
		return GetCollectionCount();
	}
	
	@ScriptAllowed
	public boolean isReplicating() {
		return getIsReplicating();
	}
	
	@ScriptAllowed
	public int getReplicationId() {
		return GetConnection().getMID();
	}
	
	@ScriptAllowed
	public XoneDataCollection createCollection(Object ...params) throws Exception {
		return WrapCreateCollection("createCollection", params);
	}
	
	@ScriptAllowed
	public XoneDataObject getCurrentEnterprise() {
		return (XoneDataObject)WrapCurrentEnterprise(null);
	}
	
	@ScriptAllowed
	public String decryptString(Object ...params) {
		return WrapDecryptString(params);
	}
	
	@ScriptAllowed
	public String encryptString(Object ...params) {
		return WrapEncryptString(params);
	}
	
	@ScriptAllowed
	public Object executeSql(Object ...params) throws Exception {
		return WrapExecuteSql(params);
	}
	
	@ScriptAllowed	
	public XoneDataCollection getCollection(Object ...params) throws Exception {
		return (XoneDataCollection)WrapGetCollection(params);
	}
	
	@ScriptAllowed
	public Object setGlobalMacro(Object ...params) {
				
		Utils.CheckNullParameters("SetGlobalMacro", params);
		
		// Exactly two parameters, name then value. Both go through SafeToString, and an empty name
		// is rejected.
		Utils.CheckIncorrectParamCount("SetGlobalMacro", params, 2);
		
		String strMacroName = StringUtils.SafeToString(params[0]);
		String strCmdLine = StringUtils.SafeToString(params[1]);
		
		if(TextUtils.isEmpty(strMacroName)){
			throw new NullPointerException("SetGlobalMacro(): Empty macro name");
		}
		
		setGlobalMacro(strMacroName, strCmdLine);
		
		return null;
	}
	
	@ScriptAllowed
	public String getGlobalMacro(Object ...params) {
		return (String)WrapGlobalMacro(params);
	}
	
	@ScriptAllowed
	public NativeObject getAllGlobalMacros() {
		
		return TypeConverter.toJavascript(GetAllGlobalMacros());
		
	}
	
	@ScriptAllowed
	public Object popValue() throws XoneGenericException {
		return PopValue();
	}
	
	@ScriptAllowed
	public Object pushValue(Object ...params) {
		return WrapPushValue(params);
	}
	
	@ScriptAllowed
	public Object pushValueAndExit(Object ...params) {
		return WrapPushValueAndExit(params);
	}
	
	@ScriptAllowed
	public Object variantToString(Object ...params) {
		return WrapVariantToString(params);
	}
	
	@ScriptAllowed
	public Object writeConsoleString(Object ...params) {
		return WrapWriteConsoleString(params);
	}
	
	@ScriptAllowed
	public Object writeConsoleString(NativeError err) {
		
		// A null error is ignored.
		if(err == null){
			return null;
		}
		
		// A Java exception thrown inside script arrives wrapped. It is unwrapped so the console
		// shows the underlying exception.
		Throwable oThrow = err.getStackProvider();
		
		if(oThrow instanceof WrappedException){
			oThrow = ((WrappedException)oThrow).getWrappedException();
		}
		
		if(oThrow != null){
			WriteConsoleString(oThrow);
		}
		
		return null;
	}
	
	@ScriptAllowed	
	public Double safeRound(Object ...params) {
		return WrapSafeRound(params);
	}
	
	@ScriptAllowed	
	public Object createObject(String strObjectName) {
		
		IXoneObjectFactory oFactory = getObjectFactory();
		
		// Null when no object factory is set.
		if(oFactory == null){
			return null;
		}

		return oFactory.CreateObject(strObjectName);
	}
	
	@ScriptAllowed
	public Object getReservedObject(String strObjectId) {
		
		if(TextUtils.isEmpty(strObjectId)){
			return null;
		}
		
		// Only these three ids are handed out. Any other id, or an empty one, gives null.
		if (strObjectId.compareTo("pushMessage") == 0 || 
			strObjectId.compareTo("replica") == 0 ||
			strObjectId.compareTo("codeScanner") == 0) {
			
			return GetReservedObject(strObjectId);
		}
		
		return null;
	}
	
	@ScriptAllowed
	public void bind(Object ...params){

		Utils.CheckNullParameters("bind", params);

		Utils.CheckMinimumParamCount("bind", params, 2);
		
		// Created on first use; registerPush creates it the same way.
		if(lstEventsJavascript == null){
			lstEventsJavascript = new ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>>>();
		}
		
		String strCallerMethod = StringUtils.SafeToString(params[0]);
		CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstNotificationFuncs = null; 
		
		if(lstEventsJavascript.containsKey(strCallerMethod)){
			lstNotificationFuncs = lstEventsJavascript.get(strCallerMethod);
		}
		
		if(lstNotificationFuncs == null){
			lstNotificationFuncs = new CopyOnWriteArrayList<Pair<Function,ArrayList<Object>>>();
			lstEventsJavascript.put(strCallerMethod, lstNotificationFuncs);
		}
		
		// The second parameter must be a Function, or the cast throws. Several binds to one event
		// add up in call order, each keeping its own extra arguments converted to Java.
		Function oEventFunc = (Function)params[1];
		
		ArrayList<Object> lstParams = new ArrayList<Object>();
		
		if(params.length > 2){
			
			for (int nIndex = 2; nIndex < params.length; nIndex++) {
				lstParams.add(TypeConverter.toJava(params[nIndex]));
			}
			
		}
		
		lstNotificationFuncs.add(new Pair<Function, ArrayList<Object>>(oEventFunc, lstParams));
	}
	
	@ScriptAllowed
	public void registerPush(Object ...params) throws Exception{
		
		if(lstEventsJavascript == null){
			lstEventsJavascript = new ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>>>();
		}
		
		CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstNotificationFuncs = lstEventsJavascript.get("onPushRegistered");
				
		if(lstNotificationFuncs == null){
			lstNotificationFuncs = new CopyOnWriteArrayList<Pair<Function,ArrayList<Object>>>();
			lstEventsJavascript.put("onPushRegistered", lstNotificationFuncs);
		}
		
		CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>> lstFailNotificationFunc = lstEventsJavascript.get("onPushRegistrationFailure");
				
		if(lstFailNotificationFunc == null){
			lstFailNotificationFunc = new CopyOnWriteArrayList<Pair<Function,ArrayList<Object>>>();
			lstEventsJavascript.put("onPushRegistrationFailure", lstFailNotificationFunc);
		}

		// Accepted forms: none, which relies on handlers already bound; one Function, the success
		// handler; one String, which registers nothing; two Functions, success then failure; or
		// anything followed by a Function, which becomes the success handler. Three parameters
		// pass the range check but register nothing.
		if(params != null){
			
			Utils.CheckIncorrectParamRange("RegisterPush", params, 1, 3);
			
			if(params.length == 1){
				
				if(params[0] instanceof Function){
					lstNotificationFuncs.add(new Pair<Function, ArrayList<Object>>((Function)params[0], new ArrayList<Object>()));
				}
				else if(params[0] instanceof String){
					// Un String se acepta sin registrar ninguna funcion
				}
				else{
					throw new IllegalArgumentException("RegisterPush()" + ": Incorrect parameter type");
				}
							
			}
			else if(params.length == 2){
			
				if(params[0] instanceof Function && params[1] instanceof Function){
					lstNotificationFuncs.add(new Pair<Function, ArrayList<Object>>((Function)params[0], new ArrayList<Object>()));
					lstFailNotificationFunc.add(new Pair<Function, ArrayList<Object>>((Function)params[1], new ArrayList<Object>()));
				}
				else if(params[1] instanceof Function){
					
					lstNotificationFuncs.add(new Pair<Function, ArrayList<Object>>((Function)params[1], new ArrayList<Object>()));
				}
				else{
					throw new IllegalArgumentException("RegisterPush()" + ": Incorrect parameter type");
				}
			
			}
			
			
		}
		
		// Fails when no success handler exists from any source, before any token request is made.
		if(lstNotificationFuncs.size() == 0){
			throw new Exception("RegisterPush()" + ": Error, onPushRegistered not set");
		}
		
		XoneDataObject oXObject = getSelfObject();
		
		// Get token
		Task<String> oTokenResult = FirebaseMessaging.getInstance().getToken();
		
		PushOnSuccessListener oOnSuccessListener = new PushOnSuccessListener(this, oXObject, lstNotificationFuncs);
		PushOnFailureListener oOnFailureListener = new PushOnFailureListener(this, oXObject, lstFailNotificationFunc);
		
		// SERIAL_EXECUTOR runs the callbacks off the main thread, one after another. Without an
		// executor, Task listeners run on the main thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			oTokenResult.addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, oOnSuccessListener);
			oTokenResult.addOnFailureListener(AsyncTask.SERIAL_EXECUTOR, oOnFailureListener);
		}
		else {
			oTokenResult.addOnSuccessListener(oOnSuccessListener);
			oTokenResult.addOnFailureListener(oOnFailureListener);
		}
		
	}

	
}
