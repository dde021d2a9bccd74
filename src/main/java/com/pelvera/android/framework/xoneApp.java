/*
 * Application subclass that boots the framework once per process and then acts as the shared hub
 * that screens, scripts and services reach through the static get(). onCreate wires lifecycle,
 * jobs, cookies, receivers and a crash handler. initAllApp then builds the appData model, and
 * setAppName fixes the execution, store and files paths that every file and drawable lookup
 * prefixes. Scripts obtain runtime objects through CreateObject, which builds new built-in or
 * plugin objects, and GetReservedObject, which caches shared ones. Screens are tracked through
 * weak references and a static stack, so message boxes, errors and edits reach a live one;
 * closeApplication tears all of this down.
 */
package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.ServiceState;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.jaltemex.db.impl.gps.CGSGPSDownloadThread;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.pelvera.android.bugreporter.SendBugReportTask;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.LoadAppAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginFailAsyncTask;
import com.pelvera.android.framework.asynctasks.LoginOkAsyncTask;
import com.pelvera.android.framework.asynctasks.NormalLoadAppAsyncTask;
import com.pelvera.android.framework.data.GpsServiceVersion;
import com.pelvera.android.framework.data.MaintenanceData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.features.HoneywellScannerManager;
import com.pelvera.android.framework.jobs.CloseFrameworkJob;
import com.pelvera.android.framework.jobs.MaintenanceJob;
import com.pelvera.android.framework.listeners.ScriptPhoneCallListener;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.receivers.UserUnlockedReceiver;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.threads.InactivityTimerTask;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.exceptions.SignatureException;
import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.script.runtimeobjects.AmazonAppStore;
import com.pelvera.android.script.runtimeobjects.AndroidIntent;
import com.pelvera.android.script.runtimeobjects.Animation;
import com.pelvera.android.script.runtimeobjects.AppBroadcastManager;
import com.pelvera.android.script.runtimeobjects.BeaconyManager;
import com.pelvera.android.script.runtimeobjects.BleSerialPort;
import com.pelvera.android.script.runtimeobjects.BluetoothSerialPort;
import com.pelvera.android.script.runtimeobjects.DeviceInfo;
import com.pelvera.android.script.runtimeobjects.GpsTools;
import com.pelvera.android.script.runtimeobjects.HttpRuntimeObject;
import com.pelvera.android.script.runtimeobjects.ImageDrawing;
import com.pelvera.android.script.runtimeobjects.IniParser;
import com.pelvera.android.script.runtimeobjects.MinitsManager;
import com.pelvera.android.script.runtimeobjects.NativeObjectWrapper;
import com.pelvera.android.script.runtimeobjects.PaymentManager;
import com.pelvera.android.script.runtimeobjects.PushMessage;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;
import com.pelvera.android.script.runtimeobjects.ScriptCrypto;
import com.pelvera.android.script.runtimeobjects.ScriptOauth2;
import com.pelvera.android.script.runtimeobjects.ScriptSensorManager;
import com.pelvera.android.script.runtimeobjects.SoundManager;
import com.pelvera.android.script.runtimeobjects.SqlManager;
import com.pelvera.android.script.runtimeobjects.SystemDebug;
import com.pelvera.android.script.runtimeobjects.SystemSettings;
import com.pelvera.android.script.runtimeobjects.VibrationManager;
import com.pelvera.android.script.runtimeobjects.WebWorker;
import com.pelvera.android.script.runtimeobjects.XOneBiometricsManager;
import com.pelvera.android.script.runtimeobjects.XOneClipboard;
import com.pelvera.android.script.runtimeobjects.XOneDebugTools;
import com.pelvera.android.script.runtimeobjects.XOneFileManager;
import com.pelvera.android.script.runtimeobjects.XOneFingerprintManager;
import com.pelvera.android.script.runtimeobjects.XOnePackageManager;
import com.pelvera.android.script.runtimeobjects.XOneValidator;
import com.pelvera.android.script.runtimeobjects.XOneWebSocket;
import com.pelvera.android.script.runtimeobjects.XOneWifiConfiguration;
import com.pelvera.android.script.runtimeobjects.XOneWifiManager;
import com.pelvera.android.script.runtimeobjects.XoneCreateObject;
import com.pelvera.android.script.runtimeobjects.XoneFileObject;
import com.pelvera.android.script.runtimeobjects.XoneFileSystemObject;
import com.pelvera.android.script.runtimeobjects.XoneReplicaConsole;
import com.pelvera.android.securelib.CryptoFiles;
import com.pelvera.android.sms.SmsSenderService;
import com.pelvera.android.sms.SmsService;
import com.pelvera.android.svgparser.SvgDrawable;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.NinePatchBitmapFactory;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.data.RefreshMode;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.HotswapServer;
import com.pelvera.interfaces.HotswapServerTransport;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IGpsService;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IReflectedActivity;
import com.pelvera.interfaces.IReflectedIntentService;
import com.pelvera.interfaces.IReflectedService;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneObjectFactory;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;
import com.pelvera.maps.tracking.XOneTracking;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.gifsupport.GifDecoder;
import com.pelvera.ui.gifsupport.GifDrawable;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import android.view.View;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneDataObject;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class xoneApp extends Application implements IXoneAndroidApp, IXoneFileLoader, IXoneObjectFactory, JobCreator, Thread.UncaughtExceptionHandler, LifecycleObserver, IErrorHandler {
    /**
     * Set in onCreate and read by the static get(). It stays null until Android has created this
     * Application, which is why get() throws instead of returning null.
     */
    private static xoneApp instance;
    /**
     * Static map from a caller-chosen integer key (callers pass hash codes) to weak references of
     * framework screens. The references are weak so a finished activity can be collected even if
     * it never calls removeActivityFromStack; closeApplication clears the whole map.
     */
    private final static SparseArray<WeakReference<IXoneActivity>> activityStack = new SparseArray<>();
    /**
     * Counter behind getId(). Each call adds one before returning, so the first id handed out is
     * 0x60000001 and the next is 0x60000002.
     */
    private static final AtomicInteger nLastId = new AtomicInteger(0x60000000);

    /**
     * Application data model created by initAllApp and terminated and nulled by closeApplication.
     * Many runtime objects receive it through appData(), so they get null if they are created
     * before initAllApp or after close.
     */
    private IXoneApp appData;
    private String sAppName;
    /**
     * Root prefix for project files. setAppName sets it with a trailing slash, and initAllApp sets
     * it on releases before Android 10. getFormatPathFile, LoadFile, FileExist and getAbsolutePath
     * concatenate directly onto it, so it must end with a separator.
     */
    private String sExecutionPath;
    private boolean bUseTranslation;

    private boolean bAppIsLoad;

    /**
     * Objects handed to edit screens, keyed by intent id, hash code or random parent id.
     * pushObject creates it lazily, getEditObject reads it, dropEditObject removes single entries,
     * and closeApplication clears variables on each entry and then nulls the map.
     */
    private SparseArray<IXoneObject> editObjects;

    private ArrayList<MenuParentItem> lstMenus;
    /**
     * Created fresh by addDefaultSettings and nulled by closeApplication, so getNotifyIDs returns
     * null between a close and the next initAllApp.
     */
    private Vector<String> notifyIds;
    private String sFilesPath;
    private String sStorePath;

    private String sScreenOrientation;
    private boolean bHasInactivity;
    /**
     * Inactivity delay in minutes, consumed by startTimer(); addDefaultSettings resets it to 3.
     */
    private int nInactivityTime;
    private Handler mainEntryHandler;
    private boolean bCompatibilityMode;
    private String sAppTheme;
    private boolean bExitApp;
    /**
     * Daemon timer created by the first startTimer call and cancelled, purged and nulled by
     * closeApplication. Each startTimer call adds another one-shot task to it rather than
     * replacing an earlier one.
     */
    private Timer timer;
    private boolean bMessageBoxCreated;

    private boolean bAutoLogon;
    private String sAppVersion;
    private RefreshMode refreshMode;
    private int nBaseWidth;
    private int nBaseHeight;
    private String sLoadImageBackground;
    private boolean bLoadWait;
    private String sEntryPointMode;
    /**
     * Objects bound to pending message boxes, keyed by the object's hash code. pushMsgBoxObject
     * adds an entry and popMsgBoxObject removes it as it reads it, so each entry is consumed once.
     */
    private SparseArray<IXoneObject> messageBoxObjects;
    private IGpsService gpsServiceInstance;
    /**
     * Comma-separated color list. getCompanyColor parses only the first entry, so the second value
     * of this default is reachable only through getStringCompanyColor.
     */
    private String sCompanyColor = "#FFB22C1B,#FFFFFFFF";
    private String sCompanyExtraColor = "#FFFFFFFF";
    private String sDefaultForecolor = "#FF000000";
    /**
     * The three screen references are weak, so this long-lived object never keeps a finished
     * activity in memory. Their getters also return null when the referenced screen reports
     * isDestroyedCompat.
     */
    private WeakReference<mainEntry> weakReferenceMainEntry;
    private WeakReference<Activity> weakReferenceCurrentActivity;
    private WeakReference<IXoneActivity> weakReferenceLastEditView;
    private Calendar dateFrom;
    private GpsServiceVersion gpsServiceVersion;
    private PushMessage pushMessage;
    /**
     * Current app-loading task, set through setLoadAppAsyncTask. showMessageBox uses it to reach
     * the loading screen when no edit view is showing yet.
     */
    private LoadAppAsyncTask loadAppAsyncTask = null;
    /**
     * Public load and login flags. closeApplication resets both, and launchEntryPoint and
     * doLoginOk set bLoginFinished before the main menu is built.
     */
    public boolean bLoadAppFinished = false;
    public boolean bLoginFinished = false;
    /**
     * Shared generator returned by getRandomNumberGenerator; editCustomObject draws parent ids for
     * pushObject from it.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Lazily created instances handed out by GetReservedObject. Each one is built on the first
     * request and reused afterwards, and closeApplication does not reset them.
     */
    private IRuntimeObject sensorManager;
    private IRuntimeObject crypto;
    private IRuntimeObject appBroadcastManager;
    private XOneBiometricsManager biometricsManager;
    private IRuntimeObject bleSerialPort;
    private IRuntimeObject btSerialPort;
    private XOneClipboard clipboard;
    private IRuntimeObject codeScanner;
    private DeviceInfo deviceInfo;
    private IRuntimeObject efiDiagItv;
    private XOneFingerprintManager fingerprintManager;
    private HttpRuntimeObject httpRuntimeObject;
    private IRuntimeObject minitsManager;
    private IRuntimeObject ml;
    private XOnePackageManager packageManager;
    private PaymentManager paymentManager;
    private IRuntimeObject serialPort;
    private SmsService smsServiceService;
    private SystemSettings systemSettings;
    /**
     * Plugin loaders cached under the key "package,class". A loader is stored only after it
     * reports loaded, so a failed load is attempted again on the next request.
     */
    private final HashMap<String, XOnePluginLoader> mapLoadedPlugins = new HashMap<>();

    private byte[] m_masterPass;
    /**
     * Set by initXOneLiveLibrary when the class exists in this APK. isXOneLiveEmbedded tests it
     * for non-null.
     */
    private static Class<?> clsCheckServiceStatus = null;
    /**
     * Computed once in onCreate; isWebViewAvailable returns false immediately when it is set.
     */
    private boolean bIsWatchDevice;

    /**
     * Runs once per process, before any activity or service. instance is assigned before anything
     * else so that helpers such as isBlackberryBesWrappedAPK and initSingletons, which call get()
     * or getContext(), find it. The default exception handler is replaced last, after the previous
     * one has been saved so it can be chained.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.DebugLog("XOneAndroidFramework", "xoneApp.onCreate() event fired");
        instance = this;

        // Subscribes this object to process-wide start and stop events, which drive
        // bIsInForeground through onAppForeground and onAppBackground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        Utils.setCompilationFlavor("targetSdkVersion29");
        Utils.setBuildType("release");
        // Must run before isWebViewAvailable below, which reads the stored result.
        bIsWatchDevice = Utils.isWatchDevice(this);
        enableReplicatorLog();

        // Tries to update the platform security provider through Play Services. Failures are
        // printed and startup continues.
        installGooglePlayServicesConscrypt();

        // Applies when the package name ends with the suffix tested in isBlackberryBesWrappedAPK;
        // log output is then routed through CustomLog's override flag.
        if (isBlackberryBesWrappedAPK()) {
            CustomLog.bOverrideAndroidUtilLog = true;
        }

        // Compatibility with XOneLive check startup method
        initXOneLiveLibrary();

        // Extends the current VM StrictMode policy with leak detections that only log. It runs on
        // every build, not only on debuggable ones.
        enableDebugPolicies();

        // Creates the phone listener, SMS sender, tracking and scanner singletons before any
        // screen exists.
        initSingletons();

        initExternalDirectories();

        // The WebView cookie classes are touched only when isWebViewAvailable reports a WebView
        // provider; otherwise all cookie setup is skipped.
        if (isWebViewAvailable()) {
            CookieSyncManager.createInstance(get());
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2)
                CookieManager.setAcceptFileSchemeCookies(true);

            CookieManager.getInstance().setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // A java.net CookieManager is installed as the process default CookieHandler,
                // which HttpURLConnection consults. Its policy copies every cookie it is offered
                // into the WebView CookieManager under the cookie's domain and then accepts it, so
                // native HTTP calls and WebViews see the same cookies.
                final java.net.CookieManager cookieManager = new java.net.CookieManager();
                cookieManager.setCookiePolicy(new CookiePolicy() {

                    @Override
                    public boolean shouldAccept(URI uri, HttpCookie cookie) {
                        // Only the name and value are forwarded. For example, a cookie named sid
                        // with value 42 becomes "sid=42;", and its path and expiry attributes are
                        // not copied.
                        String strCookie = cookie.getName() + "=" + cookie.getValue() + ";";
                        CookieManager.getInstance().setCookie(cookie.getDomain(), strCookie);
                        return true;
                    }

                });
                CookieHandler.setDefault(cookieManager);
            }
        }

        // Hotswap startup does work only on debuggable builds, and it can throw when its helper
        // class is present but fails. The exception is printed so startup is never aborted by it.
        try {
            startHotswapServer();
        } catch (Exception e) {
            e.printStackTrace();
        }

        registerUserUnlockedReceiver();
        registerScannerReceiver();

        // Registers create(tag) as the factory the job library uses to build scheduled jobs from
        // their tags.
        JobManager.create(this).addJobCreator(this);

        // The previous handler is captured before this object installs itself, so
        // uncaughtException can forward the crash to it.
        systemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;

    /**
     * Only logs the trim level; this method releases no caches or objects.
     */
    @Override
    public void onTrimMemory(int nLevel) {
        super.onTrimMemory(nLevel);

        switch (nLevel) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_RUNNING_MODERATE");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_RUNNING_LOW");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_RUNNING_CRITICAL");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_UI_HIDDEN");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_BACKGROUND");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_MODERATE");
                break;

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): TRIM_MEMORY_COMPLETE");
                break;

            default:
                Utils.DebugLog("XOneAndroidFramework", "onTrimMemory(): nLevel == " + nLevel);
                break;
        }
    }

    /**
     * MultiDex must be installed here, before onCreate, so classes in secondary dex files can be
     * loaded by code that runs during startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }

    /**
     * Last-chance handler for every thread. It sends the bug report synchronously on the crashing
     * thread, because the process may end right after. Any failure while reporting is swallowed,
     * so the original crash still reaches the saved handler, which on Android normally ends the
     * process.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        try {
            String sLog = Utils.getThrowableMessage(e);
            String sStackTrace = Utils.getThrowableStackTrace(e);

            SendBugReportTask task = new SendBugReportTask(
                    this,
                    (WeakReference<View>) null,
                    sLog,
                    sStackTrace
            );

            Utils.DebugLog("XOneAndroidFramework", "An error has happened, sending bug report...");
            // Don't execute in background thread
            boolean bError = task.sendBugReportSync();
            task.doLogResult(bError);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (systemUncaughtExceptionHandler != null) { // Let system handle crash if needed
            systemUncaughtExceptionHandler.uncaughtException(t, e);
        }
    }

    /**
     * Thread-safe through AtomicInteger. Successive calls return 0x60000001, 0x60000002 and so on.
     */
    public int getId() {
        return nLastId.addAndGet(1);
    }

    public String getExecutionPath() {
        return sExecutionPath;
    }

    @Override
    public IXoneApp appData() {
        return getAppData();
    }

    public String getAppName() {
        return sAppName;
    }

    public boolean useTranslation() {
        return bUseTranslation;
    }

    /**
     * Resolves a script-relative path against sExecutionPath. With execution path
     * "/data/x/app_demo/", both "./img/a.png" and "../img/a.png" become
     * "/data/x/app_demo/img/a.png", because "../" does not move up a directory. An absolute
     * "/sdcard/a.png" is returned unchanged, and "img/a.png" is appended as is. Null input returns
     * null.
     */
    public String getFormatPathFile(String sValue) {
        StringBuilder strPath = new StringBuilder(sExecutionPath);
        if (sValue == null) {
            return null;
        }

        if (sValue.startsWith("./")) {
            strPath.append(sValue.substring(2));
        } else if (sValue.startsWith("/")) {
            return sValue;
        } else if (sValue.startsWith("../")) {
            strPath.append(sValue.substring(3));
        } else {
            strPath.append(sValue);
        }

        return strPath.toString();
    }

    /**
     * Uses the application itself as the context for resources.
     */
    @SuppressWarnings("unchecked")
    public <T extends Drawable> T loadExternalResFile(String sFilePath, int idRes) {
        return (T) loadExternalResFile(this, sFilePath, idRes);
    }

    /**
     * Returns a BitmapDrawable from the localized file when that file exists, otherwise the
     * bundled resource idRes, or null when idRes is 0. Unlike loadExternalFixedDrawableFile, no
     * URL, GIF, SVG or nine-patch handling and no scaling happen here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Drawable> T loadExternalResFile(Context context, String sFilePath, int idRes) {
        Drawable dImage = null;
        String fullFilePath = getFormatPathFile(sFilePath);
        String sFilePathToUse = LocalizationUtils.getLocaleFileName(context, fullFilePath, useTranslation());
        boolean bFileExist = fileExists(sFilePathToUse);

        if (bFileExist) {
            dImage = new BitmapDrawable(context.getResources(), sFilePathToUse);
        } else {
            if (idRes != 0) {
                dImage = context.getResources().getDrawable(idRes);
            }
        }
        return (T) dImage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Drawable> T loadExternalFixedDrawableFile(String path, int resId, int width, int height) throws IOException {
        return loadExternalFixedDrawableFile(this, path, resId, width, height);
    }

    /**
     * Delegates with isFallbackIcon set to true.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String path, int resId, int width, int height) throws IOException {
        return loadExternalFixedDrawableFile(context, path, resId, width, height, true);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Drawable> T loadExternalFixedDrawableFile(String path, int resId, int width, int height, boolean isFallbackIcon) throws IOException {
        return loadExternalFixedDrawableFile(this, path, resId, width, height, isFallbackIcon);
    }

    /**
     * Resolves a drawable in priority order. An http or https URL is downloaded through
     * PicturesUtils at the requested size. Otherwise a local file found through getFormatPathFile
     * is decoded by extension: .gif animated, .9.png nine-patch, .svg vector, anything else
     * bitmap. If none of that returns, the resource idRes is scaled. Exceptions while decoding a
     * local file are printed and fall through to the resource path.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String sFilePath, int idRes, int nWidth, int nHeight, boolean isFallbackIcon) throws IOException {
        if (!TextUtils.isEmpty(sFilePath)) {
            // Load images from URL
            try {
                // new URL throws for plain paths such as "img/a.png", which is how local files
                // reach the file branch. startsWith("http") also accepts https, and any other
                // protocol, such as file:, falls through to the file lookup.
                URL url = new URL(sFilePath);
                String sProtocol = url.getProtocol();
                if (sProtocol.startsWith("http")) {
                    return (T) new BitmapDrawable(
                            PicturesUtils.getPicture(url, nWidth, nHeight)
                    );
                }
            } catch (MalformedURLException ignore) {}

            // Existence is checked on the unlocalized path, while the localized variant from
            // getLocaleFileName is the one decoded.
            if (fileExists(getFormatPathFile(sFilePath))) {
                try {
                    String sFilePathToUse = LocalizationUtils.getLocaleFileName(context, getFormatPathFile(sFilePath), useTranslation());
                    String lowerCaseFilePath = sFilePathToUse.toLowerCase(Locale.US);

                    try {
                        // An invalid GIF is printed and then decoded below as a generic bitmap,
                        // because ".gif" matches none of the later extensions.
                        if (lowerCaseFilePath.endsWith(".gif")) {
                            GifDrawable gif = new GifDrawable(sFilePathToUse);
                            gif.setSize(nWidth, nHeight);
                            return (T) gif;
                        }
                    } catch (GifDecoder.InvalidGifFile e) {
                        e.printStackTrace();
                    }

                    // ".9.png" has to be tested before the generic case, because such names also
                    // end in ".png".
                    if (lowerCaseFilePath.endsWith(".9.png")) {
                        Bitmap ninePatchBitmap = BitmapFactory.decodeFile(sFilePathToUse);
                        return (T) NinePatchBitmapFactory.createNinePatchDrawable(getResources(), ninePatchBitmap);
                    } else if (lowerCaseFilePath.endsWith(".svg")) {
                        return (T) new SvgDrawable(sFilePathToUse);
                    } else {
                        Bitmap dImageBitmap = PicturesUtils.getPicture(new File(sFilePathToUse), nWidth, nHeight, false);
                        return (T) new BitmapDrawable(context.getResources(), dImageBitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Resource fallback; an idRes of 0 means there is no resource, so the result is null.
        if (idRes == 0) {
            return null;
        }

        Drawable dImage = ContextCompat.getDrawable(this, idRes);
        if (dImage == null) {
            return null;
        }

        Bitmap resized = null;
        // Only bitmap-backed resources can be scaled. Vector drawables or other drawable types
        // give null here.
        if (dImage instanceof BitmapDrawable) {
            resized = ((BitmapDrawable) dImage).getBitmap();
        }
        if (resized == null) {
            return null;
        }

        int nOldWidth = resized.getWidth();
        int nOldHeight = resized.getHeight();

        // When one dimension is 0, it is derived from the other to keep the aspect ratio. A
        // 200x100 resource asked for width 0 and height 50 gets width 200*50/100 = 100; asked for
        // width 50 and height 0, it gets height 100*50/200 = 25. Integer division truncates.
        if (nWidth == 0 && nHeight > 0) {
            nWidth = (nOldWidth * nHeight / nOldHeight);
        } else if (nWidth > 0 && nHeight == 0) {
            nHeight = (nOldHeight * nWidth / nOldWidth);
        } else {
            nWidth = nOldWidth;
            nHeight = nOldHeight;
        }

        return (T) new BitmapDrawable(Bitmap.createScaledBitmap(resized, nWidth, nHeight, false));
    }

    @Override
    public <T extends Drawable> T loadExternalFixedDrawableFile(Context context, String sFilePath, boolean isFallbackIcon, int idRes, int nWidth, int nHeight) {
        return null;
    }

    /**
     * Stores objDataBinding under intentID and returns how many objects were stored before this
     * call. A null object stores nothing but still returns the count, and a repeated key replaces
     * the earlier object.
     */
    @Override
    public int pushObject(IXoneObject objDataBinding, Integer intentID) {
        if (editObjects == null) {
            editObjects = new SparseArray<>();
        }

        int nEdits = editObjects.size();

        if (objDataBinding != null) {
            editObjects.put(intentID, objDataBinding);
        }

        return nEdits;
    }

    public SparseArray<WeakReference<IXoneActivity>> getActivityStack() {
        return activityStack;
    }

    /**
     * Linear scan of the activity stack for the screen whose data object equals obj. A live match
     * is returned. A match that reports destroyed is removed from the stack, and null is returned
     * without checking further entries. Entries whose weak reference was cleared are skipped and
     * left in place.
     */
    public IXoneActivity getActivityFromObject(IXoneObject obj) {
        IXoneActivity activity = null;

        if (obj == null) {
            return activity;
        }

        int stackSize = activityStack.size();
        for (int i = 0; i < stackSize; i++) {
            SparseArray<WeakReference<IXoneActivity>> activityStack = xoneApp.get().getActivityStack();
            int idx = activityStack.keyAt(i);

            activity = activityStack.get(idx).get();

            if (activity != null) {
                IXoneObject dataObject = activity.getDataObject();

                if (dataObject != null && obj.equals(dataObject)) {
                    if (!activity.isDestroyedCompat()) {
                        return activity;
                    } else {
                        activityStack.remove(idx);
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Parses only the first entry of the comma-separated list, so "#FFB22C1B,#FFFFFFFF" yields the
     * color for "#FFB22C1B". An empty list, an empty first entry or text that Color.parseColor
     * rejects with IllegalArgumentException all fall back to white.
     */
    public int getCompanyColor() {
        if (TextUtils.isEmpty(sCompanyColor)) {
            return Color.WHITE;
        }

        String[] sColorSpl = sCompanyColor.split(",");
        if (sColorSpl.length == 0) {
            return Color.WHITE;
        }

        String sFirstColor = sColorSpl[0];
        if (TextUtils.isEmpty(sFirstColor)) {
            return Color.WHITE;
        }

        try {
            return Color.parseColor(sFirstColor);
        } catch (Exception e) {
            Utils.DebugLog("XOneAndroidFramework", "Unknown company color: " + sFirstColor + ". Defaulting to white.");
            return Color.WHITE;
        }
    }

    @Override
    public String getStringCompanyColor() {
        return sCompanyColor;
    }

    /**
     * Plain concatenation with none of getFormatPathFile's prefix handling, so "./a" keeps its
     * "./" after the execution path.
     */
    public String getAbsolutePath(String sValue) {
        return sExecutionPath + sValue;
    }

    public Random getRandomNumberGenerator() {
        return random;
    }

    /**
     * editCustomObject - Edita un objeto cualquiera
     *
     * @param obj Objeto a editar
     */
    public void editCustomObject(IXoneObject obj) {
        // Opens the edit screen for an arbitrary object from outside any activity. It needs a live
        // main entry, which is brought to the front when REORDER_TASKS is granted and is then used
        // both to start the screen and to report errors. Objects without an owner collection are
        // ignored.
        if (obj == null) return;

        mainEntry entryActivity = getMainEntry();

        if (entryActivity == null) {
            DebugLog("xoneApp.editCustomObject(): Error, mainEntryActivity == null");
            return;
        }

        try {
            ActivityManager am = getActivityManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.REORDER_TASKS)) {
                    am.moveTaskToFront(entryActivity.getTaskId(), 0);
                } else {
                    Utils.DebugLog("XOneAndroidFramework", "xoneApp.editCustomObject(): Permission Manifest.permission.REORDER_TASKS is not granted, cannot move mainEntry to the foreground.");
                }
            }

            IXoneCollection c = obj.getOwnerCollection();
            if (c == null) return;

            Intent intent = XoneBaseActivity.getTargetEditView(c);

            intent.putExtra("collname", c.getName());
            intent.putExtra("saveandquit", true);
            // ObjectIndex gives -1 for an object that is not a member of its collection. Such an
            // object is parked in editObjects under its hash code, so the edit screen can find it
            // through the orphanObjectHashCode extra.
            int index = c.ObjectIndex(obj);
            intent.putExtra("index", index);
            intent.putExtra("fullscreen", NumberUtils.SafeToBool(XoneBaseActivity.SafeCollPropertyValue(c, "fullscreen")));

            if (index == -1) { // Es un handcoded
                int hashCode = obj.hashCode();
                intent.putExtra("orphanObjectHashCode", hashCode);
                get().pushObject(obj, hashCode);
            }

            // For a collection that belongs to a parent object, the object is also stored under a
            // random parentID. An orphan child can therefore be stored twice, under two different
            // keys.
            if (c.getOwnerObject() != null) {
                intent.putExtra("pushobject", true);
                Integer parentId = getRandomNumberGenerator().nextInt();
                intent.putExtra("parentID", parentId);
                pushObject(obj, parentId);
            }
            XoneBaseActivity.addAnimations(intent, c);

            // Started from the main entry activity, so the new screen opens in that activity's
            // task.
            entryActivity.startActivity(intent);
        } catch (Exception e) {
            entryActivity.handleError(e);
        }
    }

    public void setGpsInstance(IGpsService instance) {
        gpsServiceInstance = instance;
    }

    public IGpsService getGpsInstance() {
        return gpsServiceInstance;
    }

    /**
     * Shows a message box on the first screen available, tried in this order: the last edit view,
     * through its handler with message 705 and the parameters in a bundle; the loading screen of a
     * NormalLoadAppAsyncTask; then the main entry. When none exists it throws
     * NullPointerException, so callers must expect that while no UI is up.
     */
    public void showMessageBox(int nMsg, String sTitle, String sMsg, String sSound, String sVibrate, int nRepeat) {
        IXoneActivity activity = (IXoneActivity) getLastEditView();

        if (activity != null) {
            Handler uiHandler = activity.getHandler();

            Message msg = uiHandler.obtainMessage(705);
            msg.what = 705;

            Bundle bundle = new Bundle();
            bundle.putInt("options", nMsg);
            bundle.putString("title", sTitle);
            bundle.putString("message", sMsg);
            bundle.putString("sound", sSound);
            bundle.putString("vibrate", sVibrate);
            bundle.putInt("repeat", nRepeat);

            msg.setData(bundle);
            uiHandler.sendMessage(msg);
            return;
        }

        // The settings object is used only by the two fallback screens; the handler path above
        // sends the raw sound and vibration strings instead. A missing sound file is printed, and
        // the settings are still used.
        SoundManagerSettings settings = new SoundManagerSettings()
                .setVibration(sVibrate)
                .setRepeatCount(nRepeat);

        try {
            settings.addSound(sSound);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        LoadAppAsyncTask loadAppTask = getLoadAppAsyncTask();
        if (loadAppTask instanceof NormalLoadAppAsyncTask) {
            LoadAppActivity loadAppActivity = ((NormalLoadAppAsyncTask) loadAppTask).getLoadAppActivity();
            if (loadAppActivity != null) {
                loadAppActivity.showMessageBox(
                        nMsg,
                        sTitle,
                        sMsg,
                        settings
                );
                return;
            }
        }


        mainEntry entryActivity = getMainEntry();

        if (entryActivity != null) {
            entryActivity.showMessageBox(
                    nMsg,
                    sTitle,
                    sMsg,
                    settings
            );

            return;
        }

        throw new NullPointerException("No edit view is visible");
    }

    public String getCompanyExtraColor() {
        return sCompanyExtraColor;
    }

    /**
     * Dispatches on getGpsServiceVersion, which defaults to version 2. The version 1 path ignores
     * all three arguments, and nWaitForAccuracy is forwarded to the version 2 service as its
     * gps_flag extra.
     */
    public void startGps(String sName, long nTimeBetweenUpdates, int nWaitForAccuracy) {
        switch (getGpsServiceVersion()) {
            case VERSION_1:
                startGpsV1Service();
                break;

            case VERSION_2:
                startGpsV2Service(sName, nTimeBetweenUpdates, nWaitForAccuracy);
                break;
        }
    }

    /**
     * Returns Context.stopService's result for the selected service, which is true only when a
     * running service was stopped. closeApplication calls this first.
     */
    public boolean stopGps() {
        switch (getGpsServiceVersion()) {
            case VERSION_1:
                return stopGpsV1Service();

            case VERSION_2:
                return stopGpsV2Service();

            default:
                throw new UnsupportedOperationException("stopGps(): Unknown GPS service version");
        }
    }

    public String getAppTheme() {
        return sAppTheme;
    }

    /**
     * Returns null when no main entry was set, when it was collected, or when it reports
     * destroyed; callers test for null rather than catching.
     */
    @Override
    public mainEntry getMainEntry() {
        if (weakReferenceMainEntry == null) {
            return null;
        }

        mainEntry entry = weakReferenceMainEntry.get();

        if (entry == null) {
            return null;
        } else if (entry.isDestroyedCompat()) {
            return null;
        }

        return entry;
    }

    /**
     * Only framework screens (IXoneActivity or IMainEntry) are checked for destruction. Any other
     * activity is returned for as long as the weak reference still holds it.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Activity> T getCurrentActivity() {
        if (weakReferenceCurrentActivity == null) {
            return null;
        }

        Activity activity = weakReferenceCurrentActivity.get();

        if (activity == null) {
            return null;
        } else if (activity instanceof IXoneActivity && ((IXoneActivity) activity).isDestroyedCompat()) {
            return null;
        } else if (activity instanceof IMainEntry && ((IMainEntry) activity).isDestroyedCompat()) {
            return null;
        }

        return (T) activity;
    }

    /**
     * Casts the stored IXoneActivity to the type the caller expects without checking it, so asking
     * for an unrelated type fails with ClassCastException at the call site.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends FragmentActivity> T getLastEditView() {
        if (weakReferenceLastEditView == null) {
            return null;
        }

        IXoneActivity lastEditView = weakReferenceLastEditView.get();

        if (lastEditView == null) {
            return null;
        } else if (lastEditView.isDestroyedCompat()) {
            return null;
        }

        return (T) lastEditView;
    }

    private boolean bEmsCompatibilityMode = false;
    private boolean bScaleFontsize = false;

    public void setEmsCompatibilityMode(boolean bEmsCompatibilityMode) {
        this.bEmsCompatibilityMode = bEmsCompatibilityMode;
    }

    public void setScaleFontsize(boolean bScaleFontsize) {
        this.bScaleFontsize = bScaleFontsize;
    }

    public boolean getCompatibilityMode() {
        return bCompatibilityMode;
    }

    /**
     * Finishes login and shows the app's starting screen. It needs both the main entry and a last
     * edit view, and throws without the latter. When the edit view was opened with request code
     * 502, it is closed with result 10 first. bLoginFinished is set before doInitMainMenu decides
     * between the entry point and the app wizard.
     */
    public void launchEntryPoint() throws Exception {
        mainEntry mainEntryActivity = getMainEntry();

        if (mainEntryActivity != null) {
            XoneBaseActivity editViewActivity = get().getLastEditView();

            if (editViewActivity == null) {
                throw new NullPointerException("Cannot find EditView");
            }

            //Si la lanza el login...
            int nRequestCode = IntentUtils.SafeGetInteger(editViewActivity, "requestCode", 0);
            if (nRequestCode == 502) {
                //..y estaba invocada desde el login, asi evitamos el dialogo de login
                editViewActivity.setResultCodeAndData(10, null);
                editViewActivity.finishEditViewActivity(-255);
            }

            get().bLoginFinished = true;

            if (mainEntryActivity.doInitMainMenu()) {
                mainEntryActivity.doShowEntryPoint();
            } else {
                mainEntryActivity.doShowAppWizard();
            }
        }
    }

    /**
     * Broadcasts a close to every screen except the main entry, then asks the main entry to run
     * the login process again. The local broadcast is delivered asynchronously, so login may start
     * while other screens are still finishing.
     */
    public void returnToLogin() {
        closeAllActivities(false, true);

        mainEntry entryActivity = getMainEntry();
        if (entryActivity != null) {
            entryActivity.doLoginProcess();
        }
    }

    /**
     * Prefers the handler of the live last edit view. Otherwise it falls back to the main entry
     * handler, which addDefaultSettings resets to null until setMainEntryHandler is called.
     */
    public Handler getCurrentHandler() {
        IXoneActivity activity = (IXoneActivity) getLastEditView();

        if (activity != null) {
            return activity.getHandler();
        }

        return mainEntryHandler;
    }


    /**
     * JobManager.instance() throws IllegalStateException until JobManager.create has run. This
     * turns that into a boolean, so closeApplication can skip cancelling jobs.
     */
    private static boolean isJobManagerCreated() {
        try {
            JobManager.instance();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Tears down application state in a fixed order: stops GPS, clears the load and login flags,
     * cancels the inactivity timer, cancels all jobs, clears variables on edited data objects, and
     * empties the activity stack, notification ids and menus. It then terminates appData and kills
     * the process when fling is true. ref is only logged. stopGps runs first and is not guarded,
     * so an exception from it leaves everything else as it was.
     */
    public void closeApplication(String ref, boolean fling) throws Exception {
        Utils.DebugLog("XOneAndroidFramework", "xoneApp.closeApplication() invoked by " + ref);
        stopGps();
        bLoadAppFinished = false;
        bLoginFinished = false;

        // The finally block nulls timer even if cancel throws, so the next startTimer builds a
        // fresh daemon timer.
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } finally {
            timer = null;
        }

        if (isJobManagerCreated()) {
            DebugLog("Cancelled " + JobManager.instance().cancelAll() + " pending and running jobs with JobManager");
        }

        if (editObjects != null) {
            for (int i = 0; i < editObjects.size(); i++) {
                int intentId = editObjects.keyAt(i);
                IXoneObject obj = editObjects.get(intentId);

                // Only XoneDataObject instances have their script variables cleared; objects of
                // other types are simply dropped with the map.
                if (obj instanceof XoneDataObject) {
                    XoneDataObject dataObj = (XoneDataObject) obj;
                    dataObj.ClearAllVariables();
                }
            }

            editObjects.clear();
            editObjects = null;
        }

        activityStack.clear();

        if (notifyIds != null) {
            notifyIds.clear();
        }
        if (lstMenus != null) {
            lstMenus.clear();
            lstMenus = null;
        }

        // TerminateApp runs before the reference is dropped. Afterwards appData() and getAppData()
        // return null until initAllApp runs again.
        if (appData != null) {
            DebugLog("onCloseApplication(): Terminating and disposing appData.");
            appData.TerminateApp();
            appData = null;
        } else {
            DebugLog("onCloseApplication(): Not terminating appData because it is already null");
        }
        bAppIsLoad = false;
        editObjects = null;
        notifyIds = null;
        lstMenus = null;
        setExitApp(false);

        // killProc ends the process at once, so it must stay the last step.
        if (fling) {
            killProc();
        }
    }

    /**
     * Requires initAllApp to have run; with appData null this throws NullPointerException.
     */
    public void addNewUserInterface() {
        appData.setUserInterface(new XoneGlobalUI());
    }

    /**
     * Factory behind script object creation. The name is matched case-insensitively against
     * built-in runtime objects, which get a fresh instance on every call, and against named plugin
     * packages, which throw PluginNotInstalledException when loadPlugin returns null. Unmatched
     * names go to the generic plugin path below. Only "serialport" is cached, and it shares the
     * serialPort field with the reserved name "serial".
     */
    public IRuntimeObject CreateObject(String sValue) {
        // Locale.US keeps the lowercasing stable on devices whose default locale maps "I" to a
        // dotless i, which would otherwise break these case labels.
        switch (sValue.toLowerCase(Locale.US)) {
            case "bluetoothserialport":
                return new BluetoothSerialPort(this, appData());

            case "qrgenerator":
                IRuntimeObject result = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.QRGenerator");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.qr_generator_module_not_installed));
                }
                return result;

            case "barcodegenerator":
                result = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.BarcodeGeneratorPlugin");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.barcode_generator_module_not_installed));
                }
                return result;

            case "mobbsign":
                result = loadPlugin("com.pelvera.mobbsign", "com.pelvera.mobbsign.MobbSignScript");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.mobb_sign_module_not_installed));
                }
                return result;

            case "serialport":
                // Unlike the other plugin cases, a missing serial port package raises no
                // exception. The field stays null, and null is returned.
                if (serialPort == null) {
                    serialPort = loadPlugin("com.pelvera.android.serialport", "com.pelvera.android.serialport.SerialPort");
                }
                return serialPort;

            case "systemdebug":
            case "system.debug":
                return new SystemDebug(this, getAppData());

            case "xoneprinter":
                result = loadPlugin("com.pelvera.android.printer", "com.pelvera.android.printer.XOnePrinter");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.printer_module_not_installed));
                }
                return result;

            case "oauth2":
                return new ScriptOauth2(this, appData());

            case "xonevalidator":
                return new XOneValidator(this, appData());

            case "xonesumup":
                result = loadPlugin("com.pelvera.android.sumup", "com.pelvera.android.sumup.XOneSumUp");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.sum_up_module_not_installed));
                }
                return result;

            case "filemanager":
                return new XOneFileManager(this, appData());

            case "soundmanager":
                return new SoundManager(this, appData());

            case "animation":
                // Animation objects need API level 12 (HONEYCOMB_MR1) or higher; older devices get
                // UnsupportedOperationException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                    throw new UnsupportedOperationException("Animations are only available on API levels equal or greater than Android Honeycomb");
                }
                return new Animation(this, appData());

            case "vibrationmanager":
                return new VibrationManager(this, appData());

            case "imagedrawing":
                return new ImageDrawing(this, appData());

            case "wificonfiguration":
                return new XOneWifiConfiguration(this, appData());

            case "wifimanager":
                return new XOneWifiManager(this, appData());

            case "websocket":
                return new XOneWebSocket(this);

            case "xonereplicaconsole":
                // Several objects need the script runtime interface. The cast of appData() to
                // IScriptRuntime throws ClassCastException if the model does not implement it, and
                // passes null through when appData is null.
                return new XoneReplicaConsole(this, (IScriptRuntime) appData());

            case "loomis":
                result = loadPlugin("com.pelvera.android.loomis", "com.pelvera.android.loomis.LoomisManager");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.loomis_module_not_installed));
                }
                return result;

            case "nativeobjectwrapper":
                return new NativeObjectWrapper(this, (IScriptRuntime) appData());

            case "gpstools":
                return new GpsTools(this, appData());

            case "accountmanager":
                return new ScriptAccountManager(this, (IScriptRuntime) appData());

            case "filesystemobject":
            case "scripting.filesystemobject":
            case "filectl.filesystem":
                return new XoneFileSystemObject((IScriptRuntime) appData());

            case "filectl.file":
            case "fileobject":
                return new XoneFileObject(this, (IScriptRuntime) appData());

            case "androidintent":
                return new AndroidIntent(this, (IScriptRuntime) appData());

            case "xoneocr":
                result = loadPlugin("com.pelvera.android.ocr", "com.pelvera.android.ocr.XOneOCR");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.ocr_module_not_installed));
                }
                return result;

            case "worker":
                return new WebWorker();

            case "beaconymanager":
                return new BeaconyManager(this, appData());

            case "tensorflow":
                result = loadPlugin("com.pelvera.android.tensorflowlite", "com.pelvera.android.tensorflowlite.TensorFlowScript");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.tensorflowmodulenotinstalled));
                }
                return result;

            case "xonesigner":
                result = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.SignerHelper");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.signer_module_not_installed));
                }
                return result;

            case "keystore":
                result = loadPlugin("com.pelvera.android.signer", "com.pelvera.android.signer.XOneKeyStore");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.signer_module_not_installed));
                }
                return result;

            case "debugtools":
                return new XOneDebugTools(this, appData());

            case "xonepdf":
                result = loadPlugin("com.pelvera.android.pdf", "com.pelvera.android.pdf.XOnePDF");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.pdf_module_not_installed));
                }

                return result;

            case "bundle":
                return new ScriptBundleWrapper((Bundle) null);

            case "iniparser":
                return new IniParser(this, appData());

            case "xonevoip":
                result = loadPlugin("com.pelvera.android.voip", "com.pelvera.android.voip.XOneVoIP");

                if (!Utils.isInstalled(getApplicationContext(), "com.pelvera.android.voip")) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.voip_module_not_installed));
                }

                return result;

            // NFC support is looked up by class name inside this APK rather than in a separate
            // package. A missing class gives null and then the exception.
            case "xonenfc":
                result = loadEmbeddedPlugin("com.pelvera.android.nfc.runtimeobjects.XoneNFCRuntime");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.nfc_module_not_installed));
                }

                return result;

            case "xonetwitter":
                result = loadPlugin("com.pelvera.android.twitter", "com.pelvera.db.twitter.TwitterRuntimeObject");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.twitter_module_not_installed));
                }

                return result;

            case "amazonappstore":
                return new AmazonAppStore(this, (IScriptRuntime) appData());

            case "pinpadpayment":
                result = loadPlugin("com.pelvera.android.pinpad", "com.pelvera.android.pinpad.PinpadPayment");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.pinpad_module_not_installed));
                }

                return result;

            case "veridasmanager":
                result = loadPlugin("com.pelvera.android.veridas", "com.pelvera.android.veridas.VeridasManager");

                if (result == null) {
                    throw new PluginNotInstalledException(xoneApp.get().getString(R.string.veridasmodulenotinstalled));
                }

                return result;

            case "sqlmanager":
                return new SqlManager(this, appData());
        }

        // Generic plugin syntax is "package,class" or "package,class,hash1;hash2". Spaces are
        // stripped first, so "com.a.p, com.a.p.Obj" also works. With three parts, only the listed
        // certificate hashes are accepted for that load, instead of the set from
        // getTrustedPluginSignatures.
        if (sValue.contains(",")) {
            String[] params = sValue.replaceAll(" ", "").split(",");
            // Exactly two or three comma-separated parts are accepted; for example, "a,b,c,d"
            // throws IllegalArgumentException. The package must also be installed before any
            // loading is tried.
            if (params.length != 2 && params.length != 3) throw new IllegalArgumentException("Invalid parameter count");
            if (!Utils.isInstalled(this, params[0])) {
                throw new PluginNotInstalledException(
                    String.format(getString(R.string.plugin_is_not_installed), params[0])
                );
            }

            if (params.length == 3) {
                String[] hashes = params[2].split(";");
                HashSet<String> signatures = new HashSet<>(hashes.length);
                Collections.addAll(signatures, hashes);
                return loadPlugin(params[0], params[1], signatures);
            } else {
                return loadPlugin(params[0], params[1]);
            }
        } else {
            // A name without a comma is looked up as a plugin alias. An unknown alias throws
            // PluginNotInstalledException, with the alias in the message.
            PluginInfo pi = XOnePluginLoader.findPluginByAlias(this, sValue);

            if (pi == null) {
                throw new PluginNotInstalledException(String.format(
                                getString(R.string.plugin_is_not_installed),
                                sValue
                        )
                );
            }

            return loadPlugin(pi.getPackageName(), pi.getClassId());
        }
    }

    /**
     * Returns null for a null or empty argument array. Otherwise all values go to XoneCreateObject
     * together with the script runtime.
     */
    @Override
    public IRuntimeObject CreateObjectEx(Object[] values) {
        if (values == null || values.length < 1) {
            return null;
        }
        return new XoneCreateObject((IScriptRuntime) appData(), values);
    }

    /**
     * Resolves well-known global script objects by case-insensitive name. Most are created on
     * first use and cached in fields, so every script shares one instance. "replica" returns a new
     * console each time, and "xonesigner" and "xonenfc" delegate to CreateObject, so they also
     * produce new objects. Unlisted names and an empty name return null.
     */
    public IRuntimeObject GetReservedObject(String sName) {
        if (TextUtils.isEmpty(sName)) {
            return null;
        }

        switch (sName.toLowerCase(Locale.US)) {
            case "paymentmanager":
                if (paymentManager == null) {
                    paymentManager = new PaymentManager(this);
                }
                return paymentManager;

            case "sensormanager":
                if (sensorManager == null) {
                    sensorManager = new ScriptSensorManager(this, appData());
                }
                return sensorManager;

            case "fingerprintmanager":
                if (fingerprintManager == null) {
                    fingerprintManager = new XOneFingerprintManager(this, appData());
                }
                return fingerprintManager;

            case "crypto":
                if (crypto == null) {
                    crypto = new ScriptCrypto(this, appData());
                }
                return crypto;

            case "appbroadcastmanager":
                if (appBroadcastManager == null) {
                    appBroadcastManager = new AppBroadcastManager(this, (IScriptRuntime) appData());
                }
                return appBroadcastManager;

            case "minitsmanager":
                if (minitsManager == null) {
                    minitsManager = new MinitsManager(this, appData());
                }
                return minitsManager;

            case "efidiagitv":
                if (efiDiagItv == null) {
                    // Plugin-backed reserved objects are cached only once loadPlugin returns
                    // non-null. While the package is missing, each request tries the load again
                    // and returns null.
                    efiDiagItv = loadPlugin("com.pelvera.android.efidiagitv", "com.pelvera.android.efidiagitv.EfiDiagItv");
                }
                return efiDiagItv;

            case "smsservice":
                if (smsServiceService == null) {
                    smsServiceService = new SmsService(this, appData());
                }
                return smsServiceService;

            case "codescanner":
                if (codeScanner == null) {
                    codeScanner = loadPlugin("com.pelvera.android.plugin.barcode", "com.pelvera.android.barcodeplugin.CodeScanner");
                }
                return codeScanner;

            case "biometricsmanager":
                if (biometricsManager == null) {
                    biometricsManager = new XOneBiometricsManager(this, appData());
                }
                return biometricsManager;

            case "xonesigner":
                return CreateObject("XoneSigner");

            case "packagemanager":
                if (packageManager == null) {
                    packageManager = new XOnePackageManager(this, appData());
                }
                return packageManager;

            case "$http":
                if (httpRuntimeObject == null) {
                    httpRuntimeObject = new HttpRuntimeObject(this, appData());
                }
                return httpRuntimeObject;

            case "push":
            case "pushmessage":
                if (pushMessage == null) {
                    pushMessage = new PushMessage(this, appData());
                }
                return pushMessage;

            case "ml":
                if (ml == null) {
                    ml = loadPlugin("com.pelvera.android.tensorflowlite", "com.pelvera.android.tensorflowlite.AppMachineLearningScript");
                }
                return ml;

            case "replica":
                return new XoneReplicaConsole(this, (IScriptRuntime) appData());

            case "deviceinfo":
                if (deviceInfo == null) {
                    deviceInfo = new DeviceInfo(this, null);
                }
                return deviceInfo;

            case "serial":
                if (serialPort == null) {
                    // Shares the serialPort field with CreateObject("serialport"), so both names
                    // return the same instance once the plugin has loaded.
                    serialPort = loadPlugin("com.pelvera.android.serialport", "com.pelvera.android.serialport.SerialPort");
                }
                return serialPort;

            case "bleserial":
                if (bleSerialPort == null) {
                    bleSerialPort = new BleSerialPort(this, appData());
                }
                return bleSerialPort;

            case "systemsettings":
                if (systemSettings == null) {
                    systemSettings = new SystemSettings(this, (IScriptRuntime) appData());
                }
                return systemSettings;

            case "bluetoothserial":
                if (btSerialPort == null) {
                    btSerialPort = new BluetoothSerialPort(this, appData());
                }
                return btSerialPort;

            case "clipboard":
                if (clipboard == null) {
                    clipboard = new XOneClipboard(this, appData());
                }
                return clipboard;

            case "xonenfc":
                return CreateObject("XoneNFC");
        }

        return null;
    }

    public int getBaseWidth() {
        return nBaseWidth;
    }

    public int getBaseHeight() {
        return nBaseHeight;
    }

    public void setExitApp(boolean b) {
        bExitApp = b;
    }

    /**
     * Opens a project file under the execution path. The name is first transformed by
     * getCryptoFormatFile and then localized. When that file is missing and a locked .sec file was
     * requested, the untransformed .sec name is tried as well. Returns null instead of throwing
     * when nothing is found. Paths ending in .sec are opened through
     * CryptoFiles.getDecryptedInputStream, other files as a FileInputStream, and the caller must
     * close the stream.
     */
    public InputStream LoadFile(String sFilePath, boolean bLockFile) throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
        String sFileToUse = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sFilePath, bLockFile);
        String sFileToUseLocaleFile = LocalizationUtils.getLocaleFileName(this, sFileToUse, useTranslation());
        File file = new File(sFileToUseLocaleFile);
        InputStream is = null;

        if (file.exists() && file.isFile()) {
            // Do nothing
        } else {
            if (bLockFile && sFilePath.toLowerCase().endsWith(".sec")) {
                sFileToUse = LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sFilePath, useTranslation());
                file = new File(sFileToUse);

                if (file.exists() && file.isFile()) {
                    // Do nothing
                } else
                    return null;
            } else {
                return null;
            }
        }
        if (file.getAbsolutePath().toLowerCase().endsWith(".sec")) {
            if (m_masterPass == null) {
                m_masterPass = new byte[17];
                new SecureRandom().nextBytes(m_masterPass);
            }
            is = CryptoFiles.getDecryptedInputStream(file, m_masterPass);
        } else {
            is = new FileInputStream(file);
        }
        return is;
    }

    /**
     * Repeats LoadFile's lookup, including the .sec fallback, so it returns true exactly when
     * LoadFile would find a file to open.
     */
    public boolean FileExist(String sFilePath, boolean bLockFile) {
        String sFileToUse = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sFilePath, bLockFile);
        String sFileToUseLocaleFile = LocalizationUtils.getLocaleFileName(this, sFileToUse, useTranslation());
        File file = new File(sFileToUseLocaleFile);

        if (file.exists() && file.isFile()) {
            // Do nothing
        } else {
            if (bLockFile && sFilePath.toLowerCase().endsWith(".sec")) {
                sFileToUse = LocalizationUtils.getLocaleFileName(getApplicationContext(), sExecutionPath + sFilePath, useTranslation());
                file = new File(sFileToUse);

                if (file.exists() && file.isFile()) {
                    // Do nothing
                } else
                    return false;
            } else {
                return false;
            }
        }

        if (file.getAbsolutePath().toLowerCase().endsWith(".sec")) {
            if (m_masterPass == null) {
                m_masterPass = new byte[17];
                new SecureRandom().nextBytes(m_masterPass);
            }
        }
        return true;
    }

    /**
     * Resolves the same transformed and localized path as LoadFile, without the .sec fallback. It
     * returns the path string rather than a stream, and throws FileNotFoundException instead of
     * returning null.
     */
    public String getIncludeFilePath(String sPath, boolean bForceSecurity) throws FileNotFoundException {
        String sFileToUse = sExecutionPath + LocalizationUtils.getCryptoFormatFile(sPath, bForceSecurity);
        String sFileToUseLocaleFile = LocalizationUtils.getLocaleFileName(this, sFileToUse, useTranslation());

        // An empty result from the path helpers is reported as NullPointerException rather than
        // FileNotFoundException.
        if (TextUtils.isEmpty(sFileToUseLocaleFile)) {
            throw new NullPointerException("sPath == null");
        }

        File file = new File(sFileToUseLocaleFile);

        if (file.exists() && file.isFile()) {
            // Do nothing
        } else
            throw new FileNotFoundException("File " + file.getAbsolutePath() + " not found");
        return sFileToUseLocaleFile;
    }

    /**
     * Reads the service state held by XOnePhoneServiceListener. The result is true only when the
     * cellular radio reports STATE_IN_SERVICE; Wi-Fi connectivity plays no part.
     */
    public boolean isMobileNetworkAvailable() {
        XOnePhoneServiceListener phoneServiceListener = XOnePhoneServiceListener.getInstance();

        if (phoneServiceListener == null) {
            return false;
        }

        ServiceState serviceState = phoneServiceListener.getServiceState();

        return serviceState != null && serviceState.getState() == ServiceState.STATE_IN_SERVICE;
    }

    private HotswapServer hotswapServer;
    private HotswapServerTransport hotswapServerTransport;

    /**
     * Starts the hotswap server once and returns the same instance on later calls. Non-debuggable
     * builds, and builds without the HotswapUtils class, return null; the class is reached by
     * reflection, so this file compiles without it. A present class whose startServer method is
     * missing, or whose call returns no transport, throws NullPointerException, which onCreate
     * catches.
     */
    public HotswapServer startHotswapServer() {
        if (hotswapServer != null) {
            return hotswapServer;
        }

        if (!Utils.isDebuggable(this)) {
            return null;
        }

        Class hotswapUtils = WrapReflection.SafeGetClass("com.pelvera.android.hotswap.HotswapUtils");
        if (hotswapUtils == null) {
            DebugLog("Hotswap server is not present on this build.");
            return null;
        }

        Method method = WrapReflection.SafeGetMethod(hotswapUtils, "startServer", new Class[]{IXoneAndroidApp.class, String.class});
        if (method == null) {
            throw new NullPointerException("Cannot obtain startServer() method!");
        }

        hotswapServerTransport = (HotswapServerTransport) WrapReflection.UnsafeInvoke(null, method, this, "websocket");

        if (hotswapServerTransport == null) {
            throw new NullPointerException("Error starting hotswap server in debug build, transport is null! Check stack trace for details");
        }

        hotswapServer = hotswapServerTransport.getImplementation();

        return hotswapServer;
    }

    public HotswapServerTransport getHotswapServerTransport() {
        return hotswapServerTransport;
    }

    public HotswapServer getHotswapServer() {
        return hotswapServer;
    }

    public boolean isHotswappingCode() {
        return hotswapServer != null && hotswapServer.isHotswappingCode();
    }

    public void setIsHotswappingCode(boolean isHotswapping) {
        if (hotswapServer == null) {
            return;
        }

        hotswapServer.setIsHotswappingCode(isHotswapping);
    }

    public boolean isEmsCompatibilityMode() {
        return bEmsCompatibilityMode;
    }

    public boolean isScaleFontsize() {
        return bScaleFontsize;
    }

    /**
     * Factory the job library calls to build jobs. Tags are matched by prefix, so "maintenanceJob"
     * followed by any suffix creates a MaintenanceJob. Unknown tags return null.
     */
    @Override
    public Job create(String tag) {
        if (tag.startsWith("maintenanceJob")) {
            return new MaintenanceJob();
        } else if (tag.startsWith("CloseFrameworkJob")) {
            return new CloseFrameworkJob(this);
        }
        return null;
    }

    private boolean bIsInForeground;

    /**
     * ProcessLifecycleOwner reports ON_START when the first activity starts and ON_STOP when the
     * last one stops, slightly delayed so configuration changes do not count. The flag therefore
     * tracks the whole app rather than single screens.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForeground() {
        bIsInForeground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackground() {
        bIsInForeground = false;
    }

    public boolean isInForeground() {
        return bIsInForeground;
    }

    public boolean isInBackground() {
        return !bIsInForeground;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    private boolean bDeleteCacheOnExit;

    /**
     * Creates a fresh data model and resets the app to an unnamed state. sAppName is empty here,
     * so on Android 10 and later, with files dir /data/data/pkg/files, the store path becomes
     * /data/data/pkg/app_ and the files path /data/data/pkg/app_/files/ until setAppName runs.
     * That branch leaves sExecutionPath unchanged. On older releases, the execution path is built
     * under external storage when it is mounted, or is empty otherwise.
     */
    public void initAllApp() {
        sScreenOrientation = null;
        bAppIsLoad = false;
        sAppName = "";
        appData = new XoneApplication(this, getApplicationContext(), this
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dataFolder = getFilesDir().getParentFile();
            File execFolder = new File(dataFolder, "app_" + sAppName);
            File executionFolderFiles = new File(execFolder, "files");

            setStorePath(execFolder.getAbsolutePath());
            setAbsoluteFilePath(executionFolderFiles.getAbsolutePath() + "/");
        } else {
            String sAppSystemPath;

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                sAppSystemPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                sExecutionPath = sAppSystemPath + "/xone/" + sAppName;
                setStorePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + sAppName);
            } else {
                sExecutionPath = "";
            }
        }
        addDefaultSettings();
    }

    /**
     * Resets per-app settings to their defaults. It must run after the store path has been set,
     * because the files path is built from it.
     */
    private void addDefaultSettings() {
        sAppVersion = "1.0";
        setAbsoluteFilePath(getStorePath() + "/files/");
        lstMenus = null;
        notifyIds = new Vector<>();
        setHasInactivity(false);
        nInactivityTime = 3;
        mainEntryHandler = null;
        bCompatibilityMode = false;
        setLastEditView(null);
        setExitApp(false);
    }

    /**
     * Fixes all per-app paths for the named app and pushes them into appData, so it must follow
     * initAllApp. With appData null it throws after the fields have already changed. On Android 10
     * and later, the name "demo" with files dir /data/data/pkg/files gives execution path
     * /data/data/pkg/app_demo/, store path /data/data/pkg/app_demo and files path
     * /data/data/pkg/app_demo/files/.
     */
    public void setAppName(String sValue) throws IOException {
        String sAppSystemPath;

        if (TextUtils.isEmpty(sValue)) {
            throw new NullPointerException("sAppName == null");
        }

        File file;

        sAppName = sValue;
        sExecutionPath = (getApplicationContext().getFilesDir().getParent() + "/app_" + sAppName
                + "/");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File dataFolder = getFilesDir().getParentFile();
            File execFolder = new File(dataFolder, "app_" + sAppName);
            File executionFolderFiles = new File(execFolder, "files");
            setStorePath(execFolder.getAbsolutePath());
            setAbsoluteFilePath(executionFolderFiles.getAbsolutePath() + "/");
            sAppSystemPath = "";
        } else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sAppSystemPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            setStorePath(Environment.getExternalStorageDirectory().getAbsolutePath() + "/xone/app_" + sAppName);
            setAbsoluteFilePath(getStorePath() + "/files/");
            file = new File(getAbsoluteFilePath());
            if (!file.exists() && PermissionManager.isPermissionGrantedFullCheck(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!file.mkdirs()) {
                    throw new IOException("Cannot create directory " + file.getAbsolutePath());
                }
            }
        } else {
            // Without external storage, store and files paths are derived from the execution path.
            // The SD card path given to appData is null on this branch and empty on the Android 10
            // branch.
            sAppSystemPath = null;
            setStorePath(sExecutionPath);
            setAbsoluteFilePath(sExecutionPath + "/files/");
        }

        if (appData != null) {
            appData.setAppPath(sExecutionPath);
            appData.setApplicationName(sAppName);
            appData.setFilesPath(getAbsoluteFilePath());
            appData.setSDCardPath(sAppSystemPath);
        } else {
            throw new NullPointerException("appData == null");
        }
    }

    private String getStorePath() {
        return sStorePath;
    }

    public String getAbsoluteFilePath() {
        return sFilesPath;
    }

    public void setAppisLoad(boolean b) {
        bAppIsLoad = b;
    }

    public void setUseTranslation(boolean b) {
        bUseTranslation = b;
    }

    /**
     * Uses the same prefix rules as getFormatPathFile, but against the files path. "./x.txt" with
     * files path "/data/data/pkg/app_demo/files/" gives "/data/data/pkg/app_demo/files/x.txt".
     */
    public String getFilesPath(String sValue) {
        StringBuilder strPath = new StringBuilder(getAbsoluteFilePath());
        if (sValue == null) {
            return null;
        }

        if (sValue.startsWith("./")) {
            strPath.append(sValue.substring(2));
        } else if (sValue.startsWith("/")) {
            return sValue;
        } else if (sValue.startsWith("../")) {
            strPath.append(sValue.substring(3));
        } else {
            strPath.append(sValue);
        }

        return strPath.toString();
    }

    /**
     * Unlike LoadFile, it applies no crypto name transformation and no decryption. It rethrows
     * FileNotFoundException to the caller, and returns null after printing for any other
     * exception.
     */
    public InputStream LoadFileThrowsFileNotFoundException(Context context, String sFilePath) throws FileNotFoundException {
        try {
            String sFileToUse = sExecutionPath + sFilePath;
            String sFileToUseLocaleFile = LocalizationUtils.getLocaleFileName(context, sFileToUse, useTranslation());
            return new FileInputStream(sFileToUseLocaleFile);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Starts script debugging only when the APK is debuggable, the debug socket flag is set (true
     * unless setDebugSocket(false) was called) and appData already exists.
     */
    public void runDebugguerIfNeeded() {
        boolean bIsDebugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (!bIsDebugBuild || !getDebugSocket()) {
            Utils.DebugLog("XOneAndroidFramework", "Debugguing is disabled");
            return;
        }

        Utils.DebugLog("XOneAndroidFramework", "Starting debugguer");
        IXoneApp appData = appData();
        if (appData == null) {
            Utils.DebugLog("XOneAndroidFramework", "Error while starting debugger, appData is null");
            return;
        }

        appData.StartDebugging();
    }

    private boolean bIsHoneywellScannerEnabled;

    /**
     * Creates singletons early so they exist before any screen. The phone listener created here is
     * the one isMobileNetworkAvailable reads later.
     */
    private void initSingletons() {
        XOnePhoneServiceListener.getInstance();

        SmsSenderService.start(this, true, 0L);

        XOneTracking.getInstance(this).start();

        HoneywellScannerManager.getInstance(this);
    }

    /**
     * Only logs the external files directories. Entries can be null for volumes that are not
     * available, and those are skipped.
     */
    private void initExternalDirectories() {
        File[] directories = ContextCompat.getExternalFilesDirs(this, null);

        if (directories != null && directories.length > 0) {
            for (File folder : directories) {
                if (folder != null) { // Do not check availability here. Folders may still be available on runtime.
                    Utils.DebugLog("XOneAndroidFramework", "Found external/shared/removable directory: " + folder.getAbsolutePath());
                }
            }
        } else {
            Utils.DebugLog("XOneAndroidFramework", "No external/shared/removable directories found.");
        }
    }

    /**
     * installIfNeeded is attempted only when the availability check passes. Its two checked
     * exceptions are printed rather than rethrown, so startup continues.
     */
    private void installGooglePlayServicesConscrypt() {
        try {
            if (isGooglePlayServicesUpdatedOrRepairable()) {
                ProviderInstaller.installIfNeeded(this);
            }
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts zero, which setGpsServiceVersion also treats as available, plus a short fixed list
     * of other status codes from isGooglePlayServicesAvailable. Any other code skips the provider
     * install.
     */
    private boolean isGooglePlayServicesUpdatedOrRepairable() {
        int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        switch (errorCode) {
            case 0:
            case 2:
            case 4:
            case 14:
            case 17:
                return true;
        }

        return false;
    }

    public RefreshMode getRefreshMode() {
        return refreshMode;
    }

    /**
     * Routes an error to the most specific handler available: the last edit view if it implements
     * IErrorHandler, else the current activity if it does, else only the stack trace is printed.
     * Null is ignored. The three other overloads follow the same order.
     */
    @Override
    public void handleError(Throwable t) {
        if (t == null) {
            return;
        }

        FragmentActivity fragmentActivity = getLastEditView();

        if (fragmentActivity instanceof IErrorHandler) {
            ((IErrorHandler) fragmentActivity).handleError(t);
            return;
        }

        Activity activity = getCurrentActivity();

        if (activity instanceof IErrorHandler) {
            ((IErrorHandler) activity).handleError(t);
            return;
        }

        t.printStackTrace();
    }

    /**
     * Empty messages are dropped. When no screen handles the message, it only reaches the debug
     * log.
     */
    @Override
    public void handleError(CharSequence sErrorMessage) {
        if (TextUtils.isEmpty(sErrorMessage)) {
            return;
        }

        FragmentActivity fragmentActivity = getLastEditView();

        if (fragmentActivity instanceof IErrorHandler) {
            ((IErrorHandler) fragmentActivity).handleError(sErrorMessage);
            return;
        }

        Activity activity = getCurrentActivity();

        if (activity instanceof IErrorHandler) {
            ((IErrorHandler) activity).handleError(sErrorMessage);
            return;
        }

        Utils.DebugLog(sErrorMessage);
    }

    /**
     * The listener is passed only to a screen's handler. When no screen takes the error, the
     * listener is never invoked.
     */
    @Override
    public void handleError(Throwable t, DialogInterface.OnClickListener listener) {
        if (t == null) {
            return;
        }

        FragmentActivity fragmentActivity = getLastEditView();

        if (fragmentActivity instanceof IErrorHandler) {
            ((IErrorHandler) fragmentActivity).handleError(t, listener);
            return;
        }

        Activity activity = getCurrentActivity();

        if (activity instanceof IErrorHandler) {
            ((IErrorHandler) activity).handleError(t, listener);
            return;
        }

        t.printStackTrace();
    }

    @Override
    public void handleError(CharSequence sErrorMessage, DialogInterface.OnClickListener listener) {
        if (TextUtils.isEmpty(sErrorMessage)) {
            return;
        }

        FragmentActivity fragmentActivity = getLastEditView();

        if (fragmentActivity instanceof IErrorHandler) {
            ((IErrorHandler) fragmentActivity).handleError(sErrorMessage, listener);
            return;
        }

        Activity activity = getCurrentActivity();

        if (activity instanceof IErrorHandler) {
            ((IErrorHandler) activity).handleError(sErrorMessage, listener);
            return;
        }

        Utils.DebugLog(sErrorMessage);
    }

    /**
     * Static access point used across the framework. It throws NullPointerException when called
     * before onCreate has stored the instance, for example from a ContentProvider, which Android
     * creates before Application.onCreate.
     */
    public static xoneApp get() {
        xoneApp app = instance;
        if (app == null) {
            throw new NullPointerException("Error. instance == null");
        }
        return app;
    }

    @Deprecated
    public static xoneApp getApplication() {
        return get();
    }

    public static Context getContext() {
        return get();
    }

    public static Resources getAppResources() {
        return get().getResources();
    }

    /**
     * Null before initAllApp and after closeApplication.
     */
    public static IXoneApp getAppData() {
        return get().appData;
    }

    /**
     * Kills this process by its own pid, with no further cleanup.
     */
    private static void killProc() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Minutes; the value takes effect at the next startTimer() call.
     */
    public synchronized void setInactivity(int nMinutes) {
        nInactivityTime = nMinutes;
    }

    public synchronized void setLastUserInteractionTime(Calendar now) {
        dateFrom = now;
    }

    public void startTimer() {
        startTimer(nInactivityTime);
    }

    /**
     * Also accepts the attribute spelled "frecuency". When both are empty the result is 300, and
     * 300 is also the default handed to SafeToLong for text that is not a number.
     */
    public static long getFrequencyCompat(IXmlNode maintainNode) {
        String frequency = XmlUtils.GetNodeAttr(maintainNode, "frequency", null);

        if (TextUtils.isEmpty(frequency)) { // Compatibility
            frequency = XmlUtils.GetNodeAttr(maintainNode, "frecuency", null);
        }
        if (TextUtils.isEmpty(frequency)) {
            return 300;
        }

        return NumberUtils.SafeToLong(frequency, 300L);
    }

    /**
     * Builds the schedule for a collection's maintenance node, or returns null when the node is
     * missing or has no children. The collection must be non-null, because its name is read
     * unconditionally.
     */
    public MaintenanceData getMaintenanceData(IXmlNode maintainNode, IXoneCollection oneCollection) {
        if (maintainNode == null) {
            return null;
        }
        if (maintainNode.getChildren() == null) {
            return null;
        }
        if (maintainNode.getChildren().size() == 0) {
            return null;
        }

        String period = XmlUtils.GetNodeAttr(maintainNode, "period", "X");
        long frequency = getFrequencyCompat(maintainNode);

        // Converts the frequency to milliseconds by period. The default "X" scales by 60*1000, so
        // 300 becomes 18,000,000. "S" scales by 1000, so 300 becomes 300,000. "H" scales by
        // 3,600,000, so 2 becomes 7,200,000. Any other period leaves the number unscaled.
        if ("X".equals(period)) {
            frequency *= 60;
            frequency *= 1000;
        } else if ("S".equals(period)) {
            frequency *= 1000;
        } else if ("H".equals(period)) {
            frequency *= 60;
            frequency *= 60;
            frequency *= 1000;
        }

        // executealways defaults to true, while show-errors, serialize and refresh default to
        // false.
        boolean bExecuteAlways = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintainNode, "executealways", "true"), true);

        String sName = XmlUtils.GetNodeAttr(maintainNode, "name");

        boolean bShowErrors = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintainNode, "show-errors", "false"), false);

        boolean bSerialize = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintainNode, "serialize", "false"), false);

        boolean bRefresh = StringUtils.ParseBoolValue(XmlUtils.GetNodeAttr(maintainNode, "refresh", "false"), false);

        String collName = oneCollection.getName();

        return new MaintenanceData(sName, collName, bExecuteAlways, bShowErrors, bSerialize, bRefresh, frequency);
    }

    /**
     * Schedules one InactivityTimerTask after nMinutes; the default 3 gives 3*60*1000 = 180,000
     * ms. Earlier tasks stay scheduled, because schedule adds a task rather than replacing one.
     */
    public void startTimer(int nMinutes) {
        if (timer == null) {
            timer = new Timer(true);
        }
        timer.schedule(new InactivityTimerTask(this), nMinutes * 60 * 1000);
    }

    /**
     * Establece el path de ficheros del proyecto
     */
    private void setAbsoluteFilePath(String sValue) {
        sFilesPath = sValue;
    }

    private void setStorePath(String sValue) {
        sStorePath = sValue;
    }

    /**
     * Lets File join parent and child, with none of getFormatPathFile's prefix handling, so "./a"
     * is kept as a literal path segment.
     */
    public File getFilePath(String sValue) {
        return new File(sExecutionPath, sValue);
    }

    public boolean getAppisLoad() {
        return bAppIsLoad;
    }

    /**
     * Appends in call order. Order matters, because getMenusItem returns the first matching entry
     * and otherwise the first one.
     */
    public void setMenusItem(MenuParentItem mpi, ArrayList<Pair<String, String>> userProps) {
        if (lstMenus == null) {
            lstMenus = new ArrayList<>();
        }
        mpi.setUserProps(userProps);
        lstMenus.add(mpi);
    }

    /**
     * Picks the menu for the given object. It returns null when there are no menus, the only menu
     * when there is one without checking its properties, else the first whose user properties
     * match, and else the first menu.
     */
    public MenuParentItem getMenusItem(IXoneObject oneObject) throws Exception {
        MenuParentItem mpi;

        if (lstMenus == null) {
            return null;
        }
        if (lstMenus.size() == 0) {
            return null;
        }
        if (lstMenus.size() == 1) {
            return lstMenus.get(0);
        }
        for (int i = 0; i < lstMenus.size(); i++) {
            mpi = lstMenus.get(i);
            if (evalNodeUser(mpi, oneObject)) {
                return mpi;
            }
        }

        return lstMenus.get(0);
    }

    /**
     * Returns true when at least one pair has a property name, and every named pair either has an
     * empty expected value or equals the object's raw field. Pairs (role, admin) and (site, empty)
     * match an object whose role is "admin", whatever its site. Pairs with an empty name are
     * skipped and do not count, so a list of only such pairs gives false.
     */
    private static boolean evalNodeUser(MenuParentItem mpi, IXoneObject oneObject) throws Exception {
        Pair<String, String> userProperties;
        ArrayList<Pair<String, String>> userProps;
        boolean bRet = false;
        String strProperty;
        String strValue;

        if (mpi == null) {
            return false;
        }
        if (oneObject == null) {
            return false;
        }

        userProps = mpi.getUserProps();

        if (userProps == null) {
            return false;
        }
        if (userProps.size() == 0) {
            return false;
        }

        for (int i = 0; i < userProps.size(); i++) {
            userProperties = userProps.get(i);

            strProperty = userProperties.first;
            if (TextUtils.isEmpty(strProperty)) {
                continue;
            }

            strValue = userProperties.second;
            if (!TextUtils.isEmpty(strValue) && !TextUtils.equals(strValue, oneObject.GetRawStringField(strProperty))) {
                return false;
            }
            bRet = true;
        }
        return bRet;
    }

    /**
     * Registered on the application context, so the receiver stays active for the life of the
     * process; nothing here unregisters it.
     */
    private void registerUserUnlockedReceiver() {
        BroadcastReceiver unlockReceiver = new UserUnlockedReceiver();
        IntentFilter userUnlocked = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(unlockReceiver, userUnlocked);
    }

    /**
     * False for empty names and for directories; only existing regular files count.
     */
    public static boolean fileExists(String sFileName) {
        if (TextUtils.isEmpty(sFileName)) {
            return false;
        }

        File file = new File(sFileName);
        return file.exists() && file.isFile();
    }

    public void pushMsgBoxObject(IXoneObject objDataBinding, Integer intentID) {
        if (messageBoxObjects == null) {
            messageBoxObjects = new SparseArray<>();
        }

        if (objDataBinding != null) {
            messageBoxObjects.put(intentID, objDataBinding);
        }
    }

    /**
     * Consumes the entry, so a second pop with the same id returns null. Keys are object hash
     * codes, so two objects with equal hash codes share one slot and the later push wins.
     */
    public IXoneObject popMsgBoxObject(Integer intentID) {
        if (messageBoxObjects == null) {
            return null;
        }

        IXoneObject oneObject = messageBoxObjects.get(intentID);
        if (oneObject != null) {
            messageBoxObjects.delete(intentID);
        }
        return oneObject;
    }

    /**
     * Registers a framework screen under the given key. A null activity removes that key instead,
     * and activities that are not IXoneActivity are ignored.
     */
    public void addActivityToStack(Activity activity, Integer hashCode) {
        if (activity == null) {
            activityStack.remove(hashCode);
        }

        if (activity instanceof IXoneActivity) {
            activityStack.put(hashCode, new WeakReference<>((IXoneActivity) activity));
        }
    }

    public void removeActivityFromStack(Integer hashCode) {
        int idx = activityStack.indexOfKey(hashCode);

        if (idx >= 0) {
            activityStack.remove(hashCode);
        }
    }

    public void dropEditObject(Integer intentID) {
        if (editObjects == null) {
            return;
        }

        editObjects.remove(intentID);
    }

    public IXoneObject getEditObject(Integer intentId) {
        if (editObjects == null) {
            return null;
        }
        return editObjects.get(intentId);
    }

    public void setCompanyColor(String color) {
        sCompanyColor = color;
    }

    public void setDefaultForecolor(String color) {
        sDefaultForecolor = color;
    }

    /**
     * Parses the stored text on every call; null or unparsable text gives black.
     */
    public int getDefaultForecolor() {
        try {
            return Color.parseColor(sDefaultForecolor);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    /**
     * Returns the live vector rather than a copy, or null after closeApplication.
     */
    public Vector<String> getNotifyIDs() {
        return notifyIds;
    }

    public void setHasInactivity(boolean b) {
        bHasInactivity = b;
    }

    public boolean getHasInactivity() {
        return bHasInactivity;
    }

    /**
     * Shows a template-based box on the last edit view through handler message 705. With an
     * object, the object is parked in messageBoxObjects under its hash code and only that id
     * travels in the bundle. Without one, the template file name is sent instead.
     */
    public void showMessageBox(IXoneObject oneObject, String sFileName, String sTitle, String sMessage) {
        IXoneActivity activity = (IXoneActivity) getLastEditView();
        if (activity == null) {
            throw new IllegalStateException("No activity found");
        }
        // The missing-screen check comes first, so it throws even while the app is exiting. With a
        // screen present, an exiting app silently skips the box.
        if (isExitApp()) {
            return;
        }

        Handler uiHandler = activity.getHandler();
        Message msg = uiHandler.obtainMessage(705);
        msg.what = 705;

        Bundle bundle = new Bundle();
        if (oneObject != null) {
            pushMsgBoxObject(oneObject, oneObject.hashCode());
            bundle.putInt("objectId", oneObject.hashCode());
        } else {
            bundle.putString("templatename", sFileName);
        }
        bundle.putString("title", sTitle);
        bundle.putString("message", sMessage);

        msg.setData(bundle);
        activity.getHandler().sendMessage(msg);
    }

    public void setCompanyExtraColor(String color) {
        sCompanyExtraColor = color;
    }

    public void setMainEntryHandler(Handler h) {
        mainEntryHandler = h;
    }

    public Handler getMainEntryHandler() {
        return mainEntryHandler;
    }

    /**
     * Matching is case-insensitive, so "V2" also works. Any other text throws
     * IllegalArgumentException, and null throws NullPointerException.
     */
    public void setGpsServiceVersion(String sValue) {
        if (sValue.compareToIgnoreCase("v1") == 0) {
            gpsServiceVersion = GpsServiceVersion.VERSION_1;
        } else if (sValue.compareToIgnoreCase("v2") == 0) {
            int googlePlayStatusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());

            if (googlePlayStatusCode == 0) { // Use v2
                gpsServiceVersion = GpsServiceVersion.VERSION_2;
            } else { // Fallback to v1 if Google Play Services is not available/outdated
                gpsServiceVersion = GpsServiceVersion.VERSION_1;
            }
        } else {
            throw new IllegalArgumentException("Unsupported GPS service version " + sValue);
        }
    }

    /**
     * Falls back to version 2 on first read, without the Play Services check that
     * setGpsServiceVersion performs.
     */
    public GpsServiceVersion getGpsServiceVersion() {
        if (gpsServiceVersion == null) {
            gpsServiceVersion = GpsServiceVersion.VERSION_2;
        }

        return gpsServiceVersion;
    }

    /**
     * Runs the company's oncallstart node with ##NUMERO## set to the number. If an oncallend node
     * exists, it waits one second on the calling thread and then listens for the call's end.
     * Nothing happens without a company object. Exceptions, including interruption of the sleep,
     * are printed and swallowed.
     */
    public static void setupOnCallNodes(String sPhoneNumber) {
        IXoneObject company = getCompany();

        if (company == null) {
            return;
        }

        try {
            IXmlNode onCallStartNode = company.GetNode("oncallstart");
            IXmlNode onCallEndNode = company.GetNode("oncallend");

            if (onCallStartNode != null) {
                company.setVariables("##NUMERO##", sPhoneNumber);
                company.ExecuteNode("oncallstart");
            }

            if (onCallEndNode != null) {
                Thread.sleep(1000);
                ScriptPhoneCallListener.listen(sPhoneNumber);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static IXoneObject getCompany() {
        IXoneApp app = getAppData();

        if (app == null) {
            return null;
        }

        return app.getCompany();
    }

    public boolean isHoneywellScannerEnabled() {
        return bIsHoneywellScannerEnabled;
    }

    public void setIsHoneywellScannerEnabled(boolean bIsHoneywellScannerEnabled) {
        this.bIsHoneywellScannerEnabled = bIsHoneywellScannerEnabled;
    }

    /**
     * Returns false instead of throwing when the last edit view is missing or is not a
     * XoneBaseActivity. Exceptions from starting the scan propagate to the caller.
     */
    public boolean startScanner(String sElement, String sNodeToExec) throws Exception {
        IXoneActivity lastEditView = (IXoneActivity) getLastEditView();

        if (!(lastEditView instanceof XoneBaseActivity)) {
            DebugLog("xoneApp.startScanner(): No last edit view found");
            return false;
        }

        ((XoneBaseActivity) lastEditView).startScanner(sElement, sNodeToExec);
        return true;
    }

    /**
     * Same dispatch as the string overload, but the options come from a script object.
     */
    public void startGps(NativeObject no) {
        switch (getGpsServiceVersion()) {
            case VERSION_1:
                startGpsV1Service(no);
                break;

            case VERSION_2:
                startGpsV2Service(no);
                break;
        }
    }

    /**
     * Missing keys default to an empty name, interval 0 and flag 0. The -1 substitutions of the
     * next method apply only to explicit -1 values, not to absent keys.
     */
    public void startGpsV2Service(NativeObject no) {
        String sName = RhinoUtils.SafeGetString(no, "nodeName", "");
        long nTimeBetweenUpdates = RhinoUtils.SafeGetLong(no, "timeBetweenUpdates", 0L);
        int gpsFlag = RhinoUtils.SafeGetInt(no, "flag", 0);

        startGpsV2Service(sName, nTimeBetweenUpdates, gpsFlag);
    }

    /**
     * -1 selects defaults. (null, -1, -1) starts the service with callback_nodename "",
     * gps_interval 60000 and gps_flag 0. startService returns null when the service component
     * cannot be found, and that case is only logged.
     */
    public void startGpsV2Service(String sName, long nTimeBetweenUpdates, int gpsFlag) {
        if (TextUtils.isEmpty(sName)) {
            sName = "";
        }

        if (nTimeBetweenUpdates == -1) {
            nTimeBetweenUpdates = 60000L;
        }

        if (gpsFlag == -1) {
            gpsFlag = 0;
        }

        Intent xoneGPSService = new Intent();
        xoneGPSService.setClass(getApplicationContext(), XoneGPSServiceV2.class);

        xoneGPSService.putExtra("callback_nodename", sName);
        xoneGPSService.putExtra("gps_interval", nTimeBetweenUpdates);
        xoneGPSService.putExtra("gps_flag", gpsFlag);

        if (startService(xoneGPSService) == null) {
            Utils.DebugLog("XOneAndroidFramework", "Cannot start gps v2 service");
        }
    }

    public boolean stopGpsV2Service() {
        Intent xoneGPSService = new Intent();
        xoneGPSService.setClass(getApplicationContext(), XoneGPSServiceV2.class);
        return stopService(xoneGPSService);
    }

    /**
     * Starts the version 1 service only when it is not already running, passing interval and
     * minimum distance (default 3) as extras. When it is running, a CGSGPSDownloadThread is
     * started instead and the options are ignored.
     */
    public void startGpsV1Service(NativeObject no) {
        if (isServiceNotRunning(XoneGPSService.class)) {
            Intent xoneGPSService = new Intent();
            xoneGPSService.setClass(getApplicationContext(), XoneGPSService.class);

            int timeBetweenUpdates = RhinoUtils.SafeGetInt(no, "timeBetweenUpdates", 0);
            int metersDistanceRange = RhinoUtils.SafeGetInt(no, "minimumMetersDistanceRange", 3);

            xoneGPSService.putExtra("time_between_updates", timeBetweenUpdates);
            xoneGPSService.putExtra("meters_distance_range", metersDistanceRange);

            startService(xoneGPSService);
        } else {
            new CGSGPSDownloadThread(getApplicationContext()).start();
        }
    }

    public void startGpsV1Service() {
        if (isServiceNotRunning(XoneGPSService.class)) {
            Intent xoneGPSService = new Intent();
            xoneGPSService.setClass(getApplicationContext(), XoneGPSService.class);
            startService(xoneGPSService);
        } else {
            new CGSGPSDownloadThread(getApplicationContext()).start();
        }
    }

    public boolean stopGpsV1Service() {
        Intent xoneGPSService = new Intent();
        xoneGPSService.setClass(getApplicationContext(), XoneGPSService.class);
        return stopService(xoneGPSService);
    }

    /**
     * Scans getRunningServices for a service from this package with the given class name. On
     * Android 8 and later that call lists only the caller's own services, which is all this check
     * needs.
     */
    public boolean isServiceNotRunning(Class<?> serviceClass) {
        final String className = serviceClass.getName();
        ActivityManager manager = getActivityManager();
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        for (int i = 0; i < services.size(); i++) {
            ComponentName service = services.get(i).service;
            if (getPackageName().equals(service.getPackageName()) && className.equals(service.getClassName())) {
                return false;
            }
        }
        return true;
    }

    public void setAppTheme(String sAppTheme) {
        if (TextUtils.isEmpty(sAppTheme)) {
            this.sAppTheme = "";
        } else {
            this.sAppTheme = sAppTheme;
        }
    }

    /**
     * Null clears the reference so getMainEntry returns null; otherwise a new weak reference
     * replaces the old one. The two setters below behave the same way.
     */
    public void setMainEntry(mainEntry activity) {
        if (activity == null) {
            weakReferenceMainEntry = null;
        } else {
            weakReferenceMainEntry = new WeakReference<>(activity);
        }
    }

    public void setCurrentActivity(Activity activity) {
        if (activity == null) {
            weakReferenceCurrentActivity = null;
        } else {
            weakReferenceCurrentActivity = new WeakReference<>(activity);
        }
    }

    public void setLastEditView(IXoneActivity activity) {
        if (activity == null) {
            weakReferenceLastEditView = null;
        } else {
            weakReferenceLastEditView = new WeakReference<>(activity);
        }
    }

    public void setCompatibilityMode(boolean b) {
        bCompatibilityMode = b;
    }

    public void setDeletecacheonexit(boolean b) {
        bDeleteCacheOnExit = b;
    }

    public boolean isDeletecacheonexit() {
        return bDeleteCacheOnExit;
    }

    public void setMessageBoxCreated(boolean bValue) {
        bMessageBoxCreated = bValue;
    }

    public boolean isMessageBoxNotCreated() {
        return !bMessageBoxCreated;
    }

    public String getScreenOrientation() {
        return sScreenOrientation;
    }

    public void setScreenOrientation(String sValue) {
        sScreenOrientation = sValue;
    }

    public void setAutologon(boolean b) {
        bAutoLogon = b;
    }

    public boolean isAutologon() {
        return bAutoLogon;
    }

    public void setAppVersion(String sAppVersion) {
        this.sAppVersion = sAppVersion;
    }

    public String getAppVersion() {
        return sAppVersion;
    }

    /**
     * Exact, case-sensitive match on "full-auto", "auto" or "manual". An empty or null value means
     * manual, and anything else, such as "Auto", throws IllegalArgumentException.
     */
    public void setRefreshMode(String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            sValue = "manual";
        }

        switch (sValue) {
            case "full-auto":
                this.refreshMode = RefreshMode.FullAuto;
                break;

            case "auto":
                this.refreshMode = RefreshMode.Auto;
                break;

            case "manual":
                this.refreshMode = RefreshMode.Manual;
                break;

            default:
                throw new IllegalArgumentException("Invalid refresh mode attribute value " + sValue);
        }
    }

    public void setBaseResolution(int nWidth, int nHeight) {
        nBaseWidth = nWidth;
        nBaseHeight = nHeight;
    }

    public String getLoadImgBK() {
        return sLoadImageBackground;
    }

    public void setLoadImgBK(String loadImgBK) {
        sLoadImageBackground = loadImgBK;
    }

    public boolean getLoadWait() {
        return bLoadWait;
    }

    public void setLoadWait(boolean bValue) {
        bLoadWait = bValue;
    }

    public String getEntryPointMode() {
        return sEntryPointMode;
    }

    public void setEntryPointMode(String sValue) {
        sEntryPointMode = sValue;
    }

    /**
     * Returns a SHA1 digest of each certificate this APK is signed with, taken over the whole
     * encoded certificate and formatted by XOnePluginLoader.toHexFormattedString. No signatures,
     * or any lookup or parsing failure, throws SignatureException.
     */
    private HashSet<String> getOwnSignatureHashes() {
        try {
            PackageInfo pi;
            pi = xoneApp.get().getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            if (pi.signatures == null || pi.signatures.length <= 0) {
                throw new SignatureException("Error, no signatures found on framework APK");
            }

            HashSet<String> signatureList = new HashSet<>(pi.signatures.length);

            for (Signature cert : pi.signatures) {
                byte[] theCert = cert.toByteArray();
                CertificateFactory certFactory = CertificateFactory.getInstance("X509");

                ByteArrayInputStream stream = new ByteArrayInputStream(theCert);
                try {
                    X509Certificate x509Certificate = (X509Certificate) certFactory.generateCertificate(stream);

                    MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                    byte[] publicKey = sha1.digest(x509Certificate.getEncoded());

                    String msigstr = XOnePluginLoader.toHexFormattedString(publicKey);
                    signatureList.add(msigstr);
                } finally {
                    Utils.closeSafely(stream);
                }
            }
            return signatureList;
        } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
            throw new SignatureException("Error, cannot get framework APK signatures", e);
        }
    }

    /**
     * Instantiates a class compiled into this APK through its (Context, IXoneApp) constructor. A
     * missing class or constructor gives null rather than an exception.
     */
    private IRuntimeObject loadEmbeddedPlugin(String sObjectName) {
        if (TextUtils.isEmpty(sObjectName)) {
            return null;
        }

        Class cls = WrapReflection.SafeGetClass(sObjectName);
        if (cls == null) {
            return null;
        }

        Constructor ctor = WrapReflection.SafeGetConstructor(
                cls,
                Context.class,
                IXoneApp.class
        );
        if (ctor == null) {
            return null;
        }

        return (IRuntimeObject) WrapReflection.SafeNewInstance(ctor, this, appData());
    }

    /**
     * Uses the default signature set built by getTrustedPluginSignatures.
     */
    public IRuntimeObject loadPlugin(String sPackage, String sClassName) {
        return loadPlugin(sPackage, sClassName, getTrustedPluginSignatures());
    }

    /**
     * The certificate hashes a plugin package may be signed with: this app's own and the
     * additional trusted ones.
     */
    public HashSet<String> getTrustedPluginSignatures() {
        // A new set is built on every call, including the certificate parsing in
        // getOwnSignatureHashes, so adding to the returned set never affects later calls.
        HashSet<String> signatures = getOwnSignatureHashes();

        // Additional trusted plugin signatures
        signatures.add("60:98:35:E9:80:AB:E2:99:E8:10:25:B7:03:1C:00:32:24:26:2F:8B");
        signatures.add("26:2A:E8:AA:52:11:8E:F9:D5:41:E8:BB:C5:FF:19:35:F6:E2:05:B8");

        final String SELF_FCM_PLUGIN_HASH = "A4:FE:AA:71:21:ED:72:19:D2:9D:08:57:B2:25:AA:26:96:DC:05:AB";
        signatures.add(SELF_FCM_PLUGIN_HASH);

        return signatures;
    }

    /**
     * Loads a plugin class from another installed package and returns a fresh object from it.
     * Loaders are cached per package and class, and a cached loader receives the new signature set
     * through update before it creates the object. SignatureException is always rethrown, so a
     * signature mismatch never turns into a silent null. Every other failure is logged and gives
     * null, as does a loader that reports not loaded.
     */
    public IRuntimeObject loadPlugin(String sPackage, String sClassName, HashSet<String> signatures) {
        try {
            final String sPluginKey = sPackage + "," + sClassName;

            XOnePluginLoader loader = mapLoadedPlugins.get(sPluginKey);
            if (loader == null) {
                loader = new XOnePluginLoader(this, sPackage, sClassName, signatures);
                if (!loader.isLoaded()) {
                    return null;
                }
                mapLoadedPlugins.put(sPluginKey, loader);
            } else {
                loader.update(signatures);
            }

            return loader.getNewObject(this, appData());
        } catch (SignatureException se) {
            throw se;
        } catch (Exception e) {
            DebugLog(String.format(
                    getString(R.string.error_loading_plugin),
                    sPackage
            ));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads an activity implementation from another package's APK, through a PathClassLoader whose
     * parent is this app's loader, using the class's public no-argument constructor. When the
     * package is not installed, the class is looked up in this APK instead. Any other failure
     * gives null. Each call builds a new class loader, so classes are not shared between calls.
     */
    public IReflectedActivity loadPluginActivity(String sPackage, String sClassName) {
        IReflectedActivity result;
        Class<?> cls;
        Constructor<?> ctor;
        PackageInfo pi;

        try {
            pi = getPackageManager().getPackageInfo(sPackage, 0);

            String pathCode, pathLibs;

            pathCode = pi.applicationInfo.sourceDir;
            pathLibs = pi.applicationInfo.dataDir + "/lib";

            //Create new PathClassLoader to load class outside Apk
            PathClassLoader classLoader = new PathClassLoader(pathCode, pathLibs, this.getClassLoader());

            //Load the class from Apk and create constructor and instance
            cls = classLoader.loadClass(sClassName);
            ctor = cls.getConstructor();
            result = (IReflectedActivity) ctor.newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            result = searchActivityClassInPackage(sClassName);
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Same loading scheme as loadPluginActivity, producing an IReflectedService.
     */
    public IReflectedService loadPluginService(String sPackage, String sClassName) {
        IReflectedService result;
        Class<?> cls;
        Constructor<?> ctor;
        PackageInfo pi;

        try {
            pi = getPackageManager().getPackageInfo(sPackage, 0);

            String pathCode, pathLibs;

            pathCode = pi.applicationInfo.sourceDir;
            pathLibs = pi.applicationInfo.dataDir + "/lib";

            //Create new PathClassLoader to load class outside Apk
            PathClassLoader classLoader = new PathClassLoader(pathCode, pathLibs, this.getClassLoader());

            //Load the class from Apk and create constructor and instance
            cls = classLoader.loadClass(sClassName);
            ctor = cls.getConstructor();
            result = (IReflectedService) ctor.newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            result = searchServiceClassInPackage(sClassName);
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Fallbacks used when the plugin package is not installed: the class is instantiated by name
     * from this APK.
     */
    public static IReflectedActivity searchActivityClassInPackage(String sClassName) {
        return (IReflectedActivity) WrapReflection.SafeNewInstance(sClassName);
    }

    public static IReflectedService searchServiceClassInPackage(String sClassName) {
        return (IReflectedService) WrapReflection.SafeNewInstance(sClassName);
    }

    public static IReflectedIntentService searchIntentServiceClassInPackage(String sClassName) {
        return (IReflectedIntentService) WrapReflection.SafeNewInstance(sClassName);
    }

    /**
     * Same loading scheme as loadPluginActivity, producing an IReflectedIntentService, with each
     * outcome logged.
     */
    public IReflectedIntentService loadPluginIntentService(String sPackage, String sClassName) {
        IReflectedIntentService result;
        Class<?> cls;
        Constructor<?> ctor;
        PackageInfo pi;

        try {
            pi = getPackageManager().getPackageInfo(sPackage, 0);

            String pathCode, pathLibs;

            pathCode = pi.applicationInfo.sourceDir;
            pathLibs = pi.applicationInfo.dataDir + "/lib";

            //Create new PathClassLoader to load class outside Apk
            PathClassLoader classLoader = new PathClassLoader(pathCode, pathLibs, this.getClassLoader());

            //Load the class from Apk and create constructor and instance
            cls = classLoader.loadClass(sClassName);
            ctor = cls.getConstructor();
            result = (IReflectedIntentService) ctor.newInstance();
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog("El modulo " + sPackage + " no esta instalado como paquete externo. Buscando en el paquete del framework.");
            result = searchIntentServiceClassInPackage(sClassName);
        } catch (Exception ex) {
            DebugLog("Fallo al invocar el modulo " + sPackage);
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    public boolean isExitApp() {
        return bExitApp;
    }

    /**
     * FEATURE_WEBVIEW is consulted only from API 20 on. From API 26 an installed WebView provider
     * package is also required. The version checks keep the newer calls off older devices.
     */
    public boolean isWebViewAvailable() {
        if (isWatchDevice()) { // WebView is not used on watches
            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) { // Always available on Pre-KitKatWatch devices
            return true;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage() != null;
        }

        return true;
    }

    public boolean isWatchDevice() {
        return bIsWatchDevice;
    }

    /**
     * True when the package name ends with ".SEC_APP". onCreate calls it after instance is
     * assigned, because getContext() needs the instance.
     */
    public static boolean isBlackberryBesWrappedAPK() {
        return getContext().getPackageName().endsWith(".SEC_APP");
    }

    /**
     * Builds on the current VM policy (its copy constructor exists from API 11), so detections set
     * elsewhere stay enabled. It adds leaked SQLite, closable and registration object detection as
     * the API level allows, and violations are only logged.
     */
    public static void enableDebugPolicies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.VmPolicy lastPolicy = StrictMode.getVmPolicy();

            StrictMode.VmPolicy.Builder vmPoliciesBuilder;

            if (lastPolicy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                vmPoliciesBuilder = new StrictMode.VmPolicy.Builder(lastPolicy);
            } else {
                vmPoliciesBuilder = new StrictMode.VmPolicy.Builder();
            }
            vmPoliciesBuilder.detectLeakedSqlLiteObjects();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                vmPoliciesBuilder.detectLeakedClosableObjects();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vmPoliciesBuilder.detectLeakedRegistrationObjects();
            }

            vmPoliciesBuilder.penaltyLog();
            StrictMode.setVmPolicy(vmPoliciesBuilder.build());
        }
    }

    /**
     * Enables every VM and thread StrictMode check with log-only penalty. It replaces the current
     * policies rather than extending them.
     */
    public static void enableDebugPoliciesDetectAll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.VmPolicy.Builder vmPoliciesBuilder = new StrictMode.VmPolicy.Builder();
            vmPoliciesBuilder.detectAll();
            vmPoliciesBuilder.penaltyLog();
            StrictMode.setVmPolicy(vmPoliciesBuilder.build());

            StrictMode.ThreadPolicy.Builder threadPoliciesBuilder = new StrictMode.ThreadPolicy.Builder();
            threadPoliciesBuilder.detectAll();
            threadPoliciesBuilder.penaltyLog();
            StrictMode.setThreadPolicy(threadPoliciesBuilder.build());
        }
    }

    /**
     * Calls RplLogger.setLogFile(Context) through reflection. When the class or the method is
     * absent, it only logs and returns.
     */
    private void enableReplicatorLog() {
        Class rplLogger = WrapReflection.SafeGetClass("com.pelvera.replicator.RplLogger");
        if (rplLogger == null) {
            DebugLog("enableReplicatorLog(): RplLogger class not found");
            return;
        }

        Method method = WrapReflection.SafeGetMethod(rplLogger, "setLogFile", new Class[]{Context.class});
        if (method == null) {
            DebugLog("enableReplicatorLog(): setLogFile() method not found");
            return;
        }

        WrapReflection.SafeStaticInvoke(method, getApplicationContext());
    }

    public boolean isXOneLiveEmbedded() {
        return clsCheckServiceStatus != null;
    }

    /**
     * True when the library is embedded, or when getOnlyXOneLiveApps finds at least one installed
     * app, which requires scanning the metadata of every visible package.
     */
    public boolean isXOneLivePresent() {
        if (isXOneLiveEmbedded()) {
            return true;
        }

        return getOnlyXOneLiveApps().size() > 0;
    }

    private void initXOneLiveLibrary() {
        try {
            clsCheckServiceStatus = Class.forName("com.pelvera.live.services.CheckServiceStatus");
        } catch (ClassNotFoundException cle) {
            DebugLog("XOneLiveServices is not embedded on XOneAndroidFramework. Skipping initialization.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the CheckServiceStatus screen with a reason string (resource idReason, or empty when
     * it is 0) and launch_setup set. The embedded class is used first. Otherwise the same class
     * name is started in every external app that getOnlyXOneLiveApps finds, skipping apps that
     * refuse with SecurityException. Returns false when no target exists or on any other error.
     */
    public boolean startXOneLive(int idReason) {
        try {
            if (isXOneLiveEmbedded()) {
                Intent intent = new Intent(xoneApp.getContext(), clsCheckServiceStatus);
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String reason = "";

                if (idReason != 0) {
                    reason = getString(idReason);
                }

                intent.putExtra("reason", reason);
                intent.putExtra("launch_setup", true);
                xoneApp.getContext().startActivity(intent);
                return true;
            }

            ArrayList<ApplicationInfo> lstFound = getOnlyXOneLiveApps();
            if (lstFound == null) {
                return false;
            } else if (lstFound.size() <= 0) {
                return false;
            }

            for (ApplicationInfo ai : lstFound) {
                Intent intent = new Intent();
                intent.setClassName(
                        ai.packageName,
                        "com.pelvera.live.services.CheckServiceStatus"
                );

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String reason = "";

                if (idReason != 0) {
                    reason = getString(idReason);
                }

                intent.putExtra("reason", reason);
                intent.putExtra("launch_setup", true);

                try {
                    xoneApp.getContext().startActivity(intent);
                } catch (SecurityException ignore) {
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps apps whose manifest metadata has isXOneLive true and isXOneFramework not true, so
     * framework apps that also carry the live flag are excluded; apps without metadata are
     * skipped. On Android 11 and later, package visibility rules limit which apps are listed at
     * all.
     */
    public static ArrayList<ApplicationInfo> getOnlyXOneLiveApps() {
        ArrayList<ApplicationInfo> lstFound = new ArrayList<>();

        PackageManager pm = xoneApp.get().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        if (packages == null)
            return lstFound;

        for (ApplicationInfo ai : packages) {
            Bundle bundle = ai.metaData;

            if (bundle == null)
                continue;

            boolean bXOneLive = BundleUtils.SafeGetBoolean(bundle, "isXOneLive", false);
            boolean bXOneFramework = BundleUtils.SafeGetBoolean(bundle, "isXOneFramework", false);

            if (!bXOneLive) {
                continue;
            } else if (bXOneFramework) {
                continue;
            }

            lstFound.add(ai);
        }


        return lstFound;
    }

    public boolean getDebugSocket() {
        return bDebugSocket;
    }

    public void setDebugSocket(boolean bDebugSocket) {
        this.bDebugSocket = bDebugSocket;
    }

    public static void closeAllActivities() {
        closeAllActivities(false, false);
    }

    /**
     * Sends a local broadcast carrying both exclusion flags. Only activities that registered a
     * receiver for this action react, and delivery is asynchronous.
     */
    public static void closeAllActivities(boolean bExcludeEntryPoint, boolean bExcludeMainEntry) {
        Intent intentBroadCast = new Intent("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        intentBroadCast.putExtra("bExcludeEntryPoint", bExcludeEntryPoint);
        intentBroadCast.putExtra("bExcludeMainEntry", bExcludeMainEntry);

        LocalBroadcastManager.getInstance(xoneApp.getContext()).sendBroadcast(intentBroadCast);
    }

    /**
     * Returns the second comma field when there are two or more. "domain,user" gives "user",
     * "a,b,c" gives "b", and a value without a comma is returned whole.
     */
    private String getSplitParameter(String sValue) {
        if (sValue == null) {
            return null;
        }

        String[] splitted = sValue.split(",");

        if (splitted.length == 1) {
            return sValue;
        }

        return splitted[1];
    }

    /**
     * Logs a user in without the login screen. It needs the main entry and a login collection
     * named by the current visual conditions; without either it returns silently. LogonUser
     * returning null counts as failure, and nOption selects the login-collection object used for
     * the follow-up. Exceptions are shown through the main entry's custom user error.
     */
    public void doCustomLogin(String sUser, String sPass, int nOption) {
        mainEntry mainActivity = getMainEntry();
        if (mainActivity == null) {
            return;
        }

        try {

            IXoneApp oneApp = getAppData();

            if (oneApp == null) {
                return;
            }

            IXoneCollection logonColl;
            String strLogoOn = oneApp.getLoginCollectionName(oneApp.GetCurrentVisualConditions());
            logonColl = null;

            IXmlNode collDef;
            if (!TextUtils.isEmpty(strLogoOn)) {
                logonColl = oneApp.GetCollection(strLogoOn);
                collDef = logonColl.getProperties();
            } else {
                collDef = null;
            }

            if (collDef == null) {
                return;
            }

            String sInvalidUser = getString(R.string.usererror);

            if (oneApp.LogonUser(sUser, sPass, sInvalidUser) == null) {
                doUserNotFound(mainActivity, logonColl, nOption, sInvalidUser);
            } else {
                doLoginOk(mainActivity, logonColl, nOption, sUser);
            }
        } catch (Exception e) {
            mainActivity.showCustomUserError(e);
        }
    }

    /**
     * Stores the app's own error description, or the generic invalid-user text when there is none,
     * in ##LOGIN_ERRORDESCRIPTION## on the selected login object, then runs LoginFailAsyncTask. An
     * empty collection, or an nOption that yields no object, does nothing.
     */
    private void doUserNotFound(
            mainEntry activity,
            IXoneCollection login, int nOption,
            String sErrorDescription
    ) {
        if (login.getCount() <= 0) {
            return;
        }

        IXoneObject obj = login.get(nOption);
        if (obj == null) {
            return;
        }

        try {
            activity.setIsInLoginProccess(true);
            IXoneError error = obj.getOwnerApp().getError();

            if (error == null || TextUtils.isEmpty(error.getDescription())) {
                obj.putVariables("##LOGIN_ERRORDESCRIPTION##", sErrorDescription);
            } else {
                obj.putVariables("##LOGIN_ERRORDESCRIPTION##", error.getDescription());
            }

            LoginFailAsyncTask task = new LoginFailAsyncTask(
                    activity,
                    login,
                    nOption,
                    sErrorDescription
            );

            // From Honeycomb on, the task is queued explicitly on SERIAL_EXECUTOR, so it runs
            // after earlier serial tasks rather than alongside them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(activity.getHandler(), "Error", e, appData);
        }
    }

    /**
     * Saves the user part of sUser (see getSplitParameter) under the key "<appname>##user". With
     * no login-ok node in the collection, it shows the entry point directly, setting
     * bLoginFinished first as launchEntryPoint does. Otherwise LoginOkAsyncTask handles that node
     * first.
     */
    private void doLoginOk(mainEntry activity, IXoneCollection login, int nOption, String sUser) throws Exception {
        if (!TextUtils.isEmpty(sUser)) {
            Utils.setLastAppExecutedField(this, getSplitParameter(sUser), getAppName() + "##user");
        }

        IXmlNode logonColl = login.getProperties();

        if (logonColl.SelectSingleNode("login-ok") == null) {
            get().bLoginFinished = true;

            if (activity.doInitMainMenu()) {
                activity.doShowEntryPoint();
            } else {
                activity.doShowAppWizard();
            }
        } else {
            LoginOkAsyncTask loginAsyncTask = new LoginOkAsyncTask(activity, login, nOption);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                loginAsyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                loginAsyncTask.execute();
            }
        }
    }

    public LoadAppAsyncTask getLoadAppAsyncTask() {
        return loadAppAsyncTask;
    }

    public void setLoadAppAsyncTask(LoadAppAsyncTask loadAppAsyncTask) {
        this.loadAppAsyncTask = loadAppAsyncTask;
    }

    private static void DebugLog(CharSequence sMsg) {
        Utils.DebugLog("XOneAndroidFramework", sMsg);
    }

    /**
     * Throws NullPointerException instead of returning null, so callers such as editCustomObject
     * and isServiceNotRunning can use the result directly; getNotificationManager below follows
     * the same rule.
     */
    public static ActivityManager getActivityManager() {
        xoneApp context = xoneApp.get();
        Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);

        if (systemService == null) {
            throw new NullPointerException("Cannot obtain ActivityManager service instance");
        } else if (!(systemService instanceof ActivityManager)) {
            throw new NullPointerException("Returned service is not an instance of ActivityManager");
        }

        return (ActivityManager) systemService;
    }

    public static NotificationManager getNotificationManager() {
        xoneApp context = xoneApp.get();
        Object systemService = context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (systemService == null) {
            throw new NullPointerException("Cannot obtain NotificationManager service instance");
        } else if (!(systemService instanceof NotificationManager)) {
            throw new NullPointerException("Returned service is not an instance of NotificationManager");
        }

        return (NotificationManager) systemService;
    }

    /**
     * Defaults to true, so runDebugguerIfNeeded starts debugging on every debuggable build unless
     * setDebugSocket(false) is called.
     */
    private boolean bDebugSocket = true;

    /**
     * One HardwareBarcodeScannerReceiver instance is registered with four filters, so broadcasts
     * from several hardware scanner services reach the same handler. Filters that declare a
     * category only match intents carrying it. The registrations last for the life of the process.
     */
    private void registerScannerReceiver() {
        BroadcastReceiver hardwareBarcodeScannerReceiver = new HardwareBarcodeScannerReceiver();

        // UNITECH and BARCODE ACTIONS
        IntentFilter unitechAndBarcodeIntentFilter = new IntentFilter();
        unitechAndBarcodeIntentFilter.addAction("unitech.scanservice.data");
        unitechAndBarcodeIntentFilter.addAction("com.barcode.sendBroadcast");

        registerReceiver(hardwareBarcodeScannerReceiver, unitechAndBarcodeIntentFilter);

        // ZEBRA ACTIONS
        IntentFilter zebraIntentFilter = new IntentFilter();
        zebraIntentFilter.addAction("com.symbol.datawedge.DWDEMO");
        zebraIntentFilter.addCategory("android.intent.category.DEFAULT");

        registerReceiver(hardwareBarcodeScannerReceiver, zebraIntentFilter);

        // UNITECH UART ACTIONS
        IntentFilter uartIntentFilter = new IntentFilter();
        uartIntentFilter.addAction("com.android.tdc.uart.answer");

        registerReceiver(hardwareBarcodeScannerReceiver, uartIntentFilter);

        // DATALOGIC ACTIONS
        IntentFilter datalogicIntentFilter = new IntentFilter();
        datalogicIntentFilter.addAction("com.datalogic.decodewedge.decode_action");
        datalogicIntentFilter.addCategory("com.datalogic.decodewedge.decode_category");

        registerReceiver(hardwareBarcodeScannerReceiver, datalogicIntentFilter);
    }

    public int getInactivityTime() {
        return nInactivityTime;
    }

    /**
     * Last interaction time stored by setLastUserInteractionTime; null until it is first set.
     */
    public Calendar getDateFrom() {
        return dateFrom;
    }
}
