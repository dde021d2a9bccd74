package xone.runtime.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;
import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.AppMachineLearningData;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMessageHolder;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneEvaluatorNotifier;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.interfaces.XoneCssParser;
import com.pelvera.security.SecurityConfig;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Function;

import xone.develop.debugging.RunDebugThread;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.localization.utils.XoneMessageHolder;
import xone.runtime.scripting.XoneVBSRuntimeFunction;
import xone.runtime.scripting.XoneVbsModuleBreakpointList;
import xone.scripting.vbscript.VbsScript;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.ObjectDeveloper;
import xone.utils.StringUtils;

/**
 * Class XoneApplication. Main class to store all runtime information, especially collection caches
 * and others.
 * 
 */
@ScriptAllowed
public class XoneApplication implements
        IXoneApp,
        IScriptRuntime,
        IRuntimeObject,
        IXoneFileLoader,
        IDebuggingProcess,
        ILocale,
        GuiCallback,
        Parcelable {

    private final static int CONSOLE_MAX_SIZE = 100000;
    private static final int SOCKET_TAG = 1002;
    public static final int V2S_CLEANSTRING = 8;
    public static final int V2S_DATEONLY = 1;
    public static final int V2S_TIME00 = 2;
    public static final int V2S_TIME59 = 4;
    private boolean m_bDebug;
    private boolean mIsEncryptFiles;
    private static AtomicInteger _objectID;
    private static final HashSet<String> m_lstCollExceptions = getCollExceptions();
    private static final HashSet<String> m_lstPropExceptions = getPropExceptions();

    /**
     * Android calls this creator to rebuild the application from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<XoneApplication> CREATOR = new Parcelable.Creator<XoneApplication>() {
        @Override
        public XoneApplication createFromParcel(Parcel source) {
            return new XoneApplication(source);
        }

        @Override
        public XoneApplication[] newArray(int size) {
            return new XoneApplication[size];
        }
    };

    protected ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>>> lstEventsJavascript;
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> lstEventsVbscript;
    protected ServerSocket m_debugSocket;
    protected boolean m_bIsReady;
    protected boolean m_bIsTerminating;
    protected boolean m_bBreakRequested;
    protected boolean m_bBreakPending;
    protected boolean m_bPropagateBreak;
    protected boolean m_bIsReplicating;
    protected XoneDataObject m_company;
    protected XoneDataObject m_currency;
    private String m_DataBasePath;
    private String m_strSecurityType;
    private String m_strDownloadFilesURL;
    private int m_nScriptOptimizationLevel;
    private int nTabsMode;
    protected int m_nMasterDbid;
    protected int m_nMasterMid;
    protected int m_nVersionMapping;
    protected AppMachineLearningData m_appMachineLearningData;
    private int m_nMaxDexFiles;
    private boolean m_bSqlProfilerMode;
    private boolean m_bSelectiveReplication;
    private boolean m_bLogMemoryUsage;
    protected RunDebugThread m_thrDebug;
    protected CXoneDebugContext m_currentDbgContext;
    protected IXmlNode m_xmlConfigFile;
    protected IXmlNode m_xmlDbmsFile;
    private IXmlNode m_xmlAppNode;
    protected String m_strGlobalContext;
    protected String m_strEntPk;
    protected String m_strEntIdColl;
    protected String m_strEntIdLevel;
    protected String m_strEntIdOwner;
    protected String m_strEntTable;
    protected String m_strUserIdColl;
    protected String m_strAppPath = "";
    protected String m_strFilesPath = "";
    private String m_strSDCardPath;
    private String m_strActiveThread;
    protected String m_strDatemask;
    protected String m_strSysDatemask;
    protected String m_strObjectPrefix;
    protected int m_nEntPkType;
    protected boolean m_bExternalEntIdColl;
    protected boolean m_bExternalEntIdLevel;
    protected boolean m_bExternalEntIdOwner;
    protected boolean m_bExternalUserIdColl;
    protected SecurityConfig m_securityConfig;
    protected XoneDataObject m_user;
    protected XoneVBSVariable m_date;
    protected XoneVBSVariable m_time;
    protected XoneVBSVariable m_now;
    protected XoneVBSVariable m_timer;
    private IRuntimeObject m_ui;
    protected IXoneFileLoader m_loader;
    protected boolean m_PushExit;

    /**
     * Stores the collections used by the "FILE" property holder objects
     */
    protected Hashtable<String, String> m_lstCollectionFileMap;
    /**
     * Stores the external collections file loaded from the interface file
     */
    protected Hashtable<String, IXmlNode> m_lstExternalCollFiles;
    /**
     * Stores the evaluated attributes in ql, qc or schema for each collection
     */
    protected Hashtable<String, CopyOnWriteArraySet<String>> m_lstEvaluatedAttributes;
    protected HashMap<String, Object> m_keyRepository;
    /**
     * A boolean value that indicates if there are some loaded stylesheets which need to be apllied or not.
     */
    protected boolean m_bHasStylesheets;
    protected IXoneEvaluatorNotifier m_evNotifier;
    private ExecutorService m_executor;
    private BlockingQueue<Runnable> m_executorQueue;
    /**
     * Variable that keeps the application name.
     */
    protected String m_strAppName;
    /**
     * Stores the default scripting language.
     */
    protected String m_strDefaultLanguage = "VBScript";
    /**
     * Stores the current platform!
     */
    protected String m_strPlatform = "rim";
    protected final Hashtable<String, String> m_lstSysCollNames;
    /**
     * The collection of connections to attach/detach, process and replication
     */
    protected Hashtable<String, XoneConnectionData> m_lstConnections;
    /**
     * The collection of collection schemas!! The hashtable is by collection name!
     */
    protected final Hashtable<String, XoneDataCollection> m_lstCollections;
    /**
     * Contains the qualification cache of collections
     */
    protected Hashtable<String, Hashtable<String, String>> m_lstQualifyCaches;
    /**
     * The cache for caching collection properties, for speed process. This is a class to define column values per collection
     */
    private final Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>> m_lstCollPropValueCaches = new Hashtable<String, Hashtable<String, Hashtable<String, Hashtable<String, String>>>>();
    /**
     * The list of JAVASCRIPT include files.
     */
    protected Hashtable<String, JavascriptIncludeFile> m_lstJavascriptIncludeFiles = new Hashtable<String, JavascriptIncludeFile>();
    /**
     * The evaluated include files when they are parsed and loaded.
     */
    protected Hashtable<String, Hashtable<String, VbsScript>> m_lstIncludeFiles;
    /**
     * The current path where application root is placed
     */
    private String m_strRootPath = "";
    /**
     * The application last language code identifier.
     */
    private String m_strAppLc = "1";
    private int m_nOperIdLength = 100;
    private int m_nRowIdLength = 35;
    protected String m_strCollectionFilter;
    /**
     * To evaluate code programatically. Used normally in VBSCRIPT syntax evaluation to run a discrete syntax not included in a complete script
     */
    protected ObjectDeveloper m_objectDeveloper;
    /**
     * Debugging console output, to store debugging info to be presented in debugger console
     */
    protected StringBuilder m_strConsole;
    /**
     * Works as a stack, mantains the parameters passed to be evaluated on each string found between brackets. Used only
     * in macro evaluation
     */
    protected Vector<Object> m_lstParamStack;
    /**
     * An error to keep error state or debugging process
     */
    protected ThreadLocal<XoneError> m_error;
    /**
     * The scripting context used for runtime scripting, to store local and global variables and functions info for scripting,
     * and maintain some decisive states in scripting process, like "Exiting a Sub process", "Exiting the script", and
     * "exiting a Function"
     */
    protected ThreadLocal<XoneScriptingContext> m_currentContext;
    protected Hashtable<String, Hashtable<String, IRuntimeTypeInfo>> m_classTypeInfoList;
    Hashtable<String, String> m_lstGlobalMacros;
    /**
     * The current VBS runtime function macro previously set to resolve 100% virtualized methods or classes using runtime
     * helpers or proxies.
     */
    protected XoneVBSRuntimeFunction m_rtFunctionSolver;
    /**
     * The port where to check for a connection to start the debugging process
     */
    protected int m_nDebugPort;
    /**
     * The semaphore used to controll the locking for debugging!!
     */
    protected Semaphore m_smState;
    /**
     * The lock posibility over each thread in a debugging process!
     */
    protected Object m_dbgLocker;
    /**
     * The debugging contexts defined for this application (multiple possible!)
     */
    protected List<CXoneDebugContext> m_lstDebugContexts;
    /**
     * Each thread will have its own debug contexts, to manage events and breakpoints!
     */
    protected ThreadLocal<CXoneDebugContext> m_debugCtx;
    /**
     * Breakpoint lists registered to stop process!
     */
    protected List<XoneVbsModuleBreakpointList> m_lstBreakpointLists;
    /**
     * Indicates the current scripting depth over all threads to know if a line
     * is the first executable line on a function or not.
     */
    private AtomicInteger m_aiScriptDepth;
    /**
     * Interface for localizable errors!!
     */
    private IMessageHolder m_messages;
    protected List<XoneCssParser> m_lstCssList;
    protected Hashtable<String, List<XoneCssParser>> m_lstConditionCssList;
    protected Hashtable<String, Set<String>> m_lstCollPropUndefinedValues;
    protected String m_strVisualConditions;
    protected String m_strFixedVisualCondition;
    protected XoneIntegrityChecker m_checker;
    List<XoneDataCollection> m_lstOpenColls;
    private boolean bIsCharWidthCompatibility;
    private Hashtable<String, List<String>> m_lstVisualCondDescriptors;
    private Hashtable<String, VbsScript> m_lstCachedScripts;
    private Hashtable<String, IRuntimeObject> m_globalItems;
    protected boolean m_bLoadLayouts;
    private Context m_context;
    private IXoneObjectFactory m_factory;
    protected final String m_strVersionString = "2.2.3.382";
    boolean m_bCacheAttrValues = true;
    private String m_strMasterLicense;
    private HashMap<String, String> mapLoginCollections;
    private HashMap<String, String> mapEntryPointCollections;
    private String sOverridenEntryPointCollection;
    private boolean bIsReplicaDebugMode = false;
    private final HashSet<AsyncTask<?, ?, ?>> m_lstRunningThreads = new HashSet<AsyncTask<?, ?, ?>>();
    private boolean _isbusy;
    private boolean bIsImageValuePriorized=false;
    
    @Override
    public void addToRunningThreads(AsyncTask<?, ?, ?> thread)
    {
        // Null tasks are ignored rather than stored.
        if (thread == null)
            return;
        m_lstRunningThreads.add(thread);
    }
    
    @Override
    public void removeFromRunningThreads(AsyncTask<?, ?, ?> thread)
    {
        // Null tasks are ignored.
        if (thread == null)
            return;
        m_lstRunningThreads.remove(thread);
    }
    
    /**
     * cancel(true) asks each task to interrupt its running thread. The set is emptied afterwards,
     * so cancelled tasks are no longer tracked.
     */
    private void interruptRunningScriptThreads() {
        // Let's interrupt all running script (thread and/or loops)..
        for (AsyncTask<?, ?, ?> thread : m_lstRunningThreads) {
            thread.cancel(true);
        }
        m_lstRunningThreads.clear();
    }

    public boolean LoadLayouts() {
        return m_bLoadLayouts;
    }

    public void setLoadLayouts(boolean bLoadLayouts) {
        m_bLoadLayouts = bLoadLayouts;
    }

    /**
     * Restores the application state written to a parcel.
     */
    public XoneApplication(Parcel parcel) {
        // _objectID is static, so building any instance resets the id counter shared by every
        // instance. The reads below must stay in the same order and types as the values were
        // written to the parcel, or later fields read the wrong bytes.
        _objectID = new AtomicInteger(parcel.readInt());
        // A restored instance always loads files through itself. m_context and m_factory are left
        // null by this constructor.
        m_loader = this;
        // Expects a boolean array with at least one element at this position; an empty array
        // throws here.
        this.m_PushExit = parcel.createBooleanArray()[0];
        this.m_strAppName = parcel.readString();
        m_lstConnections = new Hashtable<String, XoneConnectionData>();
        m_lstCollections = (Hashtable) ParcelableUtils.readParcelableMap(parcel, new Hashtable<>(),
                XoneDataCollection.class);
        // Restored collections are re-attached to this instance as their owner.
        for (XoneDataCollection datCol : m_lstCollections.values()) {
            datCol.setOwnerApp(this);
        }
        m_lstSysCollNames = new Hashtable<String, String>();
        m_lstQualifyCaches = new Hashtable<String, Hashtable<String, String>>();
        m_objectDeveloper = new ObjectDeveloper();
        m_strConsole = new StringBuilder();
        m_lstParamStack = new Vector<Object>();
        m_error = new ThreadLocal<XoneError>();
        m_currentContext = new ThreadLocal<XoneScriptingContext>();
        m_classTypeInfoList = new Hashtable<String, Hashtable<String, IRuntimeTypeInfo>>();
        m_lstGlobalMacros = new Hashtable<String, String>();
        m_nDebugPort = 7797;
        // One permit, so at most one holder of the debugging state at a time.
        m_smState = new Semaphore(1);
        m_dbgLocker = new Object();
        m_lstDebugContexts = new ArrayList<CXoneDebugContext>();
        m_debugCtx = new ThreadLocal<CXoneDebugContext>();
        // The ThreadLocal is set only for the thread running the constructor. Other threads start
        // with no value in m_debugCtx.
        m_debugCtx.set(new CXoneDebugContext("MainThread"));
        getDebugContext().setState(4);
        // The main-thread context is also kept in the shared list, so code that walks all debug
        // contexts sees it.
        m_lstDebugContexts.add(getDebugContext());
        m_lstBreakpointLists = new ArrayList<XoneVbsModuleBreakpointList>();
        m_aiScriptDepth = new AtomicInteger(0);
        m_messages = new XoneMessageHolder("EN");
        m_lstCssList = new ArrayList<XoneCssParser>();
        m_lstCollPropUndefinedValues = new Hashtable<String, Set<String>>();
        m_lstConditionCssList = new Hashtable<String, List<XoneCssParser>>();
        m_strVisualConditions = "";
        m_strFixedVisualCondition = "";
        m_lstOpenColls = new ArrayList<XoneDataCollection>();
        bIsCharWidthCompatibility = false;
        m_lstVisualCondDescriptors = new Hashtable<String, List<String>>();
        m_lstCachedScripts = new Hashtable<String, VbsScript>();
        m_globalItems = new Hashtable<String, IRuntimeObject>();
        m_bLoadLayouts = true;
        m_lstRunningThreads.clear();
    }

    public XoneApplication(IXoneFileLoader loader, Context context, IXoneObjectFactory factory) {
        Utils.DebugLog("XOneAndroidFramework", "A new AppData is being instantiated.");

        // The static id counter starts at 1 << 28 = 268435456 for every new instance, replacing
        // whatever counter an earlier instance left behind.
        _objectID = new AtomicInteger(1 << 28);
        m_loader = loader;

        // Without a loader, the instance loads files through itself.
        if (m_loader == null) {
            m_loader = this;
        }
        m_context = context;
        this.m_PushExit = false;
        this.m_factory = factory;

        this.m_strAppName = "XOne Android  Application";
        m_lstConnections = new Hashtable<String, XoneConnectionData>();
        m_lstCollections = new Hashtable<String, XoneDataCollection>();
        m_lstSysCollNames = new Hashtable<String, String>();
        m_lstQualifyCaches = new Hashtable<String, Hashtable<String, String>>();
        m_objectDeveloper = new ObjectDeveloper();
        m_strConsole = new StringBuilder();
        m_lstParamStack = new Vector<Object>();
        m_error = new ThreadLocal<XoneError>();
        m_currentContext = new ThreadLocal<XoneScriptingContext>();
        m_classTypeInfoList = new Hashtable<String, Hashtable<String, IRuntimeTypeInfo>>();
        m_lstGlobalMacros = new Hashtable<String, String>();

        m_nDebugPort = 7797;
        m_smState = new Semaphore(1);
        m_dbgLocker = new Object();
        m_lstDebugContexts = new ArrayList<CXoneDebugContext>();
        m_debugCtx = new ThreadLocal<CXoneDebugContext>();
        m_debugCtx.set(new CXoneDebugContext("MainThread"));
        getDebugContext().setState(4);
        m_lstDebugContexts.add(getDebugContext());
        m_lstBreakpointLists = new ArrayList<XoneVbsModuleBreakpointList>();
        m_aiScriptDepth = new AtomicInteger(0);
        m_messages = new XoneMessageHolder("EN");
        m_lstCssList = new ArrayList<XoneCssParser>();
        m_lstCollPropUndefinedValues = new Hashtable<String, Set<String>>();
        m_lstConditionCssList = new Hashtable<String, List<XoneCssParser>>();
        m_strVisualConditions = "";
        m_strFixedVisualCondition = "";
        m_lstOpenColls = new ArrayList<XoneDataCollection>();
        bIsCharWidthCompatibility = false;
        bIsImageValuePriorized=false;
        m_lstVisualCondDescriptors = new Hashtable<String, List<String>>();
        m_lstCachedScripts = new Hashtable<String, VbsScript>();
        m_globalItems = new Hashtable<String, IRuntimeObject>();
        m_bLoadLayouts = true;
        m_lstRunningThreads.clear();
    }

    private boolean ChangeState(int nNewState) {
        // Always returns true.
        getDebugContext().setState(nNewState);
        return true;
    }

    /**
     * @exclude
     */
    @Override
    public void SetVisualConditions(String strVisualConditions, boolean bForRevert) {
        // Null and empty conditions are both normalized to "".
        if (StringUtils.IsEmptyString(strVisualConditions))
            strVisualConditions = "";

        // A revert replaces both the fixed base and the current conditions. Otherwise the new
        // value is appended to the fixed base: base "A" with "B" gives "A:B".
        if (bForRevert) {
            m_strVisualConditions = strVisualConditions;
            m_strFixedVisualCondition = strVisualConditions;
        } else
            m_strVisualConditions = m_strFixedVisualCondition + ":" + strVisualConditions;

        // Reset the cache for all collection values!!
        m_lstCollPropValueCaches.clear();
        // Cached property values depend on the active visual conditions, so every cache is
        // dropped, including the per-object caches of every loaded object.
        m_lstCollPropUndefinedValues.clear();
        for (Enumeration<String> iterator = m_lstCollections.keys(); iterator.hasMoreElements();) {
            String collName = iterator.nextElement();
            XoneDataCollection datCol = m_lstCollections.get(collName);
            
            for (long a = 0; a < datCol.getCount(); a++) {
                XoneDataObject dataObj = datCol.get(a);
                dataObj.ClearCaches();
            }
        }

        // Parsing runs after the caches are cleared and fills the descriptor list for the new
        // conditions.
        ParseVisualConditions();

    }

    /**
     * @exclude
     */
    @Override
    public String GetCurrentVisualConditions() {
        return m_strVisualConditions;
    }

    /**
     * @exclude
     */
    @Override
    public Hashtable<String, List<String>> GetVisualConditionsDescriptors() {
        return m_lstVisualCondDescriptors;
    }

    /**
     * @exclude
     */
    @Override
    public List<String> GetCurrentVisualConditionsDescriptors() {
        // Returns null when the current conditions have no parsed descriptors, for example when
        // they are empty.
        if (m_lstVisualCondDescriptors.containsKey(m_strVisualConditions))
            return m_lstVisualCondDescriptors.get(m_strVisualConditions);
        else
            return null;
    }

    private void ParseVisualConditions() {
        // Build a list with the desctiptors to use in this run!!
        String strVisualConditions = m_strVisualConditions.trim();
        // An empty condition string is never parsed, so it never gets an entry in
        // m_lstVisualCondDescriptors.
        if (StringUtils.IsEmptyString(strVisualConditions))
            return;

        // Parsed results are cached by the trimmed condition string and reused on later switches.
        if (m_lstVisualCondDescriptors.containsKey(strVisualConditions))
            return; // Check if it was already parsed!

        // Splits the untrimmed string, while the cache key above is the trimmed one. The window
        // shrinks from both ends each pass. For "A:B:C" the first pass (0..2) yields A:B:C, A:B,
        // A, B:C, C and the second pass (1..1) adds B, giving six descriptors in that order.
        String[] lstDesc = m_strVisualConditions.split(":");
        int nStart = 0;
        int nEnd = lstDesc.length - 1;

        List<String> lstCombinations = new ArrayList<String>();
        while (nStart <= nEnd) {
            CreateVisualCombinations(lstDesc, nStart, nEnd, lstCombinations);
            nStart++;
            nEnd--;
        }
        m_lstVisualCondDescriptors.put(strVisualConditions, lstCombinations);
    }

    private void CreateVisualCombinations(String[] lstDesc, int nstart, int nend, List<String> lstCombinations) {
        // A one-element window adds that single descriptor, once.
        if (nstart == nend) {
            if (!lstCombinations.contains(lstDesc[nstart]))
                lstCombinations.add(lstDesc[nstart]);
            return;
        }

        // Create combinations of descriptors reverse order..
        int nEnd = nend;
        while (nEnd >= nstart) {
            StringBuilder strCombination = new StringBuilder();
            int nGen = nEnd;
            while (nGen >= nstart) {
                if (strCombination.length() > 0)
                    strCombination.insert(0, ":");

                strCombination.insert(0, lstDesc[nGen]);
                nGen--;
            }
            if (!lstCombinations.contains(strCombination.toString()))
                lstCombinations.add(strCombination.toString());

            nEnd--;
        }

        // Second loop: suffixes, longest first ("A:B:C", "B:C", "C"). The full range repeats the
        // first loop and is skipped by the contains check.
        int nStart = nstart;
        while (nStart <= nend) {
            StringBuilder strCombination = new StringBuilder();
            int nGen = nStart;
            while (nGen <= nend) {
                if (strCombination.length() > 0)
                    strCombination.append(":");

                strCombination.append(lstDesc[nGen]);
                nGen++;
            }
            if (!lstCombinations.contains(strCombination.toString()))
                lstCombinations.add(strCombination.toString());

            nStart++;
        }
    }

    public void AddGlobalRuntimeObject(String strObjectName, IRuntimeObject instance) {
        // A null instance removes the name. Hashtable rejects null keys, so a null name throws
        // NullPointerException either way.
        if (instance == null)
            m_globalItems.remove(strObjectName);
        else m_globalItems.put(strObjectName, instance);
    }

    public IXoneEvaluatorNotifier getEvalNotifier() {
        return m_evNotifier;
    }

    public void setEvalNotifier(IXoneEvaluatorNotifier evNotifier) {
        this.m_evNotifier = evNotifier;
        // A non-null notifier starts the engine; null stops it, and stopping blocks until pending
        // work ends.
        if (evNotifier != null)
            StartEvaluatorEngine();
        else StopEvaluatorEngine();
    }

    private void StopEvaluatorEngine() {
        if (m_executor != null) {
            m_executor.shutdown();
            try {
                // 216000 seconds is 60 hours. Interrupts are swallowed here and in the polling
                // loop, so the caller stays blocked until every queued evaluation has finished.
                m_executor.awaitTermination(216000, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
            }
            // Keep waiting until the executor has really terminated
            while (!m_executor.isTerminated()) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1) {
                }
            }
            // Clearing and nulling both fields lets a later StartEvaluatorEngine build a fresh
            // queue and executor.
            m_executorQueue.clear();
            m_executorQueue = null;
            m_executor = null;
        }
    }

    private void StartEvaluatorEngine() {
        // Repeated calls keep the existing executor and queue.
        if (m_executor == null) {
            m_executorQueue = new LinkedBlockingQueue<>();
            // One core thread and one maximum thread, so queued formula evaluations run one at a
            // time in submission order. The LinkedBlockingQueue has no bound, so posting never
            // blocks.
            m_executor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, m_executorQueue);
        }
    }

    public boolean PostFieldEvaluation(XoneDataObject dtObj, String field) {
        // Returns false, and queues nothing, while no notifier is set or the engine is stopped.
        if (m_executor != null && m_evNotifier != null) {
            IXmlNode nodeFormula = dtObj.GetNode("ext-formula");

            // An object with no ext-formula node counts as success. A missing param for the field,
            // or an empty sql attribute, counts as failure.
            if (nodeFormula == null)
                return true;

            IXmlNode nodeParam = nodeFormula.SelectSingleNode("param", "name", field);
            if (nodeParam == null)
                return false;

            String strSQL = nodeParam.getAttrValue("sql");
            if (StringUtils.IsEmptyString(strSQL))
                return false;

            String sqlBC = PrepareSqlString(strSQL);
            String sql = "";
            try {
                // Macro evaluation runs only when the SQL contains "##". Any exception it throws
                // turns into a false result.
                if(sqlBC.contains("##")) {
                    sql =  dtObj.getOwnerCollection().EvaluateAllMacros(sqlBC);
                } else {
                    sql = sqlBC;
                }
            } catch(Exception ex) {
                return false;
            }

            String fldVal = nodeParam.getAttrValue("field");

            // "N" stays the type when the property lookup throws.
            String fldType = "N";
            try
            {
                fldType = dtObj.FieldPropertyValue(field, "type");
            }
            catch (Exception e)
            {
            }

            Object oRowId = null;

            try
            {
                // A new object is identified by its index in the owning collection; a stored one
                // by its object id string.
                if (dtObj.IsNew())
                    oRowId = dtObj.getOwnerCollection().ObjectIndex(dtObj);
                else oRowId = dtObj.GetObjectIdString();
            } catch (Exception ex) {
                return false;
            }

            CXoneFormulaEvaluator formThread = new CXoneFormulaEvaluator(dtObj.getOwnerCollection().getConnection(),
                                                                            oRowId,
                                                                            field,
                                                                            fldType,
                                                                            fldVal,
                                                                            dtObj.getOwnerCollection().getTypeFromXml(fldType),
                                                                            sql,
                                                                            m_evNotifier);
            m_executorQueue.add(formThread);

            return true;
        }
        return false;
    }

    /**
     * @exclude
     */
    public String getLanguage() {
        // Falls back to an English message holder when none exists yet.
        if (m_messages == null)
            m_messages = new XoneMessageHolder("EN");
        return m_messages.getLanguage();
    }

    /**
     * @exclude
     */
    public void setLanguage(String l) {
        // The holder is rebuilt only when the language code actually changes. A null code builds a
        // new holder each time, because equals(null) is false.
        if (m_messages == null)
            m_messages = new XoneMessageHolder(l);
        else if (!m_messages.getLanguage().equals(l))
            m_messages = new XoneMessageHolder(l);
    }

    public boolean getIsReplicating() {
        return m_bIsReplicating;
    }

    @ScriptAllowed
    public void setIsReplicating(boolean m_bIsReplicating) {
        this.m_bIsReplicating = m_bIsReplicating;
        // The flag is also pushed to the default connection, when there is one.
        XoneConnectionData conn = GetConnection();
        if (conn != null)
            conn.setIsReplicating(m_bIsReplicating);
    }

}
