/*
 * Builds and maintains a labelled text-entry row for one property of a data object. createView
 * stores the layout inputs and runs doCreate, which reads the property's attributes, adds an
 * optional label and picks and configures the inner text widget. It wraps that widget in a
 * TextInputLayout when material features are requested and appends optional phone and barcode
 * buttons. Refresh repeats the full creation until it has once succeeded, and after that runs only
 * doInternalRefresh, which re-reads attributes, reformats and resizes. Script callbacks for text,
 * length and editor-action events go through EventCallbackAsyncTask on the serial executor, while
 * a single-thread executor drives the chronometer until it is stopped or the view detaches.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.events.EventHolderList;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callables.ChronometerCallable;
import com.pelvera.android.framework.inputfilters.AllLowerCase;
import com.pelvera.android.framework.listeners.DecimalDigitsKeyListener;
import com.pelvera.android.framework.listeners.DisableCopyPasteCallback;
import com.pelvera.android.framework.listeners.NextFocusEditor;
import com.pelvera.android.framework.listeners.OnBarcodeButtonClick;
import com.pelvera.android.framework.threads.ChronometerThreadFactory;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.javascript.RhinoUtils;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.runnables.SetInputTypeRunnable;
import com.pelvera.android.runnables.SetTextColorRunnable;
import com.pelvera.android.runnables.SetTextRunnable;
import com.pelvera.android.script.events.EventCallbackAsyncTask;
import com.pelvera.android.script.events.EventOnEditorAction;
import com.pelvera.android.script.events.EventOnTextChanged;
import com.pelvera.android.script.events.EventOnTextLengthChanged;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ChronometerView;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewInfo;
import com.pelvera.interfaces.XoneViewInfo;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.utils.LocalizationUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.NativeObject;

import xone.runtime.core.CXoneNameValuePair;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Exposed to scripts. The row is a horizontal LinearLayout holding the label, the text widget or
 * its TextInputLayout, and any buttons. The row itself serves as the editor-action listener and
 * text watcher of its own inner text view, so those callbacks always refer to vTextView.
 */
