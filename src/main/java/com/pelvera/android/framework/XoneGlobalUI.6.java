package com.pelvera.android.framework;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.pelvera.android.calendarlink.XoneCalendarLink;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.data.NodeData;
import com.pelvera.android.framework.receivers.HardwareBarcodeScannerReceiver;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.threading.XOneExecutor;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.print.interfaces.IXonePrint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject {
	IXonePrint remotePrintService = null;

	@ScriptAllowed
	public int setFeedMode(Object... parameters) throws IOException {
        Utils.CheckNullParameters("SetFeedMode", parameters);
        Utils.CheckIncorrectParamCount("SetFeedMode", parameters, 1);

		// The printer service checks run before any parameter is read. Only failures inside the
		// print call itself are turned into -1.
		isPrinterServerInstalled();
		isPrinterServerBinded();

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
			File rfile = Utils.getFile(app.getAppName(), app.getExecutionPath(), random.nextInt() + "_TEMP", false, 1);
            Utils.downloadFileSync(path,rfile.getAbsolutePath());
			if (rfile.exists())
				path = rfile.getAbsolutePath();
		}

		String align;

		int width;

		int height;

		int position;

		// If any of the last four parameters fails to convert, all four fall back together to
		// 300x300, "center", position 0, not just the one that failed.
		try
		{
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


        // With any parameters given, the first four are all read, so a shorter array does not keep
        // the app-name defaults.
        if (parameters != null){
            appName = StringUtils.SafeToString(parameters[0]);
            needsConfirmation = StringUtils.ParseBoolValue(StringUtils.SafeToString(parameters[1]),true);
            shortcutName = StringUtils.SafeToString(parameters[2]);
            String iconStr = StringUtils.SafeToString(parameters[3]);
            icon = Utils.getFile(appName, app.getExecutionPath(), iconStr, false, 2);

            // Remaining parameters are "key=value" extras
            for (int i = 4; i < parameters.length; i++){
                String keyValue = StringUtils.SafeToString(parameters[i],null);
                if (keyValue != null){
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

        // A null or empty array removes the shortcut named after the current app; otherwise
        // exactly two parameters are required.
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

            // Each group call works on the most recent edit view and returns -1 when there is
            // none.
            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return editView.showGroup(parameters);
    }

    @ScriptAllowed
    public int hideGroup(Object... parameters){

        XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
        if (editView == null)
            return -1;

        return  editView.hideGroup(parameters);
    }

    @ScriptAllowed
    public int toggleGroup(Object... parameters){

        XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
        if (editView == null)
            return -1;

        return  editView.toggleGroup(parameters);

    }

    @ScriptAllowed
    public int lockGroup(Object... parameters){

            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return  editView.lockGroup(parameters);

    }

    @ScriptAllowed
    public int unlockGroup(Object... parameters){

            XoneBaseActivity editView = (XoneBaseActivity) getApp().getLastEditView();
            if (editView == null)
                return -1;

            return  editView.unlockGroup(parameters);

    }


	@ScriptAllowed
	public boolean moveToBackground()
	{
		// This opens the home screen in a new task; the app's activities stay alive behind it.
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

        // moveTaskToFront only exists from Honeycomb on, so older releases report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return  false;

        } else {

            mainEntry app = getApp().getMainEntry();
            if (app == null)
                return false;

            am.moveTaskToFront(app.getTaskId(),0);

            return  true;
        }
    }


    @ScriptAllowed
    public int executeActionAfterDelay(Object... parameters){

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


        // The node text is parsed here, so its name and parameters are fixed at scheduling time.
        NodeData nodeData = new NodeData(node);

        EditViewExecuteNode evExecuteNode = EditViewExecuteNode.getRunnable(activity,xoneObject,activity.getHandler(),nodeData.getNodeName(),0,false,nodeData.getParameters(),null);

        ScheduledExecutorService exector = XOneExecutor.getExecuteActionAfterDelayExecutor();
        // The delay is in seconds and becomes whole milliseconds, e.g. 1.5 becomes 1500 and 0.0005
        // becomes 0. The activity and data object are captured now, so the node runs against them
        // even if another edit view is opened before it fires.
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

        // The value is not applied here; it is handed to the activity's handler, which runs it on
        // that handler's thread.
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
        msg.what = 1014;

        Bundle b = new Bundle();
        // The script's first argument is sent as "message", and "title" is always empty.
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

		// Like the wait dialog calls, this only posts a request; 0 means it was queued, not that
		// the object was found or shown.
		Message msg = activity.getHandler().obtainMessage();
		Bundle b = new Bundle();

		b.putString("name", objectName);
		b.putString("type", objectType);

		msg.setData(b);
		msg.what = 1009;

		activity.getHandler().sendMessage(msg);

		return 0;
	}

	@ScriptAllowed
	public int startWifi()
	{
		WifiManager manager = getWifiManager();

		if(!manager.isWifiEnabled())
			manager.setWifiEnabled(true);

		return 0;
	}

	@ScriptAllowed
	public int stopWifi()
	{
		WifiManager manager = getWifiManager();

		if(manager.isWifiEnabled())
			manager.setWifiEnabled(false);

		return 0;
	}

	@ScriptAllowed
	public int isWifiEnabled()
	{
		WifiManager manager = getWifiManager();

		if(manager.isWifiEnabled())
			return 1;

		return 0;
	}

	@ScriptAllowed
	public boolean isWifiConnected()
	{
		ConnectivityManager manager = getConnectivityManager();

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
		Utils.CheckNullParameters("StartScanner", parameters);

        Utils.CheckIncorrectParamRange("StartScanner", parameters, 1, 3);

        // A script object only triggers a scan on the SNOPOW M9_LTE, using its "mode" (default
        // "manual") and "onCodeScanned" callback. On any other device this path returns false.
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

            // The second parameter is never read here; the model is taken only when exactly three
            // parameters are given.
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
        Utils.CheckNullParameters("SetLanguage", parameters);
        Utils.CheckIncorrectParamCount("SetLanguage", parameters, 1);

		// Locale.US keeps lower-casing independent of the current default locale, which this
		// method is about to change.
		String language = StringUtils.SafeToString(parameters[0]).toLowerCase(Locale.US);

		// An empty language skips the locale change but is still saved, replacing any earlier
		// choice.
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
		ed.commit();

		String packageName = xoneApp.get().getPackageName();

		Intent startActivity = getPackageManager().getLaunchIntentForPackage(packageName);

		if(startActivity == null)
			throw new NullPointerException("SetLanguage" + "(): Cannot find launch intent");

		// The app is restarted at mainEntry with CLEAR_TOP so existing screens are rebuilt under
		// the new configuration.
		startActivity.setClass(xoneApp.get(), mainEntry.class);
		startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		xoneApp.get().startActivity(startActivity);

		return 0;
	}


	@ScriptAllowed
	public long addCalendarItem(Object... parameters)
	{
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
            dateTo = RhinoUtils.SafeGetCalendar(param,"startDate",null);
         }else{
            title = StringUtils.SafeToString(parameters[0]);
            description = StringUtils.SafeToString(parameters[1]);
            location = StringUtils.SafeToString(parameters[2]);
            dateFrom = toDate(parameters[3]);
            dateTo = toDate(parameters[4]);
        }

        // A missing date in either form throws rather than creating an open-ended event.
        if (dateFrom == null)
            throw new IllegalArgumentException("AddCalendarItem" + "(): Empty start date");
        if (dateTo == null)
            throw new IllegalArgumentException("AddCalendarItem" + "(): Empty end date");


        eventData = new Bundle();
        eventData.putString("title", title);
        eventData.putString("description", description);
        eventData.putString("eventLocation", location);
        // Both dates are sent as milliseconds since the epoch. Events are always created as not
        // all-day and with an alarm.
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

		float seconds = NumberUtils.SafeToFloat(parameters[0]);

		// Seconds become whole milliseconds, e.g. 0.25 sleeps 250 ms. Zero or negative values
		// return false at once. The calling thread is blocked for the whole wait.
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
        return Utils.startReplicator(getApp(),"FrameworkGlobalUI", null,null);
    }


    @ScriptAllowed
    public static boolean stopReplica(){
        return Utils.startReplicator(getApp(),"FrameworkGlobalUI","com.pelvera.android.framework.replica.stop",null);
    }

    @ScriptAllowed
    public static boolean startLive(Object... parameters){
        Utils.CheckIncorrectParamRange("StartLive", parameters, 0, 1);

        // With no package given, an embedded Live is launched in this package. Otherwise every
        // installed Live app found is launched, and false means none was found.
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
        Activity activity = getApp().getCurrentActivity();

		if(activity == null)
			return -1;

        // The task only moves to the back; its activities are not finished.
        activity.moveTaskToBack(true);

		return 0;
	}


	@ScriptAllowed
	public static int showSoftwareKeyboard(Object... param)
	{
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


				// The tag finds the property's container, and the keyboard targets the edittext
				// child inside it, not the tagged view.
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



                // Focus and the keyboard must be handled on the UI thread, so calls from other
                // threads post to the target view. The result 1 then only means the request was
                // queued.
                if (Utils.isUiThread()) {
                    r.run();
                }else{
                    vFinalView.post(r);
                }

				return 1;

			}
			else
			{
                // Without a tag, 1 means no view had focus and nothing was done, and 0 means the
                // keyboard was requested for the focused view.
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
        XoneBaseActivity a = (XoneBaseActivity) xoneApp.get().getLastEditView();

		// Unlike the show call, a missing edit view throws here instead of returning -1.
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

        // Only the extra images are checked for existence; the first path goes to the merge as
        // given.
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

        boolean rooted = Utils.isDeviceRooted(getApp());

        // The result is inverted from the usual convention: 0 when the device is rooted, 1 when it
        // is not.
        if (rooted){
            return 0;
        }else {
            return 1;
        }

	}


    @ScriptAllowed
    public static boolean launchApplication(Object... param) throws PackageManager.NameNotFoundException, JSONException {
        return launchApp(param);
    }

}
