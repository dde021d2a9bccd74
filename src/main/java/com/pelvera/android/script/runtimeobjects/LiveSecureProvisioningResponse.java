/*
 * Exposes five fixed strings as read-only properties to both script engines: a database path, a
 * live package name, a live receiver, an app name and a task id. VBScript reads them through
 * Invoke with type 2, which lowercases the name before GetProperty. JavaScript (Rhino) reads them
 * through get, which passes the name unchanged, so only the camel case or all lower case spellings
 * match there. GetTypeInfo and GetPropertyManager describe the same five names from a static table
 * shared by all instances. Every write path throws UnsupportedOperationException.
 */
package com.pelvera.android.script.runtimeobjects;

import com.pelvera.android.script.exceptions.PropertyNotFoundException;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Hashtable;
import java.util.Locale;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;

public class LiveSecureProvisioningResponse extends ScriptableObject implements IRuntimeObject {
    private final static String NAME = LiveSecureProvisioningResponse.class.getSimpleName();
    /**
     * Built once when the class loads. Its keys are the lower case property names, which is why
     * GetTypeInfo lowercases its argument before looking up.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private final IScriptRuntime runtime;
    private final String
            sDatabasePath,
            sLivePackageName,
            sLiveReceiver,
            sAppName,
            sIdTask;

    /**
     * The runtime is kept for getScope and the property manager. The five strings are stored as
     * given, null included, and every read path returns them unchanged.
     */
    public LiveSecureProvisioningResponse(IScriptRuntime runtime, String sDatabasePath, String sLivePackageName, String sLiveReceiver, String sAppName, String sIdTask ){
        this.runtime = runtime;
        this.sDatabasePath = sDatabasePath;
        this.sLivePackageName = sLivePackageName;
        this.sLiveReceiver = sLiveReceiver;
        this.sAppName = sAppName;
        this.sIdTask = sIdTask;
    }


    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        final Hashtable<String, IRuntimeTypeInfo> lst = new Hashtable<>();
        IRuntimeTypeInfo propDatabasePath = new XoneVBSTypeInfoHolder("databasepath", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(propDatabasePath.getName(), propDatabasePath);
        IRuntimeTypeInfo propLivePackageName = new XoneVBSTypeInfoHolder("livepackagename", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(propLivePackageName.getName(), propLivePackageName);
        IRuntimeTypeInfo propLiveReceiver = new XoneVBSTypeInfoHolder("livereceiver", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(propLiveReceiver.getName(), propLiveReceiver);
        IRuntimeTypeInfo propAppName = new XoneVBSTypeInfoHolder("appname", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(propAppName.getName(), propAppName);
        IRuntimeTypeInfo propIdTask = new XoneVBSTypeInfoHolder("idtask", RuntimeTypeInfoType.RTTI_PROPERTY);
        lst.put(propIdTask.getName(), propIdTask);
        return lst;
    }

    @Override
    public String getDefaultMethod() {
        return null;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public IRuntimeScope getScope() {
        return runtime.getCurrentScope();
    }

    @Override
    public IRuntimeTypeInfo GetTypeInfo(String propName) {
        // Locale.US keeps the lowering independent of the device locale, so "AppName" becomes
        // "appname" and finds its entry. An unknown name yields null.
        final String prop = propName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(prop)) {
            return lstTypeInfoList.get(prop);
        } else {
            return null;
        }
    }

    @Override
    public Object GetPropertyManager(String name, Object[] parameters) throws XoneScriptException {
        // The type info passed here is null for names outside the table, but the manager is still
        // created.
        XoneVBSPropertyManager retVal = new XoneVBSPropertyManager(name, this, runtime, GetTypeInfo(name));
        retVal.setParameters(parameters);
        return retVal;
    }

    @Override
    public Object Invoke(String methodName, int iType, Object[] arguments) throws Exception {
        final String method = methodName.toLowerCase(Locale.US);

        // iType selects the operation. 2 reads a property, 0 and 1 are refused, and any other
        // value reaches the final throw.
        if (iType == 1) {
            throw new UnsupportedOperationException("Properties of object " + this.getName() + " are read-only");
        } else if (iType == 0) {
            throw new UnsupportedOperationException("Cannot set properties of object " + this.getName());
        } else if (iType == 2) {
            // The name is already lowercased, so "LiveReceiver" from VBScript arrives as
            // "livereceiver" and matches the second label of its case.
            return GetProperty(method);
        }

        throw new UnsupportedOperationException(getName() +": Operacion no permitida");
    }

    // Accepts the camel case names used from JavaScript and the lower case names used from VBScript
    private Object GetProperty(String sPropName){
        switch (sPropName){
            case "databasePath": case "databasepath": return sDatabasePath;
            case "livePackageName": case "livepackagename": return sLivePackageName;
            case "liveReceiver": case "livereceiver": return sLiveReceiver;
            case "appName" : case "appname": return sAppName;
            case "idTask": case "idtask": return sIdTask;
        }

        throw new PropertyNotFoundException(getName()+": Propiedad "+ sPropName +" no implementada.");
    }


    @Override
    public String getClassName() {
        return NAME;
    }

    @Override
    public Object get(String name, Scriptable start) {
        try {
            // A name GetProperty does not know, such as "DatabasePath" with a capital D, falls
            // back to the ordinary Rhino lookup. That lookup returns a property stored on this
            // object, or NOT_FOUND.
            return GetProperty(name);
        } catch (PropertyNotFoundException e) {
            return super.get(name, start);
        }
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Rejecting every put keeps the five values fixed after construction, from JavaScript as
        // well as VBScript.
        throw new UnsupportedOperationException("Cannot set properties of object " + getName());
    }

    /**
     * These plain getters give Java callers the same values without the script property paths.
     */
    public String getDatabasePath() {
        return sDatabasePath;
    }

    public String getLivePackageName() {
        return sLivePackageName;
    }

    public String getLiveReceiver() {
        return sLiveReceiver;
    }

    public String getAppName() {
        return sAppName;
    }

    public String getIdTask() {
        return sIdTask;
    }
}
