/*
 * Loads the app's license, mappings and database in the background and then, when started for
 * recovery, for a message or with an intent bundle, runs the company's script nodes for that
 * event. doInBackground checks the app data, finds and reads the localized license.ini, and
 * initializes master data. It then runs the mappings, optional wizard and database callables one
 * after another through the inherited executor. Next it takes the first company of "Empresas" and
 * dispatches onrecovery, the login process, onmessage, onpushnotificationclick and
 * onnfctagdiscovered in that order. Each dispatcher hands script failures to
 * handleOnRecoveryErrors, which reads markers in the app error description to log in again or to
 * quit.
 */
package com.pelvera.android.framework.asynctasks;

import android.content.Context;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.callables.LoadAppWizardCallable;
import com.pelvera.android.framework.callables.LoadDatabaseCallable;
import com.pelvera.android.framework.callables.LoadMappingsCallable;
import com.pelvera.android.framework.mainEntry;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.ScriptBundleWrapper;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneError;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;

import xone.utils.BundleUtils;
import xone.utils.IniFileHandler;
import xone.utils.StringUtils;

public class SilentLoadAppAsyncTask extends LoadAppAsyncTask {

    private final boolean bExecuteOnRecovery;
    private final boolean bExecuteOnMessage;
    /**
     * Kept as a Parcelable and cast to android.nfc.Tag only when the NFC script wrapper is built.
     */
    private final Parcelable nfcTag;
    /**
     * A non-null bundle alone is enough to run the company dispatch, even with both flags false;
     * it is also the argument source for the recovery, message and push-click scripts.
     */
    private final Bundle intentBundle;

    public SilentLoadAppAsyncTask(boolean bExecuteOnRecovery, boolean bExecuteOnMessage, Parcelable nfcTag, Bundle intentBundle) {
        this.bExecuteOnRecovery = bExecuteOnRecovery;
        this.bExecuteOnMessage = bExecuteOnMessage;
        this.nfcTag = nfcTag;
        this.intentBundle = intentBundle;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
    	// Naming the worker thread makes it identifiable in thread dumps and logs.
    	Thread.currentThread().setName("SilentLoadAppAsyncTask");
    	
    	File m_Licencia;
    	String sLicencia;

    	try {

            xoneApp app = xoneApp.get();
            IXoneApp appData = xoneApp.getAppData();
            // The NullPointerException is caught below and returned as the task result, like every
            // other failure in this method.
            if (appData == null)
                throw new NullPointerException("AppData is not loaded yet");

    		//Forzar los formatos de fecha
    		appData.setDatemask("ymd");

    		
    		// The license path is the execution path plus "license.ini", then passed through the
    		// locale lookup so a translated license file can replace it.
    		sLicencia = app.getExecutionPath() + "license.ini";
    		
    		//Obtenemos el fichero de licencia según el idioma
    		sLicencia = LocalizationUtils.getLocaleFileName(app, sLicencia, app.useTranslation());

    		
    		m_Licencia = new File(sLicencia);
    		
			// When the file is missing, only debuggable builds get the bundled default license
			// copied in, so the second check still fails on release builds.
			if(!m_Licencia.isFile()) {
									
				//Procedemos a extraer si procede el fichero por defecto
				if(Utils.isDebuggable(app))
						Utils.copyRawResource(app, R.raw.default_license, m_Licencia);

				if(!m_Licencia.isFile())
					throw new FileNotFoundException(getString(R.string.errorloadinglicensefilenotfound));
			}
    		
    		IniFileHandler iniFileHandler = new IniFileHandler(m_Licencia);
			// An empty "License" value starts the replicator before master data is initialized.
			if(TextUtils.isEmpty(iniFileHandler.getValue("License")))
				Utils.startReplicator(app, "NormalLoadAppAsyncTask", null, null);
			
    		//Inicializamos la información de master de la licencia
        	final int nRes = appData.InitMasterData(iniFileHandler);
        		
        	// Only the codes -1 and -2 are fatal here: -1 becomes an IOException and -2 a
        	// wrong-length license error, while any other value lets loading continue.
        	if(nRes == -1)
        		throw new IOException(getString(R.string.errorloadinglicense));
        	else if(nRes == -2)
        		throw new IllegalArgumentException(getString(R.string.errorloadinglicenseincorrectlicensenumberlength));

			// Each task is awaited before the next is queued, so mappings load before the entry
			// point check and the database loads last.
			resetExecutor();
    		blockUntilFinished(addNewTask(new LoadMappingsCallable(appData, null)));
    		
        	//Forzamos el wizard
        	if(TextUtils.isEmpty(appData.getEntryPointCollection(appData.GetCurrentVisualConditions()))) {
        		blockUntilFinished(addNewTask(new LoadAppWizardCallable()));
        	}

    		blockUntilFinished(addNewTask(new LoadDatabaseCallable(app, appData)));
			
			// Without recovery, message or bundle, loading ends here and the method returns null.
			if(bExecuteOnRecovery || bExecuteOnMessage || intentBundle != null) {
                //Load company
                IXoneCollection collection = appData.GetCollection("Empresas");
                if (collection == null) {
                    Utils.DebugLog("XOneAndroidFramework", "Application resetted, collection Empresas not found. Proceeding with normal login method");
                    return null;
                }

                // LoadAll must run before getCount, or the count would not reflect stored
                // companies; only the first company is used.
                collection.LoadAll();
                if (collection.getCount() <= 0) {
                    Utils.DebugLog("XOneAndroidFramework", "Application resetted, no company found. Proceeding with normal login method");
                    return null;
                }

                IXoneObject company = collection.get(0);
                if (company == null) {
                    Utils.DebugLog("XOneAndroidFramework", "Application resetted, company object not found. Proceeding with normal login method");
                    return null;
                }

                boolean onRecoveryDone = false;
                if (bExecuteOnRecovery) {
                    // The recovery result decides whether the normal login still runs: true skips
                    // doLoginProcess.
                    onRecoveryDone = doOnRecovery(company, intentBundle);
                }

                if (!onRecoveryDone) {
                    mainEntry main = xoneApp.get().getMainEntry();
                    if (main == null)
                        return null;
                    main.doLoginProcess();
                }

                if (bExecuteOnMessage)
                    doOnMessage(company, intentBundle);

                // The push-click script runs only for a bundle that did not come with a message,
                // so one bundle never triggers both scripts.
                if (!bExecuteOnMessage && intentBundle != null)
                    doOnPushNotificationClick(company);

                // The NFC callback is independent of the flags and runs after any login or message
                // handling.
                if (nfcTag != null)
                    doOnNfcTagDiscovered(company, nfcTag);
            }
        }
        catch (Exception ce) {
            // Exceptions are returned, not thrown, so the task result carries the failure.
            return ce;
        }

        return null; //No error
    }

