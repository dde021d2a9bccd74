/*
 * Feeds an expandable list with group items, each carrying its own child list, and builds every
 * row as a ContentFramePage laid out from a data layout. The constructor turns the collections'
 * size properties into pixel cell sizes once, and every later bind reuses them. Callers fill the
 * adapter through addItem and addChildItem, which append and notify. The list then reads the items
 * back by position through the group and child getters and the view builders. Binding a group near
 * the end of the loaded items asks vCollection for more records, and a failed row build returns an
 * empty placeholder view.
 */
package com.pelvera.android.framework.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.runnables.NotifyDataSetChangedRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentExpandable;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IExpandableListItem;
import com.pelvera.interfaces.IExpandableListView;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;
import com.pelvera.list.ListItemCachedV3;

import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.utils.StringUtils;

/**
 * Group items live in a CopyOnWriteArrayList, so a loop such as updateListItemCachedItemValue
 * works on a snapshot even if another thread adds items meanwhile. The position-based insert and
 * modify methods of IXoneListAdapter are rejected with UnsupportedOperationException.
 */
public class XoneExpandableListAdapter extends BaseExpandableListAdapter implements IXoneListAdapter {
    private static final String TAG = "XoneExpandableListAdapter";

    private final CopyOnWriteArrayList<IExpandableListItem> lstItems = new CopyOnWriteArrayList<>();
    /**
     * Group collection: it supplies the "width", "cell-height" and "height" properties and the
     * owner app used to look up each child's own collection.
     */
    private final IXoneCollection dataCollection;
    /**
     * Also cast to IEditBaseContent for setData and to XOneContentExpandable in addItem. It
     * supplies context, paging state, the cell background image and error handling.
     */
    private final IExpandableListView vCollection;
    /**
     * Negated before it is passed to refreshView and createView for group rows, as bChildEditInRow
     * is for child rows.
     */
    private final boolean bEditInRow;
    private final boolean bChildEditInRow;
    /**
     * Group position marked as selected on each bind in getGroupView, so a change shows only after
     * that group is bound again.
     */
    private int nSelectedItem;

    private final int nParentWidth;
    private final int nParentHeight;

    private final int nScreenWidth;
    private final int nScreenHeight;

    private final int nZoomX;
    private final int nZoomY;

    /**
     * Pixel width shared by group and child rows.
     */
    private final int nGroupCellWidth;
    /**
     * Raw group "cell-height" text. When it is empty, group rows are laid out with nParentHeight
     * instead of nGroupCellHeight.
     */
    private final String sGroupCellHeight;
    private final int nGroupCellHeight;

    /**
     * Raw "cell-height" of the child collection given to the constructor. When it is empty, child
     * rows use nParentHeight on reuse and -1 on creation.
     */
    private final String sChildCellHeight;
    private final int nChildCellHeight;

    /**
     * Group layout. Its property name also picks the frame item passed for child rows.
     */
    private final XoneDataLayout dataLayout;

    public XoneExpandableListAdapter(@NonNull IXoneCollection dataCollection,
                                     @NonNull XoneDataLayout dataLayout,
                                     @NonNull IExpandableListView vCollection,
                                     @NonNull IXoneCollection childDataCollection,
                                     boolean bEditInRow,
                                     boolean bChildEditInRow,
                                     int nSelectedItem,
                                     int nParentWidth, int nParentHeight,
                                     int nScreenWidth, int nScreenHeight,
                                     int nZoomX, int nZoomY) throws Exception {

        this.dataCollection = dataCollection;
        this.dataLayout = dataLayout;
        this.vCollection = vCollection;
        this.bEditInRow = bEditInRow;
        this.bChildEditInRow = bChildEditInRow;
        this.nSelectedItem = nSelectedItem;

        this.nParentWidth = nParentWidth;
        this.nParentHeight = nParentHeight;
        this.nScreenWidth = nScreenWidth;
        this.nScreenHeight = nScreenHeight;
        this.nZoomX = nZoomX;
        this.nZoomY = nZoomY;

        // getGroupWidth gives the "width" property combined with a "100%" default, and
        // getDimensionFromString resolves it against the base, parent and screen widths.
        this.nGroupCellWidth = Utils.getDimensionFromString(getContext(), getGroupWidth(), xoneApp.get().getBaseWidth(), nParentWidth, nScreenWidth);

        // Must be assigned before getGroupHeight runs on the next line, because that method reads
        // this field.
        this.sGroupCellHeight = dataCollection.CollPropertyValue("cell-height");

        final String sGroupHeight = getGroupHeight();
        this.nGroupCellHeight = Utils.getDimensionFromString(getContext(), sGroupHeight, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);


        // The child height starts from the child collection's "cell-height", with the group
        // collection's "height" and "-2" as further candidates.
        this.sChildCellHeight = childDataCollection.CollPropertyValue("cell-height");
        String sHeight = XoneCSS.getStringValueFromMultiplesValues(sChildCellHeight, dataCollection.CollPropertyValue("height"), "-2");
        this.nChildCellHeight = Utils.getDimensionFromString(getContext(), sHeight, xoneApp.get().getBaseHeight(), nParentHeight, nScreenHeight);
    }

