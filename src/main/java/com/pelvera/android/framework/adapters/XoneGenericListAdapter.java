package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

/**
 * Adapter of the list and grid contents: each row is a content frame page drawn from the
 * cached list item. Rows are sized by the collection's cell-width / cell-height (or width /
 * height), and the selected row is flagged on its item.
 */
public class XoneGenericListAdapter extends BaseAdapter implements IXoneListAdapter {

    private final Context context;
    private final xoneApp app;
    private final IXoneCollection dataCollection;
    private final XoneDataLayout dataLayout;
    private final ICollectionListView vParent;
    private boolean bEditInRow;
    private int nSelectedItem;
    private final int nParentWidth;
    private final int nParentHeight;
    private final int nScreenWidth;
    private final int nScreenHeight;
    private final int nZoomX;
    private final int nZoomY;
    private final int nCellSpacing;
    private final boolean bHorizontalScrolling;
    private final CopyOnWriteArrayList<IListItem> lstItems = new CopyOnWriteArrayList<>();
    private final ArrayList<String> lstOldSelectedItem = new ArrayList<>();
    private String sCellWidth;
    private String sCellHeight;
    private int nCellWidth;
    private int nCellHeight;
    private int nLastAnimatedPosition = -1;

    public XoneGenericListAdapter(Context context, xoneApp app, IXoneCollection dataCollection, XoneDataLayout dataLayout,
                                  ICollectionListView vParent, boolean bEditInRow, int nSelectedItem,
                                  int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
                                  int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling) throws Exception {
        this.context = context;
        this.app = app;
        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vParent = vParent;
        this.bEditInRow = bEditInRow;
        this.nSelectedItem = nSelectedItem;
        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;
        this.nCellSpacing = nCellSpacing;
        this.bHorizontalScrolling = bHorizontalScrolling;
        init();
    }

    private void init() throws Exception {
        sCellWidth = dataCollection.CollPropertyValue("cell-width");
        String sWidth = XoneCSS.getStringValueFromMultiplesValues(sCellWidth, dataCollection.CollPropertyValue("width"), "100%").trim();
        if (sWidth.equals("100%"))
            sWidth = "-1";
        nCellWidth = Utils.getDimensionFromString(context, sWidth, app.getBaseWidth(), nParentWidth, nScreenWidth);
        if (nCellWidth > 0 && nParentWidth > 0 && nCellWidth >= nParentWidth && bHorizontalScrolling)
            nCellWidth = nParentWidth - 2;
        if (bHorizontalScrolling)
            nCellWidth -= nCellSpacing;

        sCellHeight = dataCollection.CollPropertyValue("cell-height");
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(sCellHeight, dataCollection.CollPropertyValue("height"), "-2");
        nCellHeight = Utils.getDimensionFromString(context, sHeight, app.getBaseHeight(), nParentHeight, nScreenHeight);
        if (nCellHeight > 0 && nParentHeight > 0 && nCellHeight > nParentHeight)
            nCellHeight = nParentHeight;
    }

    //region BaseAdapter

    @Override
    public int getCount() {
        return lstItems.size();
    }

