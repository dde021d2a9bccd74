/*
 * Runs the compilation of one JavaScript include file as a Callable, so an executor can run it in
 * the background. call names the worker thread after the file, then returns the class produced by
 * compileScriptFile with the stored compiler environment and unique name; its exceptions pass
 * through to the caller or Future.
 */
package com.pelvera.android.javascript;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.mozilla.javascript.CompilerEnvirons;

class ScriptCompilationCallable implements Callable<Class<?>>
{
    private static final String TAG = "ScriptCompilationCallable";

    private final JavascriptIncludeFile jsIncludeFile;
    private final CompilerEnvirons compilerEnv;
    private final String sUniqueName;

    public ScriptCompilationCallable(JavascriptIncludeFile jsIncludeFile,
            CompilerEnvirons compilerEnv,
            String sUniqueName) {

        this.jsIncludeFile = jsIncludeFile;
        this.compilerEnv = compilerEnv;
        this.sUniqueName = sUniqueName;
    }

    @Override
    public Class<?> call() throws NoSuchPaddingException, InvalidKeyException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, ClassNotFoundException {
        // The name is never restored, so a pooled thread keeps the name of the last file it
        // compiled.
        Thread.currentThread().setName("ScriptCompilationCallable##" + jsIncludeFile.getName());
        return jsIncludeFile.compileScriptFile(compilerEnv, sUniqueName);
    }
}
