/*
 * Writes a scanned barcode value into one property of a data object, refreshes that property on
 * success and passes errors to the activity.
 */
package com.pelvera.android.framework.callbacks;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.UpdateDataObjectValueRunnable;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.interfaces.IXoneObject;

public class UpdateBarcodeCallback extends UpdateFieldAsyncTask.Callback {

    /**
     * Held strongly, so each callback uses the activity without checking whether it still exists.
     */
    private final XoneBaseActivity baseActivity;
    private final String sValue;

    private final IXoneObject dataObject;
    private final String sBarcodeProperty;

    public UpdateBarcodeCallback( final XoneBaseActivity baseActivity, final IXoneObject dataObject, final String sBarcodeProperty, final String sValue ){
        this.baseActivity = baseActivity;
        this.dataObject = dataObject;
        this.sBarcodeProperty = sBarcodeProperty;
        this.sValue = sValue;
    }

    /**
     * run() is called directly, so the value, wrapped as a one-element array, is written within
     * update() itself.
     */
    @Override
    public void update() {
        (new UpdateDataObjectValueRunnable( baseActivity, dataObject, sBarcodeProperty, new String[]{sValue}, false, null )).run();
    }

    @Override
    public void onSuccessfulUpdate() {
        baseActivity.refresh(this.sBarcodeProperty);
    }

    @Override
    public void onError(Exception e) {
        baseActivity.handleError(e);
    }
}