    @Override
    public IListItem getItem(int position) {
        if (position < 0 || position >= lstItems.size())
            return null;
        return lstItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContentFramePage vPage;
        if (convertView instanceof ContentFramePage)
            vPage = (ContentFramePage) convertView;
        else
            vPage = ContentFramePage.getNewContentFramePage(context, false);
        try {
            final IListItem item = getItem(position);
            if (item == null)
                return vPage;
            item.setIsSelected(position == nSelectedItem);
            final Object oId = StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();
            final int nWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;
            final int nHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;
            if (oId.equals(vPage.getTag()) && vPage.isCreated()) {
                vPage.refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
                        nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
            } else {
                vPage.setData(app.getCurrentHandler(), dataLayout, (IEditBaseContent) vParent, oId, nScreenWidth, nScreenHeight, 1, false, true, nZoomX, nZoomY);
                if (vPage.isCreated()) {
                    vPage.refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
                            nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
                } else {
                    vPage.createView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
                            nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, true);
                }
                vPage.setTag(oId);
            }
            if (vPage.getLayoutParams() == null || !(vPage.getLayoutParams() instanceof AbsListView.LayoutParams))
                vPage.setLayoutParams(new AbsListView.LayoutParams(nWidth > 0 ? nWidth : ViewGroup.LayoutParams.MATCH_PARENT,
                        nHeight > 0 ? nHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
            applyCellBackground(vPage);
            if (position > nLastAnimatedPosition) {
                final Animation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(250);
                vPage.startAnimation(animation);
                nLastAnimatedPosition = position;
            }
        } catch (Exception e) {
            vParent.handleError(e);
        }
        return vPage;
    }

    private void applyCellBackground(View vView) {
        final String sCellBk = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), vParent.getCellImgBK(), false);
        if (TextUtils.isEmpty(sCellBk))
            return;
        final Drawable drawable = Drawable.createFromPath(sCellBk);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            vView.setBackground(drawable);
        else
            vView.setBackgroundDrawable(drawable);
    }

    /**
     * Redraws the row at nPosition in the view vView, which must already show that row.
     */
    public View refreshView(int nPosition, View vView) throws Exception {
        final IListItem item = getItem(nPosition);
        if (item == null)
            throw new NullPointerException("Cannot find list item data for position " + nPosition);
        item.setIsSelected(nPosition == nSelectedItem);
        if (!(vView instanceof ContentFramePage))
            return vView;
        final int nWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;
        final int nHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;
        ((ContentFramePage) vView).refreshView((IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
                nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
        applyCellBackground(vView);
        return vView;
    }

    //endregion

    //region IXoneListAdapter

    @Override
    public void clear() {
        nLastAnimatedPosition = -1;
        lstItems.clear();
        if (Utils.isUiThread())
            notifyDataSetChanged();
    }

    @Override
    public void clearChildItems(int nGroupPosition) {
        throw new UnsupportedOperationException("clearChildItems() is not available on " + XoneGenericListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(IListItem item) {
        lstItems.add(item);
    }

    @Override
    public void addChildItem(IListItem item, int nGroupPosition) {
        throw new UnsupportedOperationException("addChildItem() is not available on " + XoneGenericListAdapter.class.getSimpleName());
    }

    @Override
    public void addItem(int nPosition, IXoneObject dataObject) throws Exception {
        lstItems.add(nPosition, createListItem(dataObject));
        notifyItemInsertedAtPosition(nPosition);
    }

    @Override
    public void modifyItem(int nPosition, IXoneObject dataObject) throws Exception {
        if (nPosition < 0 || nPosition >= lstItems.size())
            throw new IllegalStateException("Item not present at position " + nPosition);
        lstItems.set(nPosition, createListItem(dataObject));
        notifyItemChangedAtPosition(nPosition);
    }

    private ListItemCachedV3 createListItem(IXoneObject dataObject) throws Exception {
        final ListDataHolderV3 listData = new ListDataHolderV3(dataCollection, dataLayout, 2, false);
        return new ListItemCachedV3(listData.getListPropCSS(), listData.getListFrameCSS(), dataObject, dataLayout);
    }

    @Override
    public int getDataItemsCount() {
        return lstItems.size();
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        notifyOnUiThread();
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        notifyOnUiThread();
    }

    private void notifyOnUiThread() {
        if (Utils.isUiThread()) {
            notifyDataSetChanged();
        } else {
            Utils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            }, context);
        }
    }

    @Override
    public void updateListItemCachedItemValue(Object id, String sPropName, Object value) throws Exception {
        for (IListItem listItem : lstItems) {
            if ((listItem instanceof ListItemCachedV3) && ((ListItemCachedV3) listItem).checkId(id)) {
                ((IXoneObject) listItem).SetPropertyValue(sPropName, value);
                break;
            }
        }
    }

    //endregion

    //region Selection

    public boolean containsItem(int nPosition) {
        return nPosition >= 0 && nPosition < lstItems.size();
    }

    /**
     * The previous selection is kept until clearSelectedItem_old, so both rows can be redrawn.
     */
    public void setSelectedItem(int nPosition) {
        lstOldSelectedItem.add(String.valueOf(this.nSelectedItem));
        this.nSelectedItem = nPosition;
    }

    public int getSelectedItem() {
        return nSelectedItem;
    }

    public void setRealSelectedItem(int nPosition) {
        this.nSelectedItem = nPosition;
    }

    public int getRealSelectedItem() {
        return nSelectedItem;
    }

    public ArrayList<String> getOldSelectedItem() {
        return lstOldSelectedItem;
    }

    public void clearSelectedItem_old() {
        lstOldSelectedItem.clear();
    }

    public boolean isEditInRow() {
        return bEditInRow;
    }

    public void setEditInRow(boolean bEditInRow) {
        this.bEditInRow = bEditInRow;
    }

    public void resetLastAnimatedPosition() {
        nLastAnimatedPosition = -1;
    }

    //endregion
}
