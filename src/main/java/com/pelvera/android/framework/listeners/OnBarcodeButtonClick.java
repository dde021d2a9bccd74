/*
 * Starts the barcode scanner for an edit field when its barcode button is clicked. The field's
 * property is first recorded as selected on the activity, then the scanner is started with the
 * field's "barcode-type" setting. The field is held weakly. A missing field, activity, property
 * name or data object ends the click silently, and errors from these calls go to the activity's
 * error handler.
 */
package com.pelvera.android.framework.listeners;

import android.text.TextUtils;
import android.view.View;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.XOneEditText;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public class OnBarcodeButtonClick implements View.OnClickListener {
    private final WeakReference<XOneEditText> weakReferenceXOneEditText;

    public OnBarcodeButtonClick(XOneEditText xOneEditText) {
        this.weakReferenceXOneEditText = new WeakReference<>(xOneEditText);
    }

    @Override
    public void onClick(View view) {
        XOneEditText xOneEditText = weakReferenceXOneEditText.get();
        if (xOneEditText == null)
            return;

        // The cast assumes the field's activity is an XoneBaseActivity.
        final XoneBaseActivity baseActivity = (XoneBaseActivity) xOneEditText.getActivity();
        if (baseActivity == null)
            return;

        String sPropName = xOneEditText.getPropName();
        final IXoneObject dataObject = xOneEditText.getDataObject();

        if (TextUtils.isEmpty(sPropName))
            return;

        if (dataObject == null)
            return;

        try {
            // setPropSelected runs before startScanner, so this field's property is already
            // recorded on the activity when scanning begins.
            baseActivity.setPropSelected(sPropName);
            baseActivity.startScanner(dataObject.FieldPropertyValue(sPropName, "barcode-type"), null);
        } catch (Exception e) {
            baseActivity.handleError(e);
        }
    }
}
