/*
 * Renders a calendar over a data collection in one of four modes: a month grid with an events
 * list, a single hourly day, a week, or one day's event list. It also handles paging and editing
 * from that calendar. setData must run first: it resolves the collection, edit mask, cell-draw
 * node and property list, then builds the first page. Every full rebuild goes through
 * createCalendarView, which clears the layout, builds the header, inflates the viewport and adds
 * one page. Each page builder filters its collection to a date range and gives it to a grid
 * adapter or day-events list fed by a data thread. nViewMode, currentViewDate, adapter and the
 * current grid and list views are shared state, updated by the header buttons, the grid taps and
 * the rebuilds.
 */
package com.pelvera.android.calendarview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelvera.android.controls.curl.CurlViewAnimator;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.interfaces.IXoneCommonUI;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

public class XoneCalendarView extends LinearLayout implements View.OnCreateContextMenuListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * View mode codes: month is 0, day works out to 0 + 0 + 1 = 1, week to 1 * 2 = 2 and
     * day-events to 2 + 1 = 3. onClick, onItemClick, RefreshHeader and createCalendarView switch
     * on these values, and any other value builds no page.
     */
    public static final int CALENDAR_MONTH_VIEW = 0;
    public static final int CALENDAR_DAY_VIEW = CALENDAR_MONTH_VIEW + CALENDAR_MONTH_VIEW + 1;
    public static final int CALENDAR_WEEK_VIEW = CALENDAR_DAY_VIEW * 2;
    public static final int CALENDAR_DAYSEVENTS_VIEW = CALENDAR_WEEK_VIEW + 1;

    /**
     * Attribute keys looked up in the collection's property list; only CALENDAR_PROP_DATEFROM is
     * read here, to find the date field each page filters and sorts on.
     */
    public static final String CALENDAR_PROP_SUBJECT = "subject";
    public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
    public static final String CALENDAR_PROP_TIMETO = "timeto";
    public static final String CALENDAR_PROP_DURATION = "duration";
    public static final String CALENDAR_PROP_DATEFROM = "datefrom";
    public static final String CALENDAR_PROP_DATETO = "dateto";
    public static final String CALENDAR_PROP_PLACE = "calendar-place";
    public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
    public static final String CALENDAR_PROP_ALLDAY = "allday";

    /**
     * Height in pixels of one hour row; day and week pages give their scrolling content 60 * 24 =
     * 1440 pixels, so the hour column and grid span a whole day.
     */
    public static final int MAX_ROW_UNITHEIGHT = 60; // 60 * 24 pixels (hours)

    /**
     * Host screen; editItem casts it to Activity, so it must be one for edit intents to start.
     */
    private IXoneCommonUI vParentEdit;
    /**
     * Pixel bounds from setData; a width of 600 or less turns on the two-line header, and the
     * height sizes grid adapters and the month split.
     */
    private int nMaxHeight;
    private int nMaxWidth;

    /**
     * Active mode code; changed by the selector buttons and by drill-down in onItemClick, then
     * applied by refreshData.
     */
    private int nViewMode;

    /**
     * Date the view centers on; setData stores it with time zeroed, and each page built afterwards
     * replaces it through setCurrentViewDate.
     */
    private Calendar currentViewDate;
    /**
     * Grid adapter of the most recent page; null in day-events mode and after refreshData until a
     * grid page is built.
     */
    private XoneCalendarGridAdapter adapter;

    private IXoneCollection dataCollection;
    private Handler handler;

    /**
     * Edit mask from the collection's "editmask" property, 0xFF when empty; createHeader tests it
     * with value 1 to show or hide the new-object button.
     */
    private int nCollMask;

    /**
     * Optional "oncelldraw" node from the collection properties, passed to every grid adapter.
     */
    private IXmlNode nodeOnCellDraw;
    /**
     * Property descriptors of the collection, used to resolve the datefrom field and passed to
     * each data thread.
     */
    private ArrayList<PropData> lstPropData;

    /**
     * Page viewport inflated from the calendarview layout; each prev or next tap appends a page
     * here.
     */
    private CurlViewAnimator vCalendarViewAnimator;
    private LinearLayout vHeader;

    /**
     * Grid of the day page and the target of onScroll syncing; only createCalendarGridDayView sets
     * it.
     */
    private XoneCalendarGridView vCurrentCalendar;
    /**
     * Day-events list of the latest month or day-events page, preferred over a lookup by id in
     * notifyDataSetChanged.
     */
    private DayEventsListView vCurrentDayEvents;

    /**
     * True when nMaxWidth is 600 or less; chooses which header text view RefreshHeader writes to.
     */
    private boolean bHeaderExtended;
    /**
     * Set while editItem builds and starts the edit intent, so a call arriving during that time
     * returns at once.
     */
    private boolean bIsEditOneObject;

    public XoneCalendarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public XoneCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XoneCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneCalendarView(Context context) {
        super(context);
    }

	/**
	 * Binds the view to its data and builds the first page. Without _dataCollection, the
	 * collection comes from the contents property of the object's field named _contentName, so
	 * object must then be non-null. A null collection leaves the view empty. A non-numeric
	 * editmask makes parseInt throw to the caller.
	 */
	public void setData(IXoneCommonUI _vParentEdit, Handler _handler, IXoneObject object, String _contentName, int _nViewMode, Calendar _currentViewDate, IXoneCollection _dataCollection, int _maxWidth, int _maxHeight) throws Exception {
        nMaxWidth = _maxWidth;
        nMaxHeight = _maxHeight;

        nViewMode = _nViewMode;
        handler = _handler;
        vParentEdit = _vParentEdit;

        setOrientation(LinearLayout.VERTICAL);

        String contentName = getContentName(object, _contentName);

        if (lstPropData == null) {
            lstPropData = new ArrayList<>();
        } else {
            lstPropData.clear();
        }

        if (_dataCollection == null) {
            dataCollection = object.Contents(contentName);
        } else {
            dataCollection = _dataCollection;
        }

        if (dataCollection == null) {
            return;
        }
        String strEditMask = dataCollection.CollPropertyValue("editmask");
        if (StringUtils.IsEmptyString(strEditMask)) {
            nCollMask = 0xFF;
        } else {
            nCollMask = Integer.parseInt(strEditMask);
        }
        nodeOnCellDraw = dataCollection.getProperties().SelectSingleNode("oncelldraw");
        // The descriptor list is rebuilt from the collection with argument 4 and replaces the list
        // cleared above.
        lstPropData = CollectionViewUtils.getListNodes(dataCollection, 4);

        // Long presses go to onLongClick, which returns false so they are not consumed.
        this.setOnLongClickListener(this);

        // A clone is zeroed, so the caller's Calendar keeps its time while the view works on whole
        // days.
        Calendar currentViewDate = (Calendar) _currentViewDate.clone();
        ObjUtils.ZeroCalendarTime(currentViewDate);

        this.currentViewDate = currentViewDate;
        createCalendarView(getContext(), dataCollection, currentViewDate, nViewMode);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onClick(View v) {
        try {
            // Prev and next rely on the current page carrying its Calendar tag, which the add
            // methods set.
            CurlViewAnimator viewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);
            if (v.getId() > 0 && v.getId() < 1000) {
                executeCollAction(v);
            } else if (v.getId() == R.id.calendarprev) {
                // Cloning keeps the page tag unchanged, since that instance was also stored as
                // currentViewDate.
                Calendar c = (Calendar) ((Calendar) viewAnimator.getCurrentView().getTag()).clone();
                switch (nViewMode) {
                    case CALENDAR_MONTH_VIEW:
                        // Month pages need two collections, one for the grid and the events
                        // collection for the list; getRemoteCollection falls back to
                        // dataCollection for either.
                        c.add(Calendar.MONTH, -1);
                        // Reading the time forces Calendar to recompute its fields after add,
                        // before the date is used.
                        c.getTimeInMillis();
                        addOneMonthToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), getRemoteCollection(dataCollection, CALENDAR_DAYSEVENTS_VIEW), c);
                        break;
                    case CALENDAR_DAY_VIEW:
                        c.add(Calendar.DATE, -1);
                        c.getTimeInMillis();
                        addOneDayToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    case CALENDAR_DAYSEVENTS_VIEW:
                        c.add(Calendar.DATE, -1);
                        c.getTimeInMillis();
                        addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    case CALENDAR_WEEK_VIEW:
                        c.add(Calendar.WEEK_OF_YEAR, -1);
                        c.getTimeInMillis();
                        addOneWeekToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    default:
                        return;
                }

                RefreshHeader(getContext(), c, nViewMode);
                viewAnimator.showPrevious();
            } else if (v.getId() == R.id.calendarnext) {
                Calendar c = (Calendar) ((Calendar) viewAnimator.getCurrentView().getTag()).clone();
                switch (nViewMode) {
                    case CALENDAR_MONTH_VIEW:
                        c.add(Calendar.MONTH, 1);
                        c.getTimeInMillis();
                        addOneMonthToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), getRemoteCollection(dataCollection, CALENDAR_DAYSEVENTS_VIEW), c);
                        break;
                    case CALENDAR_DAY_VIEW:
                        c.add(Calendar.DATE, 1);
                        c.getTimeInMillis();
                        addOneDayToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    case CALENDAR_DAYSEVENTS_VIEW:
                        c.add(Calendar.DATE, 1);
                        c.getTimeInMillis();
                        addOneDayEventsToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    case CALENDAR_WEEK_VIEW:
                        c.add(Calendar.WEEK_OF_YEAR, 1);
                        c.getTimeInMillis();
                        addOneWeekToViewAnimator(getContext(), getRemoteCollection(dataCollection, nViewMode), c);
                        break;
                    default:
                        return;
                }
                RefreshHeader(getContext(), c, nViewMode);
                viewAnimator.showNext();
            } else if (v.getId() == R.id.calendarnew) {
                editItem(null);
            } else if (v.getId() == R.id.calendarsel1) {
                // sel1 toggles day and week: from day it goes to week, and from week or month it
                // goes to day. Example: in month mode (0) a tap sets day (1).
                if (nViewMode == CALENDAR_DAY_VIEW) {
                    nViewMode = CALENDAR_WEEK_VIEW;
                } else {
                    nViewMode = CALENDAR_DAY_VIEW;
                }
                refreshData(getContext(), currentViewDate);
            } else if (v.getId() == R.id.calendarsel2) {
                // sel2 toggles month and week: from month it goes to week, and from any other mode
                // it goes to month.
                if (nViewMode == CALENDAR_MONTH_VIEW) {
                    nViewMode = CALENDAR_WEEK_VIEW;
                } else {
                    nViewMode = CALENDAR_MONTH_VIEW;
                }
                refreshData(getContext(), currentViewDate);
            }

        } catch (Exception ex) {
            handleError(ex);
        }

    }

    private void executeCollAction(View v) {
        // Runs a named collection action for a button built by createCollActions. The button's tag
        // is the action name, matched against the name attribute of an action under coll-actions.
        // A missing name, collection, node or action ends the call silently.
        String actionName = (String) v.getTag();
        if (TextUtils.isEmpty(actionName)) {
            return;
        }

        if (dataCollection == null) {
            return;
        }

        IXmlNode collActions = dataCollection.getProperties().SelectSingleNode("coll-actions");
        if (collActions == null) {
            return;
        }

        IXmlNode action = collActions.SelectSingleNode("action", "name", actionName);
        if (action == null) {
            return;
        }
        try {
            // Polls every 50 ms until no script runs in the owning app, so the action never starts
            // while another script executes; the calling thread is blocked meanwhile.
            while (dataCollection.getOwnerApp().IsScriptExecute()) {
                Thread.sleep(50);
            }
            // The action's postonchange attribute is handed to the host before the action runs.
            vParentEdit.setPostOnchange(action.getAttrValue("postonchange"));
            dataCollection.ExecuteAction(actionName);

            // An object the action leaves on the app's value stack is popped and opened for
            // editing.
            IXoneObject returnObj = (IXoneObject) dataCollection.getOwnerApp().PopValue();
            if (returnObj != null) {
                vParentEdit.editCustomObject(returnObj);
            }
        } catch (Exception ex) {
            // error -8100 is not reported
            IXoneCollection undoCollection = dataCollection;
            if ((undoCollection != null) && (undoCollection.getOwnerApp().getError() != null) && (undoCollection.getOwnerApp().getError().getNumber() == -8100)) {
                return;
            }

            // Errors other than -8100 are posted through the handler as a message holding the
            // exception text.
            ErrorsJobs.ErrorMessage(handler, 0, "Error", ex.getMessage());
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (view instanceof XoneCalendarCellView) {
                Calendar dat = (Calendar) view.getTag();
                if (dat == null) {
                    return;
                }

                // we need to first save the date
                adapter.setSelectedItem(currentViewDate);

                // The cell's own date replaces currentViewDate, after the adapter was given the
                // previous date above.
                Calendar calendar = ((XoneCalendarCellView) view).getDate();
                currentViewDate = calendar;

                dataCollection.setVariables("DATECALENDAR", calendar);
                dataCollection.setVariables("TIMECALENDAR", ((XoneCalendarCellView) view).getSelectedHour());

                // Index of the event under the tap within the cell, negative when none; it is
                // resolved to an object id through the adapter's item map.
                int selectedEvent = ((XoneCalendarCellView) view).getSelectedEvent();

                if (!checkDateSelected()) {
                    switch (nViewMode) {
                        case CALENDAR_MONTH_VIEW:
                            // The collection's default-day-view property picks the drill-down:
                            // only the value "day" opens the hourly day view, and anything else
                            // opens the day-events list.
                            if (TextUtils.equals("day", dataCollection.CollPropertyValue("default-day-view"))) {
                                nViewMode = CALENDAR_DAY_VIEW;
                            } else {
                                nViewMode = CALENDAR_DAYSEVENTS_VIEW;
                            }
                            refreshData(getContext(), currentViewDate);
                            break;
                        case CALENDAR_DAY_VIEW:
                            if (selectedEvent >= 0) {
                                showEvent(dat, selectedEvent);
                            } else {
                                editItem(null);
                            }
                            break;
                        case CALENDAR_WEEK_VIEW:
                            if (selectedEvent >= 0) {
                                showEvent(dat, selectedEvent);
                            } else {
                                nViewMode = CALENDAR_DAY_VIEW;
                                refreshData(getContext(), currentViewDate);
                            }
                            break;

                        default:
                            break;

                    }

                    // After a refresh, adapter belongs to the new page, and it is null when that
                    // page is a day-events list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                onItemClickDayEvents(view);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the day grid aligned with a scrolling hour column. The grid is scrolled so its
        // vertical offset equals minus the top of the column's child at firstVisibleItem. Example:
        // a child whose top is -120 scrolls the grid to y 120.
        if (view instanceof XoneCalendarFixedColumnView) {
            if (vCurrentCalendar != null) {
                if (view.getChildCount() > 0) {
                    View viewChild = view.getChildAt(firstVisibleItem);
                    int top = viewChild.getTop();
                    vCurrentCalendar.scrollTo(viewChild.getScrollX(), -top);
                }
            }
        }
    }

    private void onItemClickDayEvents(View view) {
        // Event rows carry the object id as a String tag; tags of other types are ignored.
        Object obj = view.getTag();
        if (obj == null) {
            return;
        }
        if (obj instanceof String) {
            editItem((String) obj);
        }
    }

    private void editItem(String id) {
        // Opens the framework edit screen through an explicit intent to its class name within the
        // host package, with request code 503. A null or empty id asks for a new object in the
        // collection; otherwise the ID extra names the object. Any exception while building or
        // starting the intent is dropped.
        if (bIsEditOneObject) {
            return;
        }

        Intent vEditIntent;
        try {
            bIsEditOneObject = true;
            vEditIntent = new Intent();
            vEditIntent.setClassName(((Activity) vParentEdit).getPackageName(), "com.pelvera.android.framework.EditView");
            vEditIntent.setAction("android.intent.action.MAIN");

            vEditIntent.putExtra("collname", dataCollection.getName());
            if (TextUtils.isEmpty(id)) {
                vEditIntent.putExtra("newobject", true);
            } else {
                vEditIntent.putExtra("ID", id);
            }
            vEditIntent.putExtra("locked", false);

            ((Activity) vParentEdit).startActivityForResult(vEditIntent, 503);
        } catch (Exception ex) {
        } finally {
            bIsEditOneObject = false;
        }
    }

    /**
     * Looks up the tapped event's object id in the adapter's map of events per day. The map is
     * keyed by Calendar, so the cell date must match a key under Calendar.equals. Example:
     * selectedEvent 2 with a list of two events fails the size check and yields null, which
     * editItem treats as a new object.
     */
    private String getIdFromEvent(Calendar calendar, int selectedEvent) {
        @SuppressWarnings("unchecked")
        List<ListCalendarItemsProperties> eventList = adapter.getListItems().get(calendar);
        if (eventList == null) {
            return null;
        }

        if (selectedEvent < 0) {
            return null;
        }

        if (eventList.size() <= selectedEvent) {
            return null;
        }

        ListCalendarItemsProperties item = eventList.get(selectedEvent);
        if (item == null) {
            return null;
        }

        return item.getsID();
    }

    /**
     * A null id from getIdFromEvent makes editItem create a new object instead of opening one.
     */
    private void showEvent(Calendar calendar, int selectedEvent) {
        String id = getIdFromEvent(calendar, selectedEvent);
        editItem(id);

    }

    /**
     * Returns true whenever the collection defines an ondateselected node, which skips the default
     * tap handling in onItemClick. The action itself runs later, posted to the handler. An object
     * it leaves on the app's value stack is opened for editing, and errors go to handleError.
     */
    private boolean checkDateSelected() {
        IXmlNode ondateselected = dataCollection.getProperties().SelectSingleNode("ondateselected");
        if (ondateselected == null) {
            return false;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dataCollection.ExecuteCollAction("ondateselected");
                    IXoneObject returnObj = (IXoneObject) dataCollection.getOwnerApp().PopValue();
                    if (returnObj != null) {
                        vParentEdit.editCustomObject(returnObj);
                    }
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

        return true;

    }

    public Calendar getCurrentViewDate() {
        return currentViewDate;
    }

    public void setViewMode(int n) {
        nViewMode = n;
    }

    public int getViewMode() {
        return nViewMode;
    }

    /**
     * Reads the contents property of the field named contentName on the object; null when either
     * argument is null.
     */
    private String getContentName(IXoneObject object, String contentName) throws Exception {
        if ((object != null) && (contentName != null)) {
            return object.FieldPropertyValue(contentName, "contents");
        }

        return null;
    }

    /**
     * Refreshes the grid adapter and, on request, refills the day-events list. The list is the one
     * kept from the last page build, or else one found by the calendardayeventview id. When
     * neither exists, only the adapter is refreshed.
     */
    public void notifyDataSetChanged(boolean recreateDayEvents) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (recreateDayEvents) {

            DayEventsListView vEvents = vCurrentDayEvents;
            if (vEvents == null) {
                vEvents = (DayEventsListView) findViewById(R.id.calendardayeventview);
            }
            if (vEvents != null) {
                vEvents.fillDayEvents();
                vEvents.getListAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the date and publishes it to the collection as DATECALENDAR, with TIMECALENDAR reset
     * to 8:00. Every add method calls this, so paging also moves these variables. The field keeps
     * the given instance.
     */
    public void setCurrentViewDate(Calendar calendar) {
        currentViewDate = calendar;
        dataCollection.setVariables("DATECALENDAR", calendar);
        dataCollection.setVariables("TIMECALENDAR", "8:00");
    }

    public void refresh() throws Exception {
        refreshData(getContext(), currentViewDate);
    }

    /**
     * Rebuilds the whole view for date d in the current nViewMode; the adapter and viewport
     * references are dropped first, and the rebuild assigns new ones.
     */
    private void refreshData(Context context, Calendar d) throws Exception {
        adapter = null;
        vCalendarViewAnimator = null;
        createCalendarView(context, dataCollection, d, nViewMode);
    }

    /**
     * Builds one week page: a header row with a spacer and the weekday header, above a scrolling
     * row with the hour column and a seven-column grid. The collection is filtered on the date
     * field from the aligned week start to seven days later. Events load through a data thread
     * into a map shared with the adapter. When no datefrom field can be resolved, the page is
     * returned without a grid.
     */
    private View createCalendarGridWeekView(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        Calendar calendarBegin = (Calendar) calendar.clone();
        ObjUtils.ZeroCalendarTime(calendarBegin);
        calendarBegin.getTimeInMillis();
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        cal.setTime(calendarBegin.getTime());
        int nMaxDays;
        nMaxDays = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (cal.get(Calendar.DAY_OF_WEEK) < nMaxDays) {
            cal.add(Calendar.DATE, 1);
        }

        cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, cal.getFirstDayOfWeek() - 1);

        cal.getTimeInMillis();

        // we need to align the view to the start of week
        int nfdat = calendarBegin.getFirstDayOfWeek();
        // Example: a Wednesday (DAY_OF_WEEK 4) in a locale whose week starts on Monday (2) steps
        // back two days to Monday.
        while (calendarBegin.get(Calendar.DAY_OF_WEEK) != nfdat) {
            calendarBegin.add(Calendar.DATE, -1);
        }

        calendarBegin.getTimeInMillis();

        LinearLayout l1 = new LinearLayout(context);
        l1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.HORIZONTAL);
        l1.addView(l2, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

        ImageView v = new ImageView(context);
        v.setBackgroundColor(Color.BLACK);

        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(16);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        // The spacer and the hour column are both as wide as "MM" measured at text size 16, so the
        // header's left edge matches the grid below.
        int nTextWidth = (int) p.measureText("MM");
        l2.addView(v, nTextWidth, LayoutParams.FILL_PARENT);

        XoneCalendarGridFixHeader gHeader = new XoneCalendarGridFixHeader(context);
        gHeader.drawHeaderGrid(calendarBegin, 3);
        l2.addView(gHeader, LayoutParams.FILL_PARENT, Utils.convertFromDIPtoPixel(getContext(), 18));

        ScrollView s = new ScrollView(context);
        l1.addView(s, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        s.addView(ll, LayoutParams.FILL_PARENT, MAX_ROW_UNITHEIGHT * 24);

        XoneCalendarFixedColumnView gCol = new XoneCalendarFixedColumnView(context);
        gCol.setEnabled(false);
        gCol.setFocusable(false);
        gCol.setFocusableInTouchMode(false);
        ll.addView(gCol, nTextWidth, LayoutParams.FILL_PARENT);

        GridView g = new GridView(context);
        g.setOnItemClickListener(this);
        g.setNumColumns(7);
        g.setOnScrollListener(this);

        // Name of the field mapped to the datefrom attribute in the property list; pages filter
        // and group events by it.
        String datField = XoneRuntimeUtils.getPropFromAttrValue(collection, lstPropData, CALENDAR_PROP_DATEFROM, true, false, true);
        if (TextUtils.isEmpty(datField)) {
            return l1;
        }

        StringBuilder sbFilter = new StringBuilder(datField);
        // Both bounds are formatted by the collection's variantToString with code 8; the upper
        // bound is the week start plus seven days.
        sbFilter.append(">=\'").append(collection.variantToString(calendarBegin, 8)).append("\' AND ").append(datField).append("<=\'");
        Calendar datS = (Calendar) calendarBegin.clone();
        datS.add(Calendar.DAY_OF_YEAR, 7);
        datS.getTime();
        sbFilter.append(collection.variantToString(datS, 8)).append("\'");
        collection.setFilter(sbFilter.toString());

        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<>();
        // The adapter gets nMaxHeight minus the header height, so the header must exist before
        // this page is built; before the header's first layout pass, getHeight returns 0.
        adapter = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(handler, nMaxHeight, collection, lstPropData, listItems, datField), collection, listItems, nViewMode, calendar.get(Calendar.MONTH), calendarBegin, currentViewDate, 7, nMaxHeight - vHeader.getHeight(), nodeOnCellDraw);
        g.setAdapter(adapter);
        ll.addView(g, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        return l1;
    }

    /**
     * Builds a week page and tags it with its date for prev and next. It makes that date current
     * and appends the page to the viewport; the day, day-events and month add methods follow the
     * same order.
     */
    private void addOneWeekToViewAnimator(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        View view = createCalendarGridWeekView(context, collection, calendar);
        view.setTag(calendar);
        setCurrentViewDate(calendar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCalendarViewAnimator.addView(view, lp);
    }

    private void addOneDayEventsToViewAnimator(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        View view = createCalendarDayEventsView(context, collection, calendar);
        view.setTag(calendar);
        setCurrentViewDate(calendar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCalendarViewAnimator.addView(view, lp);
    }

    /**
     * Full rebuild for week mode. It clears this layout, rebuilds the header, inflates the
     * calendarview layout into a new frame and adds the first page to its viewport. The header
     * comes first because the week and day builders read its height.
     */
    private void createCalendarViewWeek(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        removeAllViews();

        createHeader(context, calendar, nViewMode);

        FrameLayout mainLayout = new FrameLayout(context);
        addView(mainLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.calendarview, mainLayout, true);

        vCalendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);

        addOneWeekToViewAnimator(context, collection, calendar);
    }

    /**
     * Same rebuild sequence, ending with a day-events page.
     */
    private void createCalendarViewDayEvents(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        removeAllViews();

        createHeader(context, calendar, nViewMode);

        FrameLayout mainLayout = new FrameLayout(context);
        addView(mainLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.calendarview, mainLayout, true);

        vCalendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);

        addOneDayEventsToViewAnimator(context, collection, calendar);
    }

    /**
     * Same rebuild sequence, ending with an hourly day page.
     */
    private void createCalendarViewDay(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        removeAllViews();

        createHeader(context, calendar, nViewMode);

        FrameLayout mainLayout = new FrameLayout(context);
        addView(mainLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.calendarview, mainLayout, true);

        vCalendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);

        addOneDayToViewAnimator(context, collection, calendar);
    }

    private void addOneDayToViewAnimator(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        View view = createCalendarGridDayView(context, collection, calendar);
        view.setTag(calendar);
        setCurrentViewDate(calendar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCalendarViewAnimator.addView(view, lp);
    }

    /**
     * The month page takes the grid collection and the events-list collection separately.
     */
    private void addOneMonthToViewAnimator(Context context, IXoneCollection collectionGrid, IXoneCollection collectionList, Calendar calendar) throws Exception {
        View view = createCalendarGridMonthView(context, collectionGrid, collectionList, calendar);
        view.setTag(calendar);
        setCurrentViewDate(calendar);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCalendarViewAnimator.addView(view, lp);
    }

    /**
     * Same rebuild sequence, ending with a month page built from both collections.
     */
    private void createCalendarViewMonth(Context context, IXoneCollection collectionGrid, IXoneCollection collectionList, Calendar calendar) throws Exception {
        removeAllViews();

        createHeader(context, calendar, nViewMode);

        FrameLayout mainLayout = new FrameLayout(context);
        addView(mainLayout, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        LayoutInflater li = LayoutInflater.from(context);
        li.inflate(R.layout.calendarview, mainLayout, true);

        vCalendarViewAnimator = (CurlViewAnimator) findViewById(R.id.calendarviewport);

        addOneMonthToViewAnimator(context, collectionGrid, collectionList, calendar);
    }

    /**
     * Builds one hourly day page: a scrolling row 1440 pixels tall with the hour column and a
     * single-column grid, which becomes vCurrentCalendar. The collection is filtered on the date
     * field between the date formatted with code 8 and the same date formatted with code 12.
     * Without a datefrom field, the page has no grid.
     */
    private View createCalendarGridDayView(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        Calendar calendarBegin = (Calendar) calendar.clone();

        LinearLayout l1 = new LinearLayout(context);
        l1.setOrientation(LinearLayout.VERTICAL);
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStrokeWidth(2);
        p.setTextSize(16);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(true);
        int nTextWidth = (int) p.measureText("MM");

        ScrollView s = new ScrollView(context);
        l1.addView(s, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        s.addView(ll, LayoutParams.FILL_PARENT, MAX_ROW_UNITHEIGHT * 24);

        XoneCalendarFixedColumnView gCol = new XoneCalendarFixedColumnView(context);
        gCol.setEnabled(false);
        gCol.setFocusable(false);
        gCol.setFocusableInTouchMode(false);
        ll.addView(gCol, nTextWidth, LayoutParams.FILL_PARENT);

        vCurrentCalendar = new XoneCalendarGridView(context);
        vCurrentCalendar.setOnItemClickListener(this);
        vCurrentCalendar.setNumColumns(1);

        String datField = XoneRuntimeUtils.getPropFromAttrValue(collection, lstPropData, CALENDAR_PROP_DATEFROM, true, false, true);
        if (TextUtils.isEmpty(datField)) {
            return l1;
        }

        collection.setFilter(new StringBuilder(datField).append(">=\'").append(collection.variantToString(calendarBegin, 8)).append("\' AND ").append(datField).append("<=\'").append(collection.variantToString(calendarBegin, 12)).append("\'").toString());

        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<>();
        adapter = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(handler, nMaxHeight, collection, lstPropData, listItems, datField), collection, listItems, nViewMode, calendar.get(Calendar.MONTH), calendarBegin, currentViewDate, 1, nMaxHeight - vHeader.getHeight(), nodeOnCellDraw);
        vCurrentCalendar.setAdapter(adapter);
        ll.addView(vCurrentCalendar, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        return l1;
    }

    /**
     * Builds a month page: a weekday header and a seven-column grid spanning whole weeks around
     * the month, plus a day-events list. They are stacked in portrait and placed side by side in
     * landscape. The range starts on the first day of the week holding the 1st and ends on the
     * last day of the week holding the month's last day.
     */
    private View createCalendarGridMonthView(Context context, IXoneCollection collectionGrid, IXoneCollection collectionList, Calendar calendar) throws Exception {
        int nMonthDays = 0;
        int nMaxDays = 0;

        Calendar calendarBegin = (Calendar) calendar.clone();
        calendarBegin.set(Calendar.DAY_OF_MONTH, 1);
        calendarBegin.set(Calendar.HOUR_OF_DAY, 0);
        calendarBegin.set(Calendar.MINUTE, 0);
        calendarBegin.set(Calendar.SECOND, 0);

        calendarBegin.getTimeInMillis();

        // find the last day of the month, aligned to the end of its week
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        cal.setTime(calendarBegin.getTime());

        nMonthDays = calendarBegin.getActualMaximum(Calendar.DAY_OF_MONTH);
        cal.set(Calendar.DAY_OF_MONTH, nMonthDays);

        cal.getTimeInMillis();

        // For a Gregorian calendar the actual maximum DAY_OF_WEEK is 7 (Saturday), so cal moves
        // forward to Saturday. Adding firstDayOfWeek - 1 then lands on Sunday for Monday-first
        // weeks and stays on Saturday for Sunday-first weeks.
        nMaxDays = cal.getActualMaximum(Calendar.DAY_OF_WEEK);
        while (cal.get(Calendar.DAY_OF_WEEK) < nMaxDays) {
            cal.add(Calendar.DATE, 1);
        }

        cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_YEAR, cal.getFirstDayOfWeek() - 1);
        cal.getTimeInMillis();

        // we need to align the view to the start of week
        int nfdat = calendarBegin.getFirstDayOfWeek();
        while (calendarBegin.get(Calendar.DAY_OF_WEEK) != nfdat) {
            calendarBegin.add(Calendar.DATE, -1);
        }

        calendarBegin.getTimeInMillis();

        LinearLayout l = new LinearLayout(context);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            l.setOrientation(LinearLayout.VERTICAL);
        } else {
            l.setOrientation(LinearLayout.HORIZONTAL);
        }

        LinearLayout l2 = new LinearLayout(context);
        l2.setOrientation(LinearLayout.VERTICAL);
        XoneCalendarGridFixHeader gHeader = new XoneCalendarGridFixHeader(context);
        gHeader.drawHeaderGrid(calendarBegin, 1);
        l2.addView(gHeader, LayoutParams.FILL_PARENT, Utils.convertFromDIPtoPixel(getContext(), 18));
        GridView g = new GridView(context);
        g.setOnItemClickListener(this);
        g.setNumColumns(7);

        // Inclusive day count of the range. Example: take a 30-day month whose 1st is a Wednesday,
        // with Monday-first weeks. The range runs from the Monday two days before the 1st to the
        // Sunday three days after the 30th, 2 + 30 + 3 = 35 days.
        nMaxDays = (int) ((cal.getTimeInMillis() - calendarBegin.getTimeInMillis()) / 86400000L) + 1;

        // round the day count up to whole weeks
        int nMaxColumnDays;
        // Example: 36 days gives 36 / 7 * 7 = 35, which is less than 36, so there are (5 + 1) * 7
        // = 42 cells; 35 days stays 35.
        if ((nMaxDays / 7) * 7 < nMaxDays) {
            nMaxColumnDays = (nMaxDays / 7 + 1) * 7;
        } else {
            nMaxColumnDays = nMaxDays;
        }

        String datField;
        datField = XoneRuntimeUtils.getPropFromAttrValue(collectionGrid, lstPropData, CALENDAR_PROP_DATEFROM, true, false, true);

        if (TextUtils.isEmpty(datField)) {
            return l;
        }
        // The grid query runs from the range start to the start plus nMaxColumnDays days, sorted
        // by the date field.
        StringBuilder sbFilter = new StringBuilder(datField).append(">=\'").append(collectionGrid.variantToString(calendarBegin, 8)).append("\' AND ").append(datField).append("<=\'");
        Calendar datS = (Calendar) calendarBegin.clone();
        datS.add(Calendar.DAY_OF_YEAR, nMaxColumnDays);
        datS.getTime();
        sbFilter.append(collectionGrid.variantToString(datS, 8)).append("\'");
        collectionGrid.setFilter(sbFilter.toString());
        collectionGrid.setSort(datField);

        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<>();
        // The adapter's cell-area height is half the height in portrait and, in landscape, the
        // full height less 48 dp and 22 dp.
        g.setAdapter(adapter = new XoneCalendarGridAdapter(context, new XoneCalendarDataThread(handler, nMaxHeight, collectionGrid, lstPropData, listItems, datField), collectionGrid, listItems, nViewMode, calendar.get(Calendar.MONTH), calendarBegin, currentViewDate, nMaxColumnDays,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? nMaxHeight / 2 : nMaxHeight - Utils.convertFromDIPtoPixel(context, 48) - Utils.convertFromDIPtoPixel(context, 22),
                nodeOnCellDraw));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            l2.addView(g, LayoutParams.WRAP_CONTENT, nMaxHeight / 2);
        } else {
            l2.addView(g, nMaxWidth / 2, nMaxHeight);
        }

        l.addView(l2, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Events-list limit: 10, or 20 on tablets, unless the collection's max-events property
        // gives a number.
        int maxEvents = 10;
        if (Utils.isTablet(getContext())) {
            maxEvents = 20;
        }

        maxEvents = NumberUtils.SafeToInt(collectionGrid.CollPropertyValue("max-events"), maxEvents);
        DayEventsListView vEvents;
        // With no separate events collection, getRemoteCollection returns the same one. The list
        // then shares the grid's event map and gets no data thread of its own. Otherwise the
        // events collection gets the grid's date filter and sort, its own map and thread, and a
        // fixed limit of 10.
        if (collectionGrid.equals(collectionList)) {
            vEvents = createDayEvents(context, null, listItems, calendar, maxEvents);
        } else {
            HashMap<Calendar, List<ListCalendarItemsProperties>> listItems2 = new HashMap<>();
            collectionList.setFilter(new StringBuilder(datField).append(">=\'").append(collectionGrid.variantToString(calendarBegin, 8)).append("\' AND ").append(datField).append("<=\'").append(collectionGrid.variantToString(datS, 8)).append("\'").toString());
            collectionList.setSort(datField);

            vEvents = createDayEvents(context, new XoneCalendarDataThread(handler, nMaxHeight, collectionList, lstPropData, listItems2, datField, 10), listItems2, calendar, 10);
        }
        vEvents.setOnItemClickListener(this);
        // The fixed id lets notifyDataSetChanged find the list by lookup.
        vEvents.setId(R.id.calendardayeventview);
        l.addView(vEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCurrentDayEvents = vEvents;
        return l;
    }

    /**
     * Creates the dark-gray events list for a month page, passing 31 and the event limit; db is
     * null when the list reads the grid's map.
     */
    private DayEventsListView createDayEvents(Context context, XoneCalendarDataThread db, Map<Calendar, List<ListCalendarItemsProperties>> listItems, Calendar calendar, int maxEvents) {
        DayEventsListView vEvents = new DayEventsListView(context);
        vEvents.setData(db, listItems, calendar, 31, maxEvents);
        vEvents.setBackgroundColor(Color.DKGRAY);
        return vEvents;
    }

    /**
     * Builds a day-events page: a single list of the date's events, filtered like the day view
     * with codes 8 and 12 and given 31 and 30. No grid exists in this mode, so adapter is cleared.
     */
    private View createCalendarDayEventsView(Context context, IXoneCollection collection, Calendar calendar) throws Exception {
        Calendar calendarBegin = (Calendar) calendar.clone();
        ObjUtils.ZeroCalendarTime(calendarBegin);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);

        String datField = XoneRuntimeUtils.getPropFromAttrValue(collection, lstPropData, CALENDAR_PROP_DATEFROM, true, false, true);

        if (TextUtils.isEmpty(datField)) {
            return l;
        }
        collection.setFilter(new StringBuilder(datField).append(">=\'").append(collection.variantToString(calendarBegin, 8)).append("\' AND ").append(datField).append("<=\'").append(collection.variantToString(calendarBegin, 12)).append("\'").toString());

        HashMap<Calendar, List<ListCalendarItemsProperties>> listItems = new HashMap<>();
        DayEventsListView vEvents = new DayEventsListView(context);
        vEvents.setData(new XoneCalendarDataThread(handler, nMaxHeight, collection, lstPropData, listItems, datField), listItems, calendar, 31, 30);
        vEvents.setBackgroundColor(Color.DKGRAY);

        vEvents.setOnItemClickListener(this);
        vEvents.setId(R.id.calendardayeventview);
        l.addView(vEvents, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        vCurrentDayEvents = vEvents;

        adapter = null;
        return l;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    /**
     * Writes the period title into the header. Day and day-events show the full date; week shows
     * the week number and its month, plus the end month when the week crosses months; month shows
     * month and year. The second-line text view is used when the header is extended, and a missing
     * view skips the update.
     */
    private void RefreshHeader(Context context, Calendar calendar, int nViewMode)
    {
        TextView txtMonth;
        if (bHeaderExtended)
            txtMonth = (TextView) vHeader.findViewById(R.id.calendarheadertext2);
        else
            txtMonth = (TextView) vHeader.findViewById(R.id.calendarheadertext);

        if (txtMonth == null)
            return;

        switch (nViewMode) {
            case CALENDAR_DAY_VIEW:
            case CALENDAR_DAYSEVENTS_VIEW:
                txtMonth.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE));
                break;
            case CALENDAR_WEEK_VIEW:
                Calendar BeginWeek = (Calendar) calendar.clone();
                // Moves to the first day of the same week.
                BeginWeek.set(Calendar.DAY_OF_WEEK, BeginWeek.getFirstDayOfWeek());
                BeginWeek.getTimeInMillis();
                StringBuilder sbWeek = new StringBuilder();
                sbWeek.append(getContext().getString(R.string.week)).append(" ").append(calendar.get(Calendar.WEEK_OF_YEAR)).append(" (").append(DateUtils.formatDateTime(context, BeginWeek.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                Calendar EndWeek = (Calendar) BeginWeek.clone();
                EndWeek.add(Calendar.DAY_OF_YEAR, 6);
                EndWeek.getTimeInMillis();
                // Example: a week starting on the 29th ends in the next month, so both months
                // appear in the parentheses.
                if (BeginWeek.get(Calendar.MONTH) != EndWeek.get(Calendar.MONTH)) {
                    sbWeek.append(" - ").append(DateUtils.formatDateTime(context, EndWeek.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                }
                txtMonth.setText(sbWeek.append(")").toString());
                break;
            case CALENDAR_MONTH_VIEW:
                txtMonth.setText(DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY));
                break;
        }
    }

    /**
     * Reuses an existing calendarheader view, or inflates calendarviewheader into a new row at the
     * top. Each button gets the date as tag and this view as listener. Collection actions are
     * inserted right after the new-object button. The selector icons show the mode a tap would
     * switch to, matching onClick's toggles.
     */
    private void createHeader(Context context, Calendar calendar, int nViewMode) {
        vHeader = (LinearLayout) findViewById(R.id.calendarheader);

        if (vHeader == null) {
            vHeader = new LinearLayout(context);
            vHeader.setOrientation(LinearLayout.HORIZONTAL);
            addView(vHeader, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            LayoutInflater li = LayoutInflater.from(context);
            li.inflate(R.layout.calendarviewheader, vHeader, true);
        }

        ImageButton v = (ImageButton) vHeader.findViewById(R.id.calendarprev);
        if (v != null) {
            v.setTag(calendar);
            v.setOnClickListener(this);
        }

        v = (ImageButton) vHeader.findViewById(R.id.calendarnext);
        if (v != null) {
            v.setTag(calendar);
            v.setOnClickListener(this);
        }

        v = (ImageButton) vHeader.findViewById(R.id.calendarnew);
        if (v != null) {
            LinearLayout vLine1 = (LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline1);
            createCollActions(context, vLine1, vLine1.indexOfChild(v) + 1, dataCollection);

            v.setTag(calendar);
            v.setOnClickListener(this);
            if (Utils.checkMask(nCollMask, 1)) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

        v = (ImageButton) vHeader.findViewById(R.id.calendarsel1);
        if (v != null) {
            // Example: in day mode sel1 switches to week, so it shows the week icon; in month or
            // week mode it shows the day icon.
            if (nViewMode == CALENDAR_DAY_VIEW) {
                v.setBackgroundResource(R.drawable.calendar_selection_week_48);
            } else {
                v.setBackgroundResource(R.drawable.calendar_selection_day_48);
            }
            v.setTag(calendar);
            v.setOnClickListener(this);
        }

        v = (ImageButton) vHeader.findViewById(R.id.calendarsel2);
        if (v != null) {
            if (nViewMode == CALENDAR_MONTH_VIEW) {
                v.setBackgroundResource(R.drawable.calendar_selection_week_48);
            } else {
                v.setBackgroundResource(R.drawable.calendar_selection_month_48);
            }
            v.setTag(calendar);
            v.setOnClickListener(this);
        }

        // A width of 600 or less shows the second header line and blanks the first title, since
        // RefreshHeader then writes to calendarheadertext2.
        bHeaderExtended = nMaxWidth <= 600;
        if (bHeaderExtended) {
            ((LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(LinearLayout.VISIBLE);
            ((TextView) vHeader.findViewById(R.id.calendarheadertext)).setText(null);
        } else {
            ((LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(LinearLayout.GONE);
        }

        RefreshHeader(context, calendar, nViewMode);

    }

    /**
     * Adds a 48 dp image button for each child of the collection's coll-actions node. All buttons
     * are inserted at the same index, so each new one lands before the previous one, and the last
     * action ends up right after the new-object button. Ids are 100 plus the node index and tags
     * are action names, which onClick routes to executeCollAction.
     */
    private void createCollActions(Context context, LinearLayout vLine, int insertIndex, IXoneCollection dataCollection) {
        if (dataCollection == null) {
            return;
        }
        if (vLine == null) {
            return;
        }
        IXmlNode collActions = dataCollection.getProperties().SelectSingleNode("coll-actions");
        if (collActions == null) {
            return;
        }
        IXmlNodeList collActionsNodes = collActions.getChildNodes();
        if (collActionsNodes == null) {
            return;
        }
        if (collActionsNodes.count() == 0) {
            return;
        }
        for (int i = 0; i < collActionsNodes.count(); i++) {
            IXmlNode actionNode = collActionsNodes.get(i);
            String actionName = actionNode.getAttrValue("name");

            String actionImage = actionNode.getAttrValue("icon");

            int lmargin = Utils.getMarginFromString(getContext(), actionNode.getAttrValue("lmargin"), nMaxWidth);
            int tmargin = Utils.getMarginFromString(getContext(), actionNode.getAttrValue("tmargin"), nMaxWidth);
            // A zero left margin falls back to 5 before conversion to pixels.
            if (lmargin == 0) {
                lmargin = 5;
            }

            ImageButton v = new ImageButton(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.convertFromDIPtoPixel(context, 48), Utils.convertFromDIPtoPixel(context, 48));
            lp.setMargins(Utils.convertFromDIPtoPixel(context, lmargin), Utils.convertFromDIPtoPixel(context, tmargin), 0, 0);
            vLine.addView(v, insertIndex, lp);

            if (TextUtils.isEmpty(actionImage)) {
                v.setBackgroundResource(R.drawable.add_event_48);
            } else {
                // Icons load by file name from the app's path, with the add-event drawable as
                // fallback.
                v.setBackgroundDrawable(DrawUtils.loadExternalResFile(context, dataCollection.getOwnerApp().getAppPath(), actionImage, R.drawable.add_event_48));
            }
            v.setId(i + 100);
            v.setTag(actionName);
            v.setOnClickListener(this);

        }

    }

    /**
     * Returns the collection named by the mode's remote-coll-month, remote-coll-events,
     * remote-coll-week or remote-coll-day property. In other cases (no such property, no
     * collection found, or an exception) the source collection itself is returned.
     */
    private IXoneCollection getRemoteCollection(IXoneCollection collection, int viewMode) {
        try {
            IXoneCollection remoteCollection = null;

            switch (viewMode) {
                case CALENDAR_MONTH_VIEW:
                    if ((null != collection) && (!StringUtils.IsEmptyString(collection.CollPropertyValue("remote-coll-month")))) {
                        remoteCollection = collection.getOwnerApp().GetCollection(collection.CollPropertyValue("remote-coll-month"));
                    }
                    break;

                case CALENDAR_DAYSEVENTS_VIEW:
                    if ((null != collection) && (!StringUtils.IsEmptyString(collection.CollPropertyValue("remote-coll-events")))) {
                        remoteCollection = collection.getOwnerApp().GetCollection(collection.CollPropertyValue("remote-coll-events"));
                    }
                    break;

                case CALENDAR_WEEK_VIEW:
                    if ((null != collection) && (!StringUtils.IsEmptyString(collection.CollPropertyValue("remote-coll-week")))) {
                        remoteCollection = collection.getOwnerApp().GetCollection(collection.CollPropertyValue("remote-coll-week"));
                    }
                    break;

                case CALENDAR_DAY_VIEW:
                    if ((null != collection) && (!StringUtils.IsEmptyString(collection.CollPropertyValue("remote-coll-day")))) {
                        remoteCollection = collection.getOwnerApp().GetCollection(collection.CollPropertyValue("remote-coll-day"));
                    }
                    break;
            }

            // The remote collection inherits the source's developed link filter and filter; each
            // page builder then sets its own date filter on it.
            if (null != remoteCollection) {
                remoteCollection.setLinkFilter(collection.getDevelopedLinkFilter());
                remoteCollection.setFilter(collection.getDevelopedFilter());
                return remoteCollection;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return collection;
    }

    /**
     * Dispatches a full rebuild to the builder for the mode, with the collection resolved for that
     * mode; month mode also resolves the events collection. Page curling is turned off after the
     * build.
     */
    private void createCalendarView(Context context, IXoneCollection collection, Calendar calendar, int nViewMode) throws Exception {
        switch (nViewMode) {
            case CALENDAR_MONTH_VIEW:
                createCalendarViewMonth(context, getRemoteCollection(collection, nViewMode), getRemoteCollection(collection, CALENDAR_DAYSEVENTS_VIEW), calendar);
                break;
            case CALENDAR_DAY_VIEW:
                createCalendarViewDay(context, getRemoteCollection(collection, nViewMode), calendar);
                break;
            case CALENDAR_DAYSEVENTS_VIEW:
                createCalendarViewDayEvents(context, getRemoteCollection(collection, nViewMode), calendar);
                break;
            case CALENDAR_WEEK_VIEW:
                createCalendarViewWeek(context, getRemoteCollection(collection, nViewMode), calendar);
                break;
            default:
                break;
        }
        vCalendarViewAnimator.setEnabledCurl(false);
    }

    /**
     * Errors go to the hosting activity's handler when the context provides one, and otherwise to
     * the stack trace.
     */
    private void handleError(Exception ex) {
        Context context = getContext();
        if (context instanceof IXoneActivity) {
            ((IXoneActivity) context).handleError(ex);
        } else {
            ex.printStackTrace();
        }
    }

}
