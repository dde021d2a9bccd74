package com.pelvera.interfaces;

import android.content.Context;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.layout.XoneDataLayout;

import java.util.List;

/**
 * A control built from a layout entry and bound to a data object.
 */
public interface IXoneView {
    void createView(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
                    XoneDataLayout dataLayout, Boolean bForceCreate, Boolean bForceJustify, Boolean bForceFormat,
                    Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight,
                    int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
                    int nZoomX, int nZoomY) throws Exception;

    void Refresh(Context context, IXoneAndroidApp appData, IEditBaseContent parent, IXoneObject dataObject,
                 XoneDataLayout dataLayout, Boolean bIgnoresVisibility, IXoneCSSBaseObject cssItem, int nParentWidth,
                 int nParentHeight, int nScreenWidth, int nScreenHeight, int nFactor, List<FrameBitmapData> lstBitmaps,
                 int nZoomX, int nZoomY) throws Exception;

    boolean isCreated();

    IXoneCSSBaseObject getCSSItem();

    void setExternalEnabled(boolean bEnabled);
}
