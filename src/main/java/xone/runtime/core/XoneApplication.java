/*
 * Holds the runtime state of one application and exposes it to VBScript and JavaScript:
 * connections, collection definitions and caches, the config and app XML, include scripts,
 * stylesheets chosen by visual conditions, global macros, and the logged-in user and company.
 * LoadConfigFile must run before collections can load, because their definitions come from its
 * collprops or from external files. Initialize opens the main connection, and LogonUser and
 * RunScript build on both. Scripting context, error and debug context are kept per thread in
 * ThreadLocal fields, while collections and caches are shared. A debugger thread serves a
 * little-endian TCP protocol and steers script threads through CXoneDebugContext flags, and
 * TerminateApp releases everything.
 */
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
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDisposable;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import org.mozilla.javascript.Scriptable;
import xone.utils.ObjUtils;
import com.jaltemex.common.LittleEndianDataInputStream;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.exceptions.XoneScriptFailedException;
import com.pelvera.xml.XmlDocument;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import org.mozilla.javascript.ScriptableObject;
import xone.interfaces.IUserCredentialValidator;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.VbsLexAnn;
import xone.utils.IniFileHandler;
import xone.utils.NumberUtils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlUtils;
import com.pelvera.replicator.utils.DataUtils;
import com.pelvera.xml.XmlNode;
import java.util.Locale;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.ItemPurpose;
import xone.runtime.scripting.XoneVBSUserFunction;
import xone.scripting.vbscript.VbsDefFuncSub;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import android.os.StrictMode;
import com.android.xone.statesaver.PersistableBundleCompat;
import com.norsarix.AllowSubdomainsHostnameVerifier;
import com.norsarix.http.AsyncHttpClient;
import com.pelvera.android.javacompiler.XOneJavaCompiler;
import com.pelvera.interfaces.CssParseException;
import com.pelvera.security.Domain;
import com.pelvera.security.NetworkConfiguration;
import com.pelvera.security.SslConfig;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import org.codehaus.commons.compiler.util.resource.InputStreamResource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;
import com.jaltemex.common.ConnectionStringUtils;
import com.pelvera.interfaces.IXoneAndroidApp;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import xone.interfaces.ExecuteItem;
import xone.scripting.vbscript.VbsFScript;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import com.pelvera.interfaces.IDebugger;
import java.io.ByteArrayOutputStream;
import xone.scripting.vbscript.VbsBlock;
import xone.scripting.vbscript.VbsWatchEvaluation;
import android.net.TrafficStats;
import com.jaltemex.common.LittleEndianDataOutputStream;
import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.StackFrame;
import com.pelvera.android.javascript.debugguer.VariablesProxy;
import com.pelvera.interfaces.IReadable;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelvera.interfaces.XoneCssRule;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;
import xone.runtime.listeners.PushOnFailureListener;
import xone.runtime.listeners.PushOnSuccessListener;
import android.app.Activity;
import android.content.Intent;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.debugguer.SourceInfo;
import com.pelvera.android.runtime.activities.RestartActivity;
import com.pelvera.interfaces.IAndroidIntent;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IStartActivityForResult;
import xone.runtime.callbacks.GoogleSignInTask;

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

    /**
     * Size bound of 100000 characters, the same figure WriteConsoleString applies both to a single
     * message and to the buffer before it trims old text.
     */
    private final static int CONSOLE_MAX_SIZE = 100000;
    /**
     * Thread stats tag; createDebugSocket tags the debugger socket traffic with this same value,
     * 1002, on Android O and later.
     */
    private static final int SOCKET_TAG = 1002;
    /**
     * Bit flags for VariantToString's type argument, which can be combined. Flags 1 and 2 move a
     * date to 00:00:00, and 1 also passes the text through StringUtils.removeChars with "
     * 00:00:00". Flag 4 moves a date to 23:59:59, but only when neither 1 nor 2 is set. Flag 8
     * cleans the resulting string, so 9 gives a date-only text that is also cleaned.
     */
    public static final int V2S_CLEANSTRING = 8;
    public static final int V2S_DATEONLY = 1;
    public static final int V2S_TIME00 = 2;
    public static final int V2S_TIME59 = 4;
    private boolean m_bDebug;
    private boolean mIsEncryptFiles;
    /**
     * Id counter shared by every instance through the static field. Each constructor replaces it,
     * so creating or restoring an instance restarts numbering for all of them, and getObjectId
     * hands out the values that follow.
     */
    private static AtomicInteger _objectID;
    /**
     * Attribute names for which FindStylesheetByClassName never returns a rule when the selector
     * is coll or starts with "coll."; the set is built once, when the class loads.
     */
    private static final HashSet<String> m_lstCollExceptions = getCollExceptions();
    /**
     * Same exclusion for prop selectors: looking up mapcol, name, type or any other listed
     * attribute of a prop class always yields null.
     */
    private static final HashSet<String> m_lstPropExceptions = getPropExceptions();

    /**
     * Parcelable factory; createFromParcel delegates to the Parcel constructor, which must read
     * the fields in the order writeToParcel wrote them.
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

    /**
     * Script callbacks by event name, each stored with the extra arguments given when it was
     * bound. The map is created lazily by bind and registerPush; the copy-on-write lists let
     * callbacks be added while another thread iterates them.
     */
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<Pair<Function, ArrayList<Object>>>> lstEventsJavascript;
    protected ConcurrentHashMap<String, CopyOnWriteArrayList<String>> lstEventsVbscript;
    /**
     * Server socket listening on m_nDebugPort; closing it from StopDebugging unblocks the accept
     * call in DebuggingThread.
     */
    protected ServerSocket m_debugSocket;
    protected boolean m_bIsReady;
    protected boolean m_bIsTerminating;
    /**
     * These three flags mirror a break request made on the debugger thread. The next
     * getDebugContext call on any thread copies them into that thread's context, sets its state to
     * 1 and clears them, so the break goes to whichever script thread asks first.
     */
    protected boolean m_bBreakRequested;
    protected boolean m_bBreakPending;
    protected boolean m_bPropagateBreak;
    protected boolean m_bIsReplicating;
    protected XoneDataObject m_company;
    protected XoneDataObject m_currency;
    private String m_DataBasePath;
    private String m_strSecurityType;
    private String m_strDownloadFilesURL;
    /**
     * Kept in the range -1 to 13 by LoadAppNode; read through getScriptOptimizationLevel.
     */
    private int m_nScriptOptimizationLevel;
    private int nTabsMode;
    /**
     * Master ids are parked here when InitMasterData runs before the main connection exists.
     * CreateConnection applies them to the main connection whenever m_nMasterMid is above 0.
     */
    protected int m_nMasterDbid;
    protected int m_nMasterMid;
    protected int m_nVersionMapping;
    protected AppMachineLearningData m_appMachineLearningData;
    private int m_nMaxDexFiles;
    private boolean m_bSqlProfilerMode;
    private boolean m_bSelectiveReplication;
    private boolean m_bLogMemoryUsage;
    /**
     * Non-null while a debugger thread exists; isDebugging and getDebugger only test this
     * reference.
     */
    protected RunDebugThread m_thrDebug;
    /**
     * Debug context the remote debugger is attached to, read and written mostly under m_dbgLocker.
     * RunScript and initJavascriptDebuggerRunscriptState claim it only while it is null, so the
     * first script to run while debugging becomes the target.
     */
    protected CXoneDebugContext m_currentDbgContext;
    protected IXmlNode m_xmlConfigFile;
    protected IXmlNode m_xmlDbmsFile;
    private IXmlNode m_xmlAppNode;
    protected String m_strGlobalContext;
    /**
     * Company table name, key field and key type (1 for string keys) are set by LoadCompanyData.
     * They are used to build the SQL in GenerateEntIdLevel and GenerateEntIdColl.
     */
    protected String m_strEntPk;
    /**
     * Comma separated id lists: the company with all its descendants, the company with its
     * siblings and ancestors, and the owner id. They are regenerated on each company load unless
     * they were set from outside.
     */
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
    /**
     * Set by the matching setters when they receive a non-empty value. While a flag is true,
     * LoadCompanyData and GenerateUserIdString keep the externally given list instead of
     * regenerating it.
     */
    protected boolean m_bExternalEntIdColl;
    protected boolean m_bExternalEntIdLevel;
    protected boolean m_bExternalEntIdOwner;
    protected boolean m_bExternalUserIdColl;
    protected SecurityConfig m_securityConfig;
    protected XoneDataObject m_user;
    /**
     * Variables returned for the reserved names date, time, now and timer. Each is created on
     * first use and reassigned on every lookup, so a script always sees the current clock.
     */
    protected XoneVBSVariable m_date;
    protected XoneVBSVariable m_time;
    protected XoneVBSVariable m_now;
    protected XoneVBSVariable m_timer;
    /**
     * User interface object exposed to scripts as UI; Initialize creates one when none has been
     * set.
     */
    private IRuntimeObject m_ui;
    /**
     * File loader used for every include, CSS and collection file. The constructors fall back to
     * this instance, whose LoadFile reads class-path resources.
     */
    protected IXoneFileLoader m_loader;
    /**
     * Set by PushValueAndExit and by the setter. Only setPushExit clears it, and its value travels
     * in the parcel.
     */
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
    /**
     * Values read from the master ini file (passphrase, salt, ISV, logon key and mask), handed out
     * by getCryptoData. Null until InitMasterData reaches that step, and again after TerminateApp.
     */
    protected HashMap<String, Object> m_keyRepository;
    /**
     * A boolean value that indicates if there are some loaded stylesheets which need to be apllied or not.
     */
    protected boolean m_bHasStylesheets;
    /**
     * While a notifier is set, PostFieldEvaluation queues formula evaluations on the single-thread
     * executor below, and the results go to this notifier.
     */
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
    /**
     * Maps a system collection name to the real collection name, filled from syscoll-name nodes.
     * GetSysCollName returns the given name unchanged when it has no entry.
     */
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
    /**
     * Defaults that the OperIdLength and RowIdLength ini keys can override. CreateConnection
     * copies them only onto a main connection built without an XML node.
     */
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
    /**
     * Global macro name to value. PrepareSqlString substitutes every entry into SQL text, and
     * LoadAppNode always defines ##VERSION##.
     */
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
    /**
     * Stylesheets without conditions, searched from last to first so later files take precedence.
     */
    protected List<XoneCssParser> m_lstCssList;
    /**
     * Stylesheets keyed by the exact conditions attribute of their style node, consulted before
     * m_lstCssList while visual conditions are active.
     */
    protected Hashtable<String, List<XoneCssParser>> m_lstConditionCssList;
    /**
     * For each node name, the values already known to be undefined. Cleared together with the
     * value caches and handed out by GetCollPropUndefinedValues.
     */
    protected Hashtable<String, Set<String>> m_lstCollPropUndefinedValues;
    /**
     * Current visual conditions as a colon separated list; m_strFixedVisualCondition is the part
     * kept when new conditions are appended rather than reverted.
     */
    protected String m_strVisualConditions;
    protected String m_strFixedVisualCondition;
    protected XoneIntegrityChecker m_checker;
    /**
     * Collections registered through AddOpenColl, each held once.
     */
    List<XoneDataCollection> m_lstOpenColls;
    private boolean bIsCharWidthCompatibility;
    /**
     * For each conditions string, the ordered descriptor combinations built by
     * ParseVisualConditions.
     */
    private Hashtable<String, List<String>> m_lstVisualCondDescriptors;
    /**
     * Parsed VBScript modules whose name starts with @, reused by ExecuteScript without parsing
     * again; GenerateFunctionName produces such names.
     */
    private Hashtable<String, VbsScript> m_lstCachedScripts;
    /**
     * Extra named objects that RunScript adds to the global scope of every VBScript run;
     * AddGlobalRuntimeObject fills it.
     */
    private Hashtable<String, IRuntimeObject> m_globalItems;
    protected boolean m_bLoadLayouts;
    private Context m_context;
    private IXoneObjectFactory m_factory;
    /**
     * Same text that GetVersionString returns.
     */
    protected final String m_strVersionString = "2.2.3.382";
    /**
     * When false, the collection property value caches are bypassed: the getters return null, and
     * CacheAttrValues(false) empties the caches.
     */
    boolean m_bCacheAttrValues = true;
    private String m_strMasterLicense;
    /**
     * Collection names per visual-condition descriptor, with ##DEFAULT## as the fallback key;
     * filled by addLoginCollection and addEntryPointCollection.
     */
    private HashMap<String, String> mapLoginCollections;
    private HashMap<String, String> mapEntryPointCollections;
    /**
     * Entry point chosen by login; while it is non-empty it wins over every mapping in
     * getEntryPointCollection.
     */
    private String sOverridenEntryPointCollection;
    private boolean bIsReplicaDebugMode = false;
    /**
     * Script tasks currently running, cancelled together by TerminateApp.
     */
    private final HashSet<AsyncTask<?, ?, ?>> m_lstRunningThreads = new HashSet<AsyncTask<?, ?, ?>>();
    private boolean _isbusy;
    private boolean bIsImageValuePriorized=false;
    
    @Override
    public void addToRunningThreads(AsyncTask<?, ?, ?> thread)
    {
        if (thread == null)
            return;
        m_lstRunningThreads.add(thread);
    }
    
    @Override
    public void removeFromRunningThreads(AsyncTask<?, ?, ?> thread)
    {
        if (thread == null)
            return;
        m_lstRunningThreads.remove(thread);
    }
    
    /**
     * cancel(true) lets each task be interrupted if it is running. The set is then emptied, so
     * nothing is left registered.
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
        // Only the object counter, the push-exit flag, the application name and the collection map
        // come from the parcel, read in the order writeToParcel wrote them. The Android context
        // and the object factory stay null, and the loader is this instance.
        _objectID = new AtomicInteger(parcel.readInt());
        m_loader = this;
        // The flag was written as a one-element boolean array, so element 0 holds it.
        this.m_PushExit = parcel.createBooleanArray()[0];
        this.m_strAppName = parcel.readString();
        m_lstConnections = new Hashtable<String, XoneConnectionData>();
        m_lstCollections = (Hashtable) ParcelableUtils.readParcelableMap(parcel, new Hashtable<>(),
                XoneDataCollection.class);
        // Each restored collection is pointed back at this instance as its owner application.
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
        m_smState = new Semaphore(1);
        m_dbgLocker = new Object();
        m_lstDebugContexts = new ArrayList<CXoneDebugContext>();
        m_debugCtx = new ThreadLocal<CXoneDebugContext>();
        // The constructing thread gets a context named MainThread in state 4, which becomes the
        // first entry of m_lstDebugContexts. RunScript never removes a context whose isMainThread
        // is true.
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
        m_lstVisualCondDescriptors = new Hashtable<String, List<String>>();
        m_lstCachedScripts = new Hashtable<String, VbsScript>();
        m_globalItems = new Hashtable<String, IRuntimeObject>();
        m_bLoadLayouts = true;
        // The set is a final field initialised at its declaration, so it is already empty here.
        m_lstRunningThreads.clear();
    }

    public XoneApplication(IXoneFileLoader loader, Context context, IXoneObjectFactory factory) {
        // Constructor used at start-up. A null loader makes this instance the loader, so files
        // then come from class-path resources through LoadFile.
        Utils.DebugLog("XOneAndroidFramework", "A new AppData is being instantiated.");

        // 1 << 28 is 268435456, so the first getObjectId call returns 268435457.
        _objectID = new AtomicInteger(1 << 28);
        m_loader = loader;

        if (m_loader == null) {
            m_loader = this;
        }
        m_context = context;
        this.m_PushExit = false;
        this.m_factory = factory;

        // Name used until LoadAppNode or setApplicationName supplies one; it also names the CSS
        // cache directory.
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

    /**
     * Sets the state of the calling thread's debug context; the result is always true.
     */
    private boolean ChangeState(int nNewState) {
        getDebugContext().setState(nNewState);
        return true;
    }

    /**
     * @exclude
     */
    @Override
    public void SetVisualConditions(String strVisualConditions, boolean bForRevert) {
        // Null or empty input is normalised to an empty string before it is stored.
        if (StringUtils.IsEmptyString(strVisualConditions))
            strVisualConditions = "";

        // Revert replaces both the current and the fixed part. Otherwise the new text is appended
        // to the fixed part: with fixed part tablet, passing dark gives tablet:dark. A second call
        // with light then gives tablet:light, not tablet:dark:light.
        if (bForRevert) {
            m_strVisualConditions = strVisualConditions;
            m_strFixedVisualCondition = strVisualConditions;
        } else
            m_strVisualConditions = m_strFixedVisualCondition + ":" + strVisualConditions;

        // Reset the cache for all collection values!!
        m_lstCollPropValueCaches.clear();
        m_lstCollPropUndefinedValues.clear();
        // Every object of every loaded collection drops its own caches as well, so no object keeps
        // values resolved under the old conditions.
        for (Enumeration<String> iterator = m_lstCollections.keys(); iterator.hasMoreElements();) {
            String collName = iterator.nextElement();
            XoneDataCollection datCol = m_lstCollections.get(collName);
            
            for (long a = 0; a < datCol.getCount(); a++) {
                XoneDataObject dataObj = datCol.get(a);
                dataObj.ClearCaches();
            }
        }

        // Builds the descriptor list that the stylesheet, login and entry point lookups walk, once
        // per distinct conditions string.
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
        // Null when the current conditions are empty or were never parsed, for example before
        // SetVisualConditions has been called.
        if (m_lstVisualCondDescriptors.containsKey(m_strVisualConditions))
            return m_lstVisualCondDescriptors.get(m_strVisualConditions);
        else
            return null;
    }

    /**
     * Splits the conditions on colons and collects combinations, first from the full range and
     * then from ranges narrowed by one element at each end. For a:b:c the windows are 0..2 and
     * then 1..1, producing a:b:c, a:b, a, b:c, c and finally b.
     */
    private void ParseVisualConditions() {
        // Build a list with the desctiptors to use in this run!!
        String strVisualConditions = m_strVisualConditions.trim();
        if (StringUtils.IsEmptyString(strVisualConditions))
            return;

        // Results are memoised under the trimmed text, so repeated calls with the same conditions
        // cost one lookup.
        if (m_lstVisualCondDescriptors.containsKey(strVisualConditions))
            return; // Check if it was already parsed!

        String[] lstDesc = m_strVisualConditions.split(":");
        int nStart = 0;
        int nEnd = lstDesc.length - 1;

        List<String> lstCombinations = new ArrayList<String>();
        // With four descriptors the windows are 0..3 and then 1..2; the loop stops once the ends
        // cross.
        while (nStart <= nEnd) {
            CreateVisualCombinations(lstDesc, nStart, nEnd, lstCombinations);
            nStart++;
            nEnd--;
        }
        m_lstVisualCondDescriptors.put(strVisualConditions, lstCombinations);
    }

    /**
     * Adds every prefix of lstDesc[nstart..nend], longest first, then every suffix, longest first,
     * skipping any already present. For a, b, c that gives a:b:c, a:b, a, then b:c and c, while a
     * one-element window adds just that element. The order matters because the stylesheet, login
     * and entry point lookups return the first descriptor that matches.
     */
    private void CreateVisualCombinations(String[] lstDesc, int nstart, int nend, List<String> lstCombinations) {
        if (nstart == nend) {
            if (!lstCombinations.contains(lstDesc[nstart]))
                lstCombinations.add(lstDesc[nstart]);
            return;
        }

        // Create combinations of descriptors reverse order..
        int nEnd = nend;
        // Each pass rebuilds lstDesc[nstart..nEnd] by inserting at the front while nGen walks
        // downwards, then shrinks nEnd by one.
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

        // The second pass builds the suffixes lstDesc[nStart..nend] by appending, growing nStart
        // by one each time. Its first entry is the full range again, which the contains check
        // skips.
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

    /**
     * Null removes the name. Stored objects reach every later VBScript run as globals under the
     * same name.
     */
    public void AddGlobalRuntimeObject(String strObjectName, IRuntimeObject instance) {
        if (instance == null)
            m_globalItems.remove(strObjectName);
        else m_globalItems.put(strObjectName, instance);
    }

    public IXoneEvaluatorNotifier getEvalNotifier() {
        return m_evNotifier;
    }

    /**
     * Setting a notifier starts the evaluator; setting null stops it, which blocks until the
     * queued evaluations finish.
     */
    public void setEvalNotifier(IXoneEvaluatorNotifier evNotifier) {
        this.m_evNotifier = evNotifier;
        if (evNotifier != null)
            StartEvaluatorEngine();
        else StopEvaluatorEngine();
    }

    /**
     * shutdown lets the queued evaluations finish. awaitTermination waits up to 216000 seconds (60
     * hours), and the loop then polls once a second, so the caller blocks for as long as tasks
     * run; interruptions are ignored. The queue and executor references are cleared last, so
     * StartEvaluatorEngine builds new ones.
     */
    private void StopEvaluatorEngine() {
        if (m_executor != null) {
            m_executor.shutdown();
            try {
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
            m_executorQueue.clear();
            m_executorQueue = null;
            m_executor = null;
        }
    }

    /**
     * One core thread and one maximum thread over an unbounded queue, so formula evaluations run
     * one at a time in the order posted. Calling this while an executor exists keeps that
     * executor.
     */
    private void StartEvaluatorEngine() {
        if (m_executor == null) {
            m_executorQueue = new LinkedBlockingQueue<>();
            m_executor = new ThreadPoolExecutor(1, 1, 20, TimeUnit.SECONDS, m_executorQueue);
        }
    }

    /**
     * Queues the SQL formula for one field. Returns true when the object has no ext-formula node
     * or when the work is queued. Returns false when the engine is stopped, the field has no param
     * node or no sql attribute, or its macros or row id cannot be resolved.
     */
    public boolean PostFieldEvaluation(XoneDataObject dtObj, String field) {
        if (m_executor != null && m_evNotifier != null) {
            IXmlNode nodeFormula = dtObj.GetNode("ext-formula");

            if (nodeFormula == null)
                return true;

            IXmlNode nodeParam = nodeFormula.SelectSingleNode("param", "name", field);
            if (nodeParam == null)
                return false;

            String strSQL = nodeParam.getAttrValue("sql");
            if (StringUtils.IsEmptyString(strSQL))
                return false;

            // Global and user macros are replaced first. Collection macros are evaluated only when
            // ## still remains afterwards, so text without ## skips that step.
            String sqlBC = PrepareSqlString(strSQL);
            String sql = "";
            try {
                if(sqlBC.contains("##")) {
                    sql =  dtObj.getOwnerCollection().EvaluateAllMacros(sqlBC);
                } else {
                    sql = sqlBC;
                }
            } catch(Exception ex) {
                return false;
            }

            String fldVal = nodeParam.getAttrValue("field");

            // The type defaults to N when the field's type attribute cannot be read.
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
                // Unsaved objects are identified by their index in the owner collection and saved
                // ones by their id string; the evaluator receives whichever applies.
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
            m_executor.execute(formThread);

            return true;
        }
        return false;
    }

    /**
     * @exclude
     */
    public String getLanguage() {
        // An EN message holder is created on demand, so a language is always available.
        if (m_messages == null)
            m_messages = new XoneMessageHolder("EN");
        return m_messages.getLanguage();
    }

    /**
     * @exclude
     */
    public void setLanguage(String l) {
        // A new holder is made only when the language code changes; calling this with the current
        // language keeps the holder and whatever it has loaded.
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
        XoneConnectionData conn = GetConnection();
        if (conn != null)
            conn.setIsReplicating(m_bIsReplicating);
    }

	

	@Override
	public String getDatemask() {
		return m_strDatemask;
	}

	@Override
	public void setDatemask(String strDatemask) {
		m_strDatemask = strDatemask;
	}
	
	public String getConsoleOutput() {
		return m_strConsole.toString();
	}

	/**
	 * Replaces the console buffer's contents with value; null or empty leaves the buffer empty.
	 * From Gingerbread on, the same builder is reused through setLength(0).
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
	 * The main connection's prefix wins. m_strObjectPrefix is read only when no main connection
	 * exists, and Initialize copies it onto a main connection it creates.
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

	/**
	 * A non-empty id list marks the company list as external, so LoadCompanyData stops
	 * regenerating it; an empty one clears the mark.
	 */
	public void setIdColl(String idColl) {
		m_strEntIdColl = idColl;
		m_bExternalEntIdColl = !StringUtils.IsEmptyString(idColl);
	}

	public String getSysDatemask() {
		return m_strSysDatemask;
	}
	
	@Override
	public XoneError getError() {
		if (m_error == null) {
			return null;
		}
		XoneError result = m_error.get();
		if (result == null) {
			result = new XoneError();
			m_error.set(result);
		}
		return result;
	}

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
		CXoneDebugContext result = m_debugCtx.get();

		if (result == null) {
			m_debugCtx
					.set((result = new CXoneDebugContext("Thread:"
							+ StringUtils.SafeToString(Thread.currentThread()
									.getName()))));
			m_lstDebugContexts.add(m_debugCtx.get());
		}

		// Consumes the global break flags set by BreakOnNextInstruction: they are copied into this
		// thread's context with state 1 and then cleared, so only one thread receives them.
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

	/**
	 * An empty name selects the main connection; an unknown name gives null rather than an
	 * exception.
	 */
	public XoneConnectionData GetConnection(String connName) {

		if (StringUtils.IsEmptyString(connName)) {
			connName = XoneConnectionData.MAIN_CONNECTION;
		}

		if (!m_lstConnections.containsKey(connName)) {
			return null;
		}

		return m_lstConnections.get(connName);
	}

	/**
	 * Script accessor: the value is used as a connection name, and an empty one selects the main
	 * connection.
	 */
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

	/**
	 * Creates the default user interface if none was set, makes sure a main connection exists, and
	 * proves that it can open one. An existing main connection takes connString only when its own
	 * is empty. m_bIsReady turns true only after the open succeeds.
	 */
	@Override
	public boolean Initialize(String connString) throws Exception {
		if (m_ui == null) {
			m_ui = new XoneUserInterface(this);
		}
		
		// Crear y configurar la conexión...
		XoneConnectionData conexion = GetConnection();

		// Without a main connection, one is created through CreateConnection(null), given the
		// connection string and any object prefix set earlier, and registered.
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
			if (StringUtils.IsEmptyString(conexion.getConnString())) {
				conexion.setConnString(connString);
			}
		}

		// A null result from GetNewConnection means no connection could be opened; the error
		// message embeds the connection string.
		if (conexion.GetNewConnection(10, true) == null) {
			final String _message = m_messages.GetMessage("SYS_MSG_APP_OPENCONNERROR", "Cannot open connection. ConnString='{0}'")
					.replace("{0}", conexion.getConnString());
			throw new XoneGenericException(
					-9001,
					_message
			);
		}

		m_bIsReady = true;
		return true;
	}
	
	/**
	 * Returns the cached collection, or loads and caches it through LoadCollection. The result can
	 * be null when no definition is found or loading fails.
	 */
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
		
		return LoadCollection(collName);
	}
	
	/**
	 * Appends a message to the debug console buffer and to the verbose log. Messages over 100000
	 * characters are dropped. Once the buffer exceeds 100000, as many characters as the new
	 * message has are removed from its start, so a buffer of 100050 receiving 20 characters ends
	 * at 100050 again.
	 */
	public void WriteConsoleString(String message) {
		if (TextUtils.isEmpty(message)) {
			return;
		}

		if (message.length() > 100000) {
			return;
		}

		if (m_strConsole.length() > 100000) {
			m_strConsole.delete(0, message.length());
		}

		m_strConsole.append(message);
		Log.v("XOne Console", message);
	}

	/**
	 * Throwables go only to the error log, with their full stack trace; the console buffer does
	 * not change.
	 */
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
		
		Object value = m_lstParamStack.elementAt(0);
		if (value == null) {
			return false;
		}
		
    	return type.isInstance(value);
	}

	@Override
	public Object PopValue() throws XoneGenericException {
		if (m_lstParamStack.isEmpty()) {
			return null;
		} else {
			final Object value = m_lstParamStack.elementAt(0);
			m_lstParamStack.removeElementAt(0);
			return value;
		}
	}

	/**
	 * Inserts at index 0, so values come back in reverse order: after PushValue(1) and
	 * PushValue(2), PopValue returns 2 and then 1.
	 */
	public void PushValue(Object obj) {
		m_lstParamStack.insertElementAt(obj, 0);
	}

	/**
	 * Besides pushing, raises the push-exit flag that callers read through getPushExit; it stays
	 * raised until setPushExit(false).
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

	/**
	 * Converts a value to text through DevelopObjectValue, after optionally moving a date within
	 * its day. Type 3 sets the date to 00:00:00 and runs its text through removeChars with "
	 * 00:00:00"; type 2 only zeroes the time; type 4 sets 23:59:59. Type 6 behaves like 2 because
	 * the start-of-day bits are tested first. Only Date values are adjusted, JavaScript dates
	 * included.
	 */
	public String VariantToString(Object objVal, int type) {
		// Bits 1 and 2 move a date to the start of its day, bit 4 to its end; bit 8 cleans the result
		final boolean isConstraints = (type != 0);
		final boolean isDate = ((type & 0x3) != 0);
		final boolean isMinDate = ((type & 1) != 0);
		final boolean isToAscii = ((type & 8) != 0);
		boolean removeTime = false;
		
		Object newObjVal = objVal;
		// JavaScript Date objects are turned into Java values first, so they are adjusted like
		// Java dates.
		if (newObjVal instanceof Scriptable && "Date".equals(((Scriptable) newObjVal).getClassName())) {
			newObjVal = TypeConverter.toJava((Scriptable)newObjVal);
		}
		
		// The converted Calendar replaces the value, so DevelopObjectValue below formats the
		// adjusted calendar rather than the original Date.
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
					cal.set(Calendar.HOUR_OF_DAY, 23);
					cal.set(Calendar.MINUTE, 59);
					cal.set(Calendar.SECOND, 59);
				}
			}
		}
		
		// Formatting follows the main connection's rules, or the app datemask when there is no
		// main connection.
		String strResult = DevelopObjectValue(newObjVal);

		if (removeTime) {
			strResult = StringUtils.removeChars(strResult, " 00:00:00");
		}

		if (isToAscii) {
			strResult = Utils.cleanStringValue(strResult);
		}
		
		return strResult;
	}

	/**
	 * Always throws UnsupportedOperationException, as do ShowNotifier and HideNotifier.
	 */
	public boolean SetGlobalNotifierValue(String objState, Object objVal) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Only records the code and text on the calling thread's error object and does not throw.
	 * RunScript turns a non-zero number into an exception once the script ends.
	 */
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
	 * Loads the company with the given key from the system collection Empresas (after name
	 * mapping) and makes it current. Throws -1004 when that collection is missing and -1005 when
	 * the key is not found.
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

	/**
	 * Tears the instance down: running script tasks are cancelled, debugging stops, every
	 * connection is terminated, caches and scripts are released, JavaScript global state is reset,
	 * and this thread's ThreadLocal values are removed. Many fields are left null, so methods that
	 * use them cannot run afterwards. If a step throws, the ready and terminating flags both drop
	 * to false before the exception propagates.
	 */
	@Override
	public void TerminateApp() throws Exception {

		try {
			Utils.DebugLog("XOneAndroidFramework", "AppData is being terminated. Hash code: " + hashCode());
			
			m_bIsTerminating = true;
			
			interruptRunningScriptThreads();
	
			StopDebugging();
	
			m_company = null;
			m_user = null;
	
			final Enumeration<String> keys = m_lstConnections.keys();
			while (keys.hasMoreElements()) {
				final String key = keys.nextElement();
				// Every registered connection is terminated, not only the main one.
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
	
			// A user interface that implements IDisposable is disposed before the reference is
			// dropped.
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
	
			// Each language's script table is emptied and then removed through the iterator,
			// because the map is being iterated at the same time.
			if(m_lstIncludeFiles != null) {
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
			
			// Each JavaScript include file is disposed before the table is cleared.
			if (m_lstJavascriptIncludeFiles != null) {
				for (JavascriptIncludeFile item : m_lstJavascriptIncludeFiles.values()) {
					item.dispose();
				}
				
				m_lstJavascriptIncludeFiles.clear();
				m_lstJavascriptIncludeFiles = null;
			}
	
			m_appMachineLearningData = null;
			m_securityConfig = null;
			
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
	
			// ThreadLocal values are reached only for the calling thread; the contexts of other
			// threads are not cleared here.
			if (m_currentContext != null) {
				XoneScriptingContext tempContext = m_currentContext.get();
				if(tempContext != null) {
					tempContext.Clear();
				}
	
				m_currentContext.remove();
				m_currentContext = null;
			}
			
			// The current debug context is cleared only when it still has a scripting context
			// attached.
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
			// This thread's error object is disposed and removed before the ThreadLocal itself is
			// dropped.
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


	/**
	 * Case-insensitive check against the six names RunScript installs as globals, so a parameter
	 * named USER or Err is rejected.
	 */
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
			// A missing ConnString key gives the relative path bd/gestion.db; backslashes in a
			// given path become slashes, so bd\data.db reads as bd/data.db.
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
			// Missing or non-numeric lengths fall back to 100 and 35, the same defaults the fields
			// start with.
			m_nRowIdLength = NumberUtils.SafeToInt(iniFile.getValue("RowIdLength"), 35);

			// Each call replaces the repository with a new one. Salt and ISV become 16-byte arrays
			// through StringUtils.SafeToByteArray, every missing key gets a default, and Mask
			// defaults to 1.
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

		// An empty license passes the length check and gives MID 0 and DBID 0.
		m_strMasterLicense = strLicense;
		// InitMasterData(boolean, int, int) always returns true, so a call that reaches this point
		// returns 0.
		return InitMasterData(true, GetSafeMid(m_strMasterLicense), GetSafeDbId(m_strMasterLicense)) ?
				0 : -1;
	}

	/**
	 * Characters 18 to 21 of the 24-character license give the MID, parsed with
	 * NumberUtils.SafeToInt, so 0042 at those positions reads as 42. An empty license gives 0; a
	 * non-empty one must have at least 22 characters.
	 */
	public static int GetSafeMid(String strMasterLicense){
		if (TextUtils.isEmpty(strMasterLicense))
		{
			return 0;
		}
		return NumberUtils.SafeToInt(strMasterLicense.substring(18, 22));
	}

	/**
	 * The last two characters, at indexes 22 and 23, give the DBID; empty input gives 0.
	 */
	public static int GetSafeDbId(String strMasterLicense){
		if (TextUtils.isEmpty(strMasterLicense))
		{
			return 0;
		}
		return NumberUtils.SafeToInt(strMasterLicense.substring(22, 24));
	}

	/**
	 * Stores the replicating flag. When it is true, MID and DBID go straight onto the main
	 * connection if it exists, or else into m_nMasterMid and m_nMasterDbid for CreateConnection to
	 * apply later. Always returns true.
	 */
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

	/**
	 * Loads the app definition from a stream; returns false when the integrity checker rejects the
	 * file. The app node is an app child of the root, or the root itself when it is named app.
	 * When neither is found, LoadAppNode gets null and returns true.
	 */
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
			// With a separate app stream the app node comes from that stream; otherwise the app
			// child of the config root is used.
			if(!LoadAppFile(fileName, appFile, bDeleteAfterLoad)) return null;
		} else {
			IXmlNode node = m_xmlConfigFile.SelectSingleNode("app");//node with tag <app>
			if(!LoadAppNode(node)) return null;
		}

		if(m_lstIncludeFiles == null && !LoadIncludeFiles(m_xmlAppNode)) {
			throw new XoneGenericException(-11015, "Cannot load script files. Check include node.");
		}
		// The file name and the delete flag are passed to LoadSecurityConfigFiles, which hands
		// them to Deserialize in the same positions as here.
		LoadSecurityConfigFiles(m_xmlAppNode, fileName, bDeleteAfterLoad);

		LoadAppMachineLearningFile();

		return doc;
	}

	/**
	 * Builds the integrity checker from xonefileinfo.xml. The file is optional: on any failure the
	 * checker is null, and every integrity test in this class is then skipped, because each one
	 * first tests m_checker for null.
	 */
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

	/**
	 * Registers a connection built from the node; returns false only when none could be created.
	 */
	public boolean LoadConnection(IXmlNode node){
		XoneConnectionData conn = CreateConnection(node);
		if (conn == null) return false;
		return AddConnection(conn);
	}

	/**
	 * Parses the DBMS definitions from a little-endian stream and keeps the root for GetDbmsNode.
	 * Any exception is swallowed, which leaves the previous root in place.
	 */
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

        // Reflection connections carry a logincall marker during the lookup, and the marker is
        // removed right after the lookup returns.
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
            // A user object that validates its own credentials takes precedence over the PWD
            // comparison.
            IUserCredentialValidator aLoginProvider = null;
            if (objUsuario instanceof IUserCredentialValidator) {
                aLoginProvider = (IUserCredentialValidator) objUsuario;
            }

            if (aLoginProvider != null) {
                if (!aLoginProvider.ValidateUserCredentials(new Object[]{passwordClear})) return null;
            } else {
                // An empty given password matches only an empty stored one. Otherwise the match is
                // exact and case-sensitive, so stored abc and given ABC fail.
                final String strUserPassword = (String) objUsuario.get("PWD");
                if (StringUtils.IsEmptyString(passwordClear)) {
                    if (!StringUtils.IsEmptyString(strUserPassword)) return null;
                } else {
                    if (!passwordClear.equals(strUserPassword)) return null;
                }
            }
        }

		m_user = objUsuario;

        // After a successful login, a reflection connection keeps the user's LOGIN and PWD as
        // extended properties; CreateConnection does the same for reflection connections created
        // later.
        if(collUsuarios.getConnection() instanceof CXoneReflectionConnectionData) {
            try {
                if (m_user != null) {
                    collUsuarios.getConnection().addExtendedProperty("xoneuser", m_user.GetRawStringField("LOGIN"));
                    collUsuarios.getConnection().addExtendedProperty("xonepass", m_user.GetRawStringField("PWD"));
                }
            } catch(Exception ex) {ex.printStackTrace();}
        }
		
		// A user without a company is returned as is; otherwise the company becomes current
		// through LoadCompanyData.
		final XoneDataObject empresa = objUsuario.ObjectItem("IDEMPRESA");
		
		if (empresa == null) return objUsuario;
		
		LoadCompanyData(empresa);
		return objUsuario;
	}
	
	/**
	 * Runs script text in JavaScript or VBScript, chosen case-insensitively from scriptLangName;
	 * any other name throws IllegalArgumentException. For VBScript, code is the module name, code2
	 * is the text parsed, and the method always returns null; for JavaScript the result of the run
	 * is returned. Thread interruption is rethrown unchanged. Other failures are logged to the
	 * console, except XoneFailWithMessageException, and rethrown.
	 */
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

					// The debug state is saved before the run and restored on every failure path,
					// so the thread's debug state returns to its value from before the run.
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
						// A RuntimeException whose cause chain holds an InterruptedException is
						// rethrown as that InterruptedException, so callers see the interruption
						// rather than the wrapper.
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
						// Include files load lazily on the first VBScript run when LoadConfigFile
						// has not already loaded them.
						if (!LoadIncludeFiles(m_xmlAppNode))
							throw new XoneScriptFailedException(-1, "Script execution failed when loading app node include files");
					}

					// A nested run keeps this thread's previous scripting context so it can be
					// restored afterwards. Only an outermost run (oldCtx null) clears a leftover
					// error first.
					final XoneScriptingContext oldCtx = m_currentContext.get();
					if (oldCtx == null && ContainsError()) {
						getError().Clear();
					}

					// Starting VbsScript instance
					if(m_bLogMemoryUsage) {
						Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "Start Script Initial context:"));
					}

					// Every run gets a fresh scripting context, so variables do not carry over
					// between runs.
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

					// Include scripts are stored under the lowercase language key, here vbscript,
					// and are added to the new context before the caller's local includes.
					if (m_lstIncludeFiles.containsKey(strLanguage)) {
						final Hashtable<String, VbsScript> hashOblIncludes = m_lstIncludeFiles.get(strLanguage);

						for (final Enumeration<String> enumOblIncludes = hashOblIncludes.keys(); enumOblIncludes.hasMoreElements();) {
							newCtx.AddIncludedScript(hashOblIncludes.get(enumOblIncludes.nextElement()));
						}
					}
					int i = 0;
					for (; i < ctx.getLocalIncludes().size();) {
						newCtx.AddIncludedScript(ctx.getLocalIncludes().elementAt(i++));
					}
					
					try {
						if(m_bLogMemoryUsage) {
							Utils.DebugLog("XOneScript", Utils.formatMemoryResponse(m_context, "Start Script Add Global Item:"));
						}

						// Globals are installed in this order: the application itself, This,
						// ThisDataColl, User, Err, UI when present, Application, then the entries
						// of m_globalItems, and finally the caller's parameters.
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
		
		                		// Parameters may not reuse VBScript reserved words (error -1990)
		                		// or the six global names (error -1991).
		                		if (VbsLexAnn.IsReservedWord(curKey)) //Only used for vbscript engine
									throw new XoneScriptException(String.format("Invalid use of reserved word '%s'",curKey),-1990,0);

		                		if (IsReservedWord(curKey)) //Reserved: this, thisdatacoll, user, err, ui and application
									throw new XoneScriptException(String.format("Invalid use of reserved word '%s'",curKey),-1991,0);

		                		oVal = ctxParams.get(curKey);
		
		                		// Plain values are wrapped in a VBScript variable with the
		                		// parameter's name, so scripts read them like any other variable.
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
						// Only the outermost run activates the debug context and may claim it as
						// the current one; nested runs reuse what is already active.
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
						// The module name is the first argument; names starting with @ are cached
						// by ExecuteScript.
						ExecuteScript(code, code2);
						// After the run, an outermost call deactivates and releases its debug
						// context. A nested call hands the context back to the outer scripting
						// context.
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

						// Debug contexts of non-main threads are dropped once their outermost run
						// ends. The active-thread selection is cleared if it named this thread.
						if (oldCtx == null && d != null && !d.isMainThread()){
                			m_lstDebugContexts.remove(d);
	                		if (!StringUtils.IsEmptyString(m_strActiveThread) && m_strActiveThread.equals(d.getName())) m_strActiveThread = null;	                		
	                	}
						
						// A script that called FailWithMessage, or otherwise set a non-zero error
						// number, ends in an XoneGenericException carrying that number and text.
						if (getError().getNumber() != 0) throw new XoneGenericException(getError().getNumber(), getError().getDescription());
						
						return null;
					}
					catch (final Exception ex){
						 // On failure the debug context is deactivated and the previous scripting
						 // context restored before the exception propagates.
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

	/**
	 * Looks for an InterruptedException in the throwable itself, in its cause, or in the cause's
	 * cause when the cause is an InvocationTargetException. For example, the chain
	 * RuntimeException, InvocationTargetException, InterruptedException is found at the third
	 * level. When the exception is found below the top, the thread's interrupt flag is set again.
	 */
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

	/**
	 * Puts the calling thread's debug state back to previousDebugState, only while debugging.
	 */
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


    @Override
    public void setGlobalMacro(String macroName, String macroValue) {
        // Creates the macro table on demand; an existing macro of the same name is overwritten.
        if ( m_lstGlobalMacros == null )
            m_lstGlobalMacros = new Hashtable<String, String>();
        m_lstGlobalMacros.put(macroName, macroValue);
    }

    /**
     * Null for unknown names, and after TerminateApp has dropped the table.
     */
    public String GetGlobalMacro(String macroName) {
        if (m_lstGlobalMacros == null)
            return null;

        if (! m_lstGlobalMacros.containsKey(macroName))
            return null;

        return m_lstGlobalMacros.get(macroName);
    }

    /**
     * Returns a new map, so changes to it do not affect the stored macros.
     */
    public Map<String, String> GetAllGlobalMacros() {
        HashMap<String, String> m = new HashMap<String, String>();
        if (m_lstGlobalMacros != null && m_lstGlobalMacros.size() > 0) {
            for (Map.Entry<String, String> entry : m_lstGlobalMacros.entrySet()) {
                m.put(entry.getKey(), entry.getValue());
            }
        }
        return m;
    }

    /**
     * Replaces global macros and then ##USER_ macros in SQL text; text without ## is returned
     * untouched. Each macro name is used as a regular expression and its value as a replacement
     * string, so $ and \ in a value keep their replaceAll meaning. With ##VERSION## set to 1.0,
     * SELECT '##VERSION##' becomes SELECT '1.0'.
     */
    String PrepareSqlString(String strSql) {
        if (!strSql.contains("##")) // no valid macro
            return strSql;
        Enumeration<String> keys = m_lstGlobalMacros.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            strSql = strSql.replaceAll(key, m_lstGlobalMacros.get(key));
        }
        strSql = PrepareUserMacrosSqlString(strSql);
        return strSql;
    }

    /**
     * Fills ##USER_ macros from the logged-in user's fields. Any exception, including one caused
     * by no user being logged in, leaves the text as it was.
     */
    String PrepareUserMacrosSqlString(String strSql) {
        if (!strSql.contains("##USER_")) // no valid user macro
            return strSql;

        try {
            strSql = m_user.ReplaceFieldValueMacros(strSql, "##USER_");
        } catch (Exception e) {
        }
        return strSql;
    }

    /**
     * Prepares a debug context for a JavaScript run. While debugging it registers the context,
     * then marks it as language type 2 (which the debugger commands treat as JavaScript), records
     * the module name, sets state 2 and activates it. It becomes the debugger's current context
     * only if none is set, and a pending break request turns into a break on the next instruction.
     */
    private void initJavascriptDebuggerRunscriptState(
                        CXoneDebugContext dbgContext,
                      CharSequence chModuleName) {

      if (isDebugging()) {
          if ((dbgContext!=null) && ( ! m_lstDebugContexts.contains(dbgContext))) {
              m_lstDebugContexts.add(dbgContext);
          }
      }

      if (dbgContext!=null) {
          dbgContext.setContextLanguageType(2);
          dbgContext.setCurrentModuleName(chModuleName);
          dbgContext.setState(2);
          dbgContext.Activate();

          synchronized (m_dbgLocker) {
              if (m_currentDbgContext == null)
                m_currentDbgContext = dbgContext;
          }

          if (dbgContext.getBreakRequested()) {
              dbgContext.setBreakOnNextInstruction(true);
              dbgContext.setBreakPending(false);
          }
      }

    }
    /**
     * Undoes initJavascriptDebuggerRunscriptState: pops the module name and restores nState. A
     * break request survives as break-on-next-instruction unless the context is in state 1. The
     * context is then deactivated and released as the current debug context.
     */
    private void endJavascriptDebuggerRunscriptState(
              CXoneDebugContext dbgContext,
              int nState
            ) {
        if (dbgContext==null)
          return;

        dbgContext.popCurrentModuleName();
        dbgContext.setState(nState);

        if ( (dbgContext.getState() != 1) && dbgContext.getBreakRequested()) {
            dbgContext.setBreakOnNextInstruction(true);
            dbgContext.setBreakRequested(false);
        }

        if (dbgContext != null) {
            dbgContext.Deactivate();
            synchronized (m_dbgLocker) {
                if (m_currentDbgContext == dbgContext)
                    m_currentDbgContext = null;
            }
            dbgContext.setContext(null);
        }
    }

    /**
     * Prints the stack trace and writes a localized failure line to the console, for example
     * CXoneApplication::RunScript failed. followed by the exception message and CRLF.
     */
    private void printTrace(Exception e) {
        String strDescription;
        Utils.DebugLog("XOneAndroidFramework", "Internal stack trace:");
        e.printStackTrace();
        strDescription = e.getMessage();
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

    /**
     * Parses one VBScript module, or takes it from the @ cache, and executes it in the current
     * scripting context. The thread's debug state, the scope's current script and the global depth
     * counter are restored on every path, failures included. Returns false only when parsing
     * fails.
     */
    private boolean ExecuteScript(final String strModuleName,
                                  final String strCode)
            throws Exception
    {
        int nPrevState;
        VbsScript prevScript;
        VbsScript vbsScript;
        boolean bIsCachedScript=false;

        nPrevState = getDebugContext().getState();

        // A break requested before the run becomes a break on the first instruction; the state is
        // then set to 1 for that case and to 0 otherwise.
        if (getDebugContext().getBreakRequested()) {
            getDebugContext().setBreakOnNextInstruction(true);
            getDebugContext().setBreakPending(false);
        }

        ChangeState(getDebugContext().getBreakOnNextInstruction() ? 1 : 0);

        prevScript = (VbsScript)getCurrentScope().getCurrentScript();
        try {

            // The counter is shared by all threads, and each exit path below (success, parse
            // failure or exception) decrements it to keep it balanced.
            m_aiScriptDepth.incrementAndGet();

            Utils.DebugLog("Script Counter", String.valueOf(m_aiScriptDepth.get()));

            // Module names starting with "@" are kept in the script cache
            if (strModuleName.startsWith("@")) {
                bIsCachedScript = true;

                // A cached module is reused as is, without parsing the new text, so changing the
                // code of an @ module has no effect once it is cached.
                if (m_lstCachedScripts.containsKey(strModuleName)) {
                    vbsScript = m_lstCachedScripts.get(strModuleName);
                } else {
                    vbsScript = null;
                }
            } else {
                vbsScript = null;
            }

            if (vbsScript == null) {

                // Parsing stores the new script as the context's current script, which is what
                // gets cached and executed next.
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
                // The scope points at this script while it runs, which is where GetCurrentCode and
                // GetCurrentModuleName look first; the previous script is put back afterwards.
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

            // A break requested during the run, while the context is not already in state 1,
            // carries over as a break on the next instruction.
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

    /**
     * Clears the calling thread's error only when an error object already exists, so no object is
     * created just to be cleared.
     */
    public void ClearError() {
        if (ContainsError()) {
            getError().Clear();
        }
    }

    // Resolves the system collection name before getting the collection
    public XoneDataCollection GetSysCollection(String collname) throws Exception {
        // If a syscoll-name node maps Usuarios to Users, GetSysCollection("Usuarios") returns the
        // Users collection.
        return GetCollection(GetSysCollName(collname));
    }

    // Calls the onlogon collection actions of every collection in the config's
    // collprops that defines one
    public void OnLogon() throws Exception {
        // Collections run in the order their coll nodes appear under collprops; a collection that
        // cannot be loaded is skipped.
        XoneDataCollection pDataColl;
        IXmlNode collprops;
        IXmlNode coll;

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
        // An id list set from outside through setUserIdColl is kept.
        if (! m_bExternalUserIdColl)
            m_strUserIdColl = GenerateUserIdString(null, user);
    }

    // Generates user id list used in filter queries for collections that
    // do not have flat id access.
    public String GenerateUserIdString(String seed, long user)
            throws  Exception
    {
        // Worked example: user 5 with children 7 and 9, none of them level 1 and none with
        // children of their own. The top call starts with 5. Child 7 recurses with seed 5 and
        // returns 5,7; child 9 recurses with seed 5,7 and returns 5,7,9, the final list. A level 1
        // user instead gets every other user appended without recursion.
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
        // Only the top call (no seed) checks for a users collection and for an IDPADRE field;
        // recursive calls keep bIsUserInParent true.
        if (StringUtils.IsEmptyString(seed)) {
            strIds = String.format("%d",user);
            // Without a users collection, this user is the unique item in the user filter
            if (coll == null)
                return strIds;

            bIsUserInParent = coll.FieldExists("IDPADRE");
        }

        // Check if user's security pattern corresponds to a level 1 user.

        if (coll != null) {
            strIdUser = String.format("%d",user);
            strIds = strIdUser;
            pUser = coll.get(strIdUser);
            if (pUser != null) {
                // Level 1 means the low byte of DERECHOS is 0xFF, so 0x1FF qualifies and 0x7F does
                // not; a non-zero %LEVEL3 property also qualifies.
                iRight = (int)(NumberUtils.SafeToLong(pUser.GetRawPropertyValue("DERECHOS")) & 0xFF);
                bIsLevel1 = (iRight == 0xFF);

                if ( (! bIsLevel1) && ( NumberUtils.SafeToLong(pUser.GetPropertyValue("%LEVEL3")) != 0))
                    bIsLevel1 = true;
            }
        }

        // Level 1 users see every other user and the rest only their direct children. Without an
        // IDPADRE field, nothing is added beyond the user's own id.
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
                String strFailMask = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
                String strFailMessage = strFailMask.replace("{0}", "CXoneApplication::GenerateUserIdString");
                throw new XoneGenericException(-18181, strFailMessage);
            }

            while ((rs.next())) {
                id = rs.getInt(coll.getIdFieldName());
                strNewId = String.format("%d",id);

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

            // The result is the seed, then a comma when both parts are non-empty, then this call's
            // ids; strSql is reused to hold the prefix.
            return (strSql != null ? strSql : "") + strIds;
        } catch (XoneGenericException apeEx) {
            // Errors already of this framework type pass through unchanged; others are wrapped
            // with code -10111, keeping the original as the cause.
            throw apeEx;
        } catch (Exception e) {
            String strDescription = e.getMessage();
            String strSqlMessage = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ").replace("{0}", "CXoneApplication::GenerateUserIdString");
            if(!TextUtils.isEmpty(strDescription))
                strSqlMessage = strSqlMessage.concat(strDescription);

            throw new XoneGenericException(-10111,e,strSqlMessage);
        }
    }

    /**
     * An empty name maps to XoneDataObject. Other names are translated from a ProgId and then
     * adjusted for the security type.
     */
    public String GetClassName(String className) {
        if (StringUtils.IsEmptyString(className)) {
            return "XoneDataObject";
        }
        return CheckClassName(XoneProgIdToClassNameXlator.ProgIdToClassName(className));

    }

    /**
     * Only with security type strong (any case) is XoneUser replaced by XoneStrongUser; every
     * other name passes unchanged.
     */
    public String CheckClassName(String className) {
        if (StringUtils.IsEmptyString(m_strSecurityType)) {
            return className;
        }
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
        // Lists not set from outside are cleared first, so if generation below throws they stay
        // null rather than keep the previous company's values. Callers pass a non-null company,
        // because the currency and current-user steps after the block use it directly.
        if (! m_bExternalEntIdColl)
            m_strEntIdColl = null;

        if (! m_bExternalEntIdLevel)
            m_strEntIdLevel = null;

        if (! m_bExternalEntIdOwner)
            m_strEntIdOwner = null;

        m_company = entidad;
        if (m_company!=null) {
            m_strEntTable = m_company.getObjectName();
            m_strEntPk = m_company.getIdFieldName();

            // The key type is 1 when the company collection's stringkey property parses as true,
            // and 0 otherwise; GenerateEntIdLevel reads parent ids with it.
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

        // When someone is logged in, the current user's id is stored on the company as
        // MAP_IDCURRENTUSER.
        if (m_user != null)
            m_company.put("MAP_IDCURRENTUSER", m_user.getId());
    }

    /**
     * Resets company state on logout, including lists set from outside. The external flags are
     * left as they are, so the next company load still skips regenerating those lists.
     */
    private void ClearCompanyData() {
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
        // The result starts with the company's own id. When there is a parent, the siblings (same
        // IDPADRE, other ID) are added, and the method then walks up the parent chain, adding each
        // ancestor with SafeAddToken. Example: company 4, whose parent 2 also has child 5, gets
        // 4,5 from the sibling query before 2 and its ancestors are added.
        Object value;
        String strRet;
        String strNewId;
        String strSql;
        String strParent;
        String strId;
        XoneConnectionData pConn;
        ResultSet rs;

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

        // Developed string ids start with a quote, so '' (length 2) means an empty parent; for
        // numeric ids, 0 means no parent.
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

        // ##PREF## is resolved by the connection's PrepareSqlString, and the parent value is
        // inserted in its developed form, quoted for string keys.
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
            // The walk stops on a missing row, on a null, empty or zero parent, on a company that
            // is its own parent, or on a parent already in the list.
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
                    // A parent already in the list closes a longer cycle
                    if (("," + strRet + ",").contains("," + strNewId + ","))
                        break;

                    // Reaching here, strNewId is a new ancestor. For the cycle test above, the
                    // list 4,5,2 is wrapped as ,4,5,2, so a parent 2 matches ,2, while 22 would
                    // not.
                    strId = strNewId;
                } else {
                    break;
                }
            } while (true);

            rs.close();
            rs = null;
        }catch (Exception e){
            // The recordset open at the time of the failure is closed, ignoring close errors,
            // before the original exception propagates.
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

            if (rs == null) {
                String strFailMask = m_messages.GetMessage("SYS_MSG_GENERALFAIL", "{0} failed. ");
                String strFailMessage = strFailMask.replace("{0}", "CXoneApplication::GenerateEntIdColl");
                throw new XoneGenericException(-7676, strFailMessage);
            }

            while ((rs.next())) {
                // Child ids are read as long and formatted as decimal, so each recursive call
                // receives a numeric id.
                companyId = DataUtils.RsReadLong(rs,m_strEntPk);
                strNewId = String.format("%d",companyId);

                if (!StringUtils.IsEmptyString(strRet)) {
                    strRet = strRet + ",";
                }
                strRet = strRet + GenerateEntIdColl(strNewId);
            }
            rs.close();
            rs = null;

            // Without children our list holds only ourselves; otherwise our own
            // id is added to the children's list
            if (StringUtils.IsEmptyString(strRet)) {
                strRet = id;
            }else{
                strRet = StringUtils.SafeAddToken(strRet,id);

            }
        }catch (Exception e){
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
        if (! m_lstSysCollNames.containsKey(name))
            return name;
        return m_lstSysCollNames.get(name);
    }

    @Override
    public String DevelopObjectValue(Object objValue, String strType)
    {
        // Formats through ObjectDeveloper using the given type string, which the overload below
        // passes as the app datemask.
        return m_objectDeveloper.DevelopObjectValue(objValue, strType, true);
    }

    public String DevelopObjectValue(Object objValue)
    {
        // The main connection formats values when it exists; otherwise the app datemask is used.
        XoneConnectionData conn = GetConnection();
        if (conn==null)
            return DevelopObjectValue(objValue, m_strDatemask);
        return conn.DevelopObjectValue(objValue);
    }

    @Override
    public Object GetDbmsNode(String strName)
    {
        if (m_xmlDbmsFile == null) {
            return null;
        }

        IXmlNode node = m_xmlDbmsFile.SelectSingleNode("//dbms", "name", strName);
        if (node == null) {
            return null;
        }
        return new XoneDbmsHolder(node);
    }


	/**
	 * @param m_strSDCardPath
	 *            the m_strSDCardPath to set
	 */
	@Override
	public void setSDCardPath(String m_strSDCardPath) {
		this.m_strSDCardPath = m_strSDCardPath;
	}

	/**
	 * @param m_strAppPath
	 *            the m_strAppPath to set
	 */
	@Override
	public void setAppPath(String m_strAppPath) {
		// The files path is always derived from the app path: /data/app and /data/app/ both give
		// /data/app/files/.
		this.m_strAppPath = m_strAppPath;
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
		// As with the other id list setters, a non-empty value marks the list as external, and an
		// empty one lets LoadCompanyData regenerate it.
		m_strEntIdColl = entIdColl;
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
		// Declares a variable in the current scope of this thread's scripting context; dims is
		// passed through for arrays.
		SetNamedItem(new XoneVBSVariable(name, dims, this));
	}

	@Override
	public void EnterScope(IRuntimeObject localScope) {
		m_currentContext.get().EnterScope(localScope);
	}

	@Override
	public IRuntimeObject GetNamedItem(String name, int purpose) {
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
					// A function without an owner takes the script's owner before it is wrapped.
					if (currentFunction.getOwner() == null) {
						currentFunction.setOwner(currentScript.getOwner());
					}
					if (currentFunction.getName().equalsIgnoreCase(name)) {
						return new XoneVBSUserFunction(name, currentScript, this);
					}
				}
			}
			for (int i = 0; i < m_currentContext.get().GetIncludedScripts().size(); i++) {
				VbsScript includedScript = m_currentContext.get().GetIncludedScripts()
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

		String strClassName = className.trim().toLowerCase(Locale.US);
		// Obtengo la lista TypeInfo asociada a esta clase
		Hashtable<String, IRuntimeTypeInfo> hTypeInfo = null;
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

	/**
	 * Needs exactly two parameters: a non-empty name and the definition as an XmlNode or
	 * XoneXmlObjectWrapper; any other node type throws IllegalArgumentException. The collection is
	 * built with the current mapping version.
	 */
	public XoneDataCollection WrapCreateCollection(String methodName, Object[] parameters) throws Exception {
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
		return CreateCollection(collectionName, definition, m_nVersionMapping);
	}

	/**
	 * Two parameters: the text and a length converted with SafeToInt.
	 */
	public String WrapEncryptString(Object[] parameters) {
		CheckNullParameters("EncryptString", parameters);
		CheckIncorrectParamCount("EncryptString", parameters, 2);
		return EncryptString(parameters[0].toString(),
				NumberUtils.SafeToInt(parameters[1]));
	}

	/**
	 * Two parameters, the value and the number of digits, both converted before
	 * NumberUtils.SafeRound is called.
	 */
	public Double WrapSafeRound(Object[] parameters) {
		CheckNullParameters("SafeRound", parameters);
		CheckIncorrectParamCount("SafeRound", parameters, 2);
		return NumberUtils.SafeRound(NumberUtils.SafeToDouble(parameters[0]),
				NumberUtils.SafeToInt(parameters[1]));
	}

	/**
	 * Exactly one parameter, written through its toString; returns null like a VBScript sub.
	 */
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
		String strValue = params[0].toString();
		WriteConsoleString(strValue);
		return null;
	}

	/**
	 * One parameter formats with type 0. Two parameters pass the second as the VariantToString
	 * flag mask, for example 1 for a date-only text.
	 */
	public Object WrapVariantToString(Object[] params) {
		if (params == null) {
			String errMessage = m_messages.GetMessage("SYS_MSG_VBS_NULLPARAMS",
					"VBS Runtime Error. Expected parameters for '{0}'").replace(
					"{0}", "VariantToString");
			throw new XoneGenericException(-90104, errMessage);
		}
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

	/**
	 * Exactly one parameter, the macro name; returns null when no such macro exists.
	 */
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

	/**
	 * Exactly one parameter, which must be a String; any other type fails with -90109 instead of
	 * being converted.
	 */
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
		int errorCode = NumberUtils.SafeToInt(parameters[0]);
		String errMessage = StringUtils.SafeToString(parameters[1]);
		FailWithMessage(errorCode, errMessage);
		return null;
	}

	/**
	 * Global and user macros are replaced in the SQL before it runs on the main connection.
	 */
	public Object WrapExecuteSql(Object[] parameters) throws Exception {
		CheckNullParameters("ExecuteSQL", parameters);
		CheckIncorrectParamCount("ExecuteSQL", parameters, 1);
		String sql = StringUtils.SafeToString(parameters[0]);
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
	 * Throws -92119 unless exactly paramCount parameters were given.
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

	/**
	 * A null parameter array throws -92113; callers run this check before counting parameters.
	 */
	private void CheckNullParameters(String methodName, Object[] parameters) {
		if (parameters == null) {
			throw new XoneGenericException(-92113, "Error de ejecución. Faltan parámetros para '" + methodName + "'");
		}
	}

	/**
	 * Accepts no parameters (a null or an empty array).
	 */
	public Object WrapCurrentEnterprise(Object[] params) {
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
		// Names arrive in any case and are lowercased. Reads of names without a case return null.
		// Writes need exactly one parameter, and the read-only names throw -92107. Any other type
		// value also returns null.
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

	/**
	 * With one parameter the message is looked up with an empty default; with two, the second is
	 * the default text.
	 */
	private Object WrapGetMessage(Object[] parameters) {
		CheckNullParameters("GetMessage", parameters);
		String errDesc = "";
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

	/**
	 * The language is set before loading so that the file goes into the holder for that language.
	 * setLanguage replaces the holder when the language changes, which would otherwise discard a
	 * file loaded first.
	 */
	private Object WrapLoadMessageFile(Object[] parameters) throws Exception {
		CheckNullParameters("LoadMessageFile", parameters);
		CheckIncorrectParamCount("LoadMessageFile", parameters, 2);
		String strLang = StringUtils.SafeToString(parameters[0]);
		String strFileName = StringUtils.SafeToString(parameters[1]);
		setLanguage(strLang);
		InputStream stream = m_loader.LoadFile(strFileName, mIsEncryptFiles);
		return m_messages.LoadMessageFile(stream);
	}

	/**
	 * Name of the macro holding the app's version attribute, or 1.0 when the attribute is missing.
	 */
	private static final String SYSTEM_APP_VERSION = "##VERSION##";
	/**
	 * Optional machine-learning file read by LoadAppMachineLearningFile.
	 */
	private static final String APP_ML_JSON_FILE	= "app_ml.json";
	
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
			if (LoadIncludeFile(strIncludeFileName, m_loader.LoadFile(strIncludeFileName, mIsEncryptFiles), strScriptLanguage, strEncoding) == null)
				throw new Exception("LoadIncludeFile(): Error loading vbscript include file " + strIncludeFileName);
		}
		else if (strScriptLanguage.compareToIgnoreCase("javascript") == 0)
		{
			// JavaScript includes are evaluated with a script context built from a null
			// collection.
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
		return m_currentContext.get().getGlobalScope();
	}
	
	/**
	 * Applies the app node: name, default language, debug and profiling switches, optimisation
	 * level, version macro, connections, default prefix, selective replication, system collection
	 * names and stylesheets. A null node is accepted and changes nothing. Returns false when no
	 * main connection can be created for a prefix, or when a stylesheet fails its integrity check.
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
        // Without the attribute, debuggable builds get -1 and others 9; a non-numeric value also
        // gives 9. The clamp below then maps, for example, 20 to 13 and -5 to -1.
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
        
        m_nMaxDexFiles = NumberUtils.SafeToInt(XmlUtils.GetNodeAttr(m_xmlAppNode, "max-dex-files"), 0);

        String strAppVersion = XmlUtils.GetNodeAttr(m_xmlAppNode, "version");
        setGlobalMacro(SYSTEM_APP_VERSION, StringUtils.IsEmptyString(strAppVersion) ? "1.0" : strAppVersion);
        
        // Each connection node adds a connection, replacing any existing one with the same name.
        IXmlNodeList lstConnectionNodes = m_xmlAppNode.SelectNodes("connection");
        for ( int i = 0; i < lstConnectionNodes.count(); i++ )
        {
            IXmlNode xmlNode = lstConnectionNodes.get(i);
            XoneConnectionData connData = CreateConnection(xmlNode);
            if (connData != null)
            	AddConnection(connData);
        }
        
        
        // Asignar el prefijo de la colección a la conexión por defecto
        String prefix = XmlUtils.GetNodeAttr(m_xmlAppNode, "prefix");
        // A prefix creates the main connection if needed, so the prefix has a connection to be set
        // on.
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
            
            // Both attributes must be non-empty; a later node for the same system name overrides
            // an earlier one.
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
            
        	if (m_checker != null && !m_checker.checkFileIntegrity(url, m_strAppPath))
        		return false;

        	// The CSS cache entry lives in the app cache directory at css/<app name>/<url> and
        	// holds the source checksum plus the parsed result.
        	File fCss = new File(m_loader.getIncludeFilePath(url, mIsEncryptFiles));
        	File fCssCacheControl = new File(GetCachedCssDirectory(), url);
        	
        	XoneCssParser cssParser;
        	
        	if (fCssCacheControl.exists())
        	{
        		try
        		{
            		// The cached parse is reused only when the stored crc equals the source file's
            		// current checksum and it was parsed with the same strict mode; otherwise the
            		// file is parsed again and the cache rewritten.
            		PersistableBundleCompat pb = PersistableBundleCompat.restoreFromBinaryFile(fCssCacheControl, 2);
            		
            		if (!TextUtils.equals(
            			pb.getString("crc"),
            			Utils.getFileChecksum(fCss, "crc", false)))
            		{
            			cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
            		}
            		else
            		{
            			cssParser = (XoneCssParser)pb.getParcelable("data");
            			if (cssParser.isStrictMode() != bStrictMode)
            				cssParser = LoadAndSaveNewCssFile(fCss, fCssCacheControl, url, encoding, bStrictMode);
            		}
        		}
        		catch(CssParseException ex)
        		{
        			// Parse errors in the stylesheet itself propagate. Any other failure reading
        			// the cache deletes it and parses from scratch, and a cache file that cannot
        			// be deleted throws IOException.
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

 			// Unconditional stylesheets go to the general list. Conditional ones are grouped under
 			// their exact conditions text, which is later matched against visual-condition
 			// descriptors.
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
	 * Parses the stylesheet and writes the cache file in binary bundle format 2, storing the
	 * source checksum so the next load can detect changes.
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
	 * A missing file throws -100. Parse errors are rethrown unchanged, and any other failure is
	 * wrapped in -100 naming the url.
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
	
	/**
	 * The directory is named after the application, so apps with different names keep separate
	 * caches; failure to create it throws IOException.
	 */
	private File GetCachedCssDirectory() throws IOException
	{
		File fCssCache = new File(m_context.getCacheDir(), "css/" + getApplicationName());
		if (!fCssCache.exists()) {
			if (!fCssCache.mkdirs())
				throw new IOException("Cannot create CSS cache directory");
		}
			
		return fCssCache;
	}
	
	/**
	 * Loads every include node of the app node, each file name at most once. JavaScript is
	 * evaluated at once, VBScript is compiled into m_lstIncludeFiles, and Java sources are
	 * collected and compiled together after the loop. Each call resets both script tables first.
	 * Returns false when an integrity check or a VBScript compile fails, and throws for an unknown
	 * language. The system collection Empresas is loaded at the end in every case.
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
            // A leading / or \ is removed and the rest passed through Utils.fixPath, so
            // /scripts/a.vbs is looked up from scripts/a.vbs.
            if (strIncludeFileName.startsWith("/") || strIncludeFileName.startsWith("\\"))
            	strIncludeFileName = Utils.fixPath(strIncludeFileName.substring(1), true);
            
            String strScriptLanguage = xmlAppInclude.getAttrValue("language");
            String strEncoding = xmlAppInclude.getAttrValue("encoding");
            boolean bDelayedCompilation = StringUtils.ParseBoolValue(xmlAppInclude.getAttrValue("delay-compilation"), false);
            boolean bCompile = StringUtils.ParseBoolValue(xmlAppInclude.getAttrValue("compile"), true);
            
            if (TextUtils.isEmpty(strEncoding))
            	strEncoding = "ISO-8859-1";
            
            // Nodes without a language use the app's default language, which is VBScript unless
            // the app node says otherwise.
            if (StringUtils.IsEmptyString(strScriptLanguage))
            	strScriptLanguage = m_strDefaultLanguage;

            if (!lstIncludeFiles.contains(strIncludeFileName))
            {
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
	    			
	    			// Java streams stay open in the list until the compiler reads them all
	    			// together.
	    			if (lstSrcFiles == null)
	    				lstSrcFiles = new ArrayList<InputStreamResource>();
	    			
	    			lstSrcFiles.add(
	    				new InputStreamResource(strIncludeFilePath, stream, strEncoding));
                }
                else
            	{
            		throw new XoneGenericException(0, "LoadIncludeFiles(): Error loading include file " + strIncludeFileName + ", script language " + strScriptLanguage + " not implemented" );
            	}
            	
            	lstIncludeFiles.add(strIncludeFileName);
            }
        }
        
        // Compiles all collected Java sources in one call; the list is null when there were none.
        XOneJavaCompiler.compileAndLoadJavaFiles(m_context, lstSrcFiles);
        
		GetSysCollection("Empresas");
        
        return true;
	}
	
	/**
	 * Loads app_ml.json when present. A file that fails the integrity check throws
	 * SecurityException, a missing file leaves the data null, and the stream is always closed.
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
	 * Reads each include-security-config file and collects its network section into a new
	 * SecurityConfig, replacing any earlier one, then applies it. Does nothing when the app node
	 * or the include nodes are missing. A missing file or an empty root throws
	 * NullPointerException.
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
				
				// A missing allow-cleartext-traffic element leaves NetworkConfiguration's default;
				// when the element is present, getBooleanText is given true as its default.
				IXmlNode cleartext = network.SelectSingleNode("allow-cleartext-traffic");
				if (cleartext != null)
					networkConfig.setCleartextTrafficAllowed(cleartext.getBooleanText(true));
				
				IXmlNode sslConfig = network.SelectSingleNode("ssl-config");
				if (sslConfig != null)
				{
					SslConfig cfgSSL = new SslConfig();
					
					// Each domain lists allowed hostnames and certificate pins, added in the order
					// they appear.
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
	
	public void applySecurityConfig() {
		applySecurityConfig(AsyncHttpClient.getDefaultInstance());
	}
	
	/**
	 * Enforces the loaded security configuration. When cleartext is not allowed and the device
	 * runs Android M or later, StrictMode is extended on top of the existing VM policy so that
	 * cleartext traffic is detected and kills the process. Each SSL domain gets a hostname
	 * verifier on the given client that accepts its allowed hostnames. Does nothing without a
	 * configuration.
	 */
	public void applySecurityConfig(AsyncHttpClient httpClient)
	{
		SecurityConfig cfg = getSecurityConfig();
		if (cfg == null)
			return;
		
		NetworkConfiguration network = cfg.getNetworkConfiguration();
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
			for (Domain domain : sslConfig.getDomains()) {
				String hostName = domain.getDomain();
				HashSet<String> allowedHostnames = domain.getAllowedHostnames();
				
				httpClient.getSSLSocketMiddleware().addHostnameVerifier(
					hostName,
					new AllowSubdomainsHostnameVerifier(allowedHostnames));
			}
		}
	}


  /**
   * Loads a layout XML named by a node's file attribute. A missing attribute or file throws, a
   * failed integrity check throws SecurityException, and the stream is closed in every case.
   */
  public XmlDocument LoadIncludeLayoutFile(IXmlNode node) throws Exception {
    String strResource = node.getAttrValue("file");
    if (TextUtils.isEmpty(strResource))
      throw new IllegalArgumentException("LoadIncludeLayoutFile(): Missing file path attribute");

    String localResource = strResource;
    if (strResource.startsWith("/") || strResource.startsWith("\\")) {
      localResource = strResource.substring(1);
      localResource = Utils.fixPath(localResource, true);
    }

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

  /**
   * Loads and evaluates one JavaScript include file, keyed by its full path; the encoding defaults
   * to UTF-8 here. While the Android app is hot-swapping code, the cached entry is dropped so the
   * file is evaluated again. An already loaded file returns null without evaluation. A new file is
   * registered, evaluated with the standard script objects of parentScriptContext, and the result
   * of that evaluation is returned.
   */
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

      // The loader resolves the full path; an empty result means the file is not in the include
      // files path.
      String fullPath = m_loader.getIncludeFilePath(strResource, mIsEncryptFiles);
      if (TextUtils.isEmpty(fullPath))
          throw new FileNotFoundException("Error loading javascript include node, file " + strResource + " not found in include files path");

      if (m_context instanceof IXoneAndroidApp) {
        final IXoneAndroidApp androidApp = (IXoneAndroidApp) m_context;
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

      this.m_lstJavascriptIncludeFiles.put(fullPath, result);

      return (T) XOneJavascript.evaluateIncludeFile(
              m_context, getXOneScriptObjects(parentScriptContext), result);
    }
  }

  /**
   * Compiles a VBScript include file, or returns the cached script. Scripts are grouped per
   * lowercase strOwnerFile, which callers pass as the language, so LoadIncludeFiles and
   * WrapLoadIncludeFile share the vbscript table. A given stream is always consumed or closed.
   * Without one, the file is loaded through the loader after an integrity check, and null is
   * returned when it cannot be loaded or does not compile.
   */
  public VbsScript LoadIncludeFile(final String strResource,
                                   InputStream objStream,
                                   final String strOwnerFile,
                                   final String strEncoding)
      throws IOException, XoneScriptException, NoSuchPaddingException,
      InvalidAlgorithmParameterException, NoSuchAlgorithmException,
      IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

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

    // A cache hit closes the stream the caller passed, since it will not be read.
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
        strMyEncoding = "ISO-8859-1";
      }

      InputStreamReader stmReader = new InputStreamReader(objStream, strMyEncoding);
      BufferedReader reader = new BufferedReader(stmReader);
      String line;
      StringBuilder sbFileText = new StringBuilder();
      // Lines are rejoined with CRLF whatever line endings the file used, and one more CRLF is
      // appended at the end.
      while ((line = reader.readLine()) != null) {
        sbFileText.append(line);
        sbFileText.append("\r\n");
      }
      stmReader.close();
      sbFileText.append("\r\n");

      // The compiler receives an extra CRLF line before the file text.
      VbsFScript cmpIncludeMachine = new VbsFScript(localResource, m_messages);
      cmpIncludeMachine.AddLines("\r\n");
      cmpIncludeMachine.AddLines(sbFileText.toString());
      VbsScript script = cmpIncludeMachine.RunCode();
      if (script == null) {
        return null;
      }
      // Every function of the script records the file it came from; the list holds VbsDefFuncSub
      // items.
      Vector<ExecuteItem> vFunctions = script.getFunctions();
      for (int nCont = 0; nCont < vFunctions.size(); nCont++) {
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
   * A connection with the same name replaces the existing one, and null is ignored. Always returns
   * true.
   */
  private boolean AddConnection(XoneConnectionData data) {
    if (data != null) {
      m_lstConnections.put(data.getName(), data);
    }
    return true;
  }

  /**
   * Builds a connection object from an optional XML node. No node gives a local database
   * connection named as the main one. With a node, the connstring's provider decides: the two
   * remote provider names choose by progid, any other non-empty provider gives a remote
   * connection, and no provider gives a local database. The main connection then takes the app's
   * replicating flag and datemask, and the master ids when a master MID is set.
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
      // Oper and row id lengths from the master ini reach only a main connection created this way.
      if (name.compareTo(XoneConnectionData.MAIN_CONNECTION) == 0) {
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
          if (strProgID == null) {
            strProgID = "";
          }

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
            // Unknown progids are loaded by reflection; these connections receive the logged-in
            // user's LOGIN and PWD as extended properties when a user exists.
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

    // The main connection always takes the app datemask, even over a datemask attribute on its
    // node.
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
      // A MID of 0 counts as not set, so an empty license leaves the connection's own ids
      // untouched.
      data.setMID(m_nMasterMid);
      data.setDBID(m_nMasterDbid);
      data.setIsReplicating(true);
    }
    return data;
  }

  /**
   * Reads one collection definition, first from the collprops of the config file and then from
   * external files. Returns null when there is no config, no definition, or Load fails. Failures
   * are logged but not cached, so the next GetCollection tries again.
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

    // External definitions bring their own mapping version, which may differ from the app's.
    int nVersionMapping = m_nVersionMapping;
    if (node == null) {
      //Intentarlo cargar desde el directorio
      Pair<Integer, IXmlNode> nodePair = LoadExternalCollection(strCollName);
      if (nodePair == null) {
        Utils.DebugLog("XOneAndroidFramework", "AppData.LoadCollection(): Collection " + strCollName +" not found as an external file. AppData hashCode: " + hashCode());
        return null;
      }
      node = nodePair.second;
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
   * Finds an external collection definition. The collindex.xml index is read once, and an indexed
   * collection comes from its container file. Otherwise <name>.xne is tried for mapping version 2
   * and <name>.xml for others; a missing xne falls back to xml with version 1. A missing file
   * throws XoneCollectionNotFoundException -1024. The root must be the coll itself or an xml
   * element that holds it.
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
    // For example Orders loads Orders.xne under version 2 and Orders.xml otherwise.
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
   * Reads a collection from the container file named in the index, loading each container once and
   * keeping its root. The version is 2 for .xne files and 1 for others. A coll root is returned
   * directly. Otherwise the coll with this name is searched under a collprops child, or under the
   * root when there is none.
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
   * Reads and stores the root of one container file. A missing file returns true without storing
   * anything, so the caller's lookup then finds no root and returns null.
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

  /**
   * Both maps are created before reading, so a missing collindex.xml leaves them empty and
   * LoadExternalCollection falls through to per-collection files. Each coll child maps its name
   * attribute to its file attribute.
   */
  private boolean LoadExternalCollectionIndex() throws Exception {
    m_lstCollectionFileMap = new Hashtable<>();
    m_lstExternalCollFiles = new Hashtable<>();

    InputStream objStream = m_loader.LoadFile("collindex.xml", mIsEncryptFiles);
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
        m_lstCollectionFileMap.put(collName, collFile);
      }
    }
    return true;
  }

  /**
   * Creates or replaces a collection from an XML definition. The cached collection is dropped, the
   * node replaces the coll of the same name in collprops or is added there, and the new collection
   * is loaded and cached. An empty name is taken from the node's name attribute. Returns null
   * without a name, without collprops, or when Load fails.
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
   * Stores the item under the lowercased class name and the item's own lowercased name.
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

	/**
	 * Maps a scripting object name and one of its member names to the member's runtime
	 * type descriptor, or null when the member is unknown.
	 */
	private IRuntimeTypeInfo CreateOwnTypeInfo(String strObject, String strMember)
	{
	    // Members are grouped by object (xoneapplication, xonedatacollection, xonedataobject,
	    // xoneerror and xoneuserinterface), each compared case-insensitively. Each AddParam gives
	    // a parameter name, a type code, and a flag that is true for trailing parameters a call
	    // may leave out, such as GetMessage's Default. Unknown members return null.
	    XoneVBSTypeInfoHolder ti = null;
	    
	    String strMemberLC = strMember.toLowerCase(Locale.US);
	    
	    // The application members here match the names Invoke dispatches.
	    if (strObject.equalsIgnoreCase("xoneapplication"))
	    {
	    	if (strMemberLC.equals("allowedenterprises"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AllowedEnterprises", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("allowedusers"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AllowedUsers", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("apppath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AppPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("connstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ConnString", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("consoleoutput"))
	        {
	            return new XoneVBSTypeInfoHolder("ConsoleOutput", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("currententerprise"))
	        {
	            return new XoneVBSTypeInfoHolder("CurrentEnterprise", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("createcollection"))
	        {
	            // CreateCollection takes a name and an XML node, the same pair
	            // WrapCreateCollection checks.
	            ti = new XoneVBSTypeInfoHolder("CreateCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Name", 1, false);
	            ti.AddParam("Node", 8, false);
	            
	            return ti;
	        }
	        else if (strMemberLC.equals("datemask"))
	        {
	            return new XoneVBSTypeInfoHolder("DateMask", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("decryptstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("DecryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Source", 1, false);
	            ti.AddParam("Flags", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("executesql"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteSQL", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CommandString", 1, false);
	            return ti;
	        }
	        
	        else if (strMemberLC.equals("encryptstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("EncryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Source", 1, false);
	            ti.AddParam("Flags", 3, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("error"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Error", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("failwithmessage"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FailWithMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Code", 3, false);
	            ti.AddParam("Message", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("filespath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FilesPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("sdcardpath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SDCardPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getcollection"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Name", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getcollectioncount"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetCollectionCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getmessage"))
	        {
	            // Default is optional, matching WrapGetMessage's one or two parameters.
	            ti = new XoneVBSTypeInfoHolder("GetMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Key", 1, false);
	            ti.AddParam("Default", 1, true);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("isreplicating"))
	        {
	            ti = new XoneVBSTypeInfoHolder("IsReplicating", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("loadmessagefile"))
	        {
	            ti = new XoneVBSTypeInfoHolder("LoadMessageFile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Language", 1, false);
	            ti.AddParam("Filename", 1, false);
	        }
	
	        if (strMemberLC.equals("loadincludefile"))
	        {
	            // Encoding is optional, as in WrapLoadIncludeFile, which also accepts two flags
	            // not declared here.
	            ti = new XoneVBSTypeInfoHolder("LoadIncludeFile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Filename", 1, false);
	            ti.AddParam("ScriptLanguage", 1, false);
	            ti.AddParam("Encoding", 1, true);
	        }
	
	        else if (strMemberLC.equals("objectprefix"))
	        {
	            return new XoneVBSTypeInfoHolder("ObjectPrefix", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("popvalue"))
	        {
	            return new XoneVBSTypeInfoHolder("PopValue", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("pushvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PushValue", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("pushvalueandexit"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PushValueAndExit", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("varianttostring"))
	        {
		        // Flags is optional, matching WrapVariantToString's one or two parameters.
		        ti = new XoneVBSTypeInfoHolder("VariantToString", RuntimeTypeInfoType.RTTI_FUNCTION);
		        ti.AddParam("Value", 255, false);
		        ti.AddParam("Flags", 3, true);
		        return ti;
	        }
	        else if (strMemberLC.equals("globalmacro"))
	        {
	        	ti = new XoneVBSTypeInfoHolder("GlobalMacro", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Macro", 255, false);
	            return ti;
	        }    
	
	        else if (strMemberLC.equals("writeconsolestring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("WriteConsoleString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("replicationid"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ReplicationID", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("saferound"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SafeRound", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Value", 5, false);
	            ti.AddParam("Digits", 2, false);
	        }
	
	        else if (strMemberLC.equals("selectivereplication"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SelectiveReplication", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("userinterface"))
	        {
	            ti = new XoneVBSTypeInfoHolder("UserInterface", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	    }

	    // XoneDataCollection
	    if (strObject.equalsIgnoreCase("xonedatacollection"))
	    {
	        // Collection members, each marked RTTI_PROPERTY or RTTI_FUNCTION.
	        if (strMemberLC.equals("accessstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("additem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AddItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Item", 8, false);
	            ti.AddParam("Index", 2, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("browsedeleteall"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseDeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("browsedeletewithnorules"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseDeleteWithNoRules", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("browselength"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseLength", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("clear"))
	        {
	            return new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("collpropertyvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CollPropertyValue", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("AttrName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("count"))
	        {
	            return new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("createclone"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CreateClone", RuntimeTypeInfoType.RTTI_FUNCTION);
	            return ti;
	        }
	        else if (strMemberLC.equals("createobject"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CreateObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NewObj", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("currentitem"))
	        {
	            return new XoneVBSTypeInfoHolder("CurrentItem", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("deleteall"))
	        {
	            return new XoneVBSTypeInfoHolder("DeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("deleteitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("DeleteItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("ObjectKey", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("executesqlstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteSqlString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sentence", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("developedaccessstring"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedAccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("developedfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("developedlinkfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedLinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("endbrowse"))
	        {
	            return new XoneVBSTypeInfoHolder("EndBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("filter"))
	        {
	            return new XoneVBSTypeInfoHolder("Filter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("findobject"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FindObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("SearchCriteria", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("full"))
	        {
	            return new XoneVBSTypeInfoHolder("Full", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("getproperties"))
	        {
	            return new XoneVBSTypeInfoHolder("GetProperties", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("generaterowid"))
	        {
	            return new XoneVBSTypeInfoHolder("GenerateRowId", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("group"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Group", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("groupcount"))
	        {
	            return new XoneVBSTypeInfoHolder("GroupCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("idfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("idoutcurrency"))
	        {
	            return new XoneVBSTypeInfoHolder("IDOutCurrency", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("isbrowsing"))
	        {
	            return new XoneVBSTypeInfoHolder("IsBrowsing", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("islocked"))
	        {
	            return new XoneVBSTypeInfoHolder("IsLocked", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("item"))
	        {
	            // Item takes a key and an optional value.
	            ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            ti.AddParam("Val", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("swapitems"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SwapItems", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("nPreviousIndex", 2, false);
	            ti.AddParam("nNextIndex", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("linkfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("LinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("loadall"))
	        {
	            return new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("lock"))
	        {
	            return new XoneVBSTypeInfoHolder("Lock", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("macro"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Macro", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Name", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("macrocount"))
	        {
	            return new XoneVBSTypeInfoHolder("MacroCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.compareTo("movefirst") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveFirst", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("movelast") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveLast", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("moveprevious") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MovePrevious", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("movenext") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveNext", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("multiplekey"))
	        {
	            return new XoneVBSTypeInfoHolder("MultipleKey", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("objectindex"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ObjectIndex", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Item", 8, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("name"))
	        {
	            return new XoneVBSTypeInfoHolder("Name", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownerapp"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownerobject"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerObject", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertycount"))
	        {
	            return new XoneVBSTypeInfoHolder("PropertyCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertyname"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyName", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertytitle"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertygroup"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("proptype"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropType", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propvisibility"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropVisibility", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("reload"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Reload", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Node", 8, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("removeitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("RemoveItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("saveall"))
	        {
	            return new XoneVBSTypeInfoHolder("SaveAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("sort"))
	        {
	            return new XoneVBSTypeInfoHolder("Sort", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("startbrowse"))
	        {
	            ti = new XoneVBSTypeInfoHolder("StartBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Count", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("stringkey"))
	        {
	            return new XoneVBSTypeInfoHolder("StringKey", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("unlock"))
	        {
	            return new XoneVBSTypeInfoHolder("Unlock", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("updateidfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("UpdateIdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("variables"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Item", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("varianttostring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("VariantToString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            ti.AddParam("Flags", 3, true);
	            return ti;
	        }
	        
	    }
	
	    // XoneDataObject
	    if (strObject.equalsIgnoreCase("xonedataobject"))
	    {
	        // Data object members.
	        if (strMemberLC.equals("clearallvariables"))
	        {
	            return new XoneVBSTypeInfoHolder("ClearAllVariables", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	
	        if (strMemberLC.equals("clone"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CopyId", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("contents"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Contents", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Name", 255, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("contentscount"))
	        {
	            return new XoneVBSTypeInfoHolder("ContentsCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("create"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Create", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Params", 7, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("deleteobject"))
	        {
	            return new XoneVBSTypeInfoHolder("DeleteObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("dirty"))
	        {
	            return new XoneVBSTypeInfoHolder("Dirty", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("executenode"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteNode", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NodeName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("fieldpropertyvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FieldPropertyValue", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("FieldName", 1, false);
	            ti.AddParam("AttrName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("idfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("invokemethod"))
	        {
	            ti = new XoneVBSTypeInfoHolder("InvokeMethod", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MethodName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("item"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("loadall"))
	        {
	            return new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("objectitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ObjectItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            ti.AddParam("SearchCollName", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("olditem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("OldItem", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("objectindex"))
	        {
	            return new XoneVBSTypeInfoHolder("ObjectIndex", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("ownerapp"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownercollection"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerCollection", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertygroup"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertytitle"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("refresh"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sentence", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("save"))
	        {
	            return new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("setownercoll"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SetOwnerColl", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NewColl", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("variables"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 255, false);
	            return ti;
	        }
	        
	        else if (strMemberLC.equals("bind"))
	        {
	        	// bind takes a property name, an event name and the function to call.
	        	ti = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
	        	ti.AddParam("propName", 1, false);
	        	ti.AddParam("eventName", 1, false);
	        	ti.AddParam("functionName", 255, false);
	        	return ti;
	        }
	    }
	
	    // XoneError
	    if (strObject.equalsIgnoreCase("xoneerror"))
	    {
	        // Error object members: Number, Description, FailedSQL and Clear.
	        if (strMemberLC.equals("number"))
	        {
	            return new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("description"))
	        {
	            return new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("failedsql"))
	        {
	            return new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("clear"))
	        {
	            return new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	    }

	    //XoneUserInterface
	    if (strObject.equalsIgnoreCase("xoneuserinterface"))
	    {
	        // User interface members.
	        if (strMemberLC.equals("msgbox"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("msgboxex"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("openmenu"))
	        {
	            ti = new XoneVBSTypeInfoHolder("OpenMenu", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CollName", 1, false);
	            ti.AddParam("Mask", 3, false);
	            ti.AddParam("Mode", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("showcollection"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CollName", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("getinputstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("msgboxwithsound"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            ti.AddParam("Sound", 1, false);
	            ti.AddParam("Vibrate", 1, false);
	            ti.AddParam("Repeat", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("playsoundandvibrate"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sound", 1, false);
	            ti.AddParam("Vibrate", 1, false);
	            ti.AddParam("Repeat", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("stopplaysoundandvibrate"))
	        {
	            return new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("startgps"))
	        {
	            return new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("stopgps"))
	        {
	            return new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("signdataobject"))
	        {
	            return new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("openfile"))
	        {
	            ti = new XoneVBSTypeInfoHolder("openfile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("path", 1, false);
	            return ti;
	        } 
	        else if (strMemberLC.equals("openurl"))
	        {
	            ti = new XoneVBSTypeInfoHolder("openurl", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("path", 1, false);
	            return ti;
	        } 
	        
	        else if (strMemberLC.equals("ensurevisible"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ensurevisible", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("target", 1, false);
	            ti.AddParam("targettype", 1, false);
	            return ti;
	        }
	        //BarcodeType optional
	        else if (strMemberLC.equals("startscanner"))
		    {
		        // The barcode type is optional for startscanner.
		        ti = new XoneVBSTypeInfoHolder("startscanner", RuntimeTypeInfoType.RTTI_FUNCTION);
		        ti.AddParam("scanertype", 1, false);
		        ti.AddParam("barcodetype", 1, true);
		       
		        return ti;
		    }
	    }

	    return ti;
	}


	/**
	 * Resolves reserved names in this order: runtime functions of XoneVBSRuntimeFunction (created
	 * on first use), then objects the factory provides, then timer, now, date and time, compared
	 * case-insensitively. Returns null for anything else.
	 */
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
        // timer holds the seconds elapsed since midnight, from CalculateTimer.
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
           
            // date is today at midnight, time keeps today's clock with day, month and year set to
            // 0, and now is the full current moment.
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

	/**
	 * Seconds since local midnight, truncated to whole seconds and returned as a double: at
	 * 01:02:03.750 the result is 3723.0.
	 */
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
        return Long.valueOf(diffMilliseconds / 1000).doubleValue();
	}

	/**
	 * Returns the same map for the same key on every call, creating an empty one on the first
	 * request; callers fill it.
	 */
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

	/**
	 * Walks a three-level cache (collection, section, property), creating missing levels, and
	 * returns the innermost map for the caller to read and fill. Each level is locked only while
	 * it is read or extended. An empty collection or property name throws NullPointerException.
	 */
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

	/**
	 * Empties every section of one collection, or creates an empty entry for it; does nothing
	 * while caching is off.
	 */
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

	/**
	 * Clears all collection caches and the undefined-value sets, but only while caching is on.
	 */
	public void ClearCollPropValueCaches() {
		if (this.m_bCacheAttrValues == true) {
			this.m_lstCollPropValueCaches.clear();
			this.m_lstCollPropUndefinedValues.clear();
		}
	}

	/**
	 * Empties the values of one property, creating the path if it is missing; unlike the other
	 * clear methods, this runs whether caching is on or off.
	 */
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

	/**
	 * Returns the set of undefined values for a node, creating an empty set on first request; null
	 * while caching is off or after TerminateApp.
	 */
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

	/**
	 * Sets the code and text on this thread's error and clears its failed SQL.
	 */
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

	/**
	 * True only for an existing regular file; directories give false.
	 */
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
	
	/**
	 * Returns the value set by setAppLic, 1 by default.
	 */
	public String GetApplicationId() {
		return m_strAppLc;
	}
	
	/**
	 * This instance serves as the debugger only while the debug thread exists.
	 */
	public IDebugger getDebugger() {
		return (m_thrDebug == null) ? null:this;
	}
	
    /**
     * Creates the breakpoint list for a module on first use; module names match exactly.
     */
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
    
    /**
     * Marks a break on the calling thread's own debug context and sets its state to 1; isBreak
     * decides whether the break propagates.
     */
    public void Break(boolean isBreak) {
        CXoneDebugContext context = this.getDebugContext();
        context.setBreakRequested(true);
        context.setBreakPending(true);
        context.setPropagateBreak(isBreak);
        context.setState(1);
    }
    
    /**
     * While a debug context is current, only the thread that owns it can hit breakpoints, and
     * other threads get false. Without a current context, every thread checks its module's list.
     */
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
    
    /**
     * Called after each instruction, and acts only for the thread that owns the active current
     * debug context. A pending break-on-next becomes a pending break for the next instruction, the
     * instruction is marked completed for the waiting step commands, and the state returns to 0.
     */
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
    
   
    /**
     * Non-VbsBlock values are ignored and null clears the block; only the thread that owns the
     * current context can set it.
     */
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
    
    /**
     * Marks the active context as stopped at an instruction, which WaitForBreak and the step
     * commands wait for. The state becomes 1 when a break is pending and 0 otherwise.
     */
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
 
    /**
     * Flags a scope change. The step commands stop waiting, and GetCurrentCodeLine reports -1
     * until GetCurrentCode is read again.
     */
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
    
    /**
     * Other threads always read false; only the current debug context reports its pending break.
     */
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
    
    /**
     * Handles one debugger command and returns the response bytes, or null. Codes: 0 break, 1 wait
     * for break, 2 step over, 3 step into, 5 run, 6 code line, 7 code, 8 state, 9 locals, 10
     * module name, 11 module list, 12 module code, 13 add breakpoint, 14 evaluate, 15 remove
     * breakpoint, 16 thread list, 17 activate thread, 18 active thread. Codes without a case
     * return null.
     */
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

        // After every command all contexts stop waiting, which releases threads blocked in
        // SyncExecution.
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
    
    /**
     * Switches the debugger to the context whose name matches the payload text. The active name is
     * cleared first, so a failed lookup leaves none selected. Responds with a 4-byte 1 when found
     * and 0 otherwise, or null on error.
     */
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
            return NumberUtils.RenderAsUint32(foundVal);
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
                return fileData.toByteArray();
            }
		} catch (Exception e) {
		}
        
        return null;
    }
    
    /**
     * The response is a 4-byte count followed by each active thread name, each terminated by a
     * zero byte; two threads give count 2 and two names.
     */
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
	
			return fileData.toByteArray();
        
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Evaluates a watch expression by compiling it as the assignment xpr_debug_result=<expression>
     * in a module named ###evaluate###, then running it in the scripting context of the first
     * active debug context. Returns the value text, Empty for null, Unknown when the compiled
     * result is not a watch evaluation, or the error text on failure.
     */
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

                // The evaluation borrows the debugged thread's scripting context on this thread
                // and drops it afterwards.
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
    
    /**
     * Starts at most one debugger thread; a second call while one runs does nothing.
     */
    public void StartDebugging()
    {
        if (this.m_thrDebug != null)
        {
            return;
        }

        this.m_thrDebug = new RunDebugThread(this);
        this.m_thrDebug.start();
    }
    
    /**
     * Every debug context is told to stop, the server socket is closed to unblock a waiting
     * accept, and the thread is interrupted and forgotten.
     */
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
    
    /**
     * For each active context in turn, waits in 100 ms steps until the next debugger command
     * clears the wait or debugging stops; the calling thread blocks meanwhile. Always returns
     * true.
     */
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


    private byte[] ProcessAddOrRemoveBreakpoint(byte[] byData, boolean bRemove)
    {
        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Enter.");
        ByteArrayInputStream bais = new ByteArrayInputStream(byData);
        LittleEndianDataInputStream ledis = new LittleEndianDataInputStream(bais);
        int nLine = 0;
        try {
            nLine = ledis.readInt();

            ledis.close();
            bais.close();
        }
        catch (IOException e) {
            Utils.DebugLog("XOneDebug.log", "ProcessAddBreakpoint Error=" + e.getMessage());
            return null;
        }

        String sModule = StringUtils.ReadFromBytes(byData, 4, -1);
        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Module=" + sModule + " Line=" + String.valueOf(nLine));

        if (bRemove)
            RemoveBreakpoint(sModule, nLine);
        else
            AddBreakpoint(sModule, nLine);

        Utils.DebugLog("XOneDebug.log", "ProcessAddOrRemoveBreakpoint Out.");
        return null;
    }

    private void RemoveBreakpoint(String sModule, int nLine)
    {
        XoneVbsModuleBreakpointList moduleList = GetBreakpointList(sModule);

        if (moduleList == null) {
            moduleList = GetBreakpointList(sModule);
            if (moduleList == null)
                return;
        }

        moduleList.RemoveBreakpoint(nLine);
    }


    /**
     * Returns the module's source lines, each followed by a zero byte; null when the module is
     * unknown or not ready.
     */
    private byte[] GetModuleCode(byte[] byData)
    {
        String sModuleName = StringUtils.ReadFromBytes(byData);

        VbsScript theModule = GetModule(sModuleName);
        if (theModule == null)
            return null;

        if (theModule.IsReady() == false)
            return null;

        int nLines = theModule.getOwner().getLineLoader().getLineCount();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        for (int i=0; i < nLines; i++)
        {
            String sLine = theModule.getOwner().GetLine(i);
            try {
                StringUtils.CopyAsBytes(sLine, baos);
                baos.write(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] byModule = baos.toByteArray();

        Utils.closeSafely(baos);

        return byModule;
    }

    /**
     * Only modules in the vbscript include table can be found, by exact name.
     */
    private VbsScript GetModule(String sModuleName)
    {
        if (m_lstIncludeFiles.containsKey("vbscript") == false)
            return null;

        Hashtable<String, VbsScript> vbsModules = m_lstIncludeFiles.get("vbscript");
        if (vbsModules == null)
            return null;

        if (vbsModules.containsKey(sModuleName) == true)
            return vbsModules.get(sModuleName);

        return null;
    }

    /**
     * Names of all vbscript include modules, each followed by a zero byte, with no leading count.
     */
    private byte[] GetModuleList()
    {
        if (m_lstIncludeFiles.containsKey("vbscript") == false)
            return null;

        Hashtable<String, VbsScript> vbsModules = m_lstIncludeFiles.get("vbscript");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Enumeration<String> keys = vbsModules.keys();
        while (keys.hasMoreElements()) {
            String sModule = keys.nextElement();
            try {
                StringUtils.CopyAsBytes(sModule, baos);
            } catch (IOException e) {
                e.printStackTrace();
            }
            baos.write(0);
        }

        byte[] byModules = baos.toByteArray();

        Utils.closeSafely(baos);

        return byModules;
    }


    /**
     * For JavaScript, reports the URL of the innermost stack frame. For VBScript, the name comes
     * from the scope's current script or else the context's own script, and only while the debug
     * context has no module name set; otherwise the result is null.
     */
    private byte[] GetCurrentModuleName() {
        if (m_currentContext == null) return null;

        XoneScriptingContext context = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive()) {
                // Javascript: the module is the URL of the last stack frame
                if (m_currentDbgContext.getContextLanguageType() == 2){
                    Dim dbg =  XOneJavascript.getDebugImpl();
                    if (dbg == null)
                        return null;
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame == null)
                        return null;
                    return frame.getUrl().getBytes();
                }
                if (TextUtils.isEmpty(m_currentDbgContext.getCurrentModuleName()))
                    context = m_currentDbgContext.getContext();
            }
        }
        if (context == null) return null;

        VbsScript theScript = null;
        if (context.getCurrentScope().getCurrentScript() != null)
            theScript = (VbsScript) context.getCurrentScope().getCurrentScript();
        else
            theScript = context.getCurrentScript();

        if (theScript == null) return null;

        if (theScript.IsReady() == false)
            return null;

        String sModuleName = theScript.getModuleName();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;
        try {
            StringUtils.CopyAsBytes(sModuleName, baos);
            result = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }



    /**
     * Lists the local variables of the current debug context. JavaScript variables come from the
     * innermost frame's scope. VBScript ones are written as name, zero byte, value text, zero
     * byte, with Empty for null or unreadable values. Null when no context is active.
     */
    private byte[] GetLocalVariables() {
        if (m_currentContext == null) return null;

        Utils.DebugLog("XOneAndroidFramework", " +++ GetLocalVariables Enter.");

        CXoneDebugContext dbgContext = null;
        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Si es JS optener vars de ahi
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg = XOneJavascript.getDebugImpl();
                if (dbg != null){
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame != null)
                        VariablesProxy.getLocalVariables(baos, XOneJavascript.getDebugImpl(), XOneJavascript.getDebugImpl().currentContextData().getLastFrame().scope(), 0);
                }
            }
            else
            {
                List<String> lstVars = dbgContext.getContext().getCurrentScope().getLocalVariables();
                if (lstVars != null) {
                    for (int i = 0; i < lstVars.size(); i++) {
                        String sVar = lstVars.get(i);
                        IReadable pItem = (IReadable) dbgContext.getContext().getCurrentScope().GetNamedItem(sVar, ItemPurpose.ITEM_PURPOSE_EVAL);
                        Object data = null;
                        try {
                            data = pItem.getValue();
                        } catch (Exception ex) {
                        }
                        String sData = (data == null) ? "Empty" : data.toString();
                        try {
                            StringUtils.CopyAsBytes(sVar, baos);
                            baos.write(0);
                            StringUtils.CopyAsBytes(sData, baos);
                            baos.write(0);
                        } catch (IOException e) {
                        }
                    }
                }
            }


            // return the values


            byte result[] = baos.toByteArray();

            Utils.closeSafely(baos);
            Utils.DebugLog("XOneAndroidFramework", " +++ GetLocalVariables Out.");
            return result;
        }

        return null;
    }

    /**
     * Returns the active context's state as 4 bytes, or -1 when none is active, and releases one
     * permit of m_smState on every call.
     */
    private byte[] GetDebugState() {
        int nState = -1;
        byte[] byResponse = {0,0,0,0};

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            synchronized (m_dbgLocker)
            {
                if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                    nState = m_currentDbgContext.getState();
            }
            m_smState.release();

            baos.write(NumberUtils.RenderAsUint32(nState));
            byResponse = baos.toByteArray();
            baos.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return byResponse;
    }

    /**
     * For JavaScript, tells the debugger to continue (return value 3) and sets state 0. For
     * VBScript, every active context stopped at an instruction has all its break flags cleared, so
     * it runs freely.
     */
    private byte[] FreeRun() {

        if (m_currentDbgContext != null
                && m_currentDbgContext.isActive()
                && m_currentDbgContext.getContextLanguageType() == 2) {
            Dim dbg = XOneJavascript.getDebugImpl();
            if (dbg != null)
                dbg.setReturnValue(3);
            getDebugContext().setState(0);
            return null;
        }

        for (int i = 0; i < m_lstDebugContexts.size(); i++) {
            CXoneDebugContext dbgContext = m_lstDebugContexts.get(i);
            if (dbgContext.isActive() == false)
                continue;
            if (!dbgContext.getInstructionReady())
                continue;
            dbgContext.setPropagateBreak(false);
            dbgContext.setBreakOnNextInstruction(false);
            dbgContext.setInstructionCompleted(false);
            dbgContext.setBreakPending(false);
            dbgContext.setBreakRequested(false);
        }
        return null;
    }

    /**
     * VBScript step over: breaks on the next instruction without propagating into calls, then
     * waits in 10 ms steps until that instruction completes or the scope changes, and returns the
     * new code line. For JavaScript it only passes return value 0 to the debugger.
     */
    private byte[] StepOver() {
        CXoneDebugContext dbgContext = null;
        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null)
                    dbg.setReturnValue(0);
                return null;
            }
            if (m_currentDbgContext.getInstructionReady() == false)
                return null;

            m_currentDbgContext.setBreakOnNextInstruction(true);
            m_currentDbgContext.setInstructionCompleted(false);
            m_currentDbgContext.setPropagateBreak(false);
            m_currentDbgContext.setBreakPending(false);

            while (m_currentDbgContext.getInstructionCompleted() == false && m_currentDbgContext.getCodeChanged() == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        return  GetCurrentCodeLine();
    }

    /**
     * Same as StepOver but with propagation on, so the break follows into called code; JavaScript
     * gets return value 1.
     */
    private byte[] StepInto() {
        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (dbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null)
                    dbg.setReturnValue(1);
                return null;
            }
            if (dbgContext.getInstructionReady() == false)
                return null;

            dbgContext.setBreakOnNextInstruction(true);
            dbgContext.setInstructionCompleted(false);
            dbgContext.setPropagateBreak(true);
            dbgContext.setBreakPending(false);

            while (dbgContext.getInstructionCompleted() == false && dbgContext.getCodeChanged() == false) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return GetCurrentCodeLine();
    }

    /**
     * Returns the current line as a 4-byte little-endian int. For JavaScript this is the innermost
     * frame's line. For VBScript it is the debug context's line when positive, else the scripting
     * context's, and -1 when the code changed since it was last read. Without a current context
     * the response is four zero bytes.
     */
    private byte[] GetCurrentCodeLine() {
        int nLine = -1;
        byte[] byLine = {0,0,0,0};

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext == null)
                return byLine;

            // Si es JS optengo el nro de linea del debugger
            if (m_currentDbgContext.getContextLanguageType() == 2){
                Dim dbg =  XOneJavascript.getDebugImpl();
                if (dbg != null){
                    StackFrame frame = dbg.currentContextData().getLastFrame();
                    if (frame != null)
                        nLine = frame.getLineNumber();
                }
            }
            else {

                nLine = m_currentDbgContext.getCurrentCodeLine();
                if ( nLine > 0)
                    nLine = m_currentDbgContext.getCurrentCodeLine();
                else
                    nLine = m_currentDbgContext.getContext().getCurrentCodeLine();
                if (nLine > 0)
                    if ( m_currentDbgContext.getCodeChanged())
                    nLine = -1;
            }

            LittleEndianDataOutputStream ledos = new LittleEndianDataOutputStream();
            try {
                ledos.writeInt(nLine);
                byLine = ledos.toByteArray();
                ledos.close();
            } catch (IOException e) {

            }

            return byLine;
        }
    }

    /**
     * Sends the running script's lines, each followed by a zero byte, and resets the code-changed
     * flag so later line queries report real lines again.
     */
    private byte[] GetCurrentCode() {
        VbsScript theScript = null;

        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker) {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            if (m_currentDbgContext.getContext().getCurrentScope().getCurrentScript() != null)
                theScript = (VbsScript) m_currentDbgContext.getContext().getCurrentScope().getCurrentScript();
            else
                theScript = m_currentDbgContext.getContext().getCurrentScript();

            if (theScript == null) return null;

            if (theScript.IsReady() == false)
                return null;

            int nLines = theScript.getOwner().getLineLoader().getLineCount();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            for (int i = 0; i < nLines; i++) {
                String sLine = theScript.getOwner().GetLine(i);
                try {
                    StringUtils.CopyAsBytes(sLine, baos);
                    baos.write(0);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            byte[] result = baos.toByteArray();
            Utils.closeSafely(baos);
            m_currentDbgContext.setCodeChanged(false);
            return result;
        }
        return null;
    }

    /**
     * Waits until the current context stops at an instruction, polling every 100 ms for at most
     * 30000 ms (300 polls). Answers 1 if it stopped and 0 on timeout, as 4 bytes.
     */
    private byte[] WaitForBreak()
    {
        byte[] byResponse = {0,0,0,0};

        CXoneDebugContext dbgContext = null;

        synchronized (m_dbgLocker)
        {
            if (m_currentDbgContext != null && m_currentDbgContext.isActive())
                dbgContext = m_currentDbgContext;
        }

        if (dbgContext != null) {
            // Wait up to 30 seconds for the debuggee to stop on an instruction
            int timeout = 30000;
            while (!m_currentDbgContext.getInstructionReady()) {
                try {
                    Thread.sleep(100);
                    timeout -= 100;
                    if (timeout > 0)
                        continue;
                } catch (InterruptedException e) {
                }
                break;
            }

            int nBreakreached = 0;
            if (m_currentDbgContext.getInstructionReady())
                nBreakreached = 1;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                baos.write(NumberUtils.RenderAsUint32(nBreakreached));
                byResponse = baos.toByteArray();
                baos.close();
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        return byResponse;
    }

    /**
     * Requests a break both on the debugger thread's own context and through the global flags,
     * which the next script thread calling getDebugContext receives; the JavaScript debugger is
     * told to break too.
     */
    private byte[] BreakOnNextInstruction()
    {
        Break(true);
        m_bBreakRequested = true;
        m_bBreakPending = true;
        m_bPropagateBreak = true;
        Dim dbg =  XOneJavascript.getDebugImpl();
        if (dbg != null)
            dbg.setBreak();
        return null;
    }

    /**
     * Binds the debug server socket on all interfaces at m_nDebugPort, 7797 by default. On failure
     * the socket stays null and m_thrDebug is cleared, so isDebugging turns false.
     */
    private void createDebugSocket() {
        try {
            if (m_debugSocket == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    TrafficStats.getAndSetThreadStatsTag(1002);
                m_debugSocket = new ServerSocket();
                InetSocketAddress sockAddr = new InetSocketAddress(m_nDebugPort);
                m_debugSocket.bind(sockAddr);
            }
        } catch (IOException ex) {
            m_debugSocket = null;
            ex.printStackTrace();
            m_thrDebug = null;
        }
    }

    @Override
    public void DebuggingThread() {
        Utils.DebugLog("XOneDebug.log", "DebuggingThread Enter.");
        createDebugSocket();
        CXoneDebugContext dbgContext = getDebugContext();

        while (!dbgContext.getStopDebugging()) {
            Socket connectionSocket = null;
            try {
                if (m_debugSocket == null)
                    createDebugSocket();
                if (m_debugSocket == null) {
                    Utils.DebugLog("XOneDebug.log", "DebuggingThread Stopped.");
                    return;
                }
                connectionSocket = m_debugSocket.accept(); // blocking
                connectionSocket.setSoTimeout(300000);
            } catch (IOException e) {
            }

            if (dbgContext.getStopDebugging())
                break;
            if (connectionSocket == null)
                continue;
            // processstage records how far a request got, for the error log.
            int processstage = 0;
            while (!dbgContext.getStopDebugging()) {
                byte[] byResponse = null;
                try {
                    processstage = 1;
                    LittleEndianDataInputStream dis = new LittleEndianDataInputStream(connectionSocket.getInputStream());
                    int nCommand = dis.readInt();
                    int nSize = dis.readInt();
                    processstage = 2;

                    byte[] byData = null;
                    if (nSize > 0) {
                        byData = new byte[nSize];
                        dis.read(byData, 0, nSize);
                    }
                    dis.close();

                    processstage = 3;
                    byResponse = ProcessDebuggingCommand(nCommand, byData);
                    processstage = 4;
                    if (dbgContext.getStopDebugging())
                        break;

                    int nResponseSize = byResponse != null ? byResponse.length : 0;
                    processstage = 5;
                    LittleEndianDataOutputStream los = new LittleEndianDataOutputStream();
                    los.writeInt(nResponseSize);
                    processstage = 6;
                    if (byResponse != null)
                        los.write(byResponse);
                    processstage = 7;
                    if (dbgContext.getStopDebugging())
                        break;
                    byData = los.toByteArray();
                    los.close();
                    OutputStream outToClient = connectionSocket.getOutputStream();
                    outToClient.write(byData);
                    outToClient.flush();
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                    }
                    Thread.yield();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Utils.DebugLog("XOneDebug.log", "DebuggingThread Error=" + Utils.getThrowableMessage(ex) +": " + StringUtils.SafeToString(Integer.valueOf(processstage)));
                    break;
                }
            }
            Utils.closeSocketSafely(connectionSocket);
            if (dbgContext.getStopDebugging())
                break;
        }
        Utils.closeServerSocketSafely(m_debugSocket);
        m_debugSocket = null;
        dbgContext.setStopDebugging(false);
        m_thrDebug = null;
    }

    public boolean isDebugging() {
        return m_thrDebug != null;
    }


	
	public String GenerateFunctionName(XmlNode oNode) {
		
		//Construimos el nombre del nodo de la funcion
		StringBuilder strBuilder = new StringBuilder();
		IXmlNodeList xmlNodeList = oNode.getParentNode().SelectNodes(oNode.getName());
		
		// With three sibling action nodes, the second one, named run, becomes action.01.run.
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
		
		// The direct parent is always added before the coll test, so the node must sit at least
		// two levels below a coll element.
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
	
	@Override
	public String GetMessage(String message, String helpContext) {
		return m_messages.GetMessage(message, helpContext);
	}
	
	@Override
	public Context currentContext() {
		return m_context;
	}
	
	/**
	 * Searches a list from last to first, so later stylesheets win. A rule counts only when it
	 * defines the requested attribute. Otherwise its extends value is followed through the public
	 * overload, which reapplies the exclusions and visual conditions.
	 */
	protected XoneCssRule FindStylesheetByClassName(String strStylesheetClass, String strFileName, List<XoneCssParser> lstCssList) {
		XoneCssRule oCssRule;
		int nCount;
		XoneCssParser oCssParser;
		
		if (lstCssList == null)
			return null;

		nCount = lstCssList.size();
		
		while (nCount > 0) {
			
			nCount--;
			oCssParser = lstCssList.get(nCount);
			oCssRule = oCssParser.getRuleBySelector(strStylesheetClass);
			
			if (oCssRule != null) {
				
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
	
	@Override
	public XoneCssRule FindStylesheetByClassName(String strClassName, String strFileName) {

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
	
	@Override
	public HashMap<String, Object> getCryptoData() {
		return m_keyRepository;
	}
	
	@Override
	public XoneCssRule FindStylesheetByFileAndClassName(String strFileName, String strClassName) {
		
		ArrayList<XoneCssParser> lstCssParsers =  new ArrayList<XoneCssParser>();
		
		for (XoneCssParser oCssParser: m_lstCssList) {
			
			if (strFileName.compareTo(oCssParser.getName()) == 0)
				lstCssParsers.add(oCssParser);
			
		}
		
		return FindStylesheetByClassName(strClassName, lstCssParsers);
	}
	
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
	
	public boolean hasStylesheets() {
		return m_bHasStylesheets;
	}
	
	/**
	 * Number of values currently on the parameter stack.
	 */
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

	@Override
	public boolean isDebugMode() {
		
		return m_bDebug;
		
	}
	
	@Override
	public boolean isSqlProfilerMode() {
		return m_bSqlProfilerMode;
	}
		
	/**
	 * Keeps each collection at most once.
	 */
	public void AddOpenColl(XoneDataCollection oXoneDataColl){
		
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
	 * Turning caching off also empties the existing caches; turning it on starts from whatever
	 * they hold.
	 */
	public void CacheAttrValues(boolean bDoCache) {
		
		m_bCacheAttrValues = bDoCache;
				
		if (!bDoCache) {
			m_lstCollPropValueCaches.clear();
			m_lstCollPropUndefinedValues.clear();
		}
	}

	@Override
	public boolean isbusy() {
		return _isbusy;
	}

	@Override
	public void setisbusy(boolean _isbusy) {
		this._isbusy = _isbusy;
	}
	
	@Override
	public boolean isReplicaDebugMode() {
		return bIsReplicaDebugMode;
	}
	
	@Override
	public void setReplicaDebugMode(boolean bValue) {
		bIsReplicaDebugMode = bValue;
	}
	
	@Override
	public boolean isImageValuePriorized() {
		return bIsImageValuePriorized;
	}

	@Override
	public void setImageValuePriorized(boolean bValue) {
		bIsImageValuePriorized = bValue;
	}
	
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
	 * Returns the evaluated attributes of a collection merged with those of its parent chain. The
	 * parents' entries are added into this collection's stored set, so they remain there
	 * afterwards. Null when none were registered anywhere in the chain.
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

		lstEvaluatedAttributes.addAll(lstParentEvaluatedAttributes);
		return lstEvaluatedAttributes;
	}
	
	/**
	 * Registers an attribute id under a collection or collection-property block name, creating the
	 * table and the set on first use; the set ignores duplicates.
	 */
	public void addEvaluatedAttributesList(String strBlocName, String strAttrId){
		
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
		return (m_xmlAppNode != null) ? m_xmlAppNode.getAttrValue(strPropertyName) : "";		
	}
	
	public Integer GetCollectionCount(){
		return m_lstCollections.size();
	}
			
	private HashMap<String, Object> getXOneScriptObjects(){
		return getXOneScriptObjects(null);
	}
	
	/**
	 * Builds the objects exposed to JavaScript: appData, ui and user when present, err, then self,
	 * selfDataColl and the context parameters. Parameters are put last and so replace a built-in
	 * of the same name. List values become arrays.
	 */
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

			Hashtable<String, Object> lstParams = oScriptContext.GetParams();
			
			if(lstParams != null){
				
				for (Enumeration<String> keys = lstParams.keys(); keys.hasMoreElements();) {
					
					String strKey = keys.nextElement();
					Object oValue = lstParams.get(strKey);
					
					//Convertimos las listas en arrays
					if(oValue instanceof List){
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
		
		if(m_context == null){
			return null;
		}
		
		return (IXoneAndroidApp)m_context.getApplicationContext();
	}
	
	@Override
	public String toString() {
		// Gives, for example, App.AppData.@1b6d3586, since getName always returns AppData.
		return "App." + getName() + ".@" + Integer.toHexString(hashCode());
	}
	
	@ScriptAllowed
	public Object failWithMessage(int nSeverity, String strMessage){
		
		FailWithMessage(nSeverity, strMessage);
		
		throw new XoneFailWithMessageException(nSeverity, strMessage);
	}
	
	@ScriptAllowed
	public String getConnString() {
		return GetConnection().getConnString();
	}
	
	/**
	 * Needs a main connection and sets its connection string directly.
	 */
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
	
	/**
	 * MID of the main connection.
	 */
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
	
	/**
	 * Needs two parameters, a non-empty name and a value, both converted to text.
	 */
	@ScriptAllowed
	public Object setGlobalMacro(Object ...params) {
				
		Utils.CheckNullParameters("SetGlobalMacro", params);
		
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
		
		// Converts a copy of the macros into a JavaScript object.
		return TypeConverter.toJavascript(GetAllGlobalMacros());
		
	}
	
	/**
	 * Script form of PopValue; returns null for an empty stack.
	 */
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
	public Object writeConsoleString(Scriptable err) {
		
		if(err == null){
			return null;
		}
		
		// A Java exception thrown inside script arrives wrapped. It is unwrapped so the console
		// shows the underlying exception. (NativeError is not public in Rhino: its "rhinoException"
		// property carries the same exception.)
		Object oProvider = ScriptableObject.getProperty(err, "rhinoException");
		if (oProvider instanceof Wrapper)
			oProvider = ((Wrapper) oProvider).unwrap();
		Throwable oThrow = oProvider instanceof Throwable ? (Throwable) oProvider : null;
		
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
	
	/**
	 * Null when no object factory exists, for example after TerminateApp.
	 */
	@ScriptAllowed	
	public Object createObject(String strObjectName) {
		
		IXoneObjectFactory oFactory = getObjectFactory();
		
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
		
		if(lstNotificationFuncs.size() == 0){
			throw new Exception("RegisterPush()" + ": Error, onPushRegistered not set");
		}
		
		// The current self object is captured now and passed to both listeners.
		XoneDataObject oXObject = getSelfObject();
		
		// Get token
		Task<String> oTokenResult = FirebaseMessaging.getInstance().getToken();
		
		PushOnSuccessListener oOnSuccessListener = new PushOnSuccessListener(this, oXObject, lstNotificationFuncs);
		PushOnFailureListener oOnFailureListener = new PushOnFailureListener(this, oXObject, lstFailNotificationFunc);
		
		// From Honeycomb on, the listeners run one after another on AsyncTask's serial executor.
		// Earlier versions use the main thread, the Tasks default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			oTokenResult.addOnSuccessListener(AsyncTask.SERIAL_EXECUTOR, oOnSuccessListener);
			oTokenResult.addOnFailureListener(AsyncTask.SERIAL_EXECUTOR, oOnFailureListener);
		}
		else {
			oTokenResult.addOnSuccessListener(oOnSuccessListener);
			oTokenResult.addOnFailureListener(oOnFailureListener);
		}
		
	}

	
    @Override
    public void setIsEncrypt(final boolean isEncrypt) {
        mIsEncryptFiles = isEncrypt;
    }

    @Override
    public boolean isEncryptFiles() {
        return mIsEncryptFiles;
    }

    @Override
    public void updateSourceText(final SourceInfo sourceInfo) {
        final String sModuleName = sourceInfo.url();

		if (!TextUtils.isEmpty(sModuleName)) {
			getDebugContext().setCurrentModuleName(sModuleName);
		}
	}

	@Override
	public void enterInterrupt(StackFrame frame, String threadTitle, String alertMessage) {
        final String sModuleName = frame.getFunctionName();
		
		if (!TextUtils.isEmpty(sModuleName)) {
			getDebugContext().setCurrentModuleName(sModuleName);
		}
		
		getDebugContext().setCurrentCodeLine(frame.getLineNumber());
		getDebugContext().setState(1);
	}

	@Override
	public void dispatchNextGuiEvent() {
		getDebugContext().setState(0);
	}

	@Override
	public String getDefaultScriptLanguage() {
		return m_strDefaultLanguage;
	}
	
	/**
	 * Next value of the shared counter; right after a fresh instance, the first call returns
	 * 268435457.
	 */
	static public int getObjectId() {
		return _objectID.addAndGet(1);
	}
	
	@ScriptAllowed()
	public String getAllowedEnterprises()
	{
		return getEntIdColl();
	}
	
	@ScriptAllowed()
	public String getAllowedUsers()
	{
		return getUserIdColl();
	}
	
    @ScriptAllowed()
    public void login(final Object... args) throws Exception
    {
    	IXoneAndroidApp app = this.getAndroidApp();
    	
    	if (app == null) {
    		throw new NullPointerException("Error, app == null");
    	}
    	
        Utils.CheckNullParameters("Login", args);
        Utils.CheckIncorrectParamCount("Login", args, 1);

        final NativeObject objLoginParams = (NativeObject)args[0];
        
        String sUserName = RhinoUtils.SafeGetString(objLoginParams, "userName", null);
        String sPassword = RhinoUtils.SafeGetString(objLoginParams, "password", null);
        boolean isGoogleSignOn = RhinoUtils.SafeGetBoolean(objLoginParams, "isGoogleSignOn", false);

        String sEntryPoint = RhinoUtils.SafeGetString(objLoginParams, "entryPoint", getEntryPointCollection(GetCurrentVisualConditions()));

        Function fnSuccess = RhinoUtils.SafeGetFunction(objLoginParams, "onLoginSuccessful", null);
        Function fnFail = RhinoUtils.SafeGetFunction(objLoginParams, "onLoginFailed", null);
        Function fnCallResults = RhinoUtils.SafeGetFunction(objLoginParams, "onLoginCallResults", null);
        

        // Validate parameters
        if (!isGoogleSignOn) {
	        if (sUserName == null)
	            throw new IllegalArgumentException("Login" + "(): Null user name parameter");
	        
	        if (sPassword == null)
	            throw new IllegalArgumentException("Login" + "(): Null password parameter");
        }
        
        if (TextUtils.isEmpty(sEntryPoint)) {
            throw new IllegalArgumentException("Login" + "(): Empty entry point parameter");
        }
        
        // Make sure the entry point collection exists
        if (GetCollection(sEntryPoint) == null)
        	throw new IllegalArgumentException("Login(): Entry point collection " + sEntryPoint + " not found");
        
        // The entry point override is set before the credentials are checked, so it stays even
        // when the login fails.
        setOverridenEntryPoint(sEntryPoint);
        
        // Check current situation
        if (getUser() != null) {
        	Utils.DebugLog("XOneAndroidFramework", "Login" + "(): User is already logged in");
        }

        XoneDataObject user = null;
        Exception except1 = null;

        // Google sign in requested, take the user name from the signed in account
        if (isGoogleSignOn) {
	        // Google sign-in needs a visible edit view. get blocks until the account is known, and
	        // its e-mail becomes the user name.
	        IStartActivityForResult currentEditView =
	        		(IStartActivityForResult)app.getLastEditView();
	        
	        if (currentEditView == null) {
	        	throw new IllegalStateException("Login(): No edit view is visible, cannot perform Google Sign In");
	        }
	        
	        GoogleSignInTask task = new GoogleSignInTask(currentEditView);
	        
	        sUserName = task.get().getEmail();
	        
	        // With onLoginCallResults, the sign-in task is handed to that callback and no logon is
	        // attempted.
	        if (fnCallResults != null) {
                final HashMap<String, Object> hashParams = getXOneScriptObjects();
                XOneJavascript.run(m_context, fnCallResults, hashParams, task);
	        	return;
	        }
        }
        
        try	{   	 
        	// Logon errors are kept rather than thrown, so their message can reach onLoginFailed.
        	// A plain credential mismatch raises no exception and reports Login failed.
        	user = LogonUser(sUserName, sPassword, "");
        } catch (Exception ex){
        	except1 = ex;
        }
      
        final HashMap<String, Object> hashParams = getXOneScriptObjects();

        if (user != null) {
        	// Save current information about last user
            Utils.setLastAppExecutedField(m_context, sUserName, m_strAppName + "##user");

        	if (fnSuccess != null) {
                XOneJavascript.run(m_context, fnSuccess, hashParams);
        	}
        	
        	app.launchEntryPoint();
        } else {
        	if (fnFail != null) {
	        	String sMessage =
	        			(except1 != null) ? Utils.getThrowableMessage(except1) : "Login failed";
	
	        	XOneJavascript.run(m_context, fnFail, hashParams, sMessage);
        	}
        }
    }
    
    @ScriptAllowed()
    public void logout(Object... args)
    {
    	XoneDataObject user = getUser();
    	
        if (user == null)
            throw new IllegalStateException("Logout" + "(): User is not logged in");

        XoneDataCollection collContainer = user.getOwnerCollection();
        if(collContainer != null)
        	collContainer.Clear();
        m_user = null;
        
       	ClearCompanyData();            	

       	IXoneAndroidApp app = getAndroidApp();
       	
       	if (app != null) {
       		app.returnToLogin();	    			
       	}
    }
    
    @ScriptAllowed()
    public void exit(Object... args)
    {
    	IXoneAndroidApp app = getAndroidApp();
        Utils.CheckIncorrectParamRange("Exit", args, 0, 2);
        
        if (app == null) {
        	return;
        }
    	
    	IMainEntry mainEntry = app.getMainEntry();
    	
    	if (mainEntry == null)
    		return;
    	
        if (args != null && args.length > 0) {
        	String sResultCode = StringUtils.SafeToString(args[0], "OK");
        	Intent intent = args.length > 1 ? ((IAndroidIntent)args[1]).getTargetIntent() : null;
        	int nResultCode = Activity.RESULT_OK;
        	
        	if (sResultCode.compareTo("OK") == 0)
        		nResultCode = Activity.RESULT_OK;
        	else if (sResultCode.compareTo("CANCELLED") == 0)
        		nResultCode = Activity.RESULT_CANCELED;
        	else if (sResultCode.compareTo("FIRST_USER") == 0)
        		nResultCode = Activity.RESULT_FIRST_USER;
        	else
        		throw new IllegalArgumentException("Exit(): Unknown result code " + sResultCode);
        	
        	mainEntry.quitApp(nResultCode, intent);
        } else {
        	mainEntry.quitApp();
        }
    }
    
    @ScriptAllowed()
    public void restart(Object... args)
    {
    	IXoneAndroidApp app = getAndroidApp();
        Utils.CheckIncorrectParamRange("Restart", args, 0, 2);
    	
    	if (app == null) {
    		return;
    	}
    	
    	exit(args);
    	
    	RestartActivity.restartApp((Context)app);
    }
    
	@Override
	public void addLoginCollection(IXmlNode xmlNode, String visualConditions) {
		if (mapLoginCollections == null) {
			mapLoginCollections = new HashMap<String, String>();
		}
		
		XmlUtils.GetValuesByConditions(mapLoginCollections, xmlNode, visualConditions);
	}
	
	@Override
	public String getLoginCollectionName(String visualConditions) {
		if (!StringUtils.IsEmptyString(visualConditions)) {
			for (String x : GetCurrentVisualConditionsDescriptors()) {
				if (mapLoginCollections.containsKey(x)) {
					return mapLoginCollections.get(x);
				}
			}
		}
			
		String sDefault = mapLoginCollections.get("##DEFAULT##");
		
		if (!TextUtils.isEmpty(sDefault)) {
			return sDefault;
		}
		
		IXmlNode collprops = this.getConfigFile().SelectSingleNode("collprops");
		IXmlNode coll = collprops.SelectSingleNode("coll", "login-coll", "true");
		
		if (coll != null) {
			return coll.getAttrValue("name");
		}
		
		return null;
	}

	@Override
	public void addEntryPointCollection(IXmlNode xmlNode, String visualConditions) {
		if (mapEntryPointCollections == null) {
			mapEntryPointCollections = new HashMap<String, String>();
		}
		
		XmlUtils.GetValuesByConditions(mapEntryPointCollections, xmlNode, visualConditions);
	}
	
	@Override
	public String getEntryPointCollection(String visualConditions) {
		if (!TextUtils.isEmpty(sOverridenEntryPointCollection)) {
			return sOverridenEntryPointCollection;
		}
		
		if (!StringUtils.IsEmptyString(visualConditions)) {
			for (String x : GetCurrentVisualConditionsDescriptors()) {
				if (mapEntryPointCollections.containsKey(x)) {
					return mapEntryPointCollections.get(x);
				}
			}
		}	
		
		if (mapEntryPointCollections.containsKey("##DEFAULT##")) {
			return mapEntryPointCollections.get("##DEFAULT##");
		}
		
		return null;
	}

	@Override
	public void setOverridenEntryPoint(final String sEntryPoint) {
		sOverridenEntryPointCollection = sEntryPoint;
	}
	
	@Override
	public int getScriptOptimizationLevel() {
		return m_nScriptOptimizationLevel;
	}

	@Override
	public int getMaxDexFiles() {
		return m_nMaxDexFiles;
	}

	/**
	 * Same literal as m_strVersionString.
	 */
	public String GetVersionString() {
		return "2.2.3.382";
	}

	/**
	 * Always android, whatever m_strPlatform holds; CreateConnection passes the field instead.
	 */
	public String getPlatform() {
		return "android";
	}
	
	/**
	 * The self value of the JavaScript global scope when it is a data object, else null.
	 */
	private XoneDataObject getSelfObject() {
		final Object self = XOneJavascript.getGlobalScope().get("self");
		
		if (self instanceof XoneDataObject) {
			return ((XoneDataObject)self);
		}
		
		return null;
	}
	
	private static HashSet<String> getCollExceptions() {
		HashSet<String> hsRet = new HashSet<String>();
		
		hsRet.add("connection");
		hsRet.add("objname");
		hsRet.add("updateobj");
		hsRet.add("progid");
		hsRet.add("stringkey");
		hsRet.add("loadall");
		hsRet.add("withopen");
		hsRet.add("idfieldname");
		hsRet.add("useextdata");
		
		return hsRet;
	}
	
	private static HashSet<String> getPropExceptions() {
		HashSet<String> hsRet = new HashSet<String>();
		
		hsRet.add("mapcol");
		hsRet.add("mapfld");

		hsRet.add("bit");
		hsRet.add("formula");

		hsRet.add("name");
		hsRet.add("group");
		hsRet.add("frame");
		hsRet.add("type");
		hsRet.add("linkedto");
		hsRet.add("linkedfield");
		
		return hsRet;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_objectID.get());
		dest.writeBooleanArray(new boolean[] {m_PushExit});		
		dest.writeString(m_strAppName);
		
		ParcelableUtils.writeParcelableMap(dest, flags, m_lstCollections);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String getIncludeFilePath(String path, boolean isInPlace) {
		return null;
	}
	
	@Override
	public boolean IsScriptExecute() {
		return false;
	}

	private boolean InsertCollNodeIntoStructure(IXmlNode xmlNodeCollNode) {
		return true;
	}

	@Override
	public ILocale getLocale() {
		return this;
	}

	public boolean DoMessageBox(String strMessage, String strTitle, long uiType) {
		return false;
	}
	
	public String GetWeekDayName(int nDayOfWeek) {
		return null;
	}

	@Override
	public boolean isGuiEventThread() {
		return false;
	}

	@Override
	public String getAbsolutePath(String path) {
		return path;
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	@Override
	public String getName() {
		return "AppData";
	}

	@Override
	public String CompeteFilename(String strFilename) {
		return strFilename;
	}
}
