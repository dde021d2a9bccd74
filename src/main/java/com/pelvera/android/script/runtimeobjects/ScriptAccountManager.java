/*
 * Exposes the Android AccountManager to two script engines. Rhino JavaScript calls the
 * @ScriptAllowed methods, which the constructor registers as properties. A VBScript-style runtime
 * resolves names through GetTypeInfo and then calls Invoke, which matches lowercase identifiers.
 * Both paths use the same doInternal helpers, which wrap platform accounts and authenticator
 * descriptions in script objects. addAccount, getAuthToken and chooseAccount get their results
 * asynchronously and pass them to callables submitted to the account manager executor, which run
 * the script callbacks. The static initializer fills the type table and the annotated method list
 * once, before any constructor reads them.
 */
package com.pelvera.android.script.runtimeobjects;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callables.AccountManagerCallable;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.BundleUtils;
import xone.utils.IntentUtils;
import xone.utils.StringUtils;

/**
 * As a Rhino BaseFunction the object can itself be called from script, and it also serves the
 * VBScript runtime through IRuntimeObject.
 */
@ScriptAllowed
public class ScriptAccountManager extends BaseFunction implements IRuntimeObject
{
    /**
     * Keys are lowercase function names, so a lookup matches only after the identifier has been
     * lowercased as GetTypeInfo does.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList;
    private static final ArrayList<Method> lstScriptAllowedMethods;

    /**
     * The application context rather than the one passed in, so this long-lived object does not
     * keep a passed Activity alive; getApp casts it to IXoneAndroidApp.
     */
    private final Context context;
    final IScriptRuntime scriptRuntime;
    final AccountManager accountManager;
    /**
     * Used both when chooseAccount starts the chooser and by
     * OnChooseAccountCallback.getRequestCode, so the activity can send the chooser's result to the
     * matching callback.
     */
    public static final int ACCOUNT_PICK_REQUEST_CODE_CALLBACK = 38701;

    public ScriptAccountManager(final Context context, final IScriptRuntime scriptRuntime)
    {
        this.context = context.getApplicationContext();
        this.scriptRuntime = scriptRuntime;
        // One AccountManager instance is shared by every operation here and is also handed to
        // OnChooseAccountCallback.
        accountManager = (AccountManager)this.context.getSystemService(Context.ACCOUNT_SERVICE);

        // Depends on the static lists, which are already filled because the static initializer
        // runs before any constructor.
        addJavascriptFunctions();
    }

    private void addJavascriptFunctions()
    {
        if (lstScriptAllowedMethods.size() > 0)
        {
            // Each method is bound to this instance and stored under its exact Java name, so
            // JavaScript must use that casing, for example getAccounts rather than GetAccounts.
            for (Method method : lstScriptAllowedMethods)
                ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
        }
    }

