/*
 * Shows one property of a data object as read-only text in a horizontal row: an optional embedded
 * label first, then the text, then a button that, when editing is allowed, passes its clicks to
 * the parent content view. createView stores its arguments and runs init. init finds each child by
 * resource id or creates it, then sizes, styles and shows the row. Refresh stores new arguments
 * and runs init the first time, or refresh afterwards, which reloads value, size, enabled state,
 * visibility and CSS. The field's "type" property picks the formatting: THTML as HTML, "N" plus a
 * digit count as a fixed-decimal number, anything else as the raw string.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSTextBox;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IViewAssignable;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.ui.controls.ControlsUtils;

import java.text.DecimalFormat;
import java.util.List;

import xone.utils.StringUtils;

public class XOneEditInline extends LinearLayout implements IXoneView, IViewAssignable {
    private TextView vComboText;
    private ImageButton vComboButton;
    /**
     * Set as the button's click listener in refreshDisableEdit; its type also decides whether the
     * text view can take focus.
     */
    private IEditBaseContent vParent;
    /**
     * Property name this row shows; it is also set as the row's view tag in init.
     */
    private String sProp;
    private boolean bStart;
    private boolean bEnd;
    private boolean bLast;
    /**
     * init and refreshDisableEdit only ever turn this from false to true; only createView and
     * Refresh can set it back to false.
     */
    private boolean bDisableEdit;
    /**
     * Set through setExternalEnabled, but init resets it to true at its start.
     */
    private boolean bExternalEnabled;
    private int nWidth;
    /**
     * Resolved height from the "height" field property; createEditInlineTextView also uses its
     * sign to choose the text view's height mode.
     */
    int nHeight;
    private XoneCSSTextBox cssItem;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    private int nFactor;
    /**
     * Running total of label and button widths that init subtracts from nWidth to size the text
     * view; only init adds to it.
     */
    private int nElementsWidth;
    private List<FrameBitmapData> lstBitmaps;
    private XoneDataLayout dataLayout;
    XOneLabelOnly vComboLabel;
    private int nZoomX;
    private int nZoomY;
    private IXoneObject dataObject;
    /**
     * Set at the end of init; Refresh reads it to choose between init and refresh.
     */
    private boolean bIsCreated;
    private boolean bAutoLink;

    public XOneEditInline(Context context){
		super(context);
	}

    public XOneEditInline(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public XOneEditInline(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public XOneEditInline(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Example: type "N2" parses 2 fraction digits, so a value of 1234.5 formats as "1,234.50" in
     * an English default locale; if the digits don't parse or the value isn't a number, the raw
     * string is shown instead.
     */
    private void createEditInlineTextView(String sType, int nContentHeight) throws Exception {
        CharSequence sText;

        // sType must not be null here, because equals is called on it.
        if (sType.equals("THTML")) {
            String sRaw = dataObject.GetRawStringField(sProp);
            sText = sRaw == null ? null : Html.fromHtml(sRaw);
        } else if (sType.startsWith("N")) {
            // A bare "N" has no digit count, so it shows the raw string.
            if (!"N".equals(sType)) {
                try {
                    int nValue;

                    nValue = Integer.parseInt(sType.substring(1));

                    DecimalFormat decFormat = (DecimalFormat) DecimalFormat.getInstance();

                    decFormat.setMinimumFractionDigits(nValue);
                    decFormat.setMaximumFractionDigits(nValue);

                    sText = decFormat.format(dataObject.get(sProp));
                } catch (Exception e) {
                    sText = dataObject.GetRawStringField(sProp);
                }
            } else {
                sText = dataObject.GetRawStringField(sProp);
            }

        } else {
            sText = dataObject.GetRawStringField(sProp);
        }

        // Reusing the child found by id keeps a second init from adding a duplicate text view.
        vComboText = findView(R.id.editcombotext);

        if (vComboText == null) {
            vComboText = new TextView(getContext());

            vComboText.setPadding(0, 0, 0, 0);
            vComboText.setId(R.id.editcombotext);

            // A zero or positive resolved height fills the row; a negative one, such as the
            // default "-2", wraps. Weight 1 lets the text take the width left between label and
            // button.
            LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, nContentHeight >= 0 ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT);

            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            layoutParams.weight = 1;

            // The text view starts disabled; later refreshes change that through setEnabledSafely
            // in refreshDisableEdit.
            vComboText.setEnabled(false);

            if (vParent instanceof XOneContentNormalView) {
                vComboText.setFocusableInTouchMode(false);
                vComboText.setFocusable(false);
            } else {
                vComboText.setFocusableInTouchMode(true);
                vComboText.setFocusable(true);
            }

            if(bAutoLink){
                vComboText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES |
                        Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            }

            addView(vComboText,layoutParams);
        }

        // Both null and empty text end up as "".
        if (TextUtils.isEmpty(sText)) {
            vComboText.setText("");
        } else {
            vComboText.setText(sText);
        }

        XoneCSS.applyFormatToTextBoxV3(getContext(), this, vComboText, cssItem,
                !bDisableEdit, getScaleFontSize(dataObject),
                getApp().getExecutionPath());
    }

    /**
     * A "scale-fontsize" collection property overrides the app setting, and the app setting is
     * also the fallback ParseBoolValue uses; a null object gives false.
     */
    private static boolean getScaleFontSize(IXoneObject dataObject) throws Exception {
        if(dataObject == null) return false;
        IXoneAndroidApp app = dataObject.getOwnerApp().getAndroidApp();
        IXoneCollection collection = dataObject.getOwnerCollection();
        if(collection == null) {
            return app.isScaleFontsize();
        } else {
            return StringUtils.ParseBoolValue(collection.CollPropertyValue("scale-fontsize"), app.isScaleFontsize());
        }
    }

    /**
     * The Boolean arguments are unboxed into fields, so they must not be null. The app argument is
     * unused, because getApp reads the static instance.
     */
    @Override
    public void createView(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject xoneObject, XoneDataLayout layout, Boolean bStart, Boolean bEnd, Boolean bLast, Boolean bDisableEdit, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        this.vParent = parent;
        this.dataObject = xoneObject;
        this.dataLayout = layout;
        this.bStart = bStart;
        this.bEnd = bEnd;
        this.bLast = bLast;
        this.bDisableEdit = bDisableEdit;

        // CSS of another type leaves the previous cssItem in place; init builds a new one when it
        // is null for items that are not list items.
        if (css instanceof XoneCSSTextBox) {
            this.cssItem = (XoneCSSTextBox) css;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        init();
    }

    /**
     * Unlike createView, this leaves bStart, bEnd and bLast as they were.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent parent, IXoneObject xoneObject, XoneDataLayout layout, Boolean bDisableEdit, IXoneCSSBaseObject css, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps, int nZoomX, int nZoomY) throws Exception {
        this.vParent = parent;
        this.dataObject = xoneObject;
        this.dataLayout = layout;
        this.bDisableEdit = bDisableEdit;

        if (css instanceof XoneCSSTextBox) {
            cssItem = (XoneCSSTextBox) css;
        }

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nFactor = nFactor;
        this.lstBitmaps = lstBitmaps;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // The property name has to be read here, because the refresh path does not pass through
        // init.
        sProp = dataLayout.getPropData().getPropName();

        if (!isCreated()) {
            init();
        }  else {
            refresh();
        }
    }

    /**
     * Always returns null, whatever cssItem holds.
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return null;
    }

    /**
     * The order matters: size comes before the text view because nHeight sets the text's height
     * mode, and the button comes before the width math because its width is part of
     * nElementsWidth.
     */
    private void init() throws Exception {
        bExternalEnabled = true;

        sProp = dataLayout.getPropData().getPropName();
        setTag(sProp);

        String sType;
        sType = dataObject.FieldPropertyValue(sProp, "type");

        int nLabelWidth;
        // Defaults to 10; any positive value shows the label, and zero or less hides a label that
        // already exists.
        nLabelWidth = Utils.getIntegerValue(dataObject.FieldPropertyValue(sProp, "labelwidth"), 10);

        bAutoLink = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sProp, "autolink"), false);

        // The row ends up disabled if the caller, the external flag or the property's own rule
        // disables it.
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

        ControlsUtils.applyPaddingToView(this, dataObject, sProp, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nZoomX, nZoomY);

        // List items keep the CSS they were given. Other items get a fresh XoneCSSTextBox when
        // code is hot-swapped or none exists yet; otherwise the existing one is re-evaluated.
        if(!(dataObject instanceof IListItem)) {
            if(getApp().isHotswappingCode()) {
                this.cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            } else if(this.cssItem != null) {
                XoneCSS.fillEvaluatedProps(dataObject, this.cssItem, sProp);
            } else {
                this.cssItem = new XoneCSSTextBox(dataObject, dataLayout.getPropData(), 1);
            }
        }

        vComboLabel = findView(R.id.editcombolabel);

        if (nLabelWidth>0 && vComboLabel ==null){
            vComboLabel = new XOneLabelOnly(getContext());
            vComboLabel.setEmbedded(true);
            vComboLabel.setId(R.id.editcombolabel);

            LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            addView(vComboLabel, layoutParams);

            vComboLabel.createView(getContext(), getApp(), vParent, dataObject, dataLayout, bStart, bEnd, bLast, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

            vComboLabel.setTag(null);

            // The label's layout width is used when explicit, and its measured width otherwise;
            // both are zero before layout, and then nothing is added.
            if (vComboLabel.getLayoutParams().width>0)
                nElementsWidth += vComboLabel.getLayoutParams().width;
            else if(vComboLabel.getWidth()>0)
                nElementsWidth += vComboLabel.getWidth();

            vComboLabel.setPadding(0, 0, 0, 0);

        } else if (nLabelWidth >0){
            vComboLabel.setVisibility(VISIBLE);
            vComboLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);

            if (vComboLabel.getLayoutParams().width>0)
                nElementsWidth += vComboLabel.getLayoutParams().width;
            else if(vComboLabel.getWidth()>0)
                nElementsWidth += vComboLabel.getWidth();
        }else if (vComboLabel!=null){
            vComboLabel.setVisibility(GONE);
        }

        refreshSize();

        createEditInlineTextView(sType, nHeight);

        // The button is created once through ControlsUtils and found by id after that; its layout
        // width joins the total below.
        vComboButton = findView(R.id.editcombobutton);

        if (vComboButton == null){
            vComboButton = ControlsUtils.createCustomButton(this, getContext(), dataObject, vParent, sProp, R.id.editcombobutton, R.drawable.editcomboselector, "img-width", "img-height", "img-spinner", bDisableEdit, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }
        nElementsWidth += vComboButton.getLayoutParams().width;

        refreshCss();

        // Example: nWidth 300, a label of 100 and a button of 48 give the text a width of 152.
        if (nWidth>0){
            vComboText.setWidth(nWidth-nElementsWidth);
        }

        // Inner padding goes on the text view only when the CSS sets at least one side.
        if (!TextUtils.isEmpty(cssItem.lPadding)||
                !TextUtils.isEmpty(cssItem.tPadding)||
                !TextUtils.isEmpty(cssItem.rPadding)||
                !TextUtils.isEmpty(cssItem.bPadding)) {

            ControlsUtils.setInsidePadding(getApp(), getContext(), vComboText, cssItem.lPadding, cssItem.tPadding,
                    cssItem.rPadding, cssItem.bPadding, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight);
        }

        // A true value from isPropertyVisible is treated as hidden, the same way
        // refreshVisibility(boolean) reads it.
        boolean isNotVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);

        refreshVisibility();

        // Zoomed layout params are applied again only when the row is shown.
        if(!isNotVisible) {
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
            } else {
                layoutParams.width = Utils.getZoom(nWidth, nZoomX);
                layoutParams.height = Utils.getZoom(nHeight, nZoomY);
            }
            setLayoutParams(layoutParams);
        }

        // From now on, Refresh goes to refresh instead of rebuilding.
        bIsCreated = true;
    }

    /**
     * Needs init to have run first, since refreshDisableEdit uses vComboButton.
     */
    private void refresh() throws Exception {
        refreshValue(dataObject, sProp);

        refreshSize();
        refreshDisableEdit();
        refreshVisibility();
        refreshCss();
    }

    /**
     * A missing width or height falls back to "-2" before it is resolved against the app base,
     * parent and screen sizes; the result is then passed through Utils.getZoom with nZoomX or
     * nZoomY.
     */
    private void refreshSize() throws Exception {
        nWidth = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "width"), "-2"),
                getApp().getBaseWidth(), nParentWidth, nScreenWidth);

        nHeight = Utils.getDimensionFromString(getContext(), StringUtils.getString(dataObject.FieldPropertyValue(sProp, "height"), "-2"),
                getApp().getBaseHeight(), nParentHeight, nScreenHeight);


        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LinearLayout.LayoutParams(Utils.getZoom(nWidth, nZoomX), Utils.getZoom(nHeight, nZoomY));
        } else {
            layoutParams.width = Utils.getZoom(nWidth, nZoomX);
            layoutParams.height = Utils.getZoom(nHeight, nZoomY);
        }

        // The label's height is posted, and the runnable reads the nHeight field when it runs, so
        // a later refreshSize can change the value it uses.
        if (nHeight>0){
            if (vComboLabel !=null)
                vComboLabel.post(new Runnable() {
                    @Override
                    public void run() {
                        vComboLabel.setHeight(nHeight);
                    }
                });
        }

        setLayoutParams(layoutParams);
    }

    private void refreshDisableEdit() throws Exception {
        if (!bDisableEdit)
            bDisableEdit = !bExternalEnabled;

        if (!bDisableEdit)
            bDisableEdit = ControlsUtils.isPropertyDisabled(dataObject, dataLayout, sProp);

        // While enabled, the parent gets the button's clicks; while disabled, the button is
        // removed from layout with GONE.
        if (!bDisableEdit){
            vComboButton.setOnClickListener(vParent);
            vComboButton.setVisibility(VISIBLE);
        }else {
            vComboButton.setVisibility(GONE);
        }

        setEnabledSafely(vComboText, !bDisableEdit);
        setEnabledSafely(vComboLabel, !bDisableEdit);
    }

    private void refreshVisibility() throws InterruptedException {
        boolean isNotVisible = ControlsUtils.isPropertyVisible(dataObject, dataLayout, sProp);
        refreshVisibility(isNotVisible);
    }

    private void refreshVisibility(boolean isNotVisible) {
        if (isNotVisible) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * List items are styled with their evaluated attributes through applyFormatToTextBox; other
     * items use applyFormatToTextBoxV3 with this row as the container. The label then refreshes
     * with the same CSS and disabled state.
     */
    private void refreshCss() throws Exception {
        if (dataObject instanceof IListItem) {
            XoneCSS.applyFormatToTextBox(getContext(), vComboText, cssItem,
                    ((IListItem) dataObject).getEvaluatedAttrs(), !bDisableEdit, false,
                    getApp().isEmsCompatibilityMode(), getScaleFontSize(dataObject));
        } else {
            XoneCSS.applyFormatToTextBoxV3(getContext(), this, vComboText, cssItem,
                    !bDisableEdit, getScaleFontSize(dataObject),
                    getApp().getExecutionPath());
        }

        if (vComboLabel != null) {
            vComboLabel.Refresh(getContext(), getApp(), vParent, dataObject, dataLayout, bDisableEdit, cssItem, nParentWidth, nParentHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY);
        }
    }

    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    @Override
    public void setExternalEnabled(boolean bEnabled) {
        bExternalEnabled = bEnabled;
    }

    /**
     * As in createEditInlineTextView, THTML is rendered through Html.fromHtml here. This may be
     * called off the UI thread, hence setTextSafely.
     */
    @Override
    public void refreshValue(IXoneObject xoneObject, String sPropertyName) throws Exception {
        String sType;
        sType = xoneObject.FieldPropertyValue(sPropertyName, "type");

        if (sType.equals("THTML")) {
            String sText;
            sText = xoneObject.GetRawStringField(sPropertyName);
            setTextSafely(vComboText, Html.fromHtml(sText));
        } else if (sType.startsWith("N")) {
            String sText;

            // Returns the same results as createEditInlineTextView: fixed decimals for "N" plus
            // digits, and the raw string when parsing or formatting fails.
            if (!"N".equals(sType)) {

                try {
                    int nValue;

                    nValue = Integer.parseInt(sType.substring(1));

                    DecimalFormat decFormat = (DecimalFormat) DecimalFormat.getInstance();

                    decFormat.setMinimumFractionDigits(nValue);
                    decFormat.setMaximumFractionDigits(nValue);

                    // DecimalFormat.format throws IllegalArgumentException when the value is not a
                    // Number; the catch turns that into the raw string.
                    sText = decFormat.format(xoneObject.get(sPropertyName));
                } catch (Exception e) {

                    sText = xoneObject.GetRawStringField(sPropertyName);
                }

            } else {

                sText = xoneObject.GetRawStringField(sPropertyName);
            }

            setTextSafely(vComboText, sText);
        } else {
            String sText;
            sText = xoneObject.GetRawStringField(sPropertyName);
            setTextSafely(vComboText, sText);
        }
    }
    /**
     * A null view is ignored and null text becomes "". Off the UI thread, the text goes through
     * this row's post, so it appears later on the UI thread.
     */
    private void setTextSafely(final TextView vText, final CharSequence sText)
    {
        if(vText == null)
            return;

        final CharSequence text = sText != null ? sText : "";

        if(Utils.isUiThread())
        {
            vText.setText(text);
        } else
        {
            post(new SetTextRunnable(vText, text));
        }
    }

    /**
     * Tolerates null because the label is never created when labelwidth is zero or less.
     */
    private static void setEnabledSafely(final View view, final boolean enabled)
    {
        if(view == null)
            return;

        view.setEnabled(enabled);
    }

    /**
     * The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
     * the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findView(int id) {
        return (T)XOneEditInline.this.findViewById(id);
    }

    private IXoneAndroidApp getApp() {
        return xoneApp.get();
    }

    /**
     * Being a static nested class, it holds only the target view and the text, with no hidden
     * reference to the outer row.
     */
    static class SetTextRunnable implements Runnable
    {
        private final TextView vText;
        private final CharSequence sText;

        SetTextRunnable(TextView vText, CharSequence sText)
        {
            this.vText = vText;
            this.sText = sText;
        }

        @Override
        public void run()
        {
            vText.setText(sText);
        }
    }
}
