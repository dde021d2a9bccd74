/*
 * Registers an observer on the view model's live data when run, using the given context as the
 * lifecycle owner so observation follows that activity's lifecycle.
 */
package com.pelvera.maps.runnables;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import xone.runtime.viewmodel.DataObjectHolder;
import xone.runtime.viewmodel.XOneViewModel;

public class MapContentLiveDataObserveRunnable implements Runnable {

    private final Context context;
    private final XOneViewModel viewModel;
    private final Observer<? super DataObjectHolder> observer;

    public MapContentLiveDataObserveRunnable(Context context, XOneViewModel viewModel, Observer<? super DataObjectHolder> observer){
        this.context = context;
        this.viewModel = viewModel;
        this.observer = observer;
    }

    @Override
    public void run(){
        // The context must be a FragmentActivity; any other context type throws ClassCastException
        // here.
        viewModel.getLiveData().observe((FragmentActivity) context, observer);
    }
}
