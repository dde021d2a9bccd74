/*
 * Handles drops on an edit view's frame pages and content pager. On a drop, the dragged frame page
 * (the event's local state) is moved by setting its left and top margins, to those of its named
 * target frame or centred on the drop point, and is made visible. After every drop, even one with
 * no local state, the edit view runs executeDragNode with the clip text as property name and the
 * receiving view's tag. When a drag ends, a hidden dragged view is made visible again through a
 * posted runnable. Each event returns true, which keeps this view receiving drag events.
 */
package com.pelvera.android.framework.listeners;

import android.content.ClipData;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.android.runnables.SetVisibilityRunnable;

public class OnDragListenerCompatibility implements View.OnDragListener {
    private static final boolean DEBUG = false;
    private final EditViewHyper editView;

    public OnDragListenerCompatibility(EditViewHyper editViewHyper) {
        this.editView = editViewHyper;
    }

    @Override
    public boolean onDrag(View view, DragEvent event) {
        try{
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP:
                    //dragged view is object you are dragging
                    View dragged = (View) event.getLocalState();
                    if(dragged != null) {
                        View framePage = null;
                        View dropTarget = null;
                        if (view instanceof EditFramePage) {
                            EditFramePage editFramePage = (EditFramePage) view;
                            // The cast assumes the dragged view is itself an EditFramePage; if
                            // not, the ClassCastException goes to the error handler below.
                            EditFramePage aux = (EditFramePage) dragged;
                            String currentTarget = aux.getDropTarget();
                            // A frame matches when its tag equals "##FRAME##" followed by the
                            // page's drop target; a target "3" matches tag "##FRAME##3". The page
                            // then snaps to that frame's position.
                            if (!TextUtils.isEmpty(currentTarget) && String.valueOf(editFramePage.getTag()).equals("##FRAME##"+currentTarget)) {
                                framePage = dragged;
                                dropTarget = editFramePage;

                            } else if (editFramePage.isDragArea()) {
                                framePage = dragged;
                            }
                        } else if (view instanceof EditContentPager) {
                            // A drop on the content pager always places the page at the drop
                            // point.
                            framePage = dragged;
                        }

                        if (framePage != null) {
                            ViewGroup.MarginLayoutParams layoutParams = getMarginLayoutParams(framePage);
                            if(layoutParams != null) {
                                if (dropTarget != null) {
                                    ViewGroup.MarginLayoutParams dropTargetLayoutParams = getMarginLayoutParams(dropTarget);

                                    if (dropTargetLayoutParams != null) {
                                        // Copying both margins puts the page's top-left corner at
                                        // the target frame's; this only happens when both views
                                        // use margin layout params.
                                        layoutParams.leftMargin = dropTargetLayoutParams.leftMargin;
                                        layoutParams.topMargin = dropTargetLayoutParams.topMargin;
                                        framePage.setLayoutParams(layoutParams);
                                    }
                                } else {
                                    // Centres the page on the drop point: a drop at x 300 with a
                                    // page 200 wide gives a left margin of 300 - 100 = 200. Near
                                    // the edge the margin can be negative.
                                    layoutParams.leftMargin = ((int) event.getX() - framePage.getWidth() / 2);
                                    layoutParams.topMargin = ((int) event.getY() - framePage.getHeight() / 2);
                                    framePage.setLayoutParams(layoutParams);
                                }
                            }
                        }
                        // Visibility is set on every drop, whether or not the page moved.
                        dragged.setVisibility(View.VISIBLE);
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    Object localState = event.getLocalState();
                    // Local state that is not a View, including null, is ignored.
                    if(!(localState instanceof View))
                        return true;

                    dragged = (View) localState;
                    // Already visible, as after a handled drop, so there is nothing to restore.
                    if(dragged.getVisibility() == View.VISIBLE)
                        return true;

                    // Posting defers setVisibility to the view's message queue instead of changing
                    // it inside the drag callback.
                    dragged.post(new SetVisibilityRunnable(dragged, View.VISIBLE));
                    return true;
                default:
                    return true;
            }

            // Reached only after ACTION_DROP, the one action for which the event carries clip
            // data; the first item's text is taken as the property name.
            ClipData clipData = event.getClipData();
            ClipData.Item itemAt = clipData.getItemAt(0);

            final CharSequence propName = itemAt.getText();
            // A null text or tag becomes an empty string, so executeDragNode always receives
            // non-null strings.
            CharSequence finalPropName = propName == null ? "" : propName;
            Object frameNumber = view.getTag();
            Object finalFrameNumber = frameNumber == null ? "" : frameNumber;
            editView.executeDragNode(finalPropName.toString(),finalFrameNumber.toString());
        } catch (Exception e) {
            // Without a live edit view there is no handler to report to, so the stack trace is
            // printed instead.
            if(editView == null || editView.isDestroyedCompat()) {
                e.printStackTrace();
            }
            else {
                editView.handleError(e);
            }
        }
        return true;
    }

    /**
     * Returns the view's params only when they carry margins; any other layout type, or a null
     * view, gives null, and the callers then skip the move.
     */
    private static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        if(view == null)
            return null;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if(layoutParams instanceof ViewGroup.MarginLayoutParams)
            return (ViewGroup.MarginLayoutParams) layoutParams;

        return null;
    }
}
