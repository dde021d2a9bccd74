/*
 * Subscribes a given observer to a view model's live data, bound to the lifecycle of the context,
 * which must be a FragmentActivity. It is meant to be posted to the UI thread, where
 * LiveData.observe must run, by callers on other threads.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;

public class ContentLiveDataObserveRunnable implements Runnable
{

	private final Context context;
	private final XOneViewModel viewModel;
    private final Observer<? super DataObjectHolder> observer;

    public ContentLiveDataObserveRunnable(Context context,
                                          XOneViewModel viewModel,
                                          Observer<? super DataObjectHolder> observer) {
        this.context = context;
        this.viewModel = viewModel;
        this.observer = observer;
    }

    @Override
    public void run() {
        viewModel.getLiveData().observe((FragmentActivity) context, observer);
    }

}
