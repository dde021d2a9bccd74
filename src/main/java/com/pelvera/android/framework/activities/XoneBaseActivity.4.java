package com.pelvera.android.framework.activities;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.XoneGlobalUI;
import com.pelvera.android.framework.dialogs.LoadingScreenDialog;
import com.pelvera.android.framework.handlers.XoneBaseActivityHandler;
import com.pelvera.android.framework.runnables.SetBackgroundRunnable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.runnables.ChangeStatusBarColorRunnable;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IBindable;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IErrorHandler;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.ListItemProperties;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.UiUtils;
import com.pelvera.utils.LocalizationUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import xone.interfaces.IRuntimeObject;
import xone.runtime.viewmodel.DataObjectHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

@ScriptAllowed()
public abstract class XoneBaseActivity extends FragmentActivity implements IXoneActivity, IErrorHandler, IControlFinder,
        View.OnClickListener, IRuntimeObject, IBindable, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
        Observer<DataObjectHolder> {

    /**
     * Handler passed to ErrorsJobs when setMapValueFromAdapter reports an error, so errors are
     * reported instead of thrown.
     */
    private final XoneBaseActivityHandler handler = new XoneBaseActivityHandler(this);

    LoadingScreenDialog vLoadingScreen;

    protected boolean bExitAfterError, bBeforeEditOk;

    /**
     * Rounds the minutes down to a multiple of nInterval and returns the result as x = hour, y =
     * minutes. For example, 10:47 with interval 15 gives 10:45. An interval of 0 or 1 returns the
     * input unchanged.
     */
    public static Point fixTimerInterval(int nHour, int nMinutes, int nInterval) {
        if (nInterval > 1) {
            final int nMinuteModulus = (nMinutes % nInterval);

            if (nMinuteModulus > 0) {
                nMinutes = (nMinutes / nInterval) * nInterval;
            }

            // Only out-of-range input reaches 60 here, because rounding down never increases the
            // minutes. For example, 62 minutes with interval 15 becomes 60, which rolls over to
            // minute 0 of the next hour.
            if (nMinutes >= 60) {
                nMinutes = 0;
                nHour++;
            }

            // Subtracts 24 once, so an hour of 24 becomes 0.
            if (nHour >= 24) {
                nHour = nHour - 24;
            }
        }

        return new Point(nHour, nMinutes);
    }

    public void setLoadingScreen(LoadingScreenDialog vLoadingScreen) {
        this.vLoadingScreen = vLoadingScreen;
    }

    /**
     * Counts show calls that have not been matched by a hide. The screen is dismissed only when
     * this drops to zero or below, so nested show/hide pairs keep it visible until the last hide.
     */
    final AtomicInteger nLoadingDialogShowCounter = new AtomicInteger(0);

    //helper methods to manipulate loading screen on/off
    public void showLoadingScreen(final String sWaitDialogText) {
        if (vLoadingScreen == null)
            return;

        if (Utils.isUiThread()) {
            // Null or empty text falls back to the default loading string.
            if (!TextUtils.isEmpty(sWaitDialogText)) {
                vLoadingScreen.setLoadingText(sWaitDialogText);
            } else {
                vLoadingScreen.setLoadingText(R.string.loading);
            }

            if (vLoadingScreen == null)
                return;

            nLoadingDialogShowCounter.incrementAndGet();
            vLoadingScreen.show();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText)) {
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    } else {
                        vLoadingScreen.setLoadingText(R.string.loading);
                    }

                    if (vLoadingScreen == null)
                        return;

                    nLoadingDialogShowCounter.incrementAndGet();
                    vLoadingScreen.show();
                }
            });
        }
    }

    public void setLoadingScreenText(final String sWaitDialogText) {
        if (vLoadingScreen == null) {
            return;
        }

        if (Utils.isUiThread()) {
            if (!TextUtils.isEmpty(sWaitDialogText)) {
                vLoadingScreen.setLoadingText(sWaitDialogText);
            } else {
                vLoadingScreen.setLoadingText(R.string.loading);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(sWaitDialogText)) {
                        vLoadingScreen.setLoadingText(sWaitDialogText);
                    } else {
                        vLoadingScreen.setLoadingText(R.string.loading);
                    }
                }
            });
        }
    }

    /**
     * The decrement runs on the UI thread, so it is ordered after any show that was posted earlier
     * from a background thread.
     */
    public void hideLoadingScreen() {
        if (Utils.isUiThread()) {
            if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                SafeDismissDialog(vLoadingScreen);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (nLoadingDialogShowCounter.decrementAndGet() <= 0)
                        SafeDismissDialog(vLoadingScreen);
                }
            });
        }
    }

    //script driven wait screen on/off
    @ScriptAllowed
    public void showWaitDialog(Object... args) {
        String sWaitDialogText = null;

        // With no arguments the default loading text is used. Between 1 and 3 arguments are
        // accepted, but only the first is read.
        if (args != null) {
            Utils.CheckIncorrectParamRange("ShowWaitDialog", args, 1, 3);

            sWaitDialogText = StringUtils.SafeToString(args[0]);
        }

        showLoadingScreen(sWaitDialogText);
    }

    @ScriptAllowed
    public void setWaitDialogText(Object... args) {
        Utils.CheckNullParameters("SetWaitDialogText", args);
        Utils.CheckIncorrectParamCount("SetWaitDialogText", args, 1);
        setLoadingScreenText(StringUtils.SafeToString(args[0]));
    }

    @ScriptAllowed
    public void hideWaitDialog() {
        hideLoadingScreen();
    }

    @ScriptAllowed
    public int msgBox(Object... args) throws Exception {
        Utils.CheckNullParameters("MessageBox", args);
        // The wait in doInternalMessageBox needs the button value to be set by dialog handling
        // that runs elsewhere, so the calling thread matters here.
        Utils.CheckIfUserInterfaceThread("MessageBox");

        if (args.length == 1) { //signature MessageBox(message or DataObject.PropertyId)
            if (args[0] == null) {
                throw new IllegalArgumentException(new StringBuilder().append("MessageBox").append("(): Empty parameter").toString());
            }

            if (args[0] instanceof IXoneObject) { //Data property - message parameter
                return doInternalMessageBox((IXoneObject) args[0], "", "", "");
            }

            // A string is passed on as the property id, with no data object. An empty string later
            // fails with "Empty data object".
            if (args[0] instanceof String) { //Text message
                return doInternalMessageBox(null, (String) args[0], "", "");
            }

            throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[0].getClass().getName());
        }

        Utils.CheckIncorrectParamRange("MessageBox", args, 3, 4);

        final String sMessage = StringUtils.SafeToString(args[0]);
        final String sTitle = StringUtils.SafeToString(args[1]);
        final int nMessageOptions = NumberUtils.SafeToInt(args[2]);

        // Three arguments are message, title and options, in that order.
        if (args.length == 3) { //Parameter signature 3
            return doInternalMessageBox(sMessage, sTitle, nMessageOptions);
        }

        //args.length is 4

        if (args[3] == null) {
            throw new IllegalArgumentException(new StringBuilder().append("MessageBox").append("(): Empty parameter").toString());
        }

        // With four arguments, the fourth selects the data object or property id. The first two
        // are then used as the text and title.
        if (args[3] instanceof IXoneObject) { //Data property - message parameter
            return doInternalMessageBox((IXoneObject) args[3], "", sMessage, sTitle);
        } else if (args[3] instanceof String) { //Text message
            return doInternalMessageBox(null, (String) args[3], sMessage, sTitle);
        }

        throw new IllegalArgumentException("MessageBox(): Unknown parameter of type " + args[3].getClass().getName());
    }

    @ScriptAllowed
    public int msgBoxWithSound(Object... args) throws InterruptedException {
        Utils.CheckNullParameters("MessageBoxWithSound", args);
        Utils.CheckIncorrectParamCount("MessageBoxWithSound", args, 6);

        return doInternalMessageBox(StringUtils.SafeToString(args[0]),
                StringUtils.SafeToString(args[1]),
                NumberUtils.SafeToInt(args[2]),
                StringUtils.SafeToString(args[3]),
                StringUtils.SafeToString(args[4]),
                NumberUtils.SafeToInt(args[5])
        );
    }

    @ScriptAllowed
    public void setStatusBarColor(Object... args) {
        Utils.CheckNullParameters("SetStatusBarColor", args);
        Utils.CheckIncorrectParamCount("SetStatusBarColor", args, 1);

        Object vColor = Utils.SafeGetValue(args, 0, null);

        if (vColor == null) {
            throw new IllegalArgumentException(new StringBuilder().append("SetStatusBarColor").append("(): Color value cannot be null").toString());
        }

        int nColorValue;

        // Strings go through Color.parseColor, which throws IllegalArgumentException for unknown
        // names or formats. Numbers are taken as an ARGB int.
        if (vColor instanceof CharSequence) {
            nColorValue = Color.parseColor(vColor.toString());
        } else if (vColor instanceof Number) {
            nColorValue = ((Number) vColor).intValue();
        } else {
            throw new IllegalArgumentException("SetStatusBarColor(): Unknown argument of type " + vColor.getClass().getSimpleName());
        }

        // Below API 21 the arguments are still validated, but the call has no effect.
        if (Build.VERSION.SDK_INT >= 21) {
            final Window window = getWindow();

            if (window == null)
                return;

            // Window.setStatusBarColor only shows when FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set
            // and FLAG_TRANSLUCENT_STATUS is cleared.
            if (Utils.isUiThread()) {
                // clear FLAG_TRANSLUCENT_STATUS flag:
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // finally change the color
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(nColorValue);
            } else {
                // Waits for the UI thread so the colour is applied before this method returns.
                Utils.runOnUiThreadAndWait(new ChangeStatusBarColorRunnable(window, nColorValue));
            }
        }
    }

    //*** SPECIFIC messagebox functions
    private synchronized int doInternalMessageBox(final String sMessage, String sTitle, final int nMessageOptions)
            throws InterruptedException {
        IXoneApp oGeneralAppData = getAppData();

        if (oGeneralAppData == null) {
            throw new NullPointerException("AppData is not present");
        }

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();
        // Reset to -1 before showing, so that an answer left over from a previous box cannot end
        // the wait at once.
        NonActivityGlobalUI.setMessageBoxResponseButton(-1);
        showMessageBox(nMessageOptions, sTitle, sMessage, "##DEFAULT##", null, 0);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        // Polls every 100 ms with no timeout. Only an interrupt, surfacing as
        // InterruptedException, ends the wait without an answer.
        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    private synchronized int doInternalMessageBox(final String sMessage, String sTitle, final int nMessageOptions,
                                                  final String sCustomMessageBoxSound, final String sCustomMessageBoxVibrate,
                                                  final int nCustomMessageBoxRepeat) throws InterruptedException {
        IXoneApp oGeneralAppData = getAppData();
        if (oGeneralAppData == null)
            throw new NullPointerException("AppData is not present");

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();

        NonActivityGlobalUI.setMessageBoxResponseButton(-1);

        showMessageBox(nMessageOptions, sTitle, sMessage, sCustomMessageBoxSound, sCustomMessageBoxVibrate, nCustomMessageBoxRepeat);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    private synchronized int doInternalMessageBox(IXoneObject vDataObject, final String sPropertyId,
                                                  final String sText,
                                                  final String sTitle) throws Exception {
        IXoneApp oGeneralAppData = getAppData();

        if (oGeneralAppData == null) {
            throw new NullPointerException("AppData is not present");
        }

        XoneGlobalUI NonActivityGlobalUI = (XoneGlobalUI) oGeneralAppData.getUserInterface();
        NonActivityGlobalUI.setMessageBoxResponseButton(-1);
        showMessageBox(vDataObject, sPropertyId, sTitle, sText);

        int nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();

        while (nResponseButton < 0) {
            Thread.sleep(100);
            nResponseButton = NonActivityGlobalUI.getMessageBoxResponseButton();
        }

        return nResponseButton;
    }

    public void showMessageBox(final int nMessageBoxOptions, final String sTitle, final String sText,
                               final String sCustomMessageBoxSound, final String sCustomMessageBoxVibrate, final int nCustomMessageBoxRepeat) {
        // All settings are stored before dialog 2027 is requested.
        setMessageOptions(nMessageBoxOptions);
        setTitleMessage(sTitle);
        setTextMessage(sText);
        setMessageSound(sCustomMessageBoxSound);
        setMessageVibrate(sCustomMessageBoxVibrate);
        setMessageRepeat(nCustomMessageBoxRepeat);

        if (Utils.isUiThread()) {
            showDialog(2027);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure inside the posted runnable would not reach the caller, so it is
                    // sent to handleError.
                    try {
                        showDialog(2027);
                    } catch (Exception ex) {
                        handleError(ex);
                    }
                }
            });
        }
    }

    public void showMessageBox(IXoneObject vDataObject, String sPropertyId, String sTitle,
                               String sText) throws Exception {
        // A data object takes precedence. Without one, the property id must be non-empty.
        if (vDataObject != null) {
            showCustomMessageBox(vDataObject, null, sTitle, sText);
        } else {
            if (TextUtils.isEmpty(sPropertyId)) {
                throw new IllegalArgumentException("Empty data object");
            }

            showCustomMessageBox(null, sPropertyId, sTitle, sText);
        }
    }

    /**
     * Returns silently if the path is empty, the frame is missing or the image cannot be loaded.
     * The image is loaded on the calling thread, limited to the maximum screen size, and only the
     * background change is moved to the UI thread.
     */
    public void applyFormatToMainEdit(final String sFormatPath) throws IOException {
        final View vBaseFrame = findView(R.id.editmainframe);
        if ((TextUtils.isEmpty(sFormatPath)) || (vBaseFrame == null))
            return;

        final xoneApp currentApp = getApp();
        final String fixedExecPath = Utils.getAbsolutePath(currentApp,
                currentApp.getAppName(),
                currentApp.getExecutionPath(), sFormatPath,
                false,
                2);

        final Drawable resizedDrawable = currentApp.loadExternalFixedDrawableFile(this,
                LocalizationUtils.getLocaleFileName(this,
                        fixedExecPath,
                        currentApp.useTranslation()), 0,
                getMaxScreenWidth(), getMaxScreenHeight());

        if (resizedDrawable == null)
            return;

        if (Utils.isUiThread()) {
            vBaseFrame.setBackgroundDrawable(resizedDrawable);
        } else {
            runOnUiThread(new SetBackgroundRunnable(vBaseFrame, resizedDrawable));
        }
    }

    private boolean isContentSelected() {
        final View vLView = getSelectedView();

        return (vLView instanceof ICollectionListView);
    }

    /**
     * Writes the picked adapter item into the form. If a collection list view is selected, the
     * value goes to that view's current item instead of the data object. Missing link properties
     * make this return without doing anything, and exceptions are reported rather than thrown.
     */
    public void setMapValueFromAdapter(BaseAdapter vAdapter, IXoneObject vDataObject, String sPropName, int nPosition) {
        try {
            final View vView = getSelectedView();

            if ((vAdapter == null) || (vDataObject == null) || StringUtils.IsEmptyString(sPropName)) {
                return;
            }

            String sLinkedField = vDataObject.FieldPropertyValue(sPropName, "linkedfield");
            String sLinkedTo = vDataObject.FieldPropertyValue(sPropName, "linkedto");

            if (StringUtils.IsEmptyString(sLinkedField) || StringUtils.IsEmptyString(sLinkedTo)) {
                return;
            }

            // When the linked field defines mapcol-values, the item's "title" is stored in
            // sPropName itself. Otherwise the item's id is stored in sLinkedTo.
            if (!TextUtils.isEmpty(vDataObject.FieldPropertyValue(sLinkedTo, "mapcol-values"))) {
                Object vItem;
                vItem = vAdapter.getItem(nPosition);
                if (vItem instanceof Map) {
                    final Map vPositionMap = (Map) vItem;

                    if (isContentSelected()) {
                        ((ICollectionListView) vView).setCurrentViewDataValue(
                                new Object[]{
                                        vPositionMap.get("title")
                                }, true);
                    } else {
                        UpdateDataObjectValue(vDataObject, sPropName, new Object[]{
                                vPositionMap.get("title")
                        }, false);
                    }
                }

                return;
            }

            String sMapCol = vDataObject.FieldPropertyValue(sLinkedTo, "mapcol");
            String sMapFld = vDataObject.FieldPropertyValue(sLinkedTo, "mapfld");

            // The id path needs both mapcol and mapfld to be set.
            if (StringUtils.IsEmptyString(sMapCol) || StringUtils.IsEmptyString(sMapFld)) {
                return;
            }

            Object vItem;
            vItem = vAdapter.getItem(nPosition);

            Object vId = null;

            // An item that is neither a Map nor a ListItemProperties leaves vId null, and null is
            // written.
            if (vItem instanceof Map) { //Map!
                vId = ((Map) vItem).get("id");
            } else if (vItem instanceof ListItemProperties) { //ListAdapter!
                vId = ((ListItemProperties) vItem).getID();
            }

            if (isContentSelected()) {
                ((ICollectionListView) vView).setCurrentViewDataValue(sLinkedTo, new Object[]{vId}, true);
            } else {
                UpdateDataObjectValue(vDataObject, sLinkedTo, new Object[]{vId});
            }
        } catch (Exception e) {
            ErrorsJobs.ErrorMessage(handler,
                    "",
                    e,
                    ((xoneApp) getApplication()).appData());
        }
    }

    /**
     * Builds dialog 2002, a list of the mapped values for the selected property with a type-ahead
     * box. Picking a row stores the value and closes the dialog.
     */
    private AlertDialog createCustomEditInline(String sTitle) throws Exception {
        final String sPropSelected = getPropSelected();
        final IXoneObject dataObject = getDataObject();
        if (dataObject == null) {
            throw new NullPointerException("createCustomEditInline(): dataObject == null");
        }

        final String sTextFieldLabel = dataObject.PropertyTitle(sPropSelected);

        ArrayList<HashMap<String, Object>> data = getMapColData(getDataObject(), sPropSelected);

        AlertDialog.Builder alt_bld = UiUtils.getNewThemedAlertDialogBuilder(this, sTitle);

        alt_bld.setCancelable(true);

        // The dialog is removed on cancel as well as after a pick, so each opening builds it again
        // with fresh data.
        alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                removeDialog(2002);
            }
        });

        final LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.editinlinecustom, null);
        TextView tvTitle = (TextView) layout.findViewById(R.id.editinlinetitle);

        tvTitle.setText(sTextFieldLabel);
        EditText vEditInlineInput = (EditText) layout.findViewById(R.id.editinlineinput);
        // The cursor stays hidden, and the soft keyboard opens only through the keyboard button.
        vEditInlineInput.setCursorVisible(false);
        ImageButton btnShowSoftKb = (ImageButton) layout.findViewById(R.id.editinlinekeyboardbt);
        final ListView vEditInlineListView = (ListView) layout.findViewById(R.id.editinlinelistview);

        final EditText vEditInlineInputCopy = vEditInlineInput;

        btnShowSoftKb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getInputMethodManager().showSoftInput(vEditInlineInputCopy, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

        alt_bld.setView(layout);

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.simple_list_item_1,
                new String[]{"title"}, new int[]{android.R.id.text1});

        vEditInlineListView.setAdapter(adapter);
        vEditInlineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    setMapValueFromAdapter((SimpleAdapter) parent.getAdapter(), dataObject, sPropSelected, position);
                    dismissDialog(2002);
                    removeDialog(2002);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

        // Type-ahead only scrolls and does not filter. It selects the first row whose title starts
        // with the typed text, ignoring case, so "ma" selects "Madrid". Empty text leaves the
        // selection where it is.
        vEditInlineInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence str, int start, int lenAfter, int counter) {
                try {
                    String sPattern = str.toString();
                    if (TextUtils.isEmpty(sPattern)) return;

                    sPattern = sPattern.toLowerCase(Locale.getDefault());

                    ListAdapter adapter = vEditInlineListView.getAdapter();
                    Object vItem;
                    Object selVal = null;
                    for (int i = 0; i < adapter.getCount(); i++) {
                        vItem = adapter.getItem(i);
                        if (vItem instanceof Map) {
                            selVal = ((Map) vItem).get("title");
                        } else if (vItem instanceof ListItemProperties) { //ListAdapter!
                            selVal = ((ListItemProperties) vItem).getsID();
                        }

                        if (selVal instanceof CharSequence) {
                            String sDataSource = selVal.toString().toLowerCase();

                            if (sDataSource.startsWith(sPattern)) {
                                vEditInlineListView.setSelection(i);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }

            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        return alt_bld.create();
    }

    /**
     * Uses the application context, so the manager is not tied to this activity.
     */
    InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
    }

    public void showInfoMessageDialog(final int nIcon, final int nTitleResID, final CharSequence sMessage) {
        showInfoMessageDialog(nIcon, getString(nTitleResID), sMessage);
    }

    public void showInfoMessageDialog(final int nIcon, final CharSequence sTitle, final CharSequence sMessage) {
        final AlertDialog infoDialog = getInfoMessageDialog(nIcon, sTitle, sMessage);

        infoDialog.show();

        // The message TextView can only be looked up after show(), so the typeface is applied
        // afterwards.
        final TextView messageText = (TextView) infoDialog.findViewById(android.R.id.message);

        if (messageText != null) {
            messageText.setTypeface(getDefaultTypeface());
        }
    }

    public AlertDialog getInfoMessageDialog(final int nIcon, final CharSequence sTitle, final CharSequence sMessage) {
        AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(this, xoneApp.get().getAppTheme());

        // An icon of 0 gives the info icon. Any other value gives the alert icon.
        if (nIcon == 0) {
            builder.setIcon(android.R.drawable.ic_dialog_info);
        } else {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        if (!StringUtils.IsEmptyString(sTitle))
            builder.setTitle(sTitle);

        builder.setMessage(sMessage);
        // The dialog cannot be cancelled, so OK is the only way out. OK finishes the edit view
        // with code 12 when the before-edit step did not succeed or an exit after error was
        // requested.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (!bBeforeEditOk || bExitAfterError) {
                    finishEditViewActivity(12);
                }
            }

        });

        return builder.create();
    }
}
