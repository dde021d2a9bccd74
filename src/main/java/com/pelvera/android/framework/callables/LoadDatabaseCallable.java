/*
 * Opens the application database and loads the optional SMS settings. call reports progress and
 * sets the object prefix. It then builds an "sqlite:" connection string from the database file's
 * absolute path and initializes the app data with it. Finally it passes an sms.ini.sec or sms.ini
 * file, when one exists, to the SMS manager along with the database file. Failures come out as
 * LoadDatabaseException.
 */
package com.pelvera.android.framework.callables;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.sms.FrameworkSmsManager;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class LoadDatabaseCallable implements Callable<Void> {
	private static final String TAG = LoadDatabaseCallable.class.getSimpleName();
	
	private final IXoneApp appData;
	private final IXoneAndroidApp app;
	
	public LoadDatabaseCallable(
			final IXoneAndroidApp app,
			final IXoneApp appData) {
		this.app = app;
		this.appData = appData;
	}
	
	@Override
	public Void call() throws LoadDatabaseException {
		Thread.currentThread().setName(TAG);
		
		try {
			LoadAppActivity.sendLoadAppMessage(R.string.openbd);
	    	this.appData.setObjectPrefix("gen");
	    	
			// For a database at /x/app.db, the string becomes "sqlite:/x/app.db".
			final StringBuilder connectionString = new StringBuilder("sqlite:");
			final File databaseFile = new File(
					this.app.getFormatPathFile(this.appData.getDataBasePath()));
			// Checked before Initialize so a missing file stops loading with a readable message.
			if(!databaseFile.exists()) {
				throw new LoadDatabaseException(
						xoneApp.get().getString(
								R.string.database_file_not_found));
			}
			
			connectionString.append(databaseFile.getAbsolutePath());					    	
	    	this.appData.Initialize(connectionString.toString());
	    	
	    	loadSmsFile();
		}
		catch(LoadDatabaseException e) {
			throw e;
		}
		catch(Exception e) {
			throw new LoadDatabaseException(e);
		}
		return null;
	}
	
	/**
	 * Reads the app data from the application singleton, not from the field, and throws if it is
	 * not loaded yet.
	 */
	private File getDatabaseFile() {
		final xoneApp app = xoneApp.get();
		final IXoneApp appData = xoneApp.getAppData();
		if(appData == null) {
			throw new LoadDatabaseException(
					"getDatabaseFile(): AppData is not loaded yet");
		}
		return new File(
    			app.getFormatPathFile(appData.getDataBasePath()));
	}
	
	private void loadSmsFile() throws IOException {
		final xoneApp app = xoneApp.get();
		final File smsFile = getSmsFile();
		if((!smsFile.exists()) || (!smsFile.isFile())) {
			return;
		}		
		FrameworkSmsManager.createSmsData(
				app, 
				smsFile, 
				app.getAppName(), 
				getDatabaseFile());
	}
	
	/**
	 * The localized sms.ini.sec is preferred. Otherwise the localized sms.ini path is returned
	 * even if that file is absent too, which loadSmsFile checks.
	 */
	private File getSmsFile() {
		final xoneApp app = xoneApp.get();
		File smsFile =new File(
				LocalizationUtils.getLocaleFileName(
						app, 
						app.getFormatPathFile("sms.ini.sec"),
                        app.useTranslation()));
		if(smsFile.exists()) {
			return smsFile;
		}
		return new File(
				LocalizationUtils.getLocaleFileName(
						app, 
						app.getFormatPathFile("sms.ini"),
                        app.useTranslation()));
	}
}
