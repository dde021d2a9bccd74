/*
 * Exposes the Android system clipboard to scripts in two ways: Invoke dispatches method names
 * case-insensitively, and each @ScriptAllowed method is also registered as a JavaScript function
 * property on the instance. The ClipboardManager is fetched lazily on the UI thread and cached in
 * a field. Each setter replaces the primary clip with text, a file Uri or an intent and returns
 * this. An empty file name or a null intent clears the clipboard instead. Getters read only the
 * first item of the primary clip and return an empty string when there is no clip or no item.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.script.runnables.GetClipboardManagerRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneFailWithMessageException;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;
import xone.utils.UriUtils;

@ScriptAllowed
public class XOneClipboard extends BaseFunction implements IRuntimeObject
{
	private static final String TAG = "Clipboard";
	/**
	 * Keys are lower-cased names, so GetTypeInfo lookups ignore case.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	/**
	 * Collected once for the class; addJavascriptFunctions binds each of these methods to every
	 * new instance.
	 */
	private static final ArrayList<java.lang.reflect.Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneClipboard.class, ScriptAllowed.class);
	private final Context appContext;
	private final IXoneApp appData;
	/**
	 * Stays null until the first clipboard operation, and stays null again if fetching fails, so
	 * the next call retries.
	 */
	private ClipboardManager clipboardManager;

	public XOneClipboard(Context context, IXoneApp appdata)
	{
		// Keeps the application context; getContext, getContentResolver and getApp all derive from
		// it.
		appContext = context.getApplicationContext();
		appData = appdata;
		// Runs last so that each wrapper binds to a fully initialised instance.
		addJavascriptFunctions();
	}

	/**
	 * Calling the object as a function from script builds a fresh instance with the same context
	 * and appData; the arguments are ignored.
	 */
	@Override
	public XOneClipboard call(org.mozilla.javascript.Context ctx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		return new XOneClipboard(getContext(), appData);
	}

	@Override
	public String getName()
	{
		return TAG;
	}

	/**
	 * Lower-cases with Locale.US, so "SetText" and "SETTEXT" both reach "settext"; any name not
	 * listed, including "getfile", falls through to the exception.
	 */
	@Override
	public Object Invoke(String Identifier, int DispatchParams, Object[] params) throws IOException
	{
		String iddef = Identifier.toLowerCase(Locale.US);

		switch(iddef)
		{
			case "settext":
				return setText(params);
			case "setfile":
				return setFile(params);
			case "setintent":
				return setIntent(params);
			case "gettext":
				return getText();
			case "clear":
				return clear();
			case "hassomething":
				return hasSomething();
		}

		throw new IllegalArgumentException(this.getName() + ": Function/method/property " + Identifier + " not implemented");
	}

	/**
	 * Returns null for names not registered by createTypeInfoData.
	 */
	public IRuntimeTypeInfo GetTypeInfo(String Identifier)
	{
		String id = Identifier.toLowerCase(Locale.US);

		if (lstTypeInfoList.containsKey(id))
			return lstTypeInfoList.get(id);

		return null;
	}

	/**
	 * SetText, SetFile and SetIntent each declare one parameter; GetText, Clear and HasSomething
	 * declare none.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstData = new Hashtable<>();

		XoneVBSTypeInfoHolder item = new XoneVBSTypeInfoHolder("SetText", RuntimeTypeInfoType.RTTI_FUNCTION);
		item.AddParam("Text", 1, false);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		item = new XoneVBSTypeInfoHolder("SetFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		item.AddParam("File", 1, false);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		item = new XoneVBSTypeInfoHolder("SetIntent", RuntimeTypeInfoType.RTTI_FUNCTION);
		item.AddParam("Intent", 8, false);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		item = new XoneVBSTypeInfoHolder("GetText", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		item = new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		item = new XoneVBSTypeInfoHolder("HasSomething", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstData.put(item.getName().toLowerCase(Locale.US), item);

		return lstData;
	}

	public Object GetPropertyManager(String Name, Object[] args) {return null;}
	public IRuntimeScope getScope() {return null;}
	public String getDefaultMethod() {return null;}

	/**
	 * Property names are the Java method names, such as setText, so scripts use that casing for
	 * these properties.
	 */
	private void addJavascriptFunctions()
	{
		if(lstScriptAllowedMethods.size() <= 0)
			return;

		for(java.lang.reflect.Method Function: lstScriptAllowedMethods)
			ScriptableObject.putProperty(this, Function.getName(), new BaseFunctionJavaMethodWrapper(this, Function));
	}

	/**
	 * The API-level check comes before the cache, so it applies on every call.
	 */
	private ClipboardManager getClipboardManager()
	{
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			throw new UnsupportedOperationException("Not available on API levels below 11 (Android Honeycomb)");

		if(clipboardManager == null)
			clipboardManager = Utils.<ClipboardManager>runOnUiThreadAndWait(new GetClipboardManagerRunnable(appContext));

		if(clipboardManager == null)
			throw new IllegalStateException("Cannot obtain clipboard manager instance");

		return clipboardManager;
	}

	private Context getContext()
	{
		return appContext;
	}

	private ContentResolver getContentResolver()
	{
		return getContext().getContentResolver();
	}

	/**
	 * Casts the application context, so the application class must implement IXoneAndroidApp or a
	 * ClassCastException is thrown.
	 */
	private IXoneAndroidApp getApp()
	{
		return (IXoneAndroidApp)getContext().getApplicationContext();
	}

	private IXoneApp getAppData()
	{
		return getApp().appData();
	}

	/**
	 * Uses the app data obtained from getApp, not the appData field passed to the constructor.
	 */
	private File getFile(String FileName)
	{
		IXoneApp appData = getAppData();

		if(appData == null)
			throw new NullPointerException("appData == null");

		// Utils.getPathFromAllDirectories turns the name into a path using the application name
		// and app path, so both relative and absolute names are accepted.
		String filePath = Utils.getPathFromAllDirectories(appData.getApplicationName(), appData.getAppPath(), FileName);
		return new File(filePath);
	}

	private void clearInternal()
	{
		ClipboardManager clipboardManager = getClipboardManager();

		// On API 28 and above the clip is removed; on older versions it is overwritten with an
		// empty plain-text clip, so hasSomething still returns true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			clipboardManager.clearPrimaryClip();
		else
		{
			ClipData clipData = ClipData.newPlainText("", "");
			getClipboardManager().setPrimaryClip(clipData);
		}
	}

	/**
	 * Without a last edit view the error is only printed. XoneFailWithMessageException is reported
	 * with its code and message under the title "Error"; any other throwable goes to the view's
	 * handleError.
	 */
	public void handleError(Throwable e)
	{
		IXoneActivity lastedit = (IXoneActivity)getApp().getLastEditView();

		if(lastedit == null)
		{
			e.printStackTrace();
			return;
		}

		if(e instanceof XoneFailWithMessageException)
		{
			XoneFailWithMessageException xe = (XoneFailWithMessageException) e;
			lastedit.HandleErrors(xe.getCode(), "Error", xe.getMessage());
		}
		else
			lastedit.handleError(e);
	}

	/**
	 * Puts <b>text</b> wrapped by a ClipData object to clipboard
	 * @param params
	 * @return self
	 */
	@ScriptAllowed
	public XOneClipboard setText(Object... params)
	{
		String fname = "SetText";
		Utils.CheckNullParameters(fname, params);
		Utils.CheckIncorrectParamCount(fname, params, 1);

		// SafeToString turns the argument into text, with "" as its fallback; the clip label is
		// always empty.
		ClipData clipData = ClipData.newPlainText("", StringUtils.SafeToString(params[0], ""));
		getClipboardManager().setPrimaryClip(clipData);
		return this;
	}

	/**
	 * Gets file via passed <b>filename</b> param (may be relative or absolute path), wraps it with ClipData object and puts to clipboard
	 * @param params
	 * @return self
	 */
	@ScriptAllowed
	public XOneClipboard setFile(Object... params) throws IOException
	{
		String fname = "SetFile";

		Utils.CheckNullParameters(fname, params);
		Utils.CheckIncorrectParamCount(fname, params, 1);

		String fileName = StringUtils.SafeToString(params[0], "");

		// An empty name clears the clipboard instead of failing.
		if(TextUtils.isEmpty(fileName))
		{
			clearInternal();
			return this;
		}

		File file = getFile(fileName);

		// The existence check runs on the resolved path, and the message shows that absolute path.
		if(!file.exists())
			throw new IllegalArgumentException(fname + "(): File " + file.getAbsolutePath() + " does not exist");

		Uri uri = Utils.getFileUri(getContext(), file);
		// ClipData.newUri queries the content resolver for the Uri's MIME types.
		ClipData clipData = ClipData.newUri(getContentResolver(), "", uri);
		getClipboardManager().setPrimaryClip(clipData);
		return this;
	}

	/**
	 * Wraps passed <b>intent</b> object with ClipData object and puts to clipboard
	 * @param params
	 * @return self
	 */
	@ScriptAllowed
	public XOneClipboard setIntent(Object... params)
	{
		String fname = "SetIntent";

		Utils.CheckNullParameters(fname, params);
		Utils.CheckIncorrectParamCount(fname, params, 1);

		AndroidIntent intent = null;

		// A null argument clears the clipboard. Any other non-AndroidIntent value is rejected.
		if(params[0] == null)
		{
			clearInternal();
			return this;
		}
		else if(params[0] instanceof AndroidIntent)
			intent = (AndroidIntent)params[0];
		else
			throw new IllegalArgumentException(fname + "(): Intent argument must not be empty");

		// Only the wrapped Android intent from getTargetIntent is stored in the clip.
		ClipData clipData = ClipData.newIntent("", intent.getTargetIntent());
		getClipboardManager().setPrimaryClip(clipData);
		return this;
	}

	/**
	 * Obtains text value from the ClipData object stored in clipboard
	 * @return text of the first clip item or empty string in case clipboard is empty
	 */
	@ScriptAllowed
	public CharSequence getText()
	{
		ClipData clipData = getClipboardManager().getPrimaryClip();

		if(clipData == null)
			return "";

		if(clipData.getItemCount() <= 0)
			return "";

		// If the first item holds only a Uri or an intent, ClipData.Item.getText returns null, so
		// the result is null rather than "".
		return clipData.getItemAt(0).getText();
	}

	/**
	 * Gets file object stored in clipboard and dumps it to application's default directory
	 * @return full path to dumped file or empty string if clipboard is empty
	 */
	@ScriptAllowed
	public String getFile()
	{
		ClipData clipData = getClipboardManager().getPrimaryClip();

		if(clipData == null)
			return "";

		if(clipData.getItemCount() <= 0)
			return "";

		// Reads the Uri of the first item only; other items in the clip are ignored.
		Uri uri = clipData.getItemAt(0).getUri();
		File parentDir = new File(getApp().getAbsoluteFilePath());
		// The Uri's content is copied into the app's absolute file directory.
		File file = UriUtils.SafeDumpUriToFile(getContext(), uri, parentDir, true, null);

		// A failed dump yields "" just like an empty clipboard, so callers cannot tell the two
		// cases apart.
		if(file == null || !file.exists())
			return "";

		return file.getAbsolutePath();
	}

	/**
	 * Removes all data from clipboard
	 * @return self
	 */
	@ScriptAllowed
	public XOneClipboard clear()
	{
		clearInternal();
		return this;
	}

	/**
	 * Shows whether clipboard contains a primary clip or not
	 * @return true if clipboard contains something, false otherwise
	 */
	@ScriptAllowed
	public boolean hasSomething()
	{
		// Reports only whether a primary clip exists, whatever its content type.
		ClipboardManager clipboardManager = getClipboardManager();
		return clipboardManager.hasPrimaryClip();
	}
}
