/*
 * Loads one script file and runs it in a Rhino context, either interpreted or as a compiled class.
 * evaluateFile first looks for a precompiled script keyed by the file's CRC32; if none exists it
 * either compiles now (JVM classes, dex conversion, optional native step, class loading) or, with
 * delayed compilation on, interprets the file and queues compilation on a shared single-thread
 * executor. Script text used by getLine is read separately and cached until reset or dispose.
 */
package com.pelvera.android.javascript;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.optimizer.ClassCompiler;

import xone.interfaces.IXoneFileLoader;

public class JavascriptIncludeFile implements IDisposable {
    /**
     * Lines are rejoined with the platform separator, so rebuilt text keeps the file's line
     * numbering.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    private final File fInclude;
    private final boolean bIsCryptoFile;
    private final String sCharsetEncoding;
    /**
     * When set and no precompiled script exists, the first evaluation is interpreted and
     * compilation is queued instead of blocking the caller.
     */
    private final boolean bDelayCompilation;
    /**
     * When false, evaluateFile forces the interpreter on every run.
     */
    private final boolean bCompile;
    private final IXoneFileLoader fileLoader;
    /**
     * Cached file text for getLine; null until getScriptText fills it, cleared by reset and
     * dispose.
     */
    private StringBuilder strScriptText = null;
    /**
     * Shared by all instances and created on first submit, so queued compilations run one at a
     * time off the caller's thread.
     */
    private static ExecutorService compilerExecutor;
    /**
     * Counter shown in the compiling progress message, shared across instances.
     */
    private static int nCompileCount = 0;

    /**
     * A null loader, file or encoding is rejected up front because every read path depends on
     * them.
     */
    public JavascriptIncludeFile(IXoneFileLoader fileLoader, File includeFile, boolean isCryptoFile, String charsetEncoding, boolean delayCompilation, boolean compile) {
        if (fileLoader == null) {
            throw new IllegalArgumentException("File loader argument cannot be null");
        }
        if (includeFile == null) {
            throw new IllegalArgumentException("Include file argument cannot be null");
        }
        if (charsetEncoding == null) {
            throw new IllegalArgumentException("Charset encoding argument cannot be null");
        }
        this.fileLoader = fileLoader;
        fInclude = includeFile;
        bIsCryptoFile = isCryptoFile;
        sCharsetEncoding = charsetEncoding;
        bDelayCompilation = delayCompilation;
        bCompile = compile;
    }

