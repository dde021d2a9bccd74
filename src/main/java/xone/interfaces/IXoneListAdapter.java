package xone.interfaces;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneObject;

/**
 * What the collection views need from their list adapters: filling, changing and refreshing the
 * items they show.
 */
public interface IXoneListAdapter {
	void clear();

	void clearChildItems(int nGroupPosition);

	void addItem(IListItem item);

	void addChildItem(IListItem item, int nGroupPosition);

	void addItem(int nPosition, IXoneObject dataObject) throws Exception;

	void modifyItem(int nPosition, IXoneObject dataObject) throws Exception;

	int getDataItemsCount();

	IListItem getItem(int nPosition);

	void notifyItemInsertedAtPosition(int nPosition);

	void notifyItemChangedAtPosition(int nPosition);

	void notifyDataSetChanged();

	void updateListItemCachedItemValue(Object id, String sPropName, Object value) throws Exception;
}
