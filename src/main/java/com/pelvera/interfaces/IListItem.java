/*
 * Cell in a list: exposes sizing, border and selection styling, colour, index, evaluated
 * attributes, the backing data object and style items looked up by id.
 */
package com.pelvera.interfaces;

import android.content.Context;

import java.util.Hashtable;

public interface IListItem {
    /**
     * Takes a context and width, height and auto-width inputs, while the no-argument getCellHeight
     * below takes none.
     */
    int getCellHeight(Context context, int xoneWidth, int xoneHeight, int autoWidth);
    String getCollName();
    int getBorderColor();
    int getBorderWidth();
    boolean getAutoRefreshFlag();
    void setAutoRefreshFlag(boolean aValue);
    int getSelectedBorderColor();
    int getSelectedBorderWidth();
    String getGroupHeight();
    String getGroupWidth();
    String getColorView();
    void setColorView(String colorView);
    int getIndex();
    Hashtable<String, Object> getEvaluatedAttrs();
    String getsID();
    IXoneObject getRealDataObject();
    IXoneCSSBaseObject getFrameItem(String sIDC);
    IXoneCSSBaseObject getItem(String sIDC);

    boolean isSelected();

    void setIsSelected(boolean value);

    boolean isHidden();

    int getCellHeight();

    Object getLayout();
}
