/*
 * Binds a list of items to a RecyclerView whose rows are ContentFramePage views built from a data
 * layout. Cell width and height are worked out once at construction from the collection's
 * cell-width/width and cell-height/height properties, and binding reuses those sizes when it
 * creates or refreshes a row's frame. Items are added, replaced and removed through methods that
 * change lstItems and then notify the RecyclerView; the add and modify methods hand the work to a
 * runnable posted to the UI thread when called from another thread. Binding near the end of the
 * loaded rows asks the view for more records, records the bound position as a section, and sets
 * click and long-press handlers; a long press can open a dialog of view, edit and delete options
 * taken from the collection mask.
 */
package com.pelvera.android.framework.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.SectionIndexer;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.callbacks.OnItemClickedTaskCallbackRecycler;
import com.pelvera.android.framework.data.XOneRecyclerViewHolder;
import com.pelvera.android.framework.listeners.ContentLiveDataObserver;
import com.pelvera.android.framework.listeners.OnLongPressItemClickCancel;
import com.pelvera.android.framework.listeners.OnRecyclerViewLongPressItemClickOk;
import com.pelvera.android.framework.recyclerview.ReorderItemsHelperAdapter;
import com.pelvera.android.framework.runnables.AddItemAtPositionRunnable;
import com.pelvera.android.framework.runnables.AddItemRunnable;
import com.pelvera.android.framework.runnables.ContentLiveDataObserveRunnable;
import com.pelvera.android.framework.runnables.ModifyItemAtPositionRunnable;
import com.pelvera.android.framework.views.ContentFramePage;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.data.RefreshMode;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListDataHolderV3;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.ui.runtime.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.interfaces.IXoneListAdapter;
import xone.runtime.core.XoneDataObject;
import xone.runtime.viewmodel.XOneViewModel;
import xone.utils.StringUtils;

/**
 * Also acts as the SectionIndexer for the list, where sections are the positions bound so far,
 * kept as strings.
 */
