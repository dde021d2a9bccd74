/*
 * A drawer layout that remembers EditDrawerGroupView children placed at the start or end. When a
 * touch goes down within that child's margin of the matching screen edge, it intercepts the touch
 * before the children see it. Children are tracked as they are added and forgotten as they are
 * removed.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

public class CustomDrawerLayout extends DrawerLayout {

    private EditDrawerGroupView vLeftDrawer;
    private EditDrawerGroupView vRightDrawer;

    public CustomDrawerLayout(Context context) {
        super(context);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);

        if(child instanceof EditDrawerGroupView) {

            ViewGroup.LayoutParams _lpParams = child.getLayoutParams();
            if (_lpParams instanceof DrawerLayout.LayoutParams) {
                DrawerLayout.LayoutParams dP = (DrawerLayout.LayoutParams) _lpParams;
                // Gravity must equal START or END exactly; a child with any other gravity value is
                // not tracked. A later child with the same gravity replaces the earlier one.
                if (dP.gravity == Gravity.START) {
                    vLeftDrawer = (EditDrawerGroupView) child;
                } else if (dP.gravity == Gravity.END) {
                    vRightDrawer = (EditDrawerGroupView) child;
                }
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();

        vLeftDrawer = null;
        vRightDrawer = null;
    }

    @Override
    public void removeView(View child) {
        super.removeView(child);

        // The slot is cleared by the removed child's gravity, without checking that the child is
        // the tracked view.
        if(child instanceof EditDrawerGroupView) {
            ViewGroup.LayoutParams _lpParams = child.getLayoutParams();
            if (_lpParams instanceof DrawerLayout.LayoutParams) {
                DrawerLayout.LayoutParams dP = (DrawerLayout.LayoutParams) _lpParams;
                if (dP.gravity == Gravity.START) {
                    vLeftDrawer = null;
                } else if (dP.gravity == Gravity.END) {
                    vRightDrawer = null;
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev == null) return false;

        // With no tracked drawer, behaviour is exactly that of DrawerLayout.
        if((vLeftDrawer == null) && (vRightDrawer == null))
            return super.onInterceptTouchEvent(ev);

        if(vLeftDrawer != null) {
            // The margin is in pixels. Touches starting this close to the left edge are taken from children
            // even while the drawer is closed.
            if(ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() <= vLeftDrawer.getTouchScrollMargin()) {
                return true;
            }
        }

        if(vRightDrawer != null) {
            // The right zone is measured back from the right edge: with width 1080 and a 30 px
            // margin, touches with x at 1050 or more are intercepted.
            if(ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getX() >= (getWidth() - vRightDrawer.getTouchScrollMargin())) {
                return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

}
