/*
 * Supplies a ViewPager with calendar pages, each showing the period a given number of steps before
 * or after a start date. The page count is fixed, and the middle position maps to calendarFrom
 * itself, so the user can page in both directions. The view mode picks both the unit of each step
 * and whether XoneCalendarViewFactory's week or month builders make the page. instantiateItem
 * refreshes a page that is already in the container under its position tag, and otherwise builds
 * and adds a new one.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class XoneCalendarAdapter extends PagerAdapter {
	/**
	 * Position MAX_MONTH_VIEW / 2 (1200) is the start date, which leaves 1200 steps back and 1199
	 * steps forward.
	 */
	public static final int MAX_MONTH_VIEW = 2400;
	private final Context context;
	private final Handler handler;
	private final XoneCSSCalendar cssItem;
	private final String sParentPropName;
	private final IXoneObject dataObjectParent;
	private final IXoneCollection dataCollection;
	private final ArrayList<PropData> lstPropData;
	private final int nViewMode;
	/**
	 * This calendar is never moved, because each page works on its own clone.
	 */
	private final Calendar calendarFrom;
	private final boolean bIsDayEvents;
	private final int nOrientation;
	private final int nParentWidth;
	private final int nParentHeight;
	private final AdapterView.OnItemClickListener onItemClickListener;
	private final HashMap<String, String> mapProperties;
	private final IXmlNode xmlOnCellDraw;
	private final String [] sMacros;
	
	
	public XoneCalendarAdapter (Context context, Handler handler, XoneCSSCalendar cssItem, String sParentPropName, 
			IXoneObject dataObjectParent, IXoneCollection dataCollection, ArrayList<PropData> lstPropData,
			int nViewMode, Calendar calendarFrom, boolean bIsDayEvents, int nOrientation, 
			int nViewWidth, int nViewHeight, int nParentWidth, int nParentHeight,
			AdapterView.OnItemClickListener onItemClickListener, HashMap<String, String> mapProperties, IXmlNode xmlOnCellDraw, String [] sMacros) {
		this.context = context;
		this.handler = handler;
        this.cssItem = cssItem;
        this.sParentPropName = sParentPropName;
        this.dataObjectParent = dataObjectParent;
        this.dataCollection = dataCollection;
        this.lstPropData = lstPropData;
        this.nViewMode = nViewMode;
        this.calendarFrom = calendarFrom;
        this.bIsDayEvents = bIsDayEvents;
        this.nOrientation = nOrientation;
        // A positive explicit view size takes priority over the parent's size when the pages are
        // laid out.
        this.nParentWidth = nViewWidth > 0 ? nViewWidth : nParentWidth;
        this.nParentHeight = nViewHeight > 0 ? nViewHeight : nParentHeight;
        this.onItemClickListener = onItemClickListener;
        this.mapProperties = mapProperties;
        this.xmlOnCellDraw = xmlOnCellDraw;
        this.sMacros = sMacros;
		
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page is its own key, because instantiateItem returns the view itself.
		return view.equals(object);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position) {
		try {
            // The tag ties a view to its position, so a view still in the container for that
            // position is refreshed instead of being added twice.
            final String sTag = "##PAGE##" + position;
            LinearLayout objView = (LinearLayout)parent.findViewWithTag(sTag);
            Calendar calendar = (Calendar)calendarFrom.clone();
            // The offset is the position minus 1200, in the mode's unit: in month mode, position
            // 1203 is calendarFrom plus three months, and position 0 is 1200 months back.
            calendar.add(getIntervalType(nViewMode), position - (MAX_MONTH_VIEW / 2));

            if (objView == null) {
                objView = getCalendarViewFromDate(nViewMode, calendar);
                parent.addView(objView);
            }
            else
                objView = refreshCalendarViewFromDate(objView, nViewMode, calendar);

            objView.setTag(sTag);

            return objView;
		}
		catch(Exception ex){
			// instantiateItem cannot declare checked exceptions, so failures from the factory are
			// rethrown through ExceptionUtils.throwUnchecked.
			throw ExceptionUtils.throwUnchecked(ex);
		}
	}
	
	
	private LinearLayout getCalendarViewFromDate(int nViewMode, Calendar cal) throws Exception {
		// Mode 2 builds a week grid; every other mode, day mode 1 included, builds a month grid.
		if (nViewMode == 2) {
			return XoneCalendarViewFactory.createCalendarGridWeekView(context, handler, cssItem,
					dataObjectParent, sParentPropName, dataCollection, lstPropData,
					cal, bIsDayEvents, nOrientation, 
					nParentWidth, nParentHeight,
					onItemClickListener, mapProperties, xmlOnCellDraw, sMacros);
		}			
		else {
			return XoneCalendarViewFactory.createCalendarGridMonthView(context, handler, cssItem,
					dataObjectParent, sParentPropName, dataCollection, lstPropData,
					cal, bIsDayEvents, nOrientation, 
					nParentWidth, nParentHeight,
					onItemClickListener, mapProperties, xmlOnCellDraw, sMacros);			
		}			
	}
	
	
	/**
	 * Takes the same mode branches as getCalendarViewFromDate, but hands the existing layout to
	 * the factory to update for the new date.
	 */
	private LinearLayout refreshCalendarViewFromDate(LinearLayout objView, int nViewMode, Calendar cal) throws Exception {
		if (nViewMode == 2) {
			return XoneCalendarViewFactory.refreshCalendarGridWeekView(context, objView, handler, cssItem,
					dataObjectParent, sParentPropName, dataCollection, lstPropData,
					cal, bIsDayEvents, nOrientation, 
					nParentWidth, nParentHeight,
					onItemClickListener, mapProperties, xmlOnCellDraw, sMacros);
		}			
		else {
			return XoneCalendarViewFactory.refreshCalendarGridMonthView(context, objView, handler, cssItem,
					dataObjectParent, sParentPropName, dataCollection, lstPropData,
					cal, bIsDayEvents, nOrientation, 
					nParentWidth, nParentHeight,
					onItemClickListener, mapProperties, xmlOnCellDraw, sMacros);
		}			
	}

	
	/**
	 * Returns the same Calendar field that instantiateItem uses to step between pages.
	 */
	public int getCalendarType() {
		return getIntervalType(this.nViewMode);
	}
	
	/**
	 * Maps mode 0 to months and mode 2 to weeks; mode 1 and any other value map to days.
	 */
	private int getIntervalType(int nViewMode) {
		if (nViewMode == 0)
			return Calendar.MONTH;
		else if (nViewMode == 1)
			return Calendar.DAY_OF_YEAR;
		else if (nViewMode == 2)
			return Calendar.WEEK_OF_YEAR;
		else
			return Calendar.DAY_OF_YEAR;			
	}
			
	@Override
	public int getCount() {
		// The count is constant, so the middle position and each position's date offset stay the
		// same for the adapter's lifetime.
		return MAX_MONTH_VIEW;
	}
}
