/*
 * Writes a value into one property of a data object, using a live activity as context, and then
 * optionally refreshes that activity. The activity is checked first: if it has been collected or
 * destroyed, the run does nothing, not even the write. A false result from the write ends the run,
 * and exceptions from the write or the refresh go to the activity's handler.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.ui.format.FrameworkUtils;

import java.lang.ref.WeakReference;

public class UpdateDataObjectValueRunnableV3 implements Runnable {

    private final IXoneObject dataObject;
    private final String sProp;
    private final boolean bDoFullRefresh;
    private final Object[] value;
    private final boolean bDoNotRefreshEdit;
    private final WeakReference<XoneBaseActivity> weakReferenceBaseActivity;

    public UpdateDataObjectValueRunnableV3(final XoneBaseActivity activity,
                                           final IXoneObject dataObject,
                                           final String sProp,
                                           final Object[] value,
                                           final boolean bDoFullRefresh,
                                           final boolean bDoNotRefreshEdit) {

        this.weakReferenceBaseActivity = new WeakReference<>(activity);
        this.dataObject = dataObject;
        this.sProp = sProp;
        this.value = value;
        this.bDoFullRefresh = bDoFullRefresh;
        this.bDoNotRefreshEdit = bDoNotRefreshEdit;
    }

    /**
     * Returns null both when the weak reference is cleared and when the activity reports itself
     * destroyed, so callers need only one null check.
     */
    public XoneBaseActivity getBaseActivity() {
        final XoneBaseActivity activity = weakReferenceBaseActivity.get();
        if (activity == null) {
            return null;
        }

        if (activity.isDestroyedCompat()) {
            return null;
        }

        return activity;
    }

    @Override
    public void run() {

        final XoneBaseActivity baseActivity = getBaseActivity();
        if (baseActivity == null) {
            return;
        }

        try {
            boolean isValueSet = FrameworkUtils.setDataObjectValue(baseActivity, dataObject, sProp, value);

            if (!isValueSet) {
                return;
            }

            // bDoNotRefreshEdit overrides bDoFullRefresh: when it is true the value is written but
            // no refresh of any kind follows.
            if (!bDoNotRefreshEdit) {
                if (bDoFullRefresh) {
                    baseActivity.Refresh(null);
                } else {
                    // Unlike a full refresh, the activity only refreshes what depends on sProp.
                    baseActivity.doAnalyzeOnChangeAndRefreshIfNeeded(dataObject, sProp);
                }
            }
        } catch (Exception ex) {
            baseActivity.handleError(ex);
        }
    }
}
