package com.pelvera.android.framework.activities;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.callbacks.UpdateBarcodeCallback;
import com.pelvera.android.framework.views.ExtendedWebView;
import com.pelvera.android.framework.views.XOneWebView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.RefreshMode;
import com.pelvera.exceptions.XoneGenericException;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IMapScriptObject;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONException;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, IErrorHandler,
        IControlFinder, View.OnClickListener, IRuntimeObject, IBindable,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        Observer<DataObjectHolder> {

    private UpdateFieldAsyncTask barcodeTask;


    /**
     * Returns the value cut to the field's "size" only when the field has "fixed-text" set to
     * true. A null or empty value, a null data object, fixed-text off, or a missing or unparsable
     * size (read as -1) all return the input unchanged. For example, size 8 and "1234567890" give
     * "12345678"; a size of 0 gives an empty string.
     */
    protected String limitBarcodeInput(IXoneObject dataObject, String fieldName, String barcodeValue)
            throws Exception {

        if (TextUtils.isEmpty(barcodeValue))
            return barcodeValue;

        if (null == dataObject)
            return barcodeValue;

        String sFixedText = dataObject.FieldPropertyValue(fieldName, "fixed-text");
        if (!StringUtils.ParseBoolValue(sFixedText, false))
            return barcodeValue;

        String sFieldSize = dataObject.FieldPropertyValue(fieldName, "size");
        int nFieldSize = NumberUtils.SafeToInt(sFieldSize, -1);
        if (nFieldSize == -1) // assume no limit
            return barcodeValue;

        if (barcodeValue.length() <= nFieldSize)
            return barcodeValue;

        return barcodeValue.substring(0, nFieldSize);
    }

    @SuppressWarnings("unused")
    public void updateBarcodePropertySerialTask(String barcodeValue) {
        Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask() invoked");

        if (TextUtils.isEmpty(barcodeValue)) {
            Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), empty value passed to barcode property");
            return;
        }
        final IXoneObject dataObject = getDataObject();

        try {
            String barcodeProperty = getPropertyWithBarcode(dataObject);
            if (TextUtils.isEmpty(barcodeProperty)) {
                Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), could not find barcode property. Is attribute barcode=\"true\" present on the collection?");
                return;
            }

            // The value is limited before the callback is built, so the task stores the truncated
            // text and not the raw scan.
            barcodeValue = limitBarcodeInput(dataObject, barcodeProperty, barcodeValue);

            // The skip only happens when the field asks for it with skip-if-running and the
            // previous task exists and has not finished. Otherwise a new task replaces the
            // reference while any earlier one keeps running.
            if (null != barcodeTask &&
                    StringUtils.ParseBoolValue(SafeFieldPropertyValue(dataObject, barcodeProperty, "skip-if-running"), false) &&
                    !barcodeTask.isFinished()) {
                Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), " +
                        "barcode property is currently being updated. Skipping.");
                return;
            }

            barcodeTask = new UpdateFieldAsyncTask(new UpdateBarcodeCallback(this,
                    dataObject,
                    barcodeProperty,
                    barcodeValue));

            // SERIAL_EXECUTOR runs the queued barcode updates one at a time, in the order they
            // were submitted, so two quick scans cannot write the field out of order. Below
            // Honeycomb, execute() is the only entry point available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                barcodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                barcodeTask.execute();
            }
            Utils.DebugLog("XOneAndroidFramework", "XoneBaseActivity.updateBarcodePropertySerialTask(), updating barcode property");
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    /**
     * Builds the script-visible function table. Keys are lowercased with Locale.US so they do not
     * depend on the device locale. In a Turkish locale, for example,
     * "InjectJavascript".toLowerCase() would contain a dotless ı and would not match
     * "injectjavascript". A later put with the same lowercased name replaces the earlier entry.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> ht = new Hashtable<>();
        IRuntimeTypeInfo thisInfo;

        // Refresh
        thisInfo = new XoneVBSTypeInfoHolder(
                "Refresh",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // RefreshAll
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshAll",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // bind
        thisInfo = new XoneVBSTypeInfoHolder(
                "bind",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("EventName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("FunctionName", 255, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // setFocus
        thisInfo = new XoneVBSTypeInfoHolder(
                "setFocus",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // pickFile
        thisInfo = new XoneVBSTypeInfoHolder(
                "pickFile",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Extension", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("PictureOnly", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // InjectJavascript
        thisInfo = new XoneVBSTypeInfoHolder(
                "InjectJavascript",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("WebPropName", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Script", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshContentRow
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshContentRow",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("ContentPropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshContentSelectedRow
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshContentSelectedRow",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("ContentPropName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // Draw route on map

        // DrawMapRoute Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "DrawMapRoute",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sMapPropName", 1, false); // cri-map property name
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("nDestinationLatitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("nDestinationLongitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sSourceLatitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sSourceLongitude", 5, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sMode", 1, true); // opcional
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("sStrokeColor", 1, true); // opcional

        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // ShowGroup
        thisInfo = new XoneVBSTypeInfoHolder(
                "ShowGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("InAnimation", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("InAnimationDuration", 2, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("OutAnimation", 1, false);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("OutAnimationDuration", 2, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // HideGroup
        thisInfo = new XoneVBSTypeInfoHolder(
                "HideGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // ToggleGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "ToggleGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // LockGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "LockGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // UnlockGroup Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "UnlockGroup",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("GroupId", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        // GetCurrentOrientation
        thisInfo = new XoneVBSTypeInfoHolder(
                "GetCurrentOrientation",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetOrientation
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetOrientation",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("Orientation", 1, true); // opcional
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // RefreshValue Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "RefreshValue",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("propertiesandframes", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetSelection Function
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetSelection",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("position", 2, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // SetBottomSheetState
        thisInfo = new XoneVBSTypeInfoHolder(
                "SetBottomSheetState",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("state", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);


        //Relayout
        thisInfo = new XoneVBSTypeInfoHolder(
                "Relayout",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        //GetControl
        thisInfo = new XoneVBSTypeInfoHolder(
                "GetControl",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ((XoneVBSTypeInfoHolder) thisInfo).AddParam("propertyName", 1, false);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);

        // Exit
        thisInfo = new XoneVBSTypeInfoHolder(
                "Exit",
                RuntimeTypeInfoType.RTTI_FUNCTION);
        ht.put(thisInfo.getName().toLowerCase(Locale.US), thisInfo);
        return ht;
    }

    @ScriptAllowed
    public int refresh(Object... p_param) {
        // In FullAuto refresh mode this returns before parsing anything, so script refresh calls
        // have no effect. refreshAll has no such check.
        if (xoneApp.get().getRefreshMode() == RefreshMode.FullAuto) {
            return 0;
        }

        if (p_param == null || p_param.length == 0) {
            Refresh(null);
            return 0;
        }

        // Me fijo si hay mas de un nombre de propiedad en el refresh
        LinkedHashSet<String> listProperties = new LinkedHashSet<>();
        // A single argument is treated as a comma-separated list, and each item is cleaned
        // separately. Several arguments are taken one property each and are not split. For
        // example, "a,b,a" gives {a, b}: the LinkedHashSet drops duplicates and keeps first-seen
        // order.
        if (p_param.length == 1) {
            String refreshProps = StringUtils.SafeToString(p_param[0]);
            // Parsear la lista
            String[] aProps = refreshProps.split(",");
            for (String aProp : aProps)
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(aProp));
        } else {
            for (Object param : p_param) {
                String refreshProp = StringUtils.SafeToString(param);
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(refreshProp));
            }
        }
        Refresh(listProperties);
        return 0;
    }

    @ScriptAllowed
    public int refreshAll(Object... p_param) {

        if (p_param == null || p_param.length == 0) {
            Refresh(null);
            return 0;
        }

        // Me fijo si hay mas de un nombre de propiedad en el refresh
        LinkedHashSet<String> listProperties = new LinkedHashSet<>();
        if (p_param.length == 1) {
            String refreshProps = StringUtils.SafeToString(p_param[0]);
            // Parsear la lista
            String[] aProps = refreshProps.split(",");
            for (String aProp : aProps)
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(aProp));
        } else {
            for (Object param : p_param) {
                String refreshProp = StringUtils.SafeToString(param);
                listProperties.add(XoneGlobalUI.cleanScriptStringValue(refreshProp));
            }
        }
        // Only set when property names are given. Calling refreshAll with no arguments goes
        // through Refresh(null) without setting refresh-children.
        setRefreshChildren(true);
        Refresh(listProperties);
        return 0;
    }

    private void CheckIncorrectParamCount(String funcName, Object[] parameters, int expectedParamCount) {
        // Chequear cantidad de parametros
        if (parameters.length != expectedParamCount) {
            String msg = "Runtime Error. Incorrect number of parameters for '{0}'";
            msg = msg.replace("{0}", funcName);
            throw new XoneGenericException(-92119, msg);
        }
    }

    /**
     * Must run before CheckIncorrectParamCount, because the count check reads parameters.length.
     */
    private void CheckNullParameters(String funcName, Object[] parameters) {
        // Chequear que haya parametros
        if (parameters == null) {
            String msg = "Runtime Error. Expected parameters for '{0}'";
            msg = msg.replace("{0}", funcName);
            throw new XoneGenericException(-92113, msg);
        }
    }

    private boolean WrapBindFunction(Object[] parameters) {
        CheckNullParameters("bind", parameters);
        CheckIncorrectParamCount("bind", parameters, 3);

        String sPropName, sEvent, sVbsFunction;
        // Only the event name is lowercased; the property and function names are passed with their
        // case kept.
        sEvent = StringUtils.SafeToString(parameters[1], null).toLowerCase();

        sPropName = StringUtils.SafeToString(parameters[0], null);
        sVbsFunction = StringUtils.SafeToString(parameters[2], null);
        bindVbscript(false, sPropName, sEvent, sVbsFunction);
        return true;
    }

    @ScriptAllowed
    public void bind(Object... parameters) {
        bind(false, parameters);
    }

    @ScriptAllowed
    public boolean setFocus(Object... parameters) {

        // The count is checked before the null check here, which is the reverse of the order in
        // WrapBindFunction.
        CheckIncorrectParamCount("setFocus", parameters, 1);
        CheckNullParameters("setFocus", parameters);
        // The argument is cast directly, so a non-String argument throws ClassCastException
        // instead of being converted.
        return setControlFocus((String) parameters[0]);
    }

    @ScriptAllowed
    public int injectJavascript(Object... parameters) {
        final String FNAME = "InjectJavascript";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 2);

        String sWebViewPropName = StringUtils.SafeToString(parameters[0]);
        final String sScriptText = StringUtils.SafeToString(parameters[1]);
        if (TextUtils.isEmpty(sWebViewPropName))
            throw new IllegalArgumentException(FNAME + "(): Error, sWebViewPropName == null");

        if (TextUtils.isEmpty(sScriptText))
            throw new IllegalArgumentException(FNAME + "(): Error, sScriptText == null");

        // The web control is looked up by its tag (the property name) under the content root. A
        // missing control or a missing inner WebView throws instead of returning an error code.
        View rootView = findView(android.R.id.content);
        XOneWebView webViewControl = (XOneWebView) rootView.findViewWithTag(sWebViewPropName);
        if (null == webViewControl)
            throw new NullPointerException(FNAME + "(): Error, cannot find webview in view hierarchy");

        final ExtendedWebView mInnerWebView = webViewControl.getInnerWebView();
        if (null == mInnerWebView)
            throw new NullPointerException(FNAME + "(): Error, cannot find inner webview in view hierarchy");

        // loadUrl is posted to the UI thread, so this returns 0 before the script has run, and no
        // script result comes back to the caller.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mInnerWebView.loadUrl("javascript:" + sScriptText);
            }
        });

        return 0;
    }

    @ScriptAllowed
    public int refreshContentSelectedRow(Object... parameters) throws Exception {
        final String FNAME = "RefreshContentSelectedRow";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 1);

        String sContentName = StringUtils.SafeToString(parameters[0]);
        View rootView = findView(android.R.id.content);

        View content = rootView.findViewWithTag(sContentName);
        // The view found by tag is passed through getViewFirstTag before the null check. Content
        // that is not an ICollectionListView is ignored without error.
        content = Utils.getViewFirstTag(content, sContentName);

        if (null == content)
            throw new NullPointerException(FNAME + "(): content == null");

        if (content instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) content;

            // On the UI thread the refresh runs directly and its exceptions propagate to the
            // caller. From other threads it is posted, and errors go to handleError instead.
            if (Utils.isUiThread())
                listView.refreshCurrentItem();
            else {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            listView.refreshCurrentItem();
                        } catch (Exception ex) {
                            XoneBaseActivity.this.handleError(ex);
                        }
                    }
                });
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int refreshContentRow(Object... parameters) throws Exception {
        final String FNAME = "RefreshContentRow";

        Utils.CheckNullParameters(FNAME, parameters);
        Utils.CheckIncorrectParamCount(FNAME, parameters, 2);

        String sContentName = StringUtils.SafeToString(parameters[0]);
        // An empty content name returns -1 rather than throwing, unlike the other checks in this
        // method.
        if (TextUtils.isEmpty(sContentName))
            return -1;

        // Puede especificarse como collectionname->fieldname para refrescar un solo field.
        if (sContentName.indexOf("->") > 0) {
            String[] aNames = sContentName.split("->");
            sContentName = aNames[0];
        }

        final int nRow = NumberUtils.SafeToInt(parameters[1]);

        View rootView = findView(android.R.id.content);
        View content = rootView.findViewWithTag(sContentName);

        if (null == content)
            throw new NullPointerException(FNAME + "(): Content not found on view hierarchy");

        if (content instanceof ICollectionListView) {
            final ICollectionListView listView = (ICollectionListView) content;

            if (Utils.isUiThread())
                listView.refreshItem(nRow);
            else {
                runOnUiThread(new Runnable(){

                    @Override
                    public void run() {
                        try {
                            listView.refreshItem(nRow);
                        } catch (Exception ex) {
                            XoneBaseActivity.this.handleError(ex);
                        }
                    }
                });
            }
        }

        return 0;
    }

    @ScriptAllowed
    public int drawMapRoute(Object... p_param) throws IOException, JSONException {

        String FNAME = "DrawMapRoute";

        // Only null is checked; the number of parameters is not. Everything after the map name
        // goes to drawRoute, so 7 script arguments pass 6 on.
        Utils.CheckNullParameters(FNAME, p_param);

        String sPropMapName = StringUtils.SafeToString(p_param[0]);

        if (TextUtils.isEmpty(sPropMapName)) {
            throw new IllegalArgumentException(FNAME + "(): Empty map control name");
        }

        // The cast throws ClassCastException if the control found under this name is not a map
        // script object.
        final IMapScriptObject mapControl = (IMapScriptObject) getControl(sPropMapName);

        if (null == mapControl) {
            throw new NullPointerException("DrawMapRoute(): Cannot find map control " + sPropMapName);
        }

        mapControl.drawRoute(Arrays.copyOfRange(p_param, 1, p_param.length));
        return 0;
    }

    @ScriptAllowed
    public int toggleGroup(Object... p_param) {
        String FNAME = "ToggleGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        // Script numbers arrive as Double, so 3 would become "3.0". Converting to int first makes
        // the group id "3". The same conversion is repeated in hideGroup, lockGroup and
        // unlockGroup.
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);


        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);

        toggleDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public int hideGroup(Object... p_param) {
        String FNAME = "HideGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        hideDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public int lockGroup(Object... p_param) {
        String FNAME = "LockGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        // Accepts one or two parameters. With one, isOpen is passed as null; with two, the second
        // is parsed as a boolean.
        Utils.CheckIncorrectParamRange(FNAME, p_param, 1, 2);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        if (p_param.length == 1) {
            lockDrawerGroup(sPropDrawerName, null);
        } else if (p_param.length == 2) {
            final Boolean isOpen = StringUtils.UnsafeParseBoolValue(p_param[1]);
            lockDrawerGroup(sPropDrawerName, isOpen);
        }
        return 0;
    }

    @ScriptAllowed
    public int unlockGroup(Object... p_param) {
        String FNAME = "UnlockGroup";

        Utils.CheckNullParameters(FNAME, p_param);
        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sPropDrawerName;
        Object objPropDrawerName = p_param[0];
        if (objPropDrawerName instanceof Double)
            objPropDrawerName = NumberUtils.SafeToInt(objPropDrawerName);

        sPropDrawerName = StringUtils.SafeToString(objPropDrawerName);
        unlockDrawerGroup(sPropDrawerName);
        return 0;
    }

    @ScriptAllowed
    public String getCurrentOrientation(Object... p_param) {
        // The landscape flag comes from a boolean resource, resolved for the current
        // configuration. Any parameters are ignored.
        boolean currentOrientation = getResources().getBoolean(R.bool.is_landscape);

        if (currentOrientation)
            return "landscape";
        else
            return "portrait";
    }

    @ScriptAllowed
    public boolean setOrientation(Object... p_param) {
        String FNAME = "SetOrientation";

        Utils.CheckIncorrectParamCount(FNAME, p_param, 1);

        String sOrientation = StringUtils.SafeToString(p_param[0], null);

        int orientation;
        // Matching is case-sensitive: "Portrait" reaches the default branch and throws. "sensor"
        // and "all" are synonyms.
        switch (sOrientation) {
            case "portrait":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
            case "landscape":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            case "sensor":
            case "all":
                orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
            default:
                throw new IllegalArgumentException(FNAME + "(): Unknown screen orientation " + sOrientation);
        }

        setRequestedOrientation(orientation);

        return true;
    }



}
