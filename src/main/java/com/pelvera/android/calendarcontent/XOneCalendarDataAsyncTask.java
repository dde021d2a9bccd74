/*
 * Loads a data collection's records in the background and groups one ListCalendarItemsProperties
 * per record under that record's start date, with the time zeroed, in a map shared with the
 * caller. doInBackground picks between loading the whole collection and indexing it, or walking it
 * with a browse cursor. Map clears and item additions are posted to the handler, so the adapter's
 * thread changes the map in row order, and a refresh message is queued after rows. onPostExecute
 * passes an error to the activity or, on success, tells the adapter its data changed.
 */
package com.pelvera.android.calendarcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XOneCalendarDataAsyncTask extends AsyncTask<Void, Void, Exception> {

	private static final String TAG = "XOneCalendarDataAsyncTask";
	private final IXoneCollection dataCollection;
	private final ArrayList<PropData> lstPropData;
	private final String sPropDateFrom;
	private final String sParentPropName;
	private final Handler handler;
	private final BaseAdapter listAdapter;
	/**
	 * Held weakly so a pending task does not keep a finished activity alive.
	 */
	private final WeakReference<Context> weakReferenceContext;
	private final IXoneObject dataObjectParent;
	private final int nMaxHeight;
	private final int nMaxRecords;

	/**
	 * The map shared with the caller. When the caller passes null, a new map is created here that
	 * the caller does not see.
	 */
	private HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems;

	public XOneCalendarDataAsyncTask(Context context, Handler handler, BaseAdapter listAdapter,
									 IXoneCollection dataCollection,
									 HashMap<Calendar, ArrayList<ListCalendarItemsProperties>> lstItems,
									 IXoneObject dataObjectParent,
									 ArrayList<PropData> lstPropData, String sPropDateFrom, String sParentPropName,
									 int nMaxHeight, int nMaxRecords) {

		this.weakReferenceContext = new WeakReference<Context>(context);
		this.handler = handler;
		this.listAdapter = listAdapter;

		this.dataCollection = dataCollection;
		this.lstItems = lstItems;

		this.dataObjectParent = dataObjectParent;

		this.lstPropData = lstPropData;
		this.sPropDateFrom = sPropDateFrom;
		this.sParentPropName = sParentPropName;

		this.nMaxHeight = nMaxHeight;
		this.nMaxRecords = nMaxRecords;
	}

	@Override
	protected Exception doInBackground(Void... params) {

		if (dataCollection == null) {
			// Naming the worker thread after the collection makes it easy to identify in thread
			// dumps.
			Thread.currentThread().setName(TAG);
		} else {
			Thread.currentThread().setName(TAG + "::" + dataCollection.getName());
		}

		if (dataCollection == null) {
			// With no collection, the map is emptied on the handler thread and onPostExecute still
			// refreshes the adapter.
			runOnHandler(this::clearCalendarProperties);
			return null;
		}

		try {

			boolean bLoadInMemory;

			if (lstItems == null) {
				lstItems = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
			} else {
				// The clear is posted rather than run here so it goes through the handler queue
				// ahead of the items added later.
				runOnHandler(lstItems::clear);
			}

			if (isCancelled()) return null;

			// Load everything into memory when the parent object has no id yet (it has not been
			// saved), unless "check-owner" is "false", or when "loadall" is true.
			bLoadInMemory = dataObjectParent != null && dataObjectParent.GetObjectIdString() == null
					&& !StringUtils.StringsAreEqual(dataCollection.CollPropertyValue("check-owner"), "false");

			bLoadInMemory = bLoadInMemory ? bLoadInMemory
					: StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("loadall"), false);

			if (bLoadInMemory) {
				loadItemsInMemory();
			} else {
				// With "manual-load" set, the collection keeps its current contents instead of
				// being cleared before the browse.
				if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
					dataCollection.Clear();
				}

				if (isCancelled()) return null;

				loadItemsWithStartbrowse();
			}

			return null;
		} catch (Exception e) {
			// The exception is returned, not thrown, so onPostExecute can report it on the UI
			// thread.
			return e;
		}

	}

	@Override
	protected void onPostExecute(Exception e) {
		if (e != null) {
			Context context = getContext();
			if (context instanceof IXoneActivity) {
				((IXoneActivity) context).handleError(e);
			} else {
				e.printStackTrace();
			}
			return;
		}

		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	private Context getContext() {

		// The result is null when the context has been collected or the activity reports it is
		// destroyed, so errors then fall back to printStackTrace.
		Context context = weakReferenceContext.get();
		if (context == null) {
			return null;
		}

		if (context instanceof IXoneActivity) {
			if (((IXoneActivity)context).isDestroyedCompat()) {
				return null;
			}
		}

		return context;
	}

	private void clearCalendarProperties() {
		
		if (lstItems == null) {
			return;
		}

		if (lstItems.size() == 0) {
			return;
		}

		// Each day list is emptied before the map, so any code still holding one of those lists
		// sees it empty too.
		Iterator<ArrayList<ListCalendarItemsProperties>> it = lstItems.values().iterator();
		
		while (it.hasNext()) {
			ArrayList<ListCalendarItemsProperties> lstInternalItems = it.next();
			lstInternalItems.clear();
		}
		
		lstItems.clear();
	}

	/**
	 * Returns true only when owner checking is on, an owner exists and its id is empty. A failure
	 * while reading the id counts as an existing owner.
	 */
	private boolean isNewContentObject() throws Exception {
		if (dataCollection == null) {
			return false;
		}

		if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("check-owner"), true)) {
			return false;
		}

		if (dataCollection.getOwnerObject() == null) {
			return false;
		}

		try {
			return TextUtils.isEmpty(dataCollection.getOwnerObject().GetObjectIdString());
		} catch (Exception e) {
			// Owner id not available, treated as an existing object
		}

		return false;
	}

	private void loadItemsInMemory() throws Exception {

		if (this.lstItems == null)
			this.lstItems = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();

		ArrayList<AttributeData> lstAD = new ArrayList<AttributeData>();
		lstAD.add(new AttributeData("datefrom", true, false));
		lstAD.add(new AttributeData("dateto", true, false));
		lstAD.add(new AttributeData("timeto", true, false));
		lstAD.add(new AttributeData("timefrom", true, false));
		lstAD.add(new AttributeData("duration", true, false));
        lstAD.add(new AttributeData("allday", true, false));
		lstAD.add(new AttributeData("calendar-tooltip", true, false));
        lstAD.add(new AttributeData("subject", true, false));
        lstAD.add(new AttributeData("calendar-place", true, false));
        lstAD.add(new AttributeData("calendar-description", true, false));
		HashMap<String, String> listPropertiesFromObject = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataCollection, lstAD);

		// LoadAll is skipped when the collection is already full, its owner is new, or
		// "manual-load" is set.
		if (!dataCollection.getFull()) {
			if (!isNewContentObject()) {
				if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
					dataCollection.LoadAll();
				}
			}
		}

		IXoneObject currentObject;
		Calendar dateFrom;

		for (int i=0; i < dataCollection.getCount(); i++ ) {

			currentObject = dataCollection.get(i);

			dateFrom = ObjUtils.SafeToDateFromInstance(currentObject.get(sPropDateFrom));
			// Zeroing the time makes every record of the same day map to one key, because the
			// Calendar keys then compare equal.
			ObjUtils.ZeroCalendarTime(dateFrom);

			if (isCancelled()) {
				break;
			}

			if (dateFrom != null) {

				addItem(dateFrom, new ListCalendarItemsProperties(nMaxHeight, dataCollection.get(i), lstPropData,
						listPropertiesFromObject, 2));

				sendRefreshAdapter();

				if (isCancelled()) {
					break;
				}

				// A limit of 0 or less means no limit. Records without a date never reach this
				// check.
				if ((nMaxRecords > 0) && (i >= nMaxRecords)) {
					break;
				}

			}
		}

		// Once its records have been copied into items, the collection is cleared unless it is
		// loaded manually.
		if (!StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("manual-load"), false)) {
			dataCollection.Clear();
		}
	}

	private void loadItemsWithStartbrowse() throws Exception {

		try {
            if (isCancelled()) {
                return;
            }

            if (this.lstItems == null) {
                this.lstItems = new HashMap<Calendar, ArrayList<ListCalendarItemsProperties>>();
            }

            ArrayList<AttributeData> lstAD = new ArrayList<AttributeData>();
            lstAD.add(new AttributeData("datefrom", true, false));
            lstAD.add(new AttributeData("dateto", true, false));
            lstAD.add(new AttributeData("timeto", true, false));
            lstAD.add(new AttributeData("timefrom", true, false));
            lstAD.add(new AttributeData("duration", true, false));
            lstAD.add(new AttributeData("allday", true, false));
            lstAD.add(new AttributeData("calendar-tooltip", true, false));
            lstAD.add(new AttributeData("subject", true, false));
            lstAD.add(new AttributeData("calendar-place", true, false));
            lstAD.add(new AttributeData("calendar-description", true, false));
            HashMap<String, String> listPropertiesFromObject = XoneRuntimeUtils.getListPropFromObjectAttrValue(dataCollection, lstAD);

            Calendar dateFrom;

            // StartBrowse, getCurrentItem and MoveNext walk the collection one record at a time
            // until the current item is null. EndBrowse closes the walk on both the normal path
            // and the error path.
            dataCollection.StartBrowse();
            int nCount = 0;
            while (dataCollection.getCurrentItem() != null) {

                dateFrom = ObjUtils.SafeToDateFromInstance(dataCollection.getCurrentItem().get(sPropDateFrom));
                ObjUtils.ZeroCalendarTime(dateFrom);

                if (dateFrom != null) {

                    addItem(dateFrom, new ListCalendarItemsProperties(nMaxHeight, dataCollection.getCurrentItem(), lstPropData,
                            listPropertiesFromObject, 2));

                }

                if (isCancelled()) {
                    break;
                }

                dataCollection.MoveNext();

                // A refresh is requested after each row, but sendRefreshAdapter drops the request
                // while another one is still queued.
                sendRefreshAdapter();

                if (isCancelled()) {
                    break;
                }
                nCount ++;

                if ((nMaxRecords > 0) && (nCount > nMaxRecords)) {
                    break;
                }
            }

            dataCollection.EndBrowse();
		}catch (Exception e) {
			// The browse is ended before the exception is rethrown, so the collection is not left
			// mid-walk.
			dataCollection.EndBrowse();
			throw e;
		}
	}

	/**
	 * The adapter reads the map and its day lists on the handler's thread, so they are changed
	 * there too, in the order the rows are read and before the refresh posted after each row.
	 */
	private void runOnHandler(Runnable runnable) {
		if (handler == null) {
			// Without a handler the change runs directly on the calling background thread.
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	private void addItem(final Calendar dateFrom, final ListCalendarItemsProperties item) {
		runOnHandler(() -> {
			// The lookup, the list creation and the put all run in one posted block, so the first
			// item of a day creates that day's list.
			ArrayList<ListCalendarItemsProperties> lstyItem = lstItems.get(dateFrom);
			if (lstyItem == null) {
				lstyItem = new ArrayList<ListCalendarItemsProperties>();
			}

			lstyItem.add(item);
			lstItems.put(dateFrom, lstyItem);
		});
	}

	private void sendRefreshAdapter() {
		if (handler == null) {
			return;
		}

		// Only one refresh message of this kind is queued at a time, which merges bursts of rows
		// into a single adapter update.
		if (handler.hasMessages(404)) {
			return;
		}

		Message msg = handler.obtainMessage(404);

		// The parent property name travels under "prop" so the receiver knows which property to
		// refresh.
		if (!TextUtils.isEmpty(sParentPropName)) {
			Bundle data = new Bundle();
			data.putString("prop", sParentPropName);
			msg.setData(data);
		}

		handler.sendMessage(msg);
	}

}
