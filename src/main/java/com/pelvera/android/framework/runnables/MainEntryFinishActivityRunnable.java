/*
 * Finishes an activity when run. The activity is held weakly, and nothing happens if it has been
 * collected or is already finishing. Activities that implement IMainEntry get their own finish
 * method with a reason string; any other activity gets the plain Activity finish.
 */
package com.pelvera.android.framework.runnables;

import android.app.Activity;

import com.pelvera.interfaces.IMainEntry;

import java.lang.ref.WeakReference;

public final class MainEntryFinishActivityRunnable implements Runnable{

    private final WeakReference<Activity> weakReferenceActivity;

    public MainEntryFinishActivityRunnable(Activity activity) {

        weakReferenceActivity = new WeakReference<>(activity);
    }

    private Activity getActivity() {
        return weakReferenceActivity.get();
    }

    @Override
    public void run() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {

            if (activity instanceof IMainEntry) {
                ((IMainEntry) activity).finish("FinishActivityRunnable invoked by finishApp()");
            } else {
                activity.finish();
            }
        }
    }
}
