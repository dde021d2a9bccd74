package xone.runtime.core;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.os.StrictMode;
import android.text.TextUtils;

import com.android.xone.statesaver.PersistableBundleCompat;
import com.norsarix.AllowSubdomainsHostnameVerifier;
import com.norsarix.http.AsyncHttpClient;
import com.pelvera.android.javacompiler.XOneJavaCompiler;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.AppMachineLearningData;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.CssParseException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.security.Domain;
import com.pelvera.security.NetworkConfiguration;
import com.pelvera.security.SecurityConfig;
import com.pelvera.security.SslConfig;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.codehaus.commons.compiler.util.resource.InputStreamResource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IXoneFileLoader;
import xone.scripting.vbscript.VbsScript;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Application runtime that reads the app XML node and loads its connections, stylesheets, script
 * includes, machine-learning data and security config, and exposes them to scripts.
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader, IDebuggingProcess, ILocale, GuiCallback, Parcelable
{
	private boolean										mIsEncryptFiles;
	protected AppMachineLearningData					m_appMachineLearningData;
	private boolean										m_bDebug;
	protected boolean									m_bHasStylesheets;
	private boolean										m_bLogMemoryUsage;
	private boolean										m_bSqlProfilerMode;
	protected XoneIntegrityChecker						m_checker;
	protected Hashtable<String, Hashtable<String, VbsScript>>	m_lstIncludeFiles;
	private int											m_nMaxDexFiles;
	private int											m_nScriptOptimizationLevel;
	protected SecurityConfig							m_securityConfig;
	private IXmlNode									m_xmlAppNode;
	protected String									m_strAppPath = "";
	protected String									m_strDefaultLanguage = "VBScript";
	protected Hashtable<String, JavascriptIncludeFile>	m_lstJavascriptIncludeFiles = new Hashtable<String, JavascriptIncludeFile>();
	protected IXoneFileLoader							m_loader;
	protected String									m_strAppName;
	protected final Hashtable<String, String>			m_lstSysCollNames;
	protected ThreadLocal<XoneScriptingContext>			m_currentContext;
	protected List<XoneCssParser>						m_lstCssList;
	protected Hashtable<String, List<XoneCssParser>>	m_lstConditionCssList;
	private Context m_context;
	private static final String SYSTEM_APP_VERSION = "##VERSION##";
	private static final String APP_ML_JSON_FILE	= "app_ml.json";
	
	/**
	 * Script entry for LoadIncludeFile. It takes 2 to 5 arguments: file name, language, encoding
	 * (default ISO-8859-1), delayed compilation (default false) and compile (default true). An
	 * empty name or language returns false without loading anything, and any language other than
	 * vbscript or javascript throws.
	 */
	@Override
	public boolean WrapLoadIncludeFile(Object[] oParams) throws Exception
	{
		CheckNullParameters("LoadIncludeFile", oParams);
		Utils.CheckIncorrectParamRange("LoadIncludeFile",oParams, 2,5);
		
		String strIncludeFileName = StringUtils.SafeToString(oParams[0]);
		String strScriptLanguage  = StringUtils.SafeToString(oParams[1]);
		if (TextUtils.isEmpty(strIncludeFileName) || TextUtils.isEmpty(strScriptLanguage))
			return false;
		
		String strEncoding = oParams.length >= 3 ? StringUtils.SafeToString(oParams[2]) : "";
		if (TextUtils.isEmpty(strEncoding))
			strEncoding = "ISO-8859-1";
		
		boolean bDelayedCompilation = oParams.length >= 4 ? StringUtils.ParseBoolValue(oParams[3].toString(), false) : false;
		boolean bCompile = oParams.length >= 5 ? StringUtils.ParseBoolValue(oParams[4].toString(), true) : true;
		
		if (strScriptLanguage.compareToIgnoreCase("vbscript") == 0)
		{
			// A null result from LoadIncludeFile becomes an exception here, so the script sees a
			// failure instead of a false return.
			if (LoadIncludeFile(strIncludeFileName, m_loader.LoadFile(strIncludeFileName, mIsEncryptFiles), strScriptLanguage, strEncoding) == null)
				throw new Exception("LoadIncludeFile(): Error loading vbscript include file " + strIncludeFileName);
		}
		else if (strScriptLanguage.compareToIgnoreCase("javascript") == 0)
		{
			// JavaScript includes loaded from a script get a fresh context with no data collection
			// attached.
			ScriptContext ctxScript = new ScriptContext((XoneDataCollection)null);
			LoadJavascriptIncludeFile(strIncludeFileName, strEncoding, bDelayedCompilation, bCompile, ctxScript);
		}
		else
		{
			throw new Exception("LoadIncludeFile(): Unknown script language " + strScriptLanguage);
		}
		
		return true;
	}
	
	@Override
	public IRuntimeScope getScope()
	{
		// The scope comes from the context bound to the calling thread, so each thread sees its
		// own global scope.
		return m_currentContext.get().getGlobalScope();
	}
	
	/**
	 * Applies attributes and child nodes of the app node. A null node leaves everything unchanged
	 * and counts as success. It returns false only when a default connection cannot be created for
	 * the prefix or a stylesheet fails its integrity check, and stylesheets already added stay in
	 * the lists.
	 */
	private boolean LoadAppNode(IXmlNode xmlAppNode) throws Exception
	{
        if (xmlAppNode == null)
        	return true;

        m_xmlAppNode = xmlAppNode;
    
        String appName = XmlUtils.GetNodeAttr(m_xmlAppNode, "name");
        if (!StringUtils.IsEmptyString(appName))
        	m_strAppName = appName;
        
        m_strDefaultLanguage = StringUtils.SafeToString(XmlUtils.GetNodeAttr(m_xmlAppNode, "default-language"), "VBScript");
        m_bDebug = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_xmlAppNode, "debug"), false);
        m_bSqlProfilerMode = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_xmlAppNode, "sql-profiler"), false);
        m_bLogMemoryUsage = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(m_xmlAppNode, "log-memory-usage"), false);
        
        String strScriptOptimizationLevel = XmlUtils.GetNodeAttr(m_xmlAppNode, "script-optimization-level");
        // With no attribute, a debuggable build gets -1 and any other build gets 9. A value that
        // cannot be parsed also becomes 9, and the result is then clamped, so "20" becomes 13 and
        // "-5" becomes -1.
        if (TextUtils.isEmpty(strScriptOptimizationLevel))
        	m_nScriptOptimizationLevel = Utils.isDebuggable(m_context) ? -1 : 9;
        else
        	m_nScriptOptimizationLevel = NumberUtils.SafeToInt(strScriptOptimizationLevel, 9);
        
        // Limitar el nivel de optimización al rango [-1, 13]
        if (m_nScriptOptimizationLevel < -1) {
        	m_nScriptOptimizationLevel = -1;
        } else if (m_nScriptOptimizationLevel > 13) {
        	m_nScriptOptimizationLevel = 13;
        }
        
        // Missing or unparsable values leave 0.
        m_nMaxDexFiles = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(m_xmlAppNode, "max-dex-files"), 0);

        String strAppVersion = XmlUtils.GetNodeAttr(m_xmlAppNode, "version");
        // Scripts always see a version macro, and "1.0" is used when the attribute is empty.
        setGlobalMacro(SYSTEM_APP_VERSION, StringUtils.IsEmptyString(strAppVersion) ? "1.0" : strAppVersion);
        
        IXmlNodeList lstConnectionNodes = m_xmlAppNode.SelectNodes("connection");
        for ( int i = 0; i < lstConnectionNodes.count(); i++ )
        {
            IXmlNode xmlNode = lstConnectionNodes.get(i);
            XoneConnectionData connData = CreateConnection(xmlNode);
            // Connection nodes that CreateConnection rejects are skipped without failing the load.
            if (connData != null)
            	AddConnection(connData);
        }
        
        
        // Asignar el prefijo de la colección a la conexión por defecto
        String prefix = XmlUtils.GetNodeAttr(m_xmlAppNode, "prefix");
        // This runs after the connection loop, so the prefix goes to the declared default
        // connection when one exists. Only if none exists is a default connection created and
        // added.
        if (!StringUtils.IsEmptyString(prefix))
        {
        	XoneConnectionData defConn = GetConnection();
        	if (defConn == null)
        	{
        		defConn = CreateConnection(null);
        		if (defConn == null)
        			return false;
        		
        		AddConnection(defConn);
        	}
        	defConn.setPrefix(prefix);
        }       

		setSelectiveReplication(StringUtils.ParseBoolValue(m_xmlAppNode.getAttrValue("selective-replication"), false));

        // Cargar los nombres de los SysColls.
        IXmlNodeList lstSysCollNameNodes = m_xmlAppNode.SelectNodes("syscoll-name");
        for ( int i = 0; i < lstSysCollNameNodes.count(); i++ )
        {
            IXmlNode xmlNode = lstSysCollNameNodes.get(i);
            String strSysName = XmlUtils.GetNodeAttr(xmlNode, "system-name");
            String strCollName = XmlUtils.GetNodeAttr(xmlNode, "collection-name");
            
            // Pairs with an empty side are ignored, and a repeated system-name overwrites the
            // earlier mapping.
            if (!StringUtils.IsEmptyString(strSysName) && !StringUtils.IsEmptyString(strCollName))
            	m_lstSysCollNames.put(strSysName, strCollName);
        }
         
        IXmlNodeList lstStyleNodes = m_xmlAppNode.SelectNodes("style");
        for ( int i = 0; i < lstStyleNodes.count(); i++ )
        {
            IXmlNode xmlNode = lstStyleNodes.get(i);
            String encoding = xmlNode.getAttrValue("encoding");
            String url = xmlNode.getAttrValue("url");
 			String conditions = xmlNode.getAttrValue("conditions");
            boolean bStrictMode = StringUtils.ParseBoolValue(xmlNode.getAttrValue("strict-mode"), false);
            
        	// The integrity check runs before the file or its cache is read, and a failure stops
        	// all remaining stylesheet loading.
        	if (m_checker != null && !m_checker.checkFileIntegrity(url, m_strAppPath))
        		return false;

        	File fCss = new File(m_loader.getIncludeFilePath(url, mIsEncryptFiles));
        	// The parsed-CSS cache lives under the app cache directory, in css/<application
        	// name>/<url>, next to nothing else.
        	File fCssCacheControl = new File(GetCachedCssDirectory(), url);
        	
        	XoneCssParser cssParser;
        	
        	if (fCssCacheControl.exists())
        	{
        		try
        		{
            		PersistableBundleCompat pb = PersistableBundleCompat.restoreFromBinaryFile(fCssCacheControl, 2);
            		
            		// A cache entry is reused only when its stored checksum matches the current
            		// source file. Otherwise the file is parsed again and the cache is rewritten.
            		if (!TextUtils.equals(
            			pb.getString("crc"),
            			Utils.getFileChecksum(fCss, "crc", false)))
            		{
            			cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
            		}
            		else
            		{
            			cssParser = (XoneCssParser)pb.getParcelable("data");
            			// A cached parser built with a different strict-mode setting is not
            			// reused.
            			if (cssParser.isStrictMode() != bStrictMode)
            				cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
            		}
        		}
        		catch(CssParseException ex)
        		{
        			throw ex;
        		}
        		catch(Exception ex)
        		{
        			ex.printStackTrace();
        			if (!fCssCacheControl.delete())
        				throw new IOException("Cannot delete cached CSS file!");
        			
        			cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
        		}
        	}
        	else
        	{
        		cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
        	}

 			// Sheets without conditions always apply. The others are grouped under their exact
 			// conditions string, in declaration order.
 			if (StringUtils.IsEmptyString(conditions))
 				m_lstCssList.add(cssParser);
 			else
 			{
 				List<XoneCssParser> lstCond = m_lstConditionCssList.get(conditions);
 				if (lstCond == null)
 				{
 					lstCond = new ArrayList<XoneCssParser>();
 					m_lstConditionCssList.put(conditions, lstCond);
 				}
 				lstCond.add(cssParser);
 			}
 			
 			m_bHasStylesheets = true;
        }
        
        return true;
	}
	
	/**
	 * Parses the stylesheet and stores its checksum together with the parsed object. The bundle
	 * uses the same format argument (2) as restoreFromBinaryFile in LoadAppNode, and the two must
	 * stay equal.
	 */
	private XoneCssParser LoadAndSaveNewCssFile(File fCss, File fCssCacheControl, String url, String encoding, boolean bStrictMode) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException
	{
		XoneCssParser cssParser = LoadNewCssFile(url, encoding, bStrictMode);
		
		PersistableBundleCompat pb = new PersistableBundleCompat();
		pb.putString("crc", Utils.getFileChecksum(fCss, "crc", false));
		pb.putParcelable("data", cssParser);
		pb.saveToBinaryFile(fCssCacheControl, 2);
		
		return cssParser;
	}
	
	/**
	 * A missing file throws XoneGenericException -100. CssParseException passes through as is, and
	 * any other error is wrapped with the url and the cause message.
	 */
	private XoneCssParser LoadNewCssFile(String url, String encoding, boolean bStrictMode) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException
	{
		XoneCssParser cssParser;
    	InputStream stream = m_loader.LoadFile(url, mIsEncryptFiles);
    	if (stream == null)
			throw new XoneGenericException(-100, "File not Found: " + url);    		
    	
    	try
    	{
    		cssParser = new XoneCssParser(url, stream, encoding, bStrictMode);
    	}
    	catch(CssParseException cssEx)
    	{
    		throw cssEx;
    	}
    	catch(Exception ex)
    	{
    		String fileName = Utils.getThrowableMessage(ex);
    		throw new XoneGenericException(-100, ex, "Error loading CSS file: " + url + "\r\n" + fileName);
    	}
    	
    	return cssParser;
	}
	
	private File GetCachedCssDirectory() throws IOException
	{
		// Creates the directory on first use and throws if it cannot be created.
		File fCssCache = new File(m_context.getCacheDir(), "css/" + getApplicationName());
		if (!fCssCache.exists()) {
			if (!fCssCache.mkdirs())
				throw new IOException("Cannot create CSS cache directory");
		}
			
		return fCssCache;
	}
	
	/**
	 * Rebuilds both include tables from scratch, so includes from an earlier load are dropped.
	 * GetSysCollection("Empresas") is called whether or not the node is null.
	 */
	private boolean LoadIncludeFiles(IXmlNode xmlAppNode) throws Exception
	{
		ArrayList<String> lstIncludeFiles = new ArrayList<String>(); 
		
		InputStream stream = null;
		m_lstIncludeFiles = new Hashtable<String, Hashtable<String, VbsScript>>();
		if (m_lstJavascriptIncludeFiles == null)
			m_lstJavascriptIncludeFiles = new Hashtable<String, JavascriptIncludeFile>();
		else
			m_lstJavascriptIncludeFiles.clear();
		
        if (xmlAppNode == null)
    	{
    		GetSysCollection("Empresas");
           	return true;
    	}
        
        IXmlNodeList lstIncluFilesNodes = xmlAppNode.SelectNodes("include");
        ArrayList<InputStreamResource> lstSrcFiles = null;
        for ( int i = 0; i < lstIncluFilesNodes.count(); i++ )
        {
            IXmlNode xmlAppInclude = lstIncluFilesNodes.get(i);
            String strIncludeFileName = xmlAppInclude.getAttrValue("file");
            // A leading slash or backslash is removed so the path resolves relative to the
            // application.
            if (strIncludeFileName.startsWith("/") || strIncludeFileName.startsWith("\\"))
            	strIncludeFileName = Utils.fixPath(strIncludeFileName.substring(1), true);
            
            String strScriptLanguage = xmlAppInclude.getAttrValue("language");
            String strEncoding = xmlAppInclude.getAttrValue("encoding");
            boolean bDelayedCompilation = StringUtils.ParseBoolValue(xmlAppInclude.getAttrValue("delay-compilation"), false);
            boolean bCompile = StringUtils.ParseBoolValue(xmlAppInclude.getAttrValue("compile"), true);
            
            if (TextUtils.isEmpty(strEncoding))
            	strEncoding = "ISO-8859-1";
            
            // Falls back to m_strDefaultLanguage, which reflects the app node only if LoadAppNode
            // ran first.
            if (StringUtils.IsEmptyString(strScriptLanguage))
            	strScriptLanguage = m_strDefaultLanguage;

            // Each file name is loaded once. The match is case-sensitive and made after the
            // leading slash is removed.
            if (!lstIncludeFiles.contains(strIncludeFileName))
            {
            	// A failed integrity check returns false and leaves any includes loaded earlier in
            	// place.
            	if (m_checker != null && !m_checker.checkFileIntegrity(strIncludeFileName, m_strAppPath))
            		return false;
            	
            	if (strScriptLanguage.compareToIgnoreCase("javascript") == 0)
            	{
            		ScriptContext ctxScript = new ScriptContext((XoneDataCollection)null);
            		LoadJavascriptIncludeFile(strIncludeFileName, strEncoding, bDelayedCompilation, bCompile, ctxScript);
            	}
            	else if (strScriptLanguage.compareToIgnoreCase("vbscript") == 0)
            	{
            		if (TextUtils.isEmpty(strIncludeFileName))
            			throw new IllegalArgumentException("Empty file name argument for vbscript include node");
            		
	            	stream = m_loader.LoadFile(strIncludeFileName, mIsEncryptFiles);
	    			if (stream == null)
	    				throw new IOException("Error loading vbscript include file " + strIncludeFileName);
	    			
	    			if (LoadIncludeFile(strIncludeFileName, stream, strScriptLanguage, strEncoding) == null)
	    				return false;
            	}
                else if (strScriptLanguage.compareToIgnoreCase("java") == 0)
                {
                	if (TextUtils.isEmpty(strIncludeFileName))
            			throw new IllegalArgumentException("Empty file name argument for java include node");
                	
                	String strIncludeFilePath = m_loader.getIncludeFilePath(strIncludeFileName, mIsEncryptFiles);
	            	stream = m_loader.LoadFile(strIncludeFileName, mIsEncryptFiles);
	    			
	    			// Java sources are gathered and compiled together after the loop. The list
	    			// stays null when no java include is listed.
	    			if (lstSrcFiles == null)
	    				lstSrcFiles = new ArrayList<InputStreamResource>();
	    			
	    			lstSrcFiles.add(
	    				new InputStreamResource(strIncludeFilePath, stream, strEncoding));
                }
                else
            	{
            		// Unknown languages abort the whole include load.
            		throw new XoneGenericException(0, "LoadIncludeFiles(): Error loading include file " + strIncludeFileName + ", script language " + strScriptLanguage + " not implemented" );
            	}
            	
            	lstIncludeFiles.add(strIncludeFileName);
            }
        }
        
        XOneJavaCompiler.compileAndLoadJavaFiles(m_context, lstSrcFiles);
        
		GetSysCollection("Empresas");
        
        return true;
	}
	
	/**
	 * Unlike stylesheets, a failed integrity check here throws a SecurityException. A missing file
	 * is not an error and leaves the data unset.
	 */
	private void LoadAppMachineLearningFile() throws Exception
	{
    	if (m_checker != null && !m_checker.checkFileIntegrity(APP_ML_JSON_FILE, m_strAppPath))
    		throw new SecurityException("Integrity check failed for file " + APP_ML_JSON_FILE);

		InputStream stream = m_loader.LoadFile(APP_ML_JSON_FILE, mIsEncryptFiles);
		if (stream == null)
			return;
		
		try
		{
			m_appMachineLearningData = new AppMachineLearningData(stream, m_strAppPath);
		}
		finally
		{
			Utils.closeSafely(stream);
		}
	}
	
	/**
	 * Does nothing unless at least one include-security-config node exists. Otherwise a new
	 * SecurityConfig replaces the old one, each file is decrypted with the given key, and the
	 * result is applied once after all files are read.
	 */
	private void LoadSecurityConfigFiles(IXmlNode xmlAppNode, String strPrivateKey, boolean bSeparateZipEntries)
			throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, XmlPullParserException, ParserConfigurationException, SAXException
	{
		// No intentar seguir procesando esto si el xml de la aplicación es nulo..
		if (xmlAppNode == null)
			return;
		
		IXmlNodeList lstIncluSecurityConfigFiles = xmlAppNode.SelectNodes("include-security-config");
		if (lstIncluSecurityConfigFiles.count() <= 0)
			return;
		
		m_securityConfig = new SecurityConfig();
		
		for (IXmlNode xmlSecurityInclude : lstIncluSecurityConfigFiles)
		{
			String strFileName = xmlSecurityInclude.getAttrValue("file");
            if (strFileName.startsWith("/") || strFileName.startsWith("\\"))
            	strFileName = Utils.fixPath(strFileName.substring(1), true);
            
            XmlDocument xml = XmlDocument.getInstance();
            InputStream stream = m_loader.LoadFile(strFileName, mIsEncryptFiles);
        	try
        	{
				// A file that cannot be loaded stops processing and the config is not applied,
				// while the stream is closed in every case.
				if (stream == null)
					throw new NullPointerException("Cannot load security config file " + strFileName);
				
				xml.Deserialize(m_context, strPrivateKey, stream, bSeparateZipEntries);
        	}
        	finally
        	{
        		Utils.closeSafely(stream);
        	}

			IXmlNode rootNode = xml.getRootNode();
			if (rootNode == null)
				throw new NullPointerException("Cannot load security config file " + strFileName + ", root node is empty");
			
			IXmlNode network = rootNode.SelectSingleNode("network");
			if (network != null)
			{
				NetworkConfiguration networkConfig = new NetworkConfiguration();
				
				IXmlNode cleartext = network.SelectSingleNode("allow-cleartext-traffic");
				if (cleartext != null)
					networkConfig.setCleartextTrafficAllowed(cleartext.getBooleanText(true));
				
				IXmlNode sslConfig = network.SelectSingleNode("ssl-config");
				if (sslConfig != null)
				{
					SslConfig cfgSSL = new SslConfig();
					
					IXmlNodeList domainNodes = sslConfig.SelectNodes("domain");
					for (IXmlNode domainNode : domainNodes)
					{
						Domain domainObj = new Domain(domainNode.getAttrValue("value"));
						
						IXmlNodeList allowedHostnames = domainNode.SelectNodes("allowed-hostname");
						for (IXmlNode allowedHostname : allowedHostnames)
						{
							domainObj.addAllowedHostname(allowedHostname.getAttrValue("value"));
						}
						
						IXmlNodeList certificatePins = domainNode.SelectNodes("certificate-pin");
						for (IXmlNode certificatePin : certificatePins)
						{
							domainObj.addCertificatePin(certificatePin.getAttrValue("value"));
						}
						
						cfgSSL.addDomain(domainObj);
					}
					
					networkConfig.setSslConfig(cfgSSL);
				}
				
				m_securityConfig.addNetworkConfiguration(networkConfig);
			}
		}

		applySecurityConfig();
	}
	
	@Override
	public AppMachineLearningData getAppMachineLearningData() {
		return m_appMachineLearningData;
	}
	
	@Override
	public SecurityConfig getSecurityConfig()
	{
		return m_securityConfig;
	}
	
	/**
	 * Applies the config to the shared default HTTP client.
	 */
	public void applySecurityConfig() {
		applySecurityConfig(AsyncHttpClient.getDefaultInstance());
	}
	
	/**
	 * Does nothing when no security config was loaded.
	 */
	public void applySecurityConfig(AsyncHttpClient httpClient)
	{
		SecurityConfig cfg = getSecurityConfig();
		if (cfg == null)
			return;
		
		NetworkConfiguration network = cfg.getNetworkConfiguration();
		// On API 23 and later, forbidding cleartext extends the current VM policy rather than
		// replacing it, and the process is killed on any cleartext connection.
		if (!network.isCleartextTrafficAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			StrictMode.VmPolicy vmPolicy = StrictMode.getVmPolicy();
			StrictMode.VmPolicy.Builder builder;
			if (vmPolicy != null)
				builder = new StrictMode.VmPolicy.Builder(vmPolicy);
			else
				builder = new StrictMode.VmPolicy.Builder();

            builder.detectCleartextNetwork();
            builder.penaltyDeathOnCleartextNetwork();
            
			StrictMode.setVmPolicy(builder.build());
		}
		
		SslConfig sslConfig = network.getSslConfig();
		if (sslConfig != null)
		{
			// Each configured domain gets a verifier that also accepts its listed allowed
			// hostnames.
			for (Domain domain : sslConfig.getDomains()) {
				String hostName = domain.getDomain();
				HashSet<String> allowedHostnames = domain.getAllowedHostnames();
				
				httpClient.getSSLSocketMiddleware().addHostnameVerifier(
					hostName,
					new AllowSubdomainsHostnameVerifier(allowedHostnames));
			}
		}
	}

}
