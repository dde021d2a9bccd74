package com.pelvera.android.framework;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDrawingControl;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.print.interfaces.IXonePrint;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeDate;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject{

	/**
	 * -1 while a message box is pending; set from the UI side through setMessageBoxButtonClick.
	 */
	private int nResponseButton;
	private CharSequence sResponseText;
	private boolean bIsExecuting;

	@ScriptAllowed
	public int refreshContentRow(Object... oList) throws Exception
	{
		// Throws when no edit view is open instead of returning an error code.
		XoneBaseActivity lastEditView = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (lastEditView == null) {
			throw new NullPointerException(
					"RefreshContentRow" +
					"(): Cannot find activity");
		}
		return lastEditView.refreshContentRow(oList);
	}

	@ScriptAllowed
	public int refreshContentSelectedRow(Object... oList) throws Exception
	{
		XoneBaseActivity lastEditView = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (lastEditView == null) {
			throw new NullPointerException(
					"RefreshContentSelectedRow" +
					"(): Cannot find activity");
		}
		return lastEditView.refreshContentSelectedRow(oList);
	}

	@ScriptAllowed
	public int injectJavascript(Object... oList)
	{
		XoneBaseActivity lastEditView = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (lastEditView == null) {
			throw new NullPointerException(
					"InjectJavascript" +
					"(): Cannot find activity");
		}
		return lastEditView.injectJavascript(oList);
	}

	@ScriptAllowed
	public int drawMapRoute(Object... oList) throws IOException, JSONException
	{
		XoneBaseActivity lastEditView = (XoneBaseActivity)xoneApp.get().getLastEditView();

		if (lastEditView == null)
			throw new IllegalStateException(
					"DrawMapRoute" +
					"(): Error, lastEditView == null");

		return lastEditView.drawMapRoute(oList);
	}

	@ScriptAllowed
	public int returnToMainMenu() {
		xoneApp.closeAllActivities(true, true);
		return 0;
	}

	/**
	 * Any value >= 0 ends the polling loop in doInternalMessageBox; -1 means no button yet.
	 */
	public void setMessageBoxButtonClick(int nButtonClick)
	{
		nResponseButton = nButtonClick;
	}

	public void setMessageBoxText(CharSequence sText)
	{
		sResponseText = sText;
	}

	@ScriptAllowed
	@Deprecated
	public static int isApplicationInstalled(Object... oList) {
		return isAppInstalled(oList);
	}

	@ScriptAllowed
	public static int isAppInstalled(Object... oList)
	{
		Utils.CheckNullParameters("IsAppInstalled", oList);
		Utils.CheckIncorrectParamCount("IsAppInstalled", oList, 1);

		// Tomamos el nombre de la aplicación a verificar
		String sAppName = StringUtils.SafeToString(oList[0]);

		// Verificamos si la aplicación está o no instalada
		PackageManager pm =  getPackageManager();
		boolean app_installed = false;
		try
		{
			// Throws NameNotFoundException when the package is absent. The method returns 0 if
			// installed and -1 if not.
			pm.getApplicationInfo(sAppName, 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) // Si está instalada no devuelve exception
		{
			app_installed = false;
		}

		return app_installed ? 0 : -1;
	}

	@ScriptAllowed
	@Deprecated
	public static int uninstallApplication(Object... oList) {
		return uninstallApp(oList);
	}

	@ScriptAllowed
	public static int uninstallApp(Object... oList)
	{
		// ACTION_UNINSTALL_PACKAGE exists only from API 14, so older versions throw instead.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			throw new UnsupportedOperationException(
					"UninstallApp" +
					"() is not available on Android versions below Ice Cream Sandwich");

		Utils.CheckNullParameters("UninstallApp", oList);
		Utils.CheckIncorrectParamCount("UninstallApp", oList, 1);

		Uri packageUri = Uri.parse("package:"+StringUtils.SafeToString(oList[0]));
		Intent uninstallIntent =
				new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		// NEW_TASK is required because the intent starts from the application context.
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.getContext().startActivity(uninstallIntent);

		return 0;
	}


	/**
	 * Obtiene la vista actual.
	 */
	@ScriptAllowed
	public IXoneActivity getView(Object... oList) {
		return getWindow(oList);
	}

	/**
	 * Obtiene una lista de ventanas existentes en el objeto UserInterface de la applicación, se podrá limitar el tipo de elementos a recuperar
	 * @param oList : Tipo de ventana a buscar, por ejemplo: clientes, proveedores, productos, etc
	 * @return Lista de ventanas existentes
	 */
	@ScriptAllowed
	public NativeArray getViewStack(Object... oList) {
		return getWindowStack(oList);
	}

	/**
	 * Obtiene una ventana. Por defecto obtiene la última ventana, aunque es posible obtener otra ventana pasando su objeto de datos.
	 */
	@ScriptAllowed
	public IXoneActivity getWindow(Object... oList)
	{
		// No argument or a null first argument gives the last edit view. A data object gives the
		// activity bound to it. Any other argument type gives null.
		if (oList == null || oList.length == 0 || oList[0] == null)
			return (IXoneActivity) xoneApp.get().getLastEditView();

		if (oList[0] instanceof IXoneObject) {
			IXoneObject xoneObject = (IXoneObject) oList[0];
			return xoneApp.get().getActivityFromObject(xoneObject);
		}

		return null;
	}

	/**
	 * Obtiene una lista de ventanas existentes en la pila de la aplicación, se podrá limitar el tipo de elementos a recuperar
	 * @param oList : Tipo de ventana a buscar, por ejemplo: clientes, proveedores, productos, etc
	 * @return Lista de ventanas existentes
	 */
	@ScriptAllowed
	public NativeArray getWindowStack(Object... oList)
	{
		// Si hay un filtro por el tipo de objeto, se utiliza este
		ArrayList<String> vFiltersArray = new ArrayList<String>();
		if (oList != null) {
			for(Object oFilter : oList)
				vFiltersArray.add(StringUtils.SafeToString(oFilter));
		}

		// Tomamos la instancia actual de la aplicación en ejecución
		xoneApp xoneApp =null;
		// get() is static, so calling it through the still-null local does not throw.
		xoneApp = xoneApp.get();
		SparseArray<WeakReference<IXoneActivity>> vStack = xoneApp.getActivityStack();

		ArrayList<Object> vActivityStack = new ArrayList<Object>();
		int nStackSize = vStack.size();

		// Iteramos por cada una de las vistas abiertas
		for(int i = 0; i< nStackSize;i++)
		{
			int nIndex = vStack.keyAt(i);
			WeakReference<IXoneActivity> weakActivity = vStack.get(nIndex);
			if (weakActivity == null)
				continue;

			IXoneActivity activity = weakActivity.get();
			if (activity == null || activity.isDestroyedCompat())
				continue;

			// Si no hay un filtro de objeto agregamos el elemento a la lista de retorno
			if (vFiltersArray.size() <= 0)
				vActivityStack.add(activity);

			IXoneObject ixObject=activity.getDataObject();
			if (ixObject != null)
			{
				IXoneCollection ixCollection = ixObject.getOwnerCollection();
				if (ixCollection != null)
				{
					String sXoneObject = ixCollection.getName();
					// With filters, only activities whose data object's owner collection name
					// matches one of them are returned.
					if (!TextUtils.isEmpty(sXoneObject) && vFiltersArray.contains(sXoneObject))
						vActivityStack.add(activity);
				}
			}
		}

		return TypeConverter.toJavascript(vActivityStack);
	}

	/**
	 * Recupera un control de la actividad actual por su nombre
	 */
	@SuppressWarnings("unchecked")
	@ScriptAllowed
	public <T extends View> T getControl(Object... oList) {
		Utils.CheckNullParameters("GetControl", oList);
		Utils.CheckIncorrectParamCount("GetControl", oList, 1);

		String sControlName = StringUtils.SafeToString(oList[0]);
		if (TextUtils.isEmpty(sControlName)) throw new IllegalArgumentException("GetControl"+"(): Empty control name");

		IXoneActivity curActivity=(IXoneActivity) xoneApp.get().getLastEditView();

		// Returns null rather than throwing when no activity is open; an empty name still throws.
		if (curActivity == null)
			return null;

		return curActivity.findControlByName(sControlName);
	}

	@ScriptAllowed
	public int pickFile(Object... oList) throws Exception
	{
		IXoneActivity curActivity=(IXoneActivity) xoneApp.get().getLastEditView();
		if (curActivity != null)
			return curActivity.pickFile(oList);
		else
			throw new XoneGenericException(-92119, "Activity not found.");
	}

	/**
	 * Limpia la memoria del dispositivo
	 */
	@ScriptAllowed
	public boolean garbageCollect() {
		System.gc();
		return true;
	}

	/**
	 * Vuelca la memoria de la aplicación en un archivo
	 */
	@ScriptAllowed
	public boolean dumpMemory(Object...oList) throws IOException{
		Utils.CheckNullParameters("DumpMemory", oList);
		Utils.CheckIncorrectParamCount("DumpMemory", oList, 1);

		String sMemoryDumpFileName = StringUtils.SafeToString(oList[0]);
		if (TextUtils.isEmpty(sMemoryDumpFileName))
			throw new IllegalArgumentException("DumpMemory"+ "(): Empty file path argument");

		xoneApp xoneApp=getApp();

		// The file name is resolved against the application's directories. dumpHprofData writes an
		// hprof heap dump and throws IOException on failure.
		String sMemoryDumpPath =  Utils.getPathFromAllDirectories(xoneApp.getAppName(),xoneApp.getExecutionPath(),sMemoryDumpFileName);
		Debug.dumpHprofData(sMemoryDumpPath);

		return true;
	}

	@ScriptAllowed
	public boolean isInBackground() {
		return xoneApp.get().isInBackground();
	}

	@ScriptAllowed
	public boolean isInForeground() {
		return xoneApp.get().isInForeground();
	}

	@ScriptAllowed
	public boolean isDeviceLocked(Object... events) {
		xoneApp xoneApp=getApp();
		return Utils.isDeviceLocked(xoneApp);
	}

	@ScriptAllowed
	public Object startForegroundService(Object... events) {
		// Accepts 0 to 2 arguments; missing titles fall back to string resources.
		Utils.CheckIncorrectParamRange("StartForegroundService", events, 0, 2);

		Context context=xoneApp.get();
		String serviceTitle=Utils.SafeGetParameter(events, 0,
				context.getString(R.string.app_name));

		String notificationTitle=Utils.SafeGetParameter(events, 1,
				context.getString(R.string.app_foreground_service_notification_channel_title));

		AppForegroundService.start(serviceTitle, notificationTitle);
		return null;
	}

	@ScriptAllowed
	public Object stopForegroundService(Object... events) {
		AppForegroundService.stop();
		return null;
	}

	@Override
	@ScriptAllowed
	public String toString() {
		return "XOne global ui object";
	}

	@Override
	public String getName() {
		return "UserInterface";
	}

	@Override
	public String getDefaultMethod() {
		return "";
	}

	/**
	 * Strips one pair of matching outer quotes: "\"abc\"" and "'abc'" both give abc. Mixed quotes
	 * such as "\"abc'" are returned unchanged, and so are null and empty input.
	 */
	public static String cleanScriptStringValue(String sScriptString) {
		if ( TextUtils.isEmpty(sScriptString) )
			return sScriptString;

		if ((sScriptString.startsWith("\"")&& sScriptString.endsWith("\"")) ||
				(sScriptString.startsWith("'")&& sScriptString.endsWith("'")) ) {
			return sScriptString.substring(1,sScriptString.length()-1);
		} else {
			return sScriptString;
		}
	}

	/**
	 * Mensaje con el resultado
	 * @param xoneObject
	 * @param sCaption
	 * @param sText
	 * @param imagePath
	 * @return Botón pulsado, o -1 si no se pulsó ninguno
	 * @throws InterruptedException
	 */
	private synchronized int doInternalMessageBox(IXoneObject xoneObject, String sCaption, String sText, String imagePath) throws InterruptedException
	{
		int nRet;
		try {
			// Subimos la bandera
			bIsExecuting=true;

			// Reseteamos el botón seleccionado
			nResponseButton=-1;

			// Mostramos el mensaje
			getApp().showMessageBox(xoneObject, sCaption, imagePath, sText);

			// Esperamos a que el usuario presione un botón, con un límite de intentos si el mensaje no llega a crearse
			int notCreatedTries=0;
			// Ends when a button index >= 0 arrives or bIsExecuting is cleared. Tries only count
			// polls where the box reports not created, so the cap is about 1000 × 100 ms = 100 s
			// of a missing box, after which -1 is returned.
			while (nResponseButton<0 && bIsExecuting && notCreatedTries<1000) {
				Thread.sleep(100L);
				if (getApp().isMessageBoxNotCreated())
					notCreatedTries++;
			}

			nRet = nResponseButton;
			bIsExecuting=false;
			return nRet;
		} catch (InterruptedException e) {
			// Restores the interrupt flag before rethrowing so callers up the stack still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			bIsExecuting=false;
			return -1;
		}
	}

	/**
	 * Da mensaje con el resultado
	 * @param sType
	 * @param sCaption
	 * @param msgID
	 * @return Botón pulsado, o -1 si no se pulsó ninguno
	 * @throws InterruptedException
	 */
	private synchronized int doInternalMessageBox(String sType, String sCaption, int msgID) throws InterruptedException
	{
		int nRet;
		try {
			// Subimos la bandera
			bIsExecuting=true;

			// Reseteamos el botón seleccionado
			nResponseButton=-1;

			// Mostramos el mensaje
			getApp().showMessageBox(msgID, sCaption, sType, "##DEFAULT##", null, 0);

			// Esperamos a que el usuario presione un botón, con un límite de intentos si el mensaje no llega a crearse
			int notCreatedTries=0;
			while (nResponseButton<0&&bIsExecuting&&notCreatedTries<1000) {
				Thread.sleep(100L);
				if (getApp().isMessageBoxNotCreated())
					notCreatedTries++;
			}

			nRet = nResponseButton;
			return nRet;
		}
		finally
		{
			bIsExecuting=false;
		}
	}

	/**
	 * This overload has no retry cap: it waits until a button is pressed or bIsExecuting is
	 * cleared, even if the box never appears.
	 */
	private synchronized int doInternalMessageBox(String sType, String sCaption, int msgID, String sButton1, String sButton2, int nDefaultButton) throws InterruptedException
	{
		int nRet;

		try {
			// Subimos la bandera
			bIsExecuting=true;

			// Reseteamos el botón seleccionado
			nResponseButton=-1;

			// Mostramos el mensaje
			getApp().showMessageBox(msgID, sCaption, sType, sButton1, sButton2, nDefaultButton);

			// Esperamos a que el usuario presione un botón
			while (nResponseButton<0&&bIsExecuting) {
				Thread.sleep(100L);
			}

			nRet = nResponseButton;
			bIsExecuting=false;
			return nRet;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			bIsExecuting=false;
			return -1;
		}
	}

	private boolean doInternalPlaySoundAndVibrate(SoundManagerSettings settings) throws IOException {
		SoundManager soundInstance = SoundManager.getGlobalUiInstance();
		soundInstance.refresh(settings);
		soundInstance.playSound();
		soundInstance.doDefaultVibration();
		return true;
	}

	private static boolean isAppInLockTaskMode(){
		ActivityManager manager = getActivityManager();
		boolean lockedMode = false;

		// API 23+ reads getLockTaskModeState, which also reports pinned mode. API 21-22 uses
		// isInLockTaskMode. Older versions always report false.
		if (Build.VERSION.SDK_INT >= 23)
			lockedMode = manager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			lockedMode = manager.isInLockTaskMode();

		return lockedMode;
	}

	private static xoneApp getApp() {
		return xoneApp.get();
	}

	private static IXoneApp getAppData() {
		return xoneApp.getAppData();
	}

	private IScriptRuntime getScriptRuntime() {
		return (IScriptRuntime) getAppData();
	}

	private static PackageManager getPackageManager() {
		return getApp().getPackageManager();
	}

	private static AudioManager getAudioManager() {
		return (AudioManager)getService(Context.AUDIO_SERVICE);
	}

	private static TelephonyManager getTelephonyManager(){
		return (TelephonyManager)getService(Context.TELEPHONY_SERVICE);
	}

	private static LocationManager getLocationManager(){
		return (LocationManager)getService(Context.LOCATION_SERVICE);
	}

	private static InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getService(Context.INPUT_METHOD_SERVICE);
	}

	private static ActivityManager getActivityManager() {
		return (ActivityManager)getService(Context.ACTIVITY_SERVICE);
	}

	private static ConnectivityManager getConnectivityManager() { return (ConnectivityManager)getService(Context.CONNECTIVITY_SERVICE); }

	private static WifiManager getWifiManager() { return (WifiManager)getService(Context.WIFI_SERVICE); }

	private static AlarmManager getAlarmManager() { return (AlarmManager)getService(Context.ALARM_SERVICE); }

	private Vibrator getVibrator() { return (Vibrator) getService(Context.VIBRATOR_SERVICE); }

	/**
	 * Throws with the service name instead of returning null, so callers never need a null check.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getService(String serviceName) {
		Context context = xoneApp.get();
		T service = (T)context.getSystemService(serviceName);

		if (service == null)
			throw new NullPointerException("Cannot obtain service " + serviceName);

		return service;
	}

	public static ArrayList<String> findXOneLiveApps(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();

		// GET_META_DATA is needed, or applicationInfo.metaData is not filled in and no package
		// would match.
		List<PackageInfo> installedPackage = pm.getInstalledPackages(PackageManager.GET_META_DATA);
		ArrayList<String> liveAppPackages = new ArrayList<>();

		for (PackageInfo info: installedPackage) {
			if (info.applicationInfo == null)
				continue;

			Bundle metaData = info.applicationInfo.metaData;

			// Only packages whose manifest meta-data has isXOneLive set to true are listed. The
			// result is empty, never null, when none match.
			if (metaData != null &&
					metaData.containsKey("isXOneLive") && metaData.getBoolean("isXOneLive"))
				liveAppPackages.add(info.packageName);
		}

		return liveAppPackages;
	}

	private static void doLaunchLiveInternal(String sourceMethodName, String packageName) {
		xoneApp xoneApp = getApp();

		// Tratamos de abrir la comprobación de estado del servicio de XOneLive.
		Intent intentForOpeningXOneLive = new Intent();
		// Explicit component inside the given package. NEW_TASK is required because the start
		// comes from the application context, not an activity.
		intentForOpeningXOneLive.setClassName(packageName, "com.pelvera.live.services.CheckServiceStatus");
		intentForOpeningXOneLive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentForOpeningXOneLive.setAction(Intent.ACTION_VIEW);

		try {
			xoneApp.startActivity(intentForOpeningXOneLive);
		} catch (SecurityException e) {
			// Se registra y se ignora la excepción
			String message = sourceMethodName + "(): SecurityException when trying to launch XOneLive in package " + packageName + ". Suppressing exception.";
			Utils.DebugLog("XOneAndroidFramework", message);
		}
	}

	private static IDrawingControl getGestureProperty(String methodName, String tag){
		XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null)
			throw new NullPointerException(methodName + "(): baseActivity == null");

		View vContent = baseActivity.findViewById(android.R.id.content);
		if (vContent == null)
			throw new NullPointerException(methodName + "(): vContent == null");

		// The search starts at the content root of the current activity. The cast below throws
		// ClassCastException if the tagged view is not an IDrawingControl.
		View vDrawingProperty = vContent.findViewWithTag(tag);

		if (vDrawingProperty == null)
			throw new NullPointerException(methodName + "(): vDrawingProperty == null");

		return (IDrawingControl)vDrawingProperty;
	}

	private IXoneObject getSelfObject() {
		ScriptableObject scope = XOneJavascript.getGlobalScope();

		if (scope == null)
			return null;

		// Returns null when there is no global scope or "self" is not a data object.
		Object object = scope.get("self");
		return (object instanceof IXoneObject) ? (IXoneObject) object : null;
	}

	private static void launchSceneViewerIntent(String sIntentString) {
		mainEntry activity = getApp().getMainEntry();

		if (activity == null)
			throw new NullPointerException("Cannot find activity");

		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(Uri.parse(sIntentString));
		// Restricts resolution to that single package, so the intent is not offered to any other
		// viewer.
		in.setPackage("com.google.ar.core");
		activity.startActivity(in);
	}

	private static EditFramePage getNewEditFramePage(IXoneObject obj) throws Exception
	{
		if (obj == null)
			throw new IllegalArgumentException("Data object cannot be null");

		xoneApp appData = xoneApp.get();
		FragmentActivity baseActivity = appData.getLastEditView();

		if (baseActivity == null)
			throw new IllegalArgumentException("Cannot find last edit view");

		IXoneCollection hiddenCollection = obj.getOwnerCollection();

		EditFramePage frame = new EditFramePage(baseActivity);

		// The layout comes from the object's owner collection. The frame is built from the first
		// frame layout under the first ordered key, and an empty key list throws.
		XoneViewLayoutV2 visibleViewLayout = hiddenCollection.getViewLayout();
		if (visibleViewLayout == null)
			throw new IllegalStateException("Cannot obtain view layout for content " + hiddenCollection.getName());

		XoneViewLayoutV2 visibleViewLayoutClone = visibleViewLayout.clone(1);
		List<String> keys = visibleViewLayoutClone.getRootLayout().getOrderedKeys();

		if (keys.size() == 0)
			throw new IllegalArgumentException("Error, content " + hiddenCollection.getName() + " does not have visible properties");

		XoneDataLayout firstFrame = XoneViewLayoutV2.findFirstFrameLayout(visibleViewLayoutClone.getRootLayout().get(keys.get(0)));

		frame.initEditFrame(firstFrame, null, obj, firstFrame.isHidden(),
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				xoneApp.get().getBaseWidth(),
				xoneApp.get().getBaseHeight(),
				1,
				100,
				100);

		frame.createView();
		return frame;
	}

	class RemoteServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binderPrint) {
			// remotePrintService is null until connected and again after disconnect; users must
			// check it.
			remotePrintService = IXonePrint.Stub.asInterface(binderPrint);
			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	}

	IXonePrint remotePrintService = null;

	/**
	 * Only SUCCESS counts; any other state, such as an update being required, is treated as
	 * unavailable.
	 */
	private static boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(xoneApp.get());

		return (result == ConnectionResult.SUCCESS);
	}

	EnableLocationCallback enableLocationCallback;
	class EnableLocationCallback implements IStartActivityForResultCallback {
		@Override
		public void onActivityResult(int resultCode, Intent data) {
			// Clearing the field lets askUserForGpsPermissionGoogle show the dialog again on a
			// later call.
			enableLocationCallback = null;
		}

		@Override
		public int getRequestCode () {
			return 8011;
		}
	}

	/**
	 * Tasks.await blocks until the settings check finishes, so this must not run on the main
	 * thread. Returns false when Play services or a result-capable activity are missing. Otherwise
	 * returns true, including when the enable-location dialog was only launched and the user has
	 * not answered yet.
	 */
	private boolean askUserForGpsPermissionGoogle() {
		if (!isGooglePlayServicesAvailable())
			return false;

		FragmentActivity activity = getApp().getLastEditView();
		if (!(activity instanceof IStartActivityForResult)) {
			return false;
		}

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(LocationRequest.create());
		Task<LocationSettingsResponse> result =
				LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

		try {
			LocationSettingsResponse response = Tasks.await(result);
			return response != null;
		} catch (ExecutionException e) {
			Throwable cause = ExceptionUtils.unwrapExecutionException(e);
			// Only resolvable failures can prompt the user; any other cause is rethrown unchecked.
			if (!(cause instanceof ResolvableApiException))
				throw ExceptionUtils.throwUnchecked(cause);

			ResolvableApiException exception = (ResolvableApiException)cause;

			if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
				// El GPS está apagado, pedimos habilitarlo.
				try {
					// Only one resolution dialog at a time: the callback stays set until its
					// result arrives and clears it. The callback is registered before the dialog
					// starts, so the result is routed to it.
					if (this.enableLocationCallback == null) {
						this.enableLocationCallback = new EnableLocationCallback();

						IStartActivityForResult async = (IStartActivityForResult) activity;
						async.addStartActivityForResultCallback(enableLocationCallback);
						exception.startResolutionForResult(activity, enableLocationCallback.getRequestCode());
					}


				} catch (IntentSender.SendIntentException sendEx) {
					throw ExceptionUtils.throwUnchecked(sendEx);
				}
			}
		} catch (InterruptedException e) {
			throw ExceptionUtils.throwUnchecked(e);
		}

		return true;
	}

	/**
	 * Script dates are converted through TypeConverter; any other value goes to
	 * ObjUtils.SafeToDate.
	 */
	private static Calendar toDate(Object value) {
		if (value instanceof NativeDate) {
			NativeDate nd = (NativeDate)value;
			return TypeConverter.toJavaCalendar(nd);
		}

		return ObjUtils.SafeToDate(value);
	}

}
