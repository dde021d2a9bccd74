/*
 * Exposes device, dialog and screen operations to the scripting runtime under the name
 * "UserInterface". Scripts reach the @ScriptAllowed methods either directly or through Invoke,
 * which lowercases the name and dispatches through a switch. A static parameter table built once
 * by createTypeInfoData describes each function for the VBS runtime, and GetPropertyManager caches
 * one property manager per name in a static map. Most methods locate the xoneApp singleton's last
 * edit view or main entry activity, then call into it, post a Handler message, or start an Intent.
 * Blocking dialogs poll the nResponseButton field until one of the public setters stores the
 * pressed button. Printing expects startPrint to bind the external print service before any print
 * call and endPrint to finish the job and unbind.
 */
package com.pelvera.android.framework;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IStartActivityForResultCallback;
import com.pelvera.print.interfaces.IXonePrint;
import java.util.Hashtable;
import java.util.Locale;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import androidx.fragment.app.FragmentActivity;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.fragments.XoneDialogFragment;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.framework.soundmanager.SoundManagerSettings;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import java.io.File;
import java.io.IOException;
import org.mozilla.javascript.NativeObject;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;
import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import com.google.android.material.snackbar.Snackbar;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.listeners.GlobalUiShowDatePickerOnDateSetListener;
import com.pelvera.android.framework.listeners.GlobalUiShowTimePickerOnTimeSetListener;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.runnables.GlobalUiShowDatePickerDialogRunnable;
import com.pelvera.android.framework.runnables.GlobalUiShowTimePickerDialogRunnable;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.interfaces.IXoneCollection;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Calendar;
import org.mozilla.javascript.Function;
import xone.interfaces.IRuntimeScope;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.features.XOneSpeechRecognitionManager;
import com.pelvera.android.framework.listeners.OnSpeakCompletedListener;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.notifications.XOneNotificationButton;
import com.pelvera.android.framework.runnables.RecognizeRunnable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import org.mozilla.javascript.NativeArray;
import xone.runtime.core.XoneDataObject;
import xone.utils.IntentUtils;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.DeadObjectException;
import android.os.RemoteException;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.xml.XmlDocument;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.UUID;
import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.inputmethod.InputMethodManager;
import com.pelvera.android.calendarlink.XoneCalendarLink;
import com.pelvera.android.framework.data.NodeData;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.threading.XOneExecutor;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONException;
import android.content.ClipData;
import android.provider.MediaStore;
import com.pelvera.android.framework.activities.CameraActivity;
import com.pelvera.android.framework.activities.XoneSignActivity;
import com.pelvera.android.utils.PermissionsRequestTask;
import com.pelvera.data.RefreshMode;
import java.util.LinkedHashSet;
import java.util.List;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.util.SparseArray;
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
import com.pelvera.android.framework.services.AppForegroundService;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IDrawingControl;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IStartActivityForResult;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import xone.utils.ObjUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject
{
	/**
	 * Parameter descriptions, built once when the class loads and keyed by lowercased function
	 * name; GetTypeInfo reads this table and nothing writes to it afterwards.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final int MESSAGEBOX_TIMEOUT = 1000;

	/**
	 * Static cache of property managers shared by every instance, keyed by lowercased name. The
	 * parameters passed on the first request for a name are the ones stored; later requests for
	 * that name get the cached manager back unchanged.
	 */
	private final static Hashtable<String, IRuntimePropertyManager> propManagers = new Hashtable<String, IRuntimePropertyManager>();

	/**
	 * Remote print interface. It is null until RemoteServiceConnection.onServiceConnected runs and
	 * is set back to null on disconnect; bindPrinterServer polls it to learn when binding has
	 * finished.
	 */
	IXonePrint remotePrintService = null;
	/**
	 * Connection object reused across binds. bindPrinterServer creates a new one whenever this
	 * field or remotePrintService is null, and releaseService unbinds through it.
	 */
	private RemoteServiceConnection connPrinter = null;
	/**
	 * Set by startPrint and cleared by endPrint. isPrinterServerBinded checks it so that print
	 * calls made outside a startPrint/endPrint pair fail with a clear message.
	 */
	private boolean wasStartPrintInvoked = false;

	/**
	 * Button chosen in the blocking dialog. The value -1 means "no answer yet". The waiting loops
	 * reset it to -1, and setMessageBoxButtonClick or setMessageBoxResponseButton overwrite it
	 * from the dialog side.
	 */
	private int nResponseButton;
	/**
	 * Text entered in a dialog, stored by setMessageBoxText; signDataObject reads it as the PIN
	 * after the user confirms.
	 */
	private CharSequence sResponseText;
	/**
	 * True while a blocking dialog wait is in progress. Each waiting loop also stops as soon as
	 * this turns false, so clearing it releases a waiting caller even without a button.
	 */
	private boolean bIsExecuting;

	/**
	 * Non-null while a location-settings resolution dialog is pending.
	 * askUserForGpsPermissionGoogle only starts a new resolution while this is null, so repeated
	 * calls do not stack dialogs.
	 */
	EnableLocationCallback enableLocationCallback;


	/**
	 * Callback registered with the edit view while the location-settings dialog is open. Whatever
	 * result arrives, it clears the outer field so the next askUserForGpsPermission can ask again.
	 */
	class EnableLocationCallback implements IStartActivityForResultCallback
	{
		@Override
		public void onActivityResult(int nResultCode, Intent intent)
		{
			enableLocationCallback = null;
		}

		@Override
		public int getRequestCode()
		{
			// askUserForGpsPermissionGoogle passes this same value to startResolutionForResult, so
			// the activity can route the result back to this callback by matching the code.
			return 8011;
		}
	}

	/**
	 * Binder callbacks for the external print server. Android delivers them on the main thread,
	 * while bindPrinterServer waits for them by polling remotePrintService from the calling
	 * thread.
	 */
	class RemoteServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Wraps the raw binder in the generated AIDL proxy. Storing it here is what ends the
			// wait loop in bindPrinterServer.
			remotePrintService = IXonePrint.Stub.asInterface(binder);
			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the reference makes later print calls fail in isPrinterServerBinded instead
			// of calling a dead binder.
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	}

	/**
	 * Builds the function table for the VBS runtime. Each entry gives the function name, its kind,
	 * and an ordered list of parameters with a numeric type code and an optional flag. Keys are
	 * lowercased with Locale.US so that lookup does not depend on the device language; under a
	 * Turkish default locale, for example, "I" would otherwise lowercase to a dotless i.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstNewData = new Hashtable<String, IRuntimeTypeInfo>();


		// All four MsgBox parameters are optional, which matches msgBox accepting one, three or
		// four arguments.
		XoneVBSTypeInfoHolder objParam1 = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ true);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ true);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ true);
		objParam1.AddParam("Template", 8, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// MsgBoxEx declares three required parameters, yet Invoke routes it to the same msgBox
		// method as MsgBox.
		objParam1 = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The single parameter may also be a data object or a collection; showToast checks the
		// runtime type rather than relying on this declaration.
		objParam1 = new XoneVBSTypeInfoHolder("ShowToast", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The single argument may be plain text or a script object carrying options; showSnackbar
		// decides which by its runtime type.
		objParam1 = new XoneVBSTypeInfoHolder("ShowSnackbar", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Object", 8, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// OffDuration is optional; setNotificationLed uses 1000 ms when it is left out.
		objParam1 = new XoneVBSTypeInfoHolder("SetNotificationLed", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("LedColor", 1, /*bIsOptional*/ false);
		objParam1.AddParam("OnDuration", 1, /*bIsOptional*/ false);
		objParam1.AddParam("OffDuration", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// ShowNotification declares up to five parameters, while showNotification also accepts one
		// options object or six positional values.
		objParam1 = new XoneVBSTypeInfoHolder("ShowNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("ID", 1, false);
		objParam1.AddParam("Title", 1, false);
		objParam1.AddParam("Text", 1, false);
		objParam1.AddParam("XoneDataObject", 1, true);
		objParam1.AddParam("sNodeToExecute", 1, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("DismissNotification", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("ID", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Both parameters are required here, but recognizeSpeech also accepts a single script
		// object with callbacks instead.
		objParam1 = new XoneVBSTypeInfoHolder("RecognizeSpeech", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("dataobject", 8, /*bIsOptional*/ false);
		objParam1.AddParam("targetproperty", 8, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The language and text parameters mirror the positional form of speak; the object form
		// carries pitch, rate and a completion callback as well.
		objParam1 = new XoneVBSTypeInfoHolder("Speak", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("language", 1, /*bIsOptional*/ false);
		objParam1.AddParam("text", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsSpeaking", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("language", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopSpeaking", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("language", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsNetworkAvailable", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("bCheckInternet", 6, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Registered without parameters; createShortcut reads whatever arguments arrive by
		// position and fills defaults for the rest.
		objParam1 = new XoneVBSTypeInfoHolder("CreateShortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("DeleteShortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("AppName", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);

		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// CheckGpsStatus takes no arguments and returns one of the numeric states listed in
		// checkGpsStatus.
		objParam1 = new XoneVBSTypeInfoHolder("CheckGpsStatus", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("AskUserForGpsPermission", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("CollName", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);

		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// MsgBoxWithSound needs all six values; msgBoxWithSound checks for an exact count of six.
		objParam1 = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);
		objParam1.AddParam("Sound", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Vibrate", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Repeat", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);




		// Repeat and ContinuePlaying are optional, matching playSound's accepted range of one to
		// three arguments.
		objParam1 = new XoneVBSTypeInfoHolder("PlaySound", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Sound", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Repeat", 3, /*bIsOptional*/ true);
		objParam1.AddParam("ContinuePlaying", 6, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);



		// Registered in camelCase like the others; the key is still lowercased, so
		// "playsoundandvibrate" in Invoke finds it.
		objParam1 = new XoneVBSTypeInfoHolder("playSoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Sound", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Vibrate", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Repeat", 3, /*bIsOptional*/ false);
		objParam1.AddParam("ContinuePlaying", 6, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);
		objParam1 = new XoneVBSTypeInfoHolder("StopPlaySound", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// PlaySoundVolumen and SetPlaySoundVolume are two names for one operation; Invoke maps
		// both to setPlaySoundVolume.
		objParam1 = new XoneVBSTypeInfoHolder("PlaySoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Value", 2, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The preferred spelling of the volume setter, sharing its implementation with
		// PlaySoundVolumen.
		objParam1 = new XoneVBSTypeInfoHolder("SetPlaySoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Value", 2, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// The Volumen and Volume spellings of the getters are aliases; Invoke sends both to the
		// same method.
		objParam1 = new XoneVBSTypeInfoHolder("GetSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetSoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetMaxSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetMaxSoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// StartGPS is registered without parameters, although startGps also accepts an options
		// object or up to three positional values.
		objParam1 = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);



		// The V1 and V2 start/stop pairs drive separate location services on the application
		// object.
		objParam1 = new XoneVBSTypeInfoHolder("StartGPSV1", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPSV1", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("StartGPSV2", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPSV2", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// StartAudioRecord takes the node to run when recording ends, the property that receives
		// the file, and a timeout in seconds.
		objParam1 = new XoneVBSTypeInfoHolder("StartAudioRecord", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("callbacknode", 1, /*bIsOptional*/ false);
		objParam1.AddParam("destinationproperty", 1, /*bIsOptional*/ false);
		objParam1.AddParam("timeout", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopAudioRecord", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("ShowSoftwareKeyboard", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("propertyname", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("HideSoftwareKeyboard", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetLanguage", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("language", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// Seconds may be fractional; sleep converts them to milliseconds.
		objParam1 = new XoneVBSTypeInfoHolder("Sleep", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("seconds", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StartReplica", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopReplica", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// PackageName is optional; without it startLive works out which packages to launch.
		objParam1 = new XoneVBSTypeInfoHolder("StartLive", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PackageName", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StartWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("StopWIFI", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("IsWifiEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsWifiConnected", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// The entry is stored in the table before its parameters are added. The table holds the
		// same object reference, so the three parameters added below still belong to the stored
		// entry.
		objParam1 = new XoneVBSTypeInfoHolder("StartScanner", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// These parameters describe the positional scanner form: an action, an optional code list
		// and an optional target property.
		objParam1.AddParam("Tipo", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Codigos", 1, /*bIsOptional*/ true);
		objParam1.AddParam("PropObjetivo", 1, /*bIsOptional*/ true);


		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocation", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationLatitude", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationLongitude", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationAltitude", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationAccuracy", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationBearing", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationSpeed", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationProvider", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetLastKnownLocationDateTime", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("QuitApp", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Data", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Mask", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// As with StartScanner, the parameter is added after the put, which still updates the
		// stored entry because the same object is shared.
		objParam1 = new XoneVBSTypeInfoHolder("StartPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);
		// The printer argument may be a name or a numeric position; getPrinterType tells the two
		// apart.
		objParam1.AddParam("printer", 255, /*bIsOptional*/ true);

		// EndPrint's Timeout is declared required, but endPrint falls back to its default wait
		// when the value is missing or not a number.
		objParam1 = new XoneVBSTypeInfoHolder("EndPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);
		// Added after the put to the same shared holder, so the stored EndPrint entry carries this
		// parameter.
		objParam1.AddParam("Timeout", 2, /*bIsOptional*/ false);

		objParam1 = new XoneVBSTypeInfoHolder("PrintLine", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Data", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("PrintCommand", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Data", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("LineFeed", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Lines", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("PrintBarcode", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Type", 1, false);
		objParam1.AddParam("Data", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("PrintImage", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("fileUrl", 1, false);
		objParam1.AddParam("width", 2, false);
		objParam1.AddParam("height", 2, false);
		objParam1.AddParam("align", 1, false);
		objParam1.AddParam("dither", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("PrintBIDI", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Size", 2, false);
		objParam1.AddParam("LV", 1, false);
		objParam1.AddParam("Data", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("PrintPDF", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Path", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetFeedMode", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("feedmode", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// UseLastPrinter is declared optional here, while useLastPrinter checks for an exact count
		// of one.
		objParam1 = new XoneVBSTypeInfoHolder("UseLastPrinter", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("sw", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		// ShowGroup declares the group id with in and out animations and their durations;
		// showGroup forwards the raw arguments to the edit view.
		objParam1 = new XoneVBSTypeInfoHolder("ShowGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("GroupId", 1, false);
		objParam1.AddParam("InAnimation", 1, false);
		objParam1.AddParam("InAnimationDuration", 2, false);
		objParam1.AddParam("OutAnimation", 1, false);
		objParam1.AddParam("OutAnimationDuration", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("HideGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("GroupId", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ToggleGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("GroupId", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("LockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("GroupId", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("UnlockGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("GroupId", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("EnsureVisible", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Name", 1, false);
		objParam1.AddParam("Type", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("OpenFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("file", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("OpenUrl", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("file", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("CanOpen", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("url", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// SendMail takes recipients, copies, subject, body and attachments; sendMail also accepts
		// these as properties of one script object.
		objParam1 = new XoneVBSTypeInfoHolder("SendMail", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("to", 1, false);
		objParam1.AddParam("cc", 1, false);
		objParam1.AddParam("subject", 1, false);
		objParam1.AddParam("text", 1, false);
		objParam1.AddParam("attachment", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// showSelector is optional; the call is forwarded to the reserved SMS service object,
		// which interprets the arguments.
		objParam1 = new XoneVBSTypeInfoHolder("SendSms", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("phone", 1, false);
		objParam1.AddParam("text", 1, false);
		objParam1.AddParam("showSelector", 6, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SendSmsRetryIfNetworkIsDown", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("phone", 1, false);
		objParam1.AddParam("text", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("MakePhoneCall", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("phone", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("CanMakePhoneCall", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The delay is in seconds and may be fractional; executeActionAfterDelay multiplies it by
		// 1000.
		objParam1 = new XoneVBSTypeInfoHolder("ExecuteActionAfterDelay", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("NodeName", 1, false);
		objParam1.AddParam("delay", 5, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("MoveToBackground", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ReturnToForeground", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetMaxWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("max", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("UpdateWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("message", 1, false);
		objParam1.AddParam("value", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Both dates are required; addCalendarItem rejects a missing start or end date.
		objParam1 = new XoneVBSTypeInfoHolder("AddCalendarItem", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Title", 1, false);
		objParam1.AddParam("Description", 1, false);
		objParam1.AddParam("Location", 1, false);
		objParam1.AddParam("DateStart", 4, false);
		objParam1.AddParam("DateEnd", 4, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsSuperuserAvailable", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("LaunchApp", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		objParam1.AddParam("extras", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("LaunchApplication", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		objParam1.AddParam("extras", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SaveDrawing", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("propname", 1, false);
		objParam1.AddParam("filename", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ClearDrawing", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("propname", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Type selects photo, video or attach in startCamera, with photo used when it is empty.
		objParam1 = new XoneVBSTypeInfoHolder("StartCamera", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PropName", 1, false);
		objParam1.AddParam("Type", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The optional background image is resolved against the application's directories before
		// the signature screen opens.
		objParam1 = new XoneVBSTypeInfoHolder("StartSignature", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("destinationproperty", 1, false);
		objParam1.AddParam("maxwidth", 2, false);
		objParam1.AddParam("maxheight", 2, false);
		objParam1.AddParam("backgroundimage", 2, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("CaptureImage", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PropName", 1, false);
		objParam1.AddParam("TargetObject", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ShareData", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("subject", 1, false);
		objParam1.AddParam("body", 1, false);
		objParam1.AddParam("image", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The single parameter is a comma-separated list of property or frame names, optionally
		// quoted.
		objParam1 = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("propertiesandframes", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("RefreshAll", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PropName", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("RefreshContentSelectedRow", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("ContentName", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("RefreshContentRow", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("ContentName", 1, false);
		objParam1.AddParam("Row", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// The script text is forwarded to the edit view together with the web view property name.
		objParam1 = new XoneVBSTypeInfoHolder("InjectJavascript", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("WebViewPropName", 1, false);
		objParam1.AddParam("ScriptText", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("DrawMapRoute", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MapPropName", 1, false);
		objParam1.AddParam("Latitude", 5, false);
		objParam1.AddParam("Longitude", 5, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsApplicationInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsAppInstalled", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("UninstallApplication", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("UninstallApp", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("appname", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ReturnToMainMenu", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetView", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("EditObject", 8, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetWindow", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("EditObject", 8, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("pickFile", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PropName", 1, false);
		objParam1.AddParam("Extension", 1, false);
		objParam1.AddParam("PictureOnly", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("RefreshValue", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("propertiesandframes", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetSelection", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("position", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("OpenEditView", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("EditObject", 8, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// All three wait-dialog options are optional and are passed to the edit view unchanged.
		objParam1 = new XoneVBSTypeInfoHolder("ShowWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Text", 1, true);
		objParam1.AddParam("AnimationStyle", 1, true);
		objParam1.AddParam("Color", 1, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetWaitDialogText", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Text", 1, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("HideWaitDialog", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("Relayout", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ShowConsoleReplica", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StartKioskMode", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopKioskMode", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("RestartApp", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsOnCall", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);



		// Option is the button number handed to a waiting message box as if the user had pressed
		// it.
		objParam1 = new XoneVBSTypeInfoHolder("SetMessageBoxResult", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Option", 2, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GarbageCollect", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("DumpMemory", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsInBackground", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("IsInForeground", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Secure is declared, but isDeviceLocked ignores its arguments.
		objParam1 = new XoneVBSTypeInfoHolder("IsDeviceLocked", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Secure", 6, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Both texts are optional; startForegroundService falls back to string resources for each.
		objParam1 = new XoneVBSTypeInfoHolder("StartForegroundService", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Title", 1, true);
		objParam1.AddParam("Text", 1, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopForegroundService", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		return lstNewData;
	}

    /**
     * Lookup and insertion both use the lowercased name, so "MsgBox" and "msgbox" share one
     * manager. A manager is only created and given pParam on the first request for a name.
     */
    @Override
    public Object GetPropertyManager(String pName, Object pParam[]) {
        if (propManagers.containsKey(pName.toLowerCase(Locale.US)))
            return propManagers.get(pName.toLowerCase(Locale.US));
        // The type info may be null for names missing from the table; it is passed to the new
        // manager as is.
        XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(pName, this, getScriptRuntime(), GetTypeInfo(pName));
        propManager.setParameters(pParam);
        propManagers.put(pName.toLowerCase(Locale.US), propManager);
        return propManager;
    }
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String pName) {
        // Unknown names return null rather than throwing, so callers must handle a missing
        // description.
        if (lstTypeInfoList.containsKey(pName.toLowerCase(Locale.US)))
        {
                return lstTypeInfoList.get(pName.toLowerCase(Locale.US));
        }
        return null;
    }

    /**
     * Dispatches a script call by lowercased name. Several cases fall through to share one method,
     * giving aliases such as msgbox/msgboxex and getview/getwindow. Any name without a case throws
     * XoneScriptException carrying the runtime's current code line.
     */
    @Override
    public Object Invoke(String pName, int pInvoke, Object pParameters[]) throws Exception {
        switch (pName.toLowerCase(Locale.US))
        {
        case "startlive":
            return startLive(pParameters);
        case "startwifi":
            return startWifi();
        case "recognizespeech":
            return recognizeSpeech(pParameters);
        case "showgroup":
            return showGroup(pParameters);
        case "stopgps":
            return stopGps();
        case "showtoast":
            return showToast(pParameters);
        case "playsound":
            return playSound(pParameters);
        case "printbarcode":
            return printBarcode(pParameters);
        case "stopreplica":
            return stopReplica();
        case "getlastknownlocationlatitude":
            return getLastKnownLocationLatitude();
        case "printbidi":
            return printBIDI(pParameters);
        case "printline":
            return printLine(pParameters);
        // Both spellings reach shareData; sharedData exists separately only as a deprecated entry
        // point.
        case "shareddata":
        case "sharedata":
            return shareData(pParameters);
        case "restartapp":
            return restartApp();
        case "isinbackground":
            return isInBackground();
        case "setwaitdialogtext":
            return setWaitDialogText(pParameters);
        case "checkgpsstatus":
            return checkGpsStatus();
        case "getlastknownlocationbearing":
            return getLastKnownLocationBearing();
        case "setplaysoundvolume":
        case "playsoundvolumen":
            return setPlaySoundVolume(pParameters);
        case "stopplaysound":
            return stopPlaySound();
        case "startaudiorecord":
            return startAudioRecord(pParameters);
        case "startgpsv1":
            return startGpsV1(pParameters);
        case "startgpsv2":
            return startGpsV2(pParameters);
        case "returntomainmenu":
            return returnToMainMenu();
        case "startprint":
            return startPrint(pParameters);
        case "sendsmsretryifnetworkisdown":
            return sendSmsRetryIfNetworkIsDown(pParameters);
        case "startcamera":
            return startCamera(pParameters);
        case "getlastknownlocationprovider":
            return getLastKnownLocationProvider();
        case "startsignature":
            return startSignature(pParameters);
        case "msgboxex":
        case "msgbox":
            return msgBox(pParameters);
        case "uninstallapp":
        case "uninstallapplication":
            return uninstallApp(pParameters);
        case "openurl":
            return openUrl(pParameters);
        case "isappinstalled":
        case "isapplicationinstalled":
            return isAppInstalled(pParameters);
        case "printpdf":
            return printPDF(pParameters);
        case "iswificonnected":
            return isWifiConnected();
        case "isdevicelocked":
            return isDeviceLocked(pParameters);
        case "startkioskmode":
            return startKioskMode();
        case "shownotification":
            return showNotification(pParameters);
        case "lockgroup":
            return lockGroup(pParameters);
        case "stopaudiorecord":
            return stopAudioRecord();
        case "unlockgroup":
            return unlockGroup(pParameters);
        case "playsoundandvibrate":
            return playSoundAndVibrate(pParameters);
        case "hidesoftwarekeyboard":
            return hideSoftwareKeyboard();
        case "pickfile":
            return pickFile(pParameters);
        case "executeactionafterdelay":
            return executeActionAfterDelay(pParameters);
        case "startreplica":
            return startReplica();
        case "drawmaproute":
            return drawMapRoute(pParameters);
        case "makephonecall":
            return makePhoneCall(pParameters);
        case "launchapp":
        case "launchapplication":
            return launchApp(pParameters);
        case "dismissnotification":
            return dismissNotification(pParameters);
        case "signdataobject":
            return signDataObject(pParameters);
        case "showsnackbar":
            return showSnackbar(pParameters);
        case "togglegroup":
            return toggleGroup(pParameters);
        case "getmaxsoundvolumen":
        case "getmaxsoundvolume":
            return getMaxSoundVolume();
        case "printcommand":
            return printCommand(pParameters);
        case "relayout":
            return relayout();
        case "getlastknownlocation":
            return getLastKnownLocation();
        case "openfile":
            return openFile(pParameters);
        case "openmenu":
            return openMenu(pParameters);
        case "stopplaysoundandvibrate":
            return stopPlaySoundAndVibrate();
        case "showwaitdialog":
            return showWaitDialog(pParameters);
        case "msgboxwithsound":
            return msgBoxWithSound(pParameters);
        case "refreshall":
            return refreshAll(pParameters);
        case "openeditview":
            return openEditView(pParameters);
        case "movetobackground":
            return moveToBackground();
        case "startforegroundservice":
            return startForegroundService(pParameters);
        case "getview":
        case "getwindow":
            return getWindow(pParameters);
        case "refreshvalue":
            return refreshValue(pParameters);
        case "iswifienabled":
            return isWifiEnabled();
        case "print":
            return print(pParameters);
        case "sleep":
            return sleep(pParameters);
        case "speak":
            return speak(pParameters);
        case "startscanner":
            return startScanner(pParameters);
        case "setnotificationled":
            return setNotificationLed(pParameters);
        case "getlastknownlocationspeed":
            return getLastKnownLocationSpeed();
        case "printimage":
            return printImage(pParameters);
        case "askuserforgpspermission":
            return askUserForGpsPermission();
        case "cleardrawing":
            return clearDrawing(pParameters);
        case "ensurevisible":
            return ensureVisible(pParameters);
        case "setlanguage":
            return setLanguage(pParameters);
        case "getcontrol":
            return getControl(pParameters);
        case "showsoftwarekeyboard":
            return showSoftwareKeyboard(pParameters);
        case "garbagecollect":
            return garbageCollect();
        case "refreshcontentselectedrow":
            return refreshContentSelectedRow(pParameters);
        case "issuperuseravailable":
            return isSuperuserAvailable();
        case "vibrate":
            return vibrate(pParameters);
        case "createshortcut":
            return createShortcut(pParameters);
        case "canopen":
            return canOpen(pParameters);
        case "isoncall":
            return isOnCall();
        case "getsoundvolume":
        case "getsoundvolumen":
            return getSoundVolume();
        case "quitapp":
            return quitApp();
        case "canmakephonecall":
            return canMakePhoneCall();
        case "setmessageboxresult":
            return setMessageBoxResult(pParameters);
        case "captureimage":
            return captureImage(pParameters);
        case "hidegroup":
            return hideGroup(pParameters);
        case "stopforegroundservice":
            return stopForegroundService(pParameters);
        case "returntoforeground":
            return returnToForeground();
        case "stopspeaking":
            return stopSpeaking(pParameters);
        case "savedrawing":
            return saveDrawing(pParameters);
        case "updatewaitdialog":
            return updateWaitDialog(pParameters);
        case "injectjavascript":
            return injectJavascript(pParameters);
        case "refresh":
            return refresh(pParameters);
        case "linefeed":
            return lineFeed(pParameters);
        case "sendmail":
            return sendMail(pParameters);
        case "isspeaking":
            return isSpeaking(pParameters);
        case "startgps":
            return startGps(pParameters);
        case "dumpmemory":
            return dumpMemory(pParameters);
        case "showconsolereplica":
            return showConsoleReplica();
        case "getlastknownlocationdatetime":
            return getLastKnownLocationDateTime();
        case "hidewaitdialog":
            return hideWaitDialog();
        case "addcalendaritem":
            return addCalendarItem(pParameters);
        case "stopkioskmode":
            return stopKioskMode();
        case "mergeimageslefttoright":
            return mergeImagesLeftToRight(pParameters);
        case "isinforeground":
            return isInForeground();
        case "stopgpsv1":
            return stopGpsV1();
        case "stopgpsv2":
            return stopGpsV2();
        case "uselastprinter":
            return useLastPrinter(pParameters);
        case "getlastknownlocationaltitude":
            return getLastKnownLocationAltitude();
        case "getlastknownlocationlongitude":
            return getLastKnownLocationLongitude();
        case "setmaxwaitdialog":
            return setMaxWaitDialog(pParameters);
        case "stopwifi":
            return stopWifi();
        case "setfeedmode":
            return setFeedMode(pParameters);
        case "refreshcontentrow":
            return refreshContentRow(pParameters);
        case "endprint":
            return endPrint(pParameters);
        case "getlastknownlocationaccuracy":
            return getLastKnownLocationAccuracy();
        case "deleteshortcut":
            return deleteShortcut(pParameters);
        case "sendsms":
            return sendSms(pParameters);
        case "setselection":
            return setSelection(pParameters);
        default:
            // The error reports the name as the script wrote it, not the lowercased form used for
            // matching.
            throw new XoneScriptException("Function/Method/Property '" + pName + "' not implemented.", -1, getScriptRuntime().getCurrentCodeLine());
        }
    }

    @ScriptAllowed
    public int showWaitDialog(Object ... pParameters)
    {
        // The last edit view is cast to XoneBaseActivity, so a different FragmentActivity type
        // there would raise a ClassCastException. A null view gives -1 without calling anything.
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        // The raw parameter array is forwarded, so the activity decides how to read the text,
        // animation style and color.
        edit.showWaitDialog(pParameters);
        return 0;
    }
    @ScriptAllowed
    public int setWaitDialogText(Object ... pParameters)
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        // The activity reads the new text from the forwarded parameters; the return value only
        // tells whether an edit view existed.
        edit.setWaitDialogText(pParameters);
        return 0;
    }

    @ScriptAllowed
    public int hideWaitDialog()
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        // Like the other wait-dialog calls, this returns -1 when no edit view exists and 0 once
        // the call has been forwarded.
        edit.hideWaitDialog();
        return 0;
    }
    @ScriptAllowed
    public int relayout()
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        // Relayout is forwarded to the last edit view without arguments.
        edit.relayout();
        return 0;
    }
    @ScriptAllowed
    public int showConsoleReplica()
    {
        // The replica console belongs to the main entry activity, so the call fails with -1 when
        // that activity is not available.
        mainEntry entry = xoneApp.get().getMainEntry();
        if (entry == null)
            return -1;
        entry.showReplicaConsole();
        return 0;
    }

    @ScriptAllowed
    public boolean startKioskMode()
    {
        mainEntry entry = xoneApp.get().getMainEntry();
        if (entry == null)
            return false;
        // Lock task mode appeared in API 21, so older devices return false without touching the
        // activity.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        // startLockTask pins the main entry's task; stopKioskMode reverses it through
        // stopLockTask.
        entry.startLockTask();
        return true;
    }

    @ScriptAllowed
    public boolean stopKioskMode()
    {
        mainEntry entry = xoneApp.get().getMainEntry();
        if (entry == null)
            return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
        entry.stopLockTask();
        return true;
    }
    /**
     * Restarts the application in two steps: it first asks the main entry to quit, then schedules
     * an alarm that relaunches mainEntry about three seconds later. Without a main entry nothing
     * is scheduled and false is returned.
     */
    @ScriptAllowed
    public boolean restartApp()
    {
        xoneApp app = getApp();

        // Kill and restart the application
        mainEntry entry = app.getMainEntry();
        if (entry == null)
            return false;
        // The quit happens before the alarm is set, so the relaunch depends only on the pending
        // intent and not on any activity staying alive.
        entry.quitApp(true);

        Intent mStartActivity = new Intent(app, mainEntry.class);
        mStartActivity.setAction(Intent.ACTION_MAIN);
        mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        int mPendingIntentId = 450224;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code, so
        // calling restartApp twice still leaves one relaunch scheduled.
        PendingIntent mPendingIntent = PendingIntent.getActivity(app, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = getAlarmManager();
        // The RTC alarm type uses wall-clock time and does not wake a sleeping device; the
        // relaunch fires at now + 3000 ms, or later if the device is asleep.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mPendingIntent);
        return true;
    }

    @ScriptAllowed
    public boolean isOnCall() {
        AudioManager manager = getAudioManager();
        // Only MODE_IN_CALL counts; other audio modes such as MODE_IN_COMMUNICATION give false.
        return (manager.getMode() == AudioManager.MODE_IN_CALL);
    }

    /**
     * Answers an open custom dialog from script. It finds the fragment tagged
     * "fragment_custom_dialog", dismisses it, and stores the button so that a thread waiting in
     * doInternalMessageBox returns that value. Without an edit view or that fragment, -1 is
     * returned and nothing is stored.
     */
    @ScriptAllowed
    public int setMessageBoxResult(Object ... pParameters)
    {
        Utils.CheckNullParameters("SetMessageBoxResult", pParameters);
        Utils.CheckIncorrectParamCount("SetMessageBoxResult", pParameters, 1);
        // A non-numeric option becomes button 0 because of the explicit default.
        int button = NumberUtils.SafeToInt(pParameters[0], 0);
        FragmentActivity edit = xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        final XoneDialogFragment dialogFragment = (XoneDialogFragment)edit.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (dialogFragment == null)
            return -1;
        // The dialog is dismissed before the result is stored; the waiting loop only reacts to
        // nResponseButton, so dismissing alone would not release it.
        dialogFragment.dismiss();
        setMessageBoxButtonClick(button);
        return 0;
    }

    /**
     * Shows a blocking message box and returns the pressed button. One argument must be a data
     * object or a string; three arguments go to the numeric-options overload; four add a data
     * object or a string as the last value. Any other type throws IllegalArgumentException.
     */
    @ScriptAllowed
    public int msgBox(Object ... wvbParameters) throws InterruptedException {
        Utils.CheckNullParameters("MessageBox", wvbParameters);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        // With one argument the value alone chooses the overload: a data object selects the object
        // form, and a string is passed as that overload's caption argument.
        if (wvbParameters.length == 1) {
            if (wvbParameters[0] == null)
                throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
            else if ((wvbParameters[0] instanceof IXoneObject)) {
                return doInternalMessageBox((IXoneObject) wvbParameters[0], "", "", "");
            } else if (wvbParameters[0] instanceof String) {
                return doInternalMessageBox(null, (String) wvbParameters[0], "", "");
            } else
                throw new IllegalArgumentException("MessageBox" + "(): Unknown parameter of type " + wvbParameters[0].getClass().getName());
        } else {
            // After this check the array has three or four entries, so indexes 0 to 2 can be read
            // without further checks.
            Utils.CheckIncorrectParamRange("MessageBox", wvbParameters, 3, 4);
            String title = StringUtils.SafeToString(wvbParameters[0]);
            String message = StringUtils.SafeToString(wvbParameters[1]);
            // The third value becomes the msgID passed to showMessageBox; non-numeric input goes
            // through NumberUtils.SafeToInt.
            int buttons = NumberUtils.SafeToInt(wvbParameters[2]);
            if (wvbParameters.length == 3) {
                // With three arguments the values map positionally to sType, sCaption and msgID of
                // the overload that uses the default button text.
                return doInternalMessageBox(title, message, buttons);
            } else {
                if (wvbParameters[3] == null)
                    throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
                else if ((wvbParameters[3] instanceof IXoneObject)) {
                    // In the four-argument object form the first two values move into the text and
                    // image positions of the object overload, with an empty caption.
                    return doInternalMessageBox((IXoneObject) wvbParameters[3], "", title, message);
                } else if (wvbParameters[3] instanceof String) {
                    return doInternalMessageBox(null, (String) wvbParameters[3], title, message);
                } else
                    throw new IllegalArgumentException("MessageBox" + "(): Unknown parameter of type " + wvbParameters[3].getClass().getName());
            }
        }
    }

    /**
     * Requires exactly six values and passes them in order to the six-parameter overload, whose
     * wait loop has no limit for a dialog that never gets created.
     */
    @ScriptAllowed
    public int msgBoxWithSound(Object ... pParameters) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", pParameters);
        Utils.CheckIncorrectParamCount(  "MessageBoxWithSound", pParameters, 6);
        return doInternalMessageBox(StringUtils.SafeToString(pParameters[0]),
                StringUtils.SafeToString(pParameters[1]),
                NumberUtils.SafeToInt(pParameters[2]),
                StringUtils.SafeToString(pParameters[3]), StringUtils.SafeToString(pParameters[4]),
                NumberUtils.SafeToInt(pParameters[5]));
    }

    /**
     * Plays a sound through the shared SoundManager. A script object supplies sound, vibrate,
     * repeatCount, continuePlaying, soundType and output, with "undefined" as the default for the
     * last two. A plain path must resolve to an existing regular file; an optional repeat count
     * and continue flag may follow. For example, playSound("beep.mp3", 2, "true") resolves
     * beep.mp3, sets two repeats and keeps playing.
     */
    @ScriptAllowed
    public boolean playSound(Object ... pParameters) throws IOException
    {
        Utils.CheckNullParameters("PlaySound", pParameters);
        Utils.CheckIncorrectParamRange("PlaySound", pParameters, 1, 3);
        SoundManagerSettings soundManagerSettings = new SoundManagerSettings();

        // The object form does not check the file itself; only the path form below validates
        // existence.
        if (pParameters[0] instanceof NativeObject) {
            NativeObject configs = (NativeObject)pParameters[0];
            soundManagerSettings.addSound(RhinoUtils.SafeGetString(configs, "sound", ""));
            soundManagerSettings.setVibration(RhinoUtils.SafeGetString(configs, "vibrate", ""));
            soundManagerSettings.setRepeatCount(RhinoUtils.SafeGetInt(configs, "repeatCount", 0));
            soundManagerSettings.setContinuePlaying(RhinoUtils.SafeGetBoolean(configs, "continuePlaying", false));
            soundManagerSettings.setSoundType(RhinoUtils.SafeGetString(configs, "soundType", "undefined"));
            soundManagerSettings.setOutput(RhinoUtils.SafeGetString(configs, "output", "undefined"));
        }
        else {
            String filePath = StringUtils.SafeToString(pParameters[0]);
            if (TextUtils.isEmpty(filePath))
                throw new IllegalArgumentException("PlaySound" + "(): Empty file parameter");
            // The path is looked up through all application directories, so relative names work as
            // well as absolute ones.
            File file = Utils.getFileFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), filePath);
            if (!file.exists())
                throw new IllegalArgumentException("PlaySound" + "(): File " + file.getAbsolutePath() + " does not exist");
            if (!file.isFile())
                throw new IllegalArgumentException("PlaySound" + "(): Path " + file.getAbsolutePath() + " is not a file");
            soundManagerSettings.addSound(file);
            // The repeat count and continue flag are only set when supplied, leaving
            // SoundManagerSettings' own defaults otherwise.
            if (pParameters.length > 1)
                soundManagerSettings.setRepeatCount(NumberUtils.SafeToInt(pParameters[1]));
            if (pParameters.length > 2)
                soundManagerSettings.setContinuePlaying(StringUtils.ParseBoolValue(StringUtils.SafeToString(pParameters[2]), false));
        }

        return doInternalPlaySoundAndVibrate(soundManagerSettings);
    }

    /**
     * Vibrates for 1000 ms when no pattern is given. Otherwise the pattern is a comma list of
     * durations in milliseconds, alternating wait and vibrate as Android expects; "0,200,100,200"
     * vibrates 200 ms, pauses 100 ms, and vibrates 200 ms again.
     */
    @ScriptAllowed
    public boolean vibrate(Object ...pParameters)
    {
        Utils.CheckIncorrectParamRange("Vibrate",  pParameters, 0, 1);
        String vibratePattern = null;
        if (pParameters != null && pParameters.length > 0)
            vibratePattern = StringUtils.SafeToString(pParameters[0]);

        Vibrator vibrator = getVibrator();
        if (TextUtils.isEmpty(vibratePattern))
            vibrator.vibrate(1000);
        else
        {
            String[] vibratePatternTokens = vibratePattern.split(",");
            long longVibratePattern[] = new long[vibratePatternTokens.length];
            for (int i = 0; i < vibratePatternTokens.length; i++)
            {
                // The parse default -1 marks a bad token, so any non-numeric entry such as "x",
                // and a literal -1, throws instead of reaching the vibrator.
                long patternElement = NumberUtils.SafeToLong(vibratePatternTokens[i], -1);
                if (patternElement == -1)
                    throw new IllegalArgumentException("Vibrate" + "():" + " Invalid vibration pattern");
                longVibratePattern[i] = patternElement;
            }
            // A repeat index of -1 plays the pattern once instead of looping.
            vibrator.vibrate(longVibratePattern, -1);
        }
        return true;
    }

    /**
     * Like playSound but always paired with vibration. A single argument is cast to a script
     * object and read by key. Otherwise the values are sound, vibration and repeat count, with an
     * optional continue flag; SafeToString and SafeToInt defaults turn missing values into "" and
     * 0.
     */
    @ScriptAllowed
    public boolean playSoundAndVibrate(Object ... pParameters) throws IOException {
        Utils.DebugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.playSoundAndVibrate()");
        Utils.CheckNullParameters("PlaySoundAndVibrate", pParameters);
        Utils.CheckIncorrectParamRange("PlaySoundAndVibrate", pParameters, 1, 4);

        SoundManagerSettings soundManagerSettings = new SoundManagerSettings();

        if (pParameters.length == 1) { // JSON object
            // A single non-object argument fails this cast, so positional calls need at least the
            // sound, vibration and repeat values.
            NativeObject configs = (NativeObject)pParameters[0];
            soundManagerSettings.addSound(RhinoUtils.SafeGetString(configs, "sound", ""));
            soundManagerSettings.setVibration(RhinoUtils.SafeGetString(configs, "vibrate", ""));
            soundManagerSettings.setRepeatCount(RhinoUtils.SafeGetInt(configs, "repeatCount", 0));
            soundManagerSettings.setContinuePlaying(RhinoUtils.SafeGetBoolean(configs, "continuePlaying", false));
            soundManagerSettings.setSoundType(RhinoUtils.SafeGetString(configs, "soundType", "undefined"));
            soundManagerSettings.setOutput(RhinoUtils.SafeGetString(configs, "output", "undefined"));
        } else {
            soundManagerSettings.addSound(StringUtils.SafeToString(pParameters[0], ""));
            soundManagerSettings.setVibration(StringUtils.SafeToString(pParameters[1], ""));
            soundManagerSettings.setRepeatCount(NumberUtils.SafeToInt(pParameters[2], 0));
            if (pParameters.length > 3)
                soundManagerSettings.setContinuePlaying(StringUtils.ParseBoolValue(StringUtils.SafeToString(pParameters[3]), false));
        }

        // The debug lines around this call frame the whole operation, so the logs show when
        // playback has been started.
        boolean result = doInternalPlaySoundAndVibrate(soundManagerSettings);
        Utils.DebugLog("XOneAndroidFramework", "Finished invoking XoneGlobalUI.playSoundAndVibrate()");
        return result;
    }

    @ScriptAllowed
    public boolean stopPlaySoundAndVibrate()
    {
        // Both stop methods dispose the same shared instance, which stops sound and vibration
        // alike.
        SoundManager.disposeGlobalUiInstance();
        return true;
    }

    @ScriptAllowed
    public boolean stopPlaySound()
    {
        SoundManager.disposeGlobalUiInstance();
        return true;
    }

    @ScriptAllowed
    @Deprecated
    public boolean playSoundVolumen(Object ... pParameters)
    {
        // Deprecated spelling kept for scripts; it shares the clamping behaviour of
        // setPlaySoundVolume.
        return setPlaySoundVolume(pParameters);
    }
    /**
     * Sets the media stream volume. The requested level is capped at the stream maximum; on a
     * device whose maximum is 15, a request of 20 becomes 15. FLAG_SHOW_UI makes the system volume
     * panel appear.
     */
    @ScriptAllowed
    public boolean setPlaySoundVolume(Object ... pParameters)
    {
        Utils.CheckNullParameters("SetPlaySoundVolume", pParameters);
        Utils.CheckIncorrectParamCount("SetPlaySoundVolume", pParameters, 1);
        int iVolume =  NumberUtils.SafeToInt(pParameters[0]);
        final AudioManager audioManager = getAudioManager();
        int iMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int iNewVolume = Math.min(iVolume, iMaxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iNewVolume, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    @ScriptAllowed
    @Deprecated
    public int getSoundVolumen()
    {
        // Deprecated spelling; returns the current media stream level through getSoundVolume.
        return getSoundVolume();
    }

    @ScriptAllowed
    public int getSoundVolume()
    {
        final AudioManager audioManager = getAudioManager();
        // The value is on the stream's own scale from 0 to getMaxSoundVolume, not a percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @ScriptAllowed
    @Deprecated
    public int getMaxSoundVolumen()
    {
        // Deprecated spelling of getMaxSoundVolume.
        return getMaxSoundVolume();
    }

    @ScriptAllowed
    public int getMaxSoundVolume()
    {
        final AudioManager audioManager = getAudioManager();
        // The maximum is device-dependent, which is why setPlaySoundVolume reads it before
        // clamping.
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Opens a collection menu through the main entry's handler. The collection name, mask and mode
     * go into a Bundle on a message with code 300. The collection is looked up first, so a missing
     * name throws before anything is sent.
     */
    @ScriptAllowed
    public int openMenu(Object... oParameters) throws Exception {

        Utils.CheckNullParameters("OpenMenu", oParameters);
        Utils.CheckIncorrectParamCount("OpenMenu", oParameters, 3);

        String sCollName = StringUtils.SafeToString (oParameters[0]);
        int nMask = NumberUtils.SafeToInt(oParameters[1]);
        int nMode = NumberUtils.SafeToInt(oParameters[2]);

        // The message is obtained from the main entry handler but only sent once the collection
        // lookup succeeds.
        Handler activityHandler = getApp().getMainEntryHandler();
        Message msg = activityHandler.obtainMessage();

        msg.what = 300;
        Bundle b = new Bundle();
        b.putString("collname", sCollName);
        b.putInt("mask", nMask);
        b.putInt("mode", nMode);

        msg.setData(b);

        IXoneCollection ixcoll;

        ixcoll = getAppData().GetCollection(sCollName);

        if (ixcoll == null)
            throw new IllegalArgumentException("OpenMenu(): Cannot find collection " + sCollName);

        // xoneApp.get() is the same singleton getApp() returns, so this is the handler the message
        // was obtained from.
        xoneApp.get().getMainEntryHandler().sendMessage(msg);

        return 0;

    }

    /**
     * Signs data through an optional signing class created by reflection; -1 is returned when the
     * class cannot be created. A PIN dialog is shown and polled every 100 ms until a button
     * arrives or bIsExecuting is cleared. Only button 1 continues, and then the typed text, a
     * template.xml path under the app, the data and the object type go to the signer's
     * SignDataObject method.
     */
    @ScriptAllowed
    public Object signDataObject(Object... oParameters){
        Utils.CheckNullParameters("SignDataObject", oParameters);
        Utils.CheckIncorrectParamCount("SignDataObject", oParameters, 2);

        String sData = StringUtils.SafeToString(oParameters[0]);
        int nObjectType = NumberUtils.SafeToInt(oParameters[1]);

        Object obj = WrapReflection.SafeNewInstance("com.pelvera.sign.signer");
        if(obj == null)
            return -1;

        try {
            // Raising the flag and resetting the button before showing the dialog prevents an
            // answer left over from an earlier dialog from ending this wait at once.
            bIsExecuting= true;
            nResponseButton = -1;
            getApp().showMessageBox(10,"PIN", "Escriba el PIN",
                    "##DEFAULT##",null, 1 ); //mostrar dialogo para PIN

            // Unlike doInternalMessageBox this method is not synchronized and has no limit for a
            // dialog that fails to appear.
            while ((nResponseButton < 0) && (bIsExecuting)) {
                Thread.sleep(100); // sleep 100 ms
            }
            bIsExecuting = false;
        }
        catch (Exception e){
            bIsExecuting = false;
            return -1;
        }

        // Any answer other than 1, including -1 when the wait ended because the flag was cleared,
        // cancels the signing.
        if((nResponseButton != 1)){
            return -1;
        }
        // sResponseText must have been set through setMessageBoxText by the dialog before button 1
        // arrives; the signer receives it as a String.
        return WrapReflection.invokePrivateMethod(obj,"SignDataObject", new Object[] { getApp().getMainEntry(), null,
        sResponseText.toString(), FileUtils.getFormatPathFile(getAppData().getAppPath(),"template.xml"),
                sData, nObjectType} );
    }

    //#region Implementación de métodos "Drawing"

    @ScriptAllowed
    public static boolean saveDrawing(Object... parameters) throws Exception {
        // Saves a drawing control found by its view tag. One argument saves under the control's
        // own default name; a second argument names the file and must not be empty. Any other
        // count is reported through CheckIncorrectParamCount with an expected count of one.
        Utils.CheckNullParameters("SaveDrawing", parameters);
        if (parameters.length != 1
                && parameters.length != 2)
            Utils.CheckIncorrectParamCount("SaveDrawing", parameters, 1);

        String sDrawingName = StringUtils.SafeToString(parameters[0]);
        String sFileName = null;

        if (parameters.length == 2){
            sFileName = StringUtils.SafeToString(parameters[1]);
            if  (TextUtils.isEmpty(sFileName))
                throw new NullPointerException("SaveDrawing(): sFileName == null");
        }

        // The control is looked up in the current activity rather than the last edit view; see
        // getGestureProperty.
        IDrawingControl oGesture = getGestureProperty("SaveDrawing", sDrawingName);
        return oGesture.saveDrawing(sFileName);
    }


    @ScriptAllowed
    public static boolean clearDrawing(Object... parameters) throws Exception {
        // Takes exactly one argument, the tag of the drawing view, and always returns true once
        // the control has been cleared.
        Utils.CheckNullParameters("ClearDrawing", parameters);
        Utils.CheckIncorrectParamCount("ClearDrawing", parameters, 1);

        IDrawingControl oGesture = getGestureProperty("ClearDrawing", StringUtils.SafeToString (parameters[0]));
        oGesture.clearDrawing();
        return true;
    }

    //#endregion

    @Override
    public IRuntimeScope getScope() {
        // The scope comes from the script runtime, which is the application data object cast to
        // IScriptRuntime.
        return getScriptRuntime().getCurrentScope();
    }

    /**
     * Opens a local or remote file in another app. An http or https URL ending in .gltf goes to
     * the scene viewer. Other http or https URLs are downloaded once into a cache folder, and the
     * local copy is then resolved and launched. The MIME type comes from the file extension.
     */
    @ScriptAllowed
    public int openFile(Object... oParameters) throws IOException, InterruptedException {
        Utils.CheckNullParameters("OpenFile", oParameters);
        Utils.CheckIncorrectParamCount("OpenFile", oParameters, 1);

        String sFile = StringUtils.SafeToString(oParameters[0]);
        if (TextUtils.isEmpty(sFile))
            throw new IllegalArgumentException("OpenFile(): Empty path argument");

        URL obFile = null;
        try {
            // Plain paths throw MalformedURLException here, which leaves obFile null and skips the
            // download branch.
            obFile = new URL (sFile);
        } catch (Exception oErr) {
            obFile = null;
        }

        // Se descarga localmente el archivo antes de abrirlo
        if ((obFile != null) && (obFile.getProtocol().startsWith("http"))) {

            // The .gltf check runs on the original string before any download, so these URLs are
            // never cached.
            if (sFile.toLowerCase(Locale.US).endsWith(".gltf")) {
                launchSceneViewerIntent(sFile);
                return 0;
            }

            File downloadFile = new File(getApp().getFilesPath(Utils.getWellFormedFilePath("cache/" + obFile.getFile())));

            // An existing cached copy is reused without downloading again, so a changed remote
            // file stays stale until the cache entry is removed.
            if (!downloadFile.exists())
                Utils.downloadFileSync(obFile.toString(), downloadFile.getAbsolutePath());

            sFile = downloadFile.getAbsolutePath();
        }

        xoneApp xApp = getApp();
        File fileToLaunch = Utils.getFileFromAllDirectories(xApp.getAppName(), xApp.getExecutionPath(), sFile);
        if (!fileToLaunch.exists()) {
            throw new FileNotFoundException("OpenFile(): File " + fileToLaunch.getAbsolutePath() + " not found");
        }

        mainEntry mnEntry = getApp().getMainEntry();

        if (mnEntry == null)
            throw new NullPointerException("OpenFile(): Cannot find activity");


        Intent intentView = new Intent(Intent.ACTION_VIEW);
        intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // An unknown extension yields a null MIME type, and the intent is then sent with the URI
        // alone so Android has to infer the type.
        String lastExt = Utils.getFileExtension(fileToLaunch.getAbsolutePath());

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastExt);
        Uri fileUri = Utils.getFileUri(xApp, fileToLaunch);
        if (TextUtils.isEmpty(mimeType)) {
            intentView.setData(fileUri);
        } else {
            intentView.setDataAndType(fileUri, mimeType);
        }

        try {
            mnEntry.startActivity(intentView);
        }
        catch (ActivityNotFoundException anf) {
            // The fallback applies only to APK files below API 24; everything else rethrows the
            // original ActivityNotFoundException.
            if (!TextUtils.equals(mimeType, "application/vnd.android.package-archive") || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                throw anf;
            } else if (!PermissionManager.isPermissionGrantedFullCheck(getApp(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                throw new SecurityException("OpenFile(): External storage permission is needed to install APKs on API levels < 24");
            } else {
                // En API < 24 se hace una copia local del APK
                // y se lanza el intent sobre esa copia
                File copyToProject = new File(Environment.getExternalStorageDirectory(), "temp.apk");
                Utils.copyFile(fileToLaunch, copyToProject);
                intentView.setDataAndType(Uri.fromFile(copyToProject), mimeType);
                mnEntry.startActivity(intentView);
            }
        }
        return 0;
    }

    /**
     * Reports whether some installed app can handle a value. An existing local file is tested as a
     * content URI, text with a scheme is tested as a URI, and anything else is treated as a MIME
     * type, so "application/pdf" asks whether any app views PDFs. Empty input returns false.
     */
    @ScriptAllowed
    public boolean canOpen(Object... parameters) throws IOException {
        Utils.CheckNullParameters("CanOpen", parameters);
        Utils.CheckIncorrectParamCount("CanOpen", parameters, 1);

        String arg = StringUtils.SafeToString(parameters[0]);
        if (TextUtils.isEmpty(arg)) //Si arg está vacío se cancela
            return false;

        arg = arg.trim();

        if (StringUtils.StartsWithIgnoreCase(arg, "https"))
            arg = StringUtils.ReplaceFirstIgnoreCase(arg, "https", "https");
        else if (StringUtils.StartsWithIgnoreCase(arg, "http"))
            arg = StringUtils.ReplaceFirstIgnoreCase(arg, "http", "http");

        Intent intentView = new Intent();
        intentView.setAction(Intent.ACTION_VIEW);
        File file = new File(arg);
        if(file.exists()){
            intentView.setData(Utils.getFileUri(getApp(), file));
        }else{
            Uri uri = Uri.parse(arg);
            if(!TextUtils.isEmpty(uri.getScheme()))
                intentView.setData(uri);
            else
                intentView.setType(arg);
        }
        // resolveActivity only reports whether a handler exists; nothing is launched.
        return intentView.resolveActivity(getPackageManager()) != null;
    }

    /**
     * Opens a URL with ACTION_VIEW through the main entry. Empty input returns -1; .gltf links go
     * to the scene viewer; a URL that no installed app can handle throws with a hint to install
     * one.
     */
    @ScriptAllowed
    public int openUrl(Object... oParameters) {

        Utils.CheckNullParameters("OpenUrl", oParameters);
        Utils.CheckIncorrectParamRange("OpenUrl", oParameters, 1, 2);

        String sUrl = StringUtils.SafeToString(oParameters[0]);
        if (TextUtils.isEmpty(sUrl)) //Si arg está vacío se cancela
            return -1;

        sUrl = sUrl.trim();

        // Same scheme normalization as canOpen, so a URL that canOpen accepts is resolved the same
        // way here.
        if (StringUtils.StartsWithIgnoreCase(sUrl, "https"))
            sUrl = StringUtils.ReplaceFirstIgnoreCase(sUrl, "https", "https");
        else if (StringUtils.StartsWithIgnoreCase(sUrl, "http"))
            sUrl = StringUtils.ReplaceFirstIgnoreCase(sUrl, "http", "http");

        if (sUrl.toLowerCase(Locale.US).endsWith(".gltf")) {
            launchSceneViewerIntent(sUrl);
            return 0;
        }

        Uri uri = Uri.parse(sUrl);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        // The handler check comes before the activity lookup, so a missing handler is reported
        // even when the main entry exists.
        if (intent.resolveActivity(getPackageManager()) == null) {
            throw new IllegalArgumentException("OpenUrl(): No application or component found to handle url "
                    + sUrl + "\nVerify that a compatible app is installed on this device.");
        }

        mainEntry mnEntry = getApp().getMainEntry();

        if (mnEntry == null)
            throw new NullPointerException("OpenUrl(): Cannot find activity");

        mnEntry.startActivity(intent);

        return 0;
    }

    @ScriptAllowed
    @Deprecated
    public int sharedData(Object... oParameters) throws IOException {
        // Deprecated spelling; both names lead to shareData.
        return shareData(oParameters);
    }

    @ScriptAllowed
    public int shareData(Object... oParameters) throws IOException {
        Utils.CheckNullParameters("ShareData", oParameters);
        Utils.CheckIncorrectParamCount("ShareData", oParameters, 3);

        String sAsunto = StringUtils.SafeToString(oParameters[0]);
        String sMensaje = StringUtils.SafeToString(oParameters[1]);
        String sAdjuntar = StringUtils.SafeToString(oParameters[2]);

        Intent shareIntent=new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, sAsunto);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sMensaje);

        // Whitespace-only attachment names count as empty, so "  " shares text only.
        if (TextUtils.isEmpty(sAdjuntar) || (sAdjuntar.trim().length() <= 0)) {
            shareIntent.setType("text/plain");
        } else {

            shareIntent.setType("image/*");

            File obFile = Utils.getFile(
                    getApp().getAppName(),
                    getApp().getExecutionPath(),
                    sAdjuntar,
                    false,
                    1);

            if (obFile.exists())
                shareIntent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(getApp(), obFile));
        }

        String selectorTitle = getApp().getString(R.string.sharedchooser);

        Activity currentActivity = getApp().getCurrentActivity();

        if (currentActivity == null)
            currentActivity = getApp().getLastEditView();

        if (currentActivity == null)
            currentActivity = getApp().getMainEntry();

        if (currentActivity == null) {
            throw new NullPointerException("ShareData(): Cannot find activity");
        }

        currentActivity.startActivity(Intent.createChooser(shareIntent, selectorTitle));

        return 0;
    }

    /**
     * Shows a toast from a string, a data object or a collection. A data object is rendered as an
     * edit frame page; a collection first creates a new object and renders that. Any other value
     * is shown as text.
     */
    @ScriptAllowed
    // showToast permite lanzar también toast de una edición
    public Object showToast(Object... oParameters) throws Exception
    {
        Utils.CheckNullParameters("ShowToast", oParameters);
        Utils.CheckIncorrectParamCount("ShowToast", oParameters, 1);

        // The last edit view is preferred as context, with the application used when no edit view
        // is open.
        ContextWrapper ctx = getApp().getLastEditView();
        if (ctx == null)
            ctx = getApp();

        Object oParam0 = oParameters[0];
        if (oParam0 instanceof IXoneObject)
            Utils.showToast(ctx, getNewEditFramePage((IXoneObject)oParam0));
        else if (oParam0 instanceof IXoneCollection) {
            // CreateObject makes a fresh object only for display; it is not added to the
            // collection here.
            Utils.showToast(ctx, getNewEditFramePage(((IXoneCollection)oParam0).CreateObject()));
        } else {
            String sText = StringUtils.SafeToString(oParam0);
            Utils.showToast(ctx, sText);
        }

        return null;
    }

    /**
     * Shows a snackbar on the last edit view. A string becomes the text with white lettering; a
     * script object sets text, colors, an action button with a script callback, a duration and a
     * size. It returns false when the edit view is gone, otherwise true after queuing the show on
     * the UI thread.
     */
    @ScriptAllowed
    public boolean showSnackbar(Object... oParameters) {

        Utils.CheckNullParameters("ShowSnackbar", oParameters);
        Utils.CheckIncorrectParamCount("ShowSnackbar", oParameters, 1);

        String sText = "";
        NativeObject onParameters = null;

        if (oParameters[0] instanceof CharSequence)
            sText = oParameters[0].toString();
        else if (oParameters[0] instanceof NativeObject)
            onParameters = (NativeObject)oParameters[0];
        else
            throw new IllegalArgumentException("ShowSnackbar(): Unknown parameter type " + oParameters[0].getClass().getName());

        // The last edit view is cast to EditViewHyper because findCoordinatorLayout and the
        // screen-size getters are defined there.
        final EditViewHyper lastActivity = (EditViewHyper)getApp().getLastEditView();
        if (!Utils.isActivityAlive(lastActivity))
        {
            Utils.DebugLog("XOneAndroidFramework", "ShowSnackbar(): No valid activity instance found, cancelling snackbar");
            return false;
        }
        View view = lastActivity.findCoordinatorLayout();
        if (view == null)
            //Sin CoordinatorLayout se usa la vista de contenido
            view = lastActivity.findViewById(android.R.id.content);

        // For the object form the snackbar starts with empty text; setText below replaces it, and
        // an empty text option throws.
        final Snackbar snackbar = Snackbar.make(view, sText, Snackbar.LENGTH_LONG);
        final View snackbarView = snackbar.getView();

        if (onParameters != null)
        {
            final String sTextParam = RhinoUtils.SafeGetString(onParameters, "text");

            if (TextUtils.isEmpty(sTextParam))
                throw new IllegalArgumentException("ShowSnackbar(): Empty text parameter");

            snackbar.setText(sTextParam);

            //Cambiar el color de fondo
            final String color = RhinoUtils.SafeGetString(onParameters, "color");
            // Colors go through Color.parseColor, so values such as "#FF0000" or "red" work and
            // unknown names throw IllegalArgumentException.
            if (!TextUtils.isEmpty(color))
                snackbarView.setBackgroundColor(Color.parseColor(color));

            //Cambiar el color del texto
            final String sTextColor = RhinoUtils.SafeGetString(onParameters, "textColor", "#FFFFFF");
            // The "#FFFFFF" default means the text color is always applied, white unless the
            // script overrides it.
            if (!TextUtils.isEmpty(sTextColor))
                ((TextView)snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor(sTextColor));

            //Cambiar el color del botón de acción
            final String sActionTextColor = RhinoUtils.SafeGetString(onParameters, "actionTextColor");
            if (!TextUtils.isEmpty(sActionTextColor))
                snackbar.setActionTextColor(Color.parseColor(sActionTextColor));

            //Listener del botón de acción
            final String actionText = (String)onParameters.get("actionText");
            final Function function = (Function)onParameters.get("actionMethod");
            // The action button is added only when both a label and a function are present; one
            // without the other is ignored.
            if (!TextUtils.isEmpty(actionText) && function != null)
                snackbar.setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The script callback runs on a new thread rather than the click thread,
                        // and its errors go to the activity's handleError.
                        Thread xoneThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    XOneJavascript.run(function);
                                } catch (Exception e) {
                                    lastActivity.handleError(e);
                                }
                            }
                        });
                        xoneThread.start();
                    }
                });

            //Cambiar la duración
            String duration = (String)onParameters.get("duration");
            // A missing duration defaults to "long"; only "long", "short" and "indefinite" are
            // accepted and anything else throws before the snackbar is shown.
            if (TextUtils.isEmpty(duration))
                duration = "long";
            switch (duration) {
                case "long":
                    snackbar.setDuration(Snackbar.LENGTH_LONG);
                    break;
                case "short":
                    snackbar.setDuration(Snackbar.LENGTH_SHORT);
                    break;
                case "indefinite":
                    snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                    break;
                default:
                    throw new IllegalArgumentException("ShowSnackbar(): Invalid snackbar duration " + duration);
            }

            //Cambiar las dimensiones
            final String sWidth = RhinoUtils.SafeGetString(onParameters, "width", null);
            final String sHeight = RhinoUtils.SafeGetString(onParameters, "height", null);

            if (!TextUtils.isEmpty(sWidth) || !TextUtils.isEmpty(sHeight)) {
                xoneApp xApp = xoneApp.get();
                ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
                if (!TextUtils.isEmpty(sWidth)) {
                    // "100%" means match parent; any other string is converted with
                    // getDimensionFromString against the app's base size and the activity's
                    // maximum screen size.
                    if (sWidth.compareTo("100%") == 0)
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    else
                        layoutParams.width = Utils.getDimensionFromString(xApp, sWidth, xApp.getBaseWidth(), lastActivity.getMaxScreenWidth(), lastActivity.getMaxScreenWidth());
                }
                if (!TextUtils.isEmpty(sHeight)) {
                    if (sHeight.compareTo("100%") == 0)
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    else
                        layoutParams.height = Utils.getDimensionFromString(xApp, sHeight, xApp.getBaseHeight(), lastActivity.getMaxScreenHeight(), lastActivity.getMaxScreenHeight());
                }
                snackbarView.setLayoutParams(layoutParams);
            }
        }
        else
        {
            ((TextView)snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
        }

        // Setup may run off the UI thread, but show() is posted to the UI thread of the same
        // activity.
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run()
                {
                snackbar.show();
            }
        }, lastActivity);

        return true;
    }


    @ScriptAllowed
    public void showDatePicker(Object... oParameters) {
        // Shows a date picker on the last edit view. The result goes to the named target property,
        // the onDateSet callback, or both, and at least one must be given. The initial date
        // defaults to today.
        Utils.CheckNullParameters("ShowDatePicker", oParameters);
        Utils.CheckIncorrectParamCount("ShowDatePicker", oParameters, 1);

        NativeObject onParameters = (NativeObject)oParameters[0];

        String targetProperty = RhinoUtils.SafeGetString(onParameters, "targetProperty");
        Function onDateSetFunction = RhinoUtils.SafeGetFunction(onParameters, "onDateSet");

        if (TextUtils.isEmpty(targetProperty) && onDateSetFunction == null)
            throw new IllegalArgumentException("ShowDatePicker(): A target property or a callback function must be set");

        String sTitle = RhinoUtils.SafeGetString(onParameters, "title", "");

        XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (xoneBaseActivity == null)
            throw new NullPointerException("ShowDatePicker(): Cannot find activity");

        GlobalUiShowDatePickerOnDateSetListener onDateSetlistener = new GlobalUiShowDatePickerOnDateSetListener(xoneBaseActivity, onDateSetFunction, targetProperty);

        Calendar calendar = Calendar.getInstance();
        int year =  RhinoUtils.SafeGetInt(onParameters, "initialYear", calendar.get(Calendar.YEAR));
        // Scripts give months from 1 to 12 while Calendar counts from 0; initialMonth 3 becomes 2,
        // March. The default adds 1 to today's month first, so the subtraction restores it.
        int month = RhinoUtils.SafeGetInt(onParameters, "initialMonth", calendar.get(Calendar.MONTH) + 1) - 1;
        int day = RhinoUtils.SafeGetInt(onParameters, "initialDay", calendar.get(Calendar.DAY_OF_MONTH));
        String sTheme = RhinoUtils.SafeGetString(onParameters, "theme", "");

        // The dialog is built in a runnable on the UI thread, so this method may be called from a
        // script thread.
        xoneBaseActivity.runOnUiThread(new GlobalUiShowDatePickerDialogRunnable(xoneBaseActivity, onDateSetlistener, sTheme, year, month, day, sTitle));
    }

    @ScriptAllowed
    public void showTimePicker(Object... oParameters) {
        // The time-picker counterpart of showDatePicker: it needs a target property or an
        // onTimeSet callback and defaults to the current hour and minute.
        Utils.CheckNullParameters("ShowTimePicker", oParameters);
        Utils.CheckIncorrectParamCount("ShowTimePicker", oParameters, 1);

        NativeObject onParameters = (NativeObject)oParameters[0];

        String targetProperty = RhinoUtils.SafeGetString(onParameters, "targetProperty");
        Function onTimeSetFunction = RhinoUtils.SafeGetFunction(onParameters, "onTimeSet");

        if (TextUtils.isEmpty(targetProperty) && onTimeSetFunction == null)
            throw new IllegalArgumentException("ShowTimePicker(): A target property or a callback function must be set");

        String sTitle = RhinoUtils.SafeGetString(onParameters, "title", "");

        XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (xoneBaseActivity == null)
            throw new NullPointerException("ShowTimePicker(): Cannot find activity");

        GlobalUiShowTimePickerOnTimeSetListener onTimeSetlistener = new GlobalUiShowTimePickerOnTimeSetListener(xoneBaseActivity, onTimeSetFunction, targetProperty);

        Calendar calendar = Calendar.getInstance();
        int iHour =  RhinoUtils.SafeGetInt(onParameters, "initialHour", calendar.get(Calendar.HOUR_OF_DAY));
        int iMinutes = RhinoUtils.SafeGetInt(onParameters, "initialMinute", calendar.get(Calendar.MINUTE));
        // The key read here is "is24HoursMode", and it defaults to 24-hour display.
        boolean is24HourMode = RhinoUtils.SafeGetBoolean(onParameters, "is24HoursMode", true);
        String sTheme = RhinoUtils.SafeGetString(onParameters, "theme", "");

        xoneBaseActivity.runOnUiThread(new GlobalUiShowTimePickerDialogRunnable(xoneBaseActivity, onTimeSetlistener, sTheme, iHour, iMinutes, is24HourMode, sTitle));
    }

    @ScriptAllowed
    public int setNotificationLed(Object... oParameters) {

        Utils.CheckNullParameters("SetNotificationLed", oParameters);
        Utils.CheckIncorrectParamRange("SetNotificationLed", oParameters, 2, 3);

        // Color.parseColor throws IllegalArgumentException for unknown colour strings. All given
        // values are checked before any setter runs, so a rejected call leaves the manager
        // unchanged.
        int nLedColor = Color.parseColor(StringUtils.SafeToString(oParameters[0]));
        int nLedOnMilliseconds = NumberUtils.SafeToInt(oParameters[1]);
        // Without an off-duration, 1000 ms is used, as in the notification manager's default.
        int nLedOffMilliseconds = oParameters.length > 2 ? NumberUtils.SafeToInt(oParameters[2]) : 1000;

        if (nLedOnMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed(): nLedOnMilliseconds <= 0");

        if (nLedOffMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed(): nLedOffMilliseconds <= 0");

        // The three values are stored on the shared notification manager; nothing is shown by this
        // call.
        XOneNotificationManager notificationManager = XOneNotificationManager.getInstance();
        notificationManager.setLedColor(nLedColor);
        notificationManager.setLedOnMilliseconds(nLedOnMilliseconds);
        notificationManager.setLedOffMilliseconds(nLedOffMilliseconds);

        return 0;
    }

    /**
     * Shows a notification through the shared manager. One script object can set icons, id, title,
     * text or HTML text, ticker text, a data object with a node to run, a sound file, a vibration
     * pattern, parameters and buttons. Positional calls give id, title and text, then either a
     * ticker text, a data object with a node name, or a ticker text followed by both.
     */
    @ScriptAllowed
    public int showNotification(Object... args) throws IOException {
        Utils.CheckNullParameters("ShowNotification", args);
        Utils.CheckIncorrectParamRange("ShowNotification", args, 1, 6);

        XOneNotificationManager om = XOneNotificationManager.getInstance();

        if (args.length == 1) {
            NativeObject no = (NativeObject) args[0];

            String icon = RhinoUtils.SafeGetString(no, "icon", "");
            String largeIcon = RhinoUtils.SafeGetString(no, "largeIcon", "");
            int id = RhinoUtils.SafeGetInt(no, "id", 0);
            String title = RhinoUtils.SafeGetString(no, "title", "");
            CharSequence text;

            CharSequence htmlText = RhinoUtils.SafeGetString(no, "textHtml", "");

            // HTML text wins over plain text when both are set; the same rule is applied to the
            // ticker text below.
            if (!TextUtils.isEmpty(htmlText))
                text = Html.fromHtml(htmlText.toString());
            else
                text = RhinoUtils.SafeGetString(no, "text", "");

             CharSequence tickerText;

            htmlText = RhinoUtils.SafeGetString(no, "tickerTextHtml", "");

            if (!TextUtils.isEmpty(htmlText))
                tickerText = Html.fromHtml(htmlText.toString());
            else
                tickerText = RhinoUtils.SafeGetString(no, "tickerText", "");

            IXoneObject dataObject = RhinoUtils.SafeGetDataObject(no, "dataObject");
            String nodeName = RhinoUtils.SafeGetString(no, "nodeName", "");
            // The sound is resolved to a File against the application's directories; null means no
            // custom sound.
            File sound = RhinoUtils.SafeGetFile((IXoneAndroidApp) xoneApp.get(), no, "sound", null);
            String pattern = RhinoUtils.SafeGetString(no, "vibratePattern", "");

            String parameters = RhinoUtils.SafeGetString(no, "parameters");
            XOneNotificationButton[] buttons = null;

            NativeArray buttonArray = RhinoUtils.SafeGetNativeArray(no, "buttons", null);

            if (buttonArray != null) {
                int size = buttonArray.size();
                buttons = new XOneNotificationButton[size];

                for (int i = 0; i < size; ++i) {
                    NativeObject buttonObj = (NativeObject) buttonArray.get(i);

                    // Each button needs an explicit id; the -1 default marks a missing one and
                    // throws.
                    int buttonId = RhinoUtils.SafeGetInt(buttonObj, "id", -1);

                    if (buttonId == -1)
                        throw new IllegalArgumentException("ShowNotification(): Empty button id");

                    String buttonTitle = RhinoUtils.SafeGetString(buttonObj, "title");
                    boolean directReply = RhinoUtils.SafeGetBoolean(buttonObj, "directReply", false);
                    String directReplyLabel = RhinoUtils.SafeGetString(buttonObj, "directReplyLabel", null);

                    IXoneObject buttonObject = RhinoUtils.SafeGetDataObject(buttonObj, "dataObject");
                    String buttonNodeName = RhinoUtils.SafeGetString(buttonObj, "nodeName", "");

                    String buttonParameters = RhinoUtils.SafeGetString(buttonObj, "parameters");

                    XOneNotificationButton button = new XOneNotificationButton(buttonId, buttonTitle, buttonObject, buttonNodeName, directReply, directReplyLabel, buttonParameters);
                    buttons[i] = button;
                }
            }

            // The sound file is validated after the buttons are built, so a button error is
            // reported before a missing sound.
            if (sound != null && (!sound.exists() || !sound.isFile()))
                throw new FileNotFoundException("ShowNotification(): File " + sound.getAbsolutePath() + " does not exist");

            om.doShowNotification(xoneApp.getContext(), icon, largeIcon, title, text, tickerText, dataObject, nodeName, id, sound, pattern, parameters, buttons);
        }
        else {
            int id = NumberUtils.SafeToInt(args[0]);

            String title = StringUtils.SafeToString(args[1]);
            String text = StringUtils.SafeToString(args[2]);

            // With three or four values no data object is passed; the fourth value, when present,
            // is the ticker text.
            if (args.length == 3 || args.length == 4) {
                String tickerText = null;

                if (args.length == 4)
                    tickerText = StringUtils.SafeToString(args[3]);

                om.doShowNotification(xoneApp.getContext(), "", "", title, text, tickerText, null, null, id, null, null, null, null);
            }
            else if (args.length == 5 || args.length == 6) {
                XoneDataObject dataObject;
                String nodeName;
                String tickerText = null;

                // With five values the data object is at index 3; with six the ticker text takes
                // index 3 and the object moves to 4. Both forms cast it to XoneDataObject.
                if (args.length == 5) {
                    dataObject = (XoneDataObject) args[3];
                    nodeName = StringUtils.SafeToString(args[4]);
                }
                else {
                    tickerText = StringUtils.SafeToString(args[3]);
                    dataObject = (XoneDataObject) args[4];
                    nodeName = StringUtils.SafeToString(args[5]);
                }

                om.doShowNotification(xoneApp.getContext(), "", "", title, text, tickerText, dataObject, nodeName, id, null, null, null, null);
            }
        }

        return 0;
    }

	@ScriptAllowed
	public int recognizeSpeech(Object... args) throws InterruptedException
    {
        // Starts speech recognition on the last edit view. With a data object, the recognized text
        // is written to the named property. With a script object, onRecognize and onError are
        // required and the other recognizer events are optional callbacks, along with a language
        // and a silence timeout.
        Utils.CheckNullParameters("RecognizeSpeech", args);
        Utils.CheckIncorrectParamRange("RecognizeSpeech", args, 1, 2);

        if (args[0] instanceof IXoneObject) {
            // The argument is tested as IXoneObject but cast to the concrete XoneDataObject that
            // the listener constructor takes.
            XoneDataObject dataObject = (XoneDataObject) args[0];
			String propName = StringUtils.SafeToString(args[1], null);

            if (TextUtils.isEmpty(propName))
                throw new IllegalArgumentException("RecognizeSpeech(): Empty target property parameter");

            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();

            if (act == null)
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");

            // The final 0L is the silence timeout, so the data-object form uses no timeout.
            XOneSpeechRecognitionListener listener = new XOneSpeechRecognitionListener(act, dataObject, propName, 0L);
            XOneSpeechRecognitionManager.recognize(listener);
		}
        else if (args[0] instanceof NativeObject) {
            NativeObject no = (NativeObject) args[0];

            String lang = RhinoUtils.SafeGetString(no, "language", "");
            long timeout = RhinoUtils.SafeGetLong(no, "timeoutAfterSilence", 0L);
            final Function onRecognize = RhinoUtils.SafeGetFunction(no, "onRecognize", null);
            final Function onError = RhinoUtils.SafeGetFunction(no, "onError", null);
            final Function onReady = RhinoUtils.SafeGetFunction(no, "onReadyForSpeech", null);
            final Function onBeginning = RhinoUtils.SafeGetFunction(no, "onBeginningOfSpeech", null);
            final Function onRms = RhinoUtils.SafeGetFunction(no, "onRmsChanged", null);
            final Function onReceived = RhinoUtils.SafeGetFunction(no, "onBufferReceived", null);
            final Function onEnd = RhinoUtils.SafeGetFunction(no, "onEndOfSpeech", null);
            final Function onResults = RhinoUtils.SafeGetFunction(no, "onPartialResults", null);
            final Function onEvt = RhinoUtils.SafeGetFunction(no, "onEvent", null);

            if (onRecognize == null)
                throw new NullPointerException("RecognizeSpeech(): Empty onRecognize callback");
            if (onError == null)
                throw new NullPointerException("RecognizeSpeech(): Empty onError callback");

            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();

            if (act == null)
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");

            // Callbacks run against the script's global "self" object, which may be null when the
            // global scope has none.
            XOneSpeechRecognitionListener listener = new XOneSpeechRecognitionListener(act, getSelfObject(), lang, timeout,
                    onRecognize, onError, onReady, onBeginning, onRms, onReceived, onEnd, onResults, onEvt);
            XOneSpeechRecognitionManager.recognize(listener);
        }
        else if (args[0] == null)
            throw new IllegalArgumentException("RecognizeSpeech(): Empty first parameter");
        else
			throw new IllegalArgumentException("RecognizeSpeech(): Unknown parameter of type " + args[0].getClass().getSimpleName());

		return 0;
	}

	@ScriptAllowed
	public void stopRecognizeSpeech(Object... args)
	{
		// Stopping is posted to the UI thread; failures are only printed, so the caller never sees
		// an error.
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					RecognizeRunnable.stopListening();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

    /**
     * Collects ISO 639-2 three-letter codes for the locales the speech engine supports. The set
     * removes duplicates, so en_US and en_GB both add "eng" once; the array order is not defined.
     */
    @ScriptAllowed
    public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
        Set<String> languages = new HashSet<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale == null)
                continue;

            if (!TextToSpeechManager.isLocaleAvailable(locale))
                continue;

            String lang = locale.getISO3Language();

            if (!TextUtils.isEmpty(lang))
                languages.add(lang);
        }

        return new NativeArray(languages.toArray(new String[0]));
    }

    @ScriptAllowed
	public int speak(Object... args) {

        // Speaks text. The object form accepts language, text, pitch, speechRate and an
        // onCompleted callback; the positional form takes language then text. Empty text returns 0
        // without speaking, and a missing language falls back to the default locale's three-letter
        // code.
        Utils.CheckNullParameters("Speak", args);
        Utils.CheckIncorrectParamRange("Speak", args, 1, 2);

        String language;
        String text;
        Float pitch = null;
        Float speechRate = null;
        Function function = null;

        if (args[0] instanceof NativeObject) {
            NativeObject obj = (NativeObject) args[0];

            language = RhinoUtils.SafeGetString(obj, "language", null);
            text = RhinoUtils.SafeGetString(obj, "text", null);
            pitch = RhinoUtils.SafeGetFloat(obj, "pitch", null);
            speechRate = RhinoUtils.SafeGetFloat(obj, "speechRate", null);

            function = RhinoUtils.SafeGetFunction(obj, "onCompleted", null);
        }
        else {
            language = StringUtils.SafeToString(args[0], null);
            text = StringUtils.SafeToString(args[1], null);
        }

        if (TextUtils.isEmpty(text))
            return 0;

        if (TextUtils.isEmpty(language))
            language = Locale.getDefault().getISO3Language();

        if (TextUtils.isEmpty(language))
            throw new IllegalArgumentException("Speak(): Cannot obtain default language from locale. Please specify one");

        // Pitch and rate are given as percentages: pitch 150 becomes 1.5f and speechRate 80
        // becomes 0.8f. A missing value stays null and is passed as null.
        TextToSpeechManager.speak(language, text, pitch != null ? Float.valueOf(pitch / 100.0F) : pitch, speechRate != null ? Float.valueOf(speechRate / 100.0F) : speechRate,
                function != null ? new OnSpeakCompletedListener(function, getSelfObject()) : null);

		return 0;
	}

	@ScriptAllowed
	public boolean isSpeaking(Object... args)
	{
		Utils.CheckNullParameters("IsSpeaking", args);
		Utils.CheckIncorrectParamCount("IsSpeaking", args, 1);

		// Speech state is tracked per language, so the argument must match the language used when
		// speaking.
		String language = StringUtils.SafeToString(args[0]);

		return TextToSpeechManager.isSpeaking(language);
	}

	@ScriptAllowed
	public boolean stopSpeaking(Object... args)
	{
		Utils.CheckNullParameters("StopSpeaking", args);
		Utils.CheckIncorrectParamCount("StopSpeaking", args, 1);

		// Stops speech in the given language and returns the manager's result.
		String language = StringUtils.SafeToString(args[0]);

		return TextToSpeechManager.stopSpeaking(language);
	}

	@ScriptAllowed
	public int dismissNotification(Object... args)
	{
		Utils.CheckNullParameters("DismissNotification", args);
		Utils.CheckIncorrectParamCount("DismissNotification", args, 1);

		// The id must match the one used in showNotification for the same notification to be
		// removed.
		int id = NumberUtils.SafeToInt(args[0]);

		XOneNotificationManager.getInstance().dismissNotification(id);

		return 0;
	}

    @ScriptAllowed
    public static int sendMail(Object... args) throws IOException {
        Utils.CheckNullParameters("SendMail", args);
        Utils.CheckIncorrectParamRange("SendMail", args, 1, 5);

        String recipients;
        String ccs;
        String mailSubject;
        String mailText;
        String attachments;

        // The object form reads "attachments" (plural); positional calls put attachments in the
        // fifth slot.
        if (args[0] instanceof NativeObject) {
            NativeObject params = (NativeObject) args[0];

            recipients = RhinoUtils.SafeGetString(params, "to", "");
            ccs = RhinoUtils.SafeGetString(params, "cc", "");
            mailSubject = RhinoUtils.SafeGetString(params, "subject", "");
            mailText = RhinoUtils.SafeGetString(params, "text", "");
            attachments = RhinoUtils.SafeGetString(params, "attachments", "");
        }
        else {
            recipients = StringUtils.SafeToString(args[0]);
            ccs = StringUtils.SafeToString(args[1]);
            mailSubject = StringUtils.SafeToString(args[2]);
            mailText = StringUtils.SafeToString(args[3]);

            if (args.length == 5)
                attachments = StringUtils.SafeToString(args[4]);
            else
                attachments = null;
        }

        String[] mailRecipients = recipients.split(";");
        // An empty cc string becomes an empty array so that no EXTRA_CC is added.
        String[] ccRecipients = TextUtils.isEmpty(ccs) ? new String[0] : ccs.split(";");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, mailRecipients);

        if (ccRecipients.length > 0)
            intent.putExtra(Intent.EXTRA_CC, ccRecipients);

        if (!TextUtils.isEmpty(mailSubject))
            intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);

        intent.putExtra(Intent.EXTRA_TEXT, mailText);
        intent.setType("message/rfc882");

        xoneApp app = xoneApp.get();

        // Files are resolved against the app's directories and exposed through Utils.getFileUri so
        // the mail app can read them.
        if (!TextUtils.isEmpty(attachments)) {
            String[] files = attachments.split(";");

            if (files.length == 1) {
                // One attachment
                File attachment = Utils.getFile(app.getAppName(), xoneApp.get().getExecutionPath(), files[0], false, 1);

                if (attachment.exists()) {
                    intent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(app, attachment));
                }
                else
                    throw new FileNotFoundException("File " + files[0] + " doesn't exist");
            }
            else if (files.length > 1) {
                // Multiple attachments
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // Every path is checked before the intent is sent; the first missing one throws
                // with its name.
                ArrayList<Uri> uris = new ArrayList<>();

                for (String path : files) {
                    File attachment = Utils.getFile(app.getAppName(), app.getExecutionPath(), path, false, 1);

                    if (attachment.exists())
                        uris.add(Utils.getFileUri(app, attachment));
                    else
                        throw new FileNotFoundException("File " + path + " doesn't exist");
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }

        intent.setType("message/rfc882");
        // The chooser title comes from a string resource, and the chooser is started from the main
        // entry.
        Intent chooser = Intent.createChooser(intent, xoneApp.getContext().getString(R.string.emailchooser));
        Activity activity = app.getMainEntry();

        if (activity != null)
            activity.startActivity(chooser);
        else
            throw new NullPointerException("SendMail(): Cannot find activity");

        return 0;
    }
	
	@ScriptAllowed
	@Deprecated
	public static Object sendSMS(Object... args) throws Exception {
        // Deprecated spelling; the work is done by the reserved "smsservice" object's "send"
        // method with the same arguments.
        return getApp().GetReservedObject("smsservice").Invoke("send", 0, args);
	}

    @ScriptAllowed
    public static Object sendSms(Object... args) throws Exception {
        // Sending is delegated to the reserved "smsservice" object, which reads the phone, text
        // and optional selector arguments.
        return getApp().GetReservedObject("smsservice").Invoke("send", 0, args);
    }

    @ScriptAllowed
    @Deprecated
    public static Object sendSMSRetryIfNetworkIsDown(Object... args) throws Exception {
        // Deprecated spelling of sendSmsRetryIfNetworkIsDown.
        return getApp().GetReservedObject("smsservice").Invoke("sendRetry", 0, args);
    }

    @ScriptAllowed
    public static Object sendSmsRetryIfNetworkIsDown(Object... args) throws Exception {
        // Calls the reserved SMS service's "sendRetry" method instead of "send", passing the
        // arguments unchanged.
        return getApp().GetReservedObject("smsservice").Invoke("sendRetry", 0, args);
    }

    @ScriptAllowed
	public boolean makePhoneCall(Object... args) {
        // The permission is checked before the arguments, so a missing grant throws
        // SecurityException even for an empty call.
        if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE))
            throw new SecurityException("MakePhoneCall(): Permission to make phone calls is not granted yet.");

		Utils.CheckNullParameters("MakePhoneCall", args);
		Utils.CheckIncorrectParamCount("MakePhoneCall", args, 1);

		String strNum = StringUtils.SafeToString(args[0]);

        if (TextUtils.isEmpty(strNum))
            throw new IllegalArgumentException("MakePhoneCall(): Empty phone number");

		// ACTION_CALL places the call directly rather than opening the dialer, which is why
		// CALL_PHONE is needed.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strNum));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity activity = getApp().getMainEntry();

        if (activity != null)
            activity.startActivity(intent);
        else
            throw new NullPointerException("MakePhoneCall" + "Cannot find activity");

        // The number is passed to setupOnCallNodes only after the call activity has been started.
        xoneApp.setupOnCallNodes(strNum);

		return true;
	}

    /**
     * Returns true only when the device has telephony, the SIM is ready and the phone listener
     * reports STATE_IN_SERVICE, checked in that order. Any exception, for example a listener
     * without a service state yet, gives false.
     */
    @ScriptAllowed
    public boolean canMakePhoneCall() {
        try{
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                //no phone feature
                Utils.DebugLog("XOneAndroidFramework", "canMakePhoneCall(): Device does not have phone capabilities");
                return false;
            }

            //get the SIM state
            int simState = getTelephonyManager().getSimState();

            if (simState != TelephonyManager.SIM_STATE_READY) {
                Utils.DebugLog("XOneAndroidFramework", "canMakePhoneCall(): Sim is not ready for calls. Status code: " + simState);
                return false;
            }

            //get the  network state
            int state = XOnePhoneServiceListener.getInstance().getServiceState().getState();

            if (state != ServiceState.STATE_IN_SERVICE) {
                Utils.DebugLog("XOneAndroidFramework", "canMakePhoneCall(): Phone network is not ready for calls. Status code: " + state);
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false; //return false in any error
        }
    }

    @ScriptAllowed
    @Deprecated
    public static int checkGPSStatus() {
        // Deprecated spelling of checkGpsStatus.
        return checkGpsStatus();
    }

    /**
     * Reports location providers as a number: 0 when the device has no location feature, 1 for GPS
     * only, 2 for network only, 4 for both, 3 for neither, and -1 when an exception occurs.
     */
    @ScriptAllowed
    public static int checkGpsStatus(){
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION))
                return 0;

            LocationManager locationManager = getLocationManager();

            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled && networkEnabled)
               return 4;

            if (gpsEnabled)
                return 1;

            if (networkEnabled)
                return 2;

            return 3;
        }
        catch (Exception e) {
            Utils.DebugLog("XOneAndroidFramework", "CheckGpsStatus()");
            e.printStackTrace();
        }

        return -1;
    }

    @ScriptAllowed
    @Deprecated
    public int askUserForGPSPermission() {
        return askUserForGpsPermission();
    }

    @ScriptAllowed
    public int askUserForGpsPermission() {
        // The in-app location settings dialog is tried first; the settings screens below are only
        // used when that path returns false.
        if (askUserForGpsPermissionGoogle())
            return 0;

        // Falls back from the location settings screen to a setup-wizard security screen and
        // finally to the plain security settings, each tried only when the previous intent is
        // missing.
        Intent intent = IntentUtils.SafeGetIntent(xoneApp.get(), Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        if (intent == null)
            intent = IntentUtils.SafeGetIntent(xoneApp.get(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

        if (intent == null)
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.get().startActivity(intent);

        return 0;
    }

    /**
     * Returns "latitude,longitude" from the last fix of the best enabled provider, for example
     * "12.5,-3.25". "0,0" is returned when permission is missing, no provider is enabled, no fix
     * exists or an exception occurs.
     */
    @ScriptAllowed
    public static String getLastKnownLocation() {
        try {
            if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return "0,0";
            }

            LocationManager locationManager = getLocationManager();
            Criteria crta = new Criteria();
            // NO_REQUIREMENT lets getBestProvider pick any enabled provider, and the true flag
            // limits it to enabled ones.
            crta.setAccuracy(Criteria.NO_REQUIREMENT);

            String provider = locationManager.getBestProvider(crta, true);

            if (TextUtils.isEmpty(provider))
                return "0,0";

            Location loc = locationManager.getLastKnownLocation(provider);

            if (loc == null)
                return "0,0";

            return loc.getLatitude() + "," + loc.getLongitude();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "0,0";
    }

    /**
     * Same lookup as getLastKnownLocation but returns only the latitude, using 0 for every failure
     * case.
     */
    @ScriptAllowed
    public static double getLastKnownLocationLatitude() {
        try {
            if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return 0;
            }

            LocationManager locationManager = getLocationManager();
            Criteria crta = new Criteria();
            crta.setAccuracy(Criteria.NO_REQUIREMENT);

            String provider = locationManager.getBestProvider(crta, true);

            if (TextUtils.isEmpty(provider))
                return 0;

            Location loc = locationManager.getLastKnownLocation(provider);

            if (loc == null)
                return 0;

            return loc.getLatitude();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

	
	@ScriptAllowed
	public static double getLastKnownLocationLongitude() {
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationLongitude(): Location permissions are " +
						"not granted yet. Returning 0");
				return 0;
			}
			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return 0;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return 0;
			}
			
			return loc.getLongitude();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}		
	}
	
	@ScriptAllowed
	public static double getLastKnownLocationAltitude() {
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationAltitude(): Location permissions are " +
						"not granted yet. Returning 0");				
				return 0;
			}			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return 0;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return 0;
			}
			
			return loc.getAltitude();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}	
	}
	
	@ScriptAllowed
	public static float getLastKnownLocationAccuracy(){
		Location loc;
		try {			
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationAccuracy(): Location permissions are " +
						"not granted yet. Returning 0");				
				return 0;
			}
			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return 0;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return 0;
			}
			
			return loc.getAccuracy();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}		
	}
	
	@ScriptAllowed
	public static float getLastKnownLocationBearing(){
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationBearing(): Location permissions are " +
						"not granted yet. Returning 0");				
				return 0;
			}			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return 0;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return 0;
			}
			
			return loc.getBearing();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}		
	}
	
	@ScriptAllowed
	public static float getLastKnownLocationSpeed(){
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationSpeed(): Location permissions are " +
						"not granted yet. Returning 0");				
				return 0;
			}			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return 0;
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return 0;
			}
			
			return loc.getSpeed();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}			
	}
	
	@ScriptAllowed
	public static String getLastKnownLocationProvider(){
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationProvider(): Location permissions are " +
						"not granted yet. Returning 0");				
				return "";
			}			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return "";
			}
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return "";
			}
			
			return loc.getProvider();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	@ScriptAllowed
	public static String getLastKnownLocationDateTime(){
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationDateTime(): Location permissions are " +
						"not granted yet. Returning 0");				
				return "";
			}			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			
			String provider = locationManager.getBestProvider(criteria, true);
			if (TextUtils.isEmpty(provider)) {
				return "";
			}
			
			loc = locationManager.getLastKnownLocation(provider);
			if (loc == null) {
				return "";
			}
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(loc.getTime());
			SimpleDateFormat simpleFormat;
			simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			return simpleFormat.format(calendar.getTime());			
						
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}		
	}
	
	@ScriptAllowed
	public int startAudioRecord(Object... params) throws IOException {		
		Utils.CheckNullParameters("StartAudioRecord", params);
		Utils.CheckIncorrectParamCount("StartAudioRecord", params, 3);
				
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
			throw new java.lang.UnsupportedOperationException(
					"StartAudioRecord" + "(): Device does not have a microphone");	
		}
		
		String callbackNodeName = StringUtils.SafeToString(params[0]);
		String propertyName = StringUtils.SafeToString(params[1]);
		int nTimeout = NumberUtils.SafeToInt(params[2]);
		
		if (nTimeout < 0) {
			throw new java.lang.IllegalArgumentException(
					"StartAudioRecord" + "(): Error, nTimeout < 0");
		}
		
		xoneApp oApp = xoneApp.get();		
		XoneBaseActivity lastEditView = (XoneBaseActivity) oApp.getLastEditView();
		if (lastEditView == null) {			
			throw new java.lang.IllegalArgumentException(
					"StartAudioRecord" + "(): Error, lastEditView == null");
		}
				 
		// A random UUID makes each recording name unique, so earlier recordings are not
		// overwritten.
		String outputFile = "sound_" + 
				UUID.randomUUID().toString();
		
		outputFile = Utils.getAbsolutePath(oApp, 
				oApp.getAppName(), 
				oApp.getExecutionPath(), 
				outputFile, false, 1);
		
		MediaRecorderManager mediaRecorder = MediaRecorderManager.getInstance();
		
		if( mediaRecorder.isRecording()) {
			throw new java.lang.IllegalStateException(
				"StartAudioRecord" + "(): A recording session is already in " +
					"place");
		}
		
		// The recorder is reset before configuration because it is a shared instance that may hold
		// settings from a previous session.
		mediaRecorder.reset();
		
		String extension = "";
		
		// HE-AAC needs API 16, so older devices record AMR narrowband in 3GPP with a .3gp
		// extension instead of .mp4.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
			extension = ".mp4";
		} else {
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			extension = ".3gp";
		}

		mediaRecorder.setOutputFile(outputFile + extension);
		// The timeout is in seconds and becomes milliseconds, so 30 gives 30000; 0 is passed as 0.
		mediaRecorder.setMaxDuration( (nTimeout > 0) ? nTimeout * 1000 : nTimeout );
		mediaRecorder.setCallbackNode(callbackNodeName);
		mediaRecorder.setDestinationProperty(propertyName);
		
		mediaRecorder.start();
				
		return 0;		
	}
	
	@ScriptAllowed
	public int stopAudioRecord(){
		// Stopping requires an active session; otherwise IllegalStateException is thrown.
		MediaRecorderManager mediaRecorder = MediaRecorderManager.getInstance();
		
		if (!mediaRecorder.isRecording()) {		
			throw new java.lang.IllegalStateException(
				"StopAudioRecord" + "(): No active recording sessions");
		}
		
		mediaRecorder.stopAudioRecord();
		
		return 0;
	}
	
	@ScriptAllowed
	public boolean stopPlaySoundAndVibrate(boolean value) {
		if (!SoundManager.hasGlobalUiInstance()) {
			// Ignore silently the invocations if the media player is not in place
			return true;
		}
		
		SoundManager sound = SoundManager.getGlobalUiInstance();
		
		if (sound != null && (!value ||
				 !sound.isContinuePlaying())) { 
			SoundManager.disposeGlobalUiInstance();
		}
		return true;
	}
	
	private boolean isPrintServiceDead(IXonePrint service) throws RemoteException {
		
		try {
			service.getLastErrorMessage();
			return false;
		} catch (DeadObjectException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	/**
	 * Binds the external print server and waits for the connection. It waits one second, maps the
	 * printer type to a library class name passed as an extra, binds with BIND_AUTO_CREATE, and
	 * then polls every 100 ms, at most 200 times or about 20 seconds, for onServiceConnected.
	 * Because that callback arrives on the main thread, the wait only finishes when this runs on
	 * another thread.
	 */
	private void bindPrinterServer(String printType) {
		try 
		{
			if (connPrinter == null || remotePrintService == null) {
				remotePrintService = null;
				connPrinter = new RemoteServiceConnection();
			}
			
			// Wait a second before binding the print server
			Thread.sleep(1000);
			int printerType = 999 ;
			
			// Matching is exact and case-sensitive; any unrecognized string, including a
			// capitalized form, stays at 999 and selects the default library.
			if (printType.compareTo("zebra") == 0)
				printerType = 1;
			else if (printType.compareTo( "datecs") == 0)
				printerType = 2;
			else if (printType.compareTo( "brother") == 0)
				printerType = 3;

				
			Intent i = new Intent();
			i.setClassName("com.pelvera.print.server", "com.pelvera.print.server.XonePrintServerService" );
			switch ( printerType ) {
				case 1:
					i.putExtra( "library" ,"com.pelvera.print.zebra.XonePrintInitializer" );
					break;
				case 2:
					i.putExtra( "library", "com.pelvera.print.datecs.XonePrintInitializer" );
					break;
				case 3:
					i.putExtra( "library", "com.pelvera.print.brother.XonePrintInitializer" );
					break;
				case 999:
					i.putExtra( "library", "com.pelvera.print.dpp.XoneDPPInitializer" );
					break;
				default:
					Utils.DebugLog("XOneAndroidFramework", "Error printer server, printerType vale " + printerType);
			}
			// The binding uses the application context so it is not tied to one activity's
			// lifetime.
			boolean bReturn = xoneApp.getContext().bindService(i, connPrinter, Context.BIND_AUTO_CREATE);
			if(bReturn){
				Utils.DebugLog("XOneAndroidFramework", "XOnePrinterServer binded to global application context");
				int count = 0;
				while (remotePrintService == null && (count<(20*10) ) ) {
					try {						
						Thread.sleep(100);						
					}
					catch (Exception ex){
						ex.printStackTrace();						
					}
					
					
					count++;
				}
				
				// A timeout is only logged here; startPrint detects it from the still-null
				// reference and throws.
				if (remotePrintService == null) {
					Utils.DebugLog("XOneAndroidFramework", "remotePrintService es null!");
				}
				
			}
			else{
				Utils.DebugLog("XOneAndroidFramework", "Failed to bind XOnePrinterServer!");
			}
			
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void releaseService() {
		// Unbinds through the stored connection; when none exists, only a log entry is written.
		if (connPrinter != null) {
			xoneApp.getContext().unbindService(connPrinter);
			Utils.DebugLog("XOneAndroidFramework", "releaseService()");
		} else {
			Utils.DebugLog("XOneAndroidFramework", "Cannot unbind - service not bound");
		}
	}
	

	/**
	 * Resolves the printer argument. No arguments give null. A non-numeric value is returned as a
	 * printer name. A number is an index into the children of printer.xml in the app path, and
	 * that node's "type" attribute is returned in lowercase. For example, "1" with a second child
	 * whose type is "ABC" gives "abc".
	 */
	private static String
	getPrinterType( Object[] params)
	{
		/*
		 * Es una posición?
		 */

		if (params == null || params.length == 0) {
			return null;
		}

		
		String printer = StringUtils.SafeToString( params[0] );
		
		int pos;

		try {
			pos = Integer.parseInt( printer );
		} catch (Exception e) {
			// Entonces no es numérico ... será el nombre del printer.
			return printer;
		}

		// Pero debo chequear si el position realmente esta establecido ...

		try {
			String printerXml = getAppData().getAppPath() + "/printer.xml";
			File file = new File ( printerXml );
			// A numeric position with no printer.xml gives null, as does an index beyond the
			// number of child nodes or an empty type attribute.
			if ( !file.exists() )
				return null;

			XmlDocument xDoc = XmlDocument.getInstance();
			
			
			FileInputStream ins = new FileInputStream(printerXml);
			try {
				xDoc.Deserialize(xoneApp.get(), getAppData().getAppPath(), ins, false);			
			} finally {
				// The stream is closed even when deserialization throws.
				Utils.closeSafely(ins);
			}		
			
			IXmlNode rootNode = xDoc.getRootNode();
			if (rootNode == null)
				return null;

			IXmlNodeList calls = rootNode.getChildNodes();
			
			if (pos >= calls.count() )
				return null;
				
			IXmlNode actualNode = calls.get( pos );	
			String attrValue = actualNode.getAttrValue( "type" );

			if (TextUtils.isEmpty(attrValue))
				return null;
			
			return attrValue.toLowerCase(Locale.US);
		} catch (Exception e) {
			// Errors while reading the XML fall back to returning the original string, as for a
			// printer name.
			return printer;
		}
	}

	private static void isPrinterServerInstalled() throws IOException {
		try {
			// NameNotFoundException becomes an IOException with a localized message, so scripts
			// see a missing print module as an I/O failure.
			getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException(xoneApp.getContext().getString(R.string.printer_module_not_installed));
		}
	}

	private void isPrinterServerBinded() {
		// Print operations require startPrint to have run first and the binding to have succeeded;
		// each condition throws its own IllegalStateException.
		if (!wasStartPrintInvoked) {
			throw new IllegalStateException("StartPrint no ha sido invocado en primer lugar");
		}
		
		if (remotePrintService == null) {
			throw new IllegalStateException("StartPrint falló!");
		}
	}
	
	/**
	 * Begins a print job. The print server must be installed. The printer argument is resolved,
	 * and the part before "$$" chooses the server library, so "abc$$Office" binds the "abc"
	 * library while the full string is passed to StartPrintInPrinter. A dead service is reset and
	 * the whole start is retried.
	 */
	@ScriptAllowed
	public int startPrint(Object... params) throws RemoteException, IOException {
		// Es muy necesario que se verifique la pertinencia del print server antes de
		// realizar cualquier operación
		isPrinterServerInstalled();

		// The flag is set before binding, so a failed bind leaves it true and later print calls
		// fail on the null service instead.
		wasStartPrintInvoked = true;
		
		String printerType = getPrinterType( params );
		String printerName;
		try {
			// "tipo$$nombre": the server library is chosen by the part before "$$"
			int x = printerType.indexOf("$$");
			// Without "$$" the whole type string is used as the library key.
			if (x >= 0 )	{
				printerName = printerType.substring(0, x);
			} else {
				printerName = printerType;
			}
		} catch (NullPointerException ne) {
			// A null type, meaning no argument or an unusable position, makes indexOf throw; the
			// catch replaces it with a fixed default type string.
			printerType = "datecs";
			printerName = printerType;
		}
		
		bindPrinterServer( printerName );

		if ( remotePrintService == null ) {
			throw new NullPointerException( "StartPrint timeout." );
		}

		// A binder left over from an earlier job may belong to a process Android has killed;
		// clearing both fields forces the next bind to build a fresh connection.
		if (isPrintServiceDead(remotePrintService)) {
			Utils.DebugLog("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			remotePrintService = null;
			connPrinter = null;
			return startPrint(params);
		}
		
//		Si no se especifica impresora, se usa la seleccionada por el usuario por defecto
		if (!TextUtils.isEmpty(printerType)) {
			// An empty string argument reaches this point as "" and selects the plain StartPrint
			// call, which lets the server use its default printer.
			remotePrintService.StartPrintInPrinter(printerType);
		} else {
			remotePrintService.StartPrint();
		}
		
		return 0;
	}
	
	@ScriptAllowed
	public int endPrint(Object... params) throws IOException, RemoteException, InterruptedException{
		isPrinterServerInstalled();
		isPrinterServerBinded();		
		// The started flag is cleared at once, so any print call after this point fails even if
		// waiting below takes a long time.
		wasStartPrintInvoked = false;
		
		int interval = 100;
		int intents = 0;
		
		try {
			// Delay parameter
			String delay = StringUtils.SafeToString(params[0]);
			// Any parse error, including a missing first argument, leaves intents at 0 and so
			// selects the default wait.
			intents = Integer.parseInt(delay);			
			if (intents != -1){
				intents*=(1000/interval);
			}
		} catch (Exception ignored) {}	
		
		try {
			int count = 0;
			// In unlimited mode the counter starts at -2 below the -1 limit and is never
			// increased, so only completion or an error ends the loop.
			if (intents == 0) {
				intents = 10 * 100;
			}
			else if (intents == -1) {
				// No interval, forever waiting for the mass-printing job to be completed
				count = -2;
			}
				
			if (remotePrintService != null) {
	
				remotePrintService.EndPrint();
				 
				// Each pass checks completion first, then printer selection and errors, then
				// sleeps 100 ms.
				while ((count <intents) &&
						!remotePrintService.hasPrintingAll()
					) {
					
					/** Reset the counter while the user is picking a printer. **/
					if (remotePrintService.isSelectingPrinter()) {
						// While the user is choosing a printer the counter is reset to 0, so time
						// spent in that dialog does not use up the timeout.
						count = 0;
					}
					
					String errMsg = remotePrintService.getLastErrorMessage();
					if (!TextUtils.isEmpty(errMsg)) {
						// On a server error the job is cleared and -3 is returned; the finally
						// block still unbinds.
						remotePrintService.clear();
						Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI.java EndPrint(): " + errMsg);
						return -3;
					}
					
					Thread.sleep(interval);
					
					/** Check if it is not in "waiting for all printjobs
					 * to be completed" mode. **/
					if (intents != -1) {
						count ++;
					}
					
				}
				
				boolean bReturn = remotePrintService.hasPrintingAll();
				if (!bReturn){
					return -2;
				}
				else{
					return 0;
				}					
			}
			else {
				return -1;
			}

		} finally { 
			// Unbinding in finally runs for every exit, including errors and thrown exceptions.
			releaseService();
		}
	}
	
	@ScriptAllowed
	public boolean useLastPrinter(Object... params) throws IOException, RemoteException{
		Utils.CheckNullParameters("UseLastPrinter", params);
		Utils.CheckIncorrectParamCount("UseLastPrinter", params, 1);
		isPrinterServerInstalled();
		isPrinterServerBinded();		
		
		String optimizedParameter = StringUtils.SafeToString(params[0]);
		// Boolean.parseBoolean accepts only "true" in any case; "1" or "yes" give false.
		boolean optimized = Boolean.parseBoolean(optimizedParameter);
		
		if (remotePrintService != null) {
			remotePrintService.UseLastPrinter(optimized);
			return true;
		}
		else {
			return false;
		}
	}
	
	@ScriptAllowed
	public int print(Object... params) throws IOException{
		// Print, PrintLine, PrintCommand and LineFeed all require an active startPrint, send one
		// value to the server and turn any remote failure into -1.
		Utils.CheckNullParameters("Print", params);
		Utils.CheckIncorrectParamCount("Print", params, 1);		
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		String msg = StringUtils.SafeToString(params[0]);
		try {
			remotePrintService.Print(msg);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@ScriptAllowed
	public int printLine(Object... params) throws IOException{
		Utils.CheckNullParameters("PrintLine", params);
		Utils.CheckIncorrectParamCount("PrintLine", params, 1);
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		String msg = StringUtils.SafeToString(params[0]);
		try {
			// PrintLine forwards the text unchanged; how the server ends the line is up to the
			// server.
			remotePrintService.PrintLine(msg);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	@ScriptAllowed
	public int printCommand(Object... params) throws IOException{
		Utils.CheckNullParameters("PrintCommand", params);
		Utils.CheckIncorrectParamCount("PrintCommand", params, 1);
		
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		String msg = StringUtils.SafeToString(params[0]);
		try {
			// The command string is passed to the server without conversion.
			remotePrintService.PrintCommand(msg);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@ScriptAllowed
	public int lineFeed(Object... params)  throws IOException{
		Utils.CheckNullParameters("LineFeed", params);
		Utils.CheckIncorrectParamCount("LineFeed", params, 1);
		
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		// The line count is converted with SafeToInt and passed to the server.
		int linesNumber = NumberUtils.SafeToInt(params[0]);
		try {
			remotePrintService.LineFeed(linesNumber);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@ScriptAllowed
	public int printBarcode(Object... params) throws IOException {
		Utils.CheckNullParameters("PrintBarcode", params);
		Utils.CheckIncorrectParamCount("PrintBarcode", params, 4);
		
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		// The order is data, type, height and width; a non-numeric size becomes -1 and is passed
		// on as such.
		String barcodeData = StringUtils.SafeToString(params[0]);
		String type = StringUtils.SafeToString(params[1]);
		int height = NumberUtils.SafeToInt( params[2], -1 );
		int width = NumberUtils.SafeToInt( params[3], -1 );
		
		try {
			remotePrintService.PrintBarcode(barcodeData, type, height, width);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	@ScriptAllowed
	public int printPDF(Object... params) throws IOException {
		Utils.CheckNullParameters("PrintPDF", params);
		Utils.CheckIncorrectParamCount("PrintPDF", params, 1);
		
		isPrinterServerInstalled();
		isPrinterServerBinded();
		
		xoneApp oApp = xoneApp.get();
		try {
			// The PDF path is resolved to an absolute path in the app's directories because the
			// server runs in another process.
			String pdfData = Utils.getAbsolutePath(
					oApp, 
					oApp.getAppName(), 
					oApp.getExecutionPath(), 
					StringUtils.SafeToString(params[0]), 
					false, 1);
			remotePrintService.PrintPDF(pdfData);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}


	@ScriptAllowed
	public int setFeedMode(Object... parameters) throws IOException {
        Utils.CheckNullParameters("SetFeedMode", parameters);
        Utils.CheckIncorrectParamCount("SetFeedMode", parameters, 1);

		isPrinterServerInstalled();
		isPrinterServerBinded();

		// The feed mode is passed as text, and the server interprets it.
		String mode = StringUtils.SafeToString(parameters[0]);

		try
		{
			this.remotePrintService.SetFeedMode(mode);
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	@ScriptAllowed
	public int printBIDI(Object... parameters) throws IOException {
        Utils.CheckNullParameters("PrintBIDI", parameters);
        Utils.CheckIncorrectParamCount("PrintBIDI", parameters, 3);

		isPrinterServerInstalled();
		isPrinterServerBinded();

		// The three values are a number, a string and the text, passed to PrintBIDI in that order.
		int wait = NumberUtils.SafeToInt(parameters[0]);
		String bid = StringUtils.SafeToString(parameters[1]);
		String text = StringUtils.SafeToString(parameters[2]);

		try
		{
			this.remotePrintService.PrintBIDI(wait, bid, text);
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return -1;
		}
	}

	@ScriptAllowed
	public int printImage(Object... parameters) throws Exception {
        Utils.CheckNullParameters("PrintImage", parameters);
        Utils.CheckIncorrectParamCount("PrintImage", parameters, 5);

		isPrinterServerInstalled();
		isPrinterServerBinded();

        xoneApp app = xoneApp.get();

        String path = Utils.getAbsolutePath(app, app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(parameters[0]), false, 1);

		if(TextUtils.isEmpty(path))
            throw new FileNotFoundException("PrintImage" + "(): File not found.");

		if (path.startsWith("http://")){
			final Random random = new Random();
			// The download target gets a random numeric name with a _TEMP suffix; if no file
			// appears, the URL itself is passed on.
			File rfile = Utils.getFile(app.getAppName(), app.getExecutionPath(), random.nextInt() + "_TEMP", false, 1);
            Utils.downloadFileSync(path,rfile.getAbsolutePath());
			if (rfile.exists())
				path = rfile.getAbsolutePath();
		}

		String align;

		int width;

		int height;

		int position;

		try
		{
			// The fixed defaults of 300 by 300, centered, position 0, apply only when a conversion
			// here throws, not when it merely returns a default.
			width = NumberUtils.SafeToInt(parameters[1]);
			height = NumberUtils.SafeToInt(parameters[2]);
			align = StringUtils.SafeToString(parameters[3]);
			position = NumberUtils.SafeToInt(parameters[4]);
		}
		catch (Exception ex)
		{
			width = 300;
			height = 300;
			align = "center";
			position = 0;
		}

		try
		{
			this.remotePrintService.PrintImage(path, width, height, align, position);
			return 0;
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

    @ScriptAllowed
    public static boolean createShortcut(Object... parameters) throws PackageManager.NameNotFoundException {

        xoneApp app = xoneApp.get();
        String appName = app.getAppName();
        String shortcutName = appName;
        boolean needsConfirmation = true;
        File icon = null;
        Bundle extras = new Bundle();


        // Each of the first four parameters that is given replaces its default; missing ones keep
        // the app-name defaults.
        if (parameters != null){
            if (parameters.length > 0)
                appName = StringUtils.SafeToString(parameters[0]);
            if (parameters.length > 1)
                needsConfirmation = StringUtils.ParseBoolValue(StringUtils.SafeToString(parameters[1]),true);
            if (parameters.length > 2)
                shortcutName = StringUtils.SafeToString(parameters[2]);
            if (parameters.length > 3) {
                String iconStr = StringUtils.SafeToString(parameters[3]);
                // The icon is resolved with the possibly replaced app name, so a custom app name
                // changes where the icon is looked up.
                icon = Utils.getFile(appName, app.getExecutionPath(), iconStr, false, 2);
            }

            // Remaining parameters are "key=value" extras
            for (int i = 4; i < parameters.length; i++){
                String keyValue = StringUtils.SafeToString(parameters[i],null);
                if (keyValue != null){
                    // A split limit of 2 keeps any further "=" in the value, so "url=a=b" stores
                    // key "url" with value "a=b".
                    String[] tokens = keyValue.split("=",2);
                    extras.putString(tokens[0],tokens[1]);
                }
            }
        }

        return Utils.createCustomShortcut(app, appName, shortcutName, icon, needsConfirmation, extras);
    }


	@ScriptAllowed
	public static boolean deleteShortcut(Object... parameters) throws PackageManager.NameNotFoundException {
        String appName;
        String shortcutName;

        // Without arguments both names fall back to the app name; with arguments exactly two are
        // required.
        if ((parameters != null) && (parameters.length > 0)){
            Utils.CheckIncorrectParamCount("DeleteShortcut", parameters, 2);
            appName = StringUtils.SafeToString(parameters[0]);
            shortcutName = StringUtils.SafeToString(parameters[1]);
        }else{
            appName = xoneApp.get().getAppName();
            shortcutName = appName;
        }


        return Utils.deleteCustomShortcut(xoneApp.get(), appName, shortcutName);
	}

    @ScriptAllowed
    public int showGroup(Object... parameters) throws Exception{

            // The group methods all return -1 without an edit view and otherwise forward the raw
            // arguments, returning the activity's result.
            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return editView.showGroup(parameters);
    }

    @ScriptAllowed
    public int hideGroup(Object... parameters){

        // Hiding is handled by the edit view, which reads the group id from the forwarded
        // arguments.
        XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
        if (editView == null)
            return -1;

        return  editView.hideGroup(parameters);
    }

    @ScriptAllowed
    public int toggleGroup(Object... parameters){

        // Toggle is forwarded in the same way; the activity decides whether to show or hide.
        XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
        if (editView == null)
            return -1;

        return  editView.toggleGroup(parameters);

    }

    @ScriptAllowed
    public int lockGroup(Object... parameters){

            // Locking is delegated to the edit view with the same arguments.
            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return  editView.lockGroup(parameters);

    }

    @ScriptAllowed
    public int unlockGroup(Object... parameters){

            // Unlock mirrors lockGroup and also returns -1 when no edit view is open.
            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return  editView.unlockGroup(parameters);

    }


	@ScriptAllowed
	public boolean moveToBackground()
	{
		// Starting the home screen sends the whole app to the background without finishing any
		// activity.
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        xoneApp app =getApp();

		app.startActivity(i);

		return true;
	}

    @ScriptAllowed
    public boolean returnToForeground(){

        ActivityManager am =  getActivityManager();

        // moveTaskToFront appeared in API 11, so older devices return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return  false;

        } else {

            mainEntry app = getApp().getMainEntry();
            if (app == null)
                return false;

            // The main entry's task id identifies the whole task, which is brought to the front
            // together with every activity in it.
            am.moveTaskToFront(app.getTaskId(),0);

            return  true;
        }
    }


    @ScriptAllowed
    public int executeActionAfterDelay(Object... parameters){

        // Runs a node of the current edit view's data object after a delay in seconds; 1.5
        // schedules it 1500 ms later. It returns -1 when no edit view or data object exists.
        Utils.CheckNullParameters("ExecuteActionAfterDelay", parameters);
        Utils.CheckIncorrectParamCount("ExecuteActionAfterDelay", parameters, 2);

        String node = StringUtils.SafeToString(parameters[0]);
        double delay = NumberUtils.SafeToDouble(parameters[1]);

        if (TextUtils.isEmpty(node))
            throw new IllegalArgumentException("ExecuteActionAfterDelay" + "(): Node parameter not set");

        IXoneActivity activity = (IXoneActivity) getApp().getLastEditView();
        if (activity == null)
            return  -1;

        IXoneObject xoneObject = activity.getDataObject();

        if (xoneObject == null)
            return -1;


        // NodeData splits the node text into a node name and its parameters before the runnable is
        // built.
        NodeData nodeData = new NodeData(node);

        // The runnable captures the activity and object at call time, so it runs against them even
        // if another view is on top when it fires.
        EditViewExecuteNode evExecuteNode = EditViewExecuteNode.getRunnable(activity,xoneObject,activity.getHandler(),nodeData.getNodeName(),0,false,nodeData.getParameters(),null);

        // A shared scheduled executor runs the node, so this call returns at once.
        ScheduledExecutorService exector = XOneExecutor.getExecuteActionAfterDelayExecutor();
        exector.schedule(evExecuteNode, (long) (delay * 1000), TimeUnit.MILLISECONDS);

        return 0;
    }


    @ScriptAllowed
    public int setMaxWaitDialog(Object... parameters){
        Utils.CheckNullParameters("SetMaxWaitDialog", parameters);
        Utils.CheckIncorrectParamCount("SetMaxWaitDialog", parameters, 1);

        int max = NumberUtils.SafeToInt(parameters[0]);

        xoneApp app = xoneApp.get();

        IXoneActivity activity = (IXoneActivity) app.getLastEditView();


        if (activity == null)
            return -1;

        // Code 1015 carries the new maximum in the "max" key; the activity's handler applies it on
        // its own thread.
        Message msg = activity.getHandler().obtainMessage();
        msg.what = 1015;

        Bundle b = new Bundle();
        b.putInt("max",max);

        msg.setData(b);

        activity.getHandler().sendMessage(msg);

        return 0;
    }

    @ScriptAllowed
    public int updateWaitDialog(Object... parameters){
        Utils.CheckNullParameters("UpdateWaitDialog", parameters);
        Utils.CheckIncorrectParamCount("UpdateWaitDialog", parameters, 2);

        String title = StringUtils.SafeToString(parameters[0]);
        int progress = NumberUtils.SafeToInt(parameters[1]);

        xoneApp app = xoneApp.get();

        IXoneActivity activity = (IXoneActivity) app.getLastEditView();


        if (activity == null)
            return -1;

        Message msg = activity.getHandler().obtainMessage();
        // Code 1014 sends an empty title, the given text as "message" and the progress as "value".
        msg.what = 1014;

        Bundle b = new Bundle();
        b.putString("title","");
        b.putString("message", title);
        b.putInt("value", progress);

        msg.setData(b);

        activity.getHandler().sendMessage(msg);

        return 0;
    }




	@ScriptAllowed
	public int ensureVisible(Object... parameters)
	{
        Utils.CheckNullParameters("EnsureVisible", parameters);
        Utils.CheckIncorrectParamCount("EnsureVisible", parameters, 2);


		String objectName = StringUtils.SafeToString(parameters[0]);
		String objectType = StringUtils.SafeToString(parameters[1]);

        xoneApp app = getApp();
		IXoneActivity activity = (IXoneActivity) app.getLastEditView();

		if(activity == null)
			return -1;

		Message msg = activity.getHandler().obtainMessage();
		Bundle b = new Bundle();

		b.putString("name", objectName);
		b.putString("type", objectType);

		msg.setData(b);
		// Code 1009 asks the activity to scroll the named object of the given type into view.
		msg.what = 1009;

		activity.getHandler().sendMessage(msg);

		return 0;
	}

	@ScriptAllowed
	public int startWifi()
	{
		WifiManager manager = getWifiManager();

		// The result of setWifiEnabled is ignored, so 0 is returned even when the platform refuses
		// the change.
		if(!manager.isWifiEnabled())
			manager.setWifiEnabled(true);

		return 0;
	}

	@ScriptAllowed
	public int stopWifi()
	{
		WifiManager manager = getWifiManager();

		// Disabling likewise ignores the platform's result and always returns 0.
		if(manager.isWifiEnabled())
			manager.setWifiEnabled(false);

		return 0;
	}

	@ScriptAllowed
	public int isWifiEnabled()
	{
		WifiManager manager = getWifiManager();

		// Returns 1 or 0 rather than a boolean, unlike isWifiConnected.
		if(manager.isWifiEnabled())
			return 1;

		return 0;
	}

	@ScriptAllowed
	public boolean isWifiConnected()
	{
		ConnectivityManager manager = getConnectivityManager();

		// A null active network means no connection at all, which gives false.
		NetworkInfo info = manager.getActiveNetworkInfo();

		if (info == null)
			return false;

		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return true;
		else
			return false;
	}

	@ScriptAllowed
	public static boolean startScanner(Object... parameters) throws Exception
	{
		// Starts a barcode scanner. A script object with mode and onCodeScanned only acts on one
		// specific manufacturer and model, where it returns true; on other devices the object form
		// returns false. A string action is passed to the application's startScanner with an
		// optional model taken from the third argument.
		Utils.CheckNullParameters("StartScanner", parameters);

        Utils.CheckIncorrectParamRange("StartScanner", parameters, 1, 3);

        if (parameters[0] instanceof NativeObject) {

            NativeObject extra = (NativeObject) parameters[0];
            String mode = RhinoUtils.SafeGetString(extra,"mode","manual");
            Function func = (Function) extra.get("onCodeScanned");

			if (Build.MANUFACTURER.equals("SNOPOW") && Build.MODEL.equals("M9_LTE")) {

				HardwareBarcodeScannerReceiver.requestSnopowScan(mode,func);
                return true;
            }
        } else {

            // Devuelvo el valor de StartScanner directamente
            // De SNOPOW devuelve true en cualquier caso.
            String action = StringUtils.SafeToString(parameters[0]);
            String model;

            // The second positional argument is not read; only a third one supplies the model.
            if (parameters.length == 3)
                model = StringUtils.SafeToString(parameters[2]);
            else
                model = null;

            return getApp().startScanner(action, model);

        }
        return false;


	}


	@ScriptAllowed
	public int setLanguage(Object... parameters)
	{
        // Changes the app language and restarts the main entry. A non-empty code becomes the
        // default Locale and updates the resource configuration. The code, even an empty one, is
        // saved as "XOneAppLanguage" in the app's preferences before the relaunch with
        // FLAG_ACTIVITY_CLEAR_TOP.
        Utils.CheckNullParameters("SetLanguage", parameters);
        Utils.CheckIncorrectParamCount("SetLanguage", parameters, 1);

		String language = StringUtils.SafeToString(parameters[0]).toLowerCase(Locale.US);

		if (language.compareTo("")!=0)
		{
			Locale myLocale = new Locale(language);
			Locale.setDefault(myLocale);
			Configuration config = xoneApp.get().getResources().getConfiguration();

			config.locale = myLocale;
			xoneApp.get().getResources().updateConfiguration(config,null);
		}

		SharedPreferences.Editor ed = xoneApp.get().getSharedPreferences(xoneApp.get().getAppName(), Context.MODE_PRIVATE).edit();
		ed.putString("XOneAppLanguage", language);
		// commit writes synchronously, so the setting is on disk before the activity restarts.
		ed.commit();

		String packageName = xoneApp.get().getPackageName();

		Intent startActivity = getPackageManager().getLaunchIntentForPackage(packageName);

		if(startActivity == null)
			throw new NullPointerException("SetLanguage" + "(): Cannot find launch intent");

		startActivity.setClass(xoneApp.get(), mainEntry.class);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		xoneApp.get().startActivity(startActivity);

		return 0;
	}


	@ScriptAllowed
	public long addCalendarItem(Object... parameters)
	{
        // Adds a calendar event from a script object with title, description, location, startDate
        // and endDate, or from five positional values. Both dates are required. The Bundle keys
        // match the calendar provider's event columns, with allDay 0 and hasAlarm 1.
        Utils.CheckNullParameters("AddCalendarItem", parameters);

        Utils.CheckIncorrectParamRange("AddCalendarItem", parameters, 1, 5);



        Bundle eventData;
        Calendar dateFrom,dateTo;
        String title,description,location;

        //{title,description,location,fromdate,todate}

        if (parameters[0] instanceof NativeObject){
            final NativeObject param = (NativeObject) parameters[0];
            title = RhinoUtils.SafeGetString(param,"title","");
            description = RhinoUtils.SafeGetString(param,"description","");
            location = RhinoUtils.SafeGetString(param,"location","");
            dateFrom = RhinoUtils.SafeGetCalendar(param,"startDate",null);
            dateTo = RhinoUtils.SafeGetCalendar(param,"endDate",null);
         }else{
            title = StringUtils.SafeToString(parameters[0]);
            description = StringUtils.SafeToString(parameters[1]);
            location = StringUtils.SafeToString(parameters[2]);
            // Positional dates may be script Date objects or any value ObjUtils can convert; see
            // toDate.
            dateFrom = toDate(parameters[3]);
            dateTo = toDate(parameters[4]);
        }

        if (dateFrom == null)
            throw new IllegalArgumentException("AddCalendarItem" + "(): Empty start date");
        if (dateTo == null)
            throw new IllegalArgumentException("AddCalendarItem" + "(): Empty end date");


        eventData = new Bundle();
        eventData.putString("title", title);
        eventData.putString("description", description);
        eventData.putString("eventLocation", location);
        eventData.putLong("dtstart", dateFrom.getTimeInMillis());
        eventData.putLong("dtend", dateTo.getTimeInMillis());
        eventData.putInt("allDay", 0);
        eventData.putInt("hasAlarm", 1);

        return XoneCalendarLink.addCalendarItem(getApp(),eventData);

    }

	@ScriptAllowed
	public static boolean sleep(Object... parameters) throws InterruptedException
	{
        Utils.CheckNullParameters("Sleep", parameters);
        Utils.CheckIncorrectParamCount("Sleep", parameters, 1);

		// Blocks the calling thread for the given seconds, fractions included: 0.25 sleeps 250 ms.
		// Zero or negative values return false without sleeping.
		float seconds = NumberUtils.SafeToFloat(parameters[0]);

		if(seconds > 0)
		{
			TimeUnit.MILLISECONDS.sleep((long) (seconds * 1000));
			return true;
		}
		else
			return false;
	}


    @ScriptAllowed
    public static boolean startReplica(){
        // Both replica methods call startReplicator; stopping differs only in passing the stop
        // action string instead of null.
        return Utils.startReplicator(getApp(),"FrameworkGlobalUI", null,null);
    }


    @ScriptAllowed
    public static boolean stopReplica(){
        return Utils.startReplicator(getApp(),"FrameworkGlobalUI","com.pelvera.android.framework.replica.stop",null);
    }

    @ScriptAllowed
    public static boolean startLive(Object... parameters){
        // Without arguments, an app with the live feature embedded launches its own package;
        // otherwise every installed package marked with the isXOneLive metadata flag is launched,
        // and false is returned when none exists. With an argument, only that package is launched.
        Utils.CheckIncorrectParamRange("StartLive", parameters, 0, 1);

        if ((parameters == null) || (parameters.length < 1)){

            xoneApp app = xoneApp.get();

            if (xoneApp.get().isXOneLiveEmbedded()){
                //Iniciamos la directamente
                doLaunchLiveInternal("StartLive", app.getPackageName());    //My package
                return true;
            }

            ArrayList<String> arrPackages = findXOneLiveApps(getApp());
            if (arrPackages.size() <= 0)
                return false;

            for(String packageName : arrPackages) {
                doLaunchLiveInternal("StartLive", packageName);
            }

            return true;
        }else{

            String packageName = StringUtils.SafeToString(parameters[0], null);
            if (TextUtils.isEmpty(packageName))
                throw new IllegalArgumentException("StartLive" + "(): Empty package name");

            doLaunchLiveInternal("StartLive", packageName);

             return true;
        }

    }

	@ScriptAllowed
	public int quitApp()
	{
        // Moving the task back hides the app without finishing any activity; -1 means no current
        // activity.
        Activity activity = getApp().getCurrentActivity();

		if(activity == null)
			return -1;

        activity.moveTaskToBack(true);

		return 0;
	}


	@ScriptAllowed
	public static int showSoftwareKeyboard(Object... param)
	{
		// Shows the soft keyboard. With an argument, the view tagged with that value must contain
		// an R.id.edittext view, which is focused if needed and shown on the UI thread; the result
		// is 1 once queued. With a null array, the keyboard opens for the focused view: 0 after
		// showing, 1 when nothing has focus. Errors give -1.
		try
		{
			final InputMethodManager imm = getInputMethodManager();
			Activity c = xoneApp.get().getLastEditView();

			if (c == null)
				return -1;

			if(param != null)
			{
                Utils.CheckIncorrectParamCount("ShowSoftwareKeyboard", param, 1);

				String LinkVal = StringUtils.SafeToString(param[0]);

				if (TextUtils.isEmpty(LinkVal))
					return -1;


				View parent = c.findViewById(android.R.id.content);

				View fv = parent.findViewWithTag(LinkVal);



				if(fv == null)
					return -1;

				final View vFinalView = fv.findViewById(R.id.edittext);

                if (vFinalView == null)
                    return -1;


				Runnable r = new Runnable() {

                    public void run(){
                        {
                            // An already focused view gets the keyboard at once; otherwise focus
                            // is requested first, and a refusal is only logged.
                            if (vFinalView.isFocused())
                                imm.showSoftInput(vFinalView, InputMethodManager.SHOW_FORCED);
                            else{
                                if (vFinalView.requestFocus()){
                                    imm.showSoftInput(vFinalView, InputMethodManager.SHOW_FORCED);
                                }else{
                                    Utils.DebugLog("XOneAndroidFramework","ShowSoftwareKeyboard(): Keyboard was explicitly ordered to be shown but the target view couldn't be focused");
                                }
                            }
                        }
                    }
				};



                // Running directly on the UI thread avoids a post delay; from other threads the
                // runnable is posted to the view.
                if (Utils.isUiThread()) {
                    r.run();
                }else{
                    vFinalView.post(r);
                }

				return 1;

			}
			else
			{
                View CurrentFocusView = c.getCurrentFocus();

                if (CurrentFocusView == null)
                    return 1;

                imm.showSoftInput(CurrentFocusView,InputMethodManager.SHOW_FORCED);

				return 0;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}

	@ScriptAllowed
	public static int hideSoftwareKeyboard()
	{
        // Hides the keyboard for the last edit text of the edit view; without an edit view
        // NullPointerException is thrown.
        XoneBaseActivity a = (XoneBaseActivity) xoneApp.get().getLastEditView();

		if(a == null)
			throw new NullPointerException("HideSoftwareKeyboard" + "(): Cannot find activity");

		final View vFinalView = a.getLastEditText();

        if (vFinalView != null){
            InputMethodManager imm = getInputMethodManager();
            imm.hideSoftInputFromWindow(vFinalView.getWindowToken(), 0);
        }


		return 0;
	}

    @ScriptAllowed
    public boolean mergeImagesLeftToRight(Object... param) throws FileNotFoundException {

        ArrayList<String> l = new ArrayList<String>();

        xoneApp app = xoneApp.get();

        String firstImage = Utils.getAbsolutePath(app, app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(param[0]), false, 1);

        for (int i = 1; i < param.length; i++) {

            File f = Utils.getFile(app.getAppName(), app.getExecutionPath(), StringUtils.SafeToString(param[i]), false, 1);
            if (!f.exists())
                throw new FileNotFoundException("Image " + f.getAbsolutePath() + " does not exist");

            l.add(f.getAbsolutePath());
        }

        FileUtils.mergeImagesLeftToRight(firstImage, l);

        return true;
    }

	@ScriptAllowed
	public int isSuperuserAvailable()  {

        // The result is reversed from the usual boolean sense: 0 when the device appears rooted, 1
        // otherwise.
        boolean rooted = Utils.isDeviceRooted(getApp());

        if (rooted){
            return 0;
        }else {
            return 1;
        }

	}


    @ScriptAllowed
    public static boolean launchApplication(Object... param) throws PackageManager.NameNotFoundException, JSONException {
        // Alias for launchApp with the same arguments.
        return launchApp(param);
    }


    @ScriptAllowed
    public static boolean launchApp(Object... params) throws PackageManager.NameNotFoundException, JSONException {
        // Launches another installed app. A script object gives packageName, extras and a delay in
        // milliseconds; the positional form gives the package and "k=v;k2=v2" extras. A package
        // without a launch intent throws NameNotFoundException. With an edit view open, the app is
        // started for result with code 516; otherwise from the application.
        Utils.CheckNullParameters("LaunchApp", params);
        Utils.CheckIncorrectParamRange("LaunchApp", params, 1, 2);
        Utils.DebugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.launchApp()");

        Bundle extras = null;
        int delay = 0;
        String packageName;

        if (params[0] instanceof NativeObject) {
            final NativeObject obj = (NativeObject) params[0];
            packageName = RhinoUtils.SafeGetString(obj, "packageName", "");
            NativeObject nObj = RhinoUtils.SafeGetNativeObject(obj, "extras", null);

            if (nObj != null) {
                extras = RhinoUtils.toBundle(nObj);
            }

            delay = RhinoUtils.SafeGetInt(obj, "delay", 0);
        } else {
            packageName = StringUtils.SafeToString(params[0], "");

            if (params.length >= 2) {
                final String sExtras = StringUtils.SafeToString(params[1]);
                final String[] entries = sExtras.split(";");

                if (!TextUtils.isEmpty(sExtras)) {
                    for (String s : entries) {
                        // Every entry must contain exactly one "="; "a=b=c" or "a" throws.
                        String[] parts = s.split("=");

                        if (parts.length != 2) {
                            throw new IllegalArgumentException("LaunchApp" + "(): Error parsing extra");
                        }

                        if (extras == null) {
                            extras = new Bundle();
                        }

                        extras.putString(parts[0], parts[1]);
                    }
                }
            }
        }

        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("LaunchApp" + "(): Empty package name argument");
        }

        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent == null) {
            throw new PackageManager.NameNotFoundException("LaunchApp(): Application " + packageName + " is not installed");
        }

        // In lock task mode a new task may not be started, so FLAG_ACTIVITY_NEW_TASK is cleared
        // from the launch intent.
        if (isAppInLockTaskMode()) {
            // A new task may not be started while the app is pinned
            launchIntent.setFlags(launchIntent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (extras != null) {
            for (String key : extras.keySet()) {
                // Extras are copied with getString, so each is sent as a String extra.
                launchIntent.putExtra(key, extras.getString(key));
            }
        }

        if (delay <= 0) {
            xoneApp app = xoneApp.get();
            FragmentActivity fragmentActivity = app.getLastEditView();

            if (fragmentActivity == null) {
                app.startActivity(launchIntent);
            } else {
                fragmentActivity.startActivityForResult(launchIntent, 516);
            }
        } else {
            // A positive delay moves the launch to a new thread that sleeps first and looks up the
            // edit view only when it wakes, so the launch uses whichever view is on top at that
            // moment.
            final int nDelay = delay;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TimeUnit.MILLISECONDS.sleep(nDelay);
                        xoneApp app = xoneApp.get();
                        FragmentActivity fragmentActivity = app.getLastEditView();

                        if (fragmentActivity == null) {
                            app.startActivity(launchIntent);
                        } else {
                            fragmentActivity.startActivityForResult(launchIntent, 516);
                        }

                        Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI.launchApp(): App started with " + nDelay + " ms of delay");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }

        return true;
    }

    private static void doStartCameraPermissionCheck(final XoneBaseActivity activity, final boolean useInternalCamera, final boolean photo, final boolean video, final int maxFileSize, final int maxFileWidth, final int maxFileHeight, final int compressQuality, final int maxDuration, final Function onSuccess, final Function onCancelled, final IXoneObject objSelf) throws Exception {
        // With the camera permission already granted the capture starts at once; otherwise the
        // activity requests it and the same start runs only on grant. A denial does nothing.
        if (PermissionManager.isPermissionGrantedFullCheck(getApp(), Manifest.permission.CAMERA)) {
            if (photo) {
                startPhotoIntent(activity, useInternalCamera, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, onSuccess, onCancelled, objSelf);
            } else if (video) {
                startVideoIntent(activity, useInternalCamera, onSuccess, onCancelled, objSelf, maxDuration);
            }
            return;
        }

        // The request is marked with code 8003 and a localized message shown when asking for the
        // permission.
        PermissionsRequestTask requestTask = new PermissionsRequestTask(true, 8003, getApp().getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.CAMERA) {
            @Override
            public void onPermissionsGranted(List<String> permissions) throws Exception {
                if (photo) {
                    startPhotoIntent(activity, useInternalCamera, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, onSuccess, onCancelled, objSelf);
                } else if (video) {
                    startVideoIntent(activity, useInternalCamera, onSuccess, onCancelled, objSelf, maxDuration);
                }
            }

            @Override
            public void onPermissionsDenied(List<String> permissions) {
            }
        };

        activity.requestNeededPermissions(requestTask);
    }

    public static void startPhotoIntent(XoneBaseActivity xoneBaseActivity, boolean useInternalCamera, int maxFileSize, int maxFileWidth, int maxFileHeight, int compressQuality, Function onSuccess, Function onCancelled, IXoneObject objSelf) throws IOException {
        // The target file and every callback and limit are stored on the activity before
        // launching, so its result handler can find them when request code 508 returns.
        final File tmpPh = Utils.getTempFolder(xoneBaseActivity);
        File photo = new File(tmpPh, "ph_" + UUID.randomUUID().toString() + ".jpg");

        xoneBaseActivity.setPhotoPath(photo);
        xoneBaseActivity.setCameraOnSuccess(onSuccess);
        xoneBaseActivity.setCameraOnCancelled(onCancelled);
        xoneBaseActivity.setCameraSelfObject(objSelf);
        xoneBaseActivity.setCameraFileMaxSize(maxFileSize);
        xoneBaseActivity.setCameraFileMaxWidth(maxFileWidth);
        xoneBaseActivity.setCameraFileMaxHeight(maxFileHeight);
        xoneBaseActivity.setCameraFileCompressQuality(compressQuality);

        Uri finalFileUri = Utils.getFileUri(getApp(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (useInternalCamera) {
            cameraIntent.setClass(getApp(), CameraActivity.class);
        }

        // EXTRA_OUTPUT makes the camera write straight to the temporary file instead of returning
        // a thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalFileUri);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        // Up to API 21 the URI is also set as ClipData with read and write grant flags, so the
        // camera app gets access to the content URI there; ClipData itself needs API 16.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cameraIntent.setClipData(ClipData.newRawUri("", finalFileUri));
            }

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        xoneBaseActivity.startActivityForResult(cameraIntent, 508);
    }

    static void startVideoIntent(XoneBaseActivity xoneBaseActivity, boolean useInternalCamera, Function onSuccess, Function onCancelled, IXoneObject objSelf, int maxDuration) throws IOException {
        File tmpPh = Utils.getTempFolder(xoneBaseActivity);
        // Video uses the same setup with a .3gp file and request code 504; size and quality limits
        // are not stored for video.
        File photo = new File(tmpPh, "vd_" + UUID.randomUUID().toString() + ".3gp");

        xoneBaseActivity.setPhotoPath(photo);
        xoneBaseActivity.setCameraOnSuccess(onSuccess);
        xoneBaseActivity.setCameraOnCancelled(onCancelled);
        xoneBaseActivity.setCameraSelfObject(objSelf);

        Uri finalFileUri = Utils.getFileUri(getApp(), photo);

        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (useInternalCamera) {
            cameraIntent.setClass(getApp(), CameraActivity.class);
        }

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, finalFileUri);
        cameraIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                cameraIntent.setClipData(ClipData.newRawUri("", finalFileUri));
            }

            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // EXTRA_DURATION_LIMIT is in seconds and is only set for a positive maxDuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && maxDuration > 0) {
            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        }

        xoneBaseActivity.startActivityForResult(cameraIntent, 504);
    }

    private static void startSignIntent(Activity activity, long interval, int maxWidth, int maxHeight, File backgroundFile, String strOrientation, String strHexColor) {
        // Starts XoneSignActivity for result with code 505. Size limits, orientation, stroke color
        // and the optional background path are passed as extras.
        Intent signIntent = new Intent(activity, XoneSignActivity.class);

        signIntent.setAction(Intent.ACTION_MAIN);
        signIntent.putExtra("screen-orientation", strOrientation);
        signIntent.putExtra("interval", interval);
        signIntent.putExtra("file-maxwidth", maxWidth);
        signIntent.putExtra("file-maxheight", maxHeight);

        if (backgroundFile != null) {
            signIntent.putExtra("imgbk", backgroundFile.toString());
        }

        signIntent.putExtra("stroke-color", strHexColor);

        activity.startActivityForResult(signIntent, 505);
    }

    @ScriptAllowed
    public boolean startGps(Object... params) throws Exception {
        // Starts location updates. Without the fine location permission it asks through the edit
        // view and returns false at once, and updates start later only if the user grants it.
        // Without an edit view the request is ignored and false is returned.
        xoneApp app = xoneApp.get();

        if (!PermissionManager.isPermissionGrantedFullCheck(app, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.DebugLog("XOneAndroidFramework", "ui.startGps() has been invoked but permission is not granted yet. Requesting it if possible");
            FragmentActivity fragmentActivity = app.getLastEditView();

            if (!(fragmentActivity instanceof XoneBaseActivity)) {
                Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): No edit view is visible, cannot request location permissions. Ignoring request");
                return false;
            }

            final Object[] functionParams = params;

            // The permission callback runs the same internal start with the original arguments,
            // captured in functionParams.
            PermissionsRequestTask requestTask = new PermissionsRequestTask(true, 8001, app.getString(R.string.you_must_enable_permissions_to_use_this_app), Manifest.permission.ACCESS_FINE_LOCATION) {
                @Override
                public void onPermissionsGranted(List<String> permissions) {
                    Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): Permissions granted");
                    doInternalStartGps(functionParams);
                }

                @Override
                public void onPermissionsDenied(List<String> permissions) {
                    Utils.DebugLog("XOneAndroidFramework", "ui.startGps(): Permissions denied");
                }
            };

            ((XoneBaseActivity) fragmentActivity).requestNeededPermissions(requestTask);
            return false;
        }

        return doInternalStartGps(params);
    }

    boolean doInternalStartGps(Object[] params) {
        // A single script object is passed to startGps as is. Positional calls give provider,
        // minimum time in milliseconds (default 30000) and minimum distance (default 0). No
        // arguments start with an empty provider, 30000 ms and 0 m.
        if (params != null && params.length > 0) {
            Utils.CheckNullParameters("StartGPS", params);

            if (params.length == 1 && (params[0] instanceof NativeObject)) {
                final NativeObject obj = (NativeObject) params[0];

                xoneApp.get().startGps(obj);
                return true;
            } else {
                Utils.CheckIncorrectParamCount("StartGPS", params, 3);

                final String provProvider = StringUtils.SafeToString(params[0]);
                final long minTime = (params.length > 1) ? NumberUtils.SafeToLong(params[1]) : 30000;
                final int minDistance = (params.length > 2) ? NumberUtils.SafeToInt(params[2]) : 0;

                xoneApp.get().startGps(provProvider, minTime, minDistance);
                return true;
            }
        }

        final long minTime = 30000;
        final int minDistance = 0;

        xoneApp.get().startGps("", minTime, minDistance);
        return true;
    }

    @ScriptAllowed
    public boolean stopGps() {
        // Stopping is delegated to the application object and returns its result.
        return xoneApp.get().stopGps();
    }

    @ScriptAllowed
    public boolean startGpsV1(Object... params) {
        // V1 ignores every argument and starts its service on the application object.
        xoneApp.get().startGpsV1Service();
        return true;
    }

    @ScriptAllowed
    public boolean startGpsV2(Object... params) {
        // V2 reads its arguments like doInternalStartGps but starts the V2 service and does not
        // check permissions first.
        if (params != null && params.length > 0) {
            Utils.CheckNullParameters("StartGPS", params);

            if (params.length == 1 && (params[0] instanceof NativeObject)) {
                final NativeObject obj = (NativeObject) params[0];
                xoneApp.get().startGpsV2Service(obj);
                return true;
            } else {
                Utils.CheckIncorrectParamCount("StartGPS", params, 3);

                final String provProvider = StringUtils.SafeToString(params[0]);
                final long minTime = (params.length > 1) ? NumberUtils.SafeToLong(params[1]) : 30000;
                final int minDistance = (params.length > 2) ? NumberUtils.SafeToInt(params[2]) : 0;

                xoneApp.get().startGpsV2Service(provProvider, minTime, minDistance);
                return true;
            }
        }

        final long minTime = 30000;
        final int minDistance = 0;

        xoneApp.get().startGpsV2Service("", minTime, minDistance);
        return true;
    }

    @ScriptAllowed
    public boolean stopGpsV1() {
        // Each stop call returns the application's result for the matching service.
        return xoneApp.get().stopGpsV1Service();
    }

    @ScriptAllowed
    public boolean stopGpsV2() {
        return xoneApp.get().stopGpsV2Service();
    }

    @ScriptAllowed
    public int startCamera(Object... params) throws Exception {
        // Opens the camera or a file picker for a property of the last edit view. A string form
        // gives the property and type, with fixed defaults: system camera, no limits, quality 90,
        // no callbacks. A script object adds useInternalCamera, size, width, height, quality,
        // maxDuration and onSuccess/onCancelled callbacks. The type "video", "photo" or "attach"
        // selects the action.
        Utils.CheckNullParameters("StartCamera", params);
        Utils.CheckIncorrectParamRange("StartCamera", params, 1, 2);
        String prop, sType;
        final boolean useInternalCamera;
        final int maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration;
        final Function onSuccess, onCancelled;

        if (params[0] instanceof CharSequence) {
            prop = Utils.SafeGetParameter(params, 0, null);
            sType = Utils.SafeGetParameter(params, 1, "photo");

            if (TextUtils.isEmpty(sType)) {
                sType = "photo";
            }

            useInternalCamera = false;
            maxFileSize = 0;
            maxFileWidth = -1;
            maxFileHeight = -1;
            compressQuality = 90;
            onSuccess = null;
            onCancelled = null;
            maxDuration = -1;
        } else if (params[0] instanceof NativeObject) {
            final NativeObject obj = (NativeObject) params[0];
            prop = RhinoUtils.SafeGetString(obj, "propName", "");
            sType = RhinoUtils.SafeGetString(obj, "type", "photo");

            if (TextUtils.isEmpty(sType)) {
                sType = "photo";
            }

            useInternalCamera = RhinoUtils.SafeGetBoolean(obj, "useInternalCamera", false);
            maxFileSize = RhinoUtils.SafeGetInt(obj, "size", 0);
            maxFileWidth = RhinoUtils.SafeGetInt(obj, "width", -1);
            maxFileHeight = RhinoUtils.SafeGetInt(obj, "height", -1);
            compressQuality = RhinoUtils.SafeGetInt(obj, "quality", 90);
            maxDuration = RhinoUtils.SafeGetInt(obj, "maxDuration", -1);
            onSuccess = RhinoUtils.SafeGetFunction(obj, "onSuccess", null);
            onCancelled = RhinoUtils.SafeGetFunction(obj, "onCancelled", null);
        } else if (params[0] == null) {
            throw new IllegalArgumentException("StartCamera(): Empty parameter");
        } else {
            throw new IllegalArgumentException("StartCamera(): Unknown parameter type " + params[0].getClass().getSimpleName());
        }

        if (TextUtils.isEmpty(sType)) {
            throw new IllegalArgumentException("StartCamera" + "(): Empty type argument");
        }

        // The script's self object is read here so the camera callbacks can run against it later.
        IXoneObject objSelf = getSelfObject();
        xoneApp app = xoneApp.get();
        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();

        if (activity == null) {
            return -1;
        }

        // The selected property is stored on the activity before launching, so the result handler
        // knows where to write the file.
        activity.setPropSelected(prop);

        switch (sType) {
            case "video":
                doStartCameraPermissionCheck(activity, useInternalCamera, false, true, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration, onSuccess, onCancelled, objSelf);
                break;
            case "photo":
                doStartCameraPermissionCheck(activity, useInternalCamera, true, false, maxFileSize, maxFileWidth, maxFileHeight, compressQuality, maxDuration, onSuccess, onCancelled, objSelf);
                break;
            case "attach":
                // "attach" skips the camera and opens the activity's file picker for the same
                // property.
                activity.pickFile(activity.getDataObject(), prop, "", "false");
                break;
            default:
                throw new IllegalArgumentException("StartCamera(): Unknown type " + sType);
        }

        return 0;
    }

    @ScriptAllowed
    public static int startSignature(Object... params) throws Exception {
        // Opens the signature screen for a property of the last edit view's data object. Width and
        // height limits are required; a background image, orientation and stroke color are
        // optional. The property must exist on the data object, otherwise IllegalArgumentException
        // is thrown before anything opens.
        Utils.CheckNullParameters("StartSignature", params);

        Utils.CheckIncorrectParamRange("StartSignature", params, 3, 6);

        xoneApp app = xoneApp.get();
        XoneBaseActivity activity = (XoneBaseActivity) app.getLastEditView();

        if (activity == null) {
            throw new IllegalStateException("StartSignature" + "(): Error, lastEditView == null");
        }

        String prop = StringUtils.SafeToString(params[0]);
        int maxWidth = NumberUtils.SafeToInt(params[1]);
        int maxHeight = NumberUtils.SafeToInt(params[2]);
        File file = null;

        if (params.length >= 4) {
            String path = StringUtils.SafeToString(params[3]);

            if (!TextUtils.isEmpty(path)) {
                // A background path that cannot be resolved throws; an empty path simply means no
                // background.
                String absPathFile = Utils.getPathFromAllDirectories(app.getAppName(), app.getExecutionPath(), path);

                if (absPathFile == null) {
                    throw new IllegalArgumentException("StartSignature" + "(): Empty file path");
                }

                file = new File(absPathFile);
            }
        }

        String strOrientation = params.length >= 5 ? StringUtils.SafeToString(params[4]) : null;
        String strHexColor = params.length >= 6 ? StringUtils.SafeToString(params[5]) : null;
        IXoneObject objData = activity.getDataObject();

        if (objData == null) {
            throw new IllegalStateException("StartSignature" + "(): Error, dataObject == null");
        }

        if (!objData.FieldExists(prop)) {
            throw new IllegalArgumentException("StartSignature(): Error, property " + prop + " does not exist");
        }

        activity.setPropSelected(prop);

        // The interval passed to the signature screen is fixed at 120000.
        startSignIntent(activity, 120000, maxWidth, maxHeight, file, strOrientation, strHexColor);
        return 0;
    }

    @ScriptAllowed
    public int captureImage(Object... params) throws Exception {
        Utils.CheckNullParameters("CaptureImage", params);
        Utils.CheckIncorrectParamRange("CaptureImage", params, 1, 2);

        // The options text defaults to empty and is interpreted by the activity's captureImage.
        String prop = StringUtils.SafeToString(params[0]);
        String options = params.length > 1 ? StringUtils.SafeToString(params[1]) : "";

        XoneBaseActivity fragmentActivity = (XoneBaseActivity) getApp().getLastEditView();

        if (fragmentActivity == null) {
            throw new NullPointerException("No active edit view found");
        }

        fragmentActivity.captureImage(prop, options);
        return 0;
    }

    @ScriptAllowed
    public boolean refresh(Object... params) {
        // Refreshes named properties of the last edit view. In FullAuto refresh mode it returns
        // true at once, as refreshing is handled elsewhere. One argument is split on commas and
        // several are taken one by one; quotes are stripped and duplicates dropped in order, so
        // "'name','age'" refreshes name then age.
        xoneApp app = xoneApp.get();

        if (app.getRefreshMode() == RefreshMode.FullAuto) {
            return true;
        }

        IXoneActivity activity = (IXoneActivity) app.getLastEditView();

        if (activity == null) {
            Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI refresh(): Cannot refresh properties, no activity was found");
            return false;
        }

        final LinkedHashSet<String> props = new LinkedHashSet<>();

        if (params != null && params.length > 0) {
            if (params.length == 1) {
                final String stringParams = StringUtils.SafeToString(params[0]);
                final String[] split = stringParams.split(",");

                for (String s : split) {
                    props.add(cleanScriptStringValue(s));
                }
            } else {
                for (final Object param : params) {
                    props.add(cleanScriptStringValue(StringUtils.SafeToString(param)));
                }
            }
        }

        // Children are flagged for refresh before Refresh runs; with no arguments the set passed
        // is empty.
        activity.setRefreshChildren(true);
        activity.Refresh(props);
        return true;
    }

    @ScriptAllowed
    public boolean refreshAll(Object... params) {
        // Unlike refresh, this ignores the refresh mode. With names it works like refresh and
        // returns true; with none it calls Refresh(null) and returns false.
        IXoneActivity activity = (IXoneActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            Utils.DebugLog("XOneAndroidFramework", "XoneGlobalUI refreshAll(): Cannot refresh properties, no activity was found");
            return false;
        }

        if (params != null && params.length != 0) {
            final LinkedHashSet<String> props = new LinkedHashSet<>();

            if (params.length == 1) {
                final String stringParams = StringUtils.SafeToString(params[0]);
                final String[] split = stringParams.split(",");

                for (String s : split) {
                    props.add(cleanScriptStringValue(s));
                }
            } else {
                for (final Object param : params) {
                    props.add(cleanScriptStringValue(StringUtils.SafeToString(param)));
                }
            }

            activity.setRefreshChildren(true);
            activity.Refresh(props);
            return true;
        }

        activity.Refresh(null);
        return false;
    }

    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            return -1;
        }

        // The activity handles the arguments and returns its own code; -1 only means no edit view.
        return activity.refreshValue(params);
    }

    @ScriptAllowed
    public int setSelection(Object... params) {
        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity == null) {
            return -1;
        }

        // Selection is forwarded to the activity, which interprets the position.
        return activity.setSelection(params);
    }

    @ScriptAllowed
    public int openEditView(Object... params) throws Exception {
        // A collection name creates a new object, adds it to that collection and opens it; a data
        // object opens as is. It opens in the last edit view when present, otherwise in the main
        // entry.
        Utils.CheckNullParameters("OpenEditView", params);
        Utils.CheckIncorrectParamCount("OpenEditView", params, 1);
        IXoneObject obj;

        if (params[0] instanceof CharSequence) {
            final String sCollection = params[0].toString();
            final IXoneCollection collection = getAppData().GetCollection(sCollection);

            obj = collection.CreateObject();
            collection.AddItem(obj);
        } else if (params[0] instanceof IXoneObject) {
            obj = (IXoneObject) params[0];
        } else {
            throw new IllegalArgumentException("OpenEditView" + "(): Unknown parameter type");
        }

        XoneBaseActivity activity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (activity != null) {
            activity.editCustomObject(obj);
        } else {
            mainEntry entry = xoneApp.get().getMainEntry();

            if (entry == null) {
                throw new NullPointerException("OpenEditView" + "(): Cannot find activity");
            }

            entry.editCustomObject(obj);
        }

        return 0;
    }


	@ScriptAllowed
	public int refreshContentRow(Object... oList) throws Exception
	{
		XoneBaseActivity lastEditView = (XoneBaseActivity)xoneApp.get().getLastEditView();
		if (lastEditView == null) {
			throw new NullPointerException(
					"RefreshContentRow" +
					"(): Cannot find activity");
		}
		// These forwarding methods throw when no edit view exists instead of returning -1.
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
		// The web view property and script are read by the activity from the forwarded arguments.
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

		// The map route request is forwarded as is; the activity reads the map property and
		// coordinates.
		return lastEditView.drawMapRoute(oList);
	}

	@ScriptAllowed
	public int returnToMainMenu() {
		// Both flags are passed to closeAllActivities, which does the work of returning to the
		// menu.
		xoneApp.closeAllActivities(true, true);
		return 0;
	}

	public void setMessageBoxButtonClick(int nButtonClick)
	{
		// Storing a value of 0 or more ends the 100 ms polling loop of whichever blocking dialog
		// is waiting.
		nResponseButton = nButtonClick;
	}

	public void setMessageBoxResponseButton(int nButton)
	{
		// Same effect as setMessageBoxButtonClick; both write the field the waiting loops read.
		nResponseButton = nButton;
	}

	public int getMessageBoxResponseButton()
	{
		return nResponseButton;
	}

	public void setMessageBoxText(CharSequence sText)
	{
		// Only signDataObject reads this text, after button 1 has been received.
		sResponseText = sText;
	}

	@ScriptAllowed
	@Deprecated
	public static int isApplicationInstalled(Object... oList) {
		// Deprecated alias of isAppInstalled.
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
			pm.getApplicationInfo(sAppName, 0);
			app_installed = true;
		}
		catch (PackageManager.NameNotFoundException e) // Si está instalada no devuelve exception
		{
			app_installed = false;
		}

		// Returns 0 when the package exists and -1 when it does not, rather than a boolean.
		return app_installed ? 0 : -1;
	}

	@ScriptAllowed
	@Deprecated
	public static int uninstallApplication(Object... oList) {
		// Deprecated alias of uninstallApp.
		return uninstallApp(oList);
	}

	@ScriptAllowed
	public static int uninstallApp(Object... oList)
	{
		// ACTION_UNINSTALL_PACKAGE needs API 14, so older devices throw
		// UnsupportedOperationException.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			throw new UnsupportedOperationException(
					"UninstallApp" +
					"() is not available on Android versions below Ice Cream Sandwich");

		Utils.CheckNullParameters("UninstallApp", oList);
		Utils.CheckIncorrectParamCount("UninstallApp", oList, 1);

		// The argument must be a package name; the system uninstall screen then asks the user to
		// confirm.
		Uri packageUri = Uri.parse("package:"+StringUtils.SafeToString(oList[0]));
		Intent uninstallIntent =
				new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		xoneApp.getContext().startActivity(uninstallIntent);

		return 0;
	}


	/**
	 * Obtiene la vista actual.
	 */
	@ScriptAllowed
	public IXoneActivity getView(Object... oList) {
		// Delegates to getWindow, so it takes the same optional data object argument.
		return getWindow(oList);
	}

	/**
	 * Obtiene una lista de ventanas existentes en el objeto UserInterface de la applicación, se podrá limitar el tipo de elementos a recuperar
	 * @param oList : Tipo de ventana a buscar, por ejemplo: clientes, proveedores, productos, etc
	 * @return Lista de ventanas existentes
	 */
	@ScriptAllowed
	public NativeArray getViewStack(Object... oList) {
		// Delegates to getWindowStack with the same collection-name filters.
		return getWindowStack(oList);
	}

	/**
	 * Obtiene una ventana. Por defecto obtiene la última ventana, aunque es posible obtener otra ventana pasando su objeto de datos.
	 */
	@ScriptAllowed
	public IXoneActivity getWindow(Object... oList)
	{
		// With no argument or a null first argument the last edit view is returned; a data object
		// returns the activity showing it; any other type returns null.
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
		// Every argument becomes a collection-name filter; with none, every live activity is
		// returned.
		if (oList != null) {
			for(Object oFilter : oList)
				vFiltersArray.add(StringUtils.SafeToString(oFilter));
		}

		// Tomamos la instancia actual de la aplicación en ejecución
		xoneApp xoneApp =null;
		// The local variable has the same name as the class, and get() is a static call, which
		// Java resolves from the type even though the local is null at that point.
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
					// An activity matches a filter when its data object's owner collection name is
					// in the list; with no filter the earlier branch has already added it.
					if (!TextUtils.isEmpty(sXoneObject) && vFiltersArray.contains(sXoneObject))
						vActivityStack.add(activity);
				}
			}
		}

		// The Java list is converted to a script array for the caller.
		return TypeConverter.toJavascript(vActivityStack);
	}

	/**
	 * Recupera un control de la actividad actual por su nombre
	 */
	@SuppressWarnings("unchecked")
	@ScriptAllowed
	public <T extends View> T getControl(Object... oList) {
		// Looks up a control by name in the last edit view and returns null when none is open; an
		// empty name throws.
		Utils.CheckNullParameters("GetControl", oList);
		Utils.CheckIncorrectParamCount("GetControl", oList, 1);

		String sControlName = StringUtils.SafeToString(oList[0]);
		if (TextUtils.isEmpty(sControlName)) throw new IllegalArgumentException("GetControl"+"(): Empty control name");

		IXoneActivity curActivity=(IXoneActivity) xoneApp.get().getLastEditView();

		if (curActivity == null)
			return null;

		return curActivity.findControlByName(sControlName);
	}

	@ScriptAllowed
	public int pickFile(Object... oList) throws Exception
	{
		// Without an edit view this throws XoneGenericException instead of returning a code.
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
		// System.gc only suggests a collection; the method returns true whether or not the VM runs
		// one.
		System.gc();
		return true;
	}

	/**
	 * Vuelca la memoria de la aplicación en un archivo
	 */
	@ScriptAllowed
	public boolean dumpMemory(Object...oList) throws IOException{
		// Writes an hprof heap dump to the named file, resolved against the app's directories.
		Utils.CheckNullParameters("DumpMemory", oList);
		Utils.CheckIncorrectParamCount("DumpMemory", oList, 1);

		String sMemoryDumpFileName = StringUtils.SafeToString(oList[0]);
		if (TextUtils.isEmpty(sMemoryDumpFileName))
			throw new IllegalArgumentException("DumpMemory"+ "(): Empty file path argument");

		xoneApp xoneApp=getApp();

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
		// The arguments are ignored; the lock check is done by Utils.isDeviceLocked.
		return Utils.isDeviceLocked(xoneApp);
	}

	@ScriptAllowed
	public Object startForegroundService(Object... events) {
		// Up to two optional texts are read; string resources supply whichever is missing before
		// the service starts.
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
		// Stops the foreground service and returns null.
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

	public static String cleanScriptStringValue(String sScriptString) {
		// Strips one pair of matching quotes from both ends: "\"abc\"" and "'abc'" become abc,
		// while mixed quotes such as "'abc\"" are left alone. Empty or null input is returned
		// unchanged.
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
		// Shows a data-object dialog and blocks until it is answered. Being synchronized, at most
		// one of these waits runs per instance. The loop ends on an answer, on the flag being
		// cleared, or after counting 1000 ticks while isMessageBoxNotCreated is true, which is
		// about 100 seconds.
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
			// Only ticks where the dialog is reported as not created count toward the limit, so a
			// dialog waiting normally for the user never times out.
			while (nResponseButton<0 && bIsExecuting && notCreatedTries<1000) {
				Thread.sleep(100L);
				if (getApp().isMessageBoxNotCreated())
					notCreatedTries++;
			}

			nRet = nResponseButton;
			bIsExecuting=false;
			return nRet;
		} catch (InterruptedException e) {
			// The interrupt status is restored before rethrowing so callers further up can still
			// see it.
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
		// Shows a dialog with the default button text and no second button, blocking like the
		// other overloads; the finally block always clears the flag.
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

			// The returned value is whatever the dialog side stored, or -1 when the wait ended
			// through the flag or the limit.
			nRet = nResponseButton;
			return nRet;
		}
		finally
		{
			bIsExecuting=false;
		}
	}

	/**
	 * Six-argument form used by msgBoxWithSound. Its loop has no not-created limit, so it waits
	 * until a button arrives or the flag is cleared.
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
		// The single shared SoundManager gets the new settings before playback, then plays and
		// vibrates in that order.
		SoundManager soundInstance = SoundManager.getGlobalUiInstance();
		soundInstance.refresh(settings);
		soundInstance.playSound();
		soundInstance.doDefaultVibration();
		return true;
	}

	private static boolean isAppInLockTaskMode(){
		ActivityManager manager = getActivityManager();
		boolean lockedMode = false;

		// On API 23 and above any state other than NONE counts as locked, including pinned mode.
		// API 21 and 22 use the older boolean call, and earlier versions always report false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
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
		// The application data object also serves as the script runtime, hence the cast.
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

		// GET_META_DATA is needed for applicationInfo.metaData to be filled in; without it the
		// flag below could not be read.
		List<PackageInfo> installedPackage = pm.getInstalledPackages(PackageManager.GET_META_DATA);
		ArrayList<String> liveAppPackages = new ArrayList<>();

		for (PackageInfo info: installedPackage) {
			if (info.applicationInfo == null)
				continue;

			Bundle metaData = info.applicationInfo.metaData;

			// Only packages whose metadata has isXOneLive set to true are collected.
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
		// The intent names an explicit component in the target package, so only that package's
		// status activity can receive it.
		intentForOpeningXOneLive.setClassName(packageName, "com.pelvera.live.services.CheckServiceStatus");
		intentForOpeningXOneLive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentForOpeningXOneLive.setAction(Intent.ACTION_VIEW);

		try {
			// SecurityException is logged and ignored; other failures, such as a missing activity,
			// reach the caller.
			xoneApp.startActivity(intentForOpeningXOneLive);
		} catch (SecurityException e) {
			// Se registra y se ignora la excepción
			String message = sourceMethodName + "(): SecurityException when trying to launch XOneLive in package " + packageName + ". Suppressing exception.";
			Utils.DebugLog("XOneAndroidFramework", message);
		}
	}

	private static IDrawingControl getGestureProperty(String methodName, String tag){
		// Drawings are looked up in the current activity, cast to XoneBaseActivity, rather than in
		// the last edit view; each missing step throws with the method name.
		XoneBaseActivity baseActivity = (XoneBaseActivity) xoneApp.get().getCurrentActivity();
		if (baseActivity == null)
			throw new NullPointerException(methodName + "(): baseActivity == null");

		View vContent = baseActivity.findViewById(android.R.id.content);
		if (vContent == null)
			throw new NullPointerException(methodName + "(): vContent == null");

		View vDrawingProperty = vContent.findViewWithTag(tag);

		if (vDrawingProperty == null)
			throw new NullPointerException(methodName + "(): vDrawingProperty == null");

		// The tagged view must implement IDrawingControl; any other view type fails this cast.
		return (IDrawingControl)vDrawingProperty;
	}

	private IXoneObject getSelfObject() {
		// Returns the script's global "self" when it is a data object, and null when there is no
		// global scope or another value.
		ScriptableObject scope = XOneJavascript.getGlobalScope();

		if (scope == null)
			return null;

		Object object = scope.get("self");
		return (object instanceof IXoneObject) ? (IXoneObject) object : null;
	}

	private static void launchSceneViewerIntent(String sIntentString) {
		mainEntry activity = getApp().getMainEntry();

		if (activity == null)
			throw new NullPointerException("Cannot find activity");

		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(Uri.parse(sIntentString));
		// setPackage limits the intent to one viewer package, so ActivityNotFoundException is
		// thrown when that package is missing.
		in.setPackage("com.google.ar.core");
		activity.startActivity(in);
	}

	private static EditFramePage getNewEditFramePage(IXoneObject obj) throws Exception
	{
		// Builds a detached edit frame page for showToast. The view layout of the object's
		// collection is cloned, the first frame under its first key is found, and the frame is
		// initialized with wrap-content size and the app's base width and height before its view
		// is created.
		if (obj == null)
			throw new IllegalArgumentException("Data object cannot be null");

		xoneApp appData = xoneApp.get();
		FragmentActivity baseActivity = appData.getLastEditView();

		if (baseActivity == null)
			throw new IllegalArgumentException("Cannot find last edit view");

		IXoneCollection hiddenCollection = obj.getOwnerCollection();

		EditFramePage frame = new EditFramePage(baseActivity);

		XoneViewLayoutV2 visibleViewLayout = hiddenCollection.getViewLayout();
		if (visibleViewLayout == null)
			throw new IllegalStateException("Cannot obtain view layout for content " + hiddenCollection.getName());

		// Working on a clone leaves the collection's shared layout unchanged.
		XoneViewLayoutV2 visibleViewLayoutClone = visibleViewLayout.clone(1);
		List<String> keys = visibleViewLayoutClone.getRootLayout().getOrderedKeys();

		// A layout with no keys has nothing to render, so it is reported instead of producing an
		// empty toast.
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

	private static boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(xoneApp.get());

		// Only a SUCCESS result counts; an outdated or disabled Play services install gives false.
		return (result == ConnectionResult.SUCCESS);
	}

	private boolean askUserForGpsPermissionGoogle() {
		// Asks Play services to check location settings and shows the resolution dialog when they
		// are off. It returns false when Play services are missing or the edit view cannot deliver
		// activity results, which sends the caller to the settings-screen path. Tasks.await
		// blocks, and it throws when called on the main thread.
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
			// Settings that are already satisfied return true without showing anything.
			return response != null;
		} catch (ExecutionException e) {
			Throwable cause = ExceptionUtils.unwrapExecutionException(e);
			// Causes that cannot be resolved with a dialog are rethrown unchecked to the script.
			if (!(cause instanceof ResolvableApiException))
				throw ExceptionUtils.throwUnchecked(cause);

			ResolvableApiException exception = (ResolvableApiException)cause;

			// Only RESOLUTION_REQUIRED opens the dialog; other resolvable codes fall through and
			// still return true.
			if (exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
				// El GPS está apagado, pedimos habilitarlo.
				try {
					// The callback is registered before the dialog starts so that its result can
					// be matched by request code; a pending callback blocks a second dialog.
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

	private static Calendar toDate(Object value) {
		// Script Date objects are recognized by class name and converted by TypeConverter; any
		// other value goes to ObjUtils.SafeToDate, and a null result makes addCalendarItem reject
		// the date.
		if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
			Scriptable nd = (Scriptable)value;
			return TypeConverter.toJavaCalendar(nd);
		}

		return ObjUtils.SafeToDate(value);
	}
}
