/*
 * Builds and refreshes month and week calendar grids. Each method widens the requested date to
 * whole weeks and filters a collection, or a clone of it, to that date range. It then attaches a
 * XoneCalendarGridAdapter to a GridView placed under a XoneCalendarGridFixHeader, and starts an
 * XOneCalendarDataAsyncTask that loads the records. One new lastDaysInfo map per build is handed
 * to both the adapter and the task. Every load goes through runDataLoadTask, whose static registry
 * cancels a still-running load for the same collection name and index. The month refresh reuses
 * the tree built by createCalendarGridMonthView, while the week refresh clears poRoot and rebuilds
 * it.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utilsv2.MacroUtils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Has only static members, so the registry below is the only state shared between calls.
 */
public class XoneCalendarViewFactory
{
	/**
	 * Placeholder macro names. The month views fill them with the formatted first visible day and
	 * the day after the last visible cell, in the collection macros and inside the link filter.
	 */
	private static final String SYS_DATE_FROM = "##SYS_DATEFROM##";
	private static final String SYS_DATE_TO = "##SYS_DATETO##";
	
	/**
	 * Load tasks keyed by collection name plus calendar index, e.g. "Tasks##3##" for month index
	 * 3. Weak references keep the map from holding a task alive; an entry whose task was collected
	 * gives null from get() and is simply replaced.
	 */
	public static final HashMap< String , WeakReference< XOneCalendarDataAsyncTask > > lstDataLoadTasks = 
						new HashMap< String , WeakReference< XOneCalendarDataAsyncTask > >();
	
	/**
	 * Registers and starts a load task. Before that it cancels, with interruption, a previous task
	 * under the same key if that task is still RUNNING; a PENDING or FINISHED one is only dropped
	 * from the map. Every call in this class passes false for pbExecuteOnParallel, so loads go to
	 * the serial executor.
	 */
	public static void runDataLoadTask(   IXoneCollection poColl , 
			                              int pnCalendarIndex ,
										  XOneCalendarDataAsyncTask poDataLoadTask , 
										  boolean pbExecuteOnParallel )
	{
		// The index is the month (0 to 11) for month views and the week of the year for week
		// views.
		String lsTemp = poColl.getName() + "##" + pnCalendarIndex + "##";
		// Removing rather than reading the entry clears the key even when its task has already
		// been collected.
		WeakReference< XOneCalendarDataAsyncTask > loPrevTaskRef = lstDataLoadTasks.remove(lsTemp);
		if (loPrevTaskRef != null)
		{
			XOneCalendarDataAsyncTask loPrevTask = loPrevTaskRef.get();
			if (loPrevTask != null && loPrevTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				loPrevTask.cancel(true); //Ya hay una tarea en curso, la cancelamos
			}
		}
		
		// The new task is registered before it starts, so the next call for the same key can find
		// it and cancel it while it runs.
		lstDataLoadTasks.put(lsTemp, new WeakReference< XOneCalendarDataAsyncTask >(poDataLoadTask));
		
		// executeOnExecutor exists from Honeycomb on; older releases only offer execute(), whose
		// executor the platform chooses.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (pbExecuteOnParallel)
				poDataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				poDataLoadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
		else
			poDataLoadTask.execute();
	}
	
