/*
 * Runs on a background thread to fill the shared day-to-events map from a data collection. run
 * first clears the map. When the collection's "loadall" property parses true it reads every item
 * by index; otherwise it walks a StartBrowse/MoveNext cursor. Each item's date property is parsed,
 * its time zeroed and used as the key, and the item is wrapped in a ListCalendarItemsProperties
 * appended to that day's list. Message 404 is sent to the handler as items arrive, and 405 when
 * loading ends without interruption; interruption is checked between items so the caller can
 * cancel.
 */
package com.pelvera.android.calendarview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarDataThread extends Thread
{
	private static final String TAG = "XoneCalendarDataThread";
	
	private final Handler handler;
	private final int nMaxHeight;
	private final IXoneCollection dataCollection;
	private final List<PropData> lstProperties;
	private final Map<Calendar,List<ListCalendarItemsProperties>> mapItems;
	private final String sPropDateFrom; 
	/**
	 * A value of 0, as set by the six-argument constructor, disables the record cap.
	 */
	private final int nMaxRecords;
	/**
	 * Null in both constructors.
	 */
	private final String sParentPropName;
	
	public XoneCalendarDataThread( Handler handler,
									int nMaxHeight,
									IXoneCollection dataCollection,
									List<PropData> lstProperties, 
									Map<Calendar,List<ListCalendarItemsProperties>> mapItems, 
									String sPropDateFrom,
									int nMaxRecords )
	{
		super("XoneCalendarDataThread");
		
		this.handler = handler;
		this.nMaxHeight = nMaxHeight;
		this.dataCollection = dataCollection;
		this.lstProperties = lstProperties;
		this.mapItems = mapItems;
		this.sPropDateFrom = sPropDateFrom;
		this.nMaxRecords = nMaxRecords;	
		sParentPropName = null;
	}
	
	public XoneCalendarDataThread( Handler handler,
			int nMaxHeight,
			IXoneCollection dataCollection,
			List<PropData> lstProperties, 
			Map<Calendar,List<ListCalendarItemsProperties>> mapItems, 
			String sPropDateFrom)
	{
		super("XoneCalendarDataThread");
		
		this.handler = handler;
		this.nMaxHeight = nMaxHeight;
		this.dataCollection = dataCollection;
		this.lstProperties = lstProperties;
		this.mapItems = mapItems;
		this.sPropDateFrom = sPropDateFrom;
		sParentPropName = null;
		nMaxRecords = 0;
	}	
	
	/**
	 * Skipped when a message with the same id is already queued, so many per-item signals collapse
	 * into one pending refresh.
	 */
	private void sendRefreshAdapter(int nMessageId)
	{
		if (handler == null)
			return;
		
		if (handler.hasMessages(nMessageId))
			return;
		
		Message msg = handler.obtainMessage(nMessageId);
		if (TextUtils.isEmpty(sParentPropName))
		{
			Bundle bundle = new Bundle();
			bundle.putString("prop", sParentPropName);
			msg.setData(bundle);	        		
		} 
		
		handler.sendMessage(msg);			
	}
	
	/**
	 * Every StartBrowse is paired with EndBrowse, both on normal exit and in the catch before the
	 * exception is rethrown.
	 */
	private void loadItemsWithStartbrowse(	final IXoneCollection dataCollection,
											final List<PropData> lstProperties,
											final Map<Calendar,List<ListCalendarItemsProperties>> mapItems,
											final String sDatePropName) throws Exception
	{
		try
		{		
			if (isInterrupted())
				return;
			
			Map<Calendar,List<ListCalendarItemsProperties>> mapTarget;
			if (mapItems == null)
				mapTarget = new HashMap<>();
			else
				mapTarget = mapItems;
			
			//Cacheo de Properties para no volver a leer el meta
			ArrayList<AttributeData> lstFilter = new ArrayList<>();
			
			lstFilter.add(new AttributeData("datefrom", true, false));
			lstFilter.add(new AttributeData("dateto", true, false));
			lstFilter.add(new AttributeData("timeto", true, false));
			lstFilter.add(new AttributeData("timefrom", true, false));
			lstFilter.add(new AttributeData("duration", true, false));
			lstFilter.add(new AttributeData("allday", true, false));
			lstFilter.add(new AttributeData("calendar-tooltip", true, false));
			lstFilter.add(new AttributeData("subject", true, false));
			lstFilter.add(new AttributeData("calendar-place", true, false));
			lstFilter.add(new AttributeData("calendar-description", true, false));
			
			// The attribute-to-property map is resolved once here and handed to every item.
			final HashMap<String, String> pfo = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataCollection, lstFilter);	
					
			int nRecord = 0;
			
			dataCollection.StartBrowse();
			ListCalendarItemsProperties itemCalendar;
			ArrayList<ListCalendarItemsProperties> lstItemProperties;

			while (dataCollection.getCurrentItem() != null)
			{
				Calendar c = ObjUtils.SafeToDateFromInstance(dataCollection.getCurrentItem().get(sDatePropName));
				ObjUtils.ZeroCalendarTime(c); //Para que ningún item se salga por horas
				
				if (c != null)
				{
					// A day's existing list is extended in place; putting it back is needed only
					// when the list was just created.
					lstItemProperties = (ArrayList<ListCalendarItemsProperties>)mapTarget.get(c);
					if (lstItemProperties == null)
						lstItemProperties = new ArrayList<ListCalendarItemsProperties>();

					itemCalendar = new ListCalendarItemsProperties(	nMaxHeight, 
																	dataCollection.getCurrentItem(), 
																	lstProperties, 
																	pfo, 
																	2
																	);

					//Item lo añadimos a la coleccion
					lstItemProperties.add(itemCalendar);
					//Map de items
					mapTarget.put(c, lstItemProperties);
				}
				
				// Interruption is checked before and after MoveNext, so cancellation stops within
				// one item.
				if (isInterrupted())
					break;
				
				//Siguiente
				dataCollection.MoveNext();
				
				sendRefreshAdapter(404);
				
				if (isInterrupted())
					break;
				
				nRecord++;
				
				if ((nMaxRecords > 0) && (nRecord > nMaxRecords))
					break;
			} 
			
			dataCollection.EndBrowse();
		}
		catch (Exception ex)
		{
			dataCollection.EndBrowse();
			throw ex;
		}
	}
	
	/**
	 * Reads items by position up to getCount, then clears the collection once every item has been
	 * wrapped.
	 */
	private void loadItemsInMemory(	final IXoneCollection dataCollection,
									final List<PropData> lstProperties, 
									Map<Calendar,List<ListCalendarItemsProperties>> mapItems,
									final String sDatePropName ) throws Exception
	{
		ListCalendarItemsProperties itemCalendar;
		ArrayList<ListCalendarItemsProperties> lstItemProperties;
		
		if (mapItems == null)
			mapItems = new HashMap<>();
		
		//Cacheo de Properties para no volver a leer el meta
		ArrayList<AttributeData> lstFilter = new ArrayList<>();
		
		lstFilter.add(new AttributeData("datefrom", true, false));
		lstFilter.add(new AttributeData("dateto", true, false));
		lstFilter.add(new AttributeData("timeto", true, false));
		lstFilter.add(new AttributeData("timefrom", true, false));
		lstFilter.add(new AttributeData("duration", true, false));
		lstFilter.add(new AttributeData("allday", true, false));
		lstFilter.add(new AttributeData("calendar-tooltip", true, false));
		lstFilter.add(new AttributeData("subject", true, false));
		lstFilter.add(new AttributeData("calendar-place", true, false));
		lstFilter.add(new AttributeData("calendar-description", true, false));
		
		final HashMap<String, String> pfo = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataCollection, lstFilter);	
		
		for (int i = 0;i<dataCollection.getCount();i++)
		{
			Calendar c = ObjUtils.SafeToDateFromInstance(dataCollection.get(i).get(sDatePropName));
			ObjUtils.ZeroCalendarTime(c); //Para que ningún item se salga por horas
			
			if (isInterrupted())
				break;
			
			if (c != null)
			{
				lstItemProperties = (ArrayList<ListCalendarItemsProperties>)mapItems.get(c);
				if (lstItemProperties == null)
					lstItemProperties = new ArrayList<ListCalendarItemsProperties>();

				itemCalendar = new ListCalendarItemsProperties(	nMaxHeight, 
																dataCollection.get(i), 
																lstProperties, 
																pfo, 
																2
																);

				//Item lo añadimos a la coleccion
				lstItemProperties.add(itemCalendar);
				//Map de items
				mapItems.put(c, lstItemProperties);

				sendRefreshAdapter(404);

				if (isInterrupted())
					break;
				
				// Here the cap is counted by position i, including items skipped for a null date.
				if ((nMaxRecords > 0) && (i >= nMaxRecords))
					break;
			}
		}
		
		dataCollection.Clear();
	}
	
	/**
	 * Empties each inner list before clearing the map, so any list still referenced elsewhere is
	 * emptied too.
	 */
	private static void ClearCalendarProperties(Map<Calendar,List<ListCalendarItemsProperties>> mapItems)
	{
		if (mapItems == null)
			return;
		
		if (mapItems.size() == 0)
			return;
		
		for (List<ListCalendarItemsProperties> lst : mapItems.values())
			lst.clear();
		
		mapItems.clear();
	}

	@Override	
	public void run()
	{
		try
		{
			if (dataCollection == null)
			{
				// Returning here happens outside the inner try, so no 405 is sent when there is no
				// collection.
				ClearCalendarProperties(mapItems);
				return;
			}

			try
			{
				ClearCalendarProperties(mapItems);
				
				if (isInterrupted())
					return;
				
				if (StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false))
				{
					//Carga todo en memoria
					loadItemsInMemory(dataCollection, lstProperties, mapItems, sPropDateFrom);
				}
				else
				{
					//Carga por cursores
					dataCollection.Clear();
					loadItemsWithStartbrowse(dataCollection, lstProperties, mapItems, sPropDateFrom);
				}
			}
			finally
			{
				// 405 is sent even when loading throws, unless the thread was interrupted; the
				// exception is then printed by the outer catch.
				if (isInterrupted() == false)
					sendRefreshAdapter(405);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
