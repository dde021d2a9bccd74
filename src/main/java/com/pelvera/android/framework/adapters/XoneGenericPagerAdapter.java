/*
 * Shows each list item of a data collection as one full page of a ViewPager, built as a
 * ContentFramePage from the collection's layout. Items live in a copy-on-write list filled by
 * addItem, which appends directly on the UI thread and otherwise posts an AddItemRunnable. The
 * constructor computes cell sizes once through init(). instantiateItem builds a page per position,
 * asks the collection view for more records near the end of the loaded data, and records each
 * position as a section. getItemPosition uses each item's auto-refresh flag to decide which pages
 * the pager rebuilds after notifyDataSetChanged.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SectionIndexer;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.listeners.ContentLiveDataObserver;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.runnables.ContentLiveDataObserveRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.StringUtils;

public class XoneGenericPagerAdapter extends PagerAdapter implements SectionIndexer, IXoneListAdapter {

    private final IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final ICollectionListView vCollection;
    private final boolean bEditInRow;
    private final Context context;
    private final xoneApp app;

    private final int nScreenWidth;
    private final int nScreenHeight;
    private final int nZoomX;
    private final int nZoomY;
    private final int nCellSpacing;
    private final int nParentWidth;
    private final int nParentHeight;

    private final boolean bHorizontalScrolling;

    /**
     * Position whose item gets setIsSelected(true) when a page is instantiated or refreshed;
     * setSelectedItem changes it without notifying the pager.
     */
    private int nSelectedItem;

    /**
     * Positions instantiated so far, as strings in first-seen order, backing the SectionIndexer
     * methods.
     */
    private final ArrayList<String> lstSections = new ArrayList<>();
    /**
     * Copy-on-write, so the loop in updateListItemCachedItemValue works on a snapshot and does not
     * throw ConcurrentModificationException if items are added while it runs.
     */
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();

    /**
     * Pixel cell sizes from init(); the raw cell-width and cell-height properties below decide
     * whether pages use them or fall back to the parent size.
     */
    private int nCellWidth;
    private int nCellHeight;
    private String sCellWidth;
    private String sCellHeight;

    @Override
    public int getDataItemsCount() {
        return getCount();
    }

    @Override
    public int getCount() {

        return lstItems == null ? 0 : lstItems.size();

    }

    public IListItem getItem(final int position) {

        return lstItems.get(position);

    }

    /**
     * The pager calls this after notifyDataSetChanged for each live page. A page whose item is
     * still listed stays in place unless its auto-refresh flag is set, in which case it is rebuilt
     * once. Pages whose item is gone, as after clear(), are dropped. Blank views and pages without
     * a list item fall back to the PagerAdapter default, which keeps them unchanged.
     */
    @Override
    public int getItemPosition(final Object object) {

        if (!(object instanceof ContentFramePage)) return super.getItemPosition(object);

        final ContentFramePage vData = (ContentFramePage) object;

        final IXoneObject dataObj = vData.getDataObject();

        if (!(dataObj instanceof IListItem)) return super.getItemPosition(object);

        final IListItem liData = (IListItem) dataObj;

        if (lstItems.contains(liData)) {

            if (liData.getAutoRefreshFlag()) {

                // Clearing the flag before returning POSITION_NONE keeps the next
                // notifyDataSetChanged from rebuilding the same page again.
                liData.setAutoRefreshFlag(false);

                return POSITION_NONE;

            }

            return POSITION_UNCHANGED;

        }

        return POSITION_NONE;

    }

    /**
     * Throws if reading the collection's size properties in init() fails.
     */
    public XoneGenericPagerAdapter(final Context ctx, final xoneApp app,
                                   final IXoneCollection collection, final XoneDataLayout dataLayout, final ICollectionListView listView,
                                   final boolean bEditInRow, int nSelectedItem, final int nParentWidth, final int nParentHeight,
                                   final int nScreenWidth, final int nScreenHeight, final int nZoomX, final int nZoomY,
                                   final int nCellSpacing, final boolean bHorizontalScrolling) throws Exception {

        super();

        this.dataCollection = collection;

        this.dataLayout = dataLayout;

        this.vCollection = listView;

        this.bEditInRow = bEditInRow;

        this.context = ctx;

        this.app = app;

        this.nSelectedItem = nSelectedItem;

        this.nParentWidth = nParentWidth;

        this.nParentHeight = nParentHeight;

        this.nScreenWidth = nScreenWidth;

        this.nScreenHeight = nScreenHeight;

        this.nZoomX = nZoomX;

        this.nZoomY = nZoomY;

        this.nCellSpacing = nCellSpacing;

        this.bHorizontalScrolling = bHorizontalScrolling;

        // Must run last, because init() reads the context, app, parent and screen sizes and the
        // scrolling flag assigned above.
        init();

    }

    /**
     * instantiateItem returns the view itself as the page key, so the key and the view are the
     * same object.
     */
    @Override
    public boolean isViewFromObject(final View view, final Object object) {

        return view.equals(object);

    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {

        try {

            // Lazy loading: while records remain, a position within four of the last loaded index
            // triggers a fetch. For example, with last index 20, positions 17 and above call
            // getMoreRecords unless a refresh is already running.
            if (!vCollection.getRecordsEof()) {

                final int nLastIndex = vCollection.getLastIndexObjectView();

                if (position > nLastIndex - 4 && !vCollection.getIsListViewRefreshing()) {

                    vCollection.getMoreRecords();

                }


            }


            if (lstItems == null) {

                throw new NullPointerException("List item data not found");

            }

            // The contains check keeps revisited positions from being added twice.
            if (!lstSections.contains(String.valueOf(position)))
                lstSections.add(String.valueOf(position));

            // A position past the loaded items gets a blank view until more records arrive.
            if (position >= lstItems.size()) {

                return getEmptyView();

            }

            final IListItem liData = lstItems.get(position);

            if (liData == null) {

                return getEmptyView();

            }

            liData.setIsSelected(position == nSelectedItem);

            // The record ID when it is non-empty, otherwise the item index. The same key is set as
            // the page tag so refreshView can check that a reused view shows this item.
            final Object key = StringUtils.IsEmptyString(liData.getsID()) ? liData.getIndex() : liData.getsID();

            // Without an explicit cell-width or cell-height property, the page takes the parent's
            // size instead of the computed cell size.
            final int cellWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;

            final int cellHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;

            final ContentFramePage contentFramePage = ContentFramePage.getNewContentFramePage(context, dataLayout.isScrollable());

            contentFramePage.setData(app.getCurrentHandler(), dataLayout, (IEditBaseContent) vCollection, key,
                    nScreenWidth, nScreenHeight, 1, false, true, nZoomX, nZoomY);

            // A page that reports itself already created is refreshed with the item's data;
            // otherwise its views are built from scratch.
            if (contentFramePage.isCreated())
                contentFramePage.refreshView((IXoneObject) liData, liData.getFrameItem(dataLayout.getPropData().getPropName()),
                        cellWidth, cellHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
            else
                contentFramePage.createView((IXoneObject) liData, liData.getFrameItem(dataLayout.getPropData().getPropName()),
                        cellWidth, cellHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, true);

            contentFramePage.setTag(key);


            // The collection's cell background image is loaded from disk for each page; an empty
            // path leaves the page's own background. setBackground needs API 16, so older versions
            // use setBackgroundDrawable.
            final String sFrameImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);

            if (!TextUtils.isEmpty(sFrameImagePath)) {
                final Drawable frameImageDr = Drawable.createFromPath(sFrameImagePath);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    contentFramePage.setBackground(frameImageDr);
                else
                    contentFramePage.setBackgroundDrawable(frameImageDr);
            }
            contentFramePage.setId(app.getId());

            container.setPadding(0, 0, 0, 0);
            container.addView(contentFramePage);

            return contentFramePage;

        } catch (final Exception e) {

            // Errors go to the collection view, and a blank view is still returned so the pager
            // always gets an object for the position.
            vCollection.handleError(e);

        }

        return getEmptyView();

    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {

        // Handles both content pages and blank views, since every object returned by
        // instantiateItem is a View.
        container.removeView((View) object);

    }

    public Object[] getSections() {

        return lstSections.toArray();

    }

    public int getPositionForSection(int sectionIndex) {

        // Turns the stored string back into its position; a section index outside the list throws
        // IndexOutOfBoundsException.
        return Integer.parseInt(lstSections.get(sectionIndex));

    }

    public int getSectionForPosition(int position) {

        // Every position maps to the first section.
        return 0;

    }

    @Override
    public void clear() {

        // Once the list is empty, getItemPosition returns POSITION_NONE for every existing page,
        // so the pager removes them all.
        lstItems.clear();

        notifyDataSetChanged();

    }

    @Override
    public void clearChildItems(int nGroupPosition) {

        throw new UnsupportedOperationException("Method clearChildItems(int nGroupPosition) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    /**
     * On the UI thread the item is appended and, in Auto or FullAuto refresh mode, its data object
     * is bound to the activity's view model. An observer tied to this item and adapter is then
     * registered on the view model's live data. Off the UI thread the whole add is posted as an
     * AddItemRunnable. The context must be a FragmentActivity, or the casts throw
     * ClassCastException.
     */
    @Override
    public void addItem(final IListItem listItem) {

        if (Utils.isUiThread()) {

            lstItems.add(listItem);

            final RefreshMode refreshMode = xoneApp.get().getRefreshMode();

            if (refreshMode == RefreshMode.Auto || refreshMode == RefreshMode.FullAuto) {

                final IXoneObject data = listItem.getRealDataObject();

                if (data instanceof XoneDataObject) {

                    final XOneViewModel viewModel = ViewModelProviders.of((FragmentActivity) getContext()).get(XOneViewModel.class);

                    ((XoneDataObject) data).setViewModel(viewModel);

                    final ContentLiveDataObserver liveDataObserver = new ContentLiveDataObserver(listItem, this);

                    if (Utils.isUiThread())
                        viewModel.getLiveData().observe((FragmentActivity) getContext(), liveDataObserver);
                    else
                        Utils.runOnUiThread(new ContentLiveDataObserveRunnable(getContext(), viewModel, liveDataObserver));

                }

            }

            // Lets the pager create a page for the new item and re-evaluate existing pages through
            // getItemPosition.
            notifyDataSetChanged();

        } else {

            Utils.runOnUiThread(new AddItemRunnable(getContext(), lstItems, listItem, this), getContext());

        }

    }

    @Override
    public void addChildItem(IListItem item, int nGroupPosition) {

        throw new UnsupportedOperationException("Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    /**
     * Sets the property on the first cached item whose checkId matches the occurrence ID, then
     * stops. Other item types are skipped, and if no item matches nothing changes.
     */
    @Override
    public void updateListItemCachedItemValue(Object occurrenceId, final String propertyName, final Object value) throws Exception {

        for (final IListItem item : lstItems) {

            if (item instanceof ListItemCachedV3) {

                final ListItemCachedV3 listItemCachedV3 = (ListItemCachedV3) item;

                if (listItemCachedV3.checkId(occurrenceId)) {

                    ((IXoneObject) item).SetPropertyValue(propertyName, value);

                    break;

                }

            }

        }

    }

    @Override
    public void addItem(int nPosition, IXoneObject dataObject) {

        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    @Override
    public void modifyItem(int nPosition, IXoneObject dataObject) {

        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {

        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {

        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on " + XoneGenericPagerAdapter.class.getSimpleName());

    }

    /**
     * Converts the collection's size properties into pixel cell sizes. Width combines the
     * cell-width and width properties with a default of 100%, and 100% is turned into -1 before
     * conversion against the base, parent and screen widths.
     */
    private void init() throws Exception {

        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        String sCellWidthCSS = dataCollection.CollPropertyValue("width");

        sCellWidthCSS = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, sCellWidthCSS, "100%");
        sCellWidthCSS = sCellWidthCSS == null ? "" : sCellWidthCSS.trim();
        sCellWidthCSS = sCellWidthCSS.compareTo("100%") == 0 ? String.valueOf(-1) : sCellWidthCSS;

        nCellWidth = Utils.getDimensionFromString(context, sCellWidthCSS, app.getBaseWidth(), nParentWidth, nScreenWidth);

        // Only a positive width that fills or exceeds the parent is narrowed, so the page does not
        // take the pager's full width while scrolling horizontally. For example, parent 1080 gives
        // 1078 (1058 on API 10 and below, 98%).
        if (nCellWidth > 0 && nParentWidth > 0 && nCellWidth >= nParentWidth && bHorizontalScrolling) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellWidth = (int) (nParentWidth * 0.98f);
            else
                nCellWidth = nParentWidth - 2;

        }

        // Cell spacing comes off every horizontal cell. For example, 1078 with spacing 10 gives
        // 1068.
        if (bHorizontalScrolling)
            nCellWidth -= nCellSpacing;

        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        String sCellHeightCSS = dataCollection.CollPropertyValue("height");

        // Height defaults to -2. The second call supplies -1 when the value is exactly 90% and -2
        // otherwise as the fallback.
        sCellHeightCSS = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, sCellHeightCSS, "-2");
        sCellHeightCSS = XoneCSS.getStringValueFromMultiplesValues(sCellHeightCSS, String.valueOf("90%".equals(sCellHeightCSS) ? -1 : -2));

        nCellHeight = Utils.getDimensionFromString(context, sCellHeightCSS, app.getBaseHeight(), nParentHeight, nScreenHeight);

        // A positive height strictly taller than the parent is clamped to it. For example, 900 in
        // an 800 parent becomes 800 (784 on API 10 and below, 98%).
        if (nCellHeight > 0 && nParentHeight > 0 && nCellHeight > nParentHeight)
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
                nCellHeight = (int) (nParentHeight * 0.98f);
            else
                nCellHeight = nParentHeight;

    }

    /**
     * Only pages instantiated or refreshed after this call reflect the new selection.
     */
    public void setSelectedItem(final int nPosition) {

        nSelectedItem = nPosition;

    }

    /**
     * Each call returns a new blank view, so blank pages are never shared between positions.
     */
    private View getEmptyView() {

        return new View(context);

    }

    /**
     * Reuses an existing page for the item at nPosition instead of building a new one. Focus is
     * cleared first, and the view must carry the tag instantiateItem gave it for this item's key;
     * otherwise a NullPointerException is thrown. Height follows the same cell-height rule as
     * instantiateItem.
     */
    public View refreshView(final int nPosition, final View view) throws Exception {

        updateObjectIfScrolling(view);

        // Positions past the list fail with the position and size in the message.
        if (nPosition >= lstItems.size())
            throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + lstItems.size());

        final IListItem liData = lstItems.get(nPosition);

        if (liData == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);


        liData.setIsSelected(nPosition == nSelectedItem);

        final Object key = StringUtils.IsEmptyString(liData.getsID()) ? liData.getIndex() : liData.getsID();

        // A mismatched tag means the view belongs to another item, so it is not overwritten.
        if (!key.equals(view.getTag()))
            throw new NullPointerException("Cannot find list item data for position " + nPosition);

        final int cellWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;

        if (TextUtils.isEmpty(sCellHeight))

            ((ContentFramePage) view)
                    .refreshView((IXoneObject) liData, liData.getFrameItem(dataLayout.getPropData().getPropName()),
                            cellWidth, nParentHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
        else

            ((ContentFramePage) view)
                    .refreshView((IXoneObject) liData, liData.getFrameItem(dataLayout.getPropData().getPropName()),
                            cellWidth, nCellHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);


        final String sFrameImagePath = Utils.getAbsolutePath(xoneApp.get().getAppName(),
                xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);

        if (!TextUtils.isEmpty(sFrameImagePath)) {
            final Drawable frameImageDr = Drawable.createFromPath(sFrameImagePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(frameImageDr);
            else
                view.setBackgroundDrawable(frameImageDr);
        }

        return view;

    }

    /**
     * Clears the focus of a focused EditText inside the given view.
     */
    private static void updateObjectIfScrolling(final View view) {

        if (view == null) return;

        final View contentFramePageFocusedView = view.findFocus();

        if (contentFramePageFocusedView instanceof EditText) {

            contentFramePageFocusedView.clearFocus();

        }

    }

    private Context getContext() {

        return context;

    }

    /**
     * True only for 0 <= nPosition < size; for example, with 3 items, positions 0 to 2 are valid.
     */
    public boolean containsItem(final int nPosition) {

        if (nPosition < 0) return false;

        return lstItems != null && lstItems.size() > 0 && nPosition < lstItems.size();

    }

}
