/*
 * Exposes an OAuth2 and OpenID Connect client to Rhino JavaScript, built on the AppAuth
 * AuthorizationService. Scripts first call withOptions to set endpoints, client id, redirect,
 * scope and response type. They then call authenticate or register with onSuccess and onError
 * callbacks; any endpoints still unset are filled by fetching the authority's
 * .well-known/openid-configuration document. Authorization results come back through broadcast
 * receivers into doCompleted or doCancelled, while token and registration replies arrive on the
 * AppAuth callback methods. Every outcome ends in invokeCallback, and the id token plus a
 * logout-pending flag persist in SharedPreferences named after the client id, shared by all
 * instances.
 */
package com.pelvera.android.script.runtimeobjects;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norsarix.http.AsyncHttpClient;
import com.norsarix.http.AsyncHttpGet;
import com.norsarix.interfaces.Future;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.script.callbacks.ScriptCallable;
import com.pelvera.android.script.receivers.ScriptOauth2Receiver;
import com.pelvera.android.script.receivers.ScriptOauth2ResultsReceiver;
import com.pelvera.android.script.threads.ScriptOauth2ThreadFactory;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

/**
 * Acts as a Rhino function object: calling it from script builds a fresh instance, and the
 * constructor installs every script-allowed method as a property.
 */
