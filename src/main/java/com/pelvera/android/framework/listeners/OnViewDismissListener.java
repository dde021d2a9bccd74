package com.pelvera.android.framework.listeners;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.data.NodeData;
import com.pelvera.android.framework.runnables.EditViewExecuteNode;
import com.pelvera.interfaces.IXoneObject;

/**
 * Runs the "ondismiss" node of a view once it has been swiped away.
 */
public class OnViewDismissListener implements SwipeDismissBehavior.OnDismissListener {

    private final String sDismissAction;

    public OnViewDismissListener(String sDismissAction) {
        this.sDismissAction = sDismissAction;
    }

    @Override
    public void onDismiss(View view) {
        XoneBaseActivity activity = findActivity(view.getContext());
        if (activity == null)
            return;
        IXoneObject dataObject = activity.getDataObject();
        if (dataObject == null)
            return;
        NodeData nodeData = new NodeData(sDismissAction);
        EditViewExecuteNode.getThread(activity, dataObject, activity.getHandler(), nodeData.getNodeName(), 0, false, nodeData.getParameters(), null).start();
    }

    @Override
    public void onDragStateChanged(int state) {
    }

    private static XoneBaseActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof XoneBaseActivity)
                return (XoneBaseActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
