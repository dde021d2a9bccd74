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

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject
{
	/**
	 * Built once at class load and shared by all instances. Keys are the function names lowercased
	 * with Locale.US, so "IsWifiEnabled" is stored as "iswifienabled" on every device. Lowercasing
	 * with a Turkish default locale would give a dotless ı, and the key would no longer match.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
	private static final int MESSAGEBOX_TIMEOUT = 1000;

	/**
	 * Static, so one map is shared by every XoneGlobalUI instance. Hashtable synchronizes each
	 * individual call, not sequences of calls.
	 */
	private final static Hashtable<String, IRuntimePropertyManager> propManagers = new Hashtable<String, IRuntimePropertyManager>();

	/**
	 * Written only by RemoteServiceConnection. It is null until the print service binds and null
	 * again after it disconnects, so every use must check for null first.
	 */
	IXonePrint remotePrintService = null;
	private RemoteServiceConnection connPrinter = null;
	private boolean wasStartPrintInvoked = false;

	private int nResponseButton;
	private CharSequence sResponseText;
	private boolean bIsExecuting;

	/**
	 * Keeps the pending callback reachable until its result is delivered. The callback sets this
	 * field back to null itself.
	 */
	EnableLocationCallback enableLocationCallback;


	/**
	 * Inner, non-static class, so onActivityResult can reset the enclosing instance's
	 * enableLocationCallback field.
	 */
	class EnableLocationCallback implements IStartActivityForResultCallback
	{
		@Override
		public void onActivityResult(int nResultCode, Intent intent)
		{
			// Cleared for every result code, and the intent is ignored, so a cancelled request
			// ends the same way as an accepted one.
			enableLocationCallback = null;
		}

		@Override
		public int getRequestCode()
		{
			return 8011;
		}
	}

	/**
	 * Tracks the binding to the remote print service. Android delivers both callbacks on the main
	 * thread. onServiceDisconnected signals a lost connection rather than an unbind, and
	 * onServiceConnected may run again later with a new binder.
	 */
	class RemoteServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// asInterface returns the local implementation when the service runs in the same
			// process, and a proxy otherwise. Either way it replaces any earlier reference.
			remotePrintService = IXonePrint.Stub.asInterface(binder);
			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Drop the dead binder so no call goes through it. The field stays null until
			// onServiceConnected runs again.
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	}

	/**
	 * Builds the table describing every function scripts can call on this object: its name, the
	 * kind RTTI_FUNCTION and its parameter list. The second AddParam argument is a type code
	 * passed through unchanged, and the third marks the parameter optional. In every entry here,
	 * optional parameters come after all required ones. For example, SetNotificationLed takes
	 * LedColor and OnDuration, then an optional OffDuration.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData()
	{
		Hashtable<String, IRuntimeTypeInfo> lstNewData = new Hashtable<String, IRuntimeTypeInfo>();


		// MsgBox declares all four parameters optional. MsgBoxEx below is a separate key whose
		// three parameters are all required.
		XoneVBSTypeInfoHolder objParam1 = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ true);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ true);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ true);
		objParam1.AddParam("Template", 8, /*bIsOptional*/ true);
		// Every registration follows the same steps: create the holder, add its parameters, then
		// put it under the lowercased name. Hashtable.put replaces an existing value, so a name
		// registered twice would keep only its last definition.
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ShowToast", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("ShowSnackbar", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Object", 8, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetNotificationLed", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("LedColor", 1, /*bIsOptional*/ false);
		objParam1.AddParam("OnDuration", 1, /*bIsOptional*/ false);
		objParam1.AddParam("OffDuration", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// ID, Title and Text are required, while the data object and the node name are optional
		// and come last.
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

		objParam1 = new XoneVBSTypeInfoHolder("RecognizeSpeech", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("dataobject", 8, /*bIsOptional*/ false);
		objParam1.AddParam("targetproperty", 8, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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

		// Entries without AddParam calls declare no parameters, as here and for the Stop, Get and
		// Is functions that follow.
		objParam1 = new XoneVBSTypeInfoHolder("CreateShortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Unlike CreateShortcut above, which declares nothing, DeleteShortcut requires both
		// AppName and Caption.
		objParam1 = new XoneVBSTypeInfoHolder("DeleteShortcut", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("AppName", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);

		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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


		objParam1 = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("MessageText", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Caption", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Options", 3, /*bIsOptional*/ false);
		objParam1.AddParam("Sound", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Vibrate", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Repeat", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);




		objParam1 = new XoneVBSTypeInfoHolder("PlaySound", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Sound", 1, /*bIsOptional*/ false);
		objParam1.AddParam("Repeat", 3, /*bIsOptional*/ true);
		objParam1.AddParam("ContinuePlaying", 6, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);



		// The lowercase first letter makes no difference to lookup. The key becomes
		// "playsoundandvibrate", the same as a PascalCase spelling would give.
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


		// PlaySoundVolumen and SetPlaySoundVolume are separate keys with identical signatures, and
		// changing one does not change the other. The same holds for the Volumen/Volume getters
		// below, LaunchApp/LaunchApplication, IsApplicationInstalled/IsAppInstalled and
		// UninstallApplication/UninstallApp.
		objParam1 = new XoneVBSTypeInfoHolder("PlaySoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Value", 2, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("SetPlaySoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Value", 2, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("GetSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetSoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetMaxSoundVolumen", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("GetMaxSoundVolume", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);



		// StartGPSV1/StopGPSV1 and the V2 pair below are independent keys alongside
		// StartGPS/StopGPS. Each has its own holder with no parameters.
		objParam1 = new XoneVBSTypeInfoHolder("StartGPSV1", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPSV1", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


		objParam1 = new XoneVBSTypeInfoHolder("StartGPSV2", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopGPSV2", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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


		objParam1 = new XoneVBSTypeInfoHolder("Sleep", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("seconds", 3, /*bIsOptional*/ false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StartReplica", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopReplica", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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


		objParam1 = new XoneVBSTypeInfoHolder("StartScanner", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// These three parameters belong to StartScanner even though put already ran. The table
		// holds the same holder object, so the later AddParam calls change the stored entry. The
		// next reassignment of objParam1 must stay after these calls, or the parameters would
		// attach to the following function instead.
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

		objParam1 = new XoneVBSTypeInfoHolder("StartPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);
		// Same order as StartScanner: put runs before AddParam. The optional "printer" parameter
		// still ends up on the stored StartPrint entry because the table holds the same object.
		objParam1.AddParam("printer", 255, /*bIsOptional*/ true);

		objParam1 = new XoneVBSTypeInfoHolder("EndPrint", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);
		// EndPrint's required Timeout is added after put, as for StartPrint. It must come before
		// objParam1 is reassigned on the next line.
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

		objParam1 = new XoneVBSTypeInfoHolder("UseLastPrinter", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("sw", 1, /*bIsOptional*/ true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);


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

		objParam1 = new XoneVBSTypeInfoHolder("SendMail", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("to", 1, false);
		objParam1.AddParam("cc", 1, false);
		objParam1.AddParam("subject", 1, false);
		objParam1.AddParam("text", 1, false);
		objParam1.AddParam("attachment", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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

		objParam1 = new XoneVBSTypeInfoHolder("StartCamera", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("PropName", 1, false);
		objParam1.AddParam("Type", 1, false);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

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

		// Lowercased to "pickfile" like every other key, so the camelCase spelling here has no
		// effect on lookup.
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

		objParam1 = new XoneVBSTypeInfoHolder("IsDeviceLocked", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Secure", 6, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StartForegroundService", RuntimeTypeInfoType.RTTI_FUNCTION);
		objParam1.AddParam("Title", 1, true);
		objParam1.AddParam("Text", 1, true);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		objParam1 = new XoneVBSTypeInfoHolder("StopForegroundService", RuntimeTypeInfoType.RTTI_FUNCTION);
		lstNewData.put(objParam1.getName().toLowerCase(Locale.US), objParam1);

		// Nothing in this class adds to the table after this method returns. Only the field
		// reference is final, so the entries themselves could still be changed from elsewhere.
		return lstNewData;
	}
}
