package com.pelvera.android.framework;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import com.google.android.material.snackbar.Snackbar;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.listeners.GlobalUiShowDatePickerOnDateSetListener;
import com.pelvera.android.framework.listeners.GlobalUiShowTimePickerOnTimeSetListener;
import com.pelvera.android.framework.notifications.XOneNotificationManager;
import com.pelvera.android.framework.runnables.GlobalUiShowDatePickerDialogRunnable;
import com.pelvera.android.framework.runnables.GlobalUiShowTimePickerDialogRunnable;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.FileUtils;
import com.pelvera.android.utils.PermissionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Locale;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class XoneGlobalUI implements IRuntimeObject  {

    /**
     * Shared by signDataObject and its wait loop. nResponseButton and sResponseText hold the
     * dialog answer, and bIsExecuting lets the wait be ended from outside.
     */
    private boolean bIsExecuting;
    private int nResponseButton;
    private CharSequence sResponseText;

    @ScriptAllowed
    public int openMenu(Object... oParameters) throws Exception {

        Utils.CheckNullParameters("OpenMenu", oParameters);
        Utils.CheckIncorrectParamCount("OpenMenu", oParameters, 3);

        String sCollName = StringUtils.SafeToString (oParameters[0]);
        int nMask = NumberUtils.SafeToInt(oParameters[1]);
        int nMode = NumberUtils.SafeToInt(oParameters[2]);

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

        // An unknown collection throws here, before the message is sent.
        if (ixcoll == null)
            throw new IllegalArgumentException("OpenMenu(): Cannot find collection " + sCollName);

        xoneApp.get().getMainEntryHandler().sendMessage(msg);

        return 0;

    }

    @ScriptAllowed
    public Object signDataObject(Object... oParameters){
        Utils.CheckNullParameters("SignDataObject", oParameters);
        Utils.CheckIncorrectParamCount("SignDataObject", oParameters, 2);

        String sData = StringUtils.SafeToString(oParameters[0]);
        int nObjectType = NumberUtils.SafeToInt(oParameters[1]);

        // The signer is created by class name. If it cannot be created, -1 is returned before any
        // dialog appears.
        Object obj = WrapReflection.SafeNewInstance("com.pelvera.sign.signer");
        if(obj == null)
            return -1;

        try {
            bIsExecuting= true;
            // Reset to -1 before the PIN dialog is shown, so an answer left over from an earlier
            // call cannot end the wait at once.
            nResponseButton = -1;
            getApp().showMessageBox(10,"PIN", "Escriba el PIN",
                    "##DEFAULT##",null, 1 ); //mostrar dialogo para PIN

            // Nothing in this loop changes either field, so it ends only when another thread sets
            // nResponseButton to 0 or more or clears bIsExecuting. The calling thread stays
            // blocked until then, rechecking every 100 ms.
            while ((nResponseButton < 0) && (bIsExecuting)) {
                Thread.sleep(100); // sleep 100 ms
            }
            bIsExecuting = false;
        }
        catch (Exception e){
            bIsExecuting = false;
            return -1;
        }

        // Only button 1 continues to signing. Any other response returns -1, the same value as a
        // missing signer or an interrupted wait.
        if((nResponseButton != 1)){
            return -1;
        }
        // The PIN text from the dialog is the third argument, and template.xml is resolved inside
        // the app path. The argument order has to match what SignDataObject takes by reflection.
        return WrapReflection.invokePrivateMethod(obj,"SignDataObject", new Object[] { getApp().getMainEntry(), null,
        sResponseText.toString(), FileUtils.getFormatPathFile(getAppData().getAppPath(),"template.xml"),
                sData, nObjectType} );
    }

    //#region Implementación de métodos "Drawing"

    @ScriptAllowed
    public static boolean saveDrawing(Object... parameters) throws Exception {
        Utils.CheckNullParameters("SaveDrawing", parameters);
        // One or two parameters are accepted. The count check only runs for other counts, and then
        // it reports the error.
        if (parameters.length != 1
                && parameters.length != 2)
            Utils.CheckIncorrectParamCount("SaveDrawing", parameters, 1);

        String sDrawingName = StringUtils.SafeToString(parameters[0]);
        String sFileName = null;

        if (parameters.length == 2){
            sFileName = StringUtils.SafeToString(parameters[1]);
            // A second parameter that is present but empty is rejected. With a single parameter, a
            // null file name is passed on.
            if  (TextUtils.isEmpty(sFileName))
                throw new NullPointerException("SaveDrawing(): sFileName == null");
        }

        IDrawingControl oGesture = getGestureProperty("SaveDrawing", sDrawingName);
        return oGesture.saveDrawing(sFileName);
    }


    @ScriptAllowed
    public static boolean clearDrawing(Object... parameters) throws Exception {
        Utils.CheckNullParameters("ClearDrawing", parameters);
        Utils.CheckIncorrectParamCount("ClearDrawing", parameters, 1);

        IDrawingControl oGesture = getGestureProperty("ClearDrawing", StringUtils.SafeToString (parameters[0]));
        oGesture.clearDrawing();
        return true;
    }

    //#endregion

    @Override
    public IRuntimeScope getScope() {
        return getScriptRuntime().getCurrentScope();
    }

    @ScriptAllowed
    public int openFile(Object... oParameters) throws IOException, InterruptedException {
        Utils.CheckNullParameters("OpenFile", oParameters);
        Utils.CheckIncorrectParamCount("OpenFile", oParameters, 1);

        String sFile = StringUtils.SafeToString(oParameters[0]);
        if (TextUtils.isEmpty(sFile))
            throw new IllegalArgumentException("OpenFile(): Empty path argument");

        URL obFile = null;
        // A string that is not a URL is treated as a local path below.
        try {
            obFile = new URL (sFile);
        } catch (Exception oErr) {
            obFile = null;
        }

        // Se descarga localmente el archivo antes de abrirlo
        if ((obFile != null) && (obFile.getProtocol().startsWith("http"))) {

            // glTF URLs skip the download and open directly in the scene viewer.
            if (sFile.toLowerCase(Locale.US).endsWith(".gltf")) {
                launchSceneViewerIntent(sFile);
                return 0;
            }

            File downloadFile = new File(getApp().getFilesPath(Utils.getWellFormedFilePath("cache/" + obFile.getFile())));

            // A file already in the cache is reused and never downloaded again.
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
        String lastExt = Utils.getFileExtension(fileToLaunch.getAbsolutePath());

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastExt);
        Uri fileUri = Utils.getFileUri(xApp, fileToLaunch);
        // Unknown extensions give no MIME type, so only the data is set and the system chooses by
        // URI.
        if (TextUtils.isEmpty(mimeType)) {
            intentView.setData(fileUri);
        } else {
            intentView.setDataAndType(fileUri, mimeType);
        }

        try {
            mnEntry.startActivity(intentView);
        }
        catch (ActivityNotFoundException anf) {
            // The exception is rethrown unless the file is an APK on an API level below 24.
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
        // An existing local path wins. Otherwise a string with a scheme is used as data, and one
        // without, such as "image/png", is treated as a MIME type.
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
        // Only asks whether some activity could handle the intent; nothing is launched.
        return intentView.resolveActivity(getPackageManager()) != null;
    }

    @ScriptAllowed
    public int openUrl(Object... oParameters) {

        Utils.CheckNullParameters("OpenUrl", oParameters);
        // A second parameter is accepted but never read.
        Utils.CheckIncorrectParamRange("OpenUrl", oParameters, 1, 2);

        String arg0 = StringUtils.SafeToString(oParameters[0]);
        // An empty URL returns -1 instead of throwing.
        if (TextUtils.isEmpty(arg0)) //Si arg está vacío se cancela
            return -1;

        arg0 = arg0.trim();

        // Same scheme lowering as canOpen, and for the same reason https is checked before http.
        if (StringUtils.StartsWithIgnoreCase(arg0, "https"))
            arg0 = StringUtils.ReplaceFirstIgnoreCase(arg0, "https", "https");
        else if (StringUtils.StartsWithIgnoreCase(arg0, "http"))
            arg0 = StringUtils.ReplaceFirstIgnoreCase(arg0, "http", "http");

        if (arg0.toLowerCase(Locale.US).endsWith(".gltf")) {
            launchSceneViewerIntent(arg0);
            return 0;
        }

        Uri uri = Uri.parse(arg0);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);

        // Checked before the activity lookup, so a URL nothing can handle always throws
        // IllegalArgumentException.
        if (intent.resolveActivity(getPackageManager()) == null) {
            throw new IllegalArgumentException("OpenUrl(): No application or component found to handle url "
                    + arg0 + "\nVerify that a compatible app is installed on this device.");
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

        // A blank or whitespace-only attachment means a text-only share.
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

        // The chooser is started from the first available of: current activity, last edit view,
        // main entry.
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

    @ScriptAllowed
    // showToast permite lanzar también toast de una edición
    public Object showToast(Object... oParameters) throws Exception
    {
        Utils.CheckNullParameters("ShowToast", oParameters);
        Utils.CheckIncorrectParamCount("ShowToast", oParameters, 1);

        // Toasts use the last edit view when there is one, otherwise the application context.
        ContextWrapper ctx = getApp().getLastEditView();
        if (ctx == null)
            ctx = getApp();

        Object oParam0 = oParameters[0];
        // An object is shown as a new edit frame page. For a collection, a new object is created
        // first.
        if (oParam0 instanceof IXoneObject)
            Utils.showToast(ctx, getNewEditFramePage((IXoneObject)oParam0));
        else if (oParam0 instanceof IXoneCollection) {
            Utils.showToast(ctx, getNewEditFramePage(((IXoneCollection)oParam0).CreateObject()));
        } else {
            String sText = StringUtils.SafeToString(oParam0);
            Utils.showToast(ctx, sText);
        }

        return null;
    }

    @ScriptAllowed
    public boolean showSnackbar(Object... oParameters) {

        Utils.CheckNullParameters("ShowSnackbar", oParameters);
        Utils.CheckIncorrectParamCount("ShowSnackbar", oParameters, 1);

        String sText = "";
        NativeObject onParameters = null;

        // The parameter is either plain text or an options object; any other type throws.
        if (oParameters[0] instanceof CharSequence)
            sText = oParameters[0].toString();
        else if (oParameters[0] instanceof NativeObject)
            onParameters = (NativeObject)oParameters[0];
        else
            throw new IllegalArgumentException("ShowSnackbar(): Unknown parameter type " + oParameters[0].getClass().getName());

        final EditViewHyper lastActivity = (EditViewHyper)getApp().getLastEditView();
        if (!Utils.isActivityAlive(lastActivity))
        {
            Utils.DebugLog("XOneAndroidFramework", "ShowSnackbar(): No valid activity instance found, cancelling snackbar");
            return false;
        }
        View view = lastActivity.findCoordinatorLayout();
        // Without a CoordinatorLayout the snackbar attaches to the content view.
        if (view == null)
            //Sin CoordinatorLayout se usa la vista de contenido
            view = lastActivity.findViewById(android.R.id.content);

        // In the object case sText is still empty here, and the real text is set from "text"
        // below.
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
            if (!TextUtils.isEmpty(color))
                snackbarView.setBackgroundColor(Color.parseColor(color));

            //Cambiar el color del texto
            final String sTextColor = RhinoUtils.SafeGetString(onParameters, "textColor", "#FFFFFF");
            if (!TextUtils.isEmpty(sTextColor))
                ((TextView)snackbarView.findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor(sTextColor));

            //Cambiar el color del botón de acción
            final String sActionTextColor = RhinoUtils.SafeGetString(onParameters, "actionTextColor");
            if (!TextUtils.isEmpty(sActionTextColor))
                snackbar.setActionTextColor(Color.parseColor(sActionTextColor));

            //Listener del botón de acción
            final String actionText = (String)onParameters.get("actionText");
            final Function function = (Function)onParameters.get("actionMethod");
            // The action button is added only when both actionText and actionMethod are present.
            if (!TextUtils.isEmpty(actionText) && function != null)
                snackbar.setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback runs on a new thread rather than the UI thread, and its
                        // errors go to the activity's handleError.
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
            // A missing duration means long. Values are case-sensitive, and anything other than
            // long, short or indefinite throws.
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
                    // Only the exact string "100%" means MATCH_PARENT; other values are converted
                    // against the screen size.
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

        // Setup runs on the calling thread, and only show() is posted to lastActivity's UI thread.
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
        Utils.CheckNullParameters("ShowDatePicker", oParameters);
        Utils.CheckIncorrectParamCount("ShowDatePicker", oParameters, 1);

        NativeObject onParameters = (NativeObject)oParameters[0];

        String targetProperty = RhinoUtils.SafeGetString(onParameters, "targetProperty");
        Function onDateSetFunction = RhinoUtils.SafeGetFunction(onParameters, "onDateSet");

        // At least one of targetProperty or onDateSet is required, so the chosen date has
        // somewhere to go.
        if (TextUtils.isEmpty(targetProperty) && onDateSetFunction == null)
            throw new IllegalArgumentException("ShowDatePicker(): A target property or a callback function must be set");

        String sTitle = RhinoUtils.SafeGetString(onParameters, "title", "");

        XoneBaseActivity xoneBaseActivity = (XoneBaseActivity) xoneApp.get().getLastEditView();

        if (xoneBaseActivity == null)
            throw new NullPointerException("ShowDatePicker(): Cannot find activity");

        GlobalUiShowDatePickerOnDateSetListener onDateSetlistener = new GlobalUiShowDatePickerOnDateSetListener(xoneBaseActivity, onDateSetFunction, targetProperty);

        Calendar calendar = Calendar.getInstance();
        int year =  RhinoUtils.SafeGetInt(onParameters, "initialYear", calendar.get(Calendar.YEAR));
        // initialMonth is 1-based for scripts but Calendar months are 0-based. For example, 3
        // becomes 2, meaning March. The default adds 1 and then subtracts it again.
        int month = RhinoUtils.SafeGetInt(onParameters, "initialMonth", calendar.get(Calendar.MONTH) + 1) - 1;
        int day = RhinoUtils.SafeGetInt(onParameters, "initialDay", calendar.get(Calendar.DAY_OF_MONTH));
        String sTheme = RhinoUtils.SafeGetString(onParameters, "theme", "");

        xoneBaseActivity.runOnUiThread(new GlobalUiShowDatePickerDialogRunnable(xoneBaseActivity, onDateSetlistener, sTheme, year, month, day, sTitle));
    }

    @ScriptAllowed
    public void showTimePicker(Object... oParameters) {
        Utils.CheckNullParameters("ShowTimePicker", oParameters);
        Utils.CheckIncorrectParamCount("ShowTimePicker", oParameters, 1);

        NativeObject onParameters = (NativeObject)oParameters[0];

        String targetProperty = RhinoUtils.SafeGetString(onParameters, "targetProperty");
        Function onTimeSetFunction = RhinoUtils.SafeGetFunction(onParameters, "onTimeSet");

        // At least one of targetProperty or onTimeSet is required.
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
        // The key is "is24HoursMode", and when it is absent the picker uses 24-hour mode.
        boolean is24HourMode = RhinoUtils.SafeGetBoolean(onParameters, "is24HoursMode", true);
        String sTheme = RhinoUtils.SafeGetString(onParameters, "theme", "");

        xoneBaseActivity.runOnUiThread(new GlobalUiShowTimePickerDialogRunnable(xoneBaseActivity, onTimeSetlistener, sTheme, iHour, iMinutes, is24HourMode, sTitle));
    }

    @ScriptAllowed
    public int setNotificationLed(Object... oParameters) {

        Utils.CheckNullParameters("SetNotificationLed", oParameters);
        Utils.CheckIncorrectParamCount("SetNotificationLed", oParameters, 3);

        // Color.parseColor throws IllegalArgumentException for unknown colour strings. All three
        // values are checked before any setter runs, so a rejected call leaves the manager
        // unchanged.
        int nLedColor = Color.parseColor(StringUtils.SafeToString(oParameters[0]));
        int nLedOnMilliseconds = NumberUtils.SafeToInt(oParameters[1]);
        int nLedOffMilliseconds = NumberUtils.SafeToInt(oParameters[2]);

        // Both durations must be positive.
        if (nLedOnMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed(): nLedOnMilliseconds <= 0");

        if (nLedOffMilliseconds <= 0)
            throw new IllegalArgumentException("SetNotificationLed(): nLedOffMilliseconds <= 0");

        XOneNotificationManager notificationManager = XOneNotificationManager.getInstance();
        notificationManager.setLedColor(nLedColor);
        notificationManager.setLedOnMilliseconds(nLedOnMilliseconds);
        notificationManager.setLedOffMilliseconds(nLedOffMilliseconds);

        return 0;
    }

}
