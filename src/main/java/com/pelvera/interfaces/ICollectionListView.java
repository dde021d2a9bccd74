/*
 * Contract for a list view over a data collection. It exposes the selected object, property and
 * view, the filter, sizes and footer, and lets callers write date-time or view-data values into
 * the current item. Paging state is kept as separate get/set pairs (records eof, refreshing flag,
 * last shown object index) beside getMoreRecords and the footer methods.
 */
package com.pelvera.interfaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelvera.properties.PropData;

import java.util.List;

public interface ICollectionListView{
    void refreshItem(int position) throws Exception;
    void refreshCurrentItem() throws Exception;
    IXoneObject getSelectedObject() throws Exception;
    Context getContext();
    String getFilter();
    void setCurrentDateTimeValue(String name, String value, boolean execAction);
    void setCurrentViewDataValue(String name, Object[] values, boolean execAction);
    void setCurrentViewDataValue(Object[] values, boolean execAction);

    <T extends Activity> T getParentActivity();

    boolean isAutoSave();


    void refreshListAdapter();

    int getXOneWidth();

    int getXOneHeight();

    void handleError(Throwable throwable);

    void setRecordsEof(boolean value);

    boolean getRecordsEof();

    void setLastIndexObjectView(int index);

    int getLastIndexObjectView();

    boolean getIsListViewRefreshing();

    void setIsListViewRefreshing(boolean value);

    String getCellImgBK();

    <T extends View> T getFooterView();

    List<PropData> getListPropData();

    void getMoreRecords() throws Exception;

    void refreshFooter(int amount);

    void doResultMapColl(Intent data);

    String getSelectedProperty();

    View getSelectedView();
    
    void setSelectedView(View aView);

    void setSelectedView(View aView, boolean updateValue);

    void updateFooterState(int amount) throws Exception;
}
