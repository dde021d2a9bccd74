package xone.runtime.core;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import com.jaltemex.common.LittleEndianDataInputStream;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.exceptions.XoneScriptFailedException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlDocument;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IUserCredentialValidator;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsLexAnn;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback, Parcelable
{

	protected boolean m_bIsReplicating;

    protected int m_nMasterMid;
    protected int m_nMasterDbid;
    protected int m_nVersionMapping;
    protected String m_strAppPath = "";
    private String m_strDownloadFilesURL;

	private String m_strMasterLicense;
	private String m_DataBasePath;

	protected XoneDataObject m_user;
	protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;
	protected Hashtable<String, JavascriptIncludeFile> m_lstJavascriptIncludeFiles = new Hashtable<>();
	protected ThreadLocal<XoneScriptingContext> m_currentContext;
	private IXmlNode m_xmlAppNode; // <app>
	protected IXmlNode m_xmlDbmsFile; // dbms.xml
	protected IXmlNode m_xmlConfigFile; // config.xml
	private IMessageHolder m_messages;
	private int m_nRowIdLength = 35;
	private int m_nOperIdLength = 100;
	private String m_strActiveThread;

	private boolean m_bLogMemoryUsage;
	private boolean mIsEncryptFiles;
	protected XoneIntegrityChecker m_checker;

	protected Object m_dbgLocker;
	protected CXoneDebugContext m_currentDbgContext;
	protected List<CXoneDebugContext> m_lstDebugContexts;

	List<XoneDataCollection> m_lstOpenColls;

	private IRuntimeObject m_ui;
	private Hashtable<String, IRuntimeObject> m_globalItems;

	protected HashMap<String, Object> m_keyRepository;
	private Context m_context;

	protected boolean IsReservedWord(final String key) {
		String[] reserverdWords = new String[] {"this", "thisdatacoll", "user", "err", "ui", "application"};
		for(int i=0; i<6; i++) {
			if(key.equalsIgnoreCase(reserverdWords[i])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int InitMasterData(File mkey){
		try {
			return InitMasterData(new FileInputStream(mkey));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@Override	
	public int InitMasterData(InputStream mkey){
		IniFileHandler iniFile = new IniFileHandler();
		if(iniFile.LoadFile(mkey)){
			return InitMasterData(iniFile);
		}else{
			return -1;
		}
	}	

	@Override
	public int InitMasterData(IniFileHandler iniFile){

		String strLicense = iniFile.getValue("License");
		
		if (!TextUtils.isEmpty(strLicense) && strLicense.length() != 24)
		{
			return -2;
		}
		
		try {
			m_strDownloadFilesURL = iniFile.getValue("FileDownloadURL");
			m_DataBasePath = iniFile.getValue("ConnString");
			if (TextUtils.isEmpty(m_DataBasePath))
			{
				m_DataBasePath = "bd/gestion.db";
			}
			else
			{
				m_DataBasePath = m_DataBasePath.replace("\\", "/");
			}
			
			/* Store cypher config values internaly*/

			m_nOperIdLength = NumberUtils.SafeToInt(iniFile.getValue("OperIdLength"), 100);
			m_nRowIdLength = NumberUtils.SafeToInt(iniFile.getValue("RowIdLength"), 35);

			m_keyRepository = new HashMap<String, Object>();

			m_keyRepository.put("passphrase",
					StringUtils.SafeToString(iniFile.getValue("PassPhrase"), "PASSPHRASE_PLACEHOLDER"));

			m_keyRepository.put("salt",
					StringUtils.SafeToByteArray(iniFile.getValue("Salt"), "SALT_PLACEHOLDER".getBytes(), 16));

			m_keyRepository.put("isv",
					StringUtils.SafeToByteArray(iniFile.getValue("ISV"), "ISV_PLACEHOLDER".getBytes(), 16));

			m_keyRepository.put("logonkey",
					StringUtils.SafeToString(iniFile.getValue("LogonKey"), "LOGON_KEY_PLACEHOLDER"));

			m_keyRepository.put("mask",
					NumberUtils.SafeToInt(iniFile.getValue("Mask"), 1));
		} catch (Exception e) {
			e.printStackTrace();
			m_strDownloadFilesURL = null;
		}

		m_strMasterLicense = strLicense;
		return InitMasterData(true, GetSafeMid(m_strMasterLicense), GetSafeDbId(m_strMasterLicense)) ?
				0 : -1;
	}

	public static int GetSafeMid(String strMasterLicense){
		if (TextUtils.isEmpty(strMasterLicense))
		{
			return 0;
		}
		return NumberUtils.SafeToInt(strMasterLicense.substring(18, 22));
	}

	public static int GetSafeDbId(String strMasterLicense){
		if (TextUtils.isEmpty(strMasterLicense))
		{
			return 0;
		}
		return NumberUtils.SafeToInt(strMasterLicense.substring(22, 24));
	}

	public boolean InitMasterData(boolean bIsReplicating,int nMasterMid,int nMasterDbid){
		m_bIsReplicating 	= bIsReplicating;
		if (bIsReplicating){
			XoneConnectionData conn = GetConnection();
			if (conn == null){
				m_nMasterMid = nMasterMid;
				m_nMasterDbid = nMasterDbid;
			}else{
				conn.setMID(nMasterMid);
				conn.setDBID(nMasterDbid);
				conn.setIsReplicating(true);
			}
		}
		return true;
	}
	
	public String EncryptString(String sourceString, int maxLength){
		if (StringUtils.IsEmptyString(sourceString)) return sourceString;
		return sourceString;
	}
	
	public String DecryptString(String sourceString, int maxLength){
		if (StringUtils.IsEmptyString(sourceString)) return sourceString;
		return sourceString;
	}

	public boolean LoadAppFile(String fileName, InputStream stream, boolean bDeleteAfterLoad) throws Exception {

		if (m_checker != null && !m_checker.checkFileIntegrity(fileName, m_strAppPath)) return false;

		XmlDocument appExe = XmlDocument.getInstance();
		appExe.Deserialize(m_context, fileName, stream, bDeleteAfterLoad);
		IXmlNode rootNode = appExe.getRootNode();
		if ((m_xmlAppNode = rootNode.SelectSingleNode("app")) == null && rootNode.getName().equals("app")) // No child app node and the root node is the app node itself
			m_xmlAppNode = rootNode;
		return LoadAppNode(m_xmlAppNode);
	}

	@Override
	public XmlDocument LoadConfigFile(String fileName, InputStream appFile, InputStream configFile, boolean bDeleteAfterLoad, int nVersionMapping) throws Exception
	{

		/** Run verify check **/
		if (m_checker != null && !m_checker.checkFileIntegrity(fileName, m_strAppPath)) return null;

		m_nVersionMapping = nVersionMapping;

		final XmlDocument doc = XmlDocument.getInstance();
		doc.Deserialize(m_context, fileName, configFile, bDeleteAfterLoad);
		m_xmlConfigFile = doc.getRootNode();

		/** Application node **/
		if(appFile != null) {
			if(!LoadAppFile(fileName, appFile, bDeleteAfterLoad)) return null;
		} else {
			IXmlNode node = m_xmlConfigFile.SelectSingleNode("app");//node with tag <app>
			if(!LoadAppNode(node)) return null;
		}

		if(m_lstIncludeFiles == null && !LoadIncludeFiles(m_xmlAppNode)) {
			throw new XoneGenericException(-11015, "Cannot load script files. Check include node.");
		}
		LoadSecurityConfigFiles(m_xmlAppNode, fileName, bDeleteAfterLoad);

		LoadAppMachineLearningFile();

		return doc;
	}

	public boolean initIntegrityChecking() {
		try {
			XmlDocument doc = XmlDocument.getInstance();
			/* Starting Integrity checker */
			final InputStream xoneFileInfo = LoadFile("xonefileinfo.xml", mIsEncryptFiles);
			doc.Deserialize(m_context, "xonefileinfo.xml",xoneFileInfo, false);

			m_checker = new XoneIntegrityChecker(doc);

			return true;
		}catch(Exception ex) {
			/** Not mandatory file **/
			this.m_checker = null;
		}

		return false;
	}

	public boolean LoadConnection(IXmlNode node){
		XoneConnectionData conn = CreateConnection(node);
		if (conn == null) return false;
		return AddConnection(conn);
	}

	public boolean LoadDbmsFile(String fileName, InputStream stream, boolean bDeleteAfterLoad){
	    try {
			LittleEndianDataInputStream lStream = new LittleEndianDataInputStream(stream);
			XmlDocument doc = XmlDocument.getInstance();
			doc.Deserialize(m_context, fileName, lStream, bDeleteAfterLoad);
			m_xmlDbmsFile = doc.getRootNode();
			lStream.close();
	    }catch (Exception ex){
	    }
	    return false;
	}
	
	@Override
	public XoneDataObject LogonUser(final String strLogin, final String Password, final String strComments) throws Exception { 
		return LogonUser(strLogin, Password, strComments, false);
	}

	@Override
	public XoneDataObject LogonUser(final String strLogin, final String passwordClear, final String strComments, final boolean bLocalLogin) throws Exception {
		final XoneDataCollection collUsuarios = GetSysCollection("Usuarios");
		String strUrl;
		if (collUsuarios == null){
	    	throw new Exception(m_messages.GetMessage("SYS_MSG_APP_LOGONNOUSERCOLL",strComments));
	    }

        if(collUsuarios.getConnection() instanceof CXoneReflectionConnectionData) {
            collUsuarios.getConnection().addExtendedProperty("logincall", "true");//Mark this as a login call to validate the connection
        }

		final XoneDataObject objUsuario = collUsuarios.get("LOGIN", strLogin);

        collUsuarios.getConnection().removeExtendedProperty("logincall");

		if (objUsuario == null){
            strUrl = m_messages.GetMessage("SYS_MSG_APP_LOGONUSERNOTFOUND", strComments).replace("{0}", strLogin);
		    throw new Exception(strUrl);
	    }

		/** Allowed conditions:
		 * - User object implements IUserCredentialValidator AND ValidateUserCredentials returns true
		 * - User has no password AND password specified is empty
		 * - The two passwords (user and specified by parameter) exist AND are equal
		 */
		if(!bLocalLogin) {
            IUserCredentialValidator aLoginProvider = null;
            if (objUsuario instanceof IUserCredentialValidator) {
                aLoginProvider = (IUserCredentialValidator) objUsuario;
            }

            if (aLoginProvider != null) {
                if (!aLoginProvider.ValidateUserCredentials(new Object[]{passwordClear})) return null;
            } else {
                final String strUserPassword = (String) objUsuario.get("PWD");
                if (StringUtils.IsEmptyString(passwordClear)) {
                    if (!StringUtils.IsEmptyString(strUserPassword)) return null;
                } else {
                    if (!passwordClear.equals(strUserPassword)) return null;
                }
            }
        }

		m_user = objUsuario;

        if(collUsuarios.getConnection() instanceof CXoneReflectionConnectionData) {
            try {
                if (m_user != null) {
                    collUsuarios.getConnection().addExtendedProperty("xoneuser", m_user.GetRawStringField("LOGIN"));
                    collUsuarios.getConnection().addExtendedProperty("xonepass", m_user.GetRawStringField("PWD"));
                }
            } catch(Exception ex) {ex.printStackTrace();}
        }
		
		final XoneDataObject empresa = objUsuario.ObjectItem("IDEMPRESA");
		
		if (empresa == null) return objUsuario;
		
		LoadCompanyData(empresa);
		return objUsuario;
	}
	
	public <T> T RunScript(final CharSequence code, final CharSequence scriptLangName, final CharSequence code2,
							final ScriptContext ctx) throws Exception {
		try {
			T ret = null;
			final String strLanguage = scriptLangName.toString().toLowerCase();
			switch(strLanguage) {
				case "javascript":
					Object self = null, selfDataColl = null;
					ScriptableObject globalScope = XOneJavascript.getGlobalScope();
					if(globalScope != null) { // Save current self and selfDataColl in case of nested call
						self = ScriptableObject.getProperty(globalScope, "self");
						selfDataColl = ScriptableObject.getProperty(globalScope, "selfDataColl");
					}

					int nPreviousState = 0;
					CXoneDebugContext dbgContext = null;
                    try {
                        if(isDebugging()) {
							dbgContext = getDebugContext();
							nPreviousState = dbgContext.getState();
							initJavascriptDebuggerRunscriptState(dbgContext, code);
                        }

                        HashMap<String,Object> objects = getXOneScriptObjects(ctx);
                        ret = (T) XOneJavascript.run(m_context, code, code2, objects, m_lstJavascriptIncludeFiles);

                        if(isDebugging()) {
                            endJavascriptDebuggerRunscriptState(dbgContext, nPreviousState);
						}
                    } catch (InterruptedException ex) {
						if(isDebugging()) {
							ChangeState(nPreviousState);
						}
						Thread.currentThread().interrupt();
						throw ex;
					} catch (RuntimeException ex) {
						if(isDebugging()) {
							ChangeState(nPreviousState);
						}

						// Checks InterruptedException
						InterruptedException iex = null;
						if ((iex = getInterruptedException(ex)) != null) {
							throw iex;
						}
						throw ex;
					} catch (Exception ex) {
						if(isDebugging()) {
							ChangeState(nPreviousState);
						}
						throw ex;
					}finally {
                        // Restore previous self and selfDataColl
						if(globalScope != null)
						{
							ScriptableObject.putProperty(globalScope, "self", self);
							ScriptableObject.putProperty(globalScope, "selfDataColl", selfDataColl);
						}
                    }
					return ret;
				case "vbscript":
					// Load include file
					if (m_lstIncludeFiles == null){
						if(m_bLogMemoryUsage) {
							Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "Start Memory Include Files:"));
						}
						if (!LoadIncludeFiles(m_xmlAppNode))
							throw new XoneScriptFailedException(-1, "Script execution failed when loading app node include files");
					}

					final XoneScriptingContext oldCtx = m_currentContext.get();
					if (oldCtx == null && ContainsError()) {
						getError().Clear();
					}

					// Starting VbsScript instance
					if(m_bLogMemoryUsage) {
						Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "Start Script Initial context:"));
					}

					m_currentContext.set(new XoneScriptingContext(this));
					final XoneScriptingContext newCtx = m_currentContext.get();
					/** Debugger initialization **/
					CXoneDebugContext d = null;
					if(isDebugging()) {
						d = getDebugContext();
						if (!m_lstDebugContexts.contains(d)) {
							m_lstDebugContexts.add(d);
						}
						d.setContext(newCtx);
					}

					if (m_lstIncludeFiles.containsKey(strLanguage)) {
						final Hashtable<String, VbsScript> hashOblIncludes = m_lstIncludeFiles.get(strLanguage);

						for (final Enumeration<String> enumOblIncludes = hashOblIncludes.keys(); enumOblIncludes.hasMoreElements();) {
							newCtx.AddIncludedScript(hashOblIncludes.get(enumOblIncludes.nextElement()));
						}
					}
					int i = 0;
					for (; i < ctx.getLocalIncludes().size();) {
						newCtx.AddIncludedScript((VbsScript) ctx.getLocalIncludes().elementAt(i++));
					}
					
					try {
						if(m_bLogMemoryUsage) {
							Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "Start Script Add Global Item:"));
						}

						ClearError();
						AddGlobalItem(this);
						AddGlobalItem("This", ctx.getObjectHost());
						AddGlobalItem("ThisDataColl", ctx.getCollectionHost());
						AddGlobalItem("User", m_user);
						AddGlobalItem("Err", getError());
						if (m_ui != null) AddGlobalItem("UI", m_ui);
						AddGlobalItem("Application", this);

						Enumeration<String> enumKeys = m_globalItems.keys();
						while (enumKeys.hasMoreElements()){
							final String curKey = enumKeys.nextElement();
							AddGlobalItem(curKey, m_globalItems.get(curKey));
						}

						final Hashtable<String, Object> ctxParams = ctx.GetParams();
						if (ctxParams != null){
							Object oVal;
							IRuntimeObject curObject;
							for (enumKeys = ctxParams.keys(); enumKeys.hasMoreElements();){
								final String curKey = enumKeys.nextElement();
		
		                		if (VbsLexAnn.IsReservedWord(curKey)) //Only used for vbscript engine
									throw new XoneScriptException(String.format("Invalid use of reserved word '%s'",curKey),-1990,0);

		                		if (IsReservedWord(curKey)) //Reserved: this, thisdatacoll, user, err, ui and application
									throw new XoneScriptException(String.format("Invalid use of reserved word '%s'",curKey),-1991,0);

		                		oVal = ctxParams.get(curKey);
		
		                		if (oVal instanceof IRuntimeObject) curObject = (IRuntimeObject)oVal;
		                		else{
		                			final XoneVBSVariable oNewItem = new XoneVBSVariable(curKey, null, this);
		                			oNewItem.AssignValue(oVal);
		                			curObject = oNewItem;
		                		}
		                		
		                		AddGlobalItem(curKey, curObject);
		                	}
		                }
						
						final List<XoneDataCollection> AddedDataColl = new ArrayList<>(); 
						if (oldCtx == null){
							final int nOpenColls = this.m_lstOpenColls.size();
					    	for (i=0; i<nOpenColls; i++) AddedDataColl.add(this.m_lstOpenColls.get(i));

							if(d != null) {
								d.Activate();
								synchronized (m_dbgLocker) {
									if(m_currentDbgContext == null) m_currentDbgContext = d;
								}
							}
						}
						if(m_bLogMemoryUsage) {
							Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "START Executing Script:"));
						}
						ExecuteScript(code, code2);
						if (d != null){
							if (oldCtx == null){
								d.Deactivate();

								synchronized (m_dbgLocker) {
									if(m_currentDbgContext == d) m_currentDbgContext = null;
								}

								d.setContext(null);
		                	}
		                	else{
		                		d.setContext(oldCtx);
		                	}
			            }
						if(m_bLogMemoryUsage) {
							Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "END Executing Script:"));
						}

						m_currentContext.set(oldCtx);

						if (oldCtx == null && d != null && !d.isMainThread()){
                			m_lstDebugContexts.remove(d);
	                		if (!StringUtils.IsEmptyString(m_strActiveThread) && m_strActiveThread.equals(d.getName())) m_strActiveThread = null;	                		
	                	}
						
						if (getError().getNumber() != 0) throw new XoneGenericException(getError().getNumber(), getError().getDescription());
						
						return null;
					}
					catch (final Exception ex){
						 if (d != null) {
							 d.Deactivate();

							 if (!d.isMainThread() && m_lstDebugContexts != null) {
								 m_lstDebugContexts.remove(d);
							 }
						 }
						if (m_currentContext != null) m_currentContext.set(oldCtx);
						throw ex;
					}
				default:
					throw new IllegalArgumentException("RunScript(): Unknown script language " + strLanguage);
			}
		} catch (InterruptedException ex) {
			throw ex;
		} catch (final Exception e) {
			if (!(e instanceof XoneFailWithMessageException)) printTrace(e);
			throw e;
		}
	}

	private InterruptedException getInterruptedException(Throwable cause) {
		if(cause instanceof InterruptedException) {
			return (InterruptedException)cause;
		} else {
			cause = cause.getCause();
			if(cause instanceof InterruptedException) {
				Thread.currentThread().interrupt();
				return (InterruptedException)cause;
			} else {
				if (cause instanceof InvocationTargetException) {
					cause = cause.getCause();
				}
				if (cause instanceof InterruptedException) {
					Thread.currentThread().interrupt();
					return (InterruptedException) cause;
				}
			}
		}

		return null;
	}

	private void onJavascriptExceptionDebugStateCheck(int previousDebugState) {

		if(isDebugging()) ChangeState(previousDebugState);
	}

	/**
	 *
	 * @param code : javascript code as string
	 * @param fm : Function to be run as javascript function
	 * @param ctx : additional variables and access
	 * @param args : Arguments for the javascript Function passed through fm
	 * @return the value returned by the javascript function
	 * @throws Exception
	 */

	@SuppressWarnings("unchecked")
	public <T> T RunScript(String code, Function fm, ScriptContext ctx, Object... args) throws Exception {

		T result = null;
		CXoneDebugContext dbgContext = null;
		int nPreviousState = 0;

		try {


			if(isDebugging()) {
				dbgContext = getDebugContext();
				nPreviousState = dbgContext.getState();

				initJavascriptDebuggerRunscriptState(dbgContext, code);
			}

			final HashMap<String,Object> objects = getXOneScriptObjects(ctx);
			result = (T)XOneJavascript.run(m_context, fm, objects, args);
			if(isDebugging()) endJavascriptDebuggerRunscriptState(dbgContext, nPreviousState);

		} catch (Exception ex) {
			if(isDebugging()) ChangeState(nPreviousState);
			throw ex;
		}
		return result;
	}

}
