/*
 * Moves focus between text fields when the keyboard action key is pressed, for fields whose
 * "fixed-lines" setting is true and whose line count equals their "lines" setting. The property
 * name comes from the view's tag, the activity from the view's context chain, and the field
 * settings from the activity's data object. Candidate text views to the right and below are found
 * with FocusFinder inside a container view. If one is chosen, it takes focus; otherwise the
 * keyboard is hidden and the text is saved. Returning true consumes the action, and false leaves
 * it to the platform.
 */
package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.errors.ErrorsJobs;

import xone.utils.StringUtils;

public class NextFocusEditor implements TextView.OnEditorActionListener {
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        XoneBaseActivity baseActivity = getActivity(textView);
        // The tag holds the property name; an untagged view returns false and keeps the default
        // behaviour.
        String sPropName = (String) textView.getTag();

        if(TextUtils.isEmpty(sPropName))
            return false;

        // Only GO, NEXT, SEARCH and SEND actions, or an Enter key event with action id 0 as sent
        // from a multi-line field, are handled; any other action returns false.
        try {
            /**
             * actionId == 0 es cuando creo saltar de linea en un multi-line
             * y keyevent == KEYCODE_ENTER para diferenciar con el F2-F3-F4
             */
            if (!(actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_SEND || (actionId == 0 && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)))
                return false;

            // When "fixed-lines" is not true, false is returned, so Enter types a newline as
            // usual.
            if (!isFixedLines(textView))
                return false;

            if (!isMaxLinesReached(textView))
                return false;

            IXoneObject dataObject = baseActivity.getDataObject();
            if (dataObject != null) {
                // With "forceonchange" set, the current text is pushed into the data object before
                // focus moves, not only when the last field is left.
                boolean bForceOnChange = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "forceonchange"), false);
                if (bForceOnChange)
                    baseActivity.UpdateDataObjecValue(dataObject, sPropName, textView.getText().toString());
            }

            View vNext = getNextFocus(textView, View.FOCUS_RIGHT);
            View vDown = getNextFocus(textView, View.FOCUS_DOWN);
            // Worked case: with the field's top at 100, the right candidate at 120 and the down
            // candidate at 200, the right one is kept. If the right one were at 80 or at 200, the
            // down one would be used instead.
            View vNextFromLocation = vNext;

            // El siguiente a la derecha solo vale si no está por encima del actual ni a la altura del de abajo
            if (vNextFromLocation != null && Utils.getRelativeTop(vNextFromLocation) >= Utils.getRelativeTop(textView)
                    && (vDown == null || Utils.getRelativeTop(vNextFromLocation) < Utils.getRelativeTop(vDown)))
                vNextFromLocation = vNext;
            else
                vNextFromLocation = vDown;

            // When moving down, the text view one step left of the down candidate replaces it if
            // it lies lower than the current field. For example, with the field at 100 and both
            // views at 200, the left one is chosen.
            if (vDown != null && vNextFromLocation == vDown) {
                View vInLowerLocation = getNextFocus(vNextFromLocation, View.FOCUS_LEFT);

                if (vInLowerLocation != null && vInLowerLocation != textView) {
                    int nTextView = Utils.getRelativeTop(textView);
                    int nVInLowerLocation = Utils.getRelativeTop(vInLowerLocation);

                    if (nVInLowerLocation > nTextView)
                        vNextFromLocation = vInLowerLocation;
                }
            }
            if (vNextFromLocation != null) {
                vNextFromLocation.requestFocus();
                return true;
            } else {
                // With no candidate, the field is treated as the last one: the keyboard is hidden
                // and the text is saved whatever "forceonchange" says.
                getInputMethodManager().hideSoftInputFromWindow(textView.getWindowToken(), 0);

                String text = textView.getText().toString();
                baseActivity.UpdateDataObjecValue(baseActivity.getDataObject(), sPropName, text);
                return true;
            }
        } catch (Exception e) {
            // After the error is reported, execution falls through to return false, so the
            // platform still handles the action.
            ErrorsJobs.ErrorMessage(baseActivity.getHandler(), "", e, xoneApp.get().appData());
        }

        return false;
    }

    /**
     * A view's context can be a ContextWrapper around the activity, so the chain is followed
     * through getBaseContext until an XoneBaseActivity is found.
     */
    private <T extends XoneBaseActivity> T getActivity(View view) {
        Context context = view.getContext();

        if(context instanceof XoneBaseActivity)
            return (T) context;

        while (context instanceof ContextWrapper) {
            if(context instanceof XoneBaseActivity)
                return (T) context;

            context = ((ContextWrapper)context).getBaseContext();
        }

        return (T)context;
    }

    /**
     * Reads the field's "fixed-lines" property, parsed with false as the default; with no data
     * object the answer is false.
     */
    private boolean isFixedLines(TextView textView) throws Exception {
        String sPropName = (String) textView.getTag();
        XoneBaseActivity baseActivity = getActivity(textView);
        IXoneObject dataObject = baseActivity.getDataObject();

        if (dataObject == null)
            return false;

        return StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "fixed-lines"), false );
    }

    /**
     * Returns false when there is no data object or no "lines" setting, so focus then never moves
     * for that field.
     */
    private boolean isMaxLinesReached(TextView textView) throws Exception {
        String sPropName = (String) textView.getTag();

        XoneBaseActivity baseActivity = getActivity(textView);
        IXoneObject dataObject = baseActivity.getDataObject();

        if (dataObject == null)
            return false;


        String sLines = dataObject.FieldPropertyValue(sPropName, "lines");

        if (TextUtils.isEmpty(sLines))
            return false;


        String sText = textView.getText().toString();
        // A non-numeric "lines" value makes parseInt throw NumberFormatException, which reaches
        // the catch in onEditorAction.
        int nMaxLines = Integer.parseInt(sLines);
        int nTextLines = 1; //Como mínimo debe de estar en la primera linea
        int allLenght = sText.length();

        // Lines are one plus the count of '\n': "abc" counts 1, and "a\n" counts 2 because a
        // trailing newline starts an empty line.
        for (int index = 0; index < allLenght; index++) {
            if (sText.charAt(index) == '\n')
                nTextLines++;
        }

        // Equality is required, so text with more lines than the setting also returns false.
        return nMaxLines == nTextLines;

    }

    /**
     * Steps through FocusFinder in the given direction, skipping focusable views that are not
     * TextViews, until a TextView or null is reached.
     */
    private static TextView getNextFocus(View currentFocus, int direction) {
        if (currentFocus == null)
            return null;

        FocusFinder focusFinder = FocusFinder.getInstance();

        View nextFocus = null;
        ViewGroup container = findGlobalContainerOld(currentFocus);

        if (container == null)
            return null;

        try {
            nextFocus =  focusFinder.findNextFocus(container, currentFocus, direction);

            while (nextFocus != null)
            {
                if (nextFocus instanceof TextView)
                    break;

                nextFocus = focusFinder.findNextFocus(container, nextFocus, direction);
            }

        } catch(IllegalArgumentException illegalArgEx) {
            // FocusFinder throws this when the current view is not inside the container. On that
            // message the search is repeated inside the nearest enclosing EditGroupView; any other
            // IllegalArgumentException is rethrown.
            String exMessage = Utils.getThrowableMessage(illegalArgEx);

            if(exMessage.contains("parameter must be a descendant of this view")) {
                ViewGroup alternativeContainer = (ViewGroup) findGlobalContainerNew(currentFocus);
                if (alternativeContainer == null)
                    return null;

                nextFocus =  focusFinder.findNextFocus(alternativeContainer, currentFocus, direction);

                while (nextFocus != null)
                {
                    if (nextFocus instanceof TextView)
                        break;

                    nextFocus = focusFinder.findNextFocus(alternativeContainer, nextFocus, direction);
                }

            } else
                throw illegalArgEx;
        }

        if (nextFocus != null)
            return (TextView) nextFocus;
        else
            return null;
    }

    /**
     * Prefers the view tagged "##FRAME##1" anywhere in the window and falls back to the nearest
     * enclosing EditGroupView. The tagged frame need not contain the current view, which is the
     * case the retry in getNextFocus covers.
     */
    private static ViewGroup findGlobalContainerOld(View view) {
        View rootView = view.getRootView();
        if (rootView == null)
            return null;
        View container = rootView.findViewWithTag("##FRAME##1");

        if (container == null)
            container = findGroup(view);

        return (ViewGroup) container;
    }

    private static ViewParent findGlobalContainerNew(View view) {
        return findGroup(view);
    }

    /**
     * Walks up the parents recursively. It returns the view itself if it is an EditGroupView, and
     * null once a parent is not a View, as at the window root.
     */
    private static ViewGroup findGroup(View vSearch) {
        if (vSearch == null)
            return null;

        if (vSearch instanceof EditGroupView)
            return (ViewGroup) vSearch;

        ViewParent vParent = vSearch.getParent();

        if (vParent instanceof View) {
            return findGroup((View) vParent);
        } else
            return null;
    }

    /**
     * Takes the service from the application object; if it is not an InputMethodManager, it
     * throws, and the caller's catch reports the error.
     */
    private InputMethodManager getInputMethodManager() {
        Object ime = xoneApp.get().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(!(ime instanceof InputMethodManager))
            throw new NullPointerException("Cannot obtain InputMethodManager instance");

        return (InputMethodManager) ime;
    }
}