    /**
     * One group per stored item.
     */
    @Override
    public int getGroupCount() {
        if(lstItems == null) {
            return 0;
        }
        return lstItems.size();
    }

    /**
     * Answers 0 for a position past the end or for a group without a child list, instead of
     * throwing.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if(lstItems == null) {
            return 0;
        }

        if(lstItems.size() <= groupPosition) {
            return 0;
        }

        IExpandableListItem item = lstItems.get(groupPosition);
        if(item == null) {
            return 0;
        }

        final CopyOnWriteArrayList<IListItem> lstChilds = item.getChilds();
        if(lstChilds == null) {
            return 0;
        }
        return lstChilds.size();
    }

    /**
     * Returns null past the end, which addChildItem turns into its own error. A negative position
     * throws from the list's get.
     */
    @Override
    public IExpandableListItem getGroup(int groupPosition) {
        if(lstItems.size() > groupPosition) {
            return lstItems.get(groupPosition);
        }
        return null;
    }

    /**
     * Only the group position is range-checked. A child position outside the child list throws
     * IndexOutOfBoundsException from the list's get.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if(lstItems == null) {
            return null;
        }

        if(lstItems.size() <= groupPosition) {
            return null;
        }

        IExpandableListItem item = lstItems.get(groupPosition);
        if(item == null) {
            return null;
        }

        final CopyOnWriteArrayList<IListItem> lstChilds = item.getChilds();
        if(lstChilds == null) {
            return 0;
        }
        return lstChilds.get(childPosition);
    }

    /**
     * Every group reports id 0. Together with hasStableIds returning false, no id is promised to
     * stay tied to an item.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Uses the child's own index as its id, or -1 when getChild returns null.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        final IListItem item = (IListItem) getChild(groupPosition, childPosition);
        if(item != null) {
            return item.getIndex();
        }
        return -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition,
                             boolean isExpanded,
                             View convertView, final ViewGroup parent) {
        // Paging fires only while records remain and no refresh runs, for positions within the
        // last four loaded indexes. With getLastIndexObjectView at 50, positions 47 and above
        // (greater than 46) call getMoreRecords.
        try {
            // Request more records when the list gets close to the last loaded item
            if(!vCollection.getRecordsEof() &&
                    groupPosition > vCollection.getLastIndexObjectView() - 4 &&
                    !vCollection.getIsListViewRefreshing() ) {
                vCollection.getMoreRecords();
            }

            // A position beyond the stored items, for instance one asked for before the list
            // learns of a clear, gets an empty placeholder.
            if(lstItems == null || groupPosition >= lstItems.size()) {
                return new LinearLayout(getContext());
            }

            IListItem item = lstItems.get(groupPosition);
            if(item == null) {
                return null;
            }

            // Reset on every bind, so a recycled row does not keep a previous item's selection.
            item.setIsSelected(groupPosition == nSelectedItem);

            // The tag is the item's string id when it has one, or else its numeric index. It is
            // handed to setData, and new frames also carry it as their view tag.
            final Object tag = StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();

            ContentFramePage frameGroupView;
            // Any recycled ContentFramePage is reused here without comparing tags, unlike child
            // rows, which need a matching tag.
            if (convertView instanceof ContentFramePage) {
                frameGroupView = (ContentFramePage) convertView;
            } else {
                frameGroupView = ContentFramePage.getNewContentFramePage(getContext(), dataLayout.isScrollable());
            }

            // setData runs for both reused and new frames before the view content is refreshed or
            // created.
            frameGroupView.setData(
                    xoneApp.get().getCurrentHandler(),
                    dataLayout,
                    (IEditBaseContent) vCollection,
                    tag,
                    nScreenWidth,
                    nScreenHeight,
                    1,
                    false,
                    true,
                    nZoomX, nZoomY);

            frameGroupView.setExpanded(isExpanded);
            // Reused frames are refreshed in place and new frames are created. In both cases the
            // height is nParentHeight when no group cell-height is set, and nGroupCellHeight
            // otherwise.
            if (convertView instanceof ContentFramePage) {
                if (TextUtils.isEmpty(sGroupCellHeight)) {
                    frameGroupView.refreshView(
                            (IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nParentHeight,
                            nScreenWidth, nScreenHeight,
                            !bEditInRow, 1, false,
                            nZoomX, nZoomY, null);
                } else {
                    frameGroupView.refreshView(
                            (IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nGroupCellHeight,
                            nScreenWidth, nScreenHeight,
                            !bEditInRow, 1, false,
                            nZoomX, nZoomY, null);
                }
            } else {
                if (TextUtils.isEmpty(sGroupCellHeight)) {
                    frameGroupView.createView(
                            (IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nParentHeight,
                            nScreenWidth, nScreenHeight,
                            !bEditInRow, 1, false,
                            nZoomX, nZoomY, true);
                } else {
                    frameGroupView.createView(
                            (IXoneObject) item, item.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nGroupCellHeight,
                            nScreenWidth, nScreenHeight,
                            !bEditInRow, 1, false,
                            nZoomX, nZoomY, true);
                }

                // Tag, background, id and layout params are applied only to newly created frames;
                // a reused frame keeps the ones it already had.
                frameGroupView.setTag(tag);

                // The background image path comes from vCollection's cell image, resolved against
                // the app name and execution path. An empty result leaves the background
                // untouched.
                String sBKPath = Utils.getAbsolutePath(
                        xoneApp.get().getAppName(),
                        xoneApp.get().getExecutionPath(),
                        vCollection.getCellImgBK(), false);

                if (!TextUtils.isEmpty(sBKPath)) {
                    Drawable dwBKDraw = Drawable.createFromPath(sBKPath);
                    frameGroupView.setBackgroundDrawable(dwBKDraw);
                }
                // Each new frame gets a fresh id from xoneApp.
                frameGroupView.setId(xoneApp.get().getId());
                // Layout params follow the parent's type. Every parent other than a Gallery or
                // GridView gets AbsListView params, the kind an ExpandableListView parent uses.
                if (parent instanceof Gallery) {
                    frameGroupView.setLayoutParams(new Gallery.LayoutParams(nGroupCellWidth, nGroupCellHeight));
                } else if (parent instanceof GridView) {
                    frameGroupView.setLayoutParams(new GridView.LayoutParams(nGroupCellWidth, nGroupCellHeight));
                } else if (parent instanceof LinearLayout) {
                    frameGroupView.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, nGroupCellHeight));
                } else {
                    frameGroupView.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, nGroupCellHeight));
                }
            }

            return frameGroupView;
        }
        catch (Exception e) {
            // Errors are routed to vCollection and an empty view is returned, so one bad row does
            // not stop the list from drawing.
            vCollection.handleError(e);
            return new LinearLayout(getContext());
        }
    }

    /**
     * Each child names its own collection, so the layout is looked up per child through the owner
     * app. The child's collection view layout is cloned and the first entry of its ordered root is
     * taken. That entry's first frame layout is used when it is a container, and otherwise the
     * root entry itself, before building through createChildView.
     */
    @Override
    public View getChildView(int groupPosition,
                             int childPosition,
                             boolean isLastChild,
                             View convertView, ViewGroup parent) {
        try {
            if(lstItems == null) {
                return new LinearLayout(getContext());
            }

            if(lstItems.size() <= groupPosition) {
                return new LinearLayout(getContext());
            }

            IExpandableListItem item = lstItems.get(groupPosition);

            if(item == null) {
                DebugLog("No group found when instancing child view");
                return new LinearLayout(getContext());
            }

            final CopyOnWriteArrayList<IListItem> lstChilds = item.getChilds();
            if(lstChilds == null) {
                DebugLog("No childs found when instancing child view, lstChilds == null");
                return new LinearLayout(getContext());
            }

            int nChildsSize = lstChilds.size();
            if(nChildsSize <= 0) {
                DebugLog("No childs found when instancing child view, nChildsSize size <= 0");
                return new LinearLayout(getContext());
            }

            if(nChildsSize < childPosition) {
                DebugLog("No childs found when instancing child view, nChildsSize size < nChildPosition");
                return new LinearLayout(getContext());
            }

            IXoneCollection dataChild = dataCollection.getOwnerApp().GetCollection(lstChilds.get(childPosition).getCollName());
            XoneViewLayoutV2 layout = dataChild.getViewLayout();

            if(layout == null) {
                throw new IllegalArgumentException("Cannot obtain child data layout");
            }

            layout = layout.clone(4);
            // A root layout with no ordered keys throws from get(0), and the exception handler
            // below turns that into an empty view.
            XoneDataLayout dl = layout.getRootLayout().get(layout.getRootLayout()
                    .getOrderedKeys().get(0));

            XoneDataLayout frameChild = XoneViewLayoutV2.findFirstFrameLayout(dl);
            XoneDataLayout layoutChild;

            if(!frameChild.isContainer()) {
                layoutChild = dl;
            }
            else {
                layoutChild = frameChild;
            }

            return createChildView(convertView, layoutChild, lstChilds, groupPosition, childPosition, parent);
        }
        catch (Exception e) {
            // Child errors go to the activity behind vCollection's context, while group errors go
            // to vCollection itself.
            this.<XoneBaseActivity>getActivity().handleError(e);
            return new LinearLayout(getContext());
        }
    }

