package xone.runtime.core;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlUtils;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.scripting.vbscript.VbsScript;
import xone.utils.DataUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

////////////////////////////////////////////////////////////////////////////////
/// class XoneApplication
///
/// XOne application
///
////////////////////////////////////////////////////////////////////////////////
@ScriptAllowed
        public class XoneApplication implements
        IXoneApp, IScriptRuntime, IRuntimeObject, IXoneFileLoader,
        IDebuggingProcess, ILocale, GuiCallback, Parcelable
{
    @ScriptAllowed
    public String getAppName() { return m_strAppName; }
    @Override
    @ScriptAllowed
    public String getAppPath() {
        return m_strAppPath;
    }
    @ScriptAllowed
    public String getFilesPath() {
        return m_strFilesPath;
    }
    @Override
    public void setFilesPath(String strFilesPath) { m_strFilesPath = strFilesPath; }

    public String getSDCardPath() { return  m_strSDCardPath; }


    protected String m_strAppPath = "";
    private String m_strSDCardPath;

    protected String m_strFilesPath = "";

    protected String m_strAppName;

    protected final Hashtable<String, String> m_lstSysCollNames;
    protected ObjectDeveloper m_objectDeveloper;

    protected XoneDataObject m_user;            // Currently logged on user
    protected XoneDataObject m_company;         // Currently logged on company
    protected XoneDataObject m_currency;        // Currently logged on company's currency

    protected String m_strEntIdColl;            // Current company's subcompanies list
    protected String m_strEntIdLevel;           // Current company's level company list
    protected String m_strEntIdOwner;           // Current company's owner company id
    protected String m_strEntTable;             // Current company's table
    protected String m_strEntPk;                // Current company's pk field
    protected int m_nEntPkType;                 // Current company's pk type

    protected IXmlNode m_xmlConfigFile;
    protected IXmlNode m_xmlDbmsFile;

    private String m_strSecurityType;

    protected boolean m_bExternalEntIdColl;
    protected boolean m_bExternalEntIdLevel;
    protected boolean m_bExternalEntIdOwner;
    protected boolean m_bExternalUserIdColl;

    protected String m_strUserIdColl;           // Currently logged on user's user id list

    /**
     * Each thread has its own scripting context.
     */
    protected ThreadLocal<XoneScriptingContext> m_currentContext;

    protected CXoneDebugContext m_currentDbgContext;
    protected Object m_dbgLocker;
    protected List<CXoneDebugContext> m_lstDebugContexts;

    private IMessageHolder m_messages;
    private Hashtable<String, VbsScript> m_lstCachedScripts;

    /**
     * This counts nested script executions, and every exit path of ExecuteScript lowers it again.
     */
    private AtomicInteger m_aiScriptDepth;

    Hashtable<String, String> m_lstGlobalMacros;
    protected String m_strDatemask;


    @Override
    public void setGlobalMacro(String macroName, String macroValue) {
        // The map is created on first use. Hashtable rejects a null name or value with a
        // NullPointerException.
        if ( m_lstGlobalMacros == null )
            m_lstGlobalMacros = new Hashtable<String, String>();
        m_lstGlobalMacros.put(macroName, macroValue);
    }

    public String GetGlobalMacro(String macroName) {
        // Returns null both when no macro was ever set and when the name is unknown.
        if (m_lstGlobalMacros == null)
            return null;

        if (! m_lstGlobalMacros.containsKey(macroName))
            return null;

        return m_lstGlobalMacros.get(macroName);
    }

    public Map<String, String> GetAllGlobalMacros() {
        // Returns a copy, so changes to it do not affect the stored macros.
        HashMap<String, String> m = new HashMap<String, String>();
        if (m_lstGlobalMacros != null && m_lstGlobalMacros.size() > 0) {
            for (Map.Entry<String, String> entry : m_lstGlobalMacros.entrySet()) {
                m.put(entry.getKey(), entry.getValue());
            }
        }
        return m;
    }

    String PrepareSqlString(String strSql) {
        // SQL without "##" skips all macro work.
        if (!strSql.contains("##")) // no valid macro
            return strSql;
        Enumeration<String> keys = m_lstGlobalMacros.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            // Each key is matched as a regular expression, and each value is used as a replacement
            // pattern, so '$' and '\' in a value are interpreted. Global macros are replaced
            // before the ##USER_ ones.
            strSql = strSql.replaceAll(key, m_lstGlobalMacros.get(key));
        }
        strSql = PrepareUserMacrosSqlString(strSql);
        return strSql;
    }

    String PrepareUserMacrosSqlString(String strSql) {
        if (!strSql.contains("##USER_")) // no valid user macro
            return strSql;

        // Any failure, including having no logged on user, leaves the SQL exactly as it came in.
        try {
            strSql = m_user.ReplaceFieldValueMacros(strSql, "##USER_");
        } catch (Exception e) {
        }
        return strSql;
    }

    private void initJavascriptDebuggerRunscriptState(
                        CXoneDebugContext dbgContext,
                      CharSequence chModuleName) {

      if (isDebugging()) {
          // Contexts are registered only while debugging, and never twice.
          if ((dbgContext!=null) && ( ! m_lstDebugContexts.contains(dbgContext))) {
              m_lstDebugContexts.add(dbgContext);
          }
      }

      if (dbgContext!=null) {
          dbgContext.setContextLanguageType(2);
          dbgContext.setCurrentModuleName(chModuleName);
          dbgContext.setState(2);
          dbgContext.Activate();

          // The first active context becomes the current one, and later ones do not replace it.
          // m_dbgLocker guards every read and write of m_currentDbgContext.
          synchronized (m_dbgLocker) {
              if (m_currentDbgContext == null)
                m_currentDbgContext = dbgContext;
          }

          // A requested break is turned into a break on the next instruction, which is then no
          // longer pending.
          if (dbgContext.getBreakRequested()) {
              dbgContext.setBreakOnNextInstruction(true);
              dbgContext.setBreakPending(false);
          }
      }

    }
    private void endJavascriptDebuggerRunscriptState(
              CXoneDebugContext dbgContext,
              int nState
            ) {
        if (dbgContext==null)
          return;

        dbgContext.popCurrentModuleName();
        dbgContext.setState(nState);

        // State 1 leaves a requested break as it is. Any other state turns it into a break on the
        // next instruction.
        if ( (dbgContext.getState() != 1) && dbgContext.getBreakRequested()) {
            dbgContext.setBreakOnNextInstruction(true);
            dbgContext.setBreakRequested(false);
        }

        if (dbgContext != null) {
            dbgContext.Deactivate();
            synchronized (m_dbgLocker) {
                // The current context is cleared only by the context that owns it, so ending a
                // nested context keeps the outer one.
                if (m_currentDbgContext == dbgContext)
                    m_currentDbgContext = null;
            }
            dbgContext.setContext(null);
        }
    }

    private void printTrace(Exception e) {
        String strDescription;
        Utils.DebugLog("XOneAndroidFramework", "Internal stack trace:");
        e.printStackTrace();
        strDescription = e.getMessage();
        // The message names RunScript and is followed by the exception text when there is one,
        // then CRLF.
        String strMessage = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::RunScript");
        if(strDescription!=null)
            strMessage = strMessage.concat(strDescription);
        strMessage = strMessage.concat("\r\n");

        Utils.DebugLog("XOneAndroidFramework", "RunScript() exception message:");
        WriteConsoleString(strMessage);
    }

    /**
     * @param chModuleName  Logical module name; names starting with "@" are cached
     * @param chCode        Script code
     * @return              true on success, false if the script could not be parsed
     *
     * @remarks Parses a VBScript chunk and executes it in the currently
     *          active scope.
     */

    private boolean ExecuteScript(CharSequence chModuleName,CharSequence chCode) throws Exception {
        return ExecuteScript(chModuleName.toString(),chCode.toString());
    }

    private boolean ExecuteScript(final String strModuleName,
                                  final String strCode)
            throws Exception
    {
        int nPrevState;
        VbsScript prevScript;
        VbsScript vbsScript;
        boolean bIsCachedScript=false;

        nPrevState = getDebugContext().getState();

        if (getDebugContext().getBreakRequested()) {
            getDebugContext().setBreakOnNextInstruction(true);
            getDebugContext().setBreakPending(false);
        }

        // State 1 is used when a break is due on the next instruction, and 0 otherwise. The
        // previous state is restored on every exit.
        ChangeState(getDebugContext().getBreakOnNextInstruction() ? 1 : 0);

        // The caller's script is saved so nested ExecuteScript calls can put it back on the scope.
        prevScript = (VbsScript)getCurrentScope().getCurrentScript();
        try {

            m_aiScriptDepth.incrementAndGet();

            Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));

            // Module names starting with "@" are kept in the script cache
            if (strModuleName.startsWith("@")) {
                bIsCachedScript = true;

                if (m_lstCachedScripts.containsKey(strModuleName)) {
                    vbsScript = m_lstCachedScripts.get(strModuleName);
                } else {
                    vbsScript = null;
                }
            } else {
                vbsScript = null;
            }

            if (vbsScript == null) {

                // The depth counter was already raised, so it must be lowered before returning
                // false. A script that fails to parse is never stored in the cache.
                if (!m_currentContext.get().ParseScript(strModuleName, strCode)) {
                    m_aiScriptDepth.decrementAndGet();
                    Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));
                    return false;
                }

                if (bIsCachedScript) {
                    m_lstCachedScripts.put(strModuleName, m_currentContext.get().getCurrentScript());
                }

            } else {
                m_currentContext.get().setCurrentScript(vbsScript);
            }

            try {
                getCurrentScope().setCurrentScript(m_currentContext.get().getCurrentScript());
                m_currentContext.get().getCurrentScript().Execute(this);
            } catch (Exception e) {
                ChangeState(nPrevState);
                getCurrentScope().setCurrentScript(prevScript);

                ChangeState(nPrevState);


                m_aiScriptDepth.decrementAndGet();
                Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));
                throw e;
            }

            ChangeState(nPrevState);
            getCurrentScope().setCurrentScript(prevScript);
            m_aiScriptDepth.decrementAndGet();
            Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));

            // A break requested while the script ran becomes a break on the next instruction,
            // unless the state is 1.
            if ((getDebugContext().getState() != 1)
                    && getDebugContext().getBreakRequested()) {
                getDebugContext().setBreakOnNextInstruction(true);
                getDebugContext().setBreakRequested(false);
            }

            return true;
        } catch (Exception e) {
            ChangeState(nPrevState);
            getCurrentScope().setCurrentScript(prevScript);
            ChangeState(nPrevState);

            m_aiScriptDepth.decrementAndGet();
            Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));
            throw  e;
        }
    }

    /**
     * @param  object Item to add
     *
     * @remarks Adds a global item to the global scope of the current context
     */
    public void AddGlobalItem(IRuntimeObject object) {
        m_currentContext.get().getGlobalScope().SetNamedItem(object);
    }

    private void AddGlobalItem(String strName, IRuntimeObject object) {
        m_currentContext.get().getGlobalScope().SetNamedItem(strName, object);
    }

    public void ClearError() {
        if (ContainsError()) {
            getError().Clear();
        }
    }

    // Resolves the system collection name before getting the collection
    public XoneDataCollection GetSysCollection(String collname) throws Exception {
        return GetCollection(GetSysCollName(collname));
    }

    // Calls the onlogon collection actions of every collection in the config's
    // collprops that defines one
    public void OnLogon() throws Exception {
        XoneDataCollection pDataColl;
        IXmlNode collprops;
        IXmlNode coll;

        // Runs the onlogon action in config order, and only for coll nodes that declare one.
        // Collections that cannot be resolved are skipped.
        if ((collprops = m_xmlConfigFile.SelectSingleNode("collprops")) != null) {
            IXmlNodeList elements = collprops.SelectNodes("coll");
            for(int n=0; n<elements.count(); n++) {
                coll = elements.get(n);
                if (coll.SelectSingleNode("onlogon") != null) {
                    pDataColl = GetCollection(XmlUtils.GetNodeAttr(coll,"name"));

                    if (pDataColl != null) {
                        pDataColl.ExecuteCollAction("onlogon");
                    }
                }
            }
        }
    }

    // Generates user id list used in filter queries for collections that
    // do not have flat id access. Mainly used to initialize
    // m_strUserIdColl
    public void GenerateUserIdString(long user) throws  Exception {
        // An externally supplied list is never overwritten.
        if (! m_bExternalUserIdColl)
            m_strUserIdColl = GenerateUserIdString(null, user);
    }

    // Generates user id list used in filter queries for collections that
    // do not have flat id access.
    public String GenerateUserIdString(String seed, long user)
            throws  Exception
    {
        XoneDataCollection coll;
        long id;
        int iRight;
        String strNewId;
        String strIds;
        boolean bIsLevel1 = false;
        String strSql;
        ResultSet rs;
        boolean bIsUserInParent = true;
        String strIdUser;
        XoneDataObject pUser;

        strNewId = "";
        strIds = "";

        coll = GetSysCollection("Usuarios");
        if (StringUtils.IsEmptyString(seed)) {
            // The list always starts with the user's own id. Without a users collection, that id
            // is the whole filter.
            strIds = String.format("%d",user);
            // Without a users collection, this user is the unique item in the user filter
            if (coll == null)
                return strIds;

            // Only the outermost call checks for IDPADRE. Recursive calls keep the parent lookup
            // enabled.
            bIsUserInParent = coll.FieldExists("IDPADRE");
        }

        // Check if user's security pattern corresponds to a level 1 user.

        if (coll != null) {
            strIdUser = String.format("%d",user);
            strIds = strIdUser;
            pUser = coll.get(strIdUser);
            if (pUser != null) {
                // Only the low 8 bits of DERECHOS count, and all eight must be set to mark a level
                // 1 user. For example 0x1FF masks to 0xFF and qualifies, while 0x7F does not. A
                // nonzero %LEVEL3 value also makes the user level 1.
                iRight = (int)(NumberUtils.SafeToLong(pUser.GetRawPropertyValue("DERECHOS")) & 0xFF);
                bIsLevel1 = (iRight == 0xFF);

                if ( (! bIsLevel1) && ( NumberUtils.SafeToLong(pUser.GetPropertyValue("%LEVEL3")) != 0))
                    bIsLevel1 = true;
            }
        }

        if (bIsLevel1) {
            strSql = "SELECT " + coll.getIdFieldName() + " FROM " + coll.getFixedObjectName() + " WHERE ID <>" + user;
        } else if ( bIsUserInParent ) {
            strSql = "SELECT " + coll.getIdFieldName() + " FROM " + coll.getFixedObjectName() + " WHERE IDPADRE=" + user;
        } else {
            return strIds;
        }


        try {

            rs = coll.getConnection().CreateRecordset(strSql);

            if (rs == null) {
                // A null recordset is reported as -18181.
                String strFailMask = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
                String strFailMessage = strFailMask.replace("{0}", "CXoneApplication::GenerateUserIdString");
                throw new XoneGenericException(-18181, strFailMessage);
            }

            while ((rs.next())) {
                id = rs.getInt(coll.getIdFieldName());
                strNewId = String.format("%d",id);

                // A level 1 user's query already returns every other user, so the ids are appended
                // flatly with no recursion. For example, user 5 with rows 1 and 2 gives "5,1,2".
                if ( bIsLevel1 ) {
                    // If our parent context is level 1, all collaborator users are part of our user filter,
                    // so we do not actually have to recurse
                    if (!StringUtils.IsEmptyString(strIds))
                        strIds = strIds + ",";
                    strIds = strIds + strNewId;
                } else {
                    // Our parent context is not level 1, so every child user is checked
                    // for a child list of its own
                    strIds = GenerateUserIdString(strIds,id);
                }
            }
            rs.close();

            // Prefix our list with the seed, if any
            if ((! StringUtils.IsEmptyString(seed)) && (!StringUtils.IsEmptyString(strIds)))
                strSql = seed + ",";
            else
                strSql = seed;

            return (strSql != null ? strSql : "") + strIds;
        } catch (XoneGenericException apeEx) {
            throw apeEx;
        } catch (Exception e) {
            String strDescription = e.getMessage();
            String strSqlMessage = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
            if(!TextUtils.isEmpty(strDescription))
                strSqlMessage = strSqlMessage.concat(strDescription);

            throw new XoneGenericException(-10111,e,strSqlMessage);
        }
    }

    public String GetClassName(String className) {
        // An empty name falls back to the base data object class.
        if (StringUtils.IsEmptyString(className)) {
            return "XoneDataObject";
        }
        return CheckClassName(XoneProgIdToClassNameXlator.ProgIdToClassName(className));

    }

    public String CheckClassName(String className) {
        if (StringUtils.IsEmptyString(m_strSecurityType)) {
            return className;
        }
        // Only a "strong" security type, in any letter case, changes the result, and it only maps
        // XoneUser to XoneStrongUser.
        if(m_strSecurityType.equalsIgnoreCase("strong")) {
            if (className.equals("XoneUser")){
                return "XoneStrongUser";
            }
            return className;
        }
        return className;
    }

    // Performs company specific initialization tasks, after the company has been validated
    // (logged in). Note that this may not be only called during login, as company can be changed
    // while the app is running.
    protected void LoadCompanyData(XoneDataObject entidad) throws Exception {
        // Values supplied externally are kept. All others are cleared now and regenerated from the
        // new company.
        if (! m_bExternalEntIdColl)
            m_strEntIdColl = null;

        if (! m_bExternalEntIdLevel)
            m_strEntIdLevel = null;

        if (! m_bExternalEntIdOwner)
            m_strEntIdOwner = null;

        m_company = entidad;
        if (m_company!=null) {
            // The table and pk name must be set before the Generate* calls, which build their SQL
            // from them.
            m_strEntTable = m_company.getObjectName();
            m_strEntPk = m_company.getIdFieldName();

            // A collection with the stringkey property uses pk type 1, and any other uses 0.
            // GenerateEntIdLevel reads keys with this type, so it must be set first.
            m_nEntPkType = StringUtils.ParseBoolValue(m_company.getOwnerCollection().CollPropertyValue("stringkey"),false)
                    ? 1
                    : 0;

            if (! m_bExternalEntIdColl)
                m_strEntIdColl = GenerateEntIdColl(m_company.GetObjectIdString(true));

            if (! m_bExternalEntIdLevel)
                m_strEntIdLevel = GenerateEntIdLevel(m_company.GetObjectIdString(true));

            if (! m_bExternalEntIdOwner)
                m_strEntIdOwner = GenerateEntIdOwner();
        }

        m_company = entidad;
        m_currency = m_company.ObjectItem("IDMONEDA");

        // The current user id is recorded on the company object.
        if (m_user != null)
            m_company.put("MAP_IDCURRENTUSER", m_user.getId());
    }

    private void ClearCompanyData() {
        // Clears everything, including values that LoadCompanyData treats as externally supplied.
        m_strEntIdColl = null;
        m_strEntIdLevel = null;
        m_strEntIdOwner = null;
        m_company = null;
        m_strEntTable = null;
        m_strEntPk = null;
        m_nEntPkType = 0;
        m_currency = null;
    }

    /*
     ** Generates the owner field for the current company: its parent's id,
     ** or its own id when it has no parent
     */

    private String GenerateEntIdOwner() throws Exception {
        if (m_company == null)
            return "";

        // IDPADRE 0 means a top level company, which owns itself. Otherwise the parent's id is the
        // owner, e.g. IDPADRE 12 gives "12".
        long lOwner = m_company.GetLong("IDPADRE");
        if (lOwner == 0) {
            return m_company.GetObjectIdString();
        }
        return String.format("%d",lOwner);
    }

    /*
     ** Generates the id that should be used to filter 'immediate' companies
     ** that belong to a company, for the given company
     */

    private String GenerateEntIdLevel(String id) throws Exception {
        Object value;
        String strRet;
        String strNewId;
        String strSql;
        String strParent;
        String strId;
        XoneConnectionData pConn;
        ResultSet rs;

        // Every early return yields just the company's own id.
        strRet = id;

        if (m_company == null)
            return strRet;

        if ( ! m_company.FieldExists("IDPADRE"))
            return strRet;

        value = m_company.GetRawPropertyValue("IDPADRE");
        if (value == null)
            return strRet;

        strParent = m_company.DevelopObjectValue(value);
        if (StringUtils.IsEmptyString(strParent)) {
            return strRet;
        }

        // A developed value starting with a quote is a string key, and a length of 2 means the
        // empty literal ''. Otherwise the key is numeric, and zero means no parent.
        if ( strParent.charAt(0) != '\'' ) {
            // numeric id, zero means no parent
            if (NumberUtils.SafeToLong(value) == 0)
                return strRet;
        } else {
            // string id, an empty quoted value means no parent
            if (strParent.length() == 2) {
                return strRet;
            }
        }

        // The company's own id is excluded so only siblings are added. For example, company 5 with
        // parent 2 and siblings 6 and 7 starts as "5,6,7", and parent 2 is then added by
        // SafeAddToken.
        strSql = "SELECT " + m_strEntPk + " FROM ##PREF##" + m_strEntTable + " " +
                "WHERE IDPADRE=" + strParent + " AND ID<>" + id;

        pConn = m_company.getOwnerCollection().getConnection();
        strSql = pConn.PrepareSqlString(strSql);

        rs = null;
        try {
            rs = pConn.CreateRecordset(strSql);

            if (rs == null) {
                throw new Exception(m_messages.GetMessage("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
            }

            // Add the ids of the companies that share our parent
            while ((rs.next())) {
                value = rs.getValue(m_strEntPk, m_nEntPkType);
                strNewId = m_company.DevelopObjectValue(value);

                if (!StringUtils.IsEmptyString(strRet))
                    strRet = strRet + ",";
                strRet = strRet + strNewId;

            }

            rs.close();
            rs = null;

            // Now traverse our parents chain to load our immediate companies list
            // Handle parent cycles

            strId      = strParent;
            do {
                strRet = StringUtils.SafeAddToken(strRet, strId);
                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                // Load parent's record to determine if we have a valid parent
                strSql = "SELECT IDPADRE FROM ##PREF##" + m_strEntTable + " WHERE " + m_strEntPk + "=" + strId;
                strSql = pConn.PrepareSqlString(strSql);
                rs = pConn.CreateRecordset(strSql);

                if (rs == null) {
                    throw new Exception(m_messages.GetMessage("SYS_MSG_APP_ENTIDLEVELFAILED_01", "CXoneApplication::GenerateEntIdLevel failed. Cannot open rowset."));
                }

                if (rs.next()) {
                    value = rs.getValue("IDPADRE",m_nEntPkType);

                    if (value==null) {
                        break;
                    }

                    strNewId = m_company.DevelopObjectValue(value);

                    if (StringUtils.IsEmptyString(strNewId)) {
                        break;      // null parent, top level company
                    }

                    // The walk stops at a zero or '' parent, or at a company that names itself as
                    // its parent.
                    if ( strNewId.charAt(0) != '\'' ) {
                        // numeric id, stop on zero or on a company that is its own parent
                        if ((NumberUtils.SafeToLong(value) == 0) || value.equals(NumberUtils.SafeToLongObj(strId)))
                            break;
                    } else {
                        // string id, stop on an empty quoted value or on a company
                        // that is its own parent
                        if ((strNewId.length() == 2) || strNewId.equals(strId))
                            break;
                    }

                    strId = strNewId;
                }
            } while ( rs.next() == true);

            rs.close();
            rs = null;
        }catch (Exception e){
            // Close errors are ignored so the original exception is the one thrown.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                }
            }
            throw  e;
        }
        return strRet;
    }

    /*
      ** Generates company list in within company's domain, that is, all its
      ** sub-level companies
      */

    private String GenerateEntIdColl(String id) throws Exception {
        String strRet;
        String strNewId;
        long companyId;
        String strSql;
        ResultSet rs;
        strRet = "";

        // Without an IDPADRE field there is no hierarchy, and the company's domain is itself.
        if ( ! m_company.FieldExists("IDPADRE"))
            return id;

        strSql = "SELECT " + m_strEntPk + " FROM ##PREF##" + m_strEntTable + " " +
                "WHERE IDPADRE=" + id + " AND " + m_strEntPk + " <>" + id;

        /*
         ** Generate all its children's domains and concatenate their lists.
         */

        rs = null;
        try {
            XoneConnectionData pConn = m_company.getOwnerCollection().getConnection();
            strSql = pConn.PrepareSqlString(strSql);
            rs = pConn.CreateRecordset(strSql);

            // A null recordset is reported as -7676.
            if (rs == null) {
                String strFailMask = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
                String strFailMessage = strFailMask.replace("{0}", "CXoneApplication::GenerateEntIdColl");
                throw new XoneGenericException(-7676, strFailMessage);
            }

            while ((rs.next())) {
                companyId = DataUtils.RsReadLong(rs,m_strEntPk);
                strNewId = String.format("%d",companyId);

                if (!StringUtils.IsEmptyString(strRet)) {
                    strRet = strRet + ",";
                }
                // Each child contributes its whole subtree. For example, leaf children 2 and 3 of
                // company 1 give "2,3", and 1 is then added by SafeAddToken.
                strRet = strRet + GenerateEntIdColl(strNewId);
            }
            rs.close();
            rs = null;

            // Without children our list holds only ourselves; a list of several
            // ids also gets our own id
            if (StringUtils.IsEmptyString(strRet)) {
                strRet = id;
            }else{
                if(strRet.contains(","))
                    strRet = StringUtils.SafeAddToken(strRet,id);

            }
        }catch (Exception e){
            // Close errors are ignored so the original exception reaches the caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException sqle) {
                }
            }
            throw  e;
        }
        return strRet;
    }

    protected String GetSysCollName(String name)
    {
        // Names without a system mapping are used as given.
        if (! m_lstSysCollNames.containsKey(name))
            return name;
        return m_lstSysCollNames.get(name);
    }

    @Override
    public String DevelopObjectValue(Object objValue, String strType)
    {
        return m_objectDeveloper.DevelopObjectValue(objValue, strType, true);
    }

    public String DevelopObjectValue(Object objValue)
    {
        // Formatting follows the connection when one exists. Otherwise the application date mask
        // is used.
        XoneConnectionData conn = GetConnection();
        if (conn==null)
            return DevelopObjectValue(objValue, m_strDatemask);
        return conn.DevelopObjectValue(objValue);
    }

    @Override
    public Object GetDbmsNode(String strName)
    {
        // Returns null when there is no dbms file or no matching name. Each call wraps the node in
        // a new holder.
        if (m_xmlDbmsFile == null) {
            return null;
        }

        IXmlNode node = m_xmlDbmsFile.SelectSingleNode("//dbms", "name", strName);
        if (node == null) {
            return null;
        }
        return new XoneDbmsHolder(node);
    }

}