    static
    {
        // The type table is built first, then the method list; both are final and never change
        // afterwards.
        lstTypeInfoList = createTypeInfoData();
        lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptAccountManager.class , ScriptAllowed.class);
    }

    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
    {
        Hashtable<String, IRuntimeTypeInfo> arr = new Hashtable<>();

        IRuntimeTypeInfo objType;

        // Each entry is stored under its lowercased name, for example "GetAccountsByType" under
        // "getaccountsbytype", which matches the lowercase cases in Invoke's switch. chooseAccount
        // has no entry and no case in Invoke, so only JavaScript can reach it.
        objType = new XoneVBSTypeInfoHolder("GetAccounts", RuntimeTypeInfoType.RTTI_FUNCTION);
        arr.put(objType.getName().toLowerCase(), objType);

        objType = new XoneVBSTypeInfoHolder("GetAccountsByType", RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) objType).AddParam("type", 1, false);
        arr.put(objType.getName().toLowerCase(), objType);

        objType = new XoneVBSTypeInfoHolder("addAccount", RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) objType).AddParam("params", 8, false);
        arr.put(objType.getName().toLowerCase(), objType);

        objType = new XoneVBSTypeInfoHolder("GetUserData", RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) objType).AddParam("account", 8, false);
        ((XoneVBSTypeInfoHolder) objType).AddParam("type", 1, false);
        arr.put(objType.getName().toLowerCase(), objType);

        objType = new XoneVBSTypeInfoHolder("GetAuthToken", RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) objType).AddParam("params", 8, false);
        arr.put(objType.getName().toLowerCase(), objType);

        objType = new XoneVBSTypeInfoHolder("GetAuthenticatorTypes", RuntimeTypeInfoType.RTTI_FUNCTION);
        arr.put(objType.getName().toLowerCase(), objType);


        return arr;
    }

    /**
     * Calling the object as a function ignores its arguments and returns a new instance bound to
     * the same application context and runtime.
     */
    @Override
    public ScriptAccountManager call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return new ScriptAccountManager(this.context, scriptRuntime);
    }

    @Override
    public String getName() {
        return ScriptAccountManager.class.getSimpleName();
    }

    @Override
    public IRuntimeScope getScope() {
        // With no runtime there is no current scope, so null is returned.
        if (scriptRuntime == null)
            return null;
        else
            return scriptRuntime.getCurrentScope();
    }

    @Override
    public String getDefaultMethod() {
        return "";
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String identifier) {
        // Lookups ignore case: "GetUserData" becomes "getuserdata" and finds its entry, while an
        // unknown name returns null.
        identifier = identifier.toLowerCase();
        if (lstTypeInfoList.containsKey(identifier))
            return lstTypeInfoList.get(identifier);
        else
            return null;
    }

    @Override
    public Object Invoke(String identifier, int cbHandle, Object[] Params) throws AuthenticatorException, OperationCanceledException, IOException, JSONException {
        // cbHandle is not used. The functions that return arrays go through the Vbs variants,
        // which return XoneVBSVariable arrays. addAccount, getUserData and getAuthToken share the
        // JavaScript implementations, so Params must hold the NativeObject or ScriptAccount values
        // those methods cast to. Any other name throws IllegalArgumentException.
        switch (identifier.toLowerCase(Locale.US)) {
            case "getaccounts":
                return getAccountsVbs();
            case "getaccountsbytype":
                return getAccountsByTypeVbs(Params);
            case "addaccount":
                return addAccount(Params);
            case "getuserdata":
                return getUserData(Params);
            case "getauthtoken":
                return getAuthToken(Params);
            case "getauthenticatortypes":
                return getAuthenticatorTypesVbs();
            default:
                throw new IllegalArgumentException(getName() + ": " + "Function/method/property " + identifier + " not implemented.");
        }
    }

    @ScriptAllowed
    public NativeArray getAccounts()
    {
        // If the platform returns null, the result is an empty array, so scripts always get an
        // array.
        final ScriptAccount[] toReturn = doInternalGetAccounts();
        return new NativeArray(toReturn);
    }

    @ScriptAllowed
    public NativeArray getAccountsByType(Object... params)
    {
        final ScriptAccount[] toReturn = doInternalGetAccountsByType(params);
        return new NativeArray(toReturn);
    }

    @ScriptAllowed
    public void chooseAccount(Object... params)
    {
        // Expects exactly one argument: an object holding type, onAccountChosen and onFailure. All
        // three are required, and a missing one throws before any UI is shown.
        Utils.CheckNullParameters("ChooseAccount", params);
        Utils.CheckIncorrectParamCount("ChooseAccount", params, 1);
        final NativeObject callbackParameters = (NativeObject)params[0];

        final String type = RhinoUtils.SafeGetString(callbackParameters, "type", null);
        final Function jsOnAccountChosen = RhinoUtils.SafeGetFunction(callbackParameters, "onAccountChosen", null);
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(callbackParameters, "onFailure", null);

        if (TextUtils.isEmpty(type))
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty account type argument");

        if (jsOnAccountChosen == null)
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onAccountChosen callback");

        if (jsOnFailure == null)
            throw new IllegalArgumentException("ChooseAccount" + "(): Empty onFailure callback");

        // The platform's newChooseAccountIntent needs API 14, so older levels are refused
        // outright.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            throw new UnsupportedOperationException("ChooseAccount" + "(): Not implemented on API levels below 14 (Ice Cream Sandwich)");

        // Only the single given type is allowed. Because alwaysPromptForAccount is false, the
        // platform may skip the chooser when only one account matches.
        final Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { type }, false, null, null, null, null);
        // Casting null succeeds, so the null check below still catches a missing edit view.
        final IXoneActivity lastEditView = (IXoneActivity)getApp().getLastEditView();

        if (lastEditView == null)
            throw new IllegalStateException("ChooseAccount" + "(): No edit view is visible");

        if (!(lastEditView instanceof IStartActivityForResult)) {
            throw new IllegalStateException("ChooseAccount" + "(): Object of type " + lastEditView.getClass().getSimpleName() + " is not an instance of IStartActivityForResult");
        }
        ((IStartActivityForResult)lastEditView).addStartActivityForResultCallback(new OnChooseAccountCallback(accountManager, jsOnAccountChosen, jsOnFailure));
        ((FragmentActivity)lastEditView).startActivityForResult(intent, ACCOUNT_PICK_REQUEST_CODE_CALLBACK);
    }

    @ScriptAllowed
    public ScriptBundleWrapper addAccount(Object... FunctionParams) throws AuthenticatorException, OperationCanceledException, IOException, JSONException
    {
        // Expects one object argument. With blockUntilResult false (the default), the three
        // callbacks are required, the call returns null and the outcome reaches the callbacks.
        // With true, the callbacks are optional and the method waits for the result Bundle.
        Utils.CheckNullParameters("AddAccount", FunctionParams);
        Utils.CheckIncorrectParamCount("AddAccount", FunctionParams, 1);
        final NativeObject callbackParameters = (NativeObject)FunctionParams[0];

        final boolean blockUntilResult = RhinoUtils.SafeGetBoolean(callbackParameters, "blockUntilResult", false);
        final String accountType = RhinoUtils.SafeGetString(callbackParameters, "accountType", null);
        final String authTokenType = RhinoUtils.SafeGetString(callbackParameters, "authTokenType", null);
        final String[] requiredFeatures = RhinoUtils.SafeGetStringArray(callbackParameters, "requiredFeatures", null);
        // A missing options property gives an empty Bundle rather than null.
        final Bundle options = toBundle(callbackParameters, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(callbackParameters, "onSuccess");
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(callbackParameters, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(callbackParameters, "onFailure");

        if (TextUtils.isEmpty(accountType))
            throw new IllegalArgumentException("AddAccount" + "(): Empty account type parameter");

        if (!blockUntilResult) {
            if (jsOnSuccess == null)
                throw new IllegalArgumentException("AddAccount" + "(): Empty onSuccess callback");

            if (jsOnCancelled == null)
                throw new IllegalArgumentException("AddAccount" + "(): Empty onCancelled callback");

            if (jsOnFailure == null)
                throw new IllegalArgumentException("AddAccount" + "(): Empty onFailure callback");
        }

        // Used as the activity that may launch the authenticator's UI; when it is null, the
        // platform returns that UI's intent in the result bundle instead of starting it.
        final FragmentActivity activity = getApp().getLastEditView();
        // The AccountManagerCallback is always passed, so invokeCallbacks runs in blocking mode
        // too, possibly with null callbacks.
        final AccountManagerFuture<Bundle> result = accountManager.addAccount(
                accountType,
                authTokenType,
                requiredFeatures,
                options,
                activity,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        // The original script arguments go to the callable together with the
                        // method name.
                        invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "addAccount", FunctionParams);
                    }
                },
                null);

        if (!blockUntilResult) {
            return null;
        } else {
            // getResult waits for completion and may throw AuthenticatorException,
            // OperationCanceledException or IOException, which propagate to the script caller.
            Bundle bundle = result.getResult();

            // An empty Bundle replaces null, so the script always receives a wrapper.
            if (bundle == null)
                bundle = new Bundle();
            return new ScriptBundleWrapper(bundle);
        }
    }

    @ScriptAllowed
    public String getUserData(Object... params)
    {
        // Needs exactly two non-null arguments. The first must be a ScriptAccount, or the cast
        // throws ClassCastException; the key is converted to a string. The result is the
        // platform's stored value, or null if there is none.
        Utils.CheckNullParameters("GetUserData", params);
        Utils.CheckIncorrectParamCount("GetUserData", params, 2);
        final ScriptAccount account = (ScriptAccount) params[0];
        final String userDataKey = StringUtils.SafeToString(params[1]);
        final Account wrappedAccount = account.getWrappedAccount();

        return accountManager.getUserData(wrappedAccount, userDataKey);
    }

    @ScriptAllowed
    public Object getAuthToken(Object... FunctionParams) throws AuthenticatorException, OperationCanceledException, IOException, JSONException
    {
        // Rejected below API 14 before any argument is checked; getAuthTokenInternal checks the
        // same level again for its background path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            throw new UnsupportedOperationException();

        Utils.CheckNullParameters("GetAuthToken", FunctionParams);
        Utils.CheckIncorrectParamCount("GetAuthToken", FunctionParams, 1);
        final NativeObject callbackParameters = (NativeObject) FunctionParams[0];
        // Defaults: blockUntilResult false, foreground false, notifyAuthFailure true, options an
        // empty Bundle. account and authTokenType are mandatory.
        final boolean blockUntilResult = RhinoUtils.SafeGetBoolean(callbackParameters, "blockUntilResult", false);
        final ScriptAccount account = (ScriptAccount) RhinoUtils.SafeGetObject(callbackParameters, "account", null);
        final String authTokenType = RhinoUtils.SafeGetString(callbackParameters, "authTokenType", null);
        final boolean foreground = RhinoUtils.SafeGetBoolean(callbackParameters, "foreground", false);
        final boolean notifyAuthFailure = RhinoUtils.SafeGetBoolean(callbackParameters, "notifyAuthFailure", true);
        final Bundle options = toBundle(callbackParameters, "options", null);
        final Function jsOnSuccess = RhinoUtils.SafeGetFunction(callbackParameters, "onSuccess", null);
        final Function jsOnCancelled = RhinoUtils.SafeGetFunction(callbackParameters, "onCancelled");
        final Function jsOnFailure = RhinoUtils.SafeGetFunction(callbackParameters, "onFailure", null);

        if (account == null)
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty account parameter");

        if (TextUtils.isEmpty(authTokenType))
            throw new IllegalArgumentException("GetAuthToken" + "(): Empty auth token type parameter");

        // Callbacks are only required when the call does not block. With blockUntilResult true,
        // this method returns the result bundle directly.
        if (!blockUntilResult) {
            if (jsOnSuccess == null)
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onSuccess callback");

            if (jsOnCancelled == null)
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onCancelled callback");

            if (jsOnFailure == null)
                throw new IllegalArgumentException("GetAuthToken" + "(): Empty onFailure callback");
        }
        final Account wrappedAccount = account.getWrappedAccount();
        // A wrapper holding no platform Account is rejected, because AccountManager cannot look up
        // a token without one.
        if (wrappedAccount == null)
            throw new IllegalArgumentException("GetAuthToken" + "(): " + "Wrapped account must not be empty");
        // The foreground flag decides whether the authenticator may show UI from the current
        // activity or only posts a notification.
        final AccountManagerFuture<Bundle> result = getAuthTokenInternal(
                wrappedAccount,
                authTokenType,
                options,
                notifyAuthFailure,
                foreground,
                jsOnSuccess,
                jsOnCancelled,
                jsOnFailure,
                FunctionParams);

        if (!blockUntilResult) {
            return null;
        } else {
            // Waits for the token bundle and propagates the platform's AuthenticatorException,
            // OperationCanceledException or IOException.
            Bundle bundle = result.getResult();

            if (bundle == null)
                bundle = new Bundle();

            return new ScriptBundleWrapper(bundle);
        }
    }

    @ScriptAllowed
    public NativeArray getAuthenticatorTypes()
    {
        // An empty array stands in for a null platform result.
        final ScriptAuthenticatorDescription[] toReturn = doInternalGetAuthenticatorTypes();
        return new NativeArray(toReturn);
    }

    private XoneVBSVariable getAccountsVbs()
    {
        // Same data as getAccounts, returned as a one-dimensional VBScript array named
        // "GetAccounts.result".
        return toXOneVBScriptArray("GetAccounts", doInternalGetAccounts());
    }

    private XoneVBSVariable getAccountsByTypeVbs(Object... params)
    {
        // Checks its arguments like getAccountsByType, and the VBScript array is named
        // "GetAccountsByType.result".
        return toXOneVBScriptArray("GetAccountsByType", doInternalGetAccountsByType(params));
    }

    private XoneVBSVariable getAuthenticatorTypesVbs()
    {
        // The VBScript array is named "GetAuthenticatorTypes.result".
        return toXOneVBScriptArray("GetAuthenticatorTypes", doInternalGetAuthenticatorTypes());
    }

    private ScriptAccount[] doInternalGetAccounts()
    {
        // Every account the platform returns is wrapped with the shared scriptRuntime; a null
        // result gives an empty array.
        final Account[] accounts = accountManager.getAccounts();

        if (accounts == null)
            return new ScriptAccount[0];

        final ScriptAccount[] toReturn = new ScriptAccount[accounts.length];

        for (int i = 0; i < accounts.length; i++)
            toReturn[i] = new ScriptAccount(accounts[i], scriptRuntime);
        return toReturn;
    }

    private ScriptAccount[] doInternalGetAccountsByType(Object[] params)
    {
        // Exactly one non-null argument is required. It is converted to a string, and an empty
        // string throws before the platform is queried.
        Utils.CheckNullParameters("GetAccountsByType", params);
        Utils.CheckIncorrectParamCount("GetAccountsByType", params, 1);
        final String type = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(type))
            throw new IllegalArgumentException("GetAccountsByType" + "(): Empty account type parameter");

        // Only accounts of the requested type are returned, each wrapped like in
        // doInternalGetAccounts.
        final Account[] accounts = accountManager.getAccountsByType(type);

        if (accounts == null)
            return new ScriptAccount[0];

        final ScriptAccount[] toReturn = new ScriptAccount[accounts.length];

        for (int i = 0; i < accounts.length; i++)
            toReturn[i] = new ScriptAccount(accounts[i], scriptRuntime);
        return toReturn;
    }

    private ScriptAuthenticatorDescription[] doInternalGetAuthenticatorTypes()
    {
        // Each AuthenticatorDescription is wrapped in a ScriptAuthenticatorDescription bound to
        // the runtime, keeping platform order.
        final AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
        if (authenticatorTypes == null)
            return new ScriptAuthenticatorDescription[0];
        final ScriptAuthenticatorDescription[] toReturn = new ScriptAuthenticatorDescription[authenticatorTypes.length];

        for (int i = 0; i < authenticatorTypes.length; i++)
            toReturn[i] = new ScriptAuthenticatorDescription(authenticatorTypes[i], scriptRuntime);
         return toReturn;
    }

    private AccountManagerFuture<Bundle> getAuthTokenInternal(final Account account,
                                                              final String authTokenType,
                                                              final Bundle options,
                                                              final boolean notifyAuthFailure,
                                                              final boolean foreground,
                                                              final Function jsOnSuccess,
                                                              final Function jsOnCancelled,
                                                              final Function jsOnFailure,
                                                              final Object[] FunctionParams)
    {
        // Foreground mode uses the overload that takes an activity, so the authenticator can
        // prompt the user directly. It needs a visible edit view and throws
        // IllegalArgumentException without one.
        if (foreground)
        {
            final FragmentActivity lastEditView = getApp().getLastEditView();
            if (lastEditView == null)
                throw new IllegalArgumentException("Foreground getAuthToken() method was requested but cannot find last activity");
            else
                return accountManager.getAuthToken(account, authTokenType, options, lastEditView, new GetAuthTokenCallback(jsOnSuccess, jsOnCancelled, jsOnFailure, FunctionParams), null);
        }
        else
        {
            // Background mode uses the notifyAuthFailure overload: if the user must sign in again
            // and the flag is set, the platform posts a notification instead of opening UI.
            // Handler is null, so the callback runs on the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                return accountManager.getAuthToken(
                        account,
                        authTokenType,
                        options,
                        notifyAuthFailure,
                        new GetAuthTokenCallback(jsOnSuccess, jsOnCancelled, jsOnFailure, FunctionParams),
                        null);
            else
                throw new UnsupportedOperationException("Not available on API levels below 14 (Ice Cream Sandwich)");
        }
    }

    /**
     * Inner rather than static so run can reach the enclosing invokeCallbacks; it carries the
     * script callbacks and original arguments and tags results as "getAuthToken".
     */
    private class GetAuthTokenCallback implements AccountManagerCallback<Bundle> {

        private final Function jsOnSuccess;
        private final Function jsOnCancelled;
        private final Function jsOnFailure;
        private final Object[] functionParams;

        public GetAuthTokenCallback(final Function jsOnSuccess,
                                    final Function jsOnCancelled,
                                    final Function jsOnFailure,
                                    final Object[] functionParams) {
            this.jsOnSuccess = jsOnSuccess;
            this.jsOnCancelled = jsOnCancelled;
            this.jsOnFailure = jsOnFailure;
            this.functionParams = functionParams;
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            invokeCallbacks(future, jsOnSuccess, jsOnCancelled, jsOnFailure, "getAuthToken", functionParams);
        }

    }

    // Static helper functions
    //
    private static Bundle toBundle(final NativeObject object, final String parameterName, final NativeObject defaultValue) throws JSONException
    {
        // Converts a nested script object to a Bundle by way of JSON: NativeObject, then JSON
        // text, then JSONObject, then BundleUtils. A missing property or empty JSON gives an empty
        // Bundle; malformed JSON throws JSONException.
        final NativeObject source = RhinoUtils.SafeGetNativeObject(object, parameterName, defaultValue);
        if (source == null)
            return new Bundle();

        final String jsonObject = RhinoUtils.toJson(source);
        if (TextUtils.isEmpty(jsonObject))
            return new Bundle();

        return BundleUtils.toBundle(new JSONObject(jsonObject));
    }

    private static XoneVBSVariable toXOneVBScriptArray(final String identifier, final Object[] objArray)
    {
        // A null array gives a null variable rather than an empty one.
        if (objArray == null)
            return null;

        // The same int array first gives the size, then is reused as the index. For three accounts
        // the variable is created with {3}, then elements {0}, {1} and {2} are assigned.
        final int[] dimensions = new int[]{objArray.length};
        final XoneVBSVariable variable = new XoneVBSVariable(identifier + ".result", dimensions, null);

        for (int i = 0; i < objArray.length; i++) {
            try {
                dimensions[0] = i;
                variable.GetEvaluator(dimensions).AssignValue(objArray[i]);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return variable;
    }

    /**
     * Receives the chooser's result through the activity's result callbacks, identified by
     * ACCOUNT_PICK_REQUEST_CODE_CALLBACK.
     */
    private class OnChooseAccountCallback implements IStartActivityForResultCallback
    {
        private final AccountManager accountManager;
        private final Function jsOnAccountChosen;
        private final Function jsOnFailure;

        public OnChooseAccountCallback(final AccountManager accountManager,
                                       final Function jsOnAccountChosen,
                                       final Function jsOnFailure)
        {
            this.accountManager = accountManager;
            this.jsOnAccountChosen = jsOnAccountChosen;
            this.jsOnFailure = jsOnFailure;
        }

        @Override
        public int getRequestCode() {
            return ACCOUNT_PICK_REQUEST_CODE_CALLBACK;
        }

        @Override
        public void onActivityResult(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK)
            {
                // These are the extras the platform chooser sets for the picked account's name and
                // type; they default to empty strings if absent.
                final String accountName = IntentUtils.SafeGetString(data, "authAccount", "");
                final String accountType = IntentUtils.SafeGetString(data, "accountType", "");
                ScriptAccount scriptAccount = null;
                // The chosen account is found again by type and name. There is no break, so a
                // later match replaces an earlier one, and if none match, onAccountChosen receives
                // null.
                for (Account account : accountManager.getAccountsByType(accountType)) {
                    if (TextUtils.equals(accountName, account.name))
                        scriptAccount = new ScriptAccount(account, scriptRuntime);
                }
                invokeCallback(jsOnAccountChosen, scriptAccount);
            }
            else
            {
                // Any result other than RESULT_OK, including the user backing out, calls onFailure
                // with no arguments.
                invokeCallback(jsOnFailure);
            }
        }
    }

    /**
     * Hands the result of an async AccountManager call to the account manager executor,
     * which runs the matching success, cancel or failure callback.
     */
    void invokeCallbacks(AccountManagerFuture<Bundle> future, Function jsOnSuccess, Function jsOnCancelled, Function jsOnFailure, String methodName, Object[] functionParams) {
        // The callable receives this manager, the future and all three callbacks; it decides which
        // one to run and gets the method name and original arguments.
        final AccountManagerCallable callable = new AccountManagerCallable(context, this, future,
                jsOnSuccess, jsOnCancelled, jsOnFailure, methodName, functionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }

    void invokeCallback(final Function jsCallback, Object... FunctionParams)
    {
        // Used for chooseAccount results and submitted to the same executor as the AccountManager
        // callbacks.
        final SimpleCallbackCallable callable = new SimpleCallbackCallable(context, jsCallback, FunctionParams);
        XOneExecutor.getAccountManagerExecutor().submit(callable);
    }

    /**
     * Runs one script function with fixed arguments through XOneJavascript.run and always returns
     * null; errors are reported rather than rethrown.
     */
    public static class SimpleCallbackCallable implements Callable<Void> {

        private final Context context;
        private final org.mozilla.javascript.Function jsCallback;
        private final Object[] parameters;

        public SimpleCallbackCallable(final Context context,
                                      final org.mozilla.javascript.Function jsCallback,
                                      final Object[] parameters) {

            // getApplicationContext is stored, so getLastEditView finds an edit view only when the
            // application object implements IXoneAndroidApp.
            this.context = context.getApplicationContext();
            this.jsCallback = jsCallback;
            this.parameters = parameters;
        }

        @Override
        public Void call() {
            try {
                XOneJavascript.run(jsCallback, parameters);
            } catch (Exception ex) {
                handleError(ex);
            }
            return null;
        }

        private IXoneActivity getLastEditView() {
            if (context instanceof IXoneAndroidApp) {
                final FragmentActivity lastEditView = ((IXoneAndroidApp) context).getLastEditView();
                // Returns the edit view only if it implements IXoneActivity; otherwise returns
                // null, and the error is printed instead.
                if (lastEditView instanceof IXoneActivity)
                    return (IXoneActivity) lastEditView;
            }
            return null;
        }

        private void handleError(final Exception ex) {
            final IXoneActivity lastEditView = getLastEditView();
            // Errors are shown through the current edit view when there is one; otherwise only the
            // stack trace is printed.
            if (lastEditView != null)
                lastEditView.handleError(ex);
            else
                ex.printStackTrace();
        }
    }

    @Override
    public Object GetPropertyManager(String identifier, Object[] params) throws XoneScriptException {
        // No property manager is offered, so callers always get null.
        return null;
    }

    private IXoneAndroidApp getApp()
    {
        // Throws ClassCastException if the application object does not implement IXoneAndroidApp.
        return (IXoneAndroidApp)context.getApplicationContext();
    }

}