    @Override
    @SuppressWarnings("UnusedReturnValue")
    public boolean dispose() {
        try {
            strScriptText = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void submitCompilationTask(ScriptCompilationCallable callable) {
        if (compilerExecutor == null)
            compilerExecutor = Executors.newSingleThreadExecutor();
        compilerExecutor.submit(callable);
    }

    public File getFile() {
        return fInclude;
    }

    public String getIncludeFileEncoding() {
        return this.sCharsetEncoding;
    }

    public String getName() {
        return fInclude.getName();
    }

    /**
     * Returns the cached text when non-empty; otherwise reads the file straight from disk with the
     * configured encoding, not through the loader, and caches it. An empty file is therefore
     * re-read on every call.
     */
    public StringBuilder getScriptText() throws IOException {
        if (!TextUtils.isEmpty(this.strScriptText))
            return this.strScriptText;

        StringBuilder sb = new StringBuilder();
        FileInputStream is = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader br = null;

        try {
            is = new FileInputStream(this.getFile());
            inputStreamReader = new InputStreamReader(is, this.getIncludeFileEncoding());
            br = new BufferedReader(inputStreamReader);
            String sLine;

            while ((sLine = br.readLine()) != null) {
                sb.append(sLine).append(NEWLINE);
            }
            this.strScriptText = sb;
        } finally {
            Utils.closeSafely(is, inputStreamReader, br);
        }
        return sb;
    }

    public void reset() {
        strScriptText = null;
    }

    @SuppressWarnings("unchecked")
    public <T> T evaluateFile(Context cx, Scriptable scope) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Setting level -1 changes the caller's context and it stays that way after this call
        // returns.
        if (!bCompile)
            cx.setOptimizationLevel(-1);

        if (cx.getOptimizationLevel() < 0) {
            return runInInterpreterMode(cx, scope);
        }

        // "js_" plus the file's CRC32 serves both as the precompiled-script lookup key and as the
        // compiled class name.
        String name = "js_" + XOneJavascript.getCrc32(getFile());
        // The dex file limit is read only from an app loader; any other loader passes 0.
        Script script = XOneJavascript.getPrecompiledScript(name, this.fileLoader instanceof IXoneAndroidApp ? XOneJavascript.getMaxDexFiles((IXoneAndroidApp) this.fileLoader) : 0);

        if (script != null) {
            return (T) script.exec(cx, scope);
        }

        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.initFromContext(cx);

        if (bDelayCompilation) {
            // Run interpreted now and compile in the background for later runs
            int nIsPreviousOptimizationLevel = cx.getOptimizationLevel();
            T result;
            try {
                cx.setOptimizationLevel(-1);
                result = runInInterpreterMode(cx, scope);
            } finally {
                cx.setOptimizationLevel(nIsPreviousOptimizationLevel);
            }
            // Queued only after a successful run, so a script error skips the background
            // compilation.
            ScriptCompilationCallable compilationCallable = new ScriptCompilationCallable(this, compilerEnv, name);
            submitCompilationTask(compilationCallable);
            return result;
        }

        // A progress message goes out before the blocking compile.
        notifyScriptFileCompilation();
        // Each evaluation creates a fresh Script instance from the loaded class.
        script = compileScriptFile(compilerEnv, name).newInstance();
        return (T) script.exec(cx, scope);
    }

    private void notifyScriptFileCompilation() {
        if (!(this.fileLoader instanceof IXoneAndroidApp))
            return;
        android.content.Context context = ((android.content.Context) this.fileLoader).getApplicationContext();
        Intent intent = new Intent("LoadAppActivityReceiver");
        intent.putExtra("loadAppCommand", "updateMessages");
        // Post-increment passes the current count, so the first message shows 0.
        intent.putExtra("textValue", context.getString(R.string.compiling_script_files, nCompileCount++));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads the source through the loader with the crypto flag, compiles it to JVM class files,
     * converts the main class bytes to dex, writes the dex file, optionally runs the native step,
     * and loads the class. The loader must be an IXoneAndroidApp, otherwise the casts below throw
     * ClassCastException.
     */
    Class<Script> compileScriptFile(
            CompilerEnvirons compilerEnv,
            String name)
            throws IOException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            IllegalBlockSizeException, BadPaddingException,
            InvalidKeyException, ClassNotFoundException {

        long lStartTime = System.currentTimeMillis();

        File file = this.getFile();
        String scriptFilename = file.getName();
        String scriptPath = file.getAbsolutePath();
        InputStream is = null;
        Object[] compileResult;

        try {
            is = this.fileLoader.LoadFile(scriptFilename, bIsCryptoFile);
            if (is == null) {
                throw new NullPointerException("Cannot load file " + scriptPath);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is, this.getIncludeFileEncoding()));
            StringBuilder sb = new StringBuilder();
            String sLine;
            while ((sLine = br.readLine()) != null) {
                sb.append(sLine).append(NEWLINE);
            }
            ClassCompiler compiler = new ClassCompiler(compilerEnv);
            // Rhino returns class names and bytes in alternating slots; slot 1 holds the main
            // class's bytes, the only ones converted below.
            compileResult = compiler.compileToClassFiles(sb.toString(), this.getName(), 1, name);
        } finally {
            Utils.closeSafely(is);
        }

        int nOptimizationLevel = XOneJavascript.getScriptOptimizationLevel((IXoneAndroidApp) this.fileLoader);
        byte[] dexBytes = XOneJavascript.getDexCompiler().compile((byte[]) compileResult[1], nOptimizationLevel, name);
        File dexFile = XOneJavascript.writeDexFile((IXoneAndroidApp) this.fileLoader, dexBytes, name);

        // Levels of 11 and above also run the native compilation step on the written dex file.
        if (nOptimizationLevel >= 11)
            XOneJavascript.toNativeCodeCompilation(dexFile, name, nOptimizationLevel);

        Class<Script> loaded = DexFileLoader.loadClass(dexFile, name);
        Utils.DebugLog("XOneJavaScript", "Compilation of " + scriptFilename + " took " + (System.currentTimeMillis() - lStartTime) + " ms.");
        return loaded;
    }

    @SuppressWarnings("unchecked")
    private <T> T runInInterpreterMode(Context cx, Scriptable scope)
            throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

        File file = this.getFile();
        String scriptFilename = file.getName();
        String scriptPath = file.getAbsolutePath();
        InputStreamReader reader = null;
        InputStream is = null;

        try {
            is = this.fileLoader.LoadFile(scriptFilename, bIsCryptoFile);
            if (is == null) {
                throw new NullPointerException("Cannot load file " + scriptPath);
            }
            reader = new InputStreamReader(is, this.getIncludeFileEncoding());

            // No security domain is passed, and numbering starts at 1 so errors point at file
            // lines.
            Script script = cx.compileReader(reader, this.getName(), 1, null);
            return (T) script.exec(cx, scope);
        } finally {
            Utils.closeSafely(reader, is);
        }
    }

    /**
     * Returns the trimmed text of 1-based line lineNumber, or null when that line is empty, lies
     * past the end, or lineNumber is 0 or less. For lineNumber 3 the loop reads three lines and
     * keeps the third.
     */
    public String getLine(int lineNumber) throws IOException {
        StringReader strReader = null;
        BufferedReader buffReader = null;
        String s = null;
        String ret = null;

        try {
            strReader = new StringReader(this.getScriptText().toString());
            buffReader = new BufferedReader(strReader);
            for (int i = 0; i < lineNumber; i++) {
                s = buffReader.readLine();
            }
        } finally {
            Utils.closeSafely(buffReader, strReader);
        }

        // A whitespace-only line is not empty here, so it comes back as an empty string after
        // trimming.
        if (TextUtils.isEmpty(s))
            return ret;

        String sTrim = s.trim();
        ret = sTrim;
        return ret;
    }
}
