/*
 * Attaches a group view to its container and then builds it, as a task that can be run later. The
 * view is added with the given layout parameters before createView is called with -1, -1 and the
 * stored zoom values. It is then tagged with the group name through Utils.getTagFormat.
 */
package com.pelvera.android.framework.runnables;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;

public class AddAndCreateViewRunnable implements Runnable 
{
	private final ViewGroup vContainer; 
	private final EditGroupView vEditGroupView;
	private final FrameLayout.LayoutParams lp;
	private final int nZoomX;
	private final int nZoomY;
	private final String sGroup;
	
	public AddAndCreateViewRunnable(ViewGroup container, 
									EditGroupView editGroupView, 
									FrameLayout.LayoutParams params, 
									int zoomX,
									int zoomY, 
									String group)
	{
		vContainer = container; 
		vEditGroupView = editGroupView;
		lp = params;
		nZoomX = zoomX;
		nZoomY = zoomY;
		sGroup = group; 
	}
	
	@Override
	public void run() 
	{
		try
		{
			vContainer.addView(vEditGroupView, lp);
			vEditGroupView.createView(-1, -1, nZoomX, nZoomY);
			vEditGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
		}
		catch (Exception e)
		{
			handleError(vContainer, e);
		}
	}

	/**
	 * A failure goes to the handler of the hosting XoneBaseActivity when the container's context
	 * is one; otherwise, or when there is no container, the stack trace is printed.
	 */
	private static void handleError (View view, Exception e) {
		if (view == null) {
			e.printStackTrace();
			return;
		}

		Context context = view.getContext();
		if (context instanceof XoneBaseActivity) {
			((XoneBaseActivity) context).handleError(e);
		}
		else {
			e.printStackTrace();
		}
	}
}
