/*
 * Application-wide contract: gives access to app data, file loading and paths, company colours,
 * GPS, a hotswap server, drawable loading, shared preferences, the activity stack and the main
 * entry. Drawable loaders are generic and marked Nullable, so callers must check for null and
 * choose a Drawable subtype. Several Android Context-style methods (getFilesDir, getCacheDir,
 * getPackageManager, getResources, sendBroadcast, getSystemService) are repeated so callers can
 * reach them through this interface.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.pelvera.data.RefreshMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Random;

import xone.interfaces.IRuntimeObject;

public interface IXoneAndroidApp {
	IXoneApp appData();
	String getAppName();
 	
	/**
	 * Declares a general Exception, so callers must catch or declare it broadly.
	 */
	void closeApplication(String valPath, boolean replicate) throws Exception; 

	boolean isEmsCompatibilityMode();

	String getFilesPath(String aDataBasePath);
	Context getApplicationContext();
	InputStream LoadFile(String relativeFilePath, boolean desencrypt) throws Exception;
	boolean FileExist(String archivo, boolean UseRealPath);

	String getCompanyExtraColor();

	int getCompanyColor();
	String getStringCompanyColor();

	void addNewUserInterface();
	String getAppTheme();
	Handler getCurrentHandler();
	HotswapServerTransport getHotswapServerTransport();
	HotswapServer startHotswapServer();
	void startGps(String valPath, long secGps, int radioMts) throws IOException;
	IGpsService getGpsInstance();
	void initAllApp();

	void returnToLogin();

	void setEmsCompatibilityMode(boolean isEmsCompatibilityMode);

	Object getSystemService(String name);

	/**
	 * Five overloads differ by Context, isExternal and useScale; isExternal comes last in one form
	 * but right after the directory in another, so argument order must match the chosen overload
	 * exactly.
	 */
	@Nullable
	<T extends Drawable> T loadExternalFixedDrawableFile(final String sDir, final int w, final int h, int drawingPathID, boolean isExternal) throws IOException;

	@Nullable
	<T extends Drawable> T loadExternalFixedDrawableFile(final String sDir, final int w, final int h, int drawingPathID) throws IOException;

	@Nullable
	<T extends Drawable> T loadExternalFixedDrawableFile(final Context context, final String sDir, final int w , final int h, int drawingPathID) throws IOException;

	@Nullable
	<T extends Drawable> T loadExternalFixedDrawableFile(final Context context, final String sDir, final int w , final int h, int drawingPathID, boolean useScale) throws IOException;

	@Nullable
	<T extends Drawable> T loadExternalFixedDrawableFile(final Context context, final String sDir, final boolean isExternal, final int w, final int h, int drawingPathID) throws IOException;

	/**
	 * Two overloads, with and without a Context, each taking a resource name and a drawing path
	 * id; the result may be null.
	 */
	@Nullable
	<T extends Drawable> T loadExternalResFile(final Context context, String name, int tryDrawingPathID);


	@Nullable
	<T extends Drawable> T loadExternalResFile(String name, int tryDrawingPathID);


	int getBaseWidth();
	int getBaseHeight();
	boolean isScaleFontsize();

	void showMessageBox(int buttons, String message, String cpMessage, String l21Message, String l42Message, int iconID);

	void startActivity(Intent intent);

	void setScaleFontsize(boolean scaleFontsize);

	File getFilesDir();

	@Nullable
	SharedPreferences getSharedPreferences(String xstall_prefs, int mode);
	boolean isHotswappingCode();
	void setIsHotswappingCode(boolean isHotswappingCode);

	File getCodeCacheDir();
	File getCacheDir();

	boolean stopGps();

	HotswapServer getHotswapServer();
	<T extends FragmentActivity> T getLastEditView();
	void editCustomObject(IXoneObject activeObject);
	void setUseTranslation(boolean useTranslation);
	boolean useTranslation();
	void setAppisLoad(boolean b);

	void setExitApp(boolean b);

	String getExecutionPath();
	IXoneActivity getActivityFromObject(IXoneObject activeObject);
	String getString(int resourceID);
	String getPackageName();
	/**
	 * Keys are ints and values weak references, so a listed activity may already be collected;
	 * check both the array and each reference's get() for null.
	 */
	@Nullable
	SparseArray<WeakReference<IXoneActivity>> getActivityStack();
	void runDebugguerIfNeeded();
	ApplicationInfo getApplicationInfo();
	void sendBroadcast(Intent intent);
	int getId();
	void setAppName(String aValue) throws IOException;
	boolean isInBackground();
	boolean isInForeground();
	void setGpsInstance(IGpsService gpsInstance);
	IMainEntry getMainEntry();

	@Nullable
	<T extends Activity> T getCurrentActivity();
	int pushObject(IXoneObject compareValue, Integer aStatusCode);

	PackageManager getPackageManager();

	/**
	 * Unlike LoadFile, declares only FileNotFoundException and takes an explicit Context.
	 */
	InputStream LoadFileThrowsFileNotFoundException(Context context, String path) throws FileNotFoundException;
	boolean isMobileNetworkAvailable();

	boolean getCompatibilityMode();
	RefreshMode getRefreshMode();
	Random getRandomNumberGenerator();

	IRuntimeObject GetReservedObject(String bID);

	String getAbsoluteFilePath();

	String getFormatPathFile(String path);

	Resources getResources();

	void launchEntryPoint() throws Exception;
}
