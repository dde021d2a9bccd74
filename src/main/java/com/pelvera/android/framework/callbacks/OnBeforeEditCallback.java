package com.pelvera.android.framework.callbacks;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.asynctasks.ExecuteNodeAsyncTask;

import java.lang.ref.WeakReference;

/**
 * End of the "before-edit" node: the edit view is built only when the node succeeded.
 */
public class OnBeforeEditCallback implements ExecuteNodeAsyncTask.OnFinishedCallback {

    private final WeakReference<EditViewHyper> weakReferenceActivity;

    public OnBeforeEditCallback(EditViewHyper activity) {
        this.weakReferenceActivity = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess() {
        EditViewHyper activity = weakReferenceActivity.get();
        if (activity == null || activity.isDestroyedCompat())
            return;
        activity.onBeforeEditFinished(true);
    }

    @Override
    public void onFailure(Exception e) {
        EditViewHyper activity = weakReferenceActivity.get();
        if (activity == null || activity.isDestroyedCompat())
            return;
        activity.onBeforeEditFinished(false);
    }
}