public class XOneRecyclerListAdapter extends
		RecyclerView.Adapter<XOneRecyclerViewHolder> implements SectionIndexer, IXoneListAdapter, ReorderItemsHelperAdapter {
	/**
	 * Owning view, used for paging, error reporting, masks, long-press handling and launching the
	 * editor.
	 */
	final XOneContentRecyclerView vContentReciclerView;
	private final xoneApp app = xoneApp.get();
	private final Context context;
	private final IXoneCollection dataCollection;
	private final XoneDataLayout dataLayout;
	private final int nParentWidth;
	private final int nParentHeight;
	private final int nScreenWidth;
	private final int nScreenHeight;
	private final int nZoomX;
	private final int nZoomY;
	private final int nCellSpacing;
	/**
	 * Copy-on-write list: each write copies the backing array, and iterators walk a snapshot. The
	 * for-each loop in updateListItemCachedItemValue therefore does not throw if another thread
	 * adds or removes items while it runs.
	 */
	private final CopyOnWriteArrayList<IListItem> lstItems;
	/**
	 * Filled in the order positions are first bound, not sorted. For example, binding 0, 1, 2 and
	 * then 10 gives ["0","1","2","10"], so section 3 maps to position 10.
	 */
	private final ArrayList<String> lstSections;
	/**
	 * Previous selections as strings, appended by setSelectedItem. Callers read it and then clear
	 * it with clearSelectedItem_old.
	 */
	private final List<String> lstOldSelectedItem;

	private final String sItemAddedAnimation;
	private int nCellWidth;
	private int nCellHeight;
	/**
	 * Highest position animated so far. clear resets it to 0, and the removeItem overloads lower
	 * it by one.
	 */
	private int nLastPosition;
	private boolean bEditInRow;
	private int nSelectedItem;
	/**
	 * Only stored and returned through its getter and setter in this class.
	 */
	private int nRealSelectedItem;
	/**
	 * Raw cell-width property as read in init. loadView uses whether it is empty to choose between
	 * nCellWidth and nParentWidth.
	 */
	private String sCellWidth;
	private String sCellHeight;

	private final boolean bHorizontalScrolling;

	public XOneRecyclerListAdapter(Context context, IXoneCollection dataCollection, XoneDataLayout dataLayout,
								   XOneContentRecyclerView vContentReciclerView, boolean bEditInRow,
								   int nSelectedItem, int nParentWidth, int nParentHeight, int nScreenWidth, int nScreenHeight,
								   int nZoomX, int nZoomY, int nCellSpacing, boolean bHorizontalScrolling, String sItemAddedAnimation) throws Exception {

		this.context = context;
		this.dataCollection = dataCollection;
		this.dataLayout = dataLayout;
		this.vContentReciclerView = vContentReciclerView;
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
		this.lstItems = new CopyOnWriteArrayList<>();
		this.lstSections = new ArrayList<>();
		this.lstOldSelectedItem = new ArrayList<>();
		this.sItemAddedAnimation = sItemAddedAnimation;

		// init reads the collection and the size fields, so it must run after all the assignments
		// above.
		init();
	}

	@Override
	public int getDataItemsCount() {
		return getItemCount();
	}

	@Override
	public int getItemCount() {
		if (lstItems == null) return 0;

		return lstItems.size();
	}

	@NonNull
	@Override
	public IListItem getItem(int position) {
		// Out-of-range positions throw IndexOutOfBoundsException from the list.
		return lstItems.get(position);
	}

	@Override
	public Object[] getSections() {
		return lstSections.toArray();
	}

	@Override
	public int getPositionForSection(int nSectionIndex) {
		// Turns the stored position string back into an int; a section index outside lstSections
		// throws.
		return Integer.parseInt(lstSections.get(nSectionIndex));
	}

	@Override
	public void clear() {
		// With 0 stored, runAnimation again animates rows from position 1 upward; position 0 is
		// not animated because the test is strictly greater.
		nLastPosition = 0;
		lstItems.clear();

		notifyDataSetChanged();
	}

	@Override
	public void clearChildItems(int nGroupPosition) {
		throw new UnsupportedOperationException(
				"Method clearChildItems(int nGroupPosition) not implemented on " +
						XOneRecyclerListAdapter.class.getSimpleName());
	}

	@Override
	public void addItem(@NonNull IListItem item) {
		// The context must be a FragmentActivity. The cast happens before the thread check, so
		// both branches need it.
		FragmentActivity context = (FragmentActivity) getContext();
		if (Utils.isUiThread()) {
			lstItems.add(item);
			// In Auto or FullAuto refresh mode, the item's XoneDataObject gets the activity-scoped
			// XOneViewModel. A ContentLiveDataObserver for this item and adapter is registered
			// with the activity as lifecycle owner.
			RefreshMode refreshMode = ((IXoneAndroidApp) context.getApplicationContext()).getRefreshMode();
			if (refreshMode == RefreshMode.Auto || refreshMode == RefreshMode.FullAuto) {
				IXoneObject realDataObject = item.getRealDataObject();
				if (realDataObject instanceof XoneDataObject) {
					final XOneViewModel viewModel =
							ViewModelProviders.of(context).get(XOneViewModel.class);
					((XoneDataObject)realDataObject).setViewModel(viewModel);

					final ContentLiveDataObserver activityLiveDataObserver = new ContentLiveDataObserver(item, this);
					if (Utils.isUiThread()) {
						viewModel.getLiveData().observe(context, activityLiveDataObserver);
					} else {
						Utils.runOnUiThread(new ContentLiveDataObserveRunnable(
								context, viewModel, activityLiveDataObserver), context);
					}
				}
			}
			// The item was appended, so its position is size minus one; for example, size 5 after
			// the add notifies position 4.
			notifyItemInserted(lstItems.size() - 1);
		} else {
			// Off the UI thread, the list, the item and this adapter go to an AddItemRunnable
			// posted through Utils.runOnUiThread.
			Utils.runOnUiThread(new AddItemRunnable(context, lstItems, item, this), context);
		}
	}

	@Override
	public void addChildItem(@NonNull IListItem item, int nGroupPosition) {
		throw new UnsupportedOperationException(
				"Method addChildItem(@NonNull IListItem item, int nGroupPosition) not implemented on " +
						XOneRecyclerListAdapter.class.getSimpleName());
	}

	@Override
	public void addItem(int index, @NonNull IXoneObject obj) throws Exception {
		// A new ListDataHolderV3 is built on every call only to obtain the list and frame CSS used
		// to wrap obj as a ListItemCachedV3.
		ListDataHolderV3 mListData =
				new ListDataHolderV3(dataCollection, dataLayout, 2, false);
		ListItemCachedV3 listItem = new ListItemCachedV3(mListData.getListPropCSS(),
				mListData.getListFrameCSS(), obj, dataLayout);

		if (Utils.isUiThread()) {
			// index must lie between 0 and size inclusive, or the list throws
			// IndexOutOfBoundsException.
			lstItems.add(index, listItem);
			notifyItemInserted(index);
		} else {
			Utils.runOnUiThread(new AddItemAtPositionRunnable(lstItems, index, listItem, this), getContext());
		}
	}

	@Override
	public void modifyItem(int index, @NonNull IXoneObject obj) throws Exception {
		// Checked on the calling thread before any posting. For example, with 3 items, index 3
		// throws here.
		if (lstItems.size() <= index) {
			throw new IllegalStateException("Item not present at position " + index);
		}

		ListDataHolderV3 mListData =
				new ListDataHolderV3(dataCollection, dataLayout, 2, false);
		ListItemCachedV3 listItem = new ListItemCachedV3(mListData.getListPropCSS(),
				mListData.getListFrameCSS(), obj, dataLayout);

		// The old item is removed on the UI thread, right before the replacement is inserted
		// there, so the list the RecyclerView reads is never one item shorter.
		if (Utils.isUiThread()) {
			lstItems.remove(index);
			lstItems.add(index, listItem);
			// The position keeps its place, so only that row is rebound.
			notifyItemChanged(index);
		} else {
			Utils.runOnUiThread(new ModifyItemAtPositionRunnable(lstItems, index, listItem, this), getContext());
		}
	}

	@Override
	public void notifyItemInsertedAtPosition(int position) {
		notifyItemInserted(position);
	}

	@Override
	public void notifyItemChangedAtPosition(int position) {
		notifyItemChanged(position);
	}

	@Override
	public void updateListItemCachedItemValue(Object id, String propertyName, Object propertyValue) throws Exception {
		// Linear scan that stops at the first item whose checkId matches. Items that are not
		// ListItemCachedV3 are skipped, and when nothing matches nothing changes.
		for(IListItem listItem : lstItems) {
			if ((listItem instanceof ListItemCachedV3) &&
					((ListItemCachedV3)listItem).checkId(id)) {
				((IXoneObject)listItem).SetPropertyValue(propertyName, propertyValue);
				break;
			}
		}
	}

	@NonNull
	@Override
	public XOneRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType is ignored: every holder wraps a new ContentFramePage, so all rows are of one
		// kind.
		XOneRecyclerViewHolder vXRV =
				new XOneRecyclerViewHolder(
						ContentFramePage.getNewContentFramePage(getContext(), false));
		return vXRV;
	}

	@Override
	public void onBindViewHolder(@NonNull final XOneRecyclerViewHolder holder, final int position) {
		try {
			// Paging starts when records remain, the position is past the last loaded index minus
			// 4, and no refresh is running. With a last index of 20, binding position 17 or higher
			// requests more records.
			if ((!vContentReciclerView.getRecordsEof()) && (position > (vContentReciclerView
					.getLastIndexObjectView() - 4)) && (!vContentReciclerView
					.getIsListViewRefreshing())) {
				vContentReciclerView.getMoreRecords();
			}

			if (lstItems == null) {
				throw new NullPointerException("List item data not found");
			}

			String sPosition = String.valueOf(position);

			// contains is a linear search, and it keeps each position in the list once.
			if (!lstSections.contains(sPosition)) {
				lstSections.add(sPosition);
			}

			loadView(position, holder);

			runAnimation(holder.itemView, position);
		} catch (Exception e) {
			vContentReciclerView.handleError(e);
		}
	}

	@Override
	public void onItemDismiss(int position) {
		// Unlike removeItem, this does not change nLastPosition.
		lstItems.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public boolean onItemMove(int fromPosition, int toPosition) {
		// Swaps the two entries rather than shifting the ones between them: moving 0 to 2 turns
		// [A,B,C] into [C,B,A].
		Collections.swap(lstItems, fromPosition, toPosition);
		notifyItemMoved(fromPosition, toPosition);

		return true;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when it moves or when an earlier item is
		// removed.
		return position;
	}

	private void init() throws Exception {
		// The field sCellWidth keeps the raw cell-width value, while the local sCellWidth below,
		// which hides it, holds the resolved size string.
		final String cCellSize = sCellWidth = dataCollection
				.CollPropertyValue("cell-width");
		final String cWidth = dataCollection
				.CollPropertyValue("width");
		// XoneCSS resolves one size string from cell-width, width and the default "100%".
		String sCellSize = XoneCSS.getStringValueFromMultiplesValues(cCellSize, cWidth, "100%");

		String sCellWidth = (sCellSize == null ? "" : sCellSize).trim();
		// An exact "100%" after trimming is replaced by "-1" before it is converted to pixels.
		if (sCellWidth.compareTo("100%") == 0) {
			sCellWidth = String.valueOf(-1);
		}

		nCellWidth = Utils.getDimensionFromString(context, sCellWidth, app.getBaseWidth(),
				nParentWidth, nScreenWidth);
		// A positive width that reaches the parent width is narrowed only when horizontal
		// scrolling is on and the parent width is known. On API level GINGERBREAD_MR1 or lower it
		// becomes 98% of the parent, otherwise parent minus 2; a 720 parent gives 705 or 718.
		if ((nCellWidth > 0) && (nCellWidth >= nParentWidth)) {
			if ((nParentWidth <= 0) || !bHorizontalScrolling) {
				;
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				nCellWidth = (int) (nParentWidth * 0.98F);
			} else {
				nCellWidth = nParentWidth - 2;
			}
		}

		if (bHorizontalScrolling) {
			// Room for the gap between cells: 718 with a spacing of 10 gives 708.
			nCellWidth -= nCellSpacing;
		}

		// The field sCellHeight keeps the raw cell-height value for loadView and refreshView.
		final String cCellHeight = sCellHeight = dataCollection
				.CollPropertyValue("cell-height");
		final String cHeight = dataCollection
				.CollPropertyValue("height");
		sCellSize = XoneCSS
				.getStringValueFromMultiplesValues(cCellHeight, cHeight, "-2");
		// A height of "90%" falls back to match parent (-1), anything else to wrap content (-2)
		final String cDefHeight = String.valueOf("90%".equals(sCellSize) ? -1 : -2);

		// The resolved height string, or cDefHeight in its place, is converted to pixels against
		// the base, parent and screen heights.
		nCellHeight = Utils.getDimensionFromString(context,
				XoneCSS.getStringValueFromMultiplesValues(sCellSize, cDefHeight),
				app.getBaseHeight(), nParentHeight, nScreenHeight);
		// The test is strictly greater here, while width uses greater-or-equal, so a cell exactly
		// as tall as the parent is kept. Taller cells become 98% of the parent on old API levels,
		// or the parent height otherwise.
		if ((nCellHeight > 0) && (nCellHeight > nParentHeight)) {
			if (nParentHeight <= 0) ;
			else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				nCellHeight = (int) (nParentHeight * 0.98F);
			} else {
				nCellHeight = nParentHeight;
			}
		}
	}

	public void setSelectedItem(int nPosition) {
		// The previous selection is recorded before it is replaced; selecting 5 while 2 is
		// selected appends "2".
		lstOldSelectedItem.add(String.valueOf(this.nSelectedItem));
		this.nSelectedItem = nPosition;
	}

	private void runAnimation(@NonNull View view, int position) {
		// A new Animation is created on each bind when an item-added animation name is set.
		if (TextUtils.isEmpty(sItemAddedAnimation)) return;

		final Animation animation =
				TransitionManager.createAnimation(getContext(), sItemAddedAnimation, -1);
		if (animation == null) return;

		// Only positions beyond the highest one reached are animated, so scrolling back does not
		// replay the animation. With nLastPosition 7, binding 8 animates and stores 8, while
		// binding 5 does nothing.
		if (position > nLastPosition) {
			view.startAnimation(animation);
			nLastPosition = position;
		}
	}

	public void removeItem(int position) {
		// Positions at or past the end are ignored.
		if (position >= lstItems.size()) {
			return;
		}

		// Lowered by one and never below 0, so it follows the positions shifted up by the removal.
		if (nLastPosition > 0) {
			nLastPosition--;
		}

		lstItems.remove(position);
		notifyItemRemoved(position);
	}

	public void removeItem(@NonNull IListItem item) {
		int nPosition = -1;

		// Items that are not in the list are ignored.
		if (!lstItems.contains(item)) {
			return;
		}

		if ((nPosition = lstItems.indexOf(item)) >= lstItems.size()) {
			return;
		}

		if (nLastPosition > 0) {
			nLastPosition--;
		}

		lstItems.remove(nPosition);
		notifyItemRemoved(nPosition);
	}

	/**
	 * Matches on equals of the real data object and removes the first match. It returns that
	 * match's former index, or -1 when nothing matches.
	 */
	public int removeItem(XoneDataObject dataObject) {
		IListItem item;
		for (int i = 0; i < lstItems.size(); i++) {
			item = lstItems.get(i);
			if (item.getRealDataObject().equals(dataObject)) {
				removeItem(item);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Does nothing when the view allows neither view nor edit. Otherwise it marks this view and
	 * property as selected in the parent activity, resolves the child collection, and starts the
	 * editor for result with request code 503.
	 */
	private void editItem(Object id) {
		if (vContentReciclerView.isNotAllowingViewOrEdit()) {
			return;
		}

		XoneBaseActivity parentActivity = (XoneBaseActivity) vContentReciclerView
				.getParentActivity();
		parentActivity.setSelectedView(vContentReciclerView);
		parentActivity.setPropSelected(vContentReciclerView.getPropName());

		IXoneCollection coll2Edit = SafeContents(vContentReciclerView.getDataObject(),
				vContentReciclerView.getContentsName());
		// SafeContents turns any failure into null, and that null is reported here as a
		// NullPointerException.
		if (coll2Edit == null) {
			throw new NullPointerException("Cannot obtain target collection");
		}

		Intent targetEditView = XoneBaseActivity.getTargetEditView(coll2Edit);
		targetEditView.putExtra("contentName", vContentReciclerView.getContentsName());
		targetEditView.putExtra("parentID", parentActivity.getActivityID());
		targetEditView.putExtra("saveandquit", true);
		targetEditView.putExtra("maskedit", vContentReciclerView.getMaskEdit());

		// A String id is sent as "ID"; anything else is cast to Integer and sent as "index".
		// doLongPressItemSelectedAction passes a boxed position, so it takes the index path.
		if (id instanceof String) {
			targetEditView.putExtra("ID", (String) id);
		} else {
			targetEditView.putExtra("index", (Integer) id);
		}

		parentActivity.startActivityForResult(targetEditView, 503);
	}

	public void doLongPressItemSelectedAction(SimpleAdapter simpleAdapterOption,
											  int positionSelectedOption, int positionListElement) {

		@SuppressWarnings("unchecked")
		final Map<String, Object> option = (Map<String, Object>) simpleAdapterOption
				.getItem(positionSelectedOption);
		// The mask is the value createLongPressItem stored with the chosen option.
		final Integer mask = (Integer) option.get("mask");

		if (mask == null) {
			return;
		}

		// Mask 4 removes the row, while 512 and 2 both open the editor; any other mask does
		// nothing.
		switch (mask.intValue()) {
			default:
				break;
			case 4:
				removeItem(positionListElement);
				break;
			case 512:
			case 2:
				editItem(positionListElement);
				break;
		}
	}

	/**
	 * Lowers every numeric ID by one from nStartIndex to the end; with start 2, IDs 5, 6, 7 become
	 * 4, 5, 6. Non-numeric IDs and items that are not ListItemCachedV3 stay as they are.
	 */
	public void fixObjectIds(int nStartIndex) {
		IListItem listItem;
		for (int i = nStartIndex; i < lstItems.size(); i++) {
			listItem = lstItems.get(i);
			if (listItem instanceof ListItemCachedV3) {
				final ListItemCachedV3 item = (ListItemCachedV3)listItem;
				final Object oId = item.getID();
				if (oId instanceof Number) {
					item.setID(((Number) oId).intValue() - 1);
				}
			}
		}
	}

	private void loadView(final int nPosition, @NonNull final XOneRecyclerViewHolder holder) throws Exception {
		final ContentFramePage vContentFramePage = (ContentFramePage) holder.itemView;

		// A recycled frame may still hold focus in an EditText, which is cleared before the frame
		// is rebound.
		updateObjectIfScrolling(vContentFramePage);

		// Out-of-range positions and null items leave the frame untouched without an error, unlike
		// refreshView, which throws.
		if (nPosition >= lstItems.size()) {
			return;
		}

		final IListItem item = lstItems.get(nPosition);
		if (item == null) {
			return;
		}

		item.setIsSelected(nPosition == nSelectedItem);
		// The string id is used when it is not empty; otherwise the item's index is used.
		final Object oId =
				StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();

		holder.setDataObjectId(oId);
		// A frame already tagged with this id is only refreshed, skipping setData, the listeners
		// and the background setup below.
		if (oId == vContentFramePage.getTag()) {
			refreshView(nPosition, vContentFramePage);
			return;
		}

		// Falls back to the parent size when the raw cell-width or cell-height property was empty.
		final int nWidth = !TextUtils.isEmpty(sCellWidth) ? nCellWidth : nParentWidth;
		final int nHeight = !TextUtils.isEmpty(sCellHeight) ? nCellHeight : nParentHeight;

		vContentFramePage.setData(app.getCurrentHandler(), dataLayout, vContentReciclerView,
				oId, nScreenWidth, nScreenHeight, 1, false, true, nZoomX, nZoomY);
		// setData comes first, then isCreated decides whether the frame's content is refreshed or
		// built for the first time.
		if (vContentFramePage.isCreated()) {
			vContentFramePage.refreshView((IXoneObject) item,
					item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
					nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
		} else {
			vContentFramePage.createView((IXoneObject) item,
					item.getFrameItem(dataLayout.getPropData().getPropName()), nWidth, nHeight,
					nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, true);
		}
		// Tagged after building, so the next bind of the same id takes the refresh path, and the
		// click handlers read this id.
		vContentFramePage.setTag(oId);

		// The cell background path is resolved and decoded from the file on every full bind.
		// setBackground is used from JELLY_BEAN on, and setBackgroundDrawable before it.
		final String sCellBk = Utils.getAbsolutePath(xoneApp.get().getAppName(),
				xoneApp.get().getExecutionPath(), vContentReciclerView.getCellImgBK(), false);

		if (!TextUtils.isEmpty(sCellBk)) {
			final Drawable drawable = Drawable.createFromPath(sCellBk);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				vContentFramePage.setBackground(drawable);
			} else {
				vContentFramePage.setBackgroundDrawable(drawable);
			}
		}

		vContentFramePage.setId(app.getId());
		// Both listeners capture the position and holder of this bind, and they are replaced on
		// every full bind.
		vContentFramePage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final Object oTag = view.getTag();
				// The callback gets the frame's parent cast to XOneContentRecyclerView, the
				// frame's tag and the bound position, and the task is invoked directly with run().
				OnItemClickedTaskCallbackRecycler callbackItem =
						new OnItemClickedTaskCallbackRecycler(
								(XOneContentRecyclerView) vContentFramePage.getParent(), oTag,
								nPosition);
				UpdateFieldAsyncTask taskUpdateField = new UpdateFieldAsyncTask(callbackItem);
				taskUpdateField.run();
			}
		});

		vContentFramePage.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				try {
					// When a reorder event exists, the long press is left unconsumed.
					if (vContentReciclerView.hasOnReorderItemEvent()) return false;

					final Object oTag = view.getTag();

					// The view's own long-press handling goes first; the option dialog opens only
					// when it returns false.
					if (vContentReciclerView.executeLongPressItem(nPosition, oTag)) {
						return true;
					}

					showLongPressDialog(holder);

					return true;
				} catch (Exception exception) {
					vContentReciclerView.handleError(exception);
					return true;
				}
			}
		});
	}

	private HashMap<String, Object> createLongPressItem(int id, int mask) {
		return createLongPressItem(context.getString(id), mask);
	}

	private static HashMap<String, Object> createLongPressItem(String caption, int mask) {
		final HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("title", caption);
		item.put("mask", mask);
		return item;
	}

	/**
	 * Returns an empty list when view and edit are not allowed. Otherwise it adds view, edit and
	 * delete in that order, each when bit 0x200 (512), 2 or 4 is set in the collection mask. For
	 * example, mask 6 gives edit and delete.
	 */
	private ArrayList<HashMap<String, Object>> createLongPressOptionFromMask() {
		final ArrayList<HashMap<String, Object>> stringIdList =
				new ArrayList<HashMap<String, Object>>();

		if (vContentReciclerView.isNotAllowingViewOrEdit()) {
			return stringIdList;
		}

		final int collMask = vContentReciclerView.getCollMask();
		if ((collMask & 0x200) > 0) {
			stringIdList.add(createLongPressItem(R.string.view, 512));
		}

		if ((collMask & 2) > 0) {
			stringIdList.add(createLongPressItem(R.string.edit, 2));
		}

		if ((collMask & 4) > 0) {
			stringIdList.add(createLongPressItem(R.string.delete, 4));
		}

		return stringIdList;
	}

	void showLongPressDialog(XOneRecyclerViewHolder holder) {
		final ArrayList<HashMap<String, Object>> stringIdList = createLongPressOptionFromMask();
		// With no options, no dialog is shown.
		if (stringIdList.size() <= 0) {
			return;
		}

		AlertDialog.Builder builder = UiUtils.getNewThemedAlertDialogBuilder(getContext(), xoneApp.get().getAppTheme());
		builder.setTitle(R.string.selectoption);

		// Each option's "title" entry is shown in text1 of simple_list_item_1.
		SimpleAdapter adapter = new SimpleAdapter(getContext(), stringIdList,
				R.layout.simple_list_item_1, new String[]{
				"title"}, new int[]{
				android.R.id.text1}
		);

		// The chosen option is handled by OnRecyclerViewLongPressItemClickOk, which receives the
		// view, this adapter and the pressed row's holder.
		final OnRecyclerViewLongPressItemClickOk onLongClickOK = new OnRecyclerViewLongPressItemClickOk(vContentReciclerView, this, holder);

		builder.setSingleChoiceItems(adapter, -1, onLongClickOK);

		builder.setOnCancelListener(new OnLongPressItemClickCancel());

		final AlertDialog dialog = builder.create();
		// context must be an Activity, since it becomes the dialog's owner.
		dialog.setOwnerActivity((Activity) context);
		dialog.show();
	}

	/**
	 * Unlike loadView, it throws when the position is out of range, the item is null, or the
	 * view's tag does not match the item's id.
	 */
	public View refreshView(final int nPosition, View vView) throws Exception {
		updateObjectIfScrolling(vView);

		if (nPosition >= lstItems.size()) {
			throw new IllegalArgumentException("Incorrect list item data. Position: " + nPosition + " Size: " + lstItems.size());
		}

		final IListItem item = lstItems.get(nPosition);
		if (item == null) {
			throw new NullPointerException("Cannot find list item data for position " + nPosition);
		}
		item.setIsSelected(nPosition == nSelectedItem);

		final Object oId =
				StringUtils.IsEmptyString(item.getsID()) ? item.getIndex() : item.getsID();
		if (vView.getTag() != oId) {
			throw new NullPointerException("Cannot find list item data for position " + nPosition);
		}

		// Width is nCellWidth in both branches. Height is the parent height when the raw
		// cell-height property is empty, else nCellHeight.
		if (TextUtils.isEmpty(sCellHeight)) {
			((ContentFramePage) vView).refreshView((IXoneObject) item,
					item.getFrameItem(dataLayout.getPropData().getPropName()), nCellWidth,
					nParentHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
		} else {
			((ContentFramePage) vView).refreshView((IXoneObject) item,
					item.getFrameItem(dataLayout.getPropData().getPropName()), nCellWidth,
					nCellHeight, nScreenWidth, nScreenHeight, !bEditInRow, 1, false, nZoomX, nZoomY, null);
		}

		final String sCellBk = Utils.getAbsolutePath(xoneApp.get().getAppName(),
				xoneApp.get().getExecutionPath(), vContentReciclerView.getCellImgBK(), false);

		if (!TextUtils.isEmpty(sCellBk)) {
			final Drawable drawable = Drawable.createFromPath(sCellBk);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				vView.setBackground(drawable);
			} else {
				vView.setBackgroundDrawable(drawable);
			}
		}

		return vView;
	}

	@Override
	public int getSectionForPosition(int nItemPosition) {
		// Every position reports section 0.
		return 0;
	}

	private void updateObjectIfScrolling(View vView) {
		if (vView == null) return;

		final View vChild = vView.findFocus();
		// Only an EditText holding focus inside the row has its focus cleared.
		if (vChild instanceof EditText) {
			vChild.clearFocus();
		}
	}

	public List<String> getOldSelectedItem() {
		// Returns the field itself, so callers see later additions and clears.
		return lstOldSelectedItem;
	}

	public void clearSelectedItem_old() {
		lstOldSelectedItem.clear();
	}

	public int getRealSelectedItem() {
		return nRealSelectedItem;
	}

	public void setRealSelectedItem(int nRealSelectedItem) {
		this.nRealSelectedItem = nRealSelectedItem;
	}

	public void setEditInRow(boolean bEditInRow) {
		this.bEditInRow = bEditInRow;
	}

	public boolean isEditInRow() {
		return bEditInRow;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Prints the stack trace of any failure from Contents and returns null.
	 */
	private static IXoneCollection SafeContents(IXoneObject obj, String property) {
		try {
			return obj.Contents(property);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
