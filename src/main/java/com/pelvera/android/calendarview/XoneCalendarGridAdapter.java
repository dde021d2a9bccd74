/*
 * Builds the day cells of a calendar grid, one per day counted forward from a start date, for an
 * Android grid view. For each position, createView works out the cell's date and asks the data
 * collection's "oncelldraw" action for colours if a cell-draw node was given. It then fills a new
 * or recycled XoneCalendarCellView with the shared item map, the selection flag, the view mode,
 * the month and the maximum height. The selected date and maximum height can change after
 * construction, and later getView calls pick up the new values.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarGridAdapter extends BaseAdapter
{
    private final Context              context;
    private final HashMap<Calendar, List<ListCalendarItemsProperties>>      mapItems;
    private final int         nViewMode;
    private final int         nMonth;
    private final Calendar    dateFrom;
    private Calendar          selectedDate;
    private final int         nTotalDays;
    private final IXoneCollection dataCollection;
    private final IXmlNode    nodeOnCellDraw;
    private int               nMaxHeight;

    /**
     * Zeroes the time of the selected date so the equality test in createView matches cells, whose
     * times are also zeroed. It then starts the given data thread, so loading begins as soon as
     * the adapter exists.
     */
    public XoneCalendarGridAdapter(Context _context, XoneCalendarDataThread _calendarThread, IXoneCollection dataColl, HashMap<Calendar, List<ListCalendarItemsProperties>> _mapItems, int _nViewMode, int _nMonth, Calendar _dateFrom, Calendar _selectedDate, int _nTotalDays, int _nMaxHeight, final IXmlNode _nodeOnCellDraw)
    {
            context=_context;
            dataCollection = dataColl;
            mapItems = _mapItems;
            nViewMode = _nViewMode;
            nMonth = _nMonth;
            dateFrom = _dateFrom;
            selectedDate = _selectedDate;
            nodeOnCellDraw = _nodeOnCellDraw;
            nTotalDays = _nTotalDays;
            nMaxHeight = _nMaxHeight;
            ObjUtils.ZeroCalendarTime(_selectedDate);
            _calendarThread.start();
    }

    @Override
    public int getCount()
    {
            return nTotalDays;
    }

    @Override
    public Object getItem(int position)
    {
            return position;
    }

    @Override
    public long getItemId(int position)
    {
            return position;
    }

    /**
     * Any failure while building a cell is printed and replaced by an empty LinearLayout, so one
     * bad cell does not break the whole grid.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
            try {
                return createView(position, convertView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new LinearLayout(context);
    }

    private View createView(int position, View convertView) throws Exception
    {
            Utils.DebugLog("XOneAndroidFramework", "position: " + position);

            // Positions past the day count get an empty layout instead of a dated cell.
            if (position >= nTotalDays) {
                return new LinearLayout(context);
            }

            String colorForeCell = "#FFFFFF";
            String colorBgCell = "#483D8B,#6A5ACD";
            // Integer division gives whole weeks, for example 35 days gives 5 and 42 gives 6;
            // fewer than 7 days would give 0, which is raised to 1.
            int nWeeks = nTotalDays / 7;
            if (nWeeks <= 0) nWeeks = 1;

            // Cloning keeps dateFrom unchanged, because every cell adds its own offset; position 3
            // from a Monday start gives Thursday.
            Calendar dateCellView = ((Calendar)dateFrom.clone());
            dateCellView.add(Calendar.DAY_OF_YEAR, position);
            ObjUtils.ZeroCalendarTime(dateCellView);

            // OnCellDraw
            if (nodeOnCellDraw!=null) {
                // The action receives the cell date and is expected to leave cell-bgcolor and
                // cell-forecolor in the collection's variables, which are read straight after; the
                // hard-coded colours are passed along as defaults.
                dataCollection.ExecuteCollAction("oncelldraw", "", new Object[]{dateCellView});
                colorBgCell = XoneCSS.getStringValueFromMultiplesValues(
                        StringUtils.SafeToString(dataCollection.getVariables("cell-bgcolor"))
                        , "#483D8B,#6A5ACD");
                colorForeCell = XoneCSS.getStringValueFromMultiplesValues(
                        StringUtils.SafeToString(dataCollection.getVariables("cell-forecolor"))
                        , "#FFFFFF");
            }

            // A recycled view is assumed to be a XoneCalendarCellView, since this adapter creates
            // no other kind of cell.
            if (convertView==null) {
                XoneCalendarCellView cellView = new XoneCalendarCellView(context);
                convertView = cellView;
                // The cell counts as selected only when compareTo returns 0, which needs both
                // dates to match down to the millisecond.
                cellView.setData(mapItems, dateCellView, (selectedDate.compareTo(dateCellView) ==0),
                    nViewMode, nMonth, colorForeCell, colorBgCell, nWeeks, nMaxHeight);
                cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }
            else
            {
                ((XoneCalendarCellView)convertView).setData(mapItems, dateCellView, (selectedDate.compareTo(dateCellView) ==0),
                    nViewMode, nMonth, colorForeCell, colorBgCell, nWeeks, nMaxHeight);
            }
            return convertView;
    }
    
    public void setSelectedItem(Calendar _selectedDate)
    {
        selectedDate = _selectedDate;
    }

    public Calendar getSelectedItem()
    {
        return selectedDate;
    }
    
    /**
     * Called by XoneCalendarGridView on every measure; the new height reaches cells only when
     * getView next runs.
     */
    public void setMaxHeight(int _nMaxHeight)
    {
        nMaxHeight = _nMaxHeight;
    }
    
    public HashMap<Calendar, List<ListCalendarItemsProperties>> getListItems()
    {
        return mapItems;
    }
}
