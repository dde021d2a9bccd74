package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelvera.android.framework.activities.XoneBaseActivity;

import java.lang.ref.WeakReference;

/**
 * A tap on an empty area of the edit view: the text being edited is saved into its field, the
 * focus is dropped and the keyboard is hidden.
 */
public class LoseFocusClickListener implements View.OnClickListener {

    private final WeakReference<XoneBaseActivity> weakReferenceActivity;

    public LoseFocusClickListener(XoneBaseActivity activity) {
        this.weakReferenceActivity = new WeakReference<>(activity);
    }

    @Override
    public void onClick(View v) {
        XoneBaseActivity activity = weakReferenceActivity.get();
        if (activity == null)
            return;
        activity.updateLastFocusedView();
        View vFocused = activity.getCurrentFocus();
        if (vFocused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(vFocused.getWindowToken(), 0);
            vFocused.clearFocus();
        }
    }
}
