/*
 * Carries one group navigation request to an EditViewHyper: the target group, the property to go
 * to, and the in and out animation names. When run, it replays the request through
 * doGoToGroupInternal. The activity is held weakly and skipped once cleared or destroyed. Any
 * exception from the navigation goes to the activity's handleError instead of leaving run.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.EditViewHyper;

import java.lang.ref.WeakReference;

public class EditViewHyperGoToGroupRunnable implements Runnable {

    private final WeakReference<EditViewHyper> editViewHyperWeakReference;

    private final String sGroup;
    private final String sGoToProp;
    private final String sAnimationIn;
    private final String sAnimationOut;

    public EditViewHyperGoToGroupRunnable(EditViewHyper editViewHyper, String sGroup, String sGoToProp, String sAnimationIn, String sAnimationOut)
    {
        this.editViewHyperWeakReference = new WeakReference<>(editViewHyper) ;

        this.sGroup = sGroup;
        this.sGoToProp = sGoToProp;
        this.sAnimationIn = sAnimationIn;
        this.sAnimationOut = sAnimationOut;
    }

    /**
     * Returns null both for a cleared reference and for an activity that isDestroyedCompat reports
     * as destroyed, so run needs a single null check.
     */
    private EditViewHyper getEditViewHyper()
    {
        EditViewHyper editViewHyper = this.editViewHyperWeakReference.get();
        if (editViewHyper == null)
            return null;

        if(editViewHyper.isDestroyedCompat())
            return null;
        else
            return editViewHyper;
    }

    @Override
    public void run() {
        EditViewHyper editViewHyper=getEditViewHyper();
        if (editViewHyper==null)
            return;

        try
        {
            editViewHyper.doGoToGroupInternal(this.sGroup, this.sGoToProp, this.sAnimationIn, this.sAnimationOut);
        }
        catch(Exception e)
        {
            editViewHyper.handleError(e);
        }
    }

}
