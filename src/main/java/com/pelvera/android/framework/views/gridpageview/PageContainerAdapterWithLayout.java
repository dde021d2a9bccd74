/*
 * Feeds a ViewPager with pages that lay a flat item list out as grids of nRows by nColumns cells.
 * instantiateItem goes through getView to createGridLayoutView, which fills a GridLayout tagged
 * with the page index with one ContentFramePage per item, sized by getDimensions. getView also
 * asks the collection view for more records when a page nears the end of those loaded. Pages that
 * reach full capacity are recorded in lstNonDirtyTags, and isDirtyObject treats any other
 * String-tagged view as dirty. destroyItem drops the page's pending dispatcher actions and
 * detaches its grid; the group, child and positional edit methods throw
 * UnsupportedOperationException.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.framework.adapters.XoneExpandableListAdapter;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;

public class PageContainerAdapterWithLayout extends PagerAdapter implements IPageContainerAdapter, IXoneListAdapter {
    /**
     * Page views are tagged with this prefix plus the page index, e.g. '##PAGE_TAG##2', which is
     * how getView and destroyItem find them in the container.
     */
    private static final String PAGE_TAG = "##PAGE_TAG##";

    /**
     * Flat item list in display order; being copy-on-write, the loop in
     * updateListItemCachedItemValue walks a snapshot even if items are added meanwhile.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems;

    private final Context context;
    private final ICollectionListView vCollection;
    private final IXoneCollection dataCollection;
    private final IXoneAndroidApp app;

    private final ViewDispatcherTask viewDispatcher;
    /**
     * Tags of pages whose grid holds a full page of cells; only views carrying one of these tags
     * count as not dirty.
     */
    private final CopyOnWriteArrayList<String> lstNonDirtyTags;

    /**
     * Cells per page is nRows * nColumns; a zero in either makes getRealPagesCount count one page
     * per item.
     */
    private final int nRows;
    private final int nColumns;
    private final int nParentWidth;
    private final int nParentHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;
    /**
     * Zoom factors applied to each cell's pixel size through Utils.getZoom and passed on to every
     * cell view.
     */
    private final int nZoomX;
    private final int nZoomY;
    private final XoneDataLayout dataLayout;
    /**
     * Absolute index in lstItems of the item drawn as selected.
     */
    private final int nSelectedItem;

    public PageContainerAdapterWithLayout(final Context context,
                                          final ViewDispatcherTask viewDispatcher,
                                          final IXoneCollection dataCollection,
                                          final XoneDataLayout dataLayout,
                                          final ICollectionListView vCollection,
                                          final int nSelectedItem,
                                          final int nRows,
                                          final int nColumns,
                                          final int nParentWidth,
                                          final int nParentHeight,
                                          final int nScreenWidth,
                                          final int nScreenHeight,
                                          final int nZoomX,
                                          final int nZoomY) {

        lstItems = new CopyOnWriteArrayList<>();

        this.context = context;
        this.app = xoneApp.get();
        this.viewDispatcher = viewDispatcher;
        this.nSelectedItem = nSelectedItem;
        this.dataCollection = dataCollection;
        this.vCollection = vCollection;
        this.dataLayout = dataLayout;
        this.nColumns = nColumns;
        this.nRows = nRows;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        lstNonDirtyTags =  new CopyOnWriteArrayList<>();
    }

    /**
     * Ceiling division of the item count by cells per page: 25 items on 3x4 pages gives 25/12 = 2
     * with remainder 1, so 3 pages.
     */
    private int getRealPagesCount() {
        final int nItemsListSize = lstItems.size();

        if ((nRows == 0) || (nColumns == 0))
            return nItemsListSize;

        int nDiv = (nItemsListSize % (nRows * nColumns)) == 0 ? 0 : 1;
        return (nItemsListSize / (nRows * nColumns)) + nDiv;
    }

    /**
     * Also forgets the full-page tags, so every page built afterwards counts as dirty until it
     * fills again.
     */
    @Override
    public void clear() {
        this.lstItems.clear();
        this.lstNonDirtyTags.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition)" +
                                                " not implemented on " +
                                                PageContainerAdapterWithLayout.class.getSimpleName());
    }

    /**
     * Every single add notifies the pager, so the page count is recomputed from the new size each
     * time.
     */
    @Override
    public void addItem(@NonNull IListItem xoiItem) {
        lstItems.add(xoiItem);
        this.notifyDataSetChanged();
    }

    @Override
    public void addChildItem(@NonNull IListItem xoiGroupItem, int nGroupPosition) {
        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition)" +
                                                " not implemented on " +
                                                PageContainerAdapterWithLayout.class.getSimpleName());
    }

    @Override
    public int getDataItemsCount() {
        return lstItems.size();
    }

    @Override
    public int getCount() {
        // An empty list gives no pages.
        if (lstItems.size() == 0)
            return 0;

        return getRealPagesCount();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return super.getItemPosition(object);
    }

    /**
     * instantiateItem returns the page view itself as the key, so only that same view matches.
     */
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    /**
     * Non-views, views without a String tag and exceptions all give false.
     */
    @Override
    public boolean isDirtyObject(@NonNull Object object) {
        try {
            if (!(object instanceof View))
                return false;

            Object oTag = ((View) object).getTag();
            if (!(oTag instanceof String))
                return false;

            return !lstNonDirtyTags.contains(oTag);
        }catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Falls back to an empty layout when position is at or past the item count, the item at
        // index position is null, or building throws.
        try {
            if (position >= lstItems.size())
                return new LinearLayout(context);

            IListItem xoiItem = lstItems.get(position);
            if (xoiItem == null)
                return new LinearLayout(context);

            return getView(position, container);
        }catch(Exception e) {
            e.printStackTrace();
        }

        return new FrameLayout(context);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container,
                            int position,
                            @NonNull Object object) {

        // Only a GridLayout found by the page tag is torn down: dispatcher actions for this page
        // index are dropped, its cells removed and the grid detached.
        View view = container.findViewWithTag(formatPageTag(position));
        if (view instanceof GridLayout) {
            viewDispatcher.RemoveActions(position);

            ((GridLayout) view).removeAllViews();
            container.removeView(view);
        }
    }

    private String formatPageTag(int nPosition) {
        return PAGE_TAG + nPosition;
    }

    public @NonNull View getView(int position,
                                 @NonNull ViewGroup container) {
        try {
            // Pages start at position * cells per page, e.g. page 2 of a 3x4 grid starts at item
            // 24.
            int nMaxItems = nRows * nColumns;
            int nInitialPagePosition = position * nMaxItems;

            try {
                // Asks for more records when this page starts within four pages of the last loaded
                // index and no refresh is running; e.g. with 12 cells and a last index of 60 the
                // limit is 12, so page 2 starting at 24 triggers it and page 1 starting at 12 does
                // not. Failures are printed so the page is still built.
                if ((!vCollection.getRecordsEof()) &&
                    (nInitialPagePosition > vCollection.getLastIndexObjectView() - (nMaxItems * 4)) &&
                    (!vCollection.getIsListViewRefreshing()))
                        vCollection.getMoreRecords();
            }catch(Exception e) {
                e.printStackTrace();
            }

            String sCurrentPageTag = formatPageTag(position);
            View viewCurrentPage = container.findViewWithTag(sCurrentPageTag);
            // An existing page with this tag is topped up in place instead of rebuilt, and since
            // it is already in the container it is not added again.
            if (viewCurrentPage != null)
                return createGridLayoutView(sCurrentPageTag,
                                            nInitialPagePosition,
                                            viewCurrentPage,
                                            nRows,
                                            nColumns);

            View newView = createGridLayoutView(sCurrentPageTag,
                                                nInitialPagePosition,
                                                null,
                                                nRows,
                                                nColumns);

            // Only a freshly built view is added to the container.
            container.addView(newView);
            return newView;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return new LinearLayout(vCollection.getContext());
    }

    /**
     * Works out one cell's pixel size by splitting the whole grid's width and height among columns
     * and rows, then applying zoom.
     */
    private Point getDimensions(@NonNull IListItem item,
                                final int nCurrentRows,
                                final int nCurrentColumns) {
        String sCellWidth = null;
        try {
            // A collection-level cell-width is passed first, ahead of the item's group width and
            // the fallback.
            sCellWidth = dataCollection.CollPropertyValue("cell-width");
        }catch(Exception e) {
            e.printStackTrace();
        }

        // The fallback is MATCH_PARENT when the group width is the literal '98%' and WRAP_CONTENT
        // otherwise; the chosen string is resolved against the app's base width, the parent width
        // and the screen width.
        int nTotalRowPixelWidth = Utils.getDimensionFromString(context,
                                                               XoneCSS.getStringValueFromMultiplesValues(sCellWidth,
                                                                                                         item.getGroupWidth(),
                                                                                                         String.valueOf("98%".equals(item.getGroupWidth()) ?
                                                                                                                        ViewGroup.LayoutParams.MATCH_PARENT :
                                                                                                                        ViewGroup.LayoutParams.WRAP_CONTENT)),
                                                               app.getBaseWidth(),
                                                               nParentWidth,
                                                               nScreenWidth);

        // A width at or past a known parent width is pulled in by Utils.toPixels(context, 4); the
        // height below is pulled in the same way by Utils.toPixels(context, 2).
        if ((nTotalRowPixelWidth >= nParentWidth) && (nParentWidth > 0))
            nTotalRowPixelWidth = (int) (nParentWidth - Utils.toPixels(context, 4));

        int nTotalColumnPixelHeight = Utils.getDimensionFromString(this.context,
                                                                   XoneCSS.getStringValueFromMultiplesValues(item.getGroupHeight(),
                                                                                                             String.valueOf("90%".equals(item.getGroupHeight()) ?
                                                                                                                            -1 :
                                                                                                                            ViewGroup.LayoutParams.WRAP_CONTENT)),
                                                                   app.getBaseHeight(),
                                                                   nParentHeight,
                                                                   nScreenHeight);

        if ((nTotalColumnPixelHeight >= nParentHeight) && (nParentHeight > 0))
            nTotalColumnPixelHeight = nParentHeight - (int) Utils.toPixels(context,2);

        // Only positive totals are split, e.g. 1000 px over 4 columns gives 250 px per cell; zero
        // or negative values, such as a layout constant, pass through undivided.
        int nCellPixelWidth = (nTotalRowPixelWidth > 0) ?
                (nTotalRowPixelWidth / nCurrentColumns) :
                nTotalRowPixelWidth;

        int nCellPixelHeight = (nTotalColumnPixelHeight > 0) ?
                (nTotalColumnPixelHeight / nCurrentRows) :
                nTotalColumnPixelHeight;

        nCellPixelWidth =  Utils.getZoom(nCellPixelWidth, nZoomX);
        nCellPixelHeight = Utils.getZoom(nCellPixelHeight, nZoomY);

        return new Point(nCellPixelWidth, nCellPixelHeight);
    }

    /**
     * Fills the page's grid with cells for items from nInitIndexItem onward, building only the
     * cells that do not exist yet, and returns the existing page view when one was given.
     */
    private @NonNull View createGridLayoutView(final String sTagPage,
                                               final int nInitIndexItem,
                                               @Nullable View viewCurrentPage,
                                               final int nCurrentRows,
                                               final int nCurrentColumns) {
        try {

            int nIndexItem = nInitIndexItem;

            // A page starting past the loaded items yields an empty placeholder instead of a grid.
            if (nIndexItem >= lstItems.size())
                return new LinearLayout(vCollection.getContext());

            GridLayout gridLayout = (GridLayout) viewCurrentPage;
            // A new grid gets the page tag so later getView and destroyItem calls can find it in
            // the container.
            if (gridLayout == null) {
                gridLayout = new GridLayout(context);
                gridLayout.setTag(sTagPage);
                gridLayout.setColumnCount(nCurrentColumns);
            }

            int nChildViewsCount = gridLayout.getChildCount();
            // A grid already holding more children than a page has cells is returned untouched and
            // marked full.
            if (nChildViewsCount > nCurrentRows * nCurrentColumns) {
                if (!lstNonDirtyTags.contains(sTagPage))
                    lstNonDirtyTags.add(sTagPage);

                return (viewCurrentPage != null) ? viewCurrentPage : gridLayout;
            }

            boolean bEndLoop;

            int j=0;
            for (int i=0; i<nCurrentRows; i++){
                bEndLoop = false;
                for (j=0; j<nCurrentColumns; j++){

                    // Running out of items, or meeting a null item, ends both loops and leaves the
                    // page partly filled.
                    if (nIndexItem >= lstItems.size())
                        bEndLoop = true;

                    if (bEndLoop)
                        break;

                    IListItem item = lstItems.get(nIndexItem);
                    if (item == null) {
                        bEndLoop = true;
                        break;
                    }

                    // Cells whose linear index i * columns + j is below the existing child count
                    // are skipped but still advance nIndexItem, so a partly filled page keeps its
                    // cells and gains only the missing ones; e.g. a 3x4 page with 7 children
                    // resumes at row 1, column 3.
                    if ((i * nCurrentColumns + j) >= nChildViewsCount) {
                        // nIndexItem is an absolute list index, so it compares directly with
                        // nSelectedItem.
                        item.setIsSelected(nIndexItem == nSelectedItem);
                        Point cellDimension = getDimensions(item, nCurrentRows, nCurrentColumns);

                        ContentFramePage vItem = ContentFramePage.getNewContentFramePage(context,
                                                                                         dataLayout.isScrollable());

                        vItem.setData(app.getCurrentHandler(),
                                      dataLayout,
                                      (IEditBaseContent)vCollection,
                                      item.getsID(),
                                      nScreenWidth,
                                      nScreenHeight,
                                      1,
                                      false,
                                      true,
                                      nZoomX,
                                      nZoomY);

                        vItem.createView((IXoneObject) item,
                                         item.getFrameItem(dataLayout.getPropData().getPropName()),
                                         0,
                                         0,
                                         nScreenWidth,
                                         nScreenHeight,
                                         true,
                                         1,
                                         false,
                                         nZoomX,
                                         nZoomY,
                                         true);

                        // Cells are tagged with the item ID, or with the item's list index when
                        // the ID is empty.
                        if (!TextUtils.isEmpty(item.getsID()))
                            vItem.setTag(item.getsID());
                        else
                            vItem.setTag(nIndexItem);

                        // The collection view's cell background image path is resolved against the
                        // app name and execution path; an empty result keeps the default
                        // background.
                        String sImg =  Utils.getAbsolutePath(xoneApp.get().getAppName(),
                                                             xoneApp.get().getExecutionPath(),
                                                             vCollection.getCellImgBK(),
                                                             false);

                        if (!TextUtils.isEmpty(sImg)) {
                            Drawable dBackground = Drawable.createFromPath(sImg);
                            vItem.setBackgroundDrawable(dBackground);
                        }

                        // The listener field is read when the click happens, so a listener set
                        // after the page was built still receives it.
                        vItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final @NonNull View view) {
                                if (view instanceof ContentFramePage)
                                    onItemClickListener.onItemClick(view, 1);
                            }
                        });

                        // Row and column specs place the cell at (i, j), sized from getDimensions.
                        GridLayout.Spec specRow = GridLayout.spec(i);
                        GridLayout.Spec specColumn = GridLayout.spec(j);
                        GridLayout.LayoutParams gridParam = new GridLayout.LayoutParams(specRow, specColumn);

                        gridParam.width = cellDimension.x;
                        gridParam.height = cellDimension.y;
                        gridLayout.addView(vItem, gridParam);
                    }

                    nIndexItem++;
                }

                if (bEndLoop)
                    break;
            }

            // Only a page that reached full capacity is marked not dirty; a partly filled page
            // keeps being reported as dirty.
            if (gridLayout.getChildCount() >= (nCurrentRows * nCurrentColumns))
                lstNonDirtyTags.add(sTagPage);

            return (viewCurrentPage != null) ? viewCurrentPage : gridLayout;

        }catch (Exception e) {
            e.printStackTrace();
        }

        return new LinearLayout(vCollection.getContext());
    }

    /**
     * Set through setOnItemClickListener and read by every cell's click handler.
     */
    OnItemClickListener onItemClickListener;

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public void updateListItemCachedItemValue(Object sItemId, String sPropName, Object oValue) throws Exception {
        // Updates only the first ListItemCachedV3 whose ID matches; other item types are skipped,
        // an unknown ID changes nothing, and exceptions from SetPropertyValue reach the caller.
        for (IListItem item : lstItems) {
            if (item instanceof ListItemCachedV3) {
                ListItemCachedV3 listItemCached = (ListItemCachedV3) item;
                if (listItemCached.checkId(sItemId)) {
                    ((IXoneObject) item).SetPropertyValue(sPropName, oValue);
                    break;
                }
            }
        }
    }

    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject)" +
                                                " not implemented on " +
                                                PageContainerAdapterWithLayout.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject)" +
                                                " not implemented on " +
                                                XoneExpandableListAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition)" +
                                                " not implemented on " +
                                                PageContainerAdapterWithLayout.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition)" +
                                                " not implemented on " +
                                                ListModeAdapter.class.getSimpleName());
    }

    @Nullable
    @Override
    public IListItem getItem(int nPosition) {
        return null;
    }
}
