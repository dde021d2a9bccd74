/*
 * Subscribes an activity to its view model's live data, with the activity as both lifecycle owner
 * and observer. It does nothing if the weakly held activity was collected or is already destroyed.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.XoneBaseActivity;

import java.lang.ref.WeakReference;

import xone.runtime.viewmodel.XOneViewModel;

public class BaseActivityLiveDataObserveRunnable implements Runnable 
{
	private final WeakReference<XoneBaseActivity> weakReferenceActivity;
	private final XOneViewModel viewModel;

    public BaseActivityLiveDataObserveRunnable(XoneBaseActivity parentActivity, XOneViewModel viewModel) {
        this.weakReferenceActivity = new WeakReference<>(parentActivity);
        this.viewModel = viewModel;
    }
	
	@Override
	public void run() {
		XoneBaseActivity activity = weakReferenceActivity.get();
		if (activity == null || activity.isDestroyedCompat()) 
			return;
		viewModel.getLiveData().observe(activity, activity);
	}
}
