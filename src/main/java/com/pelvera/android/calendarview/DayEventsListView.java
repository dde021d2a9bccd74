/*
 * Lists upcoming events grouped by day. setData stores the day map, start date and limits,
 * attaches a DayEventsAdapter and then starts the given loader thread. fillDayEvents decides which
 * days appear and how many rows exist, and the adapter reads those results back through
 * getElements, getCalendars and getMapItems.
 */
package com.pelvera.android.calendarview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;

class DayEventsListView extends ListView {
    private Map<Calendar, List<ListCalendarItemsProperties>> mapItems;
    private int nMaxDays;
    private int nMaxEvents;

    private Calendar dateFrom;

    private int nElements;

    private DayEventsAdapter adapter;

    private List<Calendar> lstCalendars;

    public DayEventsListView(Context context) {
        super(context);
    }

    public DayEventsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayEventsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public DayEventsListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The adapter and the empty day list are created and attached before the thread is started, so
     * both are in place when it runs.
     */
    void setData(XoneCalendarDataThread thread, Map<Calendar, List<ListCalendarItemsProperties>> aMapItems, java.util.Calendar aDateFrom, int aMaxDays, int aMaxEvents) {
        this.mapItems = aMapItems;

        this.dateFrom = aDateFrom;

        this.nMaxDays = aMaxDays;
        this.nMaxEvents = aMaxEvents;

        adapter = new DayEventsAdapter(this);
        lstCalendars = new ArrayList<>();

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
            setOverscrollFooter(null);
        }

        /* Populate ListView */
        setAdapter(adapter);

        if( thread != null ) {
            thread.start();
        }
    }

    DayEventsAdapter getListAdapter() {
        return adapter;
    }

    void fillDayEvents() {
        fillDayEvents(mapItems, dateFrom, nMaxDays);
    }

    /**
     * Walks day by day from aStart for at most aMaxDays days, stopping once the running item count
     * reaches nMaxEvents, then caps the count. With nMaxEvents 5 and days holding 3, none and 4
     * items, the walk stops after the third day at 7 and the count becomes 5. An empty map returns
     * early, keeping the count and days from the last fill.
     */
    void fillDayEvents(Map<Calendar, List<ListCalendarItemsProperties>> aMapItems, java.util.Calendar aStart, int aMaxDays) {
        if( aMapItems == null || aMapItems.size() == 0 ) {
            return;
        }

        try {

            lstCalendars.clear();

            List<ListCalendarItemsProperties> oCellItems;

            // Cloned so the caller's date is untouched; its time is zeroed so it can equal the
            // midnight keys in the map.
            java.util.Calendar dtStart = (java.util.Calendar)aStart.clone();

            ObjUtils.ZeroCalendarTime(dtStart);

            nElements = 0;
            int nDays = 0;

            while( nElements < nMaxEvents && nDays < aMaxDays ) {
                if( aMapItems.containsKey(dtStart) ) {
                    lstCalendars.add((java.util.Calendar)dtStart.clone());

                    oCellItems = aMapItems.get(dtStart);

                    if (oCellItems == null) {
                        throw new NullPointerException("Cannot obtain cell item list");
                    }
                    nElements += oCellItems.size();
                }

                dtStart.add(java.util.Calendar.DAY_OF_YEAR, 1);
                dtStart.getTime();

                nDays++;
            }

            nElements = Math.min(nElements,nMaxEvents);
        } catch (Exception ex ) {
            ex.printStackTrace();
        }
    }

    int getElements() {
        return nElements;
    }

    List<Calendar> getCalendars() {
        return lstCalendars;
    }

    Map<Calendar, List<ListCalendarItemsProperties>> getMapItems() {
        return mapItems;
    }
}
