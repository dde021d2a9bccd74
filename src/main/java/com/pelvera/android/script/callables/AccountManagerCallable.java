package com.pelvera.android.script.callables;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.runtimeobjects.ScriptAccountManager;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.mozilla.javascript.Function;

/**
 * Waits for the result of an asynchronous AccountManager call and runs the matching script
 * callback: onSuccess with the result bundle as an object, onCancelled when the user or the
 * authenticator cancelled, onFailure with the error message otherwise. The script's own extra
 * parameters follow in every case.
 */
public class AccountManagerCallable implements Callable<Void> {

    private final Context context;
    private final ScriptAccountManager accountManager;
    private final AccountManagerFuture<Bundle> future;
    private final Function jsOnSuccess;
    private final Function jsOnCancelled;
    private final Function jsOnFailure;
    private final String sMethodName;
    private final Object[] functionParams;

    public AccountManagerCallable(Context context,
                                  ScriptAccountManager accountManager,
                                  AccountManagerFuture<Bundle> future,
                                  Function jsOnSuccess,
                                  Function jsOnCancelled,
                                  Function jsOnFailure,
                                  String sMethodName,
                                  Object[] functionParams) {
        this.context = context.getApplicationContext();
        this.accountManager = accountManager;
        this.future = future;
        this.jsOnSuccess = jsOnSuccess;
        this.jsOnCancelled = jsOnCancelled;
        this.jsOnFailure = jsOnFailure;
        this.sMethodName = sMethodName;
        this.functionParams = functionParams == null ? new Object[0] : functionParams;
    }

    @Override
    public Void call() {
        final Bundle result;

        try {
            // Blocks this executor thread, never the main thread.
            result = future.getResult();
        } catch (OperationCanceledException e) {
            runCallback(jsOnCancelled);
            return null;
        } catch (AuthenticatorException | IOException e) {
            runCallback(jsOnFailure, sMethodName + "(): " + e.getMessage());
            return null;
        }

        runCallback(jsOnSuccess, TypeConverter.toJavascript(result));
        return null;
    }

    private void runCallback(Function jsCallback, Object... firstParams) {
        if (jsCallback == null) {
            return;
        }

        Object[] allParams = new Object[firstParams.length + functionParams.length];
        System.arraycopy(firstParams, 0, allParams, 0, firstParams.length);
        System.arraycopy(functionParams, 0, allParams, firstParams.length, functionParams.length);

        new ScriptAccountManager.SimpleCallbackCallable(context, jsCallback, allParams).call();
    }

    @Override
    public String toString() {
        return "AccountManagerCallable for " + sMethodName + " of " + accountManager;
    }
}