    /**
     * Every child is selectable, so child click events reach the list's listeners.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Indexes groups only; child items are not reachable here, and a position out of range throws.
     */
    @Override
    public IListItem getItem(int nIndex) {
        return lstItems.get(nIndex);
    }

    /**
     * Dropping the groups also drops their child lists from the adapter before the list is told to
     * redraw.
     */
    @Override
    public void clear() {
        lstItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties one group's child list and keeps the group. The notification must run on the UI
     * thread, so a call from another thread posts NotifyDataSetChangedRunnable to the parent
     * activity and blocks until it runs.
     */
    @Override
    public void clearChildItems(int nGroupPosition) {
        // A group position out of range throws here, before any clearing.
        IExpandableListItem item = lstItems.get(nGroupPosition);
        if(item != null) {
            final CopyOnWriteArrayList<IListItem> lstChilds = item.getChilds();
            if(lstChilds != null) {
                lstChilds.clear();
            }
        }

        if(Utils.isUiThread()) {
            notifyDataSetChanged();
        }
        else if(vCollection != null) {
            final Activity activity = vCollection.getParentActivity();
            Utils.runOnUiThreadAndWait(new NotifyDataSetChangedRunnable(this), activity);
        }
    }

    /**
     * Only expandable items are accepted. The list is notified first so it knows the new group
     * before its position is used to apply the item's saved collapsed or expanded status. indexOf
     * finds the first equal entry, so adding the same item twice applies the status to the first
     * copy.
     */
    @Override
    public void addItem(final IListItem item) {
        if(!(item instanceof IExpandableListItem)) {
            throw new ClassCastException("List item must be a instance of " + IExpandableListItem.class.getSimpleName());
        }
        lstItems.add((IExpandableListItem) item);

        notifyDataSetChanged();

        final IExpandableListItem.Status itemState = ((IExpandableListItem)item).getStatus();
        if(itemState == IExpandableListItem.Status.COLLAPSED) {
            ((XOneContentExpandable)vCollection).collapseGroup(lstItems.indexOf(item));
        }
        else if(itemState == IExpandableListItem.Status.EXPANDED) {
            ((XOneContentExpandable)vCollection).expandGroup(lstItems.indexOf(item));
        }
    }

    /**
     * Appends to an existing group's child list and notifies on the calling thread. Unlike
     * clearChildItems, this method does not hand the notification to the UI thread.
     */
    @Override
    public void addChildItem(IListItem item, int nGroupPosition) {
        final IExpandableListItem group = getGroup(nGroupPosition);
        if(group == null) {
            throw new NullPointerException("Cannot add child item to group " + nGroupPosition + ", group item does not exist");
        }
        group.getChilds().add(item);
        notifyDataSetChanged();
    }

    /**
     * Counts groups only; children are not included.
     */
    @Override
    public int getDataItemsCount() {
        return lstItems.size();
    }

    /**
     * Scans groups only, skipping items that are not ListItemCachedV3. The property is set on the
     * first item whose checkId matches, and the scan stops there. With no match, nothing changes.
     */
    @Override
    public void updateListItemCachedItemValue(Object id, String propertyName, Object propertyValue) throws Exception {
        for(IListItem item : lstItems) {
            if(!(item instanceof ListItemCachedV3)) {
                continue;
            }

            if(!((ListItemCachedV3)item).checkId(id)) {
                continue;
            }
            ((IXoneObject)item).SetPropertyValue(propertyName, propertyValue);
            break;
        }
    }

    /**
     * Position-based insert, modify and notify operations are not supported for expandable lists,
     * and each of them throws.
     */
    @Override
    public void addItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method add(int nPosition, @NonNull IXoneObject dataObject) not implemented on "  + XoneExpandableListAdapter.class.getSimpleName());
    }

