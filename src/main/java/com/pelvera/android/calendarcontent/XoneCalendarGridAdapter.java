/*
 * Supplies one XoneCalendarCellView per day for a calendar grid, from calendarFrom for nTotalDays
 * positions. For each position it works out the date and whether it equals calendarSelected, and
 * takes colours and border width from the style. When an on-cell-draw node is set, the
 * collection's "oncelldraw" action runs first and its variables can override those values. It then
 * hands them to the cell together with that date's items from lstItems. setData replaces the
 * configuration but keeps the selection, which only the constructor and setSelectedItem change.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarGridAdapter extends BaseAdapter {

    private final Context context;
    private int nMonth;
    private IXoneCollection dataCollection;
    /**
     * Items per day. The lookup in getView uses a cloned Calendar with zeroed time, so a key only
     * matches when Calendar.equals holds: same instant and same calendar settings.
     */
    private HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems;
    private Calendar calendarFrom;
    private Calendar calendarSelected;
    private int nTotalDays;
    private int nMaxHeight;
    private HashMap<String, String> mapProperties;
    private int nViewMode;
    private XoneCSSCalendar cssItem;
    private IXmlNode xmlNodeOnCellDraw;

    public XoneCalendarGridAdapter(final Context context, final XoneCSSCalendar cssItem,
                                   final IXoneCollection dataCollection,
                                   final HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems,
                                   final int nCurrentView, final int nMonth, final Calendar calendarFrom,
                                   final Calendar calendarSelected,
                                   final int nTotalDays, final int nMaxHeight, final HashMap<String, String> mapProperties, final IXmlNode xmlNodeOnCellDraw) {

        this.context = context;
        this.cssItem = cssItem;
        this.dataCollection = dataCollection;
        this.lstItems = lstItems;
        this.nViewMode = nCurrentView;
        this.nMonth = nMonth;
        this.calendarFrom = calendarFrom;
        this.calendarSelected = calendarSelected;
        this.nTotalDays = nTotalDays;
        this.nMaxHeight = nMaxHeight;
        this.mapProperties = mapProperties;
        this.xmlNodeOnCellDraw = xmlNodeOnCellDraw;

        // Zeroes the selected date's time so the compareTo in getView matches the zeroed cell
        // dates; setSelectedItem does not do this, so its caller must pass a zeroed date for a
        // match.
        ObjUtils.ZeroCalendarTime(calendarSelected);
    }

    public void setData(final XoneCSSCalendar cssItem, final IXoneCollection dataCollection,
                        final HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems,
                        final int nCurrentView, final int nMonth, final Calendar calendarFrom,
                        final int nTotalDays, final int nMaxHeight, final HashMap<String, String> mapProperties, IXmlNode xmlNodeOnCellDraw) {

        this.cssItem = cssItem;
        this.dataCollection = dataCollection;
        this.lstItems = lstItems;
        this.nViewMode = nCurrentView;
        this.nMonth = nMonth;
        this.calendarFrom = calendarFrom;
        this.nTotalDays = nTotalDays;
        this.nMaxHeight = nMaxHeight;
        this.mapProperties = mapProperties;
        this.xmlNodeOnCellDraw = xmlNodeOnCellDraw;
    }

    @Override
    public int getCount() {
        return nTotalDays;
    }

    @Override
    public Object getItem(int position) {
        // There is no backing item object; the position stands for the day offset from
        // calendarFrom.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // Positions past the day count get an empty layout instead of a cell.
            if (position >= nTotalDays)
                return new LinearLayout(context);

            // Grid rows for the cell height split, e.g. 42 days give 6. A single-day view gives 0,
            // which is raised to 1 so the cell never divides by zero.
            int nCurrentRowsColumns = nTotalDays / 7;
            nCurrentRowsColumns = nCurrentRowsColumns <= 0 ? 1 : nCurrentRowsColumns;
            // Clones so that adding the offset leaves calendarFrom unchanged for the other
            // positions.
            final Calendar calendar = (Calendar) calendarFrom.clone();
            calendar.add(Calendar.DAY_OF_YEAR, position);
            ObjUtils.ZeroCalendarTime(calendar);
            boolean bSelectedItem = calendarSelected.compareTo(calendar) == 0;

            final int nDefaultBorderColor = UtilsColors.getIntegerColor(cssItem.sCellBorderColor, Color.BLACK);
            final int nTheOtherMonthsColor = (int) cssItem.nTheOtherMonthsColor;
            String sBGColor = bSelectedItem ? cssItem.sBGcolorSelected : cssItem.sCellBGcolor;
            String sForeColor = bSelectedItem ? cssItem.sForecolorSelected : cssItem.sCellForecolor;
            final int nDefaultBorderWidth = bSelectedItem ? cssItem.nBorderWidthSelected : cssItem.nBorderWidth;
            int nBorderWidth;

            // Runs the collection's "oncelldraw" action with this cell's date, then reads the
            // variables it can set to override the background, foreground and border width for
            // this cell.
            if (xmlNodeOnCellDraw != null) {
                dataCollection.ExecuteCollAction(
                        "oncelldraw",
                        "",
                        new Object[]{calendar});

                sBGColor =
                        XoneCSS.getStringValueFromMultiplesValues(
                                StringUtils.SafeToString(dataCollection.getVariables("cell-bgcolor")),
                                sBGColor);

                sForeColor =
                        XoneCSS.getStringValueFromMultiplesValues(
                                StringUtils.SafeToString(dataCollection.getVariables("cell-forecolor")),
                                sForeColor);

                // A missing or non-numeric value reads as -1; anything not positive keeps the
                // style's width.
                nBorderWidth = NumberUtils.SafeToInt(dataCollection.getVariables("cell-border-width"), -1);
                nBorderWidth = nBorderWidth > 0 ? nBorderWidth : nDefaultBorderWidth;
            } else
                nBorderWidth = nDefaultBorderWidth;

            // Null when the day has no items; the cell then draws no events.
            final ArrayList<ListCalendarItemsProperties> lstCellItems = lstItems.get(calendar);
            XoneCalendarCellView cell;
            // New and recycled cells both get a full setData, so a reused cell shows only this
            // day; layout params are set only on new cells. position == 0 turns on hour labels for
            // the first cell alone.
            if (convertView == null) {
                cell = new XoneCalendarCellView(context);
                cell.setData(cssItem,
                        lstCellItems,
                        calendar,
                        bSelectedItem,
                        nViewMode,
                        nMonth,
                        sForeColor,
                        sBGColor,
                        nDefaultBorderColor,
                        nBorderWidth,
                        nTheOtherMonthsColor,
                        nCurrentRowsColumns,
                        nMaxHeight,
                        position == 0,
                        mapProperties);

                cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

            } else {
                cell = (XoneCalendarCellView) convertView;
                cell.setData(cssItem,
                        lstCellItems,
                        calendar,
                        (calendarSelected.compareTo(calendar) == 0),
                        nViewMode,
                        nMonth,
                        sForeColor,
                        sBGColor,
                        nDefaultBorderColor,
                        nBorderWidth,
                        nTheOtherMonthsColor,
                        nCurrentRowsColumns,
                        nMaxHeight,
                        position == 0,
                        mapProperties);
            }

            return cell;
        } catch (Exception ex) {
            // Reports the error to the hosting activity when it can take it, and returns an empty
            // layout so the grid keeps working.
            if (context instanceof IXoneActivity)
                ((IXoneActivity) context).handleError(ex);
            else
                ex.printStackTrace();

            return new LinearLayout(context);
        }
    }

    public void setSelectedItem(final Calendar calendarSelected) {
        this.calendarSelected = calendarSelected;
    }

    public Calendar getSelectedItem() {
        return this.calendarSelected;
    }

    public HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> getListItems() {
        return lstItems;
    }

    public int getCurrentMonth() {
        return nMonth;
    }

    public int getTotalDays() {
        return nTotalDays;
    }

    public Calendar getDateFrom() {
        return this.calendarFrom;
    }

    public IXoneCollection getDataCollection() {
        return dataCollection;
    }
}
