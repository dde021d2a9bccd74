/*
 * Turns the button into a tab header for a group of an edit view. Refresh reads the group's node
 * properties from the caller object and sets the label, which can come from a field through
 * ##FLD_name##, plus an optional icon, four colours, the group name as tag, and the index and
 * focus script names. The colours are only stored here and are read back through the getters. A
 * click finds the hosting activity by unwrapping ContextWrapper layers. It then commits the last
 * focused view, marks this tab as the new selection, runs the lost-focus step, and switches to the
 * tab's group only when its index differs from the current tab's.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.runtime.core.XoneValidationException;
import xone.utils.StringUtils;

public class EditTabHeaderItem extends AppCompatButton implements View.OnClickListener {

    /**
     * Icon edge length: 24 converted to pixels by Utils.toPixels. It is used both when loading the
     * icon and as its bounds, so each icon ends up square.
     */
    private static final int DEFAULT_TAB_SIZE = (int) Utils.toPixels(xoneApp.get(), 24);

    private int nIndex;
    private String sOnLostFocus;
    private String sOnFocus;

    /**
     * Refresh resets these to black, white, white and the app's company colour. Each one is then
     * overridden only when its group property is non-empty.
     */
    private int nForecolorEnable, nForecolorDisable, nBackgroundColorEnable, nBackgroundColorDisable;

    public EditTabHeaderItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTabHeaderItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTabHeaderItem(Context context) {
        super(context);
    }

    /**
     * sText is both the key for every group property lookup and the raw label text. Any exception
     * from the caller's property or field lookups propagates to the code that called Refresh.
     */
    public void Refresh(IXoneObject caller, String sNameOfGroup, String sText, int nIndex,
            String sOnLostFocus, String sOnFocus) throws Exception {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //using API 14+. Remove transform uppercase
            this.setAllCaps(false);
        }
        this.setPadding(0, 0, 0, 0);
        this.setGravity(Gravity.CENTER);
        IXoneAndroidApp theApp = xoneApp.get();

        // The tab-specific background wins, and the group's general bgcolor is only the fallback
        // when it is empty.
        String sBackgroundColor = caller.NodePropertyValue("group", sText, "tab-bgcolor");
        if (TextUtils.isEmpty(sBackgroundColor)) {
            sBackgroundColor = caller.NodePropertyValue("group", sText, "bgcolor");
        }
        String sForecolor = caller.NodePropertyValue("group", sText, "tab-forecolor");
        String sForecolorDisabled = caller.NodePropertyValue("group", sText, "tab-forecolor-disabled");
        String sBackgroundColorDisabled = caller.NodePropertyValue("group", sText, "tab-bgcolor-disabled");
        String sIcon = caller.NodePropertyValue("group", sText, "icon");
        String sIconOrientation = caller.NodePropertyValue("group", sText, "icon-orientation");

        // Ampersands are stripped, so "&Data" shows as "Data", and a null text becomes an empty
        // label.
        String sDisplayText = (sText != null ? sText : "").replace("&", "");
        // A text of the form ##FLD_name## shows the value of that field
        if (!TextUtils.isEmpty(sText) && sText.startsWith("##FLD_") && sText.endsWith("##")) {
            // Index 6 skips the "##FLD_" prefix and length - 2 drops the trailing "##". For
            // example "##FLD_NAME##" reads field NAME, and that field's raw value replaces the
            // stripped text.
            String sAuxText = sText.substring(6, sText.length() - 2);
            sDisplayText = caller.GetRawStringField(sAuxText);
        }

        // An empty result clears the text, so the tab can show only its icon.
        if (!TextUtils.isEmpty(sDisplayText)) {
            this.setText(sDisplayText);
        } else {
            this.setText(null);
        }
        // The tag carries the group name, and onClick passes the new selected tab's tag to
        // goToGroup.
        this.setTag(sNameOfGroup);

        //Sets the icon
        if (!StringUtils.IsEmptyString(sIcon)) {

            Drawable drawable = theApp.loadExternalFixedDrawableFile(getApplicationContext(),
                    Utils.getResourcesPath(theApp.getAppName(), theApp.getExecutionPath(), sIcon), 0, DEFAULT_TAB_SIZE, 0);
            // If the drawable cannot be loaded, the tab simply has no icon and no error is raised.
            if (drawable != null) {

                // setCompoundDrawables draws with the drawable's own bounds, so they must be set
                // before it is attached.
                drawable.setBounds(0, 0, DEFAULT_TAB_SIZE, DEFAULT_TAB_SIZE);
                // Only the exact value "right" puts the icon after the text. Null or any other
                // value puts it on the left.
                if (TextUtils.equals(sIconOrientation, "right")) {
                    this.setCompoundDrawables(null, null, drawable, null);
                } else {
                    this.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }

        this.nIndex = nIndex;
        this.sOnLostFocus = sOnLostFocus;
        this.sOnFocus = sOnFocus;

        nForecolorEnable = Color.BLACK;
        nForecolorDisable = Color.WHITE;
        nBackgroundColorEnable = Color.WHITE;
        nBackgroundColorDisable = theApp.getCompanyColor();

        if (!TextUtils.isEmpty(sForecolor)) {
            nForecolorEnable = StringUtils.SafeToColor(sForecolor);
        }

        if (!TextUtils.isEmpty(sForecolorDisabled)) {
            nForecolorDisable = StringUtils.SafeToColor(sForecolorDisabled);
        }

        if (!TextUtils.isEmpty(sBackgroundColor)) {
            nBackgroundColorEnable = StringUtils.SafeToColor(sBackgroundColor);
        }

        if (!TextUtils.isEmpty(sBackgroundColorDisabled)) {
            nBackgroundColorDisable = StringUtils.SafeToColor(sBackgroundColorDisabled);
        }

        //Sets event listener
        this.setOnClickListener(this);

        // Refresh always leaves the tab at 60% opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setAlpha((float) 0.6);
        }
    }

    private Context getApplicationContext() {
        return this.getContext().getApplicationContext();
    }

    public int getIndex() {
        return this.nIndex;
    }

    public void setIndex(int nIndex) {
        this.nIndex = nIndex;
    }

    public String getOnLostFocus() {
        return this.sOnLostFocus;
    }

    public String getOnFocus() {
        return this.sOnFocus;
    }

    public int getForecolorEnabled() {
        return this.nForecolorEnable;
    }

    public int getBackgroundColorEnabled() {
        return this.nBackgroundColorEnable;
    }

    public int getForecolorDisable() {
        return this.nForecolorDisable;
    }

    public int getBackgroundColorDisable() {
        return this.nBackgroundColorDisable;
    }

    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getBaseActivity() {
        return findBaseActivity(this.getContext());
    }

    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T findBaseActivity(Context context) {

        if (context == null) {
            return null;
        }

        if (context instanceof XoneBaseActivity) {
            return (T) context;
        } else if (context instanceof ContextWrapper) {
            return findBaseActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * Returns the index to switch to, or -1 for no switch. That means -1 with no activity or no
     * new tab, the new index when nothing is selected yet, and -1 when both tabs share an index.
     * For example, current 0 and new 3 gives 3, while current 2 and new 2 gives -1.
     */
    private int getNextGroupToShow() {
        XoneBaseActivity activity = getBaseActivity();
        if (activity == null) {
            return -1;
        }

        EditTabHeaderItem oCurrentSelected = activity.getTabSelected();
        EditTabHeaderItem oNewSelected = activity.getTabNewSelected();

        if (oCurrentSelected == null || oNewSelected == null) {
            if (oNewSelected != null) {
                return oNewSelected.getIndex();
            } else {
                return -1;
            }
        }

        int nOldIndex = oCurrentSelected.getIndex();
        int nNewIndex = oNewSelected.getIndex();

        if (nOldIndex != nNewIndex) {
            return nNewIndex;
        } else {
            return -1;
        }
    }

    @Override
    public void onClick(View view) {
        // Assigned to EditViewHyper, so the unchecked cast in findBaseActivity is checked against
        // that type here.
        EditViewHyper activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        // A validation failure shows its message and cancels the tab switch. Any other failure is
        // shown but the switch still goes ahead.
        try {
            activity.updateLastFocusedViewWithException();
        } catch (XoneValidationException valEx) {
            ErrorsJobs.ErrorMessage(activity.getHandler(), "", valEx, xoneApp.getAppData());
            return;
        } catch (Exception error) {
            ErrorsJobs.ErrorMessage(activity.getHandler(), "", error, xoneApp.getAppData());
        }

        try {
            // This must come before getNextGroupToShow, which reads the new selection back from
            // the activity.
            activity.setTabNewSelected((EditTabHeaderItem) view);
            int nGroup = this.getNextGroupToShow();
            // The lost-focus step runs even when the same tab is clicked again.
            activity.doLostTabFocus();

            if (nGroup != -1) {
                activity.goToGroup((String) activity.getTabNewSelected().getTag(), null);
            }

        } catch (Exception error) {
            // Failures while switching go to the activity's error handling, not to the error
            // dialog used above.
            activity.handleError(error);
        }
    }
}