    @Override
    public void modifyItem(int nPosition, @NonNull IXoneObject dataObject) {
        throw new UnsupportedOperationException("Method modifyItem(int nPosition, @NonNull IXoneObject dataObject) not implemented on "  + XoneExpandableListAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemInsertedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemInsertedAtPosition(int nPosition) not implemented on "  + XoneExpandableListAdapter.class.getSimpleName());
    }

    @Override
    public void notifyItemChangedAtPosition(int nPosition) {
        throw new UnsupportedOperationException("Method notifyItemChangedAtPosition(int nPosition) not implemented on "  + XoneExpandableListAdapter.class.getSimpleName());
    }

    /**
     * The collection's "width" property, with "100%" as the default value.
     */
    private String getGroupWidth() throws Exception {
        String sWidth = dataCollection.CollPropertyValue("width");
        sWidth = XoneCSS.getStringValueFromMultiplesValues(sWidth, "100%");
        return sWidth;
    }

    /**
     * A non-empty group cell-height wins. Otherwise the collection's "height" is used, with "-2"
     * as the final default.
     */
    private String getGroupHeight() throws Exception {
        final String sCellHeight = sGroupCellHeight;
        if(!TextUtils.isEmpty(sCellHeight)) {
            return sCellHeight;
        }
        return XoneCSS.getStringValueFromMultiplesValues(sGroupCellHeight, dataCollection.CollPropertyValue("height"), "-2");
    }

    public int getSelectedItem(){
        return nSelectedItem;
    }

    /**
     * Only stores the position; the list shows the change on its next group bind.
     */
    public void setSelectedItem(int nSelectedItem){
        this.nSelectedItem = nSelectedItem;
    }

    /**
     * A recycled view is reused only when its tag equals this child's group##index tag. Otherwise
     * a new frame is built, with an id, background and layout params. Background failures are
     * logged and ignored, and any other failure yields a plain empty View.
     */
    @Nullable
    private View createChildView(
            View view,
            XoneDataLayout childDataLayout,
            CopyOnWriteArrayList<IListItem> childs,
            int nGroupPosition,
            int nChildPosition,
            ViewGroup parent) {

        try {
            if(nChildPosition >= childs.size()) {
                return new LinearLayout(getContext());
            }

            final IListItem childItem = childs.get(nChildPosition);

            if(childItem == null) {
                return null;
            }

            childItem.setIsSelected(nChildPosition == -1);

            // For group 2 and a child with index 5, the tag is "2##5".
            final String tag = getChildTag(nGroupPosition, childItem);

            Object viewTag = (view != null) ? view.getTag() : null;

            // Reuse the recycled view only when it was built for this same child
            if (view != null && tag.equals(viewTag)) {

                // A reused frame gets setData and refreshView again. Its width is the group width,
                // and its height is nParentHeight without a child cell-height, or nChildCellHeight
                // with one.
                ContentFramePage frameChildView = (ContentFramePage) view;
                frameChildView.setData(
                        xoneApp.get().getCurrentHandler(),
                        childDataLayout,
                        (IEditBaseContent) vCollection,
                        tag,
                        nScreenWidth, nScreenHeight,
                        1,
                        false,
                        true,
                        nZoomX, nZoomY);

                frameChildView.setTag(tag);
                if(TextUtils.isEmpty(sChildCellHeight)) {
                    frameChildView.refreshView(
                            (IXoneObject) childItem,
                            childItem.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nParentHeight,
                            nScreenWidth,
                            nScreenHeight,
                            !bChildEditInRow,
                            1,
                            false,
                            nZoomX,
                            nZoomY,
                            null);
                }
                else {
                    frameChildView.refreshView(
                            (IXoneObject) childItem,
                            childItem.getFrameItem(dataLayout.getPropData().getPropName()),
                            nGroupCellWidth,
                            nChildCellHeight,
                            nScreenWidth,
                            nScreenHeight,
                            !bChildEditInRow,
                            1,
                            false,
                            nZoomX,
                            nZoomY,
                            null);
                }
                return frameChildView;
            }

            // A new frame's height is -1 without a child cell-height, the value of
            // ViewGroup.LayoutParams.MATCH_PARENT, and nChildCellHeight otherwise.
            ContentFramePage frameChildView = ContentFramePage.getNewContentFramePage(getContext(), childDataLayout.isScrollable());

            frameChildView.setData(xoneApp.get().getCurrentHandler(),
                                    childDataLayout,
                                    (IEditBaseContent) vCollection,
                                    tag,
                                    nScreenWidth, nScreenHeight,
                                    1,
                                    false,
                                    true,
                                    nZoomX, nZoomY);

            frameChildView.createView(
                    (IXoneObject) childItem,
                    childItem.getFrameItem(dataLayout.getPropData().getPropName()),
                    nGroupCellWidth,
                    TextUtils.isEmpty(sChildCellHeight) ? -1 : nChildCellHeight,
                    nScreenWidth,
                    nScreenHeight,
                    !bChildEditInRow,
                    1,
                    false,
                    nZoomX,
                    nZoomY,
                    true);

            frameChildView.setTag(tag);
            // A failure while loading the background is printed and ignored, so the row is still
            // returned without the image.
            try {
                String sBKPath = Utils.getAbsolutePath(xoneApp.get().getAppName(), xoneApp.get().getExecutionPath(), vCollection.getCellImgBK(), false);
                if(!TextUtils.isEmpty(sBKPath)) {
                    frameChildView.setBackgroundDrawable(Drawable.createFromPath(sBKPath));
                }
            }
            catch(Exception e2) {
                e2.printStackTrace();
            }

            frameChildView.setId(xoneApp.get().getId());

            // Same parent-type choice as for group rows, with the child height rule applied to
            // every branch.
            if (parent instanceof Gallery) {
                frameChildView.setLayoutParams(new Gallery.LayoutParams(nGroupCellWidth, TextUtils.isEmpty(sChildCellHeight) ? -1 : nChildCellHeight));
            }
            else if (parent instanceof GridView) {
                frameChildView.setLayoutParams(new GridView.LayoutParams(nGroupCellWidth, TextUtils.isEmpty(sChildCellHeight) ? -1 : nChildCellHeight));
            }
            else if (parent instanceof LinearLayout) {
                frameChildView.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, TextUtils.isEmpty(sChildCellHeight) ? -1 : nChildCellHeight));
            }
            else {
                frameChildView.setLayoutParams(new AbsListView.LayoutParams(nGroupCellWidth, TextUtils.isEmpty(sChildCellHeight) ? -1 : nChildCellHeight));
            }

            return frameChildView;
        }
        catch(Exception e) {
            // Any other failure is printed, and the method returns a bare View rather than the
            // LinearLayout placeholder used elsewhere.
            e.printStackTrace();
        }

        return getEmptyView();
    }


    /**
     * Combines the group position with the child's own index. createChildView compares this tag to
     * decide whether a recycled view can be reused.
     */
    @NonNull
    public String getChildTag(int nGroupPosition, IListItem childItem) {
        return nGroupPosition + "##" + childItem.getIndex();
    }


    @NonNull
    private View getEmptyView() {
        return new View(getContext());
    }

    /**
     * The cast is unchecked, so a context of another type fails only where the result is used as
     * an activity.
     */
    @SuppressWarnings("unchecked")
    private <T extends XoneBaseActivity> T getActivity() {
        return (T) vCollection.getContext();
    }

    /**
     * All rows and placeholders are built with the context of vCollection.
     */
    private Context getContext() {
        return vCollection.getContext();
    }

    /**
     * Debug messages are logged under this class's TAG.
     */
    private void DebugLog(CharSequence message) {
        Utils.DebugLog(TAG, message);
    }
}
