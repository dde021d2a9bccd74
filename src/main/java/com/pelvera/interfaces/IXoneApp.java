/*
 * Application data and runtime contract, also acting as debugger and debugging host through its
 * parent interfaces. It covers collections, master data initialisation, config loading, logon,
 * visual conditions, CSS parsers and rules, entity and user id fields, flags such as busy, debug,
 * replica debug and encryption, and tracking of running async tasks. Collection property value
 * caches can be cleared all at once, for one collection, or by addon filter, property filter and
 * collection name.
 */
package com.pelvera.interfaces;

import android.os.AsyncTask;

import com.pelvera.data.AppMachineLearningData;
import com.pelvera.security.SecurityConfig;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import xone.interfaces.IRuntimeObject;
import xone.utils.IniFileHandler;

public interface IXoneApp extends IDebugger, IXoneDebuggingHost {
	/**
	 * May throw any Exception, so callers must catch or declare it.
	 */
	IXoneCollection GetCollection(String elementCollection) throws Exception;
	String CompeteFilename(String arcInc);
	boolean IsScriptExecute();
	/**
	 * Three InitMasterData overloads take a stream, a file or an ini handler, and each returns an
	 * int.
	 */
	int InitMasterData(InputStream file);
	HashMap<String, Object> getCryptoData();
	int InitMasterData(File file);
	boolean IniciarApp(String nombre) throws Exception;
	/**
	 * Two Initialize overloads, one taking a config file name; both may throw any Exception.
	 */
	boolean Initialize() throws Exception;
	boolean Initialize(String configFileName)throws Exception;
	boolean WrapLoadIncludeFile(Object[] Parameter) throws Exception;
	Object GetConnection();
	void TerminateApp() throws Exception;
	boolean isImageValuePriorized();
	void setImageValuePriorized(boolean imageValuePriorized);
	IXoneError getError();
	void addEntryPointCollection(IXmlNode node, String userDefaultRole);
	String getEntryPointCollection(String role);

	String getEntIdLevel();

	/**
	 * Pairs with removeFromRunningThreads, which takes the same AsyncTask type.
	 */
	void addToRunningThreads(AsyncTask<?, ?, ?> asyncTask);
	void addLoginCollection(IXmlNode node, String userDefaultRole);
	String getLoginCollectionName(String role);

	void removeFromRunningThreads(AsyncTask<?, ?, ?> asyncTask);

	void setisbusy(boolean isbusy);

	String getDataBasePath();

	List<String> GetCurrentVisualConditionsDescriptors();

	String getEntIdColl();

	void setEntIdColl(String entIdColl);

	String getUserIdColl();

	void setUserIdColl(String userIdColl);

	void setEntIdLevel(String entIdLevel);

	String getEntIdOwner();

	void setEntIdOwner(String entIdOwner);

	boolean isbusy();

	Object getCurrency();

	IXoneObject getUser();

	void setDatemask(String aMask);
	boolean getPushExit();

	void setPushExit(boolean pushExit);

	void setTabsMode(int tabsMode);

	int getTabsMode();

	boolean isDebugMode();

	int getMappingVersion();

	void ClearCollPropValueCaches();

	boolean isReplicaDebugMode();

	void setReplicaDebugMode(boolean replicaDebugMode);

	boolean isEncryptFiles();

	void setIsEncrypt(boolean aValue);
	int getScriptOptimizationLevel();
	void SetVisualConditions(String conditionsName, boolean enable);

	Hashtable<String, List<String>> GetVisualConditionsDescriptors();

	IXoneObject getCompany();

	IXmlNode getAppNode();

	void ClearCollPropValueCaches(String addonFilter, String pFilter, String collName);

	IXoneDebugContext getDebugContext();

	XoneCssRule FindStylesheetByClassName(String wcIDC, String rule);

	String getDownloadFileURL();

	void setAppPath(String path);

	IXoneAndroidApp getAndroidApp();

	String getDefaultScriptLanguage();

	void AddNewCssParserByFileName(XoneCssParser aParser);
	void setGlobalMacro(String name, String value);
	IXmlNode getConfigFile();
	/**
	 * Takes a file name, a main and an override input stream, a fromServer flag and a connections
	 * count, and returns the loaded document; may throw any Exception.
	 */
	IXmlDocument LoadConfigFile(String aFileFQN, InputStream aIs, InputStream aOverrideIs, boolean fromServer, int connections) throws Exception;
	String GetCurrentVisualConditions();
	void ClearCollPropValueCache(String collName);
	IXoneObject getCurrentCompany();
	void setObjectPrefix(String aValue);
	int InitMasterData(IniFileHandler iniFileHandler);
	boolean isSqlProfilerMode();
	String GetApplicationId();
	XoneCssParser FindCssParserByFileName(String aFileName);
	String DevelopObjectValue(Object objectDev, String sPth);
	boolean checkStackValueClass(Class<?> castClass) ;
	/**
	 * Pairs with checkStackValueClass, which takes a Class argument; PopValue itself may throw any
	 * Exception.
	 */
	Object PopValue() throws Exception;
	Object GetDbmsNode(String src);
	boolean ContainsError();

	String getAppPath();

	void setFilesPath(String aValue);
	String getDatemask();
	boolean isCharWidthCompatibility();
	void setCharWidthCompatibility(boolean aValue);

	void setOverridenEntryPoint(String overridenEntryPoint);

	String getApplicationName();

	int getMaxDexFiles();

	void setApplicationName(String applicationName);

	IMessageHolder getMessageHolder();

	AppMachineLearningData getAppMachineLearningData();

	XoneCssRule FindStylesheetByFileAndClassName(String aFileName, String className);

	IXmlNode GetConfigurationNode();

	/**
	 * Two overloads; the four-argument form adds a local-login flag.
	 */
	IXoneObject LogonUser(String user, String password, String extraData) throws Exception;

	IXoneObject LogonUser(String user, String password, String extraData, boolean bLocalLogin) throws Exception;

	IDebugger getDebugger();

	SecurityConfig getSecurityConfig();

	IRuntimeObject getUserInterface();

	void setSDCardPath(String path);

	/**
	 * Setter takes Object, while getUserInterface returns IRuntimeObject.
	 */
	void setUserInterface(Object userInterface);
}
