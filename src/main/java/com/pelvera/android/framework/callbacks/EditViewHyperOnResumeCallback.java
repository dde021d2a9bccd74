/*
 * Runs the rest of an activity's resume once the usable screen size is known. When onFinished()
 * fires, the activity's remaining resume work runs with the Configuration captured at
 * construction, unless the activity has since been collected or destroyed.
 */
package com.pelvera.android.framework.callbacks;

import android.content.res.Configuration;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.interfaces.UpdateUsableScreenSizeCallback;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;

public class EditViewHyperOnResumeCallback implements UpdateUsableScreenSizeCallback {

    /**
     * Weak, so a pending callback does not keep a closed activity from being garbage-collected.
     */
    private final WeakReference<EditViewHyper> weakReferenceActivity;
    private final Configuration configuration;

    public EditViewHyperOnResumeCallback(EditViewHyper activity, Configuration configuration) {
        weakReferenceActivity = new WeakReference<>(activity);
        this.configuration = configuration;
    }

    @Override
    public void onFinished() {
        EditViewHyper activity = getActivity();
        if (null == activity) {
            Utils.DebugLog( "XOneAndroidFramework", "EditViewHyperOnResumeCallback.onFinished(): activity == null" );
            return;
        }
        activity.doAfterOnResume( this.configuration );
    }

    public EditViewHyper getActivity() {
        EditViewHyper activity = weakReferenceActivity.get();
        // Returns null both when the reference was cleared and when the activity reports itself
        // destroyed, and onFinished treats both cases the same way.
        if (null != activity && !activity.isDestroyedCompat())
        	return activity;
        
        return null;
    }
}
