/*
 * Loads the app configuration from the mappings file and app.xml, then applies the app node's
 * attributes to the application. call picks mappings.xne (config mode 2) or else mappings.xml
 * (mode 1), and marks encryption by whether a localized ".sec" copy exists. It opens both streams,
 * lets the app data parse them, and passes the resulting document and app node to
 * loadAppNodeConfigValues. That static method can also be called on its own. It sets theme,
 * colors, modes, macros, screen orientation, GPS and foreground/watchdog services, mostly with
 * defaults for absent attributes.
 */
package com.pelvera.android.framework.callables;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.data.GpsServiceVersion;
import com.pelvera.android.framework.exceptions.LoadAppWizardException;
import com.pelvera.android.framework.exceptions.LoadMappingsException;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.services.WatchDogService;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.CustomLog;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlDocument;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.maps.services.XoneGPSService;
import com.pelvera.maps.services.XoneGPSServiceV2;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;
import com.pelvera.xml.XmlUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class LoadMappingsCallable implements Callable<Void> {
	private static final String TAG = LoadMappingsCallable.class.getSimpleName();
	/**
	 * Both references are weak so a queued load holds neither the activity nor the app data. If
	 * the app data has been collected, call returns without doing anything.
	 */
	private final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity;
	private final WeakReference<IXoneApp> weakReferenceAppData;
	
	public LoadMappingsCallable(
			final IXoneApp appData, 
			final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity) {
		this.weakReferenceAppData = new WeakReference<IXoneApp>(appData);
		this.weakReferenceLoadAppActivity = weakReferenceLoadAppActivity;
	}
	
	@Override
	public Void call() throws LoadMappingsException {
		Thread.currentThread().setName(TAG);
		InputStream inputMappings = null;

		try {			
    		final xoneApp app = xoneApp.get();
    		final IXoneApp appData = this.getAppData();
    		
			if(appData == null) {
				return null;
			}
			
    		LoadAppActivity.sendLoadAppMessage(R.string.loadingfiles);
    		
    		// Config mode: 2 for mappings.xne, 1 for mappings.xml
       	 	int configMode = 2;
			// The .xne name wins whenever that file exists.
			String mappingsFileName = "mappings.xne";		 				
			if(!xoneApp.get().FileExist(
					mappingsFileName, 
					appData.isEncryptFiles())) {
				configMode = 1;
				mappingsFileName = "mappings.xml";
			}

			final File idEncriptadoMapping = new File(
					LocalizationUtils.getLocaleFileName(
							app, 
							app.getFormatPathFile(mappingsFileName + ".sec"),
							app.useTranslation()));
			
			// Encryption is decided by the localized ".sec" file alone, e.g. an existing
			// mappings.xne.sec marks the app data as encrypted. The flag is stored before the
			// plain-file check below.
			final boolean encrypt = idEncriptadoMapping.exists();
			appData.setIsEncrypt(encrypt);

			// Without a .sec copy, the plain localized mappings file must exist, or loading stops
			// with the not-found message.
			if(!encrypt) {
				final File fileMapping = new File(
						LocalizationUtils.getLocaleFileName(
								app, 
								app.getFormatPathFile(mappingsFileName),
                                app.useTranslation()));
				if(!fileMapping.exists()) {
					throw new LoadMappingsException(
							xoneApp.get().getString(
									R.string.mappings_file_not_found));
				}
			}
			else if(!encrypt) {
				throw new LoadMappingsException(
						xoneApp.get().getString(
								R.string.mappings_file_not_found));
			}
			
			InputStream inputApp = null;
			try {				
        		final boolean appEncrypted = appData.isEncryptFiles();
        		final String appXmlFileName =
        				(appEncrypted ? "app.xml.sec" : "app.xml");
				final File fileApp = new File(
						LocalizationUtils.getLocaleFileName(
								app, 
								app.getFormatPathFile(appXmlFileName),
                                app.useTranslation()));
				if(fileApp.exists()) {
					inputApp = app.LoadFile(
	    					"app.xml", 
	    					appEncrypted);
				}
				
	    		final File fileMappings = new File(
	    				app.getIncludeFilePath(
	    						mappingsFileName,
	    		        		appData.isEncryptFiles()));
	    		// A zero-length mappings file is rejected before it is opened; File.length() also
	    		// gives 0 for a file that does not exist.
	    		if(fileMappings.length() == 0) {
	    			throw new LoadMappingsException(
	    					"File mappings.xml is malformed, file size is 0 bytes");
	    		}				
				inputMappings = app.LoadFile(
						mappingsFileName, 
						appData.isEncryptFiles());	    		
				
				final IXmlDocument pXmlDocMappings = appData.LoadConfigFile(
						app.getExecutionPath(), 
						inputApp, 
						inputMappings, 
						app.useTranslation(), 
						configMode);
				Utils.createNoMediaFile(app, app.getAppName(), app.getExecutionPath());
				
				loadAppNodeConfigValues(
						this.weakReferenceLoadAppActivity,
						pXmlDocMappings, 
						appData.getAppNode());
			}
			finally {
				// Both streams are closed whether or not parsing succeeded, including a null
				// inputApp when app.xml was absent.
				Utils.closeSafely(inputMappings, inputApp);
			}
			
			LoadAppActivity.sendLoadAppMessage(R.string.finished);
			
		}
		catch(LoadMappingsException | LoadAppWizardException e) {
			// The app-wizard exception is let through unchanged as well as the loader's own, so
			// neither is wrapped.
			throw e;
		}
		catch(Exception | Error e) {
			// Errors are caught as well as exceptions, so anything else reaches the caller as
			// LoadMappingsException.
			throw new LoadMappingsException(e);
		}
		return null;
	}
	
	private IXoneApp getAppData() {
		return this.weakReferenceAppData.get();
	}

	/**
	 * Applies the app node's attributes to the application and its data in a fixed order. It
	 * returns quietly when no mappings document is given, but throws NullPointerException when
	 * that document has no root, the app node is null or the application has no app data. The
	 * activity reference may be null and is used only to set screen orientation.
	 */
	public static void loadAppNodeConfigValues(
			final WeakReference<LoadAppActivity> weakReferenceLoadAppActivity,
			final IXmlDocument pXmlDocMappings, 
			final IXmlNode rootNode) {
		final xoneApp app = xoneApp.get();
		final IXoneApp appData = app.appData();
		if(pXmlDocMappings == null) {
			return;
		}
		
		if(pXmlDocMappings.getRootNode() == null) {
			throw new NullPointerException(
					"Cannot find mappings root node");
		}
		
		if(rootNode == null) {
			throw new NullPointerException(
					"Cannot find <app> root node");
		}
		
		if(appData == null) {
			throw new NullPointerException(
					"AppData is null");
		}
		
        // The log level defaults to 6 when the attribute gives none.
        CustomLog.nLogLevel =
        		NumberUtils.SafeToInt(
        				XmlUtils.GetNodeAttr(rootNode, "loglevel"), 
        				6);

        app.setAppTheme(
                XmlUtils.GetNodeAttr(rootNode, "theme", ""));

        // debug-socket defaults to true, unlike most boolean attributes here, which default to
        // false.
        app.setDebugSocket(
                StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "debug-socket"),
                        true));

        // Colors are ARGB hex strings, e.g. #FF000000 is opaque black.
        app.setCompanyColor(
                XmlUtils.GetNodeAttr(
                        rootNode,
                        "companycolor",
                        "#FFB22C1B"));
        
        app.setDefaultForecolor(
                XmlUtils.GetNodeAttr(
                        rootNode,
                        "forecolor",
                        "#FF000000"));

        String companyExtraColor = 
        		XmlUtils.GetNodeAttr(
        				rootNode,
        				"companyextracolor", 
        				"");
        
        app.setCompanyExtraColor(companyExtraColor);

        app.setCompatibilityMode(
                StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "compatibility-mode", 
                                "false"), 
                        false));

        app.setEmsCompatibilityMode(
                StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "labelwidth-fieldsize-compatibility-mode", 
                                "false"),
                        false));

        app.setScaleFontsize(
                StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "scale-fontsize", 
                                "false"), 
                        false));

        // The entry point can come from a child node or an attribute of the same name; both are
        // passed, and either may be null.
        appData.addEntryPointCollection(
                rootNode.SelectSingleNode("entry-point"),
                XmlUtils.GetNodeAttr(rootNode, "entry-point", null));

        app.setEntryPointMode(
                XmlUtils.GetNodeAttr(
                        rootNode,
                        "entry-point-mode", 
                        "edit"));
        
        // The login collection follows the same pattern: a child node and an attribute, either of
        // which may be null.
        appData.addLoginCollection(
        		rootNode.SelectSingleNode("login-coll"),
        		XmlUtils.GetNodeAttr(rootNode, "login-coll", null));

        app.setDeletecacheonexit(
        		StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "delete-cache-media-onexit", 
                                "false"), 
                        false));

        app.setAutologon(
                StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode, 
                                "autologon", 
                                "false"),
                        false));
        
        app.setAppVersion(
        		XmlUtils.GetNodeAttr(
        				rootNode,
        				"version", 
        				"1.0"));
        
        app.setRefreshMode(
        		XmlUtils.GetNodeAttr(
        				rootNode,
        				"refresh-mode", 
        				"manual"));
        
        // Set after setAppVersion so the macro holds the configured version, "1.0" when none is
        // given.
        appData.setGlobalMacro(
        		"##VERSION##",
        		app.getAppVersion());
        
		// The SIM serial and device ID macros are set only when READ_PHONE_STATE is granted, while
		// ##ANDROIDID## below is set in both cases.
		if(PermissionManager.isPermissionGrantedFullCheck(
				app, 
				"android.permission.READ_PHONE_STATE")) {
	        appData.setGlobalMacro(
	        		"##ICCID##",
	        		StringUtils.SafeToString(
	        				Utils.getSimSerialNumber(app), 
	        				""));
	        
	        appData.setGlobalMacro(
	        		"##DEVICEID##",
	        		Utils.getDeviceId(app));
		}
        
        appData.setGlobalMacro(
        		"##ANDROIDID##",
        		Utils.getAndroidId(app));
        
        appData.setReplicaDebugMode(
        		StringUtils.ParseBoolValue(
        				XmlUtils.GetNodeAttr(
        						rootNode,
        						"replica-debug", 
        						"false"),
        				false));
        
        appData.setCharWidthCompatibility(
        		StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "charwidth-compatibility", 
                                "false"),
                        false));
        
        appData.setImageValuePriorized(
        		StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "image-value-priorized", 
                                "false"),
                        false));
        
        // tabs-mode is numeric and 0 when absent.
        appData.setTabsMode(
        		NumberUtils.SafeToInt(
        				XmlUtils.GetNodeAttr(
        						rootNode, 
        						"tabs-mode", 
        						"0"), 
        				0));
                        
        app.setScreenOrientation(
        		XmlUtils.GetNodeAttr(
        				rootNode, 
        				"screen-orientation", 
        				"sensor"));

        LoadAppActivity loadAppActivity = null;
		if(weakReferenceLoadAppActivity != null) { 
			loadAppActivity = weakReferenceLoadAppActivity.get(); 
		}

		// The orientation is applied to the loading activity only while it is still reachable.
		if(loadAppActivity != null) {
			ControlsUtils.setScreenOrientation(
	                loadAppActivity, 
	                xoneApp.get().getScreenOrientation());
		}
		
		// Controls uses MainEntry
		ControlsUtils.setScreenOrientation(
                xoneApp.get().getMainEntry(),
                xoneApp.get().getScreenOrientation());
		
		// A missing width or height is passed as -1.
		app.setBaseResolution(
				NumberUtils.SafeToInt(
						XmlUtils.GetNodeAttr(
							rootNode,
							"resolution-width",
							null),
						-1),
					NumberUtils.SafeToInt(
						XmlUtils.GetNodeAttr(
							rootNode,
							"resolution-height",
							null),
						-1));
		
		app.setLoadImgBK(
				XmlUtils.GetNodeAttr(
						rootNode,
						"load-imgbk",
						null));
		
		app.setLoadWait(
        		StringUtils.ParseBoolValue(
                        XmlUtils.GetNodeAttr(
                                rootNode,
                                "load-wait", 
                                "true"), 
                        true));
		
		// The version defaults to "v2" when absent; the app then reports it as the
		// GpsServiceVersion compared below.
		app.setGpsServiceVersion(
				StringUtils.SafeToString(
						XmlUtils.GetNodeAttr(
								rootNode,
								"gps-service-version"),
						"v2"));
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing attribute
		// means false.
		final boolean gpsServiceForegroundService = 
				Boolean.parseBoolean(
						XmlUtils.GetNodeAttr(
								rootNode,
								"gps-service-max-priority"));
		// Only the selected GPS service class gets the foreground flag, and it receives the
		// notification title and text only when that flag is on.
		if(app.getGpsServiceVersion() == GpsServiceVersion.VERSION_2) {
			XoneGPSServiceV2.setForegroundService(
					gpsServiceForegroundService);
			if(gpsServiceForegroundService) {
				XoneGPSServiceV2.setForegroundServiceNotificationTitle(
						XmlUtils.GetNodeAttr(
								rootNode,
								"gps-service-notification-title"));
				XoneGPSServiceV2.setForegroundServiceNotificationText(
												XmlUtils.GetNodeAttr(
														rootNode,
														"gps-service-notification-text"));
			}	
		}
		else if(app.getGpsServiceVersion() == GpsServiceVersion.VERSION_1) {
			XoneGPSService.setForegroundService(
					gpsServiceForegroundService);
			if(gpsServiceForegroundService) {
				XoneGPSService.setForegroundServiceNotificationTitle(
						XmlUtils.GetNodeAttr(
								rootNode,
								"gps-service-notification-title"));
				XoneGPSService.setForegroundServiceNotificationText(
												XmlUtils.GetNodeAttr(
														rootNode,
														"gps-service-notification-text"));
			}
		}
		
		// Honeywell scanner integration defaults to on when the attribute is absent.
		app.setIsHoneywellScannerEnabled(
				StringUtils.ParseBoolValue(
						XmlUtils.GetNodeAttr(
								rootNode,
								"use-honeywell-scanner-integration",
								"true"),
						true));
		/*
		 * Services
		 */
		AppForegroundService.stop();
		// The foreground service has just been stopped, so after a reload it runs only if
		// application-max-priority is still "true", started with the configured title and text.
		final boolean applicationForegroundService = 
				Boolean.parseBoolean(
						XmlUtils.GetNodeAttr(
								rootNode,
								"application-max-priority"));
		if(applicationForegroundService) {
			final String sTitle = 
					XmlUtils.GetNodeAttr(
							rootNode,
							"application-notification-title");
			
			final String sText = 
					XmlUtils.GetNodeAttr(
							rootNode,
							"application-notification-text");
			
			AppForegroundService.start(
					sTitle,
					sText);
		}
		
		// The watchdog is likewise stopped first and restarted only when enable-watchdog is
		// "true".
		WatchDogService.stopWatchdog();
		final boolean enableWatchDog = 
				Boolean.parseBoolean(
						XmlUtils.GetNodeAttr(
								rootNode,
								"enable-watchdog"));
		if(enableWatchDog) {
			WatchDogService.startWatchdog();
		}
	}
}