    /**
     * Returns true only when the onrecovery script threw and handleOnRecoveryErrors handled the
     * error; a script that completes normally returns false, so the caller still runs the login
     * process.
     */
    private boolean doOnRecovery(IXoneObject company, Bundle bundle) {

        IXmlNode onRecovery = company.getOwnerCollection().GetNode("onrecovery");
        if (onRecovery == null) {
            Utils.DebugLog("XOneAndroidFramework", "Application resetted, no onrecovery node available. Proceeding with normal login method");
            return false;
        }

        try {
            company.ExecuteNode("onrecovery", getParameters(bundle));
        }
        catch (Exception e) {
            //It could end in an internal recover exception (user has exit or login again)
            boolean handled = handleOnRecoveryErrors(company);
            if (!handled)
                e.printStackTrace();

            // A handled error, such as a re-login, counts as recovery done.
            return handled;
        }

        return false;
    }

    /**
     * Builds the onrecovery script arguments, choosing a notification form or a bundle wrapper.
     */
    private Object[] getParameters(Bundle bundle) {
        if (bundle == null)
            return new Object[]{ new ScriptBundleWrapper((Bundle)null) };

        // "notificationButtonId" is read only when "notificationId" is absent. For example, a
        // bundle with notificationButtonId 7 and reply "ok" yields {7, "ok", parameters}.
        int notificationId = BundleUtils.SafeGetInteger(bundle, "notificationId", -1);
        if (notificationId == -1)
            notificationId = BundleUtils.SafeGetInteger(bundle, "notificationButtonId", -1);

        String buttonReply = BundleUtils.SafeGetString(bundle, "notificationButtonReply", null);
        String parameters = BundleUtils.SafeGetString(bundle, "notificationParameters", null);
        if (notificationId != -1)
            return new Object[] { notificationId, buttonReply, parameters };

        // Bundles without any notification id are passed whole, wrapped for the script.
        return new Object[] { new ScriptBundleWrapper(bundle) };
    }

    private void doOnMessage(IXoneObject company, Bundle bundle) {

        IXmlNode onMessage = company.getOwnerCollection().GetNode("onmessage");
        if (onMessage == null) {
            Utils.DebugLog("XOneAndroidFramework", "Application resetted, no onmessage node available.");
            return;
        }

        try {
            company.ExecuteNode("onmessage", new Object[] { new ScriptBundleWrapper(bundle) });
        }
        catch (Exception e) {
            //It could end in an internal recover exception (user has exit or login again)
            boolean handled = handleOnRecoveryErrors(company);
            if (!handled)
                e.printStackTrace();
        }
    }

    private void doOnPushNotificationClick(IXoneObject company) {

        IXmlNode onPushNotificationClick = company.getOwnerCollection().GetNode("onpushnotificationclick");
        if (onPushNotificationClick == null) {
            Utils.DebugLog("XOneAndroidFramework", "Application resetted, no onpushnotificationclick node available. Proceeding with normal login method");
            return;
        }

        try {
            // Reads the intentBundle field directly rather than taking a parameter.
            company.ExecuteNode("onpushnotificationclick", new Object[] { new ScriptBundleWrapper(intentBundle) });
        }
        catch (Exception e) {
            //It could end in an internal recover exception (user has exit or login again)
            boolean handled = handleOnRecoveryErrors(company);
            if (!handled)
                e.printStackTrace();
        }
    }

