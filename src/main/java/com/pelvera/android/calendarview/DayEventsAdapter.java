/*
 * Supplies the rows of a DayEventsListView, reading all its state from that view: the row count
 * from getElements, and each row's item by walking getCalendars in order through the day map from
 * getMapItems. The view's fillDayEvents must run first, since it sets both the count and the
 * ordered day list. Each row shows the item's date, start and end times, subject, place or
 * tooltip, and a background built from its colour string. getItem and getItemId carry no data, so
 * the item ID travels on the row as its tag.
 */
package com.pelvera.android.calendarview;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

class DayEventsAdapter extends BaseAdapter {
    private final DayEventsListView vDayEventsListView;

    DayEventsAdapter(DayEventsListView oDayEventsListView) {
        super();

        this.vDayEventsListView = oDayEventsListView;
    }

    public int getCount() {
        return vDayEventsListView.getElements();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * A reused row whose position finds no item is returned with its previous contents unchanged.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vRow;

        if (convertView == null) {
            convertView = ViewGroup.inflate(vDayEventsListView.getContext(), R.layout.dayevent, null);
        }

        LinearLayout oLinearRow = (LinearLayout) convertView;

        ListCalendarItemsProperties oItem = getCalendarItem(vDayEventsListView.getMapItems(), position);

        if (oItem != null) {
            oLinearRow.setTag(oItem.getID());

            TextView oTextView;

            oTextView = (TextView) oLinearRow.findViewById(R.id.dayeventtitle);
            oTextView.setText(DateUtils.formatDateTime(vDayEventsListView.getContext(), oItem.getDateFrom().getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY));

            oTextView = (TextView) oLinearRow.findViewById(R.id.dayeventtimefrom);
            oTextView.setText(oItem.getTimeFrom());

            oTextView = (TextView) oLinearRow.findViewById(R.id.dayeventtimeto);
            oTextView.setText(oItem.getTimeTo());

            oTextView = (TextView) oLinearRow.findViewById(R.id.dayeventsubject);
            oTextView.setText(oItem.getSubject());

            oTextView = (TextView) oLinearRow.findViewById(R.id.dayeventplace);

            // Place takes priority; the tooltip shows only when place is empty, and when both are
            // empty the field is cleared.
            if( TextUtils.isEmpty(oItem.getPlace()) ) {
                if( TextUtils.isEmpty(oItem.getTooltip()) ) {
                    oTextView.setText("");
                } else {
                    oTextView.setText(oItem.getTooltip());
                }
            } else {
                oTextView.setText(oItem.getPlace());
            }

            GradientDrawable drawable;

            try {
                // One parsed colour paints a flat background, and two or more become a
                // top-to-bottom gradient. An empty colour string, or any failure while parsing or
                // applying, falls back to the default background.
                if (!TextUtils.isEmpty(oItem.getColorView())) {
                    int[] lstColors = UtilsColors.getIntegerColors(oItem.getColorView() );

                    if( lstColors.length == 1 ) {
                        oLinearRow.setBackgroundColor(lstColors[0]);
                    } else {

                        drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, lstColors);

                        float[] radius = new float[8];

                        radius[0] = 0;
                        radius[1] = 0;
                        radius[2] = 0;
                        radius[3] = 0;
                        radius[4] = 0;
                        radius[5] = 0;
                        radius[6] = 0;
                        radius[7] = 4;

                        drawable.setCornerRadii(radius);
                        drawable.setCornerRadius(0);

                        drawable.setShape(GradientDrawable.RECTANGLE);

                        drawable.setStroke(0, Color.WHITE);

                        oLinearRow.setBackgroundDrawable(drawable);
                    }
                } else {
                    oLinearRow.setBackgroundColor(Color.parseColor("#F2F5A9"));
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Default
                oLinearRow.setBackgroundColor(Color.parseColor("#F2F5A9"));
            }
        }

        vRow = convertView;

        return vRow;
    }

    /**
     * Maps a flat list position to an item by stacking each day's list in getCalendars order. With
     * day A holding 2 items and day B 3, position 3 fails A (3 < 2 is false, so the offset becomes
     * 2) and matches B at index 1. Returns null for an empty map, a position past the end, or any
     * exception.
     */
    private ListCalendarItemsProperties getCalendarItem(Map<Calendar, List<ListCalendarItemsProperties>> aMapItems, int position) {
        ListCalendarItemsProperties oItem = null;

        if( aMapItems == null || aMapItems.size() == 0 ) {
            return null;
        }

        try {
            List<Calendar> oList = vDayEventsListView.getCalendars();

            List<ListCalendarItemsProperties> oCellItems;

            int nOffset = 0;

            for( int x = 0; x < oList.size(); x++ ) {

                if( aMapItems.containsKey(oList.get(x)) ) {
                    oCellItems = aMapItems.get(oList.get(x));

                    if (oCellItems == null) {
                        throw new NullPointerException("Cannot obtain cell item list");
                    }

                    if( position < (oCellItems.size()+nOffset) ) {
                        return oCellItems.get((position-nOffset));
                    }

                    nOffset += oCellItems.size();
                }

            }

        } catch( Exception ex ) {
            ex.printStackTrace();
        }

        return oItem;
    }
}
