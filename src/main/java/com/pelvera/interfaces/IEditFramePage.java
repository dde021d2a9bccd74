/*
 * Edit frame page, set up by initEditFrame with its layout, parent, source data and sizes, and
 * built by createView.
 */
package com.pelvera.interfaces;

import com.pelvera.layout.XoneDataLayout;

public interface IEditFramePage {
    void initEditFrame
            (XoneDataLayout mRootView, IEditBaseContent parent,
             IXoneObject sourceData, boolean createOnlyPropsControl, int frameWidth, int frameHeight,
             int defFontSize, int frameIndex, int pagerId, int screenWidth, int screenHeight)throws Exception;

    void createView() throws Exception;
}