    private void doOnNfcTagDiscovered(IXoneObject company, Object nfcTag) {

        IXoneApp appData = xoneApp.getAppData();
        // android.nfc.Tag exists only from API level 10 (GINGERBREAD_MR1), so older devices skip
        // NFC entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1 || nfcTag == null || appData == null)
            return;

        try {
            // The NFC module is found by reflection so the app works without it; each missing step
            // logs and returns.
            Class<?> cly = WrapReflection.SafeGetClass("com.pelvera.android.nfc.runtimeobjects.NfcTagScriptWrapper");
            if (cly == null) {
                Utils.DebugLog("XOneAndroidFramework", "Cannot execute NFC tag callback, NFC module is not present");
                return;
            }

            Constructor<?> constructor = WrapReflection.SafeGetConstructor(cly, Context.class, IXoneApp.class, Tag.class);
            if (constructor == null) {
                Utils.DebugLog("XOneAndroidFramework", "Cannot execute NFC tag callback, cannot find constructor");
                return;
            }

            Object nfcTagScriptWrapper = WrapReflection.SafeNewInstance(constructor, (Context) appData.getAndroidApp(), appData, (Tag) nfcTag);
            if (nfcTagScriptWrapper == null) {
                Utils.DebugLog("XOneAndroidFramework", "Cannot execute NFC tag callback, cannot instantiate script tag");
                return;
            }

            company.ExecuteNode("onnfctagdiscovered", new Object[] { nfcTagScriptWrapper });
        }
        catch (Exception e) {
            //It could end in an internal recover exception (user has exit or login again)
            boolean handled = handleOnRecoveryErrors(company);
            // Unlike the other dispatchers, unhandled NFC errors go to the inherited handleError
            // instead of only being printed.
            if (!handled)
                handleError(e);
        }
    }

    /**
     * Returns the text after the first comma, for example "x,alice,y" gives "alice"; a value with
     * no comma gives "" and null stays null.
     */
    private static String getSplitParameter(String parameter) {
        if (parameter == null)
            return null;

        String[] parts = parameter.split(",");
        if (parts.length == 1)
            return "";

        return parts[1];
    }

    /**
     * Reads the app error left by a failed script. "##LOGIN_START##" logs in again with the new
     * user and password and returns true unless the login or showing the menu fails. "##EXIT##" or
     * "##EXITAPP##" quits the app but still returns false, so callers also print the stack trace.
     */
    private static boolean handleOnRecoveryErrors(IXoneObject company) {
        // No app data, no error or an empty description means nothing to handle, so the caller
        // sees false.
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null)
            return false;

        IXoneError error = appData.getError();
        if (error == null)
            return false;

        String sErrorDescription = error.getDescription();
        if (StringUtils.IsEmptyString(sErrorDescription))
            return false;

        if (sErrorDescription.contains("##LOGIN_START##")) {

            String user = getSplitParameter((String)company.getVariables("##LOGIN_NEWUSER##"));
            String pass = getSplitParameter((String)company.getVariables("##LOGIN_NEWPASS##"));

            try {
                // A null logon result means the new credentials were rejected, so the app is
                // flagged to exit and quit.
                if (appData.LogonUser(user, pass, getString(R.string.usererror)) == null) {
                    xoneApp.get().setExitApp(true);
                    mainEntry main = xoneApp.get().getMainEntry();
                    if (main == null)
                        return false;
                    main.quitApp(true);
                    return false;
                }
                else {
                    try {
                        // A failing after-recovery-login script is only printed and does not undo
                        // the successful login.
                        company.ExecuteNode("after-recovery-login");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    xoneApp.get().bLoginFinished = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                xoneApp.get().setExitApp(true);
                mainEntry main = xoneApp.get().getMainEntry();
                if (main == null)
                    return false;
                main.quitApp(true);
                return false;
            }

            // This runs only after a successful login.
            xoneApp.get().bLoginFinished = true;
            mainEntry main = xoneApp.get().getMainEntry();
            if (main != null) {
                try {
                    // When the main menu initializes, the entry point is shown; otherwise the app
                    // wizard opens.
                    if (main.doInitMainMenu())
                        main.doShowEntryPoint();
                    else
                        main.doShowAppWizard();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            return true;
        }
        else if (sErrorDescription.contains("##EXIT##") || sErrorDescription.contains("##EXITAPP##")) {
            // The quit is requested, yet the method still returns false.
            xoneApp.get().setExitApp(true);
            mainEntry main = xoneApp.get().getMainEntry();
            if (main == null)
                return false;
            main.quitApp(true);
        }

        return false;
    }
}
