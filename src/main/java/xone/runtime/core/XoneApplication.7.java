package xone.runtime.core;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlDocument;
import com.pelvera.xml.XmlNode;
import com.pelvera.xml.XmlUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import xone.interfaces.ExecuteItem;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.VbsFScript;
import xone.scripting.vbscript.VbsScript;
import xone.utils.StringUtils;

/**
 * Application runtime that holds the mapping configuration and caches VBScript and JavaScript
 * include files, data collections, connections and runtime type information, each in its own
 * table.
 */
@ScriptAllowed
public class XoneApplication implements IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader,
    IDebuggingProcess, ILocale, GuiCallback, Parcelable {

  protected String m_strAppPath = "";
  protected IXmlNode m_xmlConfigFile;
  protected String m_strPlatform = "rim";

  protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;

  protected Hashtable<String, JavascriptIncludeFile> m_lstJavascriptIncludeFiles = new Hashtable<>();

  protected int m_nVersionMapping;

  protected IXoneFileLoader m_loader;

  protected XoneIntegrityChecker m_checker;
  protected Hashtable<String, XoneConnectionData> m_lstConnections;
  protected Hashtable<String, String> m_lstCollectionFileMap;
  protected Hashtable<String, IXmlNode> m_lstExternalCollFiles;

  protected final Hashtable<String, XoneDataCollection> m_lstCollections;
  protected String m_strDatemask;
  protected boolean m_bIsReplicating;
  protected XoneDataObject m_user;

  protected Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_classTypeInfoList;

  protected int m_nMasterMid;
  protected int m_nMasterDbid;

  private boolean mIsEncryptFiles;
  private IMessageHolder m_messages;
  private int m_nOperIdLength = 100;
  private int m_nRowIdLength = 35;
  private Context m_context;

  public XmlDocument LoadIncludeLayoutFile(IXmlNode node) throws Exception {
    String strResource = node.getAttrValue("file");
    if (TextUtils.isEmpty(strResource))
      throw new IllegalArgumentException("LoadIncludeLayoutFile(): Missing file path attribute");

    String localResource = strResource;
    // A leading slash or backslash is removed before normalising, so "/layouts/a.xml" is loaded as
    // "layouts/a.xml".
    if (strResource.startsWith("/") || strResource.startsWith("\\")) {
      localResource = strResource.substring(1);
      localResource = Utils.fixPath(localResource, true);
    }

    // The integrity check runs only when a checker is set, and it runs before the file is opened.
    // The finally block closes the stream on every path.
    if (m_checker != null && !m_checker.checkFileIntegrity(localResource, m_strAppPath)) {
      throw new SecurityException("LoadIncludeLayoutFile(): Cannot verify file integrity");
    }

    InputStream objStream = null;
    try {
      objStream = m_loader.LoadFile(localResource, mIsEncryptFiles);
      if (objStream == null) {
        throw new NullPointerException(
            "LoadIncludeLayoutFile(): Cannot load file " + strResource);
      }

      XmlDocument xmlDoc = XmlDocument.getInstance();
      xmlDoc.Deserialize(null, null, objStream, false);
      return xmlDoc;

    } finally {
      Utils.closeSafely(objStream);
    }
  }

  public <T> T LoadJavascriptIncludeFile(String strResource, String strEncoding, boolean isLanguageIncludeFile, boolean isVbsClass,
                                         ScriptContext parentScriptContext) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException,
      NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
      IllegalAccessException, InstantiationException, ClassNotFoundException {

    if (TextUtils.isEmpty(strResource)) {
      throw new IllegalArgumentException("Empty file name argument for javascript include node");
    } else {
      if (TextUtils.isEmpty(strEncoding)) {
        strEncoding = "UTF-8";
      }

      String fullPath = m_loader.getIncludeFilePath(strResource, mIsEncryptFiles);
      if (TextUtils.isEmpty(fullPath))
          throw new FileNotFoundException("Error loading javascript include node, file " + strResource + " not found in include files path");

      if (m_context instanceof IXoneAndroidApp) {
        final IXoneAndroidApp androidApp = (IXoneAndroidApp) m_context;
        // While code is being hotswapped, the cache entry is dropped so the file is re-read and
        // evaluated again.
        if (androidApp.isHotswappingCode()) {
          m_lstJavascriptIncludeFiles.remove(fullPath);
        }
      }

      // Include file already loaded
      if (m_lstJavascriptIncludeFiles.containsKey(fullPath)) {
        return null;
      }

      File file = new File(fullPath);
      if (!file.exists())
        throw new FileNotFoundException("Error loading javascript include node, file " + fullPath + " not found");
      if (!file.isFile())
        throw new FileNotFoundException("Error loading javascript include node, path " + fullPath + " is not a file");

      JavascriptIncludeFile result = new JavascriptIncludeFile(m_loader, file, mIsEncryptFiles, strEncoding,
              isLanguageIncludeFile, isVbsClass);

      // The path is cached before evaluation. If evaluateIncludeFile throws, the path stays marked
      // as loaded and later calls return null without running it again.
      this.m_lstJavascriptIncludeFiles.put(fullPath, result);

      return (T) XOneJavascript.evaluateIncludeFile(
              m_context, getXOneScriptObjects(parentScriptContext), result);
    }
  }

  /**
   * Scripts are cached per owner file, then per resource. A caller-supplied stream is read as-is,
   * which skips path normalisation and the integrity check. On a cache hit that stream is closed
   * unread. Returns null when the file cannot be opened or compiles to nothing.
   */
  public VbsScript LoadIncludeFile(final String strResource,
                                   InputStream objStream,
                                   final String strOwnerFile,
                                   final String strEncoding)
      throws IOException, XoneScriptException, NoSuchPaddingException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

    // The owner key is lower-cased, so "Main.xml" and "main.xml" share one script map.
    String strKey = strOwnerFile.toLowerCase();

    boolean bExisting = this.m_lstIncludeFiles.containsKey(strKey);
    Hashtable<String, VbsScript> scriptMap;
    if (!bExisting) {
      scriptMap = new Hashtable<>();
      this.m_lstIncludeFiles.put(strKey, scriptMap);
    } else {
      scriptMap = this.m_lstIncludeFiles.get(strKey);
    }

    if (scriptMap == null) {
      throw new NullPointerException("Error loading vbscript include file, scriptMap is null");
    }

    if (m_context instanceof IXoneAndroidApp) {
      IXoneAndroidApp app = ((IXoneAndroidApp) m_context);
      if (app.isHotswappingCode()) {
        scriptMap.remove(strResource);
      }
    }

    if (scriptMap.containsKey(strResource)) {
     if (objStream != null)
       objStream.close();
      return scriptMap.get(strResource);
    } else {
      String localResource = strResource;
      if (objStream == null) {
        if (strResource.startsWith("/") || strResource.startsWith("\\")) {
          localResource = strResource.substring(1);
          localResource = Utils.fixPath(localResource, true);
        }
        if (m_checker != null && !m_checker.checkFileIntegrity(localResource, m_strAppPath)) {
          throw new XoneGenericException(-1,
              "XoneApplication::LoadIncludeFile failed. Integrity check failed.");
        }

        objStream = m_loader.LoadFile(localResource, mIsEncryptFiles);
        if (objStream == null)
          return null;
      }
      String strMyEncoding = strEncoding;
      if (TextUtils.isEmpty(strEncoding)) {
        // VBScript includes default to ISO-8859-1, while JavaScript includes default to UTF-8.
        strMyEncoding = "ISO-8859-1";
      }

      InputStreamReader stmReader = new InputStreamReader(objStream, strMyEncoding);
      BufferedReader reader = new BufferedReader(stmReader);
      String line;
      StringBuilder sbFileText = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        sbFileText.append(line);
        // Every line is re-terminated with CRLF whatever its original ending, and one more CRLF is
        // added after the loop. For example "a\nb" becomes "a\r\nb\r\n\r\n", with a further
        // leading "\r\n" line added before it.
        sbFileText.append("\r\n");
      }
      stmReader.close();
      sbFileText.append("\r\n");

      VbsFScript cmpIncludeMachine = new VbsFScript(localResource, m_messages);
      cmpIncludeMachine.AddLines("\r\n");
      cmpIncludeMachine.AddLines(sbFileText.toString());
      VbsScript script = cmpIncludeMachine.RunCode();
      if (script == null) {
        return null;
      }
      Vector<ExecuteItem> vFunctions = script.getFunctions();
      for (int nCont = 0; nCont < vFunctions.size(); nCont++) {
        // Every function entry must be a VbsDefFuncSub, or this cast throws ClassCastException.
        // Each function is tagged with the resource it came from.
        VbsDefFuncSub item = (VbsDefFuncSub) vFunctions.elementAt(nCont);
        item.setFileName(localResource);
      }
      scriptMap.put(localResource, script);
      return script;
    }
  }

  @Override
  public IXmlNode GetConfigurationNode() {
    if (m_xmlConfigFile == null) {
      return null;
    }
    return m_xmlConfigFile.SelectSingleNode("collprops");
  }

  /**
   * Returns null when the configuration or its collprops node is missing.
   */
  IXmlNode GetNode(String strNodeName, String strAttrName, boolean bOnlyOne) {
    if (m_xmlConfigFile == null)
      return null;
    IXmlNode result = m_xmlConfigFile.SelectSingleNode("collprops");
    if (result == null) {
      return null;
    }
    return result.SelectSingleNode(strNodeName, strAttrName, bOnlyOne);
  }

  /**
   * Connections are keyed by name, so a later one with the same name replaces the earlier one.
   * Null is ignored, and the result is always true.
   */
  private boolean AddConnection(XoneConnectionData data) {
    if (data != null) {
      m_lstConnections.put(data.getName(), data);
    }
    return true;
  }

  /**
   * A null node, or a node without a name, gives the main connection. A null node yields a local
   * database connection. Remote providers choose their class by progid, and any other non-empty
   * provider gets remote connection data. An empty provider falls back to a local database.
   */
  private XoneConnectionData CreateConnection(IXmlNode node) {
    XoneConnectionData data = null;

    String name = null;
    if (node != null) {
      name = XmlUtils.GetNodeAttr(node, "name");
    }
    
    if (StringUtils.IsEmptyString(name)) {
      name = XoneConnectionData.MAIN_CONNECTION;
    }
    
    if (node == null) {
      data = new XoneDbConnectionData(m_context, name, this);
      if (name.compareTo(XoneConnectionData.MAIN_CONNECTION) == 0) {
          // The id lengths (defaults 100 and 35) are applied only to the main connection built
          // without a node.
          data.setOperIdLength(m_nOperIdLength);
          data.setRowIdLength(m_nRowIdLength);
      }
    } else {
      String strConnectionString = node.getAttrValue("connstring");
      HashMap<String, String> hmConnStr = ConnectionStringUtils.parseConnectionString(strConnectionString);
      String strProvider = hmConnStr.get("provider");
      if (!TextUtils.isEmpty(strProvider)) {
        if (strProvider.compareToIgnoreCase("jaltemex remote provider") == 0 ||
                strProvider.compareToIgnoreCase("xone remote provider") == 0) {
          String strProgID = hmConnStr.get("progid");
          // A missing progid is treated as empty and ends in the reflection branch with "".
          if (strProgID == null) {
            strProgID = "";
          }

          // Locale.US keeps the case folding independent of the device locale, for example the
          // Turkish dotless i.
          switch (strProgID.toLowerCase(Locale.US)) {
            case "cgssocketce.connectce":
              data = new CXoneGPSConnectionData(m_context, name, this);
              break;
            case "cgsrss.cproxy":
              data = new CXoneRSSConnectionData(name, this, m_context);
              break;
            case "cgsproxy.cproxy":
              data = new CXoneRemoteConnectionData(name, this);
              break;
            case "cgscontent.provider":
              data = new CXoneContentProviderConnection(m_context, name, this);
              break;
            default:
              data = new CXoneReflectionConnectionData(strProgID, name, this, m_context);

              try {
                if (m_user != null) {
                  data.addExtendedProperty("xoneuser", m_user.GetRawStringField("LOGIN"));
                  data.addExtendedProperty("xonepass", m_user.GetRawStringField("PWD"));
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              break;
          } //Switch ProgID

        } //Conexion remota

        // Reached for a non-empty provider that is not one of the two remote provider names.
        if (data == null) {
          data = new CXoneRemoteConnectionData(name, this);
        }
      } //Provider NE null/Empty

      if (data != null) {
        String strDatemaskAttr = node.getAttrValue("datemask");
        if (!TextUtils.isEmpty(strDatemaskAttr)) {
          data.setDatemask(strDatemaskAttr);
        }
        
        String strRowIdFieldName = node.getAttrValue("rowidfieldname");
        if (!TextUtils.isEmpty(strRowIdFieldName)) {
          data.setRowIdFieldName(strRowIdFieldName);          
        }
        
        String strSqlFieldName = node.getAttrValue("sqlfieldname");
        if (!TextUtils.isEmpty(strSqlFieldName)) {
          data.setSqlFieldName(strSqlFieldName);
        }
      }
      
      if (data == null) {
        // Fall back to a local database connection
        data = new XoneDbConnectionData(m_context, name, this);
      }
    }

    data.SetPlatform(this.m_strPlatform);

    data.setNodeData(node);

    // The main connection always takes the application datemask, overriding any datemask attribute
    // on the node.
    if (data.getName().equals(XoneConnectionData.MAIN_CONNECTION)) {
      data.setIsReplicating(m_bIsReplicating);
      data.setDatemask(m_strDatemask);
    }

    //Ver si no especificaron datemask
    if (StringUtils.IsEmptyString(data.getDatemask())) {
      //Tomar la app principal
      data.setDatemask(m_strDatemask);
    }

    // Main connection takes the master MID and DBID
    if (data.getName().equals(XoneConnectionData.MAIN_CONNECTION) && m_nMasterMid > 0) {
      // A master MID above zero forces replication on, even when m_bIsReplicating is false.
      data.setMID(m_nMasterMid);
      data.setDBID(m_nMasterDbid);
      data.setIsReplicating(true);
    }
    return data;
  }

  /**
   * Looks in collprops first, then in external files. A collection is cached only after Load
   * succeeds; any failure is logged and returns null.
   */
  private XoneDataCollection LoadCollection(String strCollName) throws Exception {
    if (m_xmlConfigFile == null) {
      if (TextUtils.isEmpty(strCollName)) {
        Utils.DebugLog("XOneAndroidFramework", "AppData.LoadCollection(): Error loading collection, empty collection name parameter, " +
            "mappings xml object is null. AppData hashCode: " + hashCode());
      } else {
        Utils.DebugLog("XOneAndroidFramework", "AppData.LoadCollection(): Error loading collection " + strCollName + ", " +
            "mappings xml object is null. AppData hashCode: " + hashCode());
      }
      return null;
    }
    IXmlNode nodes = m_xmlConfigFile.SelectSingleNode("collprops");
    IXmlNode node = null;
    if (nodes != null) {
      node = nodes.SelectSingleNode("coll", "name", strCollName);
    }

    int nVersionMapping = m_nVersionMapping;
    if (node == null) {
      //Intentarlo cargar desde el directorio
      Pair<Integer, IXmlNode> nodePair = LoadExternalCollection(strCollName);
      if (nodePair == null) {
        Utils.DebugLog("XOneAndroidFramework", "AppData.LoadCollection(): Collection " + strCollName +" not found as an external file. AppData hashCode: " + hashCode());
        return null;
      }
      node = nodePair.second;
      // An external file carries its own mapping version, which may differ from the application's.
      nVersionMapping = nodePair.first;
    }

    XoneDataCollection coll = new XoneDataCollection(this, node, nVersionMapping);
    if (!coll.Load()) {
      Utils.DebugLog("XOneAndroidFramework", "AppData.LoadCollection(): Collection " + strCollName +
              " found but DataCollection.Load() failed. AppData hashCode: " + hashCode());
      return null;
    }
    m_lstCollections.put(strCollName, coll);
    return coll;
  }

  /**
   * The index is loaded lazily. An indexed name is read from its container file. Otherwise, with
   * version 2, "<name>.xne" is tried before "<name>.xml". If neither opens,
   * XoneCollectionNotFoundException with code -1024 is thrown. The root must be "coll" or an "xml"
   * wrapper.
   */
  private Pair<Integer,IXmlNode> LoadExternalCollection(String strCollName) throws Exception {
    IXmlNode node = null;

    if (m_lstCollectionFileMap == null) {
      LoadExternalCollectionIndex();
    }

    if (m_lstCollectionFileMap.containsKey(strCollName)) {
      return LoadExternalCollectionFromIndex(strCollName);
    }

    int version = m_nVersionMapping; //1 -> XML / 2 -> XNE
    String strFileName = strCollName + (version == 2 ? ".xne" : ".xml");

    new File(strFileName);
    InputStream objStream = m_loader.LoadFile(strFileName, mIsEncryptFiles);
    if (objStream == null) {
      if (m_nVersionMapping == 2) {
        //Ahora si, probar en XML
        strFileName = strCollName + ".xml";
        objStream = m_loader.LoadFile(strFileName, mIsEncryptFiles);
        if (objStream == null) {
          throw new XoneCollectionNotFoundException(
                  -1024, "Collection " + strCollName + " cannot be loaded or is missing.", strCollName);
        }
        // Falling back to the .xml file reports version 1 to the caller.
        version = 1;
      } else {
        throw new XoneCollectionNotFoundException(
                -1024, "Collection " + strCollName + " cannot be loaded or is missing.", strCollName);
      }
    }

    try {
      XmlDocument document = XmlDocument.getInstance();
      document.Deserialize(m_context, null, objStream, true);

      node = document.getRootNode();
    } finally {
      Utils.closeSafely(objStream);
    }

    if (node == null) {
      return null;
    }

    if (node.getName().equals("coll")) {
      if (!InsertCollNodeIntoStructure(node))
      {
        return null;
      }
    } else {
      if (node.getName().equals("xml")) {
        //Ver si lo encontramos
        node = node.SelectSingleNode("coll", "name", strCollName);
        if (node == null) {
          return null;
        }
        if (!InsertCollNodeIntoStructure(node)) {
          return null;
        }
      } else {
        return null;
      }
    }
    return new Pair<>(version, node);
  }

  /**
   * Each container file is loaded once and cached by file name. The version comes from the
   * extension, checked case-insensitively: "a.XNE" gives 2, anything else gives 1.
   */
  private Pair<Integer, IXmlNode> LoadExternalCollectionFromIndex(String strCollName) throws Exception {
    String file = m_lstCollectionFileMap.get(strCollName);
    if (!m_lstExternalCollFiles.containsKey(file)) {
      //Si no se pudo cargar
      if (!LoadExternalCollContainer(file)) {
          return null;
      }
    }

    IXmlNode node = m_lstExternalCollFiles.get(file);
    if (node == null)
        return null;

    IXmlNode collNode = null;

    int version;
    if (file.toLowerCase().endsWith(".xne")) {
      version = 2;
    } else {
      version = 1;
    }
    if (node.getName().equals("coll")) {
      if (!InsertCollNodeIntoStructure(node)) {
        return null;
      }
      return new Pair<>(version, node);

    } else {
      if (node.getName().equals("xml")) {
        IXmlNode mainNode = node.SelectSingleNode("collprops");
        // The collprops wrapper is optional inside an "xml" root.
        if (mainNode == null) {
            mainNode = node;
        }
        mainNode = mainNode.SelectSingleNode("coll", "name", strCollName);
        if (mainNode == null) {
          return null;
        }
        if (!InsertCollNodeIntoStructure(mainNode)) {
          return null;
        }
      }
    }
    IXmlNode mainNode = node.SelectSingleNode("collprops");
    if (mainNode != null) {
      collNode = mainNode.SelectSingleNode("coll", "name", strCollName);
    } else {
      collNode = node.SelectSingleNode("coll", "name", strCollName);
    }
    if (collNode == null) {
      return null;
    }
    if (!InsertCollNodeIntoStructure(collNode)) {
      return null;
    }

    return new Pair<>(version, collNode);
  }

  /**
   * A missing file returns true without caching anything; the caller then finds no node and
   * returns null. An unparsable root returns false.
   */
  private boolean LoadExternalCollContainer(String fileName) throws Exception {
    InputStream objStream = m_loader.LoadFile(fileName, mIsEncryptFiles);
    if (objStream == null) {
      return true;
    }
    XmlDocument xmlDoc = XmlDocument.getInstance();
    xmlDoc.Deserialize(m_context, null, objStream, true);
    objStream.close();

    XmlNode xNode = xmlDoc.getRootNode();
    if (xNode == null) {
      return false;
    }

    m_lstExternalCollFiles.put(fileName, xNode);

    return true;
  }

  private boolean LoadExternalCollectionIndex() throws Exception {
    // Both maps are created first, so the index load is attempted only once, even if a later step
    // throws.
    m_lstCollectionFileMap = new Hashtable<>();
    m_lstExternalCollFiles = new Hashtable<>();

    InputStream objStream = m_loader.LoadFile("collindex.xml", mIsEncryptFiles);
    // Without collindex.xml the index stays empty, and every name falls back to a per-file lookup.
    if (objStream == null) {
      return true;
    }

    XmlDocument uiDoc = XmlDocument.getInstance();
    uiDoc.Deserialize(m_context, null, objStream, true);
    objStream.close();

    IXmlNode indexNode = uiDoc.getRootNode();
    if (indexNode == null) {
      return false;
    }

    IXmlNodeList childNodes = indexNode.getChildNodes();
    for (int x = 0; x < childNodes.count(); x++) {
      IXmlNode node = childNodes.get(x);
      if (node.getName().equals("coll")) {
        String collName = node.getAttrValue("name");
        String collFile = node.getAttrValue("file");
        // Only "coll" children are indexed. For a duplicate name, the last entry wins.
        m_lstCollectionFileMap.put(collName, collFile);
      }
    }
    return true;
  }

  /**
   * Takes the name from the node when none is given. It replaces both the cached collection and
   * the collprops entry. Returns null when there is no name, no collprops, or Load fails; by then
   * the old cache entry has already been removed.
   */
  public XoneDataCollection CreateCollection(String strCollName, IXmlNode node, int nVersionMapping) throws Exception {
    if (StringUtils.IsEmptyString(strCollName)) {
      strCollName = node.getAttrValue("name");
    }
    if (StringUtils.IsEmptyString(strCollName)) {
      return null;
    }

    if (m_lstCollections.containsKey(strCollName)) {
      XoneDataCollection oldColl = m_lstCollections.get(strCollName);
      m_lstCollections.remove(strCollName);
    }

    IXmlNode nodes = m_xmlConfigFile.SelectSingleNode("collprops");
    if (nodes == null) {
      return null;
    }
    IXmlNode tmpNode = nodes.SelectSingleNode("coll", "name", strCollName);
    if (tmpNode != null) {
      nodes.replaceChild(tmpNode, node);
    } else {
      nodes.addChild(node, node.getName(), "name", strCollName);
    }

    XoneDataCollection coll = new XoneDataCollection(this, node, nVersionMapping);
    if (!coll.Load()) {
      return null;
    }
    m_lstCollections.put(strCollName, coll);
    return coll;
  }

  /**
   * Class and member names are trimmed and lower-cased, so " MyClass " is stored as "myclass". A
   * member with the same name replaces the earlier one.
   */
  private void AddTypeInfo(String strClassName, IRuntimeTypeInfo item) {
    String strClassNameLower = strClassName.trim().toLowerCase();

    Hashtable<String, IRuntimeTypeInfo> listItem;
    if (!m_classTypeInfoList.containsKey(strClassNameLower)) {
      listItem = new Hashtable<>();
      m_classTypeInfoList.put(strClassNameLower, listItem);
    } else {
      listItem = m_classTypeInfoList.get(strClassNameLower);
    }
    listItem.put(item.getName().trim().toLowerCase(), item);
  }

}
