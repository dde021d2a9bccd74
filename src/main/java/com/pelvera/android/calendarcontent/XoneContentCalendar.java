/*
 * Shows the records of a contents collection as a paged calendar in month, week, day or day-events
 * mode, inside a vertical LinearLayout that holds a header toolbar above a CurlViewPager. Creation
 * through either createView reads the field properties of the host object for sPropName, resolves
 * the contents collection and builds the header, the pager and its XoneCalendarAdapter.
 * onPageSelected then binds calendarAdapter to the grid of the visible page. Header buttons and
 * grid-cell clicks switch modes, move pages, open the editor or fire the collection's script
 * nodes. Refresh either rebuilds everything when the configured mode differs from the current one,
 * or applies a pending "moveto" and reloads the visible page's data.
 */
package com.pelvera.android.calendarcontent;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.controls.curl.CurlViewPager;
import com.pelvera.android.utils.Utils;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XonePropData;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.controls.EditExecuteCollActionAsyncTask;
import com.pelvera.ui.errors.ErrorsJobs;
import com.pelvera.ui.runtime.XoneRuntimeUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

/**
 * Acts as its own listener for header buttons, grid and list item clicks, long clicks and pager
 * page changes. The context-menu, long-click, list-scroll and pager scroll callbacks below are
 * empty.
 */
