package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import com.pelvera.android.framework.features.TextToSpeechManager;
import com.pelvera.android.framework.features.XOneSpeechRecognitionManager;
import com.pelvera.android.framework.listeners.OnSpeakCompletedListener;
import com.pelvera.android.framework.listeners.XOnePhoneServiceListener;
import com.pelvera.android.framework.listeners.XOneSpeechRecognitionListener;
import com.pelvera.android.framework.notifications.XOneNotificationButton;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.runnables.RecognizeRunnable;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject {
    @ScriptAllowed
    public int showNotification(Object... args) throws IOException {
        // One argument is an options object. Three to six arguments are a positional form. Two
        // arguments fail when index 2 is read below.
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

            // textHtml wins over plain text whenever it is non-empty. The same variable is reused
            // below so that tickerTextHtml wins over tickerText in the same way.
            CharSequence htmlText = RhinoUtils.SafeGetString(no, "textHtml", "");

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
            File sound = RhinoUtils.SafeGetFile((IXoneAndroidApp) xoneApp.get(), no, "sound", null);
            String pattern = RhinoUtils.SafeGetString(no, "vibratePattern", "");

            // Unlike the other keys, no default is passed for parameters.
            String parameters = RhinoUtils.SafeGetString(no, "parameters");
            XOneNotificationButton[] buttons = null;

            NativeArray buttonArray = RhinoUtils.SafeGetNativeArray(no, "buttons", null);

            if (buttonArray != null) {
                int size = buttonArray.size();
                buttons = new XOneNotificationButton[size];

                for (int i = 0; i < size; ++i) {
                    NativeObject buttonObj = (NativeObject) buttonArray.get(i);

                    // -1 doubles as the "missing" marker, so a button whose id is explicitly -1 is
                    // rejected too.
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

            // The sound file is checked only after all buttons are built, but before anything is
            // shown. A path that names a directory is rejected just like a missing file.
            if (sound != null && (!sound.exists() || !sound.isFile()))
                throw new FileNotFoundException("ShowNotification(): File " + sound.getAbsolutePath() + " does not exist");

            om.doShowNotification(xoneApp.getContext(), icon, largeIcon, title, text, tickerText, dataObject, nodeName, id, sound, pattern, parameters, buttons);
        }
        else {
            // Positional forms: 3 args are (id, title, text) and 4 add tickerText. 5 args are (id,
            // title, text, dataObject, nodeName). 6 args insert tickerText at index 3, which moves
            // the data object to index 4.
            int id = NumberUtils.SafeToInt(args[0]);

            String title = StringUtils.SafeToString(args[1]);
            String text = StringUtils.SafeToString(args[2]);

            if (args.length == 3 || args.length == 4) {
                String tickerText = null;

                if (args.length == 4)
                    tickerText = StringUtils.SafeToString(args[3]);

                // The positional forms never carry icons, sound, vibration pattern, parameters or
                // buttons.
                om.doShowNotification(xoneApp.getContext(), "", "", title, text, tickerText, null, null, id, null, null, null, null);
            }
            else if (args.length == 5 || args.length == 6) {
                XoneDataObject dataObject;
                String nodeName;
                String tickerText = null;

                if (args.length == 5) {
                    // The casts throw ClassCastException when this slot is not an XoneDataObject.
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

        // Always returns 0. Failures are reported only by throwing.
        return 0;
    }

	@ScriptAllowed
	public int recognizeSpeech(Object... args) throws InterruptedException
    {
        Utils.CheckNullParameters("RecognizeSpeech", args);
        Utils.CheckIncorrectParamRange("RecognizeSpeech", args, 1, 2);

        if (args[0] instanceof IXoneObject) {
            XoneDataObject dataObject = (XoneDataObject) args[0];
			String propName = StringUtils.SafeToString(args[1], null);

            if (TextUtils.isEmpty(propName))
                throw new IllegalArgumentException("RecognizeSpeech(): Empty target property parameter");

            // Recognition needs a visible edit view to attach to, in both call forms.
            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();

            if (act == null)
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");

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

            // onRecognize and onError are required. All other callbacks may be absent and are
            // passed as null.
            if (onRecognize == null)
                throw new NullPointerException("RecognizeSpeech(): Empty onRecognize callback");
            if (onError == null)
                throw new NullPointerException("RecognizeSpeech(): Empty onError callback");

            IXoneActivity act = (IXoneActivity) getApp().getLastEditView();

            if (act == null)
                throw new NullPointerException("RecognizeSpeech(): No edit view is visible");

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
		// Stopping runs on the UI thread. Any failure is only logged, so the script caller never
		// sees an error. Arguments are ignored.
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

    @ScriptAllowed
    public NativeArray getAvailableSpeakLanguages() throws InterruptedException {
        // A set is used because many locales share one language: en_US and en_GB both give "eng".
        // The resulting array has no defined order.
        Set<String> languages = new HashSet<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale == null)
                continue;

            if (!TextToSpeechManager.isLocaleAvailable(locale))
                continue;

            String lang = locale.getISO3Language();

            // Locales with no language part give an empty ISO3 code and are left out.
            if (!TextUtils.isEmpty(lang))
                languages.add(lang);
        }

        return new NativeArray(languages.toArray(new String[0]));
    }

    @ScriptAllowed
	public int speak(Object... args) {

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

        // Empty text returns before the language is resolved, so an empty message never throws for
        // a missing language.
        if (TextUtils.isEmpty(text))
            return 0;

        // Falls back to the device locale's three-letter code, for example "eng" or "spa". If that
        // is empty as well, the call cannot continue.
        if (TextUtils.isEmpty(language))
            language = Locale.getDefault().getISO3Language();

        if (TextUtils.isEmpty(language))
            throw new IllegalArgumentException("Speak(): Cannot obtain default language from locale. Please specify one");

        // Script values are percentages, so 150 becomes 1.5F and 100 becomes 1.0F. A null pitch or
        // rate stays null and is passed through unchanged.
        TextToSpeechManager.speak(language, text, pitch != null ? Float.valueOf(pitch / 100.0F) : pitch, speechRate != null ? Float.valueOf(speechRate / 100.0F) : speechRate,
                function != null ? new OnSpeakCompletedListener(function, getSelfObject()) : null);

		return 0;
	}

	@ScriptAllowed
	public boolean isSpeaking(Object... args)
	{
		Utils.CheckNullParameters("IsSpeaking", args);
		// Exactly one argument, the language, is accepted.
		Utils.CheckIncorrectParamCount("IsSpeaking", args, 1);

		String language = StringUtils.SafeToString(args[0]);

		return TextToSpeechManager.isSpeaking(language);
	}

	@ScriptAllowed
	public boolean stopSpeaking(Object... args)
	{
		Utils.CheckNullParameters("StopSpeaking", args);
		// Exactly one argument, the language, is accepted.
		Utils.CheckIncorrectParamCount("StopSpeaking", args, 1);

		String language = StringUtils.SafeToString(args[0]);

		return TextToSpeechManager.stopSpeaking(language);
	}

	@ScriptAllowed
	public int dismissNotification(Object... args)
	{
		Utils.CheckNullParameters("DismissNotification", args);
		Utils.CheckIncorrectParamCount("DismissNotification", args, 1);

		int id = NumberUtils.SafeToInt(args[0]);

		XOneNotificationManager.getInstance().dismissNotification(id);

		// Always returns 0.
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
        String[] ccRecipients = TextUtils.isEmpty(ccs) ? new String[0] : ccs.split(";");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, mailRecipients);

        if (ccRecipients.length > 0)
            intent.putExtra(Intent.EXTRA_CC, ccRecipients);

        // The subject is omitted when empty, while the body text is always added.
        if (!TextUtils.isEmpty(mailSubject))
            intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);

        intent.putExtra(Intent.EXTRA_TEXT, mailText);
        intent.setType("message/rfc882");

        xoneApp app = xoneApp.get();

        if (!TextUtils.isEmpty(attachments)) {
            // String.split drops trailing empty entries, so "a.pdf;b.pdf;" gives two files. One
            // file keeps ACTION_SEND with a single stream URI. Two or more switch to
            // ACTION_SEND_MULTIPLE with a URI list.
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
                ArrayList<Uri> uris = new ArrayList<>();

                for (String path : files) {
                    File attachment = Utils.getFile(app.getAppName(), app.getExecutionPath(), path, false, 1);

                    // The first missing file aborts the whole send before the chooser is started,
                    // so no partial mail is offered.
                    if (attachment.exists())
                        uris.add(Utils.getFileUri(app, attachment));
                    else
                        throw new FileNotFoundException("File " + path + " doesn't exist");
                }

                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        }

        // The type is set again after the action may have changed to ACTION_SEND_MULTIPLE.
        intent.setType("message/rfc882");
        Intent chooser = Intent.createChooser(intent, xoneApp.getContext().getString(R.string.emailchooser));
        Activity activity = app.getMainEntry();

        // The chooser needs the main entry activity. Without it nothing is sent and an exception
        // is thrown.
        if (activity != null)
            activity.startActivity(chooser);
        else
            throw new NullPointerException("SendMail(): Cannot find activity");

        return 0;
    }
	
	@ScriptAllowed
	@Deprecated
	public static Object sendSMS(Object... args) throws Exception {
        // Forwards every argument to the reserved "smsservice" object's "send" method.
        return getApp().GetReservedObject("smsservice").Invoke("send", 0, args);
	}

    @ScriptAllowed
    public static Object sendSms(Object... args) throws Exception {
        return getApp().GetReservedObject("smsservice").Invoke("send", 0, args);
    }

    @ScriptAllowed
    @Deprecated
    public static Object sendSMSRetryIfNetworkIsDown(Object... args) throws Exception {
        // Same as sendSms, but calls "sendRetry" on the reserved "smsservice" object.
        return getApp().GetReservedObject("smsservice").Invoke("sendRetry", 0, args);
    }

    @ScriptAllowed
    public static Object sendSmsRetryIfNetworkIsDown(Object... args) throws Exception {
        return getApp().GetReservedObject("smsservice").Invoke("sendRetry", 0, args);
    }

    @ScriptAllowed
	public boolean makePhoneCall(Object... args) {
        // Permission is checked before the arguments. Without CALL_PHONE, a SecurityException is
        // thrown even for bad arguments.
        if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.CALL_PHONE))
            throw new SecurityException("MakePhoneCall(): Permission to make phone calls is not granted yet.");

		Utils.CheckNullParameters("MakePhoneCall", args);
		Utils.CheckIncorrectParamCount("MakePhoneCall", args, 1);

		String strNum = StringUtils.SafeToString(args[0]);

        if (TextUtils.isEmpty(strNum))
            throw new IllegalArgumentException("MakePhoneCall(): Empty phone number");

		// ACTION_CALL places the call directly instead of opening the dialer, which is why
		// CALL_PHONE is required above.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strNum));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity activity = getApp().getMainEntry();

        if (activity != null)
            activity.startActivity(intent);
        else
            throw new NullPointerException("MakePhoneCall" + "Cannot find activity");

        // Call nodes are set up only after the call activity was started. Every failure path
        // before this throws, so the method never returns false.
        xoneApp.setupOnCallNodes(strNum);

		return true;
	}

    @ScriptAllowed
    public boolean canMakePhoneCall() {
        try{
            // Three gates are checked in order: telephony hardware, a ready SIM, then in-service
            // network state. Any exception along the way, including one from a missing service
            // state, also yields false.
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

    /**
     * Older spelling that delegates with identical results.
     */
    @ScriptAllowed
    @Deprecated
    public static int checkGPSStatus() {
        return checkGpsStatus();
    }

    @ScriptAllowed
    public static int checkGpsStatus(){
        try {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION))
                return 0;

            LocationManager locationManager = getLocationManager();

            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // Result codes are 4 for GPS and network, 1 for GPS only, 2 for network only and 3 for
            // neither. 0 means the device has no location feature, and -1 means an error was
            // caught. Both providers are tested first, so 4 wins over 1 and 2.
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

    /**
     * Older spelling that delegates with identical results.
     */
    @ScriptAllowed
    @Deprecated
    public int askUserForGPSPermission() {
        return askUserForGpsPermission();
    }

    @ScriptAllowed
    public int askUserForGpsPermission() {
        // When the Google prompt handles the request, no settings screen is opened.
        if (askUserForGpsPermissionGoogle())
            return 0;

        // Settings screens are tried from most to least specific. The last one is built without
        // lookup, so intent is never null below.
        Intent intent = IntentUtils.SafeGetIntent(xoneApp.get(), Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        if (intent == null)
            intent = IntentUtils.SafeGetIntent(xoneApp.get(), "android.settings.SECURITY_SETTINGS_SETUPWIZARD");

        if (intent == null)
            intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);

        // The activity is started from the application object rather than an activity, which
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        xoneApp.get().startActivity(intent);

        return 0;
    }

    @ScriptAllowed
    public static String getLastKnownLocation() {
        try {
            // "0,0" is returned for no fine-location permission, no enabled provider, no cached
            // fix or any exception. Callers cannot tell these apart from a real fix at 0,0.
            if (!PermissionManager.isPermissionGrantedFullCheck(xoneApp.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.DebugLog("XOneAndroidFramework", "ui.getLastKnownLocationLatitude(): Location permissions are not granted yet. Returning 0");
                return "0,0";
            }

            LocationManager locationManager = getLocationManager();
            Criteria crta = new Criteria();
            crta.setAccuracy(Criteria.NO_REQUIREMENT);

            // NO_REQUIREMENT accepts any accuracy, and enabledOnly=true limits the choice to
            // providers that are switched on.
            String provider = locationManager.getBestProvider(crta, true);

            if (TextUtils.isEmpty(provider))
                return "0,0";

            Location loc = locationManager.getLastKnownLocation(provider);

            if (loc == null)
                return "0,0";

            // Uses Java's double-to-string format, for example "40.4168,-3.7038". Very small
            // values appear in exponent form, such as "1.0E-4".
            return loc.getLatitude() + "," + loc.getLongitude();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return "0,0";
    }

    @ScriptAllowed
    public static double getLastKnownLocationLatitude() {
        try {
            // Returns 0 in the same cases where getLastKnownLocation returns "0,0".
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
}
