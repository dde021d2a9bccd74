/*
 * Static helpers that connect an object's field, group and collection properties to Android views.
 * They decide whether a group or field is locked, disabled or hidden, and turn pipe-separated
 * alignment strings such as "center|left" into Gravity flags for views or layout params. They also
 * set margins, padding and the requested screen orientation, and build image buttons whose pressed
 * look comes either from a second image or from a dimmed copy of the first. No state is kept
 * between calls: each method reads what it needs from its arguments, the object's property lookups
 * and the application context, which several methods cast to IXoneAndroidApp. createCustomButton
 * calls createButtonStates only after the button's layout size is known, so the state images are
 * loaded at that size.
 */
package com.pelvera.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.utils.LocalizationUtils;

import xone.utils.StringUtils;

/**
 * Holds only static methods and no fields, so every call is independent and the order of calls
 * matters only where one method calls another.
 */
public class ControlsUtils {
    /**
     * A locked owner collection disables every group and skips any formula evaluation. Otherwise
     * the group's "disableedit" formula decides. An empty or null group name skips the formula and
     * yields false. Exceptions from the property lookups or the formula evaluation propagate to
     * the caller.
     */
    public static boolean isGroupDisabled(IXoneObject object, String groupName) throws Exception {
        IXoneCollection xoneCollection;
        boolean disable;
        xoneCollection = object.getOwnerCollection();
        // Boolean.parseBoolean is true only for "true" in any letter case; null, empty or any
        // other text gives false, so an unset "locked" property means unlocked.
        disable = Boolean.parseBoolean(xoneCollection.CollPropertyValue("locked"));

        // The !disable test keeps a locked collection from evaluating the group formula at all.
        if (!TextUtils.isEmpty(groupName) && !disable) {
            disable = FormulaUtils.evalFormula(object, xoneCollection.GroupPropertyValue(groupName, "disableedit"));
        }

        return disable;
    }

    /**
     * A field counts as disabled when its "locked" property parses as true or its "disableedit"
     * formula evaluates true. An unparsable or empty "locked" value falls back to false.
     */
    public static boolean isPropertyDisabled(IXoneObject object,
                                             String propertyName) throws Exception {
        boolean disable;
        // The || short-circuits, so a locked field never evaluates its "disableedit" formula.
        disable = StringUtils.ParseBoolValue (object.FieldPropertyValue(propertyName, "locked"), false) ||
                FormulaUtils.evalFormula(object,
                                        object.FieldPropertyValue(propertyName, "disableedit"));
        return disable;
    } // isPropertyDisabled

    /**
     * Unlike the two-argument overload, this variant never evaluates the "disableedit" formula.
     * When the field is not locked, the answer comes from the object itself if it implements
     * IDynamicLayout, otherwise from the child control's own disabled flag. childControl is
     * dereferenced only in the second case, so it may be null when the object is an
     * IDynamicLayout.
     */
    public static boolean isPropertyDisabled(IXoneObject object,
                                             XoneDataLayout childControl,
                                             String propertyName) throws Exception {
        boolean disable;
        disable = StringUtils.ParseBoolValue (
                object.FieldPropertyValue(propertyName, "locked"), false) ;
        if (!disable) {
            if (object instanceof IDynamicLayout) {
                disable = ((IDynamicLayout) object).isDisabled(propertyName);
            } else {
                disable = childControl.isDisabled();
            }
        }
        return disable ;
    } // isPropertyDisabled

    /**
     * The returned value is the hidden flag, so true means the field is hidden. It comes from the
     * IDynamicLayout object when available, otherwise from the child control, which then must not
     * be null.
     */
    public static boolean isPropertyVisible(IXoneObject object,
                                             XoneDataLayout childControl,
                                             String propertyName) throws InterruptedException {
        boolean hidden;

        // A null or empty property name is rejected with NullPointerException before any lookup,
        // even on the child-control path that never reads the name.
        if (TextUtils.isEmpty(propertyName))
            throw new NullPointerException("Empty property name passed to isPropertyVisible()");

        if (object instanceof IDynamicLayout) {
            hidden = ((IDynamicLayout) object).isHidden(propertyName);
        } else {
            hidden = childControl.isHidden();
        }

        return hidden ;
    } // isPropertyVisible

