/*
 * Passes a refresh request to EditViewHyper.doRefreshInternal with the custom-node flag and the
 * set of fields. In a debuggable build it first logs either a full-window refresh or the list of
 * fields. The activity is held weakly and skipped once cleared or destroyed.
 */
package com.pelvera.android.framework.runnables;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class EditViewHyperRefreshRunnable implements Runnable {

    private final WeakReference<EditViewHyper> weakReferenceEditViewHyper;
    private final HashSet<String> sRefreshFields;
    private final boolean bDoCustomNode;

    public EditViewHyperRefreshRunnable(EditViewHyper editViewHyper, boolean bDoCustomNode, HashSet<String> sRefreshFields)
    {
        this.weakReferenceEditViewHyper = new WeakReference<>(editViewHyper);
        this.bDoCustomNode = bDoCustomNode;
        this.sRefreshFields = sRefreshFields;
    }

    private EditViewHyper getEditView(){
        EditViewHyper oEditViewHyper=weakReferenceEditViewHyper.get();
        if(oEditViewHyper==null)
            return null;

        if (oEditViewHyper.isDestroyedCompat())
            return null;
        else
            return oEditViewHyper;
    }

    @Override
    public void run() {

        EditViewHyper oEditViewHyper=getEditView();

        if(oEditViewHyper==null)
            return;

        if (Utils.isDebuggable())
        {
            StringBuilder sRefreshBuild = new StringBuilder();

            // A null or empty set is logged as a full window refresh, since no fields name a
            // partial one.
            if(this.sRefreshFields==null || this.sRefreshFields.size()<=0)
            {
                sRefreshBuild.append("EditViewHyper.refresh() full window refresh invoked");
            }
            else
            {
                sRefreshBuild.append("EditViewHyper.refresh() invoked\nFields: ");

                for (String sOneField: this.sRefreshFields)
                {
                    sRefreshBuild.append(sOneField);
                    sRefreshBuild.append(", ");
                }
            }

            String sMsgLog = sRefreshBuild.toString();
            // Removes the separator left after the last field, so the set {"A", "B"} logs "Fields:
            // A, B" in HashSet iteration order.
            if (sMsgLog.endsWith(", "))
                sMsgLog = sMsgLog.substring(0, sMsgLog.length()-2);

            Utils.DebugLog("XOneFrameworkRefresh", sMsgLog);
        }

        oEditViewHyper.doRefreshInternal(this.bDoCustomNode, this.sRefreshFields);
    }

}
