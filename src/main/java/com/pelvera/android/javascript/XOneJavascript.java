/*
 * Runs JavaScript through the Rhino engine against one shared global scope, and keeps compiled
 * scripts as Android dex classes so later runs can reuse them. Each entry point enters a Rhino
 * Context through the global context factory. On first use it builds the global scope with the
 * standard objects and getters for the native objects. It then puts per-call objects on a child
 * scope, runs a Function or script text, and exits the context in a finally block. When the
 * optimization level is zero or higher, script text is named by its CRC32 and looked up in memory,
 * then in a merged dex file, then in a per-script dex file. If none has it, the text is compiled
 * with Rhino's ClassCompiler, converted to dex by a DexCompiler created by reflection, written to
 * the code cache, optionally compiled to native code, and loaded. All state is static and shared
 * by every caller: the factory, the global scope, the debugger, the dex compiler, the class loader
 * and both caches.
 */
package com.pelvera.android.javascript;

import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.debugguer.DebugCallback;
import com.pelvera.android.javascript.debugguer.Dim;
import com.pelvera.android.javascript.debugguer.ScriptInfo;
import com.pelvera.android.javascript.exceptions.TooMuchRecursionException;
import com.pelvera.android.javascript.exceptions.XOneJavascriptException;
import com.pelvera.android.javascript.objects.CreateObjectGetter;
import com.pelvera.android.javascript.objects.NativeAlertFunction;
import com.pelvera.android.javascript.objects.NativeConfirmFunction;
import com.pelvera.android.javascript.objects.NativeConsole;
import com.pelvera.android.javascript.objects.NativeCreateObjectFunction;
import com.pelvera.android.javascript.objects.NativeJavascriptObjectGetter;
import com.pelvera.android.javascript.objects.NativePromptFunction;
import com.pelvera.android.javascript.objects.ReservedObjectGetter;
import com.pelvera.android.javascript.objects.promises.Promise;
import com.pelvera.android.javascript.objects.xml.parser.NativeDOMParser;
import com.pelvera.android.javascript.objects.xml.serializer.NativeXMLSerializer;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.LoggerManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.DexCompiler;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.optimizer.ClassCompiler;

public class XOneJavascript{
    /**
     * Name of the merged dex file in the code cache; mergeDexFiles does nothing when this is the
     * only file listed.
     */
    private static final String MERGED_DEX_FILE_NAME = "js_merged.dex";
    /**
     * Memory cache from script name ("js_" plus the CRC32 of the script text) to a Script
     * instance; every load path fills it and clearMemoryClassCache empties it.
     */
    private static final ConcurrentHashMap<String, Script> mapScriptClasses = new ConcurrentHashMap<>();
    /**
     * Separator placed between the lines of the exception texts built below.
     */
    private static final String NEWLINE = getSystemLineSeparator();
    /**
     * Reflective handle on Throwable's private message field, so handleScriptException can rewrite
     * the message of an exception in place and still throw that same exception.
     */
    private static final Field fDetailMessage = WrapReflection.SafeGetField(Throwable.class, "detailMessage");
    /**
     * Code cache directory, resolved from the app on the first call that passes one and reused
     * after that.
     */
    private static File fCodeCache = null;
    /**
     * Class loader over the merged dex file, kept between lookups; it is set to null after each
     * merge so that the next lookup reopens the new file.
     */
    private static DexClassLoader mergedDexClassLoader = null;
    /**
     * Dex compiler picked by getDexCompiler on first use and kept for every later compilation and
     * merge.
     */
    private static DexCompiler dexCompilerInstance = null;

    /**
     * Falls back to "\n" when the property is missing or empty, so exception texts always get a
     * separator.
     */
    private static String getSystemLineSeparator(){
        String sep = System.getProperty("line.separator");
        if (TextUtils.isEmpty(sep)){
            sep = "\n";
        }
        return sep;
    }

    /**
     * Non-null once init has run; init uses it as the flag that the factory exists and the app
     * listener is registered.
     */
    private static BaseContextFactory xoneContextFactory = null;
    /**
     * Null until getRhinoContext first builds it, and reset() sets it back to null so that the
     * next run rebuilds it.
     */
    private static ScriptableObject globalRhinoScope = null;
    /**
     * Debugger attached to the context factory; it is created by initDebugImpl and cleared by
     * disposeDebugImpl.
     */
    private static Dim debugImpl = null;

    public synchronized static Dim getDebugImpl(){
        return debugImpl;
    }

    /**
     * Runs init first because the debugger must attach to an existing context factory; a debugger
     * that already exists is kept, so repeated calls attach only once.
     */
    public static synchronized void initDebugImpl(final IXoneAndroidApp app){
        if (xoneContextFactory == null){
            init(app);
        }
        if (debugImpl == null){
            debugImpl =  new Dim(app);
            debugImpl.setGuiCallback(new DebugCallback());
            debugImpl.attachTo(xoneContextFactory);
        }
    }

    /**
     * Disposes the debugger and detaches its GUI callback; when no debugger exists it only leaves
     * the field null.
     */
    public static synchronized void disposeDebugImpl(){
        if (debugImpl != null){
            debugImpl.dispose();
            debugImpl.setGuiCallback(null);
        }

        debugImpl = null;
    }

    /**
     * Returns null when no debugger exists; otherwise returns the callback that initDebugImpl
     * installed, cast back to DebugCallback.
     */
    public static DebugCallback getGuiDebugCallback(){
        Dim impl = getDebugImpl();
        if (impl == null){
            return null;
        }

        return (DebugCallback)impl.getGuiCallback();

    }

