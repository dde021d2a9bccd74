/*
 * Shows a fixed header row of seven day columns above a calendar grid. drawHeaderGrid paints the
 * grid black, sets seven columns and installs a HeaderGridAdapter for the given start date and
 * view mask. It also adds a 1 dp gap between columns, and the black background shows through that
 * gap as separator lines. Each header cell shows the day at the start date plus its position, with
 * a short weekday name and the day of the month, and the mask bits decide which of the two are
 * visible.
 */
package com.pelvera.android.calendarview;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;

import java.util.Calendar;

public class XoneCalendarGridFixHeader extends GridView
{
    /**
     * Fixes both the column count and the adapter's item count, so the header always has exactly
     * one row of seven days.
     */
    private final static int MAX_COLUMNS = 7;
    
    public XoneCalendarGridFixHeader(Context context)
    {
        super(context);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs)
    {
            super(context, attrs);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyle)
    {
            super(context, attrs, defStyle);
    }

    public XoneCalendarGridFixHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
            super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Must be called before the header shows anything, because it is what installs the adapter;
     * calling it again replaces the adapter with one built for the new date and mask.
     */
    void drawHeaderGrid(final Calendar _dateFrom, final int _nViewMask)
    {
        setBackgroundColor(android.graphics.Color.BLACK);
        setNumColumns(MAX_COLUMNS);
        setAdapter(new HeaderGridAdapter(_dateFrom, _nViewMask));
        
        // Esta linia separa las columasn
        setHorizontalSpacing(Utils.convertFromDIPtoPixel(getContext(), 1.0f));
    }

    /**
     * Keeps the start date and the mask passed in; every cell's date is derived from the start
     * date rather than stored.
     */
    public class HeaderGridAdapter extends BaseAdapter
    {
        private final Calendar dateFrom;
        private final int nViewMask;

        public HeaderGridAdapter(final Calendar _dateFrom, final int _nViewMask)
        {
                dateFrom = _dateFrom;
                nViewMask = _nViewMask;
        }

        @Override
        public int getCount() 
        {
            return MAX_COLUMNS;
        }

        @Override
        public Object getItem(int position) 
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                LinearLayout vi = null;

                // Adding DATE rolls over month ends: a start on the 30th of a 31-day month gives
                // the 1st of the next month at position 2.
                Calendar date = (Calendar)dateFrom.clone();
                date.add(Calendar.DATE, position);

                // The DAY_OF_WEEK value from Calendar runs from 1 to 7, which is the range
                // DateUtils.getDayOfWeekString expects.
                String formatted_day_letter = DateUtils.getDayOfWeekString(date.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_SHORT);

                String formatted_day_number = String.valueOf(date.get(Calendar.DAY_OF_MONTH));

                if (convertView == null)
                {
                    // Only new cells are inflated and painted black; recycled ones keep that
                    // background and only have their text and visibility reset below.
                    vi = (LinearLayout)ViewGroup.inflate(getContext(), R.layout.calendarfixheader, null);
                    vi.setBackgroundColor(android.graphics.Color.BLACK);
                }
                else
                {
                    vi = (LinearLayout) convertView;
                }

                TextView dayNameTextView = (TextView) vi.findViewById(R.id.calendarfixheaderdayname);
                // Each text view is null-checked, so a layout without one of the two ids still
                // renders the other.
                if (dayNameTextView!=null)
                {
                    dayNameTextView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    dayNameTextView.setText(formatted_day_letter);
                    // Bit 1 of the mask shows the day name
                    if ((nViewMask & 1)>0)
                        dayNameTextView.setVisibility(View.VISIBLE);
                    else
                        dayNameTextView.setVisibility(View.GONE);
                }

                TextView dayNumberTextView = (TextView) vi.findViewById(R.id.calendarfixheaderdaynumber);
                if (dayNumberTextView!=null)
                {
                    dayNumberTextView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                    // Devolvemos el numero del dia en función del entero del día
                    dayNumberTextView.setText(formatted_day_number);
                    // Bit 2 of the mask shows the day number
                    if ((nViewMask & 2)>0)
                        dayNumberTextView.setVisibility(View.VISIBLE);
                    else
                        dayNumberTextView.setVisibility(View.GONE);
                }                
                return vi;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // Reached only when building the cell threw, so the grid gets an empty view instead of
            // a crash.
            return new LinearLayout(getContext());
        }
    }
}
