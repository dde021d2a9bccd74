package xone.runtime.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.debugguer.SourceInfo;
import com.pelvera.android.javascript.debugguer.StackFrame;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.android.runtime.activities.RestartActivity;
import com.pelvera.android.utils.ParcelableUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IAndroidIntent;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IMainEntry;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.xml.XmlUtils;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IXoneFileLoader;
import xone.runtime.callbacks.GoogleSignInTask;
import xone.utils.StringUtils;

@ScriptAllowed()
public class XoneApplication implements IXoneApp,
										IScriptRuntime,
										IRuntimeObject,
										IXoneFileLoader,
										IDebuggingProcess,
										ILocale,
										GuiCallback,
										Parcelable
{
	protected XoneDataObject		m_user;
	
	private HashMap<String, String>	mapEntryPointCollections;
	private HashMap<String, String>	mapLoginCollections;
	private String					sOverridenEntryPointCollection;
	private int						m_nScriptOptimizationLevel;
	private int						m_nMaxDexFiles;
	private boolean 				mIsEncryptFiles;


	protected String	m_strDefaultLanguage = "VBScript";



	protected boolean				m_PushExit;

	protected String				m_strAppName;
	
    private static AtomicInteger _objectID;

    protected final Hashtable<String, XoneDataCollection> m_lstCollections;
	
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

		// An empty url keeps the previously recorded module name.
		if (!TextUtils.isEmpty(sModuleName)) {
			getDebugContext().setCurrentModuleName(sModuleName);
		}
	}

	private Context m_context;

	@Override
	public void enterInterrupt(StackFrame frame, String threadTitle, String alertMessage) {
        final String sModuleName = frame.getFunctionName();
		
		if (!TextUtils.isEmpty(sModuleName)) {
			getDebugContext().setCurrentModuleName(sModuleName);
		}
		
		// The state set here stays until dispatchNextGuiEvent resets it to 0.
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
	
	static public int getObjectId() {
		// Returns the value after incrementing, so each call gets a distinct id even across
		// threads, e.g. 5 then 6.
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

        // The single argument must be a script object; another type fails this cast.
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
	        // User name and password are only required for a normal logon; Google sign-on supplies
	        // the user name itself.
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
        
        // Set before any login attempt and even if it later fails, so every later
        // getEntryPointCollection call returns this name instead of the condition-based lookup.
        setOverridenEntryPoint(sEntryPoint);
        
        // Check current situation
        if (getUser() != null) {
        	// An existing session is only logged; the new logon proceeds anyway.
        	Utils.DebugLog("XOneAndroidFramework", "Login" + "(): User is already logged in");
        }

        XoneDataObject user = null;
        Exception except1 = null;

        // Google sign in requested, take the user name from the signed in account
        if (isGoogleSignOn) {
	        IStartActivityForResult currentEditView =
	        		(IStartActivityForResult)app.getLastEditView();
	        
	        if (currentEditView == null) {
	        	throw new IllegalStateException("Login(): No edit view is visible, cannot perform Google Sign In");
	        }
	        
	        GoogleSignInTask task = new GoogleSignInTask(currentEditView);
	        
	        // In Google sign-on the e-mail of the signed-in account replaces any userName passed
	        // in.
	        sUserName = task.get().getEmail();
	        
	        // With onLoginCallResults the script receives the sign-in task and login stops here:
	        // LogonUser is not called and no entry point is launched.
	        if (fnCallResults != null) {
                final HashMap<String, Object> hashParams = getXOneScriptObjects();
                XOneJavascript.run(m_context, fnCallResults, hashParams, task);
	        	return;
	        }
        }
        
        // A failed logon is kept rather than thrown, so onLoginFailed can show its message; with
        // Google sign-on the password may still be null here.
        try	{   	 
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
        	
        	// Runs after onLoginSuccessful, so the script callback completes before the entry
        	// point is launched.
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
        // The owner collection is emptied before the reference is dropped, then company data is
        // cleared whether or not an app is available.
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
        // Argument count is checked before the app check, so 3 or more arguments throw even when
        // there is no app.
        Utils.CheckIncorrectParamRange("Exit", args, 0, 2);
        
        if (app == null) {
        	return;
        }
    	
    	IMainEntry mainEntry = app.getMainEntry();
    	
    	if (mainEntry == null)
    		return;
    	
        if (args != null && args.length > 0) {
        	String sResultCode = StringUtils.SafeToString(args[0], "OK");
        	// A second argument must implement IAndroidIntent; anything else fails the cast.
        	Intent intent = args.length > 1 ? ((IAndroidIntent)args[1]).getTargetIntent() : null;
        	int nResultCode = Activity.RESULT_OK;
        	
        	// Only "OK", "CANCELLED" and "FIRST_USER" are accepted; any other code throws before
        	// quitApp is called.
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
    	
    	// exit() returns silently when there is no main entry, yet the restart below still runs.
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
			
		// Used when conditions are empty or none of the descriptors match.
		String sDefault = mapLoginCollections.get("##DEFAULT##");
		
		if (!TextUtils.isEmpty(sDefault)) {
			return sDefault;
		}
		
		// Last fallback: the collection marked login-coll="true" in the collprops node; null if
		// there is none.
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
		// An override set by login() wins over every visual condition and over the ##DEFAULT##
		// entry until it is replaced.
		if (!TextUtils.isEmpty(sOverridenEntryPointCollection)) {
			return sOverridenEntryPointCollection;
		}
		
		if (!StringUtils.IsEmptyString(visualConditions)) {
			// The argument only decides whether conditions are consulted; the keys tried come from
			// the current descriptors, and the first one present in the map wins.
			for (String x : GetCurrentVisualConditionsDescriptors()) {
				// The map is created lazily by addEntryPointCollection, so that must have run
				// before this lookup.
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

	public String GetVersionString() {
		return "2.2.3.382";
	}

	public String getPlatform() {
		return "android";
	}
	
	private XoneDataObject getSelfObject() {
		final Object self = XOneJavascript.getGlobalScope().get("self");
		
		if (self instanceof XoneDataObject) {
			return ((XoneDataObject)self);
		}
		
		return null;
	}
	
	/**
	 * Builds a new set on every call, so callers may change it without affecting others.
	 */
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
		// Writes the shared static counter, not a per-instance id. The field order (int, boolean
		// array, string, collection map) must match whatever reads the parcel back.
		dest.writeInt(_objectID.get());
		// The single flag is written as a one-element boolean array.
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
