/*
 * Sets a CompoundButton's checked state to a stored value when run. The button is held strongly.
 */
package com.pelvera.android.framework.runnables;

import android.widget.CompoundButton;

public class SetCheckedRunnable implements Runnable {
    private final CompoundButton vCompoundButton;
    private final boolean bIsChecked;

    public SetCheckedRunnable(CompoundButton vCompoundButton, boolean bIsChecked){
        this.vCompoundButton = vCompoundButton;
        this.bIsChecked = bIsChecked;
    }

    @Override
    public void run() {
        // As with any CompoundButton, an actual state change notifies its checked-change listener.
        this.vCompoundButton.setChecked(bIsChecked);
    }
}
