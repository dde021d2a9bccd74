package com.pelvera.android.framework;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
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
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Script-visible global UI object. Its methods are reached by name through Invoke, and each
 * wrapper returns -1 or false when there is no activity to act on.
 */
@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject {

    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData ();
    /**
     * Static, so one cache is shared by every XoneGlobalUI instance. Keys are always lower-cased
     * with Locale.US, so "ShowToast" and "SHOWTOAST" resolve to the same manager.
     */
    private static final Hashtable<String, IRuntimePropertyManager> propManagers = new Hashtable<String, IRuntimePropertyManager>();
    @Override
    public Object GetPropertyManager(String pName, Object pParam[]) {
        if (propManagers.containsKey(pName.toLowerCase(Locale.US)))
            return (IRuntimePropertyManager)propManagers.get(pName.toLowerCase(Locale.US));
        XoneVBSPropertyManager propManager = new XoneVBSPropertyManager(pName, this, getScriptRuntime(), GetTypeInfo(pName));
        // Parameters are applied only when a manager is first created; a later call with the same
        // name returns the cached manager unchanged and its pParam is ignored.
        propManager.setParameters(pParam);
        propManagers.put(pName.toLowerCase(Locale.US), propManager);
        return propManager;
    }
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String pName) {
        // Returns null for any name that has no type info entry.
        if (lstTypeInfoList.containsKey(pName.toLowerCase(Locale.US)))
        {
                return lstTypeInfoList.get(pName.toLowerCase(Locale.US));
        }
        return null;
    }

    @Override
    public Object Invoke(String pName, int pInvoke, Object pParameters[]) throws Exception {
        // Names are matched lower-cased, so script calls are case-insensitive. Cases stacked
        // together are aliases for one method.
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
            return setMessageBoxResult();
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
            // Unknown names raise a script error carrying the current script line.
            throw new XoneScriptException("Function/Method/Property '" + pName + "' not implemented.", -1, getScriptRuntime().getCurrentCodeLine());
        }
    }

    @ScriptAllowed
    public int showWaitDialog(Object ... pParameters)
    {
        // The cast assumes the last edit view is a XoneBaseActivity. When no edit view exists, -1
        // is returned and nothing is shown.
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        edit.showWaitDialog(pParameters);
        return 0;
    }
    @ScriptAllowed
    public int setWaitDialogText(Object ... pParameters)
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        edit.setWaitDialogText(pParameters);
        return 0;
    }

    @ScriptAllowed
    public int hideWaitDialog()
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        edit.hideWaitDialog();
        return 0;
    }
    @ScriptAllowed
    public int relayout()
    {
        XoneBaseActivity edit = (XoneBaseActivity)xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        edit.relayout();
        return 0;
    }
    @ScriptAllowed
    public int showConsoleReplica()
    {
        // -1 means there is no main entry to show the console on.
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
        // Lock task mode needs API 21 (Lollipop). Older devices get false without any change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return false;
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
    @ScriptAllowed
    public boolean restartApp()
    {
        xoneApp app = getApp();

        // Kill and restart the application
        mainEntry entry = app.getMainEntry();
        if (entry == null)
            return false;
        // The app is shut down before the restart alarm is scheduled. If there is no main entry,
        // nothing is quit and no alarm is set.
        entry.quitApp(true);

        Intent mStartActivity = new Intent(app, mainEntry.class);
        mStartActivity.setAction(Intent.ACTION_MAIN);
        mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code is fixed and FLAG_CANCEL_CURRENT is used, so calling this again before
        // the alarm fires replaces the pending restart instead of queueing a second one.
        int mPendingIntentId = 450224;
        PendingIntent mPendingIntent = PendingIntent.getActivity(app, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = getAlarmManager();
        // RTC uses wall-clock time and does not wake the device, so a sleeping device starts the
        // app only once it wakes. The 3000 ms delay gives quitApp time to finish before the
        // launcher activity is started again.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, mPendingIntent);
        return true;
    }

    @ScriptAllowed
    public boolean isOnCall() {
        AudioManager manager = getAudioManager();
        // Only MODE_IN_CALL counts. Other audio modes, such as MODE_IN_COMMUNICATION, return
        // false.
        return (manager.getMode() == AudioManager.MODE_IN_CALL);
    }

    @ScriptAllowed
    public int setMessageBoxResult(Object ... pParameters)
    {
        Utils.CheckNullParameters("SetMessageBoxResult", pParameters);
        Utils.CheckIncorrectParamCount("SetMessageBoxResult", pParameters, 1);
        // A button value that cannot be parsed becomes 0.
        int button = NumberUtils.SafeToInt(pParameters[0], 0);
        FragmentActivity edit = xoneApp.get().getLastEditView();
        if (edit == null)
            return -1;
        // The tag must match the one used when the custom dialog is shown. If no such dialog is
        // present, this returns -1 and no button result is delivered.
        final XoneDialogFragment dialogFragment = (XoneDialogFragment)edit.getSupportFragmentManager().findFragmentByTag("fragment_custom_dialog");
        if (dialogFragment == null)
            return -1;
        // The dialog is dismissed before the button result is reported.
        dialogFragment.dismiss();
        setMessageBoxButtonClick(button);
        return 0;
    }

    @ScriptAllowed
    public int msgBox(Object ... wvbParameters) throws InterruptedException {
        Utils.CheckNullParameters("MessageBox", wvbParameters);
        Utils.CheckIfUserInterfaceThread("MessageBox");

        // One-argument form: an IXoneObject or a String message. A null argument or any other type
        // throws IllegalArgumentException.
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
            // Otherwise exactly 3 or 4 arguments are accepted, so 2 or more than 4 arguments are
            // rejected.
            Utils.CheckIncorrectParamRange("MessageBox", wvbParameters, 3, 4);
            String title = StringUtils.SafeToString(wvbParameters[0]);
            String message = StringUtils.SafeToString(wvbParameters[1]);
            int buttons = NumberUtils.SafeToInt(wvbParameters[2]);
            // Three arguments mean title, message and button flags.
            if (wvbParameters.length == 3) {
                return doInternalMessageBox(title, message, buttons);
            } else {
                // The fourth argument takes the same IXoneObject-or-String form as the
                // one-argument case, and title and message are passed along with it.
                if (wvbParameters[3] == null)
                    throw new IllegalArgumentException("MessageBox" + "(): Empty parameter");
                else if ((wvbParameters[3] instanceof IXoneObject)) {
                    return doInternalMessageBox((IXoneObject) wvbParameters[3], "", title, message);
                } else if (wvbParameters[3] instanceof String) {
                    return doInternalMessageBox(null, (String) wvbParameters[3], title, message);
                } else
                    throw new IllegalArgumentException("MessageBox" + "(): Unknown parameter of type " + wvbParameters[3].getClass().getName());
            }
        }
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object ... pParameters) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", pParameters);
        // Exactly six arguments: title, message, buttons, two strings, then a final integer.
        Utils.CheckIncorrectParamCount(  "MessageBoxWithSound", pParameters, 6);
        return doInternalMessageBox(StringUtils.SafeToString(pParameters[0]),
                StringUtils.SafeToString(pParameters[1]),
                NumberUtils.SafeToInt(pParameters[2]),
                StringUtils.SafeToString(pParameters[3]), StringUtils.SafeToString(pParameters[4]),
                NumberUtils.SafeToInt(pParameters[5]));
    }

    @ScriptAllowed
    public boolean playSound(Object ... pParameters) throws IOException
    {
        Utils.CheckNullParameters("PlaySound", pParameters);
        Utils.CheckIncorrectParamRange("PlaySound", pParameters, 1, 3);
        SoundManagerSettings soundManagerSettings = new SoundManagerSettings();

        // Object form reads the keys sound, vibrate, repeatCount (default 0), continuePlaying
        // (default false), soundType and output (default "undefined"). Any further positional
        // arguments are ignored in this form.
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
            // The path is resolved through the app's directories. It must exist and be a regular
            // file, otherwise the message reports the resolved absolute path.
            File file = Utils.getFileFromAllDirectories(getApp().getAppName(), getApp().getExecutionPath(), filePath);
            if (!file.exists())
                throw new IllegalArgumentException("PlaySound" + "(): File " + file.getAbsolutePath() + " does not exist");
            if (!file.isFile())
                throw new IllegalArgumentException("PlaySound" + "(): Path " + file.getAbsolutePath() + " is not a file");
            soundManagerSettings.addSound(file);
            // An optional second argument is the repeat count, and an optional third is
            // continuePlaying, parsed as a boolean that defaults to false.
            if (pParameters.length > 1)
                soundManagerSettings.setRepeatCount(NumberUtils.SafeToInt(pParameters[1]));
            if (pParameters.length > 2)
                soundManagerSettings.setContinuePlaying(StringUtils.ParseBoolValue(StringUtils.SafeToString(pParameters[2]), false));
        }

        return doInternalPlaySoundAndVibrate(soundManagerSettings);
    }

    @ScriptAllowed
    public boolean vibrate(Object ...pParameters)
    {
        Utils.CheckIncorrectParamRange("Vibrate",  pParameters, 0, 1);
        String vibratePattern = null;
        // pParameters may be null here, because there is no null-parameter check before the range
        // check.
        if (pParameters != null && pParameters.length > 0)
            vibratePattern = StringUtils.SafeToString(pParameters[0]);

        Vibrator vibrator = getVibrator();
        // With no argument, or an empty one, a single 1000 ms vibration is used.
        if (TextUtils.isEmpty(vibratePattern))
            vibrator.vibrate(1000);
        else
        {
            // Comma-separated milliseconds in Vibrator pattern order: wait, vibrate, pause,
            // vibrate... For example, "0,500,200,500" vibrates 500 ms, pauses 200 ms, then
            // vibrates 500 ms again.
            String[] vibratePatternTokens = vibratePattern.split(",");
            long longVibratePattern[] = new long[vibratePatternTokens.length];
            for (int i = 0; i < vibratePatternTokens.length; i++)
            {
                // A token that cannot be parsed, or a literal -1, rejects the whole pattern, so
                // nothing vibrates on bad input.
                long patternElement = NumberUtils.SafeToLong(vibratePatternTokens[i], -1);
                if (patternElement == -1)
                    throw new IllegalArgumentException("Vibrate" + "():" + " Invalid vibration pattern");
                longVibratePattern[i] = patternElement;
            }
            // A repeat index of -1 plays the pattern once without looping.
            vibrator.vibrate(longVibratePattern, -1);
        }
        return true;
    }

    @ScriptAllowed
    public boolean playSoundAndVibrate(Object ... pParameters) throws IOException {
        Utils.DebugLog("XOneAndroidFramework", "Invoking XoneGlobalUI.playSoundAndVibrate()");
        Utils.CheckNullParameters("PlaySoundAndVibrate", pParameters);
        Utils.CheckIncorrectParamRange("PlaySoundAndVibrate", pParameters, 1, 4);

        SoundManagerSettings soundManagerSettings = new SoundManagerSettings();

        // A single argument must be a Rhino NativeObject. Any other type fails the cast with
        // ClassCastException rather than being read as a sound path.
        if (pParameters.length == 1) { // JSON object
            NativeObject configs = (NativeObject)pParameters[0];
            soundManagerSettings.addSound(RhinoUtils.SafeGetString(configs, "sound", ""));
            soundManagerSettings.setVibration(RhinoUtils.SafeGetString(configs, "vibrate", ""));
            soundManagerSettings.setRepeatCount(RhinoUtils.SafeGetInt(configs, "repeatCount", 0));
            soundManagerSettings.setContinuePlaying(RhinoUtils.SafeGetBoolean(configs, "continuePlaying", false));
            soundManagerSettings.setSoundType(RhinoUtils.SafeGetString(configs, "soundType", "undefined"));
            soundManagerSettings.setOutput(RhinoUtils.SafeGetString(configs, "output", "undefined"));
        } else {
            // Positional form: sound, vibration pattern, repeat count, then an optional
            // continuePlaying flag parsed as a boolean that defaults to false.
            soundManagerSettings.addSound(StringUtils.SafeToString(pParameters[0], ""));
            soundManagerSettings.setVibration(StringUtils.SafeToString(pParameters[1], ""));
            soundManagerSettings.setRepeatCount(NumberUtils.SafeToInt(pParameters[2], 0));
            if (pParameters.length > 3)
                soundManagerSettings.setContinuePlaying(StringUtils.ParseBoolValue(StringUtils.SafeToString(pParameters[3]), false));
        }

        boolean result = doInternalPlaySoundAndVibrate(soundManagerSettings);
        Utils.DebugLog("XOneAndroidFramework", "Finished invoking XoneGlobalUI.playSoundAndVibrate()");
        return result;
    }

    @ScriptAllowed
    public boolean stopPlaySoundAndVibrate()
    {
        // Both stop methods dispose the same shared SoundManager instance, so stopping sound also
        // ends any vibration started with it.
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
        // Kept as an alias; Invoke routes "playsoundvolumen" straight to setPlaySoundVolume.
        return setPlaySoundVolume(pParameters);
    }
    @ScriptAllowed
    public boolean setPlaySoundVolume(Object ... pParameters)
    {
        Utils.CheckNullParameters("SetPlaySoundVolume", pParameters);
        Utils.CheckIncorrectParamCount("SetPlaySoundVolume", pParameters, 1);
        int iVolume =  NumberUtils.SafeToInt(pParameters[0]);
        final AudioManager audioManager = getAudioManager();
        int iMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Only the upper bound is clamped. For example, with a stream maximum of 15, a request for
        // 20 sets 15. FLAG_SHOW_UI shows the system volume slider.
        int iNewVolume = Math.min(iVolume, iMaxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iNewVolume, AudioManager.FLAG_SHOW_UI);
        return true;
    }

    @ScriptAllowed
    @Deprecated
    public int getSoundVolumen()
    {
        return getSoundVolume();
    }

    @ScriptAllowed
    public int getSoundVolume()
    {
        final AudioManager audioManager = getAudioManager();
        // The level is in device-specific steps on STREAM_MUSIC, from 0 up to getMaxSoundVolume(),
        // not a percentage.
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @ScriptAllowed
    @Deprecated
    public int getMaxSoundVolumen()
    {
        return getMaxSoundVolume();
    }

    @ScriptAllowed
    public int getMaxSoundVolume()
    {
        final AudioManager audioManager = getAudioManager();
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

}
