/*
 * Exposes an interactive Google sign-in to scripts, both as a callable script object and as a
 * Future of the signed-in account. Either get method launches the sign-in activity through the
 * host and registers this object as the result callback. onActivityResult stores the account and
 * raises the done flag that the get methods poll. The script-facing getters then read fields of
 * the stored account, returning empty strings, false or an empty array while no account is held.
 * Methods marked ScriptAllowed are found by reflection once and bound as script properties at
 * construction.
 */
package xone.runtime.callbacks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

@ScriptAllowed
public class GoogleSignInTask extends BaseFunction implements
		IStartActivityForResultCallback, Future<GoogleSignInAccount> {

	/**
	 * Host that starts activities and routes their results back; run casts it to Context, so it
	 * must also be one.
	 */
	private IStartActivityForResult activity;
	/**
	 * Request code passed when starting the sign-in activity, and also returned by getRequestCode.
	 */
	private static final int GOOGLE_SIGN_IN_RESULT_CODE = 5001;
	/**
	 * Filled once per class load with the methods of this class annotated ScriptAllowed, as
	 * reported by the reflection helper; these become script properties.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection
			.SafeGetAnnotatedMethods(GoogleSignInTask.class,
					ScriptAllowed.class);
	/**
	 * Stays null until a sign-in result arrives, and each script getter checks for that.
	 */
	private GoogleSignInAccount result;
	private boolean bDone, bCancelled;

	public GoogleSignInTask(IStartActivityForResult activity) {
		this.activity = activity;
		// Binding happens in the constructor, so script code can call the getters as soon as the
		// object exists.
		addJavascriptFunctions();
	}

	@Override
	public void onActivityResult(int requestCode, Intent data) {
		Task<GoogleSignInAccount> task = GoogleSignIn
				.getSignedInAccountFromIntent(data);
		// bDone is set only after getResult returns, so the polling loops keep waiting until then.
		result = task.getResult();
		bDone = true;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Only records the flag; neither get method reads it, and nothing here stops a sign-in
		// already started.
		bCancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return bCancelled;
	}

	@Override
	public boolean isDone() {
		return bDone;
	}

	@Override
	public GoogleSignInAccount get() throws InterruptedException {
		// Each call starts a new sign-in flow, then polls the done flag every 100 ms with no time
		// limit.
		run();
		while (!isDone()) {
			Thread.sleep(100);
		}
		return result;
	}

	@Override
	public GoogleSignInAccount get(long timeout, TimeUnit unit)
			throws InterruptedException, TimeoutException {
		run();
		if (unit == null) {
			throw new IllegalArgumentException(
					"Time unit parameter must not be null");
		}

		if (isDone()) {
			return result;
		}
		// The timeout is converted to milliseconds and polled every 250 ms; for example, 2 SECONDS
		// gives a 2000 ms deadline, about 8 checks before TimeoutException.
		long res = TimeUnit.MILLISECONDS.convert(timeout, unit);
		long end = System.currentTimeMillis() + res;
		while (!isDone() && System.currentTimeMillis() < end) {
			TimeUnit.MILLISECONDS.sleep(250);
		}
		if (isDone()) {
			return result;
		} else {
			throw new TimeoutException();
		}
	}

	@Override
	@ScriptAllowed
	public String toString() {
		// Builds a multi-line summary with one labelled line per non-empty account field; Expired
		// is always written, and granted scope URIs are joined by spaces on one line. Without an
		// account, only the heading line is returned.
		StringBuilder output = new StringBuilder();
		output.append("Google Sign On script result object");
		if (result != null) {
			String email = result.getEmail();
			if (!TextUtils.isEmpty(email)) {
				output.append("\nEmail: ");
				output.append(email);
			}
			String displayName = result.getDisplayName();
			if (!TextUtils.isEmpty(displayName)) {
				output.append("\nDisplay name: ");
				output.append(displayName);
			}
			String familyName = result.getFamilyName();
			if (!TextUtils.isEmpty(familyName)) {
				output.append("\nFamily name: ");
				output.append(familyName);
			}
			String givenName = result.getGivenName();
			if (!TextUtils.isEmpty(givenName)) {
				output.append("\nGiven name: ");
				output.append(givenName);
			}
			String id = result.getId();
			if (!TextUtils.isEmpty(id)) {
				output.append("\nID: ");
				output.append(id);
			}
			Uri uriPhoto = result.getPhotoUrl();
			if (uriPhoto != null) {
				output.append("\nPhoto URL: ");
				output.append(uriPhoto);
			}
			String serverAuthCode = result.getServerAuthCode();
			if (!TextUtils.isEmpty(serverAuthCode)) {
				output.append("\nServer auth code: ");
				output.append(serverAuthCode);
			}
			boolean expired = result.isExpired();
			output.append("\nExpired:");
			output.append(expired);

			Set<Scope> scopes = result.getGrantedScopes();
			if (scopes != null && scopes.size() > 0) {
				output.append("\nGranted scopes:");
				for (Scope scope : scopes) {
					if (scope == null) {
						continue;
					}
					String strScopeURI = scope.getScopeUri();
					if (!TextUtils.isEmpty(strScopeURI)) {
						output.append(" ");
						output.append(strScopeURI);
					}
				}
			}

		}
		return output.toString();
	}

	/**
	 * Returns an empty string rather than null when no account is stored or the email is missing.
	 */
	@ScriptAllowed
	public String getEmail() {
		if (result == null) {
			return "";
		}
		String email = result.getEmail();
		return email != null ? email : "";
	}

	@ScriptAllowed
	public String getDisplayName() {
		if (result == null) {
			return "";
		}
		String displayName = result.getDisplayName();
		return displayName != null ? displayName : "";
	}

	@ScriptAllowed
	public String getFamilyName() {
		if (result == null) {
			return "";
		}
		String familyName = result.getFamilyName();
		return familyName != null ? familyName : "";
	}

	@ScriptAllowed
	public String getGivenName() {
		if (result == null) {
			return "";
		}
		String givenName = result.getGivenName();
		return givenName != null ? givenName : "";
	}

	@ScriptAllowed
	public String getId() {
		if (result == null) {
			return "";
		}
		String id = result.getId();
		return id != null ? id : "";
	}

	@ScriptAllowed
	public String getIdToken() {
		if (result == null) {
			return "";
		}
		String idToken = result.getIdToken();
		return idToken != null ? idToken : "";
	}

	@ScriptAllowed
	public String getServerAuthCode() {
		if (result == null) {
			return "";
		}
		String serverAuthCode = result.getServerAuthCode();
		return serverAuthCode != null ? serverAuthCode : "";
	}

	@ScriptAllowed
	public String getPhotoUrl() {
		if (result == null) {
			return "";
		}
		Uri uriPhotoUrl = result.getPhotoUrl();
		return uriPhotoUrl != null ? uriPhotoUrl.toString() : "";
	}

	@ScriptAllowed
	public NativeArray getGrantedScopes() {
		if (result == null) {
			return new NativeArray(0);
		}
		Set<Scope> grantedScopes = result.getGrantedScopes();
		// Scopes are copied into an array of URI strings and converted to a script array; with no
		// account, a length-0 array is returned instead.
		Scope[] scopes = grantedScopes.toArray(new Scope[0]);
		String astrScopes[] = new String[scopes.length];
		for (int n = 0; n < scopes.length; n++) {
			astrScopes[n] = scopes[n].getScopeUri();
		}
		return TypeConverter.toJavascript(astrScopes);
	}

	@ScriptAllowed
	public boolean isExpired() {
		// With no account, the result reads as not expired.
		if (result == null) {
			return false;
		}
		return result.isExpired();
	}

	private void run() {
		// The options request the email on top of the default sign-in set.
		GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
				GoogleSignInOptions.DEFAULT_SIGN_IN);
		builder.requestEmail();
		GoogleSignInOptions options = builder.build();
		Context context = ((Context) activity).getApplicationContext();
		GoogleSignInClient client = GoogleSignIn.getClient(context, options);
		// Signing out first clears the client's signed-in account before the sign-in intent is
		// created.
		client.signOut();
		Intent siginIntent = client.getSignInIntent();
		// The callback is registered before the activity starts, so the result can be routed back
		// to onActivityResult.
		activity.addStartActivityForResultCallback(this);
		activity.startActivityForResult(siginIntent, GOOGLE_SIGN_IN_RESULT_CODE);
	}

	private void addJavascriptFunctions() {
		// With no annotated methods, nothing is bound.
		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}
		BaseFunctionJavaMethodWrapper method;
		for (Method m : lstScriptAllowedMethods) {
			method = new BaseFunctionJavaMethodWrapper(this, m);
			// Each method becomes a script property under its own Java name, wrapped so that
			// calling it invokes the method on this instance.
			ScriptableObject.putProperty(this, m.getName(), method);
		}
	}

	@Override
	public int getRequestCode() {
		return GOOGLE_SIGN_IN_RESULT_CODE;
	}

}
