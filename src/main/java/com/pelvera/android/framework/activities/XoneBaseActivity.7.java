package com.pelvera.android.framework.activities;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.RecoverableSecurityException;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.activities.XoneFileBrowserLandscape;
import com.pelvera.android.browser.activities.XoneFileBrowserPortrait;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.HackedSimpleAdapter;
import com.pelvera.android.framework.exceptions.CustomRecoverableSecurityException;
import com.pelvera.android.framework.runnables.BaseActivityLiveDataObserveRunnable;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import org.mozilla.javascript.NativeObject;

import xone.interfaces.IRuntimeObject;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.IntentUtils;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Base activity exposed to scripts. Script-callable methods take Object... arguments and check
 * null and count before use.
 */
@ScriptAllowed
@SuppressWarnings({"unused", "JavaDoc", "RedundantSuppression", "EmptyMethod"})
public abstract class XoneBaseActivity extends FragmentActivity implements
        IXoneActivity, IErrorHandler, IControlFinder, View.OnClickListener, IRuntimeObject, IBindable,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, Observer<DataObjectHolder> {
    private IXoneObject dataObject;
    private String sMessageBoxSound;
    private String sMessageBoxVibrate;
    private int nMessageBoxRepeat;
    private int nMessageBoxOptions;
    private String sPickFilePropName;

    /**
     * RefreshValue: Refresca el valor de las propiedads indicadas por parámetro (separadas por comas).
     */
    @ScriptAllowed
    public int refreshValue(Object... params) throws Exception {
        Utils.CheckNullParameters("RefreshValue", params);

        // A LinkedHashSet keeps the caller's order and drops repeated names. An empty argument
        // list passes an empty set on.
        final LinkedHashSet<String> lsPropNames = new LinkedHashSet<>();

        if (params.length > 0) {
            // A single argument may hold several comma-separated names, e.g. "A,'B'" gives {A, B}.
            // With two or more arguments each one is taken whole and never split.
            if (params.length == 1) {
                //Strongly discourage, but we allow multiple properties as a comma separated
                //single parameter string
                final String sPropNames = StringUtils.SafeToString(params[0]);
                // Pieces are not trimmed, so "A, B" yields " B" with its leading space. Quote
                // stripping then fails for " 'B'" because it no longer starts with a quote.
                final String[] sArray = sPropNames.split(",");

                for (String s : sArray) {
                    lsPropNames.add(cleanScriptStringValue(s));
                }
            } else {
                for (Object s : params) {
                    lsPropNames.add(cleanScriptStringValue(StringUtils.SafeToString(s)));
                }
            }
        }

        refreshValueInternal(lsPropNames);

        return 0;
    }

    /**
     * SetSelection: Coloca el cursor en una posición del texto de un edit.
     */
    @ScriptAllowed
    public int setSelection(Object... params) {
        Utils.CheckNullParameters("SetSelection", params);
        Utils.CheckIncorrectParamCount("SetSelection", params, 2);

        final String propName = StringUtils.SafeToString(params[0]);
        final int nPosition = NumberUtils.SafeToInt(params[1]);
        // The view lookups below run on the calling thread. Only the selection change itself is
        // posted to the UI thread.
        final View vRoot = findView(android.R.id.content);
        final View vChild = vRoot.findViewWithTag(propName);

        if (vChild == null) {
            throw new NullPointerException("SetSelection(): Error, cannot find property " + propName + " in view hierarchy");
        }

        // Wrong-type and missing views are reported as NullPointerException, so script callers see
        // a single exception type for every lookup failure.
        if (!(vChild instanceof XOneEditText)) {
            throw new NullPointerException("SetSelection(): Error, property " + propName + " view is not an XoneEditText");
        }

        final TextView vTextView = ((XOneEditText) vChild).getEditableFieldView();

        if (!(vTextView instanceof EditText)) {
            throw new NullPointerException("SetSelection(): Error, property " + propName + " inner view is not an EditText");
        }

        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((EditText) vTextView).setSelection(nPosition);
            }
        }, vTextView);

        return 0;
    }

    @ScriptAllowed
    public boolean setBottomSheetState(Object... params) {
        final String sTag = "SetBottomSheetState";
        Utils.CheckNullParameters(sTag, params);
        Utils.CheckIncorrectParamCount(sTag, params, 2);

        final String sControlName = StringUtils.SafeToString(params[0]);
        final String sState = StringUtils.SafeToString(params[1]);

        if (TextUtils.isEmpty(sControlName)) {
            throw new IllegalArgumentException(sTag + "(): Empty property name");
        }
        if (TextUtils.isEmpty(sState)) {
            throw new IllegalArgumentException(sTag + "(): No state set");
        }

        // The state is resolved before the control is looked up, so a bad state name fails without
        // touching the view tree.
        final int state = resolveBottomSheetState(sState);
        final View vControl = findControlByName(sControlName);
        BottomSheetBehavior<?> vBehavior = BottomSheetBehavior.from(vControl);
        vBehavior.setState(state);

        return true;
    }

    /**
     * GetControl: Retorna un control determinado solo con su propiedad NOMBRE.
     */
    @ScriptAllowed
    public <T extends View> T getControl(Object... params) {
        Utils.CheckNullParameters("GetControl", params);
        Utils.CheckIncorrectParamCount("GetControl", params, 1);

        final String sControlName = StringUtils.SafeToString(params[0]);

        if (TextUtils.isEmpty(sControlName)) {
            throw new IllegalArgumentException("GetControl" + "(): Empty control name");
        }

        return findControlByName(sControlName);
    }

    /**
     * Exit: cierra la actividad.
     *
     * @return true siempre
     */
    @ScriptAllowed
    public boolean exit() {
        finish();

        return true;
    }

    private void doPickFileWithJavascriptObject(String sTag, NativeObject no) throws IOException {
        // Assigned before validation, so the field keeps the new name even when this method
        // throws. The picker's result is written to the property named here.
        sPickFilePropName = RhinoUtils.SafeGetString(no, "targetProperty");
        final String sFileTypes = RhinoUtils.SafeGetString(no, "fileTypes", "");
        final String sMimeTypes = RhinoUtils.SafeGetString(no, "mimeTypes", "");
        final String sInitialDirectory = RhinoUtils.SafeGetString(no, "initialDirectory", "");
        final boolean bReadAllowed = RhinoUtils.SafeGetBoolean(no, "readAllowed", false);
        final boolean bWriteAllowed = RhinoUtils.SafeGetBoolean(no, "writeAllowed", false);

        if (TextUtils.isEmpty(sPickFilePropName)) {
            throw new IllegalArgumentException(sTag + "(): Empty targetProperty parameter");
        }

        // Si tenemos un directorio inicial, lanzamos el selector propio.
        if (!TextUtils.isEmpty(sInitialDirectory)) {
            launchXonePickFile(sFileTypes, false, sInitialDirectory, 0, bReadAllowed, bWriteAllowed);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");

        //Si no hay filtros lanzamos el selector de android.
        if (TextUtils.isEmpty(sFileTypes) && TextUtils.isEmpty(sMimeTypes)) {
            launchAndroidPickFile(intent);
            return;
        }

        //Si ponemos todas las extensiones, lanzamos el selector de android.
        if (sFileTypes.contains("all") || sMimeTypes.contains("all")) {
            launchAndroidPickFile(intent);
            return;
        }

        //Si hay tipos mime, los agregamos y lanzamos el selector de Android.
        if (!TextUtils.isEmpty(sMimeTypes)) {
            addExtraMimeTypes(intent, sMimeTypes);
            launchAndroidPickFile(intent);
            return;
        }

        // Precedence so far: an initial directory opens the in-app browser; no filters, or "all"
        // anywhere in either string, opens the unfiltered Android chooser; MIME types beat file
        // types. Only extension lists get this far.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && !TextUtils.isEmpty(sFileTypes)) {
            final String[] sufijos = sFileTypes.split(",");

            // split drops trailing empty strings, so an input made only of commas, such as ",,",
            // gives a zero-length array. That input falls back to the unfiltered chooser.
            if (sufijos.length <= 0) {
                launchAndroidPickFile(intent);
                return;
            }

            // Solo lo soportamos a partir de Android 8.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final ArrayList<String> lMimeTypes = new ArrayList<>();
                for (String sSufijo : sufijos) {
                    if (TextUtils.isEmpty(sSufijo)) {
                        continue;
                    }

                    final String sFilesufijo = sSufijo.trim();
                    // Each extension is mapped to a MIME type by probing a made-up name, so "pdf,
                    // png" is probed as "test.pdf" and "test.png". The file never has to exist.
                    final Path path = Paths.get(new File("test." + sFilesufijo).getPath());
                    lMimeTypes.add(Files.probeContentType(path));
                }

                String[] sTypes = new String[lMimeTypes.size()];
                intent.putExtra(Intent.EXTRA_MIME_TYPES, lMimeTypes.toArray(sTypes));
            }

            launchAndroidPickFile(intent);
            return;
        }

        // Por seguridad lanzamos el selector de android.
        launchAndroidPickFile(intent);
    }

    private void launchAndroidPickFile(Intent intent) {
        // Both pickers use request code 517, so their results arrive under the same code.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_a_file)), 517);
    }

    private void addExtraMimeTypes(Intent intent, String sMimeTypes) {
        // Si estamos bajo Android 4.4, no aplicamos el filtrado por MIME type.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
            return;
        }

        final String[] sMimeTypesSplit = sMimeTypes.split(",");
        final ArrayList<String> lMimeTypes = new ArrayList<>();

        for (String sMimeType : sMimeTypesSplit) {
            if (TextUtils.isEmpty(sMimeType)) {
                continue;
            }

            lMimeTypes.add(sMimeType.trim());
        }

        String[] sMimeTypesArray = new String[lMimeTypes.size()];
        intent.putExtra(Intent.EXTRA_MIME_TYPES, lMimeTypes.toArray(sMimeTypesArray));
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    private void doPickFileWithMultipleParams(Object[] args) {
        sPickFilePropName = StringUtils.SafeToString(args[0]);
        final String sFileExtensions = args.length > 1 ? StringUtils.SafeToString(args[1]) : null;
        final boolean bPictureOnly = args.length > 2 ? StringUtils.ParseBoolValue(StringUtils.SafeToString(args[2]), false) : false;
        String sInitialDirectory = "";
        final int flags, nParams = args.length;

        // Positional arguments: 0 target property, 1 extensions (null if absent), 2 picture-only
        // flag (false if absent), 3 initial directory, 4 flags (0 if absent). Read and write
        // access are always off on this path.
        if (nParams > 3) {
            sInitialDirectory = StringUtils.SafeToString(args[3], "");
            if (!TextUtils.isEmpty(sInitialDirectory)) {
                IXoneApp appData = xoneApp.getAppData();
                // With a directory given but no app data, nothing is launched. sPickFilePropName
                // has already been overwritten by then.
                if (appData == null) {
                    return;
                }

                final String sAppName = appData.getApplicationName();
                // A relative directory from script is resolved against the application's own path
                // before it reaches the browser.
                sInitialDirectory = Utils.getAbsolutePath(sAppName, appData.getAppPath(), sInitialDirectory, false);
            }
        }

        flags = args.length > 4 ? NumberUtils.SafeToInt(args[4], 0) : 0;

        launchXonePickFile(sFileExtensions, bPictureOnly, sInitialDirectory, flags, false, false);
    }

    private void launchXonePickFile(String sFileExtensions, boolean bPictureOnly, String sInitialDirectory, int flags,
                                    boolean bReadAllowed, boolean bWriteAllowed) {
        final int nOrientation = getOrientation();
        Intent inputIntent = new Intent(Intent.ACTION_MAIN);

        // Undefined or square orientations fall through to the orientation-neutral browser
        // activity.
        if (nOrientation == Configuration.ORIENTATION_PORTRAIT) {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowserPortrait.class);
        } else if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowserLandscape.class);
        } else {
            inputIntent.setClass(xoneApp.getContext(), XoneFileBrowser.class);
        }

        inputIntent.putExtra("extensions", sFileExtensions);
        inputIntent.putExtra("pictureonly", bPictureOnly);
        inputIntent.putExtra("path", sInitialDirectory);
        inputIntent.putExtra("flags", flags);
        inputIntent.putExtra("readAllowed", bReadAllowed);
        inputIntent.putExtra("writeAllowed", bWriteAllowed);
        startActivityForResult(inputIntent, 517);
    }

    public static String cleanScriptStringValue(String sValue) {
        if (TextUtils.isEmpty(sValue)) {
            return sValue;
        }

        // Strips one outer pair of matching quotes only: "'x'" becomes x, while "'x\"" and " 'x'"
        // are returned unchanged.
        if ((sValue.startsWith("\"") && sValue.endsWith("\"")) ||
                (sValue.startsWith("'") && sValue.endsWith("'"))) {
            return sValue.substring(1, sValue.length() - 1);
        }

        return sValue;
    }

    public static int resolveBottomSheetState(String sState) {
        switch (sState) {
            case "expanded":
                // Matching is exact and case-sensitive: "Expanded" or " expanded" throws.
                return BottomSheetBehavior.STATE_EXPANDED;

            case "collapsed":
                return BottomSheetBehavior.STATE_COLLAPSED;

            case "dragging":
                return BottomSheetBehavior.STATE_DRAGGING;

            case "settling":
                return BottomSheetBehavior.STATE_SETTLING;

            case "hidden":
                return BottomSheetBehavior.STATE_HIDDEN;

            default:
                throw new IllegalArgumentException("Invalid state " + sState);
        }
    }

    /********************* Drawer Related functions **************************/
    public void openDrawerGroup(String groupId) {
        // Requires R.id.group_drawer_layout in the current content view. Only direct children are
        // searched, and the first EditGroupView whose group id equals groupId is used. No match is
        // a silent no-op, and a null groupId throws.
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.openDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    public void hideDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();

        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);

            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;

                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.closeDrawer(vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    public void toggleDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Open or closed is checked inside the UI-thread runnable, so the
                            // toggle acts on the state at the moment it runs.
                            if (vDrawerLayout.isDrawerOpen(vChild)) {
                                vDrawerLayout.closeDrawer(vChild);
                            } else {
                                vDrawerLayout.openDrawer(vChild);
                            }
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    public void lockDrawerGroup(String groupId, final Boolean locked) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        final int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    final int nMode;
                    // The ternary reads backwards: locked true gives LOCKED_CLOSED, locked false
                    // gives LOCKED_OPEN, and null keeps the drawer's current state (open stays
                    // locked open, closed stays locked closed). The open state is read on the
                    // calling thread, before the mode is applied on the UI thread.
                    if (!(locked == null ? !vDrawerLayout.isDrawerOpen(vChild) : locked)) {
                        nMode = DrawerLayout.LOCK_MODE_LOCKED_OPEN;
                    } else {
                        nMode = DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
                    }

                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.setDrawerLockMode(nMode, vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    public void unlockDrawerGroup(String groupId) {
        final DrawerLayout vDrawerLayout = findView(R.id.group_drawer_layout);
        int childs = vDrawerLayout.getChildCount();
        for (int i = 0; i < childs; i++) {
            final View vChild = vDrawerLayout.getChildAt(i);
            if (vChild instanceof EditGroupView) {
                final EditGroupView vGroupView = (EditGroupView) vChild;
                if (groupId.equals(vGroupView.getGroupId())) {
                    Utils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, vChild);
                        }
                    }, vDrawerLayout);

                    return;
                }
            }
        }
    }

    @NonNull
    private SimpleAdapter getSimpleAdapter(ArrayList<HashMap<String, Object>> data) {
        // The choice depends on the app's target SDK, not on the device's API level. Rows bind the
        // "title" key to text1.
        if (Utils.getTargetSdkVersion(this) >= Build.VERSION_CODES.O) {
            return new HackedSimpleAdapter(
                    this, data, R.layout.simple_list_item_1,
                    new String[]{"title"}, new int[]{android.R.id.text1});
        } else {
            return new SimpleAdapter(
                    this, data, R.layout.simple_list_item_1,
                    new String[]{"title"}, new int[]{android.R.id.text1});
        }
    }

    public void setDataObject(IXoneObject dataObject) {
        // The object is always stored. The view model link below is made only in Auto or FullAuto
        // refresh mode.
        this.dataObject = dataObject;

        final RefreshMode refreshMode = xoneApp.get().getRefreshMode();

        if (refreshMode != RefreshMode.Auto && refreshMode != RefreshMode.FullAuto) {
            return;
        }

        if (dataObject instanceof XoneDataObject) {
            // ViewModelProvider scopes the model to this activity, so repeated calls get the same
            // instance.
            XOneViewModel model = new ViewModelProvider(this).get(XOneViewModel.class);
            ((XoneDataObject) dataObject).setViewModel(model);

            // LiveData.observe must run on the main thread, so calls from other threads are
            // re-posted there.
            if (Utils.isUiThread()) {
                model.getLiveData().observe(this, this);
            } else {
                runOnUiThread(new BaseActivityLiveDataObserveRunnable(this, model));
            }
        }
    }

    private static IntentFilter createIntentFilter() {
        final IntentFilter filter = new IntentFilter();

        // The only action is the broadcast that asks every activity to finish.
        filter.addAction("com.pelvera.android.framework.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");

        return filter;
    }

    public void setMessageSound(String messageSound) {
        sMessageBoxSound = messageSound;
    }

    public void setMessageVibrate(String messageVibrate) {
        sMessageBoxVibrate = messageVibrate;
    }

    public void setMessageRepeat(int messageRepeat) {
        nMessageBoxRepeat = messageRepeat;
    }

    public void setMessageOptions(int messageOptions) {
        nMessageBoxOptions = messageOptions;
    }

    @Nullable
    public <T extends View> T findView(View vRoot, int resId) {
        if (vRoot == null) {
            return null;
        }

        return vRoot.findViewById(resId);
    }

    @Nullable
    public <T extends View> T findView(int resId) {
        return findViewById(resId);
    }

    /**
     * Obtiene el tipo de orientación actual.
     *
     * @return El tipo de orientación.
     */
    public int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public static IXoneCollection SafeGetCollection(String sCollectionName) {
        IXoneApp appData = xoneApp.getAppData();
        if (appData == null) {
            return null;
        }

        try {
            return appData.GetCollection(sCollectionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String SafeCollPropertyValue(IXoneCollection iXoneCollection, String sPropName) {
        return SafeCollPropertyValue(iXoneCollection, sPropName, "");
    }

    public static String SafeCollPropertyValue(IXoneCollection iXoneCollection, String sPropName, String sDefaultValue) {
        if (iXoneCollection == null) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneCollection.CollPropertyValue(sPropName);
            // An empty value is treated as missing and replaced by the default. Errors are printed
            // and also yield the default.
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDefaultValue;
    }

    public static String SafeGroupPropertyValue(IXoneCollection iXoneCollection, String sGroupName, String sPropName,
                                                String sDefaultValue) {
        if (iXoneCollection == null) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneCollection.GroupPropertyValue(sGroupName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sDefaultValue;
    }

    public static String SafeFieldPropertyValue(IXoneObject iXoneObject, String sFieldName, String sPropName) {
        return SafeFieldPropertyValue(iXoneObject, sFieldName, sPropName, "");
    }

    public static String SafeFieldPropertyValue(IXoneObject iXoneObject, String sFieldName, String sPropName,
                                                String sDefaultValue) {
        if (iXoneObject == null) {
            return sDefaultValue;
        }

        // An empty field name returns the default without querying the object. Exceptions here are
        // swallowed without logging.
        if (TextUtils.isEmpty(sFieldName)) {
            return sDefaultValue;
        }

        try {
            String sPropValue = iXoneObject.FieldPropertyValue(sFieldName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception ignored) {
        }

        return sDefaultValue;
    }

    public static String SafeFramePropertyValue(IXoneObject iXoneObject, String sNodeName, String sPropName) {
        // Unlike the other short forms, the default here is null, not "".
        return SafeFramePropertyValue(iXoneObject, sNodeName, sPropName, null);
    }

    public static String SafeFramePropertyValue(IXoneObject iXoneObject, String sNodeName, String sPropName,
                                                @SuppressWarnings("SameParameterValue") String sDefaultValue) {
        if (iXoneObject == null) {
            return sDefaultValue;
        }

        try {
            // Frame properties are read from the "frame" node type under sNodeName.
            String sPropValue = iXoneObject.NodePropertyValue("frame", sNodeName, sPropName);
            if (TextUtils.isEmpty(sPropValue)) {
                return sDefaultValue;
            }

            return sPropValue;
        } catch (Exception ignored) {
        }

        return sDefaultValue;
    }

    /**
     * Obtiene el context del runtime script.
     *
     * @return El contexto del runtime script.
     */
    private IScriptRuntime getScriptRuntime() {
        // Assumes the app data object also implements IScriptRuntime; otherwise the cast throws
        // ClassCastException.
        return (IScriptRuntime) getAppData();
    }

    public static void SafeDismissDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        try {
            // Dismisses only a showing dialog. Any exception from dismissing is printed, not
            // rethrown.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A null receiver means nothing to unregister. An IllegalArgumentException from unregistering
    // is ignored.
    private void SafeUnregisterReceiver(BroadcastReceiver localReceiver) {
        if (localReceiver == null) {
            return;
        }

        LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);

        try {
            mgr.unregisterReceiver(localReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    public static Intent getTargetEditView(IXoneCollection iXoneCollection) {
        final String background = SafeCollPropertyValue(iXoneCollection, "bgcolor");
        // The collection's own "screen-orientation" wins over the app-wide setting. Only the exact
        // lowercase values "portrait" and "landscape" pick a locked variant; anything else opens
        // the unlocked activity.
        final String scrOrientation = SafeCollPropertyValue(iXoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation());
        final String keyboardBehavior = SafeCollPropertyValue(iXoneCollection, "window-keyboard-behaviour", "");
        final xoneApp context = xoneApp.get();
        final Intent intent;

        if (scrOrientation.compareTo("portrait") == 0) {
            intent = new Intent(context, EditViewHyperPortrait.class);
        } else if (scrOrientation.compareTo("landscape") == 0) {
            intent = new Intent(context, EditViewHyperLandscape.class);
        } else {
            intent = new Intent(context, EditViewHyper.class);
        }

        intent.putExtra("window-keyboard-behaviour", keyboardBehavior);
        intent.putExtra("bgcolor", background);

        return intent;
    }

    public static Intent getTargetMainListCollection(IXoneCollection iXoneCollection) {
        return getTargetMainListCollection(SafeCollPropertyValue(iXoneCollection, "screen-orientation", xoneApp.get().getScreenOrientation()));
    }

    public static Intent getTargetMainListCollection(String scrOrientation) {
        final xoneApp context = xoneApp.get();
        final Intent intent;

        if (scrOrientation.compareTo("portrait") == 0) {
            intent = new Intent(context, MainListCollectionActivityPortrait.class);
        } else if (scrOrientation.compareTo("landscape") == 0) {
            intent = new Intent(context, MainListCollectionActivityLandscape.class);
        } else {
            intent = new Intent(context, MainListCollectionActivity.class);
        }

        return intent;
    }

    /**
     * Método para procesar excepciones especiales como la que esta implementada para la versión 10 de Android.
     *
     * @param e       La exception.
     * @param command El comando que genero el error.
     * @param uri     some command data to recover.
     */
    public void handleSpecialExceptions(Throwable e, String command, Uri uri) {
        // Never returns normally. On API 29+ a RecoverableSecurityException is wrapped with an
        // intent holding command and uri for recovery. Everything else is rethrown unchanged as an
        // unchecked throwable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (e instanceof RecoverableSecurityException) {
                Intent intent = new Intent();

                IntentUtils.SafePutString(intent, "command", command);
                IntentUtils.SafePutParcelable(intent, "uri", uri);

                throw new CustomRecoverableSecurityException((RecoverableSecurityException) e, intent);
            }
        }

        throw ExceptionUtils.throwUnchecked(e);
    }
}
