package com.pelvera.android.framework;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.features.MediaRecorderManager;
import com.pelvera.android.framework.soundmanager.SoundManager;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.print.interfaces.IXonePrint;
import com.pelvera.xml.XmlDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * @brief Wrapper para nuestro objeto UI
 */

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject {

	IXonePrint remotePrintService = null;
	
	@ScriptAllowed
	public static double getLastKnownLocationLongitude() {
		Location loc;
		try {
			if (!PermissionManager.isPermissionGrantedFullCheck(
					xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationLongitude(): Location permissions are " +
						"not granted yet. Returning 0");
				// A 0 here, like every 0 below, cannot be told apart from a real reading of 0. It
				// is returned for a missing permission, no enabled provider, no cached fix, or any
				// exception.
				return 0;
			}
			
			LocationManager locationManager = getLocationManager();
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.NO_REQUIREMENT);
			// Only enabled providers are considered. With no accuracy requirement, any enabled
			// provider may be chosen, so the fix can be coarse or stale.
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
				// Provider and date getters use "" as their "no data" value instead of 0.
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
			// Locale.US keeps the digits ASCII. The time is rendered in the device's default time
			// zone, not UTC.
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
				 
		// A random UUID keeps each recording from overwriting an earlier file.
		String outputFile = "sound_" + 
				UUID.randomUUID().toString();
		
		outputFile = Utils.getAbsolutePath(oApp, 
				oApp.getAppName(), 
				oApp.getExecutionPath(), 
				outputFile, false, 1);
		
		MediaRecorderManager mediaRecorder = MediaRecorderManager.getInstance();
		
		// Only one recording session may exist at a time, because the recorder is a process-wide
		// singleton.
		if( mediaRecorder.isRecording()) {
			throw new java.lang.IllegalStateException(
				"StartAudioRecord" + "(): A recording session is already in " +
					"place");
		}
		
		// The shared recorder is reset before being configured so settings from an earlier session
		// do not carry over.
		mediaRecorder.reset();
		
		String extension = "";
		
		// From Jelly Bean on the recording is MPEG-4 with HE-AAC (.mp4); older devices get 3GP
		// with AMR-NB (.3gp). The extension is appended after the path is resolved.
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
		// The timeout is in seconds and the recorder takes milliseconds, e.g. 30 gives 30000. A
		// timeout of 0 is passed through unchanged.
		mediaRecorder.setMaxDuration( (nTimeout > 0) ? nTimeout * 1000 : nTimeout );
		mediaRecorder.setCallbackNode(callbackNodeName);
		mediaRecorder.setDestinationProperty(propertyName);
		
		mediaRecorder.start();
				
		return 0;		
	}
	
	@ScriptAllowed
	public int stopAudioRecord(){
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
		
		// With value true the sound keeps playing if it was marked to continue; otherwise the
		// global instance is disposed.
		if (sound != null && (!value ||
				 !sound.isContinuePlaying())) { 
			SoundManager.disposeGlobalUiInstance();
		}
		return true;
	}
	
	
	
	class RemoteServiceConnection implements ServiceConnection {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService ) {
			remotePrintService = IXonePrint.Stub.asInterface(boundService);
			Log.d(this.getClass().getSimpleName(), "onServiceConnected()");
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			remotePrintService = null;
			Log.d(this.getClass().getSimpleName(), "onServiceDisconnected()");
		}
	}
	
	private RemoteServiceConnection connPrinter = null;

	private boolean wasStartPrintInvoked = false;
	
	private boolean isPrintServiceDead(IXonePrint service) throws RemoteException {
		
		try {
			// This is a cheap round trip to probe the binder. Only DeadObjectException counts as
			// dead; any other RemoteException goes to the caller.
			service.getLastErrorMessage();
			return false;
		} catch (DeadObjectException e) {
			e.printStackTrace();
			return true;
		}
	}
	
	private void bindPrinterServer(String printType) {
		try 
		{
			// An existing connection is reused only while its service proxy is still live;
			// otherwise both are replaced before binding.
			if (connPrinter == null || remotePrintService == null) {
				remotePrintService = null;
				connPrinter = new RemoteServiceConnection();
			}
			
			// Wait a second before binding the print server
			Thread.sleep(1000);
			int printerType = 999 ;
			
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
			boolean bReturn = xoneApp.getContext().bindService(i, connPrinter, Context.BIND_AUTO_CREATE);
			if(bReturn){
				Utils.DebugLog("XOneAndroidFramework", "XOnePrinterServer binded to global application context");
				int count = 0;
				// onServiceConnected fills remotePrintService asynchronously; the loop gives up
				// after 200 polls and leaves it null, which startPrint reports as a timeout.
				while (remotePrintService == null && (count<(20*10) ) ) {
					try {						
						Thread.sleep(100);						
					}
					catch (Exception ex){
						ex.printStackTrace();						
					}
					
					
					count++;
				}
				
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
		if (connPrinter != null) {
			xoneApp.getContext().unbindService(connPrinter);
			Utils.DebugLog("XOneAndroidFramework", "releaseService()");
		} else {
			Utils.DebugLog("XOneAndroidFramework", "Cannot unbind - service not bound");
		}
	}
	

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

		// A numeric first parameter is an index into the child nodes of printer.xml; any other
		// text is returned unchanged as the printer type.
		try {
			pos = Integer.parseInt( printer );
		} catch (Exception e) {
			// Entonces no es numérico ... será el nombre del printer.
			return printer;
		}

		// Pero debo chequear si el position realmente esta establecido ...

		try {
			String printerXml = getAppData().getAppPath() + "/printer.xml";
			// A missing file, missing root, index past the last node or empty "type" attribute all
			// yield null, which startPrint turns into the datecs fallback.
			File file = new File ( printerXml );
			if ( !file.exists() )
				return null;

			XmlDocument xDoc = XmlDocument.getInstance();
			
			
			FileInputStream ins = new FileInputStream(printerXml);
			try {
				xDoc.Deserialize(xoneApp.get(), getAppData().getAppPath(), ins, false);			
			} finally {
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
			
			// The value is lowercased so the name comparisons in bindPrinterServer match
			// regardless of how printer.xml spells it.
			return attrValue.toLowerCase(Locale.US);
		} catch (Exception e) {
			return printer;
		}
	}

	private static void isPrinterServerInstalled() throws IOException {
		try {
			getPackageManager().getPackageInfo("com.pelvera.print.server", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException(xoneApp.getContext().getString(R.string.printer_module_not_installed));
		}
	}

	/**
	 * Both checks throw IllegalStateException, so print calls fail before touching the service
	 * when startPrint was skipped or did not bind.
	 */
	private void isPrinterServerBinded() {
		if (!wasStartPrintInvoked) {
			throw new IllegalStateException("StartPrint no ha sido invocado en primer lugar");
		}
		
		if (remotePrintService == null) {
			throw new IllegalStateException("StartPrint falló!");
		}
	}
	
	@ScriptAllowed
	public int startPrint(Object... params) throws RemoteException, IOException {
		// Es muy necesario que se verifique la pertinencia del print server antes de
		// realizar cualquier operación
		isPrinterServerInstalled();

		// Set before binding, so print calls after a failed bind report "StartPrint falló!" rather
		// than "not invoked".
		wasStartPrintInvoked = true;
		
		String printerType = getPrinterType( params );
		String printerName;
		try {
			// "tipo$$nombre": the server library is chosen by the part before "$$"
			int x = printerType.indexOf("$$");
			if (x >= 0 )	{
				printerName = printerType.substring(0, x);
			} else {
				printerName = printerType;
			}
		} catch (NullPointerException ne) {
			printerType = "datecs";
			printerName = printerType;
		}
		
		bindPrinterServer( printerName );

		if ( remotePrintService == null ) {
			throw new NullPointerException( "StartPrint timeout." );
		}

		// A dead binder means the print server process is gone; the stale connection is dropped so
		// the retry binds again from scratch, reusing the same params.
		if (isPrintServiceDead(remotePrintService)) {
			Utils.DebugLog("XOneAndroidFramework", "Printing service was killed in the background by Android. Restarting.");
			remotePrintService = null;
			connPrinter = null;
			return startPrint(params);
		}
		
//		Si no se especifica impresora, se usa la seleccionada por el usuario por defecto
		if (!TextUtils.isEmpty(printerType)) {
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
		// Cleared here so every endPrint needs a fresh startPrint. releaseService() unbinds but
		// leaves remotePrintService set, so this flag is what blocks print calls after the job
		// ends.
		wasStartPrintInvoked = false;
		
		int interval = 100;
		int intents = 0;
		
		try {
			// Delay parameter
			String delay = StringUtils.SafeToString(params[0]);
			intents = Integer.parseInt(delay);			
			if (intents != -1){
				intents*=(1000/interval);
			}
		} catch (Exception ignored) {}	
		
		try {
			int count = 0;
			if (intents == 0) {
				intents = 10 * 100;
			}
			else if (intents == -1) {
				// No interval, forever waiting for the mass-printing job to be completed
				count = -2;
			}
				
			if (remotePrintService != null) {
	
				remotePrintService.EndPrint();
				 
				while ((count <intents) &&
						!remotePrintService.hasPrintingAll()
					) {
					
					/** Reset the counter while the user is picking a printer. **/
					if (remotePrintService.isSelectingPrinter()) {
						count = 0;
					}
					
					String errMsg = remotePrintService.getLastErrorMessage();
					// Any error message ends the wait with -3 after the server state is cleared.
					// -2 means the jobs did not all finish in time, and -1 means there was no
					// service.
					if (!TextUtils.isEmpty(errMsg)) {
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
		// Only "true", in any case, enables optimized mode; any other text means false.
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
			// Print methods return -1 for any failure raised by the service call, after the
			// binding checks have passed.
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
		
		String barcodeData = StringUtils.SafeToString(params[0]);
		String type = StringUtils.SafeToString(params[1]);
		// A non-numeric height or width is sent as -1.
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
			// The PDF argument is resolved against the app's execution path before being handed to
			// the print server.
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
	


}
