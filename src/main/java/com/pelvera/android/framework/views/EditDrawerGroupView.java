/*
 * Adds to EditGroupView a drawer group id and the edge margin, in pixels, that CustomDrawerLayout
 * uses to capture touches.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

public class EditDrawerGroupView extends EditGroupView {

    private String sDrawerGroupId;
    private float nTouchScrollMargin;
    public static final float DEFAULT_TOUCH_SCROLL_MARGIN = 10F;

    public EditDrawerGroupView(Context context) {
        super(context);
    }

    public EditDrawerGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditDrawerGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawerGroupId(String sDrawerGroupId){
        this.sDrawerGroupId = sDrawerGroupId;
    }

    public String getDrawerGroupId(){
        return sDrawerGroupId;
    }

    public void setTouchScrollMargin(float nTouchScrollMargin){
        // The margin is given in dp and stored in pixels: 10dp at density 2.0 stores 20. Until
        // this is called, the margin is 0.
        this.nTouchScrollMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nTouchScrollMargin, getContext().getResources().getDisplayMetrics());
    }

    public float getTouchScrollMargin(){
        return nTouchScrollMargin;
    }
}