    /**
     * Parses a pipe-separated alignment string and applies the resulting Gravity to the view in a
     * way that depends on its type. A null view is ignored. Tokens must match exactly and in lower
     * case: " left" or "LEFT" is silently skipped. For example "center|left" gives CENTER_VERTICAL
     * from "center" plus LEFT, and "right|bottom" gives RIGHT|BOTTOM.
     */
    public static void applyGravityToView(View view, String gravity) {
        if (view == null)
            return;

        int value;
        int mLeft;
        int mTop;
        int mRight;
        int mBottom;

        // All accumulators start at zero, so a string with no recognised token leaves value at 0
        // and the LEFT fallback below applies. The four accumulators are simply ORed together at
        // the end, so which one a flag lands in does not change the result.
        value = mLeft = mTop = mRight = mBottom = 0;

        if (!TextUtils.isEmpty(gravity)) {
            String [] gravityValues;

            // split takes a regular expression, so the pipe must be escaped; without the escape
            // every character would become its own token.
            gravityValues = gravity.split("\\|");
            for (String gravityItem : gravityValues) {
                if (TextUtils.equals(gravityItem, "center")) {
                    // When "center" is combined with other tokens, it centers only along the axis
                    // the other tokens leave free. The check uses contains on the whole string, so
                    // left/right wins over top/bottom: "center|top|left" yields
                    // CENTER_VERTICAL|TOP|LEFT and never CENTER_HORIZONTAL.
                    if (gravityValues.length > 1) {
                        if (gravity.contains("left") || gravity.contains("right")) {
                            mTop |= Gravity.CENTER_VERTICAL;
                            continue;
                        }
                        else if (gravity.contains("top") || gravity.contains("bottom")) {
                            mLeft |= Gravity.CENTER_HORIZONTAL;
                            continue;
                        }
                    }

                    // Reached when "center" stands alone or sits with tokens naming no side, such
                    // as "center|foo"; vertical and horizontal centering together equal
                    // Gravity.CENTER.
                    mLeft |= Gravity.CENTER_VERTICAL;
                    mTop |= Gravity.CENTER_HORIZONTAL;
                }
                else if (TextUtils.equals(gravityItem, "left"))
                    mLeft |= Gravity.LEFT;
                else if (TextUtils.equals(gravityItem, "right"))
                    mRight |= Gravity.RIGHT;
                else if (TextUtils.equals(gravityItem, "top"))
                    mTop |= Gravity.TOP;
                else if (TextUtils.equals(gravityItem, "bottom"))
                    mBottom |= Gravity.BOTTOM;
            }

            value = mLeft | mTop | mRight | mBottom;
        }

        // Empty, null or wholly unrecognised strings fall back to LEFT, so every supported view
        // receives an explicit gravity.
        if (value == 0)
            value = Gravity.LEFT;

        // LinearLayout and RelativeLayout receive the value as the gravity of their content. A
        // FrameLayout instead has its own layout params changed, which positions the frame inside
        // its parent rather than its children. TextView subclasses such as buttons and edit fields
        // take the TextView branch because no earlier branch matches them.
        if (view instanceof LinearLayout) {
            ((LinearLayout)view).setGravity(value);
        }
        else if (view instanceof RelativeLayout) {
            RelativeLayout theRelativeLayout = (RelativeLayout)view;
            theRelativeLayout.setGravity(value);
        }
        else if (view instanceof FrameLayout) {
            // When the params are neither FrameLayout nor LinearLayout params, or are null,
            // nothing is applied and nothing is logged.
            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams)params).gravity = value;
                // setLayoutParams is called again so the parent notices the changed gravity and
                // lays the view out anew.
                view.setLayoutParams(params);
            } else if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams)params).gravity = value;
                view.setLayoutParams(params);
            }
        } else if (view instanceof TextView) {
            // Only TextView and Spinner gravity depend on the platform level; older devices keep
            // their default alignment and the skip is logged.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
                ((TextView)view).setGravity(value);
            else
                Utils.DebugLog("XOneAndroidFramework", "applyGravityToView(): " +
                        "Cannot apply align attributes on text fields when running on Android " +
                        "versions below Gingerbread.");
        } else if (view instanceof Spinner) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                ((Spinner)view).setGravity(value);
            else
                Utils.DebugLog("XOneAndroidFramework", "applyGravityToView(): " +
                        "Cannot apply align attributes on spinner fields when running on Android " +
                        "versions below Honeycomb.");
        } else {
            Utils.DebugLog("XOneAndroidFramework", "applyGravityToView(): " +
                    "Unknown view type " + view.getClass().getName() + ", " +
                    "cannot apply gravity to view.");
        }
    }

    /**
     * Parses the same pipe-separated tokens as applyGravityToView, including the same "center"
     * rules. Instead of replacing, it ORs the parsed flags into defaultGravity. For example, a
     * default of CENTER_VERTICAL with "right" yields RIGHT|CENTER_VERTICAL. An empty or
     * unrecognised string leaves the default unchanged. A null layout is ignored.
     */
    public static void applyGravityToLayout(ViewGroup.LayoutParams layout, String gravity, int defaultGravity) {
        if (layout == null)
            return;

        int value;
        int mLeft;
        int mTop;
        int mRight;
        int mBottom;

        value = mLeft = mTop = mRight = mBottom = 0;

        if (!TextUtils.isEmpty(gravity)) {
            String [] gravityValues;

            gravityValues = gravity.split("\\|");
            for (String gravityItem : gravityValues) {
                if (TextUtils.equals(gravityItem, "center")) {
                    if (gravityValues.length > 1) {
                        if (gravity.contains("left") || gravity.contains("right")) {
                            mTop |= Gravity.CENTER_VERTICAL;
                            continue;
                        }
                        else if (gravity.contains("top") || gravity.contains("bottom")) {
                            mLeft |= Gravity.CENTER_HORIZONTAL;
                            continue;
                        }
                    }

                    mLeft |= Gravity.CENTER_VERTICAL;
                    mTop |= Gravity.CENTER_HORIZONTAL;
                }
                else if (TextUtils.equals(gravityItem, "left"))
                    mLeft |= Gravity.LEFT;
                else if (TextUtils.equals(gravityItem, "right"))
                    mRight |= Gravity.RIGHT;
                else if (TextUtils.equals(gravityItem, "top"))
                    mTop |= Gravity.TOP;
                else if (TextUtils.equals(gravityItem, "bottom"))
                    mBottom |= Gravity.BOTTOM;
            }

            value = mLeft | mTop | mRight | mBottom;
        }

        // A zero result adds nothing to the default, which would have the same effect, but the
        // guard makes the "nothing parsed" case explicit.
        if (value != 0)
            defaultGravity = defaultGravity | value;

        // Only FrameLayout and LinearLayout params carry a gravity field; other params are logged
        // and left untouched. The caller still has to set the params on a view for the change to
        // show.
        if (layout instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams)layout).gravity = defaultGravity;
        } else if (layout instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams)layout).gravity = defaultGravity;
        } else {
            Utils.DebugLog("XOneAndroidFramework", "applyGravityToLayout(): " +
                    "Unknown LayoutParams type " + layout.getClass().getName() + ", " +
                    "cannot apply gravity to layout.");
        }
    }

    /**
     * Maps exactly "portrait", "landscape" and "sensor" to ActivityInfo constants and hands them
     * to the int overload. An empty string is checked before the activity, so an empty request
     * with a null activity logs only the first message.
     */
    public static void setScreenOrientation(Activity theActivity,
                                             String screenOrientation){
        if (TextUtils.isEmpty(screenOrientation)){
            Utils.DebugLog("XOneAndroidFramework", "setScreenOrientation(): " +
                    "Empty screen orientation, ignoring request.");
            return;
        }

        if (theActivity == null){
            Utils.DebugLog("XOneAndroidFramework", "setScreenOrientation(): " +
                    "Invoked with null activity parameter, ignoring request.");
            return;
        }

        // A switch on a String compares with equals, which is safe here because null was rejected
        // above; matching is case-sensitive, so "Portrait" reaches the default branch.
        switch(screenOrientation) {
            case "portrait":
                setScreenOrientation(theActivity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                setScreenOrientation(theActivity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "sensor":
                setScreenOrientation(theActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                Utils.DebugLog("XOneAndroidFramework", "setScreenOrientation(): " +
                    "Unknown screen orientation value " + screenOrientation + ", " +
                    "ignoring request.");
        }
    }

    /**
     * Forwards the constant to setRequestedOrientation without checking its range, so any
     * ActivityInfo orientation value can be used directly.
     */
    public static void setScreenOrientation(Activity theActivity,
                                             int screenOrientation){
        if (theActivity == null){
            Utils.DebugLog("XOneAndroidFramework", "setScreenOrientation(): " +
                    "Invoked with null activity parameter, ignoring request.");
            return;
        } //if

        theActivity.setRequestedOrientation(screenOrientation);
    } //setScreenOrientation

    /**
     * Clears the background only when it is a plain BitmapDrawable. Colour, shape and state-list
     * backgrounds are kept, including the StateListDrawable installed by createButtonStates.
     */
    public static void removeBitmapBackground(View view) {
        if (view == null)
            return;

        if (view.getBackground() != null &&
                view.getBackground() instanceof BitmapDrawable) {
            view.setBackgroundDrawable(null);
        }
    }

    /**
     * Despite its name it sets margins, not padding. Each side reads its field property
     * ("lmargin", "tmargin", "rmargin", "bmargin"), converts it with getMarginFromString and
     * scales it with getZoom. Left and right use the application base width and the horizontal
     * resolutions; top and bottom use the base height and the vertical ones. Floating views are
     * skipped entirely.
     */
    public static void applyPaddingToView(View view, IXoneObject currentObject, String field,
                                          int defaultHorizontalResolution,
                                          int defaultVerticalResolution,
                                          int appHorizontalResolution,
                                          int appVerticalResolution,
                                          int activityHorizontalResolution,
                                          int activityVerticalResolution) throws Exception {
        ViewGroup.LayoutParams params;
        ViewGroup.MarginLayoutParams lp;

        if (view instanceof IFloatingView && ((IFloatingView) view).isFloating())
            return;

        // view must not be null, because this call dereferences it. A view with no layout params
        // yet, for example one not added to a parent, is left alone.
        params = view.getLayoutParams();
        if (params == null)
            return;

        if (params instanceof ViewGroup.MarginLayoutParams) {
            lp = (ViewGroup.MarginLayoutParams)params;
            // setMargins changes the params object in place; the arguments go in the order left,
            // top, right, bottom. The application context must implement IXoneAndroidApp, or each
            // cast throws ClassCastException.
            lp.setMargins(Utils.getZoom(Utils.getMarginFromString(
                    view.getContext().getApplicationContext(),
                    currentObject.FieldPropertyValue(field, "lmargin"),
                    ((IXoneAndroidApp) view.getContext().
                            getApplicationContext()).getBaseWidth(),
                            defaultHorizontalResolution, appHorizontalResolution), activityHorizontalResolution),
                    Utils.getZoom(Utils.getMarginFromString(view.getContext().getApplicationContext(),
                            currentObject.FieldPropertyValue(field, "tmargin"),
                            ((IXoneAndroidApp) view.getContext().getApplicationContext()).getBaseHeight(),
                            defaultVerticalResolution, appVerticalResolution), activityVerticalResolution),
                    Utils.getZoom(Utils.getMarginFromString(view.getContext().getApplicationContext(),
                            currentObject.FieldPropertyValue(field, "rmargin"),
                            ((IXoneAndroidApp) view.getContext().getApplicationContext()).getBaseWidth(),
                            defaultHorizontalResolution, appHorizontalResolution), activityHorizontalResolution),
                    Utils.getZoom(Utils.getMarginFromString(view.getContext().getApplicationContext(),
                            currentObject.FieldPropertyValue(field, "bmargin"),
                            ((IXoneAndroidApp) view.getContext().getApplicationContext()).getBaseHeight(),
                            defaultVerticalResolution, appVerticalResolution), activityVerticalResolution)
            );
        }
        else {
            Utils.DebugLog("XOneAndroidFramework", "applyPaddingToView(): " +
                    "LayoutParams type " + params.getClass().getName() + " is not an instance of " +
                    "MarginLayoutParams, cannot apply margins");
        }
    } // applyPaddingToView

    /**
     * Sets all four inner paddings unconditionally. Each side is measured against the application
     * base width or height, with 0 as the last argument of getDimensionFromString. setPadding, by
     * contrast, passes the view's current padding and measures against the control size it is
     * given.
     */
    public static void setInsidePadding (IXoneAndroidApp xoneApplication, Context theControl,
                                         View theView, String p_LeftPadding,
                                         String p_TopPadding,
                                         String p_RightPadding, String p_BottomPadding,
                                         int defaultHorizontalResolution,
                                         int defaultVerticalResolution,
                                         int appHorizontalResolution,
                                         int appVerticalResolution) {
        theView.setPadding(
                Utils.getDimensionFromString(theControl, p_LeftPadding,
                        xoneApplication.getBaseWidth(), defaultHorizontalResolution,
                        appHorizontalResolution, 0),
                Utils.getDimensionFromString(theControl, p_TopPadding,
                        xoneApplication.getBaseHeight(), defaultVerticalResolution,
                        appVerticalResolution, 0),
                Utils.getDimensionFromString(theControl, p_RightPadding,
                        xoneApplication.getBaseWidth(), defaultHorizontalResolution,
                        appHorizontalResolution, 0),
                Utils.getDimensionFromString(theControl, p_BottomPadding,
                        xoneApplication.getBaseHeight(), defaultVerticalResolution,
                        appVerticalResolution, 0));
    } // setInsidePadding

    /**
     * Leaves the padding untouched when all four strings are empty. Otherwise it resets every
     * side, passing that side's current padding as the last argument of getDimensionFromString.
     * Horizontal sides are measured against theControlWidth and vertical ones against
     * theControlHeight.
     */
    public static void setPadding (View theView, String p_LeftPadding,
                                   String p_TopPadding,
                                   String p_RightPadding, String p_BottomPadding,
                                   int theControlWidth,
                                   int theControlHeight,
                                   int defaultHorizontalResolution,
                                   int defaultVerticalResolution,
                                   int appHorizontalResolution,
                                   int appVerticalResolution) {
        if (!TextUtils.isEmpty(p_LeftPadding) || !TextUtils.isEmpty(p_TopPadding) ||
                !TextUtils.isEmpty(p_RightPadding) || !TextUtils.isEmpty(p_BottomPadding))
            theView.setPadding(
                    Utils.getDimensionFromString(theView.getContext(), p_LeftPadding,
                            theControlWidth, defaultHorizontalResolution,
                            appHorizontalResolution, theView.getPaddingLeft()),
                    Utils.getDimensionFromString(theView.getContext(), p_TopPadding,
                            theControlHeight,
                            defaultVerticalResolution,
                            appVerticalResolution, theView.getPaddingTop()),
                    Utils.getDimensionFromString(theView.getContext(), p_RightPadding,
                            theControlWidth, defaultHorizontalResolution,
                            appHorizontalResolution, theView.getPaddingRight()),
                    Utils.getDimensionFromString(theView.getContext(), p_BottomPadding,
                            theControlHeight,
                            defaultVerticalResolution,
                            appVerticalResolution, theView.getPaddingBottom()));
    } // setPadding

    /**
     * Builds a pressed/unpressed background for theView from two image paths held in the field's
     * properties. The normal image comes from the property itself, falling back to "icon" only
     * when the property is "img". The pressed image comes from property + "-sel", then property +
     * "sel". If the normal image cannot be loaded, the view's background is not changed at all.
     */
    public static void createButtonStates(Context theControl, IXoneObject currentObject, String field, String property,
                                          int resolveWidth, int resolveHeight, View theView) throws Exception {
        IXoneAndroidApp XOneApplication ;

        XOneApplication = (IXoneAndroidApp)theControl.getApplicationContext() ;

        Drawable theDrawableState = null;
        Drawable theDrawableStateSelected = null;
        String iconPath;
        String iconPathSel;

        iconPath = currentObject.FieldPropertyValue(field, property);
        if (TextUtils.isEmpty(iconPath) && property.equals("img"))
            iconPath = currentObject.FieldPropertyValue(field, "icon");

        iconPathSel = currentObject.FieldPropertyValue(field, property + "-sel");
        if (TextUtils.isEmpty(iconPathSel))
            iconPathSel = currentObject.FieldPropertyValue(field, property + "sel");

        // The path is resolved against the application name and execution path, swapped for a
        // localized file name when translation is on, and loaded at resolveWidth by resolveHeight.
        theDrawableState = XOneApplication.loadExternalFixedDrawableFile(theControl,
                LocalizationUtils.getLocaleFileName(theControl,
                Utils.getAbsolutePath(XOneApplication.getAppName(),
                XOneApplication.getExecutionPath(), iconPath, false, 2),
                XOneApplication.useTranslation()), 0,
                    resolveWidth, resolveHeight);

        if (theDrawableState != null) {
            StateListDrawable stateListDrawable = new StateListDrawable();

            // A negative attribute matches when the state is absent, so this entry applies
            // whenever the view is not pressed. That leaves the pressed entry added later as the
            // one chosen while pressed.
            stateListDrawable.addState(new int[]{-android.R.attr.state_pressed}, theDrawableState);

            if (!TextUtils.isEmpty(iconPathSel)) {
                // An identical pressed path reuses the already loaded drawable instead of reading
                // the file a second time.
                if (iconPathSel.equals(iconPath))
                    theDrawableStateSelected = theDrawableState.getCurrent();
                else
                    theDrawableStateSelected = XOneApplication.loadExternalFixedDrawableFile(theControl,
                            LocalizationUtils.getLocaleFileName(theControl,
                                    Utils.getAbsolutePath(XOneApplication.getAppName(),
                                            XOneApplication.getExecutionPath(), iconPathSel, false, 2),
                                    XOneApplication.useTranslation()), 0,
                            resolveWidth, resolveHeight);

                // If the pressed image fails to load, only the unpressed state is registered.
                if (theDrawableStateSelected != null)
                    stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, theDrawableStateSelected);
            } else if (theDrawableState instanceof BitmapDrawable) {
                // With no pressed image, a dimmed copy of the normal bitmap is drawn. A blank
                // bitmap of the same size and config is filled gray, then the original is drawn at
                // alpha 60 out of 255, shrunk by toPixels(8) in each dimension and offset by 4
                // units, leaving a gray border. For example, if toPixels gives 16 for 8, a 100x100
                // bitmap is drawn as 84x84 at offset 8. createScaledBitmap throws if the shrunken
                // size is not positive.
                Bitmap theBitmap = ((BitmapDrawable)theDrawableState).getBitmap();
                if (theBitmap != null) {
                    theDrawableStateSelected = new BitmapDrawable(theControl.getResources(),
                            Bitmap.createBitmap(theBitmap.getWidth(), theBitmap.getHeight(),
                                    theBitmap.getConfig()));
                    Paint paint = new Paint();
                    paint.setAlpha(60);
                    Canvas canvas = new Canvas(((BitmapDrawable)theDrawableStateSelected).getBitmap());
                    canvas.drawColor(Color.GRAY);
                    canvas.drawARGB(0, 255, 255, 255);
                    canvas.drawBitmap(Bitmap.createScaledBitmap(theBitmap, theBitmap.getWidth() - (int)Utils.toPixels(theControl, 8), theBitmap.getHeight() - (int)Utils.toPixels(theControl, 8), true), (int)Utils.toPixels(theControl, 4), Utils.convertFromDIPtoPixel(theControl, 4), paint);
                    // Invalidates the drawable so that anything displaying it redraws after its
                    // bitmap has been painted.
                    theDrawableStateSelected.invalidateSelf();

                    stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, theDrawableStateSelected);
                }
            }

            // Replaces any existing background of the view with the state list.
            theView.setBackgroundDrawable(stateListDrawable);
        }
    } // createButtonStates

    /**
     * Convenience overload that uses 28 as the fallback size, which applies only when neither the
     * width nor the height property is set.
     */
    public static ImageButton createCustomButton (ViewGroup buttonContainer,
                                                  Context theControl,
                                                  IXoneObject currentObject,
                                                  View.OnClickListener onClickEvent,
                                                  String field,
                                                  int buttonId,
                                                  int buttonDrawable,
                                                  String widthProperty,
                                                  String heightProperty,
                                                  String stateProperty,
                                                  boolean hidden,
                                                  int defaultHorizontalSize,
                                                  int defaultVerticalSize,
                                                  int appHorizontalResolution,
                                                  int appVerticalResolution) throws Exception {
        return createCustomButton(buttonContainer, theControl, currentObject, onClickEvent, field,
                buttonId, buttonDrawable, widthProperty, heightProperty, stateProperty, hidden,
                defaultHorizontalSize, defaultVerticalSize, appHorizontalResolution, appVerticalResolution,
                28);
    }

    /**
     * Creates the button only if the container holds no view with buttonId yet. An existing button
     * keeps its size, images and listener, and only its visibility is updated, so repeated calls
     * are cheap and do not add duplicates.
     */
    public static ImageButton createCustomButton (ViewGroup buttonContainer,
                                                   Context theControl,
                                                   IXoneObject currentObject,
                                                   View.OnClickListener onClickEvent,
                                                   String field,
                                                   int buttonId,
                                                   int buttonDrawable,
                                                   String widthProperty,
                                                   String heightProperty,
                                                   String stateProperty,
                                                   boolean hidden,
                                                   int defaultHorizontalSize,
                                                   int defaultVerticalSize,
                                                   int appHorizontalResolution,
                                                   int appVerticalResolution,
                                                   int defaultPixelSize) throws Exception {

        ImageButton newButton;

        // findViewById also searches nested children. A different view type registered under
        // buttonId would make this cast throw ClassCastException.
        newButton = (ImageButton)buttonContainer.findViewById(buttonId);

        if (newButton == null) {
            newButton = new ImageButton(theControl);

            newButton.setBackgroundResource(buttonDrawable);
            newButton.setId(buttonId);

            IXoneAndroidApp XOneApplication;
            String theWidth;
            String theHeight;
            int newWidth;
            int newHeight;

            XOneApplication = (IXoneAndroidApp)theControl.getApplicationContext();
            theWidth = currentObject.FieldPropertyValue(field, widthProperty);
            theHeight = currentObject.FieldPropertyValue(field, heightProperty);

            newWidth = -1;
            newHeight = -1;
            // Both sizes empty gives a square of toPixels(defaultPixelSize). Otherwise each size
            // is parsed with -1 as the fallback, and a missing or non-positive side copies the
            // other. For example, width "40" with an empty height gives a 40-based width for both
            // sides. If both parse to -1, both stay -1, which layout params treat as MATCH_PARENT.
            if (TextUtils.isEmpty(theWidth) && TextUtils.isEmpty(theHeight))
                newWidth = newHeight = (int) Utils.toPixels(theControl, defaultPixelSize);
            else {
                newWidth = Utils.getDimensionFromStringCompat(
                        theControl.getResources(),
                        theWidth,
                        XOneApplication.getBaseWidth(),
                        defaultHorizontalSize,
                        appHorizontalResolution,
                        newWidth);

                newHeight = Utils.getDimensionFromStringCompat(theControl.getResources(),
                        theHeight,
                        XOneApplication.getBaseHeight(),
                        defaultVerticalSize,
                        appVerticalResolution,
                        newHeight);

                // A missing dimension takes the value of the other one
                if (newWidth <= 0)
                    newWidth = newHeight;
                if (newHeight <= 0)
                    newHeight = newWidth;
            }

            LinearLayout.LayoutParams params;

            // A freshly constructed button normally has no layout params until it is added to a
            // parent, so the else branch usually creates them.
            params = (LinearLayout.LayoutParams) newButton.getLayoutParams();

            if (params != null) {
                params.width = newWidth;
                params.height = newHeight;
            } else {
                params = new LinearLayout.LayoutParams(newWidth, newHeight);
            }
            newButton.setLayoutParams(params);

            String buttonState ;

            // State images are built only when stateProperty has a value. The final layout size is
            // passed so the images load at the button's size; a -1 size is passed through as is.
            buttonState = currentObject.FieldPropertyValue(field, stateProperty);
            if (!StringUtils.IsEmptyString(buttonState)) {
                ControlsUtils.createButtonStates(theControl, currentObject,
                        field, stateProperty, params.width, params.height, newButton);
            }

            // Gravity is set before addView so the container receives it with the params; in a
            // LinearLayout it aligns the button on the cross axis.
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            buttonContainer.addView(newButton, params);

            newButton.setOnClickListener (onClickEvent) ;
        }

        // Visibility is applied to new and existing buttons alike. GONE also removes the button's
        // space from the layout, while VISIBLE restores it.
        if (!hidden)
            newButton.setVisibility(View.VISIBLE);
        else
            newButton.setVisibility(View.GONE);

        return newButton;
    }
}
