package com.pelvera.absclass;

import android.content.Context;
import android.view.View;

import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * One control waiting for the view dispatcher to build it later: the view and every argument its
 * createView call needs, plus the dispatcher's own progress flags.
 */
public class DispatcherStruc {
    public final View TargetView;
    public final Context context;
    public final IXoneAndroidApp app;
    public final String Group;
    public final IEditBaseContent parent;
    public final IXoneObject objItem;
    public final XoneDataLayout layout;
    public final boolean bStart;
    public final boolean bEnd;
    public final boolean bLast;
    public final boolean bDisableEdit;
    public final int parentWidth;
    public final int parentHeight;
    public final int screenWidth;
    public final int screenHeight;
    public final int ZoomX;
    public final int ZoomY;
    public final int factor;
    public final List<FrameBitmapData> bitmaps;
    public volatile boolean isProcessing;
    public volatile boolean finishWithError;

    public DispatcherStruc(View targetView, Context context, IXoneAndroidApp app, String sGroup,
                           IEditBaseContent parent, IXoneObject objItem, XoneDataLayout layout,
                           boolean bStart, boolean bEnd, boolean bLast, boolean bDisableEdit,
                           int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                           int nZoomX, int nZoomY, int nFactor, List<FrameBitmapData> bitmaps) {
        this.TargetView = targetView;
        this.context = context;
        this.app = app;
        // A control outside any group belongs to the group with the empty name.
        this.Group = sGroup == null ? "" : sGroup;
        this.parent = parent;
        this.objItem = objItem;
        this.layout = layout;
        this.bStart = bStart;
        this.bEnd = bEnd;
        this.bLast = bLast;
        this.bDisableEdit = bDisableEdit;
        this.parentWidth = nParentWidth;
        this.parentHeight = nParentHeight;
        this.screenWidth = nScreenWidth;
        this.screenHeight = nScreenHeight;
        this.ZoomX = nZoomX;
        this.ZoomY = nZoomY;
        this.factor = nFactor;
        this.bitmaps = bitmaps;
    }
}