	/**
	 * Returns a LinearLayout holding one container, with the header at child 0 and the grid at
	 * child 1; refreshCalendarGridMonthView depends on that order. When no property maps to
	 * "datefrom", the returned layout has no children. The visible range starts on the first day
	 * of the week on or before the 1st and ends on the last day of the week holding the month's
	 * last day.
	 */
	public static LinearLayout createCalendarGridMonthView(  
														     Context poContext , 
														     Handler poHandler ,
														     XoneCSSCalendar poCal , 
														     IXoneObject poObject ,
														     String psField , 
														     IXoneCollection poColl, 
														     ArrayList<PropData> paoListFields, 
														     Calendar pdInitialDate , 
														     boolean pbSplitByHalf, 
														     int pnOrientation, 
														     int pnCellWidth , 
														     int pnCellHeight , 
														     AdapterView.OnItemClickListener poItemClick, 
														     HashMap<String, String> phmParams,
														     IXmlNode poXmlCell,
														     String[] paoTargetViews ) throws Exception
	{
		//Posicionamos dia inicial al primero del mes
		Calendar loDateCal = (Calendar)pdInitialDate.clone();
		// Milliseconds are not cleared, but loComponentCal copies the same instant, so they cancel
		// out in the day difference below.
		loDateCal.set(Calendar.DAY_OF_MONTH, 1);
		loDateCal.set(Calendar.HOUR_OF_DAY, 0);
		loDateCal.set(Calendar.MINUTE, 0);
		loDateCal.set(Calendar.SECOND, 0);
		
		//Calculamos el ultimo dia del mes
		GregorianCalendar loComponentCal = (GregorianCalendar)GregorianCalendar.getInstance();
		// loComponentCal starts at the 1st and becomes the last visible day. It takes the default
		// locale's week settings, while loDateCal keeps those of pdInitialDate.
		loComponentCal.setTime( loDateCal.getTime() );
		// getActualMaximum gives the month's length, e.g. 28 or 29 for February, so this lands on
		// the month's last day.
		loComponentCal.set(Calendar.DAY_OF_MONTH, loDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		//Avanzamos hasta el ultimo dia de la semana
		int lnFirstDay = loComponentCal.getActualMaximum(Calendar.DAY_OF_WEEK);
		// For GregorianCalendar the maximum DAY_OF_WEEK is 7 (SATURDAY), so this walks to the
		// Saturday on or after the month's last day. For example, Tuesday 31 March 2015 moves to
		// Saturday 4 April. The next step adds firstDayOfWeek minus 1: zero days for Sunday-first
		// weeks, one for Monday-first weeks.
		while( loComponentCal.get(Calendar.DAY_OF_WEEK) < lnFirstDay )
			loComponentCal.add(Calendar.DAY_OF_MONTH, 1);
		
		//Desplazamos segun el primer dia de la semana configurado
		loComponentCal.add(Calendar.DAY_OF_YEAR, loComponentCal.getFirstDayOfWeek() - 1 );
		
		//Buscamos primer dia de la semana en la fecha
		int lnLastDay = loDateCal.getFirstDayOfWeek();
		// This steps back from the 1st until the weekday is the first day of the week, so the
		// grid begins on a full week row.
		while( loDateCal.get(Calendar.DAY_OF_WEEK) != lnLastDay )
		{
			loDateCal.add(Calendar.DAY_OF_MONTH, -1);
		}
		
		// Portrait stacks children vertically; any other orientation value lays them out
		// horizontally.
		LinearLayout loRoot = new LinearLayout(poContext);
		loRoot.setBackgroundColor(Color.TRANSPARENT);
		if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			loRoot.setOrientation(LinearLayout.VERTICAL);
		}
		else
		{
			loRoot.setOrientation(LinearLayout.HORIZONTAL);
		}
		
		LinearLayout loContainer = new LinearLayout(poContext);
		loContainer.setBackgroundColor(Color.TRANSPARENT);
		loContainer.setOrientation(LinearLayout.VERTICAL);

		// month-days only sets the header's column count; the grid below always gets seven
		// columns.
		int lnNumColumns = NumberUtils.SafeToInt(getSafeListValue(phmParams , "month-days" , "7") );
		// The header mask defaults to 1 here and to 3 in week views, and is passed to the header
		// unchanged.
		int lnShowHeaderMask = NumberUtils.SafeToInt(getSafeListValue(phmParams , "month-show-header-mask" , "1") );
		
		XoneCalendarGridFixHeader loFixHeader = new XoneCalendarGridFixHeader(poContext);
		loFixHeader.setData( loDateCal, poCal, lnShowHeaderMask, lnNumColumns);
		
		loContainer.addView(loFixHeader);
		
		GridView loGridView = new GridView(poContext);
		loGridView.setBackgroundColor(Color.TRANSPARENT);
		loGridView.setOnItemClickListener(poItemClick);
		// Fixed at seven, so each grid row is one calendar week whatever month-days says.
		loGridView.setNumColumns(7);
		loGridView.setTag("##GRIDVIEW##");
		
		//Numero de dias visibles, redondeado a semanas completas
		int lnTotalRows = (int)( ( loComponentCal.getTimeInMillis() - loDateCal.getTimeInMillis() ) / 86400000L ) + 1;
		// Rounds the inclusive day count up to whole weeks. The count falls short of a multiple of
		// seven, for example, when the span crosses a daylight-saving change that shortens a day:
		// the millisecond difference is then truncated, and 34 becomes 35.
		if( (lnTotalRows / 7) * 7 < lnTotalRows )
		{
			lnTotalRows = (lnTotalRows / 7) * 7 + 7;
		}
		
		//EN vista Month por defecto en true
		boolean lbUseClone = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(phmParams , "use-clone" , "true")) , true);
		// Month view filters a clone by default, so poColl's filter, sort and macros stay as they
		// were; with use-clone false, the caller's collection itself is changed.
		IXoneCollection loClone = lbUseClone? poColl.CreateClone(): poColl;
		String lsPropDateFrom = XoneRuntimeUtils.getPropFromAttrValue(loClone, paoListFields, "datefrom" , true, false, true);
		
		// Without a property mapped to "datefrom", no range filter can be built. The root is
		// returned before the container is added, so it has no children.
		if (TextUtils.isEmpty(lsPropDateFrom))
			return loRoot;
		
		if (loClone == null)
			return loRoot;
		
		// ldatePlus is the day after the last visible cell. For example, Sunday 1 March 2015 plus
		// 35 days is Sunday 5 April, and the bounds below use an inclusive "<=".
		Calendar ldatePlus = (Calendar)loDateCal.clone();
		ldatePlus.add(Calendar.DAY_OF_YEAR, lnTotalRows);
		
		// The range macros are written only when the source collection already defines them, so
		// collections without the placeholders get no extra macros.
		if (poColl.getMacro(SYS_DATE_FROM) != null)
			loClone.setMacro(SYS_DATE_FROM, ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat));
		
		if (poColl.getMacro(SYS_DATE_TO) != null)
			loClone.setMacro(SYS_DATE_TO , ObjUtils.SafeDateToString( ldatePlus , poCal.sDateFormat));
		
		//Si hay definido un macro para dateTo, lo actualizamos
		if (!TextUtils.isEmpty(poCal.sDateToMacro))
			loClone.setMacro(poCal.sDateToMacro, ObjUtils.SafeDateToString(pdInitialDate , poCal.sDateFormat));
		
		// With bReplaceInLinkFilter, the range goes only into the link filter and no filter or
		// sort is set; otherwise the plain filter and sort are set and the link filter is left
		// alone.
		if (poCal.bReplaceInLinkFilter)
		{
			// The template is read from poColl, so each build substitutes into the source
			// collection's link filter text.
			String lsLinkFilter = poColl.getLinkFilter();
			if (!TextUtils.isEmpty(lsLinkFilter))
                loClone.setLinkFilter(lsLinkFilter.replace(SYS_DATE_FROM, ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat))
						.replace(SYS_DATE_TO, ObjUtils.SafeDateToString(ldatePlus, poCal.sDateFormat)));
		}
		else
		{
            // With a dd/MM/yyyy format this gives, for example, PROP>='01/03/2015' AND
            // PROP<='05/04/2015', where PROP is the property found for "datefrom".
            loClone.setFilter(lsPropDateFrom +  ">='" + ObjUtils.SafeDateToString( loDateCal , poCal.sDateFormat ) + "'" +
					" AND " + lsPropDateFrom + "<='" + ObjUtils.SafeDateToString( ldatePlus , poCal.sDateFormat ) + "'" );
            // Records are ordered by the same date property the filter bounds.
            loClone.setSort(lsPropDateFrom);
		}

		// A fresh map per build, passed to both the adapter and the load task so that both use the
		// same instance for this view.
		HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lastDaysInfo = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
		
		// Subtracts 18, converted by Utils.toPixels, from the cell height. The adapter's item
		// height subtracts the same amount again, unless portrait split mode halves the content
		// height instead.
		int lnContentHeight = (int)(pnCellHeight - Utils.toPixels(poContext, 18));
		// The mode argument is 0 here and 2 in the week views. The adapter gets lnTotalRows days
		// starting at loDateCal, plus the requested month.
		XoneCalendarGridAdapter loAdapter = new XoneCalendarGridAdapter( 
				poContext, poCal, loClone, lastDaysInfo, 0, pdInitialDate.get(Calendar.MONTH),
				loDateCal, pdInitialDate, lnTotalRows,
				pnOrientation == Configuration.ORIENTATION_PORTRAIT && pbSplitByHalf? lnContentHeight/2: lnContentHeight - (int)Utils.toPixels(poContext, 18),
				phmParams, poXmlCell);
		loGridView.setAdapter(loAdapter);

        // Macros are evaluated after the filter and range macros are set and before the load task
        // is built and started.
        MacroUtils.evaluateMacros(poObject, loClone, paoTargetViews);

		// The records-limit property is read from the collection, with 100 as the fallback here
		// and 50 in the week views.
		XOneCalendarDataAsyncTask loDataLoadTask = new XOneCalendarDataAsyncTask( 
				poContext, poHandler, 
				loAdapter, 
				loClone,
                lastDaysInfo,
				null,
				paoListFields,
				lsPropDateFrom,
				psField,
                pnCellHeight,
				NumberUtils.SafeToInt(loClone.CollPropertyValue("records-limit"), 100));
		// Keyed by the clone's name and the month, so rebuilding the same month of the same
		// collection cancels a load still running.
		runDataLoadTask(loClone, pdInitialDate.get(Calendar.MONTH), loDataLoadTask, false);
		
		// Portrait split keeps the full width and halves the height; landscape split halves the
		// width and keeps the content height.
		if (pbSplitByHalf)
		{
			if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
				loContainer.addView(loGridView, LinearLayout.LayoutParams.WRAP_CONTENT, lnContentHeight/2);
	        else
	        	loContainer.addView(loGridView, pnCellWidth/2, lnContentHeight);
		}
        else
        	loContainer.addView(loGridView, pnCellWidth, lnContentHeight);
        
		// The container is added last, which is why the early returns above leave loRoot empty.
		loRoot.addView(loContainer, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return loRoot;
	}
	
	/**
	 * Builds the same structure as the month view, with these differences. The range is week-days
	 * days from the first day of the week holding pdInitialDate. The grid has week-days columns.
	 * The collection itself is filtered unless use-clone is true. No range macros or link filter
	 * are touched.
	 */
	public static LinearLayout createCalendarGridWeekView( 
	                                                       Context poContext ,
	                                                       Handler poHandler ,
        												   XoneCSSCalendar poCal , 
        												   IXoneObject poObject ,
        												   String psField , 
        												   IXoneCollection poColl, 
        												   ArrayList<PropData> paoListFields, 
        												   Calendar pdInitialDate , 
        												   boolean pbSplitByHalf, 
        												   int pnOrientation, 
        												   int pnCellWidth , 
        												   int pnCellHeight , 
        												   AdapterView.OnItemClickListener poItemClick,
        												   HashMap<String, String> phmParams ,
        												   IXmlNode poXmlCell,
        												   String[] paoTargetViews ) throws Exception
	{
		
		Calendar loDateCal = (Calendar)pdInitialDate.clone();
		ObjUtils.ZeroCalendarTime(loDateCal);
		
		GregorianCalendar loComponentCal = (GregorianCalendar)GregorianCalendar.getInstance();
		loComponentCal.setTime( loDateCal.getTime() );
		
		//Avanzamos hasta el ultimo dia de la semana
		int lnFirstDay = loComponentCal.getActualMaximum(Calendar.DAY_OF_WEEK);
		while( loComponentCal.get(Calendar.DAY_OF_WEEK) < lnFirstDay )
			loComponentCal.add(Calendar.DAY_OF_MONTH, 1);
		
		//Desplazamos segun el primer dia de la semana configurado
		loComponentCal.add(Calendar.DAY_OF_YEAR, loComponentCal.getFirstDayOfWeek() - 1 );
		
		//Buscamos primer dia de la semana en la fecha
		int lnLastDay = loDateCal.getFirstDayOfWeek();
		// Steps back at most six days. For example, Wednesday 4 March 2015 with Sunday-first weeks
		// moves to Sunday 1 March.
		while( loDateCal.get(Calendar.DAY_OF_WEEK) != lnLastDay)
			loDateCal.add(Calendar.DAY_OF_MONTH, -1);
		
		LinearLayout loRoot = new LinearLayout(poContext);
		loRoot.setBackgroundColor(Color.TRANSPARENT);
		if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
			loRoot.setOrientation(LinearLayout.VERTICAL);
		else
			loRoot.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout loContainer = new LinearLayout(poContext);
		loContainer.setBackgroundColor(Color.TRANSPARENT);
		loContainer.setOrientation(LinearLayout.VERTICAL);

		int lnNumColumns = NumberUtils.SafeToInt(getSafeListValue(phmParams , "week-days" , "7") );
		int lnShowHeaderMask = NumberUtils.SafeToInt(getSafeListValue(phmParams , "week-show-header-mask" , "3") );
		
		XoneCalendarGridFixHeader loFixHeader = new XoneCalendarGridFixHeader(poContext);
		loFixHeader.setData(loDateCal, poCal, lnShowHeaderMask, lnNumColumns);
		
		loContainer.addView(loFixHeader);
		
		GridView loGridView = new GridView(poContext);
		loGridView.setBackgroundColor(Color.TRANSPARENT);
		loGridView.setOnItemClickListener(poItemClick);
		// Unlike the month grid, the column count follows week-days, matching the header.
		loGridView.setNumColumns( lnNumColumns);
		loGridView.setTag("##GRIDVIEW##");
		
		//EN vista Week por defecto en false
		boolean lbUseClone = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(phmParams , "use-clone" , "false")), false);
		// Defaults to false in week view, so unless use-clone is set, the caller's collection
		// receives the filter and sort.
		IXoneCollection loClone = (lbUseClone)? poColl.CreateClone(): poColl;
		String lsPropDateFrom = XoneRuntimeUtils.getPropFromAttrValue(loClone, paoListFields, "datefrom" , true, false, true);
		
		// Same early exit as the month view: the root is returned with no children.
		if (TextUtils.isEmpty(lsPropDateFrom))
			return loRoot;
		
		String lsDateFrom = ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat);
		StringBuilder lsBuilder = new StringBuilder(lsPropDateFrom)
									.append(">='").append(lsDateFrom).append("' AND ")
								    .append(lsPropDateFrom).append("<='");
		
		Calendar ldatePlus = (Calendar)loDateCal.clone();
		// The end bound is the start plus week-days days. For example, Sunday 1 March plus 7 is
		// Sunday 8 March, which the "<=" includes.
		ldatePlus.add(Calendar.DAY_OF_YEAR, lnNumColumns);
		String lsDateTo = ObjUtils.SafeDateToString( ldatePlus , poCal.sDateFormat );
		lsBuilder.append(lsDateTo).append("'");
		
		// Week view always uses the plain filter; bReplaceInLinkFilter and the range macros are
		// not consulted.
		loClone.setFilter(lsBuilder.toString());
        loClone.setSort(lsPropDateFrom);

		HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>lastDaysInfo = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
		
		// Here the 18 is converted with convertFromDIPtoPixel, while the second subtraction inside
		// the adapter argument uses toPixels.
		int lnContentHeight = pnCellHeight - Utils.convertFromDIPtoPixel(poContext, 18);
		// Mode 2, with one adapter item per visible day (week-days items).
		final XoneCalendarGridAdapter loAdapter = new XoneCalendarGridAdapter( 
				poContext, poCal, loClone, lastDaysInfo, 
				2, pdInitialDate.get(Calendar.MONTH),
				loDateCal, pdInitialDate, lnNumColumns ,
				pnOrientation == Configuration.ORIENTATION_PORTRAIT && pbSplitByHalf? lnContentHeight/2: lnContentHeight - (int)Utils.toPixels(poContext, 18),
				phmParams, poXmlCell);
		loGridView.setAdapter(loAdapter);
		
		MacroUtils.evaluateMacros(poObject, loClone, paoTargetViews);
		
		XOneCalendarDataAsyncTask loDataLoadTask =  new XOneCalendarDataAsyncTask( 
				poContext, poHandler,
				loAdapter, loClone,
                lastDaysInfo,
                null,
				paoListFields,
				lsPropDateFrom,
				psField,
				pnCellHeight,
				NumberUtils.SafeToInt(loClone.CollPropertyValue("records-limit"), 50));
		// Keyed by the clone's name and the week of the year of the requested date.
		runDataLoadTask(loClone, pdInitialDate.get(Calendar.WEEK_OF_YEAR), loDataLoadTask, false);
		
		// Same sizing rules as the month view.
		if (pbSplitByHalf)
		{
			if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
				loContainer.addView(loGridView, LinearLayout.LayoutParams.WRAP_CONTENT, lnContentHeight/2);
	        else
	        	loContainer.addView(loGridView, pnCellWidth/2, lnContentHeight);
		}
        else
        	loContainer.addView(loGridView, pnCellWidth, lnContentHeight);
        
		loRoot.addView(loContainer, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return loRoot;
	}

	/**
	 * Recomputes the month range like createCalendarGridMonthView, but reuses the existing tree.
	 * poRoot's child 0 must be the container, whose child 0 is the header and child 1 the grid
	 * with its XoneCalendarGridAdapter. poRoot must therefore come from a create call that did not
	 * return early. The adapter receives new data through setData, and the grid's layout params
	 * are edited in place.
	 */
	public static LinearLayout refreshCalendarGridMonthView(Context poContext , LinearLayout poRoot , 
															Handler poHandler ,
															XoneCSSCalendar poCal , IXoneObject poObject ,
															String psField , IXoneCollection poColl,
															ArrayList<PropData> paoListFields, 
															Calendar pdInitialDate , boolean pbSplitByHalf, 
															int pnOrientation, int pnCellWidth , int pnCellHeight , 
															AdapterView.OnItemClickListener poItemClick,
															HashMap<String, String> phmParams,
															IXmlNode poXmlCell,
															String[] paoTargetViews ) throws Exception
	{
		//Posicionamos dia inicial al primero del mes
		Calendar loDateCal = (Calendar)pdInitialDate.clone();
		// Same day-1 and time reset as the create path, so both produce the same range for the
		// same date.
		loDateCal.set(Calendar.DAY_OF_MONTH, 1);
		loDateCal.set(Calendar.HOUR_OF_DAY, 0);
		loDateCal.set(Calendar.MINUTE, 0);
		loDateCal.set(Calendar.SECOND, 0);
		
		//Calculamos el ultimo dia del mes
		GregorianCalendar loComponentCal = (GregorianCalendar)GregorianCalendar.getInstance();
		loComponentCal.setTime( loDateCal.getTime() );
		loComponentCal.set(Calendar.DAY_OF_MONTH, loDateCal.getActualMaximum(Calendar.DAY_OF_MONTH));
		
		//Avanzamos hasta el ultimo dia de la semana
		int lnFirstDay = loComponentCal.getActualMaximum(Calendar.DAY_OF_WEEK);
		while( loComponentCal.get(Calendar.DAY_OF_WEEK) < lnFirstDay )
			loComponentCal.add(Calendar.DAY_OF_MONTH, 1);
		
		//Desplazamos segun el primer dia de la semana configurado
		loComponentCal.add(Calendar.DAY_OF_YEAR, loComponentCal.getFirstDayOfWeek() - 1 );
		
		//Buscamos primer dia de la semana en la fecha
		int lnLastDay = loDateCal.getFirstDayOfWeek();
		while( loDateCal.get(Calendar.DAY_OF_WEEK) != lnLastDay )
			loDateCal.add(Calendar.DAY_OF_MONTH, -1);
		
		poRoot.setBackgroundColor(Color.TRANSPARENT);
		if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
			poRoot.setOrientation(LinearLayout.VERTICAL);
		else
			poRoot.setOrientation(LinearLayout.HORIZONTAL);
		
		// Child 0 is the container that createCalendarGridMonthView added to its root.
		LinearLayout loContainer = (LinearLayout)poRoot.getChildAt(0);
		loContainer.setBackgroundColor(Color.TRANSPARENT);
		loContainer.setOrientation(LinearLayout.VERTICAL);
		
		int lnNumColumns = NumberUtils.SafeToInt(getSafeListValue(phmParams , "month-days" , "7"));
		int lnShowHeaderMask = NumberUtils.SafeToInt(getSafeListValue(phmParams , "month-show-header-mask" , "1"));
		
		((XoneCalendarGridFixHeader)loContainer.getChildAt(0)).setData( loDateCal, poCal, lnShowHeaderMask, lnNumColumns);
		
		// Index 1 is the GridView that was added after the header.
		GridView loGridView = (GridView)loContainer.getChildAt(1);
		loGridView.setBackgroundColor(Color.TRANSPARENT);
		loGridView.setOnItemClickListener(poItemClick);
		// The grid stays at seven columns, as in the create path.
		loGridView.setNumColumns(7);
		loGridView.setTag("##GRIDVIEW##");
		
		//Numero de dias visibles, redondeado a semanas completas
		int lnTotalRows = (int)( ( loComponentCal.getTimeInMillis() - loDateCal.getTimeInMillis() ) / 86400000L ) + 1;
		
		// Same rounding up to whole weeks as in the create path.
		if( (lnTotalRows / 7) * 7 < lnTotalRows )
		{
			lnTotalRows = (lnTotalRows / 7) * 7 + 7;
		}
		
		String lsPropDateFrom = null;
		
		//EN vista Month por defecto en true
		boolean lbUseClone = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(phmParams , "use-clone" , "true")) , true);
		// Defaults to true as in the create path, so each refresh filters a new clone.
		IXoneCollection loClone = lbUseClone? poColl.CreateClone(): poColl;
		
		lsPropDateFrom = XoneRuntimeUtils.getPropFromAttrValue(loClone, paoListFields, "datefrom", true, false, true);
		
		// This exit comes after the header has already been given the new dates, so the grid keeps
		// its old adapter data under an updated header.
		if (TextUtils.isEmpty(lsPropDateFrom))
			return poRoot;
		
		if (loClone == null)
			return poRoot;
		
		Calendar loDatePlusCal = (Calendar)loDateCal.clone();
		loDatePlusCal.add(Calendar.DAY_OF_YEAR, lnTotalRows);
		// Formatted once and reused for the macro, the link filter and the plain filter.
		String ldatePlus = ObjUtils.SafeDateToString(loDatePlusCal, poCal.sDateFormat);
		
		if(poColl.getMacro(SYS_DATE_FROM) != null)
			loClone.setMacro(SYS_DATE_FROM, ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat));
				
		if (poColl.getMacro(SYS_DATE_TO) != null)
			loClone.setMacro(SYS_DATE_TO, ldatePlus);
		
		//Si hay definido un macro para dateTo, lo actualizamos
		if (!TextUtils.isEmpty(poCal.sDateToMacro))
			loClone.setMacro(poCal.sDateToMacro, ObjUtils.SafeDateToString(pdInitialDate , poCal.sDateFormat));
		
		if (poCal.bReplaceInLinkFilter)
		{
			String lsLinkFilter = poColl.getLinkFilter();
			if (!TextUtils.isEmpty(lsLinkFilter))
                loClone.setLinkFilter(lsLinkFilter.replace(SYS_DATE_FROM, ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat))
						.replace(SYS_DATE_TO, ldatePlus));
		}
		else
		{
            loClone.setFilter(lsPropDateFrom + ">='" + ObjUtils.SafeDateToString( loDateCal , poCal.sDateFormat ) + "'" +
					" AND " + lsPropDateFrom + "<='" + ldatePlus + "'");
            loClone.setSort(lsPropDateFrom);
		}

		HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lastDaysInfo = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
		
		int lnContentHeight = (int)(pnCellHeight - Utils.toPixels(poContext, 18));
		// The existing adapter is reused. setData gives it the new collection, the new shared map
		// and the new range, so it and the new load task share this refresh's lastDaysInfo.
		XoneCalendarGridAdapter loAdapter =	(XoneCalendarGridAdapter)loGridView.getAdapter();
		loAdapter.setData(poCal, loClone, lastDaysInfo, 0, pdInitialDate.get(Calendar.MONTH), loDateCal, lnTotalRows, 
						pnOrientation == Configuration.ORIENTATION_PORTRAIT && pbSplitByHalf? lnContentHeight/2: lnContentHeight - (int)Utils.toPixels(poContext, 18),
						phmParams, poXmlCell);

		MacroUtils.evaluateMacros(poObject, loClone, paoTargetViews);
		
		XOneCalendarDataAsyncTask loDataLoadTask = new XOneCalendarDataAsyncTask(
				poContext, poHandler, loAdapter, loClone,
                lastDaysInfo, null,
				paoListFields, lsPropDateFrom, psField,	pnCellHeight,
				NumberUtils.SafeToInt(loClone.CollPropertyValue("records-limit"), 100));
		
		// Cancels a load still running for the same clone name and month before starting the new
		// one.
		runDataLoadTask(loClone, pdInitialDate.get(Calendar.MONTH), loDataLoadTask, false);
		
		// The grid's current params object receives the new width and height instead of the grid
		// being added again.
		ViewGroup.LayoutParams loLayoutParams = loGridView.getLayoutParams();

		if (pbSplitByHalf)
		{
			if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				loLayoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
				loLayoutParams.height = lnContentHeight/2;
			}
	        else
	        {
	        	loLayoutParams.width = pnCellWidth/2;
				loLayoutParams.height = lnContentHeight;
	        }
		}
        else
        {	
        	loLayoutParams.width = pnCellWidth;
			loLayoutParams.height = lnContentHeight;
        }
		
		return poRoot;
	}
	
	/**
	 * Rebuilds the week view inside the existing poRoot. All children are removed, and a new
	 * container, header, grid and adapter are created as in createCalendarGridWeekView and added
	 * back. The same poRoot is returned.
	 */
	public static LinearLayout refreshCalendarGridWeekView(Context poContext , LinearLayout poRoot , 
														   Handler poHandler ,
														   XoneCSSCalendar poCal , IXoneObject poObject,
														   String psField , IXoneCollection poColl, 
														   ArrayList<PropData> paoListFields, 
														   Calendar poDate , boolean pbSplitByHalf, 
														   int pnOrientation, int pnCellWidth , int pnCellHeight , 
														   AdapterView.OnItemClickListener poItemClick,
														   HashMap<String, String> phmParams,
														   IXmlNode poXmlCell ,
														   String[] paoTargetViews) throws Exception
	{
		
		Calendar loDateCal = (Calendar)poDate.clone();
		ObjUtils.ZeroCalendarTime(loDateCal);
		
		GregorianCalendar loComponentCal = (GregorianCalendar)GregorianCalendar.getInstance();
		loComponentCal.setTime( loDateCal.getTime() );
		
		//Avanzamos hasta el ultimo dia de la semana
		int lnFirstDay = loComponentCal.getActualMaximum(Calendar.DAY_OF_WEEK);
		while( loComponentCal.get(Calendar.DAY_OF_WEEK) < lnFirstDay )
			loComponentCal.add(Calendar.DAY_OF_MONTH, 1);
		
		//Desplazamos segun el primer dia de la semana configurado
		loComponentCal.add(Calendar.DAY_OF_YEAR, loComponentCal.getFirstDayOfWeek() - 1 );
		
		//Buscamos primer dia de la semana en la fecha
		int lnLastDay = loDateCal.getFirstDayOfWeek();
		while( loDateCal.get(Calendar.DAY_OF_WEEK) != lnLastDay)
			loDateCal.add(Calendar.DAY_OF_MONTH, -1);

		// Children are removed before any early exit, so a missing "datefrom" property leaves
		// poRoot empty.
		poRoot.removeAllViews();
		poRoot.setBackgroundColor(Color.TRANSPARENT);
		if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
			poRoot.setOrientation(LinearLayout.VERTICAL);
		else
			poRoot.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout loContainer = new LinearLayout(poContext);
		loContainer.setBackgroundColor(Color.TRANSPARENT);
		loContainer.setOrientation(LinearLayout.VERTICAL);

		int lnNumColumns = NumberUtils.SafeToInt(getSafeListValue(phmParams , "week-days" , "7"));
		int lnShowHeaderMask = NumberUtils.SafeToInt(getSafeListValue(phmParams , "week-show-header-mask" , "3"));
		
		XoneCalendarGridFixHeader loFixHeader = new XoneCalendarGridFixHeader(poContext);
		loFixHeader.setData(loDateCal, poCal, lnShowHeaderMask, lnNumColumns);
		
		loContainer.addView(loFixHeader);
		
		GridView loGridView = new GridView(poContext);
		loGridView.setBackgroundColor(Color.TRANSPARENT);
		loGridView.setOnItemClickListener(poItemClick);
		loGridView.setNumColumns( lnNumColumns);
		loGridView.setTag("##GRIDVIEW##");
		
		String lsPropDateFrom = null;
		
		//EN vista Week por defecto en false
		boolean lbUseClone = StringUtils.ParseBoolValue(String.valueOf(getSafeListValue(phmParams , "use-clone" , "false")), false);
		// Defaults to false, as in the create path, so the caller's collection is filtered unless
		// use-clone is set.
		IXoneCollection loClone = (lbUseClone)? poColl.CreateClone(): poColl;
		
		lsPropDateFrom = XoneRuntimeUtils.getPropFromAttrValue(loClone, paoListFields, "datefrom", true, false, true);
		
		// Returns poRoot, already cleared above, with no children.
		if (TextUtils.isEmpty(lsPropDateFrom))
			return poRoot;
		
		StringBuilder lsBuilder = new StringBuilder(lsPropDateFrom).
									append(">='").append(ObjUtils.SafeDateToString(loDateCal, poCal.sDateFormat)).append("' AND ").
									append(lsPropDateFrom).append("<='");
		
		Calendar ldatePlus = (Calendar)loDateCal.clone();
		// End bound of week-days days after the week start, included by "<=".
		ldatePlus.add(Calendar.DAY_OF_YEAR, lnNumColumns);
		lsBuilder.append( ObjUtils.SafeDateToString( ldatePlus , poCal.sDateFormat ) ).append("'");
		
		loClone.setFilter(lsBuilder.toString());
        loClone.setSort(lsPropDateFrom);

		HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lastDaysInfo = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
		
		int lnContentHeight = pnCellHeight - Utils.convertFromDIPtoPixel(poContext, 18);
		// Unlike the month refresh, a new adapter is created and set on a new grid on each
		// refresh.
		final XoneCalendarGridAdapter loAdapter = new XoneCalendarGridAdapter( 
				poContext, poCal, loClone, lastDaysInfo, 
				2, poDate.get(Calendar.MONTH),
				loDateCal, poDate, lnNumColumns, 
				pnOrientation == Configuration.ORIENTATION_PORTRAIT && pbSplitByHalf? lnContentHeight/2: lnContentHeight - (int)Utils.toPixels(poContext, 18),
				phmParams, poXmlCell);
		loGridView.setAdapter(loAdapter);
		
		MacroUtils.evaluateMacros(poObject, loClone, paoTargetViews);
		
		XOneCalendarDataAsyncTask loDataLoadTask =  new XOneCalendarDataAsyncTask( 
				poContext, poHandler, loAdapter, loClone, lastDaysInfo, null,
				paoListFields,	lsPropDateFrom, psField, pnCellHeight,
				NumberUtils.SafeToInt(loClone.CollPropertyValue("records-limit"), 50));
		// Cancels a still-running load for the same clone name and week of the year.
		runDataLoadTask(loClone, poDate.get(Calendar.WEEK_OF_YEAR), loDataLoadTask, false);
		
		if (pbSplitByHalf)
		{
			if (pnOrientation == Configuration.ORIENTATION_PORTRAIT)
				loContainer.addView(loGridView, LinearLayout.LayoutParams.WRAP_CONTENT, lnContentHeight/2);
	        else
	        	loContainer.addView(loGridView, pnCellWidth/2, lnContentHeight);
		}
        else
        	loContainer.addView(loGridView, pnCellWidth, lnContentHeight);
        
		// Added last, so poRoot holds the new container only on this path.
		poRoot.addView(loContainer, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		return poRoot;
	}


	/**
	 * Returns psDefault when the map is null or the key is empty or absent. For example, with no
	 * "month-days" entry it returns "7".
	 */
	private static String getSafeListValue(HashMap<String, String> phmListAttrib, String psIndex, String psDefault)
	{
		if (phmListAttrib == null)
			return psDefault;
		
		if (TextUtils.isEmpty(psIndex))
			return psDefault;
		
		// containsKey is used instead of a null check on get, so a key mapped to null returns null
		// rather than psDefault.
		if (phmListAttrib.containsKey(psIndex))
			return phmListAttrib.get(psIndex);
		else
			return psDefault;
	}
}
