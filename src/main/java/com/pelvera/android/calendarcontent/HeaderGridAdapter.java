/*
 * Supplies one header cell per column of a calendar grid, where column N stands for the start date
 * plus N days. getView copies the start date, offsets it by the position, and fills a new or
 * reused header layout with two text views: the weekday name and the day of the month. Both views
 * are styled from the CSS calendar item, and the view mask decides which of them is visible. If
 * building a cell fails for any reason, the grid gets an empty LinearLayout instead.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvera.android.utils.UtilsColors;

import java.util.Calendar;

public class HeaderGridAdapter extends BaseAdapter {

	/**
	 * Bit flags tested against nViewMask: a mask of 1 shows only names, 2 only numbers, 3 both.
	 */
	private static final int MASK_SHOW_DAY_NAME = 1;
	private static final int MASK_SHOW_DAY_NUMBER = 2;

	private final Context context;
	private final Calendar dateFrom;
	private final XoneCSSCalendar cssItem;
	private final int nViewMask;
	private final int nMaxColumns;

	public HeaderGridAdapter(Context context, Calendar dateFrom, XoneCSSCalendar cssItem, int nMaxColumns, int nViewMask) {
		this.context = context;
		this.dateFrom = dateFrom;
		this.nViewMask = nViewMask;
		this.cssItem = cssItem;
		this.nMaxColumns = nMaxColumns;
	}

	@Override
	public int getCount() {
		// The count is the fixed column count, so a 7-column header always shows 7 consecutive
		// days starting at dateFrom.
		return nMaxColumns;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View result = null;
		try {
			// The clone keeps the shared dateFrom unchanged; for example, a Monday start at
			// position 2 yields Wednesday.
			Calendar currentDate = (Calendar) dateFrom.clone();
			currentDate.add(Calendar.DATE, position);

			final int nDayOfWeek = currentDate.get(Calendar.DAY_OF_WEEK);
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, which is the range getDayOfWeekString
			// expects.
			String sText = DateUtils.getDayOfWeekString(nDayOfWeek, cssItem.bWeekDaysLongname ? DateUtils.LENGTH_LONG : DateUtils.LENGTH_SHORT);
			String sTextDayNumber = String.valueOf(currentDate.get(Calendar.DAY_OF_MONTH));

			LinearLayout ll = null;
			// Only a freshly inflated layout gets a transparent background; a recycled one keeps
			// the background from its first use.
			if (convertView == null) {
				ll = (LinearLayout) View.inflate(getContext(), R.layout.calendarfixheader, null);
				ll.setBackgroundColor(Color.TRANSPARENT);
			} else {
				ll = (LinearLayout) convertView;
			}

			ll.setGravity(Gravity.CENTER);
			TextView tv = (TextView) ll.findViewById(R.id.calendarfixheaderdayname);
			if (tv != null) {
				tv.setBackgroundColor(UtilsColors.getIntegerColor(cssItem.sWeekDaysBGcolor, "#00000000"));
				// The text is set even when the view is hidden, so a recycled cell never keeps a
				// stale weekday.
				tv.setText(sText);

				if ((nViewMask & MASK_SHOW_DAY_NAME) > 0) {
					tv.setVisibility(View.VISIBLE);
					if ("center".equals(cssItem.sWeekDaysAlign)) {
						tv.setGravity(Gravity.CENTER);
					} else if ("right".equals(cssItem.sWeekDaysAlign)) {
						tv.setGravity(Gravity.RIGHT);
					} else {
						tv.setGravity(Gravity.LEFT);
					}

					// The per-weekday colour array is indexed by nDayOfWeek - 1, so Sunday reads
					// index 0 and Saturday index 6. A one-entry array falls back to the single
					// colour, and an index outside the array lands in the catch below.
					if (cssItem.sMultipleWeekDaysForecolor != null && cssItem.sMultipleWeekDaysForecolor.length > 1) {
						tv.setTextColor(UtilsColors.getIntegerColor(cssItem.sMultipleWeekDaysForecolor[nDayOfWeek - 1], "#FFFFFFFF"));
					} else {
						tv.setTextColor(UtilsColors.getIntegerColor(cssItem.sWeekdaysForecolor, "#FFFFFFFF"));
					}
					// The size is the configured font size plus 8 dip; for example, 12 becomes 20
					// dip.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cssItem.nWeekDaysFontSize.intValue() - 8 + 16);
				} else {
					tv.setVisibility(View.GONE);
				}
			}

			tv = (TextView) ll.findViewById(R.id.calendarfixheaderdaynumber);
			if (tv != null) {
				tv.setBackgroundColor(UtilsColors.getIntegerColor(cssItem.sWeekDaysBGcolor, "#00000000"));
				tv.setText(sTextDayNumber);

				if ((nViewMask & MASK_SHOW_DAY_NUMBER) > 0) {
					tv.setVisibility(View.VISIBLE);
					if ("center".equals(cssItem.sWeekDaysAlign)) {
						tv.setGravity(Gravity.CENTER);
					} else if ("right".equals(cssItem.sWeekDaysAlign)) {
						tv.setGravity(Gravity.RIGHT);
					} else {
						tv.setGravity(Gravity.LEFT);
					}

					tv.setTextColor(UtilsColors.getIntegerColor(cssItem.sWeekdaysForecolor, "#FFFFFFFF"));
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cssItem.nWeekDaysFontSize.intValue() - 8 + 16);
				} else {
					tv.setVisibility(View.GONE);
				}

			}

			result = ll;
		} catch (Exception e) {
			e.printStackTrace();
			// Returning a blank layout still gives the grid a non-null view for this position.
			result = new LinearLayout(getContext());
		}

		return result;
	}

	private Context getContext() {
		return context;
	}

}