    /**
     * Returns null before the first script run and after reset().
     */
    public static ScriptableObject getGlobalScope() {
        return globalRhinoScope;
    }

    /**
     * Calls the function with null as this, in a new object created from the global scope; it does
     * not run init, so the global scope must already exist from an earlier run. A
     * StackOverflowError is turned into a readable exception by handleScriptException, and every
     * other exception passes through unchanged.
     */
    public static <T> T run(Function js, Object... args) {
        Context ctx = enterContext();

        try {
            return (T)js.call(ctx, ctx.newObject(globalRhinoScope), null, args);
        } catch (StackOverflowError ex) {
            throw handleScriptException(ex, js, null, null);
        } finally {
            // Every enterContext must be paired with Context.exit on the same thread, so exit runs
            // on every path.
            Context.exit();
        }
    }

    /**
     * Same as the overload above, but passes thiz as the JavaScript this. Here a
     * StackOverflowError is not converted and leaves the method as it is.
     */
    public static <T> T run(ScriptableObject thiz, Function js, Object... args) {
        Context ctx = enterContext();

        try {
            return (T)js.call(ctx, ctx.newObject(globalRhinoScope), thiz, args);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs script text. Interpreted mode compiles the text on every call, while compiled mode
     * reuses or creates a dex class named after the text's CRC32. The includes table is used only
     * to point Rhino errors at the include file they came from.
     */
    public static <T> T run(final android.content.Context parent,
                           final CharSequence description,
                           final CharSequence scriptText,
                           final Map<String, Object> additionalScriptObjects,
                           final Hashtable<String, JavascriptIncludeFile> includes) throws Exception {

        // The Android context must implement IXoneAndroidApp; otherwise this cast throws
        // ClassCastException.
        IXoneAndroidApp app = (IXoneAndroidApp)parent;
        // Enters a context, builds the global scope on first use and also adds the per-call
        // objects to the global scope; the finally block below exits the context.
        Context ctx = getRhinoContext(app, additionalScriptObjects);

        try {
            // The script runs in a child of the global scope that also holds the per-call objects.
            // Names the script declares land on this child, not on the shared global.
            Scriptable object = ctx.newObject(globalRhinoScope);
            addXOneScriptObjects(object, additionalScriptObjects);
            LoggerManager.DebugLogJs("Executing script: " + description);
            Scriptable symbolScope = object;

            // A negative Rhino optimization level means interpreted mode, so no class is generated
            // and nothing is cached.
            if (ctx.getOptimizationLevel() < 0){
                org.mozilla.javascript.Script script = ctx.compileString(scriptText.toString(), "", 1, null);
                return (T)script.exec(ctx, symbolScope);
            } else {
                // For example, text whose CRC32 is 12345 is named "js_12345". That one name serves
                // as the class name, the dex file name and the cache key, so identical text always
                // maps to the same compiled class.
                String scriptName = "js_" + getCrc32(scriptText.toString());
                // Returns null when the script has not been compiled before; otherwise the cached
                // or loaded instance runs at once.
                org.mozilla.javascript.Script script = getPrecompiledScript(scriptName, getMaxDexFiles(app));

                if (script != null){
                    return (T)script.exec(ctx, symbolScope);
                }
                
                long start = System.currentTimeMillis();
                // The compiler environment copies the context's settings, so generated classes
                // match the current optimization level.
                CompilerEnvirons compilerEnv = new CompilerEnvirons();
                compilerEnv.initFromContext(ctx);
                // The result holds class names and bytecode in alternating slots, so objs[1] is
                // the bytecode of the main class, named scriptName.
                Object[] objs = new ClassCompiler(compilerEnv).compileToClassFiles(scriptText.toString(), "", 1, scriptName);
                // The app's level, 9 by default, is passed to the dex compiler and also decides
                // whether native compilation runs.
                final int optimizationLevel = getScriptOptimizationLevel(app);
                final DexCompiler dexCompiler = getDexCompiler();
                byte[] scriptDexBytecode = dexCompiler.compile((byte[])objs[1], optimizationLevel, scriptName);
                // Saved as scriptName.dex in the code cache, where
                // getPrecompiledScriptFromSpecificFile and the merge step find it later.
                File dexFile = writeDexFile(app, scriptDexBytecode, scriptName);

                if (optimizationLevel >= 11){
                    toNativeCodeCompilation(dexFile, scriptName, optimizationLevel);
                }

                Class<?> scriptClass = DexFileLoader.loadClass(dexFile, scriptName);
                script = (org.mozilla.javascript.Script)scriptClass.newInstance();
                // Cached in memory so the next run of the same text skips both compiling and disk.
                mapScriptClasses.put(scriptName, script);
                long end = System.currentTimeMillis();
                DebugLog("Compilation of " + description + " took " + (end - start) + " ms.");
                return (T)script.exec(ctx, symbolScope);
            }    
        } catch (StackOverflowError|WrappedException ex) {
            throw handleScriptException(ex, null, description, scriptText);
        } catch (JavaScriptException|PluginNotInstalledException|XoneFailWithMessageException ex) {
            throw ex;
        } catch (RhinoException ex) {
            JavascriptIncludeFile includeFile = findIncludeFile(ex, includes);

            if (includeFile != null){
                throw new XOneJavascriptException(includeFile, ex);
            }

            ScriptInfo info = new ScriptInfo(description, scriptText);
            throw new XOneJavascriptException(info, ex);
        } finally {
            // The context entered by getRhinoContext is exited here on every path, including
            // compile and load failures.
            LoggerManager.DebugLogJs("End executing script: " + description);
            Context.exit();
        }
    }

    /**
     * Matches by suffix: source "util.js" matches the key "/scripts/util.js". If several keys end
     * with the source name, whichever the Hashtable yields first is returned. Returns null when
     * the source name is empty or there are no includes.
     */
    private static JavascriptIncludeFile findIncludeFile(final RhinoException ex, final  Hashtable<String, JavascriptIncludeFile> includes){
        String sourceName = ex.sourceName();

        if (TextUtils.isEmpty(sourceName)){
            return null;
        }

        if (includes == null){
            return null;
        }
        
        for (String key : includes.keySet()){
            if (key.endsWith(sourceName)){
                return includes.get(key);
            }
        }

        return null;
    }

    /**
     * Creates the factory once and registers a listener built from the app. Returns true while the
     * global scope still needs building, which is how getRhinoContext decides whether to
     * initialize it.
     */
    private static boolean init(final IXoneAndroidApp app){
        if (xoneContextFactory == null) {
            // Resolving the code cache here records the directory, so the parameterless
            // getCodeCacheDirectory used by the cache lookups works later; without it those
            // lookups throw NullPointerException.
            getCodeCacheDirectory(app);
            xoneContextFactory = getContextFactory();
            xoneContextFactory.addListener(new XOneContextListener(app));
        }
        
        return (globalRhinoScope == null);
    }

    /**
     * The caller must call Context.exit on the returned context. On the first call it creates the
     * standard objects, adds the map and registers the native-object getters. Later calls only add
     * the map to the existing global, so objects from earlier calls stay visible to later scripts.
     */
    private static org.mozilla.javascript.Context getRhinoContext(final IXoneAndroidApp app, final Map<String, Object> map){
        final boolean init = init(app);

        Context ctx = enterContext();

        if (init){
            globalRhinoScope = ctx.initStandardObjects();
            addXOneScriptObjects(globalRhinoScope, map);
            addCompiledRuntimeMembers(app, globalRhinoScope);
        } else {
            addXOneScriptObjects(globalRhinoScope, map);
        }
        
        return ctx;
    }

    /**
     * Returns 9 when the app or its data is missing; otherwise returns the app's own setting.
     */
    public static int getScriptOptimizationLevel(final IXoneAndroidApp app){
        int optimizationLevel = 9;

        if (app == null){
            return optimizationLevel;
        }

        IXoneApp xoneApp = app.appData();

        if (xoneApp == null){
            return optimizationLevel;
        }

        return xoneApp.getScriptOptimizationLevel();                                
    }

    /**
     * Returns 0 when the app or its data is missing. A limit of 0 or less never triggers a merge
     * in getPrecompiledScriptFromMergedFile, though an existing merged file is still searched.
     */
    public static int getMaxDexFiles(final IXoneAndroidApp app){
        int maxDexFiles = 0;

        if (app == null){
            return maxDexFiles;
        }

        IXoneApp xoneApp = app.appData();

        if (xoneApp == null){
            return maxDexFiles;
        }

        return xoneApp.getMaxDexFiles();                                
    }

    /**
     * Calls a script function with per-call objects and null as this. Null args become an empty
     * array before the call. Stack overflows and wrapped Java exceptions are reported with the
     * function's name, script throws pass through, and other Rhino errors are wrapped without
     * script text.
     */
    public static <T> T run(final android.content.Context parent, final Function js, final Map<String, Object> additionalScriptObjects, Object... args) {
        if (args == null){
            args = new Object[0];
        }

        IXoneAndroidApp app = (IXoneAndroidApp)parent;
        Context ctx = getRhinoContext(app, additionalScriptObjects);

        try {
            Scriptable scope = ctx.newObject(globalRhinoScope);
            addXOneScriptObjects(scope, additionalScriptObjects);
            return (T)js.call(ctx, scope, null, args);
        } catch (StackOverflowError|WrappedException ex) {
            throw handleScriptException(ex, js, null, null);
        } catch (JavaScriptException ex) {
            throw ex;
        } catch (RhinoException ex) {
            throw new XOneJavascriptException(ex);
        } finally {
            Context.exit();
        }
    } 

    /**
     * Never returns; the RuntimeException return type only lets callers write "throw
     * handleScriptException(...)". A stack overflow is first wrapped as TooMuchRecursionException.
     * The message of the underlying exception is then replaced with the formatted text plus the
     * function name, and that underlying exception is thrown.
     */
    private static RuntimeException handleScriptException(
            final Throwable exception, final Function js, final CharSequence metadata, final CharSequence scriptText) {

        WrappedException we;

        if (exception instanceof StackOverflowError) {
            we = new WrappedException(new TooMuchRecursionException((StackOverflowError)exception));
        } else if (exception instanceof WrappedException) {
            we = (WrappedException)exception;
        } else {
            throw new RuntimeException("Dead code!");
        }

        Throwable e = we.getWrappedException();

        // These two are rethrown with their own messages left as they are.
        if (e instanceof PluginNotInstalledException || e instanceof XoneFailWithMessageException) {
            throw (RuntimeException)e;
        } else if (e instanceof Error) {
            throw we;
        }

        StringBuilder exceptionMsg = getScriptExceptionText(we);
        String jsFunctionName = null;

        if (js instanceof BaseFunction){
            jsFunctionName = ((BaseFunction) js).getFunctionName();
        } else if (metadata != null && scriptText != null) {
            String scriptExceptionText = getScriptExceptionText(new ScriptInfo(metadata, scriptText), we);
            WrapReflection.SafeInvokeSetField(e, fDetailMessage, scriptExceptionText);
        }

        // For example, a function named "save" appends "\nIn function: save". Calls with no
        // function, such as script-text runs, always get "In anonymous function".
        if (!TextUtils.isEmpty(jsFunctionName)){
            exceptionMsg.append("\nIn function: ");
            exceptionMsg.append(jsFunctionName);
        } else {
            exceptionMsg.append("\nIn anonymous function");
        }

        WrapReflection.SafeInvokeSetField(e, fDetailMessage, exceptionMsg.toString());

        // Unchecked exceptions are thrown as they are, and checked ones go through throwUnchecked
        // without wrapping. Any other Throwable is wrapped in a RuntimeException, and a null cause
        // leaves the WrappedException itself.
        if (e instanceof RuntimeException) {
            throw (RuntimeException)e;
        } else if (e instanceof Exception) {
            throw ExceptionUtils.throwUnchecked(e);
        } else if (e != null) {
            throw new RuntimeException(e);
        } else {
            throw we;
        }
    }

    /**
     * Converts each value with TypeConverter, then wraps results that are not Scriptable with
     * Context.javaToJS so Java objects can be used from scripts. A same-named property already
     * present is replaced. A null or empty map does nothing.
     */
    private static void addXOneScriptObjects(final org.mozilla.javascript.Scriptable scope, final Map<String, Object> additionalScriptObjects) {
        if (additionalScriptObjects == null)
            return;

        if (additionalScriptObjects.size() == 0)
            return;

        Set<Map.Entry<String, Object>> objects = additionalScriptObjects.entrySet();
        String name;
        Object object;
        Object javascriptData;

        for (Map.Entry<String, Object> nativeObject : objects) {
            name = nativeObject.getKey();
            object = nativeObject.getValue();
            javascriptData = TypeConverter.toJavascript(object);

            if (!(javascriptData instanceof Scriptable)){
                javascriptData = Context.javaToJS(javascriptData, scope);
            }

            ScriptableObject.putProperty(scope, name, javascriptData);
        } 
    }

    /**
     * Evaluates the include directly in the global scope, so its declarations become globals
     * visible to every later script. A null include fails before any context is entered, and Rhino
     * errors are reported against the include file.
     */
    public  static <T> T evaluateIncludeFile(final android.content.Context parent, final Map<String, Object> additionalScriptObjects, final JavascriptIncludeFile includeFile) throws IOException, NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, IllegalAccessException, ClassNotFoundException, InstantiationException{
        if (includeFile == null){
            throw new NullPointerException("Error, empty include file argument");
        }

        org.mozilla.javascript.Context ctx = getRhinoContext((IXoneAndroidApp)parent, additionalScriptObjects);
        ScriptableObject global = globalRhinoScope;

        // This check runs before the try block, so the context must be exited here by hand before
        // throwing.
        if (global == null){
            Context.exit();
            throw new NullPointerException("Error, cannot obtain global javascript execution scope");
        }

        try {
            return includeFile.evaluateFile(ctx, global);
        } catch (RhinoException ex) {
            throw new XOneJavascriptException(includeFile, ex);
        } finally {
            Context.exit();
        }
    }

    /**
     * Runs only when the global scope is first built. Rhino errors during registration are wrapped
     * in the library's own exception type.
     */
    private static void addCompiledRuntimeMembers(final IXoneAndroidApp app, ScriptableObject global){
        try{
            addNativeJavascriptObjects(app, global);
            addCreateObjects(app, global);
            addReservedObjects(app, global);
        }catch(RhinoException ex){
            throw new XOneJavascriptException(ex);
        }
    }

    /**
     * Each name becomes a global whose value comes from a NativeJavascriptObjectGetter for the
     * given class when a script reads it.
     */
    private static void addNativeJavascriptObjects(final IXoneAndroidApp app, final ScriptableObject global){
        addNativeJavascriptObject(app, global, NativeConsole.class, "console");
        addNativeJavascriptObject(app, global, NativeCreateObjectFunction.class, "createObject");
        addNativeJavascriptObject(app, global, NativeAlertFunction.class, "alert");
        addNativeJavascriptObject(app, global, NativePromptFunction.class, "prompt");
        addNativeJavascriptObject(app, global, NativeConfirmFunction.class, "confirm");
        addNativeJavascriptObject(app, global, NativeDOMParser.class, "DOMParser");
        addNativeJavascriptObject(app, global, NativeXMLSerializer.class, "XMLSerializer");
        addNativeJavascriptObject(app, global, Promise.class, "Promise");
    }

    /**
     * Each name becomes a global resolved through a CreateObjectGetter built with that name;
     * registering a name again replaces its getter.
     */
    private static void addCreateObjects(final IXoneAndroidApp app, final ScriptableObject global){
        addCreateObject(app, global, "FileManager");
        addCreateObject(app, global, "WebSocket");
        addCreateObject(app, global, "XOneNFC");            
        addCreateObject(app, global, "DebugTools");
        addCreateObject(app, global, "ImageDrawing");
        addCreateObject(app, global, "BluetoothSerialPort");
        addCreateObject(app, global, "SerialPort");
        addCreateObject(app, global, "AndroidIntent");
        addCreateObject(app, global, "Bundle");
        addCreateObject(app, global, "IniParser");
        addCreateObject(app, global, "WifiManager");
        addCreateObject(app, global, "WifiConfiguration");
        addCreateObject(app, global, "Animation");
        addCreateObject(app, global, "SqlManager");
        addCreateObject(app, global, "SerialPort");
        addCreateObject(app, global, "SystemDebug");
        addCreateObject(app, global, "AccountManager");
        addCreateObject(app, global, "GpsTools");
        addCreateObject(app, global, "Worker");
        addCreateObject(app, global, "OAuth2");
        addCreateObject(app, global, "XOnePrinter");
        addCreateObject(app, global, "XOnePDF");
        addCreateObject(app, global, "BarcodeGenerator");
        addCreateObject(app, global, "QRGenerator");
        addCreateObject(app, global, "XOneOCR");
        addCreateObject(app, global, "XOneTwitter");
        addCreateObject(app, global, "XOneSigner");
        addCreateObject(app, global, "KeyStore");
        addCreateObject(app, global, "PinpadPayment");
        addCreateObject(app, global, "Loomis");
        addCreateObject(app, global, "TensorFlow");
        addCreateObject(app, global, "VeridasManager");
        addCreateObject(app, global, "MobbSign");
        addCreateObject(app, global, "BeaconyManager");
        addCreateObject(app, global, "SoundManager");
        addCreateObject(app, global, "VibrationManager");
    }

    /**
     * Each name becomes a global resolved through a ReservedObjectGetter built with that name.
     */
    private static void addReservedObjects(final IXoneAndroidApp app, final ScriptableObject global){
        addReservedObject(app, global, "codeScanner");
        addReservedObject(app, global, "replica");
        addReservedObject(app, global, "push");
        addReservedObject(app, global, "pushMessage");
        addReservedObject(app, global, "$http");
        addReservedObject(app, global, "systemSettings");
        addReservedObject(app, global, "fingerprintManager");
        addReservedObject(app, global, "biometricsManager");
        addReservedObject(app, global, "clipboard");
        addReservedObject(app, global, "packageManager");
        addReservedObject(app, global, "deviceInfo");
        addReservedObject(app, global, "smsService");
        addReservedObject(app, global, "serial");
        addReservedObject(app, global, "bluetoothSerial");
        addReservedObject(app, global, "bleSerial");
        addReservedObject(app, global, "crypto");
        addReservedObject(app, global, "sensorManager");
        addReservedObject(app, global, "efiDiagItv");
        addReservedObject(app, global, "paymentManager");
        addReservedObject(app, global, "minitsManager");
        addReservedObject(app, global, "appBroadcastManager");
        addReservedObject(app, global, "ml");
    }

    private static void addNativeJavascriptObject(final IXoneAndroidApp app, ScriptableObject global, final Class<?> objectClass, final String objectName){
        // The false flag installs a getter rather than a setter; because the property is named,
        // the index 0 is not used.
        global.setGetterOrSetter(objectName, 0, new NativeJavascriptObjectGetter(app, objectClass), false);
    }

    private static void addCreateObject(final IXoneAndroidApp app, ScriptableObject global, final String objectName){
        global.setGetterOrSetter(objectName, 0, new CreateObjectGetter(app, objectName), false);
    }

    private static void addReservedObject(final IXoneAndroidApp app, ScriptableObject global, final String objectName){
        global.setGetterOrSetter(objectName, 0, new ReservedObjectGetter(app, objectName), false);
    }

    private static StringBuilder getScriptExceptionText(final RhinoException rex){
        String sourceName = rex.sourceName();
        int lineNumber = rex.lineNumber();
        String jsName = null;
        int column = rex.columnNumber();
        boolean isWrappedEx = rex instanceof WrappedException;
        String details = null;

        if (isWrappedEx){
            WrappedException wex = (WrappedException)rex;
            Throwable wrappedException = wex.getWrappedException();
            jsName = wrappedException.getClass().getSimpleName();    
            details = wrappedException.getMessage();
        }

        if (TextUtils.isEmpty(details)){
            details = rex.details();
        }
        
        StringBuilder sb = new StringBuilder();

        // The wrapped case is tested first. Syntax errors arrive as EvaluatorException, and script
        // throws fall through to the generic header.
        if (isWrappedEx){
            sb.append("Javascript runtime exception in native method.");
        } else if (rex instanceof EvaluatorException){
            sb.append("Javascript evaluator exception.");
        } else if (rex instanceof EcmaError){
            sb.append("Javascript runtime exception.");
        } else {
            sb.append("Javascript exception.");
        }

        sb.append(NEWLINE);
        
        if (!TextUtils.isEmpty(jsName)) {
            sb.append("Exception type: ");
            sb.append(jsName);
            sb.append(NEWLINE);
        }

        // The source is left out when it is empty or equals the fixed name compared here.
        if (!TextUtils.isEmpty(sourceName) && sourceName.compareTo("XOneScript") != 0) {
            sb.append("Source: ");
            sb.append(sourceName);
            sb.append(NEWLINE);
        }

        if (!TextUtils.isEmpty(details)) {
            sb.append("Cause: ");
            sb.append(details);
            sb.append(NEWLINE);
        }

        // A separator is added after the line number only when a column follows, so the text never
        // ends with a separator.
        if (lineNumber != 0) {
            sb.append("Line number: ");
            sb.append(lineNumber);
            if (column != 0){
                sb.append(NEWLINE);
            }
        }

        if (column != 0){
            sb.append("Column number: ");
            sb.append(column);
        }

        return sb;
    }

    /**
     * Adds the failing source line, read from the include file through getLine (which may throw
     * IOException), and the include file's name.
     */
    public static String getScriptExceptionText(final JavascriptIncludeFile includeFile, final RhinoException rex) throws IOException{
        StringBuilder sb = getScriptExceptionText(rex);
        String line = includeFile.getLine(rex.lineNumber());

        if (!TextUtils.isEmpty(line)){
            sb.append(NEWLINE);
            sb.append("Line: ");
            sb.append(line);
        }

        sb.append(NEWLINE);
        sb.append("In include file: ");
        sb.append(includeFile.getName());
        return sb.toString();
    }

    /**
     * Adds the failing source line, the collection and the node. An "onchange" node shows the
     * field name instead of the node name. The node name must not be null because equals is called
     * on it.
     */
    public static String getScriptExceptionText(final ScriptInfo scriptInfo, final RhinoException rex){
        StringBuilder sb = getScriptExceptionText(rex);
        CharSequence collection = scriptInfo.getCollectionName();
        CharSequence node = scriptInfo.getNodeName();
        String line = scriptInfo.getLine(rex.lineNumber());

        if (!TextUtils.isEmpty(line)){
            sb.append(NEWLINE);
            sb.append("Line: ");
            sb.append(line);
        }

        if (!TextUtils.isEmpty(collection)){
            sb.append(NEWLINE);
            sb.append("In collection name: ");
            sb.append(collection);
        }

        sb.append(NEWLINE);

        if (node.equals("onchange")){
            sb.append("In <onchange> node field: ");
            sb.append(scriptInfo.getFieldName());
        } else {
            sb.append("In node: ");
            sb.append(node);
        }

        return sb.toString();
    }

    /**
     * Clears only the global scope; the factory, debugger and class caches stay. The next
     * getRhinoContext rebuilds the scope with its standard objects and getters.
     */
    public static void reset(){
        globalRhinoScope = null;
    }

    private static org.mozilla.javascript.Context enterContext() {
        // Every caller must pair this with Context.exit on the same thread.
        return getContextFactory().enterContext();
    }

    /**
     * Installs a BaseContextFactory as Rhino's global factory the first time, because Rhino allows
     * the global to be set only once. Later calls cast the installed global, which throws
     * ClassCastException if another factory type was installed.
     */
    private static BaseContextFactory getContextFactory() {
        if (!ContextFactory.hasExplicitGlobal()) {
            BaseContextFactory baseContextFactory = new BaseContextFactory();
            ContextFactory.getGlobalSetter().setContextFactoryGlobal(baseContextFactory);
            return baseContextFactory;
        } else {
            return (BaseContextFactory)ContextFactory.getGlobal();
        }
    }

    /**
     * Looks in memory first, then in the merged dex file, then in scriptName.dex. Anything found
     * on disk is instantiated and cached in memory; null means the script was never compiled.
     */
    public static org.mozilla.javascript.Script getPrecompiledScript(String scriptName, final int maxDexFiles) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException{
        Script retVal = mapScriptClasses.get(scriptName);

        if (retVal != null){
            return retVal;
        }
        
        retVal = getPrecompiledScriptFromMergedFile(scriptName, maxDexFiles);

        if (retVal != null){
            return retVal;
        }

        return getPrecompiledScriptFromSpecificFile(scriptName);
    }

    /**
     * Returns null when there are no dex files. When more files exist than a positive limit
     * allows, they are merged into one file first; for example, a limit of 10 with 11 files causes
     * a merge. A class missing from the merged file returns null so the caller tries the
     * per-script file.
     */
    private static Script getPrecompiledScriptFromMergedFile(final String scriptName, final int maxDexFiles) throws IOException, InstantiationException, IllegalAccessException{
        File codeCacheDirectory = getCodeCacheDirectory();
        ArrayList<File> dexFiles = listDexFiles(codeCacheDirectory);
        int nDexFiles = dexFiles.size();

        if (nDexFiles <= 0){
            return null;
        }
        
        if (maxDexFiles > 0){
            if (nDexFiles > maxDexFiles){
                mergeDexFiles(dexFiles);
                // The old loader still points at the content of the previous merged file, so it is
                // dropped and reopened below.
                mergedDexClassLoader = null;
            }
        }

        // The loader is kept between calls, so the merged file is opened only once after each
        // merge.
        if (mergedDexClassLoader == null){
            File mergedDexFile = new File(codeCacheDirectory, MERGED_DEX_FILE_NAME);
        
            if (!mergedDexFile.exists()){
                return null;
            }

            mergedDexClassLoader = DexFileLoader.getClassLoader(mergedDexFile);
        }
        
        Class<?> clazz;
        
        try{
            clazz = mergedDexClassLoader.loadClass(scriptName);
        }catch(ClassNotFoundException e){
            return null;
        }
        
        Script scriptInstance = (Script) clazz.newInstance();
        mapScriptClasses.put(scriptName, scriptInstance);
        return scriptInstance;
    }

    /**
     * Reads scriptName.dex from the code cache and loads the class of the same name from it.
     */
    private static Script getPrecompiledScriptFromSpecificFile(final String scriptName) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException{
        File dexFile = new File(getCodeCacheDirectory(), scriptName + ".dex");

        if (!dexFile.exists()){
            return null;
        }

        Class<?> clazz = DexFileLoader.loadClass(dexFile, scriptName);
        Script scriptInstance = (Script) clazz.newInstance();
        mapScriptClasses.put(scriptName, scriptInstance);
        return scriptInstance;
    }

    /**
     * Merges every dex file in the code cache and returns how many files other than the merged one
     * were passed for deletion.
     */
    public static int mergeDexFiles() throws IOException{
        return mergeDexFiles(listDexFiles(getCodeCacheDirectory()));
    }

    /**
     * Does nothing when the list is empty or holds only the merged file.
     */
    private static int mergeDexFiles(ArrayList<File> dexFiles) throws IOException{
        int nDexFiles = dexFiles.size();

        if (nDexFiles <= 0){
            return 0;
        }

        if (nDexFiles == 1){
            if (dexFiles.get(0).getName().equals(MERGED_DEX_FILE_NAME)){
                return 0;
            }
        }
        
        File codeCacheDirectory = getCodeCacheDirectory(); 
        File mergedDexFile = new File(codeCacheDirectory, MERGED_DEX_FILE_NAME);
        DexCompiler dexCompiler = getDexCompiler();
        dexCompiler.mergeDexFiles(mergedDexFile, dexFiles);
        // File.equals compares paths, so a listed merged file is removed from the list and kept on
        // disk, while the per-script files are deleted.
        dexFiles.remove(mergedDexFile);
        Utils.deleteFiles(dexFiles);
        return dexFiles.size();
    }

    /**
     * listFiles returns null when the path is not a readable directory, and that case gives an
     * empty list. Null entries are skipped.
     */
    private static ArrayList<File> listDexFiles(File codeCacheDirectory){
        File[] dexFiles = codeCacheDirectory.listFiles(new JavascriptDexFileNameFilter(codeCacheDirectory));

        if (dexFiles == null || dexFiles.length <= 0){
            return new ArrayList<>();
        }
        
        ArrayList<File> retVal = new ArrayList<>();

        for (File file : dexFiles){
            if (file != null){
                retVal.add(file);
            }
        }

        return retVal;
    }

    /**
     * Works only after the directory has been resolved by a call that passed an app; before that
     * it throws NullPointerException.
     */
    public static File getCodeCacheDirectory(){
        return getCodeCacheDirectory(null);
    }

    /**
     * Returns the CRC32 of the file's bytes as a decimal string and closes the file on every path.
     */
    public static String getCrc32(final File file) throws IOException{
        FileInputStream inputStream = null;

        try{
            inputStream = new FileInputStream(file);
            return getCrc32(inputStream);
        }finally{
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string; both branches give the same bytes, since
     * StandardCharsets exists only from KitKat on.
     */
    public static String getCrc32(final String str) throws IOException{
        ByteArrayInputStream inputStream = null;

        try{
            byte[] bytes;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                bytes = str.getBytes(StandardCharsets.UTF_8);
            } else {
                bytes = str.getBytes("UTF-8");
            }

            
            inputStream = new ByteArrayInputStream(bytes);
            return getCrc32(inputStream);
        }finally{
            Utils.closeSafely(inputStream);
        }
    }

    /**
     * Reads the whole stream in 128-byte chunks; the loop body is empty because each read updates
     * the checksum. The value is an unsigned 32-bit number in decimal, so it is never negative and
     * has at most 10 digits. Closing cis also closes the given stream.
     */
    public static String getCrc32(final InputStream stream) throws IOException{
        CRC32 crc = new CRC32();
        CheckedInputStream cis = new CheckedInputStream(stream, crc);

        try{
            byte[] buffer = new byte[128];
            while (cis.read(buffer) >= 0) {}
            Checksum checksum = cis.getChecksum();
            return String.valueOf(checksum.getValue());
        }finally{
            Utils.closeSafely(cis);
        }
    }

    /**
     * The first directory resolved is kept for the life of the process, and later app arguments
     * are ignored. Lollipop and later use the code cache directory, older versions use the cache
     * directory. A directory deleted in the meantime is created again.
     */
    public static File getCodeCacheDirectory(final IXoneAndroidApp app){
        if (fCodeCache != null){
            makeDirectoryIfNeeded(fCodeCache);
            return fCodeCache;
        }

        if (app == null){
            throw new NullPointerException("Error, IXoneAndroidApp is null");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            fCodeCache = app.getCodeCacheDir();
        } else {
            fCodeCache = app.getCacheDir();
        }
        
        makeDirectoryIfNeeded(fCodeCache);
        return fCodeCache;
    }

    /**
     * Does nothing for null or an existing path; throws RuntimeException when the directory cannot
     * be created.
     */
    private static void makeDirectoryIfNeeded(final File fCodeCache){
        if (fCodeCache == null){
            return;
        }

        if (fCodeCache.exists()){
            return;
        }

        if (!fCodeCache.mkdirs()){
            throw new RuntimeException("Cannot create code cache directory");
        }
    }

    /**
     * Clears only the map; the merged-file class loader and the files on disk stay.
     */
    public static void clearMemoryClassCache(){
        mapScriptClasses.clear();
    }

    /**
     * Failures are only logged, not thrown. The directory is recreated so later dex writes have
     * somewhere to go; if that also fails, the next getCodeCacheDirectory call tries again and
     * throws.
     */
    public static void clearDiskClassCache(final IXoneAndroidApp app){
        File codeCacheDirectory = XOneJavascript.getCodeCacheDirectory(app);

        if (codeCacheDirectory.exists()){
            try{
                Utils.deleteFolderUnsafe(codeCacheDirectory);
            } catch(IOException e){
                e.printStackTrace();
                DebugLog("clearDiskClassCache(): Directory deletion failed");
            }
        }

        if (!codeCacheDirectory.exists()){
            if (!codeCacheDirectory.mkdirs()){
                DebugLog("clearDiskClassCache(): Cannot recreate cache directory");
            }
        }
    }

    /**
     * Clears memory first and then disk, so no cached instance outlives its deleted dex file.
     */
    public static void clearAllClassCaches(final IXoneAndroidApp app){
        clearMemoryClassCache();
        clearDiskClassCache(app);
    }

    /**
     * Runs dex2oat only on Android N through P (API 24 to 28); other versions, a missing binary or
     * a binary that cannot be executed just log and return. The output path depends on the
     * version: for example, script js_123 on arm64 with O or later gives
     * codeCache/oat/arm64/js_123.odex.
     */
    public  static void toNativeCodeCompilation(File dexFile, String scriptName, final int optimizationLevel){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            DebugLog("Script optimization level is >= 11, but Android version is lower than Nougat. Native code compilation is unavailable");
            return;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            DebugLog("Script optimization level is >= 11, but Android version is greater than Oreo. Direct native code compilation is unavailable, compilation will be done in the background");
            return;
        } 

        File dex2oatExecutable = new File("/system/bin/dex2oat");

        if (!dex2oatExecutable.exists()){
            DebugLog("Compiler executable /system/bin/dex2oat does not exist. Skipping compilation of javascript code");
            return;
        }

        if (!dex2oatExecutable.canExecute()){
            DebugLog("Cannot execute compiler /system/bin/dex2oat, insufficient permissions. Skipping compilation of javascript code");
            return;
        }
        

         try{
            String cpuType = getCpuType();
            File oatFile;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                oatFile = new File(dexFile.getParentFile(), "oat/" + cpuType + "/" + scriptName + ".odex");
            }else{
                oatFile = new File(dexFile.getParentFile(), "optimized/" + scriptName + ".dex");
            }

            File outputDirectory = oatFile.getParentFile();

            if (outputDirectory != null){
                if (!outputDirectory.exists()){
                    if (!outputDirectory.mkdirs()){
                        throw new IOException("Cannot create directory " + outputDirectory.getAbsolutePath());
                    }
                }
            }

            StringBuilder command = new StringBuilder();
            command.append(dex2oatExecutable.getAbsolutePath());
            command.append(" --instruction-set=");
            command.append(cpuType);
            command.append(" --dex-file=");
            command.append(dexFile.getAbsolutePath());
            command.append(" --oat-file=");
            command.append(oatFile.getAbsolutePath());
            command.append(" --compiler-filter=everything");

            // Levels 12 and 13 add flags only on P, since Q and later have already returned.
            if (optimizationLevel >= 12 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                command.append(" --deduplicate-code=true");
            }

            if (optimizationLevel >= 13 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                command.append(" --compact-dex-level=none");
            }

            // True only for versions after O, which here means O_MR1 and P.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O){
                command.append(" --class-loader-context=&");
            }

            // Checked exceptions from building the command or creating the output directory are
            // wrapped in RuntimeException; unchecked ones are rethrown as they are.
            Utils.runCommand(command);
        } catch(RuntimeException e){
            throw e; 
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Turns os.arch into the instruction-set name given to dex2oat; null and values not listed
     * fall back to "arm".
     */
    private static String getCpuType(){
        String osArch = System.getProperty("os.arch");

        if (osArch == null){
            return "arm";
        }

        switch(osArch){
            case "x86":
            case "i686":
                return "x86";

            case "arm":
                return "arm";

            case "aarch64":
                return "arm64";

            default:
                return "arm";
        }
    }

    /**
     * Writes or overwrites scriptName.dex in the code cache and resolves the directory from the
     * app if it is not yet known. Null bytes fail before any file is created.
     */
    public  static File writeDexFile(final IXoneAndroidApp app, final byte[] dexFileBytes, final String scriptName) throws IOException{
        if (dexFileBytes == null){
            throw new NullPointerException("Error, empty dex bytecode array");
        }

        File fileDest = new File(getCodeCacheDirectory(app), scriptName + ".dex");

        FileOutputStream outputStream = new FileOutputStream(fileDest);

        try{
            outputStream.write(dexFileBytes);
        }finally{
            Utils.closeSafely(outputStream);
        }

        return fileDest;
    }

    /**
     * Picks a compiler once and keeps it. On O and later it tries the R8 class and then the D8
     * class; otherwise, or if both give null, it tries the Dx class. If none can be created it
     * throws NullPointerException.
     */
    public static DexCompiler getDexCompiler(){
        if (dexCompilerInstance != null){
            return dexCompilerInstance;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            dexCompilerInstance = (DexCompiler)WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.r8.R8DexCompiler");
            
            if (dexCompilerInstance != null){
                return dexCompilerInstance;
            }

            dexCompilerInstance = (DexCompiler)WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.r8.D8DexCompiler");

            if (dexCompilerInstance != null){
                return dexCompilerInstance;
            }
        }

        dexCompilerInstance = (DexCompiler)WrapReflection.SafeNewInstance("com.pelvera.android.dexcompiler.dx.DxDexCompiler");

        if (dexCompilerInstance == null){
            throw new NullPointerException("Dex compiler not found");
        }

        return dexCompilerInstance;
    }

    /**
     * Ignores empty messages and logs all others under a fixed tag.
     */
    private static void DebugLog(final CharSequence msg){
        if (TextUtils.isEmpty(msg)){
            return;
        }

        Utils.DebugLog("XOneJavaScript", msg);
    }
}