@ScriptAllowed
public class XoneContentCalendar
        extends LinearLayout
        implements IXoneView,
        View.OnCreateContextMenuListener,
        View.OnClickListener,
        View.OnLongClickListener,
        AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener,
        IDisposable,
        CurlViewPager.OnPageChangeListener {

    /**
     * The view constructors only pass through to LinearLayout. All calendar setup happens later,
     * in createView or init.
     */
    public XoneContentCalendar(final Context context) {
        super(context);
    }

    public XoneContentCalendar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public XoneContentCalendar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public XoneContentCalendar(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Attribute names that identify calendar fields of the collection. Within this class, only
     * CALENDAR_PROP_DATEFROM is looked up, in refreshDataset.
     */
    public static final String CALENDAR_PROP_SUBJECT = "subject";
    public static final String CALENDAR_PROP_TOOLTIP = "calendar-tooltip";
    public static final String CALENDAR_PROP_PLACE = "calendar-place";
    public static final String CALENDAR_PROP_DESCRIPTION = "calendar-description";
    public static final String CALENDAR_PROP_DATEFROM = "datefrom";
    public static final String CALENDAR_PROP_TIMEFROM = "timefrom";
    public static final String CALENDAR_PROP_TIMETO = "timeto";
    public static final String CALENDAR_PROP_DATETO = "dateto";
    public static final String CALENDAR_PROP_DURATION = "duration";
    public static final String CALENDAR_PROP_ALLDAY = "allday";
    /**
     * View mode codes stored in nViewMode and tested in the switches below. getInternalViewMode
     * falls back to month when the "calendar-viewmode" property is empty or not recognized.
     */
    public static final int    CALENDAR_MONTH_VIEW = 0;
    public static final int    CALENDAR_DAY_VIEW = 1;
    public static final int    CALENDAR_WEEK_VIEW = 2;
    public static final int    CALENDAR_DAYSEVENTS_VIEW = 3;

    /**
     * Returns the style object that createView or init stores. When no XoneCSSCalendar is
     * supplied, creation builds one from the object and property data.
     */
    @Override
    public IXoneCSSBaseObject getCSSItem() {
        return cssItem;
    }

    /**
     * Set only by the IXoneView createView and Refresh. The PropData-based createView leaves it
     * null, so isHidden then always reports false.
     */
    private XoneDataLayout dataLayout;
    private XoneCSSCalendar cssItem;
    /**
     * Pixel size resolved from the "width" and "height" field properties. It is passed to the
     * pager adapter, and nWidth also decides the header layout and the collection-action margins.
     */
    private int nWidth;
    private int nHeight;
    private String sPropName;
    /**
     * Zoom factors given to ControlsUtils.applyPaddingToView and Utils.getZoom at the end of init.
     */
    private int nZoomX;
    private int nZoomY;
    private int nParentWidth;
    private int nParentHeight;
    private int nScreenWidth;
    private int nScreenHeight;
    /**
     * A new pager is created on every createPagerContent call, so any reference kept from before a
     * rebuild points at a detached view.
     */
    private CurlViewPager vCalendarViewAnimator;
    /**
     * Starts from the "calendar-viewmode" property. Header buttons and grid clicks change it, and
     * a later refresh that finds it different from the property rebuilds the calendar in the
     * property's mode.
     */
    private int nViewMode;
    private LinearLayout vHeader;
    /**
     * Edit mask read from the collection's "editmask" property; it is 255 when the property is
     * empty. When parsing fails the previous value stays, which is 0 on first creation. Mask bit 1
     * decides whether the new-item button is shown.
     */
    private int nCollMask;
    /**
     * True when nWidth is 600 or less. It selects the second header line's text view for the date
     * caption.
     */
    private boolean bHeaderExtended;
    /**
     * Read from "show-events" (default false) and passed to the pager adapter as its
     * compressed-view flag.
     */
    private boolean bIsDayEventVisible;

    public static final String DAY_START_HOUR = "day-start-hour";
    public static final String DAY_END_HOUR = "day-end-hour";
    public static final String DAY_CELL_HEIGHT = "day-cell-height";
    public static final String WEEK_CELL_HEIGHT = "week-cell-height";
    public static final String CALENDAR_USE_CLONE = "use-clone";
    public static final String MONTH_CELL_HEIGHT = "month-cell-height";
    public static final String WEEK_DAYS = "week-days";
    public static final String WEEK_START_HOUR = "week-start-hour";
    public static final String WEEK_END_HOUR = "week-end-hour";
    public static final String WEEK_SHOW_HEADER_MASK = "week-show-header-mask";
    public static final String MONTH_SHOW_HEADER_MASK = "month-show-header-mask";

    /**
     * Parallel to extendedDefault: createProperties pairs entries by index, so both arrays must
     * keep the same length and order.
     */
    private static final String[]      extendedProperties =
            {
                MONTH_CELL_HEIGHT,
                    WEEK_CELL_HEIGHT,
                    DAY_CELL_HEIGHT,
                    WEEK_DAYS,
                    WEEK_START_HOUR,
                    WEEK_END_HOUR,
                    WEEK_SHOW_HEADER_MASK,
                    MONTH_SHOW_HEADER_MASK,
                    DAY_START_HOUR,
                    DAY_END_HOUR,
                    CALENDAR_USE_CLONE
            };

    /**
     * Defaults are strings because they go into the same map as raw property values. For example,
     * a missing "week-days" property yields "7".
     */
    private static final String[]      extendedDefault =
            {
                    "60",               //MONTH_CELL_HEIGHT,
                    "60",               //WEEK_CELL_HEIGHT,
                    "80",               //DAY_CELL_HEIGHT,
                    "7",                //WEEK_DAYS,
                    "0",                //WEEK_START_HOUR,
                    "24",               //WEEK_END_HOUR,
                    "3",                //WEEK_SHOW_HEADER_MASK,
                    "1",                //MONTH_SHOW_HEADER_MASK,
                    "0",                //DAY_START_HOUR,
                    "24",               //DAY_END_HOUR,
                    "true"              //CALENDAR_USE_CLONE,
            };

    /**
     * From "paging-enabled" (default true). When false, the pager gets an off-screen page limit of
     * 0 and swallows all touches.
     */
    private boolean bAllowPageSwipe;

    /**
     * The "oncelldraw" node is passed to the pager adapter as is. The two flags below only record
     * whether the "onpageselected" and "ondateselected" nodes exist.
     */
    private IXmlNode xmlOnCellDraw;
    public static final String CALENDAR_EVENT_ONCELLDRAW = "oncelldraw";
    private boolean bOnPageSelected;
    public static final String CALENDAR_EVENT_ONPAGESELECTED = "onpageselected";
    private boolean bOnDateSelected;
    public static final String CALENDAR_EVENT_ONDATESELECTED = "ondateselected";

    public static final String CALENDAR_VIEWMODE_DAY = "day";
    public static final String CALENDAR_VIEWMODE_EVENTS = "event";
    public static final String CALENDAR_VIEWMODE_WEEK = "week";

    /**
     * Replaced by each call to the seven-argument createCalendarView.
     */
    private XoneCalendarAdapter pagerAdapter;

    /**
     * Becomes true only at the end of a successful creation. Until then, Refresh routes to
     * createView instead of refreshing.
     */
    @Override
    public boolean isCreated() {
        return bIsCreated;
    }

    /**
     * Stores the host, layout, size and zoom values, then delegates the rest to init. A style item
     * that is not an XoneCSSCalendar is ignored here, and init builds one if the field is still
     * null.
     */
    @Override
    public void createView(
            final Context context,
            final IXoneAndroidApp app,
            final IEditBaseContent vParent,
            final IXoneObject dataObject,
            final XoneDataLayout dataLayout,
            final Boolean nIndex,
            final Boolean bFirstList,
            final Boolean bNewCol,
            final Boolean bStdAlone,
            final IXoneCSSBaseObject cssItem,
            final int nParentWidth,
            final int nParentHeight,
            final int nScreenWidth,
            final int nScreenHeight,
            final int flags,
            final List<FrameBitmapData> frameBitmaps,
            final int nZoomX,
            final int nZoomY
    ) throws Exception {
        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        if (cssItem instanceof XoneCSSCalendar)
            this.cssItem = (XoneCSSCalendar) cssItem;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // The property name is the key for every FieldPropertyValue lookup that follows.
        this.sPropName = dataLayout.getPropData().getPropName();
        // The parent's UI handler is passed to the adapters, the async tasks and the error
        // dialogs.
        handler = vParent.getUiHandler();

        init();
    }

    /**
     * bIsEditOneObject guards editItem against being re-entered while it is launching the editor.
     */
    private boolean bIsCreated;
    private boolean bIsEditOneObject;

    /**
     * Before the first creation this behaves like createView and returns. Afterwards it stores the
     * same fields as createView but calls doRefreshInternal instead of init, so the existing pager
     * is kept unless the view mode changed.
     */
    @Override
    public void Refresh(Context context, IXoneAndroidApp app, IEditBaseContent vParent, IXoneObject dataObject, XoneDataLayout dataLayout, Boolean bStdAlone, IXoneCSSBaseObject cssItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight, int flags, List<FrameBitmapData> frameBitmaps, int nZoomX, int nZoomY) throws Exception {
        if (!bIsCreated)
        {
            createView(
                    context,
                    app,
                    vParent,
                    dataObject,
                    dataLayout,
                    false,
                    false,
                    false,
                    bStdAlone,
                    cssItem,
                    nParentWidth,
                    nParentHeight,
                    nScreenWidth,
                    nScreenHeight,
                    flags,
                    frameBitmaps,
                    nZoomX,
                    nZoomY
            );

            return;
        }

        this.vParent = vParent;
        this.dataObject = dataObject;
        this.dataLayout = dataLayout;

        if (cssItem instanceof XoneCSSCalendar)
            this.cssItem = (XoneCSSCalendar) cssItem;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        this.sPropName = dataLayout.getPropData().getPropName();
        handler = vParent.getUiHandler();

        doRefreshInternal();
    }

    /**
     * Nulls the object references held by the view, and empties lstPropData before dropping it.
     * Nothing is detached from the pager or the parent here.
     */
    @Override
    public boolean dispose() {
        sContentsName = null;
        sPropName = null;
        vHeader = null;
        dataObject = null;

        if (lstPropData != null) {
            lstPropData.clear();
            lstPropData = null;
        }

        handler = null;
        vParent = null;
        dataCollection = null;
        vCalendarViewAnimator = null;
        currentViewDate = null;

        calendarAdapter = null;
        xmlOnCellDraw = null;
        cssItem = null;

        pagerAdapter = null;

        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Binds calendarAdapter to the grid of the page now shown, so later clicks, moves and month
     * queries act on that page. It returns early, leaving calendarAdapter as it was, when the
     * pager has no adapter, the page is not a ViewGroup or no GridView is tagged "##GRIDVIEW##".
     */
    @Override
    public void onPageSelected(int position) {
        final PagerAdapter pagerAd = vCalendarViewAnimator.getAdapter();

        if (pagerAd == null)
            return;

        // Asks the adapter for the page object at this position. Only a ViewGroup page is handled.
        Object objItem = pagerAd.instantiateItem(vCalendarViewAnimator, position);

        if (!(objItem instanceof ViewGroup))
            return;

        View view = ((ViewGroup) objItem).findViewWithTag("##GRIDVIEW##");

        if (!(view instanceof GridView))
            return;

        calendarAdapter = (XoneCalendarGridAdapter) ((GridView) view).getAdapter();

        if (calendarAdapter == null)
            return;

        // A date clicked on a cell is carried over to a page of the same month (months only, not
        // years are compared) and then cleared. Otherwise it stays pending for a later page.
        if (clickViewDate != null)
        {
            if (calendarAdapter.getCurrentMonth() == clickViewDate.get(Calendar.MONTH))
            {
                calendarAdapter.setSelectedItem(clickViewDate);
                clickViewDate = null;
            }
        }

        // Runs after the binding so the script task sees the new page's month, first date and
        // total days.
        doExecuteNodePageSelected();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Redraws the current grid first so its selection state is refreshed. Row views from the
     * day-events list go to the list handler; calendar cells go to doGridClick. Any exception is
     * handed to handleError instead of escaping the listener.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try
        {
            if (calendarAdapter != null)
                calendarAdapter.notifyDataSetChanged();

            if (!(view instanceof XoneCalendarCellView)) {
                doListViewClick(view);
            }

            if (view instanceof XoneCalendarCellView)
                doGridClick((XoneCalendarCellView) view);

        }
        catch (Exception e)
        {
            handleError(
                    e
            );
        }
    }

    @Override
    public void setExternalEnabled(boolean enabled) {
    }

    /**
     * When the configured mode differs from nViewMode, it resets the time of currentViewDate to
     * midnight, re-reads the extended properties and flags, rebuilds header and pager, and returns
     * without reloading data. Otherwise it syncs visibility and, only when visible, applies a
     * pending move and reloads the current page.
     */
    private void doRefreshInternal() throws Exception {
        final int nNewMode = getInternalViewMode(dataObject, sPropName);

        if (nViewMode != nNewMode) {
            nViewMode = nNewMode;

            ObjUtils.ZeroCalendarTime(currentViewDate);

            final HashMap<String, String>  properties = createProperties(dataObject, sPropName);

            bIsDayEventVisible = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
            bAllowPageSwipe = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

            createCalendarView(
                    cssItem,
                    dataCollection,
                    lstPropData,
                    currentViewDate,
                    nViewMode,
                    bIsDayEventVisible,
                    bAllowPageSwipe,
                    properties
            );

            return;
        }

        refreshVisibility();

        if (isHidden())
            return;

        refreshData();
        refreshDataset();
    }

    /**
     * Without a layout node the calendar counts as visible.
     */
    private boolean isHidden() throws InterruptedException {
        if (dataLayout != null)
            return dataLayout.isHidden();

        return false;
    }

    /**
     * Compares with the current visibility first, so setVisibility runs only on a real change.
     */
    private void refreshVisibility() throws InterruptedException {
        if (dataLayout == null)
            return;

        if (isHidden())
        {
            if (this.getVisibility() != View.GONE)
                this.setVisibility(View.GONE);
        }
        else
        {
            if (this.getVisibility() != View.VISIBLE)
                this.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a one-shot page move requested through the collection's "moveto" variable. "next"
     * gives +1 and "prev" gives -1. Any other string gives 0, and a non-string is converted with
     * NumberUtils.SafeToInt, so 3 moves three pages forward. A null variable means no move.
     */
    private void refreshData() throws Exception {
        if (dataObject == null)
            return;

        IXoneCollection contentData = dataObject.Contents(sContentsName);

        int nMove = 0;
        Object varMoveTo = contentData.getVariables("moveto");

        if (varMoveTo == null)
            return;

        if (varMoveTo instanceof String)
        {
            if (((String) varMoveTo).equals("next"))
                nMove = 1;
            else
            {
                if (((String) varMoveTo).equals("prev"))
                    nMove = -1;
            }
        }
        else
        {
            nMove = NumberUtils.SafeToInt(varMoveTo);
        }

        // Cleared before the move, so a later refresh does not repeat it, even when the pager has
        // no adapter yet.
        contentData.setVariables("moveto", null);

        PagerAdapter pagerAd = vCalendarViewAnimator.getAdapter();

        if (pagerAd == null)
            return;

        // Moves relative to the current page with animation. The data-set change below lets the
        // pages rebind afterwards.
        vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + nMove, true);

        pagerAd.notifyDataSetChanged();
    }

    /**
     * Builds the pager adapter from the current fields and installs it on the pager. The pager
     * must already exist, which the eight-argument overload ensures by calling createPagerContent
     * first. This overload takes the mode before the date; the other takes the date first.
     */
    private void createCalendarView(
            XoneCSSCalendar cssItem,
            IXoneCollection dataCollection,
            ArrayList<PropData> lstPropData,
            final int nViewMode,
            Calendar dtCurDate,
            final boolean bCompressedView,
            final HashMap<String, String>  properties
    )
    {
        pagerAdapter = new XoneCalendarAdapter(
                getContext(),
                handler,
                cssItem,
                sPropName,
                dataObject,
                dataCollection,
                lstPropData,
                nViewMode,
                dtCurDate,
                bCompressedView,
                getResources().getConfiguration().orientation,
                nWidth,
                nHeight,
                nScreenWidth,
                nScreenHeight,
                this,
                properties,
                xmlOnCellDraw,
                sMacros
        );

        vCalendarViewAnimator.setAdapter(pagerAdapter, 1200);
        // With swiping disabled, no neighbouring pages are kept off screen. This line also
        // requires cssItem to be non-null, which creation ensures.
        vCalendarViewAnimator.setOffscreenPageLimit(bAllowPageSwipe ? cssItem.nOffPageLimit : 0);
        vCalendarViewAnimator.setOnPageChangeListener(this);
    }

    /**
     * Writes the date caption into the header. Day and day-events modes show a weekday date, month
     * mode shows month and year, and week mode shows the localized week label, the week number and
     * the month of the week's first day. A second month is added when the week crosses into it;
     * for example, a week starting on the 29th of a 31-day month ends on the 4th and shows both
     * months.
     */
    private void refreshHeader(
            Calendar pViewDate,
            final int nCalendarMode
    ) {
        final int nFlags =
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_YEAR |
                DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_SHOW_WEEKDAY;

        final int nFlags2 =
                DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_MONTH_DAY |
                DateUtils.FORMAT_SHOW_YEAR;

        // The compact header writes into its second line, and the wide header into the first.
        TextView tvText = (TextView)vHeader.findViewById(
                bHeaderExtended ? R.id.calendarheadertext2 : R.id.calendarheadertext
        );

        if (tvText == null)
            return;

        switch (nCalendarMode)
        {
            case CALENDAR_DAY_VIEW:
                tvText.setText(
                        DateUtils.formatDateTime(
                                getContext(),
                                pViewDate.getTimeInMillis(),
                                nFlags
                        )
                );
            break;

            case CALENDAR_MONTH_VIEW:
                tvText.setText(
                        DateUtils.formatDateTime(
                                getContext(),
                                pViewDate.getTimeInMillis(),
                                nFlags2
                        )
                );
            break;

            case CALENDAR_WEEK_VIEW:
            {
                // Works on a clone so the caller's date is not moved. Setting DAY_OF_WEEK to the
                // locale's first day gives the start of the week that contains pViewDate.
                Calendar ci1 = (Calendar)pViewDate.clone();
                ci1.set(Calendar.DAY_OF_WEEK, ci1.getFirstDayOfWeek());

                long dTemp = ci1.getTimeInMillis();

                StringBuilder sb = new StringBuilder();

                sb.append(getContext().getString(R.string.week));
                sb.append(" ");
                // The week number comes from the original date, not from the computed week start.
                sb.append(pViewDate.get(Calendar.WEEK_OF_YEAR));
                sb.append(" (");
                sb.append(
                        DateUtils.formatDateTime(
                                getContext(),
                                dTemp,
                                nFlags2
                        )
                );

                Calendar ci2 = (Calendar)ci1.clone();
                // Six days after the first day is the last day of the same week.
                ci2.add(Calendar.DAY_OF_YEAR, 6);
                dTemp = ci2.getTimeInMillis();

                int nMonth1 = ci1.get(Calendar.MONTH);
                int nMonth2 = ci2.get(Calendar.MONTH);

                if (nMonth1 != nMonth2) {
                    sb.append(" - ");

                    sb.append(
                            DateUtils.formatDateTime(
                                    getContext(),
                                    dTemp,
                                    nFlags2
                            )
                    );
                }

                sb.append(")");

                tvText.setText(sb.toString());
            }
            break;

            case CALENDAR_DAYSEVENTS_VIEW:
                tvText.setText(
                        DateUtils.formatDateTime(
                                getContext(),
                                pViewDate.getTimeInMillis(),
                                nFlags
                        )
                );
            break;
        }
    }

    /**
     * Adds one ImageButton per child of the collection's "coll-actions" node to line1. Each button
     * is inserted at the same nIndex, so each new one pushes the previous ones right and the
     * buttons appear in reverse XML order. The method does nothing when the collection, the line
     * or the action list is missing or empty.
     */
    private void createCollActions(final LinearLayout line1, final int nIndex) {
        if (dataCollection == null)
            return;

        if (line1 == null)
            return;

        final IXmlNode collActions = dataCollection.getProperties().SelectSingleNode("coll-actions");

        if ((collActions == null))
            return;

        final IXmlNodeList xmlActions = collActions.getChildNodes();

        if (xmlActions == null)
            return;

        if (xmlActions.count() == 0)
            return;

        for (int i = 0; i < xmlActions.count(); i++) {
            final IXmlNode currentNode = xmlActions.get(i);
            // Add new ImageButton
            final String SELFIELD = "name";
            final String BTNNAME = currentNode.getAttrValue(SELFIELD);
            final String SEL_BTN_RES = "icon";
            final String BTNICON = currentNode.getAttrValue(SEL_BTN_RES);

            final String ATTR_BTN_LMARGIN = "lmargin";
            final String ATTR_BTN_TMARGIN = "tmargin";

            // Margins are resolved against nWidth and then passed through Utils.toPixels. A left
            // margin that resolves to 0 is replaced by 5.
            int nMLeft = Utils.getMarginFromString(getContext(), currentNode.getAttrValue(ATTR_BTN_LMARGIN), nWidth);
            int nMTop = Utils.getMarginFromString(getContext(), currentNode.getAttrValue(ATTR_BTN_TMARGIN), nWidth);

            if (nMLeft == 0)
                nMLeft = 5;

            ImageButton mButton = new ImageButton(getContext());

            final int nDimension = (int) Utils.toPixels(getContext(), 48);
            LinearLayout.LayoutParams mButtonLayoutParam = new LinearLayout.LayoutParams(nDimension, nDimension);

            mButtonLayoutParam.setMargins(
                    (int) Utils.toPixels(getContext(), nMLeft),
                    (int) Utils.toPixels(getContext(), nMTop),
                    0,
                    0
            );

            line1.addView(
                    mButton,
                    nIndex,
                    mButtonLayoutParam
            );

            // The add-event drawable is used when no icon is set, and is also the fallback given
            // to the external resource loader.
            if (TextUtils.isEmpty(BTNICON))
                mButton.setBackgroundResource(R.drawable.add_event_48);
            else
                mButton.setBackgroundDrawable(
                        DrawUtils.loadExternalResFile(
                                getContext(),
                                dataCollection.getOwnerApp().getAppPath(),
                                BTNICON,
                                R.drawable.add_event_48
                        )
                );

            // Ids from 100 upward fall in the 1–999 range that onClick routes to
            // executeCollAction. The tag carries the action name that is looked up there.
            mButton.setId(i + 100);
            mButton.setTag(BTNNAME);
            mButton.setOnClickListener(this);
        }
    }

    /**
     * Adds the header to this layout and configures its buttons, each tagged with the view date
     * and clicked through onClick. Called from createPagerContent after removeAllViews, the lookup
     * by id finds nothing, so each rebuild inflates a fresh header. When the toolbar is off, the
     * header is still created but hidden, so vHeader is never null afterwards.
     */
    private void createHeader(
            Calendar pViewDate,
            final int nCalendarMode,
            final boolean bShowHeader
    )
    {
        vHeader = (LinearLayout) findViewById(R.id.calendarheader);

        if (vHeader == null)
        {
            vHeader = new LinearLayout(getContext());
            vHeader.setOrientation(HORIZONTAL);

            addView(
                    vHeader,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );

            LayoutInflater.from(getContext()).inflate(R.layout.calendarviewheader, vHeader, true);
        }

        if (!bShowHeader)
        {
            vHeader.setVisibility(View.GONE);
            return;
        }

        vHeader.setVisibility(View.VISIBLE);

        ImageButton btn = (ImageButton) vHeader.findViewById(R.id.calendarprev);

        if (btn != null) {
            btn.setTag(pViewDate);
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) vHeader.findViewById(R.id.calendarnext);

        if (btn != null) {
            btn.setTag(pViewDate);
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) vHeader.findViewById(R.id.calendarnew);

        if (btn != null) {
            final LinearLayout line1 = (LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline1);
            // Collection-action buttons are placed immediately after the new-item button, and only
            // when that button exists in the layout.
            createCollActions(line1, line1.indexOfChild(btn) + 1);

            btn.setTag(pViewDate);
            btn.setOnClickListener(this);

            if (Utils.checkMask(nCollMask, 1))
                btn.setVisibility(View.VISIBLE);
            else
                btn.setVisibility(View.GONE);
        }

        btn = (ImageButton) vHeader.findViewById(R.id.calendarsel1);

        // Each selector icon shows the mode that a press switches to, matching onClick: in day
        // view, sel1 shows week; in month view, sel2 shows week.
        if (btn != null) {
            if (nViewMode == CALENDAR_DAY_VIEW)
                btn.setBackgroundResource(R.drawable.calendar_selection_week_48);
            else
                btn.setBackgroundResource(R.drawable.calendar_selection_day_48);

            btn.setTag(pViewDate);
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) vHeader.findViewById(R.id.calendarsel2);

        if (btn != null)
        {
            if (nViewMode == CALENDAR_MONTH_VIEW)
                btn.setBackgroundResource(R.drawable.calendar_selection_week_48);
            else
                btn.setBackgroundResource(R.drawable.calendar_selection_month_48);

            btn.setTag(pViewDate);
            btn.setOnClickListener(this);
        }

        // For example, nWidth 480 gives the extended header, which shows the second line and
        // clears the first line's text. 800 hides the second line.
        if (nWidth > 600)
            bHeaderExtended = false;
        else
            bHeaderExtended = true;

        if (bHeaderExtended)
        {
            ((LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(VISIBLE);
            ((TextView) vHeader.findViewById(R.id.calendarheadertext)).setText(null);
        }
        else
        {
            ((LinearLayout) vHeader.findViewById(R.id.calendarviewheaderline2)).setVisibility(GONE);
        }

        refreshHeader(
                pViewDate,
                nCalendarMode
        );
    }

    /**
     * Picks the collection that feeds the pager for a mode. If the contents collection names one
     * in "remote-coll-month", "-week", "-day" or "-events", that collection is fetched from the
     * app and given the contents' developed link filter and filter. Otherwise, or for an unknown
     * mode, the contents collection itself is returned, or null when it is null.
     */
    private static IXoneCollection getRemoteCollection(
            final IXoneCollection contentData,
            final int nCalendarMode
    ) throws Exception {
        IXoneCollection remoteColl = null;

        switch (nCalendarMode)
        {
            case CALENDAR_MONTH_VIEW:
                if ((contentData != null) && !StringUtils.IsEmptyString(contentData.CollPropertyValue("remote-coll-month"))) {
                    remoteColl = contentData.getOwnerApp().GetCollection(contentData.CollPropertyValue("remote-coll-month"));
                }
            break;

            case CALENDAR_WEEK_VIEW:
                if ((contentData != null) && !StringUtils.IsEmptyString(contentData.CollPropertyValue("remote-coll-week"))) {
                    remoteColl = contentData.getOwnerApp().GetCollection(contentData.CollPropertyValue("remote-coll-week"));
                }
            break;

            case CALENDAR_DAY_VIEW:
                if ((contentData != null) && !StringUtils.IsEmptyString(contentData.CollPropertyValue("remote-coll-day"))) {
                    remoteColl = contentData.getOwnerApp().GetCollection(contentData.CollPropertyValue("remote-coll-day"));
                }
            break;

            case CALENDAR_DAYSEVENTS_VIEW:
                if ((contentData != null) && !StringUtils.IsEmptyString(contentData.CollPropertyValue("remote-coll-events"))) {
                    remoteColl = contentData.getOwnerApp().GetCollection(contentData.CollPropertyValue("remote-coll-events"));
                }
            break;
        }

        if (remoteColl != null) {
            remoteColl.setLinkFilter(contentData.getDevelopedLinkFilter());
            remoteColl.setFilter(contentData.getDevelopedFilter());

            return remoteColl;
        }

        return contentData;
    }

    /**
     * Replaces all child views with a fresh header and a fresh transparent pager. "show-toolbar"
     * defaults to false. It reads the dataCollection field, so it must run after creation has
     * resolved the collection.
     */
    private void createPagerContent(
            Calendar pViewDate,
            final boolean bAllowPageSwipe
    ) throws Exception
    {
        removeAllViews();
        boolean bShowHeader = StringUtils.ParseBoolValue(dataCollection.CollPropertyValue("show-toolbar"), false);
        createHeader(pViewDate, nViewMode, bShowHeader);

        vCalendarViewAnimator = new CurlViewPager(getContext());
        addView(
                vCalendarViewAnimator,
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );

        vCalendarViewAnimator.setBackgroundColor(Color.TRANSPARENT);

        // Returning true from the listener consumes every touch. Header buttons and "moveto" still
        // change pages through setCurrentItem.
        if (!bAllowPageSwipe)
        {
            // Swallow touches so the pages cannot be swiped
            vCalendarViewAnimator.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    /**
     * Full rebuild: the container must come first because the seven-argument overload sets the
     * adapter on the new pager. The collection given to the adapter depends on the mode, through
     * getRemoteCollection.
     */
    private void createCalendarView(
            XoneCSSCalendar cssItem,
            IXoneCollection dataCollection,
            ArrayList<PropData> lstPropData,
            Calendar dtCurDate,
            int nInternalViewMode,
            final boolean bCompressedView,
            final boolean bAllowPageSwipe,
            final HashMap<String, String>  properties
    ) throws Exception {
        createPagerContent(dtCurDate, bAllowPageSwipe);

        createCalendarView(
                cssItem,
                getRemoteCollection(dataCollection, nInternalViewMode),
                lstPropData,
                nInternalViewMode,
                dtCurDate,
                bCompressedView,
                properties
        );
    }

    /**
     * Ids in 1–999 come from createCollActions and run collection actions. The header buttons
     * carry generated resource ids outside that range. sel1 toggles day and week, and sel2 toggles
     * month and week, each applying any pending move and then rebuilding. Prev and next move one
     * page. Errors go to handleError.
     */
    @Override
    public void onClick(View view) {

        try {
            if ((view.getId() > 0) && (view.getId() < 1000)) {
                executeCollAction(view);
                return;
            }

            if (view.getId() == R.id.calendarnew) {
                editItem(null);
            } else {
                if (view.getId() == R.id.calendarsel1) {
                    if (nViewMode == CALENDAR_DAY_VIEW)
                        nViewMode = CALENDAR_WEEK_VIEW;
                    else
                        nViewMode = CALENDAR_DAY_VIEW;

                    refreshData();
                    rebuildCalendarView();
                } else if (view.getId() == R.id.calendarsel2) {
                    if (nViewMode == CALENDAR_MONTH_VIEW) {
                        nViewMode = CALENDAR_WEEK_VIEW;
                    } else {
                        nViewMode = CALENDAR_MONTH_VIEW;
                    }

                    refreshData();
                    rebuildCalendarView();
                } else if (view.getId() == R.id.calendarprev) {
                    doInternalMoveCalendar(-1);
                } else if (view.getId() == R.id.calendarnext) {
                    doInternalMoveCalendar(1);
                }
            }
        } catch (Exception e) {
            handleError(
                    e
            );
        }
    }

    /**
     * The tag must name an "action" child of "coll-actions"; otherwise nothing runs. After the
     * action, the value popped from the app is opened in the parent activity's editor when it is
     * an object. A failed cast or action error shows an error dialog unless the app reports error
     * -8100.
     */
    private void executeCollAction(final View view) {
        final String strAction = (String) view.getTag();

        if (TextUtils.isEmpty(strAction))
            return;

        if (dataCollection == null)
            return;

        final IXmlNode collActions = dataCollection.getProperties().SelectSingleNode("coll-actions");

        if ((collActions == null))
            return;

        if ((collActions.SelectSingleNode("action", "name", strAction) == null))
            return;

        try {
            dataCollection.ExecuteAction(strAction);
            IXoneObject dataObjectResult = (IXoneObject)(dataCollection.getOwnerApp().PopValue());

            if (dataObjectResult != null)
                ((IXoneActivity) vParent).editCustomObject(dataObjectResult);

        } catch (Exception e) {
            if ((dataCollection != null) && (dataCollection.getOwnerApp().getError() != null) && (dataCollection.getOwnerApp().getError().getNumber() == -8100)) {
                // Error has handled by system
                return;
            }

            ErrorsJobs.ErrorMessage(handler, 0, "Error", e.getMessage());
        }
    }

    /**
     * Starts the framework EditView activity for this collection with request code 503. An empty
     * or null id asks for a new object, and any other id opens that record. The flag is cleared in
     * finally as soon as the launch call returns, so it only blocks nested calls made during the
     * launch.
     */
    private void editItem(String sId)
    {
        if (bIsEditOneObject)
            return;

        try
        {
            bIsEditOneObject = true;

            Intent newEvent = new Intent();

            newEvent.setClassName(
                    ((Activity)vParent).getPackageName(),
                    "com.pelvera.android.framework.EditView"
            );

            newEvent.setAction(Intent.ACTION_MAIN);
            newEvent.putExtra("collname", dataCollection.getName());

            if (TextUtils.isEmpty(sId))
            {
                newEvent.putExtra("newobject", true);
            }
            else
            {
                newEvent.putExtra("ID", sId);
            }

            newEvent.putExtra("locked", false);

            ((Activity)vParent).startActivityForResult(newEvent, 503);
        }
        finally
        {
            bIsEditOneObject = false;
        }
    }

    /**
     * Looks up the event list that the current grid adapter keeps for the date key and returns the
     * id at the given index. It returns null for a missing list, a negative index or an index past
     * the end; for example, index 2 in a list of two returns null. calendarAdapter must be bound.
     */
    @SuppressWarnings("unchecked")
    private String getIdFromEvent(Calendar pCalendar, int nEventIndex)
    {
        List<ListCalendarItemsProperties> listEvents = (List<ListCalendarItemsProperties>) calendarAdapter.getListItems().get(pCalendar);

        if (listEvents == null)
            return null;

        if (nEventIndex < 0)
            return null;

        if (listEvents.size() <= nEventIndex)
            return null;

        ListCalendarItemsProperties listEvent = listEvents.get(nEventIndex);

        if (listEvent == null)
            return null;

        return listEvent.getsID();
    }

    /**
     * When no event is found the id is null, which editItem treats as a request for a new record.
     */
    private void showEvent(Calendar pCalendar, int nEventIndex)
    {
        String id = getIdFromEvent(pCalendar, nEventIndex);
        editItem(id);
    }

    /**
     * Returns false when the collection has no "ondateselected" node, letting doGridClick apply
     * its default navigation. Otherwise it queues the script with the date, hour and event index,
     * and returns true to suppress that navigation.
     */
    private boolean checkDateSelected(
            final Calendar currviewdate,
            final int nSelectedHour,
            final int nSelectedEvent
    )
    {
        if (!bOnDateSelected)
            return false;

        EditExecuteCollActionAsyncTask as = new EditExecuteCollActionAsyncTask(
                getApp(),
                vParent.getXoneActivity(),
                dataCollection,
                handler,
                CALENDAR_EVENT_ONDATESELECTED,
                currviewdate,
                nSelectedHour,
                nSelectedEvent
        );

        // On API 11 and later the serial executor runs these tasks one at a time in submission
        // order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            as.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            as.execute();

        return true;
    }

    /**
     * Day-events rows carry the record id as a String tag, and a click opens that record. Any
     * other tag is ignored.
     */
    private void onItemClickDayEvents(final View view)
    {
        Object tag = view.getTag();

        if (tag == null)
            return;

        if (tag instanceof String)
            editItem((String) tag);
    }

    /**
     * Matches the property case-insensitively: "Week" gives CALENDAR_WEEK_VIEW, "event" gives
     * CALENDAR_DAYSEVENTS_VIEW, and anything else gives month.
     */
    private static int getInternalViewMode(final IXoneObject dataObject, String sPropName)
            throws Exception {
        String varMode = dataObject.FieldPropertyValue(sPropName, "calendar-viewmode");
        int nViewMode = CALENDAR_MONTH_VIEW;

        if (!TextUtils.isEmpty(varMode)) {
            switch (varMode.toLowerCase()) {
                case CALENDAR_VIEWMODE_DAY:
                    nViewMode = CALENDAR_DAY_VIEW;
                    break;

                case CALENDAR_VIEWMODE_WEEK:
                    nViewMode = CALENDAR_WEEK_VIEW;
                    break;

                case CALENDAR_VIEWMODE_EVENTS:
                    nViewMode = CALENDAR_DAYSEVENTS_VIEW;
                    break;
            }
        }

        return nViewMode;
    }

    /**
     * Name taken from the field's "contents" property; dataCollection is resolved from the host
     * object under this name.
     */
    private String sContentsName;
    private IXoneObject dataObject;
    private IEditBaseContent vParent;
    /**
     * List nodes taken from CollectionViewUtils.getListNodes during creation, used to find the
     * date field and passed to the adapters.
     */
    private ArrayList<PropData> lstPropData;
    /**
     * The date the calendar is built around, set to today at midnight on creation. Grid clicks
     * and, when "onpageselected" exists, page changes update it.
     */
    private Calendar currentViewDate;
    /**
     * A date clicked on a cell, re-selected by onPageSelected once a page of the same month is
     * shown.
     */
    private Calendar clickViewDate;
    /**
     * Grid adapter of the page last bound by onPageSelected, or null before any page is bound.
     */
    private XoneCalendarGridAdapter calendarAdapter;
    private Handler handler;
    private IXoneCollection dataCollection;

    /**
     * Creation path for hosts that provide PropData instead of a layout node. It mirrors init, but
     * falls back to the parent size instead of the screen size. It does not register with the
     * parent content list, apply padding, set layout params or set the tag, and dataLayout stays
     * unset.
     */
    public void createView(
            final Context context,
            final IXoneAndroidApp app,
            final IEditBaseContent vParent,
            final IXoneObject dataObject,
            final PropData propData,
            final IXoneCSSBaseObject cssItem,
            final int nParentWidth,
            final int nParentHeight,
            final int nScreenWidth,
            final int nScreenHeight
    ) throws Exception {
        bIsCreated = false;
        clickViewDate = null;

        setBackgroundColor(Color.TRANSPARENT);
        this.cssItem = null;

        if (cssItem instanceof XoneCSSCalendar)
            this.cssItem = (XoneCSSCalendar) cssItem;

        if ((this.cssItem == null))
            this.cssItem = new XoneCSSCalendar(
                    dataObject,
                    propData
            );

        this.sPropName = propData.getPropName();
        this.dataObject = dataObject;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nWidth = Utils.getDimensionFromString(
                context,
                dataObject.FieldPropertyValue(
                        this.sPropName,
                        "width"
                ),
                app.getBaseWidth(),
                nParentWidth,
                nScreenWidth
        );
        this.nHeight = Utils.getDimensionFromString(
                context,
                dataObject.FieldPropertyValue(
                        this.sPropName,
                        "height"
                ),
                app.getBaseHeight(),
                nParentHeight,
                nScreenHeight
        );

        // Width and height that do not resolve to a positive value take the parent's size.
        if (this.nWidth <= 0)
            this.nWidth = nParentWidth;
        if (this.nHeight <= 0)
            this.nHeight = nParentHeight;

        handler = vParent.getUiHandler();
        this.vParent = vParent;
        nViewMode = getInternalViewMode(dataObject, sPropName);

        this.setOrientation(VERTICAL);

        sContentsName = getContentName(
                dataObject,
                sPropName
        );

        if ((this.lstPropData == null))
            this.lstPropData = new ArrayList<>();
        else
            this.lstPropData.clear();

        dataCollection = this.dataObject.Contents(sContentsName);

        // Without a contents collection it returns with bIsCreated still false and no pager built.
        if (dataCollection == null)
            return;

        String strMask = dataCollection.CollPropertyValue("editmask");

        // For example, "7" sets the mask to 7, and an unparsable value keeps the previous mask.
        try {
            if (StringUtils.IsEmptyString(strMask))
                nCollMask = 255;
            else
                nCollMask = Integer.parseInt(strMask);
        } catch (NumberFormatException e) {
            // Empty
        }

        // The collection's script nodes are checked once here. Nodes added to the collection later
        // are not seen until the view is created again.
        this.xmlOnCellDraw = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONCELLDRAW);
        bOnPageSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        this.lstPropData = CollectionViewUtils.getListNodes(dataCollection, 4);
        this.setOnLongClickListener(this);

        // The calendar opens on today at midnight.
        final Calendar dtCurDate = Calendar.getInstance();
        ObjUtils.ZeroCalendarTime(dtCurDate);
        currentViewDate = dtCurDate;

        bIsDayEventVisible = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
        bAllowPageSwipe = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

        sMacros = createMacrosArray(
                getDataObject(),
                sPropName
        );

        createCalendarView(
                this.cssItem,
                dataCollection,
                this.lstPropData,
                dtCurDate,
                nViewMode,
                bIsDayEventVisible,
                bAllowPageSwipe,
                createProperties(
                        dataObject,
                        propData.getPropName()
                )
        );

        // Binds calendarAdapter to the initial page and fires "onpageselected" for it without
        // waiting for a page change.
        onPageSelected(vCalendarViewAnimator.getCurrentItem());

        bIsCreated = true;
    }

    /**
     * Same logic as doRefreshInternal for the PropData-based path. The mode and flags are read
     * under sPropName, while the extended properties are read under the name from propData.
     */
    public void refresh(
            final IXoneObject dataObject,
            final PropData propData
    ) throws Exception {
        final int nNewMode = getInternalViewMode(dataObject, sPropName);

        if (nViewMode != nNewMode) {
            nViewMode = nNewMode;

            ObjUtils.ZeroCalendarTime(currentViewDate);

            final HashMap<String, String>  properties = createProperties(
                    dataObject,
                    propData.getPropName()
            );

            bIsDayEventVisible = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "show-events"), false);
            bAllowPageSwipe = StringUtils.ParseBoolValue(dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);

            createCalendarView(
                    this.cssItem,
                    dataCollection,
                    this.lstPropData,
                    currentViewDate,
                    nViewMode,
                    bIsDayEventVisible,
                    bAllowPageSwipe,
                    properties
            );

            return;
        }

        refreshVisibility();

        if (isHidden())
            return;

        refreshData();
        refreshDataset();
    }

    private IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * Returns defValue when the object is null, the property name is empty, or the property value
     * is empty. For example, an unset "day-end-hour" yields "24".
     */
    private static String getSafeFieldPropertyValue(
            final IXoneObject dataObject,
            String sPropName,
            String nodeName,
            String defValue
    ) throws Exception {
        if (dataObject == null)
            return defValue;

        if (TextUtils.isEmpty(sPropName))
            return defValue;

        if (TextUtils.isEmpty(dataObject.FieldPropertyValue(sPropName, nodeName)))
            return defValue;

        return dataObject.FieldPropertyValue(sPropName, nodeName);
    }

    /**
     * Builds a map with all eleven extended keys, each holding its configured value or its
     * default. The adapter can therefore rely on every key being present.
     */
    private static HashMap<String, String> createProperties(
            final IXoneObject dataObject,
            String sPropName
    ) throws Exception {
        final HashMap<String, String> properties = new HashMap<>();

        for (int i = 0; i < extendedProperties.length; i++)
        {
            properties.put(
                    extendedProperties[i],
                    getSafeFieldPropertyValue(
                            dataObject,
                            sPropName,
                            extendedProperties[i],
                            extendedDefault[i]
                    )
            );
        }

        return properties;
    }

    /**
     * Runs only when the collection has an "onpageselected" node and a grid is bound. Only then
     * does currentViewDate follow the grid's selected date. The script task gets that date, the
     * grid's month, its first date and its total day count.
     */
    private void doExecuteNodePageSelected() {
        if (!bOnPageSelected)
            return;

        if (calendarAdapter == null)
            return;

        currentViewDate = calendarAdapter.getSelectedItem();
        int nCurMonth = calendarAdapter.getCurrentMonth();
        int nTotalDays = calendarAdapter.getTotalDays();
        Calendar firstDateMonth = calendarAdapter.getDateFrom();

        EditExecuteCollActionAsyncTask as = new EditExecuteCollActionAsyncTask(
                getApp(),
                vParent.getXoneActivity(),
                dataCollection,
                handler,
                CALENDAR_EVENT_ONPAGESELECTED,
                currentViewDate,
                nCurMonth,
                firstDateMonth,
                nTotalDays
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            as.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        else
            as.execute();
    }

    /**
     * Reloads events for the visible page: it finds the page's grid adapter the same way
     * onPageSelected does, resolves the datefrom field and the "records-limit" (default 100), and
     * hands a new data task to XoneCalendarViewFactory. The pager must already have an adapter,
     * because pagerAd is used without a null check.
     */
    public void refreshDataset() throws Exception {
        PagerAdapter pagerAd = vCalendarViewAnimator.getAdapter();
        Object objItem = pagerAd.instantiateItem(vCalendarViewAnimator, vCalendarViewAnimator.getCurrentItem());

        if (!(objItem instanceof ViewGroup))
            return;

        View view = ((ViewGroup) objItem).findViewWithTag("##GRIDVIEW##");

        if (!(view instanceof GridView))
            return;

        XoneCalendarGridAdapter adapter = (XoneCalendarGridAdapter) ((GridView) view).getAdapter();

        if (adapter == null)
            return;

        IXoneCollection dc =  adapter.getDataCollection();
        int nCurMonth = adapter.getCurrentMonth();

        String pdDateFrom = XoneRuntimeUtils.getPropFromAttrValue(
                dc,
                lstPropData,
                CALENDAR_PROP_DATEFROM,
                true,
                false,
                true
        );

        String pdDateTo = null;
        int nMaxRecords = NumberUtils.SafeToInt(
                adapter.getDataCollection().CollPropertyValue("records-limit"),
                100
        );
        // Falls back to the grid's month when the pager adapter is not an XoneCalendarAdapter.
        // Otherwise the value is read from the selected date using the Calendar field that the
        // pager adapter reports.
        int nTypeView = nCurMonth;

        if (vCalendarViewAnimator.getAdapter() instanceof XoneCalendarAdapter) {
            XoneCalendarAdapter ad = (XoneCalendarAdapter) vCalendarViewAnimator.getAdapter();
            final Calendar selectedItem = adapter.getSelectedItem();
            nTypeView = selectedItem.get(ad.getCalendarType());
        }

        XoneCalendarViewFactory.runDataLoadTask(
                dc,
                nTypeView,
                new XOneCalendarDataAsyncTask(
                        getContext(),
                        handler,
                        adapter,
                        dc,
                        adapter.getListItems(),
                        null,
                        lstPropData,
                        pdDateFrom,
                        pdDateTo,
                        nHeight,
                        nMaxRecords
                ),
                false
        );
    }

    /* Stores a reference to a String array containing the list of macros names */
    private String[]            sMacros;

    /**
     * Second stage of the IXoneView createView. It registers with the parent, resolves size
     * (falling back to screen size), mode, collection, mask, script nodes, list nodes and flags,
     * then builds the calendar and binds the first page. A missing contents collection stops it
     * before bIsCreated is set, so the next Refresh goes through creation again.
     */
    private void init() throws Exception {
        this.vParent.addViewToContentList(this);
        this.setBackgroundColor(Color.TRANSPARENT);
        XonePropData propData = this.dataLayout.getPropData();

        if ((this.cssItem == null))
            this.cssItem = new XoneCSSCalendar(
                    this.dataObject,
                    propData
            );

        this.nWidth = Utils.getDimensionFromString(
                this.getContext(),
                this.dataObject.FieldPropertyValue(
                        this.sPropName,
                        "width"
                ),
                this.getApp().getBaseWidth(),
                this.nParentWidth,
                this.nScreenWidth
        );
        this.nHeight = Utils.getDimensionFromString(
                this.getContext(),
                this.dataObject.FieldPropertyValue(
                        this.sPropName,
                        "height"
                ),
                this.getApp().getBaseHeight(),
                this.nParentHeight,
                this.nScreenHeight
        );

        if (this.nWidth <= 0)
            this.nWidth = this.nScreenWidth;
        if (this.nHeight <= 0)
            this.nHeight = this.nScreenHeight;

        this.nViewMode = getInternalViewMode(this.dataObject, this.sPropName);

        this.setOrientation(VERTICAL);

        this.sContentsName = getContentName(
                this.dataObject,
                this.sPropName
        );

        if ((this.lstPropData == null))
            this.lstPropData = new ArrayList<>();
        else
            this.lstPropData.clear();

        this.dataCollection = this.dataObject.Contents(this.sContentsName);

        if (this.dataCollection == null)
            return;

        final String strMask = this.dataCollection.CollPropertyValue("editmask");

        try {
            if (StringUtils.IsEmptyString(strMask))
                this.nCollMask = 255;
            else
                this.nCollMask = Integer.parseInt(strMask);
        } catch (NumberFormatException e) {
            // Empty
        }

        this.xmlOnCellDraw = this.dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONCELLDRAW);
        bOnPageSelected = this.dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONPAGESELECTED) != null;
        bOnDateSelected = this.dataCollection.getProperties().SelectSingleNode(CALENDAR_EVENT_ONDATESELECTED) != null;

        this.lstPropData = CollectionViewUtils.getListNodes(this.dataCollection, 4);
        this.setOnLongClickListener(this);

        final Calendar dtCurDate = Calendar.getInstance();
        ObjUtils.ZeroCalendarTime(dtCurDate);
        currentViewDate = dtCurDate;

        bIsDayEventVisible = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sPropName, "show-events"), false);
        bAllowPageSwipe = StringUtils.ParseBoolValue(this.dataObject.FieldPropertyValue(sPropName, "paging-enabled"), true);
        sMacros = createMacrosArray(
                this.dataObject,
                this.sPropName
        );

        createCalendarView(
                this.cssItem,
                this.dataCollection,
                this.lstPropData,
                dtCurDate,
                this.nViewMode,
                bIsDayEventVisible,
                bAllowPageSwipe,
                createProperties(
                        this.dataObject,
                        propData.getPropName()
                )
        );

        onPageSelected(vCalendarViewAnimator.getCurrentItem());
        bIsCreated = true;

        //Apply padding...
        ControlsUtils.applyPaddingToView(
                this,
                this.dataObject,
                this.sPropName,
                this.nWidth,
                this.nHeight,
                this.nScreenWidth,
                this.nScreenHeight,
                this.nZoomX,
                this.nZoomY
        );

        //Apply size to object with zoom
        ViewGroup.LayoutParams mLayoutParams = this.getLayoutParams();

        // Layout params are created when the view has none yet; otherwise the existing ones are
        // resized. The zoomed size applies in both cases.
        if (mLayoutParams == null)
            mLayoutParams = new LinearLayout.LayoutParams(
                Utils.getZoom(this.nWidth, this.nZoomX),
                Utils.getZoom(this.nHeight, this.nZoomY)
            );
        else {
            mLayoutParams.width = Utils.getZoom(this.nWidth, this.nZoomX);
            mLayoutParams.height = Utils.getZoom(this.nHeight, this.nZoomY);
        }

        this.setLayoutParams(
            mLayoutParams
        );
        // The tag is set to the property name.
        this.setTag(
                this.sPropName
        );
    }

    private void doListViewClick(View view) {
        onItemClickDayEvents(view);
    }

    /**
     * The cell's tag must be a Calendar, or the click is ignored. The cell date becomes both the
     * current and the pending click date, and it is published with the selected hour as the
     * DATECALENDAR and TIMECALENDAR collection variables for scripts. Unless "ondateselected"
     * takes over, month opens day or day-events view, and week and day open the clicked event when
     * one is hit. Day-events mode changes nothing.
     */
    private void doGridClick(XoneCalendarCellView  cellView) throws Exception {
        final Calendar currviewdate = (Calendar) cellView.getTag();

        if (currviewdate == null)
            return;

        currentViewDate = cellView.getDate();
        clickViewDate = currentViewDate;

        dataCollection.setVariables("DATECALENDAR", currentViewDate);
        dataCollection.setVariables("TIMECALENDAR", cellView.getSelectedHour());

        final int nSelectedEvent = cellView.getSelectedEvent();

        if (calendarAdapter != null)
            calendarAdapter.setSelectedItem(currentViewDate);

        if (!checkDateSelected(currentViewDate, cellView.getSelectedHour(), nSelectedEvent)) {
            switch (nViewMode) {
                case CALENDAR_MONTH_VIEW:
                    // Only an exact "day" in "default-day-view" selects day view; any other value,
                    // or none, selects the events list.
                    if (TextUtils.equals(CALENDAR_VIEWMODE_DAY, dataCollection.CollPropertyValue("default-day-view")))
                        nViewMode = CALENDAR_DAY_VIEW;
                    else
                        nViewMode = CALENDAR_DAYSEVENTS_VIEW;
                    rebuildCalendarView();
                    break;

                case CALENDAR_WEEK_VIEW:
                    if (nSelectedEvent >= 0)
                        showEvent(currviewdate, nSelectedEvent);
                    else {
                        nViewMode = CALENDAR_DAY_VIEW;
                        refreshData();
                        rebuildCalendarView();
                    }
                    break;

                case CALENDAR_DAY_VIEW:
                    if (nSelectedEvent >= 0)
                        showEvent(currviewdate, nSelectedEvent);
                    else {
                        editItem(null);
                    }
                    break;
            }
        }

        // Redraws the grid after every branch so the new selection shows; after a rebuild this is
        // the grid newly bound by rebuildCalendarView.
        if (calendarAdapter != null)
            calendarAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds header and pager around currentViewDate in the current mode with freshly read
     * extended properties, then binds the first visible page.
     */
    private void rebuildCalendarView() throws Exception {
        createCalendarView(
                cssItem,
                dataCollection,
                lstPropData,
                currentViewDate,
                nViewMode,
                bIsDayEventVisible,
                bAllowPageSwipe,
                createProperties(dataObject, sPropName)
        );

        onPageSelected(vCalendarViewAnimator.getCurrentItem());
    }

    /**
     * Relies on the application object implementing IXoneAndroidApp.
     */
    private IXoneAndroidApp getApp() {
        return (IXoneAndroidApp) getContext().getApplicationContext();
    }

    /**
     * Errors go to the hosting activity's handler when there is one; otherwise they are only
     * printed.
     */
    private void handleError(Throwable e) {
        if (e == null)
            return;

        Context context = getContext();

        if (context instanceof IXoneActivity)
            ((IXoneActivity) context).handleError(e);
        else
            e.printStackTrace();
    }

    /**
     * Moves the pager by nMoveStep pages, directly on the UI thread or posted from another thread,
     * and returns an estimate of the resulting month. The estimate uses the grid bound before the
     * move. It wraps only once: values below 0 become 11 and above 11 become 0, so month 10 plus 3
     * gives 0. It returns 0 when nothing is bound.
     */
    private int doInternalMoveCalendar(final int nMoveStep) {
        if (vCalendarViewAnimator == null)
            return 0;

        if (vCalendarViewAnimator.getAdapter() == null)
            return 0;

        if (Utils.isUiThread()) {
            vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + nMoveStep, true);
        }
        else
            post(
                    new Runnable() {
                        @Override
                        public void run() {
                            vCalendarViewAnimator.setCurrentItem(vCalendarViewAnimator.getCurrentItem() + nMoveStep, true);
                        }
                    }
            );

        if (calendarAdapter == null)
            return 0;

        int nRet = calendarAdapter.getCurrentMonth() + nMoveStep;

        if (nRet < 0)
            nRet = 11;
        else
        if (nRet > 11)
            nRet = 0;

        return nRet;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

    }

    @Override
    public boolean onLongClick(View view) {
        return false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    /**
     * Reads the field's "contents" name, then the "macros" attribute of that contents node in the
     * owner collection, and splits it on semicolons; for example, "A;B" gives two names. It
     * returns null for null input, an empty attribute or any exception.
     */
    private static String[] createMacrosArray(
            IXoneObject dataObject,
            String sPropName
    ) {
        if (dataObject == null)
            return null;

        if (sPropName == null)
            return null;

        try {
            final String sContents = dataObject.FieldPropertyValue(sPropName, "contents");
            String strSrc = dataObject.getOwnerCollection().NodePropertyValue("contents", sContents, "macros");

            if (TextUtils.isEmpty(strSrc))
                return null;

            return strSrc.split(";");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null when the object or the property name is null.
     */
    private static String getContentName(
            IXoneObject dataObject,
            String sPropName
    ) throws Exception {
        if (dataObject == null)
            return null;

        if (sPropName == null)
            return null;

        return dataObject.FieldPropertyValue(sPropName, "contents");
    }

    /**
     * May be null until a page has been bound by onPageSelected.
     */
    public XoneCalendarGridAdapter getListAdapter() {
        return calendarAdapter;
    }

    /**
     * Script entry point: the step comes from the first argument, with a default of 1, and the
     * result is the month estimate from doInternalMoveCalendar.
     */
    @ScriptAllowed
    public int moveNext(Object... args) {
        final int nMoveStep = Utils.SafeGetParameter(
                args,
                0,
                1
        );

        return doInternalMoveCalendar(nMoveStep);
    }

    /**
     * Script entry point: the step comes from the first argument, with a default of -1.
     */
    @ScriptAllowed
    public int movePrevious(Object... args) {
        final int nMoveStep = Utils.SafeGetParameter(
                args,
                0,
                -1
        );

        return doInternalMoveCalendar(nMoveStep);
    }

    /**
     * Zero-based month before the grid's month, wrapping January (0) to 11. It returns 0 when no
     * grid is bound.
     */
    @ScriptAllowed
    public int getPreviousMonth() {
        if (calendarAdapter == null)
            return 0;

        int nRet = calendarAdapter.getCurrentMonth() - 1;

        if (nRet < 0)
            nRet = 11;

        return nRet;
    }

    /**
     * Zero-based month of the bound grid, or 0 when none is bound.
     */
    @ScriptAllowed
    public int getMonth() {
        if (calendarAdapter == null)
            return 0;

        return calendarAdapter.getCurrentMonth();
    }

    /**
     * Zero-based month after the grid's month, wrapping December (11) to 0.
     */
    @ScriptAllowed
    public int getNextMonth() {
        if (calendarAdapter == null)
            return 0;

        int nRet = calendarAdapter.getCurrentMonth() + 1;

        if (nRet > 11)
            nRet = 0;

        return nRet;
    }

    /**
     * Returns the full month name, from DateFormatSymbols, of the month before the grid's month.
     * An optional language tag picks the locale on API 21 and later; otherwise the default locale
     * is used. For example, with the grid on January it returns the name at index 11. It returns
     * an empty string when no grid is bound.
     */
    @ScriptAllowed
    public String getStringPreviousMonth(Object... args) {
        final Locale currentLocale;
        final String strLocale = Utils.SafeGetParameter(
                args,
                0,
                null
        );

        if (calendarAdapter == null)
            return "";

        if (TextUtils.isEmpty(strLocale) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            currentLocale = null;
        else
            currentLocale = Locale.forLanguageTag(strLocale);

        final Locale currLocale = currentLocale == null ? Locale.getDefault() : currentLocale;
        final DateFormatSymbols dfs = new DateFormatSymbols(currLocale);
        final String[] months = dfs.getMonths();
        int nCurrentMonth = calendarAdapter.getCurrentMonth() - 1;

        if (nCurrentMonth < 0)
            nCurrentMonth = 11;
        else if (nCurrentMonth > 11)
            nCurrentMonth = 0;

        return months[nCurrentMonth];
    }

    /**
     * Full month name of the grid's month, localized as in getStringPreviousMonth.
     */
    @ScriptAllowed
    public String getStringMonth(Object... args) {
        final Locale currentLocale;
        final String strLocale = Utils.SafeGetParameter(
                args,
                0,
                null
        );

        if (calendarAdapter == null)
            return "";

        if (TextUtils.isEmpty(strLocale) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            currentLocale = null;
        else
            currentLocale = Locale.forLanguageTag(strLocale);

        final Locale currLocale = currentLocale == null ? Locale.getDefault() : currentLocale;
        final DateFormatSymbols dfs = new DateFormatSymbols(currLocale);
        final String[] months = dfs.getMonths();

        return months[calendarAdapter.getCurrentMonth()];
    }

    /**
     * Full month name of the month after the grid's month, wrapping 11 to 0.
     */
    @ScriptAllowed
    public String getStringNextMonth(Object... args) {
        final Locale currentLocale;
        final String strLocale = Utils.SafeGetParameter(
                args,
                0,
                null
        );

        if (calendarAdapter == null)
            return "";

        if (TextUtils.isEmpty(strLocale) || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            currentLocale = null;
        else
            currentLocale = Locale.forLanguageTag(strLocale);

        final Locale currLocale = currentLocale == null ? Locale.getDefault() : currentLocale;
        final DateFormatSymbols dfs = new DateFormatSymbols(currLocale);
        final String[] months = dfs.getMonths();
        int nCurrentMonth = calendarAdapter.getCurrentMonth() + 1;

        if (nCurrentMonth > 11)
            nCurrentMonth = 0;

        return months[nCurrentMonth];
    }
}