@ScriptAllowed
public class ScriptOauth2
extends BaseFunction
implements IRuntimeObject, AuthorizationService.TokenResponseCallback, AuthorizationService.RegistrationResponseCallback {
	
	public static final String INTENT_EXTRA_WRAPPED_INTENT = "wrapped_intent";
	/**
	 * Actions of the PendingIntents handed to AppAuth for completion and cancellation;
	 * ScriptOauth2Receiver is set explicitly as their target class.
	 */
	public static final String ACTION_COMPLETED = "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_COMPLETED";
	public static final String ACTION_ERROR = "com.pelvera.android.script.receivers.ScriptOauth2Receiver.ACTION_ERROR";
	/**
	 * Action that the ScriptOauth2ResultsReceiver instances registered in authenticate and
	 * register listen for on the local broadcast manager.
	 */
	public static final String ACTION_RESULTS = "com.pelvera.android.script.runtimeobjects.ScriptOauth2.ResultsReceiver.ACTION_RESULTS";
	
	private final static String TAG = "ScriptOauth2";
	private final Context context;
	/**
	 * Shared by all instances and created lazily on the first callback, so every script callback
	 * runs in submission order on one thread.
	 */
	private static ExecutorService executorInstance;
	/**
	 * Computed once when the class loads; addJavascriptFunctions exposes each of these methods to
	 * scripts under its Java name.
	 */
	private final static ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(ScriptOauth2.class, ScriptAllowed.class);
	private final AuthorizationService authService;
	/**
	 * Each endpoint is set from withOptions when given; oauth, token, registration and end-session
	 * URIs are all overwritten whenever retrieveConfiguration runs.
	 */
	private Uri authorityUri;
	private Uri oauthUri;
	private Uri tokenUri;
	private Uri registrationUri;
	private Uri endSessionUri;
	private Uri redirectUri;

	/**
	 * Replaced on every authenticate or register call, so only the latest call's callbacks receive
	 * later results.
	 */
	private Function jsOnError;
	private Function jsOnSuccess;
	
	private String sClientId;
	private String sClientSecret;
	private String sScope;
	private String sResponseType;
	private String sResponseMode;
	
	/**
	 * Captured from the script's global self when authenticate or register starts, and passed to
	 * every queued callback.
	 */
	private IXoneObject selfObject;
	/**
	 * Set by completeCodeRequest; requestToken refuses to run until it exists.
	 */
	private TokenRequest tokenExchangeRequest;
	/**
	 * Lazily created and shared across instances; supplies the PendingIntent request codes.
	 */
	private static SecureRandom rng;
	private final IXoneApp appData;
	
	@Override
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new ScriptOauth2(context, appData);
	}
	
	public ScriptOauth2(Context context, IXoneApp appData) {
		// Keeps the application context so an instance never holds an activity, and so getApp can
		// cast it to the app interface.
		this.context = context.getApplicationContext();
		this.appData = appData;
		authService = new AuthorizationService(this.context);
		addJavascriptFunctions();
	}
	
	@Override
	public Object Invoke(String sAttributeName, int dispId, Object aArguments[]) {
		// Only JavaScript access is supported; this dispatch path always throws.
		throw new UnsupportedOperationException("Oauth2 object is not available on VBScript");
	}
	
	@Override
	public void onTokenRequestCompleted(TokenResponse resp, AuthorizationException ex) {
		if (ex != null) {
			ex.printStackTrace();
			String exMessage = ex.getMessage();
			invokeCallback(jsOnError, exMessage);
		} else {
			// With neither error nor response, no script callback runs at all.
			if (resp == null) {
				Utils.DebugLog("XOneAndroidFramework", "onTokenRequestCompleted(): Error, no authException or response received. Cancelling");
				return;
			}
			try {
				String sIdToken = resp.idToken;
				if (!TextUtils.isEmpty(sIdToken)) {
					completeIdTokenRequest(sIdToken);
				} else if (!TextUtils.isEmpty(resp.accessToken)) {
					completeIdTokenRequest(resp);
				} else {
					Utils.DebugLog("XOneAndroidFramework", "onTokenRequestCompleted(): Error, empty id token or access token. Cancelling");
				}
			} catch (Exception ex2) {
				handleError(ex2);
			}
		}
	}
	
	@Override
	public void onRegistrationRequestCompleted(RegistrationResponse response, AuthorizationException ex) {
		if (ex != null) {
			String exMessage = ex.getMessage();
			invokeCallback(jsOnError, exMessage);
		} else if (response != null) {
			String sResponse = response.toString();
			invokeCallback(jsOnSuccess, sResponse);
		}
	}
	
	@Override
	@ScriptAllowed
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Oauth2 script object.\n");
		
		if (authorityUri != null) {
			sb.append("Authority URI");
			sb.append(authorityUri.toString());
			sb.append('\n');
		}
		
		if (oauthUri != null) {
			sb.append("Oauth URI: ");
			sb.append(oauthUri.toString());
			sb.append('\n');
		}
		
		if (tokenUri != null) {
			sb.append("Token URI: ");
			sb.append(tokenUri.toString());
			sb.append('\n');
		}
		
		if (registrationUri != null) {
			sb.append("Registration URI: ");
			sb.append(registrationUri.toString());
			sb.append('\n');
		}
		
		if (endSessionUri != null) {
			sb.append("End session URI: ");
			sb.append(endSessionUri.toString());
			sb.append('\n');
		}
		
		if (redirectUri != null) {
			sb.append("Redirect URI: ");
			sb.append(redirectUri.toString());
			sb.append('\n');
		}
		
		if (!TextUtils.isEmpty(sClientId)) {
			sb.append("Client ID: ");
			sb.append(sClientId);
			sb.append('\n');
		}
		
		if (!TextUtils.isEmpty(sClientSecret)) {
			sb.append("Client secret: ");
			sb.append(sClientSecret);
			sb.append('\n');
		}
		
		if (!TextUtils.isEmpty(sScope)) {
			sb.append("Scope: ");
			sb.append(sScope);
			sb.append('\n');
		}
		
		if (!TextUtils.isEmpty(sResponseType)) {
			sb.append("Response type: ");
			sb.append(sResponseType);
			sb.append('\n');
		}
		if (!TextUtils.isEmpty(sResponseMode)) {
			sb.append("Response mode: ");
			sb.append(sResponseMode);
		}
		
		
		return sb.toString();
	};
	
	/**
	 * Runs in the constructor; each wrapper lets Rhino call the annotated Java method as a
	 * property of this object.
	 */
	private void addJavascriptFunctions() {
		if (lstScriptAllowedMethods.size() <= 0)
			return;
		
		for (Method curMethod : lstScriptAllowedMethods) {
			ScriptableObject.putProperty(this, curMethod.getName(), new BaseFunctionJavaMethodWrapper(this, curMethod));
		}
	}
	
	@ScriptAllowed
	public ScriptOauth2 withOptions(Object... parameters)
			throws InterruptedException, AuthorizationServiceDiscovery.MissingArgumentException, JSONException {
		
		Utils.CheckNullParameters("WithOptions", parameters);
		Utils.CheckIncorrectParamCount("WithOptions", parameters, 1);

		NativeObject nativeObj = (NativeObject)parameters[0];
		String sAuthorityUri = RhinoUtils.SafeGetString(nativeObj, "authority", null);
		String sOauthUri = RhinoUtils.SafeGetString(nativeObj, "oauthUri", null);
		String sTokenUri = RhinoUtils.SafeGetString(nativeObj, "tokenUri", null);
		String sRegistrationUri = RhinoUtils.SafeGetString(nativeObj, "registrationUri", null);
		String sEndSessionUri = RhinoUtils.SafeGetString(nativeObj, "endSessionUri", null);
		
		if (!TextUtils.isEmpty(sAuthorityUri))
			authorityUri = Uri.parse(sAuthorityUri);
		
		if (!TextUtils.isEmpty(sOauthUri))
			oauthUri = Uri.parse(sOauthUri);
		
		if (!TextUtils.isEmpty(sTokenUri))
			tokenUri = Uri.parse(sTokenUri);
		
		if (!TextUtils.isEmpty(sRegistrationUri))
			registrationUri = Uri.parse(sRegistrationUri);
		
		if (!TextUtils.isEmpty(sEndSessionUri))
			endSessionUri = Uri.parse(sEndSessionUri);

		// Example: with only authority given, all four are null and discovery runs now; giving
		// only tokenUri skips discovery here, so authenticate later discovers oauthUri and
		// overwrites tokenUri.
		if (areAllUrisEmpty(oauthUri, tokenUri, registrationUri, endSessionUri)) {
			if (authorityUri == null)
				throw new IllegalArgumentException("WithOptions"
						+ "(): Missing authority url for discovery, or no token and oauth url was specified");
			else
				retrieveConfiguration();
		}
		
		String sRedirectUri = RhinoUtils.SafeGetString(nativeObj, "redirectUri", null);
		redirectUri = Uri.parse(sRedirectUri);
		
		// Falls back to the clientID spelling when clientId is absent or empty.
		sClientId = RhinoUtils.SafeGetString(nativeObj, "clientId", null);
		if (TextUtils.isEmpty(sClientId))
			sClientId = RhinoUtils.SafeGetString(nativeObj, "clientID", null);
		
		sClientSecret = RhinoUtils.SafeGetString(nativeObj, "clientSecret", null);
		sScope = RhinoUtils.SafeGetString(nativeObj, "scope", null);
		sResponseType = RhinoUtils.SafeGetString(nativeObj, "responseType", null);
		sResponseMode = RhinoUtils.SafeGetString(nativeObj, "responseMode", null);
		
		return this;
	}
	
	@ScriptAllowed
	public ScriptOauth2 authenticate(Object... parameters)
			throws InterruptedException, AuthorizationServiceDiscovery.MissingArgumentException, JSONException {
		
		Utils.CheckNullParameters("Authenticate", parameters);
		Utils.CheckIncorrectParamCount("Authenticate", parameters, 1);

		NativeObject nativeObj = (NativeObject)parameters[0];
		jsOnSuccess = RhinoUtils.SafeGetFunction(nativeObj, "onSuccess", null);
		jsOnError = RhinoUtils.SafeGetFunction(nativeObj, "onError", null);
		
		if (jsOnSuccess == null)
			throw new IllegalArgumentException("Authenticate"
					+ "(): Missing onSuccess callback");
		
		if (jsOnError == null)
			throw new IllegalArgumentException("Authenticate"
					+ "(): Missing onError callback");
		
		if (TextUtils.isEmpty(sClientId))
			throw new IllegalArgumentException("Authenticate"
					+ "(): Client ID must not be empty");
		
		if (TextUtils.isEmpty(sResponseType))
			throw new IllegalArgumentException("Authenticate"
					+ "(): Response type must not be empty");
		
		if (redirectUri == null)
			throw new IllegalArgumentException("Authenticate"
					+ "(): Redirect URI must not be empty");
		
		selfObject = getSelfObject();
		
		// Discovery needs an authority; without one retrieveConfiguration throws
		// NullPointerException here.
		if (oauthUri == null || tokenUri == null)
			retrieveConfiguration();
		
		AuthorizationServiceConfiguration authConfig =
				new AuthorizationServiceConfiguration(oauthUri, tokenUri);
		
		AuthorizationRequest.Builder authBuilder = new AuthorizationRequest.Builder(authConfig,
				sClientId,
				sResponseType,
				redirectUri);
			authBuilder.setScope(sScope);
			
			if (!TextUtils.isEmpty(sResponseMode))
				authBuilder.setResponseMode(sResponseMode);
			
			// After a logout the pending flag forces prompt=login, so the provider asks for
			// credentials again instead of reusing its session; accepting the next id token clears
			// the flag.
			boolean bInLogoutPending = getPendingLogout(sClientId);
			if (bInLogoutPending)
				authBuilder.setPrompt("login");
			
			AuthorizationRequest authRequest = authBuilder.build();
			// A new results receiver bound to this instance is registered on every call.
			LocalBroadcastManager resultsReceiverInstance = LocalBroadcastManager.getInstance(context);
			ScriptOauth2ResultsReceiver resultsReceiver = new ScriptOauth2ResultsReceiver(this);
			resultsReceiverInstance.registerReceiver(resultsReceiver, 
					new IntentFilter(ACTION_RESULTS));
			
			// AppAuth fires the completed PendingIntent on success and the cancelled one on
			// failure or cancellation.
			authService.performAuthorizationRequest(authRequest,
					getOnLoginCompletedIntent(),
					getOnLoginCancelledIntent());
			return this;
	}
	
	@ScriptAllowed
	public ScriptOauth2 register(Object... parameters)
			throws InterruptedException, AuthorizationServiceDiscovery.MissingArgumentException, JSONException {
		
		Utils.CheckNullParameters("Register", parameters);
		Utils.CheckIncorrectParamCount("Register", parameters, 1);

		NativeObject nativeObj = (NativeObject)parameters[0];
		jsOnSuccess = RhinoUtils.SafeGetFunction(nativeObj, "onSuccess", null);
		jsOnError = RhinoUtils.SafeGetFunction(nativeObj, "onError", null);
		
		if (jsOnSuccess == null)
			throw new IllegalArgumentException("Register"
					+ "(): Missing onSuccess callback");
		
		if (jsOnError == null)
				throw new IllegalArgumentException("Register"
					+ "(): Missing onError callback");

		selfObject = getSelfObject();

		if (registrationUri == null) {
			retrieveConfiguration();
			if (registrationUri == null)
				throw new IllegalStateException("Register"
						+ "(): Registration endpoint not found");
		}
		AuthorizationServiceConfiguration authConfig =
				new AuthorizationServiceConfiguration(oauthUri, tokenUri, registrationUri);

		ArrayList<Uri> redirectUris = new ArrayList<Uri>();
		redirectUris.add(redirectUri);
		
		RegistrationRequest regRequest = 
				new RegistrationRequest.Builder(authConfig, redirectUris).build();

		LocalBroadcastManager resultsReceiverInstance = LocalBroadcastManager.getInstance(context);
		ScriptOauth2ResultsReceiver resultsReceiver = new ScriptOauth2ResultsReceiver(this);
		resultsReceiverInstance.registerReceiver(resultsReceiver, 
				new IntentFilter(ACTION_RESULTS));
		authService.performRegistrationRequest(regRequest, this);
		return this;
	}
	
	@ScriptAllowed
	public ScriptOauth2 requestToken(Object... parameters) {
		if (tokenExchangeRequest == null)
			throw new IllegalArgumentException("RequestToken"
					+ "(): Not yet authenticated");
		requestTokenInternal();
		
		return this;
	}
	
	@ScriptAllowed
	public NativeObject parseJwt(Object... parameters)
			throws UnsupportedEncodingException, JSONException {
		Utils.CheckNullParameters("ParseJwt", parameters);
		Utils.CheckIncorrectParamCount("ParseJwt", parameters, 1);
		
		// parameters[0] should be an encoded JWT string
		String sEncodedToken = StringUtils.SafeToString(parameters[0], null);
		if (TextUtils.isEmpty(sEncodedToken))
			throw new IllegalArgumentException("ParseJwt"
					+ "(): Empty token parameter");
		
		JSONObject jwtObj = parseJwtInternal(sEncodedToken);
		return TypeConverter.toJavascript(jwtObj);
	}
	
	@ScriptAllowed
	public String logout(Object... parameters)
			throws InterruptedException, AuthorizationServiceDiscovery.MissingArgumentException, JSONException {
		
		Utils.CheckNullParameters("Logout", parameters);
		Utils.CheckIncorrectParamCount("Logout", parameters, 1);
		
		String retVal = "";
		Function onSuccess = (Function)parameters[0];
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
			
		String sIdToken = getIdToken(sClientId);
		
		if (TextUtils.isEmpty(sIdToken))
			return retVal;
		
		if (endSessionUri == null) {
			retrieveConfiguration();
			if (endSessionUri == null)
				throw new IllegalStateException("Logout"
						+ "(): End session endpoint not found");
		}
		Uri.Builder logoutBuilder = endSessionUri.buildUpon();
		
			logoutBuilder.appendQueryParameter("id_token_hint", sIdToken);
			AsyncHttpGet request = new AsyncHttpGet(logoutBuilder.build());
			
			// future.get blocks the calling thread; an execution failure is rethrown unchecked.
			Future<String> future = client.executeString(request, null);
			try {
				retVal = future.get();
			} catch (ExecutionException e) {
				throw ExceptionUtils.throwUnchecked(e);
			}
			// Reached only after a successful request, so a failed logout leaves the next login
			// prompt unchanged.
			setPendingLogout(sClientId, true);
			XOneJavascript.run(onSuccess, retVal);
		return retVal;
	}
	
	/**
	 * Reads only the first two dot-separated parts; a third signature part is ignored. Example:
	 * "a.b.c" yields the header from a and claims from b, while "abc" splits into one part and
	 * throws as malformed.
	 */
	private static JSONObject parseJwtInternal(String sEncodedToken) throws UnsupportedEncodingException, JSONException {
		if (TextUtils.isEmpty(sEncodedToken))
			throw new IllegalArgumentException("Token parameter cannot be empty");
		
		String[] splitToken = sEncodedToken.split("\\.");
		if (splitToken.length < 2)
			throw new IllegalArgumentException("Token is malformed");
		
		JSONObject jwtHeader = parseJwtSection(splitToken[0]);
		JSONObject jwtBody = parseJwtSection(splitToken[1]);
		
		JSONObject result = new JSONObject();
		result.put("header", jwtHeader);
		result.put("claims",  jwtBody);
		
		return result;
	}
	
	private static JSONObject parseJwtSection(String sEncodedSection) throws UnsupportedEncodingException, JSONException {
		// Decodes with the URL-safe alphabet used by JWT sections; the bytes are read as UTF-8
		// JSON, and invalid JSON throws JSONException.
		byte[] decodedBytes = Base64.decode(sEncodedSection, Base64.URL_SAFE);
		String decodedString;
		// StandardCharsets is available from KITKAT; older versions name the charset instead,
		// which is why UnsupportedEncodingException is declared.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			decodedString = new String (decodedBytes, StandardCharsets.UTF_8);
		} else {
			decodedString = new String(decodedBytes, "UTF-8");
		}
		return new JSONObject(decodedString);
	}
	
	/**
	 * A random request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
	 * merge it with one from an earlier request carrying the same action.
	 */
	private PendingIntent getOnLoginCompletedIntent() {
		SecureRandom rng = getRandomGenerator();
		
		Intent completeIntent = new Intent(ACTION_COMPLETED);
		completeIntent.setClass(context, ScriptOauth2Receiver.class);
		return PendingIntent.getBroadcast(context,
				rng.nextInt(),
				completeIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private PendingIntent getOnLoginCancelledIntent() {
		SecureRandom rng = getRandomGenerator();
		Intent cancelIntent = new Intent(ACTION_ERROR);
		cancelIntent.setClass(context, ScriptOauth2Receiver.class);
		return PendingIntent.getBroadcast(context,
				rng.nextInt(),
				cancelIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private SecureRandom getRandomGenerator() {
		if (rng == null) {
			rng = new SecureRandom();
	    }
	    return rng;
	}
	
	/**
	 * Reads self from the global script scope; anything that is not an app object yields null.
	 */
	private IXoneObject getSelfObject() {
		Object objSelf = XOneJavascript.getGlobalScope().get("self");
		
		return (objSelf instanceof IXoneObject) ?
				(IXoneObject)objSelf
				: null;
	}
	
	/**
	 * Null callbacks are ignored. Callbacks are queued instead of run on the caller, so results
	 * arriving on AppAuth or receiver threads reach script on one ordered thread, each carrying
	 * the app and selfObject.
	 */
	private void invokeCallback(Function callbackFunc, Object... params) {
		if (callbackFunc == null)
			return;
		
		if (executorInstance == null)
			executorInstance = Executors.newSingleThreadExecutor(new ScriptOauth2ThreadFactory());
		
		ScriptCallable scriptCallable = new ScriptCallable(getApp(), selfObject, callbackFunc, params);
		executorInstance.submit(scriptCallable);
	}
	
	/**
	 * The cast requires the application class to implement IXoneAndroidApp.
	 */
	private IXoneAndroidApp getApp() {
		return (IXoneAndroidApp)context.getApplicationContext();
	}
	
	/**
	 * Delegates to the last edit view as an activity; when there is none, the stack trace is only
	 * printed.
	 */
	public void handleError(Exception ex) {
		if (ex == null)
			return;
		
		IXoneActivity currentActivity = (IXoneActivity)getApp().getLastEditView();
		if (currentActivity != null)
			currentActivity.handleError(ex);
		else
			ex.printStackTrace();
	}
	
	/**
	 * Takes the authorization response JSON and picks by field in this order: id_token finishes at
	 * once, code starts a token exchange that returns through onTokenRequestCompleted, and
	 * access_token goes to onSuccess unchanged; anything else throws.
	 */
	public void doCompleted(JSONObject data) throws UnsupportedEncodingException, JSONException {
		String sIdToken = JsonUtils.SafeGetString(data, "id_token", null);
		
		if (!TextUtils.isEmpty(sIdToken)) {
			completeIdTokenRequest(sIdToken);
		} else if (!TextUtils.isEmpty(JsonUtils.SafeGetString(data, "code", null))) {
			completeCodeRequest(data);
		} else if (!TextUtils.isEmpty(JsonUtils.SafeGetString(data, "access_token", null))) {
			completeAccessTokenRequest(data);
		} else {
			throw new IllegalStateException("Unknown response received");
		}
	}
	
	public void doCancelled(Exception ex) {
		// A null exception gives onError an empty message.
		String sExMessage = (ex != null) ?
				ex.getMessage() : "";
		invokeCallback(jsOnError, sExMessage);
	}
	
	/**
	 * Stores the raw token and clears logout-pending before parsing, so a token whose claims
	 * cannot be read is still stored. onSuccess receives idToken, holding header and claims, and
	 * idTokenRaw.
	 */
	private void completeIdTokenRequest(String sIdToken) throws UnsupportedEncodingException, JSONException {
		if (TextUtils.isEmpty(sIdToken))
			throw new IllegalArgumentException("No id_token field found on JSON response");
		
		// Save the id token
		saveIdToken(sClientId, sIdToken);
		setPendingLogout(sClientId, false);
		
		JSONObject idTokenObject = parseJwtInternal(sIdToken);
		JSONObject idTokenClaims = JsonUtils.SafeGetJsonObject(idTokenObject, "claims", null);
		
		if (idTokenClaims == null)
			throw new NullPointerException("No claims object found in response");
		
		// From this point on, all is ok, call the onSuccess handler
		NativeObject jsOut = new NativeObject();
		
		NativeObject jsToken = TypeConverter.toJavascript(idTokenObject);
		RhinoUtils.SafePutObject(jsOut, "idToken", jsToken);
		RhinoUtils.SafePutString(jsOut, "idTokenRaw", sIdToken);
		
		invokeCallback(jsOnSuccess, jsOut);
	}
	
	/**
	 * Used when a token response carries an access token but no id token; onSuccess gets the whole
	 * serialized response, and the stored id token is left as it was.
	 */
	private void completeIdTokenRequest(TokenResponse tokenResp) {
		if (tokenResp == null)
			throw new IllegalArgumentException("No id_token field found on JSON response");
		
		JSONObject jsonResp = tokenResp.jsonSerialize();
		
		setPendingLogout(sClientId, false);
		
		NativeObject jsOut = TypeConverter.toJavascript(jsonResp);
		invokeCallback(jsOnSuccess, jsOut);
	}
	
	private void completeCodeRequest(JSONObject data) throws JSONException {
		// Rebuilds the AppAuth response from JSON so it can create the code-for-token request,
		// which is kept for later requestToken calls.
		AuthorizationResponse resp = AuthorizationResponse.jsonDeserialize(data);
		tokenExchangeRequest = resp.createTokenExchangeRequest();
		requestTokenInternal();
	}
	
	private void completeAccessTokenRequest(JSONObject data) {
		NativeObject jsOut = TypeConverter.toJavascript(data);
		invokeCallback(jsOnSuccess, jsOut);
	}
	
	private void requestTokenInternal() {
		// With a secret, it is sent as HTTP Basic client authentication; otherwise no client
		// credentials are attached.
		ClientAuthentication clientAuth = !TextUtils.isEmpty(sClientSecret) ?
				new ClientSecretBasic(sClientSecret) :
				NoClientAuthentication.INSTANCE;
				
		authService.performTokenRequest(tokenExchangeRequest,
				clientAuth,
				this);
	}
	
	private AuthorizationServiceConfiguration retrieveConfiguration()
			throws InterruptedException, AuthorizationServiceDiscovery.MissingArgumentException, JSONException {
		if (authorityUri == null)
			throw new NullPointerException("Cannot retrieve OpenId configuration, authority uri is empty");
		
		Uri.Builder discoveryBuilder = authorityUri.buildUpon();
		discoveryBuilder.appendPath(".well-known");
		discoveryBuilder.appendPath("openid-configuration");
		
		AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
		AsyncHttpGet request = new AsyncHttpGet(discoveryBuilder.build());
		
		Future<JSONObject> future = client.executeJSONObject(request, null);
		JSONObject openIdConf;
		try {
			openIdConf = future.get();
		} catch (ExecutionException e) {
			throw ExceptionUtils.throwUnchecked(e);
		}
		
		// AppAuth's discovery parse throws MissingArgumentException when required fields are
		// absent.
		AuthorizationServiceDiscovery discovery = new AuthorizationServiceDiscovery(openIdConf);
		AuthorizationServiceConfiguration result = new AuthorizationServiceConfiguration(discovery);
		
		this.oauthUri = result.authorizationEndpoint;
		this.tokenUri = result.tokenEndpoint;
		this.registrationUri = result.registrationEndpoint;
		this.endSessionUri = result.endSessionEndpoint;
		
		return result;
	}
	
	private void saveIdToken(String sClientId, String sIdToken) {
		// The preferences file is named after the client id, so each client keeps its own token
		// and logout flag. apply writes asynchronously; commit is used before GINGERBREAD, where
		// apply does not exist.
		SharedPreferences prefs = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("id_token", sIdToken);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}
	
	private String getIdToken(String sClientId) {
		SharedPreferences prefs = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);
		// The empty default makes logout return early when no token was saved.
		return prefs.getString("id_token", "");
	}
	
	private void setPendingLogout(String sClientId, boolean logoutPending) {
		SharedPreferences prefs = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("logout_pending", logoutPending);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			editor.apply();
		else
			editor.commit();
	}
	
	/**
	 * Defaults to false, so a client that never logged out gets no forced login prompt.
	 */
	private boolean getPendingLogout(String sClientId) {
		SharedPreferences prefs = context.getSharedPreferences(sClientId, Context.MODE_PRIVATE);
		return prefs.getBoolean("logout_pending", false);
	}
	
	/**
	 * True when every Uri is null; a null array or no arguments also count as empty.
	 */
	private static boolean areAllUrisEmpty(Uri... uris) {
		if (uris == null)
			return true;
		
		for(Uri curUri : uris) {
			if (curUri != null)
				return false;
		}
		return true;
	}
	
	/**
	 * These interface hooks return null; only getName supplies a value.
	 */
	@Override
	public IRuntimeScope getScope() {
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		return null;
	}

	@Override
	public Object GetPropertyManager(String name, Object[] args) throws XoneScriptException {
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	@Override
	public String getName() {
		return "ScriptOauth2";
	}
}