@ScriptAllowed
public class XOneEditText extends LinearLayout implements IXoneView, IViewAssignable, NestedScrollingChild, IXoneViewInfo,
        IFloatingView, TextView.OnEditorActionListener, TextWatcher, ChronometerView {

    /**
     * Computed once from the application context. When a pressed-state icon is generated, the
     * source image is shrunk by 8 dip in each dimension and drawn 4 dip in from the top-left,
     * which leaves an equal 4 dip gray border on every side.
     */
    private static final int FOUR_DIP_AS_PIXELS = (int) Utils.toPixels(xoneApp.get(), 4.0F);
    private static final int EIGHT_DIP_AS_PIXELS = (int) Utils.toPixels(xoneApp.get(), 8.0F);

    /**
     * Created lazily by getXoneViewInfo and then cached.
     */
    private XoneViewInfo info;
    /**
     * Script callbacks looked up in doCreate; null means that event is not handled, and the text
     * watcher is only registered when one of the two text callbacks exists.
     */
    private EventHolderList mOnTextChangedCallback, mOnTextLengthChangedCallback, mOnEditorActionCallback;
    /**
     * Used only below Lollipop; on newer versions the nested-scroll calls go to the framework View
     * implementation instead.
     */
    private final NestedScrollingChildHelper mChildHelper;
    /**
     * nWidth and nHeight are the CSS-derived sizes before zoom. nElementsWidth accumulates the
     * width taken by the label and buttons, and that amount is subtracted from nWidth to size the
     * text widget.
     */
    private int nWidth, nHeight, nScreenWidth, nScreenHeight, nParentWidth, nParentHeight, nFactor, nElementsWidth, nZoomX, nZoomY;
    /**
     * bIsCreated gates Refresh between full creation and the lighter refresh. bIsInContentsMode
     * (parent is a collection list) turns off nested scrolling on touch. The show-* and
     * floating-tooltip flags decide whether a TextInputLayout is needed.
     */
    private boolean bStart, bEnd, bLast, bDisableEdit, bIsLocked, bIsCreated, bExternalEnabled, bShowCounter, bShowPasswordVisibilityToggle,
            bShowClearToggle, bIsInContentsMode, bFloatingTooltip, bFloating;

    /**
     * Layout inputs kept from createView/Refresh so that doInternalRefresh and the label refresh
     * can reuse them.
     */
    private List<FrameBitmapData> lstBitmaps;
    private IEditBaseContent vParent;
    private TextView vTextView;
    private ImageView vBarcodeButton;
    private ImageButton vPhoneButton;
    private XOneLabelOnly vLabel;

    private XoneCSSTextBox cssItem;
    private String sType, sNextPropertyFocus, sProp;
    private XoneDataLayout dataLayout;

    private IXoneObject dataObject;
    private ExecutorService executorChronometer;

    /**
     * Previous text-changed event, passed to the next one so that it can detect an unchanged text
     * and suppress the duplicate callback.
     */
    private EventOnTextChanged lastOnTextChangedEvent;

    /**
     * Every constructor only prepares the nested-scroll helper; the children are built later by
     * createView, not here.
     */
    public XOneEditText(Context context) {
        super(context);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    public XOneEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mChildHelper = new NestedScrollingChildHelper(this);
    }

    /**
     * Stores every layout input in fields before doCreate reads them. bIsCreated is set only after
     * doCreate returns normally, so an exception during creation leaves the row uncreated and the
     * next Refresh attempts the full creation again.
     */
    @Override
    public void createView(Context context,
                           IXoneAndroidApp xoneApp,
                           IEditBaseContent screen,
                           IXoneObject dataObject,
                           XoneDataLayout xoneDataLayout,
                           Boolean bStart,
                           Boolean bEnd,
                           Boolean bLast,
                           Boolean bDisableEdit,
                           IXoneCSSBaseObject xoneCSS,
                           int nParentWidth,
                           int nParentHeight,
                           int nScreenWidth,
                           int nScreenHeight,
                           int nFactor,
                           List<FrameBitmapData> lstBitmaps,
                           int nZoomX,
                           int nZoomY) throws Exception {

        vParent = screen;

        this.dataObject = dataObject;
        this.dataLayout = xoneDataLayout;
        this.bStart = bStart;
        this.bEnd = bEnd;
        this.bLast = bLast;
        this.bDisableEdit = bDisableEdit;

        // Only a text-box CSS object is kept. Any other kind leaves cssItem unchanged, and
        // doCreate then builds one from the layout data, except for list items.
        if (xoneCSS instanceof XoneCSSTextBox) {
            this.cssItem = (XoneCSSTextBox) xoneCSS;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;

        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        doCreate();

        bIsCreated = true;
    }

    @Override
    public void setFloating(boolean bFloating) {
        this.bFloating = bFloating;
    }

    @Override
    public boolean isFloating() {
        return this.bFloating;
    }

    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    /**
     * Re-applies data and layout to an existing row. Parameters stored here replace the ones
     * captured by createView, but bStart, bEnd and bLast keep their creation values.
     */
    @Override
    public void Refresh(Context context,
                        IXoneAndroidApp xoneApp,
                        IEditBaseContent screen,
                        IXoneObject dataObject,
                        XoneDataLayout xoneDataLayout,
                        Boolean bDisableEdit,
                        IXoneCSSBaseObject xoneCSS,
                        int nParentWidth,
                        int nParentHeight,
                        int nScreenWidth,
                        int nScreenHeight,
                        int nFactor,
                        List<FrameBitmapData> lstBitmaps,
                        int nZoomX,
                        int nZoomY) throws Exception {

        // Falls back to a full creation when the row was never built, using the view's own context
        // and passing false for the start/end/last flags. It returns immediately, so
        // doInternalRefresh does not also run.
        if (!this.bIsCreated) {
            createView(
                    getContext(),
                    xoneApp,
                    screen,
                    dataObject,
                    xoneDataLayout,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    Boolean.FALSE,
                    bDisableEdit,
                    xoneCSS,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight,
                    nFactor,
                    lstBitmaps,
                    nZoomX,
                    nZoomY);

            return;
        }

        // Only the inputs that can change between refreshes are updated before the incremental
        // refresh reads them.
        this.vParent = screen;
        this.dataObject = dataObject;
        this.dataLayout = xoneDataLayout;
        this.bDisableEdit = bDisableEdit;

        if (xoneCSS instanceof XoneCSSTextBox) {
            this.cssItem = (XoneCSSTextBox) xoneCSS;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;

        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;

        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        doInternalRefresh();
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        this.bExternalEnabled = bEnabled;
    }

    /**
     * Starts a vertical nested scroll on touch down and stops it on up or cancel, so an enclosing
     * nested-scrolling parent can coordinate with this row. This is skipped inside collection
     * lists. The event always reaches super, so normal touch handling is unchanged.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int nAction = e.getActionMasked();

        if (!bIsInContentsMode) {
            switch (nAction) {
                case MotionEvent.ACTION_DOWN:
                    startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopNestedScroll();
                    break;
            }
        }

        return super.onTouchEvent(e);
    }

    /**
     * Turns nested scrolling on through the framework on Lollipop and later and through the compat
     * helper before that. doCreate calls this for CSS with fixedLines; errors are only printed.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                super.setNestedScrollingEnabled(true);
                return;
            }

            mChildHelper.setNestedScrollingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same version split as setNestedScrollingEnabled, so the same implementation that was enabled
     * receives the start and stop calls.
     */
    @Override
    public boolean startNestedScroll(int axes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return super.startNestedScroll(axes);
        }

        return mChildHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.stopNestedScroll();
        } else {
            mChildHelper.stopNestedScroll();
        }
    }

    /**
     * Reads the property value and formats it according to the field type. "THTML" is parsed as
     * HTML, and plain "N" and other types show the raw string. "N" followed by digits fixes the
     * decimal places in the default locale: for "N2", the Long 5 gives "5.00" and the Double
     * 3.14159 gives "3.14" in an English locale. Any failure, such as "NX", falls back to the raw
     * string.
     */
    @Override
    public void refreshValue(IXoneObject dataObject, String sProp) throws Exception {
        if (vTextView == null) {
            Utils.DebugLog("XOneAndroidFramework", "refreshValue(): Error refreshing " + sProp + ", vTextView == null");
            return;
        }

        // An empty type becomes "T". doCreate and doInternalRefresh call sType.startsWith after
        // refreshValue, so they rely on this default being in place.
        if (TextUtils.isEmpty(sType)) {
            sType = "T";
        }

        CharSequence value;
        if (sType.equals("THTML")) {
            value = Html.fromHtml(dataObject.GetRawStringField(sProp));
        } else if (sType.startsWith("N")) {
            if (sType.equals("N")) {
                // Si es solo N, no se formatea
                value = dataObject.GetRawStringField(sProp);
            } else {
                try {
                    int segundoCaracter = Integer.parseInt(sType.substring(1));
                    DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
                    decimalFormat.setMinimumFractionDigits(segundoCaracter);
                    decimalFormat.setMaximumFractionDigits(segundoCaracter);

                    Object oVal = dataObject.get(sProp);
                    if (oVal instanceof Long) {
                        value = decimalFormat.format(((Long) oVal).longValue());
                    } else if (oVal instanceof Double) {
                        value = decimalFormat.format(((Double) oVal).doubleValue());
                    } else {
                        try {
                            // Non-Long/Double values go to DecimalFormat.format(Object), which
                            // rejects non-numbers. The retry parses the text, so the String "7.5"
                            // with "N2" becomes "7.50"; text that cannot be parsed throws into the
                            // outer catch and shows raw.
                            value = decimalFormat.format(oVal);
                        } catch (IllegalArgumentException iae) {
                            value = decimalFormat.format(Double.parseDouble(oVal.toString()));
                        }
                    }
                } catch (Exception ne) {
                    value = dataObject.GetRawStringField(sProp);
                }
            }
        } else {
            value = dataObject.GetRawStringField(sProp);
        }

        // Text is set only when its content changed. This keeps an unchanged refresh from firing
        // the registered text watchers and their script callbacks.
        if (areStringsDifferent(vTextView.getText(), value)) {

            // Off the UI thread the change is posted to the text view, because views may only be
            // modified on the main thread.
            if (!Utils.isUiThread()) {
                //run on UiThread
                vTextView.post(new SetTextRunnable(vTextView, value));
            } else {
                vTextView.setText(value);
            }

        }
    }

    /**
     * The info is built on the first call from the sProp and data object current at that moment,
     * and the same instance is returned afterwards.
     */
    @Override
    public XoneViewInfo getXoneViewInfo() {
        if (info == null) {
            info = new XoneViewInfo("prop", sProp, dataObject);
        }

        return info;
    }

    /**
     * Handles keyboard actions with deliberate fall-through: Enter (IME_NULL) behaves like Next,
     * and a Next with no usable focus target behaves like Search/Send. Returning true consumes the
     * action; false lets the default IME handling run. Any exception is reported to the hosting
     * activity, or printed if there is none.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        try {

            switch (actionId) {
                case EditorInfo.IME_NULL:
                    // IME_NULL also arrives for hardware keys, so only Enter continues; any other
                    // key is left to default handling.
                    if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    // Enter continues like the next action
                case EditorInfo.IME_ACTION_NEXT:
                    if (!TextUtils.isEmpty(sNextPropertyFocus)) {
                        // Rows tag themselves with their property name in doCreate, so the target
                        // is looked up by that tag across the whole window hierarchy.
                        View vNewFocus = getRootView().findViewWithTag(sNextPropertyFocus);

                        if (vNewFocus instanceof XOneEditText) {
                            TextView textView = ((XOneEditText)vNewFocus).getEditableFieldView();
                            // When next-focus names this same row, focus is cleared first so that
                            // the following request moves focus onto the field anew.
                            if (vNewFocus == this) {
                                textView.clearFocus();
                            }

                            textView.requestFocus();

                            return true;
                        }
                    }
                    // Without a focus target, fall back to the callback
                case EditorInfo.IME_ACTION_SEARCH:
                case EditorInfo.IME_ACTION_SEND:
                    // Without a script callback the action is not consumed, so the system handles
                    // Search/Send, or Next when no focus target was found.
                    if (!hasOnEditorActionCallback()) {
                        return false;
                    }

                    fireOnEditorActionCallback(v);

                    return true;
            }

            return false;

        } catch(Exception e) {
            XoneBaseActivity activity = getActivity();

            if (activity != null) {
                activity.handleError(e);
            } else {
                e.printStackTrace();
            }

            return false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No need
    }

    /**
     * Builds a text-changed event from the new text and the replaced length, comparing it with the
     * previous event. The new event is stored even when it is a duplicate, so the next comparison
     * is always against the latest text. The callback runs as a script task on the serial executor
     * with the parent screen's UI handler.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        if (this.mOnTextChangedCallback == null) {
            return;
        }

        EventOnTextChanged eventTextChanged = new EventOnTextChanged(dataObject.getOwnerApp(), dataObject, sProp);
        eventTextChanged.translateEvent(lastOnTextChangedEvent, s, before);

        this.lastOnTextChangedEvent = eventTextChanged;

        if (eventTextChanged.isSameText()) {
            // Se tenta filtrar eventos de texto duplicados
            return;
        }

        List<CXoneNameValuePair> args = new ArrayList<>();
        args.add(new CXoneNameValuePair("e", eventTextChanged));

        EventCallbackAsyncTask scriptTask = new EventCallbackAsyncTask(vParent.getXoneActivity(), dataObject, vParent.getUiHandler(), mOnTextChangedCallback, args.toArray(), null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scriptTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            scriptTask.execute();
        }
    }

    /**
     * Reports the new text length to the script callback; a null Editable counts as length 0.
     * Unlike onTextChanged, this task receives no UI handler.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (this.mOnTextLengthChangedCallback != null) {
            /*
              Event OnTextLengthChanged
             */
            List<CXoneNameValuePair> onTextLengthChangedArgs = new ArrayList<>();
            EventOnTextLengthChanged eventTextLengthChanged = new EventOnTextLengthChanged(dataObject.getOwnerApp(), dataObject, sProp);
            if (s != null) {
                eventTextLengthChanged.translateEvent(s.length());
            } else {
                eventTextLengthChanged.translateEvent(0);
            }
            onTextLengthChangedArgs.add(new CXoneNameValuePair("e", eventTextLengthChanged));

            EventCallbackAsyncTask onTextLengthCallbackScriptTask = new EventCallbackAsyncTask(vParent.getXoneActivity(), dataObject, null, mOnTextLengthChangedCallback, onTextLengthChangedArgs.toArray(), null, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                onTextLengthCallbackScriptTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            } else {
                onTextLengthCallbackScriptTask.execute();
            }
        }
    }

    /**
     * Shuts down the chronometer executor before detaching, so its thread does not keep updating a
     * view that has left the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopChronometer();

        super.onDetachedFromWindow();
    }

    /**
     * Returns the context directly when it is already a XoneBaseActivity. Otherwise it unwraps the
     * ContextWrapper chain, such as the theme wrapper, until an Activity is found. If none is
     * found, it returns the innermost non-wrapper context unchanged.
     */
    @Override
    public <T extends IXoneActivity> T getActivity() {
        Context context = getContext();
        if (context instanceof XoneBaseActivity) {
            return (T) context;
        }

        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (T)context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (T) context;
    }

    @Override
    public TextView getRealTextView() {
        return this.vTextView;
    }

    @Override
    public IXoneObject getDataObject() {
        return this.dataObject;
    }

    @Override
    public String getPropName() {
        return this.sProp;
    }

    /**
     * Null until startChronometer runs and again after stopChronometer.
     */
    @Override
    public ExecutorService getChronometerExecutor() {
        return this.executorChronometer;
    }

    /**
     * Builds the whole row. The order matters: attributes are read first, then the CSS object is
     * set up, then the label is added, then the text widget is chosen (which needs the flags and
     * cssItem), wrapped and added, then filters and callbacks are applied, then buttons are added,
     * sizes set and the initial value loaded, and finally styling, enable state and input modes
     * are applied.
     */
    private void doCreate() throws Exception {
        // Reset on every creation, so any earlier setExternalEnabled(false) does not disable the
        // field during its first build.
        bExternalEnabled = true;
        setOrientation(HORIZONTAL);
        setPadding(0, 0 ,0, 0);

        // Inside a collection list the row skips nested scrolling on touch and keeps the disabled
        // field's enabled state unchanged.
        bIsInContentsMode = vParent instanceof ICollectionListView;

        sProp = dataLayout.getPropData().getPropName();
        // Locked when editing is disabled by the caller or the "locked" attribute is true. A field
        // disabled only by the later isPropertyDisabled check is therefore disabled but not locked
        // here, which still gives it an editable widget type and editor listeners.
        bIsLocked = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
        sType = dataObject.FieldPropertyValue(sProp, "type");
        // "fieldsize" defaults to 14 and "size" defaults to fieldsize, so with neither set the
        // maximum is 14. It only limits input when "fixed-text" is true.
        int nSize = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "fieldsize"), 14);
        int nMaxSize = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "size"), nSize);
        // Any positive label width, including the default 10, adds a label unless the floating
        // tooltip replaces it.
        int nLabelWidth = NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);
        boolean bFix = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "fixed-text"), false);
        boolean bNumeric = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "numeric"), false);
        boolean bUpper = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "upper"), false);
        boolean bLower = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "lower"), false);
        // Selecting all text on focus is on unless the attribute turns it off.
        boolean bSelectAllOnFocus = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "select-all-text-on-focus"), true);
        boolean bAutoLink = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autolink"), false);
        boolean bDisableCopyPaste = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "disable-copy-paste"), false);
        String sInputType = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "input-type"));
        sNextPropertyFocus = dataObject.FieldPropertyValue(sProp, "next-focus");
        bFloatingTooltip = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "floating-tooltip"), false);
        bShowCounter = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-counter"), false);
        bShowPasswordVisibilityToggle = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-password-visibility-toggle"), false);
        bShowClearToggle = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "show-clear-toggle"), false);
        // The result of ControlsUtils.isPropertyVisible is kept as bIsHidden. When it is true the
        // text is cleared near the end of creation, and the flag is passed to animateProperty.
        boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

        // Disabling is decided in order: the caller's flag, then the external-enabled state, then
        // the property's disabled rule. Each later check runs only while the field is still
        // enabled.
        if (!bDisableEdit) {
            bDisableEdit = !bExternalEnabled;
        }

        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);
        }

        // Padding ya sea por makro, o desde APP
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // List items carry pre-evaluated attributes and use another formatting path, so no
        // text-box CSS is prepared for them. Otherwise the existing CSS is re-evaluated, or a new
        // one is built from the layout data.
        if (!(dataObject instanceof IListItem)) {
            if (cssItem != null) {
                XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
            } else {
                cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            }
        }

        if (nLabelWidth > 0 && !bFloatingTooltip) {
        /*
          Con OneLabel
         */
            vLabel = new XOneLabelOnly(getContext());
            vLabel.setEmbedded(true);
            LinearLayout.LayoutParams labelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                         LayoutParams.WRAP_CONTENT);

            // The CSS label alignment drives the label's gravity; without one the label is
            // vertically centred at the start.
            if (!TextUtils.isEmpty(cssItem.LabelAlign)) {
                ControlsUtils.applyGravityToLayout(labelLayoutParams, cssItem.LabelAlign, Gravity.NO_GRAVITY);
            } else {
                labelLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            }

            vLabel.setId(R.id.labelview);
            addView(vLabel, labelLayoutParams);
            // The label is created with the same CSS and layout inputs. Only a width that is
            // already known is added to nElementsWidth, and before layout getWidth is normally 0,
            // so in practice an explicit layout width is what counts.
            vLabel.createView(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bStart, bEnd, bLast, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
            if (vLabel.getLayoutParams().width > 0) {
                nElementsWidth += vLabel.getLayoutParams().width;
            } else if (vLabel.getWidth() > 0) {
                nElementsWidth += vLabel.getWidth();
            }
            vLabel.setPadding(0, 0, 0, 0);
        }

        // Must come after the locked, tooltip, counter and toggle flags and cssItem are set,
        // because they decide which widget class is created.
        instanceNewEditText();

        vTextView.setPadding(0, 0, 0, 0);

        // Width Calculation
        nWidth = Utils.getDimensionFromString(
                getContext(),
                StringUtils.getString(cssItem.sWidth, "-2"),
                xoneApp.get().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        // Height Calculation
        nHeight = Utils.getDimensionFromString(
                getContext(),
                StringUtils.getString(cssItem.sHeight, "-2"),
                xoneApp.get().getBaseHeight(),
                nParentHeight,
                nScreenHeight);

        // An explicit positive height is also given to the label so both children line up.
        if (nHeight > 0) {
            if (vLabel != null) {
                vLabel.setHeight(nHeight);
            }
        }

        // An explicit or zero height makes the field fill the row's height; a wrap or match value
        // (negative) lets it wrap. Weight 1 gives the field all width left over by the label and
        // buttons.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                                                                                        (nHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT));

        textLayoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        textLayoutParams.weight = 1.0f;

        View vToShow = vTextView;
        // The TextInputLayout is needed for a floating hint, a counter or an end icon. The
        // password toggle takes precedence over the clear toggle, and the inner view's own
        // background is made transparent.
        if (needsTextInputLayout()) {
            TextInputLayout textInput = new TextInputLayout(getContext());
            textInput.addView(vTextView);

            textInput.setHintAnimationEnabled(bFloatingTooltip);
            textInput.setCounterEnabled(bShowCounter);

            if (bShowPasswordVisibilityToggle) {
                textInput.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            } else if (bShowClearToggle) {
                textInput.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
            } else {
                textInput.setEndIconMode(TextInputLayout.END_ICON_NONE);
            }

            vTextView.setBackgroundColor(Color.TRANSPARENT);
            vToShow = textInput;
        }

        // With the label on the right the field is inserted at index 0, ahead of the already added
        // label; buttons added later still come after both.
        if ("right".equals(dataObject.FieldPropertyValue(sProp, "label-position"))) {
            addView(vToShow, 0, textLayoutParams);
        } else {
            addView(vToShow, textLayoutParams);
        }
        // Filters are applied once at creation; doInternalRefresh does not reapply them.
        applyTextViewFilters(bUpper, bLower, bFix, nMaxSize);

        mOnTextChangedCallback = dataObject.getEventCallback("ontextchanged", sProp);
        mOnTextLengthChangedCallback = dataObject.getEventCallback("ontextlengthchanged", sProp);

        mOnEditorActionCallback = dataObject.getEventCallback("oneditoraction", sProp);

        // The watcher is registered before the initial refreshValue below, so loading a value that
        // differs from the empty text already fires the text callbacks.
        if (mOnTextChangedCallback != null || mOnTextLengthChangedCallback != null) {
            vTextView.addTextChangedListener(this);
        }

        // The property-name tag is what onEditorAction's next-focus lookup finds.
        setTag(sProp);

        // Button widths, such as a 32 dip phone button, are added to the space reserved beside the
        // text field.
        nElementsWidth += addOtherFunctionsButtons();

        // Zoom is applied to the row's own layout params. An existing params object is modified in
        // place and reassigned, so the change takes effect.
        ViewGroup.LayoutParams newLayoutParams = getLayoutParams();

        if (newLayoutParams == null) {
            newLayoutParams = new ViewGroup.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        } else {
            newLayoutParams.width = Utils.getZoom(nWidth, nZoomX);
            newLayoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }

        setLayoutParams(newLayoutParams);

        // CSS with fixed lines turns nested scrolling on, letting the row take part in an
        // enclosing nested-scrolling parent.
        if (cssItem.fixedLines) {
            setNestedScrollingEnabled(true);
        }

        if (bAutoLink) {
            vTextView.setAutoLinkMask(Linkify.ALL);
        }

        refreshValue(dataObject, sProp);

        vTextView.setTag(sProp);
        vTextView.setId(R.id.edittext);
        // Zoom is a percentage: nZoomX 100 keeps normal width, and 150 stretches glyphs
        // horizontally by 1.5.
        vTextView.setTextScaleX(((float) nZoomX) / 100);

        // List items are styled from their evaluated attribute map; other objects use the V3
        // formatter, which also gets this row and the app execution path.
        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToTextBox(getContext(), vTextView, cssItem, ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vTextView, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
        }

        // The field gets what remains of the row width: for example, nWidth 400 px with a 120 px
        // label and a 64 px phone button gives 216 px.
        if (nWidth > 0) {
            vTextView.setWidth(nWidth - nElementsWidth);
        }
        if (nHeight > 0) {
            vTextView.setHeight(nHeight);
        }
        vTextView.setEnabled(!bDisableEdit);

        // Editable branch: the field becomes focusable in touch mode and takes the select-all
        // setting.
        if (!bDisableEdit) {
            vTextView.setClickable(true);
            vTextView.setFocusable(true);
            vTextView.setFocusableInTouchMode(true);
            vTextView.setSelectAllOnFocus(bSelectAllOnFocus);

            /*
             * Una vez que no hay modo de quitar los listener, lo limpiamos de la siguiente manera...
             */
            @SuppressWarnings("unchecked")
            ArrayList<?> listeners = (ArrayList<?>) WrapReflection.getSuperPrivateField(vTextView, "mListeners");
            if (listeners != null) {
                listeners.clear();
                if (mOnTextChangedCallback != null || mOnTextLengthChangedCallback != null) {
                    vTextView.addTextChangedListener(this);
                }
            }

            // A numeric field gets a signed decimal keyboard and a decimal-digits key listener.
            // Other editable EditTexts report focus changes to the parent screen instead.
            if (bNumeric && vTextView instanceof EditText) {
                vTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vTextView.setKeyListener(new DecimalDigitsKeyListener());
            } else if (vTextView instanceof EditText) {
                ((EditText)vTextView).setOnFocusChangeListener(vParent);
            }

        } else { // Disabled
            vTextView.setFocusable(false);
            vTextView.setFocusableInTouchMode(false);

            if (!(vParent instanceof ICollectionListView)) {
                vTextView.setEnabled(!bIsLocked);
                vTextView.setVerticalScrollBarEnabled(!bIsLocked);
                if (!bIsLocked) {
                    vTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
            }
        }

        // Inner padding is applied only when at least one CSS padding side is set; otherwise the
        // zero padding set earlier stays.
        if (!TextUtils.isEmpty(cssItem.lPadding) ||
                !TextUtils.isEmpty(cssItem.tPadding) ||
                !TextUtils.isEmpty(cssItem.rPadding) ||
                !TextUtils.isEmpty(cssItem.bPadding)) {

        /* Padding ya sea por makro o desde APP */
            ControlsUtils.setInsidePadding(xoneApp.get(),
                    getContext(),
                    vTextView,
                    cssItem.lPadding,
                    cssItem.tPadding,
                    cssItem.rPadding,
                    cssItem.bPadding,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight);
        }

        if (bIsHidden) {
            vTextView.setText(null);
        }

        // Type codes starting with "X" or input-type "password" mask the text.
        if (sType.startsWith("X") || sInputType.compareTo("password") == 0) {
            vTextView.setTransformationMethod(new PasswordTransformationMethod());
        }

        // Locked fields get no editor-action handling, so Next/Enter does nothing special there.
        if (!bIsLocked) {
            setOnEditorActionListeners();
        }

        // A single empty state set matches every state, so the configured expanded-hint colour is
        // used regardless of focus or enable state.
        if (vToShow instanceof TextInputLayout) {
            String sExpandedHintColor = dataObject.FieldPropertyValue(sProp, "expanded-hint-color");

            if (!TextUtils.isEmpty(sExpandedHintColor)) {
                int nColor = StringUtils.SafeToColor(sExpandedHintColor, Color.TRANSPARENT);
                int[][] states = new int[][]{
                        new int[]{}
                };
                int[] colors = new int[]{
                        nColor
                };
                ColorStateList colorList = new ColorStateList(states, colors);
                ((TextInputLayout) vToShow).setDefaultHintTextColor(colorList);
            }
        }

        // Replaces the text-selection action mode so copy and paste actions are suppressed.
        if (bDisableCopyPaste && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            vTextView.setCustomSelectionActionModeCallback(new DisableCopyPasteCallback());
        }

        // Realizar las animaciones correspondientes a la visibilidad de la propiedad.
        if (vParent != null) {
            vParent.animateProperty(getContext(), this, dataObject, sProp, bIsHidden, getVisibility());
        }
    }

    /**
     * Re-applies data, CSS, size, value, enable state, padding and masking to the existing
     * widgets. The text widget, filters, buttons, script callbacks and editor listeners from
     * doCreate are kept, so attribute changes affecting those need a new creation.
     */
    private void doInternalRefresh() throws Exception {
        // Uses the bDisableEdit that Refresh stored from its caller before the external and
        // property checks below update it.
        boolean bLocked = bDisableEdit | StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "locked"), false);
        boolean bNumeric = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "numeric"), false);
        String sInputType = StringUtils.SafeToString(dataObject.FieldPropertyValue(sProp, "input-type"));
        boolean bIsHidden = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);
        boolean bSelectAllOnFocus = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "select-all-text-on-focus"), true);

        if (!bDisableEdit) {
            bDisableEdit = !bExternalEnabled;
        }

        if (!bDisableEdit) {
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

            // Unlike doCreate, a field disabled by the property rule is also treated as locked
            // here, so it is fully disabled rather than left scrollable.
            if (bDisableEdit) {
                bLocked = true;
            }
        }

        // Padding ya sea por makro, o desde APP
        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        if (!(dataObject instanceof IListItem)) {
            // While code is being hot-swapped the CSS is always rebuilt from the layout data
            // instead of re-evaluating the cached object.
            if (getApp().isHotswappingCode()) {
                cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            } else {
                if (cssItem != null) {
                    XoneCSS.fillEvaluatedProps(dataObject, cssItem, sProp);
                } else {
                    cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
                }
            }
        }

        if (vLabel != null) {
            // The label is refreshed with the same inputs and the resolved disable state so both
            // children stay consistent.
            vLabel.Refresh(getContext(), xoneApp.get(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        }

        // The value is loaded before sizes and styles are recomputed; refreshSize also resets
        // nWidth and nHeight, which are used just below.
        refreshValue(dataObject, sProp);
        refreshSize();

        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToTextBox(getContext(), vTextView, cssItem, ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false, xoneApp.get().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vTextView, cssItem, !bDisableEdit, getScaleFontSize(dataObject), xoneApp.get().getExecutionPath());
        }

        if (nWidth > 0) {
            vTextView.setWidth(nWidth - nElementsWidth);
        }
        if (nHeight > 0) {
            vTextView.setHeight(nHeight);
        }

        vTextView.setEnabled(!bDisableEdit);

        if (!bDisableEdit) {
            vTextView.setClickable(true);
            vTextView.setFocusable(true);
            vTextView.setFocusableInTouchMode(true);
            vTextView.setSelectAllOnFocus(bSelectAllOnFocus);

            // Same watcher reset as in doCreate, so refreshing never leaves this row registered
            // more than once.
            @SuppressWarnings("unchecked")
            ArrayList<?> listeners = (ArrayList<?>) WrapReflection.getSuperPrivateField(vTextView, "mListeners");
            if (listeners != null) {
                listeners.clear();
                if (mOnTextChangedCallback != null || mOnTextLengthChangedCallback != null) {
                    vTextView.addTextChangedListener(this);
                }
            }

            if (bNumeric && vTextView instanceof EditText) {
                vTextView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                vTextView.setKeyListener(new DecimalDigitsKeyListener());
            } else if (vTextView instanceof EditText) {
                if (vParent != null) {
                    ((EditText)vTextView).setOnFocusChangeListener(vParent);
                }
            }

        } else { // Disabled
            vTextView.setFocusable(false);
            vTextView.setFocusableInTouchMode(false);

            if (!(vParent instanceof ICollectionListView)) {
                vTextView.setEnabled(!bLocked);
                vTextView.setVerticalScrollBarEnabled(!bLocked);

                if (!bLocked) {
                    vTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
                }
            }
        }

        if (!TextUtils.isEmpty(cssItem.lPadding) || !TextUtils.isEmpty(cssItem.tPadding)
                || !TextUtils.isEmpty(cssItem.rPadding) || !TextUtils.isEmpty(cssItem.bPadding)) {

            /* Padding ya sea por makro o desde APP */
            ControlsUtils.setInsidePadding(xoneApp.get(),
                    getContext(),
                    vTextView,
                    cssItem.lPadding,
                    cssItem.tPadding,
                    cssItem.rPadding,
                    cssItem.bPadding,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight);
        }

        if (bIsHidden) {
            vTextView.setText(null);
        }

        if (sType.startsWith("X") || sInputType.compareTo("password") == 0) {
            vTextView.setTransformationMethod(new PasswordTransformationMethod());
        }

        if (vParent != null) {
            // Aplicar animación según correspondiente a la visibilidad de la propiedad.
            vParent.animateProperty(getContext(), this, dataObject, sProp, bIsHidden, getVisibility());
        }
    }

    /**
     * Upper case wins over lower case when both are set, and the length filter is added only for
     * fixed text. For upper with fixed text and size 10 the result is AllCaps then
     * LengthFilter(10). setFilters replaces the view's filter array; with no flags set, the
     * existing filters are left untouched.
     */
    private void applyTextViewFilters(boolean bUpper, boolean bLower, boolean bFix, int nSize) {
        List<InputFilter> filters = null;

        if (bUpper) {
            filters = new ArrayList<>();
            filters.add(new InputFilter.AllCaps());
        } else if (bLower) {
            filters = new ArrayList<>();
            filters.add(new AllLowerCase());
        }

        if (bFix) {
            if (filters == null) {
                filters = new ArrayList<>();
            }
            filters.add(new InputFilter.LengthFilter(nSize));
        }

        if (filters != null) {
            InputFilter[] arrFilters = new InputFilter[filters.size()];
            vTextView.setFilters(filters.toArray(arrFilters));
        }
    }

    /**
     * The owning collection's "scale-fontsize" attribute overrides the app-wide setting, which is
     * also used when the object has no collection or the attribute does not parse. A null object
     * gives false.
     */
    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception {
        if (dataObject == null) {
            return false;
        }

        IXoneAndroidApp ownerApp = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collListView = dataObject.getOwnerCollection();

        if (collListView == null) {
            return ownerApp.isScaleFontsize();
        }

        return StringUtils.ParseBoolValue(collListView.CollPropertyValue("scale-fontsize"), ownerApp.isScaleFontsize());
    }

    /**
     * Chooses the inner widget. Editable fields get a TextInputEditText when material features are
     * needed and the parent is itself an IXoneView, and a ClearableEditText otherwise. Locked
     * fields get the same edit-text choice but disabled when material is needed, and otherwise a
     * plain or auto-resizing text view. Hacked variants replace the edit texts on Android 5.0 and
     * 5.1, and all widgets are created in a themed context.
     */
    private void instanceNewEditText() {

        boolean bMaterial = needsTextInputLayout();
        boolean bNeedsHack = needsLollipopTextInputEditTextHack();
        Context ctx = getNewThemedContext();

        if (!bIsLocked) {
            // Editable
            if (bMaterial && vParent instanceof IXoneView) {
                if (bNeedsHack) {
                    vTextView = new HackedLollipopTextInputEditText(ctx);
                } else {
                    vTextView = new TextInputEditText(ctx);
                }
            } else {
                if (bNeedsHack) {
                    vTextView = new HackedLollipopClearableEditText(ctx);
                } else {
                    vTextView = new ClearableEditText(ctx);
                }
            }

            // The no-suggestions flag is only a starting value; numeric, phone and script input
            // types set later replace it.
            vTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        } else {
            // Non-Editable
            if (bMaterial) {
                if (vParent instanceof IXoneView) {
                    if (bNeedsHack) {
                        vTextView = new HackedLollipopTextInputEditText(ctx);
                    } else {
                        vTextView = new TextInputEditText(ctx);
                    }
                } else {
                    if (bNeedsHack) {
                        vTextView = new HackedLollipopClearableEditText(ctx);
                    } else {
                        vTextView = new ClearableEditText(ctx);
                    }
                }
                vTextView.setEnabled(false);
            } else {
                // A non-material locked field is a plain TextView, not an EditText, so the numeric
                // and script input-type paths skip it.
                if (cssItem.autoFontsize) {
                    AutoResizeTextView textView = new AutoResizeTextView(ctx);
                    textView.setAutoSize(cssItem.autoFontsize);
                    vTextView = textView;
                } else {
                    vTextView = new AppCompatTextView(ctx);
                }
            }

            vTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * With neither a next-focus target nor a script callback, the stock NextFocusEditor handles
     * actions. Otherwise this row's onEditorAction does.
     */
    private void setOnEditorActionListeners() {
        if (TextUtils.isEmpty(sNextPropertyFocus) &&
                mOnEditorActionCallback == null) {
            vTextView.setOnEditorActionListener(new NextFocusEditor());
        } else {
            vTextView.setOnEditorActionListener(this);
        }
    }

    /**
     * Unchecked cast: the caller's expected type must match the widget chosen in
     * instanceNewEditText, because an editable view is only guaranteed for editable or material
     * fields.
     */
    public <T extends TextView > T getEditableFieldView() {
        return ((T) vTextView);
    }

    private boolean hasOnEditorActionCallback() {
        return this.mOnEditorActionCallback != null;
    }

    /**
     * Sends the field's current text to the editor-action script with the activity's handler. The
     * task runs on AsyncTask's process-wide serial executor, so it runs in order behind earlier
     * text events.
     */
    private void fireOnEditorActionCallback(TextView v) {

        String text = Utils.SafeGetTextString(v, "");
        XoneBaseActivity activity = getActivity();

        List<CXoneNameValuePair> args = new ArrayList<>();

        EventOnEditorAction eventAction = new EventOnEditorAction(dataObject.getOwnerApp(), dataObject, sProp, text);

        args.add(new CXoneNameValuePair("e", eventAction));

        EventCallbackAsyncTask scriptTask = new EventCallbackAsyncTask(activity, dataObject, activity.getHandler(), mOnEditorActionCallback, args.toArray(), null, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            scriptTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            scriptTask.execute();
        }
    }
    /**
     * Builds the phone button's state drawable, falling back to the bundled phone icon when
     * "img-phone" cannot be loaded. A pressed image is taken from "img-phone-sel" or its alias
     * "img-phonesel", and the same name reuses the default drawable. If no pressed image is
     * configured and the default is a bitmap, a pressed look is generated. If nothing loads, the
     * button keeps no background.
     */
    private void initPhoneButton(IXoneObject dataObject, String sProp, int nImgWidth, int nImgHeight) throws Exception {
        String sImgPhone = dataObject.FieldPropertyValue(sProp, "img-phone");
        String sImgPhonePress = dataObject.FieldPropertyValue(sProp, "img-phone-sel");

        if (TextUtils.isEmpty(sImgPhonePress)) {
            sImgPhonePress = dataObject.FieldPropertyValue(sProp, "img-phonesel");
        }

        xoneApp app = xoneApp.get();

        // Definir estados y drawables desde aca
        Drawable dPhoneDefault = app.loadExternalFixedDrawableFile(
                app,
                LocalizationUtils.getLocaleFileName(app, Utils.getAbsolutePath(app, app.getAppName(), app.getExecutionPath(), sImgPhone, false, 2), app.useTranslation()),
                R.drawable.phone,
                nImgWidth,
                nImgHeight);

        if (dPhoneDefault == null) {
            return;
        }

        StateListDrawable stateButtonPhone = new StateListDrawable();

        // The default is registered for the not-pressed state. StateListDrawable takes the first
        // matching entry, so the pressed entry added later still applies while pressed.
        stateButtonPhone.addState(new int[] {-android.R.attr.state_pressed}, dPhoneDefault); // Default State
        // State Pressed, no necesariamente definido
        if (!TextUtils.isEmpty(sImgPhonePress)) {
            Drawable dPhonePressed;
            if (sImgPhonePress.equals(sImgPhone)) {
                dPhonePressed = dPhoneDefault.getCurrent();
            } else {
                // No fallback resource (0) is given for the pressed image, so a missing file only
                // leaves out the pressed state.
                dPhonePressed =
                        app.loadExternalFixedDrawableFile(
                                app, LocalizationUtils.getLocaleFileName(app, Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgPhonePress, false, 2), app.useTranslation()), 0, nImgWidth, nImgHeight);
            }

            if (dPhonePressed != null) {
                stateButtonPhone.addState(new int[] { android.R.attr.state_pressed }, dPhonePressed); // Pressed
            }
        } else if (dPhoneDefault instanceof BitmapDrawable) {
            Bitmap bPhoneBitmap = ((BitmapDrawable) dPhoneDefault).getBitmap();
            if (bPhoneBitmap != null)  {
                Bitmap.Config cfConfig = bPhoneBitmap.getConfig();

                // Crear Bitmap con misma configuración
                Bitmap bPhoneBitmapPressed = Bitmap.createBitmap(bPhoneBitmap.getWidth(), bPhoneBitmap.getHeight(), cfConfig);

                // Crear Drawable a partir de bitmap
                Drawable dPhonePressed = new BitmapDrawable(xoneApp.get().getResources(), bPhoneBitmapPressed);

                // Definir canvas por donde se pintara el drawable
                Canvas cnvPhone = new Canvas(((BitmapDrawable) dPhonePressed).getBitmap());

                cnvPhone.drawColor(Color.GRAY); // El color... !!!

                Paint paint = new Paint();

                paint.setAlpha(60); // 0-255

                cnvPhone.drawARGB(0, 255, 255, 255);

                Bitmap imgAPresonar = Bitmap.createScaledBitmap(bPhoneBitmap, bPhoneBitmap.getWidth() - EIGHT_DIP_AS_PIXELS, bPhoneBitmap.getHeight() - EIGHT_DIP_AS_PIXELS, true);

                cnvPhone.drawBitmap(imgAPresonar, FOUR_DIP_AS_PIXELS, FOUR_DIP_AS_PIXELS, paint);

                dPhonePressed.invalidateSelf();

                stateButtonPhone.addState(new int[] { android.R.attr.state_pressed }, dPhonePressed); // Pressed
            }
        }

        vPhoneButton.setBackgroundDrawable(stateButtonPhone);
    }

    /**
     * Adds the optional phone and barcode buttons and returns the width they take from the text
     * field. Both flags use Boolean.parseBoolean, so only "true" in any letter case enables them.
     * Sizes default to 32 dip. The phone button switches the field to a phone keyboard. A disabled
     * field's barcode button is hidden (GONE) and its width is not counted.
     */
    private int addOtherFunctionsButtons() throws Exception {
        boolean bBarCode = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "barcode"));
        boolean bPhone = Boolean.parseBoolean(dataObject.FieldPropertyValue(sProp, "phone"));
        int nButtonHeight;
        int nAdditionalWidth = 0;

        if (bPhone) {
            // The "##PHONE##" prefix tells this button apart from the field, which is tagged with
            // the bare property name; clicks go to the parent screen.
            String sTag = "##PHONE##" + sProp;
            vPhoneButton = new ImageButton(getContext());
            vPhoneButton.setTag(sTag);
            vPhoneButton.setId(R.id.edit_text_phone);

            int nImgPhoneWidth = (int) Utils.toPixels(getContext(), NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "img-phone-width"), 32));
            int nImgPhoneHeight = (int) Utils.toPixels(getContext(), NumberUtils.SafeToInt(dataObject.FieldPropertyValue(sProp, "img-phone-height"), 32));

            addView(vPhoneButton, nImgPhoneWidth, nImgPhoneHeight);
            if (vParent != null) {
                vPhoneButton.setOnClickListener(vParent);
            }
            vPhoneButton.setVisibility(View.VISIBLE);

            nAdditionalWidth += nImgPhoneWidth;

            vTextView.setInputType(InputType.TYPE_CLASS_PHONE);

            initPhoneButton(dataObject, sProp, nImgPhoneWidth, nImgPhoneHeight);
        }
        if (bBarCode) {
            String sImgBarcodeWidth = dataObject.FieldPropertyValue(sProp, "img-barcode-width");
            String sImgBarcodeHeight = dataObject.FieldPropertyValue(sProp, "img-barcode-height");

            // The "img-barcode-*" size attributes take precedence, with "barcode-width" and
            // "barcode-height" as fallbacks.
            if (TextUtils.isEmpty(sImgBarcodeWidth)) {
                sImgBarcodeWidth = dataObject.FieldPropertyValue(sProp, "barcode-width");
            }

            if(TextUtils.isEmpty(sImgBarcodeHeight)) {
                sImgBarcodeHeight = dataObject.FieldPropertyValue(sProp, "barcode-height");
            }

            int nImgBarcodeWidth = (int) Utils.toPixels(getContext(), NumberUtils.SafeToInt(sImgBarcodeWidth, 32));
            int nImgBarcodeHeight = (int) Utils.toPixels(getContext(), NumberUtils.SafeToInt(sImgBarcodeHeight, 32));

            nButtonHeight = nImgBarcodeHeight;

            initBarcodeButton();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(nImgBarcodeWidth, nButtonHeight);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(vBarcodeButton, params);

            if (!bDisableEdit) {
                vBarcodeButton.setVisibility(View.VISIBLE);
            } else {
                vBarcodeButton.setVisibility(View.GONE);
            }

            if (!bDisableEdit) {
                nAdditionalWidth += nImgBarcodeWidth;
            }
        }

        return nAdditionalWidth;
    }

    /**
     * Creates the barcode image view, whose clicks go to OnBarcodeButtonClick for this row, and
     * centres the row's children vertically. Its state drawable follows the same rules as the
     * phone button, but the images are requested at the row's computed nWidth and nHeight.
     */
    private void initBarcodeButton() throws Exception {
        vBarcodeButton = new ImageView(getContext());
        vBarcodeButton.setTag("##BARCODE##" + sProp);
        vBarcodeButton.setVisibility(View.VISIBLE);
        vBarcodeButton.setOnClickListener(new OnBarcodeButtonClick(this));
        vBarcodeButton.setClickable(true);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        String sImgBarcode = dataObject.FieldPropertyValue(sProp, "img-barcode");
        String sImgBarcodeSel = dataObject.FieldPropertyValue(sProp, "img-barcode-sel");

        if (TextUtils.isEmpty(sImgBarcodeSel)) {
            sImgBarcodeSel = dataObject.FieldPropertyValue(sProp, "img-barcodesel");
        }

        xoneApp app = xoneApp.get();

        // Definir estados y drawables desde aca
        Drawable dBarcodeDefault = app.loadExternalFixedDrawableFile(
                        app,
                        LocalizationUtils.getLocaleFileName(app,
                                Utils.getAbsolutePath(app, app.getAppName(), app.getExecutionPath(), sImgBarcode, false, 2), app.useTranslation()),
                        R.drawable.barcode,
                        nWidth,
                        nHeight);

        if (dBarcodeDefault == null) {
            return;
        }

        StateListDrawable stateButtonBarcode = new StateListDrawable();

        stateButtonBarcode.addState(new int[] {-android.R.attr.state_pressed}, dBarcodeDefault); // Default State
        // State Pressed, no necesariamente definido
        if (!TextUtils.isEmpty(sImgBarcodeSel)) {
            Drawable dBarcodePressed;
            if (sImgBarcodeSel.equals(sImgBarcode)) {
                dBarcodePressed = dBarcodeDefault.getCurrent();
            } else {
                dBarcodePressed = app.loadExternalFixedDrawableFile(
                                app,
                        LocalizationUtils.getLocaleFileName(app, Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), sImgBarcodeSel, false, 2), app.useTranslation()), 0, nWidth, nHeight);
            }

            if (dBarcodePressed != null) {
                stateButtonBarcode.addState(new int[] { android.R.attr.state_pressed }, dBarcodePressed); // Pressed
            }
        } else if (dBarcodeDefault instanceof BitmapDrawable) {
            Bitmap bBarcodeBitmap = ((BitmapDrawable) dBarcodeDefault).getBitmap();

            if (bBarcodeBitmap != null)  {
                Bitmap.Config cfConfig = bBarcodeBitmap.getConfig();

                // Crear Bitmap con misma configuración
                Bitmap bBarcodeBitmapPressed = Bitmap.createBitmap(bBarcodeBitmap.getWidth(), bBarcodeBitmap.getHeight(),cfConfig);

                // Crear Drawable a partir de bitmap
                Drawable dBarcodePressed = new BitmapDrawable(xoneApp.get().getResources(),bBarcodeBitmapPressed);

                // Definir canvas por donde se pintara el drawable
                Canvas cnvBarcode = new Canvas(((BitmapDrawable)dBarcodePressed).getBitmap());

                cnvBarcode.drawColor(Color.GRAY); // El color... !!!

                Paint paint = new Paint();

                paint.setAlpha(60); // 0-255

                cnvBarcode.drawARGB(0, 255, 255, 255);

                Bitmap imgAPresonar = Bitmap.createScaledBitmap(bBarcodeBitmap, bBarcodeBitmap.getWidth() - EIGHT_DIP_AS_PIXELS, bBarcodeBitmap.getHeight() - EIGHT_DIP_AS_PIXELS, true);

                cnvBarcode.drawBitmap(imgAPresonar, FOUR_DIP_AS_PIXELS, FOUR_DIP_AS_PIXELS, paint);

                dBarcodePressed.invalidateSelf();

                stateButtonBarcode.addState(new int[] { android.R.attr.state_pressed }, dBarcodePressed); // Pressed
            }
        }
        vBarcodeButton.setBackgroundDrawable(stateButtonBarcode);
    }

    /**
     * Uses the device default theme from Ice Cream Sandwich on, so the created widgets take the
     * platform style; older versions use the plain context.
     */
    private Context getNewThemedContext() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return getContext();
        }

        return new ContextThemeWrapper(getContext(), android.R.style.Theme_DeviceDefault);
    }

    /**
     * Recomputes the CSS size and updates the row's layout params only when the zoomed values
     * changed, because setLayoutParams requests a new layout.
     */
    private void refreshSize() {
        nWidth = Utils.getDimensionFromString(
                getContext(),
                StringUtils.getString(cssItem.sWidth, "-2"),
                xoneApp.get().getBaseWidth(),
                nParentWidth,
                nScreenWidth);

        nHeight = Utils.getDimensionFromString(
                getContext(),
                StringUtils.getString(cssItem.sHeight, "-2"),
                xoneApp.get().getBaseHeight(),
                nParentHeight,
                nScreenHeight);

        ViewGroup.LayoutParams newLayoutParams = getLayoutParams();

        if (newLayoutParams != null) {
            int nNewWidth = Utils.getZoom(nWidth, nZoomX);
            int nNewHeight = Utils.getZoom(nHeight, nZoomY);

            if (newLayoutParams.width != nNewWidth || newLayoutParams.height != nNewHeight) {
                newLayoutParams.width = nNewWidth;
                newLayoutParams.height = nNewHeight;

                setLayoutParams(newLayoutParams);
            }
        }

        if (nHeight > 0) {
            if (vLabel != null) {
                vLabel.setHeight(nHeight);
            }
        }
    }

    /**
     * Compares by content only: the same reference or both null gives false, and only one null
     * gives true. A styled Spanned "abc" and a String "abc" count as equal, so a styling
     * difference alone does not reset the text.
     */
    private boolean areStringsDifferent(CharSequence csOne, CharSequence csTwo) {
        if (csOne == csTwo) {
            return false;
        }

        if (csOne == null || csTwo == null) {
            return true;
        }

        if (csOne.toString().compareTo(csTwo.toString()) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Any of these four options needs a TextInputLayout around the field; it also selects the
     * material widget types.
     */
    private boolean needsTextInputLayout() {
        return (bFloatingTooltip || bShowCounter || bShowPasswordVisibilityToggle || bShowClearToggle);
    }

    /**
     * Returns false only for a ShapeDrawable that is neither a ShapeDrawableBorder nor an
     * InsetDrawable; any other drawable, and null, gives true.
     */
    public static boolean shouldNotBeIgnored(Drawable bg) {
        return (bg instanceof ShapeDrawableBorder ||
                bg instanceof InsetDrawable ||
                  !(bg instanceof ShapeDrawable));
    }

    /**
     * Assumes the application object implements IXoneAndroidApp.
     */
    public IXoneAndroidApp getApp() {
        return ((IXoneAndroidApp) getContext().getApplicationContext());
    }

    /**
     * True only on API 21 and 22 when a TextInputLayout is used, selecting the hacked widget
     * classes in instanceNewEditText.
     */
    private boolean needsLollipopTextInputEditTextHack() {
        return (needsTextInputLayout() && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1));
    }

    /**
     * Accepts zero or one script argument: an object with optional "fromDate" and "dateFormat"
     * properties, where the format defaults to "mm:ss". Without fromDate, today's calendar is
     * passed through ObjUtils.ZeroCalendarTime. The executor is created only when missing or shut
     * down, so a second start queues its callable behind the first on the same single thread
     * rather than running in parallel.
     */
    @ScriptAllowed
    public void startChronometer(Object... args) {
        Utils.CheckIncorrectParamRange("StartChronometer", args, 0, 1);

        NativeObject noArguments = Utils.SafeGetParameter(args, 0, null);
        if (noArguments == null) {
            noArguments = new NativeObject();
        }

        Scriptable ndFromDate = RhinoUtils.SafeGetObject(noArguments, "fromDate", null);
        String sDateFormat = RhinoUtils.SafeGetObject(noArguments, "dateFormat", "mm:ss");

        Calendar javaCalendar;
        if (ndFromDate != null) {
            javaCalendar = TypeConverter.toJavaCalendar(ndFromDate);
        } else {
            javaCalendar = Calendar.getInstance();
            ObjUtils.ZeroCalendarTime(javaCalendar);
        }

        if (TextUtils.isEmpty(sDateFormat)) {
            // Checked before anything is scheduled, so a bad format leaves any running chronometer
            // untouched.
            throw new IllegalArgumentException("StartChronometer" + "(): Empty date format");
        }

        SimpleDateFormat dtFormat = new SimpleDateFormat(sDateFormat);

        if (executorChronometer == null || executorChronometer.isShutdown()) {
            executorChronometer = Executors.newSingleThreadExecutor(new ChronometerThreadFactory());
        }

        executorChronometer.submit(new ChronometerCallable(this, javaCalendar, dtFormat));
    }

    /**
     * shutdownNow interrupts the running callable. The field is cleared whether or not shutdown
     * throws, so the next start always creates a fresh executor.
     */
    @ScriptAllowed
    public void stopChronometer() {
        if (executorChronometer == null) {
            return;
        }
        try {
            executorChronometer.shutdownNow();
            executorChronometer = null;
        } catch (Exception e) {
            e.printStackTrace();
            executorChronometer = null;
        }
    }

    /**
     * Accepts zero or one argument, converted to a string. Unlike refreshValue it does not compare
     * with the current text, so the text watchers fire even for an unchanged value.
     */
    @ScriptAllowed
    public void setText(Object... args) {
        Utils.CheckIncorrectParamRange("SetText", args, 0, 1);

        String sTextToSet = StringUtils.SafeToString(Utils.SafeGetValue(args, 0, null), null);

        if (vTextView == null) {
            return;
        }

        if (!Utils.isUiThread()) {
            vTextView.post(new SetTextRunnable(vTextView, sTextToSet));
        } else {
            vTextView.setText(sTextToSet);
        }
    }

    /**
     * Requires exactly one argument. A string goes through Color.parseColor, for example "#FF0000"
     * or "red", and a number is used as an ARGB int, so 0xFF00FF00 is opaque green. Arguments are
     * validated before the null check on the text view, so bad input throws even when no field
     * exists.
     */
    @ScriptAllowed
    public void setTextForecolor(Object... args) {
        Utils.CheckIncorrectParamCount("SetTextForecolor", args, 1);

        Object oColor = Utils.SafeGetValue(args, 0, null);
        if (oColor == null) {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Color value cannot be null");
        }

        int nColor;
        if (oColor instanceof CharSequence) {
            nColor = Color.parseColor(oColor.toString());
        } else if(oColor instanceof Number){
            nColor = ((Number)oColor).intValue();
        }
        else {
            throw new IllegalArgumentException("SetTextForecolor" + "(): Unknown argument of type " + oColor.getClass().getSimpleName());
        }

        if (vTextView == null) {
            return;
        }

        if (!Utils.isUiThread()) {
            vTextView.post(new SetTextColorRunnable(vTextView, nColor));
        } else {
            vTextView.setTextColor(nColor);
        }
    }

    /**
     * Requires exactly one input-type name. It is ignored when empty or when the field is not an
     * EditText, and an unrecognised name throws. The change is always posted, even on the UI
     * thread, carrying the cursor end measured now: for the text "hello" that is 5.
     */
    @ScriptAllowed
    public void setInputType(Object... args) {
        Utils.CheckIncorrectParamCount("SetInputType", args, 1);

        String sInputType = StringUtils.SafeToString(args, 0, "");

        if (TextUtils.isEmpty(sInputType) || !(vTextView instanceof EditText)) {
            return;
        }

        Integer nInputTypeResult = XoneCSS.getInputTypeValue(sInputType);
        if (nInputTypeResult == null) {
            throw new IllegalArgumentException("SetInputType" + "(): Input type " + sInputType + " not recognized");
        }

        EditText editControl = (EditText) vTextView;
        int nCursorEndPosition = Utils.SafeGetText(editControl, "").length();
        vTextView.post(new SetInputTypeRunnable(editControl, nInputTypeResult ,nCursorEndPosition));
    }
}
